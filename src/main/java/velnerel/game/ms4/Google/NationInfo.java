/*
 * Holds the player's nation status in static fields and paints it as a header panel. updateData
 * reads scenes 1, 10, 20 and 21 in that order, then the optional scenes 22 and 23; it stops at the
 * first missing required scene. Reading scene 21 sets bServerUpdated, which makes getURL send the
 * long query. updateCommon applies smaller partial updates and reschedules the full-turn alarm.
 * OnPaint relies on pw and ph from setBounds, so bounds must be set before the first paint.
 */
package velnerel.game.ms4.Google;

import java.util.TimeZone;

import velnerel.game.ms4.AlarmStarter;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSTextFile;
import velnerel.lib.defkey;

public class NationInfo extends velnerel.lib.CtrlBase
{
	// status
	public static int     RID;
	public static int     nType; // 종족
	public static int     nSirTitle;
	public static int     nStatus;
	public static int     nUsedTurn, nLeftTurn;
	public static int     nRank; // 순위
	public static long    lNationPower; // 국력
	public static long lGold, lRice, lArmy,lPopulation,lAssigned;
	public static long ldGold,ldRice;
	public static int     nGen,nLand,nCastle,nTown,nFarm,nBarrack,nMarket,nMorale,nLoyalty,nFreeGen;
	
	public static String  strName="", strSirTitle;
	
	public boolean bForceClockMode=false;
	int TitleHeight = defkey.FONT_SIZE+1;
	String[] strHour={"심야","새벽","아침","낮","낮","낮","저녁","밤"};
	
	public static String  strGuildNick="";
	public static String  strGuildName;
	public static Image   imgGuild;
	public static int     idGuild;
	public static long    tmDTServer; // 틀어진 시간
	public static boolean bWar,bProtected;
	public static boolean bNewMail;	
	
	public static String urlPhoto="";
	
	// loaded at another time
	public static boolean bServerUpdated;
	public static int nAlly, nSpy, nFreeSpy, nNF;
	
	// 최후 선전포고 전투 결과, -1:전투결과 없음
	public static int fLastWarWin=-1;
	// 퀘스트 메일ID
	public static int idQuestMail;
	public static String strQuestTitle="";
	public static String strQuestHelp="";
	public static int nNewMail, nTotalMail;
	
	public static String getURL()
	{
		// Until updateData has read scene 21, only bOpen=0 is sent; after that, the turn, power
		// and mail counts are appended.
		return bServerUpdated ? ("MainMenu.asp?bOpen=0&T="+nUsedTurn+"&L="+nLeftTurn+"&P="+lNationPower+
				  "&N="+nNewMail+"&R="+nTotalMail)
			:"MainMenu.asp?bOpen=0";
	}
	
	/**
	 * tmDTServer is the offset in milliseconds that turns the local clock into server time.
	 */
	public static long getServerTime() { return System.currentTimeMillis()+tmDTServer;}
	
	static int getTurnColor()
	{
		// For example, 150 turns left gives color 5 and 20 turns left gives color 11; the value
		// goes into an &F..& rich-text tag.
		return nLeftTurn>200?15:(nLeftTurn>100?5:(nLeftTurn>30?4:11));
	}
	
	float pw,ph;
	@Override public CtrlBase setBounds(float _x, float _y, float _w, float _h)
	{
		// The portrait height is the panel height minus the title bar and a margin, and its width
		// keeps a 128:160 ratio, so ph=160 gives pw=128.
		ph = _h-10-TitleHeight;
		pw = ph*128/160;
		return super.setBounds(_x, _y, _w, _h);
	}

