package velnerel.lib;

/**
 * Base of every control. Children form a singly linked list (child, next) painted in order, so the
 * last child is on top. Bounds are in the parent's coordinates; input codes always carry logical
 * screen coordinates (see GameView.onTouchEvent).
 */
public class CtrlBase {
	public static ImagePool png;
	public static GameView mGameView;	// set by the activity that shows the game

	static final int PRESS = 0x2000000;
	static final int DRAG = 0x4000000;
	static final int RELEASE = 0x8000000;
	static final int LONGPRESS = 0x10000000;
	static final int DRAG_SLOP = 10;
	static int xPressed, yPressed;
	static boolean bDragging;

	public float x, y, width, height;
	public float xOrg, yOrg, xTobe, yTobe;
	public int id;
	public int nSelect;
	public int rgbBase;
	public String strTitle;
	public boolean bDisabled = false;
	public boolean bTransparent = false;
	public boolean bVisible = true;
	public int fStyle;
	public int fSubStyle;
	public Image imgRender;
	public Image imgBackground;
	public CtrlBase parent;
	public CtrlBase child;
	public CtrlBase next;
	boolean bDirty = true;
	boolean bEmbedded = false;	// painted by its parent's OnPaint through OnEmbededDraw

	public void OnPaint(Graphics g) {
	}

	public CtrlBase setBounds(float x, float y, float w, float h) {
		if (this.x == x && this.y == y && width == w && height == h && xTobe == x && yTobe == y)
			return this;
		this.x = xOrg = xTobe = x;
		this.y = yOrg = yTobe = y;
		width = w;
		height = h;
		invalidate();
		return this;
	}

	/** Moves the control so that the anchor point (J2ME anchor bits) lands on (ax, ay). */
	public CtrlBase align(float ax, float ay, int anchor) {
		if ((anchor & 1) != 0) ax -= width / 2;
		else if ((anchor & 8) != 0) ax -= width;
		if ((anchor & 2) != 0) ay -= height / 2;
		else if ((anchor & 32) != 0) ay -= height;
		return setBounds(ax, ay, width, height);
	}

	public CtrlBase setID(int id) {
		this.id = id;
		return this;
	}

	public CtrlBase setStyle(int style) {
		fStyle = style;
		if ((fStyle & Integer.MIN_VALUE) == 0) imgRender = null;
		invalidate();
		return this;
	}

	/** bVisible: painted and hit by its parent; bTransparent: input passes on to what lies beneath. */
	public CtrlBase setProperty(boolean bVisible, boolean bTransparent) {
		this.bVisible = bVisible;
		this.bTransparent = bTransparent;
		return this;
	}

	public CtrlBase setText(String str) {
		strTitle = str;
		invalidate();
		return this;
	}

	@Override
	public String toString() {
		return strTitle;
	}

	public void setVisible(boolean b) {
		bVisible = b;
		invalidate();
	}

	public void setEnable(boolean b) {
		bDisabled = !b;
		invalidate();
	}

	public void invalidate() {
		for (CtrlBase c = this; c != null && !c.bDirty; c = c.parent)
			c.bDirty = true;
		bDirty = true;
	}

	public float getActualHeight() {
		return height;
	}

	public void recalcLayout() {
	}

	/* tree */
	public CtrlBase addChild(CtrlBase c) {
		if (c.parent != null) c.parent.removeChild(c);
		c.parent = this;
		c.next = null;
		if (child == null) child = c;
		else {
			CtrlBase last = child;
			while (last.next != null) last = last.next;
			last.next = c;
		}
		c.invalidate();
		return c;
	}

	public boolean removeChild(CtrlBase c) {
		if (c == null) return false;
		CtrlBase prev = null;
		for (CtrlBase p = child; p != null; prev = p, p = p.next) {
			if (p == c) {
				if (prev == null) child = p.next;
				else prev.next = p.next;
				p.next = null;
				p.parent = null;
				if (GameView.DraggingAnchor == p) GameView.setDraggingAnchor(null);
				invalidate();
				return true;
			}
		}
		return false;
	}

	public void removeChildren() {
		while (child != null) removeChild(child);
	}

	/** Removes the children whose id lies in [idFrom, idTo]. */
	public void removeChildren(int idFrom, int idTo) {
		for (CtrlBase c = child; c != null;) {
			CtrlBase n = c.next;
			if (c.id >= idFrom && c.id <= idTo) removeChild(c);
			c = n;
		}
	}

	public boolean hasChild(CtrlBase c) {
		for (CtrlBase p = child; p != null; p = p.next)
			if (p == c) return true;
		return false;
	}

	public CtrlBase getChildByID(int id) {
		for (CtrlBase p = child; p != null; p = p.next)
			if (p.id == id) return p;
		return null;
	}

	/** Searches this control and its whole subtree, depth first. */
	public CtrlBase seekChildByID(int id) {
		if (this.id == id) return this;
		for (CtrlBase p = child; p != null; p = p.next) {
			CtrlBase f = p.seekChildByID(id);
			if (f != null) return f;
		}
		return null;
	}

	public CtrlBase getChildByIndex(int n) {
		CtrlBase p = child;
		while (p != null && n-- > 0) p = p.next;
		return n < 0 ? p : null;
	}

	public CtrlBase getNext() {
		return next;
	}

	public CtrlBase getParent() {
		return parent;
	}

	/** The control as it stands on screen: itself while shown, otherwise null. */
	public CtrlBase getPlate() {
		return bVisible ? this : null;
	}

	public void close() {
		if (parent != null) parent.removeChild(this);
		imgRender = null;
	}

	@Override
	public void finalize() {
	}

