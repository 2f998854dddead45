/*
 * Paints the town backdrop, an animated GIF chosen by nation title, with parallax that eases
 * toward xScroll. It darkens the scene at night and fades it across the hour before day changes to
 * night or back. A quest box slides toward a spot above sibling control 4099. bAutoRefresh keeps
 * it repainting.
 */
package velnerel.game.ms4.Google;

import android.graphics.RectF;

import java.util.Calendar;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GIFPlayer;
import velnerel.lib.Graphics;
import velnerel.lib.MSR;
import velnerel.lib.MathExt;

public class CtrlTown extends CtrlBase {
	public static float xScroll;
	/**
	 * One Calendar shared by isDay, getIndex and drawTimeEffect.
	 */
	static Calendar cal =  Calendar.getInstance();

	public RectF rcQuest = new RectF();
	public boolean bAutoRefresh = false;
	GIFPlayer player = new GIFPlayer();
	int nLoadedType = -1;
	float xPos = 0, ty = 525;
	
	@Override
	public void OnPaint(Graphics g) {
		drawGIFTown(g, NationInfo.nSirTitle -1);
	}
	
	public static boolean isDay(){
		cal.setTimeInMillis(System.currentTimeMillis());
		int h = cal.get(Calendar.HOUR_OF_DAY);
		// Day runs from 6:00 through 18:59.
		return (h>=6 && h<=18);
	}
	
	int getIndex(long addms){
		cal.setTimeInMillis(System.currentTimeMillis()+addms);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		return (h>=6 && h<=18)? 0 : 1;
	}
	
	void drawTimeEffect(Graphics g){
		int i0, i1;

		// Compares now with one hour ahead: at 18:xx now is day and 19 is night, so a transition
		// is drawn.
		i0 = getIndex(0); i1 = getIndex(3600000);
		if (i0!=i1){
			// Alpha grows with the minute, reaching 80 at :30. Before dawn it is inverted (5:30
			// gives 175), and it is capped at 192.
			int alpha = 160 * cal.get(Calendar.MINUTE)/60;
			if (i1==0) alpha=255-alpha;
			if (alpha>192) alpha = 192;
			int shade = alpha << 24;
			g.fillColorRect(0, 0, width, height, shade );
			// The gradient puts alpha into the red channel too, tinting the top 38%.
			g.drawGradientHLine(0, 0, width, height*0.38f, shade | (alpha<<16), 0);
		}
		else{
			if (i0==0) return;
			// Full night uses a fixed 0xa0 black overlay.
			g.fillColorRect(0, 0, width, height, 0xa0000000);
			g.drawGradientHLine(0, 0, width, height*0.38f, 0xa0000000, 0);
		}
	}

	void drawGIFTown(Graphics g, int townNo){
		// Titles above 5 share the last town; the GIF reloads only when the index changes.
		if (townNo>4) townNo = 4;
		if (nLoadedType != townNo){
			MSR res = new MSR();
			res.openChunkFile("imgGIF");
			player.Load(res, townNo);
			nLoadedType = townNo;
			res.closeChunkFile();
			player.play(true);
		}
		// Eases 10% per paint: from 0 toward 100 it goes 10, 19, 27.1.
		xPos = xPos*0.9f +xScroll*0.1f;
		player.prepare(x - xPos, y + 29, 800, 594);
		player.draw(g);
		drawTimeEffect(g);
		g.setFontBgColor(-7);
		// A NullPointerException here only skips the quest box for this frame.
		try{
			CtrlBase ctrl = parent.getChildByID(4099);
			if (ctrl!=null)
				if (ctrl.getPlate()!=null){
					rcQuest.left = 5;
					rcQuest.top = ty;
					rcQuest.right = 475;
					// The box height is the title line plus the height of the boxed help message.
					rcQuest.bottom = rcQuest.top +
									 g.FNT_HEIGHT + 3 + 
									 CtrlRichTextBox.drawBoxedMsg(g, NationInfo.strQuestHelp, 5, ty + g.FNT_HEIGHT + 3 , 470);
					CtrlRichTextBox.drawColorSting(g, NationInfo.strQuestTitle, 5, ty, 20);
					// ty eases toward 80 pixels plus the box height above control 4099.
					ty = MathExt.approach(ty, ctrl.y - 80 - rcQuest.height(), 0.1f, 1f);
				}
		}catch(NullPointerException e){
		}
		if (bAutoRefresh) invalidate();
	}
}
