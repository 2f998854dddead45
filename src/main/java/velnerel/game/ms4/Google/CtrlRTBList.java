/*
 * Shows a list of collapsible rows, each with a title and optional body text. Selecting a row
 * expands it to show the body in a single shared CtrlRichTextBox, and selecting it again collapses
 * it. _paintLine grows the selected row's height toward its full size a step per frame,
 * recalculates each row's collapsed and expanded heights from what it drew, and sets bRecalcLayout
 * whenever they change. getActualHeight sums the rows using the expanded height only for the
 * selected row.
 */
package velnerel.game.ms4.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

public class CtrlRTBList extends CtrlList {

	CtrlRichTextBox RTB=new CtrlRichTextBox(true);
	public CtrlRTBList(int nCellHeight, int nAlign) {
		super(nCellHeight, nAlign);
		// RTB.nSelect records which row's text the shared box holds; -1 makes the first selection
		// load its text.
		RTB.nSelect=-1;
		RTB.setProperty(false, true);
	}
	public void addLine(String left,String right)
	{
		addLine(0,null,left,right);
	}
	public void addTitle(int nStyle,String str,Object obj)
	{
		addLine(nStyle,null,str,obj);
	}
	public void setContents(int nIndex, String strCont)
	{
		setObject(nIndex, strCont);
	}
	public CtrlBase setBounds(float x,float y,float w,float h)
	{
		// The box is 8 narrower to fit the 4-pixel inset on each side used in _paintLine.
		RTB.setBounds(0, 0, w-8, h);
		return super.setBounds(x, y, w, h);
	}
	public synchronized float getActualHeight() {
		yTotal=0;
		int no=0;
		for(RowElement r:line)
		{
			yTotal+=(no++)!=nSelect?r.nMinHeight:r.nMaxHeight;
		}
		return yTotal;
	}
	@Override
	protected void _paintLine(Graphics g, RowElement r, int num, int x, int y) {

		float width=this.width;
		if(num!=nSelect)
			r._height=r.nMinHeight;
		else
		{
			// Until the full height is reached, the row repaints and asks for a new layout each
			// frame.
			r._height=MathExt.approach(r._height, r.nMaxHeight, 0.5f, 1);
			if(r._height!=r.nMaxHeight)
			{
				invalidate();
				bRecalcLayout=true;
			}
		}
		g.save();
		g.setFontFgColor(0xffffff);
		g.setFontSize(defkey.FONT_SIZE);
		g.clipRect(x, y, width, r._height);
		float _tty=0;
		float _rtbHeight=0;
		if(r.str!=null)
		{
			if(num==nSelect)
			{
				g.setColor(0xa0a0a0);
				g.setFontColor(0xffffff,-7);
				g.fillRoundRect(x+4, y+4, width-8, nCellHeight-8);
			}
			else
			{
				g.setFontColor(0,-1);
				g.fillTitleRect(x+4, y+4, width-8, nCellHeight-8,0xa0a0a0);
			}
			CtrlRichTextBox.drawColorSting(g, r.str,
				x+4+16, nCellHeight/2+y,6);
			_tty+=nCellHeight;
		}
		if(num==nSelect && r.obj!=null)
		{
			// Text is loaded and measured only when the selected index differs from the one the
			// box already holds.
			if(RTB.nSelect!=nSelect)
			{
				RTB.setText((String)r.obj);
				RTB.nSelect=nSelect;
				RTB.setBounds(0,0,width-8,RTB.getActualHeight());
			}
			RTB.OnEmbededDraw(g, x+4, y+_tty);
			// The expanded part is the box height plus 10 pixels of padding.
			_rtbHeight=((int)RTB.height+10);
		}
		// Rows with no title still keep at least one cell height.
		float fMinVal=Math.max(_tty, nCellHeight);
		if(r.nMinHeight!=fMinVal)
		{
			bRecalcLayout=true;
			r.nMinHeight=fMinVal;
		}
		// expanded height adds the embedded text box below the title row
		if(r.nMaxHeight!=r.nMinHeight+_rtbHeight)
		{
			bRecalcLayout=true;
			r.nMaxHeight=r.nMinHeight+_rtbHeight;
		}
		g.restore();
	}
	/**
	 * Selecting the selected row again clears the selection; the return value is true only when
	 * the row ends up selected.
	 */
	public boolean OnSelChange(int nSelect) {
		if(this.nSelect==nSelect)
			this.nSelect=-1;
		else
			this.nSelect=nSelect;
		return this.nSelect==(nSelect);
	}
}
