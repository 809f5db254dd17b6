// Stand-in for Google Play's in-app billing helper, which no registry here serves.
package com.android.vending.billing;

/** The price string that the store lists for an item, such as "€0,99". */
public class SkuDetails {
	private final String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
