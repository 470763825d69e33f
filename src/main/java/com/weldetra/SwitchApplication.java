/*
 * Holds the process-wide application object and the static session state that the activities read:
 * login credentials, user id, user address, social tokens and the analytics tracker. Credentials
 * live in the "switchauth" preferences file. setAuth and logout write or clear that file and then
 * call updateAuth, which reloads the cached email, password and id and recomputes the logged flag.
 * onCreate sets the instance that every preference accessor goes through, so it must run before
 * any static helper is used. The Facebook token, the Twitter token pair and the Facebook-connect
 * flag are not cached; they are read from their own preference files on each call.
 */
package com.weldetra;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import nu.gardevan.util.Logger;

public class SwitchApplication extends Application {

	/**
	 * Nothing in this class fills it, so it stays null until setUserAddress is called.
	 */
	private static Address userAddress;
	// The backend's API and media bases and the social network's Graph base; system properties point them elsewhere.
	public static final String BASE_URL = System.getProperty("weldetra.api", "https://app-backend.example/api/");
	public static final String BASE_MEDIA_URL = System.getProperty("weldetra.media", "http://media-bucket.example/app_data/document_root");
	public static final String GRAPH_URL = System.getProperty("weldetra.graph", "https://graph.facebook.com/");
	/**
	 * Built once at class load from BASE_MEDIA_URL, so overriding the media base through its
	 * system property also moves this spot path.
	 */
	public static final String BASE_MEDIA_URL_SPOTS = BASE_MEDIA_URL + "/spot";
	public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	public static final String TAG = "SwitchApp";
	
	/**
	 * Mirrors "email and password are both stored in switchauth"; only updateAuth recomputes it,
	 * and isLogged reads it.
	 */
	private static boolean logged;

	/**
	 * Assigned in onCreate; every static helper that touches preferences dereferences it, so
	 * calling one before the Application is created throws NullPointerException.
	 */
	private static SwitchApplication instance;

	/**
	 * commit writes synchronously, so updateAuth reads back the values just stored.
	 */
	public static void setAuth(String email, String password, int id) {

		SharedPreferences sharedPref = instance.getSharedPreferences(
				"switchauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();

		prefEditor.putString("email", email);
		prefEditor.putString("password", password);
		prefEditor.putInt("id", id);
		prefEditor.commit();

		updateAuth();
	}

	/**
	 * Clears all four preference files that hold session data: credentials, Facebook token,
	 * Twitter token pair and Facebook-connect flag. updateAuth then reloads null email and
	 * password and a zero id, so isLogged becomes false.
	 */
	public static void logout() {
		//Auth
		SharedPreferences sharedPref = instance.getSharedPreferences(
				"switchauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.clear();
		prefEditor.commit();
		//Facebook
		prefEditor = instance.getSharedPreferences(
				"switchfacebook", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		//Twitter
		prefEditor = instance.getSharedPreferences(
				"switchtwitter", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = instance.getSharedPreferences(
				"switchfacebookconnect", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		updateAuth();
	}
	
	/**
	 * Cached copies of the switchauth values; only updateAuth writes them, and the getters below
	 * return them without touching preferences.
	 */
	private static String email;
	private static boolean facebookConnect;
	private static int id;
	private static String password;

	/**
	 * A user counts as logged in only when both email and password are non-null; a missing id
	 * falls back to 0, which is what getUserId returns after logout.
	 */
	private static void updateAuth() {

		SharedPreferences sharedPref = instance.getSharedPreferences(
				"switchauth", Context.MODE_PRIVATE);
		email = sharedPref.getString("email", null);
		password = sharedPref.getString("password", null);
		id = sharedPref.getInt("id", 0);
		setLogged(email != null && password != null);

	}

	public static boolean isLogged() {
		return logged;
	}

	private static void setLogged(boolean logged) {
		SwitchApplication.logged = logged;
	}

	public static int getUserId() {
		return id;
	}

	public static Address getUserAddress() {
		return userAddress;
	}

	public static void setUserAddress(Address userAddress) {
		SwitchApplication.userAddress = userAddress;
	}

	public static String getUserPassword() {
		return password;
	}

	/**
	 * A new handle is built on each call from the cached values, so it follows the latest
	 * updateAuth; after logout both parts are null.
	 */
	public static BasicHandle getBasicAuth() {
		return new BasicHandle(email, password);
	}

	public static SwitchApplication getInstance() {
		return instance;
	}
	
	public static String getUserEmail() {
		return email;
	}

	/**
	 * Read fresh on each call; null when no token was stored or after logout cleared the file.
	 */
	public static String getFacebookToken() {
		return instance.getSharedPreferences(
				"switchfacebook", Context.MODE_PRIVATE).getString("token", null);
	}
	
	public static void setFacebookToken(String accessToken) {

		SharedPreferences sharedPref = instance.getSharedPreferences(
				"switchfacebook", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();

		prefEditor.putString("token", accessToken);
		prefEditor.commit();

	}
	
	public static void setTwitterTokens(String token, String tokenSecret) {
		SharedPreferences sharedPref = instance.getSharedPreferences(
				"switchtwitter", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();

		prefEditor.putString("token", token);
		prefEditor.putString("tokenSecret", tokenSecret);
		prefEditor.commit();
	}
	
	/**
	 * Returns {token, tokenSecret} only when both are stored; if either one is missing the result
	 * is null, never a partial array.
	 */
	public static String[] getTwitterTokens() {
		SharedPreferences sharedPref = instance.getSharedPreferences(
				"switchtwitter", Context.MODE_PRIVATE);
		
			String token = sharedPref.getString("token", null);
			String tokenSecret = sharedPref.getString("tokenSecret", null);
			
		if(token == null || tokenSecret == null) {
			return null;
		} else {
			return new String[] { token, tokenSecret };
		}
	}
	
	public static void setFacebookConnect(boolean connected) {
		SharedPreferences sharedPref = instance.getSharedPreferences(
				"switchfacebookconnect", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean("connected", connected);
		prefEditor.commit(); 
	}
	
	/**
	 * False when the flag was never written or has been cleared by logout.
	 */
	public static boolean isFacebookConnect() {
		return instance.getSharedPreferences(
				"switchfacebookconnect", Context.MODE_PRIVATE).getBoolean("connected", false);
	}
	
	/**
	 * Created in onCreate; activities call sendEvent on it directly, so it is null until the
	 * Application has started.
	 */
	public static Tracker GATracker;
	
	private static GoogleAnalytics GAinstance;
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BitmapAjaxCallback.clearCache();
    }


	@Override
	public void onCreate() {
		super.onCreate();
		
		
		// Logger output follows the build's DEBUG flag, which is false in this build.
		Logger.debugging = BuildConfig.DEBUG;
		Logger.tag = TAG;
		
		// Must come before updateAuth at the end of this method, which reads preferences through
		// instance.
		instance = this;
		
		//Analytics
		GAinstance = GoogleAnalytics.getInstance( this );
		
		GATracker = GAinstance.getTracker( getString( R.string.ga_trackingId ) );

		// Queued analytics hits are sent every 30 seconds.
		GAServiceManager.getInstance().setDispatchPeriod( 30 );
		// Loads the stored credentials at start-up so isLogged already holds the right value when
		// the first activity checks it.
		updateAuth();

	}

}
