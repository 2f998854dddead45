/*
 * Shows a slot button with an image picked by code, plus an optional countdown either in turns or
 * in server time. UpdateData stores the slot data and picks the countdown type. checkType runs
 * again on every paint, switching to the turn countdown once the time window is over if an end
 * turn exists, and to NONE when nothing is left to count. Each press restarts a timer that shows,
 * then fades, a darkened overlay with the title and countdown over the image, and also shows the
 * help message.
 */
package velnerel.game.ms4.Google;

import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;

public class CtrlInfoButton extends CtrlWMButton {
	/**
	 * nInfoType starts at -1, which matches no case in checkType, so no countdown shows until
	 * UpdateData sets a type.
	 */
	static final int NONE=1,TIME=2,TURN=0;
	public boolean bOnEffect=false;
	int nInfoType=-1;
	int nEndTurn=0;
	int nEdge=12;
	long tmStart=0,tmEnd=0;
	long tmAlpha=0;
	String strInfo="";
	CtrlInfoButton(String name) {
		super(null, name);
	}
	public void UpdateData(int id,int nImage,int nEdge,int nEndTurn,long tmStart,long tmEnd)
	{
		// A time window overrides an end turn. If neither is given, the earlier type stays.
		if(nEndTurn>0)
			nInfoType=TURN;
		if(tmStart!=0 || tmEnd!=0)
			nInfoType=TIME;
		this.id=id;
		nSelect=nImage;
		this.nEndTurn=nEndTurn;
		this.tmStart=tmStart;
		this.tmEnd=tmEnd;
		this.nEdge=nEdge;
		checkType();
		invalidate();
	}
	void checkType()
	{
		bOnEffect=false;
		switch(nInfoType)
		{
		case TURN:
			if(NationInfo.nUsedTurn>=nEndTurn)
				nInfoType=NONE;
			else
			{
				strInfo=(nEndTurn-NationInfo.nUsedTurn)+" 턴";
				bOnEffect=true;
			}
			break;
		case TIME:
			// Server time is in milliseconds; tmStart and tmEnd are compared in seconds.
			long tmNow=NationInfo.getServerTime()/1000;
			if(tmStart>tmNow)
			{
				// Before the window opens, the gap is passed as a negative number so getTimeString
				// uses its minus forms, such as "-2시간".
				strInfo=getTimeString(tmNow-tmStart);
			}
			else if(tmEnd>tmNow)
			{
				strInfo=getTimeString(tmEnd-tmNow);
				bOnEffect=true;
			}
			else nInfoType=NONE;
			// This nests at most once, since the TURN case never calls checkType.
			if(nInfoType==NONE && nEndTurn>0)
			{
				nInfoType=TURN;
				checkType();
			}
			break;
		}
		rgbBase=(nInfoType!=NONE && nSelect==0)?0xff0000:0;	// red while info is shown on an empty slot
	}
	public void OnPaint(Graphics g)
	{
		float fBaseY=height/2;
		if(imgRender!=null)
		{
			
			g.clearA(0);
		}
		checkType();
		if(bPushed)
			tmAlpha=System.currentTimeMillis();
		// The value is 4096 at a press and falls by one each millisecond; 0 at the start keeps the
		// overlay hidden until the first press.
		long lAlphaValue=tmAlpha-System.currentTimeMillis()+4096;
		if(nSelect>0)
		{
			// An image code of 2815 means page 28, index 15.
			Image img=png.prepareImages(nSelect/100, nSelect%100);
			if(img!=null)
			{
				img.forceWidth(width-1);
				g.drawImage(img, width/2, height/2, 3);
			}
			else
			{
				g.setFontSize(height);
				g.setFontColor(0xffffff, -7);
				g.drawString("?", width/2, height/2, 3);
			}
		}
		else
			drawFrame(g);
		if(nSelect==0||(lAlphaValue>0 && nSelect>0))
		{
			g.setFontSize(20);
			g.setFontColor(0xffffff, -7);
			
			if(nSelect>0)
			{
				// Alpha stays at 255 until about 3 seconds after a press (value below 1020), then
				// fades to 0 over about 1 second.
				int alpha=(int)Math.min(255, lAlphaValue>>2);
				g.setAlpha(alpha/2);
				g.setColor(0);
				g.fillRect(0,0, width, height);
				g.setAlpha(alpha);
				if(alpha>0)
					invalidate();
			}
			if(nInfoType!=NONE)
			{
				g.setColor(0xffffff);
				g.drawLine(5,fBaseY,width-5,fBaseY);
				g.drawString(strInfo, width/2, fBaseY*1.5f, 3);
				// With a countdown showing, the title moves up to a quarter of the height and the
				// countdown sits below a divider line at three quarters.
				fBaseY/=2;
				rgbBase=0xff0000;
			}
			else
				rgbBase=0;
			g.drawString(strTitle, width/2, fBaseY, 3);
			g.setAlpha(255);
		}
		if(nSelect>0)
		{
			g.setColor(CtrlRichTextBox.registerdColor[nEdge]);
			g.line_paint.setStrokeWidth(2);
			g.drawRoundRect(1, 1, width-2, height-2);
		}
	}
	/**
	 * Positive spans show days with one decimal from one day up, whole hours from 36000 seconds
	 * up, and h:mm:ss below that, so 3725 gives "1:02:05".
	 */
	String getTimeString(long lSec)
	{
		if(lSec<0)
		{
			lSec=-lSec;
			if(lSec>=86400)
				return "D-"+MathExt.intMost(lSec/86400f)+"일";
			if(lSec>=3600)
				return "-"+(lSec/3600)+"시간";
			return String.format("-%02d:%02d",(lSec%3600)/60,lSec%60);
		}
		if(lSec>=86400)
			return String.format("%.1f일", lSec/86400f);
		if(lSec>=86400/24*10)
			return String.format("%d시간", lSec/3600);
		return String.format("%d:%02d:%02d", lSec/3600,(lSec%3600)/60,(lSec%60));
	}
	@Override
	public boolean pointerPressed(int x, int y) {
		boolean ret=super.pointerPressed(x, y);
		// Help is shown only when the press leaves the button pushed.
		if(bPushed)
			if(strHelp!=null)
				GameView.showBriefMsg(strHelp);
		return ret;
	}
}
