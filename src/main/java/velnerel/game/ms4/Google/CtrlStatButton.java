/*
 * Draws one nation statistic panel chosen by its id (1000, 1002, 1004, 1100, 1102 or 1104),
 * reading values from NationInfo and colouring each by threshold bands. Each instance owns up to
 * two small help buttons with ids id and id+1; clicks go to BattleNet.linkPage. The Show* methods
 * turn a button on when its value falls in a warning band. In shrunk mode only imgShrink is drawn,
 * plus a marker when the matching Check* count is nonzero. OnPaint sets vH, vM and yMargin from
 * the current height, so drawBox and drawString depend on it running first.
 */
package velnerel.game.ms4.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.Image;

public class CtrlStatButton extends CtrlButton {
	/**
	 * Loaded on the first construction and then shared by the help buttons of every instance.
	 */
	static Image imgAction;
	int index;
	float vH,vM;
	BattleNet BN = null;
	public boolean bShrink = true;
	public Image imgShrink = null;
	/**
	 * A slot stays null when CreateHelpButton skips its id, so every user checks for null first.
	 */
	CtrlButton[] HelpButton = new CtrlButton[2];
	float yMargin = 0;
	
	public CtrlStatButton(BattleNet bn , int id)
	{
		BN = bn;
		this.id = id;

		if (imgAction==null){
			imgAction = png.prepareNonDisposableImage(PNGList.MSR_COMMON, 37);
			imgAction.ensureSize(40, 40);
		}
		
		CreateHelpButton(id);
	}
	
	/**
	 * The clicked button's own id (the panel id or id+1) is sent as a "//" link.
	 */
	ClickHandler HelpHandler = new ClickHandler(){

		@Override
		public boolean onClick(CtrlBase ctrl) {
			BN.linkPage("//"+ctrl.id);
			return false;
		}
		
	};
	
	void CreateHelpButton(int id){
		// Only panels 1000 and 1002 get both buttons. For example, 1102 gets only slot 1 with id
		// 1103, because 1102 itself is excluded.
		for(int i=0; i<2; i++)
			if (id+i!=1004 && id+i!=1100 && id+i!=1102 && id+i!=1104){
				HelpButton[i] = new CtrlButton(0,0,imgAction);
				HelpButton[i].registerClickHandler(HelpHandler);
				HelpButton[i].setVisible(false);
				HelpButton[i].setEnable(false);
				HelpButton[i].setID(id+i);
				addChild(HelpButton[i]);
			}
	}
	
	public void ShowButton(int i, boolean flag){
		// When quick link help is off, buttons are always hidden and disabled, whatever the caller
		// asked for.
		if (!MS4.bQuickLinkHelp) flag = false;
		if (HelpButton[i]!=null){
			HelpButton[i].setVisible(flag);
			HelpButton[i].setEnable(flag);
		}
	}
	
	public void OnPaint(Graphics g){
		int i;
		g.clearA(0);
		// With back info hidden, all help buttons are hidden and nothing is drawn.
		if (!MS4.bShowBackInfo){
			for(i=0; i<HelpButton.length; i++)
				if (HelpButton[i]!=null)
					ShowButton(i,false);
			return;
		}
		
		// Layout scales with height: 60 gives vH 30, vM 10 and yMargin 15, and the second text row
		// sits at 5+vH-vM = 25.
		vH = height/2;
		vM = vH/3;
		yMargin = vH/2;
		
		if (bShrink){
			ShowButton(0,false);
			ShowButton(1,false);
			float vCX = vH*1.5f;
			// Panels below 1100 sit in the left column and put the icon at the left edge; the
			// others put it at the right edge. With vH 30, vCX is 45 and the centre is 22.5 from
			// that edge.
			float vX = id<1100 ? vCX/2 : width - vCX/2;
			// imgShrink must be assigned by the owner before a shrunk paint.
			imgShrink.ensureSize(vCX, vCX);			
			g.drawImage(imgShrink, vX, vH, 3);
			if (IsActionRequired()>0){
				// right-side buttons put the marker to the left of the icon
				if (id>=1100) vM = -vM - 40;
				png.drawGeneralImage(g, PNGList.MSR_COMMON, 12, vX+vM, 0, 40, 40, 20);
			}
			return;
		}
		
		switch(id)
		{
			case 1000: ShowPeople(g); break;
			case 1002: ShowArmy(g); break;
			case 1004: ShowGeneral(g); break;
			case 1100: ShowLand(g); break;
			case 1102: ShowGold(g); break;
			case 1104: ShowRice(g); break;
		}
	}
	
	/**
	 * Returns the warning count for this panel, or 0 for any other id.
	 */
	int IsActionRequired(){
		switch(id)
		{
			case 1000: return CheckPeople();
			case 1002: return CheckArmy();
			case 1004: return CheckGeneral();
			case 1100: return CheckLand();
			case 1102: return CheckGold();
			case 1104: return CheckRice();
		}
		return 0;
	}
	
