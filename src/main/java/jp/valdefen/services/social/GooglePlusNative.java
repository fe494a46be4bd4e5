/*
 * Exposes Google Play Games sign-in and achievements to Unity through static methods backed by one
 * instance that init creates. init builds a GameHelper for the games client with this instance as
 * listener, so sign-in results come back through onSignInFailed and onSignInSucceeded and go on to
 * UnityRoutes.GOOGLEPLUS. Achievement calls are handed to an Achievements object, and
 * getGoogleAccounts lists the device's Google accounts as a JSON array. Every static method except
 * getGoogleAccounts dereferences INSTANCE, so init must run first.
 */
package jp.valdefen.services.social;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import jp.valdefen.common.UnityRoutes;
import jp.valdefen.sukimax.UnityPlayerBridge;
import jp.valdefen.util.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusNative implements GameHelper.GameHelperListener{
	
	public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * Never assigned in this class, so setup receives null for the extra scopes.
     */
    private String[] mAdditionalScopes ;
    private GameHelper mHelper ;

    private Achievements achievements ;

    static private GooglePlusNative INSTANCE ;

    static public GameHelper getInterface(){return INSTANCE.mHelper;}

    static public void init(Activity ac){

        // Each call replaces the instance, its helper and its Achievements object.
        INSTANCE = new GooglePlusNative() ;

        INSTANCE.mHelper = new GameHelper(ac);
        INSTANCE.mHelper.setup(INSTANCE,GameHelper.CLIENT_GAMES, INSTANCE.mAdditionalScopes);

        INSTANCE.achievements = new Achievements() ;
    }

    static public void login() {
       INSTANCE.mHelper.beginUserInitiatedSignIn();
    }
    static public void logout() {
        INSTANCE.mHelper.signOut();
    }
    static public boolean isSignedIn() {
        return INSTANCE.mHelper.isSignedIn() ;
    }

    static public void unlockAchievement(String achieve_id){
        INSTANCE.achievements.unlockAchievement(achieve_id);
    }

    static public void unlockAchievementImmediate(String achieve_id){
    	// Sends the update result to Unity as JSON with ID and Status fields; if a put fails, the
    	// error is only printed and the partly filled object is still sent.
    	INSTANCE.achievements.unlockAchievementImmediate(new OnAchievementUpdatedListener() {
            @Override
            public void onAchievementUpdated(int statusCode, String achievementId) {
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("ID", achievementId);
                    jObject.put("Status", statusCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UnityRoutes.GOOGLEPLUS.onAchievementUpdated(jObject.toString());
            }
        },achieve_id);
    }

    static public void showAchievements() {
    	INSTANCE.achievements.showAchievements();
    }

    static public void loadAchievemtns() {

        INSTANCE.mHelper.getGamesClient().loadAchievements(new OnAchievementsLoadedListener() {

            @Override
            public void onAchievementsLoaded(int status, AchievementBuffer aBuffer) {
                if (status == GamesClient.STATUS_OK) {
                    aBuffer.getCount();
                }
                // The buffer is closed whatever the status.
                aBuffer.close();
            }
        });
    }

    static public String getGoogleAccounts(){

        JSONArray jArray = new JSONArray() ;

        AccountManager accountManager = AccountManager.get(UnityPlayerBridge.getActivity());

        // Builds one JSON object per account of type com.google, holding the name and a key from
        // Crypto.encrypt of "1:<current millis>:<name>"; if encryption throws, the key stays
        // empty.
        for (Account account : accountManager.getAccountsByType("com.google")) {

            JSONObject jObject = new JSONObject();
    		String encrypted = "" ;
    		try {
    			final String ver = "1" ;
    			long currentTime = System.currentTimeMillis() ; 
    			String data = ver + ":" + String.valueOf(currentTime) + ":" + account.name ;
    			encrypted = Crypto.encrypt(data) ;
    		} catch (Exception e) {
    			e.printStackTrace();
            }
    		
            try {
                jObject.put("name",account.name);
                jObject.put("key",encrypted);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jArray.put(jObject);

        }

        return jArray.toString();
    }
    
    

	@Override
	public void onSignInFailed() {
		UnityRoutes.GOOGLEPLUS.onSignInFailed();
	}

	@Override
	public void onSignInSucceeded() {
		UnityRoutes.GOOGLEPLUS.onSignInSucceeded();
	}


	public static final int ACTIVITY_REQUEST_CODE = 3343259;

}
