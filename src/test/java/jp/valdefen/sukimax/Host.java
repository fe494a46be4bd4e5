package jp.valdefen.sukimax;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStore;
import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.valdefen.services.social.FacebookNative;

import standin.DepositServer;
import standin.GraphServer;

/**
 * Unity's part of a run under Robolectric, shared by the tests and the example: starts the
 * stand-ins, launches the activity, waits for answers and plays the user on Facebook's pages.
 */
public final class Host {

	public static final String[][] CATALOG = {{"sukimax.coin100", "コイン100枚", "¥120"}, {"sukimax.coin500", "コイン500枚", "¥490"}};
	public static final String TOKEN = "fbconnect://success#access_token=ABC&expires_in=3600";

	public static GraphServer graph;
	public static DepositServer deposit;

	private Host() {
	}

	public static PlayStore store() {
		return new PlayStore(RuntimeEnvironment.getApplication(), CATALOG);
	}

	/** Starts the stand-ins once, binds store (none when null) and launches the activity. */
	public static UnityPlayerBridge launch(IInAppBillingService.Stub store) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (graph == null) {
			graph = new GraphServer();
			deposit = new DepositServer(app.getString(R.string.url_deposit));
		}
		Settings.setFacebookDomain("localhost:" + graph.port());
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		if (store != null) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "PlayStore"), store);
		}
		FacebookNative.logout();
		UnityPlayer.MESSAGES.clear();
		graph.requests.clear();
		UnityPlayerBridge bridge = Robolectric.setupActivity(UnityPlayerBridge.class);
		idle();
		return bridge;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done, as the SDKs' answers come from other threads. */
	public static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The text of the last message to Unity with this name, once one has come. */
	public static String message(String method) throws InterruptedException {
		await(method, () -> !messages(method).isEmpty());
		List<String> texts = messages(method);
		return texts.get(texts.size() - 1);
	}

	/** The texts of the messages to Unity with this name, oldest first. */
	public static List<String> messages(String method) {
		List<String> texts = new ArrayList<String>();
		synchronized (UnityPlayer.MESSAGES) {
			for (String[] message : UnityPlayer.MESSAGES) {
				if (message[1].equals(method)) {
					texts.add(message[2]);
				}
			}
		}
		return texts;
	}

	/**
	 * Plays Facebook's login page for the LoginActivity that the SDK started last: the page
	 * redirects as given, and the result, once checked, goes back to the launcher activity. Returns
	 * the page's URL.
	 */
	public static String facebookLogin(Activity bridge, String redirect) throws InterruptedException {
		idle();
		ShadowActivity.IntentForResult started = shadowOf(bridge).getNextStartedActivityForResult();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(login.get()).setCallingPackage(bridge.getPackageName());
		login.setup();
		String page = completeDialog(redirect);
		await("the login's result", () -> login.get().isFinishing());
		shadowOf(bridge).receiveResult(started.intent, shadowOf(login.get()).getResultCode(),
				shadowOf(login.get()).getResultIntent());
		idle();
		return page;
	}

	/**
	 * Sends the WebView of the dialog shown last the redirect that its page would send. Returns the
	 * page's URL.
	 */
	public static String completeDialog(String redirect) {
		idle();
		WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		idle();
		return shadowOf(web).getLastLoadedUrl();
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
