/*
 * Runs the game's front-end screens as a per-frame state machine. OnDraw sets nScene back to 0
 * whenever nGameState changes, calls the handler for the current state, and then paints dlg; each
 * handler moves nScene through setup, wait and teardown steps. The screens chain from the intro
 * (257) to the logo (409) to the login page (512), and login hands off to
 * BattleNet.EnterBattleNet. Settings live in static and inherited fields, are stored in "MS3cfg"
 * in a fixed field order, and are pushed to GcmIntentService after every load and save. Question
 * and help dialogs are pushed with callState(8192) and popped with returnState, and the chosen
 * index goes to iHandler.
 */
package velnerel.game.ms4.Google;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Random;

import velnerel.game.ms4.GcmIntentService;
import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.CtrlCheckButton;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlWindow;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.IntroVelnerel;
import velnerel.lib.MSDRMFile;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSNetwork;
import velnerel.lib.MSTextFile;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.defkey;

public class MS4 extends GameView
{
	/**
	 * These settings are shared statically with other classes; these initial values only hold
	 * until LoadConfiguration overwrites them.
	 */
	public static boolean bAlarmTurn = true;
	public static boolean bQuickLinkHelp = true;
	public static boolean bScheduledJob = true;
	public static boolean bWindowAnimation = false;
	public static boolean bShowBackInfo = true;
	public static boolean bAlarmWar = false;
	public static boolean bAlarmMail = false;
	public static boolean bBlockVideo = false;
	public static int fHelp;
	public static int fConfirm;
	/**
	 * Holds the text behind question and help dialogs; LoadQuestion and LoadHelp load it, and
	 * GameQWindow reads scene nQScene from it.
	 */
	MSTextFile txt = new MSTextFile();
	/**
	 * Root canvas, sized to ASW x ASH in initialize and painted every frame except in state
	 * 196608.
	 */
	CtrlCanvas2GL dlg = new CtrlCanvas2GL();
	/**
	 * Shared window that the options screen rebuilds on each opening; login removes it from dlg
	 * before entering BattleNet.
	 */
	CtrlWindow window = null;
	Misc misc = new Misc();

	Random rnd = new Random();
	BattleNet net = null;
	String strCC = "KR";
	/**
	 * A value of -1 keeps the question window open until a selection is made; any other value is a
	 * currentTimeMillis deadline after which GameQWindow closes the window.
	 */
	long _tmAutoClose = -1;

	int nQScene;
	int nParam;
	int nDialogFrameType = 0;
	int nHelpDetail;
	/**
	 * A value of -1 means unset; LoadQuestion resets both, so a caller must set them after that
	 * call to override the initial selection or play an effect.
	 */
	int nDefaultSelect,nDefaultMusic;
	MSEventHandler iHandler;
	
	/**
	 * Substitution data handed to setNewText; strRData is nulled when a dialog closes, but nRData
	 * is left as it is.
	 */
	int[] nRData = new int[10];
	String[] strRData = new String[10];
	CtrlWindow qwindow = null;
	/**
	 * SystemClock.uptimeMillis deadline used by the intro and logo screens.
	 */
	long nTimeSeq = 0;
	
	/**
	 * Snapshot of the settings taken when the options window opens; updateOptionData compares
	 * against it to detect changes.
	 */
	int _volFX, _volMusic;
	boolean _bT2S, _bBlockVideo;

	/**
	 * On success this sets nScene to 2, which GameLogIn handles on the next frame as a login
	 * attempt; a failure leaves the page waiting.
	 */
	private SimpleCallBack onLoginCallback = new SimpleCallBack() {
		@Override
		public void onResult(boolean bSuccess)
		{
			if ( bSuccess )
				MS4.this.nScene = 2;
		}
	};
	/**
	 * updateOptionData resets "modified" to false, passes this bundle to every check button, and
	 * then returns the flag.
	 */
	Bundle bChanged = new Bundle();

	public MS4(Context context, Handler handler)
	{
		super(context, handler);
		nGameState = 257;
		nScene = 0;
	}

