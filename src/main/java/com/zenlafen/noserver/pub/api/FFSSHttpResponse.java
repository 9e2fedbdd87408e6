package com.zenlafen.noserver.pub.api;

/**
 * A String response object needs its mime type set separately. Other non-FFDataObject objects
 * default to JSON.
 */
public interface FFSSHttpResponse {
	
	/*
	 * Response code
	 */
	int getResponseCode();
	void setResponseCode(int responseCode);
	
	/*
	 * Response status message
	 */
	String getStatusMessage();
	void setStatusMessage(String message);

	/*
	 * Response object as either a FFDataObject (converted to JSON) or a String.
	 * If this is a String the mimeType must be set separately. If the object 
	 * is a non-FFDataObject type, the mimeType will default to JSON.
	 */
	Object getResponseObject();
	void setResponseObject(Object object);

	/*
	 * Mime type of the response
	 */
	String getMimeType();
	void setMimeType(String mimeType);

	/*
	 * Whether to include the object in a response envelope
	 */
	boolean isWrap();
	void setWrap(boolean wrap);
}
