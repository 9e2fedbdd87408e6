package com.zenlafen.noserver.pub.api;

import java.util.Map;

/**
 * The maps are raw types, so their key and value types are not checked at compile time.
 */
public interface FFSSHttpRequestData extends FFSSHookData {
	
	/*
	 * Request method (verb)
	 */
	String getHttpMethod();
	
	/*
	 * Original HTTP Request Uri
	 */
	String getRequestUri();

	/*
	 * All request path parameters
	 */
	Map getHttpParameters();
	
	/*
	 * All request headers
	 */
	Map getHttpHeaders();
	
	/*
	 * All request cookies
	 */
	Map getHttpCookies();
	
}
