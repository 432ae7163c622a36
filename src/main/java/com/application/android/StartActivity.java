/*
 * Bridges calls from the Unity side into the Facebook helpers and the device audio settings.
 * setFBParameters has to run before any Facebook action, because the helpers read the application
 * id and permissions it puts into Util's static fields. Login, feed posting and logout are handed
 * to AsyncTask's shared background executor. A successful login writes the returned token to
 * preferences, where later feed and logout calls read it. muteSound and restoreVolume work as a
 * pair through the ringer mode and music volume saved in instance fields.
 */
package com.application.android;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.application.facebook.FacebookHelper;
import com.application.facebook.Util;
import com.application.facebook.android.DialogError;
import com.application.facebook.android.Facebook;
import com.application.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Entry activity whose public methods are called from the Unity side; each Facebook action runs on
 * a background thread, because the helpers make network requests; the login dialog and the toast
 * show themselves on the UI thread.
 */
public class StartActivity extends UnityPlayerActivity {
	private static final String TAG = StartActivity.class.getName();
	/**
	 * Music stream volume that muteSound reads before setting the stream to 0. It stays 0 until
	 * muteSound runs, and restoreVolume leaves the volume alone while it is 0.
	 */
	int savedVolume;
	/**
	 * Ringer mode saved by muteSound, put back by restoreVolume.
	 */
	int ringerMode = AudioManager.RINGER_MODE_NORMAL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate custom application");
	}

	public void setFBParameters(String appID, String perms) {
		Log.d(TAG, "setFBParameters");
		Util.setApplicationId(appID);
		// Permissions arrive as one pipe-separated string. The pipe is escaped because split takes
		// a regular expression, so "a|b" becomes the two entries "a" and "b".
		Util.setApplicationPermission(perms.split("\\|"));
	}

	public void logoutFB() {
		Log.d(TAG, "logoutFB");
		AsyncTask.execute(new Runnable() {
			public void run() {
				FacebookHelper.logout(StartActivity.this);
			}
		});
	}

	public void sendFBMessage(String title, String url, String cap, String desc, String image) {
		Log.d(TAG, "sendFBMessage");
		// Final so that the runnable can capture it; addFeed later sends this bundle as the
		// parameters of the me/feed request.
		final Bundle b = new Bundle();
		b.putString("name", title);
		b.putString("link", url);
		b.putString("caption", cap);
		b.putString("description", desc);
		// "_" means no picture
		if (!image.equals("_"))
			b.putString("picture", image);
		b.putString("method", "POST");

		AsyncTask.execute(new Runnable() {
			public void run() {
				FacebookHelper.addFeed(StartActivity.this, b);
			}
		});

	}

	public void muteSound() 
	{
		Log.d(TAG, "muteSound");
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();
        // The ringer mode is saved before it is changed, and the volume before it is zeroed, so
        // restoreVolume can put both back. A second call before restoreVolume saves the already
        // muted values: vibrate and 0.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        Log.d(TAG, "cep sound lavel " +savedVolume);
	}
	
	public void restoreVolume() 
	{	
		Log.d(TAG, "restoreVolume " +savedVolume);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(ringerMode);
        // A saved volume of 0 means the stream was already silent, or muteSound never ran, so no
        // volume is set.
        if(savedVolume != 0)
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);	
	}

	
	public void showFBLoginForm() {
		Log.d(TAG, "showFBLoginForm");
		AsyncTask.execute(new Runnable() {
			public void run() {
				// login either opens the authorization dialog or, when the stored token passes the
				// check, calls onComplete directly with that same token. The failure callbacks
				// only log, so no token is stored.
				FacebookHelper.login(StartActivity.this, new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						Log.d(TAG, "success login");
						String token = values.getString("access_token");
						Util.setFacebookAccessToken(StartActivity.this, token);
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Log.d(TAG, "fb error on login " + e.getMessage());
					}

					@Override
					public void onError(DialogError e) {
						Log.d(TAG, "error login " + e.getMessage());
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "login cancel");
					}

				});
			}
		});

	}
}
