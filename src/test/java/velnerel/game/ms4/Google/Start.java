package velnerel.game.ms4.Google;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app with the server stand-in on this machine, following the script
 * in -Dscript (default start.txt): tap x y, back, key n, wait ms, shot name, ntf cmd param param2
 * text, talk id text. Each shot saves the composed screen in -Dshots (default target/shots).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		File shots = new File(System.getProperty("shots", "target/shots"));
		shots.mkdirs();
		Game game = new Game(true);
		try {
			for (String line : Files.readAllLines(new File(System.getProperty("script", "start.txt")).toPath())) {
				String[] a = line.trim().split("\\s+", 5);
				switch (a[0]) {
				case "tap":
					game.play.tap(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
					break;
				case "back":
					game.activity.get().onBackPressed();
					break;
				case "key":
					game.app.onKeyDown(Integer.parseInt(a[1]), new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(a[1])));
					break;
				case "wait":
					for (int t = Integer.parseInt(a[1]); t > 0; t -= 40) {
						game.play.frame();
						Thread.sleep(5);
					}
					break;
				case "shot":
					File f = new File(shots, a[1] + ".png");
					try (FileOutputStream out = new FileOutputStream(f)) {
						game.app.dlg.getScreen().bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					System.out.println("shot " + f + ": " + describe(game));
					break;
				case "ntf":
					game.server.pushNotification(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), a.length > 4 ? a[4] : "");
					break;
				case "talk":
					game.server.talk(Integer.parseInt(a[1]), line.trim().split("\\s+", 3)[2]);
					break;
				default:
					break;
				}
			}
		} finally {
			game.close();
		}
	}

	/** What the screen shows: the state and, on a page, its title. */
	static String describe(Game game) {
		MS4 app = game.app;
		BattleNet net = app.net;
		String s = "state " + app.nGameState;
		if (app.nGameState == 196608 && net != null) {
			s += ", net state " + net.nState;
			if (app.dlg.hasChild(net.window)) s += ", page \"" + net.window.strTitle + "\"";
			else if (net.nState == BattleNet.BN_NETMENU) s += ", main screen of " + NationInfo.strName + " (" + NationInfo.nLeftTurn + " turns)";
		}
		if (app.qwindow != null) s += ", question " + app.nQScene;
		return s;
	}
}
