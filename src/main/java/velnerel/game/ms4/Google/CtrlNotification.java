/*
 * Runs a news ticker that scrolls headlines right to left. addNews measures each message, adds a
 * margin and sets it to expire three minutes later. Each paint, while holding the lock on the
 * shared list, drops articles that have expired and were not visible on the last frame, draws the
 * rest in one row, marks which are visible and repaints again. While news exists, showInfo shifts
 * up to five sibling plates down by yShow-yHide, unless bSuppressed is set.
 */
package velnerel.game.ms4.Google;

import java.util.LinkedList;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.defkey;

public class CtrlNotification extends CtrlBase {
	float yHide,yShow;
	float scroll=0;
	static boolean bSuppressed=false;
	static final int INTER_MARGIN=64;
	float newsWidth=0;
	class article									//최근 소식
	{
		String str;
		long tmExpired;
		float width;
		boolean bShow;
		public article(String str,long tmEx,float fWidth) {
			this.str=str;
			this.tmExpired=tmEx;
			this.width=fWidth;
			bShow=true;
		}
	}
	LinkedList<article> news=new LinkedList<article>();	//최근 소식
	@Override
	public void OnPaint(Graphics g) {
		g.clearA(0);
		g.setAlpha(128);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setAlpha(255);
		g.drawGradientVLine(width/2, 0, width/2, 1, 0xffffd900, 0);
		g.drawGradientVLine(0, 0, width/2, 1, 0, 0xffffd900);
		
		synchronized (news) {		//최근 소식
			if(!news.isEmpty())
			{
				g.setFontSize(defkey.FONT_SIZE);
				g.setFontColor(0xffffff, -1);
				float totalWidth=0;
				float bzWidth=0;
				int num=0;
				while(num<news.size())	//만료되고 화면에서 사라진 메시지 지우기
				{
					article art=news.get(num);
					if(art.tmExpired<System.currentTimeMillis() && !art.bShow)	//완전히 사라진 메시지를 위해서 tmExpired 체크
					{
						// Widths of removed articles are kept in bzWidth so the remaining ones
						// keep their place instead of jumping left.
						bzWidth+=art.width;
						news.remove(num);
					}
					else
					{
						num++;
						totalWidth+=art.width;
					}
				}
				if(newsWidth>0)
				{
					// Scroll wraps using the previous cycle length, taken before newsWidth is
					// replaced.
					scroll%=newsWidth+width-INTER_MARGIN;
				}
				newsWidth=totalWidth;
				totalWidth+=width-INTER_MARGIN;	//전체 길이+여백
				for(article art:news)
				{
					// Each article starts at the right edge and moves left as scroll grows; with
					// width 800, bzWidth 0 and scroll 100, x is 700.
					float x=bzWidth-scroll%totalWidth+width;
					art.bShow=false;
					if(x>=-art.width && x<width)
					{
						// An article counts as shown while x plus the value drawColorSting
						// returns, minus 5, is above 0.
						art.bShow=(x+CtrlRichTextBox.drawColorSting(g, art.str, x, height/2, 6)-5>0);
					}
					bzWidth+=art.width;
				}
				invalidate();
				// Speed grows with total length: 1600 total on an 800-wide control moves 0.7 per
				// frame.
				scroll+=(totalWidth/width+5)*0.1f;
				showInfo(true);
			}
			else showInfo(false);
		}
	}
	void setVisiblePosition(float yShow,float yHide)
	{
		this.yShow=yShow;
		this.yHide=yHide;
	}
	void addNews(String msg)		//최근 소식
	{
		setVisible(true);
		// The canvas font size is set first so the measured width matches the size OnPaint draws
		// with.
		GameView.mGameCanvas.setFontSize(defkey.FONT_SIZE);
		synchronized (news) {
			news.add(new article(msg, System.currentTimeMillis()+180000,
				CtrlRichTextBox.getLinePixelWidth(msg, 0, false)+INTER_MARGIN));
		}
		invalidate();
	}
	void showInfo(boolean bShow)
	{
		if(bSuppressed)
			bShow=false;
		for(int i=0;i<5;i++)
		{
			if(parent.getChildByID(i+4096)!=null)
			{
				CtrlBase plate=parent.getChildByID(i+4096).getPlate();
				if(plate!=null)
					if(bShow)
						plate.setPan(0,yShow-yHide);
					else
						plate.setPan(0,0);
			}
		}
	}
}
