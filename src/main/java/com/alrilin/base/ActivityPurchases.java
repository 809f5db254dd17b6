/*
 * Adds in-app purchasing through IabHelper on top of ActivityBase. A subclass calls
 * initInAppBilling with item ids and a store name; unless the store is the special-cased one,
 * helper setup starts on the UI thread and, on success, queries inventory, whose listener fills
 * mInventory, mItemStoreAvailable and inventoryResult. requestStoreItemPurchase then either
 * consumes an owned consumable or launches the purchase flow. onActivityResult forwards the result
 * to the helper, which calls mPurchaseFinishedListener; consumables go through
 * mConsumeFinishedListener, and outcomes reach the subclass's purchaseResult. A null mIabHelper
 * makes purchase requests return 0.
 */
package com.alrilin.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ActivityPurchases extends ActivityBase {

	private static String TAG = "ShineInApps";
	/**
	 * Request code passed to launchPurchaseFlow; handleActivityResult uses it to recognise the
	 * returning result.
	 */
	static final int RC_REQUEST = 10001;
	/**
	 * Set from the RESPONSE_CODE extra in onActivityResult; on a failed purchase a value of 1
	 * turns the reported code into 2 instead of 0.
	 */
	protected static int msPurchaseResultHint = 0;

	public List<String> mPurchasableItemIds = new ArrayList<String>();
	public List<String> mAmazonOwnedItems = new ArrayList<String>();

	protected IabHelper mIabHelper = null;
	public String mWhichInAppStore = null;
	private Inventory mInventory = null;
	public boolean mItemStoreAvailable = false;
	public String inventoryResult = null;

	/**
	 * Inventory and availability are stored before the failure check; on failure the helper is
	 * disposed and nulled, so later purchase requests return 0.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            mInventory = inventory;
            inventoryResult = result.toString();
            mItemStoreAvailable = inventory != null;

            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
            	Log.e(TAG, "Failed to query inventory: " + result);
            	mIabHelper.dispose(); mIabHelper = null;
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

             // Only logs; nothing is consumed here.
             if (inventory.getPurchase(SKU_FAKE)!=null) {
                 Log.d(TAG, "Consuming fake purchase from last time.");
             }

            Log.d(TAG, "Initial inventory query finished.");
        }
    };

	/**
	 * Reports 1 to purchaseResult when consumption succeeded and 0 when it failed, with the
	 * purchase's SKU.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            int res;
            if (result.isSuccess())
	            {
	                Log.d(TAG, "Consumption successful. Provisioning.");
	                res = purchaseResult(1, purchase.getSku());
	            } else {
	                Log.e(TAG, "Error while consuming: " + result);
	                res = purchaseResult(0, purchase.getSku());
	            }
	            Log.i(TAG, "purchaseResult callback returned "+res);
            Log.d(TAG, "End of consumption flow.");
        }
    };

	/**
	 * The null check prevents a second setup; a failed setup nulls the helper again.
	 */
	private void initIabHelper() {
		if (mIabHelper!=null) {
			Log.e("InAppBilling", "Already initialized or attempting to connect.");
			return;
		}

		mIabHelper = new IabHelper(this, getPublicKey());
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
            public void onIabSetupFinished(final IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    mIabHelper = null;
                    return;
                }

                Log.d(TAG, "Setup successful. Querying inventory.");
                mIabHelper.queryInventoryAsync(true, mPurchasableItemIds, mGotInventoryListener);
            }
        });
	}

	/**
	 * Only the first call takes effect. Ids are kept when their first character is a letter,
	 * digit, underscore or "$"; an empty id throws from charAt(0). For the special-cased store at
	 * most 30 ids are kept and no IabHelper is started.
	 */
	protected void initInAppBilling(final String[] ids, final String sStoreName) {
		if (mWhichInAppStore!=null) return;
		mWhichInAppStore = sStoreName;

		for (final String itemId : ids) {
			if (Character.isJavaIdentifierPart(itemId.charAt(0)))
				if (!mWhichInAppStore.equals("Amazon") || mPurchasableItemIds.size()<30)
					mPurchasableItemIds.add(itemId);
		}

		if (!mWhichInAppStore.equals("Amazon")) {
			// init GooglePlay
			runOnUiThread(new Runnable() { @Override public void run() { initIabHelper(); } });
		}

	}

	/**
	 * Reads the "InAppStore" meta-data value; "auto" in any case counts as unset, the device
	 * manufacturer check overrides it, and an unset value defaults to "Google".
	 */
	public String getInAppStoreName() {
		String ias = null;
		try {
		    final ApplicationInfo ai =
		        getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData == null) {
                        throw new PackageManager.NameNotFoundException("ApplicationInfo.metaData is null");
                        }
		    ias = ai.metaData.getString("InAppStore");
        }
		catch (final PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		catch (final Exception e) {
		    e.printStackTrace();
		}

		if (ias!=null  &&  ias.toLowerCase(Locale.US).equals("auto")) ias = null;
		if (Build.MANUFACTURER.equals("Amazon")) ias = "Amazon";
		else if (ias==null) ias = "Google";
		return ias;
	}

	public boolean isItemStoreConnected() {
		// inventoryResult is cleared before the dialog is posted, so one failed query shows the
		// error only once.
		if (!mItemStoreAvailable  &&  inventoryResult!=null) {
			final String msg = inventoryResult;
			inventoryResult = null;
			runOnUiThread(new Runnable() { @Override public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPurchases.this);
				builder.setMessage(msg)
	                   .setTitle("In-app store error...")
	                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                	   public void onClick(final DialogInterface dialog, final int id) {
	                       }
	                   });

				// Create the AlertDialog object and show it
				builder.create().show();
			} });
		}

		return mItemStoreAvailable;
	}

	public boolean doesInventoryHaveItem(final String itemId) {
		boolean rc = false;
		if (mInventory!=null)
			rc = mInventory.hasPurchase(itemId);
		return rc;
	}

	/**
	 * If no inventory is held, queries it synchronously; any exception there, including a null
	 * helper, returns 0. The price string first keeps digits and turns ',' or '.' into '.', e.g.
	 * "0,99 €" becomes 0.99; a successful parse with the default locale's currency format then
	 * replaces that value.
	 */
	public float getItemPurchasePrice(final String itemId) {
		float rc = 0;
		if (mInventory==null) {
			try {
				mInventory = mIabHelper.queryInventory(true, mPurchasableItemIds);
				mItemStoreAvailable = mInventory!=null;
			} catch (final Exception e) {
				return 0;
			}
		}
		final SkuDetails details = mInventory.getSkuDetails(itemId);
		if (details!=null) {
			final String sPrice = details.getPrice();
			final StringBuilder sb = new StringBuilder();
			for (final char c : sPrice.toCharArray())
				if (Character.isDigit(c))
					sb.append(c);
				else if (c==',' || c=='.')
					sb.append('.');
			rc = Float.parseFloat(sb.toString());

			final NumberFormat currencyParser = NumberFormat.getCurrencyInstance();
			try {
				final Number nPrice = currencyParser.parse(sPrice);
				rc = nPrice.floatValue();
			} catch (final Exception e) {
			}

		}
		return rc;
	}

	protected final String SKU_CONSUMABLE = "leet_potion";
	protected final String SKU_FAKE = "android.test.purchased";


	public String mRequestId = null;
	public String mItemId = null;
	public boolean isSandboxMode = true;

	/**
	 * Returns 0 with no helper, 2 when a non-consumable is already owned, otherwise 1 once work is
	 * posted. Debuggable builds replace the id with the test SKU.
	 */
	public int requestStoreItemPurchase(String itemId, final boolean isConsumable) {
		int rc = 1;
		if (isDebuggable(this))
			itemId = SKU_FAKE;

		if (mIabHelper!=null) {
			if (doesInventoryHaveItem(itemId))
				if (isConsumable) {
					// restore forgotten, to be consumed item...
					Log.d(TAG, "Consuming forgotten consumable.");

					final Purchase purchase = mInventory.getPurchase(itemId);
					runOnUiThread(new Runnable() { @Override public void run() {
						try { mIabHelper.consumeAsync(purchase, mConsumeFinishedListener); }
						catch (final IllegalStateException exc) { Log.e(TAG,exc.toString()); }
					} });
					Log.d(TAG, "Scheduled consumption of forgotten consumable...");
				} else {
					rc = 2;
				}
			else {
				// else not purchased, attempt purchase
				final String consumeHint = Boolean.toString(isConsumable);
				final String itemIdCopy = itemId;
				final Activity purchases = this;
				runOnUiThread(new Runnable() { @Override public void run() {
					try { mIabHelper.launchPurchaseFlow(purchases, itemIdCopy, RC_REQUEST, mPurchaseFinishedListener, consumeHint); }
					catch (final IllegalStateException exc) { Log.e(TAG, exc.toString()); }
				} });
			}
		} else {
			rc = 0;
		}

		return rc;
	}

	protected abstract String getPublicKey();
	public abstract int purchaseResult(int code, String itemId);

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished. Purchase: " + purchase + ", result: " + result);

            if (result.isFailure()) {
                Log.d(TAG, "\ufffdError purchasing: \ufffd" + result);
                // A failure reports 2 when the recorded response code is 1, else 0, with "unknown"
                // as the SKU when no purchase came back.
                purchaseResult(msPurchaseResultHint != 1 ? 0 : 2, purchase!=null ? purchase.getSku() : "unknown");
                return;
            } else {
                // if we got this far, we're OK
                // check the developer payload
                if (purchase.getSku().equals(SKU_FAKE)) {
                	Log.d(TAG, "Consuming fake purchase.");
                	// For payload "true" the result is reported from the consume listener instead
                	// of here.
                	if (purchase.getDeveloperPayload().equals("true")) {
                		mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                		return;
                	} else
                		Log.d(TAG, "Didn't consume fake purchase due to it being non-consumable.");
                } else
                	if (purchase.getDeveloperPayload().equals("true"))
	                {
	                	Log.d(TAG, "Consuming consumable.");
	                    mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
	                	return;
	                }

                int res;
				// Reached for non-consumables, which are reported as successful purchases right
				// away.
				res = purchaseResult(1, purchase.getSku());
                Log.i(TAG, "purchaseResult callback returned "+res);
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// The response code is recorded before the helper handles the result, so the purchase
		// listener it triggers sees the new value.
		msPurchaseResultHint  =  data.getIntExtra("RESPONSE_CODE", -1);
        // Pass on the activity result to the helper for handling
        if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
        	Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

}
