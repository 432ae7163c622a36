package com.application.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.application.facebook.FacebookHelper;
import com.application.facebook.Util;
import com.application.model.domain.UserInfo;

import facebook.FacebookServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part, run by Robolectric: starts the Facebook stand-in, creates StartActivity and
 * runs the session file named by -Dsession, one call a line: the method's name, a space, then its
 * string arguments separated by "|" (the last one takes the rest); "#" starts a comment. The name is
 * looked up on StartActivity, then among the static methods of FacebookHelper and Util, which get
 * the activity as their Context. "dialog EMAIL" or "dialog cancel" answers the open login dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	FacebookServer server;
	StartActivity activity;
	final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void setUp() throws IOException {
		server = new FacebookServer("stubs/facebook/users.txt");
		// Util.address reads this property, so it is set before the activity makes any call.
		System.setProperty("facebook.server", server.address());
		// AsyncTask work waits in this executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The device's music plays at a middle level, as a phone's would.
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void session() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
			// Everything after the first "#" is dropped, so no argument can contain "#".
			line = line.replaceFirst("#.*", "").trim();
			if (line.isEmpty())
				continue;
			// The count is taken before the call, so only a toast shown by this line is printed.
			int toasts = ShadowToast.shownToastCount();
			String[] call = line.split(" ", 2);
			// A "dialog" line needs an answer after the space, or call[1] is out of range.
			Object result = call[0].equals("dialog") ? answerDialog(call[1]) : invoke(call[0], call.length > 1 ? call[1] : "");
			runPending();
			System.out.println("> " + line);
			if (result instanceof UserInfo)
				result = ((UserInfo) result).getName() + ", " + ((UserInfo) result).getLogo();
			// The arrays that reach here are taken to be String arrays.
			if (result instanceof Object[])
				result = String.join("\n    ", (String[]) result);
			System.out.println("  returned: " + result);
			if (ShadowToast.shownToastCount() > toasts)
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			System.out.println("  token: \"" + Util.getFacebookAccessToken(activity) + "\", music volume: "
					+ audio.getStreamVolume(AudioManager.STREAM_MUSIC) + ", ringer mode: " + audio.getRingerMode());
		}
	}

	Object invoke(String name, String arguments) throws Exception {
		for (Class<?> type : new Class<?>[] { StartActivity.class, FacebookHelper.class, Util.class }) {
			for (Method method : type.getMethods()) {
				// Only StartActivity supplies instance methods. The first method with the name
				// wins, in getMethods order, which is unspecified among overloads.
				if (!method.getName().equals(name) || (type != StartActivity.class && !Modifier.isStatic(method.getModifiers())))
					continue;
				List<Object> values = new ArrayList<>();
				int strings = method.getParameterCount();
				if (strings > 0 && method.getParameterTypes()[0] == Context.class) {
					values.add(activity);
					strings--;
				}
				if (strings > 0)
					values.addAll(Arrays.asList(arguments.split("\\|", strings)));
				return method.invoke(type == StartActivity.class ? activity : null, values.toArray());
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Lets the calls that StartActivity handed to the background, the main looper and the pending
	 * background tasks run; AsyncTask's default executor is serial, so done runs after those calls.
	 */
	void runPending() throws Exception {
		FutureTask<Void> done = new FutureTask<>(() -> null);
		AsyncTask.execute(done);
		done.get();
		// Main-looper posts can start background tasks whose results post back to the looper,
		// hence idle, runAll, then idle again.
		shadowOf(Looper.getMainLooper()).idle();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Answers the open login dialog as its user would: requests its page with email=EMAIL or
	 * cancel=1, and hands the address that the server redirects to to the page's client.
	 */
	String answerDialog(String answer) throws Exception {
		runPending();
		WebView webView = loginPage();
		if (webView == null)
			return "no login dialog is open";
		// The loaded address already has its "?" query, so the answer is appended with "&".
		String url = shadowOf(webView).getLastLoadedUrl() + (answer.equals("cancel") ? "&cancel=1" : "&email=" + URLEncoder.encode(answer, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The Location is an fbconnect address that HttpURLConnection cannot open, so it is handed
		// to the page's client instead.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		// No redirect means the server sent the form again, as it does for an unknown email.
		if (location == null)
			return "the sign-in page again";
		// The client is called directly because the shadow WebView loads nothing.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		runPending();
		return location;
	}

	/**
	 * The page of the open login dialog, or null when none is open.
	 */
	static WebView loginPage() {
		// Only the latest dialog is looked at; once it is dismissed, the result is null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The WebView is the first child of the content view that setContentView filled.
		return dialog == null || !dialog.isShowing() ? null : (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}
}
