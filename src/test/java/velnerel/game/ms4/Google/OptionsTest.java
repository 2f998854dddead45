package velnerel.game.ms4.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velnerel.lib.CtrlBase;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	Game game;

	@After
	public void tearDown() {
		if (game != null) game.close();
		MainActivity.strFriendUUID = "";
	}

	/** Ends the app; it saves its config as it goes. */
	void stop() {
		game.close();
		game = null;
	}

	/** Starts the app: its first frame reads the config file. */
	void start() throws Exception {
		game = new Game(false);
		game.play.frame();
	}

	/** Writes a config file as a version of the app would have: ints, bools and strings in turn. */
	void writeConfig(Object... values) throws Exception {
		try (DataOutputStream out = new DataOutputStream(ctx.openFileOutput("MS3cfg", 0))) {
			for (Object v : values) {
				if (v instanceof Integer) out.writeInt((Integer) v);
				else if (v instanceof Boolean) out.writeBoolean((Boolean) v);
				else {
					out.writeInt(((String) v).length());
					out.writeBytes((String) v);
				}
			}
		}
	}

	String config() throws Exception {
		return new String(Files.readAllBytes(ctx.getFileStreamPath("MS3cfg").toPath()), StandardCharsets.ISO_8859_1);
	}

	void drag(CtrlBase bar, float from, float to) {
		float y = bar.getScreenY(bar.y + bar.height / 2);
		game.play.drag(bar.getScreenX(bar.x + bar.width * from), y, bar.getScreenX(bar.x + bar.width * to), y);
	}

	/**
	 * Menu 1106: the volume bars and every check change the settings, which are saved with the
	 * notification types and read back by the next start.
	 */
	@Test
	public void optionsChangeSaveAndComeBack() throws Exception {
		game = new Game(true).guestLogin();
		HelpTest.menu(game, 1100, 1106);
		assertEquals(BattleNet.BN_OPTION, game.net().nState);
		CtrlBase w = game.net().window;
		drag(w.getChildByID(1025), .1f, .99f);
		drag(w.getChildByID(1026), .9f, .01f);
		for (int id = 1027; id <= 1035; id++)
			game.play.tap(w.getChildByID(id));
		game.settle();
		assertEquals(100, game.app.volMusic);
		assertEquals(0, game.app.volFX);
		assertFalse(MS4.bShowBackInfo || MS4.bQuickLinkHelp || MS4.bAlarmTurn || MS4.bScheduledJob || MS4.bAlarmWar || MS4.bAlarmMail);
		assertTrue(MS4.bWindowAnimation && MS4.bBlockVideo);
		assertEquals(0, ctx.getSharedPreferences("MS4GCM", 0).getInt("fCheck", 255));
		game.closePage();
		assertEquals(BattleNet.BN_NETMENU, game.net().nState);

		stop();
		MS4.bWindowAnimation = MS4.bBlockVideo = false;
		start();
		assertEquals(100, game.app.volMusic);
		assertEquals(0, game.app.volFX);
		assertTrue(MS4.bWindowAnimation && MS4.bBlockVideo && !MS4.bAlarmWar);
	}

	/** Command 997 opens the options over a page: the menu beneath takes no tap, and the window still closes back to the page. */
	@Test
	public void optionsOverPageKeepTheGameLive() throws Exception {
		game = new Game(true).guestLogin();
		HelpTest.menu(game, 1100, 1104);
		HelpTest.tapItem(game, game.net().window, 1, 3);
		assertEquals(1024, game.app.nGameState);
		game.play.tap(game.net().mvMenu.getChildByID(1105));
		game.play.tap(game.app.window.seekChildByID(0x7ffffff0));
		game.settle();
		assertEquals(196608, game.app.nGameState);
		assertFalse(BattleNet.NL.bWait4Data);
		assertEquals("게임 정보", HelpTest.page(game));
	}

	/**
	 * A file from before the video flag keeps its values, with video not blocked; a file read with
	 * no friend gets the known one written back at once; a cut file gives the defaults.
	 */
	@Test
	public void configFileRules() throws Exception {
		writeConfig(30, 70, true, false, true, false, true, false, false, true, 7, "friend-7");
		MS4.bBlockVideo = true;
		start();
		assertEquals(30, game.app.volMusic);
		assertEquals(70, game.app.volFX);
		assertTrue(MS4.bWindowAnimation && !MS4.bAlarmWar && MS4.bAlarmMail && !MS4.bBlockVideo);
		assertEquals(7, MS4.fHelp);
		assertEquals("friend-7", MainActivity.strFriendUUID);

		stop();
		writeConfig(30, 70, true, false, true, false, true, false, false, true, 7, "", false);
		start();
		assertTrue(config().contains("friend-7"));

		stop();
		writeConfig(30, 70, true);
		start();
		assertEquals(50, game.app.volMusic);
		assertTrue(MS4.bAlarmWar && MS4.bShowBackInfo && !MS4.bWindowAnimation);
		assertEquals(0xFF000000, MS4.fHelp);
	}
}
