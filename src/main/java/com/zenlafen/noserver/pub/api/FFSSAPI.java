/*
 * Declares the API that hooks and extensions receive as their context argument. It covers logging,
 * email, push notifications, JSON mapping, object create, read, update and delete, grab bags,
 * references, blobs, permissions, user registration, app metadata, queries, a distributed mutex
 * and signature checks. Many object, grab bag, permission and blob methods take an asUserGuid
 * argument next to their inputs, and email settings travel in the nested FFSSEmailParams holder.
 */
package com.zenlafen.noserver.pub.api;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;

public interface FFSSAPI {
	
    /**
     * Interface fields are implicitly public static final, so implementers and hook code can all
     * read this fixed "system" GUID string.
     */
    public static final String SYSTEM_USER_GUID = "system";

	
	/*
	 * ************************************
	 * * Logging and Output
	 * ************************************
	 */
    
	/**
	 * Get an instance of a logger class, which you can use to do common logging activities
	 */
	FFSSLogger getLogger();
	
	
	
	/*
	 * ************************************
	 * * Sending Email 
	 * ************************************
	 * 
	 * To send email, build an FFSSEmailParams object with your settings, then call sendEmail with that object.
	 */
    public static class FFSSEmailParams {
    	/**
    	 * Every setting is a public String that starts as null, including both port fields, so
    	 * numeric ports are given as text.
    	 */
    	public String host;
    	public String port;
    	public String auth;
    	public String authPort;
    	public String username;
    	public String password;
    	public String from;
    	public String fromName;
    	public String to;
    	public String cc;
    	public String bcc;
    	public String subject;
    	public String text;
    	public String html;
    }
	
	/**
	 * Send an email
	 * 
	 * @param params	settings for the message to send
	 */
    void sendEmail(FFSSEmailParams params);


    /*
     * *******************************************
     * * Sending Push Notifications     		** 
     * *******************************************
	 */
    List<Object> sendPushNotifications(List<String> userGuids, String jsonPayload, boolean sendSynchronously);
    /**
     * Both push methods return untyped List<Object> results that callers must cast.
     */
    List<Object> sendIOSPush(String notificationToken, String jsonPayload, String certFileName, String certPassword, boolean sendSynchronously);

	
	/*
	 * ************************************
	 * * Object Mapping
	 * ************************************
	 */
	
	String toJSON(Object obj);
	/**
	 * Overloads resolve by static type: an argument declared as FFDataObject picks this one, and
	 * any other declared type picks toJSON(Object).
	 */
	String toJSON(FFDataObject obj);
	/**
	 * FFSSException extends RuntimeException, so the throws clause here and on newObject obliges
	 * no caller to catch it.
	 */
	Object fromJSON(String json) throws FFSSException;
	<T> T fromJSON(String json, Class<T> clazz);
	
	
	/*
	 * ************************************
	 * * Object Manipulation within Server Script
	 * ************************************
	 */

	FFDataObject newObject(Map map) throws FFSSException;
	FFDataObject newObject(String collectionName, String clazz) throws FFSSException;
	/**
	 * Unlike the other two newObject forms, this one declares no exception and takes the GUID
	 * directly.
	 */
	FFDataObject newObject(String collectionName, String clazz, String guid);
	
	FFDataObject createObjAtUri(FFDataObject object, String asUserGuid);
	
	FFDataObject getObjFromUri(String ffUrl, String asUserGuid);
	List<FFDataObject> getArrayFromUri(String requestString, String asUserGuid);
	
	void updateObj(FFDataObject object, String asUserGuid); 
	void deleteObj(FFDataObject object, String asUserGuid);
	void deleteObjAtUri(String ffUrl, String asUserGuid);
	/**
	 * The final modifier on an interface parameter binds no implementation.
	 */
	int deleteAllForQuery(final String query, String asUserGuid); 
	
	FFSSKeyValueCursor getCursorForQuery(String requestString, String asUserGuid);

