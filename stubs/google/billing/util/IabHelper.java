/*
 * Stand-in for the in-app billing helper (google.billing.util, Play in-app billing v3). No store
 * exists here, and the stand-in answers unpaid: setup succeeds, the player owns nothing, and
 * every purchase flow ends with a failure result. Only tests set bPaidForTests (package access,
 * from a test in this package) to get a paid purchase. Results arrive later on the main looper,
 * as the store's do.
 */
package google.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** Tests only: purchase flows end paid. */
	static boolean bPaidForTests = false;

	public boolean mDebugLog = false;
	public boolean mAsyncInProgress = false;
	boolean mDisposed = false;
	final Inventory mInventory = new Inventory();
	final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	@SuppressWarnings("serial")
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public IabHelper(Context ctx, String base64PublicKey) { }

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		post(new Runnable() {
			public void run() {
				flagEndAsync();
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		post(new Runnable() {
			public void run() {
				flagEndAsync();
				if (bPaidForTests) {
					Purchase p = new Purchase(sku, extraData);
					mInventory.mPurchaseMap.put(sku, p);
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"No store on this device: " + sku + " was not paid."), null);
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		post(new Runnable() {
			public void run() {
				flagEndAsync();
				if (mInventory.mPurchaseMap.remove(purchase.getSku()) != null)
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
				else
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	/** The stand-in opens no purchase screen, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/** Results still pending after this are dropped. */
	public void disposeWhenFinished() {
		mDisposed = true;
	}

	void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't start " + operation + ": another operation is in progress.");
		mAsyncInProgress = true;
	}

	void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) r.run();
			}
		});
	}
}
