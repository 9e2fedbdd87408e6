/*
 * Scheduled hook contract whose execute receives only the API context.
 */
package com.zenlafen.noserver.pub.api;

public interface FFSSScheduledHook {
	void execute(final FFSSAPI context) throws FFSSException;
}
