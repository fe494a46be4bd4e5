/*
 * Builds a GamesClient in setup, with itself as both the connection callback and the failure
 * listener. The outcome of connect() therefore comes back to onConnected or onConnectionFailed,
 * which turn it into one of the listener's two calls. setup must run first, because the sign-in
 * path uses mListener and mGamesClient without null checks.
 */
package jp.valdefen.services.social;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;

/**
 * Signs in to Google Play Games and tells a listener how it went.
 */
public class GameHelper implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	public static final int CLIENT_GAMES = 1;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private Activity mActivity;
	private GameHelperListener mListener;
	private GamesClient mGamesClient;

	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * clients selects the clients to build: CLIENT_GAMES for the games client. additionalScopes
	 * may be null.
	 */
	public void setup(GameHelperListener listener, int clients, String[] additionalScopes) {
		mListener = listener;
		// Only the CLIENT_GAMES bit is read; with clients 0, no client is built.
		if ((clients & CLIENT_GAMES) != 0) {
			GamesClient.Builder builder = new GamesClient.Builder(mActivity, this, this);
			if (additionalScopes != null) {
				builder.setScopes(additionalScopes);
			}
			mGamesClient = builder.create();
		}
	}

	public GamesClient getGamesClient() {
		return mGamesClient;
	}

	public boolean isSignedIn() {
		// False before setup has built a client, and false while that client is disconnected.
		return mGamesClient != null && mGamesClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		if (isSignedIn()) {
			// When already connected, the listener hears success at once instead of connecting
			// again.
			mListener.onSignInSucceeded();
		} else {
			mGamesClient.connect();
		}
	}

	public void signOut() {
		if (isSignedIn()) {
			mGamesClient.signOut();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only the error code is logged and no resolution is attempted; the listener just hears
		// that sign-in failed.
		Log.w("GameHelper", "Sign-in failed: " + result.getErrorCode());
		mListener.onSignInFailed();
	}
}