	public static int CheckPeople(){
		// lr = 0.003*ln(4*ldRice/pop), or -1 when ldRice is 0 or less. For pop 1000 and ldRice 100:
		// ln(0.4) gives about -0.0027, still above the -0.005 warning line.
		float lr = NationInfo.lPopulation>0? (NationInfo.ldRice<=0?-1 : 0.003f * (float)Math.log(4.0 * NationInfo.ldRice/NationInfo.lPopulation)) : 0;
		int rc = 0;
		// One point for a food rate below -0.005 and one for loyalty under 80, so the result is 0
		// to 2.
		if (NationInfo.lPopulation>0 && lr<0 && lr < -0.005f) rc = rc + 1;
		if (NationInfo.nLoyalty<80) rc = rc + 1;
		return rc;
	}
	
	void ShowPeople(Graphics g){
		int col;
		g.setFontSize(width/7.4f);
		g.setFontColor(0xffffff, -6);
		drawBox(g, 0, 5,vH*2-vM);
		if (NationInfo.lPopulation>0){
			float lr = NationInfo.ldRice==0? -1 : 0.003f * (float)Math.log(4.0 * NationInfo.ldRice/NationInfo.lPopulation);
			ShowButton(0,false);
			// Bands run from best to worst; only the red band shows button 0. Example: pop 1000
			// and ldRice 1000 give 0.003*ln 4 ≈ 0.0042, which is white.
			if (lr> 0.05f)
				col = 0xa0f3;
			else if (lr>0.005f)
				col = 0x00ff00;
			else if (lr>=0f)
				col = 0xffffff;
			else if (lr>=-0.005f)
				col = 0xffd900;
			else {
				col =0xff0000;
				ShowButton(0,true);
			}
		}
		else
			col = 0x404040;
		drawString(g, "인구: " + Misc.MakeTitleNumber(NationInfo.lPopulation,false), 4,5,col);
		float y = 5 + (vH-vM);
		// Below 50 is red, 50 to 80 is yellow and above 80 is white; button 1 shows for any
		// non-white band.
		if (NationInfo.nLoyalty<50)
			col = 0xff0000;
		else if (NationInfo.nLoyalty<=80)
			col = 0xffd900;
		else
			col = 0xffffff;
		ShowButton(1,col != 0xffffff);
		drawString(g, "민충: " + NationInfo.nLoyalty, 4,y,col);
	}

	public static int CheckArmy(){
		return NationInfo.queryArmy() + NationInfo.queryMorale();
	}
	
	void ShowArmy(Graphics g){
		// The cap is 20% of population for nType 0 and 10% otherwise; pop 10000 of type 0 allows
		// 2000.
		float maxArmy = NationInfo.lPopulation * (NationInfo.nType==0? 0.2f : 0.1f);
		int col;
		if (maxArmy>0){
			float ratio = NationInfo.lArmy/maxArmy;
			// Later checks overwrite earlier ones. Ratio 2+ is highlight, above 1 is green, up to
			// 1 is white, below 0.6 is yellow with button 0, and below 0.3 is red. Army 1000 of a
			// 2000 cap gives 0.5, which is yellow.
			col = ratio<2?0x00FF00: 0xa0f3;
			if (ratio <= 1) col = 0xffffff;
			if (ratio <0.6f) {col = 0xffd900; ShowButton(0,true);}
			else ShowButton(0,false);
			if (ratio <0.3f) col = 0xff0000;
		}
		else col = 0xff0000;
		drawBox(g, 0, 5, vH*2 - vM);
		drawString(g, "병력: " + Misc.MakeTitleNumber(NationInfo.lArmy,false), 4, 5, col);
		float y = 5 + (vH-vM);
		if (NationInfo.lArmy>0){
			// Below 80 is red, below 100 is yellow, exactly 100 is white and above 100 is
			// highlight.
			col = NationInfo.nMorale<80? 0xff0000 : (NationInfo.nMorale<100? 0xffd900 : (NationInfo.nMorale==100? 0xffffff : 0xa0f3));
			ShowButton(1,NationInfo.nMorale<100);
		}
		else{
			col = 0x808080;
			ShowButton(1,false);
		}
		drawString(g, "사기: " + NationInfo.nMorale, 4, y, col);
	}

	public static int CheckGeneral(){
		// The required general count is 6+3 per title, capped at 21: title 2 needs 12, and title 5
		// or more needs 21.
		if (NationInfo.nGen < Math.min(21, 6 +  3*NationInfo.nSirTitle)) return 1;
		return 0;
	}
	
