package velnerel.lib;

/**
 * A value from nMin to nMax in steps, picked by tapping or dragging along the bar. The part up to
 * the value it started with is drawn in rgbOld, the change from there in rgbNew; setViewPort
 * limits the values the pointer can reach (drawn lighter).
 */
public class CtrlDragBar extends CtrlBase {
	public int nMin, nMax;
	public int rgbOld = 0x00a0f3;
	public int rgbNew = 0xff942b;
	int nStep;
	int nOrg;			// the value it started with
	int nLow, nHigh;	// the values a drag can reach

	public CtrlDragBar(int nMin, int nMax, int nStep, int nValue) {
		this.nMin = nLow = nMin;
		this.nMax = nHigh = nMax;
		this.nStep = Math.max(1, nStep);
		nSelect = nOrg = nValue;
	}

	/** The value changed to nSelect by the pointer. */
	public void OnSelChange(int nSelect) {
		this.nSelect = nSelect;
		invalidate();
	}

	public void setViewPort(int nLow, int nHigh) {
		this.nLow = Math.max(nMin, nLow);
		this.nHigh = Math.min(nMax, nHigh);
		invalidate();
	}

	float getKnob() {
		return height / 3;
	}

	/** Where value v lies along the bar, in its own coordinates. */
	float getPos(int v) {
		float r = getKnob();
		return r + (width - 2 * r) * (v - nMin) / Math.max(1, nMax - nMin);
	}

	/** The value under px (the parent's coordinates), on a step and inside the view port. */
	int getValue(int px) {
		float r = getKnob();
		float v = (px - x - r) * (nMax - nMin) / Math.max(1, width - 2 * r);
		int n = nMin + Math.round(v / nStep) * nStep;
		return Math.max(nLow, Math.min(nHigh, n));
	}

	void track(int px) {
		int n = getValue(px);
		if (n != nSelect) OnSelChange(n);
	}

	@Override
	public void OnPaint(Graphics g) {
		float cy = height / 2, t = height / 6;
		g.setColor(0x404040);
		g.fillRoundRect(getPos(nMin), cy - t, getPos(nMax) - getPos(nMin), 2 * t, t, t);
		g.setColor(0x707070);
		g.fillRoundRect(getPos(nLow), cy - t, getPos(nHigh) - getPos(nLow), 2 * t, t, t);
		g.setColor(rgbOld);
		g.fillRect(getPos(nMin), cy - t, getPos(Math.min(nOrg, nSelect)) - getPos(nMin), 2 * t);
		g.setColor(rgbNew);
		g.fillRect(getPos(Math.min(nOrg, nSelect)), cy - t, Math.abs(getPos(nSelect) - getPos(nOrg)), 2 * t);
		g.setColor(GameView.IsDragging(this) ? rgbNew : 0xffffff);
		g.fillArc(getPos(nSelect), cy, getKnob());
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		if (!inRect(x, y)) return false;
		GameView.setDraggingAnchor(this);
		track(x);
		invalidate();
		return true;
	}

	@Override
	protected boolean pointerDragged(int x, int y) {
		if (!GameView.IsDragging(this)) return false;
		track(x);
		return true;
	}

	@Override
	protected boolean pointerReleased(int x, int y) {
		if (!GameView.IsDragging(this)) return false;
		GameView.setDraggingAnchor(null);
		invalidate();
		return true;
	}
}
