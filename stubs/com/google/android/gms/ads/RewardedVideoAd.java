/*
 * Stand-in for a rewarded video ad (com.google.android.gms.ads): see FullScreenAd. The app's code
 * takes no reward callback, so the stand-in only shows the page.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class RewardedVideoAd extends FullScreenAd {
	/** adUnitId names the ad unit to load from; the stand-in has none to ask. */
	public RewardedVideoAd(Activity activity, String adUnitId) {
		super(activity);
	}

	/** bImmersive: the video also hides the system bars (the stand-in's page is full screen anyway). */
	public void show(boolean bImmersive) {
		showPage("VIDEO AD");
	}
}
