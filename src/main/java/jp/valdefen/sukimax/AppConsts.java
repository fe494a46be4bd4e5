package jp.valdefen.sukimax;

import android.app.Activity;

public class AppConsts {

	/**
	 * The app's Google Play licence key (Base64 of its RSA public key), which checks the signature
	 * of every purchase. This project does not have it, so it stays empty and every purchase is
	 * refused.
	 */
	public static String getAppLicenseKey() {
		return "";
	}

	/** The product's name from the product_ids and product_names arrays, or null if unknown. */
	public static String getProductNameById(String id, Activity activity) {
		String[] ids = activity.getResources().getStringArray(R.array.product_ids);
		String[] names = activity.getResources().getStringArray(R.array.product_names);
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(id)) {
				return names[i];
			}
		}
		return null;
	}
}
