package velnerel.game.ms4.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.MSTextFile;

/**
 * The nation's passive effects (buffs) as info buttons, in rows of square icons filled from the
 * bottom left. Effect 0 is the protection; its end time is kept in lProtected.
 */
public class NationEffects extends CtrlBase {
	/** the protection's end in server seconds, 0 when there is none */
	public static long lProtected = 0;
	public float fIconSize;

	/**
	 * Scene 5: one <0+id+image+edge+endTurn+tmStart+tmEnd> per effect, each followed by its name.
	 * Without scene 5 the icons stay as they are.
	 */
	public void updatePassive(MSTextFile f) {
		if (!f.readScene(5)) return;
		removeChildren();
		lProtected = 0;
		int cols = Math.max(1, (int) (width / fIconSize));
		for (int n = 0; f.readNextScene(); n++) {
			int id = f.getIntArg(0);
			int nImage = f.getIntArg(1), nEdge = f.getIntArg(2), nEndTurn = f.getIntArg(3);
			long tmStart = f.getLongArg(4), tmEnd = f.getLongArg(5);
			CtrlInfoButton b = new CtrlInfoButton(f.readNextLine());
			addChild(b);
			b.setBounds((n % cols) * fIconSize, height - (n / cols + 1) * fIconSize, fIconSize, fIconSize);
			b.UpdateData(id, nImage, nEdge, nEndTurn, tmStart, tmEnd);
			if (id == 0) lProtected = tmEnd;
		}
		invalidate();
	}

	/** True when effect id is here and in force now. */
	public boolean isValidEffect(int id) {
		CtrlBase c = getChildByID(id);
		if (!(c instanceof CtrlInfoButton)) return false;
		((CtrlInfoButton) c).checkType();
		return ((CtrlInfoButton) c).bOnEffect;
	}
}