	/**
	 * Reads the fields in the exact order SaveConfiguration writes them. Any exception leaves
	 * bLoaded false, so the defaults below overwrite whatever was read partway. The return value
	 * reports whether the whole file was read.
	 */
	public boolean LoadConfiguration()
	{
		boolean bLoaded;
		MSDRMFile drm = new MSDRMFile();
		String strUUID = null;
		
		if ( drm.open("MS3cfg",false) )
		{
			bLoaded = false;
			try
			{
				volMusic = drm.readInt();
				volFX = drm.readInt();
				bText2Speech = drm.readBool();
				bShowBackInfo = drm.readBool();
				bWindowAnimation = drm.readBool();
				bQuickLinkHelp = drm.readBool();
				bAlarmTurn = drm.readBool();
				bScheduledJob = drm.readBool();
				bAlarmWar = drm.readBool();
				bAlarmMail = drm.readBool();
				fHelp = drm.readInt();
				strUUID = drm.readVarString();
				// A stored UUID replaces MainActivity.strFriendUUID only when one was read.
				if ( strUUID != null )
					MainActivity.strFriendUUID = strUUID;
				
				// The video flag is the last field and is optional: a file that ends before it
				// still loads, with the flag set to false.
				if ( drm.eof() )
					bBlockVideo = false;
				else
					bBlockVideo = drm.readBool();
				bLoaded = true;
			}
			catch (Exception e)
			{
			}
			drm.close();
		}
		else
		{
			bLoaded = false;
		}
		if ( !bLoaded )
		{
			volMusic = 50;
			volFX = 50;
			bText2Speech = true;
			bShowBackInfo = true;
			bWindowAnimation = false;
			bQuickLinkHelp = true;
			bAlarmTurn = true;
			bScheduledJob = true;
			
			// Here the war and mail alarms default to true, unlike the field initializers.
			bAlarmWar = true;
			bAlarmMail = true;
			fHelp = 0xFF000000;
			bBlockVideo = false;
		}
		// phone UUID는 무조건 받아오도록 함.
		GcmIntentService.setNotificationType(GameView.mContext,bAlarmWar,bAlarmMail,bAlarmTurn);
		// When the file held no UUID but the activity already has one, the file is rewritten so
		// the UUID is stored.
		if ( strUUID==null && MainActivity.strFriendUUID.length()>0 )
			SaveConfiguration();
		return bLoaded;
	}

	/**
	 * If the file cannot be opened, nothing is written, but the notification types are still
	 * pushed.
	 */
	public void SaveConfiguration()
	{
		MSDRMFile drm = new MSDRMFile();
		if (drm.open("MS3cfg", true))
		{
			drm.writeInt(volMusic);
			drm.writeInt(volFX);
			drm.writeBool(bText2Speech);
			drm.writeBool(bShowBackInfo);
			drm.writeBool(bWindowAnimation);
			drm.writeBool(bQuickLinkHelp);
			drm.writeBool(bAlarmTurn);
			drm.writeBool(bScheduledJob);
			drm.writeBool(bAlarmWar);
			drm.writeBool(bAlarmMail);
			drm.writeInt(fHelp);
			drm.writeVarString(MainActivity.strFriendUUID);
			drm.writeBool(bBlockVideo);
			drm.close();
		}
		GcmIntentService.setNotificationType(GameView.mContext,bAlarmWar,bAlarmMail,bAlarmTurn);
	}

	/**
	 * Cancel sets nScene to 999, and each handler decides what that means: GameOption closes,
	 * GameQWindow resets to 1, and GameFront1 skips to the logo.
	 */
	public CtrlWindow CreateWindow()
	{
		CtrlWindow window = new CtrlWindow();
		window.registerCancelHandler(new CtrlButton.ClickHandler() 
		{
			@Override
			public boolean onClick(CtrlBase pThis) 
			{
				MS4.this.nScene = 999;
				return true;
			}
		});
		return window;
	}
	
	/**
	 * Runs from the first frame of GameFront1. CtrlBase.png is set before any controls are built,
	 * and when no config could be loaded the defaults are saved at once so the file exists.
	 */
	public void initialize()
	{
		dlg.setBounds(0, 0, ASW, ASH);
		imgWait = png.prepareNonDisposableImage("imgCommon", 16);
		window = CreateWindow();
		net = new BattleNet(this);
		nGameState = 257;
		randomize();
		CtrlBase.png = png;
		initVoiceEngine();

		if ( !LoadConfiguration() )
			SaveConfiguration();
	}

