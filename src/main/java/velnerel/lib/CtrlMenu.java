package velnerel.lib;

/**
 * A row (or grid) of flat buttons from one line of items separated by '|'. The selected item is
 * shown lit; a tap on item n calls OnSelChange(n).
 */
public class CtrlMenu extends CtrlBase {
	static final int RGB_ITEM = 0x292E32;
	static final int RGB_SELECTED = 0x00a0f3;
	static final int RGB_PUSHED = 0xff942b;

	String[] strItems = new String[0];
	int nColumns;		// items in a row, 0: all in one row
	int nFontSize;
	int nPushed = -1;

	public CtrlMenu(int nFontSize) {
		this.nFontSize = nFontSize;
	}

	public CtrlMenu(String strItems, int nColumns, int nFontSize, float x, float y, float w, float h) {
		this(nFontSize);
		setBounds(x, y, w, h);
		setMenu(strItems, nColumns, nFontSize, 0);
	}

	/** nFontSize 0 keeps the size given before; nDefault is the item shown selected. */
	public void setMenu(String strItems, int nColumns, int nFontSize, int nDefault) {
		this.strItems = strItems == null ? new String[0] : strItems.split("\\|");
		this.nColumns = nColumns;
		if (nFontSize > 0) this.nFontSize = nFontSize;
		nSelect = nDefault;
		nPushed = -1;
		invalidate();
	}

	public boolean OnSelChange(int nSelect) {
		this.nSelect = nSelect;
		invalidate();
		return true;
	}

	int getColumns() {
		return nColumns > 0 ? Math.min(nColumns, strItems.length) : strItems.length;
	}

	/** The item at (px, py) in the parent's coordinates, or -1. */
	int itemAt(int px, int py) {
		if (strItems.length == 0 || !inRect(px, py)) return -1;
		int cols = getColumns();
		int rows = (strItems.length + cols - 1) / cols;
		int n = (int) ((py - y) * rows / height) * cols + (int) ((px - x) * cols / width);
		return n < strItems.length ? n : -1;
	}

	@Override
	public void OnPaint(Graphics g) {
		if (strItems.length == 0) return;
		int cols = getColumns();
		int rows = (strItems.length + cols - 1) / cols;
		float w = width / cols, h = height / rows;
		float fs = g.getFontSize();
		g.setFontSize(nFontSize);
		for (int i = 0; i < strItems.length; i++)
			drawFlatButton(g, strItems[i], (i % cols) * w, (i / cols) * h, w, h,
					i == nSelect ? RGB_SELECTED : RGB_ITEM, i == nPushed);
		g.setFontSize(fs);
	}

	/** A button of colour rgb with a lighter rim and the title (rich-text colour tags allowed) centred. */
	public static void drawFlatButton(Graphics g, String strTitle, float x, float y, float w, float h, int rgb, boolean bPushed) {
		g.fillTitleRect(x + 1, y + 1, w - 2, h - 2, bPushed ? Graphics.getRGB(60, RGB_PUSHED, rgb) : rgb);
		if (strTitle != null) {
			g.saveFontColor();
			g.setFontColor(0xffffff, -7);
			CtrlRichTextBox.drawColorSting(g, strTitle, x + w / 2, y + h / 2, 3);
			g.restoreFontColor();
		}
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		nPushed = itemAt(x, y);
		if (nPushed < 0) return false;
		GameView.setDraggingAnchor(this);
		invalidate();
		return true;
	}

	@Override
	protected boolean pointerDragged(int x, int y) {
		if (!GameView.IsDragging(this)) return false;
		if (nPushed >= 0 && itemAt(x, y) != nPushed) {
			nPushed = -1;
			invalidate();
		}
		return true;
	}

	@Override
	protected boolean pointerReleased(int x, int y) {
		if (!GameView.IsDragging(this)) return false;
		GameView.setDraggingAnchor(null);
		int n = nPushed;
		nPushed = -1;
		invalidate();
		if (n >= 0 && itemAt(x, y) == n) OnSelChange(n);
		return true;
	}
}
