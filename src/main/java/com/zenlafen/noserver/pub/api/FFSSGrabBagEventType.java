/*
 * The two grab bag event types, GRABBAG_ADD and GRABBAG_REMOVE.
 */
package com.zenlafen.noserver.pub.api;

public enum FFSSGrabBagEventType {
	GRABBAG_ADD,
	GRABBAG_REMOVE
}