	public void randomize()
	{
		rnd.setSeed(System.currentTimeMillis());
	}

	public int getRnd(int range)
	{
		// Gives a value from 0 to range-1; a range of 0 throws ArithmeticException. For example,
		// -7 % 5 is -2, which abs turns into 2.
		return Math.abs(rnd.nextInt() % range);
	}

	@Override
	public void OnDestroy()
	{
		// 접속 종료 처리
		if ( BattleNet.NL != null )
		{
			BattleNet.NL.disconnect(true);
		}
		SaveConfiguration();
		super.OnDestroy();
	}

	void LoadQuestion(int nScene)
	{
		LoadQuestion(nScene, null);
	}

	/**
	 * Pushes state 8192 with callState; the matching returnState comes from GameQWindow once a
	 * choice is made.
	 */
	void LoadQuestion(int nScene, MSEventHandler handler)
	{
		iHandler = handler;
		txt.read(0, 0);
		nQScene = nScene;
		callState(8192);
		_tmAutoClose = -1;
		nDefaultSelect = -1;
		nDefaultMusic = -1;
	}

	void LoadHelp(int nScene)
	{
		iHandler = null;
		// Help has no handler and closes itself 3000 ms after loading if nothing is selected
		// first.
		txt.read(0, 100);
		nQScene = nScene;
		callState(8192);
		_tmAutoClose = System.currentTimeMillis() + 3000;
	}

	void GameQWindow()
	{
		// Scene 0 builds the window, scene 1 (the else branch) waits, and scene 2 reports the
		// choice and tears down.
		if ( nScene == 0 )
		{
			qwindow = CreateWindow();
			qwindow.rebuild(2);
			// Starts at 0.681 of the screen height and shrinks below to fit the content.
			qwindow.setBounds(0,0,ASW,ASH*0.681f);

			if ( !txt.readScene(nQScene) )
				throw new RuntimeException("LoadQuestion : Not found scene(" + nQScene + ")");
			// Choosing a line stores its index and sets scene 2, so the next frame closes the
			// dialog.
			CtrlRichTextBox qbox = new CtrlRichTextBox(true,(int)qwindow.getClientWidth()) {
				@Override
				public boolean OnSelChange(int nSelect)
				{
					super.OnSelChange(nSelect);
					MS4.this.nParam = this.nSelect;
					MS4.this.nScene = 2;
					return true;
				}
			};
			qbox.setNewText(txt,nQScene,nRData,strRData);
			float height = qbox.getActualHeight();
			qwindow.addChild(qbox);

			CtrlMenu menu;
			float menuHeight = 0.0f;
			// When a following scene exists, its next line becomes a 64-pixel menu under the text.
			if ( txt.readNextScene() )
			{
				qwindow.addChild(menu = new CtrlMenu(txt.readNextLine(), 0, 18,0f,0f,qwindow.getClientWidth(),64){
					@Override
					public boolean OnSelChange(int nSelect)
					{
						super.OnSelChange(nSelect);
						MS4.this.nParam = nSelect;
						MS4.this.nScene = 2;
						return true;
					}
				});
				menuHeight = 64;
			}
			else
				menu = null;
			float completedHeight = height + menuHeight;

			// For example, 200 px of text plus a 64 px menu gives 264; if that is below the window
			// height the window shrinks to 264, otherwise the text box fills the space above the
			// menu.
			if ( completedHeight < qwindow.height )
				qwindow.adjustHeight(completedHeight);
			qwindow.fillParent(qbox,0,0,0,menuHeight);
			qwindow.fillParent(menu,0,-menuHeight,0,0);
			qwindow.align(dlg.width/2, dlg.height/2, 3);
			dlg.addChild(qwindow);
			// The initial selection is nDefaultSelect when set, otherwise the scene's first
			// integer argument.
			if ( nDefaultSelect >= 0 )
				qbox.nSelect = nDefaultSelect;
			else
				qbox.nSelect = txt.getIntArg(0);
			nDialogFrameType = txt.getIntArg(2);
			if ( txt.getIntArg(1) > 0 || nDefaultMusic >= 0 )
			{
				// An effect plays only when nDefaultMusic has been set.
				if ( nDefaultMusic >= 0 )
					playEffect(nDefaultMusic);
			}
			dlg.highlightOn(qwindow);

			nScene++;
		}
		else if ( nScene == 2 )
		{
			// The handler runs before the window is removed and before returnState pops back to
			// the calling state.
			if ( iHandler != null )
				iHandler.onResult(nParam);
			dlg.ExpireCtrl(qwindow);
			dlg.SetEnableChildren(true);
			qwindow = null;
			returnState();
			for ( int idx=0; idx<strRData.length; idx++ )
				strRData[idx] = null;
		}
		else
		{
			// Scene 1 or any other value, such as 999 from cancel, returns to waiting; only an
			// expired auto-close deadline forces the close.
			nScene = 1;
			if ( _tmAutoClose != -1 && System.currentTimeMillis() > _tmAutoClose )
				nScene = 2;
		}
	}

