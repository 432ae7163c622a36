/*
 * Checks FacebookHelper's readers and Util's stored preferences against the server UnityHost
 * starts from stubs/facebook/users.txt. Each test signs users in through StartActivity and posts
 * links as them, so the feed expectations rest on the friendships in that file. UnityHost's setUp
 * runs before every test and its tearDown stops the server.
 */
package com.application.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.application.facebook.FacebookHelper;
import com.application.facebook.Util;
import com.application.model.domain.UserInfo;

import java.io.IOException;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
	/**
	 * A new UnityHost for each test means a new server, so no tokens or posts carry over between
	 * tests.
	 */
	private final UnityHost host = new UnityHost();
	private StartActivity activity;

	@Before
	public void setUp() throws IOException {
		host.setUp();
		activity = host.activity;
	}

	@After
	public void tearDown() {
		host.tearDown();
	}

	/**
	 * Signs in as the user of the email through the app and posts the link.
	 */
	private void post(String email, String appId, String link) throws Exception {
		// Logging out first makes sendFBMessage open a login dialog for this email instead of
		// reusing the previous user's token; the app id is recorded on the token and so becomes
		// the app id of the post.
		activity.setFBParameters(appId, "publish_stream");
		activity.logoutFB();
		activity.sendFBMessage("Lap", link, "Race results", "A lap", "_");
		host.answerDialog(email);
	}

	@Test
	public void getUserInfoGivesTheNameAndThePicture() throws Exception {
		// getUserInfo answers for the last user signed in, whose token is the one stored.
		post("anna@example.com", "1001", "lap-1");
		UserInfo user = FacebookHelper.getUserInfo(activity);
		assertEquals("Anna Berg", user.getName());
		assertEquals("http://graph.facebook.com/100001/picture", user.getLogo());
	}

	@Test
	public void getListFeedGivesTheFriendsPostsThroughThisAppAndTheFriends() throws Exception {
		// Ben and Dan post through app 1001, Cara through 2002, and Anna signs in last; expecting
		// only lap-1 means posts through another app, Dan's post and Anna's own post are all left
		// out.
		post("ben@example.com", "1001", "lap-1");
		post("cara@example.com", "2002", "lap-2");
		post("dan@example.com", "1001", "lap-3");
		post("anna@example.com", "1001", "lap-4");
		String[] feed = FacebookHelper.getListFeed(activity);
		JSONArray posts = new JSONArray(feed[0]);
		assertEquals(1, posts.length());
		assertEquals("lap-1", posts.getJSONObject(0).getJSONObject("attachment").getString("href"));
		JSONArray friends = new JSONArray(feed[1]);
		// The test also fixes the order of the friends: Ben before Cara.
		assertEquals(2, friends.length());
		assertEquals("Ben Cole", friends.getJSONObject(0).getString("name"));
		assertEquals("Cara Diaz", friends.getJSONObject(1).getString("name"));
	}

	@Test
	public void isUserAddFeedLooksInTheUsersOwnPostsOnly() throws Exception {
		post("ben@example.com", "1001", "lap-1");
		post("anna@example.com", "1001", "lap-4");
		// Ben's lap-1 is on the server but must not match, since only Anna's own posts are
		// searched.
		assertTrue(FacebookHelper.isUserAddFeed(activity, "lap-4"));
		assertFalse(FacebookHelper.isUserAddFeed(activity, "lap-1"));
	}

	@Test
	public void aFailingTokenGivesNullOrFalse() {
		activity.setFBParameters("1001", "publish_stream");
		// The server never issued "ended", so every call is refused, and the helpers must return
		// null or false rather than throw.
		Util.setFacebookAccessToken(activity, "ended");
		assertNull(FacebookHelper.getUserInfo(activity));
		assertNull(FacebookHelper.getListFeed(activity));
		assertFalse(FacebookHelper.isUserAddFeed(activity, "lap"));
	}

	@Test
	public void utilKeepsTheTokenAndTheSignInDetailsInFacebookPrefs() {
		// commit() writes synchronously, so Util reads the values straight after; the file name
		// facebook.prefs and the key facebook_access_token are what Util is expected to use.
		activity.getSharedPreferences("facebook.prefs", Context.MODE_PRIVATE).edit().putString("email", "anna@example.com")
				.putString("password", "secret").putBoolean("autologin", true).commit();
		Util.setFacebookAccessToken(activity, "token");
		assertEquals("token", activity.getSharedPreferences("facebook.prefs", Context.MODE_PRIVATE).getString("facebook_access_token", ""));
		assertEquals("anna@example.com", Util.getEmail(activity));
		assertEquals("secret", Util.getPassword(activity));
		assertTrue(Util.getAutologin(activity));
	}
}
