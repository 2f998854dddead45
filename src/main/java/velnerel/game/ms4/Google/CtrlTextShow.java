/*
 * Scrolls a wrapped text file upward like credits. setBounds sizes the lines and reflows the text,
 * and addScrollPan adds nMAX_LINE StringLine siblings to the parent with ids from 0x30000. Those
 * lines are reused in a ring by addNextLine. OnPaint turns elapsed time times fVelocity into
 * pixels, pans every line and fills the next slot each time a LINE_HEIGHT boundary is crossed.
 * Markers "&e...&" in the text pick images for the attached CtrlImageShow. setSpeed starts motion,
 * and holding a pointer inside pauses it.
 */
package velnerel.game.ms4.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

public class CtrlTextShow extends CtrlBase {
	static final int CTRLTEXTSHOW_ID_LINES = 0x30000;
	float fOrgPos, fScrollPos;
	final String[] strTactics = {"낙뢰","매복","수계","야습","유인","일기","전쟁","직궁","천변","허병","혼란","화계"};
	final String[] strEvent = {"현령","태수","목","왕","승상","황제","전면전","공성전","전장전"};

	boolean bPaused = false;
	int LINE_HEIGHT = 32;
	MSTextFile txt;
	CtrlImageShow cis = null;
	/**
	 * Counts end-of-text reads still allowed, so the last lines can scroll off before stopping.
	 */
	int nScrollMore = 5;
	int nLastLine = 0;							// scroll pos을 LINE_HEIGHT 로 나눈 몫
	int nMAX_LINE = 0;
	float fVelocity = 0;
	long tmStart = 0;
	/**
	 * Carries the colour in effect at the end of one line into the next.
	 */
	int nLastFG = 0xffFFFF;
	
	public CtrlTextShow(MSTextFile t){
		txt = t;
	}

	public void finalize(){
		// The line controls live on the parent, so they are closed through it by id.
		if (getParent()!=null)
			for(int i=0; i < nMAX_LINE; i++){
				CtrlBase ctrl = getParent().getChildByID(CTRLTEXTSHOW_ID_LINES + i);
				if (ctrl!=null) ctrl.close();
			}
		super.finalize();
	}

	public void setImageHandler(CtrlImageShow cis){
		this.cis = cis;
	}

	public void OnPaint(Graphics g){
		long tmNow = System.currentTimeMillis();

		g.clear(0);
		if (imgBackground!=null){
			imgBackground.ensureSize(width, height);
			g.drawImage(imgBackground,width/2,height/2,3);
		}

		if (bPaused){
			// While paused, the time base and origin follow the current position so resuming does
			// not jump.
			tmStart = tmNow;
			fOrgPos = fScrollPos;
			invalidate();
			return;
		}
		if (fVelocity!=0){
			float delta = 1/g.rY;
			invalidate();
			// Target pixels = elapsed ms × lines/s × LINE_HEIGHT / 1000, minus what was already
			// scrolled. Example: 500 ms at 2 lines/s with height 32 gives 32 pixels.
			float toScroll = (tmNow - tmStart)*fVelocity* LINE_HEIGHT/1000;
			toScroll -= fScrollPos - fOrgPos;
			// Stepping one device pixel at a time catches every line boundary crossed.
			for(float fpos = 0; fpos < toScroll; fpos += delta){
				scrollLines(-delta);
				fScrollPos += delta;
				if (nLastLine != (int)(fScrollPos/LINE_HEIGHT)){
					// The new line enters at the bottom, offset by how far the current line has
					// already moved. A false result stops scrolling.
					if (!addNextLine(g, height - fScrollPos % LINE_HEIGHT))
						fVelocity = 0;
					nLastLine = (int)(fScrollPos/LINE_HEIGHT);
				}
			}
		}
	}
	void scrollLines(float delta){
		CtrlBase pctrl = ((CtrlCanvas2GL)getParent()).getChildByID(CTRLTEXTSHOW_ID_LINES);
		// Walks the sibling chain from the first line id and pans only this control's line ids.
		for(CtrlBase ctrl = pctrl; ctrl!=null; ctrl=ctrl.getNext()) 
			if (ctrl.id >= CTRLTEXTSHOW_ID_LINES && ctrl.id < CTRLTEXTSHOW_ID_LINES + nMAX_LINE) {
				ctrl.setPan( 0, ctrl.yTobe - ctrl.yOrg + delta);
				ctrl.doPan(false);
			}
	}

