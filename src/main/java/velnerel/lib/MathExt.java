package velnerel.lib;

public class MathExt {
	/** Moves v toward target by ratio of the gap, at least minStep, never past it. */
	public static float approach(float v, float target, float ratio, float minStep) {
		float d = (target - v) * ratio;
		if (Math.abs(d) < minStep) d = Math.signum(target - v) * minStep;
		if (Math.abs(d) >= Math.abs(target - v)) return target;
		return v + d;
	}

	/** The smallest whole number not below v. */
	public static int intMost(float v) {
		return (int) Math.ceil(v);
	}

	public static boolean getBit(int flags, int bit) {
		return (flags & (1 << bit)) != 0;
	}

	public static int setBit(int flags, int bit, boolean on) {
		return on ? (flags | (1 << bit)) : (flags & ~(1 << bit));
	}
}
