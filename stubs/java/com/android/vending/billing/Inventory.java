// Stand-in for Google Play's in-app billing helper, which no registry here serves.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

/** The purchases the store owns and the details of the items asked for, as one query saw them. */
public class Inventory {
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
