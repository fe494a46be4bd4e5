/*
 * Bridges calls from Unity to the Facebook Android SDK through static methods that share one
 * Activity, set by init. Most reads build an FQL query, wrap it in a Request with no session and
 * pass it to executeRequestAsync. That method attaches the active session, first opening one with
 * login UI when needed, and runs the request on the UI thread. Each callback reports the
 * response's data string or an error message back through UnityRoutes.FACEBOOK. Story and photo
 * posts first go through setPublishPermissions, which asks for publish_stream only when it is
 * missing, while the dialog methods open a session themselves and show a WebDialog once it is
 * open.
 */
package jp.valdefen.services.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdefen.common.Base64;
import jp.valdefen.common.UnityRoutes;
import jp.valdefen.sukimax.R;

import org.json.JSONException;

public class FacebookNative {
	
	/**
	 * Host Activity for opening sessions, showing dialogs, reading resources and posting to the UI
	 * thread; it stays null until init runs, so init must come before any call that opens a
	 * session or runs a request.
	 */
	static Activity activity;
	
	static public void init(Activity ac){
		activity = ac ;
	}
	
	static public void login(String permissions){
		
		// A null or empty string gives no permissions; otherwise the string is split on commas
		// with no trimming, so "a, b" yields "a" and " b".
		final String[] split = (permissions!=null && !"".equals(permissions)) ? permissions.split(",") : null ;
		
		final List<String> permissionList = new ArrayList<String>() ;
		
		if(split!=null){
			for (String permission : split) {
				permissionList.add(permission) ;
			}
		}
		
		Session session = Session.getActiveSession();
		
		
		// With a session already open, only the extra permissions are asked for, and nothing is
		// sent afterwards because the request argument is null.
		if(session != null && session.isOpened()) {
			setPublishPermissions(permissionList, null) ;
		}else{
		    // Opens a session with login UI. Once the session is open and permissions are wanted,
		    // the callback removes itself so that later state changes don't ask again; with an
		    // empty list it stays attached and does nothing.
		    Session.openActiveSession(activity, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if(session.isOpened() && permissionList.size()>0){
						session.removeCallback(this);
						setPublishPermissions(permissionList, null) ;
					}
				}
		    });
		}
	
	}

	static public void logout(){
		Session session = Session.getActiveSession();
		// Clears the cached token and drops the active session, so the next call starts a fresh
		// login; without an active session this does nothing.
		if (session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}
	static public String getAccessToken(){
		Session session = Session.getActiveSession();
		// Returns the empty string rather than null when there is no active session.
		return session!=null ?session.getAccessToken() : "" ;
	}
	 
	static public boolean isVaildSession(){
		Session session = Session.getActiveSession();
		// An absent session counts as not valid; otherwise the result is whether the session is
		// opened.
		return session!=null ? session.isOpened() : false;
	}
	
	static public void getMe(){
		Bundle params = new Bundle();
		params.putString("q", "SELECT uid, name, first_name, last_name, is_app_user FROM user WHERE  uid = me()");
		// The null session is replaced by the active one in executeRequestAsync before the request
		// runs.
		Request request = new Request(null,"fql",params, HttpMethod.GET, new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					try {
						// The FQL rows sit under the data key and are forwarded as a raw JSON
						// string; a missing graph object or key lands in the catch and is reported
						// as a GetMe error.
						String data = response.getGraphObject().getInnerJSONObject().getString("data");
						UnityRoutes.FACEBOOK.sendGetMeCompleted(data);
					} catch (Exception e) {
						UnityRoutes.FACEBOOK.sendGetMeError(e.getMessage());
					}
                } else {
                	UnityRoutes.FACEBOOK.sendGetMeError(response.getError().getErrorMessage());
                }
			}
		});
		
		executeRequestAsync(request);
	}
	
	/**
	 * Shorthand that includes the current user along with the friends.
	 */
	static public void getFriends(int offset,int count){
		getFriends(true,offset, count) ;
	}
	static public void getFriends(boolean includeMe,int offset,int count){
		
		final StringBuilder queryStringBuilder = new StringBuilder(); 
 
		queryStringBuilder.append("SELECT uid, name, first_name, last_name, is_app_user FROM user ") ;
		queryStringBuilder.append("WHERE uid in (SELECT uid2 FROM friend where uid1 = me())") ;
		queryStringBuilder.append(includeMe ? "or uid = me()" : "");
		queryStringBuilder.append("ORDER BY rand() ");
		// The rows are ordered randomly, and LIMIT offset, count picks a slice of them; offset 20
		// with count 10 ends the query with "LIMIT 20, 10".
		queryStringBuilder.append("LIMIT ").append(offset) ;
		queryStringBuilder.append(", ").append(count);

		friendsRequestInvoke(queryStringBuilder.toString());
	}
		
	static public void getFriends(boolean appUser,boolean includeMe,int offset,int count){
		
		final StringBuilder queryStringBuilder = new StringBuilder(); 
 
		queryStringBuilder.append("SELECT uid, name, first_name, last_name, is_app_user FROM user ") ;
		// Filters on is_app_user: 1 keeps friends who use the app and 0 keeps those who don't.
		queryStringBuilder.append("WHERE is_app_user = ").append(appUser ? "1" : "0") ;
		queryStringBuilder.append(" and  uid in (SELECT uid2 FROM friend where uid1 = me())") ;
		queryStringBuilder.append(includeMe ? "or uid = me()" : "");
		queryStringBuilder.append("ORDER BY rand() ");
		queryStringBuilder.append("LIMIT ").append(offset) ;
		queryStringBuilder.append(", ").append(count);

		friendsRequestInvoke(queryStringBuilder.toString());
	}
	
	/**
	 * Shared sender for both friend queries; results and errors go to the GetFriends routes.
	 */
	private static void friendsRequestInvoke(String fql){
		Bundle params = new Bundle();
		params.putString("q", fql);
		
		Request request = new Request(null,"fql",params, HttpMethod.GET, new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {

				if (response.getError() == null) {
					try {
						String data = response.getGraphObject().getInnerJSONObject().getString("data");
						UnityRoutes.FACEBOOK.sendGetFriendsCompleted(data);
					} catch (Exception e) {
						UnityRoutes.FACEBOOK.sendGetFriendsError(e.getMessage());
					}
                } else {
                	UnityRoutes.FACEBOOK.sendGetFriendsError(response.getError().getErrorMessage());
                }
				
			}
		});
		executeRequestAsync(request);
	}
	
	static public void getUsers(String users){
		
		Bundle params = new Bundle();
		// users goes into the IN list as given, so callers pass comma-separated uids such as
		// "1,2,3".
		params.putString("q", "SELECT uid , first_name, last_name, is_app_user FROM user WHERE uid in ("+users+")");

		Request request = new Request(null,"fql",params, HttpMethod.GET, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					try {
						String data = response.getGraphObject().getInnerJSONObject().getString("data");
						UnityRoutes.FACEBOOK.sendGetUsersCompleted(data);
					} catch (Exception e) {
						UnityRoutes.FACEBOOK.sendGetUsersError(e.getMessage());
					}
                } else {
                	UnityRoutes.FACEBOOK.sendGetUsersError(response.getError().getErrorMessage());
                }
			}
		});
		executeRequestAsync(request);
	}
	
	static public void postToWallWithDialog(final String link,final String name,final String caption,final String description,final String picture){
			// Opens a session with login UI before the feed dialog; the callback removes itself
			// once the session is open so the dialog is shown once.
			Session.openActiveSession(activity, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
					if(session.isOpened()){
						session.removeCallback(this);
						Bundle params = new Bundle();

						// name, caption and description are added only when a link is given, and
						// picture is added on its own; null or empty values are left out.
						if(link!=null && !link.isEmpty()){
							params.putString("link", link);
							
							if(name!=null && !name.isEmpty()){
								params.putString("name", name);
							}
							if(caption!=null && !caption.isEmpty()){
								params.putString("caption", caption);
							}
							if(description!=null && !description.isEmpty()){
								params.putString("description", description);
							}
						}
						
						if(picture!=null && !picture.isEmpty()){
							params.putString("picture", picture);
						}
						
						WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
								activity,
								Session.getActiveSession(),
								params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values,FacebookException error) {
								if (error == null) {
								    // A post id is only returned when the story was published.
								    final String postId = values.getString("post_id");
								    // A completed dialog with no post id is reported as an error
								    // with the text "cancelled".
								    if (postId != null) {
								    	UnityRoutes.FACEBOOK.sendPostToWallCompleted();
								    } else {
								    	UnityRoutes.FACEBOOK.sendPostToWallError("cancelled");
								    }
								} else {
									UnityRoutes.FACEBOOK.sendPostToWallError(error.getMessage());
								}
							}
				    	})
						.build();
						
						feedDialog.show();
						
					}
			}
		});
		
	}
	
	static public void postToWall(String message, String link_url, String title, String caption, String description, String picture_url){

	    Bundle params = new Bundle();
	    // Unlike the dialog path, every field is put into the bundle even when it is null or
	    // empty.
	    params.putString("name", title);
	    params.putString("link", link_url);
	    params.putString("message", message);
	    params.putString("picture", picture_url);
	    params.putString("caption", caption);
	    params.putString("description", description);
	    
	    Request request = new Request(null,"feed",params, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					UnityRoutes.FACEBOOK.sendPostToWallCompleted();
                } else {
                	UnityRoutes.FACEBOOK.sendPostToWallError(response.getError().getErrorMessage());
                }
			}
		});
	    
	    // Asks only for publish_stream if the session lacks it, and posts once that request has
	    // finished. The post is sent at once when it is already granted.
	    setPublishPermissions(Arrays.asList("publish_stream"), request);
	}
	
	static public void postPhoto(String message,String imageBase64) {

		byte[] data = null;

		try {
			// A decode failure reports an error and returns early, so no upload is built or sent.
			data = Base64.decode(imageBase64);
		} catch (Exception e) {
			UnityRoutes.FACEBOOK.sendPostPhotoError("imageBase64 format error.");
			return;
		}

		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		
		Request request = Request.newUploadPhotoRequest(null, bitmap, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					UnityRoutes.FACEBOOK.sendPostPhotoCompleted();
                } else {
                	UnityRoutes.FACEBOOK.sendPostPhotoError(response.getError().getErrorMessage());
                }
			}
		});

		// The caption text is added to the upload request's own parameter bundle.
		request.getParameters().putString("message", message);

	    // Needs publish_stream like postToWall; the upload goes out after the permission request
	    // finishes, or at once if the permission is already granted.
	    setPublishPermissions(Arrays.asList("publish_stream"), request);
	}

	static public void getAppRequests(String recipient_uid,String sender_uid){
		
		String recipient = "" ;
		
		// Selects the requests sent to this app, using the app id from string resources.
		String strQuery = "SELECT request_id , sender_uid,created_time,message, data  FROM "+
		"apprequest WHERE app_id= "+activity.getString(R.string.facebook_id)+" and recipient_uid = ";
		
		// A null or empty recipient means the logged-in user, giving "recipient_uid = me()";
		// otherwise the uid is inserted as given.
		if(recipient_uid==null || "".equals(recipient_uid)){
			recipient = "me()";
		}else{
			recipient = recipient_uid;
		}
		
		strQuery += recipient ;
		
		// With sender uid 42, " and sender_uid = 42" is appended.
		if(sender_uid != null && !"".equals(sender_uid)){
			strQuery	+= " and sender_uid = "+sender_uid;
		}
		
		Bundle params = new Bundle();
		params.putString("q", strQuery);
		params.putString("locale", "ja_JP");
		Request request = new Request(null,"fql",params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					try {
						String data = response.getGraphObject().getInnerJSONObject().getString("data");
						UnityRoutes.FACEBOOK.sendGetAppRequestsCompleted(data);
					} catch (Exception e) {
						UnityRoutes.FACEBOOK.sendGetAppRequestsError(e.getMessage());
					}
				} else {
					UnityRoutes.FACEBOOK.sendGetAppRequestsError(response.getError().getErrorMessage());
				}
			}
		});
		executeRequestAsync(request);
	}
	
	
	/**
	 * Sends an app request through the Graph API with no dialog, an empty message and frictionless
	 * set to 1; its outcome is reported through the GetAppRequests routes.
	 */
	static public void postAppRequest(String data){
		Bundle params = new Bundle();
		params.putString("message", "");
		params.putString("data",  data);
		params.putString("frictionless",  "1");

		      Request request = new Request(Session.getActiveSession(),"me/apprequests",params, HttpMethod.POST, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() == null) {
							try {
								String data = response.getGraphObject().getInnerJSONObject().getString("data");
								UnityRoutes.FACEBOOK.sendGetAppRequestsCompleted(data);
							} catch (JSONException e) {
								UnityRoutes.FACEBOOK.sendGetAppRequestsError(e.getMessage());
							}
		                } else {
		                	UnityRoutes.FACEBOOK.sendGetAppRequestsError(response.getError().getErrorMessage());
		                }
					}
				});
		      executeRequestAsync(request);

	}
 
	/**
	 * Shows the requests dialog after a login with UI.
	 */
	static public void postAppRequest(final String recipient_uid,final String title,final String message,final String data,final boolean frictionless){

		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
					if(session.isOpened()){
						session.removeCallback(this);
						Bundle params = new Bundle();
						
						// putString skips null or empty values, so an unset title, message or data
						// is left out of the dialog.
						putString(params,"title",title);
						putString(params,"message",message);
						putString(params,"data",data);
						
						if(frictionless){
							putString(params,"frictionless","1");
						}

						// The to parameter is set only when a recipient uid is given.
						if(recipient_uid!=null && !"".equals(recipient_uid)){
							params.putString("to", recipient_uid);
						}

						WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity,Session.getActiveSession(), params))
							.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								@Override
								public void onComplete(Bundle values,FacebookException error) {
									if (error != null) {
										// A cancel exception and a finished dialog without a
										// request id both send "Request cancelled" with the
										// canceled toast; any other error sends its message with
										// the error toast.
										if (error instanceof FacebookOperationCanceledException) {
											UnityRoutes.FACEBOOK.sendPostAppRequestError("Request cancelled");
											Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.toast_facebook_canceled),Toast.LENGTH_SHORT).show();
										} else {
											UnityRoutes.FACEBOOK.sendPostAppRequestError(error.getMessage());
											Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.toast_facebook_error),Toast.LENGTH_SHORT).show();
										}
								    } else {
								    	
								    	// A request id in the result means a request was sent,
								    	// which is reported as success with the sent toast.
								    	final String requestId = values.getString("request");
								    	
								        if (requestId != null) {
								        	UnityRoutes.FACEBOOK.sendPostAppRequestCompleted();
								        	Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.toast_facebook_sent),Toast.LENGTH_SHORT).show();
								        } else {
								            // User clicked the Cancel button
								        	UnityRoutes.FACEBOOK.sendPostAppRequestError("Request cancelled");
								        	Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.toast_facebook_canceled),Toast.LENGTH_SHORT).show();
								        }
								    }
								}
						    })
						    .build();
						    requestsDialog.show();
					}						
			}
		});		
	}
	
	static public void deleteAppRequest(String request_id){
		// request_id itself is the Graph path, so the DELETE targets that object, and no
		// parameters are sent.
		Request request = new Request(null,request_id,null, HttpMethod.DELETE, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					UnityRoutes.FACEBOOK.sendDeleteAppRequestCompleted();
                } else {
                	UnityRoutes.FACEBOOK.sendDeleteAppRequestError(response.getError().getErrorMessage());
                }
			}
		});
		executeRequestAsync(request);
	}	

	
	static public void postScore(int score){
	    Bundle params = new Bundle();
	    // The score goes to me/scores for the current user as an int parameter.
	    params.putInt("score", score);
	    Request postScoreRequest = new Request(Session.getActiveSession(), "me/scores", params, HttpMethod.POST, new Request.Callback() {
	        @Override
	        public void onCompleted(Response response) {
	            if (response.getError() == null) {
	                UnityRoutes.FACEBOOK.postScoreCompleted();
	            } else {
	            	UnityRoutes.FACEBOOK.postScoreError(response.getError().getErrorMessage());
	            }
	        }
	    });
	    
	    executeRequestAsync(postScoreRequest);
	}
	
	static public void getMyScore(){
		// Each entry point passes the filter tail used for both user_id and uid: " = me()" for the
		// user's own score, an IN subquery for friends, or an IN list of given uids.
		getScoresInvoke(" = me()",false);
	}
	static public void getFriendScores(boolean request_me){
		getScoresInvoke("IN (SELECT uid2 FROM friend where uid1 = me())",request_me);
	}
	
	static public void getUserScores(String uid,boolean request_me){
		// uid is inserted as given, so "1,2" gives "IN (1,2)".
		getScoresInvoke("IN ("+uid+")",request_me);
	}

	static public void getScoresInvoke(String fql,boolean request_me){

		// Builds an FQL multi-query holding two named queries, scores and users, that share one
		// filter, and request_me adds an or clause for the current user to both. For " = me()" the
		// scores query reads "SELECT user_id ,value FROM score WHERE user_id  = me()". The data
		// string holding both result sets is forwarded as it is.
		StringBuffer fqlQuery = new StringBuffer();  
		fqlQuery.append("{");
		
		fqlQuery.append("'scores':'SELECT user_id ,value FROM score WHERE user_id ").append(fql).append(request_me?" or user_id = me()":"").append("',");
		fqlQuery.append("'users':'SELECT uid , first_name, last_name, is_app_user FROM user WHERE uid ").append(fql).append(request_me?" or uid = me()":"").append("'");
		
		fqlQuery.append("}");

		Bundle params = new Bundle();
		params.putString("q", fqlQuery.toString());
		params.putString("locale", "ja_JP");
		Request request = new Request(null,"/fql",params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// The response error is not checked first here, so a missing graph object throws
				// and is reported through the catch.
				try {
					UnityRoutes.FACEBOOK.sendGetScoresCompleted(response.getGraphObject().getInnerJSONObject().getString("data"));
				} catch (Exception e) {
					UnityRoutes.FACEBOOK.sendGetScoresError(e.getMessage());
				}
			}
		});
		
		executeRequestAsync(request);
		
	}
	public static HttpMethod convertToHttpMethod(String method) {
		final String POST 		= "POST";
		final String GET 		= "GET";
		final String DELETE 	= "DELETE";
		// Only the exact upper-case names POST, GET and DELETE map to a method; any other value,
		// including lower case or null, yields null.
		return POST.equals(method) ? HttpMethod.POST : GET.equals(method) ? HttpMethod.GET : DELETE.equals(method) ?HttpMethod.DELETE : null;
	}	

	/**
	 * Merges the wanted permissions into those already granted and sends the full list. No
	 * permission is asked for without an active session, or when every permission is already
	 * present. A given request is sent once the permission request has finished, else at once.
	 */
	private static void setPublishPermissions(List<String> permissions, final Request request){
		
		if(Session.getActiveSession()!=null){

			// Copies the granted permissions so that additions don't touch the session's own list.
			List<String> sessionPermissions = new ArrayList<String>(Session.getActiveSession().getPermissions()); 
			
			boolean change = false ;
			
			// Each wanted permission missing from the copy is appended, and change stays false
			// when all of them are already granted.
			for (String permission : permissions) {
				if(!sessionPermissions.contains(permission)){
					sessionPermissions.add(permission) ;
					change = true ;
				}
			}
			
			Session.NewPermissionsRequest reauthRequest = null ;
			
			if(change){
				reauthRequest=new Session.NewPermissionsRequest(activity,sessionPermissions);
				// With no request, no callback is set. Otherwise the callback removes itself on
				// its first state change and then sends the request once.
				reauthRequest.setCallback(request == null ? null : new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						session.removeCallback(this);
						executeRequestAsync(request);
					}
				});
				Session.getActiveSession().requestNewPublishPermissions(reauthRequest);
				// Returning here keeps the request from also being sent at once; it waits for the
				// callback above.
				return;
			}
				
		}
		// Reached without an active session, or when nothing needed to be added;
		// executeRequestAsync then opens a session itself if none is open.
		if(request != null){
			executeRequestAsync(request);
		}
	}
	
	static public void postAchievement(String achievementURL){

		Bundle params = new Bundle();
        params.putString("achievement", achievementURL);
		
        // The outcome is only logged and is not sent back to Unity.
        Request postAchievementRequest = new Request(Session.getActiveSession(), "me/achievements", params, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
					Log.i("Facebook", "Achievement posted successfully");
                } else {
                    Log.e("Facebook", "Posting Achievement failed: " + error.getErrorMessage());
                }
            }
        });
		
        executeRequestAsync(postAchievementRequest);
		
	}
	
	static public void postCustomRequest(String path,String method,String param){
		
		Bundle params = new Bundle();
		// param is sent under the profile key, the method string goes through convertToHttpMethod,
		// and the callback takes no action on the response.
		params.putString("profile", param);
        Request request = new Request(Session.getActiveSession(),path,params, convertToHttpMethod(method), new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				response.getError();
			}
		});
        executeRequestAsync(request);
	}
	
	private static void executeRequestAsync(final Request request){

		
		// Uses the active session when it is open; otherwise it opens one with login UI. In both
		// cases execution is posted to the UI thread, and the session is attached just before
		// execute, so requests built with a null session get one.
		final Session session = Session.getActiveSession();
		
		if(session != null && session.isOpened()){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					request.setSession(session);
					request.executeAsync();
				}
			});
			
		}else{
		    Session.openActiveSession(activity, true, new Session.StatusCallback() {
				@Override
				public void call(final Session session, SessionState state, Exception exception) {
					if(session.isOpened()){
						// Once only, so that a later token update does not send the request again.
						session.removeCallback(this);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								request.setSession(session);
								request.executeAsync();								
							}
						});
					}
				}
		    });
		}
	
	}
	static void putString(Bundle params, String key,String value){
		// Puts a value only when it is non-null and non-empty, so absent fields stay out of the
		// bundle.
		if(value!=null && !"".equals(value)){
			params.putString(key,value);
		}		
	}
	
}
