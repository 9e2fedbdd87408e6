/*
 * Hook contract given the API context, request data and grab bag event data.
 */
package com.zenlafen.noserver.pub.api;

public interface FFSSGrabBagEventHook {

	void execute(final FFSSAPI context, final FFSSHttpRequestData request, final FFSSGrabBagEventData data) throws FFSSException;
	
}
