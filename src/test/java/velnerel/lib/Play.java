package velnerel.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.shadows.ShadowSystemClock;

/** Drives a game view as the GL thread and a player would: frames, touches, keys, time. */
public class Play {
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, (p, m, a) -> null);
	public final GameView view;

	public Play(GameView view) {
		this.view = view;
		view.renderer.onSurfaceCreated(GL, null);
		view.renderer.onSurfaceChanged(GL, GameView.ASW, GameView.ASH);
	}

	/** One frame, 40 ms of game time, and whatever the UI thread has queued. */
	public void frame() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(GameView.SPF));
		view.renderer.onDrawFrame(GL);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void frames(int n) {
		while (n-- > 0) frame();
	}

	/** Frames until cond holds; the network runs in real time, so each frame also waits a little. */
	public boolean until(BooleanSupplier cond, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			if (cond.getAsBoolean()) return true;
			frame();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		return cond.getAsBoolean();
	}

	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x / GameView.rX, y / GameView.rY, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	/** Taps the middle of c on screen. */
	public void tap(CtrlBase c) {
		tap(c.getScreenX(c.x + c.width / 2), c.getScreenY(c.y + c.height / 2));
	}

	public void longPress(CtrlBase c) {
		float x = c.getScreenX(c.x + c.width / 2), y = c.getScreenY(c.y + c.height / 2);
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(15);
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	public void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		frame();
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
			frame();
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
		frame();
	}
}
