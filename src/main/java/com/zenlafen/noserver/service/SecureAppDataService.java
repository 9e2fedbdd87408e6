/*
 * Wraps another AppDataService for one user and checks read, write or create permission before
 * forwarding object, ACL, blob and grab bag operations to it; a denial is logged at info level and
 * thrown as FFHttpExceptionForbidden. The static rules userCanReadObj, userCanWriteObj and
 * userCanCreateResourcesAt decide permission. They combine the system user, the object's creator,
 * collection group lists, the object's ACL and "defaulted" group names, which are resolved by
 * userIsMemberOfDefaultedGroupList. Group and user lookups made during these checks go to
 * MainAppDataService directly, not through this wrapper. Query results are filtered with the same
 * read rule: list queries through filterForRead, and cursor queries through SecureKeyValueCursor,
 * which reads one readable item ahead.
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
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFACL;
import com.zenlafen.noserver.models.FFGrabBagItem;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.models.FFUserGroup;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.Tree;

/**
 * Permission-checking decorator: every overridden operation below either forwards to delegate or
 * throws.
 */
public class SecureAppDataService extends AppDataService {

	/**
	 * Logger category passed to the NoServerLoggerWrapper calls in this class, including the
	 * static permission checks.
	 */
	private static final String CLASS_NAME = SecureAppDataService.class.getName();
	/**
	 * Wrapped service that does the real work; each public constructor sets it once and rejects
	 * null.
	 */
	private AppDataService delegate;
	/**
	 * User whose guid drives every permission check; the guid "system" bypasses most rules, and
	 * "anonymous" is excluded from the loggedin group.
	 */
	private FFUser user;
	
	
	
	
	/**
	 * Both public constructors accept only these two concrete service types and fail fast with
	 * IllegalArgumentException on a null argument, so instances built through them always have
	 * non-null fields.
	 */
	public SecureAppDataService(EventingAppDataService delegate, FFUser user) {
		super();
		if(delegate == null || user == null) {
			throw new IllegalArgumentException("SecureAppDataService: Neither delegate nor user may be null");
		}
		this.delegate = delegate;
		this.user = user;
	}
	
	public SecureAppDataService(MainAppDataService delegate, FFUser user) {
		super();
		if(delegate == null || user == null) {
			throw new IllegalArgumentException("SecureAppDataService: Neither delegate nor user may be null");
		}
		this.delegate = delegate;
		this.user = user;
	}
	
	/**
	 * Private, so callers cannot build an instance without a delegate and a user.
	 */
	private SecureAppDataService() {
		super();
		// Hide the default constructor
	}
	
	@Override
	public FFModel getInstance(String resourceLocation, String guid) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException,
			FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
		