	public void GameFront1()
	{		
		if ( nScene == 0 )
		{
			initialize();
			playMMFRaw(R.raw.fx_intro,false);
			// The intro control is 0.4*ASW tall and centred vertically.
			dlg.addChild(new IntroVelnerel()).setBounds(0,ASH/2 - ASW*0.2f,ASW,ASW*0.4f).setID(257);

			nTimeSeq = (SystemClock.uptimeMillis() + 3000);
			nScene = 1;

			// Video ads are set up only when not blocked; this assumes mContext is a MainActivity.
			if ( !bBlockVideo )
			{
				MainActivity activity = (MainActivity) mContext;
				activity.initVideoAds();
			}
		}
		else if ( nScene != 1 )
		{
			nGameState = 409;
			return;
		}
		// Intro ends once the timer has run out.
		if ( nTimeSeq < SystemClock.uptimeMillis() )
				nScene++;

	}
	
	/**
	 * Shows the logo on white for 1000 ms, then moves to state 512 with the login page already
	 * built and the background reset to 0.
	 */
	public void GameShowRate()
	{
		if ( nScene == 0 )
		{
			dlg.rgbBase = 0xFFFFFFFF;
			nScene++;
			nTimeSeq = (SystemClock.uptimeMillis() + 1000);
			dlg.removeChildren();
			dlg.addChild(new CtrlStatic(png.prepareImages(PNGList.MSR_Intro,3),null).setBounds(0,0,160,210)).align(dlg.width / 2, dlg.height / 2, 3);
			dlg.ReadyNextPage();
			
		}
		else if ( nScene == 1 )
		{
			if ( nTimeSeq < SystemClock.uptimeMillis() )
				nScene++;
		}
		else
		{
			nGameState = 512;
			dlg.removeChildren();
			// Building the page here keeps dlg non-empty, so readyLogInPage in GameLogIn does not
			// add the controls twice.
			readyLogInPage();
			dlg.rgbBase = 0;
		}
	}

	void release()
	{
		png.releaseAllImage();
	}

	/**
	 * Builds the page only when dlg is empty, so repeated calls add no duplicate controls.
	 */
	void readyLogInPage()
	{
		// Add page.
		if ( dlg.IsEmpty() )
		{
			playMMFRaw(R.raw.bg_title,true);
			// Background image.
			dlg.addChild(new CtrlStatic(png.prepareImages(PNGList.MSR_Intro, 0),null)
					.setBounds(0,0,ASW, Math.max(ASW*1.7f,ASH)) );


			// Version info.
			dlg.addChild(
					new CtrlStatic(null,
							"Version " + getVersionName() + ",Build " + getVersionCode() + "\nCopyright(c)Studio Example,Inc.")
							.setProperty(0xFFFFFF,0,12).setBounds(0, ASH - 36, ASW, 36)
			);

			// 비회원 접속 Button.
			dlg.addChild(
					new CtrlButton((int) (ASW * 0.1f), (int) (ASH * 0.7f), (int) (ASW * 0.8f), (int) (ASH * 0.09f))
					.registerClickHandler(new CtrlButton.ClickHandler() {
				@Override
				public boolean onClick(CtrlBase pThis)
				{
					// Guest login clears ArmActivity.my and then triggers the same login step as
					// Google sign-in.
					ArmActivity.my = null;
					MS4.this.nScene = 2;
					return false;
				}
			})).setText(getString(R.string.GuestLogin));

			// Google-plus 접속 Button.
			dlg.addChild(
					new CtrlButton((int) (ASW * 0.1f), (int) (ASH * 0.8f),png.prepareImages(PNGList.MSR_Intro,2).forceSize(ASW*0.8f,ASH*0.09f))
					.registerClickHandler(new CtrlButton.ClickHandler() {
				@Override
				public boolean onClick(CtrlBase pThis)
				{
					// The result comes back through onLoginCallback.
					ArmActivity.theActivity.loginGooglePlus(MS4.this.onLoginCallback);
					return false;
				}
			})).setText("       " + getString(R.string.SignWithGP));

			dlg.addChild(new CtrlStatic(
					png.prepareImages(PNGList.MSR_Intro, 1),null
					).setBounds(400,0,81,93)
			).setStyle(Integer.MIN_VALUE);
		}
	}

