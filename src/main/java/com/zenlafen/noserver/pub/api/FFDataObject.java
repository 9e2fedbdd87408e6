package com.zenlafen.noserver.pub.api;

import java.util.Date;
import java.util.Map;

/**
 * A stored record is a map of ivars plus system fields: guid, version, creator, updater, both
 * timestamps, resource location and class name. The guid may still be null before the object is
 * stored. getRefUrl is meant only for references not yet set on unstored objects. The version is
 * an int count of updates.
 */
public interface FFDataObject {
	
	/**
	 * Use internally to mark situations where a generated GUID has been assigned
	 */
	void setGeneratedGuid(boolean generatedGuid);
	
	/**
	 * Use internally to mark situations where a generated GUID has been assigned
	 */
	boolean isGeneratedGuid();
	
	/**
	 * Produce a JSON representation of the data object that can be sent with an
	 * HTTP request or otherwise transmitted.
	 * 
	 * @return	JSON text
	 */
	String toJSON();

	/**
	 * Get the data object as a Map, which is useful when manipulating
	 * the ivars directly.
	 * 
	 * @return a map of the ivars
	 */
	Map getMap();

	/**
	 * Set the value of one of the ivars
	 * 
	 * @param name	the name of the variable to set
	 * @param value	the value
	 */
	void setIvar(String name, Object value);

	/**
	 * Get the value of one of the ivars
	 * 
	 * @param name	the name of the ivar
	 * 
	 * @return	the value of the ivar
	 */
	Object getIvar(String name);
		
	/**
	 * Check to see whether the specified reference exists in this object
	 * 
	 * @return true if the reference exists; false otherwise
	 */
	boolean hasRef(String refName);

	/**
	 * Generate a URI for one of the references in the object. Only use this method if the reference hasn't
	 * been set and the object hasn't been persisted in NoSQL.
	 * 
	 * @return a fully-qualified URI
	 */
	String getRefUrl(String refName);

	/**
	 * Get the GUID of this object. If the object has not yet been persisted in NoSQL, the
	 * GUID may be null.
	 * 
	 * @return the unique object ID (GUID)
	 */
	String getGuid();
	
	/**
	 * Set the GUID
	 * 
	 * @param guid	the GUID for this object
	 */
	void setGuid(String guid);

	/**
	 * Get the version of the object, which is a count of the number of times it has been
	 * updated or versioned.
	 * 
	 * @return the version number for this object
	 */
	int getVersion();
	
	/**
	 * Set the version number
	 * 
	 * @param version the version number for this object
	 */
	void setVersion(int version); 
	

	/**
	 * The user that created the object
	 * 
	 * @return the unique object ID of the user that created the object
	 */
	String getCreatedBy();
	
	/**
	 * Set the user that created the object
	 * 
	 * @param createdBy the user that created the object, as a unique object ID
	 */
	void setCreatedBy(String createdBy);
	
	/**
	 * Timestamp representing when the object was created
	 * 
	 * @return timestamp of when the object was created
	 */
	Date getCreatedAt();
	
	/**
	 * Setter for the createdAt timestamp
	 * 
	 * @param createdAt	the timestamp for object creation
	 */
	void setCreatedAt(Date createdAt);
	
	/**
	 * Returns the user that updated the object
	 * 
	 * @return the unique object ID of the user that updated the object
	 */
	String getUpdatedBy();
	
	/**
	 * Setter for the updatedBy reference
	 * 
	 * @param updatedBy the user that updated the object
	 */
	void setUpdatedBy(String updatedBy);
	
	/**
	 * Timestamp representing the last update to this object
	 * 
	 * @return a timestamp of the last time the object was updated
	 */
	Date getUpdatedAt();
	
	/**
	 * Setter for the updatedAt timestamp
	 * 
	 * @param updatedAt	a timestamp for the last object update
	 */
	void setUpdatedAt(Date updatedAt);

	/**
	 * The unique resource identifier for this resource
	 * 
	 * @return the NoSQL resource location (URI) for this object
	 */
	String getResourceLocation();
	
	/**
	 * Setter for the resourceLocation attribute
	 * 
	 * @param resourceLocation the NoSQL resource location (URI) for this object
	 */
	void setResourceLocation(String resourceLocation);
	
	/**
	 * The fully-qualified class name of the object
	 * 
	 * @return	the fully-qualified class name of the object, like com.foo.MyClass
	 */
	String getClazz();

	/**
	 * Setter for the clazz attribute
	 * 
	 * @param clazz the fully-qualified name of the class
	 */
	void setClazz(String clazz);

	/**
	 * Gets the URL (NoSQL Address) for this object
	 * 
	 * @return the URL (resource location) for this resource
	 */
	String getUrl();
}
