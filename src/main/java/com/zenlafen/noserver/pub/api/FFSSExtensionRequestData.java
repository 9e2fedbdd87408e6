package com.zenlafen.noserver.pub.api;

import java.io.InputStream;
import java.util.Map;

/**
 * The same body is offered three ways: parsed parameters, raw bytes, and a stream.
 */
public interface FFSSExtensionRequestData extends FFSSHttpRequestData {

	/*
	 * All content parameters 
	 */
	Map getHttpContent();
	
	/*
	 * The original unprocessed content 
	 */
	byte[] getHttpRawContent();
	
	/*
	 * The original unprocessed content as an InputStream
	 */
	InputStream getBinaryContent();
	
}