	@Override public void OnPaint(Graphics g)
	{
		if ( imgRender != null )
			g.clearA(0);
		
		// The font scales with the width left over beside the portrait.
		g.setFontSize((width-pw-25)/19.2f);
		g.setColorA(0xff000000);
		
		int nHeightN = TitleHeight+3;
		g.fillRoundRect(0,0,width,nHeightN);
		int ftDH = (TitleHeight+6)/2;
		
		// draw text
		g.setFontColor( 0xffffff,-1);
		CtrlRichTextBox.drawColorSting(g, "등수 "+nRank+" (국력 &f6DFF01&"+Misc.MakeTitleNumber(lNationPower,false)+"&F16&)", width/2,y+ftDH,3);
				
		long tmLeft=0;
		if ( NationEffects.lProtected!=0 )
		{
			// Both sides of the subtraction are in seconds. A negative result means protection is
			// still running, and the text is then drawn in red.
			tmLeft = getServerTime()/1000-NationEffects.lProtected;
			if ( tmLeft<0 ) g.setFontColor(0xff0000,-1);
		}
		if ( tmLeft<0 && !bForceClockMode )
		{
			float fs = 25;
			// For example, 3725 seconds left is shown as 01:02:05.
			long nSecLeft = -tmLeft;
			png.drawGeneralImage(g, PNGList.MSR_COMMON,47, 12,12, fs,fs, 3);
			g.drawString(String.format("%02d:%02d:%02d", nSecLeft/3600,nSecLeft%3600/60,nSecLeft%60),fs,y+ftDH, 6);
        }
        else
        {
        	// The time of day in milliseconds is the raw zone offset plus server time, taken
        	// modulo one day; the raw offset ignores daylight saving.
        	long npTick = (TimeZone.getDefault().getRawOffset()+System.currentTimeMillis()+tmDTServer)%(86400000);
        	long nSec=npTick/1000;
        	int h=(int)(nSec/3600);
			// The hour h runs from 0 to 23. h/3 picks one of eight three-hour labels, and
			// (h+11)%12+1 maps 0 to 12 and 13 to 1.
			g.drawString(
				String.format("%s %d:%02d:%02d", strHour[h/3],((h+11)%12)+1,nSec%3600/60,nSec%60), 0,y+ftDH, 6);
        }
		// The color resets to 15 after the count, so only the number is tinted.
		String turnString = String.format("&F%d&%d&F15&/300 턴", getTurnColor(),nLeftTurn);
		CtrlRichTextBox.drawColorSting(g, turnString, width,y+ftDH, 10);
		
		drawGuild(g, pw+20,TitleHeight+5, ph + 10);
		// ruler
		if ( BattleNet.myFace==null )
		{
			// The ruler picture is drawn only when BattleNet.myFace is null.
			drawRuler(g, 5,TitleHeight-4, pw*1.2f,pw*1.2f, nType);
		}
		drawBasic(g);
	}
	
	CtrlStatic createFace(String sURL)
	{
		if ( sURL==null || sURL.isEmpty() )
			return null;
		String sRealURL;
		// Everything after '?' is replaced by sz=320, so "a.jpg?x=1" becomes "a.jpg?sz=320". A URL
		// without '?' is used unchanged.
		if ( sURL.contains("?") )
			sRealURL = sURL.substring(0, sURL.indexOf('?')+1)+"sz=320";
		else
			sRealURL = sURL;
		
		CtrlStatic cstFace = new CtrlStatic(sRealURL);		
		cstFace.setBounds(5,TitleHeight+10, pw*1.2f,pw*1.2f);
		cstFace.bCircle = true;
		cstFace.setStyle(Integer.MIN_VALUE);
		return cstFace;
	}
	
	void positionCtrl(int pos, CtrlBase ctrl)
	{
		float fx = 15+pw;
		float fy = TitleHeight+5;
		// fc is a third of the panel height below the title. The width left after two fc cells is
		// split into three columns, and pos picks one of them in the lower row.
		float fc = (ph + 10 - 3)/3;
		float fw = (width - fx - fc*2)/3;
		ctrl.setBounds(fx+fw*pos+fc*2+1,fy+(fc+2)+5,fw-2, fc*1.8f-5);
	}
	
	void drawGuild(Graphics g, float x,float y, float dim)
	{
		// If idGuild is 0 or less, image 27 from the common set is used instead of the cached
		// guild image.
		float gdim = (dim-3)/3*1.8f;
		if ( idGuild>0 )
			imgGuild = BattleNet.imgGuild.loadCachedImage(idGuild);
		else
			imgGuild = png.prepareImages(PNGList.MSR_COMMON, 27);
		if ( imgGuild!=null && imgGuild.bmp!=null )
		{
			imgGuild.ensureSize(gdim,gdim);
			g.drawImageCircle(imgGuild, x,y,1,20);
		}
		g.setColor(0xffffff);
		// The size is halved to a radius for the white ring.
		gdim *= 0.5;
		g.line_paint.setStrokeWidth(gdim*0.1f);
		g.drawCircle(x+gdim,y+gdim,gdim*0.95f, g.line_paint);
		// line_paint is shared, so its stroke is restored.
		g.line_paint.setStrokeWidth(g.defStroke);
	}
	
