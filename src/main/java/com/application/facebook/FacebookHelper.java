/*
 * Wraps Graph API requests and FQL queries around an access token kept in Util's preferences. Most
 * public methods start by checking the stored token with isAccessTokenExpired, which is a blocking
 * network request, so they run off the UI thread. login and shareUsingSDK open the authorization
 * dialog only when that check fails; getUserInfo, getListFeed and isUserAddFeed return null or
 * false instead. Posting goes through PostLinkToFacebook, which sends the bundle in the background
 * and shows a toast on success. getJsonValue parses replies and turns error replies into
 * FacebookError.
 */
package com.application.facebook;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.seldelix.speedtrials.R;
import com.application.facebook.android.DialogError;
import com.application.facebook.android.Facebook;
import com.application.facebook.android.FacebookError;
import com.application.model.domain.UserInfo;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

	private static final String TAG = FacebookHelper.class.getName();

	/**
	 * A deferred step that shareUsingSDK runs once a usable token is stored, either right away or
	 * from the dialog's onComplete.
	 */
	public interface AfterLoginAction {
		public void action();
	}

	public static void login(Context activity, Facebook.DialogListener dialogListener) {
		String mFacebookAccessToken = Util.getFacebookAccessToken(activity);
		String mFacebookApplicationId = Util.getFacebookApplicationId();
		String[] mFacebookApplicationPermissions = Util.getFacebookApplicationPermissions(activity);
		// When the token passes the check, no dialog opens and onComplete runs synchronously on
		// the caller's thread. The bundle has the same access_token key either way.
		if (isAccessTokenExpired(mFacebookAccessToken, mFacebookApplicationId)) {
			Facebook facebook = new Facebook();
			facebook.authorize(activity, mFacebookApplicationId, mFacebookApplicationPermissions, dialogListener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("access_token", mFacebookAccessToken);
			dialogListener.onComplete(bundle);
		}
	}

	public static void logout(Context context) {
		try {
			Facebook facebook = new Facebook();
			facebook.setAccessToken(Util.getFacebookAccessToken(context));
			facebook.logout(context);
			// An empty stored token fails the length check in isAccessTokenExpired, so later calls
			// treat the user as logged out without making a request. If logout throws IOException,
			// the catch skips this line and the token stays stored.
			Util.setFacebookAccessToken(context, "");
		} catch (IOException e) {
			Log.e(TAG, "cannot logout", e);
		}
	}

	public static UserInfo getUserInfo(Context activity) {
		String mFacebookAccessToken = Util.getFacebookAccessToken(activity);
		String mFacebookApplicationId = Util.getFacebookApplicationId();
		String[] mFacebookApplicationPermissions = Util.getFacebookApplicationPermissions(activity);
		if (!isAccessTokenExpired(mFacebookAccessToken, mFacebookApplicationId)) {
			Facebook facebook = new Facebook();
			facebook.setAccessToken(mFacebookAccessToken);
			Bundle bundle = new Bundle();
			String response;
			try {
				Log.d(TAG, "Facebook request [me]: " + bundle);
				// The "me" reply supplies name and id. The id fills the picture address, so an id
				// of 42 gives an address ending in /42/picture.
				response = facebook.request("me", bundle, "GET");
				Log.d(TAG, "Facebook response [me]: " + response);
				String name = getJsonValue(response, "name");
				String icon_url = String.format("http://graph.facebook.com/%s/picture", getJsonValue(response, "id"));
				UserInfo userInfo = new UserInfo();
				userInfo.setName(name);
				userInfo.setLogo(icon_url);
				return userInfo;
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (FacebookError er) {
				er.printStackTrace();
			}
		} else {
			Log.d(TAG, "Facebook access token is expired");
		}
		// Reached when the token is expired, on an IOException, or on an error or unparsable
		// reply, so callers must handle null.
		return null;
	}

	public static void addFeed(final Context activity, final Bundle info){
		shareUsingSDK(activity, new AfterLoginAction() {
			@Override
			public void action() {
				// A new task is created for each post because an AsyncTask instance can be
				// executed only once.
				new PostLinkToFacebook(activity, info).execute();
			}
		});
		
	}

	public static String[] getListFeed(Context activity){
		String facebookAppId = Util.getFacebookApplicationId();
		String facebookToken = Util.getFacebookAccessToken(activity);
		if (!isAccessTokenExpired(facebookToken, facebookAppId)) {
			try {
				// The %s takes the application id, so the query returns only stream posts made
				// through this app by the user's friends.
				String query = "SELECT post_id,source_id,message,attachment FROM stream  WHERE app_id = %s and source_id IN (SELECT uid2 FROM friend WHERE uid1=me())";
				Bundle bundle = getRequestBundle(activity, String.format(query, facebookAppId));
				Log.d(TAG, "Facebook bundle : " + bundle.getString("query"));
				String result = com.application.facebook.android.Util.openUrl("https://api.facebook.com/method/fql.query", "GET", bundle);

				// This query has no %s, so String.format returns it unchanged.
				query = "SELECT uid,name,pic_square FROM user WHERE uid IN ( SELECT uid2 FROM friend WHERE uid1=me())";
				bundle = getRequestBundle(activity, String.format(query, facebookAppId));
				Log.d(TAG, "Facebook bundle : " + bundle.getString("query"));
				String resultUser = com.application.facebook.android.Util.openUrl("https://api.facebook.com/method/fql.query", "GET", bundle);
				
				Log.i(TAG, result + resultUser);
				// Index 0 holds the raw JSON of the friends' posts and index 1 the raw JSON of the
				// friends' profiles.
				return new String[]{result, resultUser};
			} catch (MalformedURLException e) {
				Log.i(TAG, "error", e);
			} catch (IOException e) {
				Log.i(TAG, "error", e);
			}
		}
		return null;
	}
	
	public static boolean isUserAddFeed(Context activity, String lst_id){
		String facebookAppId = Util.getFacebookApplicationId();
		String facebookToken = Util.getFacebookAccessToken(activity);
		if (!isAccessTokenExpired(facebookToken, facebookAppId)) {
			try {
				String query = "SELECT attachment FROM stream  WHERE app_id = %s and source_id = me()";
				Bundle bundle = getRequestBundle(activity, String.format(query, facebookAppId));
				Log.d(TAG, "Facebook bundle1 : " + bundle.getString("query"));
				String result = com.application.facebook.android.Util.openUrl("https://api.facebook.com/method/fql.query", "GET", bundle);

				Log.i(TAG, result);
				// Any match of lst_id anywhere in the raw reply text counts; the attachments are
				// not parsed.
				if ( result.indexOf(lst_id) != -1)
					return true;
			} catch (MalformedURLException e) {
				Log.i(TAG, "error", e);
			} catch (IOException e) {
				Log.i(TAG, "error", e);
			}
		}
		return false;
	}
	/**
	 * execute() is called with no arguments, so args is empty and the post data comes only from
	 * the bundle given to the constructor.
	 */
	private static class PostLinkToFacebook extends AsyncTask<String, Void, String> {

		private final Context activity;
		private final Bundle b;
		public PostLinkToFacebook(Context activity, Bundle b) {
			this.activity = activity;
			this.b = b;
		}

		@Override
		protected String doInBackground(String... args) {
			String messageId = null;
			try {
				String facebookToken = Util.getFacebookAccessToken(activity);
				Facebook facebook = new Facebook();
				facebook.setAccessToken(facebookToken);
				Log.d(TAG, "Facebook request [me/feed]: " + b);
				String response = facebook.request("me/feed", b, "POST");
				Log.d(TAG, "Facebook response [me/feed]: " + response);
				messageId = getJsonValue(response, "id");
				Log.d(TAG, "Facebook message ID = " + messageId);
			} catch (Throwable e) {
				Log.e(TAG, "cannot post to the feed", e);
			}
			return messageId;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means the post failed, and no toast is shown.
			if (result != null)
				Toast.makeText(activity, R.string.share_by_facebook_success_text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * An "error" object in the reply takes precedence over the requested key. A missing key and
	 * unparsable text both end up as the generic FacebookError, because getString throws
	 * JSONException when the key is missing.
	 */
	private static String getJsonValue(String response, String key) throws FacebookError {
		try {
			JSONObject jsonResponse = new JSONObject(response);
			if (jsonResponse.has("error")) {
				String error = jsonResponse.getJSONObject("error").getString("message");
				throw new FacebookError(error);
			} else {
				return jsonResponse.getString(key);
			}
		} catch (JSONException ex) {
			throw new FacebookError("cannot parse the Facebook API response");
		}
	}

	private static Bundle getRequestBundle(Context activity, String request) {
		Bundle bundle = new Bundle();
		String mFacebookAccessToken = Util.getFacebookAccessToken(activity);
		bundle.putString("access_token", mFacebookAccessToken);
		Log.d(TAG, "Facebook request : " + request);
		// Spaces are replaced by hand, so "SELECT uid FROM user" becomes "SELECT+uid+FROM+user";
		// the rest of the query is passed to openUrl unchanged.
		request = request.replace(" ", "+");
		bundle.putString("query", request);
		bundle.putString("format", "json");
		return bundle;
	}

	// The token is valid when requesting the application id returns that same id
	private static boolean isAccessTokenExpired(String mFacebookAccessToken, String mFacebookApplicationId) {
		// A null or empty token counts as expired without any request.
		if (mFacebookAccessToken != null && mFacebookAccessToken.length() > 0) {
			Facebook facebook = new Facebook();
			facebook.setAccessToken(mFacebookAccessToken);
			try {
				Log.d(TAG, "Facebook request [" + mFacebookApplicationId + "] (is access token expired)");
				String response = facebook.request(mFacebookApplicationId, new Bundle());
				Log.d(TAG, "Facebook response [" + mFacebookApplicationId + "]: " + response);
				String applicationId = new JSONObject(response).getString("id");
				if (mFacebookApplicationId.equals(applicationId)) {
					return false;
				}
			} catch (JSONException e) {
			} catch (IOException e) {
			}
		}
		// Only an exact match of the returned id with the application id returns false. A
		// different id, a JSON parse failure or an IOException all end here.
		return true;
	}

	private static void shareUsingSDK(final Context activity, final AfterLoginAction action) {

		final String mFacebookAccessToken = Util.getFacebookAccessToken(activity);
		String mFacebookApplicationId = Util.getFacebookApplicationId();

		final String[] mFacebookApplicationPermissions = Util.getFacebookApplicationPermissions(activity);

		// Only onComplete stores the new token and runs the action; on an error or a cancel the
		// action does not run.
		if (isAccessTokenExpired(mFacebookAccessToken, mFacebookApplicationId)) {
			Facebook facebook = new Facebook();
			facebook.authorize(activity, mFacebookApplicationId, mFacebookApplicationPermissions, new Facebook.DialogListener() {
				@Override
				public void onFacebookError(FacebookError e) {
				}

				@Override
				public void onError(DialogError e) {

				}

				@Override
				public void onComplete(Bundle values) {
					String token = values.getString("access_token");
					Util.setFacebookAccessToken(activity, token);
					action.action();
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			action.action();
		}
		return;
	}

}
