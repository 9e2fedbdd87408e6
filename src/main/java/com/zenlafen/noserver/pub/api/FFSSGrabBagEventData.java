package com.zenlafen.noserver.pub.api;

/**
 * getEventType tells an add from a remove. The parent and item are the two ends of the grab bag
 * relationship.
 */
public interface FFSSGrabBagEventData extends FFSSHookData {

	/*
	 * The parent object in the relationship
	 */
	FFDataObject getParentObj();
	
	/*
	 * The child object in the relationship
	 */
	FFDataObject getItemObj();
	
	/*
	 * Name of grabbag that's being modified
	 */
	String getGrabBagName();

	/*
	 * Type of event associated with grab bag
	 */
	FFSSGrabBagEventType getEventType();
	
}
