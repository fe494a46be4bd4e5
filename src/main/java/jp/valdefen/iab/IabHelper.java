/*
 * Wraps Google Play's in-app billing v3 service: startSetup binds to it, and once the connection
 * callback fires, the other calls use mService. queryInventoryAsync and consumeAsync run on new
 * threads and post their listener calls to the main looper through mHandler. launchPurchaseFlow
 * runs on the caller's thread and remembers the request code and listener, and
 * handleActivityResult later completes the flow with them. The inventory query and the purchase
 * result both pass each purchase through verifyPurchase with the constructor's key, and dispose
 * unbinds and clears the shared state.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import jp.valdefen.common.Base64;

/**
 * In-app billing v3 over Google Play's billing service. Long operations run on a worker thread
 * and their listeners are called on the main thread. Every purchase's signature is checked with
 * the licence key given to the constructor; a purchase that fails the check is not accepted.
 */
public class IabHelper {

	/**
	 * Codes 0 and 3 are the store's own; the negative codes are defined here so they cannot clash
	 * with a store response.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so posts from the worker threads reach listeners on the UI thread
	 * whichever thread created the helper.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose. The query,
	 * consume and purchase calls dereference it without a check, so they must follow a successful
	 * setup.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Asks about API version 3 for inapp items and uses the store's response code
					// as the setup result, so 0 means success and any store error is passed
					// through.
					result = new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP),
							"Billing v3 support");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Setup failed: " + e);
				}
				// Service connection callbacks arrive on the main thread, so the setup listener
				// runs there like the other listeners.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// A false return means no billing service could be bound, and the listener hears
		// BILLING_UNAVAILABLE at once. On true, the result arrives later through
		// onServiceConnected.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public IInAppBillingService getService() {
		return mService;
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Unbinding only when a connection object exists lets dispose run twice, or before
			// startSetup, without calling unbindService on nothing.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Reads the purchases that the player owns, with their products' details. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Inventory refresh failed: " + e);
				}
				// Copied into a final local because the anonymous Runnable can only capture final
				// variables.
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The inventory is handed over even on failure, holding whatever was read
						// before the error.
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) throws Exception {
		String continueToken = null;
		// Pages through the owned purchases. A null token asks for the first page, and each
		// response's INAPP_CONTINUATION_TOKEN asks for the next, until the token is null or empty.
		do {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel, so index i of the signature list signs index i of the
			// data list. A purchase that fails verification is skipped silently, so the result can
			// still be OK with fewer purchases.
			for (int i = 0; i < data.size(); i++) {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					Purchase purchase = new Purchase(data.get(i), signatures.get(i));
					// Keyed by SKU, so a later entry with the same SKU replaces the earlier one.
					inventory.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));

		// Details are fetched only for the SKUs the player owns, and not at all when nothing is
		// owned, so getSkuDetails returns null for any product not owned.
		if (!inventory.mPurchaseMap.isEmpty()) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(inventory.mPurchaseMap.keySet()));
			Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			}
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				// A malformed entry throws JSONException, which queryInventoryAsync turns into
				// IABHELPER_UNKNOWN_ERROR.
				SkuDetails skuDetails = new SkuDetails(json);
				inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The store's response code becomes the result, so 0 means consumed; a thrown
					// exception becomes IABHELPER_UNKNOWN_ERROR instead.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consuming sku " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens the store's checkout for sku. Its result comes back through handleActivityResult with
	 * requestCode, and the listener then hears of it; extraData is the purchase's developer payload.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// extraData travels as the developer payload, which Purchase.getDeveloperPayload reads
			// back from the purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored only once the buy intent is obtained, just before checkout starts, so
				// handleActivityResult can match the returning result to this flow.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		} catch (Exception e) {
			result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Failed to start the purchase of " + sku + ": " + e);
		}
		// When checkout never starts, the listener hears synchronously, on the calling thread,
		// with a null purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	/** Returns false when the result is not the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, and any after the flow has already ended, are left for
		// the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a single checkout result is delivered only once.
		mPurchaseListener = null;

		Purchase purchase = null;
		IabResult result;
		// A missing RESPONSE_CODE extra counts as OK, but missing data altogether counts as an
		// unknown error. For example, RESULT_OK with data null gives a response of -1008, and the
		// next branch reports -1008.
		int response = data == null ? IABHELPER_UNKNOWN_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A failed activity result that carries response 0 would otherwise look like success,
			// so it is reported as IABHELPER_UNKNOWN_ERROR.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_ERROR : response, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Failed to parse purchase data.");
				}
			}
		}
		if (mDebugLog) {
			Log.d(TAG, "Purchase finished: " + result);
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Checks the store's SHA1withRSA signature of signedData with the licence key. */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded and parsed on every call. A key that cannot be decoded or parsed
			// throws, and the catch below turns that into a rejection.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature))) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature could not be checked: " + e);
		}
		// Every path that does not return true ends here: a bad key, unreadable signature text,
		// null data, or a signature that does not match.
		Log.e(TAG, "Purchase signature verification FAILED: " + signedData);
		return false;
	}
}
