/*
 * Starts MainActivity under Robolectric and drives its game view frame by frame with Play. One
 * test follows the start through its game states to the login page. The other destroys a first
 * activity, starts a second one, and checks that speech works through the new game.
 */
package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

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
		// setup takes the activity through create, start and resume, and the view is then read
		// from the static mGameView.
		Robolectric.buildActivity(MainActivity.class).setup();
		MS4 app = MainActivity.mGameView;
		assertNotNull(app);
		// The Play constructor creates the surface and sizes it, which the frames need before they
		// can draw.
		Play play = new Play(app);

		play.frame();
		assertTrue(app.dlg.getChildByID(257) instanceof IntroVelnerel);
		assertTrue(play.until(() -> app.nGameState == 409, 200));
		play.frame();
		assertNotNull(app.dlg.child);
		assertTrue(play.until(() -> app.nGameState == 512, 100));
		play.frames(2);

		// Only top-level buttons are collected, in sibling order, each trimmed and followed by
		// "|". Any extra button or a different order fails the test.
		String titles = "";
		for (CtrlBase c = app.dlg.child; c != null; c = c.getNext())
			if (c instanceof CtrlButton) titles += c.strTitle.trim() + "|";
		assertEquals(GameView.getString(R.string.GuestLogin) + "|" + GameView.getString(R.string.SignWithGP) + "|", titles);
	}

	/** A game started again after the last one was destroyed speaks through a live speech engine. */
	@Test
	public void restartedGameSpeaks() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		new Play(MainActivity.mGameView).frame();
		// The first activity is fully destroyed before the second one is built, so the speech that
		// follows has to go through the second game.
		first.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup();
		new Play(MainActivity.mGameView).frame();
		// Registering the default locale makes the shadow engine report that language as
		// available.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		GameView.doSpeech("안녕하세요", true);
		// The last engine created must still be live and must hold the text just spoken.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertFalse(tts.isShutdown());
		assertEquals("안녕하세요", tts.getLastSpokenText());
	}
}
