/*
 * Stand-in for Google Play Games leaderboards (com.google.android.gms.games). No games service
 * exists here: each leaderboard keeps the player's best score in the app's preferences on this
 * device.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class LeaderboardsClient {
	final SharedPreferences mPref;
	final String mKey;

	public LeaderboardsClient(Context context, GoogleSignInAccount account) {
		mPref = context.getSharedPreferences("games.standin", Context.MODE_PRIVATE);
		mKey = "leaderboard:" + account.getId() + ":";
	}

	/** Keeps the score when it beats the player's best on that leaderboard. */
	public void submitScore(String leaderboardId, long score) {
		if (score > getScore(leaderboardId))
			mPref.edit().putLong(mKey + leaderboardId, score).commit();
	}

	/** The player's best score on the leaderboard, Long.MIN_VALUE when none was submitted. */
	public long getScore(String leaderboardId) {
		return mPref.getLong(mKey + leaderboardId, Long.MIN_VALUE);
	}
}
