// Stand-in for Google Play's in-app billing helper, which no registry here serves.
package com.android.vending.billing;

/** An item the store owns for the user, with the payload that its purchase flow carried. */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * The sku and payload are taken as they are, where the library's Purchase parses them from the
	 * store's JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku;
	}
}
