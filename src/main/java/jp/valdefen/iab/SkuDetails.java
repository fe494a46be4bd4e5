/*
 * Parses a product's JSON, keeping productId (package-visible as Inventory's map key) and title,
 * each empty when missing.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it.
 */
public class SkuDetails {

	final String mSku;
	private final String mTitle;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
	}

	public String getTitle() {
		return mTitle;
	}
}