	void drawBasic(Graphics g)
	{
		float bx = 15+pw;
		float fy = TitleHeight+5;
		float fc = (ph + 10 - 3)/3;
		float bw = width-bx;
		// The title box runs from bx+fc*2 to bx+bw1. The name box fills the rest of the width,
		// right-aligned at width-5.
		float bw1 = fc*2+(bw-fc*2)/3;
		
		g.setFontColor( 0xffffff,-7);
		_drawRect(g, bx+fc*2,fy, bw1-fc*2,fc);
		CtrlRichTextBox.drawColorSting(g,strSirTitle, bx+fc*2+(bw1-fc*2)/2,fy+fc/2, 3);
		
		_drawRect(g, bx+bw1,fy, width-bw1-bx,fc);
		CtrlRichTextBox.drawColorSting(g,strName, width - 5,fy+fc/2, 10);
	}	
	void _drawRect(Graphics g, float x,float y,float w,float h)
	{
		// The box is translucent, and alpha is reset so that later drawing is opaque.
		g.setAlpha(64); 
		g.fillRoundRect(x+1,y+2,w-3,h-2);
		g.setAlpha(255);
	}
	
	static public Image getRulerImage(int nType)
	{
		// Each entry packs the image set and index as set*100+index, so 627 gives set 6 and index
		// 27. nType must be between 0 and 4.
		return png.prepareImages(_imgRuler[nType]/100, _imgRuler[nType]%100);
	}
	void drawRuler(Graphics g, float x,float y, float w,float h, int rul)
	{
		Image img = getRulerImage(rul);
		img.forceWidth(w);
		
		g.drawImageCircle(img,x,y,1,20);
	}
	static private int[] _imgRuler={627,672,576,532,617};
	
	public boolean updateCommon(MSTextFile mst)
	{
		// A missing scene returns false with no state changed.
		if ( !mst.readScene(4) )
			return false;
		
		// Argument 0 picks what argument 1 carries: gold, rice, population, or flag bits for kinds
		// 3 and 5. Argument 2 is always the turns left.
		switch( mst.getIntArg(0) )
		{
		case 0: lGold = mst.getLongArg(1);            break;
		case 1: lRice = mst.getLongArg(1);            break;
		case 2: lPopulation = mst.getLongArg(1);      break;
		case 3: 
		case 5: 
			int f = mst.getIntArg(1);
			// For example, f=5 sets war and new mail but not protection.
			bWar = (f&1)==1;
			bProtected = (f&2)==2;
			bNewMail = (f&4)==4;
			break;
		default: break;
		}
		nLeftTurn = mst.getIntArg(2);
		UpdateTurnAlarm();
		
		// Kind 5 also carries totals for gold, rice, their deltas, land and mail counts.
		if ( mst.getIntArg(0)==5 )
		{
			lGold = mst.getLongArg(3);
			lRice = mst.getLongArg(4);
			ldGold = mst.getLongArg(5);
			ldRice = mst.getLongArg(6);
			nLand = mst.getIntArg(7);
			nNewMail = mst.getIntArg(8);
			nTotalMail = mst.getIntArg(9);
		}
		invalidate();
		return true;
	}
	
	void UpdateTurnAlarm()
	{
		// The alarm is set only below 300 turns and when the client version is not 2.
		if ( !(nLeftTurn<300 && def.nClientVersion!=2) )
			return;
		
		// 사령관명 추출
		String strNick = strName;
		int nAmp;
		
		// "&abc&Bob" gives "Bob". With only one '&', the second indexOf returns -1, so
		// substring(0) keeps the whole name.
		if ( (nAmp=strNick.indexOf('&'))>=0 ) // 길드명이 들어가있을 경우, 길드 태그만 빼고, 닉네임만 추출
		{
			nAmp = strNick.indexOf('&',nAmp+1);
			strNick = strNick.substring(nAmp+1);
		}
		if ( strNick==null || strNick.isEmpty() )
			return;

		// The delay is (300-left)*180, so 280 turns left gives 3600.
		AlarmStarter.RegisterAlarm(GameView.mContext, NationInfo.RID, 4
				, GameView.mContext.getString(R.string.app_name)
				, GameView.mContext.getString(R.string.alarm_fullturn,strNick)
				, (300-nLeftTurn)*3*60);
	}

