/*
 * Runs an in-app purchase for a store proxy and also offers a helper that kills other apps'
 * background processes by name. runBillService lazily sets up an IabHelper and then calls bill,
 * which stamps the proxy with a random payload and queries the inventory. The inventory callback
 * either consumes an already owned item or launches the purchase flow, whose result returns
 * through onActivityResult to the purchase listener and then to the consume listener. The static
 * tmpProxy and resMsg are shared by all of these callbacks, so only one purchase can be tracked at
 * a time.
 */
package velnerel.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import google.billing.util.IabHelper;
import google.billing.util.IabResult;
import google.billing.util.Inventory;
import google.billing.util.Purchase;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BillingActivity extends FragmentActivity {
	/**
	 * Passed as the key to the IabHelper constructor when the first billing run creates the
	 * helper.
	 */
	public static String CID = "";
	public static String AID = "";
	public static String PID = "";
	public static boolean bInitChecked = false;
	
	/**
	 * Created lazily by runBillService and disposed in onDestroy; callbacks return early when it
	 * is null, so results arriving after destroy are ignored.
	 */
	IabHelper mHelper = null;
	static String resMsg;
	/**
	 * The single purchase in flight, shared by bill and every listener until releaseBillconn
	 * clears it.
	 */
	public static MSStoreProxy tmpProxy;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void showDialog(final String strMsg) {
		// Posted through runOnUiThread so the billing callbacks can call it from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(BillingActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getString(android.R.string.dialog_alert_title))
				.setMessage(strMsg)
				.setPositiveButton(getString(android.R.string.ok), null)
				.show();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		if (mHelper != null) mHelper.disposeWhenFinished();
		mHelper = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	// kills running processes unless excluded; a match in the include list always kills.
	public void killBackgroundProcess(String[] arrExclude, String[] arrInclude) {
		ActivityManager actyManager = ((ActivityManager)(this.getSystemService(Context.ACTIVITY_SERVICE)));
	    List<ActivityManager.RunningAppProcessInfo> lstRunning = actyManager.getRunningAppProcesses();
	    
	    if (lstRunning == null) return;

	    for (ActivityManager.RunningAppProcessInfo rai : lstRunning) {
	        // Matching is a case-insensitive substring test: with exclude "example", process
	        // "com.example.app:remote" is spared unless an include entry also matches it.
	        String strUpperProcess = rai.processName.toUpperCase(Locale.ENGLISH);
	    	boolean canKill = true;
	    	if (arrExclude != null) {
	    		for (String strExclude : arrExclude) {
					if (strUpperProcess.contains(strExclude.toUpperCase(Locale.ENGLISH))) { 
						canKill = false;
						break;
					}
				}
		    }
	    	if (arrInclude != null) {
	    		for (String strInclude : arrInclude) {
					if (strUpperProcess.contains(strInclude.toUpperCase(Locale.ENGLISH))) { 
						canKill = true;
						break;
					}
				}
	    	}
	        
	        if (canKill) {
	        	// A process may host several packages, and each one is asked to be killed.
	        	for (String strPkg : rai.pkgList) actyManager.killBackgroundProcesses(strPkg);
	        }
	    }
	}
	
	// in-apps
	protected boolean runBillService(final Object proxy) {
		if (mHelper != null) {
			// A busy helper makes the call return false instead of starting a second overlapping
			// operation.
			if(mHelper.mAsyncInProgress) return false;
			else return bill(proxy);
		}

		mHelper = new IabHelper(this, CID);
		// Setup finishes asynchronously, so the true returned below only means setup started; on
		// failure the message is shown and bill is never reached.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					resMsg = "Problem setting up in-app billing: " + result;
					showDialog(resMsg);
					return;
				}
				
				bill(proxy);
			}
		});
		
		return true;
	}
	
	// return true when the inventory query was started, false otherwise
	private boolean bill(Object proxy) {
		boolean isSucc = false;
		
		try {
			// A proxy of any other type throws here and is reported as false.
			tmpProxy = (MSStoreProxy) proxy;
			tmpProxy.bSuccess = false;
			// The random UUID is sent as the developer payload, and the purchase listener checks
			// that it comes back unchanged.
			tmpProxy.strItemName = UUID.randomUUID().toString();
			// This generic text is shown on failure unless the helper's debug log flag replaces it
			// with the detailed result.
			resMsg = "In-Apps billing failed.\r\nTry again later,please.";
	
			mHelper.queryInventoryAsync(mGotInventoryListener);
			isSucc = true;
		} catch (Exception e) {
			isSucc = false;
		}
		
		return isSucc;
	}
	
	// closes the pending store proxy with its current result.
	private void releaseBillconn() {
		if (tmpProxy != null) {
			tmpProxy.onClose(tmpProxy.bSuccess);
			tmpProxy = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Pass on the activity result to the helper for handling
			if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) return;
		} catch (Exception e) {
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
		new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (mHelper == null) return;
				
				if (result.isFailure()) {
					// Response -1005 closes the proxy with no dialog.
					if (result.getResponse() == -1005) {
						//	User Canceled.
						releaseBillconn();
						return;
					}
					
					if (mHelper.mDebugLog) resMsg = "Error purchasing: " + result;
					showDialog(resMsg);
					releaseBillconn();
					return;
				}

				if (tmpProxy != null) {
					// Only a purchase whose SKU and payload both match the pending proxy is
					// consumed; any other closes the proxy as failed.
					if (purchase.getSku().equals(tmpProxy.strPID) &&
						purchase.getDeveloperPayload().equals(tmpProxy.strItemName) ) {
						try {
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							releaseBillconn();
						}
					} else {
						releaseBillconn();
					}
				}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
		new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if (mHelper == null) return;
				
				if (result.isSuccess()) {
					if (tmpProxy != null) {
						tmpProxy.bSuccess = true;
						// The proxy receives the raw purchase JSON and signature before it is
						// closed with success.
						tmpProxy.onItemPurchaseComplete(purchase.getOriginalJson(), purchase.getSignature());
						tmpProxy.onClose(true);
					}
				} else {
					if (mHelper.mDebugLog) resMsg = "Error purchasing: " + result;
					showDialog(resMsg);
					releaseBillconn();
				}
			}
	};
	
	/**	Consumes an already owned item first, otherwise starts the purchase flow. */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
		new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// Clears the helper's in-progress flag so the consume or purchase call below can
				// start.
				if (mHelper != null) mHelper.flagEndAsync();

				if (result.isFailure()) {
					if (mHelper.mDebugLog) resMsg = "Error purchasing: " + result;
					showDialog(resMsg);
					releaseBillconn();
				} else {
					try {
						// An item that is already owned is consumed first, so it can be bought
						// again.
						if (inventory.hasPurchase(tmpProxy.strPID) ) {
							mHelper.consumeAsync(inventory.getPurchase(tmpProxy.strPID), mConsumeFinishedListener);
						} else {
							mHelper.launchPurchaseFlow(BillingActivity.this,
									tmpProxy.strPID, 10001, mPurchaseFinishedListener, tmpProxy.strItemName);
						}
					} catch (IabHelper.IabAsyncInProgressException e) {
						releaseBillconn();
					}
				}
		}
	};
}
