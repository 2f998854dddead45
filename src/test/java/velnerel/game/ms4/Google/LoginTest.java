package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlWindow;
import velnerel.lib.GameView;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	Game game;

	@After
	public void tearDown() {
		if (game != null) game.close();
	}

	/** The guest button connects, logs in and shows the served nation on the main screen. */
	@Test
	public void guestLoginReachesMainScreen() throws Exception {
		game = new Game(true).guestLogin();
		assertEquals(BattleNet.BN_NETMENU, game.net().nState);
		assertEquals("손님", NationInfo.strName);
		assertEquals(245, NationInfo.nLeftTurn);
		assertTrue(game.app.dlg.hasChild(game.net().myTown));
		assertTrue(game.app.dlg.hasChild(game.net().mvMenu));
	}

	/** Google sign-in sends the account's id and name, which the server names the nation by. */
	@Test
	public void googleLoginSendsAccount() throws Exception {
		game = new Game(true).toLogin();
		CtrlButton google = game.button(GameView.getString(R.string.SignWithGP));
		game.play.tap(google);
		game.toMain();
		assertNotNull(velnerel.lib.ArmActivity.my);
		assertEquals(velnerel.lib.ArmActivity.my.getDisplayName(), NationInfo.strName);
	}

	/** With no server, the connection error question shows the error; its answer returns to login. */
	@Test
	public void connectionErrorAsksAndReturnsToLogin() throws Exception {
		game = new Game(false).toLogin();
		game.play.tap(game.button(GameView.getString(R.string.GuestLogin)));
		assertTrue(game.play.until(() -> game.app.nGameState == 8192, 600));
		game.play.frames(2);
		CtrlWindow q = game.app.qwindow;
		assertNotNull(q);
		assertEquals(1301, game.app.nQScene);
		assertTrue(game.app.txt.toString().contains("ConnectException"));
		CtrlBase menu = q.child.getNext();
		game.play.tap(menu.x + q.x + 20, menu.y + q.y + menu.height / 2);
		assertTrue(game.play.until(() -> game.app.nGameState == 512, 100));
		game.play.frames(3);
		assertNotNull(game.button(GameView.getString(R.string.GuestLogin)));
	}
}
