/*
 * Stand-in for Google sign-in (com.google.android.gms.auth.api.signin). No account service exists
 * here: sign-in always succeeds with this machine's local test account. Its id is made on the
 * first sign-in and kept in the app's preferences, its display name is "Local Tester", and its
 * photo is the app's icon copied to a file of the app (a file: URL on this machine).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class GoogleSignInClient {
	static final String PREF = "signin.standin";
	final Context mContext;

	public GoogleSignInClient(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Signs in and returns the account. */
	public GoogleSignInAccount signIn() {
		SharedPreferences sp = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		String id = sp.getString("id", null);
		if (id == null) {
			// Google account ids are 21 digits.
			StringBuilder sb = new StringBuilder("1");
			Random r = new Random();
			while (sb.length() < 21)
				sb.append(r.nextInt(10));
			id = sb.toString();
			sp.edit().putString("id", id).commit();
		}
		return new GoogleSignInAccount(id, "Local Tester", photo());
	}

	/** Nothing stays signed in here, so there is nothing to end. */
	public void signOut() { }

	/** The account photo as a file of the app, written from the app's icon on first use; null if there is none. */
	Uri photo() {
		File f = new File(mContext.getFilesDir(), "signin_photo.png");
		if (!f.exists()) {
			try {
				InputStream in = mContext.getResources().openRawResource(mContext.getApplicationInfo().icon);
				OutputStream out = new FileOutputStream(f);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
				out.close();
				in.close();
			} catch (Exception e) {
				f.delete();
				return null;
			}
		}
		return Uri.fromFile(f);
	}
}
