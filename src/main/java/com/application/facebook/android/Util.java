package com.application.facebook.android;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP call that every request of the Facebook client goes through.
 */
public final class Util {

	private Util() {
	}

	/**
	 * The system property facebook.server, when set, takes the place of Facebook's hosts.
	 */
	static String address(String url) {
		String server = System.getProperty("facebook.server");
		return server == null ? url : url.replaceFirst("^https://(graph|api|m)\\.facebook\\.com/", server);
	}

	/**
	 * GET appends the parameters to the address as given; other methods send them as a form body.
	 * Returns the response body, or the error body for an HTTP error status.
	 */
	public static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
		StringBuilder query = new StringBuilder();
		boolean get = method.equals("GET");
		for (String key : params.keySet()) {
			// Outside GET, a null value makes URLEncoder throw.
			String value = params.getString(key);
			query.append(query.length() == 0 ? "" : "&").append(key).append('=').append(get ? value : URLEncoder.encode(value, "UTF-8"));
		}
		// GET with no parameters still ends the address with "?".
		HttpURLConnection connection = (HttpURLConnection) new URL(address(get ? url + "?" + query : url)).openConnection();
		connection.setRequestMethod(method);
		if (!get) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(query.toString().getBytes("UTF-8"));
			}
		}
		// getResponseCode sends the request. A status of 400 or more returns the server's error
		// text instead of throwing IOException.
		try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
