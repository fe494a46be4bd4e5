/*
 * Extends the default billing service so that getPurchases also lists the purchases given to the
 * constructor and consumePurchase answers a fixed code; purchase builds the Purchase objects that
 * tests hand to it and to InAppBillingHelper's listener.
 */
package jp.valdefen.sukimax;

import android.os.Bundle;

import com.android.vending.billing.PlayStore;

import java.util.ArrayList;

import jp.valdefen.iab.Purchase;

import org.robolectric.RuntimeEnvironment;

/**
 * Test code alone: the Play Store stand-in made paid. The player owns the given purchases, and
 * consuming answers the given response.
 */
class PaidStore extends PlayStore {

	/**
	 * Returned by every consumePurchase call, whatever the token.
	 */
	private final int consumeResponse;
	/**
	 * Empty when the constructor gets no purchases, giving the parent's empty lists.
	 */
	private final Purchase[] owned;

	PaidStore(int consumeResponse, Purchase... owned) {
		super(RuntimeEnvironment.getApplication(), Host.CATALOG);
		this.consumeResponse = consumeResponse;
		this.owned = owned;
	}

	static Purchase purchase(String sku, String payload) throws Exception {
		// The JSON is joined by hand, so sku and payload must hold no quotes or backslashes; the
		// token is "token-" plus the sku, so two purchases of one sku share a token.
		return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku
				+ "\",\"developerPayload\":\"" + payload + "\"}", "c2lnbmF0dXJl");
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Appends to the parent's three parallel lists in one order, so index i of each list
		// describes the same purchase.
		Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
		for (Purchase purchase : owned) {
			result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(purchase.getSku());
			result.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase.getOriginalJson());
			result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(purchase.getSignature());
		}
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return consumeResponse;
	}
}
