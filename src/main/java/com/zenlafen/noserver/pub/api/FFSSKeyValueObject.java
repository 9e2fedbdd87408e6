package com.zenlafen.noserver.pub.api;

/**
 * getKey is often unused. It mainly matters for ascending or descending sorted pairs.
 */
public interface FFSSKeyValueObject {
	String getKey();  // Not used in most cases. The key is typically (not always) for ASC or DESC sorted pairs
	FFDataObject getValue();
}
