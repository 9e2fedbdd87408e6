package com.zenlafen.noserver.pub.api;

/**
 * Implementations report results by filling in response. A failure is signalled by throwing
 * FFSSException.
 */
public interface FFSSExtensionHook {
	
	/**
	 * Execute extension
	 * 
	 * @param   context     API through which the script communicates with the server environment
	 * 
	 * @param   request     input request parameters
	 * 
	 * @param   response    output response 
	 * 
	 * @throws  FFSSException
	 */
	void execute(final FFSSAPI context, final FFSSExtensionRequestData request, final FFSSHttpResponse response) throws FFSSException;
	
}
