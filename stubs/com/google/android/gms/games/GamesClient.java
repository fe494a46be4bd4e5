// Stand-in for Google Play Games' GamesClient (old API shape). It signs in as the device's first
// com.google account and fails when there is none; it throws when used before sign-in, and keeps
// the achievements unlocked in this process. Callbacks come on the main thread.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.LinkedHashSet;
import java.util.Set;

public class GamesClient {

	public static final int STATUS_OK = 0;

	/**
	 * Unlocked ids live only in this static set, so they are shared by every client in the process
	 * and lost when it ends, unlike Google Play Games, which records unlocks on the player's
	 * account.
	 */
	private static final Set<String> UNLOCKED = new LinkedHashSet<String>();

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Account account;

	private GamesClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
		failedListener = builder.failedListener;
	}

	public void connect() {
		// Connecting only picks the device's first com.google account and asks no one, whereas the
		// real client connects through Google Play services.
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		account = accounts.length > 0 ? accounts[0] : null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (account != null) {
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				}
			}
		});
	}

	public boolean isConnected() {
		return account != null;
	}

	public void signOut() {
		checkConnected();
		account = null;
	}

	public void unlockAchievement(String id) {
		checkConnected();
		UNLOCKED.add(id);
	}

	public void unlockAchievementImmediate(final OnAchievementUpdatedListener listener, final String id) {
		unlockAchievement(id);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAchievementUpdated(STATUS_OK, id);
			}
		});
	}

	public void loadAchievements(final OnAchievementsLoadedListener listener) {
		checkConnected();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(UNLOCKED));
			}
		});
	}

	public Intent getAchievementsIntent() {
		checkConnected();
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	private void checkConnected() {
		if (account == null) {
			throw new IllegalStateException("GamesClient is not connected yet.");
		}
	}

	public static final class Builder {
		private final Context context;
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/** The stand-in's sign-in grants every scope. */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public GamesClient create() {
			return new GamesClient(this);
		}
	}
}
