package velnerel.game.ms4.Google;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import gameserver.GameServer;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.GameView;
import velnerel.lib.Play;

/** The app as the start runs it: MainActivity, the server stand-in on this machine, frames. */
class Game {
	final ActivityController<MainActivity> activity;
	final MS4 app;
	final Play play;
	GameServer server;

	Game(boolean bServer) throws IOException {
		if (bServer) server = GameServer.start(Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.server_port)));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		app = MainActivity.mGameView;
		play = new Play(app);
	}

	BattleNet net() {
		return app.net;
	}

	/** Frames until the login page is up. */
	Game toLogin() {
		if (!play.until(() -> app.nGameState == 512 && app.nScene == 1, 400))
			throw new AssertionError("no login page, state " + app.nGameState);
		return this;
	}

	CtrlButton button(String title) {
		for (CtrlBase c = app.dlg.child; c != null; c = c.getNext())
			if (c instanceof CtrlButton && c.strTitle != null && c.strTitle.trim().equals(title)) return (CtrlButton) c;
		return null;
	}

	/** Logs in as a guest and waits for the main screen, closing the help pages it opens first. */
	Game guestLogin() {
		toLogin();
		play.tap(button(GameView.getString(R.string.GuestLogin)));
		return toMain();
	}

	Game toMain() {
		if (!play.until(() -> NationInfo.RID != 0 && !BattleNet.NL.bWait4Data, 600))
			throw new AssertionError("no login, state " + net().nState);
		for (int i = 0; i < 14 && net().nState != BattleNet.BN_NETMENU; i++) {
			settle();
			if (net().nState >= BattleNet.BN_PAGE) closePage();
		}
		if (net().nState != BattleNet.BN_NETMENU)
			throw new AssertionError("no main screen, state " + net().nState);
		return this;
	}

	/** Taps the close button of the page window. */
	void closePage() {
		for (CtrlBase c = net().window.child; c != null; c = c.getNext())
			if (c instanceof CtrlButton && "X".equals(c.strTitle)) {
				play.tap(c);
				settle();
				return;
			}
		throw new AssertionError("no close button");
	}

	/** Frames until no reply is awaited. */
	void settle() {
		play.frame();
		play.until(() -> !BattleNet.NL.bWait4Data, 600);
		play.frames(3);
	}

	void close() {
		if (server != null) server.stop();
		activity.pause().stop().destroy();
	}
}
