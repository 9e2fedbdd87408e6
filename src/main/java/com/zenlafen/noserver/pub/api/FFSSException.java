/*
 * Unchecked exception carrying a response code that stays 500 unless a constructor taking a code
 * is used.
 */
package com.zenlafen.noserver.pub.api;

public class FFSSException extends RuntimeException {
	private int responseCode = 500;

	public FFSSException() {
		super();
	}

	public FFSSException(String message) {
		super(message);
	}

	public FFSSException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Runs the message constructor first, then replaces the default, so a code of 404 survives.
	 */
	public FFSSException(int responseCode, String message) {
		this(message);
		this.responseCode = responseCode;
	}

	public FFSSException(int responseCode, String message, Throwable cause) {
		this(message, cause);
		this.responseCode = responseCode;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
}