	/**
	 * Scene 0 shows the page and scene 2 attempts the login; any other value except 1, such as
	 * 999, returns to waiting.
	 */
	void GameLogIn()
	{
		if ( nScene == 0 )
		{
			readyLogInPage();
			dlg.ReadyNextPage();
			// An interstitial ad is shown when isAdExpired(360) reports true.
			if ( isAdExpired(360) )
				((MainActivity)getContext()).ShowInterstitial();
			nScene = 1;
		}
		else if ( nScene == 2 ) //try to login.
		{
			nScene = 1;
			// 화면에 보여지는 것은 지운다.
			dlg.removeChild(window);

			if ( def.nClientVersion == 2 )
			{
				GameView.showBriefMsg(
						"관리자모드로 "+ (MSNetwork.bLocal ? "테스트서버":"본섭")+"에 접속합니다.");
			}
			net.EnterBattleNet(4);
		}
		else if ( nScene != 1 )
		{
			nScene = 1;
		}
	}

	/**
	 * Takes nScene and returns its new value, which OnDraw stores back. When nGameState is 196608,
	 * the window sits between the bottom of net.my and net.mvMenu, is not highlighted, and closing
	 * it does not call returnState.
	 */
	int GameOption(int nScene, CtrlWindow window)
	{
		// 데이터 갱신.
		switch (nScene)
		{
			case 0:
				if ( nGameState == 196608 )
				{
					window.rebuild(7);
					window.setBounds(0, net.my.height, dlg.width, net.mvMenu.y - net.my.height);
				}
				else
				{
					window.rebuild(5);
					window.setBounds(0,0,ASW,ASH*0.681f);
				}
				window.setText(GameView.getString(R.string.Configuration));
				window.addCloseButton();

				addOptionCtrl(window);

				dlg.addChild(window);
				if ( nGameState != 196608 )
					dlg.highlightOn(window);
				// Snapshot used by updateOptionData to detect changes.
				_volMusic = volMusic;
				_volFX = volFX;
				_bT2S = bText2Speech;
				_bBlockVideo = bBlockVideo;
				nScene = 1;
				break;
				
			case 1:
				// The settings are saved on each frame in which a change is detected.
				if ( updateOptionData(window) )
					SaveConfiguration();
				break;
				
			// Any scene of 2 or more, such as 999 from the close button, saves and tears down the
			// window.
			default:
				SaveConfiguration();
				window.removeChildren();
				dlg.removeChild(window);
				if ( nGameState != 196608 )
				{
					dlg.SetEnableChildren(true);
					returnState();
				}
				break;
		}
		return nScene;
	}

	/**
	 * 이 함수에서 앱의 설정 변경여부를 확인하고 설정데이터를 갱신하도록 한다.
	 * @param window 현재 설정값을 가지고 있는 윈도우 컨트롤
	 * @return 설정데이터가 변경되었으면 true, 아니면 false를 반환한다.
	 */