	void ShowGeneral(Graphics g){
		drawBox(g, 0, 5, vH*2 - vM);
		drawString(g, "명성: " + Misc.MakeTitleNumber(NationInfo.nNF,false), 4, 5, 0xffffff);
		float y = vH-vM + 5;
		int col = NationInfo.nGen<=3 ? 0xff0000 : (NationInfo.nGen<Math.min(21, 6 +  3*NationInfo.nSirTitle)? 0xffd900:0xffffff);
		ShowButton(1,col!=0xffffff);
		drawString(g, "장수: " + NationInfo.nGen, 4, y, col);
	}
	
	public static int CheckLand(){
		// No warning only when castles exceed nLand/300 (integer division) and number at least 3;
		// land 1200 needs 5 castles.
		if (NationInfo.nCastle>NationInfo.nLand/300 && NationInfo.nCastle>=3)return 0;
		return 1;
	}
	
	void ShowLand(Graphics g){
		g.setFontColor(0xffffff,-6);
		drawBox(g,0,5, vH*2-vM);
		drawString(g, "땅: " + Misc.MakeTitleNumber(NationInfo.nLand,false), 4, 5,0xffffff);
		float y = vH-vM + 5;
		int nX = NationInfo.nLand/100;
		// Red when castles are at most (nLand/100)/3 or fewer than 3; land 1200 turns red at 4 or
		// fewer.
		int col = NationInfo.nCastle<=nX/3 || NationInfo.nCastle<3? 0xff0000 : 0xffffff;
		ShowButton(1,col==0xff0000);
		drawString(g, "성: " + Misc.MakeTitleNumber(NationInfo.nCastle,false), 4, y, col);	
	}

	int CheckGold(){
		return (NationInfo.lGold<0 || NationInfo.ldGold<=0)? 1 : 0;
	}
	
	void ShowGold(Graphics g){
		drawBox(g, 0, 5,vH*2-vM);
		// White when lGold+10*ldGold is positive, yellow when only lGold+5*ldGold is, otherwise
		// red. Example: gold 100 with change -15 gives -50 and 25, so yellow.
		int col = NationInfo.lGold + NationInfo.ldGold*10 > 0? 0xffffff : 
				  (NationInfo.lGold + NationInfo.ldGold*5 > 0? 0xffd900: 0xff0000);
		drawString(g, "금: " + Misc.MakeTitleNumber(NationInfo.lGold,false), 4,5,col);
		float y = vH-vM + 5;
		col = NationInfo.ldGold < 0? 0xff0000: 0x00ff00;
		ShowButton(1,CheckGold()>0);
		drawString(g, "(" + Misc.MakeTitleNumber(NationInfo.ldGold,true) + ")  ", 4,y, col);	
	}
	
	int CheckRice(){
		return (NationInfo.lRice<0 || NationInfo.ldRice<=0)? 1 : 0;
	}
	
	void ShowRice(Graphics g){
		drawBox(g, 0, 5,vH*2-vM);
		// Same bands as gold, applied to rice stock and its change.
		int col = NationInfo.lRice + NationInfo.ldRice*10 > 0? 0xffffff : 
			  (NationInfo.lRice + NationInfo.ldRice*5 > 0? 0xffd900: 0xff0000);
		drawString(g, "쌀: " + Misc.MakeTitleNumber(NationInfo.lRice,false), 4,5,col);
		float y = vH-vM + 5;
		col = NationInfo.ldRice < 0? 0xff0000: 0x00ff00;
		ShowButton(1,CheckRice()>0);
		drawString(g, "(" + Misc.MakeTitleNumber(NationInfo.ldRice,true) + ")  ", 4,y, col);
	}

	/**
	 * Help buttons are squares of yMargin + h/2, placed at 1/4 and 3/4 of the box height.
	 */
	void drawBox(Graphics g, float x, float y, float h){
		// Alpha 64 makes the backing box translucent; it is reset to 255 so the text drawn next is
		// opaque.
		g.setAlpha(64);
		g.fillRoundRect(x, y, width-x, h, 5, 5);
		g.setAlpha(255);

		float rSize = yMargin+h/2;
		if (HelpButton[0]!=null){
			HelpButton[0].setBounds(0, 0, rSize, rSize);
			HelpButton[0].align(x+width-h*0.25f, y+h*0.25f, 3);
		}
		if (HelpButton[1]!=null){
			HelpButton[1].setBounds(0, 0, rSize, rSize);
			HelpButton[1].align(x+width- h*0.25f, y+h*0.75f, 3);
		}
	}

	void drawString(Graphics g, String s, float x, float y, int color){
		g.setFontColor(color, -7);
		// The yMargin offset moves text into the box, both horizontally and vertically.
		g.drawString(s, x + yMargin*0.168f, y + yMargin, 6);
	}
}
