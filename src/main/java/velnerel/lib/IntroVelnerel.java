package velnerel.lib;

import android.os.SystemClock;

/**
 * The maker's intro shown while the game starts: the word "Velnerel" fading in over 1.5 s.
 */
public class IntroVelnerel extends CtrlBase {
	static final int FADE_MS = 1500;
	long tStart = 0;

	@Override
	public void OnPaint(Graphics g) {
		long t = SystemClock.uptimeMillis();
		if (tStart == 0) tStart = t;
		int alpha = (int) Math.min(255, (t - tStart) * 255 / FADE_MS);
		float fs = g.getFontSize();
		g.setFontSize(height * .3f);
		g.saveFontColor();
		g.setFontColor(0xffffff, -1);
		g.setAlpha(alpha);
		g.drawString("Velnerel", width / 2, height / 2, 3);
		g.setAlpha(255);
		g.restoreFontColor();
		g.setFontSize(fs);
		if (alpha < 255) invalidate();
	}
}
