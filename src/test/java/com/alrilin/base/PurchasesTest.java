package com.alrilin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alrilin.sdk.Launcher;
import com.alrilin.sdk.TheActivity;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	private TheActivity activity;

	@Before
	public void startWithUnpaidStore() throws Exception {
		IabHelper.sOwned.clear();
		IabHelper.sPrices.clear();
		IabHelper.sSetupResponse = 0;
		IabHelper.sQueryResponse = 0;
		// 60506178 is the size Launcher.deliverObb counts as delivered; without it the activity
		// opens the download screen instead.
		Launcher.deliverObb(60506178L);
		activity = Launcher.launch();
	}

	private void initGoogle(String... ids) {
		// Registers the ids under the activity's own store name, then runs the posted inventory
		// query so its answer has arrived before the test asserts.
		activity.initInAppBilling(ids, activity.getInAppStoreName());
		Launcher.idle();
	}

	/** Answers the store's buy screen that the last purchase flow opened. */
	private void answerBuyScreen(int resultCode, int response) {
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10001, buy.requestCode);
		shadowOf(activity).receiveResult(buy.intent, resultCode, new Intent().putExtra("RESPONSE_CODE", response));
		Launcher.idle();
	}

	@Test
	public void storeSetupAndQueries() {
		assertEquals("Google", activity.getInAppStoreName());
		IabHelper.sPrices.put("gem", "€0,99");
		IabHelper.sOwned.put("sword", new Purchase("sword", "false"));
		initGoogle("gem", "-x", "sword");
		// The test expects "-x" to be left out of the purchasable ids, while the others keep their
		// order.
		assertEquals(Arrays.asList("gem", "sword"), activity.mPurchasableItemIds);
		assertTrue(activity.isItemStoreConnected());
		assertTrue(activity.doesInventoryHaveItem("sword"));
		assertFalse(activity.doesInventoryHaveItem("gem"));
		// The listed price "€0,99", with a comma as the decimal mark, is expected to read as 0.99.
		// Sword has no listed price, so it reads 0.
		assertEquals(0.99f, activity.getItemPurchasePrice("gem"), 1e-6f);
		assertEquals(0f, activity.getItemPurchasePrice("sword"), 0f);
	}

	@Test
	public void failedStoreOrAmazonLeavesNoHelper() {
		IabHelper.sQueryResponse = 6;
		initGoogle("gem");
		assertFalse(activity.isItemStoreConnected());
		Launcher.idle();
		assertEquals("In-app store error...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.reset();
		// Exactly one error dialog is expected: after the reset, checking the connection again and
		// idling shows none.
		assertFalse(activity.isItemStoreConnected());
		Launcher.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// 0 is the answer expected whenever no store helper is available.
		assertEquals(0, activity.requestStoreItemPurchase("gem", false));
		assertEquals(0f, activity.getItemPurchasePrice("gem"), 0f);

		activity = Launcher.launch();
		// A failed setup, response 3, must also leave purchases refused.
		IabHelper.sSetupResponse = 3;
		initGoogle("gem");
		assertEquals(0, activity.requestStoreItemPurchase("gem", false));

		activity = Launcher.launch();
		String[] ids = new String[35];
		Arrays.fill(ids, "gem");
		activity.initInAppBilling(ids, "Amazon");
		// 35 ids give 30 entries, so the list is expected to stop at 30 and keep duplicates. Under
		// Amazon no Google helper exists, so the purchase returns 0.
		assertEquals(30, activity.mPurchasableItemIds.size());
		assertEquals(0, activity.requestStoreItemPurchase("gem", false));
	}

	@Test
	public void ownedItemsAreNotBoughtAgainAndForgottenConsumableIsConsumed() {
		IabHelper.sOwned.put("sword", new Purchase("sword", "false"));
		IabHelper.sOwned.put("potion", new Purchase("potion", "true"));
		initGoogle("sword", "potion");
		// 2 is expected for an owned item that is not consumable. 1 is expected when a flow or
		// consume starts: the owned consumable is consumed instead of bought again.
		assertEquals(2, activity.requestStoreItemPurchase("sword", false));
		assertEquals(1, activity.requestStoreItemPurchase("potion", true));
		Launcher.idle();
		assertEquals(Arrays.asList("purchaseResult 1 potion"), Launcher.engine("purchaseResult"));
		assertFalse(IabHelper.sOwned.containsKey("potion"));
	}

	@Test
	public void purchaseFlowResultsReachEngine() {
		initGoogle("gem", "potion");
		assertEquals(1, activity.requestStoreItemPurchase("gem", false));
		// Cancelling is expected to reach the engine as result 2, a failed store response as 0,
		// and success as 1 with the item id. Failures carry "unknown" instead of the id.
		answerBuyScreen(Activity.RESULT_CANCELED, 1);
		assertEquals(1, activity.requestStoreItemPurchase("gem", false));
		answerBuyScreen(Activity.RESULT_OK, 6);
		assertEquals(1, activity.requestStoreItemPurchase("gem", false));
		answerBuyScreen(Activity.RESULT_OK, 0);
		assertEquals(1, activity.requestStoreItemPurchase("potion", true));
		answerBuyScreen(Activity.RESULT_OK, 0);
		assertEquals(Arrays.asList("purchaseResult 2 unknown", "purchaseResult 0 unknown",
				"purchaseResult 1 gem", "purchaseResult 1 potion"), Launcher.engine("purchaseResult"));
		assertTrue(IabHelper.sOwned.containsKey("gem"));
		// A consumable is consumed right after a successful purchase, so only gem stays owned.
		assertFalse(IabHelper.sOwned.containsKey("potion"));
	}
}
