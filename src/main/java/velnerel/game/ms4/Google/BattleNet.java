/*
 * Runs the game's online mode as a per-frame state machine over nState and nScene, both inherited
 * from MainBase. Server pages arrive as scripted text. Each page is read into tmpBuffer by the
 * network ack handler and classified in parseScript. A page result is copied to midBuffer and then
 * to src, where BNPage turns it into a window with a rich text box, list or menu. User choices
 * come back as numeric commands through doCommand, and linkParam fills URL placeholders from the
 * page's input controls. A Page stack records visited URLs, selections and scroll offsets so that
 * back navigation restores them. The home screen (NetMenu) shows the town, nation header, stat
 * buttons and a key-driven menu whose handler opens pages by URL.
 */
package velnerel.game.ms4.Google;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlCheckButton;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlScrollBar;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlWindow;
import velnerel.lib.GameView;
import velnerel.lib.GcmHelper;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.ImagePool;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSNetwork;
import velnerel.lib.MSStoreProxy;
import velnerel.lib.MSTextFile;
import velnerel.lib.MSUriReciever;
import velnerel.lib.MathExt;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.defkey;

public class BattleNet extends MainBase {
	public static MSNetwork NL;
	static final int nFetchSize = 4;

	/**
	 * States at or above BN_PAGE are server pages, and nState - BN_PAGE is the page command; for
	 * example, command 1003 runs as state 0x10000 + 1003. BN_PAGE is also the child ID of a page's
	 * main rich text box.
	 */
	public static final int BN_PAGE = 0x10000;
	public static final int BN_ROOT = 0;
	public static final int BN_CONNECTING = -1;
	public static final int BN_DISCONNECT = -2;
	public static final int BN_PAGE_RETURN = 999;

	public static final int BN_NETMENU = 0x1000;
	public static final int BN_OPTION = 0x1001;

	public static final int BN_PLAY = 0x2000;
	public static final int BN_HELPLIST = 0x3000;

	/**
	 * Compared with the first int of a server notification in OnNotified.
	 */
	public static final int NTF_SERVERMSG = 629144;
	public static final int NTF_SERVERDOWN = 629145;
	CtrlWindow window = null;

	/**
	 * Image caches keyed by face or guild id, filled from command 1001 responses and read when
	 * guild controls are built.
	 */
	public static ImagePool imgFaces = new ImagePool();
	public static ImagePool imgGuild = new ImagePool();
	NationInfo my = null;
	CtrlTown myTown = null;
	PNGList png;
	Misc misc;
	MS4 App;
	/**
	 * Six stat buttons, indexed 0..5; each shrink state persists in MS4.fHelp bits 24..29.
	 */
	CtrlStatButton[] myStat = new CtrlStatButton[6];
	CtrlBuilding myBuilding;
	CtrlWMButton myWar;
	CtrlWMButton myTurn;
	CtrlWMButton myMail;
	CtrlWMButton myAds;	
	CtrlInfoButton myProtection;
	CtrlRichTextBox myQuest = null;
	public static CtrlStatic myFace;
	CtrlNotification myNotification;
	NationEffects myBuffs;

	/**
	 * src is the page being shown and is read while the page is built and while its commands run.
	 * It is copied from midBuffer in createBNPage, so later responses in tmpBuffer cannot disturb
	 * it.
	 */
	MSTextFile src = new MSTextFile();
	/**
	 * Receives every raw response from the ack handler and every locally loaded script; it is
	 * overwritten on each load.
	 */
	MSTextFile tmpBuffer = new MSTextFile();
	MSTextFile midBuffer = new MSTextFile();
	CtrlStatic toMain;

	/**
	 * When tTTL (a server-time deadline) is set and has passed, BNPage runs idCmdAutoLink once;
	 * onPreloading clears both for every new response.
	 */
	int idCmdAutoLink = 0;
	long tTTL = 0;
	public static int idDB;
	boolean bShowProtection = false;
	boolean bForceFullDraw = false;
	boolean bAdsOnClose = false;
	boolean bTurnWarn = false;
	/**
	 * Scroll bar of the current page's content; it is used to save and restore the scroll position
	 * in stkPage.
	 */
	CtrlScrollBar watchScroll = null;

	BattleNet(MS4 app) {
		App = app;
		misc = App.misc;
		png = App.png;
		dlg = App.dlg;
		NL = new MSNetwork(GameView.mContext);
		// Each acknowledged chunk is read into tmpBuffer and parsed straight away, so every server
		// reply goes through parseScript.
		NL.registerAckReqURLHandler(new MSNetwork.AckStreamHandler() {
			@Override
			public void on(DataInputStream dis, int nSize, boolean bLast) {
				tmpBuffer.read(dis, nSize, bLast, true);
				parseScript();
			}
		});

		NL.registerNTFHandler(OnNotified);
		MSNetwork.nClientVersion = def.nClientVersion;
		window = CreateWindow();
	}

	void alert(String s) {
		App.playEffect(R.raw.fx_click);
		GameView.showBriefMsg(s);
	}

	/**
	 * The cancel handler sets nScene to BN_PAGE_RETURN; BNPage's default case then runs
	 * nQuitAction. A long cancel reloads the nation's main page only when a session id (RID)
	 * exists; otherwise it returns false.
	 */
	public CtrlWindow CreateWindow() {
		CtrlWindow w = new CtrlWindow();
		w.registerCancelHandler(new CtrlButton.ClickHandler() {
			@Override
			public boolean onClick(CtrlBase self) {
				nScene = BN_PAGE_RETURN;
				return true;
			}
		});

		w.registerLongCancelHandler(new CtrlButton.ClickHandler() {
			@Override
			public boolean onClick(CtrlBase self) {
				if (NationInfo.RID > 0) {
					NationInfo.bServerUpdated = false;
					GameView.doVibration(15);
					doCommand(-3, null);
					return true;
				}
				return false;
			}
		});

		return w;
	}

	CtrlWMMenu mvMenu = null;

