/*
 * Wraps one stored object as a mutable map of ivars, keeping system fields (guid, version,
 * timestamps, authors, clazz, resource location, URL, ACL, refs) under fixed keys beside user
 * data. Static factories build instances from JSON or maps. The protected map constructor fills in
 * defaults. The ffUrl is derived from resource location and guid, and validate checks the clazz
 * against the resource collection's allowed types. HTTP-body updates replace user keys while
 * keeping server-owned keys and blob references, and named references to objects or blobs live as
 * small maps under ffRefs that can be followed through an AppDataService.
 */
package com.zenlafen.noserver.models;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AbstractMetadata;
import com.zenlafen.noserver.metadata.MemberMetaData;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.pub.api.FFDataObject;
import com.zenlafen.noserver.pub.api.FFSSException;
import com.zenlafen.noserver.security.Encrypter;
import com.zenlafen.noserver.security.Utils;
import com.zenlafen.noserver.service.AppDataService;
import com.zenlafen.noserver.service.MainAppDataService;
import com.zenlafen.noserver.service.SecureAppDataService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identity for equals and hashCode is the ivar map alone; acl, databaseType and generatedGuid are
 * held in fields outside it and are not written by toJSON.
 */
public class FFModel implements FFDataObject {

    private static final String CLASS_NAME = FFModel.class.getName();

    public static final String KEY_GUID = "guid";
    public static final String KEY_VERSION = "version";

    public static final String KEY_CREATED_BY = "createdBy";
    public static final String KEY_CREATED_AT = "createdAt";
    public static final String KEY_UPDATED_BY = "updatedBy";
    public static final String KEY_UPDATED_AT = "updatedAt";
    public static final String KEY_CLAZZ = "clazz";
    public static final String KEY_CLAZZ_VERSION = "clazzVersion";
    public static final String KEY_URL = "ffUrl";
    public static final String KEY_RESOURCE_LOCATION = "ffRL";
    public static final String KEY_REFS = "ffRefs";
    public static final String KEY_GB_ITEMS = "ffGbItems";

    // ACL Keys
    public static final String KEY_ACL = "ffACL";
    public static final String KEY_CAN_EDIT = "ffUserCanEdit";

    public static final int MAX_GUID_LENGTH = 50;

    /**
     * Keys a client body can never set: updateFromHttpRequestMap skips them when applying changes
     * and keeps their stored values when clearing old ones. clazz, clazzVersion and ffRefs are not
     * in this set, so a client body can replace them.
     */
    public static final Set<String> KEYS_SET_BY_SERVER_ONLY = new HashSet<String>();

