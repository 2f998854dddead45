/*
 * Wraps a Canvas so that drawing calls take colours, rectangles and anchors in simpler forms. The
 * colour lives in rgb and alpha, and applyColor copies it into the fill, stroke and image paints.
 * Text uses its own paint with a foreground and background colour that can be pushed and popped.
 * Clips are undone through Canvas save counts: reserveClip and recoverClip pair up on a stack,
 * resetClip keeps one save of its own, and reset unwinds all of them.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Stack;

/**
 * A Canvas with the J2ME-like calls the controls use: colours as 0xRRGGBB with a separate alpha,
 * rectangles as (x, y, width, height) and text placed by anchor bits (1 HCENTER, 2 VCENTER, 4
 * LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM).
 */
public class Graphics extends Canvas {
	/** logical units to screen pixels, set by GLGraphics.scale2Screen */
	public static float rX = 1.f, rY = 1.f;

	/**
	 * default_paint fills shapes and line_paint strokes outlines; both take the current colour.
	 * fnt_paint is coloured by drawString on each call instead.
	 */
	public Paint default_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint line_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint fnt_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Only the alpha is set on img_paint, so images fade with setAlpha but are tinted only through
	 * setImageColorFilter.
	 */
	Paint img_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public float defStroke = 1f;
	public int FNT_HEIGHT, HANFONT_WIDTH, ENGFONT_WIDTH;

	/**
	 * Colour and alpha are kept apart so that setColor keeps an alpha set earlier and setAlpha
	 * keeps the colour.
	 */
	int rgb = 0, alpha = 255;
	int fntFg = 0xffffff, fntBg = -1;
	Stack<int[]> stkFontColor = new Stack<int[]>();
	Stack<Integer> stkClip = new Stack<Integer>();
	/**
	 * -1 means resetClip has not saved yet.
	 */
	int nClipSave = -1;
	RectF _rc = new RectF();
	DashPathEffect dotEffect = new DashPathEffect(new float[] {2, 2}, 0);

	public Graphics(Bitmap bmp) {
		super(bmp);
		line_paint.setStyle(Paint.Style.STROKE);
		line_paint.setStrokeWidth(defStroke);
		fnt_paint.setSubpixelText(true);
		setFontSize(defkey.FONT_SIZE);
		setColor(0);
	}

	/** Mixes c1 into c2: percent 100 gives c1, 0 gives c2. */
	public static int getRGB(int percent, int c1, int c2) {
		// Integer division truncates, and any alpha bits are masked away. For example, getRGB(60,
		// 0xff0000, 0) gives r = (255*60 + 0*40)/100 = 153, which is 0x990000.
		int r = (((c1 >> 16) & 0xff) * percent + ((c2 >> 16) & 0xff) * (100 - percent)) / 100;
		int g = (((c1 >> 8) & 0xff) * percent + ((c2 >> 8) & 0xff) * (100 - percent)) / 100;
		int b = ((c1 & 0xff) * percent + (c2 & 0xff) * (100 - percent)) / 100;
		return (r << 16) | (g << 8) | b;
	}

	/** Back to a clean state: no clip or transform, opaque black, no blur or mode. */
	public void reset() {
		// Restoring to count 1 drops every save, including those made by reserveClip and
		// resetClip, so both records are cleared to match.
		restoreToCount(1);
		nClipSave = -1;
		stkClip.clear();
		alpha = 255;
		setColor(0);
		default_paint.setXfermode(null);
		default_paint.setMaskFilter(null);
		img_paint.setColorFilter(null);
		img_paint.setAlpha(255);
	}

	/* colour */
	public void setColor(int rgb) {
		// The mask drops any alpha bits, so only setColorA or setAlpha can change the alpha.
		this.rgb = rgb & 0xffffff;
		applyColor();
	}

	public void setColorA(int argb) {
		// The unsigned shift keeps the alpha in 0..255 even when the top bit is set; 0xe0181c20
		// gives 224.
		alpha = (argb >>> 24);
		setColor(argb);
	}

	public void setAlpha(int a) {
		alpha = Math.max(0, Math.min(255, a));
		applyColor();
	}