		// The raw object is fetched first because the read check needs its creator, ACL and
		// collection; a null result is passed back as null with no permission check.
		FFModel rawObj = delegate.getInstance(resourceLocation,guid);
		if(rawObj == null) {
			return null;
		}
		// On denial, the object's URL appears in both the info log and the Forbidden message.
		if(SecureAppDataService.userCanReadObj(user,rawObj)) {
			return rawObj;
		}
		String msg = "User "+user.getGuid()+" is not authorized to read object "+rawObj.getUrl();
		NoServerLoggerWrapper.info(CLASS_NAME, msg);
		throw new FFHttpExceptionForbidden(msg);
		
	}
	@Override
	public FFModel createInstance(FFModel obj) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException,
			FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
		// Creation is judged on the target collection alone, resolved from the object's resource
		// location; the object's own creator and ACL are not consulted.
		if(SecureAppDataService.userCanCreateResourcesAt(user,ResourceCollection.getResourceCollection(obj.getResourceLocation()))) {
			return delegate.createInstance(obj);
		}
		String msg = "User "+user.getGuid()+" is not authorized to create resources at "+obj.getResourceLocation();
		NoServerLoggerWrapper.info(CLASS_NAME, msg);
		throw new FFHttpExceptionForbidden(msg);
	}
	@Override
	public FFModel updateInstance(FFModel newObj, FFModel oldObj)
			throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionNotFound,
			FFHttpExceptionJavascriptError {
		// Permission is evaluated on newObj, whose creator, ACL and collection feed
		// userCanWriteObj.
		if(SecureAppDataService.userCanWriteObj(user,newObj)) {
			return delegate.updateInstance(newObj, oldObj);
		}
		String msg = "User "+user.getGuid()+" is not authorized to modify object "+newObj.getUrl();
		NoServerLoggerWrapper.info(CLASS_NAME, msg);
		throw new FFHttpExceptionForbidden(msg);
	}
	
	@Override
	public void updateACL(FFModel obj, FFACL acl) throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException,
			FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
		
		// Changing an ACL needs write permission under the object's current ACL (obj.getACL()),
		// not under the acl argument being applied.
		if(SecureAppDataService.userCanWriteObj(user, obj)) {
			delegate.updateACL(obj, acl);
		}else{
			String msg = "User "+user.getGuid()+" is not authorized to modify the ACL of object "+obj.getUrl();
			NoServerLoggerWrapper.info(CLASS_NAME, msg);
			throw new FFHttpExceptionForbidden(msg);
		}
	}
	
	@Override
	public boolean deleteInstance(FFModel obj) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionNotFound,
			ServiceException, FFHttpExceptionJavascriptError {
		
		// Deletion uses the same write rule as update; the delegate's boolean result is returned
		// unchanged.
		if(SecureAppDataService.userCanWriteObj(user,obj)) {
			return delegate.deleteInstance(obj);
		}
		
		String msg = "User "+user.getGuid()+" is not authorized to delete object "+obj.getUrl();
		NoServerLoggerWrapper.info(CLASS_NAME, msg);
		throw new FFHttpExceptionForbidden(msg);
	}
	
	private ArrayList<FFModel> filterForRead(Collection<FFModel> rawInstances) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException,
				FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
		// Builds a new list rather than editing rawInstances and keeps the delegate's order; an
		// empty input yields an empty list.
		ArrayList<FFModel> secureList = new ArrayList<FFModel>();
		for(FFModel obj : rawInstances) {
			//******************************************************************************************
			// TODO: optimization : The following could be optimized a bit by looking up
			//           permitted groups for the current user and looping over
			//           the raw instances and adding them to the secure list if they
			//           are readable by any of those groups.  As it stands, we
			//           are looping over the raw instances and looking up both the
			//           user groups and read groups for each
			//******************************************************************************************
			if(SecureAppDataService.userCanReadObj(user,obj)) {
				secureList.add(obj);
			}
		}
		return secureList;
	}
	
	@Override
	public Set<String> getAllGuids(String resourceLocation)  throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
		return delegate.getAllGuids(resourceLocation);
	}
	@Override
	public Set<String> getGuids(String resourceLocation, int bulkReturnNumberAsked)  throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
		return delegate.getGuids(resourceLocation,bulkReturnNumberAsked);
	}
	
	
	// BLOB CRUD
	
	@Override
	public boolean existsBlob(FFModel obj, String blobGuid) throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException,
			FFHttpExceptionForbidden, FFHttpExceptionJavascriptError {
		
		// Even a presence test on a blob needs read permission on the owning object, so a denied
		// user gets Forbidden rather than a true or false answer.
		if(SecureAppDataService.userCanReadObj(user,obj)) {
			return delegate.existsBlob(obj,blobGuid);
		}
		String msg = "User "+user.getGuid()+" is not authorized to retrieve blob "+blobGuid+" from object at "+obj.getUrl();
		NoServerLoggerWrapper.info(CLASS_NAME, msg);
		throw new FFHttpExceptionForbidden(msg);
	}
	@Override
	public IStreamWithLength getBlob(FFModel obj, String blobGuid) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException,
		FFHttpExceptionJavascriptError {
		
		if(SecureAppDataService.userCanReadObj(user,obj)) {
			return delegate.getBlob(obj,blobGuid);
		}
		String msg = "User "+user.getGuid()+" is not authorized to retrieve blob "+blobGuid+" from object at "+obj.getUrl();
		NoServerLoggerWrapper.info(CLASS_NAME, msg);
		throw new FFHttpExceptionForbidden(msg);
	}
	@Override
	public String createBlob(FFModel obj, URI blobUri) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException,
		FFHttpExceptionJavascriptError {
		// Adding a blob counts as modifying the owner object, so it needs write permission.
		if(SecureAppDataService.userCanWriteObj(user,obj)) {
			return delegate.createBlob(obj, blobUri);
		}
		String msg = "User "+user.getGuid()+" is not authorized to add blob  to object at "+obj.getUrl();
		NoServerLoggerWrapper.info(CLASS_NAME, msg);
		throw new FFHttpExceptionForbidden(msg);
	}

	@Override
	public void deleteBlob(FFModel obj, String blobGuid) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException,
		FFHttpExceptionJavascriptError {
		if(SecureAppDataService.userCanWriteObj(user,obj)) {
			delegate.deleteBlob(obj,blobGuid);
		}else{
			String msg = "User "+user.getGuid()+" is not authorized to delete blob "+blobGuid+" of object at "+obj.getUrl();
			NoServerLoggerWrapper.info(CLASS_NAME, msg);
			throw new FFHttpExceptionForbidden(msg);
		}
	}

	
	// GRAB BAG CRUD
	
	@Override
	public boolean grabBagContains(FFModel obj, String grabBagName, FFModel itemObj, String fieldName)
			throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		// Grab bag reads (contains, get all) need read permission on the owner object; add and
		// remove below need write permission on it.
		if(SecureAppDataService.userCanReadObj(user,obj)) {
			return delegate.grabBagContains(obj,grabBagName,itemObj,fieldName);
		}else{
			String msg = "User "+user.getGuid()+" is not authorized to read grab bag "+grabBagName+" of object "+obj.getUrl();
			NoServerLoggerWrapper.info(CLASS_NAME, msg);
			throw new FFHttpExceptionForbidden(msg);
		}
	}
	@Override
	public List<FFGrabBagItem> grabBagGetAll(FFModel obj, String relName, String relQuery)
			throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		if(SecureAppDataService.userCanReadObj(user,obj)) {
			return delegate.grabBagGetAll(obj,relName,relQuery);
		}else{
			String msg = "User "+user.getGuid()+" is not authorized to read grab bag "+relName+" of object "+obj.getUrl();
			NoServerLoggerWrapper.info(CLASS_NAME, msg);
			throw new FFHttpExceptionForbidden(msg);
		}
	}
	@Override
	public void grabBagAdd(FFModel obj, String grabBagName, FFModel itemObj, String fieldName)
			throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		if(SecureAppDataService.userCanWriteObj(user,obj)) {
			delegate.grabBagAdd(obj,grabBagName,itemObj,fieldName);
		}else{
			String msg = "User "+user.getGuid()+" is not authorized to modify grab bag "+grabBagName+" of object "+obj.getUrl();
			NoServerLoggerWrapper.info(CLASS_NAME, msg);
			throw new FFHttpExceptionForbidden(msg);
		}
	}
	@Override
	public void grabBagRemove(FFModel obj, String grabBagName, FFModel itemObj, String fieldName)
			throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		if(SecureAppDataService.userCanWriteObj(user,obj)) {
			delegate.grabBagRemove(obj,grabBagName,itemObj,fieldName);
		}else{
			String msg = "User "+user.getGuid()+" is not authorized to modify grab bag "+grabBagName+" of object "+obj.getUrl();
			NoServerLoggerWrapper.info(CLASS_NAME, msg);
			throw new FFHttpExceptionForbidden(msg);
		}
	}
	
	
	/**
	 * Checks run in this order. Reserved collection names and /FFUser are refused even to the
	 * system user. Next, the system user is allowed. Then a non-empty createGroups list must
	 * contain the user under the defaulted-group rules. An absent or empty list allows anyone.
	 * Example: createGroups of ["loggedin"] lets every user except guid "anonymous" create.
	 */
	public static boolean userCanCreateResourcesAt(FFUser user, ResourceCollection resourceCollection) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, 
				FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		
		if(AppConfig.isReservedCollectionName(resourceCollection.getCollectionName())) {
			return false;
		}
		
		if(resourceCollection.getCollectionName().equals("/FFUser")) {
			return false;
		}
		
		if(user.getGuid().equals("system")) {
			return true;
		}
		
		if(resourceCollection.getCreateGroups() != null && resourceCollection.getCreateGroups().size() > 0) {
			return userIsMemberOfDefaultedGroupList(user,null,resourceCollection.getCreateGroups());
		}
		
		return true;
	}
	
	
	
	/**
	 * Rules are evaluated in the order listed below and the method returns at the first grant. A
	 * failed ACL match does not deny at once; it skips the collection read-group rules and leaves
	 * only the write fallback. Example: an object's ACL names only user A, and user B is in a
	 * collection read group. When B reads, failedACL is set, the read groups are never consulted,
	 * and B can read only if userCanWriteObj allows it.
	 */
	public static boolean userCanReadObj(FFUser user, FFModel obj) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden,
			FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
		
		//--------------------------------------------------------------------------------------------------------------------
		// Read permission is granted when:
		//
		// - the collection is virtual
		// - the user is the system user
		// - the user created the object
		// - the user is in one of the collection's 'always' read groups
		// - the object has an ACL and the user is on its read users or read groups
		// - the object has no ACL and the collection defines no read groups (global default)
		// - the object has no ACL and the user is in one of the collection's read groups
		// - the user has write permission on the object
		// Otherwise it is denied.
		//--------------------------------------------------------------------------------------------------------------------
		

		if(NoServerLoggerWrapper.isTrace()) {
			// The message is built only when trace is enabled, so filterForRead and the cursor do
			// not concatenate strings for every object.
			NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: Checking if ["+user.getGuid()+"] has read permission for object "+
						obj.getUrl()+" created by ["+obj.getCreatedBy()+"]");
		}
		
		// Virtual collections grant read to anyone before the user is examined at all.
		if(obj.getResourceCollection().isVirtual()) {
			return true;
		}
		
		if(user.getGuid().equals("system")) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: true: system user has read permission");
			}
			return true;
		}
		
		// The creator match is exact string equality of guids; a null createdBy never matches.
		if(user.getGuid().equals(obj.getCreatedBy())) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: true: logged in user guid == obj.createdBy");
			}
			return true;
		}
		
		// The collection is looked up from the resource location here. Its "always" read groups
		// are checked before the ACL, so they grant read even when the ACL would not.
		ResourceCollection dr = ResourceCollection.getResourceCollection(obj.getResourceLocation());
		
		// add in always groups check
		if(userIsMemberOfDefaultedGroupList(user,obj,dr.getAlwaysReadGroups())) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: true: user is member of an 'always' read group");
			}
			return true;
		}
		
		// Set only when the object has an ACL that does not list the user; it suppresses the
		// collection read-group rules below.
		boolean failedACL = false;
		if(obj.getACL() != null) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: object has an ACL");
			}
			// Direct user guids are checked first and need no lookups; each listed group then
			// costs one group fetch and one grab bag test.
			if(userIsMemberOfUserList(user, obj.getACL().getReadUsers()) || userIsMemberOfGroupList(user, obj.getACL().getReadGroups())) {
				if(NoServerLoggerWrapper.isTrace()) {
					NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: true: user is on the ACL for this object");
				}
				return true;
			}else{
				if(NoServerLoggerWrapper.isTrace()) {
					NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: false: user is NOT on the ACL for this object");
				}
				failedACL = true;
			}
		}
		
		if(!failedACL) {
			// The global default allows read only when readGroups and alwaysReadGroups are both
			// null or empty. If only alwaysReadGroups is set and the user failed it above,
			// readGroups is still consulted, and a null readGroups yields false.
			if(((dr.getReadGroups() == null) || (dr.getReadGroups().size() == 0)) && ((dr.getAlwaysReadGroups() == null) || (dr.getAlwaysReadGroups().size() == 0))) {
				if(NoServerLoggerWrapper.isTrace()) {
					NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: true: no read groups defined - applying global default");
				}
				return true;
			}else{
				if(userIsMemberOfDefaultedGroupList(user,obj,dr.getReadGroups())) {
					if(NoServerLoggerWrapper.isTrace()) {
						NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: true: user is member of a read group for this collection");
					}
					return true;
				}
			}
		}
		if(NoServerLoggerWrapper.isTrace()) {
			NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: checking if userCanWriteObj");
		}
		// Reached after an ACL miss or a read-group miss: anyone allowed to write may also read,
		// so write rights never leave an object unreadable to the same user.
		if(SecureAppDataService.userCanWriteObj(user,obj)) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: true: userCanWriteObj");
			}
			return true;
		}
		if(NoServerLoggerWrapper.isTrace()) {
			NoServerLoggerWrapper.trace(CLASS_NAME,"userCanReadObj: false: no conditions met");
		}
		return false;
	}
	
	
	
	/**
	 * Follows the same order as userCanReadObj, with two differences. The /FFUser/system record is
	 * protected right after the system-user check. An ACL decides the outcome outright in both
	 * directions, so collection write groups matter only for objects with no ACL. With no ACL and
	 * no write groups of either kind, only the virtual, system-user and creator rules can grant
	 * write.
	 */
	public static boolean userCanWriteObj(FFUser user, FFModel obj) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden,
				FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
		
		//--------------------------------------------------------------------------------------------------------------------
		// Write permission is granted when:
		//
		// - the collection is virtual
		// - the user is the system user (nobody else may modify /FFUser/system)
		// - the user created the object
		// - the user is in one of the collection's 'always' write groups
		// - the object has an ACL and the user is on its write users or write groups
		// - the object has no ACL and the user is in one of the collection's write groups
		// Otherwise it is denied; with no write groups defined the global default is no.
		//--------------------------------------------------------------------------------------------------------------------
		
		
		if(NoServerLoggerWrapper.isTrace()) {
			NoServerLoggerWrapper.trace(CLASS_NAME,"Checking if ["+user.getGuid()+"] has write permission for object "+obj.getUrl()+" created by ["+obj.getCreatedBy()+"]");
		}
		
		if(obj.getResourceCollection().isVirtual()) {
			return true;
		}
		
		if(user.getGuid().equals("system")) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: true: system user has write permission");
			}
			return true;
		}
		
		// Placed before the creator rule, so no other user can edit the system user record, even
		// one recorded as its creator; both guid "system" and location "/FFUser" must match.
		if(obj.getGuid().equals("system") && obj.getResourceLocation().equals("/FFUser")) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: false: only system user can modify /FFUser/system");
			}
			return false;
		}
		
		if(user.getGuid().equals(obj.getCreatedBy())) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: true: logged in user guid == obj.createdBy");
			}
			return true;
		}
		
		ResourceCollection dr = ResourceCollection.getResourceCollection(obj.getResourceLocation());
		
		// add in always groups check
		if(userIsMemberOfDefaultedGroupList(user,obj,dr.getAlwaysWriteGroups())) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: true: user is member of an 'always' write group");
			}
			return true;
		}
		
		// Unlike the read path, a user missing from the ACL is refused here without consulting the
		// collection write groups.
		if(obj.getACL() != null) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: object has an ACL");
			}
			if(userIsMemberOfUserList(user, obj.getACL().getWriteUsers()) || userIsMemberOfGroupList(user, obj.getACL().getWriteGroups())) {
				if(NoServerLoggerWrapper.isTrace()) {
					NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: true: user is on the ACL for this object");
				}
				return true;
			}else{
				if(NoServerLoggerWrapper.isTrace()) {
					NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: false: user is NOT on the ACL for this object");
				}
				return false;
			}
		}
		
		if(((dr.getWriteGroups() == null) || (dr.getWriteGroups().size() == 0)) && ((dr.getAlwaysWriteGroups() == null) || (dr.getAlwaysWriteGroups().size() == 0))) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: false: no write groups defined - applying global default");
			}
			return false;
		}else{
			if(userIsMemberOfDefaultedGroupList(user,obj,dr.getWriteGroups())) {
				if(NoServerLoggerWrapper.isTrace()) {
					NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: true: user is member of a write group for this collection");
				}
				return true;
			}
		}
		if(NoServerLoggerWrapper.isTrace()) {
			NoServerLoggerWrapper.trace(CLASS_NAME,"userCanWriteObj: false: no conditions met");
		}
		return false;
	}
	
	
	/**
	 * Plain guid match against the list; a null or empty list means no match.
	 */
	private static boolean userIsMemberOfUserList(FFUser user, List<String> userGuidList) {
		if(userGuidList == null || userGuidList.size() == 0) {
			return false;
		}
		for(String checkUserGuid : userGuidList) {
			if(user.getGuid().equals(checkUserGuid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resolves each group guid through MainAppDataService directly, not through this wrapper, so
	 * these lookups are not themselves permission-checked. A user is a member when they are in the
	 * group's "users" grab bag, and the method returns at the first group that contains the user.
	 */
	private static boolean userIsMemberOfGroupList(FFUser user, List<String> groupGuidList) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, 
				FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
		
		if(groupGuidList == null || groupGuidList.size() == 0) {
			return false;
		}
		MainAppDataService rads = MainAppDataService.getInstance();
		for(String groupGuid : groupGuidList) {
			if(NoServerLoggerWrapper.isTrace()) {
				NoServerLoggerWrapper.trace(CLASS_NAME,"Checking if user "+user.getUrl()+" is member of users grab bag of group "+groupGuid);
			}
			FFUserGroup group = FFUserGroup.fromFFModel(rads.getInstance("/FFUserGroup", groupGuid));
			if(rads.grabBagContains(group, "users", user, null)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Prefixes accepted before the first dot of a defaulted group name; USER and CREATOR behave
	 * the same and resolve against the object's creator.
	 */
	public static enum DefaultedGroupType {
		USER, CREATOR, SYSTEM, OBJECT
	}
	
	/**
	 * Each entry is one of: "public" (everyone), "loggedin" (any guid except "anonymous"), "none"
	 * (nobody), or "<TYPE>.<lookup>", naming a group reached from the creator, the system user or
	 * the object. Keywords and the type match case-insensitively, and any other entry without a
	 * dot matches nobody. The first matching entry returns true, so order affects cost and whether
	 * a later invalid entry is ever reached.
	 */
	private static boolean userIsMemberOfDefaultedGroupList(FFUser user, FFModel obj, List<String> groups) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest,
				FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
		
		// A null list means no membership; an empty list falls through the loop to the same false
		// result.
		if(groups == null) {
			return false;
		}
		
		MainAppDataService rads = MainAppDataService.getInstance();
		
		for(String groupName : groups) {
			NoServerLoggerWrapper.trace(CLASS_NAME,"Checking if user "+user.getUserName()+" is member of defaulted group "+groupName);
			if(groupName.equalsIgnoreCase("public")) {
				return true; // everyone is public
			}
			
			if(groupName.equalsIgnoreCase("loggedin") && !"anonymous".equals(user.getGuid())) {
				return true; // every logged in user is a loggedin
			}
			
			if(groupName.equalsIgnoreCase("none")) continue; // nobody is none
			
			// see if we have a dot (.) to indicate an entity linking to the default group
			if(groupName.contains(".")) {
				
				// can handle USER, CREATOR, SYSTEM or OBJECT
				String defaultedGroupTypeString = groupName.substring(0,groupName.indexOf('.'));
				// The type is the text before the first dot, upper-cased; an unknown type such as
				// "team.x" aborts the whole check with BadRequest rather than being skipped.
				DefaultedGroupType defaultedGroupType;
				
				try{
					defaultedGroupType = DefaultedGroupType.valueOf(defaultedGroupTypeString.toUpperCase());
				}catch(Throwable t){
					throw new FFHttpExceptionBadRequest("Invalid defaulted group type ["+defaultedGroupTypeString+"] - must be one of CREATOR, SYSTEM, OBJECT");
				}
				
				FFModel parentObj = null;
				String grabBagName = null;
				
				// Everything after the first dot, which may itself contain dots:
				// "object.groups.public" gives "groups.public".
				String groupLookupString = groupName.substring(groupName.indexOf('.')+1);
				switch (defaultedGroupType) {
					case USER:
					case CREATOR:
						// parent obj is the creator (user) of our target obj
						FFUser creator = FFUser.fromFFModel(rads.getInstance("/FFUser", obj.getCreatedBy()));
						// USER/CREATOR: the creator record is fetched by obj.getCreatedBy() and
						// its group with the lookup name becomes the parent. A missing creator is
						// logged as a warning and the entry simply fails to match.
						if(creator != null) {
							parentObj = creator.getGroupWithName(groupLookupString);
						}else{
							NoServerLoggerWrapper.warn(CLASS_NAME,"Could not find user with guid "+obj.getCreatedBy()+" who apparently created object "+obj.getUrl());
						}
						break;
					case SYSTEM:
						// SYSTEM: the group is taken from the system user's groups, whatever the
						// target object is.
						parentObj = AppManagerUsersAndGroups.getSystemUser().getGroupWithName(groupLookupString);
						break;
					case OBJECT:
						// first check if there is a group with that name on the target obj
						parentObj = MainAppDataService.getInstance().getInstanceFromFFUrl(obj.getUltimateReferredObjectUrl(groupLookupString));
						// When the whole lookup string resolved to a referenced object, that
						// object is the parent and grabBagName stays null. Otherwise the string is
						// read as a grab bag name, optionally preceded by a field path.
						if(parentObj == null) {
							// There are two options here.
							//		1. the target obj itself has a grab bag with the groupLookupString name
							//		2. we have a grab bag path and an object reference at the end of it (for instance, we are looking for a ff url such as <objectField>.<gbName> (item), which wasn't found above)
							if(groupLookupString.contains(".")) {
								// Worked example: "groups.public" splits into ["groups",
								// "public"]; grabBagName becomes "public" and sb rebuilds the
								// prefix "groups", whose referenced object then owns the grab bag.
								// With "a.b.c", the prefix is "a.b" and the grab bag is "c".
								StringBuilder sb = new StringBuilder();
								String[] dotSplits = groupLookupString.split("\\.");
								grabBagName = dotSplits[dotSplits.length-1];
								for(int i=0; i<(dotSplits.length-1); i++) {
									if(i > 0) {
										sb.append('.');
									}
									sb.append(dotSplits[i]);
								}
								String objUrl = obj.getUltimateReferredObjectUrl(sb.toString());
								// If the prefix does not resolve to a URL, parentObj stays null
								// and the entry is skipped below.
								if(objUrl != null) {
									// Bingo - it's a ff url.  We can get a target obj and look for a grab bag on it with name
									// of equal to the last element of the multilevel grab bag name  (groups.public)
									parentObj = MainAppDataService.getInstance().getInstanceFromFFUrl(objUrl);
								}
							}else{
								// single level grab bag name (groups)
								parentObj = obj;
								// A single segment such as "members" means the target object
								// itself owns the grab bag.
								grabBagName = groupLookupString;
							}
						}
						break;
					default:
						// shouldn't happen
						throw new FFHttpExceptionInternalServerError("Impossible defaultedGroupType "+defaultedGroupType);
				}
				
				boolean found = false;
				
				// Any case that found no parent makes this entry fail to match, and the loop moves
				// on to the next entry.
				if(parentObj == null) {
					continue;
				}
				
				// How membership is tested depends on the parent: a user group tests its "users"
				// grab bag, a user record must be the current user, and any other object tests the
				// grab bag named by the lookup.
				if("/FFUserGroup".equals(parentObj.getResourceLocation())) {
					NoServerLoggerWrapper.trace(CLASS_NAME,"Looking up grab bag users from FFUserGroup object "+parentObj.getUrl());
					found = rads.grabBagContains(parentObj, "users", user, null);
					if(found) return found;
					
				}else if("/FFUser".equals(parentObj.getResourceLocation())) {
					
					NoServerLoggerWrapper.trace(CLASS_NAME,"Checking if user from permit ("+parentObj.getGuid()+") == current user ("+user.getGuid()+")");
					// Example: an OBJECT entry whose field refers to a user record grants access
					// only to that referenced user.
					found = parentObj.getGuid().equals(user.getGuid());
					if(found) return found;
					
				}else{
					NoServerLoggerWrapper.trace(CLASS_NAME,"Looking up grab bag "+grabBagName+" from object "+parentObj.getUrl());
					found = rads.grabBagContains(parentObj, grabBagName, user, null); 
					if(found) return found;
				}
			}
		}
		
		// this user wasn't a member of any of these defaulted groups
		return false;
	}
	
	
	
	@Override
	public List<FFModel> runQuery(Tree tree, Map<String,FFModel> objectsMap) throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException,
			FFHttpExceptionForbidden, FFHttpExceptionJavascriptError {
		
		// The delegate returns every match and filterForRead keeps only readable ones, so the
		// result can be shorter than what the query matched. Each element costs a full
		// userCanReadObj check.
		Collection<FFModel> rawInstances = delegate.runQuery(tree, objectsMap);
		return filterForRead(rawInstances);
	}
	
	@Override
	public IFFModelKeyValueCursor runQuery(List<SortParam> sortParams, ResourceCollection collection, Tree tree) throws ServiceException,
            FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError,
            FFHttpExceptionNotFound, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError {
		
		// Wrapping the delegate cursor skips unreadable items lazily during iteration;
		// construction already reads ahead to the first readable item.
		return new SecureKeyValueCursor(user, delegate.runQuery(sortParams, collection, tree));
		
	}
	
	@Override
	public IFFModelKeyValueCursor getCursorForQuery(String requestUri, List<SortParam> sortParams, Crud.CountParams countParams) throws FFHttpExceptionBadRequest,
			ServiceException, FFHttpExceptionInternalServerError, QueryException, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError, FFHttpExceptionNotFound {
		
		return new SecureKeyValueCursor(user, delegate.getCursorForQuery(requestUri, sortParams, countParams));
		
	}
	
	
	/**
	 * Lookahead cursor: nextObj holds the next readable item, or null once none remain, so hasNext
	 * makes no delegate call. Example: the delegate yields a (readable), b (not readable) and c
	 * (readable). The constructor sets nextObj to a. The first next() returns a and advances past
	 * b to c. The second next() returns c, finds the delegate empty, sets nextObj to null and
	 * closes the delegate.
	 */
	public static class SecureKeyValueCursor implements IFFModelKeyValueCursor {

		private FFUser user;
		private IFFModelKeyValueCursor delegate;
		/**
		 * Prefetched item that the next call to next() returns; null means iteration is over.
		 */
		private FFModelKeyValueObject nextObj;
		
		
		private void getNextObjFromDelegate() throws ServiceException {
			
			//-------------------------------------------------------------
			// Advance to the next element readable by the user.
			// ******MUST BE CALLED ON INITIAL CREATION*********
			//-------------------------------------------------------------
			try {
				
				if(delegate.hasNext()) {
					boolean permittedToRead = false;
					// Cleared before scanning, so a failure part-way through leaves no stale item
					// behind.
					nextObj = null;
					FFModelKeyValueObject kvObj;
					while(!permittedToRead && delegate.hasNext()) {
						kvObj = delegate.next();
						try{
							// A permission check that throws is logged and ends iteration with
							// nextObj null instead of propagating, so the caller sees hasNext
							// become false rather than an exception.
							permittedToRead = SecureAppDataService.userCanReadObj(user, kvObj.getValue()); 
						}catch(Throwable t) {
							NoServerLoggerWrapper.logStackTrace(t);
							nextObj = null;
							break;
						}
						if(permittedToRead) {
							// Once we have found an object readable by the user we will have a nextObj filled in to return
							nextObj = kvObj;
						}
					}
					// Covers running out of delegate items while every remaining one was
					// unreadable.
					if(!permittedToRead) {
						// we got all the way to the end of the list without finding a single permitted object
						nextObj = null;
					}
				}else{
					//-------------------------------------------------------------
					// We have reached the end of the list
					//-------------------------------------------------------------
					nextObj = null;
					// Closing happens here only when the delegate is already exhausted on entry,
					// that is, on the next() call after the last readable item was prefetched.
					this.close();
				}
		
			}catch(Throwable t) {
				// Delegate and close failures are wrapped in ServiceException, the only checked
				// type that next() declares.
				throw new ServiceException(t);
			}
		}
		
		
		public SecureKeyValueCursor(FFUser user, IFFModelKeyValueCursor delegate) throws ServiceException {
			super();
			this.delegate = delegate;
			this.user = user;
			
			// This priming read is required so hasNext is correct before the first next(); with an
			// empty delegate it also closes the delegate at once.
			this.getNextObjFromDelegate();
		}
		
		
		@Override
		public boolean hasNext() {
			return (nextObj != null);
		}

		@Override
		public FFModelKeyValueObject next() throws ServiceException {
			// Returns the prefetched item and reads ahead; once hasNext is false, it returns null.
			FFModelKeyValueObject retVal = nextObj;
			this.getNextObjFromDelegate();
			
			return retVal;
		}

		/**
		 * Closing, idle time, closed state and the description all pass through to the wrapped
		 * cursor; getDescription only adds a prefix.
		 */
		@Override
		public void close() {
			delegate.close();
		}

		@Override
		public long lastUsed() {
			return delegate.lastUsed();
		}

		@Override
		public boolean isClosed() {
			return delegate.isClosed();
		}

		@Override
		public String getDescription() {
			return "SecureKeyValueCursor wrapping "+delegate.getDescription();
		}

		@Override
		public void setDescription(String description) {
			delegate.setDescription(description);
		}
	}

}
