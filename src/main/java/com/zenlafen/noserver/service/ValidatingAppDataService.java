/*
 * Checks write requests against the app's read-only flag, collection rules and ObjectType
 * metadata, then passes each call on to a wrapped AppDataService. Create and update run
 * collection-specific checks, convert /FFUserGroup (and, for update, /FFUser) data to their model
 * classes, merge or reject new fields, and coerce and validate values before the delegate sees the
 * object. Reads, queries, grab-bag lookups and ACL updates are forwarded unchanged. The delegate
 * is set once in a constructor and receives every call whose checks pass.
 */
package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.Crud;
import com.zenlafen.noserver.actions.SortParam;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.ffql.QueryException;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFACL;
import com.zenlafen.noserver.models.FFGrabBagItem;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.models.FFUserGroup;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.Tree;

public class ValidatingAppDataService extends AppDataService {

	/**
	 * Used only as the logger tag for the trace output in validateAgainstMetaData.
	 */
	private static final String CLASS_NAME = ValidatingAppDataService.class.getName();
	/**
	 * Receives every call after its checks pass. The two constructors let this wrapper sit
	 * directly above either a SecureAppDataService or an EventingAppDataService.
	 */
	private AppDataService delegate;

	public ValidatingAppDataService(SecureAppDataService ads) {
		delegate = ads;
	}
	
	public ValidatingAppDataService(EventingAppDataService ads) {
		delegate = ads;
	}

