package jp.valdefen.sukimax;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import jp.valdefen.services.social.FacebookNative;
import jp.valdefen.services.social.GooglePlusNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: Unity's part and no more. It starts the stand-ins, launches UnityPlayerBridge under
 * Robolectric, calls a few bridges as the game's scripts would, and prints what reached Unity.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		UnityPlayerBridge bridge = Host.launch(Host.store());
		System.out.println("UnityPlayerBridge created: " + (UnityPlayerBridge.getActivity() == bridge)
				+ "; Facebook, Google Play Games and billing started on it");

		FacebookNative.getMe();
		Host.facebookLogin(bridge, Host.TOKEN);
		Host.message("facebookGetMeCompleted");
		FacebookNative.postScore(4200);
		Host.message("facebookPostScoreCompleted");
		System.out.println("Facebook session valid: " + FacebookNative.isVaildSession());

		shadowOf(AccountManager.get(bridge)).addAccount(new Account("player@example.org", "com.google"));
		GooglePlusNative.login();
		Host.message("googlePlusSignInSucceeded");
		GooglePlusNative.unlockAchievementImmediate("first-win");
		Host.message("googlePlusAchievementUpdated");
		System.out.println("Google accounts: " + GooglePlusNative.getGoogleAccounts());

		System.out.println("Price of sukimax.coin100: " + InAppBillingHelper.getProductPrice("sukimax.coin100"));
		InAppBillingHelper.restorePurchasedItem(false);
		Host.message("paymentsFinished");
	}
}
