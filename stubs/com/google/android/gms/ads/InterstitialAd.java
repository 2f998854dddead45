/*
 * Stand-in for an interstitial ad (com.google.android.gms.ads): see FullScreenAd.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class InterstitialAd extends FullScreenAd {
	/** adUnitId names the ad unit to load from; the stand-in has none to ask. */
	public InterstitialAd(Activity activity, String adUnitId) {
		super(activity);
	}

	public void show() {
		showPage("AD");
	}
}
