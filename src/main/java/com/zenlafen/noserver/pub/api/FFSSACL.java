package com.zenlafen.noserver.pub.api;

import java.util.List;

/**
 * Write access implies read. A user or group that needs both only has to appear in the write list.
 */
public interface FFSSACL {
	/**
	 * Users that can read the object.
	 * 
	 * @return a list of unique object IDs of FFUser objects
	 */
	public List<String> getReadUsers();
	
	/**
	 * Users that can write to the object (implies that they can read too).
	 * 
	 * @return a list of unique object IDs of FFUser objects
	 */
	public List<String> getWriteUsers();
	
	/**
	 * User groups that can read the object.
	 * 
	 * @return a list of unique object IDs of FFUserGroup objects
	 */
	public List<String> getReadGroups();

	/**
	 * User groups that can write to the object (implies that they can read too).
	 * 
	 * @return a list of unique object IDs of FFUserGroup objects
	 */
	public List<String> getWriteGroups();
}