	void applyColor() {
		int c = (alpha << 24) | rgb;
		default_paint.setColor(c);
		line_paint.setColor(c);
		img_paint.setAlpha(alpha);
	}

	public void clear(int rgb) {
		// Mode SRC replaces pixels instead of blending. clear always makes them opaque, while
		// clearA(0) makes them fully transparent.
		drawColor(0xff000000 | rgb, PorterDuff.Mode.SRC);
	}

	public void clearA(int argb) {
		drawColor(argb, PorterDuff.Mode.SRC);
	}

	public void clearA() {
		clearA(0);
	}

	public void setClearMode() {
		// Modes and blur are set on default_paint only, so they affect fills and not strokes, text
		// or images, until resetMode, resetBlurFilter or reset.
		default_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void setReplaceMode() {
		default_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	public void resetMode() {
		default_paint.setXfermode(null);
	}

	public void setBlurDrawFilter(float radius) {
		default_paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
	}

	public void resetBlurFilter() {
		default_paint.setMaskFilter(null);
	}

	public void setImageColorFilter(int argb) {
		// SRC_ATOP paints argb over the image's own pixels and keeps the image's shape.
		img_paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_ATOP));
	}

	public void resetImageColorFilter() {
		img_paint.setColorFilter(null);
	}

	/* clip */
	@Override
	public boolean clipRect(float x, float y, float w, float h) {
		// Converts width and height into the right and bottom edges that Canvas takes; the clip
		// narrows the current one.
		return super.clipRect(x, y, x + w, y + h);
	}

	public void reserveClip() {
		// recoverClip restores to the count saved here, which drops any clip and transform set
		// since then. Calls pair in last-in, first-out order, and a recover with an empty stack
		// does nothing.
		stkClip.push(save());
	}

	public void recoverClip() {
		if (!stkClip.isEmpty()) restoreToCount(stkClip.pop());
	}

	/** Drops the clip set since the previous resetClip. */
	public void resetClip() {
		// The first call only saves. Each later call restores to that save, which also drops any
		// saves made after it, and then saves again.
		if (nClipSave > 0) restoreToCount(nClipSave);
		nClipSave = save();
	}

	/* shapes */
	public void fillRect(float x, float y, float w, float h) {
		drawRect(x, y, x + w, y + h, default_paint);
	}

	public void drawRect(float x, float y, float w, float h) {
		drawRect(x, y, x + w, y + h, line_paint);
	}

	public void fillRoundRect(float x, float y, float w, float h) {
		fillRoundRect(x, y, w, h, 5, 5);
	}

	public void fillRoundRect(float x, float y, float w, float h, float rx, float ry) {
		_rc.set(x, y, x + w, y + h);
		drawRoundRect(_rc, rx, ry, default_paint);
	}

	public void drawRoundRect(float x, float y, float w, float h) {
		_rc.set(x, y, x + w, y + h);
		drawRoundRect(_rc, 5, 5, line_paint);
	}

	public void fillColorRect(float x, float y, float w, float h, int argb) {
		// The paint carries the argb's own alpha, so the current colour and alpha are ignored and
		// the fill is not anti-aliased.
		Paint p = new Paint();
		p.setColor(argb);
		drawRect(x, y, x + w, y + h, p);
	}

