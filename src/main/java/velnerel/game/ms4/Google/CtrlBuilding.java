/*
 * Draws a building button as a pie chart of how the nation's land is split among four building
 * types, read from NationInfo. Each count is scaled to parts per thousand of nLand and then to
 * degrees. The slices follow one another from the same start offset over a black disc. When the
 * button is not pushed, an overlay image goes on top, followed by the selection mark.
 */
package velnerel.game.ms4.Google;

import velnerel.lib.Graphics;
import velnerel.lib.Image;

public class CtrlBuilding extends CtrlWMButton {

	CtrlBuilding(Image img, String text) {
		super(img, text);
	}
	public void OnPaint(Graphics g) {
		g.clearA(0);
		// For example, 250 farms on 1000 land gives 250 per mille, which is a 90 degree slice.
		double fFarm=NationInfo.nFarm*1000/NationInfo.nLand;
		double fTown=NationInfo.nTown*1000/NationInfo.nLand;
		double fBarrack=NationInfo.nBarrack*1000/NationInfo.nLand;
		double fMarket=NationInfo.nMarket*1000/NationInfo.nLand;
		float mindim=Math.min(width-2,height-2);
		g.setColor(0x000000);
		// The black disc is shifted one pixel right and down from the slices so it shows as a rim
		// behind them.
		g.fillArc(3,1,mindim-2,mindim-2,0,360);
		double fStart=0;
		double fAngle=360*fFarm/1000;
		g.setColor(0x008000);
		// Slices of 3 degrees or less are not drawn but still advance fStart.
		if(fAngle>3)	//draw angle... if bigger than 3 degree.
			g.fillArc(2,0,mindim,mindim,-90,(int)fAngle);
		fStart+=fAngle;
		fAngle=360*fTown/1000;
		g.setColor(0x00a0f3);
		if(fAngle>3)
			g.fillArc(2,0,mindim,mindim,((int)fStart)-90,(int)fAngle);
		fStart+=fAngle;
		fAngle=360*fBarrack/1000;
		g.setColor(0xff8000);
		if(fAngle>3)
			g.fillArc(2,0,mindim,mindim,((int)fStart)-90,(int)fAngle);
		fStart+=fAngle;
		fAngle=360*fMarket/1000;
		g.setColor(0xf7bb1d);
		if(fAngle>3)
			g.fillArc(2,0,mindim,mindim,((int)fStart)-90,(int)fAngle);
		if(!bPushed)
			png.drawGeneralImage(g, PNGList.MSR_COMMON, 17, 2, 2, mindim, mindim, 20);
		drawSelect(g);
	}
}
