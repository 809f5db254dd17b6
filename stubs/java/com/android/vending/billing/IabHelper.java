// Stand-in for Google Play's in-app billing helper and the store behind it, which are not
// rebuilt. The store answers unpaid: it owns nothing and lists no price. Only a test's own call
// may add to sOwned or sPrices, or make the store fail through sSetupResponse or sQueryResponse;
// a purchase flow succeeds only on the result that the store's buy screen would give.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	public static final Map<String, String> sPrices = new HashMap<String, String>();
	public static int sSetupResponse = 0;
	public static int sQueryResponse = 0;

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

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private int mRequestCode = -1;
	private String mPurchasingSku;
	private String mPurchasingPayload;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Both arguments are ignored; the library's IabHelper keeps the key to verify purchase
	 * signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Answers at once on the caller's thread; the library's helper answers only after its
		// billing service connects.
		listener.onIabSetupFinished(new IabResult(sSetupResponse, "Setup"));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		if (sQueryResponse != 0)
			throw new IllegalStateException(new IabResult(sQueryResponse, "Inventory").toString());
		Inventory inv = new Inventory();
		inv.mPurchases.putAll(sOwned);
		if (querySkuDetails)
			for (String sku : moreSkus)
				if (sPrices.containsKey(sku))
					inv.mSkuDetails.put(sku, new SkuDetails(sPrices.get(sku)));
		return inv;
	}

	/** Answers on the main thread. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onQueryInventoryFinished(new IabResult(0, "Inventory"),
							queryInventory(querySkuDetails, moreSkus));
				} catch (IllegalStateException e) {
					listener.onQueryInventoryFinished(new IabResult(sQueryResponse, e.getMessage()), null);
				}
			}
		});
	}

	/** Opens the store's buy screen; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Nothing checks that setup finished or that another operation is pending, which the
		// library's helper enforces by throwing.
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingPayload = extraData;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("ITEM_ID", sku), requestCode);
	}

	/** Ends the waiting purchase flow; false for a request code that no flow waits on. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode)
			return false;
		mRequestCode = -1;
		// A cancelled flow gives response 1 here; the library's helper reports its own
		// user-cancelled code.
		int response = resultCode == Activity.RESULT_OK ? data.getIntExtra("RESPONSE_CODE", -1) : 1;
		if (response == 0) {
			Purchase purchase = new Purchase(mPurchasingSku, mPurchasingPayload);
			sOwned.put(mPurchasingSku, purchase);
			mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Purchase"), purchase);
		} else
			mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean owned = sOwned.remove(purchase.getSku()) != null;
				listener.onConsumeFinished(purchase, new IabResult(owned ? 0 : 8, "Consume"));
			}
		});
	}

	public void dispose() {
		mRequestCode = -1;
		mPurchaseListener = null;
		mMainHandler.removeCallbacksAndMessages(null);
	}
}
