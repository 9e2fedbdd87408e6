package com.zenlafen.noserver.pub.api;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Grab bag items nest two string-keyed maps. Each inner value is a LinkedHashSet, which keeps
 * insertion order and drops duplicates.
 */
public interface FFSSDepthQueryResponse {
	
	/*
	 * Object references in the result set
	 */
	List<FFDataObject> getReferences();
	
	/*
	 * Grab bag arrays in the result set
	 */
	Map<String, Map<String, LinkedHashSet<String>>> getGrabBagItems();
}
