/*
 * Checks the Google Play Games bridge under Robolectric: each test launches a fresh bridge
 * activity with the default catalog bound, registers accounts through the shadow AccountManager,
 * calls GooglePlusNative's static methods and reads back what they sent to Unity through Host.
 * signedIn is the shared precondition for tests that need a session, and it returns only after the
 * sign-in message has arrived.
 */
package jp.valdefen.services.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.sukimax.Host;
import jp.valdefen.sukimax.UnityPlayerBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusNativeTest {

	private UnityPlayerBridge bridge;

	@Before
	public void launch() throws Exception {
		// Host.launch clears the recorded Unity messages and logs Facebook out before starting the
		// activity, so each test sees only its own messages.
		bridge = Host.launch(Host.store());
	}

	private void signedIn() throws Exception {
		// The account type "com.google" is what lets login succeed;
		// loginFailsWithoutAGoogleAccount adds the same name under another type and gets the
		// failure message instead.
		shadowOf(AccountManager.get(bridge)).addAccount(new Account("player@example.org", "com.google"));
		GooglePlusNative.login();
		// Host.message runs the main looper until this message arrives, for up to 500 rounds of 20
		// ms, and throws AssertionError after that, so later checks never run before sign-in has
		// finished.
		Host.message("googlePlusSignInSucceeded");
	}

	@Test
	public void loginSucceedsWithAGoogleAccountAndLogoutSignsOut() throws Exception {
		signedIn();
		assertTrue(GooglePlusNative.isSignedIn());
		GooglePlusNative.logout();
		assertFalse(GooglePlusNative.isSignedIn());
	}

	@Test
	public void loginFailsWithoutAGoogleAccount() throws Exception {
		shadowOf(AccountManager.get(bridge)).addAccount(new Account("player@example.org", "com.example"));
		GooglePlusNative.login();
		// The failure message carries an empty text.
		assertEquals("", Host.message("googlePlusSignInFailed"));
		assertFalse(GooglePlusNative.isSignedIn());
	}

	@Test
	public void unlockedAchievementsAreLoaded() throws Exception {
		signedIn();
		GooglePlusNative.unlockAchievement("first-win");
		GooglePlusNative.loadAchievemtns();
		final List<Integer> counts = new ArrayList<Integer>();
		// Reads the count through the games client's own listener; the answer may come later, so
		// counts is only read after Host.await has driven the looper until one entry arrives.
		GooglePlusNative.getInterface().getGamesClient().loadAchievements(new OnAchievementsLoadedListener() {
			@Override
			public void onAchievementsLoaded(int status, AchievementBuffer buffer) {
				counts.add(buffer.getCount());
			}
		});
		Host.await("achievements", () -> counts.size() == 1);
		// At least one rather than exactly one, as the loaded buffer may hold other achievements
		// besides first-win.
		assertTrue(counts.get(0) >= 1);
	}

	@Test
	public void unlockAchievementImmediateSendsItsResult() throws Exception {
		signedIn();
		GooglePlusNative.unlockAchievementImmediate("ten-wins");
		// The message text is a JSON object holding the achievement's ID and a Status, which must
		// be 0 here.
		JSONObject result = new JSONObject(Host.message("googlePlusAchievementUpdated"));
		assertEquals("ten-wins", result.getString("ID"));
		assertEquals(0, result.getInt("Status"));
	}

	@Test
	public void showAchievementsStartsTheirScreen() throws Exception {
		signedIn();
		GooglePlusNative.showAchievements();
		// showAchievements starts the screen for a result with ACTIVITY_REQUEST_CODE, so the
		// answer comes back to the bridge's onActivityResult.
		ShadowActivity.IntentForResult started = shadowOf(bridge).getNextStartedActivityForResult();
		assertEquals(GooglePlusNative.ACTIVITY_REQUEST_CODE, started.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
	}

	@Test
	public void getGoogleAccountsListsEachGoogleAccountWithAKey() throws Exception {
		// With no accounts registered the result is the empty JSON array.
		assertEquals("[]", GooglePlusNative.getGoogleAccounts());
		// A non-Google account is added first to show that only accounts of type "com.google" are
		// listed.
		shadowOf(AccountManager.get(bridge)).addAccount(new Account("other@example.org", "com.example"));
		shadowOf(AccountManager.get(bridge)).addAccount(new Account("player@example.org", "com.google"));
		JSONArray accounts = new JSONArray(GooglePlusNative.getGoogleAccounts());
		assertEquals(1, accounts.length());
		assertEquals("player@example.org", accounts.getJSONObject(0).getString("name"));
		// Only checks that a key is present and non-empty, not its value.
		assertFalse(accounts.getJSONObject(0).getString("key").isEmpty());
	}
}
