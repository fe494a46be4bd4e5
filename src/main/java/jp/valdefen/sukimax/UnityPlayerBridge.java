/*
 * Keeps the launched activity in a static, so code without an activity can reach it. After Unity's
 * own onCreate, it starts the Facebook, Google Plus and billing bridges. Activity results go to
 * billing first and otherwise to the active Facebook session.
 */
package jp.valdefen.sukimax;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.unity3d.player.UnityPlayerActivity;

import jp.valdefen.services.social.FacebookNative;
import jp.valdefen.services.social.GooglePlusNative;

/**
 * The activity that the app launches. It starts the three bridges and hands them the results of
 * the activities they start.
 */
public class UnityPlayerBridge extends UnityPlayerActivity {

	/**
	 * Set in onCreate and never cleared, so it stays null until the first create.
	 */
	private static Activity activity;

	public static Activity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		FacebookNative.init(this);
		GooglePlusNative.init(this);
		InAppBillingHelper.init(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When InAppBillingHelper.onActivityResult returns true, the Facebook session never sees
		// the result.
		if (InAppBillingHelper.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
