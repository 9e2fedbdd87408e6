package com.zenlafen.noserver.pub.api;

/**
 * For a POST, the new object is a special dummy object. The old object is looked up so that ACLs
 * or diffs can be applied.
 */
public interface FFSSObjectEventData extends FFSSHookData {
	/*
	 * Object representing the original object (when POSTing and PUTting, FF
	 * finds the original object in order to apply ACLs or do diff analysis)
	 */
	FFDataObject getOldObj();
	
	/*
	 * Object representing the new object that will overwrite the original object
	 * (POST uses a special dummy object).
	 */
	FFDataObject getNewObj();
}