	/* pan: (xTobe, yTobe) is where the control is heading, (xOrg, yOrg) where it belongs */
	public void setPan(float dx, float dy) {
		xTobe = xOrg + dx;
		yTobe = yOrg + dy;
		invalidate();
	}

	/** Jumps to the pan target at once (bAnimate false) or lets the frames carry it there. */
	public void doPan(boolean bAnimate) {
		if (!bAnimate) {
			x = xTobe;
			y = yTobe;
		}
		invalidate();
	}

	/** Drops the pan: back where the control belongs. */
	public void resetPan() {
		x = xTobe = xOrg;
		y = yTobe = yOrg;
		invalidate();
	}

	public boolean isPanning() {
		return x != xTobe || y != yTobe;
	}

	void stepPan() {
		if (isPanning()) {
			x = MathExt.approach(x, xTobe, .3f, 1f);
			y = MathExt.approach(y, yTobe, .3f, 1f);
			if (parent != null) parent.invalidate();
		}
	}

	/* coordinates */
	public float getScreenX(float lx) {
		for (CtrlBase p = parent; p != null; p = p.parent) lx += p.x;
		return lx;
	}

	public float getScreenY(float ly) {
		for (CtrlBase p = parent; p != null; p = p.parent) ly += p.y;
		return ly;
	}

	public boolean inRect(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	/** True once the pointer has moved past the slop since it was pressed. */
	public boolean isActualDragging() {
		return bDragging;
	}

	/* painting */
	/** Paints this control (and its children) at its bounds into g, in the parent's coordinates. */
	public void draw(Graphics g) {
		stepPan();
		if ((fStyle & Integer.MIN_VALUE) != 0 && width >= 1 && height >= 1) {
			if (imgRender == null || imgRender.bmp.getWidth() != (int) Math.ceil(width)
					|| imgRender.bmp.getHeight() != (int) Math.ceil(height)) {
				imgRender = Image.createImage((int) Math.ceil(width), (int) Math.ceil(height));
				bDirty = true;
			}
			if (bDirty) {
				bDirty = false;
				Graphics ig = imgRender.getGraphics();
				ig.clearA(0);
				ig.reset();
				OnPaint(ig);
				ig.reset();
				paintChildren(ig);
			}
			g.drawBitmap(imgRender.bmp, x, y, g.img_paint);
		} else {
			bDirty = false;
			int nSave = g.save();
			g.translate(x, y);
			// A child of the root paints straight onto the screen, kept to its bounds as if on a
			// surface of its own (its g.clear clears only its own area).
			if (parent instanceof CtrlCanvas2GL && width >= 1 && height >= 1) g.clipRect(0, 0, width, height);
			OnPaint(g);
			paintChildren(g);
			g.restoreToCount(nSave);
			g.nClipSave = -1;
		}
	}

	protected void paintChildren(Graphics g) {
		for (CtrlBase c = child; c != null; c = c.next)
			if (c.bVisible && !c.bEmbedded) c.draw(g);
	}

	/** Paints the control at (px, py) of the caller's graphics; true when any of it is inside. */
	public boolean OnEmbededDraw(Graphics g, float px, float py) {
		x = xOrg = xTobe = px;
		y = yOrg = yTobe = py;
		bEmbedded = true;
		bDirty = true;
		boolean bWasVisible = bVisible;
		bVisible = true;
		draw(g);
		bVisible = bWasVisible;
		return parent == null || (py + height > 0 && py < parent.height && px + width > 0 && px < parent.width);
	}

	/* input */
	public boolean onInput(int code) {
		if (!bVisible || bDisabled) return false;
		int sx = code & 0xFFF;
		int sy = (code >> 12) & 0x1FFF;
		int px = sx - (int) getScreenX(0);
		int py = sy - (int) getScreenY(0);
		if ((code & PRESS) != 0) {
			xPressed = sx;
			yPressed = sy;
			bDragging = false;
		} else if ((code & DRAG) != 0 && !bDragging) {
			bDragging = Math.abs(sx - xPressed) > DRAG_SLOP || Math.abs(sy - yPressed) > DRAG_SLOP;
		}
		if ((code & (PRESS | LONGPRESS)) != 0) {
			// A press goes to the children under it, topmost first, until one takes it (one that
			// returns false lets the event keep going), then to this control.
			if (!inRect(px, py)) return false;
			int cx = px - (int) x, cy = py - (int) y;
			for (CtrlBase tried = null;;) {
				CtrlBase top = null;
				for (CtrlBase c = child; c != null && c != tried; c = c.next)
					if (c.bVisible && !c.bDisabled && c.inRect(cx, cy)) top = c;
				if (top == null) break;
				if (top.onInput(code)) return true;
				if (top.parent != this) break;
				tried = top;
			}
		} else {
			// Moves and releases reach every child, the topmost first, so a pushed one can let go
			// before one beneath it (the main menu takes every release) ends the round.
			java.util.ArrayList<CtrlBase> l = new java.util.ArrayList<CtrlBase>();
			for (CtrlBase c = child; c != null; c = c.next)
				l.add(c);
			for (int i = l.size() - 1; i >= 0; i--)
				if (l.get(i).onInput(code)) return true;
		}
		if ((code & PRESS) != 0) return pointerPressed(px, py);
		if ((code & DRAG) != 0) return pointerDragged(px, py);
		if ((code & RELEASE) != 0) return pointerReleased(px, py);
		if ((code & LONGPRESS) != 0) return pointerLongPressed(px, py);
		return false;
	}

	protected boolean pointerPressed(int x, int y) {
		return false;
	}

	protected boolean pointerDragged(int x, int y) {
		return false;
	}

	protected boolean pointerReleased(int x, int y) {
		return false;
	}

	protected boolean pointerLongPressed(int x, int y) {
		return false;
	}
}
