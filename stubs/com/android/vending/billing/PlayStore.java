// Stand-in for the Google Play Store's billing service. It answers from the catalog given to it
// and is UNPAID: the player owns nothing, a buy intent opens a checkout that the run answers
// (as cancelled), and consuming answers "not owned".
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {

	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final String[][] catalog;

	/** catalog: one {sku, title, price} a product. */
	public PlayStore(Context context, String[][] catalog) {
		this.context = context;
		this.catalog = catalog;
	}

	private String[] find(String sku) {
		for (String[] product : catalog) {
			if (product[0].equals(sku)) {
				return product;
			}
		}
		return null;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always OK in this stub, whatever version or type; Google Play answers per API version
		// and type.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] product = find(sku);
			if (product != null) {
				try {
					// Each entry holds only productId, type, title and price; Google Play also
					// sends fields such as description.
					details.add(new JSONObject().put("productId", sku).put("type", type).put("title", product[1])
							.put("price", product[2]).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (find(sku) == null) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		Intent checkout = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload);
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The continuation token and type are ignored and no token is returned; Google Play may
		// page purchases through INAPP_CONTINUATION_TOKEN.
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}
}