	boolean updateOptionData(CtrlWindow window)
	{
		bChanged.putBoolean("modified", false);
		bText2Speech = ((CtrlCheckButton)window.getChildByID(1027)).isChecked(bChanged);
		if ( _bT2S != bText2Speech )
		{
			doSpeech(GameView.getString(R.string.cfg_SpeechOn),true);
			_bT2S = bText2Speech;
			if ( !canSpeakLocale() && _bT2S )
				showBriefMsg(R.string.cfg_SpeechUnavail);
		}
		bShowBackInfo =((CtrlCheckButton)window.getChildByID(1028)).isChecked(bChanged);
		bWindowAnimation = ((CtrlCheckButton)window.getChildByID(1029)).isChecked(bChanged);
		bQuickLinkHelp = ((CtrlCheckButton)window.getChildByID(1030)).isChecked(bChanged);
		bAlarmTurn = ((CtrlCheckButton)window.getChildByID(1031)).isChecked(bChanged);
		bScheduledJob = ((CtrlCheckButton)window.getChildByID(1032)).isChecked(bChanged);
		bAlarmWar = ((CtrlCheckButton)window.getChildByID(1033)).isChecked(bChanged);
		bAlarmMail = ((CtrlCheckButton)window.getChildByID(1034)).isChecked(bChanged);
		bBlockVideo = ((CtrlCheckButton)window.getChildByID(1035)).isChecked(bChanged);

		// The drag bars write volFX and volMusic directly; comparing them to the snapshot marks
		// the change, and the click lets the user hear the new effect volume.
		if ( _volFX != volFX )
		{
			_volFX = volFX;
			playEffect(R.raw.fx_click);
			bChanged.putBoolean("modified",true);
		}
		if ( _volMusic != volMusic )
		{
			bChanged.putBoolean("modified",true);
			_volMusic = volMusic;
		}
		// A change to the video flag does not set "modified" here.
		if ( _bBlockVideo != bBlockVideo )
		{
			_bBlockVideo = bBlockVideo;
			if ( !bBlockVideo )
			{
				MainActivity activity = (MainActivity)mContext;

				if ( activity.myVI==null )
					showBriefMsg("재시작시 턴보상 버튼이 활성화 됩니다.");
			}
		}
		return bChanged.getBoolean("modified");
	}

