/*
 * Drives in-app purchases for a Unity game on Android: static entry points called from Unity work
 * on the single instance that init creates. A purchase runs inappbillingStart, then checkInventory
 * and mGotInventoryListener, then a terms dialog, prepareDepositAsync, launchPurchaseFlow,
 * mPurchaseFinishedListener, consumeAsync, mConsumeFinishedListener, postDepositAsync and finally
 * mDepositPostListener. Before buying, the inventory step first offers to finish purchases left
 * undeposited or unconsumed, and restoreInventory runs that recovery step alone. The
 * mBillingRunning flag lets only one flow run at a time, and finishBillingRunning clears it and
 * reports back to Unity. init must run first, and the hosting Activity must forward its
 * onActivityResult here.
 */
package jp.valdefen.sukimax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;

import org.json.JSONObject;

public class InAppBillingHelper
{
	/**
	 * Log tag used for every error message this class writes.
	 */
	public static final String				TAG						= "IAPV3";
	/**
	 * Counters are incremented before they are compared with "<", so with 3 a failed consume or
	 * deposit is reissued at most twice: failures one and two retry, and failure three gives up.
	 */
	private static int						IABV3_API_RETRY_LIMIT 	= 3;

	/**
	 * Set only by init; every static entry point dereferences it, so calling any of them before
	 * init throws NullPointerException.
	 */
	public static InAppBillingHelper	instance;
	private static Activity				activity;
	/**
	 * Bound to the main looper so the interactive restore can build its progress dialog on the UI
	 * thread whatever thread Unity calls from.
	 */
	private static Handler              handler = new Handler(Looper.getMainLooper());
	/**
	 * Last SKU passed to requestMarket; the terms dialog and prepareDepositAsync read it, and both
	 * Unity messages send it, including at the end of a restore.
	 */
	private static String				productId;
	public static String				productName;
	/**
	 * Static cache from SKU to the store's price string, filled only by successful lookups in
	 * setProductPrice.
	 */
	private static Hashtable<String, String> prices = new Hashtable<String, String>();

	public static IabHelper			    mHelper;
	public static String				paymentReturnUrl;
	public static String                currentUrl;
	/**
	 * Consume retries; reset when a flow starts and when a consume succeeds.
	 */
	private int							consumptionRetry		= 0;
	/**
	 * Deposit retries; one counter shared by every deposit posted in the current flow.
	 */
	private int							depositRetry			= 0;
	/**
	 * True from the start of a flow until finishBillingRunning; requests that arrive while it is
	 * set return at once, so every path that ends a flow has to call finishBillingRunning or later
	 * requests are ignored.
	 */
	private boolean						mBillingRunning			= false;
	private IabHelper					mBillingHelper			= null;
	private ValdefenDepositHelper         mColoDepositHelper = null;
	/**
	 * Purchases from the inventory with a non-empty payload, waiting to be consumed once the user
	 * agrees in showConsumeDialog.
	 */
	ArrayList<Purchase>					mPurchaseList			= new ArrayList<Purchase>();
	/**
	 * Purchases reported by the deposit helper with a non-empty payload, waiting to be posted once
	 * the user agrees in showDepositDialog.
	 */
	ArrayList<Purchase>					mUndepositedPurchaseList= new ArrayList<Purchase>();
	/**
	 * Each call builds a new instance and replaces the previous one, then starts billing setup for
	 * it.
	 */
	public static void init(Activity _activity)
	{
		instance = new InAppBillingHelper();
		activity = _activity;

		InAppBillingHelper.instance.initBilling();
		
		Log.d("InAppBillingHelper", "  "+(activity==null));
	}

	/*////////////////////////////
	 * 
	 * Unity用ユーティリティメソッド
	 * 
	 */////////////////////////////

	public static void requestMarket(String itemID) {
		// Stores the SKU first because the flow reads it back through getProductId rather than
		// from the argument.
		setProductId(itemID);
		InAppBillingHelper.instance.inappbillingStart(productId);
	}

