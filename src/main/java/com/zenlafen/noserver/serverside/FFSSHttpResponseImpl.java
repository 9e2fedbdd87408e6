/*
 * Mutable holder for an extension's HTTP response: code, status message, body object, MIME type
 * and a wrap flag. The constructor sets them all, and each can be changed through its setter
 * without validation.
 */
package com.zenlafen.noserver.serverside;

import com.zenlafen.noserver.pub.api.FFSSHttpResponse;

/**
 * The response handed to a java extension (FFSSExtensionHook), read back by the Extension action.
 */
public class FFSSHttpResponseImpl implements FFSSHttpResponse {

	/**
	 * Any int is accepted, because the code is never checked against HTTP status ranges.
	 */
	private int responseCode;
	private String statusMessage;
	private Object responseObject;
	private String mimeType;
	private boolean wrap;

	/**
	 * Stores the arguments exactly as given, with no defaults or checks, so a null MIME type or
	 * object stays null until a setter replaces it.
	 */
	public FFSSHttpResponseImpl(int responseCode, String statusMessage, Object responseObject, String mimeType, boolean wrap) {
		this.responseCode = responseCode;
		this.statusMessage = statusMessage;
		this.responseObject = responseObject;
		this.mimeType = mimeType;
		this.wrap = wrap;
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public void setStatusMessage(String message) {
		this.statusMessage = message;
	}

	@Override
	public Object getResponseObject() {
		return responseObject;
	}

	@Override
	public void setResponseObject(Object object) {
		this.responseObject = object;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public boolean isWrap() {
		return wrap;
	}

	@Override
	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}
}
