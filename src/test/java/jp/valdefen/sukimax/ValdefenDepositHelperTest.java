/*
 * Tests depositing a Play purchase with the deposit server that Host starts. prepared asks the
 * helper for a payload issued by that server and wraps it into a purchase; purchaseFinished hands
 * a purchase straight to InAppBillingHelper's listener, skipping checkout. The tests then check
 * messages to Unity, toasts, dialogs and the helper's list of undeposited purchases.
 */
package jp.valdefen.sukimax;

import static jp.valdefen.sukimax.InAppBillingHelperTest.dialogSaying;
import static jp.valdefen.sukimax.InAppBillingHelperTest.finishedWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.DepositServer;

@RunWith(RobolectricTestRunner.class)
public class ValdefenDepositHelperTest {

	/** A purchase carrying a payload that the deposit server issued. */
	private static Purchase prepared(UnityPlayerBridge bridge, String sku) throws Exception {
		// A one-element array lets the callback store its result from inside the lambda.
		final ValdefenDepositHelper.PrepareResult[] prepared = new ValdefenDepositHelper.PrepareResult[1];
		new ValdefenDepositHelper(bridge).prepareDepositAsync(sku, result -> prepared[0] = result);
		// prepareDepositAsync answers later, so the looper is driven until the callback has run.
		Host.await("payload", () -> prepared[0] != null);
		return PaidStore.purchase(sku, prepared[0].getPayload());
	}

	private static void purchaseFinished(Purchase purchase) {
		InAppBillingHelper.instance.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), purchase);
	}

	@Test
	public void prepareFailsWhenTheServerIsDown() throws Exception {
		UnityPlayerBridge bridge = Host.launch(Host.store());
		// Stopping the server makes preparing fail after the confirmation is accepted.
		Host.deposit.stop();
		try {
			InAppBillingHelper.requestMarket("sukimax.coin100");
			dialogSaying("コイン100枚").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(bridge.getString(R.string.network_error_occurred), finishedWith());
		} finally {
			// Host.deposit is static and Host.launch creates it only on first use, so it is
			// rebuilt here or later tests would find it stopped.
			Host.deposit = new DepositServer(bridge.getString(R.string.url_deposit));
		}
	}

	@Test
	public void consumedPurchaseIsDepositedOnceThenCancelled() throws Exception {
		UnityPlayerBridge bridge = Host.launch(new PaidStore(0));
		// Set by hand because this test skips requestMarket, which otherwise sets it.
		InAppBillingHelper.setProductId("sukimax.coin100");
		Purchase purchase = prepared(bridge, "sukimax.coin100");
		purchaseFinished(purchase);
		assertEquals("sukimax.coin100", Host.message("paymentsSuccess"));
		String notice = bridge.getString(R.string.notification_purchase_item, "コイン100枚");
		// The notice is built from a resource with the product's title, and it appears both as a
		// toast and as a dialog.
		assertEquals(notice, ShadowToast.getTextOfLatestToast());
		dialogSaying(notice);
		// A successful deposit leaves nothing in the undeposited list.
		assertTrue(new ValdefenDepositHelper(bridge).getUndepositedPurchase().isEmpty());

		purchaseFinished(purchase);
		String cancelled = bridge.getString(R.string.notification_purchase_already_cancelled);
		Host.await("cancelled", () -> cancelled.equals(ShadowToast.getTextOfLatestToast()));
		// Finishing the same purchase again gives the cancelled toast and no second success
		// message, so it is deposited once.
		assertEquals(1, Host.messages("paymentsSuccess").size());
	}

	@Test
	public void refusedDepositIsRetriedThenKeptWithAnError() throws Exception {
		UnityPlayerBridge bridge = Host.launch(new PaidStore(0));
		// A payload the server never issued is refused; the test then expects the network error
		// and the purchase kept in the undeposited list.
		purchaseFinished(PaidStore.purchase("sukimax.coin500", "never-issued"));
		assertEquals(bridge.getString(R.string.network_error_occurred), finishedWith());
		assertEquals("sukimax.coin500", new ValdefenDepositHelper(bridge).getUndepositedPurchase().get(0).getSku());
	}

	@Test
	public void restoreRecoversAnUndepositedPurchase() throws Exception {
		UnityPlayerBridge bridge = Host.launch(Host.store());
		ValdefenDepositHelper helper = new ValdefenDepositHelper(bridge);
		// The default store owns nothing, so the restored purchase can come only from the helper's
		// saved list; confirming its dialog deposits it and empties the list.
		helper.addUndepositedPurchase(prepared(bridge, "sukimax.coin500"));
		InAppBillingHelper.restorePurchasedItem(true);
		dialogSaying("コイン500枚").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.message("paymentsSuccess");
		assertTrue(helper.getUndepositedPurchase().isEmpty());
	}
}
