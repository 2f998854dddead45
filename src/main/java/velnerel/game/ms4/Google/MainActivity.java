package velnerel.game.ms4.Google;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RewardedVideoAd;

import java.io.File;
import java.io.FileOutputStream;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;
import velnerel.lib.GcmHelper;
import velnerel.lib.MSUriReciever;
import velnerel.lib.SimpleCallBack;

/**
 * The launcher activity: holds the game view, carries out what the game asks of the UI (the
 * message codes of GameView's UI functions) and runs the ads.
 */
public class MainActivity extends ArmActivity {
	static final int REQ_GALLERY = 20001;
	static final int REQ_PICTURE = 20002;
	static final String KAKAOTALK = "com.kakao.talk";

	/** The game screen; null while none exists. */
	public static MS4 mGameView = null;
	/** The player who invited this one, sent at login. */
	public static String strFriendUUID = "";
	/** The player bought freedom from ads: no banner, no interstitial. */
	public static boolean bAdsFree = false;
	/** Height of the shown banner in game coordinates, 0 when none is shown. */
	static int nBannerHeight = 0;

	/** The rewarded video; null until initVideoAds. */
	public RewardedVideoAd myVI = null;
	InterstitialAd mInterstitial = null;
	AdView mBanner = null;
	FrameLayout mLayout;
	ProgressDialog mWaitDialog = null;
	MSUriReciever mUriReciever = null;

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(MainActivity.this, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				runBillService(msg.obj);
				break;
			case 2:
				showWaitDialog(msg.arg1 == 1, (CharSequence) msg.obj);
				break;
			case 3:
				startSafely(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(getString(R.string.app_name)))));
				break;
			case 4:
				startSafely(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + msg.obj)));
				break;
			case 100:
				startSafely(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj)));
				break;
			case 103:
				mGameView.requestFocus();
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(mGameView, InputMethodManager.SHOW_IMPLICIT, (ResultReceiver) msg.obj);
				break;
			case 104:
				mUriReciever = (MSUriReciever) msg.obj;
				startForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQ_GALLERY);
				break;
			case 105:
				mUriReciever = (MSUriReciever) msg.obj;
				startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_PICTURE);
				break;
			case 106:
				startSafely(new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj)));
				break;
			case 107:
				new AlertDialog.Builder(MainActivity.this)
				.setMessage((CharSequence) msg.obj)
				.setPositiveButton(getString(android.R.string.ok), null)
				.show();
				break;
			case 108: {
				Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, (String) msg.obj);
				if (GameView.isInstalledPackage(KAKAOTALK))
					startSafely(i.setPackage(KAKAOTALK));
				else
					startSafely(Intent.createChooser(i, null));
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PID = getPackageName();
		GcmHelper.register(this);

		mGameView = new MS4(this, handler);
		CtrlBase.mGameView = mGameView;
		// The game view takes the keys; Back is taken from it in dispatchKeyEvent.
		mGameView.setFocusable(true);
		mGameView.setFocusableInTouchMode(true);
		mLayout = new FrameLayout(this);
		mLayout.addView(mGameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mLayout);
		mGameView.requestFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mGameView != null) mGameView.OnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mGameView != null) mGameView.OnRestart();
	}

	@Override
	protected void onStop() {
		if (mGameView != null) mGameView.OnStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGameView != null) {
			mGameView.onResume();
			mGameView.OnResume();
		}
		GameView.bRunLock = false;
	}

	@Override
	protected void onPause() {
		GameView.bRunLock = true;
		if (mGameView != null) {
			mGameView.OnPause();
			mGameView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		showWaitDialog(false, null);
		if (mGameView != null && mGameView.getContext() == this) {
			mGameView.OnDestroy();
			mGameView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP)
				onBackPressed();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		if (mGameView == null || !mGameView.onBackPressed())
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQ_GALLERY && requestCode != REQ_PICTURE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		MSUriReciever rv = mUriReciever;
		mUriReciever = null;
		if (rv == null || resultCode != RESULT_OK || data == null)
			return;
		Uri uri = data.getData();
		// A camera that was given no file to write returns a small picture in the "data" extra.
		if (uri == null && data.getParcelableExtra("data") instanceof Bitmap) {
			File f = new File(getCacheDir(), "picture.png");
			try {
				FileOutputStream out = new FileOutputStream(f);
				((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				uri = Uri.fromFile(f);
			} catch (Exception e) { }
		}
		if (uri != null)
			rv.onReceive(uri);
	}

	void showWaitDialog(boolean bShow, CharSequence szMsg) {
		if (bShow) {
			if (mWaitDialog == null) {
				mWaitDialog = new ProgressDialog(this);
				mWaitDialog.setIndeterminate(true);
				mWaitDialog.setCancelable(false);
			}
			mWaitDialog.setMessage(szMsg);
			mWaitDialog.show();
		} else if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	}

	/** Starts an activity if one takes the intent (there may be no market, dialer or browser). */
	void startSafely(Intent i) {
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.w("MS4", e.toString());
		}
	}

	void startForResult(Intent i, int requestCode) {
		try {
			startActivityForResult(i, requestCode);
		} catch (ActivityNotFoundException e) {
			mUriReciever = null;
			Log.w("MS4", e.toString());
		}
	}

	/** Height of the shown banner in game coordinates, 0 when none is shown. */
	public static int getBannerHeight() {
		return nBannerHeight;
	}

	/** Shares an invitation to this game (KakaoTalk when it is installed). */
	public void Share() {
		GameView.kakaoLink(getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + PID);
	}

	public void initVideoAds() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (myVI != null) return;
				myVI = new RewardedVideoAd(MainActivity.this, strAdUnitID);
				// The next video is made ready as soon as one was watched.
				myVI.setOnClosed(new Runnable() {
					public void run() {
						myVI.load();
					}
				});
				myVI.load();
			}
		});
	}

	public boolean isVideoAvailable() {
		return myVI != null && myVI.isLoaded();
	}

	/** Shows an interstitial when one is ready, otherwise gets one ready for the next time. */
	public void ShowInterstitial() {
		if (bAdsFree || !bAdvertise)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (mInterstitial != null && mInterstitial.isLoaded())
					mInterstitial.show();
				else
					prepareNextInterstitialAds();
			}
		});
	}

	public void prepareNextInterstitialAds() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mInterstitial == null)
					mInterstitial = new InterstitialAd(MainActivity.this, strAdUnitID);
				if (!mInterstitial.isLoaded())
					mInterstitial.load();
			}
		});
	}

	/** Shows or hides the banner at the top of the screen; calls back true when its height changed. */
	public void ShowBanner(final boolean bShow, final SimpleCallBack cb) {
		runOnUiThread(new Runnable() {
			public void run() {
				boolean bVisible = bShow && !bAdsFree && bAdvertise;
				if (bVisible && mBanner == null) {
					mBanner = new AdView(MainActivity.this, strAdUnitID);
					mLayout.addView(mBanner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mBanner.getHeightInPixels(), Gravity.TOP));
				}
				if (mBanner != null)
					mBanner.setVisibility(bVisible ? View.VISIBLE : View.GONE);

				int h = bVisible ? (int) Math.ceil(mBanner.getHeightInPixels() * GameView.rY) : 0;
				boolean bChanged = (h != nBannerHeight);
				nBannerHeight = h;
				cb.onResult(bChanged);
			}
		});
	}
}
