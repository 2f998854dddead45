/*
 * Draws one tile of the menu grid and animates its bounds. setRect stores a start and an end
 * rectangle, and each later step call eases x, y, width and height between them along a quadratic
 * curve. OnPaint picks a background by fSubStyle, lays out the icon and caption, and overlays a
 * badge driven by nSelect.
 */
package velnerel.game.ms4.Google;

import android.graphics.Bitmap;
import android.graphics.RectF;

import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

public class CtrlWMButton extends CtrlButton
{
	public float	MOTION_TIME = 350;

    public String strHelp = null;
    public int rgbText = 0xffffff;

	float fBtnSize = 0.681f;
	
	CtrlWMButton(Image imgSrc, String strTitle)
	{
		super();
		this.imgSrc = imgSrc;
		this.strTitle = strTitle;
		fStyle = Integer.MIN_VALUE;
	}

	/**
	 * 将控件移到新位置。当前位置记录在 x,y,width,height 中，目标位置为 newX,newY,newWidth,newHeight
	 */
	float[][]	mRect = new float[3][4];

	/**
	 * Row 0 holds the start, row 1 the end and row 2 the rectangle last applied. bReverse makes
	 * the current bounds the end, so the button moves in from the new rectangle. x, y, width and
	 * height stay unchanged until step runs.
	 */
	public void setRect(boolean bReverse, float newX, float newY, float newWidth, float newHeight)
	{
		mRect[bReverse ? 1 : 0][0] = x;
		mRect[bReverse ? 1 : 0][1] = y;
		mRect[bReverse ? 1 : 0][2] = width;
		mRect[bReverse ? 1 : 0][3] = height;

		mRect[bReverse ? 0 : 1][0] = newX;
		mRect[bReverse ? 0 : 1][1] = newY;
		mRect[bReverse ? 0 : 1][2] = newWidth;
		mRect[bReverse ? 0 : 1][3] = newHeight;

		// 控件可视化区域
		mRect[2][0] = mRect[1][0];
		mRect[2][1] = mRect[1][1];
		mRect[2][2] = mRect[1][2];
		mRect[2][3] = mRect[1][3];
	}

	/**
	 * 按经过时间 elapsed 进行移动动画（二次函数）
	 * @return 返回 0-1 用来度量进行时间（如用来做控件的透明度动画）
	 */
	public float step(long elapsed)
	{
		// With MOTION_TIME 350 and elapsed 175, ratio is 0.5 and each coordinate covers 0.25 of
		// its distance; from 350 on, the button sits exactly on the end rectangle.
		float ratio = (elapsed >= MOTION_TIME ? 1.0f : elapsed / MOTION_TIME);
		for (int i = 0; i < 4; i++)
			mRect[2][i] = mRect[0][i] + ((mRect[1][i] - mRect[0][i]) * ratio * ratio);
		x      = mRect[2][0];
		y      = mRect[2][1];
		width  = mRect[2][2];
		height = mRect[2][3];
		return ratio;
	}

	/** 绘制 imgSrc 的外光晕 */

	RectF	_rc = new RectF();

	@Override
	public void drawAura(Graphics g, Image imgSrc, float x, float y)
	{
		// The alpha mask is drawn blurred twice around the given centre point: translucent white
		// one pixel down-right, then translucent black one pixel up-left.
		Bitmap bmp = imgSrc.extractAlpha();

		float w = imgSrc.width;
		float h = imgSrc.height;
		x -= w / 2;
		y -= h / 2;
		g.setBlurDrawFilter(8);
		g.default_paint.setColor(0x80ffffff);
		_rc.set(x + 1, y + 1, x + w + 1, y + h + 1);
		g.drawBitmap(bmp, null, _rc, g.default_paint);
		g.default_paint.setColor(0x80000000);
		_rc.set(x - 1, y - 1, x + w - 1, y + h - 1);
		g.drawBitmap(bmp, null, _rc, g.default_paint);
		g.resetBlurFilter();
	}

	void drawFrame(Graphics g)
	{
		int rgb = rgbBase;
		g.setColor(bPushed ? Graphics.getRGB(50, 0x292e32, rgb) : rgb);
		if (bPushed)
		{
			g.fillRoundRect(1, 1, width - 2, height - 2);
		}
		else
		{
			g.fillTitleRect(0, 0, width - 1, height - 1, rgb);
		}
	}

	float	rTouch = 0;
	void drawVoidFrame(Graphics g)
	{
		// The glow radius moves toward half the smaller side while pushed and back toward 0 after
		// release; invalidate keeps frames coming while it is above 0.
		if (bPushed)
			rTouch = MathExt.approach(rTouch, Math.min(width / 2, height / 2), .1f, 1);
		else
			rTouch = MathExt.approach(rTouch, 0, .1f, 1);

		if (rTouch > 0)
		{
			g.drawGradientOval(width / 2 - rTouch, height / 2 - rTouch, rTouch * 2, rTouch * 2,
				0xffffffff, 0);
			invalidate();
		}
	}

	@Override
	public void OnPaint(Graphics g)
	{
		if (imgRender != null)
			g.clearA(0);
		switch (fSubStyle)
		{
		case 0:
			drawFrame(g);
			break;
		case 1:
			drawVoidFrame(g);
			break;
		}

		if (imgSrc != null)
		{
			if (strTitle == null)
			{
				imgSrc.ensureSize(width, height);
				g.drawImage(imgSrc, width / 2, height / 2, 3);
			}
			else
			{
				// 自动调整图标尺寸
				float fTarget = bPushed ? 0.90f : 0.681f;
				// The icon moves toward 90% of the button while pushed and 68.1% otherwise, so a
				// press zooms it over several frames.
				fBtnSize = MathExt.approach(fBtnSize, fTarget, 0.300f, 0.015f);

				imgSrc.ensureSize(fBtnSize * width, fBtnSize * height);
				g.drawImage(imgSrc, width / 2, height * 0.381f, 3);
                g.setFontSize(20);
                g.setFontColor(rgbText, -7);
				g.drawString(strTitle, width / 2, height * 0.840f, 3);
			}
		}
		else
		{
			g.setFontSize(height * 0.65f);
            g.setFontColor(rgbText, -7);
			g.drawString(strTitle, width / 2, height / 2, 3);
		}

		drawSelect(g);
	}

	void drawSelect(Graphics g)
	{
		// 右上角的选择统计框
		if (nSelect > 0)
		{
			g.setFontColor(0, -1);
			float fMaxX = width * 0.831f;
			float fMaxRadius = height / 4 - 2;
			g.setColor(0xffd900);
			// With width 95 and height 100, radius = min(11.875, 23) = 11.875 and the badge centre
			// is x = min(78.9, 83.1) = 78.9, y = 13.875. Counts of 10 or more show "!" instead of
			// a digit.
			float radius = Math.min(width / 8, fMaxRadius);
			float x = Math.min(fMaxX, width - radius);
			float y = 2 + radius;
			g.fillArc(x, y, radius);
			g.setFontSize(radius * 1.6f);
			g.drawString(nSelect < 10 ? Integer.toString(nSelect) : "!", x, y, 3);
            g.setFontSize(defkey.FONT_SIZE);
		}
	}

}
