package velnerel.lib;

/**
 * The scroll state of its parent (a text box or a list) and the thumb that shows it. The parent
 * drives it: hold/setScrollPosMotion while the pointer drags, AutoScrollTo to glide somewhere, and
 * paints its content at -getScrollPosMotion(). The bar keeps to its parent's right (or bottom)
 * edge.
 */
public class CtrlScrollBar extends CtrlBase {
	static final int BAR_SIZE = 6;

	boolean bVertical;
	float fView, fTotal;
	float fPos;			// where the view is heading
	float fMotion;		// where the view is shown now
	boolean bHold;
	int nHold;
	float fHoldPos;

	public CtrlScrollBar(boolean bVertical, int rgb) {
		this.bVertical = bVertical;
		rgbBase = rgb;
	}

	/** fView: the visible length, fTotal: the content length (fLine, the line height: it scrolls by pixels). */
	public void setScrollInfo(float fView, float fTotal, float fLine) {
		this.fView = fView;
		this.fTotal = fTotal;
		fPos = clamp(fPos);
		fMotion = clamp(fMotion);
		refresh();
	}

	float getMaxPos() {
		return Math.max(0, fTotal - fView);
	}

	float clamp(float p) {
		return Math.max(0, Math.min(getMaxPos(), p));
	}

	/** The view and what paints it move on the next paint. */
	void refresh() {
		if (parent != null) parent.invalidate();
		else invalidate();
	}

	public boolean isScrollNeed() {
		return fTotal > fView;
	}

	/** Jumps there at once. */
	public void setScrollPos(float p) {
		fPos = fMotion = clamp(p);
		refresh();
	}

	public float getScrollPos() {
		return fPos;
	}

	/** Glides there over the next paints. */
	public void AutoScrollTo(int p) {
		fPos = clamp(p);
		refresh();
	}

	/** The position to paint at now; each call moves it on toward getScrollPos. */
	public float getScrollPosMotion() {
		if (fMotion != fPos) {
			fMotion = MathExt.approach(fMotion, fPos, .3f, 1f);
			refresh();
		}
		return fMotion;
	}

	/** A press (bHold) at y stops the view where it is shown, for the drag that follows. */
	public void hold(boolean bHold, int y) {
		this.bHold = bHold;
		if (bHold) {
			nHold = y;
			fHoldPos = fPos = fMotion;
		}
	}

	/** The held pointer is at y: the content follows it. */
	public void setScrollPosMotion(int y) {
		if (bHold) {
			fPos = fMotion = clamp(fHoldPos - (y - nHold));
			refresh();
		}
	}

	/** 1 at the end (also when all fits), -1 at the start, 0 between. */
	public int getScrolledPosition() {
		if (fPos >= getMaxPos()) return 1;
		return fPos <= 0 ? -1 : 0;
	}

	@Override
	public void draw(Graphics g) {
		if (parent != null) {
			if (bVertical) {
				x = xOrg = xTobe = parent.width - BAR_SIZE;
				y = yOrg = yTobe = 0;
				width = BAR_SIZE;
				height = parent.height;
			} else {
				x = xOrg = xTobe = 0;
				y = yOrg = yTobe = parent.height - BAR_SIZE;
				width = parent.width;
				height = BAR_SIZE;
			}
		}
		super.draw(g);
	}

	@Override
	public void OnPaint(Graphics g) {
		if (!isScrollNeed()) return;
		float len = bVertical ? height : width;
		float thumb = Math.max(BAR_SIZE * 3, len * fView / fTotal);
		float at = (len - thumb) * fMotion / getMaxPos();
		g.setColor(rgbBase);
		g.setAlpha(160);
		if (bVertical) g.fillRoundRect(1, at, width - 2, thumb, 2, 2);
		else g.fillRoundRect(at, 1, thumb, height - 2, 2, 2);
		g.setAlpha(255);
	}
}
