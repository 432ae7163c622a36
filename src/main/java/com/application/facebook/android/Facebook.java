/*
 * Holds one access token and uses it for Graph requests, the login dialog and logout. request adds
 * format=json and the token to the caller's Bundle and sends it through Util.openUrl to the Graph
 * address. authorize posts a dialog to the main looper. The dialog's WebView loads the OAuth page
 * and watches for the redirect to REDIRECT_URI, parses its parameters, stores any token through
 * setAccessToken and reports the outcome to the DialogListener. logout clears WebView cookies and
 * asks the server to expire the session, and drops the token only after that call returns.
 */
package com.application.facebook.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

/**
 * The Facebook client: Graph API requests with the token it holds, the login dialog and logout.
 */
public class Facebook {

	static final String GRAPH_URL = "https://graph.facebook.com/";
	static final String OAUTH_URL = "https://m.facebook.com/dialog/oauth";
	static final String EXPIRE_SESSION_URL = "https://api.facebook.com/method/auth.expireSession";
	static final String REDIRECT_URI = "fbconnect://success";

	/**
	 * Sent by request and logout; null before any token is set, and again after a logout whose
	 * server call returned.
	 */
	private String accessToken;

	/**
	 * Told how the login dialog ended.
	 */
	public interface DialogListener {
		/**
		 * values holds every parameter of the redirect, access_token among them; this is called
		 * only when that key is present.
		 */
		public void onComplete(Bundle values);

		/**
		 * The error comes from the redirect's error parameter, which is null when the redirect
		 * carries neither a token nor an error.
		 */
		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		/**
		 * Reached both when the dialog itself is cancelled and when the redirect says
		 * error=access_denied.
		 */
		public void onCancel();
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String request(String graphPath, Bundle params) throws MalformedURLException, IOException {
		return request(graphPath, params, "GET");
	}

	/**
	 * params is changed in place, so a Bundle reused across calls keeps format and access_token;
	 * an HTTP error status does not throw, and the server's error body comes back as the returned
	 * string.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
		params.putString("format", "json");
		if (accessToken != null)
			params.putString("access_token", accessToken);
		return Util.openUrl(GRAPH_URL + graphPath, httpMethod, params);
	}

	/**
	 * Shows the login dialog on the main thread, from whichever thread it is called; its page ends by
	 * going to REDIRECT_URI with the answer after "#" or "?".
	 */
	public void authorize(final Context context, final String applicationId, final String[] permissions, final DialogListener listener) {
		// Dialog and WebView must be built on the main thread, so authorize can be called from any
		// thread but the dialog only appears after it has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(context);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						listener.onCancel();
					}
				});
				WebView webView = new WebView(context);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (!url.startsWith(REDIRECT_URI))
							return false;
						dialog.dismiss();
						Bundle values = new Bundle();
						for (String pair : url.replaceFirst("^[^#?]*[#?]", "").split("&")) {
							String[] keyValue = pair.split("=", 2);
							values.putString(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1]) : "");
						}
						String error = values.getString("error");
						// The token is checked before the error, so a redirect carrying both
						// counts as success.
						if (values.containsKey("access_token")) {
							// Storing the token before onComplete lets the listener make requests
							// with it at once.
							setAccessToken(values.getString("access_token"));
							listener.onComplete(values);
						} else if ("access_denied".equals(error)) {
							listener.onCancel();
						} else {
							listener.onFacebookError(new FacebookError(error));
						}
						return true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// Dismissing rather than cancelling keeps the OnCancelListener from also
						// calling onCancel.
						dialog.dismiss();
						listener.onError(new DialogError(description, errorCode, failingUrl));
					}
				});
				// Util.address swaps in the facebook.server host when that property is set; the
				// permissions are joined with commas as they stand, so {"email","publish_stream"}
				// gives scope=email,publish_stream.
				webView.loadUrl(Util.address(OAUTH_URL + "?client_id=" + applicationId + "&scope=" + TextUtils.join(",", permissions)
						+ "&redirect_uri=" + REDIRECT_URI + "&type=user_agent&display=touch"));
				dialog.setContentView(webView);
				dialog.show();
			}
		});
	}

	/**
	 * Clears the dialog's cookies, so the next dialog asks again, and ends the session on the
	 * server; an unreachable server throws and the token is kept.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		CookieManager.getInstance().removeAllCookies(null);
		Bundle params = new Bundle();
		if (accessToken != null)
			params.putString("access_token", accessToken);
		// If openUrl throws, the next line is never reached and the token stays set; an error
		// status still returns normally and clears it.
		String response = Util.openUrl(EXPIRE_SESSION_URL, "GET", params);
		accessToken = null;
		return response;
	}
}
