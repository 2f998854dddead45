package velnerel.lib;

/**
 * A framed window with a title bar and an optional close button. Style bits (rebuild): 1 title
 * bar, 2 pans in and out with pages, 4 frame, 8 dims the screen behind it.
 */
public class CtrlWindow extends CtrlBase {
	static final int ID_CLOSE = 0x7ffffff0;
	static final int MARGIN = 4;
	CtrlButton.ClickHandler onCancel, onLongCancel;

	public CtrlWindow() {
		fStyle = Integer.MIN_VALUE;
		fSubStyle = 5;
	}

	/** Sets the style and empties the window for new content. */
	public void rebuild(int style) {
		fSubStyle = style;
		removeChildren();
		invalidate();
	}

	public void registerCancelHandler(CtrlButton.ClickHandler h) {
		onCancel = h;
	}

	public void registerLongCancelHandler(CtrlButton.ClickHandler h) {
		onLongCancel = h;
	}

	public void addCloseButton() {
		float s = getClientTop() - MARGIN;
		CtrlButton b = new CtrlButton((int) (width - s - MARGIN), MARGIN / 2, "X", (int) s, (int) s);
		b.registerClickHandler(new CtrlButton.ClickHandler() {
			@Override
			public boolean onClick(CtrlBase self) {
				return onCancel != null && onCancel.onClick(self);
			}
		});
		b.registerLongClickHandler(new CtrlButton.ClickHandler() {
			@Override
			public boolean onClick(CtrlBase self) {
				return onLongCancel != null && onLongCancel.onClick(self);
			}
		});
		addChild(b).setID(ID_CLOSE);
	}

	public float getClientTop() {
		return (fSubStyle & 1) != 0 ? defkey.FONT_SIZE + 16 : MARGIN;
	}

	public float getClientWidth() {
		return width - MARGIN * 2;
	}

	public float getClientHeight() {
		return height - getClientTop() - MARGIN;
	}

	/** Makes the client area h high. */
	public void adjustHeight(float h) {
		setBounds(x, y, width, h + getClientTop() + MARGIN);
	}

	/**
	 * Fits c in the client area less the margins; a negative top takes a strip that high at the
	 * bottom.
	 */
	public void fillParent(CtrlBase c, float left, float top, float right, float bottom) {
		if (c == null) return;
		float cx = MARGIN + left, cw = getClientWidth() - left - right;
		if (top < 0)
			c.setBounds(cx, getClientTop() + getClientHeight() + top - bottom, cw, -top);
		else
			c.setBounds(cx, getClientTop() + top, cw, getClientHeight() - top - bottom);
	}

	public void fillParent(CtrlBase c) {
		fillParent(c, 0, 0, 0, 0);
	}

	@Override
	public void OnPaint(Graphics g) {
		g.clearA(0);
		g.setColorA(0xe0181c20);
		g.fillRoundRect(0, 0, width, height, 8, 8);
		if ((fSubStyle & 4) != 0) {
			g.setColor(0xa0a0a0);
			g.drawRoundRect(1, 1, width - 2, height - 2);
		}
		if ((fSubStyle & 1) != 0) {
			float h = getClientTop();
			g.fillTitleRect(MARGIN, MARGIN / 2, width - MARGIN * 2, h - MARGIN, 0x292e32);
			g.setFontSize(defkey.FONT_SIZE);
			g.setFontColor(0xffffff, -1);
			if (strTitle != null) g.drawString(strTitle, width / 2, h / 2, 3);
		}
	}

	/** Input inside the window stops here. */
	@Override
	protected boolean pointerPressed(int x, int y) {
		return inRect(x, y);
	}
}
