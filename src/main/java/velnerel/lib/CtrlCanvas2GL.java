package velnerel.lib;

/**
 * The root control (dlg). It composes its children into one screen-size bitmap, which paint hands
 * to the GL surface. A control taken off the screen by ExpireCtrl leaves a snapshot that can pan
 * away and is dropped once it has stopped.
 */
public class CtrlCanvas2GL extends CtrlBase {
	Image imgScreen;
	CtrlBase highlighted;

	/** A picture of an expired control, kept until its pan ends. */
	static class Expired extends CtrlBase {
		Expired(CtrlBase c) {
			imgBackground = Image.createImage((int) Math.ceil(c.width), (int) Math.ceil(c.height));
			Graphics g = imgBackground.getGraphics();
			g.drawBitmap(c.imgRender.bmp, 0, 0, null);
			setBounds(c.x, c.y, c.width, c.height);
			bDisabled = true;
		}

		@Override
		public void OnPaint(Graphics g) {
			g.drawBitmap(imgBackground.bmp, 0, 0, null);
		}
	}

	public CtrlCanvas2GL() {
		rgbBase = 0;
	}

	public Image getScreen() {
		return imgScreen;
	}

	/** Invalidating the root redraws the whole screen: every child paints itself again. */
	@Override
	public void invalidate() {
		super.invalidate();
		for (CtrlBase c = child; c != null; c = c.next)
			c.invalidate();
	}

	public void paint(Graphics g) {
		if (imgScreen == null || imgScreen.bmp.getWidth() != (int) width || imgScreen.bmp.getHeight() != (int) height)
			imgScreen = Image.createImage((int) width, (int) height);
		Graphics sg = imgScreen.getGraphics();
		sg.reset();
		sg.clearA(0xff000000 | rgbBase);
		for (CtrlBase c = child; c != null; c = c.next) {
			if (c == highlighted) sg.fillColorRect(0, 0, width, height, 0x80000000);
			if (c.bVisible) c.draw(sg);
		}
		bDirty = false;
		for (CtrlBase c = child; c != null;) {
			CtrlBase n = c.next;
			if (c instanceof Expired && !c.isPanning()) removeChild(c);
			c = n;
		}
		if (g instanceof GLGraphics) ((GLGraphics) g).drawScreen(imgScreen.bmp);
		else if (g != null) g.drawBitmap(imgScreen.bmp, 0, 0, null);
	}

	/**
	 * Takes c off the screen. A control that keeps its own image leaves a snapshot of it in its
	 * place, returned so the caller can pan it away; otherwise null. c's finalize runs first, while
	 * it still has its parent, to close what it put beside itself.
	 */
	public CtrlBase ExpireCtrl(CtrlBase c) {
		if (c == null || !hasChild(c)) return null;
		c.finalize();
		CtrlBase left = null;
		if (c.imgRender != null && c.bVisible) {
			left = new Expired(c);
			insertBefore(left, c);
		}
		removeChild(c);
		if (c == highlighted) highlighted = null;
		return left;
	}

	void insertBefore(CtrlBase n, CtrlBase c) {
		n.parent = this;
		if (child == c) {
			n.next = c;
			child = n;
			return;
		}
		for (CtrlBase p = child; p != null; p = p.next)
			if (p.next == c) {
				n.next = c;
				p.next = n;
				return;
			}
	}

	/** Clears the screen for the next page. */
	public void ExpirePrevPage() {
		highlighted = null;
		removeChildren();
	}

	/** Drops the snapshots of expired controls. */
	public void ClearGabage() {
		for (CtrlBase c = child; c != null;) {
			CtrlBase n = c.next;
			if (c instanceof Expired) removeChild(c);
			c = n;
		}
	}

	public void ReadyNextPage() {
		if (highlighted != null && !hasChild(highlighted)) highlighted = null;
		for (CtrlBase c = child; c != null; c = c.next) c.invalidate();
	}

	public void doAnimation() {
		invalidate();
	}

	public boolean IsEmpty() {
		return child == null;
	}

	/** Dims everything below c and leaves only c taking input. */
	public void highlightOn(CtrlBase c) {
		highlighted = c;
		for (CtrlBase p = child; p != null; p = p.next)
			p.bDisabled = (p != c);
		invalidate();
	}

	public void SetEnableChildren(boolean b) {
		for (CtrlBase p = child; p != null; p = p.next)
			if (!(p instanceof Expired)) p.bDisabled = !b;
		if (b) highlighted = null;
		invalidate();
	}
}
