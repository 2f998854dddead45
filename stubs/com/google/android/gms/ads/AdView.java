/*
 * Stand-in for a banner ad (com.google.android.gms.ads). No ad network exists here: the banner is
 * a plain grey bar of the standard banner height (50 dp) with the word "AD".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public static final int HEIGHT_DP = 50;

	/** adUnitId names the ad unit to fill the banner from; the stand-in has none to ask. */
	public AdView(Context context, String adUnitId) {
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
		setTextColor(0xFFFFFFFF);
		setBackgroundColor(0xFF606060);
	}

	/** The banner's height in screen pixels. */
	public int getHeightInPixels() {
		return Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
	}
}