	/** Integer.MIN_VALUE stands for the default half-dark box. */
	public void fillColorRoundRect(float x, float y, float w, float h, int argb) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(argb == Integer.MIN_VALUE ? 0x80000000 : argb);
		_rc.set(x, y, x + w, y + h);
		drawRoundRect(_rc, 5, 5, p);
	}

	/** A title bar: the colour filled, with a lighter rim. */
	public void fillTitleRect(float x, float y, float w, float h, int rgb) {
		// The rim mixes 60% of rgb with 40% white; 0x292E32 gives 0x7E8184. The current colour is
		// left at rgb afterwards.
		setColor(rgb);
		fillRoundRect(x, y, w, h, 4, 4);
		setColor(getRGB(60, rgb, 0xffffff));
		drawRoundRect(x, y, w, h);
		setColor(rgb);
	}

	public void drawFocusedBox(float x, float y, float w, float h, int rgb) {
		setColor(rgb);
		line_paint.setStrokeWidth(3);
		drawRoundRect(x + 1, y + 1, w - 2, h - 2);
		// line_paint is shared, so its stroke width goes back to defStroke after the wide outline.
		line_paint.setStrokeWidth(defStroke);
	}

	/** A dark see-through box behind text. */
	public void drawBlurRect(float x, float y, float w, float h) {
		fillColorRoundRect(x, y, w, h, 0x90000000);
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		drawLine(x1, y1, x2, y2, line_paint);
	}

	public void drawDotLine(float x1, float y1, float x2, float y2) {
		line_paint.setPathEffect(dotEffect);
		drawLine(x1, y1, x2, y2, line_paint);
		// The dash is removed so that later lines draw solid.
		line_paint.setPathEffect(null);
	}

	/** Colour runs from c1 at the top to c2 at the bottom. */
	public void drawGradientHLine(float x, float y, float w, float h, int c1, int c2) {
		Paint p = new Paint();
		p.setShader(new LinearGradient(x, y, x, y + h, c1, c2, Shader.TileMode.CLAMP));
		// The height is at least 1, so a zero-high line still shows.
		drawRect(x, y, x + w, y + Math.max(h, 1), p);
	}

	/** Colour runs from c1 at the left to c2 at the right. */
	public void drawGradientVLine(float x, float y, float w, float h, int c1, int c2) {
		Paint p = new Paint();
		p.setShader(new LinearGradient(x, y, x + w, y, c1, c2, Shader.TileMode.CLAMP));
		drawRect(x, y, x + w, y + Math.max(h, 1), p);
	}

	public void drawGradientOval(float x, float y, float w, float h, int c1, int c2) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The radius is kept at least 1 because RadialGradient rejects radii of zero or less.
		p.setShader(new RadialGradient(x + w / 2, y + h / 2, Math.max(1, Math.min(w, h) / 2), c1, c2, Shader.TileMode.CLAMP));
		_rc.set(x, y, x + w, y + h);
		drawOval(_rc, p);
	}

	public void fillArc(float cx, float cy, float r) {
		drawCircle(cx, cy, r, default_paint);
	}

	public void fillArc(float x, float y, float w, float h, int start, int sweep) {
		_rc.set(x, y, x + w, y + h);
		// useCenter true fills a pie wedge, not just the arc band.
		drawArc(_rc, start, sweep, true, default_paint);
	}

	/* images */
	static float anchorX(float x, float w, int anchor) {
		// HCENTER wins over RIGHT. With neither bit set, x is the left edge; anchorX(100, 40, 3)
		// gives 80.
		if ((anchor & 1) != 0) return x - w / 2;
		if ((anchor & 8) != 0) return x - w;
		return x;
	}

	static float anchorY(float y, float h, int anchor) {
		// VCENTER wins over BOTTOM. With neither bit set, y is the top.
		if ((anchor & 2) != 0) return y - h / 2;
		if ((anchor & 32) != 0) return y - h;
		return y;
	}

	public void drawImage(Image img, float x, float y, int anchor) {
		if (img == null || img.bmp == null) return;
		x = anchorX(x, img.width, anchor);
		y = anchorY(y, img.height, anchor);
		// The bitmap is stretched to img.width by img.height.
		_rc.set(x, y, x + img.width, y + img.height);
		drawBitmap(img.bmp, null, _rc, img_paint);
	}

	/** The image cut to a circle of its shorter side times scale. */
	public void drawImageCircle(Image img, float x, float y, float scale, int anchor) {
		if (img == null || img.bmp == null) return;
		// The image keeps its full size centred in the circle, so a scale below 1 cuts more of it
		// away.
		float d = Math.min(img.width, img.height) * scale;
		x = anchorX(x, d, anchor);
		y = anchorY(y, d, anchor);
		Path p = new Path();
		p.addCircle(x + d / 2, y + d / 2, d / 2, Path.Direction.CW);
		// save and restore keep clipPath to this one image.
		save();
		clipPath(p);
		_rc.set(x + d / 2 - img.width / 2, y + d / 2 - img.height / 2, x + d / 2 + img.width / 2, y + d / 2 + img.height / 2);
		drawBitmap(img.bmp, null, _rc, img_paint);
		restore();
	}

	/** The image over a blurred dark copy of itself moved by offset. */
	public void drawShadow(Image img, float x, float y, float offset, int anchor) {
		if (img == null || img.bmp == null) return;
		x = anchorX(x, img.width, anchor);
		y = anchorY(y, img.height, anchor);
		// A zero or negative offset draws the image with no shadow.
		if (offset > 0) {
			Paint p = new Paint();
			p.setColor(0x80000000);
			p.setMaskFilter(new BlurMaskFilter(offset, BlurMaskFilter.Blur.NORMAL));
			_rc.set(x + offset, y + offset, x + offset + img.width, y + offset + img.height);
			drawBitmap(img.extractAlpha(), null, _rc, p);
		}
		_rc.set(x, y, x + img.width, y + img.height);
		drawBitmap(img.bmp, null, _rc, img_paint);
	}

	/* text */
	public void setFontSize(float size) {
		fnt_paint.setTextSize(size);
		// FNT_HEIGHT is the point size rounded up, not the font's measured line height; anchorY
		// uses it for text.
		FNT_HEIGHT = (int) Math.ceil(size);
		HANFONT_WIDTH = (int) Math.ceil(fnt_paint.measureText("가"));
		ENGFONT_WIDTH = (int) Math.ceil(fnt_paint.measureText("a"));
		// These fallbacks keep the widths positive where measuring yields 0.
		if (HANFONT_WIDTH <= 0) HANFONT_WIDTH = (int) size;
		if (ENGFONT_WIDTH <= 0) ENGFONT_WIDTH = (int) (size / 2);
	}

	public float getFontSize() {
		return fnt_paint.getTextSize();
	}

	/** bg: a colour draws an outline of it around the text, -1 none, other negatives a shadow. */
	public void setFontColor(int fg, int bg) {
		fntFg = fg;
		fntBg = bg;
	}

	public void setFontFgColor(int fg) {
		fntFg = fg;
	}

	public void setFontBgColor(int bg) {
		fntBg = bg;
	}

	public int getFontFgColor() {
		return fntFg;
	}

	public int getFontBgColor() {
		return fntBg;
	}

	public void saveFontColor() {
		stkFontColor.push(new int[] {fntFg, fntBg});
	}

	public void restoreFontColor() {
		if (!stkFontColor.isEmpty()) {
			int[] c = stkFontColor.pop();
			fntFg = c[0];
			fntBg = c[1];
		}
	}

	public float getStringPixelLength(String s) {
		return s == null ? 0 : fnt_paint.measureText(s);
	}

	public float getCharPixelLength(char c) {
		return fnt_paint.measureText(String.valueOf(c));
	}

	/** Draws s placed by anchor and returns its width. */
	public float drawString(String s, float x, float y, int anchor) {
		if (s == null) return 0;
		float w = fnt_paint.measureText(s);
		x = anchorX(x, w, anchor);
		y = anchorY(y, FNT_HEIGHT, anchor);
		// y is the top of a box FNT_HEIGHT high; the ascent is negative, so subtracting it moves
		// the baseline down.
		float base = y - fnt_paint.getFontMetrics().ascent;
		// The outline is stroked 3 wide first and the fill is drawn over it. The style is reset
		// because fnt_paint is shared.
		if (fntBg >= 0) {
			fnt_paint.setStyle(Paint.Style.STROKE);
			fnt_paint.setStrokeWidth(3);
			fnt_paint.setColor((alpha << 24) | (fntBg & 0xffffff));
			drawText(s, x, base, fnt_paint);
			fnt_paint.setStyle(Paint.Style.FILL);
			fnt_paint.setStrokeWidth(0);
		} else if (fntBg < -1) {
			// For bg values below -1, such as the -7 the controls pass, a black shadow at half the
			// alpha is drawn 1 pixel down and right.
			fnt_paint.setColor((alpha / 2) << 24);
			drawText(s, x + 1, base + 1, fnt_paint);
		}
		// The text follows the current alpha set through setAlpha or setColorA.
		fnt_paint.setColor((alpha << 24) | (fntFg & 0xffffff));
		drawText(s, x, base, fnt_paint);
		return w;
	}

	public float drawChar(char c, float x, float y, int anchor) {
		return drawString(String.valueOf(c), x, y, anchor);
	}
}