    static {
        KEYS_SET_BY_SERVER_ONLY.add(KEY_GUID);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_VERSION);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_CREATED_BY);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_CREATED_AT);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_UPDATED_BY);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_UPDATED_AT);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_RESOURCE_LOCATION);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_URL);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_ACL);
        KEYS_SET_BY_SERVER_ONLY.add(KEY_CAN_EDIT);
        KEYS_SET_BY_SERVER_ONLY.add(FFModel.KEY_GB_ITEMS);
    }

    /**
     * The system keys; this set differs from the server-only set by including clazz, clazzVersion
     * and ffRefs and by leaving out ffGbItems.
     */
    public static final Set<String> GENERIC_KEYS = new HashSet<String>();

    static {
        GENERIC_KEYS.add(KEY_GUID);
        GENERIC_KEYS.add(KEY_VERSION);
        GENERIC_KEYS.add(KEY_CREATED_BY);
        GENERIC_KEYS.add(KEY_CREATED_AT);
        GENERIC_KEYS.add(KEY_UPDATED_BY);
        GENERIC_KEYS.add(KEY_UPDATED_AT);
        GENERIC_KEYS.add(KEY_CLAZZ);
        GENERIC_KEYS.add(KEY_CLAZZ_VERSION);
        GENERIC_KEYS.add(KEY_URL);
        GENERIC_KEYS.add(KEY_RESOURCE_LOCATION);
        GENERIC_KEYS.add(KEY_REFS);
        GENERIC_KEYS.add(KEY_ACL);
        GENERIC_KEYS.add(KEY_CAN_EDIT);
    }

    /**
     * FFO refs hold another object's ffUrl in their url field, while FFB refs hold a blob guid
     * there.
     */
    public static enum FFModelRefType {
        FFO, FFB
    }

    /**
     * Keys inside each map of the ffRefs list.
     */
    public static final String KEY_REF_NAME = "name";
    public static final String KEY_REF_TYPE = "type";
    public static final String KEY_REF_URL = "url";
    public static final String KEY_REF_MIME_TYPE = "mime";

    public static final String KEY_GB_ADD_OR_REMOVE = "AddOrRemove";

    /**
     * True when the guid was generated here by UUIDUtil rather than supplied by the caller.
     */
    private boolean generatedGuid;

    /**
     * Plain field, not kept in the ivar map.
     */
    private String databaseType;

    /**
     * One or more ASCII letters, digits, '-', '_', '@' or '.'; the empty string fails because of
     * the '+'.
     */
    public static final Pattern VALID_GUID = Pattern.compile("[-A-Za-z0-9_@\\.]+");

    public static boolean isValidGuid(String guid) {
        if (guid == null || guid.length() > MAX_GUID_LENGTH) {
            return false;
        }
        Matcher m = VALID_GUID.matcher(guid);
        return m.matches();
    }

    /**
     * Null input yields an empty list rather than null; order follows the collection's iteration.
     */
    public static List<String> getGuidList(Collection<? extends FFModel> modelList) {
        List<String> guidList = new ArrayList<String>();
        if (modelList == null) {
            return guidList;
        }
        for (FFModel model : modelList) {
            guidList.add(model.getGuid());
        }
        return guidList;
    }

    /**
     * Single-object form with no references and an empty grab-bag map.
     */
    public static String getETag(FFModel obj, FFUser user) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        List<FFModel> objs = new ArrayList<FFModel>();
        objs.add(obj);
        return getETag(objs, null, null, user);
    }

    /**
     * Builds one line "resourceLocation/guid_version" per object, e.g. "/items/abc_2\n" for guid
     * abc at version 2 in /items, then references the same way, then the grab-bag map's toString
     * ("{}" when null). The MD5 of that text in UTF-8 is hex-encoded and quoted with the user's
     * guid and the count of primary objects only, e.g. "\"<userGuid>_<hex>_1\"" for one object, so
     * a changed version, user or object count changes the tag.
     */
    public static String getETag(List<FFModel> objs,
                                 List<FFModel> references,
                                 Map<String, Map<String, LinkedHashSet<String>>> grabBagItems,
                                 FFUser user) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (FFModel obj : objs) {
            sb.append(obj.getResourceLocation()).append("/").append(obj.getGuid()).append('_').append(obj.getVersion()).append('\n');
        }
        if (references != null) {
            for (FFModel obj : references) {
                sb.append(obj.getResourceLocation()).append("/").append(obj.getGuid()).append('_').append(obj.getVersion()).append('\n');
            }
        }
        if (grabBagItems == null) {
            grabBagItems = new HashMap<String, Map<String, LinkedHashSet<String>>>();
        }
        sb.append(grabBagItems.toString());
        // Don't use string.getBytes() as the platform default encoding would give a different md5: use "UTF-8"
        byte[] bytesOfMessage = sb.toString().getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(bytesOfMessage);
        return "\"" + user.getGuid() + "_" + Utils.toHexString(digest) + "_" + objs.size() + "\"";
    }

    public void setGeneratedGuid(boolean generatedGuid) {
        this.generatedGuid = generatedGuid;
    }

    public boolean isGeneratedGuid() {
        return generatedGuid;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public static void validateGuid(String guid) throws IllegalArgumentException {
        if (!isValidGuid(guid)) {
            throw new IllegalArgumentException("Invalid GUID [" + guid + "] : may not be NULL, "
                    + "must be <= " + MAX_GUID_LENGTH + " characters long, "
                    + "must match this regular expression: " + VALID_GUID.toString());
        }
    }

    /**
     * Besides null and "", the strings "null" and "(null)" in any letter case count as blank;
     * whitespace alone does not.
     */
    public static boolean nullOrBlank(String s) {
        return (s == null || s.length() == 0 || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("(null)"));
    }

    /**
     * Returns null for a null list. Each model is cloned for the client before the can-edit flag
     * is added and fields are trimmed, so the models themselves are left unchanged.
     */
    public static List<Map> toListOfMaps(List<FFModel> models,
                                         FFUser loggedInUser,
                                         boolean includeCanEditFlag,
                                         Set<String> requiredFields)
            throws FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden,
            FFHttpExceptionNotFound,
            ServiceException,
            FFHttpExceptionJavascriptError {
        if (models == null) {
            return null;
        }
        ArrayList<Map> maps = new ArrayList<Map>();
        for (FFModel ffm : models) {
            if (NoServerLoggerWrapper.isTrace()) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "toListOfMaps adding " + ffm);
            }
            Map map = ffm.getMapForClientResponse(loggedInUser);
            if (includeCanEditFlag) {
                // Put the flag on the client map only, not on the model itself
                map.put(KEY_CAN_EDIT, Boolean.valueOf(SecureAppDataService.userCanWriteObj(loggedInUser, ffm)));
            }
            maps.add(map);
            // Filtering runs after the flag is set, so ffUserCanEdit is dropped unless listed in
            // requiredFields; a null or empty set keeps every key. The key set is copied so
            // entries can be removed while looping.
            if (requiredFields != null && requiredFields.size() > 0) {
                Set<String> set = new HashSet<String>(map.keySet());
                for (String key : set) {
                    if (!requiredFields.contains(key)) {
                        map.remove(key);
                    }
                }
            }
        }
        return maps;
    }

    /**
     * Checks run in this order: resource location present, model built with defaults, location
     * normalized and learned, createdBy present, guid generated or checked, clazz present, and
     * finally the collection must accept the clazz.
     */
    public static FFModel newFFModelForStoring(Map<String, Object> map, String resourceLocation)
            throws FFHttpExceptionBadRequest,
            ServiceException,
            FFHttpExceptionInternalServerError {

        if (nullOrBlank(resourceLocation)) {
            throw new FFHttpExceptionBadRequest("resourceLocation may not be null or blank");
        }
        FFModel ffm = new FFModel(map);

        // Strips the URL prefix so only the collection path is stored, e.g. "/ff/resources/items"
        // splits into ["", "/items"] and keeps "/items".
        if (resourceLocation.startsWith("/ff/resources")) {
            resourceLocation = resourceLocation.split("/ff/resources")[1];
        }
        ffm.setResourceLocation(resourceLocation);

        // if it's a new rc, learn it
        if (ResourceCollection.getResourceCollection(ffm.getResourceLocation()) == null) {
            ResourceCollection.getOrCreateResourceCollection(AbstractMetadata.MetadataType.LEARNED, ffm.getResourceLocation());
        }

        if (nullOrBlank(ffm.getCreatedBy())
                || nullOrBlank(ffm.getResourceLocation())) {
            throw new FFHttpExceptionBadRequest("Cannot create a new instance for storing unless values are set for resourceLocation and createdBy");
        } else {
            // setGuid also derives ffUrl, so both branches leave the URL set; in the supplied-guid
            // branch an invalid guid's IllegalArgumentException becomes a bad request.
            if (nullOrBlank(ffm.getGuid())) {
                ffm.setGuid(UUIDUtil.getURLSafeBase64UUID());
                ffm.setGeneratedGuid(true);
            } else {
                try {
                    ffm.deriveFfUrl();
                } catch (IllegalArgumentException e) {
                    throw new FFHttpExceptionBadRequest(e.getMessage());
                }
            }
            if (nullOrBlank(ffm.getClazz())) {
                throw new FFHttpExceptionBadRequest("clazz may not be null or blank");
            }

            ffm.validate();
            return ffm;
        }
    }

    /**
     * Deserializes the JSON and then follows the same path as the map form.
     */
    @SuppressWarnings("unchecked")
    public static FFModel newFFModelForStoring(String json, String resourceLocation) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        return newFFModelForStoring((Map) JSUtils.deserialize(json), resourceLocation);
    }

    /**
     * No validation or URL derivation happens; only the constructor defaults apply.
     */
    public static FFModel fromMap(Map<String, Object> map) throws FFHttpExceptionBadRequest {
        return new FFModel(map);
    }

    /**
     * Any failure while parsing or constructing is logged with the full JSON and rethrown as a bad
     * request carrying the exception text and the JSON.
     */
    @SuppressWarnings("unchecked")
    public static FFModel fromJSON(String json) throws FFHttpExceptionBadRequest {
        if (json == null) {
            throw new FFHttpExceptionBadRequest("JSON may not be null");
        }
        try {
            return new FFModel((Map) JSUtils.deserialize(json));
        } catch (Throwable t) {
            NoServerLoggerWrapper.error(CLASS_NAME, "Exception " + t.toString() + " while deserializing some JSON");
            NoServerLoggerWrapper.logStackTrace(t);
            NoServerLoggerWrapper.error(CLASS_NAME, "JSON was :\n" + json + "\n");
            throw new FFHttpExceptionBadRequest("Exception: " + t.toString() + " while deserializing some JSON: " + json);
        }
    }

    /**
     * Deep-copies the map by a JSON round trip so the new model shares no nested objects with the
     * source. It then derives the URL, throwing IllegalArgumentException on an invalid guid, and
     * checks the clazz against the collection.
     */
    @SuppressWarnings("unchecked")
    public static FFModel cloneFromMap(Map map) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
        // TODO make this not serialize JSON
        FFModel ffm = new FFModel((Map) JSUtils.deserialize(JSUtils.serialize(map)));
        ffm.deriveFfUrl();
        ffm.validate();
        return ffm;
    }

    /**
     * Set from the map's ffACL entry at construction; the entry itself stays in the map and is
     * removed only from client responses.
     */
    protected FFACL acl = null;
    
    // prevent clients from creating an empty one
    protected FFModel() throws FFHttpExceptionBadRequest {
        this(new HashMap<String, Object>());
    }

    /**
     * The given map is stored directly and then passed through fixMap. A missing version,
     * createdAt or updatedAt is filled with 1 or the current time in milliseconds, while values
     * already present are kept, so loading a stored object does not reset them.
     */
    protected FFModel(Map<String, Object> map) throws FFHttpExceptionBadRequest {
        this.map = map;
        // re-apply the ffACL held in the map
        if (map.containsKey(KEY_ACL)) {
            FFACL acl = new FFACL((Map)map.get(KEY_ACL));
            setACL(acl);
            if (NoServerLoggerWrapper.isTrace()) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "New FFModel found acl " + acl);
            }
        } else {
            if (NoServerLoggerWrapper.isTrace()) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "New FFModel did not find ffACL");
            }
        }
        fixMap();
        if (!map.containsKey(KEY_VERSION)) {
            setVersion(1);
        }
        if (!map.containsKey(KEY_CREATED_AT)) {
            setCreatedAt(new Date());
        }
        if (!map.containsKey(KEY_UPDATED_AT)) {
            setUpdatedAt(new Date());
        }
    }

    /**
     * Starts from the empty-map constructor so defaults exist, then rejects null collection,
     * author or guid before setting any field; createdBy and updatedBy both start as the author.
     */
    public FFModel(ResourceCollection resourceCollection, ObjectType objectType, String authorGuid, String guid) throws FFHttpExceptionBadRequest,
            FFHttpExceptionInternalServerError,
            ServiceException {
        this();

        if (resourceCollection == null || authorGuid == null || guid == null) {
            throw new FFHttpExceptionBadRequest("FFModel constructor - resourceCollection, authorGuid and guid must be non-null");
        }
        setGuid(guid);
        setCreatedBy(authorGuid);
        setUpdatedBy(authorGuid);
        setResourceLocation(resourceCollection.getCollectionName());
        setClazz(objectType.getObjectTypeName());
        // Repeated here because setGuid above built its URL while the resource location was still
        // unset.
        deriveFfUrl();

        validate();
    }

    /**
     * Same as the four-argument form with a fresh guid from UUIDUtil, marked as generated after
     * construction succeeds.
     */
    public FFModel(ResourceCollection resourceCollection, ObjectType objectType, String authorGuid) throws FFHttpExceptionBadRequest,
            FFHttpExceptionInternalServerError, ServiceException {
        this(resourceCollection, objectType, authorGuid, UUIDUtil.getURLSafeBase64UUID());
        setGeneratedGuid(true);
    }

    /**
     * The object type is learned from the collection name minus its first character, e.g.
     * collection "/items" gives type "items".
     */
    public FFModel(ResourceCollection resourceCollection, String authorGuid, String guid) throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException {
        this(resourceCollection, ObjectType.getOrCreateObjectType(AbstractMetadata.MetadataType.LEARNED, resourceCollection.getCollectionName().substring(1)), authorGuid, guid);
    }

    public FFModel(ResourceCollection resourceCollection, String authorGuid) throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException {
        this(resourceCollection, authorGuid, UUIDUtil.getURLSafeBase64UUID());
        setGeneratedGuid(true);
    }

    /**
     * Both lookups use getOrCreate with FORCED metadata, so absent metadata is created rather than
     * reported; only a clazz the collection does not allow is rejected.
     */
    public void validate() throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException {
        if (!getResourceCollection().allowObjectType(getObjectType())) {
            throw new FFHttpExceptionBadRequest("Invalid FFModel: object type " + getObjectType().getObjectTypeName() +
                    " is not valid for collection " + getResourceCollection().getCollectionName());

        }
    }

    /**
     * Example: location "/items" and guid "abc" give "/ff/resources/items/abc". An invalid guid
     * throws IllegalArgumentException before the URL is touched.
     */
    public void deriveFfUrl() throws IllegalArgumentException {
        FFModel.validateGuid(getGuid());
        setUrl("/ff/resources" + getResourceLocation() + '/' + getGuid());
    }

    /**
     * Holds the map's monitor throughout. Only when newObject is true may the body supply
     * createdAt; for existing objects the stored createdAt, a server-only key, is kept.
     */
    @SuppressWarnings("unchecked")
    public void updateFromHttpRequestMap(Map httpBodyData, boolean newObject) throws FFHttpExceptionBadRequest,
            FFHttpExceptionInternalServerError,
            ServiceException {
        synchronized (map) {
            // If we have any FFBs, they're not part of the incoming Map so we need to:
            // 1. Merge the set of existing FFBs (if any) into the incoming Map
            ArrayList<FFModelRef> oldRefs = getRefs();
            // Old FFO refs are not carried over: ffRefs is not server-only, so the body's list, if
            // any, replaces them. Blob refs are appended to the body's list, which is created and
            // put into the body when absent, so the caller's map is modified.
            if (oldRefs.size() != 0) {
                List<Map<String, String>> newRefs = (List<Map<String, String>>) httpBodyData.get(FFModel.KEY_REFS);
                for (FFModelRef oldRef : oldRefs) {
                    if (oldRef.refType == FFModelRefType.FFB) {
                        if (newRefs == null) {
                            newRefs = new ArrayList<Map<String, String>>();
                            httpBodyData.put(FFModel.KEY_REFS, newRefs);
                        }
                        newRefs.add(oldRef.asMap());
                    }
                }
            }

            // 2. Remove all ivars that are not set by the server only
            String oldClazz = getClazz();

            // clazz is not server-only, so it was saved just before this loop removes it and is
            // restored below if the body omits it; the key set is copied so removals do not
            // disturb the loop.
            Set<String> allKeys = new HashSet<String>(map.keySet());
            for (String key : allKeys) {
                if (!KEYS_SET_BY_SERVER_ONLY.contains(key)) {
                    map.remove(key);
                }
            }
            // 3. apply all the changes
            for (Object key : httpBodyData.keySet()) {
                String keyStr = key.toString();
                // Server-only keys in the body are ignored, and null values are dropped by
                // setIvar.
                if (!KEYS_SET_BY_SERVER_ONLY.contains(keyStr)) {
                    setIvar(keyStr, httpBodyData.get(key));
                }
            }
            if (newObject) {
                Object createdAtVal = httpBodyData.get(KEY_CREATED_AT);
                if (createdAtVal != null) {
                    // A Number is read as epoch milliseconds. An ISO 8601 string is parsed, and a
                    // parse failure becomes a ServiceException. Other types, or strings not
                    // recognized as ISO 8601, leave createdAt unchanged.
                    if (createdAtVal instanceof Number) {
                        setCreatedAt(new Date(((Number) createdAtVal).longValue()));
                    } else if (createdAtVal instanceof String && MemberMetaData.isISO8601String(createdAtVal.toString())) {
                        try {
                            setCreatedAt(MemberMetaData.getDateFromISO8601String((String) createdAtVal));
                        } catch (Throwable t) {
                            throw new ServiceException("Invalid value [" + createdAtVal + "] supplied for createdAt");
                        }
                    }
                }
            }

            // Restores the previous clazz when the body had none, so validate checks the old type.
            if (getClazz() == null) {
                setClazz(oldClazz);
            }

            // Remember - the class may be null
            validate();
        }
    }

    @Override
    public String toJSON() {
        // Serializes the live map, so ffACL and all server-only keys appear in the output.
        synchronized (map) {
            return JSUtils.serialize(map);
        }
    }

    /**
     * The JSON round trip gives a deep copy, so removing ffACL and obscuring encrypted members
     * never alters the stored model; what is hidden for the given user is decided by Encrypter.
     */
    @SuppressWarnings("unchecked")
    public Map getMapForClientResponse(FFUser user) throws FFHttpExceptionBadRequest,
            ServiceException,
            FFHttpExceptionInternalServerError {
        // Need to clone
        Map cloned = (Map) JSUtils.deserialize(JSUtils.serialize(getMap()));
        cloned.remove(KEY_ACL);
        Encrypter.obscureEncryptedMembers(cloned, user);
        return cloned;
    }

    /**
     * Holds every ivar, system keys included. fixMap reassigns this field with the result of
     * JSUtils.getJavaMap, so a reference taken earlier may not be the current map.
     */
    protected Map<String, Object> map;

    // Synchronized so that callers get a map whose values are Java-native
    @Override
    public Map getMap() {
        synchronized (map) {
            fixMap();
            return map;
        }
    }

    /**
     * Called by the constructor and by each getMap, so values set since the last call are
     * converted again before the map is handed out.
     */
    private synchronized void fixMap() {
        // Replace any JSON-specific objects with Java-native counterparts.
        map = JSUtils.getJavaMap(map, "FFM.getJavaMap");
    }

    /**
     * Replaces only the field; the ffACL entry in the map is not updated.
     */
    public void setACL(FFACL ffacl) {
        acl = ffacl;
    }

    public FFACL getACL() {
        return acl;
    }

    /**
     * Looked up by the current resource location; FORCED metadata is created if none exists.
     */
    public ResourceCollection getResourceCollection() throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
        return ResourceCollection.getOrCreateResourceCollection(AbstractMetadata.MetadataType.FORCED, getResourceLocation());
    }

    public ObjectType getObjectType() throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        return ObjectType.getOrCreateObjectType(AbstractMetadata.MetadataType.FORCED, getClazz());
    }

    /**
     * Delegates deletion to the data service; nothing in this model changes.
     */
    public void delete(AppDataService ads) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden,
            FFHttpExceptionNotFound,
            ServiceException,
            FFHttpExceptionJavascriptError {
        ads.deleteInstance(this);
    }

    /**
     * A null value removes the key instead of storing null, so "set to null" and "absent" look the
     * same.
     */
    public synchronized void setIvar(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Null when no guid has been stored.
     */
    public String getGuid() {
        return (String) map.get(KEY_GUID);
    }

    /**
     * Only the URL entry is removed; deriveFfUrl or setGuid recreate it.
     */
    public void setFFUrlToNull() {
        map.remove(KEY_URL);
    }

    /**
     * The guid is validated before storage, and the URL is rebuilt from it and the current
     * resource location.
     */
    public void setGuid(String guid) throws IllegalArgumentException {
        FFModel.validateGuid(guid);
        setIvar(KEY_GUID, guid);
        deriveFfUrl();
    }

    /**
     * Unboxes the stored Integer, which the constructor defaults to 1.
     */
    public int getVersion() {
        return (Integer) map.get(KEY_VERSION);
    }

    public void setVersion(int version) {
        setIvar(KEY_VERSION, version);
    }

    public String getCreatedBy() {
        return (String) map.get(KEY_CREATED_BY);
    }

    public void setCreatedBy(String createdBy) {
        setIvar(KEY_CREATED_BY, createdBy);
    }

    /**
     * Reads the stored value through its string form, so a Long from setCreatedAt or a numeric
     * string both work; e.g. a stored 1500 becomes new Date(1500).
     */
    public Date getCreatedAt() {
        return new Date(Long.valueOf(map.get(KEY_CREATED_AT).toString()).longValue());
    }

    /**
     * Stored as epoch milliseconds rather than a Date, so it serializes as a number.
     */
    public void setCreatedAt(Date createdAt) {
        setIvar(KEY_CREATED_AT, createdAt.getTime());
    }

    public String getUpdatedBy() {
        return (String) map.get(KEY_UPDATED_BY);
    }

    public void setUpdatedBy(String updatedBy) {
        setIvar(KEY_UPDATED_BY, updatedBy);
    }

    /**
     * Same parsing as getCreatedAt.
     */
    public Date getUpdatedAt() {
        return new Date(Long.valueOf(map.get(KEY_UPDATED_AT).toString()).longValue());
    }

    public void setUpdatedAt(Date updatedAt) {
        setIvar(KEY_UPDATED_AT, updatedAt.getTime());
    }

    public String getResourceLocation() {
        return (String) map.get(KEY_RESOURCE_LOCATION);
    }

    public void setResourceLocation(String resourceLocation) {
        setIvar(KEY_RESOURCE_LOCATION, resourceLocation);
    }

    public String getClazz() {
        return (String) map.get(KEY_CLAZZ);
    }

    public void setClazz(String clazz) {
        setIvar(KEY_CLAZZ, clazz);
    }

    public Integer getClazzVersion() {
        return (Integer) map.get(KEY_CLAZZ_VERSION);
    }

    public void setClazzVersion(Integer clazzVersion) {
        setIvar(KEY_CLAZZ_VERSION, clazzVersion);
    }

    public String getUrl() {
        return (String) map.get(KEY_URL);
    }

    /**
     * Protected so outside code sets the URL through deriveFfUrl, which validates the guid first.
     */
    protected void setUrl(String url) {
        setIvar(KEY_URL, url);
    }

    /**
     * Iterator over the live key set, not a copy.
     */
    public Iterator<String> getIvarNames() {
        return map.keySet().iterator();
    }

    /**
     * Unlike setIvar, it refuses null values and existing keys with IllegalArgumentException, and
     * it returns this for chaining.
     */
    public synchronized FFModel addIvar(String key, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("FFModel.addIvar(key==" + key + ") : Value may not be null");
        }
        if (map.containsKey(key)) {
            throw new IllegalArgumentException("FFModel.addIvar(key==" + key + ") : Key already exists");
        }
        map.put(key, value);
        return this;
    }

    /**
     * Goes through getRefsAsMaps, so an object with no ffRefs gains an empty list just by being
     * asked.
     */
    public boolean hasRef(String referredName) {
        List<Map<String, String>> refs = getRefsAsMaps();
        if (refs == null) {
            return false;
        }
        for (Map<String, String> ref : refs) {
            if (ref.get(KEY_REF_NAME).equals(referredName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first ref with that name and returns at once, so the loop never continues
     * after the removal; it also creates an empty ffRefs list when none exists.
     */
    public FFModel deleteObjectReference(String referredName) {
        List<Map<String, String>> refs = getRefsAsMaps();
        if (refs == null) { // nothing to do
            return this;
        }
        for (Map<String, String> ref : refs) {
            if (ref.get(KEY_REF_NAME).equals(referredName)) {
                refs.remove(ref);
                return this;
            }
        }
        return this;
    }

    /**
     * Stores the target's ffUrl as an FFO ref; a name already in use throws.
     */
    public FFModel addObjectReference(String referredName, FFModel obj) throws FFHttpExceptionInternalServerError {
        addReference(referredName, FFModelRefType.FFO, obj.getUrl(), null);
        return this;
    }

    /**
     * The blob's own referred name becomes the ref name, its guid goes in the url field, and its
     * MIME type is kept.
     */
    public FFModel addObjectReference(FFBlob obj) throws FFHttpExceptionInternalServerError {
        addReference(obj.getReferredName(), FFModelRefType.FFB, obj.getGuid(), obj.getMimeType());
        return this;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> getRefsAsMaps() {
        synchronized (map) {
            if (!map.containsKey(KEY_REFS)) {
                map.put(KEY_REFS, new ArrayList<Map<String, String>>());
            }
        }
        return (List<Map<String, String>>) map.get(KEY_REFS);
    }

    /**
     * True even when the list is empty.
     */
    public boolean hasRefs() {
        return map.containsKey(KEY_REFS);
    }

    /**
     * Checks hasRefs first so reading refs never adds an ffRefs entry. Each map becomes a detached
     * FFModelRef, so edits to the result do not reach the model.
     */
    public ArrayList<FFModelRef> getRefs() {
        ArrayList<FFModelRef> refs = new ArrayList<FFModelRef>();
        if (!hasRefs()) {
            return refs;
        }
        for (Map<String, String> ref : getRefsAsMaps()) {
            refs.add(new FFModelRef(ref));
        }
        return refs;
    }

    /**
     * Delegates creation to the data service and returns this for chaining.
     */
    public FFModel create(AppDataService ads) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden,
            ServiceException,
            FFHttpExceptionNotFound,
            FFHttpExceptionJavascriptError {
        ads.createInstance(this);
        return this;
    }

    /**
     * Loads the stored copy by this object's ffUrl and passes both to updateInstance, so the URL
     * must be set and must point at the existing object.
     */
    public FFModel update(AppDataService ads) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden,
            ServiceException,
            FFHttpExceptionNotFound,
            FFHttpExceptionJavascriptError {
        FFModel oldObj = ads.getInstanceFromFFUrl(getUrl());
        ads.updateInstance(this, oldObj);
        return this;
    }

    /**
     * The first ref with the name wins. Blob refs throw, and a target that fails to load is logged
     * and returned as null, so null means either no such ref or a failed lookup.
     */
    public FFModel getReferredObject(String referredName, AppDataService ads) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden,
            FFHttpExceptionNotFound,
            ServiceException,
            FFHttpExceptionJavascriptError {
        ArrayList<FFModelRef> refs = getRefs();
        for (FFModelRef ref : refs) {
            if (ref.refName.equals(referredName)) {
                if (ref.refType == FFModelRefType.FFB) {
                    throw new FFHttpExceptionInternalServerError("getReferredObject called for a BLOB - use getReferredBlob instead");
                } else {
                    FFModel ffModel = ads.getInstanceFromFFUrl(ref.refUrl);
                    if (ffModel == null) {
                        NoServerLoggerWrapper.error(CLASS_NAME, "Failed to retrieve referred object " + ref + " (referred to by: " + getUrl() + ") : from data service");
                    }
                    return ffModel;
                }
            }
        }
        return null;
    }

    /**
     * Splits at the first dot only: "address.city" looks up "address", then "city" inside it, and
     * null at any level returns null. A List applies the rest of the path to each element, e.g.
     * {"tags":[{"n":"x"},{"n":"y"}]} with "tags.n" yields ["x","y"]. A scalar with path remaining
     * throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public static Object getValueFromMap(Map map, String keyNamePossiblyDotNotated) {
        String firstPart = keyNamePossiblyDotNotated;
        String remainderPossiblyDotNotated = null;
        if (keyNamePossiblyDotNotated.contains(".")) {
            firstPart = keyNamePossiblyDotNotated.substring(0, keyNamePossiblyDotNotated.indexOf('.'));
            remainderPossiblyDotNotated = keyNamePossiblyDotNotated.substring(keyNamePossiblyDotNotated.indexOf('.') + 1);
        }
        Object val = map.get(firstPart);
        if (val == null) {
            return null;
        }
        // Final key level to look up
        if (remainderPossiblyDotNotated == null) {
            return val;
        }
        // Next level down
        if (val instanceof Map) {
            return getValueFromMap((Map) val, remainderPossiblyDotNotated);
        }
        if (val instanceof List) {
            return getValuesFromList((List) val, remainderPossiblyDotNotated);
        }
        throw new IllegalArgumentException("Value " + val + " for key " + firstPart + " is not a Map or List. Cannot use remainderPossiblyDotNotated " + remainderPossiblyDotNotated);

    }

    @SuppressWarnings("unchecked")
    private static Object getValuesFromList(List val, String keyNamePossiblyDotNotated) {
        List retVal = new ArrayList();
        for (Object listItem : val) {
            if (listItem instanceof Map) {
                retVal.add(getValueFromMap((Map) listItem, keyNamePossiblyDotNotated));
            } else if (listItem instanceof List) {
                retVal.add(getValuesFromList((List) listItem, keyNamePossiblyDotNotated));
            } else {
                retVal.add(listItem);
            }
        }
        return retVal;
    }

    /**
     * The part before the first dot is tried as a reference name through the main data service. If
     * it names a referred object, the rest of the path is resolved there; otherwise the whole
     * dotted path is looked up in this map. A blob ref under that name makes getReferredObject
     * throw.
     */
    @SuppressWarnings("unchecked")
    public Object getIvarFollowingReferences(String keyNamePossiblyDotNotated) throws ServiceException,
            FFHttpExceptionForbidden,
            FFHttpExceptionNotFound,
            FFHttpExceptionBadRequest,
            FFHttpExceptionInternalServerError,
            FFHttpExceptionJavascriptError {
        String firstPart = keyNamePossiblyDotNotated;
        String remainderPossiblyDotNotated = null;
        if (keyNamePossiblyDotNotated.contains(".")) {
            firstPart = keyNamePossiblyDotNotated.substring(0, keyNamePossiblyDotNotated.indexOf('.'));
            remainderPossiblyDotNotated = keyNamePossiblyDotNotated.substring(keyNamePossiblyDotNotated.indexOf('.') + 1);
            FFModel obj = getReferredObject(firstPart, MainAppDataService.getInstance());
            if (obj != null) {
                return obj.getIvarFollowingReferences(remainderPossiblyDotNotated);
            }
        }
        return getValueFromMap(map, keyNamePossiblyDotNotated);
    }

    /**
     * Local lookup only; references are never followed.
     */
    public Object getIvar(String keyNamePossiblyDotNotated) {
        return getValueFromMap(map, keyNamePossiblyDotNotated);
    }

    /**
     * Each dot-separated segment names a ref; e.g. "owner.company" fetches the object referred to
     * as owner and returns its company ref URL. Returns null if any ref is missing or a referred
     * object cannot be loaded. A blob ref as the last segment yields its blob guid.
     */
    public String getUltimateReferredObjectUrl(String referredNamePossiblyDotNotated) throws ServiceException,
            FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden,
            FFHttpExceptionNotFound,
            FFHttpExceptionJavascriptError {
        String thisRefName = referredNamePossiblyDotNotated;
        String subRefName = null;
        if (referredNamePossiblyDotNotated.contains(".")) {
            thisRefName = referredNamePossiblyDotNotated.substring(0, referredNamePossiblyDotNotated.indexOf('.'));
            subRefName = referredNamePossiblyDotNotated.substring(referredNamePossiblyDotNotated.indexOf('.') + 1);
        }
        ArrayList<FFModelRef> refs = getRefs();
        for (FFModelRef ref : refs) {
            if (ref.refName.equals(thisRefName)) {
                if (subRefName == null) {
                    return ref.refUrl;
                } else { // have to fetch the referred object
                    FFModel referredObj = MainAppDataService.getInstance().getInstanceFromFFUrl(ref.refUrl);
                    return (referredObj == null ? null : referredObj.getUltimateReferredObjectUrl(subRefName));
                }
            }
        }
        return null;
    }

    /**
     * For blob refs the url field holds the blob guid. An object ref throws, and an unknown name
     * returns null.
     */
    public String getBlobGuid(String refName) throws FFHttpExceptionInternalServerError {
        FFModelRef ref = getRef(refName);
        if (ref != null) {
            if (ref.refType != FFModelRefType.FFB) {
                throw new FFHttpExceptionInternalServerError("getBlobGuid called for a non-BLOB - use getReferredUrl instead");
            } else {
                return ref.getRefUrl();
            }
        }
        return null;
    }

    /**
     * Linear search over a freshly built list of FFModelRef; the first match wins.
     */
    private FFModelRef getRef(String refName) {
        ArrayList<FFModelRef> refs = getRefs();
        for (FFModelRef ref : refs) {
            if (ref.refName.equals(refName)) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Returns the url field whatever the ref type: an ffUrl for objects or a guid for blobs.
     */
    @Override
    public String getRefUrl(String refName) throws FFSSException {
        FFModelRef ref = getRef(refName);
        if (ref != null) {
            return ref.getRefUrl();
        } else {
            return null;
        }
    }

    /**
     * Object refs only; a blob ref throws FFSSException and an unknown name returns null.
     */
    public String getReferredObjectUrl(String refName) throws FFSSException {
        FFModelRef ref = getRef(refName);
        if (ref != null) {
            if (ref.refType != FFModelRefType.FFO) {
                throw new FFSSException("getReferredUrl called for a non-object - use getBlobGuid instead");
            } else {
                return ref.getRefUrl();
            }
        }
        return null;
    }

    /**
     * Builds an FFBlob from the ref's name, MIME type and guid, plus the content fetched from the
     * data service for this object.
     */
    public FFBlob getReferredBlob(String refName, AppDataService ads) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionForbidden,
            FFHttpExceptionNotFound,
            FFHttpExceptionBadRequest,
            ServiceException,
            FFHttpExceptionJavascriptError {
        FFModelRef ref = getRef(refName);
        if (ref == null) {
            return null;
        }
        if (ref.refType != FFModelRefType.FFB) {
            throw new FFHttpExceptionInternalServerError("getReferredBlob called for a non-BLOB - use getReferredObject instead");
        } else {
            return new FFBlob(ref.refName, ref.refMimeType, ref.getRefUrl(), ads.getBlob(this, ref.getRefUrl()));
        }
    }

    /**
     * Creates ffRefs under the map's monitor, then holds the list's monitor so the duplicate check
     * and the add happen together. Names must be unique within the object, and a repeat throws an
     * internal server error. The mime key is left out rather than stored as null.
     */
    @SuppressWarnings("unchecked")
    private void addReference(String refName, FFModelRefType refType, String refUrl, String mimeType) throws FFHttpExceptionInternalServerError {

        synchronized (map) {
            if (!map.containsKey(KEY_REFS)) {
                map.put(KEY_REFS, new ArrayList<Map<String, String>>());
            }
        }
        ArrayList<Map<String, String>> refs = (ArrayList<Map<String, String>>) map.get(KEY_REFS);
        // Must synchronize here too
        synchronized (refs) {
            for (Map<String, String> ref : refs) {
                if (NoServerLoggerWrapper.isTrace()) {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "addReference: checking existing " + ref.get(KEY_REF_NAME) + " (" + ref.get(KEY_REF_NAME).getClass() + ") vs " + refName
                            + " (" + refName.getClass() + ")");
                }
                if (ref.get(KEY_REF_NAME).equals(refName)) {
                    throw new FFHttpExceptionInternalServerError(refName + " already exists as a reference in this object");
                }
            }

            Map<String, String> ref = new HashMap<String, String>();
            ref.put(KEY_REF_NAME, refName);
            ref.put(KEY_REF_TYPE, refType.toString());
            ref.put(KEY_REF_URL, refUrl);
            if (mimeType != null) {
                ref.put(KEY_REF_MIME_TYPE, mimeType);
            }
            if (NoServerLoggerWrapper.isTrace()) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "addReference: Adding " + ref);
            }
            refs.add(ref);
        }
    }

    @Override
    public String toString() {
        // Includes the full serialized map, ffACL entry included.
        return "FFModel: Map is\n" + toJSON();
    }

    /**
     * Equal when the classes match and the ivar maps are equal; hashCode follows the map, so it
     * changes whenever an ivar changes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FFModel ffModel = (FFModel) o;

        if (map != null ? !map.equals(ffModel.map) : ffModel.map != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return map != null ? map.hashCode() : 0;
    }

    /**
     * Read-only view of one ffRefs entry, with the name, type, url and optional MIME type.
     */
    public static class FFModelRef {
        private String refName;
        private FFModelRefType refType;
        private String refUrl;
        private String refMimeType;

        public FFModelRef(String refName, FFModelRefType refType, String refUrl, String refMimeType) {
            this.refName = refName;
            this.refType = refType;
            this.refUrl = refUrl;
            this.refMimeType = refMimeType;
        }

        /**
         * valueOf throws NullPointerException for a missing type and IllegalArgumentException for
         * a type other than FFO or FFB.
         */
        public FFModelRef(Map<String, String> ref) {
            this(ref.get(KEY_REF_NAME), FFModelRefType.valueOf(ref.get(KEY_REF_TYPE)), ref.get(KEY_REF_URL), ref.get(KEY_REF_MIME_TYPE));
        }

        // A detached map of the ref (i.e. one we can add to the top level ffRefs array)
        public Map<String, String> asMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put(KEY_REF_NAME, refName);
            map.put(KEY_REF_TYPE, refType.toString());
            map.put(KEY_REF_URL, refUrl);
            map.put(KEY_REF_MIME_TYPE, refMimeType); // null for a ref without a mime type
            return map;
        }

        public String getRefName() {
            return refName;
        }

        public FFModelRefType getRefType() {
            return refType;
        }

        public String getRefUrl() {
            return refUrl;
        }

        public String getRefMimeType() {
            return refMimeType;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("FFModelRef{");
            sb.append("refName='").append(refName).append('\'');
            sb.append(", refType='").append(refType).append('\'');
            sb.append(", refUrl='").append(refUrl).append('\'');
            sb.append(", refMimeType='").append(refMimeType).append('\'');
            sb.append('}');
            return sb.toString();
        }

        /**
         * Compares all four fields, treating two nulls as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FFModelRef that = (FFModelRef) o;

            if (refMimeType != null ? !refMimeType.equals(that.refMimeType) : that.refMimeType != null) {
                return false;
            }
            if (refName != null ? !refName.equals(that.refName) : that.refName != null) {
                return false;
            }
            if (refType != null ? !refType.equals(that.refType) : that.refType != null) {
                return false;
            }
            if (refUrl != null ? !refUrl.equals(that.refUrl) : that.refUrl != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same four fields with multiplier 31, so it stays consistent with
            // equals.
            int result = refName != null ? refName.hashCode() : 0;
            result = 31 * result + (refType != null ? refType.hashCode() : 0);
            result = 31 * result + (refUrl != null ? refUrl.hashCode() : 0);
            result = 31 * result + (refMimeType != null ? refMimeType.hashCode() : 0);
            return result;
        }
    }

}
