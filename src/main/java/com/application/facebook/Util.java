/*
 * Keeps Facebook settings in two places. The application id and permissions live in static fields,
 * and login data and the access token live in a private SharedPreferences file. The getters return
 * an empty string or false for a key that was never written, and APPLICATION_PERMISSION stays null
 * until it is set. The preference methods are synchronized on the class, so a token read and a
 * token write from different threads run one at a time.
 */
package com.application.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class Util {

	static String APPLICATION_ID = "";
	/**
	 * Null until setApplicationPermission runs, and the getter returns this same array reference.
	 */
	static String[] APPLICATION_PERMISSION;
	
	static final String PREFERENCES = "facebook.prefs"; 

	static final String PREFERENCE_EMAIL_KEY = "email";
	static final String PREFERENCE_PASSWORD_KEY = "password";
	static final String PREFERENCE_AUTOLOGIN_KEY = "autologin";
	static final String PREFERENCE_FACEBOOK_ACCESS_TOKEN_KEY = "facebook_access_token";

	private Util() {
	}

	public synchronized static String getEmail(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_EMAIL_KEY, "");
	}

	public synchronized static String getPassword(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_PASSWORD_KEY, "");
	}

	public synchronized static boolean getAutologin(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_AUTOLOGIN_KEY, false);
	}

	public synchronized static String getFacebookAccessToken(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_FACEBOOK_ACCESS_TOKEN_KEY, "");
	}

	public synchronized static void setFacebookAccessToken(final Context context, String facebookAccessToken) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_FACEBOOK_ACCESS_TOKEN_KEY, facebookAccessToken);
		// commit writes synchronously, so a read that follows this call sees the new token.
		editor.commit();
	}
	
	public synchronized static String getFacebookApplicationId() {
		return APPLICATION_ID;
	}
	
	/**
	 * Returns the array set by setApplicationPermission, or null before that call.
	 */
	public synchronized static String[] getFacebookApplicationPermissions(final Context context) {
		return APPLICATION_PERMISSION;
	}
	
	/**
	 * Set from StartActivity.setFBParameters; the helpers read it on every request.
	 */
	public static void setApplicationId(  String sID) {
		APPLICATION_ID = sID;
	}

	public static void setApplicationPermission( String[] sPerm) {
		APPLICATION_PERMISSION = sPerm;
	}
}
