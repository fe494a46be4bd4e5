/*
 * Checks that one launch sets up the activity for all three bridges: getActivity returns it,
 * Facebook's getMe with no session starts LoginActivity for a result, Google login with no account
 * fails with an empty message, and a quiet restore still reaches "paymentsFinished".
 */
package jp.valdefen.sukimax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.LoginActivity;

import jp.valdefen.services.social.FacebookNative;
import jp.valdefen.services.social.GooglePlusNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerBridgeTest {

	@Test
	public void launchStartsTheThreeBridgesOnIt() throws Exception {
		UnityPlayerBridge bridge = Host.launch(Host.store());
		assertSame(bridge, UnityPlayerBridge.getActivity());

		FacebookNative.getMe();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(bridge).getNextStartedActivityForResult().intent.getComponent().getClassName());
		GooglePlusNative.login();
		assertEquals("", Host.message("googlePlusSignInFailed"));
		InAppBillingHelper.restorePurchasedItem(false);
		Host.message("paymentsFinished");
	}
}
