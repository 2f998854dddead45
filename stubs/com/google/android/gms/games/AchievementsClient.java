/*
 * Stand-in for Google Play Games achievements (com.google.android.gms.games). No games service
 * exists here: the achievements a player unlocks are kept in the app's preferences on this device.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Set;
import java.util.TreeSet;

public class AchievementsClient {
	final SharedPreferences mPref;
	final String mKey;

	public AchievementsClient(Context context, GoogleSignInAccount account) {
		mPref = context.getSharedPreferences("games.standin", Context.MODE_PRIVATE);
		mKey = "achievements:" + account.getId();
	}

	public void unlock(String id) {
		Set<String> s = getUnlocked();
		s.add(id);
		mPref.edit().putStringSet(mKey, s).commit();
	}

	/** The ids of the unlocked achievements, sorted. */
	public Set<String> getUnlocked() {
		return new TreeSet<String>(mPref.getStringSet(mKey, new TreeSet<String>()));
	}
}
