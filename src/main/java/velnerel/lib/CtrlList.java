package velnerel.lib;

import java.util.ArrayList;

/**
 * Rows of text (with an optional picture and an object each) that scroll by dragging; a tap on a
 * row calls OnSelChange(row). A row is nCellHeight high unless a subclass measures it otherwise
 * in _paintLine (nMinHeight, and nMaxHeight while selected); bRecalcLayout asks for the scroll
 * length to be measured again.
 */
public class CtrlList extends CtrlBase {
	public static class RowElement {
		public int nImage;		// the row's key: an image index or any number the caller gives
		public Image img;
		public String str;
		public Object obj;
		public float nMinHeight, nMaxHeight;
		public float _height;	// the height it is painted at now

		RowElement(int nImage, Image img, String str, Object obj, float h) {
			this.nImage = nImage;
			this.img = img;
			this.str = str;
			this.obj = obj;
			nMinHeight = nMaxHeight = _height = h;
		}
	}

	public ArrayList<RowElement> line = new ArrayList<RowElement>();
	public CtrlScrollBar scroll = new CtrlScrollBar(true, 0xff942b);
	public int nCellHeight;
	public int nAlign;		// of the row text, as the anchor bits of Graphics (1 centre, 4 left, 8 right)
	public float yTotal;
	public boolean bRecalcLayout = true;

	public CtrlList(int nCellHeight, int nAlign) {
		this.nCellHeight = nCellHeight;
		this.nAlign = nAlign;
		nSelect = -1;
		addChild(scroll);
	}

	public void addLine(int nImage, String str) {
		addLine(nImage, null, str, null);
	}

	public void addLine(int nImage, Image img, String str, Object obj) {
		line.add(new RowElement(nImage, img, str, obj, nCellHeight));
		bRecalcLayout = true;
		invalidate();
	}

	public Object getObject(int n) {
		return n >= 0 && n < line.size() ? line.get(n).obj : null;
	}

	public void setObject(int n, Object obj) {
		if (n < 0 || n >= line.size()) return;
		line.get(n).obj = obj;
		bRecalcLayout = true;
		invalidate();
	}

	/** The key the row was added with, -1 for no such row. */
	public int getImageIndex(int n) {
		return n >= 0 && n < line.size() ? line.get(n).nImage : -1;
	}

	public void setSelect(int n) {
		nSelect = n;
		bRecalcLayout = true;
		invalidate();
	}

	public boolean OnSelChange(int nSelect) {
		this.nSelect = nSelect;
		bRecalcLayout = true;
		invalidate();
		return true;
	}

	@Override
	public CtrlBase setBounds(float x, float y, float w, float h) {
		bRecalcLayout = true;
		return super.setBounds(x, y, w, h);
	}

	@Override
	public float getActualHeight() {
		yTotal = 0;
		for (int i = 0; i < line.size(); i++)
			yTotal += i == nSelect ? line.get(i).nMaxHeight : line.get(i).nMinHeight;
		return yTotal;
	}

	@Override
	public void recalcLayout() {
		bRecalcLayout = false;
		scroll.setScrollInfo(height, getActualHeight(), nCellHeight);
	}

	@Override
	public void OnPaint(Graphics g) {
		if (bRecalcLayout) recalcLayout();
		g.clipRect(0, 0, width, height);
		int y = (int) -scroll.getScrollPosMotion();
		for (int i = 0; i < line.size(); i++) {
			RowElement r = line.get(i);
			_paintLine(g, r, i, 0, y);
			y += (int) r._height;
		}
		// heights measured while painting: the scroll length follows on the next paint
		if (bRecalcLayout) recalcLayout();
	}

	protected void _paintLine(Graphics g, RowElement r, int num, int x, int y) {
		r._height = num == nSelect ? r.nMaxHeight : r.nMinHeight;
		if (y + r._height <= 0 || y >= height) return;
		g.fillTitleRect(x + 2, y + 2, width - 4, r._height - 4, num == nSelect ? 0x00a0f3 : 0x292E32);
		float tx = x + 8;
		if (r.img != null) {
			r.img.ensureSize(r._height - 8, r._height - 8);
			g.drawImage(r.img, tx, y + r._height / 2, 6);
			tx += r.img.getWidth() + 8;
		}
		if (r.str != null) {
			g.saveFontColor();
			g.setFontColor(0xffffff, -7);
			float ax = (nAlign & 4) != 0 ? tx : (nAlign & 8) != 0 ? x + width - 8 : (tx + x + width - 8) / 2;
			CtrlRichTextBox.drawColorSting(g, r.str, ax, y + r._height / 2, (nAlign & 13) | 2);
			g.restoreFontColor();
		}
	}

	/** The row at ly (the list's own coordinates, scrolled), or -1. */
	int rowAt(float ly) {
		float y = -scroll.getScrollPos();
		for (int i = 0; i < line.size(); i++) {
			y += (int) line.get(i)._height;
			if (ly < y) return i;
		}
		return -1;
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		if (!inRect(x, y)) return false;
		GameView.setDraggingAnchor(this);
		scroll.hold(true, y);
		return true;
	}

	@Override
	protected boolean pointerDragged(int x, int y) {
		if (!GameView.IsDragging(this)) return false;
		if (scroll.isScrollNeed()) scroll.setScrollPosMotion(y);
		return true;
	}

	@Override
	protected boolean pointerReleased(int x, int y) {
		if (!GameView.IsDragging(this)) return false;
		GameView.setDraggingAnchor(null);
		scroll.hold(false, y);
		if (!isActualDragging() && inRect(x, y)) {
			int n = rowAt(y - this.y);
			if (n >= 0) OnSelChange(n);
		}
		invalidate();
		return true;
	}
}
