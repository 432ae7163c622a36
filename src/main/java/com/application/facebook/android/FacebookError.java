package com.application.facebook.android;

/**
 * An error that the Facebook server or the login dialog reports.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		// The message is null when the login answer had no error key.
		super(message);
	}
}
