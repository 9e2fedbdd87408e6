package com.zenlafen.noserver.pub.api;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;

public interface FFSSAPI {
	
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
    List<Object> sendPushNotifications(List<String> deviceIds, String message, boolean enableIOS);
    List<Object> sendIOSPush(String deviceToken, String payload, String keyStorePath, String keyStorePassword, boolean isProduction);

	
	/*
	 * ************************************
	 * * Object Mapping
	 * ************************************
	 */
	
	String toJSON(Object obj);
	String toJSON(FFDataObject obj);
	Object fromJSON(String json) throws FFSSException;
	<T> T fromJSON(String json, Class<T> clazz);
	
	
	/*
	 * ************************************
	 * * Object Manipulation within Server Script
	 * ************************************
	 */

	FFDataObject newObject(Map map) throws FFSSException;
	FFDataObject newObject(String className, String guid) throws FFSSException;
	FFDataObject newObject(String className, String guid, String location);
	
	FFDataObject createObjAtUri(FFDataObject object, String uri);
	
	FFDataObject getObjFromUri(String uri, String acl);
	List<FFDataObject> getArrayFromUri(String uri, String acl);
	
	void updateObj(FFDataObject object, String tenant); 
	void deleteObj(FFDataObject object, String tenant);
	void deleteObjAtUri(String uri, String tenant);
	int deleteAllForQuery(final String queryUri, String tenant); 
	
	FFSSKeyValueCursor getCursorForQuery(String uri, String acl);

	long getResultCountForQuery(String query);
	
	List<FFDataObject> grabBagGetAll(String dataUrl, String grabbagName, String acl);
	int grabBagCountObjects(String resolvedUri, String grabbagName, String acl);
	List<FFDataObject> grabBagGetAllForQuery(String dataUrl, String grabbagName, String filterQuery, String acl); 

	void grabBagAdd(String parentObjUri, String grabBagName, String classNameFilter, String childObjUri);
	void grabBagRemove(String parentObjUri, String grabBagName, String classNameFilter, String childObjUri);

	void setPermissionOnObject(String objUri, List<String> userUris, List<String> userGroupUris, List<String> userWriterUris, List<String> userGroupWriterUris, String tenant);
	void setDefaultPermissionOnObject(String objUri, String tenant);
	FFSSACL getPermission(String objectUri, String tenant);

	// Server addresses of this app
	String getHttpAppAddress();
	String getHttpsAppAddress();
	


	/*
	 * ************************************
	 * * BLOB and REF Operation Within Server Script
	 * ************************************
	 */
	String getRefUrl(FFDataObject dataObj, String refName);
	boolean refChanged(FFDataObject dataObj, FFDataObject oldDataObj, String refName);
	void addReferenceToObj(String targetObjUri, String refName, FFDataObject sourceObjUri);
	void removeReferenceFromObj(String targetObjUri, FFDataObject sourceObjUri);
	FFDataObject getReferredObject(String dataObjUri, FFDataObject obj, String refName);

	FFSSBLOB getBlob(String dataObjUri, FFDataObject obj, String refName);
	FFDataObject saveBlob(FFDataObject obj, String refName, byte[] content, String mimeType, String filename);
	


	/*
	 * ************************************
	 * * Authentication, User and User Group Management Within Server Script
	 * ************************************
	 */
	
	void resetPassword(String username, String newPassword);
	FFDataObject registerUser(FFDataObject userObj, String password, boolean createSessionFlag, boolean autoLoginFlag);

	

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
	FFSSDepthQueryResponse executeDepthQuery(List<FFDataObject> objs, int depth, int max, String acl);
	String xml2json(String xml);
	
	/*
	 * ************************************
	 * * Distributed Mutex
	 * ************************************
	 */
	
	boolean lockMutex(String mutexName, long millisecondsToTry);
	boolean unlockMutex(String mutexName);

	
	/*
	 * ************************************
	 * * Signature Verification
	 * ************************************
	 */
	
	boolean signatureMatchesSignedData(String s3Policy, String signature, String awsSecretKey) throws InvalidKeySpecException,
	NoSuchAlgorithmException, InvalidKeyException, SignatureException;
	

}
