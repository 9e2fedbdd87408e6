/*
 * Hook contract given the API context, request data and the old and new objects.
 */
package com.zenlafen.noserver.pub.api;

public interface FFSSObjectEventHook {

	void execute(final FFSSAPI context,  final FFSSHttpRequestData request, final FFSSObjectEventData data) throws FFSSException;
	
}
