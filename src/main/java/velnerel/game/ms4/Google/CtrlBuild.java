/*
 * Lets the player set a target count for each building type with one drag bar per row, and shows
 * the turns the change needs and the waste land left. The constructor reads three integer
 * arguments per row from the text file and builds a bar and a label for each. Moving any bar runs
 * updateInfo, which totals turn cost and land use, and then updateViewport, which narrows every
 * bar to what the remaining turns and land allow. In build mode there are five rows and bars only
 * grow; otherwise there are four rows and bars only shrink.
 */
package velnerel.game.ms4.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;
import velnerel.lib.MathExt;

public class CtrlBuild extends CtrlBase {
	CtrlDragBar bar[]=new CtrlDragBar[5];
	int nUsingTurn, nWasteLand;
	int fUnit[]=new int[5],nCurrent[]=new int[5],nUT[]=new int[5];
	String strBuild[]={"농토","마을","병영","시장","성"};
	int rgbType[]={0x00FF00,0x00A0F3,0xff8000,0xf7bb1d,0xa0a0a0};
	int nAvail=5;
	boolean bConstruct=true;
	int nLeftTurn=NationInfo.nLeftTurn;
	public CtrlBuild(MSTextFile f, float width, float height, boolean bBuild)
	{
		bConstruct=bBuild;
		nAvail=bConstruct?5:4;
		float ystart=0;
		for(int i=0;i<nAvail;i++)
		{
			// Row i reads current count from argument 3i+1, units per turn from 3i+2 and the bar
			// maximum from 3i+3, so row 1 uses arguments 4, 5 and 6.
			fUnit[i]=f.getIntArg(3*i+2);
			nCurrent[i]=f.getIntArg(3*i+1);
			bar[i]=new CtrlDragBar(0,f.getIntArg(3*i+3),1,nCurrent[i])
			{
				@Override
				public void OnSelChange(int nSelect) {
					super.OnSelChange(nSelect);
					updateInfo();
					updateViewport();
				}
			};
			bar[i].setBounds(190,ystart,width-200,56);
			bar[i].rgbOld=rgbType[i];
			// Build mode marks the new span with a lighter blend of the row colour; the other mode
			// uses red.
			bar[i].rgbNew=bConstruct?Graphics.getRGB(50, rgbType[i], 0xffffff):0xff0000;
			bar[i].setID(i);
			addChild(bar[i]);
			// Labels get ID i+10 so updateInfo can find them again with getChildByID.
			addChild(new CtrlStatic(png.prepareImages(PNGList.MSR_COMMON, i+28),strBuild[i])).setBounds(0, ystart, 190, 56).setID(i+10);
			ystart+=56;
		}
		updateInfo();
		updateViewport();
	}
	void updateInfo()
	{
		nUsingTurn=0;
		int nUsedLand=0;
		for(int i=0;i<nAvail;i++)
		{
			int nSelect=bar[i].nSelect;
			if(i!=4)	//성 제외
				nUsedLand+=nSelect;
			// Turns for a row are the change divided by units per turn, passed through
			// MathExt.intMost; for example, a change of 25 with unit 10 gives 2.5 before rounding.
			nUT[i]=MathExt.intMost(((float)Math.abs(nSelect-nCurrent[i]))/fUnit[i]);
			CtrlStatic sta=(CtrlStatic)getChildByID(i+10);
			sta.rgbFont=(nSelect==nCurrent[i])?0xa0a0a0:0xffffff;
			nUsingTurn+=nUT[i];
			getChildByID(i+10).setText(strBuild[i]+" "+nSelect
					+"\n"+"("+(nSelect*100/bar[i].nMax)+"%)");
		}
		//빈땅=전체 - 확장할 땅
		nWasteLand=NationInfo.nLand-nUsedLand;
	}
	void updateViewport()
	{
		for(int i=0;i<nAvail;i++)
		{
			// Turns left for this row count the turns the other rows already use, but not its own;
			// with 10 turns left, 7 in use and 3 of them on this row, the result is 6.
			int nTurnAvail=NationInfo.nLeftTurn-nUsingTurn+nUT[i];
			if(bConstruct)
			{	//땅 <= 빈땅
				//건설 가능한 것중
				int mx=(i==4)?nTurnAvail*fUnit[i]:Math.min(nTurnAvail*fUnit[i],nWasteLand);
				//성이거나(무제한)
				//빈 땅 남는 것보다 작은 것.
				bar[i].setViewPort(nCurrent[i],Math.max(nCurrent[i], bar[i].nSelect+mx));
			}
			else
			{ 	//마을은 최소 10
				// The lower bound is the current count minus what the turns allow, but never below
				// 10 for row 1 or below 0 for the others.
				bar[i].setViewPort(Math.max(i==1?10:0,nCurrent[i]-nTurnAvail*fUnit[i]),nCurrent[i]);
			}
		}
	}
	public void OnPaint(Graphics g)
	{
		CtrlRichTextBox.drawColorSting(g, "&F8&요구 턴 :&F15&"+nUsingTurn+"&F8&, 황무지 :&F15&"+nWasteLand,
				width/2, nAvail*56, 17);
	}
	public String toString()
	{
		// Returns null when no turns are needed; otherwise it returns each row's selection minus
		// the bar's nMin, joined by commas.
		if(nUsingTurn==0)
			return null;
		String ret="";
		for(int i=0;i<nAvail;i++)
		{
			if(i>0)
				ret+=",";
			ret+=Integer.toString(bar[i].nSelect-bar[i].nMin);
		}
		return ret;
	}
}