	public void updateData(velnerel.lib.MSTextFile mst)
	{
		if ( !mst.readScene(1) )
			return;
		
		// Scene 1 must carry the marker 1000. A missing later scene returns early, leaves the
		// older values in place and skips invalidate.
		if ( mst.getIntArg(0)!=1000 )
			throw new RuntimeException("MainMenu Scene error!!!");
		
		if ( !mst.readScene(10) )
			return;

		RID = mst.getIntArg(0);
		idGuild = mst.getIntArg(1);
		nType = mst.getIntArg(2);
		nSirTitle = mst.getIntArg(3);
		nStatus = mst.getIntArg(4);
		nUsedTurn = mst.getIntArg(5);
		nRank = mst.getIntArg(6);
		lNationPower = mst.getLongArg(7);
		nNF = mst.getIntArg(8);
		
		strSirTitle = mst.readNextLine();
		strName = mst.readNextLine();

		strGuildNick = mst.readNextLine();
		// The guild name line is present only when idGuild>0, and an empty line keeps the previous
		// name.
		if ( idGuild>0 )
		{
			String sGuild = mst.readNextLine();
			if ( sGuild!=null && sGuild.length()>0 )
				strGuildName = sGuild;
		}
		else strGuildName = "";

		if ( !mst.readScene(20) )
			return;
		
		lArmy = mst.getLongArg(0);
		nGen = mst.getIntArg(1);
		nMorale = mst.getIntArg(2);
		nLoyalty = mst.getIntArg(3);
		lPopulation = mst.getLongArg(4);
		nLand = mst.getIntArg(5);
		nCastle = mst.getIntArg(6);
		nFarm = mst.getIntArg(7);
		nTown = mst.getIntArg(8);
		nBarrack = mst.getIntArg(9);
		nMarket = mst.getIntArg(10);
		
		if ( !mst.readScene(21) )
			return;
		nAlly = mst.getIntArg(0);
		lAssigned = mst.getLongArg(1);
		nFreeGen = mst.getIntArg(2);
		nFreeSpy = mst.getIntArg(3);
		nSpy = mst.getIntArg(4);
		
		bServerUpdated = true;
		
		// Scenes 22 and 23 are optional and do not stop the parse.
		if ( mst.readScene(22) )
		{
			fLastWarWin = mst.getIntArg(0);
		}
		
		if ( mst.readScene(23) )
		{
			idQuestMail = mst.getIntArg(0);
			strQuestTitle = mst.readNextLine();
			strQuestHelp = mst.readNextLine();
		}
		
		invalidate();
	}
	
	/////////////////////////////////////////////////////////////////////////
	// for other controls
	// 
	static int queryJob()
	{
		return nFreeGen>0 ? 1:0;
	}
	static int queryFreeSpy()
	{
		return nFreeSpy>0?1:0;
	}
	static int queryWasted()
	{
		// This uses integer percent of land without buildings: 100 land with 60 buildings gives
		// 40, which returns 1.
		return (nLand-(nFarm+nTown+nBarrack+nMarket))*100/nLand>=30?1:0;
	}
	static int queryArmy()
	{
		// The expected army is 20% of population for type 0 and 10% otherwise. With 10000 people
		// and type 0 it is 2000, so an army of 500 (ratio 0.25) returns 1.
		float fArmy = lPopulation*(nType==0?0.2f:0.1f);
		return fArmy>0 && (lArmy/fArmy)<0.3f?1:0;
	}
	static int queryMorale()
	{
		return lArmy>0 && nMorale<80?1:0;
	}
	static int queryUnassigned()
	{
		// The flag is raised when something is assigned but no more than 90% of the army.
		return lAssigned>0 && lAssigned<=lArmy*0.9f?1:0;
	}
}
