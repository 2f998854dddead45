/*
 * Stand-in for the owned-products list (google.billing.util). No store exists here: it holds only
 * what IabHelper put in it, which is nothing unless a test made a purchase.
 */
package google.billing.util;

import java.util.HashMap;
import java.util.Map;

/** The products the player owns and has not consumed yet. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
