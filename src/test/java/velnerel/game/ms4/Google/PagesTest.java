/*
 * Checks server pages against the local game server: each test first calls login(), which sets
 * game and net, then taps controls and waits with settle() so the next URL, page stack and
 * controls can be checked. rtb() finds the page's rich text box, item(n) taps its nth menu button,
 * and bottom(n, count) taps the centre of the nth of count equal slots of the window's menu line.
 * Much of what is checked is static (NationInfo, MS4 flags, BattleNet.NL), so every test reads it
 * only after its own login; tearDown stops the server and the activity.
 */
package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.MSNetwork;

/** Server pages: the main menu, page menus and links, forms, lists, back, notifications, nation updates. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	Game game;
	BattleNet net;

	@After
	public void tearDown() {
		if (game != null) game.close();
	}

	void login() throws Exception {
		game = new Game(true);
		net = game.guestLogin().net();
		// Done after guestLogin, as the config read on the app's first frame would otherwise
		// replace fHelp.
		MS4.fHelp |= 0xFFF;	// the help pages are seen, so opening a submenu shows none
	}

	/**
	 * Every tap settles, so the next lookup sees the page or menu the reply left.
	 */
	void tap(CtrlBase c) {
		game.play.tap(c);
		game.settle();
	}

	/** Opens submenu header and its item from the main menu. */
	void open(int header, int item) {
		// The header must settle first, since the item is looked up in the menu as the header left
		// it.
		tap(net.mvMenu.getChildByID(header));
		tap(net.mvMenu.getChildByID(item));
	}

	CtrlRichTextBox rtb() {
		// The box is the window child with ID BN_PAGE; when a page is replaced this is a new
		// object, which tests compare with assertSame.
		return (CtrlRichTextBox) net.window.getChildByID(BattleNet.BN_PAGE);
	}

	/** Taps menu item n of the page text. */
	void item(int n) {
		tap(rtb().getChildByID(CtrlRichTextBox.BTN_ID + n));
	}

	/** Taps item n of the page's bottom menu of count items. */
	void bottom(int n, int count) {
		// Slot n is hit at (n + .5) / count of the width, e.g. n 2 of 3 at five sixths; any
		// CtrlMenu in the window gets the tap.
		for (CtrlBase c = net.window.child; c != null; c = c.getNext())
			if (c instanceof CtrlMenu)
				game.play.tap(c.getScreenX(c.x + c.width * (n + .5f) / count), c.getScreenY(c.y + c.height / 2));
		game.settle();
	}

	@Test
	public void mainMenuOpensSubmenusAndPages() throws Exception {
		login();
		// Keys come in first/last pairs; each key in each range must have menu text, 1107
		// excepted, e.g. 1010 to 1016 checks seven keys.
		int[] keys = { 1010, 1016, 1020, 1026, 1030, 1036, 1040, 1046, 1050, 1057, 1060, 1066, 1070, 1074, 1080, 1083, 1090, 1093, 1100, 1106, 1108, 1110, 1200, 1203 };
		for (int i = 0; i < keys.length; i += 2)
			for (int k = keys[i]; k <= keys[i + 1]; k++)
				assertFalse("menu " + k, k != 1107 && net.mvMenu.getText(k).isEmpty());
		tap(net.mvMenu.getChildByID(1020));
		assertEquals(1020, net.mvMenu.KEY_SCENE);
		// Opening submenu 1020 scrolls the town view to 80 exactly.
		assertEquals(80, CtrlTown.xScroll, 0);
		CtrlWMButton give = (CtrlWMButton) net.mvMenu.getChildByID(1024);
		assertEquals(100, give.nSelect);	// loyalty 72 is low
		tap(give);
		assertEquals(GameView.getString(R.string.wm_low_loyalty), ShadowToast.getTextOfLatestToast());
		game.closePage();
		// Tapping the same key again while its page is open closes it back to the menu.
		tap(net.mvMenu.getChildByID(1022));
		assertEquals(BattleNet.BN_PAGE + 1022, net.nState);
		assertEquals("건설", net.window.strTitle);
		tap(net.mvMenu.getChildByID(1022));
		assertEquals(BattleNet.BN_NETMENU, net.nState);
		// Three pixels inside the menu's bottom-right corner is the way back to the root; frames
		// suffice as no reply is awaited.
		game.play.tap(net.mvMenu.x + net.mvMenu.width - 3, net.mvMenu.y + net.mvMenu.height - 3);
		game.play.frames(2);
		assertEquals(1000, net.mvMenu.KEY_SCENE);
	}

	@Test
	public void pageCommandsAndLinks() throws Exception {
		login();
		tap(net.myTurn);	// 8 plays the title music for good
		game.closePage();
		assertEquals(R.raw.bg_title, game.app.ridLast);
		open(1040, 1043);
		assertEquals("전황", net.window.strTitle);
		// The page music depends on CtrlTown.isDay(), so the test follows it rather than the
		// clock.
		assertEquals(CtrlTown.isDay() ? R.raw.bg_day : R.raw.bg_night, game.app.ridLast);
		// News comes a few frames after the page, so the test polls up to 200 frames.
		assertTrue(game.play.until(() -> !net.myNotification.news.isEmpty(), 200));	// 10: sent as talk to all
		assertEquals("하북군이 국경을 넘었습니다", net.myNotification.news.get(0).str);
		assertFalse(NationInfo.bServerUpdated);	// 12
		assertEquals(1050, net.mvMenu.KEY_SCENE);	// 104
		assertTrue(CtrlNotification.bSuppressed);	// 105
		assertTrue(rtb().bForceFullDraw);	// 106
		item(0);
		// Item 0 starts an outside activity whose data is the link.
		assertEquals("https://news.example/ms4/war", shadowOf(game.activity.get()).getNextStartedActivity().getDataString());
		item(2);	// pops this page
		assertEquals("WAR_News.asp?P=9", net.strNextURL);
		// The pop leaves two pages on the stack.
		assertEquals(2, net.stkPage.size());
		game.closePage();
		assertEquals(BattleNet.BN_NETMENU, net.nState);
		assertEquals(R.raw.bg_title, game.app.ridLast);	// 6's music comes back
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real font metrics
	public void formSendsFieldsHexEncoded() throws Exception {
		login();
		open(1100, 1101);
		assertEquals("내 정보", net.window.strTitle);
		item(0);	// the password is empty
		assertEquals("빈 칸을 모두 채우세요.", ShadowToast.getTextOfLatestToast());
		assertEquals("SET_Portal.asp?T=0", net.strNextURL);
		// Tapping field 14001601 adds an EditText to the activity, as the last child of its
		// content view.
		tap(rtb().getChildByID(CtrlRichTextBox.CTRL_ID + 14001601));
		ViewGroup content = game.activity.get().findViewById(android.R.id.content);
		EditText kbd = (EditText) content.getChildAt(content.getChildCount() - 1);
		kbd.setText("비밀");
		// Done hands the typed text to the field and hides the edit box.
		kbd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.GONE, kbd.getVisibility());
		CtrlEdit pw = (CtrlEdit) rtb().getChildByID(CtrlRichTextBox.CTRL_ID + 14001601);
		assertTrue(pw.nLineHeight <= pw.height);	// the typed line fits its one-line field
		// Checking box 15000501 sets bit 5 of MS4.fConfirm.
		tap(rtb().getChildByID(CtrlRichTextBox.CTRL_ID + 15000501));
		assertTrue((MS4.fConfirm & 1 << 5) != 0);
		item(0);
		// Each text field is hex-encoded on its own, while CK is sent as it stands.
		assertEquals("SET_Save.asp?NK=" + MSNetwork.HexEncode("벨네렐") + "&AG=" + MSNetwork.HexEncode("27") + "&EM="
				+ MSNetwork.HexEncode("ruler@example.com") + "&PW=" + MSNetwork.HexEncode("비밀") + "&MM="
				+ MSNetwork.HexEncode("안녕하세요; 벨네렐입니다.") + "&CK=31", net.strNextURL);
	}

	@Test
	public void buildControlSendsItsChange() throws Exception {
		login();
		open(1020, 1022);
		item(0);	// nothing changed yet
		assertEquals("지을 건물을 정하세요.", ShadowToast.getTextOfLatestToast());
		// Child 0 of build control 20000001 is the farm row; a tap 2 pixels inside its right edge
		// raises it.
		CtrlBase farm = rtb().getChildByID(CtrlRichTextBox.CTRL_ID + 20000001).getChildByID(0);
		game.play.tap(farm.getScreenX(farm.x + farm.width - 2), farm.getScreenY(farm.y + farm.height / 2));
		item(0);	// 40 of the land is waste, so the farms can grow from 120 to 160
		// The five values are joined by commas and encoded as one string.
		assertEquals("INT_BuildDo.asp?B=" + MSNetwork.HexEncode("160,150,40,50,3"), net.strNextURL);
	}

	@Test
	public void listRowsAskTheServerAndPagesAppend() throws Exception {
		login();
		tap(net.myMail);
		// A tap 50 by 20 pixels inside the mail list hits its first row.
		CtrlRTBList list = (CtrlRTBList) net.window.getChildByID(BattleNet.BN_PAGE + 1003);
		game.play.tap(list.getScreenX(list.x + 50), list.getScreenY(list.y + 20));
		game.settle();
		assertEquals("DIP_ReadMail.asp?ID=11", net.strNextURL);
		// The row's object now holds the mail text, it stays selected, and the list page stays
		// open.
		assertTrue(((String) list.getObject(0)).contains("편지 11"));
		assertEquals(0, list.nSelect);
		assertEquals(BattleNet.BN_PAGE + 1003, net.nState);
		tap(net.myTurn);
		CtrlRichTextBox page = rtb();
		int lines = page.nTotalLine;
		// Item 0 appends the next history page to the same box, adding four lines instead of
		// opening a page.
		item(0);
		assertEquals("INF_HistoryMore.asp?P=2", net.strNextURL);
		assertSame(page, rtb());
		assertEquals(lines + 4, page.nTotalLine);
	}

	/**
	 * Returns the window's child titled X, or null when there is none.
	 */
	CtrlBase closeButton() {
		for (CtrlBase c = net.window.child; c != null; c = c.getNext())
			if ("X".equals(c.strTitle)) return c;
		return null;
	}

	/**
	 * Checks the last request and how many pages the stack holds.
	 */
	void assertPage(String url, int depth) {
		assertEquals(url, net.strNextURL);
		assertEquals(depth, net.stkPage.size());
	}

	@Test
	public void backWalksTheHistory() throws Exception {
		login();
		open(1010, 1011);
		item(0);	// its link fills in the item's key and index
		// Menu, list and detail give a depth of three.
		assertPage("Gen_Detail.asp?ID=7&I=0", 3);
		game.closePage();	// no quit action: back one page
		assertPage("Gen_Info.asp", 2);
		bottom(2, 3);	// 0 runs the quit action, -3: home
		assertEquals(BattleNet.BN_NETMENU, net.nState);
		game.activity.get().onBackPressed();	// from submenu 1010 up to the root
		game.play.frames(2);
		assertEquals(1000, net.mvMenu.KEY_SCENE);
		open(1040, 1043);
		for (int i = 0; i < 3; i++)
			item(1);
		assertPage("WAR_News.asp?P=1", 5);
		bottom(2, 4);	// -5
		// From five pages deep this command leaves three, with the same URL on top.
		assertPage("WAR_News.asp?P=1", 3);
		item(1);
		item(1);
		bottom(3, 4);	// -6
		// This one drops back to the first page whatever the depth.
		assertPage("WAR_News.asp", 2);
		item(1);
		item(1);
		bottom(1, 4);	// -4
		assertPage("WAR_News.asp", 2);
		CtrlBase page = rtb();
		bottom(0, 4);	// -2
		assertPage("WAR_News.asp", 2);
		// The same URL at depth two, but a new box, so the page was reloaded.
		assertNotSame(page, rtb());
		item(1);
		game.play.longPress(closeButton());	// home, not back one page
		game.settle();
		assertEquals(BattleNet.BN_NETMENU, net.nState);
		tap(net.myTurn);
		game.activity.get().onBackPressed();	// the back key sends -3
		game.settle();
		assertEquals(BattleNet.BN_NETMENU, net.nState);
		// The back key left submenu 1050 open; a second press reaches the root without finishing,
		// and a third finishes.
		assertEquals(1050, net.mvMenu.KEY_SCENE);
		game.activity.get().onBackPressed();
		game.play.frames(2);
		assertFalse(game.activity.get().isFinishing());
		game.activity.get().onBackPressed();	// the root leaves
		assertTrue(game.activity.get().isFinishing());
	}

	boolean toast(String s) {
		// Polls up to 200 frames for the latest toast to read s.
		return game.play.until(() -> s.equals(ShadowToast.getTextOfLatestToast()), 200);
	}

	@Test
	public void notificationsShowAndDisconnect() throws Exception {
		login();
		game.server.pushNotification(BattleNet.NTF_SERVERMSG, 0, 0, "곧 점검합니다");
		assertTrue(toast("곧 점검합니다"));
		game.server.pushNotification(BattleNet.NTF_SERVERDOWN, 600, 1200, "");
		// The two times are sent in seconds and shown in minutes: 600 gives 10 and 1200 gives 20.
		assertTrue(toast(GameView.getString(R.string.bn_fmt_ServerDown, 10, 20)));
		game.server.talk(3, "하북이 항복했습니다");
		assertTrue(game.play.until(() -> net.myNotification.news.size() == 1, 200));
		assertEquals("하북이 항복했습니다", net.myNotification.news.get(0).str);
		game.server.pushNotification(BattleNet.NTF_SERVERMSG, 1, 1, "접속을 끊습니다");
		// This message also logs out: an alert shows its text, the login page returns and RID is
		// 0.
		assertTrue(game.play.until(() -> game.app.nGameState == 512, 200));
		assertEquals("접속을 끊습니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, NationInfo.RID);
		game.guestLogin();
		game.server.pushNotification(BattleNet.NTF_SERVERDOWN, 0, 300, "");
		// 300 seconds shows as a restart in 5 minutes, then the game returns to login.
		assertTrue(toast(GameView.getString(R.string.bn_fmt_ServerRestart, 5)));
		assertTrue(game.play.until(() -> game.app.nGameState == 512, 200));
	}

	@Test
	public void reloadAndTimedLinks() throws Exception {
		login();
		open(1050, 1054);
		assertEquals("연대기", net.window.strTitle);
		CtrlBase page = rtb();
		// A reload for another page key only adds news and keeps this page.
		game.server.talk(1, "@RELOAD1043@다른 쪽 소식");
		assertTrue(game.play.until(() -> net.myNotification.news.size() == 1, 200));
		assertSame(page, rtb());
		// A reload naming this page, 1054, replaces its box; its empty text adds no news, so the
		// count stays one.
		game.server.talk(1, "@RELOAD1054@");
		assertTrue(game.play.until(() -> rtb() != page, 200));
		game.settle();
		assertEquals(1, net.myNotification.news.size());
		assertTrue(game.play.until(() -> "턴 기록".equals(net.window.strTitle), 400));	// command 20's link, 1 s on
		game.activity.get().onBackPressed();
		game.settle();
		assertEquals(BattleNet.BN_NETMENU, net.nState);
		// Back at the menu the next info poll is due about 60 s ahead; moving it into the past
		// makes the next frame ask.
		assertTrue(net.tNextReqInfoPoll > System.currentTimeMillis() + 59000);
		net.tNextReqInfoPoll = System.currentTimeMillis() - 1;	// 60 s have passed
		game.play.frame();
		assertTrue(BattleNet.NL.bWait4Data);
		game.settle();
	}

	@Test
	public void nationUpdates() throws Exception {
		login();	// scene 4 type 5: flags 6 and the snapshot
		assertTrue(NationInfo.bProtected && NationInfo.bNewMail && !NationInfo.bWar);
		// Five fields checked by their sum: 12000 + 8000 + 350 - 120 + 400 = 20630.
		assertEquals(12000 + 8000 + 350 - 120 + 400, NationInfo.lGold + NationInfo.lRice + NationInfo.ldGold + NationInfo.ldRice + NationInfo.nLand);
		assertEquals(2, net.myMail.nSelect);
		assertEquals(5, NationInfo.nTotalMail);
		open(1050, 1051);
		// A type 2 update changes the population but leaves the flags as they were.
		assertEquals(30001, NationInfo.lPopulation);	// type 2 leaves the flags
		assertTrue(NationInfo.bProtected && !NationInfo.bWar);
		assertEquals("240", net.myTurn.strTitle);
		assertEquals(987654, NationInfo.lNationPower);	// 13
		assertEquals(7, NationInfo.nRank);
		assertEquals("MainMenu.asp?bOpen=0", NationInfo.getURL());
		// Server time is within 5 s of 2000000000, and protection ends 86400 s, one day, after it.
		assertEquals(2000000000L, NationInfo.getServerTime() / 1000, 5);	// 11
		assertEquals(2000086400L, NationEffects.lProtected);
		CtrlInfoButton harvest = (CtrlInfoButton) net.myBuffs.getChildByID(7), draft = (CtrlInfoButton) net.myBuffs.getChildByID(8);
		// The harvest buff shows a time starting 1:02:0 and is in effect; the draft buff counts
		// turns.
		assertTrue(harvest.strInfo.startsWith("1:02:0") && harvest.bOnEffect);
		assertEquals("5 턴", draft.strInfo);
	}
}