	/**
	 * Keys that are multiples of ten (1010, 1020, ...) are submenu headers: they only set the
	 * town's horizontal scroll and return true. Leaf keys open a page or run an action and then
	 * fall through to return false.
	 */
	CtrlWMMenu.MenuHandler mHandler = new CtrlWMMenu.MenuHandler() {
		@Override
		public void onPostOpen(CtrlWMMenu menu, int nKey) {
			// The home button is hidden only while the root menu 1000 is open.
			toMain.setVisible(nKey != 1000);
		}

		@Override
		public boolean onPreOpen(CtrlWMMenu menu, int nKey) {
			switch (nKey) {
			case 1010:
				CtrlTown.xScroll = 0;
				return true;
			case 1011:
				switchPage("Gen_Info.asp");
				break;
			case 1012:
				switchPage("Gen_Search.asp");
				break;
			case 1013:
				switchPage("Gen_Job.asp");
				break;
			case 1014:
				switchPage("Gen_Give.asp");
				break;
			case 1015:
				switchPage("Gen_Take.asp");
				break;
			case 1016:
				switchPage("Gen_Fire.asp");
				break;

			case 1020:
				CtrlTown.xScroll = 80;
				return true;
			case 1021:
				switchPage("INT_Explore.asp");
				break;
			case 1022:
				switchPage("INT_Build.asp");
				break;
			case 1023:
				switchPage("INT_Destroy.asp");
				break;
			case 1024:
				switchPage("INT_Give.asp");
				break;
			case 1025:
				switchPage("INT_Geld.asp");
				break;
			case 1026:
				switchPage("MIL_MakeRice.asp");
				break;

			case 1030:
				CtrlTown.xScroll = 160;
				return true;
			case 1031:
				switchPage("MIL_Info.asp");
				break;
			case 1032:
				switchPage("MIL_Recruit.asp");
				break;
			case 1033:
				switchPage("MIL_Disband.asp");
				break;
			case 1034:
				switchPage("MIL_Deploy.asp");
				break;
			case 1035:
				switchPage("WAR_Tactics.asp");
				break;
			case 1036:
				switchPage("MIL_Morale.asp");
				break;

			case 1040:
				CtrlTown.xScroll = 320;
				return true;
			case 1041:
				switchPage("WAR_Target.asp");
				break;
			case 1042:
				switchPage("WAR_Advice.asp");
				break;
			case 1043:
				switchPage("WAR_News.asp");
				break;
			case 1044:
				switchPage("WAR_Novels.asp?A=1");
				break;
			case 1045:
				switchPage("WAR_Novels.asp?A=0");
				break;
			case 1046:
				switchPage("INF_RankResult2.asp");
				break;

			case 1050:
				CtrlTown.xScroll = 240;
				return true;
			case 1051:
				switchPage("INF_Self.asp");
				break;
			case 1052:
				switchPage("INF_Search.asp");
				break;
			case 1053:
				switchPage("INF_History.asp");
				break;
			case 1054:
				switchPage("INF_Chronicle.asp");
				break;
			case 1055:
				if (ArmActivity.my != null) {
					ArmActivity.theActivity.ShowAchievements();
				} else {
					GameView.showBriefMsg(R.string.GPGSRequired);
				}
				break;
			case 1056:
				switchPage("Leaderboard_Root.asp");
				break;
			case 1057:
				switchPage("SPY_Root.asp");
				break;

			case 1060:
				CtrlTown.xScroll = 0;
				return true;
			case 1061:
				switchPage("DIP_AllyList.asp");
				break;
			case 1062:
				switchPage("DIP_Read.asp");
				break;
			case 1063:
				switchPage("DIP_WriteTarget.asp");
				break;
			case 1064:
				switchPage("DIP_Notify.asp");
				break;
			case 1065:
				switchPage("DIP_Blocked.asp");
				break;
			case 1066:
				switchPage("DIP_Delete.asp");
				break;

			case 1070:
				CtrlTown.xScroll = 80;
				return true;
			case 1071:
			case 1072:
			case 1073:
			case 1074:
				// Keys 1071..1074 map to board types 0..3; for example, 1073 gives T=2. Key 1083
				// uses T=4.
				switchPage("BBS_Root.asp?T=" + (nKey - 1071));
				break;

			case 1080:
				CtrlTown.xScroll = 160;
				return true;
			case 1081:
				switchPage("Guild_List.asp");
				break;
			case 1082:
				switchPage("Guild_Root.asp");
				break;
			case 1083:
				switchPage("BBS_Root.asp?T=4");
				break;

			case 1090:
				CtrlTown.xScroll = 240;
				return true;
			case 1091:
				switchPage("MRK_Main.asp");
				break;
			case 1092:
				switchPage("AUC_Main.asp");
				break;
			case 1093:
				// AD is 0 when video is blocked and 1 otherwise.
				switchPage("MM_Main.asp?TP=0&AD=" + (MS4.bBlockVideo ? 0 : 1));
				break;

			case 1100:
				CtrlTown.xScroll = 320;
				return true;
			case 1101:
				switchPage("SET_Portal.asp?T=0");
				break;
			case 1102:
				switchPage("SET_Portal.asp?T=1");
				break;
			case 1103:
				// Client version 2 opens a server page instead. Other versions sign out, drop the
				// cached account and images, and go to BN_DISCONNECT; _dispatch turns that into
				// doCommand(BN_CONNECTING), which leaves online mode.
				if (def.nClientVersion == 2) {
					switchPage("SO_Login.asp?dkfzhdekfzhd=1");
				} else {
					ArmActivity.theActivity.logoutGooglePlus(new SimpleCallBack() {

						@Override
						public void onResult(boolean bOk) {
							BattleNet.this.my = null;
							ArmActivity.my = null;
							CtrlStatic.imgs.clear();
							resetState(BN_DISCONNECT);
						}
					});
				}
				break;
			case 1104:
				// A leading "//" makes linkPage load a local script instead of a server page.
				switchPage("//info");
				break;
			case 1105:
				switchPage("Dic_Main.asp");
				break;
			case 1106:
				switchState(BN_OPTION);
				break;
			case 1108:
				switchPage("ACC_WL_1.asp");
				break;
			case 1109:
				switchPage("ACC_Bonus.asp");
				break;
			case 1110:
			case 1200:
				return true;
			case 1201:
				switchPage("OOO_Rank.asp");
				break;
			case 1202:
				switchPage("OOO_League.asp");
				break;
			case 1203:
				switchPage("OOO_Final.asp");
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Returns false when the menu is already at its root, so the caller can treat back as
	 * unhandled; otherwise it jumps to root 1000.
	 */
	public boolean return2TopMenu() {
		if (mvMenu.isRoot()) {
			return false;
		}
		mvMenu.doAction(CtrlWMMenu.MENU_SET, 1000);
		return true;
	}

	/**
	 * The home controls are built only once, guarded by my being null. The menu is created
	 * separately because its y position depends on myTown's bounds. The buff icons are cleared on
	 * every call so the next page data can refill them.
	 */
	void init() {
		if (my == null) {
			myTown = new CtrlTown() {
				@Override
				protected boolean pointerPressed(int x, int y) {
					// A tap in the quest area opens the pending quest mail only when idQuestMail
					// is non-zero; other taps go to the town.
					if (NationInfo.idQuestMail != 0 && rcQuest.contains(x, y)) {
						GameView.doVibration(15);
						switchPage("DIP_ReadDecision.asp?ID="
								+ NationInfo.idQuestMail);
						return true;
					} else {
						return super.pointerPressed(x, y);
					}
				};
			};
			myTown.setBounds(0, 0, dlg.width, dlg.height * 0.78f);

			my = new NationInfo() {
				// Tapping the nation header reloads the main page, resets the menu to root and
				// toggles clock mode.
				protected boolean pointerPressed(int x, int y) {
					if (inRect(x, y)) {
						GameView.doVibration(15);
						doCommand(-3, null);
						mvMenu.doAction(CtrlWMMenu.MENU_SET, 1000);
						bForceClockMode = !bForceClockMode;
						return true;
					}
					return false;
				};
			};
			my.setBounds(0, 0, dlg.width, dlg.height * 0.2f);
			my.setStyle(Integer.MIN_VALUE);

			// A guest with no signed-in account gets a generated picture URL. A signed-in account
			// uses its photo if it has one. Client version 2 keeps the empty URL.
			NationInfo.urlPhoto = "";
			if ( ArmActivity.my == null) {
				NationInfo.urlPhoto = getGuestImageURL();
			} else if (def.nClientVersion != 2) {
				if ( ArmActivity.my.getPhotoUrl() != null) {
					NationInfo.urlPhoto =  ArmActivity.my.getPhotoUrl().toString();
				}
			}
			
			myFace = my.createFace(NationInfo.urlPhoto);

			myTurn = new CtrlWMButton(null, "턴");
			myTurn.setButtonStyle(CtrlButton.BUTTON_SEETHROUGH);
			myTurn.registerClickHandler(new CtrlButton.ClickHandler() {

				@Override
				public boolean onClick(CtrlBase self) {
					switchPage("INF_History.asp");

					return true;
				}
			});
			my.positionCtrl(2, myTurn);

			// The stat id's last two digits give the row and its range gives the column (see
			// prepareStatButton); each image number picks that button's shrink icon.
			int[] nStatIds = new int[] { 1000, 1002, 1004, 1100, 1102, 1104 };
			int[] nStatImages = new int[] { 1, 2, 0, 9, 8, 66 };
			for (int i = 0; i < 6; i++) {
				myStat[i] = prepareStatButton(nStatIds[i], nStatImages[i]);
				myStat[i].index = i;
				myStat[i].bShrink = MathExt.getBit(MS4.fHelp, 24 + i);

				myStat[i].registerClickHandler(new CtrlButton.ClickHandler() {

					@Override
					public boolean onClick(CtrlBase self) {
						CtrlStatButton s = (CtrlStatButton) self;
						s.bShrink = !s.bShrink;
						MS4.fHelp = MathExt.setBit(MS4.fHelp, s.index + 24,
								s.bShrink);
						App.SaveConfiguration();
						self.invalidate();
						// Returns false after toggling and saving the bit.
						return false;
					}

				});
			}

			myBuilding = new CtrlBuilding(null, null);
			myBuilding.setStyle(Integer.MIN_VALUE);
			myBuilding.registerClickHandler(new CtrlButton.ClickHandler() {

				@Override
				public boolean onClick(CtrlBase self) {
					MS4.bShowBackInfo = !MS4.bShowBackInfo;
					dlg.invalidate();
					return true;
				}
			});
			my.positionCtrl(0, myBuilding);

			myMail = new CtrlWMButton(
					png.prepareNonDisposableImage(PNGList.MSR_COMMON, 42), null);
			myMail.setButtonStyle(CtrlButton.BUTTON_SEETHROUGH);
			myMail.registerClickHandler(new CtrlButton.ClickHandler() {

				@Override
				public boolean onClick(CtrlBase self) {
					switchPage("DIP_Read.asp");

					return true;
				}
			});
			my.positionCtrl(1, myMail);

			toMain = new CtrlStatic(
					png.prepareNonDisposableImage(PNGList.MSR_COMMON, 13), null);
			toMain.setProperty(0, -1, 20);
			toMain.setBounds(0, 0, dlg.height * 0.05f, dlg.height * 0.05f);
			toMain.align(myTown.width, myTown.height - 5, 40);
			toMain.setStyle(Integer.MIN_VALUE);
			// Given the ID BN_OPTION.
			toMain.setID(BN_OPTION);

			myBuffs = new NationEffects();
			// The area is three icon rows tall, each icon being 15% of the width.
			myBuffs.setBounds(0, 0, dlg.width - 10, dlg.width * 0.15f * 3);
			myBuffs.fIconSize = dlg.width * 0.15f;
			myBuffs.setStyle(Integer.MIN_VALUE);
			myBuffs.setID(4098);
			myBuffs.align(5, myTown.height - 5, 36);

			myNotification = new CtrlNotification();
			myNotification.setBounds(0, 0, dlg.width, defkey.FONT_SIZE + 16);
			myNotification.align(0, myTown.height, 20);
			// The notification bar moves between just above the town's bottom edge and the edge
			// itself; it starts hidden.
			myNotification.setVisiblePosition(
					(myTown.height - myNotification.height), myTown.height);
			myNotification.setVisible(false);
			myNotification.setStyle(Integer.MIN_VALUE);
			myNotification.setID(4099);
		}

		if (mvMenu == null) {
			float y = myTown.y + myTown.height - 4;
			mvMenu = new CtrlWMMenu(mHandler, 4, 3);
			mvMenu.setStyle(Integer.MIN_VALUE);
			mvMenu.MOTION_TIME = 0;
			mvMenu.setBounds(0, y, dlg.width, dlg.height - y);

			mvMenu.doAction(CtrlWMMenu.MENU_SET, 1000);
		}

		if (myBuffs != null) {
			myBuffs.removeChildren();
		}
	}

	/**
	 * Places a stat button from its id: id % 100 is a half-row offset, and ids below 1100 go on
	 * the left edge, others on the right. For example, 1004 gives n = 4, placing it at the left
	 * with y = my.height + 2 * sb.height; 1102 goes on the right at my.height + sb.height.
	 */
	CtrlStatButton prepareStatButton(int id, int nImgShrink) {
		CtrlStatButton sb = new CtrlStatButton(BattleNet.this, id);
		sb.setBounds(0, 0, dlg.width * 0.35f, dlg.height / 9.0f);

		int n = id % 100;
		sb.imgShrink = png.prepareNonDisposableImage(PNGList.MSR_Icons, nImgShrink);
		if (id < 1100) {
			sb.align(5, my.height + sb.height * n / 2.0f, 20);
		} else {
			sb.align(dlg.width - 5, my.height + sb.height * n / 2.0f, 24);
		}

		sb.setStyle(Integer.MIN_VALUE);
		return sb;
	}

	void positionButtons(int line, CtrlBase buttons) {
		float y = (myTown.y + myTown.height);
		float lineHeight = (dlg.height - y) / 3;
		buttons.setBounds(0, y + line * lineHeight + 2, 80, lineHeight
				- 2 * 2);
	}

	/**
	 * The building badge shows the total of IsActionRequired over all six stat buttons, after the
	 * turn and mail badges are refreshed from NationInfo.
	 */
	void updateMyButtons() {
		myTurn.rgbText = CtrlRichTextBox.registerdColor[NationInfo
				.getTurnColor()];
		myTurn.setText(Integer.toString(NationInfo.nLeftTurn));

		myMail.nSelect = NationInfo.nNewMail;
		int actions = 0;
		for (int i = 0; i < 6; i++) {
			myStat[i].invalidate();
			actions += myStat[i].IsActionRequired();
		}

		myBuilding.nSelect = actions;
		myBuilding.invalidate();

		mvMenu.updateInfo();
	}

	MSNetwork.AckStreamHandler OnNotified = new MSNetwork.AckStreamHandler() {

		@Override
		public void on(DataInputStream dis, int nSize, boolean bLast)
				throws IOException {

			// A notification starts with three ints that htonl converts to host order; an optional
			// message of nSize bytes follows.
			int nCmd = MSNetwork.htonl(dis.readInt());
			int param = MSNetwork.htonl(dis.readInt());
			int param2 = MSNetwork.htonl(dis.readInt());
			NL.nLastSubCommand = nCmd;
			switch (nCmd) {
			case NTF_SERVERMSG:
				// param 0 shows a brief message and any other value a modal box; param2 equal to 1
				// then leaves online mode.
				if (nSize > 0) {
					String msg = MSNetwork.getString(dis, nSize);
					if (param == 0) {
						alert(msg);
					} else {
						GameView.showMessageBox(msg);
					}
				}
				if (param2 == 1) {
					doCommand(-1, null);
				}
				break;

			// Both values are divided by 60 before formatting, so param2 = 300 prints as 5. A
			// restart notice (param 0) also disconnects.
			case NTF_SERVERDOWN:
				if (param == 0) {
					alert(GameView.getString(R.string.bn_fmt_ServerRestart,
							param2 / 60));
					doCommand(-1, null);
				} else {
					alert(GameView.getString(R.string.bn_fmt_ServerDown,
							param / 60, param2 / 60));
				}
				break;
			}
		}
	};

	/**
	 * Disconnects if needed and drops the previous page unless still connecting. It then shows the
	 * error question (1301 local, 1302 remote) with NL.strError as text. The error is reset last
	 * so dispatch does not handle it again on the next frame.
	 */
	void OnError(Exception e) {
		if (NL.isConnected())
			NL.disconnect(false);

		if (nState != BattleNet.BN_CONNECTING)
			dlg.ExpirePrevPage();
		App.resetState(512);
		GameView.showWaitCursor(false);
		App.strRData[0] = NL.strError;

		App.LoadQuestion(MSNetwork.bLocal ? 1301 : 1302);

		NL.resetError();
	}

	@Override
	void dispatch(Graphics g) {
		// A pending network error takes over the whole frame before any state runs.
		if (NL.nErrorCode != 0) {
			OnError(null);
			return;
		}
		_dispatch(g);
	}

	void _dispatch(Graphics g) {
		// While a reply is pending, the frame yields and clears the window instead of running
		// states, but the dialog is still painted.
		if (NL.isWaiting4Data()) {
			Thread.yield();
			GameView.SetWindowEmpty();
		} else {
			super.dispatch(g);
			try {
				switch (nState) {
				case BN_NETMENU:
					NetMenu(g);
					break;
				case BN_CONNECTING:
					Connect();
					break;
				case BN_PLAY:
					GameReplay();
					break;
				case BN_HELPLIST:
					updateBackground();
					HelpList();
					break;
				case BN_OPTION:
					updateBackground();
					nScene = App.GameOption(nScene, window);
					if (nScene == BN_PAGE_RETURN)
						returnState();
					break;
				case BN_PAGE_RETURN:
					returnState();
					break;
				case BN_DISCONNECT:
					doCommand(BN_CONNECTING, null);
					break;
				default:
					// Any state at or above BN_PAGE is a server page; nPageKey keeps its command
					// for the @RELOAD news check.
					if (nState >= BN_PAGE) {
						nPageKey = nState - BN_PAGE;
						BNPage();
					}

					break;
				}
			} catch (IOException e) {
				// A read failure is marked and turned into a network error before the shared error
				// path runs.
				NL.strError += "EOD";
				NL.OnError(0x10000000);
				Log.e("BattleNet", e.toString());
				OnError(e);
			} catch (Exception e) {
			}
		}
		dlg.paint(g);
	}

	/**
	 * Scene 6 gives one URL per entry, keyed by its first argument; these are the targets of the
	 * rich text box's scroll handler. A response without scene 6 clears all four slots.
	 */
	void getScrollURL(MSTextFile f) {
		if (f.readScene(6)) {
			do {
				int n = f.getIntArg(0);
				strScrollURL[n] = f.readWholeSceneText();
			} while (f.readNextScene());
		} else {
			for (int i = 0; i < 4; i++) {
				strScrollURL[i] = null;
			}
		}
	}

	/**
	 * Timer and full-draw flags are cleared first, so a page keeps them only if its own scene 3
	 * commands (20, 106) set them again. The header buttons refresh only when updateCommon reports
	 * changed data.
	 */
	void onPreloading(MSTextFile f) {
		tTTL = 0;
		idCmdAutoLink = 0;
		bForceFullDraw = false;
		if (f.readScene(3)) {
			do {
				int nCmd = f.getIntArg(0);
				doCommand(nCmd, f);
			} while (f.readNextScene());
		}

		if (my.updateCommon(f)) {
			updateMyButtons();
		}

		myBuffs.updatePassive(f);
	}

	/**
	 * Scene 7 commands run after the new page state is set. Scene 21000 lines are queued one per
	 * line as blocking macros.
	 */
	void onPostloading(MSTextFile f) {
		if (f.readScene(7)) {
			do {
				int nCmd = f.getIntArg(0);
				doCommand(nCmd, f);
			} while (f.readNextScene());
		}

		if (f.readScene(21000)) {
			String macro;
			while ((macro = f.readNextLine()) != null) {
				GameView.blockingMacro.add(macro);
			}
		}
	}

	/**
	 * Scene 1 holds the response command and sub command. Commands 1000..1004 are partial updates
	 * that return early in the handled cases. Any other result becomes a new page state and is
	 * pushed on the history stack.
	 */
	void parseScript() {
		onPreloading(tmpBuffer);

		tmpBuffer.readScene(1);
		int cmd = tmpBuffer.getIntArg(0);
		int subCommand = tmpBuffer.getIntArg(1);

		switch (cmd) {
		// Main data: the home screen shows again and the history is emptied.
		case 1000:
			my.updateData(tmpBuffer);
			resetState(BN_NETMENU);
			stkPage.removeAllElements();
			return;
		case 1001:

			// Argument 2 equal to 0 means the reply has image data for id argument 3. Sub command
			// 0 stores a face and any other value stores a guild image. The image then goes to the
			// on-screen control whose ID is the id plus the matching offset. A missing or
			// unreadable image is replaced by a default one.
			if (tmpBuffer.getIntArg(2) == 0) {
				int nID = tmpBuffer.getIntArg(3);
				if (nID == NationInfo.idGuild) {
					NationInfo.strGuildName = tmpBuffer.readNextLine();
				}
				tmpBuffer.readScene(10);
				Image i = Image.createImage(tmpBuffer);
				if (i == null || i.bmp == null) {
					i = png.prepareImages(PNGList.MSR_COMMON, 17);
				}

				CtrlStatic s;
				if (subCommand == 0) {
					imgFaces.storeImage(nID, i);
					s = (CtrlStatic) window
							.seekChildByID(nID + 233554432);
				} else {
					imgGuild.storeImage(nID, i);
					s = (CtrlStatic) window.seekChildByID(nID
							+ 133554432);
				}
				if (s != null) {
					s.imgStatic = i;
					s.invalidate();
				}

				if (my != null) {
					my.invalidate();
				}
			}
			return;
		case 1002:
			// Appends text to the page already shown; if no such box exists, the reply falls
			// through and is treated as a new page.
			CtrlRichTextBox rtb = (CtrlRichTextBox) window
					.getChildByID(BN_PAGE);
			if (rtb != null) {
				rtb.addString(tmpBuffer.readWholeSceneText());
				getScrollURL(tmpBuffer);

				rtb.setScene(10, true);
				nScene = 1;
				return;
			}
			break;
		case 1003: {
			// Fills the list row chosen earlier (nPageSelect). nScene 21 then reselects that row
			// and restores the scroll position.
			if (subCommand == 1) {
				CtrlRTBList rtb1 = (CtrlRTBList) window
						.getChildByID(BN_PAGE + 1003);
				if (rtb1 != null) {
					rtb1.setContents(nPageSelect, tmpBuffer.readWholeSceneText());
					nScene = 21;
				}
				return;
			}
			break;
		}

		case 1004: {
			// Unless quick-link help is on, the reply is handled as command 1000 from its own
			// buffer.
			if (!MS4.bQuickLinkHelp) {
				doCommand(1000, tmpBuffer);
				return;
			}
			break;
		}
		}

		nQuitAction = BN_PAGE_RETURN;
		// The copy keeps this page's script apart from tmpBuffer, which the next reply (for
		// example, an image) overwrites.
		midBuffer.set(tmpBuffer);
		getScrollURL(midBuffer);
		// Scene 9 overrides the command the page's close action runs.
		if (midBuffer.readScene(9)) {
			nQuitAction = midBuffer.getIntArg(0);
		}

		// Coming from a non-page state uses callState. Between pages the state is replaced in
		// place, and scene 0 makes BNPage build the new window.
		if (nState < BN_PAGE) {
			callState(BN_PAGE + cmd);
		} else {
			nLastState = -1;
			nScene = 0;
			nState = BN_PAGE + cmd;
		}

		// A login page or an unknown URL starts a new history.
		if (strNextURL == null || strNextURL.startsWith("Login.asp")) {
			stkPage.removeAllElements();
		}

		stkPage.push(new Page(strNextURL, nNextPageDefaultSelect));

		onPostloading(midBuffer);
	}

	@Override
	void OnInput(int k) {
		if (NL.bWait4Data)
			return;
		super.OnInput(k);
	}

	/**
	 * The top of stkPage is the current page. The method pops n more entries, then pops the target
	 * and reloads it with its saved selection and scroll; parseScript pushes it again. For
	 * example, with [Main, List, Detail] and n = 1, Detail and List are popped and List is
	 * reloaded. With n = 0 the current page reloads.
	 */
	void linkUpperPage(int n) {
		Page recent;
		try {
			while (n-- > 0) {
				stkPage.pop();
			}

			recent = stkPage.pop();
		} catch (Exception e) {
			// Running out of history returns to the previous state. If that fails or leads to
			// connecting, online mode is left.
			if (!returnState() || nState == BN_CONNECTING) {
				NL.disconnect(true);
				App.returnState();
			}
			return;
		}
		nNextPageDefaultSelect = recent.nLastSelect;
		yNextPageScroll = recent.yScroll;
		linkPage(recent.strURL);
	}

	/**
	 * Pops until the entry below is a MainMenu.asp page, so p becomes the first page opened after
	 * the main menu. If the stack empties first, p is the last entry popped; if nothing was
	 * popped, the login page is requested.
	 */
	void linkFirstActionPage() {
		Page p = null;
		try {
			for (;;) {
				p = stkPage.pop();
				if (stkPage.peek().strURL.startsWith("MainMenu.asp"))
					break;
			}
		} catch (Exception e) {
		}

		if (p != null) {
			nNextPageDefaultSelect = p.nLastSelect;
			yNextPageScroll = p.yScroll;
			linkPage(p.strURL);
		} else {
			linkPage(null);
		}
	}

	void switchState(int nBNState) {
		resetState(BN_NETMENU);
		stkPage.removeAllElements();
		callState(nBNState);
	}

	/**
	 * Opening the page already on top returns to the nation's main page. Otherwise the main page
	 * is pushed first, so back from the new page goes to it.
	 */
	void switchPage(String url) {
		boolean bSameBack = stkPage.size() > 0 ? stkPage.peek().strURL
				.startsWith(url) : false;
		resetState(BN_NETMENU);
		stkPage.removeAllElements();
		if (bSameBack) {
			linkPage(NationInfo.getURL());
		} else {
			stkPage.push(new Page(NationInfo.getURL(), nNextPageDefaultSelect));
			linkPage(url);
		}

	}

	/**
	 * A random UUID created once and saved in the app's private preferences, so a guest keeps the
	 * same identity across runs.
	 */
	public String getGuestUUID() {
		final SharedPreferences sp = GameView.mContext.getSharedPreferences(GameView.mContext.getPackageName() + ".guestinfo", 0);
		String sUUID = sp.getString("uuid", "");
		if ( sUUID.isEmpty() ) {
			sUUID = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("uuid", sUUID);
			editor.commit();
		}
		
		return sUUID;
	}
	
	public String getGuestImageURL() {
		// abs(hash % 1033) always falls in 0..1032, and the same UUID always picks the same
		// picture.
		return "http://images.example/ms4/" + (Math.abs(getGuestUUID().hashCode() % 1033)) + ".jpg";
	}
	
	public String getIMEI() {
		try {
			ArmActivity.my.getDisplayName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Returns false without sending while a reply is pending. A null URL means the login page,
	 * built from the account or guest identity. URLs starting with "//" load a local script, for
	 * example "//20", and parse it at once. Any other URL is sent relative to the app root, and
	 * its reply comes back through the ack handler.
	 */
	boolean linkPage(String url) {
		if (NL.bWait4Data)
			return false;

		if (url == null) {
			String strPreferred = "ACC_LoginResult.asp";
			if (def.nClientVersion == 2) {
				strPreferred = "SO_Auth.asp";
			}
			if ( ArmActivity.my == null ) {
					// The picture URL and display name are Base64-encoded so they fit in the query
					// string.
					url = strPreferred + "?UUID=" + getGuestUUID() + "&URL=" + Misc.base64Encode( getGuestImageURL() ) + "&GCM=" + GcmHelper.regid + "&SDN=" + Misc.base64Encode("손님");
			} else {
					String sPhoto = "";
					if ( ArmActivity.my.getPhotoUrl() != null ) {
						sPhoto = ArmActivity.my.getPhotoUrl().toString();
					}
					
					url = strPreferred + "?UUID=" + ArmActivity.my.getId() + "&URL=" + Misc.base64Encode(sPhoto) + "&GCM=" + GcmHelper.regid + "&IMEI=" + getIMEI() + "&SDN=" + Misc.base64Encode(ArmActivity.my.getDisplayName())+ "&AT=" + MainActivity.strFriendUUID;
			}
		}

		url = url.trim();

		// The exit sound set by command 6 plays only when moving to a different URL and only when
		// ridOnExit is not negative.
		if (strNextURL != null && strNextURL.compareTo(url) != 0
				&& ridOnExit >= 0) {
				App.playMMFRaw(ridOnExit, true);
		}

		// An interstitial deferred by command 31 or 41 shows on the next navigation and then
		// clears.
		if (bAdsOnClose) {
			bAdsOnClose = false;
			((MainActivity) App.getContext()).ShowInterstitial();
		}
		
		CtrlNotification.bSuppressed = false;
		strNextURL = url;
		if (url.indexOf("//") != 0) {
			url = MS4.getString(R.string.app_root) + "/" + url;
			try {
				NL.getURL(url);
				return true;
			} catch (Exception e) {
				OnError(null);
				return false;
			}
		} else {
			if (tmpBuffer.read(3, url.substring(2))) {
				parseScript();
				NL.resetTimeout();
				return true;
			}
			return false;
		}
	}

	/**
	 * The store item's price and product code come from tables indexed by type; a null URL (an
	 * empty placeholder in checkURL) cancels the purchase.
	 */
	boolean makeMoney(String url, int type) {
		if (url == null)
			return false;

		MSStoreProxy proxy = new MSStoreProxy();
		proxy.NL = NL;
		proxy.nType = type;
		proxy.strLink = MS4.getString(R.string.app_root) + "/" + url;
		proxy.nPrice = def.nPriceCashItem[type];
		proxy.strPID = def.strCodeCashItem[type];
		GameView.showPurchaseDialog(proxy);
		return true;
	}

	/**
	 * Default selection and scroll passed to the next page built, saved from history or set by a
	 * command.
	 */
	int nNextPageDefaultSelect = 0;
	float yNextPageScroll = 0;
	String strNextURL = null;
	String[] strScrollURL = new String[4];
	/**
	 * Command run when the page is closed; parseScript resets it for each page.
	 */
	int nQuitAction = BN_PAGE_RETURN;

	/**
	 * One history entry: the page URL, the last selection and the saved scroll offset.
	 */
	class Page {
		String strURL;
		float yScroll;
		int nLastSelect;

		Page() {
			strURL = null;
			yScroll = 0;
			nLastSelect = 0;
		}

		Page(String url, int pos) {
			strURL = url;
			nLastSelect = pos;
			yScroll = 0;
		}
	}

	int nPageSelect = 0;
	Stack<Page> stkPage = new Stack<Page>();
	int ridOnExit = 0;
	int nPageKey;
	/**
	 * nLastStackSize and fExtraPanInfo choose the pan direction: a deeper or equal stack slides
	 * forward, a shorter stack or negative extra info slides back.
	 */
	int nLastStackSize = 0;
	int fExtraPanInfo = 0;

	/**
	 * Works only when window animation is on and the window has sub-style bit 2. When opening, the
	 * old window is expired and slid off; this is the only case that returns true. When closing,
	 * called after the new window is added, it starts at the opposite edge, pans in and records
	 * the stack size.
	 */
	boolean doWindowPan(boolean bOpening) {
		if (MS4.bWindowAnimation
				&& (window.fSubStyle & 2) == 2) {

			if (bOpening) {
				CtrlBase left = dlg.ExpireCtrl(window);
				if (left != null) {

					float fPos;
					if (fExtraPanInfo >= 0 && stkPage.size() >= nLastStackSize) {
						fPos = -dlg.width;
					} else {
						fPos = dlg.width;
					}
					left.setPan(fPos, 0);
					return true;
				}
			} else {
				float fPos;
				if (fExtraPanInfo >= 0 && nLastStackSize <= stkPage.size()) {
					fPos = dlg.width;
				} else {
					fPos = -dlg.width;
				}
				window.setPan(fPos, 0);

				window.doPan(false);

				window.setPan(0, 0);

				nLastStackSize = stkPage.size();
				fExtraPanInfo = 0;
			}
		}

		return false;
	}

	/**
	 * The old window must be panned away before src is replaced and the window restyled from the
	 * new script.
	 */
	void createBNPage() {
		png.closeMSR();
		doWindowPan(true);
		src.set(midBuffer);
		setWindow(true);
	}

	/**
	 * Scene 1 gives the title and scene 2 gives the style and layout, defaulting to style 5 and
	 * layout 0. When called without a title (after a banner change), only the bounds are laid out
	 * again. Layout 1 fits between the header and the menu, 2 fits below the banner down to the
	 * menu, 3 is a centered 220 px band, and 0 fills everything below the banner.
	 */
	void setWindow(boolean bUseTitle) {
		src.readScene(1);

		if (bUseTitle)
			window.setText(src.readNextLine());

		int s = 5;
		int p = 0;
		if (src.readScene(2)) {
			s = src.getIntArg(0);
			p = src.getIntArg(1);
		}

		if (bUseTitle)
			window.rebuild(s);

		switch (p) {
		case 1:
			if ( my != null) {
				window.setBounds(0, my.height, dlg.width, mvMenu.y - my.height);
			} else {
				window.setBounds(0, 0, GameView.ASW, GameView.ASH * 0.681f);
				window.align(dlg.width / 2.0f, dlg.height / 2.0f, 3);
			}
			break;
		case 2:
			window.setBounds(0, MainActivity.getBannerHeight(), dlg.width, mvMenu.y + 2 - MainActivity.getBannerHeight());
			break;
		case 3:
			window.setBounds(0, dlg.height / 2.0f - 110, dlg.width,
					220);
			break;
		case 0:
			window.setBounds(0, MainActivity.getBannerHeight(), dlg.width, dlg.height - MainActivity.getBannerHeight());
			break;
		default:
			break;
		}
	}

	CtrlList ctrlHL = null;

	/**
	 * Scene 0 builds the page and falls into idle scene 1. Scenes 30, 20 and 21 handle menu
	 * choices, text choices and list refresh. Any other scene, such as BN_PAGE_RETURN from the
	 * cancel handler, runs nQuitAction.
	 */
	void BNPage() throws Exception {
		CtrlRichTextBox rtb;

		switch (nScene) {
		case 0:
			dlg.setEnable(true);
			createBNPage();

			int iHeightDividing = 0;

			// A scene 11 menu takes the bottom 64 px, and the content above is shortened to match.
			if (src.readScene(11)) {
				iHeightDividing = 64;
				CtrlMenu m = new CtrlMenu(18) {
					@Override
					public boolean OnSelChange(int nLine) {
						super.OnSelChange(nLine);
						BattleNet.this.nPageSelect = nLine;
						BattleNet.this.nScene = 30;
						return true;
					}
				};

				window.addChild(m);
				window.fillParent(m, 0, -64, 0, 0);

				m.setMenu(src.readNextLine(), 0, 0, nNextPageDefaultSelect);
			}

			// List pages take their rows from scene 10. Choosing a row with no contents yet sets
			// scene 20, which runs its command; the reply (1003/1) fills the row.
			if (nState == BN_PAGE + 1003) {

				CtrlRTBList rtb1 = new CtrlRTBList((int) window.height / 7, 3) {
					public boolean OnSelChange(int nSel) {

						if (getObject(nSel) == null) {
							BattleNet.this.nPageSelect = nSel;
							BattleNet.this.nScene = 20;
							return false;
						} else {
							return super.OnSelChange(nSel);

						}
					};
				};
				window.fillParent(rtb1, 0, 0, 0, iHeightDividing);
				src.readScene(10);
				while (src.readNextScene()) {
					String name = src.readNextLine();
					if (name == null)
						break;
					int id = src.getIntArg(0);
					rtb1.addTitle(id, name, null);
				}

				rtb1.setID(BN_PAGE + 1003);
				watchScroll = rtb1.scroll;
				window.addChild(rtb1);
			} else {

				rtb = new CtrlRichTextBox() {
					@Override
					public boolean OnSelChange(int nSel) {
						super.OnSelChange(nSel);
						BattleNet.this.nPageSelect = nSel;
						BattleNet.this.nScene = 20;
						return true;
					}
				};
				rtb.registerScrollHandler(new CtrlRichTextBox.ScrollHandler() {

					@Override
					public void on(int nSelect) {
						if (strScrollURL[nSelect] != null) {
							linkParam(strScrollURL[nSelect], 0);
						}
					}
				});
				rtb.bForceFullDraw = bForceFullDraw;
				
				window.fillParent(rtb, 0, 0, 0, iHeightDividing);

				rtb.setNewText(src, 10);
				rtb.setDefaultColor(0xffffff, -1);
				rtb.setID(BN_PAGE);

				prepareAddtionalControl(rtb);

				window.addChild(rtb);
				watchScroll = rtb.scroll;
			}

			// The window must be on the dialog before the closing pan and before the scroll
			// position is restored.
			window.addCloseButton();
			dlg.addChild(window);

			doWindowPan(false);

			watchScroll.setScrollPos(yNextPageScroll);
			yNextPageScroll = 0;
			dlg.ReadyNextPage();

			if ((window.fSubStyle & 8) == 8) {
				dlg.highlightOn(window);
			}
			dlg.doAnimation();
			myTown.bAutoRefresh = false;

		// Reached from scene 0 by fall-through, so building ends in idle.
		case 1:
			nScene = 1;
			break;
		case 30:
			nScene = 1;
			src.readScene(11);
			// Scene 11 holds one command per menu line.
			doCommand(src.getIntArg(nPageSelect), src);
			return;
		case 20:
			nScene = 1;
			src.readScene(10);
			// The modulo wraps the selection over the available commands; for example, item 7 with
			// 3 arguments runs argument 1.
			if (src.nParamCount > 0)
				doCommand(src.getIntArg(nPageSelect % src.nParamCount), src);
			return;
		case 21:// from listbox
			CtrlRTBList list = (CtrlRTBList) window.getChildByID(BN_PAGE + 1003);
			if (list != null) {
				list.setSelect(nPageSelect);
			}

			if (!stkPage.empty()) {
				watchScroll.setScrollPos(stkPage.peek().yScroll);
			}
			nScene = 1;
			return;
		default:
			doCommand(nQuitAction, src);
			return;
		}

		// The scroll position is saved into the top history entry each frame, which linkUpperPage
		// restores later.
		if (!stkPage.empty()) {
			stkPage.peek().yScroll = watchScroll.getScrollPos();
		}

		updateBackground();

		// The auto-link runs once, because tTTL is cleared before the command.
		if (tTTL > 0 && tTTL < NationInfo.getServerTime()) {
			tTTL = 0;
			doCommand(idCmdAutoLink, src);
		}
		return;
	}

	String getParamedSoundFile(String str) {
		if (str != null && str.contains("%day%")) {
			return str.replaceAll("%day%", CtrlTown.isDay() ? "day" : "night");
		}
		return str;
	}

	/**
	 * Negative values navigate history: -2 reloads, -5 and -6 go back two or three pages, -4 goes
	 * to the first action page and -3 goes to the main page. BN_CONNECTING leaves online mode.
	 * Values of 1000 or more with a matching scene link to the URL in that scene.
	 */
	void doCommand(int m, MSTextFile f) {
		switch (m) {
		case -1000:
			break;
		case -999:
			nScene = 0;
			break;
		case -6:
			linkUpperPage(3);
			break;
		case -5:
			linkUpperPage(2);
			break;
		case -4:
			linkFirstActionPage();
			break;
		case -3:
			stkPage.clear();
			linkPage(NationInfo.getURL());
			break;
		case -2:
			linkUpperPage(0);
			break;
		case BN_CONNECTING:
			NationInfo.RID = 0;
			NationInfo.bServerUpdated = false;
			NL.disconnect(true);
			dlg.ExpirePrevPage();
			App.returnState();
			break;
		case 0:
			nScene = BN_PAGE_RETURN;
			break;
		case 1:
			resetState(BN_CONNECTING);
			break;
		case 2:
			throw new RuntimeException("Cmd 2 is obsoleted");
		case 3:
			throw new RuntimeException("Cmd 3 is not used");
		case 4:
			throw new RuntimeException("Cmd 4 is not used");
		case 6:
		case 7:
		case 8:
			ridOnExit = -1;
			if (m == 6) {
				// Only command 6 keeps the current sound as the exit sound; 7 and 8 disable it,
				// and 7 alone passes false as the second argument.
				ridOnExit = App.ridLast;
			}
			App.playMMFRaw(getParamedSoundFile(f.readNextLine()), m != 7);
			break;
		case 9:
			App.playEffect(getParamedSoundFile(f.readNextLine()));
			break;
		case 10:
			try {
				NL.ReqUpdateData(21, f.getIntArg(1), 0, f.readNextLine().getBytes("utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 11:
			// Stores the offset between server and local clocks in milliseconds. For example, a
			// server time of 1,000,000 s and a local time of 999,990,000 ms give 10,000.
			NationInfo.tmDTServer = f.getLongArg(1) * 1000 - System.currentTimeMillis();
			break;
		case 12:
			NationInfo.bServerUpdated = false;
			break;
		case 13:
			NationInfo.lNationPower = f.getLongArg(1);
			NationInfo.nRank = f.getIntArg(2);
			my.invalidate();
			NationInfo.bServerUpdated = false;
			break;
		case 14: {
			if ( ArmActivity.my != null ) {
				ArmActivity.theActivity.UpdateLeaderBoard(f.readNextLine(), f.getLongArg( 1 ) );
			}
		}
			break;
		case 15: {
			if ( ArmActivity.my != null ) {
				ArmActivity.theActivity.ShowLeaderboard(f.readNextLine());
			} else {
				GameView.showBriefMsg(R.string.GPGSRequired);
			}			
		}
			break;
		case 16: {
			if ( ArmActivity.my != null ) {
				ArmActivity.theActivity.UnlockAchievement(f.readNextLine());
			}
		}
			break;
		case 17: {
			if ( ArmActivity.my != null ) {
				ArmActivity.theActivity.ShowAchievements();
			} else {
				GameView.showBriefMsg(R.string.GPGSRequired);
			}
		}
			break;
		case 20:
			if (f.getLongArg(1) > 0) {
				// Arms the auto-link: for example, argument 1 of 30 sets the deadline 30
				// server-time units ahead, and argument 2 is the command run when it passes.
				tTTL = NationInfo.getServerTime() + f.getLongArg(1);
				idCmdAutoLink = f.getIntArg(2);
			}
			break;
		case 30:
			ArmActivity.theActivity.enableAdvertise(f.readNextLine(), f.getLongArg(1) > 0);
			break;
		case 31:
		case 41:
			// Argument 1 equal to 1 defers the interstitial to the next navigation; any other
			// value shows it now.
			if ( f.getLongArg( 1 ) == 1 ) {
				bAdsOnClose = true;
			} else {
				((MainActivity)App.getContext()).ShowInterstitial();		
			}
			break;
		case 32:
			App.LoadQuestion( 1303, new MSEventHandler() {
	            @Override
	            public void onResult(int result) {
	            	if ( result == 0 ) {
            			((MainActivity)ArmActivity.theActivity).Share();
	            	}
	            }			
			} );
			
			break;
		case 33:
			// The header photo is replaced, and the new face is added to the dialog only while the
			// home screen is shown.
			NationInfo.urlPhoto = f.readNextLine();
			if ( my != null ) {
				if ( myFace != null ) {
					myFace.close();
				}
				myFace = my.createFace(NationInfo.urlPhoto);
				if (myFace != null && dlg.hasChild(myTown))
					dlg.addChild(myFace);
			}
			break;
		case 40:
			((MainActivity) App.getContext()).prepareNextInterstitialAds();
			break;
		case 42:
			((MainActivity) App.getContext()).ShowBanner(f.getLongArg(1) != 0, new SimpleCallBack() {

				@Override
				public void onResult(boolean bOk) {
					if (bOk) {
						setWindow(false);
					}
				}
			});
			break;
		case 101:
			// The picked picture is scaled to 64 by 64 and placed in the guild image control of
			// the current page; its nSelect is incremented.
			GameView.openGallery(new MSUriReciever() {

				@Override
				public void onReceive(Uri uri) {
					try {
						CtrlStatic s = (CtrlStatic) ((CtrlRichTextBox) window.getChildByID(BN_PAGE))
								.getChildByID(NationInfo.idGuild + 133554432);
						s.imgStatic = Image.createImage(uri, 64, 64);
						s.nSelect++;
						s.invalidate();
					} catch (Exception e) {
					}
				}
			});
			break;
		case 102:
			// Only for a player with a guild: the shown guild image is cached and sent to the
			// server as Base64.
			if (NationInfo.idGuild > 0) {
				CtrlRichTextBox rtb1 = (CtrlRichTextBox) window.getChildByID(BN_PAGE);
				CtrlStatic s = (CtrlStatic) rtb1.getChildByID(133554432
						+ NationInfo.idGuild);
				if (s != null && s.imgStatic != null) {
					imgGuild.storeImage(NationInfo.idGuild, s.imgStatic);

					StringBuffer urlRequest = new StringBuffer();
					urlRequest.append("reqgi.asp?");
					urlRequest.append("up=1&");
					urlRequest.append("id=" + NationInfo.idGuild + "&");
					urlRequest.append("img=" + s.imgStatic.getBase64(50));
					linkPage(urlRequest.toString());
				}
			}
			break;
		case 103:
			callState(BN_PLAY);
			break;
		case 104:
			mvMenu.doAction(CtrlWMMenu.MENU_SET, f.getIntArg(1));
			break;
		case 105:
		 	// Argument 1 equal to 0 suppresses the notification bar until the next linkPage, which
		 	// clears the flag.
		 	CtrlNotification.bSuppressed = (f.getIntArg(1) == 0);
		 	myNotification.invalidate();
		 	break;
		case 106:
			bForceFullDraw = true;
			break;
		case 200:
			// Sets or clears the help bit given by argument 1, then saves the configuration.
			MS4.fHelp = MathExt.setBit(MS4.fHelp, f.getIntArg(1),
					(f.getIntArg(2) == 1));
			App.SaveConfiguration();
			break;
		case 201:
			callState(BN_HELPLIST);
			break;
		case 695:
			ArmActivity.theActivity.logoutGooglePlus(new SimpleCallBack() {
				
				@Override
				public void onResult(boolean bOk) {
					ArmActivity.my = null;
					CtrlStatic.imgs.clear();
					resetState(BN_DISCONNECT);
				}
			});
			break;
		case 777:
			GameView.goDownload(MainActivity.PID);
			break;
		case 778:
			GameView.goSearch();
			break;
		case 888:
			// Needs its own scene; argument 0 selects the store item, and the URL placeholders are
			// filled first.
			if (!f.readScene(m)) {
				throw new RuntimeException("Cmd 888 is obsoleted");
			}

			makeMoney(checkURL(f.readNextLine()), f.getIntArg(0));
			break;
		case 890:
		case 891: {
			f.readScene(m);
			break;
		}
		case 892:
			if ( ((MainActivity)App.getContext()).isVideoAvailable() ) {
				((MainActivity)App.getContext()).myVI.show(false);
			} else {
				alert(GameView.getString(R.string.warning_noVideo_message));
			}
			break;
		case 996:
			MainActivity.bAdsFree = f.getIntArg(1) == 1;
			break;
		case 997:
			App.callState(1024);
			dlg.invalidate();
			break;
		case 998:
			linkPage(null);
			break;
		case BN_PAGE_RETURN:
			linkUpperPage(1);
			break;
		default:
			// The scene's arguments give the target's list count to pop, its default selection and
			// the pan hint; the scene's text line is the URL.
			if (m >= 1000 && f.readScene(m)) {
				nNextPageDefaultSelect = f.getIntArg(1);
				fExtraPanInfo = f.getIntArg(2);
				linkParam(f.readNextLine(), f.getIntArg(0));
			}
			break;
		}
	}

	/**
	 * Fills the %key% placeholders from the page's input controls. If a required field is empty,
	 * it shows the text of src's next scene or a fixed message, then returns null so the link is
	 * dropped.
	 */
	String checkURL(String url) {
		String str = makeParam(
				(CtrlRichTextBox) window.getChildByID(BattleNet.BN_PAGE), url,
				true);
		if (str == null || str.length() == 0) {
			if (src.readNextScene()) {
				alert(src.readNextLine());
			} else {
				alert("링크가 끊어졌습니다.");
			}
			return null;
		}
		return str;
	}

	/**
	 * Full http or https URLs open externally. Other URLs have %LKEY% and %LINDEX% filled from the
	 * current selection, and LEADERBOARD: URLs open a leaderboard. A URL still holding an unfilled
	 * placeholder is not opened.
	 */
	void linkParam(String url, int n) {
		CtrlButton b;

		url = checkURL(url);
		if (url == null)
			return;

		if (url.startsWith("http://") || url.startsWith("https://")) {
			GameView.goURL(url);
		} else {
			if (url.contains("%LKEY%")) {
				CtrlRichTextBox rtb = (CtrlRichTextBox) window.getChildByID(BattleNet.BN_PAGE);
				if (rtb != null) {
					// The key comes from the button at child index nPageSelect + 1 of the text
					// box.
					b = (CtrlButton) rtb.getChildByIndex(nPageSelect + 1);
					if (b != null) {
						url = url.replaceAll("%LKEY%",
								Integer.toString(b.nDefaultKey));
					}
				}

				CtrlRTBList rtb1 = (CtrlRTBList) window
						.getChildByID(BattleNet.BN_PAGE + 1003);
				if (rtb1 != null) {
					url = url.replaceAll("%LKEY%",
							Integer.toString(rtb1.getImageIndex(nPageSelect)));
				}
			}

			if (url.contains("%LINDEX%")) {
				url = url.replaceAll("%LINDEX%",
						Integer.toString(nPageSelect));
			}
			
			if (url.contains("LEADERBOARD:")) {
				if (ArmActivity.my != null ) {
					int nPos = url.indexOf("LEADERBOARD:");
					String str = url.substring(nPos + "LEADERBOARD:".length());
					ArmActivity.theActivity.ShowLeaderboard(str.trim());
				} else {
					GameView.showBriefMsg(R.string.GPGSRequired);
				}
			} else if (!url.contains("%LKEY%") && !url.contains("%LINDEX%")) {
				// Popping n entries first makes the new page replace them in history; for example,
				// n = 1 replaces the current page.
				while (n-- > 0) {
					if (stkPage.size() > 0)
						stkPage.pop();
				}
				linkPage(url);
			}
		}
	}

	/**
	 * Each extra control is matched to %key% in the URL, and its text is hex-encoded before
	 * replacement. With bCheckEmpty, any referenced control that is empty makes the result null;
	 * otherwise an empty value becomes an empty encoded string.
	 */
	private String makeParam(CtrlRichTextBox r, String url, boolean bCheckEmpty) {
		String strValue;

		if (r != null && url != null) {
			for (int key = r.getFirstXControlID(); key != 0; key = r
					.getNextXControlID()) {
				strValue = r.getChildByID(CtrlRichTextBox.CTRL_ID + key)
						.toString();
				String match = "%" + key + "%";
				if (url.contains(match)) {
					if (strValue == null || strValue.length() == 0) {
						if (bCheckEmpty) {
							return null;
						}
						strValue = "";
					}
					strValue = MSNetwork.HexEncode(strValue);
					url = url.replaceAll(match, strValue);
				}
			}
		}
		return url;
	}

	/**
	 * Each extra control key packs three values: key / 1000000 is the control type, (key / 100) %
	 * 1000 a parameter and key % 100 the height in text lines. For example, 10012302 is a text
	 * edit with parameter 123 and two lines of height. The scene of the same number gives the
	 * default text and the type, tab-stop and option arguments; the following scene gives the
	 * hint.
	 */
	public void prepareAddtionalControl(CtrlRichTextBox rtb) {
		for (int key = rtb.getFirstXControlID(); key != 0; key = rtb
				.getNextXControlID()) {

			int nParam = (key / 100) % 1000;
			float w = 0, h = CtrlRichTextBox.LINE_HEIGHT * (key % 100);
			String strHint = null;
			String strDefault;
			int type, tabStop, option;

			CtrlBase ctrl = null;

			if (src.readScene(key)) {
				strDefault = src.readWholeSceneText();
				if (strDefault != null) {
					strDefault = strDefault.trim();
				}
				type = src.getIntArg(0);
				tabStop = src.getIntArg(1);
				option = src.getIntArg(2);

				if (src.readNextScene()) {
					strHint = src.readWholeSceneText().trim();
				}
			} else {
				strDefault = "";
				type = tabStop = option = 0;
			}

			int ctrlType = (key / 1000000);
			switch (ctrlType) {
			case 20:
				// The scene is read again so the build control starts at the scene's beginning.
				src.readScene(key);
				ctrl = new CtrlBuild(src, rtb.width, 280, type == 1);
				w = rtb.width;
				h = 280;
				break;
			case 9:
				ctrl = new CtrlStatic(null,
						makeString(key - 9000000));
				w = rtb.width;
				h = 50;
				break;
			case 10:
				ctrl = new CtrlEdit(strDefault, nParam);
				break;
			case 11:
				ctrl = new CtrlEdit(strDefault, nParam, InputType.TYPE_CLASS_NUMBER);
				break;
			case 12:
				ctrl = new CtrlEdit(strDefault, nParam);
				((CtrlEdit) ctrl).bNoEnter = false;
				break;
			case 13:
				ctrl = new CtrlEdit(strDefault, nParam, InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case 14:
				ctrl = new CtrlEdit(strDefault, nParam,
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			case 15:
				ctrl = new CtrlCheckButton(strDefault, type == 1) {
					public boolean onStateChanged(boolean bCheck) {
						// This recovers the same parameter as nParam from the child ID. A value above
						// 0 is the MS4.fConfirm bit that keeps the check state, so 0 means the
						// state is not stored.
						int n = ((id - CtrlRichTextBox.CTRL_ID) / 100) % 1000;
						if (n > 0) {
							MS4.fConfirm = MathExt.setBit(MS4.fConfirm, n,
									bCheck);
						}
						return super.onStateChanged(bCheck);
					};
				}.ensureCheck(tabStop == 1).setAlign(option);
				
				// A non-zero parameter loads the initial check state from the same MS4.fConfirm
				// bit the change handler writes.
				if (nParam > 0) {
					((CtrlCheckButton) ctrl).setChecked(MathExt.getBit(
							MS4.fConfirm, nParam));
				}
				break;
			case 100:
				// The guild id is key - 100000000. If the image is not cached, it is requested,
				// and the 1001 reply sets it on the control later.
				Image i = imgGuild.loadCachedImage(key - 100000000);
				ctrl = new CtrlStatic(i, null);
				if (((CtrlStatic) ctrl).imgStatic == null) {
					StringBuffer urlRequest = new StringBuffer();
					urlRequest.append("reqgi.asp?");
					urlRequest.append("id=" + (key - 100000000));
					linkPage(urlRequest.toString());
				}
				h = 0;
				break;
			case 200: {
				if (strDefault.isEmpty()) {
					// With no default text, the ruler picture for type is used; the control is
					// drawn as a circle sized by tabStop and option.
					ctrl = new CtrlStatic(NationInfo.getRulerImage(type), null);
				} else {
					ctrl = new CtrlStatic(strDefault);
					
				}
				((CtrlStatic) ctrl).bCircle = true;
				w = tabStop;
				h = option;
			}
				break;
			}

			if (ctrl != null) {
				if (CtrlEdit.class.isInstance(ctrl)) {
					((CtrlEdit) ctrl).strHint = strHint;
				}
				rtb.addChild(ctrl);
				ctrl.setID(CtrlRichTextBox.CTRL_ID + key);
				ctrl.setBounds(0, 0, w, h);
				ctrl.bTransparent = true;
			}
		}
	}

	/**
	 * Builds a version and build string for an info control; the argument is not read.
	 */
	String makeString(int nString) {
		String strInfo = "v " + GameView.getVersionName() + "\nBuild "
				+ GameView.getVersionCode() + ", M" + defkey.TargetMarket;
		if (def.nClientVersion == 0) {
			strInfo += "[Test 버전]";
		}
		
		if (def.nClientVersion == 2 ){
			strInfo += "[관리용 버전]";
		}

		return strInfo;
	}

	/**
	 * Clears the session and network error state, sets the game id and starts the connecting state
	 * at scene 0.
	 */
	public void EnterBattleNet(int nGameID) {
		NationInfo.RID = 0;
		NL.resetError();
		NL.resetTimeout();
		MSNetwork.nGameID = nGameID;
		App.switchState(196608);
		resetState(BN_CONNECTING);
		nScene = 0;
	}

	/**
	 * Scene 0 initializes the controls and network. Scene 10 waits each frame until connected,
	 * then sends the language, enters the room and requests the login page. Scene 11 waits for the
	 * reply, whose 1000 result moves to the home screen.
	 */
	void Connect() throws IOException {
		switch (nScene) {
		case 0:
			init();
			NL.initComm(false);
			stkPage.clear();
			NationInfo.RID = 0;
			if ( mvMenu != null ) {
				mvMenu.doAction(CtrlWMMenu.MENU_SET, 1000);
			}
			nScene = 10;
			return;
		case 10:
			Thread.yield();
			GameView.showWaitCursor(true);
			if (NL.isConnected()) {
				nScene = 11;
				GameView.showWaitDialog(false);
				NL.sendCmdString((byte) 10, Locale.getDefault().getLanguage());
				NL.EnterRoom(3, 0);
				dlg.ExpirePrevPage();
				App.release();
				linkPage(null);
				return;
			}
			return;
		case 11:
			return;
		default:
			doCommand(BN_CONNECTING, null);
			return;
		}
	}

	void updateBackground() {
		// Runs at most once a second. The town is also redrawn when its nSelect counter passes 30,
		// and the counter then resets.
		if (tNextPoll < System.currentTimeMillis()) {
			tNextPoll = System.currentTimeMillis() + 1000;
			if (myProtection != null) {
				myProtection.invalidate();
			}
			if (my != null) {
				my.invalidate();
			}
			if (myTown != null) {
				if ((myTown.nSelect++) >= 30) {
					myTown.nSelect = 0;
					myTown.invalidate();
				}
			}
		}
	}

	long tNextPoll = 0;
	long tNextReqInfoPoll = 0;

	/**
	 * The first call arms a 60 s timer. When it expires, the main page reloads and the timer is
	 * disarmed, so the next call arms it again.
	 */
	void updateInfoPoll() {
		if (!MS4.bScheduledJob) {
			return;
		}
		if (tNextReqInfoPoll == 0) {
			tNextReqInfoPoll = System.currentTimeMillis() + 60000;
		} else {
			if (tNextReqInfoPoll < System.currentTimeMillis()) {
				linkPage(NationInfo.getURL());
				tNextReqInfoPoll = 0;
			}
		}
	}

	/**
	 * Scene 0 rebuilds the home screen, adding the controls only if the town is not already shown,
	 * and falls into idle scene 1. Any other scene is a back request: at root menu 1000 it leaves
	 * online mode, otherwise the menu steps back.
	 */
	void NetMenu(Graphics g) throws IOException {
		switch (nScene) {
		case 0:
			// If no animated pan took the old window away, it is closed directly.
			if (!doWindowPan(true)) {
				window.close();
			}

			nLastStackSize = 0;
			fExtraPanInfo = 0;
			dlg.ClearGabage();

			if (!dlg.hasChild(myTown)) {
				dlg.removeChildren();

				dlg.addChild(myTown);
				dlg.addChild(myNotification);
				dlg.addChild(mvMenu);
				dlg.addChild(toMain);
				dlg.addChild(myFace);
				dlg.addChild(my);
				dlg.addChild(myBuilding);
				dlg.addChild(myMail);
				dlg.addChild(myTurn);
				for (int i = 0; i < 6; i++) {
					dlg.addChild(myStat[i]);
				}

				dlg.addChild(myBuffs);
			}

			dlg.setEnable(true);
			dlg.setVisible(true);

			updateMyButtons();
			registerNewsListener();

			// A guild image that is not cached is requested once when the home screen opens.
			if (NationInfo.idGuild > 0
					&& imgGuild.Search(NationInfo.idGuild) == -1) {
				linkPage("reqgi.asp?id=" + NationInfo.idGuild);
			}

			tNextReqInfoPoll = 0;

			dlg.ReadyNextPage();
			myTown.bAutoRefresh = true;
		case 1:
			nScene = 1;
			checkHelpProgress();
			updateBackground();
			updateInfoPoll();
			return;
		}

		switch (mvMenu.KEY_SCENE) {
		case 1000:
			doCommand(BN_CONNECTING, null);
			break;
		default:
			nScene = 1;
			mvMenu.doAction(CtrlWMMenu.MENU_RETURN, 0);
		}
	}

	CtrlImageShow cis = null;
	CtrlTextShow cts = null;

	/**
	 * Scene 0 builds the replay from tmpBuffer as an image view, a text view and three play
	 * controls with IDs BN_PLAY..BN_PLAY+4. Any other scene, such as 999 from the result button,
	 * removes all five controls and returns to the previous state.
	 */
	void GameReplay() {
		switch (nScene) {
		case 0:
			dlg.SetEnableChildren(false);
			png.releaseAllImage();

			cis = new CtrlImageShow();
			cis.setBounds(0, 0, dlg.width, dlg.width * 11f / 16f);
			cis.imgBackground = png
					.prepareImages(PNGList.MSR_Deco, 5);
			cis.imgCover = png.prepareImages(PNGList.MSR_Deco, 6);

			cts = new CtrlTextShow(tmpBuffer);
			cts.setBounds(0, cis.height - 1, dlg.width, dlg.height - cis.height
					- 63);
			cts.imgBackground = png.prepareImages(PNGList.MSR_COMMON, 26);
			cts.setImageHandler(cis);
			dlg.addChild(cts).setID(BN_PLAY);
			cts.addScrollPan();

			dlg.addChild(cis).setID(BN_PLAY + 1);

			addPlayControl();

			dlg.ReadyNextPage();

			cts.setSpeed(false);

			nScene = 1;
			break;

		case 1:
			break;

		default:
			for (int i = 0; i < 5; i++) {
				CtrlBase b = dlg.getChildByID(BN_PLAY + i);
				dlg.ExpireCtrl(b);
			}
			cts = null;
			cis = null;
			dlg.SetEnableChildren(true);

			returnState();
			break;
		}
	}

	void addPlayControl() {
		CtrlBase cb = new CtrlStatic(null, null).setProperty(
				0, 0, defkey.FONT_SIZE);
		dlg.addChild(cb).setBounds(0, 0, dlg.width, 64)
				.align(0, dlg.height, 36)
				.setID(BN_PLAY + 2);

		cb = new CtrlButton(GameView.mContext.getResources().getDrawable(
				android.R.drawable.ic_media_next), "결과", false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public boolean onClick(CtrlBase self) {
						nScene = 999;
						return true;
					}
				});

		dlg.addChild(cb)
				.setBounds(0, 0, dlg.width / 2.0f - 1,
						64).setProperty(true, false)
				.setID(BN_PLAY + 3)
				.align(dlg.width, dlg.height, 40);

		cb = new CtrlButton(GameView.mContext.getResources().getDrawable(
				android.R.drawable.ic_media_ff), "빠르게", false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public boolean onClick(CtrlBase self) {
						// nSelect toggles between 0 and 1, switching the label and both playback
						// speeds.
						self.nSelect = 1 - self.nSelect;
						self.setText(self.nSelect == 0 ? "빠르게" : "느리게");
						cts.setSpeed(self.nSelect == 1);

						cis.setSpeed(self.nSelect == 1);
						return true;
					}
				});

		dlg.addChild(cb)
				.setBounds(0, 0, dlg.width / 2.0f - 1,
						64).setProperty(true, false)
				.setID(BN_PLAY + 4).align(0, dlg.height, 36);
	}

	/**
	 * Lists help pages from their local scripts at i * 10. Choosing one opens "//" plus that
	 * number, and scene 999 returns.
	 */
	void HelpList() {
		switch (nScene) {
		case 0:
			window.rebuild(7);
			window.setBounds(0, my.height, dlg.width, mvMenu.y - my.height);
			ctrlHL = new CtrlList(64, 3) {
				@Override
				public boolean OnSelChange(int nSel) {
					if (super.OnSelChange(nSel)) {
						BattleNet.this.nScene = 2;
						return true;
					}
					return false;
				}
			};
			// only help pages already seen are listed
			for (int i = 0; i < 32; i++) {
				if (MathExt.getBit(MS4.fHelp, i) && src.read(3, i * 10)
						&& src.readScene(1)) {
					ctrlHL.addLine(i, src.readNextLine());
				}
			}
			window.fillParent(ctrlHL);
			window.addChild(ctrlHL);
			window.addCloseButton();
			dlg.addChild(window);
			nScene = 1;
			break;
		case 1:
			break;
		case 2:
			linkPage("//" + ctrlHL.getImageIndex(ctrlHL.nSelect) * 10);
			ctrlHL = null;
			break;
		case 999:
			returnState();
			ctrlHL = null;
			break;
		}
	}

	/**
	 * Opens the first help page among 0..11 whose seen bit is clear and whose condition holds. It
	 * runs every idle frame of the home screen, and linkPage refuses while a reply is pending.
	 */
	boolean checkHelpProgress() {
		for (int i = 0; i <= 11; i++) {
			if (!MathExt.getBit(MS4.fHelp, i)) {
				if (isAcceptableHelp(i)) {
					return linkPage("//" + (i * 10));
				}
			}
		}
		return false;
	}

	/**
	 * Cases 1..4 depend on the open submenu key. Cases 6 and 8 accept fLastWarWin values ending in
	 * 1 within the 0..20 and 30..50 groups; cases 7 and 9 accept the same groups ending in 0.
	 */
	boolean isAcceptableHelp(int progress) {
		switch (progress) {
		case 0:
			return true;
		case 1:
			if (mvMenu.KEY_SCENE == 1010) {
				return true;
			}
			break;
		case 2:
			if (mvMenu.KEY_SCENE == 1020) {
				return true;
			}
			break;
		case 3:
			if (mvMenu.KEY_SCENE == 1030) {
				return true;
			}
			break;
		case 4:
			if (mvMenu.KEY_SCENE == 1040) {
				return true;
			}
			break;
		case 5:
			if (NationInfo.bWar && myBuffs.getChildByID(0) != null) {
				return true;
			}
			break;
		case 6:
			if (NationInfo.fLastWarWin == 1 || NationInfo.fLastWarWin == 1 + 10
					|| NationInfo.fLastWarWin == 1 + 20) {
				return true;
			}
			break;
		case 7:
			if (NationInfo.fLastWarWin == 0 || NationInfo.fLastWarWin == 0 + 10
					|| NationInfo.fLastWarWin == 0 + 20) {
				return true;
			}
			break;
		case 8:
			if (NationInfo.fLastWarWin == 1 + 30
					|| NationInfo.fLastWarWin == 1 + 40
					|| NationInfo.fLastWarWin == 1 + 50) {
				return true;
			}
			break;

		case 9:
			if (NationInfo.fLastWarWin == 0 + 30
					|| NationInfo.fLastWarWin == 0 + 40
					|| NationInfo.fLastWarWin == 0 + 50) {
				return true;
			}
			break;
		case 10:
			if (NationInfo.nGen > 3) {
				return true;
			}
			break;
		case 11:
			return myBuffs.isValidEffect(1);
		case 12:
			return myBuffs.isValidEffect(58);
		case 13:
			return myBuffs.isValidEffect(49);
		default:
			break;
		}
		return false;
	}

	void registerNewsListener() {		
		// Registered again each time the home screen is built, so news always reaches the current
		// notification bar.
		NL.registerAckTalkAllHandler(new MSNetwork.AckTalkAllHandler() {

			@Override
			public void on(int idTalk, String msg) {
				msg = msg.trim();
				// "@RELOAD<page>@<news>" reloads the page currently shown
				if (msg.startsWith("@RELOAD")) {
					int nPageNo, nStart;
					// For "@RELOAD1003@text", the page number is 1003. The page reloads only if it
					// is shown and no reply is pending, and "text" is then added as news if it is
					// not empty.
					nStart = 7;
					int i = msg.indexOf('@', nStart);
					nPageNo = Integer
							.parseInt(msg.substring(nStart, i));
					if (nPageKey == nPageNo && !NL.bWait4Data) {
						doCommand(-2, null);
					}
					msg = msg.substring(i + 1).trim();
					if (msg.isEmpty())
						return;
				}
				myNotification.addNews(msg);
			}
		});
	}

}
