/*
 * Stand-in for a Google sign-in account (com.google.android.gms.auth.api.signin). No account
 * service exists here: GoogleSignInClient hands out the local test account of this machine.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
	final String mId;
	final String mDisplayName;
	final Uri mPhotoUrl;

	GoogleSignInAccount(String id, String displayName, Uri photoUrl) {
		mId = id;
		mDisplayName = displayName;
		mPhotoUrl = photoUrl;
	}

	public String getId() { return mId; }
	public String getDisplayName() { return mDisplayName; }
	/** Null when the account has no photo. */
	public Uri getPhotoUrl() { return mPhotoUrl; }
}
