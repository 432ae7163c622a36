package com.application.facebook.android;

/**
 * The login dialog's page failed to load; the message holds the error code and the failing address.
 */
public class DialogError extends Throwable {

	public DialogError(String message, int errorCode, String failingUrl) {
		// A null failingUrl ends the message as "null"; errorCode appears in parentheses.
		super(message + " (" + errorCode + ") " + failingUrl);
	}
}
