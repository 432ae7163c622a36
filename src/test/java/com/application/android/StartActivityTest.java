/*
 * Drives StartActivity as its Unity host would, through UnityHost's server and Robolectric: muting
 * the sound, signing in, sharing and logging out. Work that StartActivity hands to background
 * tasks runs only in host.runPending(). Tests therefore call it, directly or through answerDialog,
 * before looking at the dialog or the stored token.
 */
package com.application.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.application.facebook.FacebookHelper;
import com.application.facebook.Util;
import com.seldelix.speedtrials.R;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private final UnityHost host = new UnityHost();
	private StartActivity activity;

	@Before
	public void setUp() throws IOException {
		host.setUp();
		activity = host.activity;
		// The permissions arrive separated by "|", and the sign-in test expects them joined by
		// commas in the dialog address.
		activity.setFBParameters("1001", "email|publish_stream");
	}

	@After
	public void tearDown() {
		host.tearDown();
	}

	/**
	 * Opens the dialog, answers it as the given user and returns the token that was stored.
	 */
	private String signIn(String email) throws Exception {
		activity.showFBLoginForm();
		host.answerDialog(email);
		return Util.getFacebookAccessToken(activity);
	}

	@Test
	public void startThenMuteSoundAndRestoreVolume() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// 7 differs from the 5 that UnityHost's setUp sets, so the restored value proves the level
		// saved when muting is used.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		activity.muteSound();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.restoreVolume();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void signInUsesTheParametersAndStoresTheTokenThatALaterLoginKeeps() throws Exception {
		activity.showFBLoginForm();
		// The dialog is posted to the main looper, so it only exists after the pending calls have
		// run.
		host.runPending();
		assertTrue(shadowOf(UnityHost.loginPage()).getLastLoadedUrl().contains("?client_id=1001&scope=email,publish_stream&"));
		host.answerDialog("anna@example.com");
		String token = Util.getFacebookAccessToken(activity);
		assertFalse(token.isEmpty());
		// A stored token that the server still accepts must open no dialog and must stay
		// unchanged.
		activity.showFBLoginForm();
		host.runPending();
		assertNull(UnityHost.loginPage());
		assertEquals(token, Util.getFacebookAccessToken(activity));
	}

	@Test
	public void aTokenTheServerRefusesOpensTheDialogAndCancelKeepsIt() throws Exception {
		Util.setFacebookAccessToken(activity, "ended");
		// A request on the main thread throws, as it does on Android
		final Thread main = Thread.currentThread();
		final ProxySelector proxies = ProxySelector.getDefault();
		// The selector is consulted for every connection opened, so the dialog is expected to open
		// even though any connection from the test's thread throws.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Thread.currentThread() == main)
					throw new IllegalStateException("network on the main thread");
				// Other threads use the saved selector, so background requests still reach the
				// server.
				return proxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			activity.showFBLoginForm();
			host.runPending();
		} finally {
			// Restoring in finally keeps the throwing selector out of later tests even when
			// showFBLoginForm fails.
			ProxySelector.setDefault(proxies);
		}
		assertNotNull(UnityHost.loginPage());
		host.answerDialog("cancel");
		assertNull(UnityHost.loginPage());
		// Cancelling leaves the refused token stored rather than clearing it.
		assertEquals("ended", Util.getFacebookAccessToken(activity));
	}

	@Test
	public void sendFBMessageSignsInFirstThenPostsTheLink() throws Exception {
		// No token is stored yet, so sharing has to sign in first, and the answered dialog lets
		// the post go out.
		activity.sendFBMessage("Best lap", "lap-42", "Race results", "Ben's best lap", "_");
		host.answerDialog("ben@example.com");
		assertEquals(activity.getString(R.string.share_by_facebook_success_text), ShadowToast.getTextOfLatestToast());
		// Each field of the shared link must appear in the user's post, and "media" must not, so
		// no picture is attached.
		for (String text : new String[] { "\"name\":\"Best lap\"", "\"href\":\"lap-42\"", "\"caption\":\"Race results\"", "\"description\":\"Ben's best lap\"" })
			assertTrue(text, FacebookHelper.isUserAddFeed(activity, text));
		assertFalse(FacebookHelper.isUserAddFeed(activity, "media"));
	}

	@Test
	public void logoutClearsTheTokenAndTheServerEndsIt() throws Exception {
		String token = signIn("anna@example.com");
		activity.logoutFB();
		host.runPending();
		assertEquals("", Util.getFacebookAccessToken(activity));
		// Putting the old token back and getting null shows that the server ended it, not just the
		// app.
		Util.setFacebookAccessToken(activity, token);
		assertNull(FacebookHelper.getUserInfo(activity));
	}

	@Test
	public void logoutWithTheServerStoppedKeepsTheToken() throws Exception {
		String token = signIn("anna@example.com");
		// With the server down the expireSession call fails, so the token must remain stored.
		host.server.stop();
		activity.logoutFB();
		host.runPending();
		assertEquals(token, Util.getFacebookAccessToken(activity));
	}
}
