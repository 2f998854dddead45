/*
 * Drives the game from a guest login through the battle record menu into a replay, then checks the
 * replay as it runs: the text lines scroll in, the image control gets its images, a press pauses
 * the scroll, the speed button switches the speed of both controls, and the result button ends the
 * replay. The find helper locates menu entries and buttons by their shown title. The line helper
 * reaches the text control's line children by ID. tearDown closes whatever Game the test created.
 */
package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;

@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
	/**
	 * Set by the test and closed in tearDown, so the game is released even when an assertion
	 * fails.
	 */
	Game game;

	@After
	public void tearDown() {
		if (game != null) game.close();
	}

	/**
	 * Depth-first over the child and sibling links: a control's children are searched before its
	 * later siblings. Titles are trimmed before they are compared, and null comes back when no
	 * control in the subtree matches.
	 */
	static CtrlBase find(CtrlBase root, String title) {
		for (CtrlBase c = root.child; c != null; c = c.getNext()) {
			if (c.strTitle != null && c.strTitle.trim().equals(title)) return c;
			CtrlBase f = find(c, title);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Line n is the child whose ID is CTRLTEXTSHOW_ID_LINES + n. It is null once the replay's
	 * controls are removed.
	 */
	CtrlBase line(int n) {
		return game.app.dlg.getChildByID(CtrlTextShow.CTRLTEXTSHOW_ID_LINES + n);
	}

	/**
	 * Command 103 from the battle record page: the scene 20 text scrolls line by line (tags out,
	 * the text around them kept, colours carried), tags reveal their images, a press pauses, the
	 * speed button switches both controls, and the result button removes the replay and returns
	 * to the page.
	 */
	@Test
	public void replayScrollsShowsImagesAndReturns() throws Exception {
		game = new Game(true);
		game.guestLogin();
		BattleNet net = game.net();
		game.play.tap(find(net.mvMenu, "전쟁"));
		game.settle();
		game.play.tap(find(net.mvMenu, "전투 기록"));
		game.settle();
		game.play.tap(find(net.window, "전투 다시 보기"));
		// Two frames let the tap take effect, so nState can be checked right away.
		game.play.frames(2);
		assertEquals(BattleNet.BN_PLAY, net.nState);
		CtrlTextShow cts = net.cts;
		CtrlImageShow cis = net.cis;
		velnerel.lib.ImagePool png = net.png;

		// Play.until runs up to 400 frames, sleeping 5 ms after each one, so the network can
		// answer in real time.
		assertTrue(game.play.until(() -> cts.nLastLine >= 1, 400));
		assertEquals("&F12&벨네렐군이 하북성을 에워쌌다.&F15&", line(0).strTitle);
		assertSame(png.prepareImages(13, 15), cis.imgNext);
		assertEquals(4, cis.nMaxScene);

		// a press on the text holds it until the release
		assertTrue(game.play.until(() -> cts.nLastLine >= 2, 400));
		CtrlBase l0 = line(0);
		float x = l0.getScreenX(l0.x + 100), y = l0.getScreenY(l0.y + l0.height / 2);
		game.play.touch(MotionEvent.ACTION_DOWN, x, y);
		game.play.frame();
		float pos = cts.fScrollPos;
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			game.play.frame();
		}
		// Ten frames with real 30 ms sleeps must leave the scroll position exactly where it was,
		// with no tolerance at all.
		assertEquals(pos, cts.fScrollPos, 0);
		game.play.touch(MotionEvent.ACTION_UP, x, y);
		// After the release, the scroll must move on by more than one unit within 200 frames.
		assertTrue(game.play.until(() -> cts.fScrollPos > pos + 1, 200));

		CtrlBase speed = find(game.app.dlg, "빠르게");
		game.play.tap(speed);
		assertEquals("느리게", speed.strTitle);
		// The fast setting is four times GameView.rY in text velocity and 0.15 in image dV. The
		// slow setting tapped later is rY and 0.05.
		assertEquals(4 * GameView.rY, cts.fVelocity, 0.001f);
		assertEquals(0.15f, cis.dV, 0);

		assertTrue(game.play.until(() -> cts.nLastLine >= 3, 400));
		assertSame(png.prepareImages(15, 34), cis.imgNext);
		// Lines sit one LINE_HEIGHT apart, within 1.
		assertEquals(cts.LINE_HEIGHT, line(1).y - line(0).y, 1);
		assertEquals(cts.LINE_HEIGHT, line(2).y - line(1).y, 1);
		assertTrue(game.play.until(() -> cts.nLastLine >= 5, 400));
		assertSame(png.prepareImages(15, 5), cis.imgNext);
		assertEquals("성 안에 불길이 치솟는다.&F15&", line(3).strTitle);
		// Only the low 24 bits are compared, so the alpha channel does not matter.
		assertEquals(CtrlRichTextBox.registerdColor[13], line(3).rgbBase & 0xffffff);
		assertEquals(0xffffff, line(4).rgbBase & 0xffffff);
		assertEquals("하북군이 매복을 꾀했으나 들켰다.", line(4).strTitle);

		// disabled, then enabled again, the button's icon loses the grey
		speed.setEnable(false);
		game.play.frame();
		speed.setEnable(true);
		game.play.frame();
		// drSrc is a field declared in CtrlButton itself, so it has to be read through reflection
		// with setAccessible.
		Field icon = CtrlButton.class.getDeclaredField("drSrc");
		icon.setAccessible(true);
		assertNull(((Drawable) icon.get(speed)).getColorFilter());

		game.play.tap(speed);
		assertEquals("빠르게", speed.strTitle);
		assertEquals(GameView.rY, cts.fVelocity, 0.001f);
		assertEquals(0.05f, cis.dV, 0);

		game.play.tap(find(game.app.dlg, "결과"));
		game.settle();
		// BN_PLAY through BN_PLAY + 4 cover the five child IDs that the replay added.
		assertEquals(BattleNet.BN_PAGE + 1050, net.nState);
		for (int i = 0; i < 5; i++)
			assertNull(game.app.dlg.getChildByID(BattleNet.BN_PLAY + i));
		assertNull(line(0));
		assertTrue(game.app.dlg.hasChild(net.window));
		assertFalse(net.window.bDisabled);
	}
}