	public CtrlBase setBounds(float x, float y, float w, float h){
		LINE_HEIGHT = (int)(defkey.FONT_SIZE * 1.5f);
		// One line more than fits, so a partly visible line still has a slot.
		nMAX_LINE = MathExt.intMost(h/LINE_HEIGHT) + 1;
		txt.readScene(20);
		// Wraps at 80% of the width, which matches the 10% left inset used when drawing.
		txt.doAutoLineFeed(GameView.mGameCanvas.fnt_paint, (int) (w * 0.8f), GameView.FNT_HEIGHT,0, true, true);
		return super.setBounds(x, y, w, h);
	}
	void addScrollPan(){
		for(int i=0; i < nMAX_LINE; i++)
			getParent().addChild(new StringLine(0,"")).setBounds(0,y+height,width,LINE_HEIGHT).setID(CTRLTEXTSHOW_ID_LINES+i).setStyle(Integer.MIN_VALUE);
	}
	boolean addNextLine(Graphics g, float y){
		// The slot chosen is nLastLine modulo the line count, which reuses the line that has
		// scrolled off.
		CtrlBase ctrl = getParent().getChildByID(CTRLTEXTSHOW_ID_LINES+nLastLine%nMAX_LINE);
		ctrl.resetPan();
		ctrl.setText("");
		String src = txt.readNextLine();
		if (src==null){
			nScrollMore--;
			return nScrollMore<=0? false : true;
		}
		if (src.length() == 0){
			return true;
		}
		int i;
		// Each marker is removed from the text and its name is passed on; a closing '&' must
		// follow.
		while((i=src.indexOf("&e")) != -1){
			int j = src.indexOf('&',i+2);
			OnNextImage(src.substring(i+2,j));
			src=src.substring(0,i)+src.substring(j+1);
		}
		ctrl.rgbBase = nLastFG;
		ctrl.setText(src);
		g.setFontColor(nLastFG, -1);
		// Drawing on g tracks any colour changes inside the line, so the final colour can be read
		// back.
		CtrlRichTextBox.drawColorSting(g, src, width*0.1f, height, 20);
		nLastFG = g.getFontFgColor();
		return true;
	}
	public void OnNextImage(String imgname){
		int i;
		if (cis==null) return;
		// Each tactic has three images: n, then n+1 when the name contains "성공" and n+2 otherwise.
		// Example: tactic 1 uses 3 and then 4 or 5.
		for(i=0; i<strTactics.length; i++)
			if (imgname.contains(strTactics[i])){
				int n = i*3;
				int m = n+1;
				if (!imgname.contains("성공")) m++;
				cis.setNextImage(png.prepareImages(PNGList.MSR_WAR, n), png.prepareImages(PNGList.MSR_WAR, m));
				cis.imgCover = png.prepareImages(PNGList.MSR_Deco, 6);
				return;
			}
		// No return here, so a later matching event overrides an earlier one. Only the first six
		// events set cover image 7.
		for(i=0; i<strEvent.length; i++)
			if (imgname.contains(strEvent[i])){
				int n = i*2;
				cis.setNextImage(png.prepareImages(PNGList.MSR_Event, n), png.prepareImages(PNGList.MSR_Event, n+1));
				if (i<6) cis.imgCover = png.prepareImages(PNGList.MSR_Deco, 7);
			}
	}
	public void setSpeed(boolean b){
		// The base rate is scaled by GameView.rY, and true makes it four times faster; the origin
		// and time are reset.
		fVelocity = GameView.rY * (b?4:1);
		fOrgPos = fScrollPos;
		tmStart = System.currentTimeMillis();
	}
	public void OnDone(){
	}
	@Override
	protected boolean pointerPressed(int x, int y) {
		// Only a press inside pauses, but a release anywhere resumes.
		if (inRect(x,y)) bPaused = true;
		return super.pointerPressed(x, y);
	}
	@Override
	protected boolean pointerReleased(int x, int y) {
		bPaused = false;
		return super.pointerReleased(x, y);
	}
	class StringLine extends CtrlBase{
		public StringLine(int rgb, String title){
			strTitle = title;
			rgbBase = rgb;
		}
		public void OnPaint(Graphics g) {
			g.clearA();
			g.setFontSize(defkey.FONT_SIZE);
			g.fnt_paint.setFakeBoldText(true);
			g.setFontColor(rgbBase, -1);
			CtrlRichTextBox.drawColorSting(g, strTitle, width*0.1f, height/2, 6);
		}
	}
}
