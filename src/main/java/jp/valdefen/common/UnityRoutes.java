/*
 * Routes every native result to Unity through one static send, which passes the game object name,
 * a method name and a string to UnityPlayer.UnitySendMessage. The two nested classes group the
 * messages by service, and callers reach them through the singletons FACEBOOK and GOOGLEPLUS. Each
 * method hard-codes its Unity method name, and UnitySendMessage finds the receiver by that name,
 * so a script on NativeReceiver must have a method spelled the same way.
 */
package jp.valdefen.common;

import com.unity3d.player.UnityPlayer;

/**
 * The messages that the bridges send back to Unity, all to the game object NativeReceiver. A
 * message is named after its area and the method, without a leading "send" or "on": for example
 * FACEBOOK.sendGetMeCompleted(data) sends "facebookGetMeCompleted". A method with no argument
 * sends an empty string.
 */
public final class UnityRoutes {

	/**
	 * Every message goes to this one object, so the Unity scene must contain a GameObject of
	 * exactly this name for any message to arrive.
	 */
	public static final String GAME_OBJECT = "NativeReceiver";

	public static final Facebook FACEBOOK = new Facebook();
	public static final GooglePlus GOOGLEPLUS = new GooglePlus();

	private UnityRoutes() {
	}

	/**
	 * Package-private, so the routes here and other classes in jp.valdefen.common can call it,
	 * while bridges in other packages go through FACEBOOK or GOOGLEPLUS.
	 */
	static void send(String method, String message) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
	}

	public static final class Facebook {
		public void sendGetMeCompleted(String data) { send("facebookGetMeCompleted", data); }
		public void sendGetMeError(String error) { send("facebookGetMeError", error); }
		public void sendGetFriendsCompleted(String data) { send("facebookGetFriendsCompleted", data); }
		public void sendGetFriendsError(String error) { send("facebookGetFriendsError", error); }
		public void sendGetUsersCompleted(String data) { send("facebookGetUsersCompleted", data); }
		public void sendGetUsersError(String error) { send("facebookGetUsersError", error); }
		/**
		 * Completions that carry no data send an empty string, so the Unity handler receives ""
		 * rather than null.
		 */
		public void sendPostToWallCompleted() { send("facebookPostToWallCompleted", ""); }
		public void sendPostToWallError(String error) { send("facebookPostToWallError", error); }
		public void sendPostPhotoCompleted() { send("facebookPostPhotoCompleted", ""); }
		public void sendPostPhotoError(String error) { send("facebookPostPhotoError", error); }
		public void sendGetAppRequestsCompleted(String data) { send("facebookGetAppRequestsCompleted", data); }
		public void sendGetAppRequestsError(String error) { send("facebookGetAppRequestsError", error); }
		public void sendPostAppRequestCompleted() { send("facebookPostAppRequestCompleted", ""); }
		public void sendPostAppRequestError(String error) { send("facebookPostAppRequestError", error); }
		public void sendDeleteAppRequestCompleted() { send("facebookDeleteAppRequestCompleted", ""); }
		public void sendDeleteAppRequestError(String error) { send("facebookDeleteAppRequestError", error); }
		/**
		 * Unlike the methods around them, these two lack the send prefix, yet they still map to
		 * facebookPostScoreCompleted and facebookPostScoreError.
		 */
		public void postScoreCompleted() { send("facebookPostScoreCompleted", ""); }
		public void postScoreError(String error) { send("facebookPostScoreError", error); }
		public void sendGetScoresCompleted(String data) { send("facebookGetScoresCompleted", data); }
		public void sendGetScoresError(String error) { send("facebookGetScoresError", error); }
	}

	public static final class GooglePlus {
		/**
		 * These methods are named like listener callbacks, with an on prefix; the Unity method
		 * drops the on and gets a googlePlus prefix instead.
		 */
		public void onAchievementUpdated(String json) { send("googlePlusAchievementUpdated", json); }
		public void onSignInFailed() { send("googlePlusSignInFailed", ""); }
		public void onSignInSucceeded() { send("googlePlusSignInSucceeded", ""); }
	}
}
