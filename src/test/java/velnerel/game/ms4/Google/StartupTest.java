package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.GameView;
import velnerel.lib.IntroVelnerel;
import velnerel.lib.Play;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/** MainActivity starts the game: the intro, then the rate screen, then the login page. */
	@Test
	public void startReachesLoginPage() {
		Robolectric.buildActivity(MainActivity.class).setup();
		MS4 app = MainActivity.mGameView;
		assertNotNull(app);
		Play play = new Play(app);

		play.frame();
		assertTrue(app.dlg.getChildByID(257) instanceof IntroVelnerel);
		assertTrue(play.until(() -> app.nGameState == 409, 200));
		play.frame();
		assertNotNull(app.dlg.child);
		assertTrue(play.until(() -> app.nGameState == 512, 100));
		play.frames(2);

		String titles = "";
		for (CtrlBase c = app.dlg.child; c != null; c = c.getNext())
			if (c instanceof CtrlButton) titles += c.strTitle.trim() + "|";
		assertEquals(GameView.getString(R.string.GuestLogin) + "|" + GameView.getString(R.string.SignWithGP) + "|", titles);
	}
}