	@Override
	public FFModel getInstance(String resourceLocation, String guid) 
	throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest,
	ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
		return delegate.getInstance(resourceLocation, guid);
	}	
	
	@Override
	public Set<String> getAllGuids(String resourceLocation) throws FFHttpExceptionInternalServerError,FFHttpExceptionBadRequest,ServiceException {
		return delegate.getAllGuids(resourceLocation);
	}
	
	@Override
	public Set<String> getGuids(String resourceLocation, int maxResults) throws FFHttpExceptionInternalServerError,FFHttpExceptionBadRequest,ServiceException {
		return delegate.getGuids(resourceLocation, maxResults);
	}
	
	/**
	 * Asks the object's ObjectType which member names the object adds that the type does not yet
	 * list. An empty list leaves everything as it is. Otherwise the call either fails with
	 * BadRequest naming those fields, when AllowNewMembers is off, or merges them into the type.
	 * Create and update call this before validateAgainstMetaData, so any member merge is done
	 * before values are coerced and validated.
	 */
	public static void updateMetaData(FFModel obj) 
	throws FFHttpExceptionForbidden, ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
		ObjectType objectType = obj.getObjectType();
		List<String> newMembers = objectType.newMembersAddedBy(obj);
		if(newMembers.size() > 0) {
			if(!AppConfig.getInstance().isAllowNewMembers()) {
				throw new FFHttpExceptionBadRequest("AllowNewMembers is false. Invalid field(s) " + newMembers + " for ObjectType " + objectType.getObjectTypeName());	
			} else {
				objectType.updateMembersFrom(obj);
			}
		}
	}

	/**
	 * Normalises the object's values in place and then validates them. The steps run in a fixed
	 * order: NaNs, booleans, dates, numerics, strings, then validate.
	 */
	public static void validateAgainstMetaData(FFModel obj) 
	throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
		ObjectType objectType = obj.getObjectType();
		objectType.fixNaNs(obj);
		objectType.coerceBooleans(obj);
		// The isTrace guard avoids turning the whole map into a string unless tracing is on.
		if (NoServerLoggerWrapper.isTrace()) {
			NoServerLoggerWrapper.trace(CLASS_NAME, "Before coerceDates: "+obj.getMap());
		}
		// Unlike the other coercions, this is a static call that works on the raw map rather than
		// through the object's type.
		ObjectType.coerceDates(obj.getMap());
		if (NoServerLoggerWrapper.isTrace()) {
			NoServerLoggerWrapper.trace(CLASS_NAME, "After coerceDates: "+obj.getMap());
		}
		objectType.coerceNumerics(obj);
	    objectType.coerceStrings(obj);
		// validate returns null on success, or a reason string that becomes the BadRequest
		// message.
		String reason = objectType.validate(obj);
		if(reason != null) {
			throw new FFHttpExceptionBadRequest("Object failed simple validation : " + reason);
		}
	}
	
	/**
	 * Checks only that both fields are present. Their types and contents are not inspected here,
	 * so an empty string still passes.
	 */
	public static void validateNotifId(FFModel obj) throws FFHttpExceptionBadRequest {
		Object idType = obj.getIvar("idType");
		Object idValue = obj.getIvar("idValue");
		if(idType == null || idValue == null) {
			throw new FFHttpExceptionBadRequest("null values not permitted for idType and idValue");
		}
	}
	
	@Override
	public FFModel createInstance(FFModel obj) 
	throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
			// The read-only check comes first, so no metadata is merged and nothing reaches the
			// delegate while the app is read-only.
			if(AppConfig.getInstance().isReadOnly()) { throw new FFHttpExceptionForbidden("The application is currently in a read-only state"); }
			// objects may only be created in the /FFUser collection via registration
			if("/FFUser".equalsIgnoreCase(obj.getResourceLocation())) {
				throw new FFHttpExceptionForbidden("Objects may not be created in the /FFUser collection other than via registration"); 
			}
			// The collection comparisons are case-insensitive, so "/ffusergroup" also matches. A
			// plain model is rebuilt as an FFUserGroup before the metadata checks, and that
			// rebuilt object is what gets validated and passed on.
			if("/FFUserGroup".equalsIgnoreCase(obj.getResourceLocation()) && !(obj instanceof FFUserGroup)) {
				obj = FFUserGroup.fromFFModel(obj);
			}
			if("/FFNotificationID".equalsIgnoreCase(obj.getResourceLocation())) {
				validateNotifId(obj);
			}
			// Runs before validation so that any newly allowed fields are already merged into the
			// type.
			updateMetaData(obj);
			validateAgainstMetaData(obj);
			return delegate.createInstance(obj);
	}
	
	@Override
	public FFModel updateInstance(FFModel newObj, FFModel oldObj) 
    throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {		
		if(AppConfig.getInstance().isReadOnly()) { throw new FFHttpExceptionForbidden("The application is currently in a read-only state"); }
		// A null location on the new object is rejected, as is any change of collection. For
		// example, "/Items" to "/items" passes because the comparison ignores case.
		if(newObj.getResourceLocation() == null || !newObj.getResourceLocation().equalsIgnoreCase(oldObj.getResourceLocation())) {
			throw new FFHttpExceptionBadRequest("You may not change an object's collection via update");	
		}
		if("/FFUserGroup".equalsIgnoreCase(newObj.getResourceLocation())) {
			if (!(newObj instanceof FFUserGroup)) {
				newObj = FFUserGroup.fromFFModel(newObj);
			}
		} else if("/FFUser".equalsIgnoreCase(newObj.getResourceLocation())) {
			// Both the old and new versions are brought into FFUser form so the user fields can be
			// compared through getters. This rebuilt newUser is used only for these checks; the
			// original newObj is what gets validated and passed on.
			FFUser newUser = (newObj instanceof FFUser) ? (FFUser)newObj : FFUser.fromFFModel(newObj);
			FFUser oldUser = (oldObj instanceof FFUser) ? (FFUser)oldObj : FFUser.fromFFModel(oldObj);
		    // A name made only of spaces, such as "  ", trims to "" and is rejected.
		    if (newUser.getUserName()==null || newUser.getUserName().trim().equals("")) throw new FFHttpExceptionBadRequest("userName may not be blank or null");
		    if (!oldUser.getAuthDomain().equals(newUser.getAuthDomain())) throw new FFHttpExceptionBadRequest("A user's authDomain may not be amended");
		    
		    // A null scriptAuthService counts as "", so changing null to "" is not treated as an
		    // amendment, but changing "" to any other value is rejected.
		    String oldScriptAuthService = (oldUser.getScriptAuthService() == null) ? "" : oldUser.getScriptAuthService();
		    String newScriptAuthService = (newUser.getScriptAuthService() == null) ? "" : newUser.getScriptAuthService();
		    if (!oldScriptAuthService.equals(newScriptAuthService)) throw new FFHttpExceptionBadRequest("A user's scriptAuthService may not be amended");
		}
		if("/FFNotificationID".equalsIgnoreCase(newObj.getResourceLocation())) {
			validateNotifId(newObj);
		}
		// The same merge-then-validate order as in createInstance, applied to the new version
		// only.
		updateMetaData(newObj);
		validateAgainstMetaData(newObj);
		
		return delegate.updateInstance(newObj, oldObj);
	}
	
	@Override
	public void updateACL(FFModel obj, FFACL acl) 
	throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError 
	{
		// Unlike the other write operations, this call has no read-only check.
		delegate.updateACL(obj, acl);
	}
	
	@Override
	public boolean deleteInstance(FFModel obj) 
	throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		// Deletes are refused in read-only mode before the reserved-user check runs.
		if(AppConfig.getInstance().isReadOnly()) { throw new FFHttpExceptionForbidden("The application is currently in a read-only state"); }
		// allow /FFUser/system and /FFUser/anonymous objects to be read, but not deleted
		if(obj.getResourceLocation().equalsIgnoreCase("/FFUser")) {
			// The collection match ignores case, but the guid match is exact, so only "system" and
			// "anonymous" in lower case are protected.
			if(obj.getGuid().equals("system") || obj.getGuid().equals("anonymous")) {
				throw new FFHttpExceptionBadRequest("You may not delete this user");
			}
		}
		return delegate.deleteInstance(obj);
	}
	
	
	
	@Override
	public boolean existsBlob(FFModel obj, String blobGuid) throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError {
		// Blob reads are forwarded unchanged, with no read-only check.
		return delegate.existsBlob(obj, blobGuid);
	}
	
	@Override
	public IStreamWithLength getBlob(FFModel obj, String blobGuid) 
	throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError {
		return delegate.getBlob(obj, blobGuid);
	}
	
	@Override
	public String createBlob(FFModel obj, URI blobUri) 
	throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError {
		// Creating or deleting blobs counts as a write and is refused in read-only mode.
		if(AppConfig.getInstance().isReadOnly()) { throw new FFHttpExceptionForbidden("The application is currently in a read-only state"); }
		return delegate.createBlob(obj, blobUri);
	}
	
	@Override
	public void deleteBlob(FFModel obj, String blobGuid) 
	throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError {
		if(AppConfig.getInstance().isReadOnly()) { throw new FFHttpExceptionForbidden("The application is currently in a read-only state"); }
		delegate.deleteBlob(obj, blobGuid);
	}
	
	
	
	@Override
	public boolean grabBagContains(FFModel obj, String grabBagName, FFModel itemObj, String fieldName) 
	throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		// Grab-bag lookups are forwarded unchanged. Only add and remove apply checks.
		return delegate.grabBagContains(obj, grabBagName, itemObj, fieldName);
	}
	
	@Override
	public List<FFGrabBagItem> grabBagGetAll(FFModel obj, String relName, String relQuery) 
	throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		return delegate.grabBagGetAll(obj, relName, relQuery);
	}

	@Override
	public void grabBagAdd(FFModel obj, String grabBagName, FFModel itemObj, String fieldName) 
	throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		// The duplicate-name check applies only when a /FFUserGroup item is added to the "groups"
		// bag of a /FFUser object. Here the collection names are matched exactly, with case.
		if(AppConfig.getInstance().isReadOnly()) { throw new FFHttpExceptionForbidden("The application is currently in a read-only state"); }
		// check for duplicate group name
		if("groups".equals(grabBagName) && "/FFUser".equals(obj.getResourceCollection().getCollectionName()) && "/FFUserGroup".equals(itemObj.getResourceCollection().getCollectionName())) {
			String groupName = (String)itemObj.getIvar("groupName");
			String requestUri = obj.getUrl()+"/"+"groups";
			// The user's current groups are read through MainAppDataService by request URI, not
			// through the delegate. For example, if a user already has a group named "admins",
			// adding another "admins" group is rejected.
			List<FFModel> existingGroups = MainAppDataService.getInstance().getAllFromRequestUri(requestUri).getList();
			for (FFModel existingGroup : existingGroups) {
				// An item with a null groupName never matches, so it is not rejected by this loop.
				if(groupName != null && groupName.equals(existingGroup.getIvar("groupName"))) {
					throw new FFHttpExceptionBadRequest("This user already has a group named "+groupName+" in their \'groups\' grabbag");
				}
			}
		}
		// This applies to every grab bag, not just "groups": the object's type checks that the
		// item's collection is allowed for the named bag before the delegate adds it.
		obj.getObjectType().validateItemCollectionNameForGrabBagName(itemObj.getResourceLocation(), grabBagName);
		delegate.grabBagAdd(obj, grabBagName, itemObj, fieldName);
	}

	@Override
	public void grabBagRemove(FFModel obj, String grabBagName, FFModel itemObj, String fieldName) 
	throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		if(AppConfig.getInstance().isReadOnly()) { throw new FFHttpExceptionForbidden("The application is currently in a read-only state"); }
		delegate.grabBagRemove(obj, grabBagName, itemObj, fieldName);
	}
	


	@Override
	public Collection<FFModel> runQuery(Tree ffqlTree, Map<String,FFModel> objectsMap) 
	throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError {
		// Both query forms and the cursor lookup below are forwarded as they are. This wrapper
		// validates only writes.
		return delegate.runQuery(ffqlTree, objectsMap);
	}
	
	@Override
	public IFFModelKeyValueCursor runQuery(List<SortParam> sortParams, ResourceCollection collection, Tree ffqlTree)
	throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError {
		return delegate.runQuery(sortParams, collection, ffqlTree);
	}
	
	@Override
	public IFFModelKeyValueCursor getCursorForQuery(String requestUri, List<SortParam> sortParams, Crud.CountParams countParams)
	throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError, QueryException, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError, FFHttpExceptionNotFound {
		return delegate.getCursorForQuery(requestUri, sortParams, countParams);
	}

	
}
