package com.zenlafen.noserver.pub.api;

/**
 * getActiveUser may return null, so every hook data type must allow for no user.
 */
public interface FFSSHookData {
	
	/*
	 * The active user; could be null
	 */
	FFDataObject getActiveUser();
	
}