	public static void restorePurchasedItem(boolean is_interactive) {
		InAppBillingHelper.instance.restoreInventory(is_interactive);
	}

	public static void setProductId(String pid) {
		InAppBillingHelper.productId = pid;
	}

	public static String getProductId() {
		return productId;
	}

	/**
	 * Setup is asynchronous and a failure is only logged, so no state here records whether the
	 * billing service is ready.
	 */
	private void initBilling() {

		mColoDepositHelper = new ValdefenDepositHelper(activity);
		mBillingHelper = new IabHelper(activity, AppConsts.getAppLicenseKey());
		mBillingHelper.enableDebugLogging(false);
		consumptionRetry = 0;
		depositRetry = 0;
		mBillingRunning = false;

		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "[IABV3] initBilling problem : " + result);
				}
			}
		});
	}

	/**
	 * Asks the billing service synchronously for the details of one in-app SKU and caches the
	 * price of every entry returned. Any exception, such as a JSON parse error, is swallowed and
	 * leaves the cache as it was.
	 */
	private void setProductPrice(String shortname)	
	{
		
		if(prices.containsKey(shortname) == false)
		{
			ArrayList<String> skuList = new ArrayList<String>() ; 
	        skuList.add(shortname);	        
		    Bundle querySkus = new Bundle();
		    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		    
	        try
	        {
				// The first argument is the billing API version, matching the IABV3 tags used in
				// the logs.
				Bundle skuDetails = mBillingHelper.getService().getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
				int response = skuDetails.getInt("RESPONSE_CODE");
		        // Any response other than OK leaves the cache unchanged, so the caller gets null.
		        if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
		        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		            
		        for (String thisResponse : responseList) { 
		        	JSONObject object = new JSONObject(thisResponse);
		            
		            // Entries are keyed by the productId in the response, not by shortname, so a
		            // shortname the store does not return stays uncached and is queried again on
		            // the next call.
		            String sku = object.getString("productId");		            
		            String price = object.getString("price");
		            prices.put(sku, price);
		        }

			}
	        }
			catch (Exception e)
			{

			}	
		}
		
	}
	
	/**
	 * Cache-first lookup: for a SKU seen before, the stored string is returned without a service
	 * call; on a miss one query runs, and null comes back when the query failed or the SKU is
	 * unknown to the store.
	 */
	public static String getProductPrice(String shortname)	
	{
		String price = null;
		
		if(prices.containsKey(shortname) == false)
		{
			instance.setProductPrice(shortname);			
		}
		price = prices.get(shortname);
		
		return price;
	}
	
	/**
	 * After this mBillingHelper is null, so later calls that use it would throw until initBilling
	 * runs again.
	 */
	private void disposeBilling() {
		if (mBillingHelper != null) {
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
		if (mColoDepositHelper != null) {
			mColoDepositHelper = null;
		}
	}

	// ---
	public void inappbillingStart(String commodityCode) {
		// Ignores the request while another flow runs; the caller gets no callback in that case.
		if (mBillingRunning) {
			return;
		}
		mBillingRunning = true;
		consumptionRetry = 0;
		depositRetry = 0;

		// 一覧（インベントリ）が取れたら、アイテム購入処理が始まる。
		checkInventory();
	}
	
	  /**
	   * Same recovery as mGotInventoryListener, but dialogs appear only when is_interactive is
	   * true, and when nothing is pending it ends the flow instead of offering a new purchase.
	   */
	  public void restoreInventory(final boolean is_interactive)
	  {
		  if(mBillingRunning) {
			  return;
		  }
		  mBillingRunning = true;
		  consumptionRetry = 0;
		  depositRetry = 0;
		  
		// インベントリ（購入済アイテム一覧）が取れた処理
		  final IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

					// A failure shows the unknown-error message or the general one, and only when
					// interactive; the flow ends either way.
					if (result.isFailure()) {
						if (is_interactive) {
							/*
							 * 異常終了
							 */

							if (result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR) {
								showSimpleDialog(R.string.payment_check_inventory_error_title,
										R.string.payment_check_inventory_unknown_error_message,
										R.string.dialog_button_ok);
							} else {
								showSimpleDialog(R.string.payment_check_inventory_error_title,
										R.string.payment_check_inventory_error_message,
										R.string.dialog_button_ok);
							}
						}

						finishBillingRunning();

					} else {

						boolean has_something = false;

						// 消費されていないアイテムを復旧する為
						// ここでしっかりリストを取得しておく
						mPurchaseList.clear();
						List<Purchase> purchaseList = inventory
								.getAllPurchases();
						// Only purchases with a non-empty developer payload count, so
						// has_something stays false when every purchase fails
						// verifyDeveloperPayload.
						if (purchaseList != null && purchaseList.size() > 0) {
							for (Purchase p : purchaseList) {
								// 本当にストアと接続出来て購入してたのか、偽装
								if (!verifyDeveloperPayload(p)) {
									continue;
								}
								has_something = true;
								mPurchaseList.add(p);
							}
						}

						// 課金は終わっているものの、デポジットがまだの場合はデポジット
						// しとかないと、表記上課金していないように思える
						mUndepositedPurchaseList.clear();
						final ArrayList<Purchase> u_purchaseList = mColoDepositHelper
								.getUndepositedPurchase();
						if (u_purchaseList != null && u_purchaseList.size() > 0) {
							for (Purchase p : u_purchaseList) {
								// 本当にストアと接続出来て購入してたのか、偽装
								if (!verifyDeveloperPayload(p)) {
									continue;
								}
								mUndepositedPurchaseList.add(p);
							}
						}

						// 購入後サーバーにデポジットしてないらしい
						if (mUndepositedPurchaseList.size() > 0) {

							// Undeposited purchases take priority: while any exist the consume
							// dialog is not shown, and unconsumed purchases wait for a later
							// inventory query.
							String itemId = mUndepositedPurchaseList.get(0)
									.getSku();
							String productName = AppConsts.getProductNameById(
									itemId, activity);

							// ここまでくれば、あとはデポジットするだけ
							showDepositDialog(productName);

						} else {

							// The dialog names only the first purchase, but agreeing consumes
							// every entry in mPurchaseList.
							if (has_something) {
								// Google Play 上の商品名を表示する
								String productName = inventory
										.getSkuDetails(mPurchaseList.get(0)
												.getSku()).getTitle();
								showConsumeDialog(productName);
							}
							// 何もアイテムを持ってなかった場合
							else {
								if (is_interactive) {
									showSimpleDialog(
											R.string.payment_no_purchased_item_title,
											R.string.payment_no_purchased_item_message,
											R.string.dialog_button_ok);
								}
								finishBillingRunning();
							}
						}
					}
				}
			};
			
			// In interactive mode the progress dialog is shown on the main thread before the query
			// starts; otherwise the query starts on the calling thread with no dialog.
			if(is_interactive) {
				handler.post( new Runnable() {
				
					@Override
					public void run() {
						showProgressDialog2(0, R.string.payment_checking_inventory);
						mBillingHelper.queryInventoryAsync(gotInventoryListener);
					}
				});
			}
			else {
				mBillingHelper.queryInventoryAsync(gotInventoryListener);
			}
			
	  }

	// プログレスダイアログの表示
	// ---
	ProgressDialog mProgressDialog = null;

	/**
	 * Only one progress dialog exists at a time because any earlier one is dismissed first; a
	 * resource id of 0 skips the title or message. Because it cannot be cancelled, only
	 * dismissProgressDialog2, reached through finishBillingRunning, removes it.
	 */
	public void showProgressDialog2(int titleResId, int messageResId) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(activity);
		if (titleResId != 0) {
			mProgressDialog.setTitle(titleResId);
		}
		if (messageResId != 0) {
			mProgressDialog.setMessage(activity.getString(messageResId));
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スピナースタイルに設定
		mProgressDialog.setCancelable(false); // キャンセル不可の設定
		mProgressDialog.show();
	}

	/**
	 * Returns true only when a dialog was actually dismissed.
	 */
	public boolean dismissProgressDialog2() {
		if (mProgressDialog == null) {
			return false;
		} else {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			return true;
		}
	}

	// ---
	// Deposit本処理へ
	public void showDepositDialog(final String productName) {

		// productName comes from AppConsts for the first undeposited SKU and may not match later
		// entries in the list.
		String message = String.format(activity.getString(R.string.dialog_message_terms_recovery), productName);
		
		// アラート部分の生成
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(R.string.dialog_title_terms_recovery);
		alertBuilder.setMessage(message);

		// ---Cancel
		// キャンセル。復旧関連ではないので何もせず終わる
		alertBuilder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishBillingRunning();
			}
		});

		// ---Check
		// 約款確認
		alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opening the terms ends the flow, so the user has to start recovery again
						// after reading them.
						Uri uri = Uri.parse(activity.getString(R.string.url_terms));
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(i);
						finishBillingRunning();
					}
				});

		// ---Agree
		// OKと言っているので権利者に報告
		alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each post is queued on the UI thread's Handler, and clearing the list right away
				// leaves the queued posts unaffected because each Runnable captured its own
				// Purchase. Every deposit result then goes to mDepositPostListener.
				for ( final Purchase p : mUndepositedPurchaseList ) {
					new Handler().post( new Runnable() {						
						@Override
						public void run() {
							mColoDepositHelper.postDepositAsync(p, mDepositPostListener);
						}
					});
				}
				mUndepositedPurchaseList.clear();
			}
		});

		// Dismissing with the back key ends the flow just like Close.
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finishBillingRunning();
			}
		});

		// アラートダイアログの生成
		AlertDialog alertDialog = alertBuilder.create();

		// アラートダイアログを表示
		alertDialog.show();
	}

	// ---
	// 復旧ダイアログ
	public void showConsumeDialog(final String productName) {

		// Same dialog text as the deposit dialog; here the name is the Google Play title of the
		// first unconsumed purchase.
		String message = String.format(activity.getString(R.string.dialog_message_terms_recovery), productName);

		// アラート部分の生成
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(R.string.dialog_title_terms_recovery);
		alertBuilder.setMessage(message);

		// ---Cancel
		// キャンセル。復旧関連ではないので何もせず終わる
		alertBuilder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishBillingRunning();
			}
		});

		// ---Check
		// 約款確認
		alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(activity.getString(R.string.url_terms));
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(i);
						finishBillingRunning();
					}
				});

		// ---Agree
		// OKと言っているので権利者に報告
		alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each consume is queued separately, and each success then records and deposits
				// its purchase through mConsumeFinishedListener.
				for ( final Purchase p : mPurchaseList )
				{
					new Handler().post( new Runnable() {						
						@Override
						public void run() {
							mBillingHelper.consumeAsync(p, mConsumeFinishedListener);
						}
					});
				}
				mPurchaseList.clear();
			}
		});

		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finishBillingRunning();
			}
		});

		// アラートダイアログの生成
		AlertDialog alertDialog = alertBuilder.create();

		// アラートダイアログを表示
		alertDialog.show();

	}
	
	/**
	 * Starts the inventory query that either resumes pending purchases or leads to a new purchase.
	 */
	public void checkInventory()
	{
		//もし既に購入しているアイテムがあれば、それを消費する。
		mBillingHelper.queryInventoryAsync(mGotInventoryListener);
	}

	// インベントリ（購入済アイテム一覧）が取れた処理
	// ---
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// Only the unknown-error response shows a dialog here; other failures are only logged
			// before the flow ends.
			if (result.isFailure()) {
				Log.e(TAG, "[IABV3] onQueryInventoryFinished problem : " + result);
				if(result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR) {
					showSimpleDialog(R.string.payment_check_inventory_error_title,
				R.string.payment_check_inventory_unknown_error_message,
							R.string.dialog_button_ok);
				}
				finishBillingRunning();

			} else {

				// 消費されていないアイテムを復旧する為
				// ここでしっかりリストを取得しておく
				boolean has_something = false;
				mPurchaseList.clear();
				List<Purchase> purchaseList = inventory
						.getAllPurchases();
				if (purchaseList != null && purchaseList.size() > 0) {
					for (Purchase p : purchaseList) {
						// 本当にストアと接続出来て購入してたのか、偽装
						if (!verifyDeveloperPayload(p)) {
							continue;
						}
						has_something = true;
						mPurchaseList.add(p);
					}
				}

				// 課金は終わっているものの、デポジットがまだの場合はデポジット
				// しとかないと、表記上課金していないように思える
				mUndepositedPurchaseList.clear();
				final ArrayList<Purchase> u_purchaseList = mColoDepositHelper
						.getUndepositedPurchase();
				if (u_purchaseList != null && u_purchaseList.size() > 0) {
					for (Purchase p : u_purchaseList) {
						// 本当にストアと接続出来て購入してたのか、偽装
						if (!verifyDeveloperPayload(p)) {
							continue;
						}
						mUndepositedPurchaseList.add(p);
					}
				}

				// 購入後サーバーにデポジットしてないらしい
				if (mUndepositedPurchaseList.size() > 0)
				{
					// アイテムIDから名前を取得することで
					// どんなアイテムか、をユーザーに伝える
					String itemId = mUndepositedPurchaseList.get(0).getSku();
					String productName = AppConsts.getProductNameById(itemId, activity);

					// ここまでくれば、あとはデポジットするだけ
					showDepositDialog(productName);

				}
				else if (has_something)
				{
					// Google Play 上の商品名を表示する
					String itemId = mPurchaseList.get(0).getSku();
					String productName = inventory.getSkuDetails(itemId).getTitle();
					showConsumeDialog(productName);
				}
				else
				{
					// 利用規約を確認してから購入処理へ
					String message = String.format(activity.getString(R.string.dialog_message_terms_conditions),
							AppConsts.getProductNameById(getProductId(), activity));

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
					alertBuilder.setTitle(R.string.dialog_title_terms_conditions);
					alertBuilder.setMessage(message);

					// ---Cancel
					alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishBillingRunning();
						}
					});

					// ---Check
					// 約款確認
					alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri uri = Uri.parse(activity.getString(R.string.url_terms));
									Intent i = new Intent(Intent.ACTION_VIEW, uri);
									activity.startActivity(i);
									finishBillingRunning();
								}
							});

					// ---Agree
					// デポジットの準備ができたら購入フローへ
					alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The prepare call runs on the next pass of the UI loop, and its
							// result goes to mDepositPrepareListener, which starts the store
							// purchase.
							new Handler().post( new Runnable() {
								@Override
								public void run() {
									mColoDepositHelper.prepareDepositAsync(getProductId(), mDepositPrepareListener);
								}
							});
						}
					});

					alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finishBillingRunning();
						}
					});

					// アラートダイアログの生成
					AlertDialog alertDialog = alertBuilder.create();

					// アラートダイアログを表示
					alertDialog.show();
				}
			}
		}
	};


	// ---
	// アラート表示ダイアログ
	private void showSimpleDialog(int titleResourceId, int messageResourceId, int positiveButtonnameResourceId) {
		// Button has no listener, so the dialog only closes and never affects the flow.
		new AlertDialog.Builder(activity).setTitle(titleResourceId).setMessage(messageResourceId)
				.setPositiveButton(positiveButtonnameResourceId, null).create().show();
	}

	// 支払いフロー完了（支払い完了・失敗・キャンセルの全てにおいて呼ばれる）
	// ---
	private void finishBillingRunning() {
		// It also sends paymentsFinished with the current productId to the NativeReceiver object
		// in Unity, and the running flag is cleared last.
		dismissProgressDialog2();
		// unityにコンプリートを送る
		UnityPlayer.UnitySendMessage("NativeReceiver","paymentsFinished", InAppBillingHelper.getProductId());

		mBillingRunning = false;
	}

	// アイテム選択画面・支払いフロー完了の結果を受け取る
	// ---
	// 呼び出しがある Activity の，onActivityResultがライフサイクル上これなので，こちらからも呼び出してください
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns what IabHelper reports for the result; it throws if init has not run.
		return InAppBillingHelper.instance.mBillingHelper.handleActivityResult(requestCode, resultCode,
				data);
	}

	// 支払い完了
	// ---
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase)
		{
			// A failed purchase shows the unknown-error dialog or a network error and ends the
			// flow; a purchase without a payload ends it the same way.
			if (result.isFailure()) {
				if(result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR)
				{
					showSimpleDialog(R.string.purchase_error_title, R.string.purchase_error_unknown,
							R.string.dialog_button_ok);
				}
				else
				{
					showSimpleDialog(R.string.network_error, R.string.network_purchase_error,
							R.string.dialog_button_ok);
				}
					
				finishBillingRunning();

			} else if (!verifyDeveloperPayload(purchase)) {
				showSimpleDialog(R.string.network_error, R.string.network_purchase_error,
						R.string.dialog_button_ok);
				finishBillingRunning();
			} else {
				// On success the flow stays running, and consumption continues in
				// mConsumeFinishedListener.
				new Handler().post( new Runnable() {										
					@Override
					public void run() {
						mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);						
					}
				});
				
			}
		}
	};

	// ---
	ValdefenDepositHelper.PrepareDepositFinishedListener mDepositPrepareListener = new ValdefenDepositHelper.PrepareDepositFinishedListener() {
			@Override
			public void onPrepareDepositFinished(ValdefenDepositHelper.PrepareResult result) {
				// On success the store purchase is launched with the item id and payload from the
				// server result; the flow continues in mPurchaseFinishedListener.
				if (result.getSuccess()) {

					mBillingHelper.launchPurchaseFlow(activity, result.getItemId(), "inapp", 10001,
							mPurchaseFinishedListener, result.getPayload());
				} else {
					Log.e(TAG, "[IABV3] Prepare deposit failed. Show Error.");
					// Title and message ids come from the prepare result itself, and the flow
					// ends.
					showSimpleDialog(result.getErrorTitle(), result.getErrorMessage(), R.string.ok);
					finishBillingRunning();
				}
			}
		};

	// ---
	ValdefenDepositHelper.PostDepositFinishedListener mDepositPostListener = new ValdefenDepositHelper.PostDepositFinishedListener() {
		@Override
		public void onPostDepositFinished(ValdefenDepositHelper.PostDepositResult result) {
			// Success needs both a successful result and a valid status code; then the user gets a
			// toast, Unity gets paymentsSuccess, a confirmation dialog opens, and the flow ends.
			if (result.getSuccess() && result.isValidStatusCode()) {
				depositRetry = 0;
				String itemId = result.getPurchasedSku();
				String productName = AppConsts.getProductNameById(itemId, activity);

				String notifyString;
				if (productName != null) {
					notifyString = String.format(
							activity.getString(R.string.notification_purchase_item),
							productName);
				} else {
					// Falls back to a generic message when AppConsts has no name for the SKU.
					notifyString = activity.getString(R.string.notification_purchase_item_default);
				}

				Toast.makeText(activity, notifyString, Toast.LENGTH_LONG).show();
				// unityにpayment success を送る
				UnityPlayer.UnitySendMessage("NativeReceiver","paymentsSuccess", InAppBillingHelper.getProductId());
				
				new AlertDialog.Builder(activity).setTitle(R.string.notification_purchase_title)
						.setMessage(notifyString).setPositiveButton(R.string.ok, null).create()
						.show();

				finishBillingRunning();

			} else if (result.getSuccess() && result.isAlreadyCancelled()) {
				String itemId = result.getPurchasedSku();
				String productName = AppConsts.getProductNameById(itemId, activity);
				String notifyString = activity.getString(R.string.notification_purchase_already_cancelled);
				Toast.makeText(activity, notifyString, Toast.LENGTH_LONG).show();
				finishBillingRunning();

			} else {
				depositRetry++;
				Log.e(TAG, "[IABV3] Post deposit failed. retrying... : " + depositRetry);
				// Example with the limit at 3: after failures one and two the deposit is posted
				// again, and the third failure, or a result without a purchase, shows the network
				// error and ends the flow.
				if (depositRetry < IABV3_API_RETRY_LIMIT && result.getPurchase() != null) {
					// リトライする
					new Handler().post( new Runnable() {										
						@Override
						public void run() {
							mColoDepositHelper.postDepositAsync(result.getPurchase(), mDepositPostListener);
						}
					});
				} else {
					// もう諦める
					showSimpleDialog(R.string.network_error, R.string.network_error_occurred,
							R.string.dialog_button_ok);
					finishBillingRunning();
				}

			}
		}
	};

	// 消費完了。結果を受け取って、デポジットを通知。
	// ---
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(final Purchase purchase, IabResult result) {
			// On success consumptionRetry returns to 0 and the deposit chain starts.
			if (result.isSuccess()) {
				// 成功
				consumptionRetry = 0; // 念のため

				// 消費完了後、未デポジットとして記録してからデポジットする
				new Handler().post( new Runnable() {										
					@Override
					public void run() {
						// The purchase is handed to addUndepositedPurchase before the deposit post
						// starts.
						mColoDepositHelper.addUndepositedPurchase(purchase);
						mColoDepositHelper.postDepositAsync(purchase, mDepositPostListener);						
					}
				});

			} else {
				Log.e(TAG, "[IABV3] Consumption failed. consume item " + result);

				// A response code of 8 shows the delayed-purchase message and ends the flow
				// without retrying.
				if(result.getResponse()==8) {
					showSimpleDialog(R.string.network_error, R.string.network_purchase_delay, R.string.ok);
					finishBillingRunning();
					
				}else if (result.getResponse()==IabHelper.IABHELPER_UNKNOWN_ERROR) {
					showSimpleDialog(R.string.purchase_error_title, R.string.purchase_error_unknown,
							R.string.dialog_button_ok);	
					finishBillingRunning();
				}
				
				else //何らかの理由で失敗した場合
				{
					// Example with the limit at 3: failures one and two queue a new consumeAsync
					// for the same purchase, and the third failure, or a null purchase, shows the
					// network error and ends the flow.
					consumptionRetry++;
					if (consumptionRetry < IABV3_API_RETRY_LIMIT
							&& purchase != null) {
						// リトライする
						Log.e(TAG, "[IABV3] Consumption finished. retry " + purchase + "  retry="+consumptionRetry);
						
						new Handler().post( new Runnable() {										
							@Override
							public void run() {
								mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
							}
						});
						
					} else {
						// もう諦める
						showSimpleDialog(R.string.network_error, R.string.network_error_occurred,
								R.string.ok);
						finishBillingRunning();
					}
				}

			}
		}
	};

	/**
	 * コールバック（作成したトークンの検証を行う）からも呼ばれる。
	 */

	protected boolean verifyDeveloperPayload(Purchase p) {
		boolean ret_flag = false;
		if (p != null) {
			String deve_pay = p.getDeveloperPayload();
			if (deve_pay != null && !deve_pay.isEmpty()) {
				ret_flag = true;
			}
		}
		return ret_flag;
	}

}
