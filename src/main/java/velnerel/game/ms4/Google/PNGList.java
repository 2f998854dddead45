/*
 * Maps image-set ids to file base names for ImagePool, where each constant is an index into
 * strMSR. The character sets take indexes 5 to 7 and the town sets 9 to 10.
 */
package velnerel.game.ms4.Google;

import velnerel.lib.ImagePool;

public class PNGList extends ImagePool
{
	// Image resource list
	final static public int
	MSR_Intro=0,
	MSR_iconTitle=1,
	MSR_COMMON = 2,
	MSR_Icons = 3,
	MSR_Deco = 4,
	MSR_Char = 5,
	MSR_Item = 8,
	MSR_Town = 9,
	MSR_Tactic = 11,
	MSR_Army = 12,
	MSR_Event=13,
	MSR_InApps=14,
	MSR_WAR=15,
	MSR_Scene=16,
	MSR_GIF=17,
	MSR_Symbol=18
;
	/**
	 * Instance initializers run before this body, so strMSR is already filled when it is handed to
	 * the base class.
	 */
	public PNGList() { super.strMSR=strMSR; }
	// 리소스 번호, 사용할 파일 이름
	public String[] strMSR={
		"imgIntro",  "iconTitle",
		"imgCommon", 
		"iconMenu",
		"imgDeco",
		"imgChar00", "imgChar01", "imgChar02",
		"imgItem",
		"imgTown0", "imgTown1",
		"iconTactic", 
		"iconArmy", 
		"imgEvt",
		"imgInApps",
		"imgWar",
		"imgScene",
		"imgGIF",
		"imgSymbol"
	};
}
