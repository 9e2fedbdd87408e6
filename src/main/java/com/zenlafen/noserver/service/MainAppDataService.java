/*
 * Reads and writes an app's model objects, blobs, grab bags and internal-only collections directly
 * through AppConfig's database collections, without any ACL check, as one shared instance. Create,
 * update and delete keep side data in step with each object: back-reference entries in
 * "/__grab_bags", mirrored ACLs in "/__acl_legacy", credential entries in "/__auth" and
 * "/__sessions" for FFUser objects, and SQL rows or join-table rows for relational collections.
 * Each thread's work must run between beginInteraction and endInteraction, which open and close
 * per-thread maps. Those maps hold JSON snapshots of the latest object written per URL, event
 * counts, the logged-in user and an action context. Writes call setLatestInstance, which throws
 * IllegalStateException when no interaction is open. Queries return cursors that either filter
 * store results lazily (QueryKeyValueCursor) or, when the query uses "random", load matches into
 * memory first (CollectionKeyValueCursor).
 */
package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.actions.Crud;
import com.zenlafen.noserver.actions.EditableActionContextWrapper;
import com.zenlafen.noserver.actions.RequestUriParser;
import com.zenlafen.noserver.actions.SortParam;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.ffql.BooleanEvaluator;
import com.zenlafen.noserver.ffql.QueryException;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.AppEventType;
import com.zenlafen.noserver.metadata.MemberMetaData;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFACL;
import com.zenlafen.noserver.models.FFGrabBagItem;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.security.Encrypter;
import com.zenlafen.noserver.security.UserAuthDomain;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.Tree;

/**
 * Provides access to an app's entire data set without applying <b>any</b> ACLs.
 */
public class MainAppDataService extends AppDataService implements AppInternalDataService {

    /**
     * Tag passed to every logging call in this class so log lines can be traced back here.
     */
    private static final String CLASS_NAME = MainAppDataService.class.getName();

    /**
     * Created lazily by getInstance and never replaced afterwards, so every caller, including the
     * many internal MainAppDataService.getInstance() calls below, works on the same per-thread
     * caches.
     */
    private static MainAppDataService _singleton = null;

    /**
     * Synchronized on the class so two threads racing on the first call cannot each build their
     * own instance with separate thread caches.
     */
    public static synchronized MainAppDataService getInstance() {
        if (_singleton == null) {
            _singleton = new MainAppDataService();
        }
        return _singleton;
    }

    /**
     * Private so that instances can only come from getInstance.
     */
    private MainAppDataService() {
    }

    /**
     * When true, every object read through _getFFModelFromKeyValueObject takes its ACL from
     * "/__acl_legacy", replacing whatever ACL came with the stored map; it starts false.
     */
    private boolean useLegacyACLs = false;

    public boolean isUseLegacyACLs() {
        return useLegacyACLs;
    }

    public void setUseLegacyACLs(boolean useLegacyACLs) {
        this.useLegacyACLs = useLegacyACLs;
    }

