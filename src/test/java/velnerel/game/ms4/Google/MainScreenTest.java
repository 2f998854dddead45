/*
 * Drives the main screen reached by a guest or Google login through the shared Game helper,
 * tapping controls as a player would and letting each reply arrive with settle() before checking
 * state. Each test builds its own Game with the local server, and tearDown closes it so the next
 * test starts from a fresh activity. The checks cover the people panel and the help flag it saves,
 * the mail, turn and nation-bar shortcuts, and both sign-out paths.
 */
package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.GameView;
import velnerel.lib.MathExt;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Game game;

	@After
	public void tearDown() {
		if (game != null) game.close();
	}

	/**
	 * The people panel opens full (bit 24 cleared and saved) with its loyalty warning; the warning's
	 * help button opens //1001 and its link scene 2000; the building hides and shows the panels.
	 */
	@Test
	public void statPanelShowsWarningsAndItsHelp() throws Exception {
		game = new Game(true).guestLogin();
		BattleNet net = game.net();
		CtrlStatButton people = net.myStat[0];
		assertTrue(people.bShrink);
		game.play.tap(people);
		game.settle();
		assertFalse(people.bShrink);
		// Setting every bit before reloading means the next assertion can only pass if bit 24 was
		// read back cleared from the saved file, not merely left clear in memory.
		MS4.fHelp = -1;
		game.app.LoadConfiguration();
		assertFalse(MathExt.getBit(MS4.fHelp, 24));
		// Child 1001 of the panel is the loyalty warning's help button, which must show once the
		// panel is full.
		CtrlBase help = people.getChildByID(1001);
		assertTrue(help.bVisible);

		game.play.tap(help);
		game.settle();
		assertEquals("민충 저하", net.window.strTitle);
		// Item 0 of the help page's two-item menu follows its link, so the next request goes to
		// the give page.
		HelpTest.tapItem(game, net.window, 0, 2);
		assertTrue(net.strNextURL.startsWith("INT_Give.asp"));
		game.closePage();

		// The building toggles MS4.bShowBackInfo, and the help button's visibility follows it, so
		// two taps restore both.
		game.play.tap(net.myBuilding);
		game.settle();
		assertFalse(MS4.bShowBackInfo);
		assertFalse(help.bVisible);
		game.play.tap(net.myBuilding);
		game.settle();
		assertTrue(MS4.bShowBackInfo && help.bVisible);
	}

	/** Mail and turn open their pages; the nation bar reloads home, shows the root menu and toggles the clock. */
	@Test
	public void mailTurnAndNationBar() throws Exception {
		game = new Game(true).guestLogin();
		BattleNet net = game.net();
		game.play.tap(net.myMail);
		game.settle();
		assertTrue(net.strNextURL.startsWith("DIP_Read.asp"));
		game.closePage();
		game.play.tap(net.myTurn);
		game.settle();
		assertTrue(net.strNextURL.startsWith("INF_History.asp"));
		game.closePage();

		// Entering submenu 1100 first lets the KEY_SCENE 1000 check prove that the bar brings back
		// the root menu.
		HelpTest.menu(game, 1100);
		// Read before the tap, so the check holds whichever clock mode the run started in.
		boolean clock = net.my.bForceClockMode;
		// Half the screen width at y 5 lands on the nation bar along the top edge.
		game.play.tap(GameView.ASW / 2, 5);
		game.settle();
		assertTrue(net.strNextURL.startsWith("MainMenu.asp"));
		assertEquals(1000, net.mvMenu.KEY_SCENE);
		assertEquals(!clock, net.my.bForceClockMode);
	}

	/** Menu 1103 and the account page's command 695 sign out and bring the login page back. */
	@Test
	public void logoutReturnsToLogin() throws Exception {
		game = new Game(true).toLogin();
		// Google sign-in sets ArmActivity.my, so its becoming null after sign-out is a real
		// change.
		game.play.tap(game.button(GameView.getString(R.string.SignWithGP)));
		game.toMain();
		HelpTest.menu(game, 1100, 1103);
		game.play.frames(3);
		assertNull(ArmActivity.my);
		// Sign-out also empties the shared CtrlStatic image cache and drops the connection.
		assertTrue(CtrlStatic.imgs.isEmpty());
		assertFalse(BattleNet.NL.isConnected());
		assertEquals(512, game.app.nGameState);
		assertNotNull(game.button(GameView.getString(R.string.GuestLogin)));

		// Logging in again on the same Game shows a login still works after a sign-out.
		game.guestLogin();
		// The account page's first rich-text button, BTN_ID plus 0, carries command 695.
		HelpTest.menu(game, 1110, 1108);
		CtrlBase rtb = game.net().window.getChildByID(BattleNet.BN_PAGE);
		game.play.tap(rtb.getChildByID(CtrlRichTextBox.BTN_ID));
		game.settle();
		assertEquals(512, game.app.nGameState);
		assertNotNull(game.button(GameView.getString(R.string.GuestLogin)));
	}
}
