/*
 * Stand-in base of the full-screen ads, interstitial and rewarded video
 * (com.google.android.gms.ads). No ad network exists here: load() makes an ad ready at once, and
 * showing it covers the screen with a plain dark page with a word on it until the page is tapped.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public abstract class FullScreenAd {
	final Activity mActivity;
	boolean bLoaded = false;
	Runnable mOnClosed = null;

	FullScreenAd(Activity activity) {
		mActivity = activity;
	}

	public void load() {
		bLoaded = true;
	}

	public boolean isLoaded() {
		return bLoaded;
	}

	/** Runs on the UI thread when a shown ad is closed. */
	public void setOnClosed(Runnable onClosed) {
		mOnClosed = onClosed;
	}

	/** Shows a loaded ad once; it must be loaded again before the next showing. */
	void showPage(final String word) {
		if (!bLoaded) return;
		bLoaded = false;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				final Dialog d = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				TextView tv = new TextView(mActivity);
				tv.setText(word);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(0xFFFFFFFF);
				tv.setBackgroundColor(0xFF303030);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.setContentView(tv);
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (mOnClosed != null) mOnClosed.run();
					}
				});
				d.show();
			}
		});
	}
}
