package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	Game game;

	@After
	public void tearDown() {
		if (game != null) game.close();
	}

	/** Taps the menu keys in turn, as a player would. */
	static void menu(Game game, int... keys) {
		for (int key : keys) {
			game.play.tap(game.net().mvMenu.getChildByID(key));
			game.settle();
		}
	}

	/** Taps item n of the count items of the last menu line in w (a page or a question). */
	static void tapItem(Game game, CtrlBase w, int n, int count) {
		CtrlBase m = null;
		for (CtrlBase c = w.child; c != null; c = c.getNext())
			if (c instanceof CtrlMenu) m = c;
		game.play.tap(m.getScreenX(m.x + (n + .5f) * m.width / count), m.getScreenY(m.y + m.height / 2));
		game.settle();
	}

	static String page(Game game) {
		return game.app.dlg.hasChild(game.net().window) ? game.net().window.strTitle : null;
	}

	/**
	 * Login opens the steps whose conditions hold (0, 10: more than 3 generals, 11: effect 1);
	 * opening the generals menu opens step 1, whose 확인 closes it, and each step is kept as seen
	 * in the config file.
	 */
	@Test
	public void helpStepOpensWhenItsConditionHoldsAndStaysSeen() throws Exception {
		game = new Game(true).guestLogin();
		assertEquals(1 | 1 << 10 | 1 << 11, MS4.fHelp & 0xFFFF);
		menu(game, 1010);
		assertEquals("2. 장수", page(game));
		tapItem(game, game.net().window, 0, 1);
		assertNull(page(game));
		MS4.fHelp = 0;
		game.app.LoadConfiguration();
		assertEquals(1 | 1 << 1 | 1 << 10 | 1 << 11, MS4.fHelp & 0xFFFF);
	}

	/**
	 * Menu 1104 opens //info; its 도움말 (201) lists the seen steps and opens the chosen one, its
	 * 환경 설정 (997) the options, which save and return to the page.
	 */
	@Test
	public void infoPageListsSeenHelpAndOpensOptions() throws Exception {
		game = new Game(true).guestLogin();
		menu(game, 1100, 1104);
		assertEquals("게임 정보", page(game));
		tapItem(game, game.net().window, 0, 3);
		assertEquals(BattleNet.BN_HELPLIST, game.net().nState);
		CtrlList list = game.net().ctrlHL;
		assertEquals(3, list.line.size());
		assertEquals("11. 장수 관리", list.line.get(1).str);
		game.play.tap(list.getScreenX(list.x + list.width / 2), list.getScreenY(list.y + list.nCellHeight * 2.5f));
		game.settle();
		assertEquals("12. 효과", page(game));
		game.closePage();
		assertEquals("게임 정보", page(game));

		tapItem(game, game.net().window, 1, 3);
		assertEquals(1024, game.app.nGameState);
		game.play.tap(game.app.window.getChildByID(1030));
		game.play.tap(game.app.window.seekChildByID(0x7ffffff0));
		game.settle();
		assertEquals(196608, game.app.nGameState);
		assertEquals("게임 정보", page(game));
		MS4.bQuickLinkHelp = true;
		game.app.LoadConfiguration();
		assertFalse(MS4.bQuickLinkHelp);
	}

	/**
	 * The share question (1303): its text and menu, the chosen item reaches the handler, the state
	 * returns; a help dialog after it does not call that handler.
	 */
	@Test
	public void questionHandsTheChosenItemToItsHandler() throws Exception {
		game = new Game(true).guestLogin();
		menu(game, 1090, 1093);
		CtrlBase rtb = game.net().window.getChildByID(BattleNet.BN_PAGE);
		game.net().src.readScene(10);
		int n = 0;
		while (game.net().src.getIntArg(n) != 32) n++;
		CtrlBase share = rtb.getChildByID(CtrlRichTextBox.BTN_ID + n);
		String title = page(game);
		for (int answer = 1; answer >= 0; answer--) {
			game.play.tap(share);
			game.settle();
			assertEquals(8192, game.app.nGameState);
			assertEquals(1303, game.app.nQScene);
			assertTrue(game.app.txt.toString().contains("친구에게 이 게임을 알리시겠습니까?"));
			tapItem(game, game.app.qwindow, answer, 2);
			assertEquals(196608, game.app.nGameState);
			assertEquals(title, page(game));
			Intent sent = shadowOf(game.activity.get()).getNextStartedActivity();
			assertEquals(answer == 0, sent != null);
		}
		// a help dialog afterwards closes by itself without the question's handler
		game.app.LoadHelp(1302);
		assertTrue(game.play.until(() -> game.app.nGameState == 196608, 200));
		assertNull(shadowOf(game.activity.get()).getNextStartedActivity());
	}
}