    /**
     * Sorts the list in place, comparing by each SortParam in turn, so later parameters only break
     * ties left by earlier ones. Nulls sort after every non-null value whatever the ascending
     * flag: ascending on a field holding 30, null, 20 gives 20, 30, null, and descending gives 30,
     * 20, null.
     */
    public static void sort(String requestUri, List<FFModel> retrieved, final List<SortParam> sortParams) {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "Sorting request to " + requestUri + " by " + sortParams);
        }

        Collections.sort(retrieved, new Comparator<FFModel>() {
            @Override
            public int compare(FFModel obj1, FFModel obj2) {
                for (SortParam sortParam : sortParams) {
                    try {
                        Object ivar1 = obj1.getIvar(sortParam.fieldName);
                        Object ivar2 = obj2.getIvar(sortParam.fieldName);
                        int retVal;
                        if (ivar1 == null) {
                            if (ivar2 == null) {
                                retVal = 0; // Treat 2 x null as equal
                            } else {
                                retVal = 1; // Treat null as larger than non-null
                            }
                        } else {
                            if (ivar2 == null) {
                                retVal = -1; // Treat non-null as smaller than null
                            } else {
                                // Non-null values are compared by the query engine's own ordering,
                                // and the result is negated for a descending parameter.
                                int compare = BooleanEvaluator.compareSingleObject(ivar1, ivar2);
                                retVal = sortParam.ascending ? compare : compare * -1;
                            }
                        }
                        // A zero result lets the loop move on to the next sort parameter instead
                        // of returning.
                        if (retVal == 0) {
                            // Equal on this param - try the next sort param if present, otherwise fall through and return 0
                        } else {
                            return retVal;
                        }
                    } catch (QueryException e) {
                        // A comparison failure ends the comparison of this pair as equal, without
                        // consulting any later sort parameter, and it is logged once per failing
                        // pair.
                        NoServerLoggerWrapper.logStackTrace(e);
                        NoServerLoggerWrapper.error(CLASS_NAME, "Failed to sort set of retrieved objects by " + sortParam.fieldName);
                        return 0; // Treat as equal on failure
                    }
                }
                // Reached when every parameter compared equal or the list of parameters is empty;
                // because Collections.sort is stable, such pairs keep their incoming order.
                return 0;
            }
        });
    }

    /**
     * Cuts the list down in place to the window that starts at start and holds at most count
     * items. With 10 items, start 3 and count 4, three items are removed from the front, leaving
     * 7, and then the tail is removed until 4 remain, which keeps the items that were originally
     * at positions 3 to 6.
     */
    public static void limitResultSet(List<FFModel> resultSet, int start, int count) {
        int removedFromStart = 0;
        // The size test stops the loop once the list is empty, so a start larger than the list
        // simply empties it.
        while (resultSet.size() > 0 && removedFromStart < start) {
            resultSet.remove(0);
            removedFromStart++;
        }

        // Removing the element at index count again and again trims the tail; count 0 empties the
        // list.
        while (resultSet.size() > count) {
            resultSet.remove(count);
        }
    }

    /**
     * Answers from the stored collection's index alone, so it ignores the thread's latest-instance
     * snapshot and the virtual-collection path that getInstance uses.
     */
    public boolean existsInstance(String collectionName, String guid) throws ServiceException {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "existsInstance (" + collectionName + ", " + guid + ")");
        }
        return AppConfig.getInstance().getOrCreateDatabaseCollection(collectionName).index(guid);
    }

    /**
     * Looks first in this thread's latest-instance snapshot under "/ff/resources" + collectionName
     * + "/" + guid, so a read made during an interaction sees writes made earlier in that same
     * interaction. For example, "/Person" and "abc" give "/ff/resources/Person/abc". On a miss,
     * virtual collections are served by VirtualCollection and stored ones by
     * getInstanceFromCollection, which returns null when the guid is absent.
     */
    @Override
    public FFModel getInstance(String collectionName, String guid) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        if (!collectionName.startsWith("/")) {
            throw new FFHttpExceptionInternalServerError("Collection names must begin with '/'");
        }
        String ffUrl = "/ff/resources" + collectionName + "/" + guid;
        // getLatestInstance returns null rather than throwing when no interaction is open, so this
        // method also works outside an interaction.
        FFModel latestInstance = getLatestInstance(ffUrl);
        if (latestInstance != null) {
            return latestInstance;
        } else {
            // A null guid skips this block and ends in the BadRequest below.
            if (collectionName != null && guid != null) {
                // An unknown collection location yields null here and is reported as a server
                // error, not as not-found.
                ResourceCollection resourceCollection = AppConfig.getInstance().collectionAt(collectionName);
                if (resourceCollection == null) {
                    throw new FFHttpExceptionInternalServerError("Invalid resource location " + collectionName);
                }
                if (NoServerLoggerWrapper.isTrace()) {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "getInstance(" + collectionName + ", " + guid + ")");
                }
                if (resourceCollection.isVirtual()) {
                    return VirtualCollection.retrieveSingle(resourceCollection, ffUrl);
                } else {
                    return getInstanceFromCollection(AppConfig.getInstance().getOrCreateDatabaseCollection(collectionName), guid);
                }
            }
            throw new FFHttpExceptionBadRequest("getInstance - parameters may not be NULL");
        }
    }

    /**
     * Builds a "collection:guid" key, for example "/Person:abc".
     */
    private String getDeletedKey(String collectionName, String guid) {
        return collectionName + ":" + guid;
    }

    /**
     * Saves newObj over oldObj after checking the metadata fields it needs, refusing a guid change
     * and refusing relational collections when they are not enabled. The ACL always comes from the
     * existing object, so ACLs cannot be changed through this method; updateACL is the route for
     * that. Virtual collections go to VirtualCollection. Stored objects go through the FFUser
     * credential handling and then updateObj. After that the snapshot is cached and
     * back-references are brought in line with the new references. oldObj must not be null,
     * because it is dereferenced without a check.
     */
    @Override
    public FFModel updateInstance(FFModel newObj, FFModel oldObj) throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError,
            ServiceException, FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        if (newObj == null || newObj.getGuid() == null || newObj.getResourceLocation() == null ||
                newObj.getCreatedBy() == null || newObj.getCreatedAt() == null || newObj.getUpdatedBy() == null) {
            throw new FFHttpExceptionBadRequest("updateInstance - guid, resourceLocation, createdBy, createdAt, updatedBy may NOT be null");
        } else {
            FFModel.validateGuid(newObj.getGuid());
            if (!newObj.getGuid().equals(oldObj.getGuid())) {
                throw new FFHttpExceptionBadRequest("guids may not be altered once created");
            }
            ResourceCollection resourceCollection = newObj.getResourceCollection();
            if (resourceCollection.isRelational() && !AppLoader.isRelationalEnabled()) {
                throw new FFHttpExceptionInternalServerError("Your application is not enabled for relational collections - please contact support");
            }
            // Take whatever ACL the old object had and don't let the request object change it
            FFACL existingAcl = oldObj.getACL();
            // The thread's snapshot takes precedence over oldObj's ACL, so an ACL written earlier
            // in the same interaction survives even when oldObj was read before that write.
            FFModel latestInstance = getLatestInstance(oldObj.getUrl());
            if (latestInstance != null) {
                existingAcl = latestInstance.getACL();
            }
            newObj.setACL(existingAcl);

            // Holds the model map's monitor for the whole save; updateObj takes the same monitor
            // again, which Java allows because monitors are reentrant.
            synchronized (newObj.getMap()) {
                if (newObj.getResourceCollection().isVirtual()) {
                    VirtualCollection.update(newObj, oldObj);
                } else {
                    // These locals carry the result of the FFUser checks past the save, so that
                    // the old credential entry is removed only after updateObj has succeeded.
                    boolean shouldRemoveOldAuthEntry = false;
                    String oldAuthKey = null;
                    String newAuthKey = null;

                    // Special handling for FFUser
                    if ("/FFUser".equalsIgnoreCase(newObj.getResourceLocation())) {
                        // If the userName changes, ensure that the newly proposed auth settings may be used by this user
                        FFUser oldUser = FFUser.fromFFModel(oldObj);
                        FFUser newUser = FFUser.fromFFModel(newObj);
                        // Credentials are examined only when the userName changes; a change of
                        // authDomain that keeps the same userName skips every check in this block.
                        // With the same domain, the rename is allowed only in LOCAL, and the old
                        // auth entry is copied under the new key. With a different domain, the new
                        // key must already exist and must belong to this user.
                        if (!oldUser.getUserName().equals(newUser.getUserName())) {
                            if (oldUser.getAuthDomain() == newUser.getAuthDomain()) {
                                // A userName may only be changed within the LOCAL authDomain
                                if (oldUser.getAuthDomain() != UserAuthDomain.LOCAL) {
                                    throw new FFHttpExceptionBadRequest("You may not change a userName except in the LOCAL authDomain");
                                }
                                shouldRemoveOldAuthEntry = true;
                                // The auth key combines domain, script auth service and userName
                                // through AppManagerUsersAndGroups, so a rename produces a
                                // different key in "/__auth".
                                newAuthKey = AppManagerUsersAndGroups.getAuthMapKey(newUser.getAuthDomain(), newUser.getScriptAuthService(), newUser.getUserName());
                                Map existingAuthMap = MainAppDataService.getInstance().internalOnlyGetInstance("/__auth", newAuthKey);
                                // An existing entry under the new key is accepted only when its
                                // userGuid is this user's own guid, for example when a user
                                // renames back to a name already linked to them.
                                if(existingAuthMap != null) {
                                    // The proposed userName must not already belong to a different user
                                    Object existingAssociatedUserGuid = existingAuthMap.get("userGuid");
                                    if(!oldUser.getGuid().equals(existingAssociatedUserGuid)) {
                                        NoServerLoggerWrapper.error(CLASS_NAME, "Proposed new auth details " + newAuthKey + " are associated with a different user " + existingAssociatedUserGuid + " - current user guid " + oldUser.getGuid());
                                        throw new FFHttpExceptionBadRequest("New userName " + newUser.getUserName() + " is already in use");
                                    }
                                }
                                // Rewrite the internal-only data within the /__auth collection to point to the new userName
                                oldAuthKey = AppManagerUsersAndGroups.getAuthMapKey(oldUser.getAuthDomain(), oldUser.getScriptAuthService(), oldUser.getUserName());
                                // The old credential map is copied whole, so the stored
                                // credentials move to the new userName unchanged.
                                Map authMap = MainAppDataService.getInstance().internalOnlyGetInstance("/__auth", oldAuthKey);
                                if(authMap == null) {
                                    throw new ServiceException("Failed to retrieve existing auth entry for " + oldAuthKey);
                                }
                                // The new entry is written before the model is saved; if updateObj
                                // then fails, both the old and the new auth entries remain.
                                MainAppDataService.getInstance().internalOnlyCreateOrUpdateInstance("/__auth", newAuthKey, authMap);

                            } else { // The authDomain is changing
                                // The proposed new entry must already exist
                                newAuthKey = AppManagerUsersAndGroups.getAuthMapKey(newUser.getAuthDomain(), newUser.getScriptAuthService(), newUser.getUserName());
                                Map existingAuthMap = MainAppDataService.getInstance().internalOnlyGetInstance("/__auth", newAuthKey);
                                if(existingAuthMap == null) {
                                    throw new FFHttpExceptionBadRequest("Proposed new auth details " + newAuthKey + " do not exist");
                                }
                                Object existingAssociatedUserGuid = existingAuthMap.get("userGuid");
                                // A missing userGuid in the entry also fails this comparison and
                                // leads to Forbidden.
                                if(!oldUser.getGuid().equals(existingAssociatedUserGuid)) {
                                    // The proposed new entry must belong to this user
                                    NoServerLoggerWrapper.error(CLASS_NAME, "Proposed new auth details " + newAuthKey + " are associated with a different user " + existingAssociatedUserGuid + " - current user guid " + oldUser.getGuid());
                                    throw new FFHttpExceptionForbidden("Proposed new auth details " + newAuthKey + " are associated with a different user");
                                }
                            }
                        }
                    }

                    // Save the object with its updated ACLs
                    updateObj(newObj);

                    // Post-save - remove older username from auth table
                    if(shouldRemoveOldAuthEntry) {
                        // Runs only on a successful same-domain rename, after the save, so the
                        // user is never left with no credential entry.
                        MainAppDataService.getInstance().internalOnlyDeleteInstance("/__auth", oldAuthKey);
                    }
                }

                // For stored objects updateObj has already cached the snapshot; for virtual
                // collections this is the only place the update reaches the thread cache.
                setLatestInstance(newObj.getUrl(), newObj);
                // Adds and removes "BackReferences" entries for each object reference that
                // appeared or disappeared between the two versions.
                maintainBackReferences(oldObj, newObj);
                // When enabled, each object is listed in the "BackReferences" grab bag of its
                // creator and last updater, tagged with the field names createdBy and updatedBy.
                // An entry moves only when the user changes: if updatedBy goes from user A to user
                // B, it is removed from A's bag and added to B's.
                if (AppConfig.getInstance().isMaintainCreatedUpdatedBackReferences()) {
                    if (false == oldObj.getCreatedBy().equals(newObj.getCreatedBy())) { // FFUser should never change the creator, but ...
                        // Remove old back-reference
                        MainAppDataService.getInstance().grabBagRemove(FFUser.getUser(oldObj.getCreatedBy()), "BackReferences", oldObj, "createdBy");
                        // Add new back-references
                        MainAppDataService.getInstance().grabBagAdd(FFUser.getUser(newObj.getCreatedBy()), "BackReferences", newObj, "createdBy");
                    }
                    if (false == oldObj.getUpdatedBy().equals(newObj.getUpdatedBy())) {
                        // Remove old back-reference
                        MainAppDataService.getInstance().grabBagRemove(FFUser.getUser(oldObj.getUpdatedBy()), "BackReferences", oldObj, "updatedBy");
                        // Add new back-references
                        MainAppDataService.getInstance().grabBagAdd(FFUser.getUser(newObj.getUpdatedBy()), "BackReferences", newObj, "updatedBy");
                    }
                }
            }
            return newObj;
        }
    }

    /**
     * Persists a stored object as a merge. It writes the ACL into the map, bumps updatedAt and
     * version, clears the URL and stamps the class version for the stored copy, then encrypts,
     * merges into the collection and optionally updates the relational row. Afterwards it
     * decrypts, restores guid and URL and caches the snapshot. Example: an object at version 4 is
     * stored, and returned, as version 5.
     */
    private void updateObj(FFModel newObj) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        synchronized (newObj.getMap()) {
            Map map = newObj.getMap();

            // A null ACL removes the key, so the stored map carries no ACL at all rather than a
            // null entry.
            if (newObj.getACL() == null) {
                map.remove(FFModel.KEY_ACL);
            } else {
                @SuppressWarnings("unchecked")
                Map aclToSave = newObj.getACL().toMap();
                map.put(FFModel.KEY_ACL, aclToSave);
            }

            newObj.setUpdatedAt(new Date());
            // The version is raised before persisting, so the key-value copy and the relational
            // row both get the new number.
            newObj.setVersion(newObj.getVersion() + 1);

            // The guid is kept in a local and put back after the map has been through encryption
            // and storage.
            String savedGuid = newObj.getGuid();
            ResourceCollection resourceCollection = AppConfig.getInstance().collectionAt(newObj.getResourceLocation());

            // The URL is cleared and the class version set only for the stored copy; both are
            // undone once the save is done.
            newObj.setFFUrlToNull();
            newObj.setClazzVersion(newObj.getObjectType().getSolidifiedVersion());

            // Encryption must wrap the store write: the stored map holds encrypted fields and the
            // caller's object is decrypted again afterwards. If the merge or the SQL update
            // throws, newObj is left encrypted, without its URL and with the class version still
            // set.
            Encrypter.encrypt(newObj);

            ICollection iCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceCollection.getCollectionName());

            iCollection.merge(savedGuid, map, map.getClass());

            // This runs while newObj is still encrypted, so relational columns receive field
            // values as they stand after encryption.
            if (resourceCollection.isRelational()) {
                updateRelational(newObj, savedGuid, resourceCollection);
            }

            Encrypter.decrypt(newObj); // Since the stored copy is now at the correct version, we can simply set the new object
            // back without needing to merge the internal Map
            newObj.setClazzVersion(null);
            newObj.setGuid(savedGuid);
            newObj.deriveFfUrl();
            // The snapshot is the JSON of the decrypted map, so later reads in this interaction
            // see plain values.
            setLatestInstance(newObj.getUrl(), newObj);
        }
    }

    /**
     * Builds and runs "UPDATE <table> SET CREATEDAT = ?, ..., <fields> WHERE O_KEY = ?". The table
     * is the collection name without its slash, in lower case; columns are upper-cased field
     * names; grab bags are left out because they live in join tables. For /Person with fields name
     * (STRING) and owner (REFERENCE), in that iteration order, the SET list is CREATEDAT,
     * CREATEDBY, UPDATEDAT, UPDATEDBY, VERSION, NAME, OWNER, giving eight bind values with the
     * guid last. The statement text is returned, or null when the object has no ObjectType and
     * nothing runs.
     */
    private String updateRelational(FFModel newObj, String savedGuid, ResourceCollection resourceCollection) throws ServiceException {
        String sql = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            ObjectType ot = newObj.getObjectType();
            // Without an ObjectType no statement is built or run, and the method returns null.
            if (ot != null) {
                // Construct SQL and bind variables

                StringBuilder setClause = new StringBuilder();

                String metaDataFieldNames[] = { "createdAt", "createdBy", "updatedAt", "updatedBy", "version" };
                // The first metadata column is written without a leading comma so that the loop
                // can prefix every later one with ", ".
                setClause.append(metaDataFieldNames[0].toUpperCase()).append(" = ?");
                for (int i = 1; i < metaDataFieldNames.length; i++) {
                    setClause.append(", ").append(metaDataFieldNames[i].toUpperCase()).append(" = ?");
                }
                // This loop and the binding loop walk the same ot.getFields().values(), so
                // placeholders and bound values line up only while both passes see the fields in
                // the same order.
                for (MemberMetaData field : ot.getFields().values()) {
                    String fieldName = field.getFieldName();
                    switch (field.getMemberType()) {
                        case GRABBAG: {
                            // Handled in grabBagAdd & grabBagRemove
                        }
                        break;
                        case REFERENCE: {
                            setClause.append(", ");
                            String refColName = fieldName.toUpperCase();
                            setClause.append(refColName).append(" = ?");
                        }
                        break;
                        // Every non-grab-bag type gets a column here, but binding handles only
                        // REFERENCE, DATE, STRING, BOOLEAN and NUMERIC; any other type makes the
                        // binding loop throw ServiceException.
                        default: {
                            setClause.append(", ");
                            setClause.append(fieldName.toUpperCase()).append(" = ?");
                        }
                    }
                }

                // Table and column names are concatenated because JDBC cannot bind identifiers;
                // only values go through placeholders.
                sql = "UPDATE " + resourceCollection.getCollectionNameWithoutLeadingSlash().toLowerCase() + " SET " + setClause + " WHERE O_KEY = ?";

                // Each call opens its own connection with the app's configured database
                // credentials, and the finally block closes it.
                conn = AppLoader.getDatabase().getConnection(AppConfig.getInstance().getAppConfigParamSingleVal("DbUserName"), AppConfig.getInstance().getAppConfigParamSingleVal("DbPassword"));

                stmt = conn.prepareStatement(sql);

                // Bind variables
                int i = 0;

                // Timestamps are stored as epoch milliseconds in numeric columns.
                i++; stmt.setLong(i, newObj.getCreatedAt().getTime());
                i++; stmt.setString(i, newObj.getCreatedBy());
                i++; stmt.setLong(i, newObj.getUpdatedAt().getTime());
                i++; stmt.setString(i, newObj.getUpdatedBy());
                i++; stmt.setInt(i, newObj.getVersion());

                for (MemberMetaData field : ot.getFields().values()) {
                    String fieldName = field.getFieldName();
                    switch (field.getMemberType()) {
                        case GRABBAG: {
                            // Handled in grabBagAdd & grabBagRemove
                        }
                        break;
                        case REFERENCE: {
                            // A reference column holds only the guid parsed from the referred
                            // object's URL, not the full URL.
                            String referredUrl = newObj.getReferredObjectUrl(fieldName);
                            if(referredUrl == null) {
                                i++; stmt.setString(i, null);
                            } else {
                                i++; stmt.setString(i, RequestUriParser.parseCollectionAndGuid(referredUrl).getGuid());
                            }
                        }
                        break;
                        case DATE: {
                            // A DATE field is expected to hold a Number of milliseconds; any other
                            // type causes a ClassCastException, which the catch turns into a
                            // ServiceException.
                            Number theDate = (Number) newObj.getIvar(fieldName);
                            if(theDate == null) {
                                i++;
                                stmt.setNull(i, Types.BIGINT);
                            } else {
                                i++;
                                stmt.setLong(i, theDate.longValue());
                            }
                        }
                        break;
                        case STRING: {
                            Object maybeString = newObj.getIvar(fieldName);
                            // Any non-null value is stored through toString, so a number held in a
                            // STRING field is written as its text.
                            String theString = maybeString == null ? null : maybeString.toString();
                            i++; stmt.setString(i, theString);
                        }
                        break;
                        case BOOLEAN: {
                            Boolean theBoolean = (Boolean) newObj.getIvar(fieldName);
                            if(theBoolean == null) {
                                i++;
                                stmt.setNull(i, Types.BOOLEAN);
                            } else {
                                i++;
                                stmt.setBoolean(i, theBoolean);
                            }
                        }
                        break;
                        case NUMERIC: {
                            Number number = (Number) newObj.getIvar(fieldName);
                            if(number == null) {
                                i++;
                                stmt.setNull(i, Types.DOUBLE);
                            } else {
                                i++;
                                stmt.setDouble(i, number.doubleValue());
                            }
                        }
                        break;
                        default:
                            throw new ServiceException("updateRelational does not handle field: " + fieldName + " with type: " + field.getMemberType());
                    }
                }

                // The last placeholder is the WHERE O_KEY value, which is the object's guid.
                i++;
                stmt.setString(i, savedGuid);

                if (NoServerLoggerWrapper.isTrace()) {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "updateRelational executing SQL: " + sql);
                }
                stmt.executeUpdate();
            }
        } catch (Throwable e) {
            // Every failure, including cast errors, is logged with the SQL (null if it was not
            // built yet) and rethrown as ServiceException.
            NoServerLoggerWrapper.error(CLASS_NAME, "Failed to execute SQL " + sql + " : " + e.getMessage());
            NoServerLoggerWrapper.logStackTrace(e);
            throw new ServiceException(e.getMessage(), e);
        } finally {
            // Close failures are swallowed so they cannot replace the exception already
            // propagating.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Throwable e1) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable e2) {
                }
            }
        }
        return sql;
    }

    /**
     * Sets the ACL and saves through updateObj directly, skipping updateInstance's ACL
     * preservation, FFUser handling and back-reference upkeep. It then mirrors the ACL into
     * "/__acl_legacy" under getACLKey(obj), removing the mirror when acl is null. The object is
     * saved first, so if the mirror write fails the object already carries the new ACL.
     */
    @Override
    public void updateACL(FFModel obj, FFACL acl) throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError,
            ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        obj.setACL(acl);
        updateObj(obj);
        if (acl == null) {
            AppConfig.getInstance().getOrCreateDatabaseCollection("/__acl_legacy").remove(getACLKey(obj));
        } else {
            @SuppressWarnings("unchecked")
            Map aclMap = acl.toMap();
            AppConfig.getInstance().getOrCreateDatabaseCollection("/__acl_legacy").merge(getACLKey(obj), aclMap, aclMap.getClass());
        }
    }

    /**
     * Applies the configured referential-integrity action, removes a user's session and
     * credentials, and then deletes the object along with its legacy ACL, snapshot,
     * back-references, grab bags and blobs. It returns true only when the stored collection
     * reports a removal; deletes from virtual collections always return false.
     */
    @Override
    public boolean deleteInstance(FFModel objBeingDeleted) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, ServiceException,
            FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        if (objBeingDeleted == null) {
            throw new FFHttpExceptionInternalServerError("deleteInstance called with null parameter");
        }

        // See how we need to handle referential integrity
        switch (AppConfig.getInstance().getReferentialIntegrityActionOnDelete()) {
            case PREVENT: {
                if (NoServerLoggerWrapper.isTrace()) {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: ReferentialIntegrityActionOnDelete is PREVENT - checking BackReferences for " + objBeingDeleted.getUrl());
                }
                // PREVENT blocks the delete as soon as anything is found under the object's
                // "BackReferences" grab bag key.
                IKeyValueCursor index = AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags").findKV(getGrabBagKey(objBeingDeleted, "BackReferences"),
                        true, null);
                if (index.hasNext()) {
                    if (NoServerLoggerWrapper.isTrace()) {
                        NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: found referring objects - preventing deletion of " + objBeingDeleted.getUrl());
                    }
                    throw new FFHttpExceptionForbidden("This object may not be deleted as it is referred to by other objects and ReferentialIntegrityActionOnDelete is PREVENT");
                } else {
                    if (NoServerLoggerWrapper.isTrace()) {
                        NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: found NO referring objects - proceeding with deletion of " + objBeingDeleted.getUrl());
                    }
                    // Do nothing - we can delete
                }
            }
            break;
            case SET_NULL: {
                if (NoServerLoggerWrapper.isTrace()) {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: ReferentialIntegrityActionOnDelete is SET_NULL - removing BackReferences for " + objBeingDeleted.getUrl());
                }
                // SET_NULL walks every back-reference. A referrer holding a direct reference field
                // has that field cleared through a full updateInstance; otherwise this object is
                // removed from the referrer's grab bag of that name.
                List<FFGrabBagItem> backRefs = grabBagGetAll(objBeingDeleted, "BackReferences", null);
                if (backRefs.size() == 0) {
                    if (NoServerLoggerWrapper.isTrace()) {
                        NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: no BackReferences found for " + objBeingDeleted.getUrl());
                    }
                } else {
                    if (NoServerLoggerWrapper.isTrace()) {
                        NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: found " + backRefs.size() + " BackReferences for " + objBeingDeleted.getUrl());
                    }
                    for (FFGrabBagItem backRef : backRefs) {
                        FFModel referringObj = MainAppDataService.getInstance().getInstanceFromFFUrl(backRef.getFfUrl());
                        // A referrer that can no longer be read is skipped, so stale
                        // back-references do not block the delete.
                        if (referringObj == null) {
                            if (NoServerLoggerWrapper.isTrace()) {
                                NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: referringObj " + backRef.getFfUrl() + " no longer exists - ignoring");
                            }
                            continue;
                        }
                        // The back reference is either a direct reference field or a grab bag of the referring object
                        if (referringObj.hasRef(backRef.getFieldName())) {
                            if (NoServerLoggerWrapper.isTrace()) {
                                NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: removing reference to deleted item from referringObj " + referringObj.getUrl());
                            }
                            // A clone is edited so that updateInstance receives distinct old and
                            // new objects; its reference diff then also drops the back-reference
                            // entry on the object being deleted.
                            FFModel newReferringObj = FFModel.cloneFromMap(referringObj.getMap());
                            newReferringObj.deleteObjectReference(backRef.getFieldName());
                            updateInstance(newReferringObj, referringObj);
                        } else {
                            if (NoServerLoggerWrapper.isTrace()) {
                                NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: removing deleted item from grab bag " + backRef.getFieldName() + " of referring object " + referringObj.getUrl());
                            }
                            // The field name is null here, so the item key that is removed is the
                            // one built without a field part.
                            grabBagRemove(referringObj, backRef.getFieldName(), objBeingDeleted, null);
                        }
                    }
                    if (NoServerLoggerWrapper.isTrace()) {
                        NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: removed " + backRefs.size() + " BackReferences for " + objBeingDeleted.getUrl());
                    }
                }
            }
            break;
            case NONE: {
                if (NoServerLoggerWrapper.isTrace()) {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "deleteInstance: ReferentialIntegrityActionOnDelete is NONE - delete will proceed");
                }
                // No need to do anything special - just delete
            }
            break;
            // Any other configured action proceeds straight to the delete.
            default: {
                // Any other setting - just delete
            }
            break;
        }

        // Special handling for FFUser
        if (objBeingDeleted.getResourceLocation().equals("/FFUser")) {
            FFUser ffUser = FFUser.fromFFModel(objBeingDeleted);
            // Delete session
            NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Deleting session for user " + ffUser.getGuid());
            // Sessions are keyed by the user's guid, so one delete removes that user's session
            // entry.
            MainAppDataService.getInstance().internalOnlyDeleteInstance("/__sessions", ffUser.getGuid());
            // Remove auth credentials
            IKeyValueCursor toDeleteCursor = AppConfig.getInstance().getOrCreateDatabaseCollection("/__auth").
                    query(AppDataService.toIQuery(AppDataService.getTree("(userGuid eq '" + ffUser.getGuid() + "')")));
            // Every "/__auth" entry whose userGuid is this user is deleted, which covers
            // credentials in every auth domain.
            while(toDeleteCursor.hasNext()) {
                String authKey = (String) toDeleteCursor.next().getKey();
                NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Deleting auth credentials for authKey " + authKey + " and userGuid " + ffUser.getGuid());
                MainAppDataService.getInstance().internalOnlyDeleteInstance("/__auth", authKey);
            }
        }

        // Delete the object
        boolean deleted = false;
        // Holds the map's monitor while the object and its side data are removed, the same lock
        // that updateInstance and updateObj take.
        synchronized (objBeingDeleted.getMap()) {
            ResourceCollection resourceCollection = objBeingDeleted.getResourceCollection();
            if (resourceCollection.isVirtual()) {
                VirtualCollection.delete(objBeingDeleted);
            } else {
                ICollection objCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceCollection.getCollectionName());
                // The guid and the stored database type together identify the record to remove.
                deleted = objCollection.remove(objBeingDeleted.getGuid(), objBeingDeleted.getDatabaseType());
            }
            // The legacy ACL mirror is removed for virtual and stored objects alike.
            AppConfig.getInstance().getOrCreateDatabaseCollection("/__acl_legacy").remove(getACLKey(objBeingDeleted));
            // Clearing the snapshot makes later reads in this interaction fall through to the
            // store, which no longer holds the object.
            setLatestInstance(objBeingDeleted.getUrl(), null);
            AppConfig.getInstance().getOrCreateDatabaseCollection("/__blobs");

            // Remove the back-references this object held on the objects it referred to
            maintainBackReferences(objBeingDeleted, null);
            // Removes this object from the "BackReferences" bags of its creator and last updater,
            // matching what createInstance and updateInstance added.
            if (AppConfig.getInstance().isMaintainCreatedUpdatedBackReferences()) {
                MainAppDataService.getInstance().grabBagRemove(FFUser.getUser(objBeingDeleted.getCreatedBy()), "BackReferences", objBeingDeleted, "createdBy");
                MainAppDataService.getInstance().grabBagRemove(FFUser.getUser(objBeingDeleted.getUpdatedBy()), "BackReferences", objBeingDeleted, "updatedBy");
            }

            // Remove grab bag references to this object from other objects
            Map<String, MemberMetaData> fields = objBeingDeleted.getObjectType().getFields();
            // For each grab-bag field, the back-reference on every item is removed first, and only
            // then are the bag's own entries and join rows deleted.
            for (final MemberMetaData member : fields.values()) {
                switch (member.getMemberType()) {
                    case GRABBAG: {
                        // Remove referrals to this object from all the things to which it referred
                        List<FFGrabBagItem> grabBagItems = grabBagGetAll(objBeingDeleted, member.getFieldName(), null);
                        for (FFGrabBagItem grabBagItem : grabBagItems) {
                            FFModel referredObj = MainAppDataService.getInstance().getInstanceFromFFUrl(grabBagItem.getFfUrl());
                            // Items whose target no longer exists are skipped.
                            if(referredObj != null) {
                                grabBagRemove(referredObj, "BackReferences", objBeingDeleted, member.getFieldName());
                            }
                        }
                        // Remove all this object's grab bag items
                        grabBagRemoveAll(objBeingDeleted, member.getFieldName());
                    }
                    break;
                }
            }

            // Remove any BLOBs referred to by the deleted object
            for (FFModel.FFModelRef ref : objBeingDeleted.getRefs()) {
                // Only blob references (FFB) are deleted here; object references were handled
                // above.
                if (ref.getRefType() == FFModel.FFModelRefType.FFB) {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "Removing BLOB with id " + ref.getRefUrl() + " belonging to obj " + objBeingDeleted.getUrl());
                    try {
                        deleteBlob(objBeingDeleted, ref.getRefUrl());
                    } catch (Throwable t) {
                        NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Failed to remove BLOB with id " + ref.getRefUrl() + " belonging to obj " + objBeingDeleted.getUrl());
                    }
                }
            }
        }
        return (deleted);
    }

    /**
     * Collects every key in the collection; no limit applies because the helper is called with -1,
     * and the HashSet discards the store's order.
     */
    @Override
    public Set<String> getAllGuids(String collectionName) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
        if (collectionName == null) {
            throw new FFHttpExceptionBadRequest("getAllGuids - collectionName may not be NULL");
        }
        List<String> instanceKeys = getAllKeysForDataResource(AppConfig.getInstance().collectionAt(collectionName));
        Set<String> guids = new HashSet<String>();
        for (String key : instanceKeys) {
            guids.add(key);
        }
        return guids;
    }

    /**
     * Stops after count keys. A count of 0 or less never equals the growing list size, so it
     * returns every key; for example, count 0 returns the whole collection.
     */
    @Override
    public Set<String> getGuids(String collectionName, int count) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        if (collectionName == null) {
            throw new FFHttpExceptionBadRequest("getAllGuids - collectionName may not be NULL");
        }
        ResourceCollection resourceCollection = AppConfig.getInstance().collectionAt(collectionName);
        List<String> instanceKeys = getAllKeysForDataResource(resourceCollection, count);
        Set<String> guids = new HashSet<String>();
        for (String key : instanceKeys) {
            guids.add(key);
        }
        return guids;
    }

    @Override
    public boolean existsBlob(FFModel obj, String blobGuid) throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException {
        // The lookup uses only blobGuid in the app-wide "/__blobs" collection; obj plays no part.
        return AppConfig.getInstance().getOrCreateDatabaseCollection("/__blobs").index(blobGuid);
    }

    @Override
    public IStreamWithLength getBlob(FFModel obj, String blobGuid) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException {
        ICollection blobCollection = AppConfig.getInstance().getOrCreateDatabaseCollection("/__blobs");
        return blobCollection.findStreamWithLength(blobGuid);
    }

    /**
     * The new blob is keyed by a fresh URL-safe base64 UUID, and that key is returned for the
     * caller to store as a reference.
     */
    @Override
    public String createBlob(FFModel obj, URI blobUri) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException {
        String blobGuid = UUIDUtil.getURLSafeBase64UUID();
        AppConfig.getInstance().getOrCreateDatabaseCollection("/__blobs").persist(blobGuid, blobUri, true);
        return blobGuid;
    }

    @Override
    public void deleteBlob(FFModel obj, String blobGuid) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException {
        ICollection blobCollection = AppConfig.getInstance().getOrCreateDatabaseCollection("/__blobs");
        // The index check makes deleting a blob that is already gone a no-op.
        if (blobCollection.index(blobGuid)) {
            blobCollection.removeBlob(blobGuid);
        }
    }

    @Override
    public boolean grabBagContains(FFModel obj, String grabBagName, FFModel itemObj, String fieldName) throws ServiceException {
        // Tests for the exact item key, so the same item stored under a different field name does
        // not count.
        return AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags").index(getGrabBagItemKey(obj, grabBagName, itemObj, fieldName));
    }

    /**
     * Lists a grab bag from the index keys alone, so items carry no addedAt, are not sorted and
     * cannot be filtered by a query. Names take the form name[.collection[.field]], and filtering
     * by collection and field applies only to BackReferences. For example,
     * "ReferencedBy.Order.customer" keeps back-references from "/Order" whose field is customer,
     * and "*" in either place matches anything.
     */
    public List<FFGrabBagItem> grabBagGetAllUnordered(FFModel obj, String grabBagFullName) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        List<FFGrabBagItem> items = new ArrayList<FFGrabBagItem>();

        ObjectType objectType = obj.getObjectType();
        // An alias declared on the object type is resolved first, so the parsing below sees the
        // real bag name.
        if (objectType.hasAliasFor(grabBagFullName)) {
            grabBagFullName = objectType.unAlias(grabBagFullName);
        }

        // Parse the grabBagFullName - of the form name[.collection[.field]]
        String[] fragSplit = grabBagFullName.split(Pattern.quote("."));
        // The split uses Pattern.quote so the dot is treated literally rather than as a regex
        // wildcard.
        String grabBagName = fragSplit[0];
        String grabBagReferredToByCollectionName = null; // If null, get items in grab bag from any collection - otherwise get only from specified collection
        String grabBagReferredToByFieldName = null; // If null, get items in grab bag from any field - otherwise get only from specified field
        if (fragSplit.length > 1) {
            grabBagReferredToByCollectionName = fragSplit[1];
        }
        if (fragSplit.length > 2) {
            grabBagReferredToByFieldName = fragSplit[2];
        }

        // "ReferencedBy" is accepted as another name for the "BackReferences" bag.
        if ("ReferencedBy".equals(grabBagName))
            grabBagName = "BackReferences";

        String grabBagKey = getGrabBagKey(obj, grabBagName);
        IIdCursor cursor = AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags").index(grabBagKey, true);
        while (cursor.hasNext()) {
            String key = cursor.next();
            // Each key is parsed back into collection, guid and field; getCollectionName keeps its
            // leading slash, which substring(1) drops before comparing with the bare name in the
            // filter.
            FFGrabBagItem gbItem = new FFGrabBagItem(key);

            // Are we dealing with backReferences? Handle custom filtering
            if ("BackReferences".equals(grabBagName)) {
                // grabBagReferredToByCollectionName may be null and, if so, no filter applies here - applies to any referring object
                // If it is "*" treat it like null
                if (grabBagReferredToByCollectionName != null) {
                    // Check whether we have a match
                    if (!("*".equals(grabBagReferredToByCollectionName)) && !(gbItem.getCollectionName().substring(1).equals(grabBagReferredToByCollectionName))) {
                        continue; // This item fails the filter test
                    }
                    if (grabBagReferredToByFieldName != null) {
                        if (!("*".equals(grabBagReferredToByFieldName)) && !(gbItem.getFieldName().equals(grabBagReferredToByFieldName))) {
                            continue; // This item fails the filter test
                        }
                        // Passes field filter - take it
                        items.add(gbItem);
                    } else { // Passes collection filter - take it
                        items.add(gbItem);
                    }
                } else {// No filter on referred to collection name - take it
                    items.add(gbItem);
                }
            } else { // Not backReferences - take it
                items.add(gbItem);
            }
        }
        return items;
    }

    /**
     * Same name parsing and BackReferences filtering as grabBagGetAllUnordered, plus an optional
     * relQuery passed to the store and an addedAt value read from each entry. The result is sorted
     * oldest first; items with equal addedAt keep the store's order because the sort is stable.
     */
    @Override
    public List<FFGrabBagItem> grabBagGetAll(FFModel obj, String relName, final String relQuery) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        List<FFGrabBagItem> items = new ArrayList<FFGrabBagItem>();

        ObjectType objectType = obj.getObjectType();
        if (objectType.hasAliasFor(relName)) {
            relName = objectType.unAlias(relName);
        }

        // Parse the relName - of the form name[.collection[.field]]
        String[] fragSplit = relName.split(Pattern.quote("."));
        String grabBagName = fragSplit[0];
        String grabBagReferredToByCollectionName = null; // If null, get items in grab bag from any collection - otherwise get only from specified collection
        String grabBagReferredToByFieldName = null; // If null, get items in grab bag from any field - otherwise get only from specified field
        if (fragSplit.length > 1) {
            grabBagReferredToByCollectionName = fragSplit[1];
        }
        if (fragSplit.length > 2) {
            grabBagReferredToByFieldName = fragSplit[2];
        }

        if ("ReferencedBy".equals(grabBagName))
            grabBagName = "BackReferences";

        String grabBagKey = getGrabBagKey(obj, grabBagName);

        IQuery query = null;
        if (relQuery != null) {
            try {
                // Any failure while parsing or translating relQuery is reported as a
                // ServiceException.
                query = AppDataService.toIQuery(AppDataService.getTree(relQuery));
            } catch (Throwable t) {
                throw new ServiceException(t);
            }
        }
        IKeyValueCursor cursor = AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags").findKV(grabBagKey, true, query);
        while (cursor.hasNext()) {
            KeyValueObject next = cursor.next();

            String key = next.getKey();
            Object valueAsObject = next.getValue();
            Long addedAt;
            // The stored value is either a bare number or a map holding "addedAt", matching the
            // two ways grabBagAdd and addBackReference store entries.
            if (valueAsObject instanceof Number) {
                addedAt = ((Number) valueAsObject).longValue();
            } else if (valueAsObject instanceof Map) {
                Map valueAsMap = (Map) valueAsObject;
                addedAt = (Long) valueAsMap.get("addedAt");
            } else {
                addedAt = null;
            }
            // An item with no readable timestamp gets 0 and therefore sorts first.
            if (addedAt == null) {
                addedAt = 0L;
            }
            FFGrabBagItem gbItem = new FFGrabBagItem(key);
            gbItem.setAddedAt(addedAt);
            // Are we dealing with backReferences? Handle custom filtering
            if ("BackReferences".equals(grabBagName)) {
                // grabBagReferredToByCollectionName may be null and, if so, no filter applies here - applies to any referring object
                // If it is "*" treat it like null
                if (grabBagReferredToByCollectionName != null) {
                    // Check whether we have a match
                    if (!("*".equals(grabBagReferredToByCollectionName)) && !(gbItem.getCollectionName().substring(1).equals(grabBagReferredToByCollectionName))) {
                        continue; // This item fails the filter test
                    }
                    if (grabBagReferredToByFieldName != null) {
                        if (!("*".equals(grabBagReferredToByFieldName)) && !(gbItem.getFieldName().equals(grabBagReferredToByFieldName))) {
                            continue; // This item fails the filter test
                        }
                        // Passes field filter - take it
                        items.add(gbItem);
                    } else { // Passes collection filter - take it
                        items.add(gbItem);
                    }
                } else {// No filter on referred to collection name - take it
                    items.add(gbItem);
                }
            } else { // Not backReferences - take it
                items.add(gbItem);
            }
        }
        Collections.sort(items, new Comparator<FFGrabBagItem>() {
            @Override
            public int compare(FFGrabBagItem o1, FFGrabBagItem o2) {
                long l1 = o1.getAddedAt();
                long l2 = o2.getAddedAt();
                if (l1 < l2) {
                    return -1;
                } else if (l2 < l1) {
                    return 1;
                }
                return 0;
            }
        });
        return items;
    }

    /**
     * Records itemObj in obj's grab bag as a key-value entry stamped with the current time, and
     * for relational collections also inserts a join-table row. For obj in /Person and a bag of
     * /Car items, the row's columns are FK_PERSON and FK_CAR, holding the two guids.
     */
    @Override
    public void grabBagAdd(FFModel obj, String grabBagName, FFModel itemObj, String fieldName) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "grab bag add " + obj.getUrl() + " : " + grabBagName + " : " + itemObj.getUrl() + " : " + fieldName);
        }
        // Store the data
        String grabBagItemKey = getGrabBagItemKey(obj, grabBagName, itemObj, fieldName);

        Map grabBagData = new HashMap();
        grabBagData.put("addedAt", System.currentTimeMillis());

        // The key-value entry is written before the relational check below, so it stays in place
        // even if that check then throws.
        AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags").merge(grabBagItemKey, grabBagData, grabBagData.getClass());

        // Store relation in relational datastore, if appropriate
        ResourceCollection resourceCollection = obj.getResourceCollection();
        if (resourceCollection.isRelational() && !AppLoader.isRelationalEnabled()) {
            throw new FFHttpExceptionInternalServerError("Your application is not enabled for relational collections - please contact support");
        }
        if (resourceCollection != null && resourceCollection.isRelational()) {
            ObjectType ot = obj.getObjectType();
            if (ot != null) {
                // Only when grabBagName names a declared GRABBAG field with a target collection is
                // a join row written; otherwise only the key-value entry exists.
                MemberMetaData gbField = ot.getFields().get(grabBagName);
                if (gbField != null && gbField.getMemberType() == MemberMetaData.MemberType.GRABBAG && gbField.getCollectionName() != null) {
                    Connection conn = null;
                    PreparedStatement stmt = null;
                    try {
                        conn = AppLoader.getDatabase().getConnection(AppConfig.getInstance().getAppConfigParamSingleVal("DbUserName"),
                                AppConfig.getInstance().getAppConfigParamSingleVal("DbPassword"));
                        // The join table name comes from AppConfig.getGrabBagJoinTableName for the
                        // owning collection, the bag and the target collection.
                        String sql = "INSERT INTO " + AppConfig.getGrabBagJoinTableName(resourceCollection.getCollectionName(), grabBagName, gbField.getCollectionName()) +
                                " (FK_" + resourceCollection.getCollectionNameWithoutLeadingSlash().toUpperCase() + " , FK_" + gbField.getCollectionName().substring(1).toUpperCase() +
                                ")  VALUES (?, ?)";
                        stmt = conn.prepareStatement(sql);
                        stmt.setString(1, obj.getGuid());
                        stmt.setString(2, itemObj.getGuid());
                        if (NoServerLoggerWrapper.isTrace()) {
                            NoServerLoggerWrapper.trace(CLASS_NAME, "grabBagAdd executing SQL: " + sql);
                        }
                        stmt.executeUpdate();
                    } catch (SQLException e) {
                        throw new ServiceException(e);
                    } finally {
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (Throwable e) {
                            }
                        }
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverses grabBagAdd: deletes the key-value entry, then the join row matching both guids. As
     * in grabBagAdd, the key-value removal has already happened when the relational-enabled check
     * throws.
     */
    @Override
    public void grabBagRemove(FFModel obj, String grabBagName, FFModel itemObj, String fieldName) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "grab bag remove " + obj.getUrl() + " : " + grabBagName + " : " + itemObj.getUrl() + " : " + fieldName);
        }
        // Remove the data
        AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags").remove(getGrabBagItemKey(obj, grabBagName, itemObj, fieldName));

        // Remove from relational datastore if appropriate
        ResourceCollection resourceCollection = obj.getResourceCollection();
        if (resourceCollection.isRelational() && !AppLoader.isRelationalEnabled()) {
            throw new FFHttpExceptionInternalServerError("Your application is not enabled for relational collections - please contact support");
        }
        if (resourceCollection != null && resourceCollection.isRelational()) {
            ObjectType ot = obj.getObjectType();
            if (ot != null) {
                MemberMetaData gbField = ot.getFields().get(grabBagName);
                if (gbField != null && gbField.getMemberType() == MemberMetaData.MemberType.GRABBAG && gbField.getCollectionName() != null) {
                    Connection conn = null;
                    PreparedStatement stmt = null;
                    try {
                        conn = AppLoader.getDatabase().getConnection(AppConfig.getInstance().getAppConfigParamSingleVal("DbUserName"),
                                AppConfig.getInstance().getAppConfigParamSingleVal("DbPassword"));
                        String sql = "DELETE FROM " + AppConfig.getGrabBagJoinTableName(resourceCollection.getCollectionName(), grabBagName, gbField.getCollectionName()) +
                                " WHERE FK_" + resourceCollection.getCollectionNameWithoutLeadingSlash().toUpperCase() + " = ? " +
                                "AND FK_" + gbField.getCollectionName().substring(1).toUpperCase() + " = ?";
                        stmt = conn.prepareStatement(sql);
                        stmt.setString(1, obj.getGuid());
                        stmt.setString(2, itemObj.getGuid());
                        if (NoServerLoggerWrapper.isTrace()) {
                            NoServerLoggerWrapper.trace(CLASS_NAME, "grabBagRemove executing SQL: " + sql);
                        }
                        stmt.executeUpdate();
                    } catch (SQLException e) {
                        throw new ServiceException(e);
                    } finally {
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (Throwable e) {
                            }
                        }
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every item of the named bag. Each key is rebuilt as the bag key plus the item URL
     * plus "/field" when a field is present, and then one DELETE clears every join row owned by
     * obj. Back-references held by the items are left alone; deleteInstance removes them before
     * calling this.
     */
    public void grabBagRemoveAll(FFModel obj, String grabBagName) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // Remove all data from the data store
        List<FFGrabBagItem> items = grabBagGetAll(obj, grabBagName, null);
        for (FFGrabBagItem item : items) {
            // The item URL is passed through ensurePrefixedResourcesUri before it is appended, so
            // the rebuilt key uses the same URL form as the stored one.
            String itemFfUrl = ensurePrefixedResourcesUri(item.getFfUrl());
            String key = getGrabBagKey(obj, grabBagName) + itemFfUrl + (item.getFieldName() == null ? "" : "/" + item.getFieldName());
            AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags").remove(key);
        }
        ResourceCollection rc = obj.getResourceCollection();
        if (rc != null && rc.isRelational()) {
            ObjectType ot = obj.getObjectType();
            if (ot != null) {
                MemberMetaData gbField = ot.getFields().get(grabBagName);
                if (gbField != null && gbField.getMemberType() == MemberMetaData.MemberType.GRABBAG && gbField.getCollectionName() != null) {
                    Connection conn = null;
                    PreparedStatement stmt = null;
                    try {
                        conn = AppLoader.getDatabase().getConnection(AppConfig.getInstance().getAppConfigParamSingleVal("DbUserName"),
                                AppConfig.getInstance().getAppConfigParamSingleVal("DbPassword"));
                        String sql = "DELETE FROM " + AppConfig.getGrabBagJoinTableName(rc.getCollectionName(), grabBagName, gbField.getCollectionName()) +
                                " WHERE FK_" + rc.getCollectionNameWithoutLeadingSlash().toUpperCase() + " = ?";
                        if (NoServerLoggerWrapper.isTrace()) {
                            NoServerLoggerWrapper.trace(CLASS_NAME, "grabBagRemoveAll executing SQL: " + sql);
                        }
                        stmt = conn.prepareStatement(sql);
                        stmt.setString(1, obj.getGuid());
                        stmt.executeUpdate();
                    } catch (SQLException e) {
                        throw new ServiceException(e);
                    } finally {
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (Throwable e) {
                            }
                        }
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the "BackReferences" entry on the referred object that points at referringObject;
     * the key is built from the reference itself, so the referred object never has to be loaded.
     */
    private void removeBackReference(FFModel.FFModelRef referredTo, FFModel referringObject) throws ServiceException {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "removeBackReference (referredTo = [" + referredTo.toString() + "], referringObject url = ["
                    + referringObject.getUrl() + "])");
        }
        AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags")
                .remove(getGrabBagItemKey(referredTo, "BackReferences", referringObject));
    }

    /**
     * Unlike grabBagAdd, this stores the entry key under "guid" next to "addedAt" and never writes
     * a join row.
     */
    private void addBackReference(FFModel.FFModelRef referredTo, FFModel referringObject) throws ServiceException {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "addBackReference (referredTo = [" + referredTo.toString() + "], referringObject url = ["
                    + referringObject.getUrl() + "])");
        }
        String grabBagItemKey = getGrabBagItemKey(referredTo, "BackReferences", referringObject);
        Map<String, Object> grabBagData = new HashMap<String, Object>();
        grabBagData.put("addedAt", System.currentTimeMillis());
        grabBagData.put("guid", grabBagItemKey);
        AppConfig.getInstance().getOrCreateDatabaseCollection("/__grab_bags").merge(grabBagItemKey, grabBagData, grabBagData.getClass());
    }

    /**
     * Compares the object references (FFO) of the two versions by equality. References only in
     * oldObj lose their back-reference, and those only in newObj gain one. With old refs {A, B}
     * and new refs {B, C}, A's entry is removed, C's is added and B's is untouched. A null oldObj
     * adds all of them, as on create; a null newObj removes all of them, as on delete. Blob
     * references are ignored.
     */
    private void maintainBackReferences(FFModel oldObj, FFModel newObj) throws FFHttpExceptionNotFound, FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException {
        ArrayList<FFModel.FFModelRef> oldObjRefs = oldObj == null ? new ArrayList<FFModel.FFModelRef>() : oldObj.getRefs();
        ArrayList<FFModel.FFModelRef> newObjRefs = newObj == null ? new ArrayList<FFModel.FFModelRef>() : newObj.getRefs();
        // These URL strings are used only for the trace message.
        String oldUrl = (oldObj == null ? "null" : oldObj.getUrl());
        String newUrl = (newObj == null ? "null" : newObj.getUrl());
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "maintainBackReferences: for old " + oldUrl + " new " + newUrl + " : oldRefs: " + oldObjRefs + " newRefs: " + newObjRefs);
        }

        for (FFModel.FFModelRef oldObjRef : oldObjRefs) {
            if (oldObjRef.getRefType() == FFModel.FFModelRefType.FFO) {
                if (!newObjRefs.contains(oldObjRef)) {
                    removeBackReference(oldObjRef, oldObj);
                }
            }
        }
        for (FFModel.FFModelRef newObjRef : newObjRefs) {
            if (newObjRef.getRefType() == FFModel.FFModelRefType.FFO) {
                if (!oldObjRefs.contains(newObjRef)) {
                    addBackReference(newObjRef, newObj);
                }
            }
        }
    }

    /**
     * Counts matches for a URI naming one collection with an optional query fragment, such as
     * "/Person/(age gt 30)". A missing fragment is replaced by a fixed default filter, and the
     * store fills in the count on the query object instead of returning rows.
     */
    public final long getResultCountForQuery(String requestUri) throws Exception {
        requestUri = ensurePrefixedResourcesUri(requestUri);
        RequestUriParser rup = RequestUriParser.getCrudParser(requestUri);
        ResourceCollection resourceCollection = rup.getDataResource();
        String queryFrag = null;
        if (rup.hasMoreFrags()) {
            queryFrag = rup.getNextFragment();
        }
        if (rup.hasMoreFrags()) {
            // A second fragment after the query is rejected, so relation paths cannot be counted
            // here.
            throw new FFHttpExceptionBadRequest("getResultCountForQuery: single-collection queries only - eg. /Collection/(query)");
        }
        // Get all the objects within that collection
        ICollection databaseCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceCollection.getCollectionName());
        if (queryFrag == null) {
            queryFrag = "(createdBy ne '')";
        }
        Tree tree = AppDataService.getTree(queryFrag);
        IQuery query = AppDataService.toIQuery(tree);
        // toIQuery can return null for predicates the store cannot express, such as 'matches', and
        // this is reported as a bad request.
        if (query == null) {
            throw new FFHttpExceptionBadRequest("Query fragment " + queryFrag + " evaluated to null - this may be because you are using the 'matches' operator");
        }
        query.setCountOnly(true);
        // The returned cursor is ignored; the result is read back from the query object.
        databaseCollection.query(query);
        return query.getResultCount();
    }

    /**
     * Runs a one-collection URI query in the store with sorting and paging pushed down. Without
     * countParams it reads from 0 with a size of Integer.MAX_VALUE. A missing fragment or "()"
     * becomes a default filter over the whole collection, and an unresolved collection returns an
     * empty cursor instead of failing.
     */
    @Override
    public final IFFModelKeyValueCursor getCursorForQuery(String requestUri, List<SortParam> sortParams, Crud.CountParams countParams) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError, QueryException {
        requestUri = ensurePrefixedResourcesUri(requestUri);
        RequestUriParser rup = RequestUriParser.getCrudParser(requestUri);
        ResourceCollection resourceCollection = rup.getDataResource();
        if (resourceCollection == null) {
            // The empty cursor reports hasNext false and isClosed true, and its next throws if
            // called anyway.
            return new IFFModelKeyValueCursor() {
                @Override
                public FFModelKeyValueObject next() throws ServiceException {
                    throw new RuntimeException("Not Implemented");
                }

                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public void close() {
                }

                @Override
                public long lastUsed() {
                    return 0;
                }

                @Override
                public boolean isClosed() {
                    return true;
                }

                @Override
                public String getDescription() {
                    return "Empty cursor";
                }

                @Override
                public void setDescription(String description) {
                }
            };
        }
        String queryFrag = null;
        if (rup.hasMoreFrags()) {
            queryFrag = rup.getNextFragment();
        }
        if (rup.hasMoreFrags()) {
            throw new FFHttpExceptionBadRequest("getCursorForQuery: single-collection queries only - eg. /Collection/(query)");
        }
        // Get all the objects within that collection
        ICollection databaseCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceCollection.getCollectionName());
        // "()" is treated like a missing fragment rather than being passed to the parser.
        if (queryFrag == null || "()".equals(queryFrag)) {
            queryFrag = "(guid ne '')";
        }
        Tree tree = AppDataService.getTree(queryFrag);
        IQuery query = AppDataService.toIQuery(tree); // Throws QueryException
        if (query == null) {
            throw new FFHttpExceptionBadRequest("Query fragment " + queryFrag + " evaluated to null - this may be because you are using the 'matches' operator");
        }
        addSortAndCountParamsToQuery(sortParams, countParams, query, Integer.MAX_VALUE);
        IKeyValueCursor keyValueCursor = databaseCollection.query(query);
        // The description names the collection and the rendered query tree so that open cursors
        // can be identified in logs.
        String cursorDescription = "getCursorForQuery(" + resourceCollection.getCollectionName() + ", " + AppDataService.treeToString(tree, false) + ") normal query execution";
        NoServerLoggerWrapper.info(CLASS_NAME, cursorDescription);
        keyValueCursor.setDescription(cursorDescription);
        return new FFModelKeyValueCursor(keyValueCursor);
    }

    /**
     * Iterates an in-memory list of models. The constructor copies the given collection, so later
     * changes to the source do not affect iteration. hasNext refreshes lastUsed, and next goes
     * through hasNext, so both count as use.
     */
    public static class CollectionKeyValueCursor implements IFFModelKeyValueCursor {
        private List<FFModel> objs;
        private int index = 0;
        private boolean closed = false;
        private long lastUsed = System.currentTimeMillis();
        private String description = this.getClass().getName();

        public CollectionKeyValueCursor(Collection<FFModel> objs) {
            this.objs = new ArrayList<FFModel>(objs);
        }

        @Override
        public FFModelKeyValueObject next() throws ServiceException {
            // Reading past the end throws ServiceException instead of returning null.
            if (!hasNext()) {
                throw new ServiceException("This cursor does not have a next object");
            }
            FFModel ffModel = objs.get(index++);
            // Each entry is keyed by the model's guid and carries its database type.
            return new FFModelKeyValueObject(ffModel.getGuid(), ffModel, ffModel.getDatabaseType());
        }

        @Override
        public boolean hasNext() {
            lastUsed = System.currentTimeMillis();
            return index < objs.size();
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public long lastUsed() {
            return lastUsed;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Wraps a raw store cursor and yields only the objects that satisfy the query tree, evaluated
     * in memory one object at a time. It always reads one match ahead into nextObj, so hasNext is
     * just a null check and next returns the held match and then fetches the following one. Close,
     * lastUsed, isClosed and setDescription are passed straight to the raw cursor.
     */
    public static class QueryKeyValueCursor implements IFFModelKeyValueCursor {

        private IKeyValueCursor delegate;
        private FFModelKeyValueObject nextObj;
        private Tree tree;
        private MainAppDataService mads;

        public QueryKeyValueCursor(MainAppDataService mads, IKeyValueCursor rawCursor, Tree tree) throws ServiceException {
            this.delegate = rawCursor;
            this.tree = tree;
            this.mads = mads;
            // Fetching the first match in the constructor means an empty or fully filtered result
            // reports hasNext false immediately, and a read error surfaces from the constructor.
            getNextObjFromDelegate();
        }

        private void getNextObjFromDelegate() throws ServiceException {
            this.nextObj = null;
            try {
                // The evaluator is chosen by the operator at the root of the tree.
                BooleanEvaluator evaluator = BooleanEvaluator.getEvaluatorForOperator(tree.getText());
                // Package the object to be tested as if it were a collection because the evaluator.filter method works on collections
                Map<String, FFModel> singleObjMap = new HashMap<String, FFModel>();
                while (nextObj == null && delegate.hasNext()) {
                    singleObjMap.clear();
                    KeyValueObject rawKVObj = delegate.next();
                    FFModel obj = mads._getFFModelFromKeyValueObject(rawKVObj);
                    singleObjMap.put(obj.getUrl(), obj);
                    Collection<FFModel> filtered = evaluator.filter(singleObjMap, tree).values();
                    // A non-empty filter result means the object matched; otherwise the loop reads
                    // the next raw entry.
                    if (filtered.size() > 0) {
                        nextObj = new FFModelKeyValueObject(obj.getGuid(), obj, rawKVObj.getType());
                    }
                }
            } catch (Throwable t) {
                // Any error while reading or evaluating, including a runtime error, is rethrown as
                // ServiceException.
                throw new ServiceException(t);
            }
        }

        @Override
        public synchronized boolean hasNext() {
            return this.nextObj != null;
        }

        @Override
        public synchronized FFModelKeyValueObject next() throws ServiceException {
            FFModelKeyValueObject retVal = this.nextObj;
            // Once the raw cursor is exhausted nextObj becomes null, so calling next past the end
            // returns null instead of throwing.
            getNextObjFromDelegate(); // Will retrieve the next object or set nextObj to null
            return retVal;
        }

        @Override
        public void close() {
            this.delegate.close();
        }

        @Override
        public long lastUsed() {
            return this.delegate.lastUsed();
        }

        @Override
        public boolean isClosed() {
            return this.delegate.isClosed();
        }

        @Override
        public String getDescription() {
            return "QueryKeyValueCursor filter [" + AppDataService.treeToString(tree, false) + "] raw data [" + this.delegate.getDescription() + "]";
        }

        @Override
        public void setDescription(String description) {
            this.delegate.setDescription(description);
        }
    }

    /**
     * Runs a parsed query against a collection. Stores that can query get the tree translated and
     * sorted; others are dumped whole. In both cases the results pass through the tree again in
     * memory, so predicates the store could not express are still applied. A null sortParams is
     * refused, while an empty list is accepted.
     */
    @Override
    public IFFModelKeyValueCursor runQuery(List<SortParam> sortParams, ResourceCollection collection, Tree tree) throws ServiceException,
            FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionNotFound {
        if (sortParams == null) {
            throw new FFHttpExceptionInternalServerError("Cannot run query without sort parameters");
        }

        ICollection iCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(collection.getCollectionName());
        IKeyValueCursor rawCursor = null;
        // Run the actual query

        if (iCollection.isQueryCapable()) {
            IQuery query;
            try {
                query = AppDataService.toIQuery(tree);
            } catch (QueryException e) {
                throw new ServiceException("Failed to construct query from tree: " + e.toString());
            }
            // A tree the store cannot express is replaced by a query over the whole collection;
            // the in-memory evaluation by QueryKeyValueCursor then does all of the filtering.
            if (query == null) {
                NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Query resolved to null (possibly a matches predicate?)");
                try {
                    query = AppDataService.toIQuery(AppDataService.getTree("(guid ne '')"));
                } catch (Throwable t) {
                    throw new FFHttpExceptionInternalServerError("Failed to construct default query");
                }
            }
            if (query == null) {
                throw new FFHttpExceptionInternalServerError("Query resolved to null, as did the default query - please contact support");
            }
            NoServerLoggerWrapper.info(CLASS_NAME, "Running query with sort parameters " + sortParams);
            // No paging is passed here, so the store returns from 0 up to Integer.MAX_VALUE rows
            // in the requested order.
            addSortAndCountParamsToQuery(sortParams, null, query, Integer.MAX_VALUE);
            rawCursor = iCollection.query(query);
            rawCursor.setDescription("MainAppDataService.runQuery(" + collection.getCollectionName() + ", " + AppDataService.treeToString(tree, false) + ") normal query execution");
        } else {
            rawCursor = iCollection.dumpCollection();
            rawCursor.setDescription("MainAppDataService.runQuery(" + collection.getCollectionName() + ", " + AppDataService.treeToString(tree, false) + ") non-query-capable collection");
        }

        // If the query tree contains any "random" operators, load the data from the underlying store now
        // and filter it in memory, rather than returning a cursor that filters lazily
        if (treeContainsRandom(tree)) {
            // Objects are keyed by URL, so the same object returned twice by the store appears
            // once.
            Map<String, FFModel> objectsMap = new HashMap<String, FFModel>();

            while (rawCursor.hasNext()) {
                KeyValueObject keyValueObject = rawCursor.next();
                FFModel obj = _getFFModelFromKeyValueObject(keyValueObject);
                objectsMap.put(obj.getUrl(), obj);
                // A precautionary break to bound memory use
                if (objectsMap.size() > AppConfig.getInstance().getMaxResultsCount()) {
                    // The loop breaks only after the size exceeds the maximum, so it holds at most
                    // max + 1 objects; with a maximum of 1000 it stops at 1001.
                    break;
                }
            }
            // The raw cursor is closed here because its data is now in memory; on the lazy path it
            // is closed later through QueryKeyValueCursor.close.
            rawCursor.close();
            return new CollectionKeyValueCursor(runQuery(tree, objectsMap));
        }
        return new QueryKeyValueCursor(this, rawCursor, tree);
    }

    /**
     * Copies the sort parameters into the store's own form, using an empty list when none are
     * given, and sets the paging window from countParams or, failing that, from 0 with a size of
     * maxResultCount.
     */
    private void addSortAndCountParamsToQuery(List<SortParam> sortParams, Crud.CountParams countParams, IQuery query, int maxResultCount) {
        List<IQuery.SortParam> sps = new ArrayList<IQuery.SortParam>();
        if (sortParams != null) {
            for (SortParam sortParam : sortParams) {
                IQuery.SortParam sp = new IQuery.SortParam();
                sp.setField(sortParam.fieldName);
                sp.setAscending(sortParam.ascending);
                sps.add(sp);
            }
        }
        query.setSortParams(sps);
        if (countParams != null) {
            query.setFrom(countParams.start);
            query.setSize(countParams.count);
        } else {
            query.setFrom(0);
            query.setSize(maxResultCount);
        }
    }

    /**
     * Depth-first search for any node whose text is "random"; a null tree contains none.
     */
    private boolean treeContainsRandom(Tree tree) {
        if (tree == null) {
            return false;
        }
        if (tree.getText().equals("random")) {
            return true;
        }
        for (int i = 0; i < tree.getChildCount(); i++) {
            if (treeContainsRandom(tree.getChild(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters the map with the evaluator for the tree's root operator and returns the values of
     * the filtered map. Any failure prints the tree to help diagnosis and is reported as a bad
     * request.
     */
    @Override
    public Collection<FFModel> runQuery(Tree tree, Map<String, FFModel> objectsMap) throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound,
            FFHttpExceptionBadRequest, ServiceException {

        if (objectsMap == null) {
            throw new FFHttpExceptionInternalServerError("Cannot run query on a null set of objects");
        }

        try {
            BooleanEvaluator evaluator = BooleanEvaluator.getEvaluatorForOperator(tree.getText());
            Map<String, FFModel> filteredMap = evaluator.filter(objectsMap, tree);
            return filteredMap.values();
        } catch (Throwable t) {
            AppDataService.printTree(tree, 1, true);
            throw new FFHttpExceptionBadRequest("runQuery failed: " + t.getMessage(), t);
        }
    }

    // A negative count returns all keys
    private List<String> getAllKeysForDataResource(ResourceCollection dr, int count) throws ServiceException, FFHttpExceptionInternalServerError {
        // A count of 0 also returns every key, because the size check runs only after a key has
        // been added; with 10 keys and a count of 3, three keys come back and a warning is logged.
        ArrayList<String> keys = new ArrayList<String>();

        ICollection iCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(dr.getCollectionName());
        IIdCursor idCursor = iCollection.index();
        while (idCursor.hasNext()) {
            keys.add(idCursor.next());
            if (keys.size() == count) {
                NoServerLoggerWrapper.warn(CLASS_NAME, "getAllKeysForDataResource stopping at " + count + " keys.");
                break;
            }
        }
        return keys;
    }

    /**
     * -1 never matches a list size, so this overload collects every key.
     */
    private List<String> getAllKeysForDataResource(ResourceCollection dr) throws ServiceException, FFHttpExceptionInternalServerError {
        return getAllKeysForDataResource(dr, -1);
    }

    /**
     * Creates an object after checking guid, location and createdBy, setting createdAt to now if
     * missing and copying created into updated. Virtual collections go to VirtualCollection.
     * Stored objects follow updateObj's encrypt, store, decrypt sequence but use persist instead
     * of merge and leave the version unchanged. Back-references for the object's references, and
     * the snapshot, are set up for both kinds. Outside an interaction the snapshot call throws
     * after the object has already been stored.
     */
    @Override
    public FFModel createInstance(FFModel obj) throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException,
            FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        if (obj == null || obj.getGuid() == null || obj.getResourceLocation() == null || obj.getCreatedBy() == null) {
            throw new FFHttpExceptionBadRequest("createInstance - guid, resourceLocation, createdBy may NOT be null");
        } else {
            FFModel.validateGuid(obj.getGuid());
            if (obj.getCreatedAt() == null) {
                obj.setCreatedAt(new Date());
            }
            // On creation, the updated fields always equal the created ones, whatever values the
            // caller passed.
            obj.setUpdatedBy(obj.getCreatedBy());
            obj.setUpdatedAt(obj.getCreatedAt());

            ResourceCollection resourceCollection = AppConfig.getInstance().collectionAt(obj.getResourceLocation());

            if (resourceCollection.isRelational() && !AppLoader.isRelationalEnabled()) {
                throw new FFHttpExceptionInternalServerError("Your application is not enabled for relational collections - please contact support");
            }

            if (resourceCollection.isVirtual()) {
                VirtualCollection.create(obj);
            } else {
                Map objMap = obj.getMap();
                synchronized (objMap) {
                    String savedGuid = obj.getGuid();
                    obj.setFFUrlToNull();
                    obj.setClazzVersion(obj.getObjectType().getSolidifiedVersion());

                    Encrypter.encrypt(obj);

                    ICollection iCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceCollection.getCollectionName());
                    // The last argument depends on whether the guid was generated or supplied by
                    // the caller.
                    iCollection.persist(savedGuid, objMap, objMap.getClass(), !obj.isGeneratedGuid());

                    if (resourceCollection.isRelational()) {
                        updateRelational(obj, savedGuid, resourceCollection);
                    }

                    // The stored copy keeps encrypted fields; the caller's object is decrypted and
                    // has its guid, URL and cleared class version restored before it is returned
                    // and cached.
                    Encrypter.decrypt(obj); // Since the stored copy is now at the correct version, we can simply set the new object
                    // back without needing to merge the internal Map
                    obj.setClazzVersion(null);
                    obj.setGuid(savedGuid);
                    obj.deriveFfUrl();
                    // At creation the creator and the updater are the same user, so that user's
                    // "BackReferences" bag gets two entries, tagged createdBy and updatedBy.
                    if (AppConfig.getInstance().isMaintainCreatedUpdatedBackReferences()) {
                        MainAppDataService.getInstance().grabBagAdd(FFUser.getUser(obj.getCreatedBy()), "BackReferences", obj, "createdBy");
                        MainAppDataService.getInstance().grabBagAdd(FFUser.getUser(obj.getUpdatedBy()), "BackReferences", obj, "updatedBy");
                    }
                }
            }
            // A null old version makes every object reference of the new object gain a
            // back-reference entry.
            maintainBackReferences(null, obj);
            setLatestInstance(obj.getUrl(), obj);

            return obj;
        }
    }

    /**
     * Returns null for a null guid or a key that is not in the collection; otherwise the stored
     * value is converted with no database type attached.
     */
    private FFModel getInstanceFromCollection(ICollection objCollection, String guid) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
        if (guid == null) {
            return null;
        }
        Object objFromDataStore = objCollection.find(guid);
        if (objFromDataStore == null) {
            return null;
        } else {
            return _getFFModelFromKeyValueObject(new KeyValueObject(guid, objFromDataStore, null));
        }
    }

    /**
     * Turns a stored value into a model. A JSON string is parsed and a map is used directly. The
     * key becomes the guid, the URL is derived, the class version is cleared and the fields are
     * decrypted. With legacy ACLs enabled, the ACL is then replaced from "/__acl_legacy", which
     * can hold a map, a JSON string or an FFACL instance.
     */
    public FFModel _getFFModelFromKeyValueObject(KeyValueObject keyValueObject) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {

        Object objFromDataStore = keyValueObject.getValue();
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "Object from data store is " + objFromDataStore);
        }

        FFModel ffm;
        if (objFromDataStore instanceof String) { // Defensive code in case the object was persisted as JSON
            NoServerLoggerWrapper.warn(CLASS_NAME, "Defensive code invoked to deserialize FFModel previously stored as java.lang.String");
            ffm = FFModel.fromJSON((String) objFromDataStore);
        } else {
            ffm = FFModel.fromMap((Map) objFromDataStore);
        }
        ffm.setGuid(keyValueObject.getKey());
        ffm.deriveFfUrl();
        ffm.setClazzVersion(null);

        Encrypter.decrypt(ffm);

        if (isUseLegacyACLs()) {
            NoServerLoggerWrapper.forceWarn(CLASS_NAME, "getFFModelFromKeyValueObject is reading legacy ACLs");
            ICollection aclCollection = AppConfig.getInstance().getOrCreateDatabaseCollection("/__acl_legacy");
            Object aclObj = aclCollection.find(getACLKey(ffm));
            FFACL acl;
            // A missing legacy entry sets the ACL to null, discarding any ACL that came with the
            // stored map.
            if (aclObj == null) {
                acl = null;
            } else if (aclObj instanceof Map) {
                acl = new FFACL((Map) aclObj);
            } else if (aclObj instanceof String) { // Handle ACLs persisted as JSON
                NoServerLoggerWrapper.warn(CLASS_NAME, "Defensive code invoked to deserialize FFACL previously stored as java.lang.String");
                acl = (FFACL) JSUtils.deserialize((String) aclObj);
            } else { // Otherwise expect an FFACL instance
                acl = (FFACL) aclObj;
            }
            ffm.setACL(acl);
        }

        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "getFFModelFromKeyValueObject: ACL for " + ffm.getUrl() + " is " + ffm.getACL());
        }
        return ffm;
    }

    /**
     * Splits the key on ':' and returns the first part when there are one or two parts: "abc"
     * gives "abc" and "abc:1" gives "abc", while "a:b:c" and null are both errors.
     */
    private String getGuidFromKey(String key) throws FFHttpExceptionInternalServerError {
        if (key == null) {
            throw new FFHttpExceptionInternalServerError("Invalid NoServer datastore key [" + key + "]");
        }

        String[] keyParts = key.split(":");
        switch (keyParts.length) {
            case 1:
            case 2: {
                return keyParts[0];
            }
            default:
                throw new FFHttpExceptionInternalServerError("Invalid NoServer datastore key [" + key + "]");
        }
    }

    /**
     * Returns the raw stored map for an internal collection key, with no model conversion,
     * decryption or ACL handling; a value stored as a JSON string is deserialized first.
     */
    @Override
    public Map internalOnlyGetInstance(String resourceLocation, String guid) throws FFHttpExceptionInternalServerError, ServiceException {
        ICollection iCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceLocation);
        Object obj = iCollection.find(guid);
        if (obj == null) {
            return null;
        } else {
            if (obj instanceof String) { // Defensive code in case we received a raw JSON string
                NoServerLoggerWrapper.warn(CLASS_NAME, "Defensive code invoked to deserialize internal-only object at [" + resourceLocation + "/" + guid + "] previously stored as java.lang.String");
                return (Map) JSUtils.deserialize((String) obj);
            } else {
                return (Map) obj;
            }
        }
    }

    /**
     * Removes the raw key; the lookup does not check whether it exists first.
     */
    @Override
    public void internalOnlyDeleteInstance(String resourceLocation, String guid) throws ServiceException, FFHttpExceptionInternalServerError {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "Deleting from internal collection " + resourceLocation + " key " + guid);
        }
        ICollection iCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceLocation);
        iCollection.remove(guid);
    }

    /**
     * Merges when the key already exists and persists otherwise, deciding through a separate read
     * just before the write.
     */
    @Override
    public void internalOnlyCreateOrUpdateInstance(String resourceLocation, String guid, Map map) throws FFHttpExceptionInternalServerError, ServiceException {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "Creating or updating in internal collection " + resourceLocation + " key " + guid);
        }
        ICollection iCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceLocation);
        if (internalOnlyGetInstance(resourceLocation, guid) != null) {
            iCollection.merge(guid, map, map.getClass());
        } else {
            iCollection.persist(guid, map, map.getClass());
        }
    }

    /**
     * Persists without checking whether the key exists, unlike internalOnlyCreateOrUpdateInstance.
     */
    @Override
    public void internalOnlyCreateInstance(String resourceLocation, String guid, Map map) throws FFHttpExceptionInternalServerError, ServiceException {
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "Creating in internal collection " + resourceLocation + " key " + guid);
        }
        ICollection iCollection = AppConfig.getInstance().getOrCreateDatabaseCollection(resourceLocation);
        iCollection.persist(guid, map, map.getClass());
    }

    /**
     * Per-thread state keyed by thread id, read and written only inside synchronized methods of
     * this shared instance. The first map holds, for each object URL, the JSON text of the latest
     * written map, so every read gets a fresh copy.
     */
    private final HashMap<Long, HashMap<String, String>> latestInstanceThreadCache = new HashMap<Long, HashMap<String, String>>();
    /**
     * Counts events per key of the form event type string plus "." plus collection name, for the
     * current interaction.
     */
    private final HashMap<Long, HashMap<String, Integer>> numberOfEventsInThreadCache = new HashMap<Long, HashMap<String, Integer>>();
    /**
     * Filled by setThreadLocals and cleared by endInteraction.
     */
    private final HashMap<Long, FFUser> loggedInUserThreadCache = new HashMap<Long, FFUser>();
    private final HashMap<Long, EditableActionContextWrapper> actionContextCache = new HashMap<Long, EditableActionContextWrapper>();

    /**
     * Returns a newly parsed model each time, so changes made by the caller never reach the cached
     * snapshot; with no interaction open, or no entry for the URL, it returns null.
     */
    public synchronized FFModel getLatestInstance(String ffUrl) throws FFHttpExceptionBadRequest {
        HashMap<String, String> modelHashMap = latestInstanceThreadCache.get(Thread.currentThread().getId());
        if (modelHashMap == null) {
            // No interaction in progress for this thread
            return null;
        }
        String json = modelHashMap.get(ffUrl);
        if (json == null) {
            return null;
        }
        return FFModel.fromJSON(json);
    }

    /**
     * Null when setThreadLocals has not been called on this thread since the last endInteraction.
     */
    public synchronized FFUser getLoggedInUser() {
        return loggedInUserThreadCache.get(Thread.currentThread().getId());
    }

    public synchronized EditableActionContextWrapper getActionContext() {
        return actionContextCache.get(Thread.currentThread().getId());
    }

    /**
     * Unlike the read side, this throws when no interaction is open; a null obj removes the URL's
     * snapshot, as deleteInstance does.
     */
    private synchronized void setLatestInstance(String ffUrl, FFModel obj) {
        final long threadId = Thread.currentThread().getId();
        HashMap<String, String> modelHashMap = latestInstanceThreadCache.get(threadId);
        if (modelHashMap == null) {
            throw new IllegalStateException("There is no interaction in progress ...");
        }
        if (obj == null) {
            modelHashMap.remove(ffUrl);
        } else {
            modelHashMap.put(ffUrl, JSUtils.serialize(obj.getMap()));
        }
    }

    /**
     * Returns the count after incrementing: for collection "/Person" the key is the event type
     * string followed by "./Person", and the first call returns 1 and the second returns 2.
     */
    public synchronized int incrementThreadEventCount(AppEventType eventType, String collectionName) {
        final long threadId = Thread.currentThread().getId();
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "incrementThreadEventCount (" + eventType.toString() + ", " + collectionName + ") for thread " + threadId);
        }
        HashMap<String, Integer> eventCountHashMap = numberOfEventsInThreadCache.get(threadId);
        if (eventCountHashMap == null) {
            throw new IllegalStateException("There is no interaction in progress ...");
        }
        String key = eventType.toString() + "." + collectionName;
        Integer currentCount = eventCountHashMap.get(key);
        if (currentCount == null) {
            eventCountHashMap.put(key, 1);
            return  1;
        }
        eventCountHashMap.put(key, currentCount + 1);
        return  currentCount + 1;
    }

    /**
     * Decrementing a key that was never incremented only logs a stack trace. No lower bound is
     * enforced, so a count already at zero becomes -1.
     */
    public synchronized void decrementThreadEventCount(AppEventType eventType, String collectionName) {
        final long threadId = Thread.currentThread().getId();
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "decrementThreadEventCount (" + eventType.toString() + ", " + collectionName + ") for thread " + threadId);
        }
        HashMap<String, Integer> eventCountHashMap = numberOfEventsInThreadCache.get(threadId);
        if (eventCountHashMap == null) {
            throw new IllegalStateException("There is no interaction in progress ...");
        }
        String key = eventType.toString() + "." + collectionName;
        Integer currentCount = eventCountHashMap.get(key);
        if (currentCount == null) {
            NoServerLoggerWrapper.logStackTrace(new IllegalStateException("Cannot decrement thread event count for " + eventType.toString() + " on " + collectionName));
        } else {
            eventCountHashMap.put(key, currentCount - 1);
        }
    }

    /**
     * An event never counted in this interaction reports 0.
     */
    public synchronized int getThreadEventCount(AppEventType eventType, String collectionName) {
        final long threadId = Thread.currentThread().getId();
        HashMap<String, Integer> eventCountHashMap = numberOfEventsInThreadCache.get(threadId);
        if (eventCountHashMap == null) {
            throw new IllegalStateException("There is no interaction in progress ...");
        }
        String key = eventType.toString() + "." + collectionName;
        Integer currentCount = eventCountHashMap.get(key);
        return (currentCount == null ? 0 : currentCount);
    }

    /**
     * Opens this thread's snapshot and event-count maps; the logged-in user and action context are
     * set separately through setThreadLocals. A second begin without an end throws, so two
     * interactions on one thread never share or overwrite each other's maps.
     */
    public synchronized void beginInteraction() {
        final long threadId = Thread.currentThread().getId();
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "beginInteraction for thread " + threadId);
        }
        if (latestInstanceThreadCache.containsKey(threadId)) {
            String message = "latestInstanceThreadCache for " + threadId + " should not contain anything when an interaction is starting ...";
            NoServerLoggerWrapper.error(CLASS_NAME, message);
            NoServerLoggerWrapper.error(CLASS_NAME, "latestInstanceThreadCache for " + threadId + " contains " + latestInstanceThreadCache.get(threadId));
            throw new RuntimeException(message);
        }
        latestInstanceThreadCache.put(threadId, new HashMap<String, String>());
        numberOfEventsInThreadCache.put(threadId, new HashMap<String, Integer>());
    }

    /**
     * Clears all four per-thread entries, so a later interaction on a thread with the same id
     * starts empty; with nothing open it only logs.
     */
    public synchronized void endInteraction() {
        final long threadId = Thread.currentThread().getId();
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(CLASS_NAME, "endInteraction for thread " + threadId);
        }
        latestInstanceThreadCache.remove(threadId);
        numberOfEventsInThreadCache.remove(threadId);
        loggedInUserThreadCache.remove(threadId);
        actionContextCache.remove(threadId);
    }

    /**
     * Records the user and action context for this thread without checking for an open
     * interaction; endInteraction removes them.
     */
    public synchronized void setThreadLocals(EditableActionContextWrapper context, FFUser loggedInUser) {
        final long threadId = Thread.currentThread().getId();
        loggedInUserThreadCache.put(threadId, loggedInUser);
        actionContextCache.put(threadId, context);
    }
}
