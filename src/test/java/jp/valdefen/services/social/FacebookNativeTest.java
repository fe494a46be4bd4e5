/*
 * Robolectric tests that drive FacebookNative's static methods and check what each one sends to
 * Unity and to Host's graph. launch starts the bridge through Host.launch before every test. A
 * test then either logs in first through loggedIn or lets the call under test start the login,
 * completing it with Host.facebookLogin. Results are read back by Unity method name with
 * Host.message and Host.messages, graph requests are found by path with request, and asynchronous
 * steps are awaited with Host.await.
 */
package jp.valdefen.services.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.HttpMethod;

import java.util.Arrays;
import java.util.List;

import jp.valdefen.common.Base64;
import jp.valdefen.sukimax.Host;
import jp.valdefen.sukimax.R;
import jp.valdefen.sukimax.UnityPlayerBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookNativeTest {

	/**
	 * A login result that grants the token DEF. Tests use it when a call asks for more
	 * permissions, then check that later requests carry DEF.
	 */
	private static final String GRANTED = "fbconnect://success#access_token=DEF&expires_in=3600";
	private static final String FRIENDS = "FROM user WHERE uid in (SELECT uid2 FROM friend where uid1 = me())";

	private UnityPlayerBridge bridge;

	@Before
	public void launch() throws Exception {
		bridge = Host.launch(Host.store());
	}

	/**
	 * Logs in with no extra permissions and completes the dialog with Host.TOKEN, after which
	 * getAccessToken returns ABC, as the first test checks.
	 */
	private void loggedIn() throws Exception {
		FacebookNative.login("");
		Host.facebookLogin(bridge, Host.TOKEN);
	}

	/** The request that reached the Graph stand-in on a path ending so. */
	private JSONObject request(final String path) throws Exception {
		// A one-element array, so the lambda can pass the match out. The last recorded request
		// whose path ends with path wins.
		final JSONObject[] found = new JSONObject[1];
		Host.await(path, () -> {
			// Iterates under the list's own lock, so additions made under that lock cannot change
			// the list mid-loop.
			synchronized (Host.graph.requests) {
				for (JSONObject request : Host.graph.requests) {
					found[0] = request.optString("path").endsWith(path) ? request : found[0];
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Checks the count first, then that each query appears as a "q" value somewhere in the joined
	 * messages. Order is not checked, so the messages may arrive in any order.
	 */
	private static void assertQueries(List<String> messages, String... queries) throws Exception {
		assertEquals(queries.length, messages.size());
		for (String query : queries) {
			assertTrue(query + " in " + messages, messages.toString().contains("\"q\":\"" + query + "\""));
		}
	}

	@Test
	public void loginOpensTheSessionThenAsksForThePermissions() throws Exception {
		FacebookNative.login("email,user_likes");
		Host.facebookLogin(bridge, Host.TOKEN);
		assertTrue(FacebookNative.isVaildSession());
		assertEquals("ABC", FacebookNative.getAccessToken());
		// A second login, completed with a cancel URL, returns the page that asked for the
		// permissions. Its scope must list both, with the comma percent-encoded as %2C.
		String page = Host.facebookLogin(bridge, "fbconnect://cancel");
		assertTrue(page, page.contains("scope=email%2Cuser_likes&"));
		// No activity may have been started for a result along the way.
		assertNull(shadowOf(bridge).getNextStartedActivityForResult());
	}

	@Test
	public void loginWithoutPermissionsAsksForNoneAndLogoutClearsTheSession() throws Exception {
		loggedIn();
		// An empty permission string must not start a permission request.
		assertNull(shadowOf(bridge).getNextStartedActivityForResult());
		FacebookNative.logout();
		assertFalse(FacebookNative.isVaildSession());
		// After logout, the token reads as an empty string, not null.
		assertEquals("", FacebookNative.getAccessToken());
	}

	@Test
	public void getMeLogsInFirstThenSendsItsQuery() throws Exception {
		// Called before any login, so getMe must start the login itself and send its query once
		// the login completes.
		FacebookNative.getMe();
		Host.facebookLogin(bridge, Host.TOKEN);
		assertQueries(Arrays.asList(Host.message("facebookGetMeCompleted")),
				"SELECT uid, name, first_name, last_name, is_app_user FROM user WHERE  uid = me()");
		FacebookNative.login("publish_actions");
		Host.facebookLogin(bridge, GRANTED);
		Host.await("the new token", () -> "DEF".equals(FacebookNative.getAccessToken()));
		FacebookNative.getUsers("1");
		Host.message("facebookGetUsersCompleted");
		// The sleep and idle give any repeated getMe result time to arrive, so the count of one
		// proves the later login and query did not resend it.
		Thread.sleep(200);
		Host.idle();
		assertEquals(1, Host.messages("facebookGetMeCompleted").size());
	}

	@Test
	public void getFriendsBuildsEachOverloadsQuery() throws Exception {
		loggedIn();
		// Three overloads. As the expected queries show, (20, 10) includes the player with LIMIT
		// 20, 10; the three-argument form adds no filter; and the four-argument form with true
		// adds is_app_user = 1.
		FacebookNative.getFriends(20, 10);
		FacebookNative.getFriends(false, 0, 5);
		FacebookNative.getFriends(true, false, 0, 5);
		Host.await("friends", () -> Host.messages("facebookGetFriendsCompleted").size() == 3);
		// The queries are compared as exact text, missing spaces included, as FacebookNative
		// builds them.
		String select = "SELECT uid, name, first_name, last_name, is_app_user FROM user WHERE ";
		assertQueries(Host.messages("facebookGetFriendsCompleted"),
				select + "uid in (SELECT uid2 FROM friend where uid1 = me())or uid = me()ORDER BY rand() LIMIT 20, 10",
				select + "uid in (SELECT uid2 FROM friend where uid1 = me())ORDER BY rand() LIMIT 0, 5",
				select + "is_app_user = 1 and  uid in (SELECT uid2 FROM friend where uid1 = me())ORDER BY rand() LIMIT 0, 5");
	}

	@Test
	public void getUsersQueriesTheGivenUids() throws Exception {
		loggedIn();
		FacebookNative.getUsers("1,2");
		assertQueries(Arrays.asList(Host.message("facebookGetUsersCompleted")),
				"SELECT uid , first_name, last_name, is_app_user FROM user WHERE uid in (1,2)");
	}

	@Test
	public void postToWallWithDialogTellsAPostFromADialogClosedWithoutOne() throws Exception {
		loggedIn();
		FacebookNative.postToWallWithDialog("http://example.org", "name", "", null, "http://example.org/p.png");
		// A dialog result that carries a post_id counts as posted.
		Host.completeDialog("fbconnect://success?post_id=1_2");
		assertEquals("", Host.message("facebookPostToWallCompleted"));
		// Counts the dialogs shown so far, so the next assertion proves the publish login opens
		// exactly one new dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		FacebookNative.login("publish_actions");
		Host.facebookLogin(bridge, GRANTED);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		FacebookNative.postToWallWithDialog("", "", "", "", "");
		// A success URL without a post_id is reported to Unity as the error cancelled.
		Host.completeDialog("fbconnect://success");
		assertEquals("cancelled", Host.message("facebookPostToWallError"));
	}

	@Test
	public void postToWallAsksToPublishThenPostsEveryField() throws Exception {
		loggedIn();
		FacebookNative.postToWall("hello", "http://example.org", "title", "caption", "description", "http://example.org/p.png");
		// postToWall must first ask for publishing permission, so the returned login page mentions
		// publish_stream.
		assertTrue(Host.facebookLogin(bridge, GRANTED).contains("publish_stream"));
		assertEquals("", Host.message("facebookPostToWallCompleted"));
		// The feed request must carry the newly granted token DEF, use POST and include the given
		// fields.
		JSONObject feed = request("/feed");
		assertEquals("DEF", feed.getString("access_token"));
		assertEquals("POST", feed.getString("method"));
		assertEquals("hello", feed.getString("message"));
		assertEquals("title", feed.getString("name"));
	}

	@Test
	public void postPhotoUploadsTheDecodedImageAndRefusesBadBase64() throws Exception {
		// Bad Base64 is refused before any login, and the exact error text is sent to Unity.
		FacebookNative.postPhoto("caption", "not base64!");
		assertEquals("imageBase64 format error.", Host.message("facebookPostPhotoError"));
		loggedIn();
		// Valid image data followed by a publish grant; the upload must use DEF and send the
		// caption as its message.
		FacebookNative.postPhoto("caption", Base64.encode(new byte[] {1, 2, 3}));
		Host.facebookLogin(bridge, GRANTED);
		assertEquals("", Host.message("facebookPostPhotoCompleted"));
		JSONObject photo = request("photos");
		assertEquals("DEF", photo.getString("access_token"));
		assertEquals("caption", photo.getString("message"));
		assertTrue(photo.getInt("picture") > 0);
	}

	@Test
	public void getAppRequestsFiltersByRecipientAndSender() throws Exception {
		loggedIn();
		// With no recipient, the query uses me(), and an empty sender adds no sender filter; ("5",
		// "7") filters on both.
		FacebookNative.getAppRequests(null, "");
		FacebookNative.getAppRequests("5", "7");
		Host.await("app requests", () -> Host.messages("facebookGetAppRequestsCompleted").size() == 2);
		// The app id comes from the facebook_id string resource, so the expected query follows
		// whatever that resource holds.
		String select = "SELECT request_id , sender_uid,created_time,message, data  FROM apprequest WHERE app_id= "
				+ bridge.getString(R.string.facebook_id) + " and recipient_uid = ";
		assertQueries(Host.messages("facebookGetAppRequestsCompleted"), select + "me()", select + "5 and sender_uid = 7");
	}

	@Test
	public void postAppRequestSendsAFrictionlessRequest() throws Exception {
		loggedIn();
		FacebookNative.postAppRequest("gift");
		// postAppRequest's result arrives under facebookGetAppRequestsCompleted, and its data must
		// carry gift and frictionless set to 1.
		String data = Host.message("facebookGetAppRequestsCompleted");
		assertTrue(data, data.contains("\"data\":\"gift\"") && data.contains("\"frictionless\":\"1\""));
		assertTrue(request("me/apprequests").has("message"));
	}

	@Test
	public void postAppRequestWithDialogToastsSentCancelledAndError() throws Exception {
		loggedIn();
		FacebookNative.postAppRequest("5", "title", "message", "data", true);
		// A request id in the dialog result counts as sent, a bare success URL counts as
		// cancelled, and an error in the URL counts as an error. Each case shows its own toast.
		Host.completeDialog("fbconnect://success?request=99");
		assertEquals("", Host.message("facebookPostAppRequestCompleted"));
		assertEquals(bridge.getString(R.string.toast_facebook_sent), ShadowToast.getTextOfLatestToast());

		FacebookNative.postAppRequest(null, null, "message", null, false);
		Host.completeDialog("fbconnect://success");
		assertEquals("Request cancelled", Host.message("facebookPostAppRequestError"));
		assertEquals(bridge.getString(R.string.toast_facebook_canceled), ShadowToast.getTextOfLatestToast());

		FacebookNative.postAppRequest(null, null, "message", null, false);
		Host.completeDialog("fbconnect://success?error=server_error&error_msg=Try+later");
		// Waits for the second error message, so the latest one is the dialog error and not the
		// earlier cancellation.
		Host.await("dialog error", () -> Host.messages("facebookPostAppRequestError").size() == 2);
		assertNotEquals("Request cancelled", Host.message("facebookPostAppRequestError"));
		assertEquals(bridge.getString(R.string.toast_facebook_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAppRequestDeletesItsPath() throws Exception {
		loggedIn();
		FacebookNative.deleteAppRequest("99");
		assertEquals("", Host.message("facebookDeleteAppRequestCompleted"));
		// Deleting sends DELETE to the request's own path.
		assertEquals("DELETE", request("/99").getString("method"));
	}

	@Test
	public void postScorePostsTheScore() throws Exception {
		loggedIn();
		FacebookNative.postScore(1234);
		assertEquals("", Host.message("facebookPostScoreCompleted"));
		// The numeric score reaches the graph as text.
		assertEquals("1234", request("me/scores").getString("score"));
	}

	@Test
	public void getScoresBuildsEachMultiQuery() throws Exception {
		loggedIn();
		FacebookNative.getMyScore();
		FacebookNative.getFriendScores(true);
		FacebookNative.getUserScores("1,2", false);
		Host.await("scores", () -> Host.messages("facebookGetScoresCompleted").size() == 3);
		// Each multi-query pairs a scores query with a users query over the same ids: me() alone,
		// friends plus me, or the given list. getFriendScores(true) adds the player, while
		// getUserScores with false does not.
		String scores = "{'scores':'SELECT user_id ,value FROM score WHERE user_id ";
		String users = "','users':'SELECT uid , first_name, last_name, is_app_user FROM user WHERE uid ";
		String friends = "IN (SELECT uid2 FROM friend where uid1 = me())";
		assertQueries(Host.messages("facebookGetScoresCompleted"), scores + " = me()" + users + " = me()'}",
				scores + friends + " or user_id = me()" + users + friends + " or uid = me()'}",
				scores + "IN (1,2)" + users + "IN (1,2)'}");
	}

	@Test
	public void postAchievementFromUnitysThreadLogsInFirstThenPosts() throws Exception {
		// Called from a thread other than the main one. The join ensures the call has returned
		// before the login is completed.
		Thread unity = new Thread(() -> FacebookNative.postAchievement("http://example.org/a1"));
		unity.start();
		unity.join();
		Host.facebookLogin(bridge, Host.TOKEN);
		assertEquals("http://example.org/a1", request("me/achievements").getString("achievement"));
		// The success log arrives asynchronously, so the test waits for exactly one entry under
		// the Facebook tag.
		Host.await("the log", () -> ShadowLog.getLogsForTag("Facebook").size() == 1);
		assertEquals("Achievement posted successfully", ShadowLog.getLogsForTag("Facebook").get(0).msg);
	}

	@Test
	public void postCustomRequestSendsTheProfileToTheGivenPathAndMethod() throws Exception {
		loggedIn();
		// The third argument is sent as the profile parameter, and the method is taken from the
		// string.
		FacebookNative.postCustomRequest("me/sample:jump", "GET", "http://example.org/u/5");
		JSONObject jump = request("me/sample:jump");
		assertEquals("GET", jump.getString("method"));
		assertEquals("http://example.org/u/5", jump.getString("profile"));
	}

	@Test
	public void convertToHttpMethodMatchesExactNames() {
		assertEquals(HttpMethod.POST, FacebookNative.convertToHttpMethod("POST"));
		assertEquals(HttpMethod.GET, FacebookNative.convertToHttpMethod("GET"));
		assertEquals(HttpMethod.DELETE, FacebookNative.convertToHttpMethod("DELETE"));
		// Matching is case-sensitive, so lower-case post gives null.
		assertNull(FacebookNative.convertToHttpMethod("post"));
	}
}
