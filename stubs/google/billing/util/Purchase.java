/*
 * Stand-in for an in-app purchase record (google.billing.util). No store exists here, so no
 * purchase is ever made outside the tests: see IabHelper.
 */
package google.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** One purchase of a product: the product id, the payload the buyer sent, and the order as JSON. */
public class Purchase {
	String mSku;
	String mDeveloperPayload;
	String mOriginalJson;

	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		JSONObject o = new JSONObject();
		try {
			o.put("productId", sku);
			o.put("developerPayload", developerPayload);
			o.put("purchaseToken", UUID.randomUUID().toString());
			o.put("purchaseTime", System.currentTimeMillis());
		} catch (JSONException e) { }
		mOriginalJson = o.toString();
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	/** No store signs anything here. */
	public String getSignature() { return ""; }
}