	/**
	 * Each row is one eighth of the client height, and the first row starts a quarter row down.
	 * For example, a client height of 400 gives rows of 50 and a first row at top+12.5.
	 */
	void addOptionCtrl(CtrlWindow window)
	{
		float maxH = window.getClientHeight() / 8.0f;
		float curY = window.getClientTop() + maxH * 0.25f;
		float maxW = window.getClientWidth() - 10;
		window.addChild(new CtrlStatic(null,GameView.getString(R.string.cfg_Music)).setProperty(0x00FFFFFF,0, defkey.FONT_SIZE))
				.setBounds(5, curY+5, 120, maxH);
		// The music bar applies the volume at once through setVolume; the effect bar only stores
		// its value.
		window.addChild(new CtrlDragBar(0,100,10,volMusic){
			@Override
			public void OnSelChange(int nSelect)
			{
				super.OnSelChange(nSelect);
				MS4.this.volMusic = nSelect;
				MS4.this.setVolume(MS4.this.volMusic);
			}
		}).setBounds(125, curY+4, maxW - 160, maxH).setID(1025);
		curY += maxH;
		window.addChild(new CtrlStatic(null,GameView.getString(R.string.cfg_FX)).setProperty(0x00FFFFFF,0,defkey.FONT_SIZE))
				.setBounds(5, curY, 120, maxH);
		window.addChild(new CtrlDragBar(0,100,10,volFX){
			@Override
			public void OnSelChange(int nSelect)
			{
				// This comparison runs before super.OnSelChange updates this.nSelect, so it checks
				// against the previous position.
				if ( nSelect != this.nSelect )
					MS4.this.volFX = nSelect;
				super.OnSelChange(nSelect);
			}

		}).setBounds(125, curY+4, maxW - 160, maxH).setID(1026);
		curY += maxH * 1.5f;
		
		window.addChild(new CtrlCheckButton(GameView.getString(R.string.cfg_Voice),bText2Speech).setAlign(4))
				.setBounds(0.1f*maxW, curY, 0.4f*maxW, maxH).setID(1027);
		window.addChild(new CtrlCheckButton(GameView.getString(R.string.opt_QuickHelp),bQuickLinkHelp).setAlign(4))
				.setBounds(0.5f*maxW, curY, 0.45f*maxW, maxH).setID(1030);
		curY += maxH;

		window.addChild(new CtrlCheckButton(GameView.getString(R.string.opt_ShowBG),bShowBackInfo).setAlign(4))
				.setBounds(0.1f*maxW, curY, 0.4f*maxW, maxH).setID(1028);
		window.addChild(new CtrlCheckButton(GameView.getString(R.string.opt_repeated_refresh),bScheduledJob).setAlign(4))
				.setBounds(0.5f*maxW, curY, 0.45f*maxW, maxH).setID(1032);

		curY += maxH;
		window.addChild(new CtrlCheckButton(GameView.getString(R.string.opt_WindowAnimation),bWindowAnimation).setAlign(4))
				.setBounds(0.1f*maxW, curY, 0.4f*maxW, maxH).setID(1029);
		window.addChild(new CtrlCheckButton(GameView.getString(R.string.opt_NTF_300Turn),bAlarmTurn).setAlign(4))
				.setBounds(0.5f*maxW, curY, 0.4f*maxW, maxH).setID(1031);

		curY += maxH;
		window.addChild(new CtrlCheckButton(GameView.getString(R.string.opt_NTF_War),bAlarmWar).setAlign(4))
				.setBounds(0.1f*maxW, curY, 0.4f*maxW, maxH).setID(1033);
		window.addChild(new CtrlCheckButton(GameView.getString(R.string.opt_NTF_Mail),bAlarmMail).setAlign(4))
				.setBounds(0.5f*maxW, curY, 0.45f*maxW, maxH).setID(1034);
		curY += maxH;
		window.addChild(new CtrlCheckButton(GameView.getString(R.string.opt_blockVideoLoading),bBlockVideo).setAlign(4))
				.setBounds(0.1f*maxW, curY, maxW, maxH).setID(1035);

	}

	@Override
	public void OnDraw(Graphics g)
	{
		// Setting nScene to 0 on every state change makes each handler start at its setup step.
		if ( nGameState != nLastGameState )
		{
			nScene = 0;
			nLastGameState = nGameState;
		}
		switch (nGameState)
		{
		case 8192:
			GameQWindow();
			break;
		case 409:
			GameShowRate();
			break;
		case 257:
			GameFront1();
			break;
		case 512:
			GameLogIn();
			break;
		case 196608:
			// Network으로
			net.dispatch(g);
			// The return skips dlg.paint, so BattleNet does all the drawing in this state.
			return ;
		case 1024:
			nScene = GameOption(nScene, window);
			break;
		default:
			break;
		}
		dlg.paint(g);
	}

	@Override
	public void keyPressed(int keyCode)
	{
		switch (nGameState)
		{
		case 257:
			// Any key during the intro sets 999, which GameFront1 treats as skip to the logo.
			nScene = 999;		// close
			break;

		case 196608:
			net.OnInput(keyCode);
			break;
			
		default:
			if ( nScene==1 )
			{
				dlg.onInput(keyCode);
				// keyCode 28 also sets nScene 999 once dlg has handled it.
				if ( keyCode == 28 )
					nScene = 999;
			}
			break;
		}
	}

	/**
	 * Calls resetState(512) and then pushes the target state; asking for the current state only
	 * removes the shared window, so it acts as a toggle.
	 */
	public void switchState( int nNextState)
	{
		int nCurrent = nGameState;
		resetState(512);
		if ( nCurrent != nNextState )
			callState(nNextState);
		else
		{
			dlg.removeChild(window);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// Back is refused while BattleNet is waiting for data or disconnected; below nState 65536
		// it returns to the top menu, otherwise it sends command -3.
		if ( BattleNet.NL != null && (BattleNet.NL.bWait4Data || !BattleNet.NL.isConnected()) )
			return false;
		if ( net.nState < 65536 )
			return net.return2TopMenu();
		else
		{
			net.doCommand(-3,null);
		}
		return true;
	}

	public MS4 getApp() {
		return this;
	}
}
