/*
 * Cursor over FFSSKeyValueObject results, stepped with hasNext and next, with close, a closed
 * state and a last-use time.
 */
package com.zenlafen.noserver.pub.api;

public interface FFSSKeyValueCursor {
	boolean hasNext();
	FFSSKeyValueObject next() throws FFSSException;
	void close();
	long lastUsed();
	boolean isClosed();
	String getDescription();  // For debugging 
	void setDescription(String description);
}
