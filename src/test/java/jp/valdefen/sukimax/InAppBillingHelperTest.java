/*
 * Tests the billing flow from Unity's calls to the dialogs and messages. Each test launches the
 * bridge with a chosen billing service bound (the default catalog, none, an override or a
 * PaidStore), starts InAppBillingHelper through its static entry points or by calling its
 * purchase-finished listener directly, then waits for "paymentsFinished" or for a dialog
 * containing given text. finishedWith and dialogSaying are also used by ValdefenDepositHelperTest.
 */
package jp.valdefen.sukimax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.vending.billing.PlayStore;

import jp.valdefen.iab.IabResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingHelperTest {

	/** The message of the dialog shown last, once billing has finished. */
	static String finishedWith() throws Exception {
		// Waits for the finished message first, so the dialog read is the one billing ended with;
		// null means billing finished without showing any alert dialog.
		Host.message("paymentsFinished");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static AlertDialog dialogSaying(String text) throws Exception {
		// Polls because dialogs appear after asynchronous steps; matching is by substring, so a
		// dialog that embeds a product title or longer text still matches.
		Host.await(text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void requestMarketAgreedPreparesAndCancelledCheckoutEndsWithError() throws Exception {
		UnityPlayerBridge bridge = Host.launch(Host.store());
		InAppBillingHelper.requestMarket("sukimax.coin100");
		// requestMarket first shows a confirmation naming the catalog title; the positive button
		// is what goes on to checkout.
		dialogSaying("コイン100枚").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Checkout is launched through an IntentSender, so the test waits until the activity
		// records that request.
		Host.await("checkout", () -> shadowOf(bridge).getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest checkout = shadowOf(bridge).getLastIntentSenderRequest();
		// The extras are those the billing service put into the PendingIntent it returned, so they
		// show what the helper asked for.
		Bundle asked = shadowOf(((RoboIntentSender) checkout.intentSender).getPendingIntent()).getSavedIntent().getExtras();
		assertEquals("sukimax.coin100", asked.getString("sku"));
		// The helper must have filled a non-empty developer payload before checkout.
		assertTrue(asked.getString("developerPayload").length() > 0);

		// Plays a user backing out of checkout: RESULT_CANCELED with no data.
		shadowOf(bridge).callOnActivityResult(checkout.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(bridge.getString(R.string.network_purchase_error), finishedWith());
		assertEquals("sukimax.coin100", InAppBillingHelper.getProductId());
		// After a failed checkout the product id stays set, and the finished message carries it.
		assertEquals("sukimax.coin100", Host.message("paymentsFinished"));
	}

	@Test
	public void inventoryFailuresShowTheirErrors() throws Exception {
		// With no billing service bound, the inventory check fails with the unknown-error text.
		UnityPlayerBridge bridge = Host.launch(null);
		InAppBillingHelper.requestMarket("sukimax.coin100");
		assertEquals(bridge.getString(R.string.payment_check_inventory_unknown_error_message), finishedWith());

		bridge = Host.launch(new PlayStore(RuntimeEnvironment.getApplication(), Host.CATALOG) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle result = new Bundle();
				// A non-zero response code from getPurchases makes the inventory check fail with
				// the plain inventory error.
				result.putInt("RESPONSE_CODE", 6);
				return result;
			}
		});
		InAppBillingHelper.restorePurchasedItem(true);
		assertEquals(bridge.getString(R.string.payment_check_inventory_error_message), finishedWith());
	}

	@Test
	public void restoreFindsNothingWhenOnlyUnsignedPurchasesAreOwned() throws Exception {
		UnityPlayerBridge bridge = Host.launch(new PaidStore(0, PaidStore.purchase("sukimax.coin100", "payload")));
		InAppBillingHelper.restorePurchasedItem(false);
		// With false, a restore that finds nothing finishes without any dialog; with true, the
		// user is told that nothing was found.
		assertNull(finishedWith());
		InAppBillingHelper.restorePurchasedItem(true);
		dialogSaying(bridge.getString(R.string.payment_no_purchased_item_message));
	}

	@Test
	public void getProductPriceReadsTheStoreOnceAndNullForUnknown() throws Exception {
		Host.launch(Host.store());
		assertEquals("¥490", InAppBillingHelper.getProductPrice("sukimax.coin500"));
		// CATALOG is static and shared, so the price is changed only inside try and restored in
		// finally for later tests.
		Host.CATALOG[1][2] = "¥500";
		try {
			// Still the old price, which shows that the helper read the store once and answers
			// later calls without asking again.
			assertEquals("¥490", InAppBillingHelper.getProductPrice("sukimax.coin500"));
		} finally {
			Host.CATALOG[1][2] = "¥490";
		}
		// A SKU missing from the catalog gives null.
		assertNull(InAppBillingHelper.getProductPrice("sukimax.unknown"));
	}

	@Test
	public void purchaseFailuresAfterCheckoutShowTheirErrors() throws Exception {
		UnityPlayerBridge bridge = Host.launch(Host.store());
		// Calls the listener directly, skipping checkout; an empty developer payload ends with the
		// purchase error.
		InAppBillingHelper.instance.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"),
				PaidStore.purchase("sukimax.coin100", ""));
		assertEquals(bridge.getString(R.string.network_purchase_error), finishedWith());

		InAppBillingHelper.instance.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"),
				PaidStore.purchase("sukimax.coin100", "payload"));
		// A payload the deposit side never issued ends with the delay dialog instead.
		dialogSaying(bridge.getString(R.string.network_purchase_delay));

		// A new launch with a PaidStore whose consuming answers 6 makes the same purchase end with
		// the network error; bridge still names the first activity, but getString reads the same
		// resources.
		Host.launch(new PaidStore(6));
		InAppBillingHelper.instance.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"),
				PaidStore.purchase("sukimax.coin100", "payload"));
		dialogSaying(bridge.getString(R.string.network_error_occurred));
	}
}
