package velnerel.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

/**
 * The game's activity base: Google sign-in, game services (achievements, leaderboards) and the
 * advertising switch, over in-app billing. The game thread calls these; dialogs go to the UI thread.
 */
public class ArmActivity extends BillingActivity {
	public static ArmActivity theActivity = null;
	/** The signed-in Google account, null for a guest. */
	public static GoogleSignInAccount my = null;
	/** How many achievements the signed-in player has unlocked. */
	public static int nAchievement_Unlocked = 0;

	/** Advertising is on until the server turns it off; ads load from the ad unit strAdUnitID. */
	protected static boolean bAdvertise = true;
	protected static String strAdUnitID = "";

	GoogleSignInClient mSignInClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theActivity = this;
		mSignInClient = new GoogleSignInClient(this);
	}

	/** Signs in with Google and calls back true, with my set, on success. */
	public void loginGooglePlus(SimpleCallBack cb) {
		my = mSignInClient.signIn();
		nAchievement_Unlocked = (my != null) ? new AchievementsClient(this, my).getUnlocked().size() : 0;
		cb.onResult(my != null);
	}

	public void logoutGooglePlus(SimpleCallBack cb) {
		mSignInClient.signOut();
		my = null;
		nAchievement_Unlocked = 0;
		cb.onResult(true);
	}

	public void UnlockAchievement(String id) {
		AchievementsClient achievements = new AchievementsClient(this, my);
		achievements.unlock(id);
		nAchievement_Unlocked = achievements.getUnlocked().size();
	}

	public void UpdateLeaderBoard(String id, long score) {
		new LeaderboardsClient(this, my).submitScore(id, score);
	}

	public void ShowAchievements() {
		StringBuilder sb = new StringBuilder();
		for (String id : new AchievementsClient(this, my).getUnlocked())
			sb.append(id).append('\n');
		showInfo("업적 (" + nAchievement_Unlocked + ")", sb.toString());
	}

	public void ShowLeaderboard(String id) {
		long score = new LeaderboardsClient(this, my).getScore(id);
		showInfo(id, my.getDisplayName() + ": " + (score == Long.MIN_VALUE ? "-" : Long.toString(score)));
	}

	/** Turns advertising on or off; a non-empty strUnitID names the ad unit that ads load from from now on. */
	public void enableAdvertise(String strUnitID, boolean bEnable) {
		if (strUnitID != null && strUnitID.length() > 0)
			strAdUnitID = strUnitID;
		bAdvertise = bEnable;
	}

	void showInfo(final String title, final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ArmActivity.this)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(getString(android.R.string.ok), null)
				.show();
			}
		});
	}

	/** Dialog 0 is the warning in resMsg (GameView shows it when a blocked macro program runs). */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(android.R.string.dialog_alert_title))
				.setMessage(resMsg)
				.setPositiveButton(getString(android.R.string.ok), null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	/** A dialog shown again keeps its first text unless it is set anew here. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 0)
			((AlertDialog) dialog).setMessage(resMsg);
	}
}