	/**
	 * Unlike the neighbouring query methods, this takes no asUserGuid and returns a long.
	 */
	long getResultCountForQuery(String query);
	
	List<FFDataObject> grabBagGetAll(String parentUrl, String grabBagName, String asUserGuid);
	int grabBagCountObjects(String parentUrl, String grabBagNames, String asUserGuid);
	List<FFDataObject> grabBagGetAllForQuery(String parentUrl, String grabBagName, String query, String asUserGuid); 

	void grabBagAdd(String itemUrl, String parentUrl, String grabBagName, String asUserGuid);
	void grabBagRemove(String itemUrl, String parentUrl, String grabBagName, String asUserGuid);

	/**
	 * Argument order is read users, read groups, write users, write groups, unlike the getter
	 * order in FFSSACL, so positional calls are easy to mix up.
	 */
	void setPermissionOnObject(String ffUrl, List<String> readUsers, List<String> readGroups, List<String> writeUsers, List<String> writeGroups, String asUserGuid);
	void setDefaultPermissionOnObject(String ffUrl, String asUserGuid);
	FFSSACL getPermission(String ffUrl, String asUserGuid);

	// Server addresses of this app
	String getHttpAppAddress();
	String getHttpsAppAddress();
	


	/*
	 * ************************************
	 * * BLOB and REF Operation Within Server Script
	 * ************************************
	 */
	String getRefUrl(FFDataObject dataObj, String refName);
	/**
	 * Argument orders differ: refChanged takes the new object before the old one, add takes the
	 * URL, ref name and object, and remove takes only the ref name and object.
	 */
	boolean refChanged(FFDataObject dataObj, FFDataObject oldDataObj, String refName);
	void addReferenceToObj(String ffUrl, String refName, FFDataObject obj);
	void removeReferenceFromObj(String refName, FFDataObject obj);
	FFDataObject getReferredObject(String refName, FFDataObject obj, String asUserGuid);

	FFSSBLOB getBlob(String blobName, FFDataObject obj, String asUserGuid);
	/**
	 * Returns an FFDataObject rather than void, unlike updateObj.
	 */
	FFDataObject saveBlob(FFDataObject obj, String blobFieldName, byte[] data, String mimeType, String asUserGuid);
	


	/*
	 * ************************************
	 * * Authentication, User and User Group Management Within Server Script
	 * ************************************
	 */
	
	void resetPassword(String username, String newPassword);
	FFDataObject registerUser(FFDataObject userObj, String password, boolean active, boolean fireEvents);

	

	/*
	 * ************************************
	 * * Special Application and Platform Functions
	 * ************************************
	 */
	
	Map getAppMetaData();
	List<String> executeFFDL(String ffdl); 
	String getFfdlSetting(String name);
	
	
	/*
	 * ************************************
	 * * FFQL Operations within Server Script
	 * ************************************
	 */
	
	List<FFDataObject> filterObjectsWithFFRQL(List<FFDataObject> objects, String filterQuery);

	public void setBypassCache(boolean shouldBypassCache);
	public boolean isBypassCache();
	
	
	/*
	 * ************************************
	 * * Special Operations within Server Script
	 * ************************************
	 */
	FFSSDepthQueryResponse executeDepthQuery(List<FFDataObject> objs, int depthRef, int depthGb, String asUserGuid);
	String xml2json(String xml);
	
	/*
	 * ************************************
	 * * Distributed Mutex
	 * ************************************
	 */
	
	boolean lockMutex(String mutexName, long timeoutInSeconds);
	/**
	 * Lock and unlock match by the mutex name string, and both report their outcome as a boolean.
	 */
	boolean unlockMutex(String mutexName);

	
	/*
	 * ************************************
	 * * Signature Verification
	 * ************************************
	 */
	
	boolean signatureMatchesSignedData(String s3Policy, String signature, String awsSecretKey) throws InvalidKeySpecException,
	NoSuchAlgorithmException, InvalidKeyException, SignatureException;
	

}
