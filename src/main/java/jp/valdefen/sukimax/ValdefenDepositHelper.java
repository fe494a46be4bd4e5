/*
 * Each network call runs on a new thread and goes through post, which sends a form-encoded POST to
 * url_deposit plus a path and parses the whole response body as JSON; the result reaches the
 * listener through mHandler on the main thread. Callers store a consumed purchase with
 * addUndepositedPurchase, keyed by the purchase JSON with the signature as value, and read the
 * stored ones back with getUndepositedPurchase. postDepositAsync removes an entry once the server
 * answers 0 or 1.
 */
package jp.valdefen.sukimax;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

import jp.valdefen.iab.Purchase;

import org.json.JSONObject;

/**
 * Client of the game's deposit server at url_deposit. Before a purchase, "prepare" issues the
 * payload that the purchase carries; after the purchase is consumed, "deposit" hands it to the
 * server, which answers status 0 (deposited), 1 (its payload was already used: the order is
 * cancelled) or another status (refused). A consumed purchase is kept in SharedPreferences until
 * the server answers 0 or 1. Listeners are called on the main thread.
 */
public class ValdefenDepositHelper {

	private static final String TAG = "ValdefenDeposit";
	private static final String PREFS_UNDEPOSITED = "undeposited_purchases";

	public interface PrepareDepositFinishedListener {
		void onPrepareDepositFinished(PrepareResult result);
	}

	public interface PostDepositFinishedListener {
		void onPostDepositFinished(PostDepositResult result);
	}

	public static class PrepareResult {
		private final String mItemId;
		private final String mPayload;

		PrepareResult(String itemId, String payload) {
			mItemId = itemId;
			mPayload = payload;
		}

		public boolean getSuccess() {
			// A null payload, from any network or parse failure, is the only failure signal. The
			// error strings are fixed network-error resources.
			return mPayload != null;
		}

		public String getItemId() {
			return mItemId;
		}

		public String getPayload() {
			return mPayload;
		}

		public int getErrorTitle() {
			return R.string.network_error;
		}

		public int getErrorMessage() {
			return R.string.network_error_occurred;
		}
	}

	public static class PostDepositResult {
		private final Purchase mPurchase;
		private final int mStatus;

		PostDepositResult(Purchase purchase, int status) {
			mPurchase = purchase;
			mStatus = status;
		}

		/** True when the server answered. */
		public boolean getSuccess() {
			// status stays -1 when the request or its parsing fails, so any non-negative status
			// counts as an answer, a refusal included.
			return mStatus >= 0;
		}

		public boolean isValidStatusCode() {
			return mStatus == 0;
		}

		public boolean isAlreadyCancelled() {
			return mStatus == 1;
		}

		public String getPurchasedSku() {
			return mPurchase.getSku();
		}

		public Purchase getPurchase() {
			return mPurchase;
		}
	}

	private final Activity mActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ValdefenDepositHelper(Activity activity) {
		mActivity = activity;
	}

	public void prepareDepositAsync(final String itemId, final PrepareDepositFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String payload = null;
				try {
					// getString throws if the answer has no payload. That lands in the catch and
					// leaves payload null.
					payload = post("prepare", "item_id=" + URLEncoder.encode(itemId, "UTF-8")).getString("payload");
				} catch (Exception e) {
					Log.e(TAG, "Prepare deposit failed: " + e);
				}
				final PrepareResult result = new PrepareResult(itemId, payload);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPrepareDepositFinished(result);
					}
				});
			}
		}).start();
	}

	public void postDepositAsync(final Purchase purchase, final PostDepositFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = -1;
				try {
					// Sends the purchase data and its signature exactly as stored, each
					// URL-encoded for the form body.
					status = post("deposit", "purchase_data=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8")
							+ "&signature=" + URLEncoder.encode(purchase.getSignature(), "UTF-8")).getInt("status");
				} catch (Exception e) {
					Log.e(TAG, "Post deposit failed: " + e);
				}
				// Only 0 and 1 settle the purchase. Other statuses and failures leave the entry
				// stored, so getUndepositedPurchase can return it for another attempt.
				if (status == 0 || status == 1) {
					// commit writes synchronously, and this line runs on the worker thread, not
					// the main one.
					prefs().edit().remove(purchase.getOriginalJson()).commit();
				}
				final PostDepositResult result = new PostDepositResult(purchase, status);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPostDepositFinished(result);
					}
				});
			}
		}).start();
	}

	private JSONObject post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(mActivity.getString(R.string.url_deposit) + path)
				.openConnection();
		// setDoOutput with POST makes getOutputStream send a request body. getInputStream throws
		// IOException for an HTTP error status, so such answers fail the same way as network
		// errors.
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		try {
			// The \A delimiter makes next() return the whole stream as one token. An empty body
			// makes next() throw NoSuchElementException.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	private SharedPreferences prefs() {
		return mActivity.getSharedPreferences(PREFS_UNDEPOSITED, Context.MODE_PRIVATE);
	}

	/** Keeps a consumed purchase (its data, with its signature) until it is deposited. */
	public void addUndepositedPurchase(Purchase purchase) {
		// Adding the same purchase again overwrites its entry, because the key is the purchase
		// JSON.
		prefs().edit().putString(purchase.getOriginalJson(), purchase.getSignature()).commit();
	}

	public ArrayList<Purchase> getUndepositedPurchase() {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		// Every stored entry is read back. An entry whose key is not valid JSON is logged and
		// skipped, but it stays stored.
		for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
			try {
				purchases.add(new Purchase(entry.getKey(), (String) entry.getValue()));
			} catch (Exception e) {
				Log.e(TAG, "Unreadable undeposited purchase: " + entry.getKey());
			}
		}
		return purchases;
	}
}
