/*
 * Holds one process-wide application configuration: settings parsed from SET commands, registries
 * of collections, object types, extensions, handlers and scheduled tasks, and a cache of the app
 * database's collections. initialize() resets everything to defaults, builds the built-in user,
 * group and notification-id types and collections, runs application.ffdl, then replays FFDL saved
 * in /__app_config in key order; the loading flag stops that replay from being saved again.
 * executeFFDL splits text into commands, sends SET lines to setSetting, which re-derives every
 * typed field and rolls back on a parse failure, and sends the rest to AppConfigCommand, saving
 * successes when asked. generateFFDL and getFfdlAsMap turn the state back into FFDL text or a map,
 * optionally hiding private items and secret settings.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.interfaces.IBatchService;
import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AbstractMetadata.MetadataType;
import com.zenlafen.noserver.metadata.MemberMetaData.MemberType;
import com.zenlafen.noserver.service.CachingCollection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The application's configuration: the settings, the metadata registries (collections, object types, extensions,
 * handlers, scheduled tasks) and the app database's collections. It is loaded from application.ffdl (in the
 * application's folder) plus the FFDL learned or executed dynamically since, which is kept in /__app_config.
 * <p>
 * Settings are given in FFDL as {@code SET <Name> <value>} (the value is the rest of the line; names are not
 * case-sensitive). The multi-valued ones (marked *) take one value per SET line. Any other name may be set too and is
 * read with {@link #getAppConfigParamSingleVal(String)}.
 * <ul>
 * <li>AllowNewCollections, AllowNewObjectTypes, AllowNewMembers (true): learn collections, object types, members</li>
 * <li>AllowAnonymousGets (true), AllowInactiveGets (true), AllowDeleteByQuery (false)</li>
 * <li>AllowAutoRegistration (false), ActivateUsersOnReg (true), ValidatingPasswords (true)</li>
 * <li>AllowSystemUserToLogin (false), AllowInsecureAuth (false)</li>
 * <li>ReadOnly (false), UseStrictValidation (false), ETaggingEnabled (false), MaintainCreatedUpdatedBackReferences (false)</li>
 * <li>ExecuteGetHandlersServerSide (false), ProtectMetaData (true), LoggingToDatabase (false), LogLevel (INFO)</li>
 * <li>PushIsInactive (false), ApplePushUsingProduction (false), ApplePushKeystorePassword, AndroidPushAuthToken</li>
 * <li>BlockDuplicateRequests (false), DupReqWindowSeconds (300), DupReqWindowRequests (100), OpaqueSecret</li>
 * <li>SessionTimeoutInMillis (86400000), MaxResultsCount (1000), MaxEventRecursionDepth (5)</li>
 * <li>ReferentialIntegrityActionOnDelete (NONE | PREVENT | SET_NULL)</li>
 * <li>SystemUserEmail, SystemUserPassword, EnableRelationalKey, DbUserName, DbPassword</li>
 * <li>* CORS (allowed Origin values), * APIKeys (valid X-Ff-Api-Key values), * RewriteGetRequests ({@code <regex> <replacement>})</li>
 * <li>* AllowedGetPatterns, * DisallowedGetPatterns, * BypassCachePatterns (regular expressions for request URIs)</li>
 * </ul>
 */
public class AppConfig {

    /**
     * Used as the source name on every log line this class writes.
     */
    private static final String CLASS_NAME = AppConfig.class.getName();

    /**
     * Values accepted by the ReferentialIntegrityActionOnDelete setting; applySettings trims and
     * upper-cases the text before valueOf, so "set_null" works but any other word throws
     * IllegalArgumentException.
     */
    public enum ReferentialIntegrityActionOnDelete {
        NONE, PREVENT, SET_NULL
    }

    /**
     * The wildcard type "*" that initialize() creates and the three types it defines; matched
     * case-sensitively, since this is a plain HashSet.
     */
    public static final Set<String> PROTECTED_OBJECT_TYPES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("*", "FFUser", "FFUserGroup", "FFNotificationID")));

    /**
     * isNotDroppableCollection lower-cases the name before checking, so "/FFUser" and "/ffuser"
     * both match these entries.
     */
    private static final Set<String> NOT_DROPPABLE_COLLECTIONS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("/ffuser", "/ffusergroup", "/ffnotificationid")));

    private static final String APPLICATION_FFDL = "application.ffdl";
    /**
     * Starts with "/__", so it is a reserved name; saveFFDL writes to it and replaySavedFFDL reads
     * it, both through getOrCreateDatabaseCollection.
     */
    private static final String APP_CONFIG_COLLECTION = "/__app_config";
    /**
     * replaySavedFFDL only picks keys with this prefix, so other records in the collection are
     * ignored.
     */
    private static final String SAVED_FFDL_KEY_PREFIX = "FFDL_";
    /**
     * Entry count given to each CachingCollection wrapper made in getOrCreateDatabaseCollection.
     */
    private static final int CACHE_SIZE = 1000;

    // a command starts at column 0 with one of these keywords; other lines continue the command before them
    private static final Pattern COMMAND_START = Pattern.compile("(?i)(CREATE|DROP|PERMIT|SCHEDULE|SET)[ \\t].*");
    /**
     * Must match the whole command text; executeFFDL handles matching commands itself instead of
     * passing them to AppConfigCommand.
     */
    private static final Pattern SET_COMMAND = Pattern.compile("(?i)SET[ \\t].*");
    // after this, the lines of a command are javascript, kept verbatim
    private static final Pattern JAVASCRIPT_START = Pattern.compile("(?i).*[ \\t]AS[ \\t]+javascript[ \\t]*:.*");

    /**
     * Case-insensitive, so "cors" and "CORS" name the same setting. For these names setSetting
     * appends each new value instead of replacing the list.
     */
    private static final Set<String> MULTI_VALUED_SETTINGS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    static {
        MULTI_VALUED_SETTINGS.addAll(Arrays.asList("CORS", "APIKeys", "RewriteGetRequests",
                "AllowedGetPatterns", "DisallowedGetPatterns", "BypassCachePatterns"));
    }

    // passwords and keys: never shown to clients
    private static final Set<String> SECRET_SETTINGS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    static {
        // Left out by generateFFDL when includePrivate is false and by getFfdlAsMap when
        // excludePrivate is true; lookups ignore case.
        SECRET_SETTINGS.addAll(Arrays.asList("SystemUserPassword", "DbPassword", "OpaqueSecret",
                "ApplePushKeystorePassword", "AndroidPushAuthToken"));
    }

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE once, on the first getInstance()
     * call, with no explicit locking.
     */
    private static class Holder {
        private static final AppConfig INSTANCE = new AppConfig();
    }

    public static AppConfig getInstance() {
        return Holder.INSTANCE;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Registries
    ////////////////////////////////////////////////////////////////////////////////
    private final Map<String, ResourceCollection> collections = Collections.synchronizedMap(new LinkedHashMap<String, ResourceCollection>());
    /**
     * The registries are synchronized maps, so single get and put calls are atomic; any iteration
     * goes through valuesOf, which copies under the map's lock. Keys are names exactly as given,
     * so lookups are case-sensitive.
     */
    private final Map<String, ObjectType> objectTypes = Collections.synchronizedMap(new LinkedHashMap<String, ObjectType>());
    private final Map<String, ExtensionResource> extensions = Collections.synchronizedMap(new LinkedHashMap<String, ExtensionResource>());
    private final Map<String, ScheduledTask> scheduledTasks = Collections.synchronizedMap(new LinkedHashMap<String, ScheduledTask>());
    /**
     * Plain LinkedHashMaps handed out by the getters below; generateFFDL copies their entries
     * before iterating and writes them in insertion order.
     */
    private final LinkedHashMap<String, Script> loginHandlers = new LinkedHashMap<String, Script>();
    private final LinkedHashMap<String, Script> logoutHandlers = new LinkedHashMap<String, Script>();
    private final LinkedHashMap<String, Script> preIntercepts = new LinkedHashMap<String, Script>();
    private final LinkedHashMap<String, Script> postIntercepts = new LinkedHashMap<String, Script>();

    // The app database's collections, keyed by lower-case name without the '/'
    private static final Map<String, ICollection> databaseCollections = new HashMap<String, ICollection>();

    /**
     * Per-thread flag, false unless set, that makes getOrCreateDatabaseCollection return the
     * uncached delegate; terminate() clears it only for the calling thread.
     */
    private static final ThreadLocal<Boolean> bypassCache = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    // true while initialize() runs: what it loads is not saved again
    private boolean loading = false;
    /**
     * Incremented for each saved key; its low six digits keep keys saved within the same
     * millisecond distinct.
     */
    private long savedFFDLCounter = 0;

    ////////////////////////////////////////////////////////////////////////////////
    // Settings
    ////////////////////////////////////////////////////////////////////////////////
    private final Map<String, List<String>> settings = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Typed copies of the settings, rewritten by applySettings after every change, so the getters
     * below need no parsing or locking.
     */
    private boolean readOnly;
    private boolean loggingToDatabase;
    private boolean maintainCreatedUpdatedBackReferences;
    private boolean eTaggingEnabled;
    private boolean allowNewMembers;
    private boolean allowNewCollections;
    private boolean allowNewObjectTypes;
    private boolean allowAutoRegistration;
    private boolean executeGetHandlersServerSide;
    private boolean applePushUsingProduction;
    private boolean activateUsersOnReg;
    private boolean validatingPasswords;
    private boolean useStrictValidation;
    private boolean pushIsInactive;
    private boolean protectMetaData;
    private boolean blockDuplicateRequests;
    private boolean allowSystemUserToLogin;
    private boolean allowInsecureAuth;
    private boolean allowInactiveGets;
    private boolean allowDeleteByQuery;
    private boolean allowAnonymousGets;
    private long sessionTimeoutInMillis;
    private int maxResultsCount;
    private int dupReqWindowSeconds;
    private int dupReqWindowRequests;
    private ReferentialIntegrityActionOnDelete referentialIntegrityActionOnDelete;
    private NoServerLoggerWrapper.LogLevel logLevel;
    /**
     * The pattern lists, CORS set and API-key map are replaced with new objects on each
     * applySettings rather than changed in place, so a caller holding an older reference keeps a
     * consistent view.
     */
    private List<Pattern> allowedGetPatterns;
    private List<Pattern> disallowedGetPatterns;
    private List<Pattern> bypassCachePatterns;
    private Set<String> cors;
    private Map<String, String> apiKeys;

    /**
     * Only defaults are loaded here; no FFDL is read until initialize() runs.
     */
    private AppConfig() {
        loadDefaultSettings();
    }

    /**
     * Replaces every setting, including values set earlier by FFDL, with a one-value list of its
     * default, then derives the typed fields. Each list is a mutable ArrayList so later SETs can
     * copy and extend it.
     */
    private synchronized void loadDefaultSettings() {
        settings.clear();
        String[][] defaults = {
            {"AllowNewCollections", "true"}, {"AllowNewObjectTypes", "true"}, {"AllowNewMembers", "true"},
            {"AllowAnonymousGets", "true"}, {"AllowInactiveGets", "true"}, {"AllowDeleteByQuery", "false"},
            {"AllowAutoRegistration", "false"}, {"ActivateUsersOnReg", "true"}, {"ValidatingPasswords", "true"},
            {"AllowSystemUserToLogin", "false"}, {"AllowInsecureAuth", "false"},
            {"ReadOnly", "false"}, {"UseStrictValidation", "false"}, {"ETaggingEnabled", "false"},
            {"MaintainCreatedUpdatedBackReferences", "false"}, {"ExecuteGetHandlersServerSide", "false"},
            {"ProtectMetaData", "true"}, {"LoggingToDatabase", "false"}, {"LogLevel", "INFO"},
            {"PushIsInactive", "false"}, {"ApplePushUsingProduction", "false"},
            {"BlockDuplicateRequests", "false"}, {"DupReqWindowSeconds", "300"}, {"DupReqWindowRequests", "100"},
            {"SessionTimeoutInMillis", "86400000"}, {"MaxResultsCount", "1000"}, {"MaxEventRecursionDepth", "5"},
            {"ReferentialIntegrityActionOnDelete", "NONE"}
        };
        for (String[] setting : defaults) {
            settings.put(setting[0], new ArrayList<String>(Collections.singletonList(setting[1])));
        }
        applySettings();
    }

    // Sets the typed settings from the settings map; throws if a value does not parse
    private synchronized void applySettings() {
        // Boolean.parseBoolean returns true only for "true" in any case, so a value such as "yes"
        // reads as false and does not throw.
        readOnly = bool("ReadOnly");
        loggingToDatabase = bool("LoggingToDatabase");
        maintainCreatedUpdatedBackReferences = bool("MaintainCreatedUpdatedBackReferences");
        eTaggingEnabled = bool("ETaggingEnabled");
        allowNewMembers = bool("AllowNewMembers");
        allowNewCollections = bool("AllowNewCollections");
        allowNewObjectTypes = bool("AllowNewObjectTypes");
        allowAutoRegistration = bool("AllowAutoRegistration");
        executeGetHandlersServerSide = bool("ExecuteGetHandlersServerSide");
        applePushUsingProduction = bool("ApplePushUsingProduction");
        activateUsersOnReg = bool("ActivateUsersOnReg");
        validatingPasswords = bool("ValidatingPasswords");
        useStrictValidation = bool("UseStrictValidation");
        pushIsInactive = bool("PushIsInactive");
        protectMetaData = bool("ProtectMetaData");
        blockDuplicateRequests = bool("BlockDuplicateRequests");
        allowSystemUserToLogin = bool("AllowSystemUserToLogin");
        allowInsecureAuth = bool("AllowInsecureAuth");
        allowInactiveGets = bool("AllowInactiveGets");
        allowDeleteByQuery = bool("AllowDeleteByQuery");
        allowAnonymousGets = bool("AllowAnonymousGets");
        // Numeric values are trimmed and parsed; a non-number throws NumberFormatException, which
        // setSetting catches to restore the previous value.
        sessionTimeoutInMillis = Long.parseLong(getAppConfigParamSingleVal("SessionTimeoutInMillis").trim());
        maxResultsCount = Integer.parseInt(getAppConfigParamSingleVal("MaxResultsCount").trim());
        dupReqWindowSeconds = Integer.parseInt(getAppConfigParamSingleVal("DupReqWindowSeconds").trim());
        dupReqWindowRequests = Integer.parseInt(getAppConfigParamSingleVal("DupReqWindowRequests").trim());
        // The value is parsed here only so that a non-number is rejected when it is SET; the
        // result is not kept.
        Integer.parseInt(getAppConfigParamSingleVal("MaxEventRecursionDepth")); // read as a number on every event
        // Upper-cased so case does not matter; an unknown name makes valueOf throw
        // IllegalArgumentException, which again triggers the rollback in setSetting.
        referentialIntegrityActionOnDelete = ReferentialIntegrityActionOnDelete.valueOf(getAppConfigParamSingleVal("ReferentialIntegrityActionOnDelete").trim().toUpperCase());
        logLevel = NoServerLoggerWrapper.LogLevel.valueOf(getAppConfigParamSingleVal("LogLevel").trim().toUpperCase());
        // Each regex is compiled now, so an invalid one throws PatternSyntaxException at SET time
        // instead of on a request.
        allowedGetPatterns = patterns("AllowedGetPatterns");
        disallowedGetPatterns = patterns("DisallowedGetPatterns");
        bypassCachePatterns = patterns("BypassCachePatterns");
        // Origins are trimmed and duplicates dropped; the order they were set in is kept.
        Set<String> newCors = new LinkedHashSet<String>();
        for (String origin : getAppConfigParamMultiVal("CORS")) {
            newCors.add(origin.trim());
        }
        cors = newCors;
        // Each trimmed key maps to itself, so a repeated key leaves one entry.
        Map<String, String> newApiKeys = new LinkedHashMap<String, String>();
        for (String apiKey : getAppConfigParamMultiVal("APIKeys")) {
            newApiKeys.put(apiKey.trim(), apiKey.trim());
        }
        apiKeys = newApiKeys;
    }

    /**
     * Every name read this way has a default, and setSetting only removes a name it had just
     * added, so getAppConfigParamSingleVal does not return null here and trim() is safe to call.
     */
    private boolean bool(String name) {
        return Boolean.parseBoolean(getAppConfigParamSingleVal(name).trim());
    }

    /**
     * A setting that was never SET yields an empty list, so no patterns.
     */
    private List<Pattern> patterns(String name) {
        List<Pattern> retVal = new ArrayList<Pattern>();
        for (String regex : getAppConfigParamMultiVal(name)) {
            retVal.add(Pattern.compile(regex.trim()));
        }
        return retVal;
    }

    /**
     * Single-valued settings get a fresh one-element list; multi-valued ones get a copy of the old
     * list plus the value, e.g. "SET CORS a" then "SET CORS b" give [a, b]. A new list is built
     * rather than the old one changed, so the old one can be put back: if applySettings throws,
     * the previous list, or the absence of the name, is restored and the exception rethrown.
     */
    private synchronized void setSetting(String name, String value) {
        List<String> oldValues = settings.get(name);
        List<String> newValues = new ArrayList<String>();
        if (oldValues != null && MULTI_VALUED_SETTINGS.contains(name)) {
            newValues.addAll(oldValues);
        }
        newValues.add(value);
        settings.put(name, newValues);
        try {
            applySettings();
        } catch (RuntimeException e) {
            if (oldValues == null) {
                settings.remove(name);
            } else {
                settings.put(name, oldValues);
            }
            throw e;
        }
    }

    /** @return the (last) value of the setting, or null when it is not set */
    public synchronized String getAppConfigParamSingleVal(String name) {
        // Takes the last entry, so for a multi-valued setting this is the value set most recently.
        List<String> values = settings.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(values.size() - 1);
    }

    /** @return the values of the setting, one per SET line; empty when it is not set */
    public synchronized List<String> getAppConfigParamMultiVal(String name) {
        // Returns a copy, so callers cannot change the stored list.
        List<String> values = settings.get(name);
        return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }

    /**
     * These return the fields applySettings last wrote; they take no lock.
     */
    public boolean isReadOnly() { return readOnly; }
    public boolean isLoggingToDatabase() { return loggingToDatabase; }
    public boolean isMaintainCreatedUpdatedBackReferences() { return maintainCreatedUpdatedBackReferences; }
    public boolean isETaggingEnabled() { return eTaggingEnabled; }
    public boolean isAllowNewMembers() { return allowNewMembers; }
    public boolean isAllowNewCollections() { return allowNewCollections; }
    public boolean isAllowNewObjectTypes() { return allowNewObjectTypes; }
    public boolean isAllowAutoRegistration() { return allowAutoRegistration; }
    public boolean isExecuteGetHandlersServerSide() { return executeGetHandlersServerSide; }
    public boolean isApplePushUsingProduction() { return applePushUsingProduction; }
    public boolean isActivateUsersOnReg() { return activateUsersOnReg; }
    public boolean isValidatingPasswords() { return validatingPasswords; }
    public boolean isUseStrictValidation() { return useStrictValidation; }
    public boolean isPushIsInactive() { return pushIsInactive; }
    public boolean isProtectMetaData() { return protectMetaData; }
    public boolean isBlockDuplicateRequests() { return blockDuplicateRequests; }
    public boolean isAllowSystemUserToLogin() { return allowSystemUserToLogin; }
    public boolean isAllowInsecureAuth() { return allowInsecureAuth; }
    public boolean isAllowInactiveGets() { return allowInactiveGets; }
    public boolean isAllowDeleteByQuery() { return allowDeleteByQuery; }
    public boolean isAllowAnonymousGets() { return allowAnonymousGets; }
    public long getSessionTimeoutInMillis() { return sessionTimeoutInMillis; }
    public int getMaxResultsCount() { return maxResultsCount; }
    public int getDupReqWindowSeconds() { return dupReqWindowSeconds; }
    public int getDupReqWindowRequests() { return dupReqWindowRequests; }
    public ReferentialIntegrityActionOnDelete getReferentialIntegrityActionOnDelete() { return referentialIntegrityActionOnDelete; }
    /**
     * Returns the list applySettings last built, not a copy.
     */
    public Collection<Pattern> getAllowedGetPatterns() { return allowedGetPatterns; }
    public Collection<Pattern> getDisallowedGetPatterns() { return disallowedGetPatterns; }
    public Collection<Pattern> getBypassCachePatterns() { return bypassCachePatterns; }
    public Set<String> getCORS() { return cors; }
    public Map<String, String> getAPIKeys() { return apiKeys; }

    /**
     * applySettings only stores the level; this call is what passes it to the logging wrapper.
     */
    public void setLogLevelFromFfdl() {
        NoServerLoggerWrapper.setLogLevel(logLevel);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////////////////////////////////////
    public void initialize() throws Exception {
        // Tasks are descheduled before terminate() empties the task map, since after that no task
        // would be left to deschedule.
        descheduleAllTasks(AppLoader.getBatchService());
        terminate();

        // generateFFDL never writes a CREATE for "*", so this call is the only place the wildcard
        // type comes from.
        ObjectType.getOrCreateObjectType(MetadataType.DEFINED, "*");
        // Types before collections: createMandatoryCollection looks each type up by name with
        // objectTypeAt.
        createMandatoryObjectType_FFUser();
        createMandatoryObjectType_FFUserGroup();
        createMandatoryObjectType_FFNotificationID();
        createMandatoryCollection("/FFUser", "FFUser");
        createMandatoryCollection("/FFUserGroup", "FFUserGroup");
        createMandatoryCollection("/FFNotificationID", "FFNotificationID");

        // While true, saveFFDL returns at once, so commands from the file and from the replay are
        // not saved a second time; the finally block resets it even when loading throws.
        loading = true;
        try {
            File ffdlFile = new File(AppLoader.getApplication().getApplicationPath(), APPLICATION_FFDL);
            NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Loading " + ffdlFile.getPath());
            String ffdl = new String(Files.readAllBytes(ffdlFile.toPath()), StandardCharsets.UTF_8);
            // Every command is tried; the collected errors are then thrown together with the
            // command usage text, which stops initialize() before the replay.
            List<String> errors = executeFFDL(ffdl, APPLICATION_FFDL, false);
            if (!errors.isEmpty()) {
                StringBuilder sb = new StringBuilder(errors.size() + " error(s) in " + APPLICATION_FFDL + ":\n");
                for (String error : errors) {
                    sb.append(error).append('\n');
                }
                throw new Exception(sb.append(AppConfigCommand.usageString()).toString());
            }
            // Saved FFDL runs after application.ffdl, so learned or dynamically executed commands
            // apply on top of the file's definitions.
            replaySavedFFDL();
        } finally {
            loading = false;
        }
    }

    /**
     * Empties every registry and the database collection cache and restores default settings.
     * bypassCache.remove() affects only the calling thread's flag.
     */
    public synchronized void terminate() {
        collections.clear();
        objectTypes.clear();
        extensions.clear();
        scheduledTasks.clear();
        loginHandlers.clear();
        logoutHandlers.clear();
        preIntercepts.clear();
        postIntercepts.clear();
        synchronized (databaseCollections) {
            databaseCollections.clear();
        }
        bypassCache.remove();
        loadDefaultSettings();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Built-in object types and collections
    ////////////////////////////////////////////////////////////////////////////////
    public void createMandatoryObjectType_FFUser() throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // Each addMandatoryMember call puts into the type's field map, so a member of the same
        // name is replaced by the built-in definition.
        ObjectType ot = ObjectType.getOrCreateObjectType(MetadataType.DEFINED, "FFUser");
        addMandatoryMember(ot, "userName", MemberType.STRING, null);
        addMandatoryMember(ot, "firstName", MemberType.STRING, null);
        addMandatoryMember(ot, "lastName", MemberType.STRING, null);
        addMandatoryMember(ot, "email", MemberType.STRING, null);
        addMandatoryMember(ot, "active", MemberType.BOOLEAN, null);
        addMandatoryMember(ot, "authDomain", MemberType.STRING, null);
        addMandatoryMember(ot, "scriptAuthService", MemberType.STRING, null);
        // Grab bags name the collection their items are in; FFUser and FFUserGroup point at each
        // other's collections by name.
        addMandatoryMember(ot, "groups", MemberType.GRABBAG, "/FFUserGroup");
        addMandatoryMember(ot, "notif_ids", MemberType.GRABBAG, "/FFNotificationID");
    }

    public void createMandatoryObjectType_FFUserGroup() throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        ObjectType ot = ObjectType.getOrCreateObjectType(MetadataType.DEFINED, "FFUserGroup");
        addMandatoryMember(ot, "groupName", MemberType.STRING, null);
        addMandatoryMember(ot, "users", MemberType.GRABBAG, "/FFUser");
    }

    public void createMandatoryObjectType_FFNotificationID() throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        ObjectType ot = ObjectType.getOrCreateObjectType(MetadataType.DEFINED, "FFNotificationID");
        addMandatoryMember(ot, "idType", MemberType.STRING, null);
        addMandatoryMember(ot, "idValue", MemberType.STRING, null);
    }

    /**
     * Every built-in member is created as DEFINED metadata; a collection name is only passed for
     * grab bags.
     */
    private static void addMandatoryMember(ObjectType ot, String name, MemberType memberType, String collectionName) {
        ot.getFields().put(name, new MemberMetaData(MetadataType.DEFINED, name, false, memberType, false, null, collectionName, null));
    }

    /**
     * Needs the object type registered first, as initialize() does by creating the types before
     * calling this.
     */
    private void createMandatoryCollection(String collectionName, String objectTypeName)
            throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        List<ObjectType> types = new ArrayList<ObjectType>();
        types.add(objectTypeAt(objectTypeName));
        ResourceCollection.getOrCreateResourceCollection(MetadataType.DEFINED, collectionName, types);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Registries
    ////////////////////////////////////////////////////////////////////////////////
    public ResourceCollection collectionAt(String collectionName) { return collections.get(collectionName); }
    /**
     * Keyed by the collection's own name, so adding one with a name already present replaces it.
     */
    public void addCollectionResource(ResourceCollection rc) { collections.put(rc.getCollectionName(), rc); }
    public void removeCollectionResource(String collectionName) { collections.remove(collectionName); }

    public ObjectType objectTypeAt(String objectTypeName) { return objectTypes.get(objectTypeName); }
    public void addObjectType(ObjectType ot) { objectTypes.put(ot.getObjectTypeName(), ot); }
    public void removeObjectType(String objectTypeName) { objectTypes.remove(objectTypeName); }

    /**
     * Extensions are keyed by resource location, matched exactly.
     */
    public ExtensionResource extensionAt(String resourceLocation) { return extensions.get(resourceLocation); }
    public void addExtensionResource(ExtensionResource er) { extensions.put(er.getResourceLocation(), er); }

    /**
     * These return the live maps; entries callers add here are written out by generateFFDL.
     */
    public LinkedHashMap<String, Script> getLoginHandlers() { return loginHandlers; }
    public LinkedHashMap<String, Script> getLogoutHandlers() { return logoutHandlers; }
    public LinkedHashMap<String, Script> getPreIntercepts() { return preIntercepts; }
    public LinkedHashMap<String, Script> getPostIntercepts() { return postIntercepts; }

    public Map<String, ScheduledTask> getScheduledTasks() { return scheduledTasks; }

    /**
     * Does nothing when the task is unknown or there is no batch service. A task that already has
     * a scheduled id is descheduled first, so it is not scheduled twice.
     */
    public void reScheduleTask(String taskName) throws FFHttpExceptionBadRequest {
        ScheduledTask task = scheduledTasks.get(taskName);
        IBatchService batchService = AppLoader.getBatchService();
        if (task == null || batchService == null) {
            return;
        }
        if (task.getScheduledId() != null) {
            task.deschedule(batchService);
        }
        task.schedule(batchService);
    }

    public void deScheduleTask(String taskName) {
        ScheduledTask task = scheduledTasks.get(taskName);
        IBatchService batchService = AppLoader.getBatchService();
        if (task != null && batchService != null && task.getScheduledId() != null) {
            task.deschedule(batchService);
        }
    }

    /**
     * Called by initialize() before terminate() clears the task map; iterating the copy from
     * valuesOf lets deschedule run without holding the map's lock.
     */
    public void descheduleAllTasks(IBatchService batchService) {
        if (batchService == null) {
            return;
        }
        for (ScheduledTask task : valuesOf(scheduledTasks)) {
            if (task.getScheduledId() != null) {
                task.deschedule(batchService);
            }
        }
    }

    /**
     * Iterating a Collections.synchronizedMap requires holding its lock; copying under it lets
     * callers iterate the copy freely.
     */
    private static <T> List<T> valuesOf(Map<String, T> synchronizedMap) {
        synchronized (synchronizedMap) {
            return new ArrayList<T>(synchronizedMap.values());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // The app database's collections
    ////////////////////////////////////////////////////////////////////////////////
    public ICollection getOrCreateDatabaseCollection(String collectionName) throws ServiceException {
        // Drops the leading "/", so "/Orders" becomes "Orders". The cache key is lower-case, so
        // "/orders" and "/Orders" share one entry, while the database is asked for the name as
        // given.
        String name = collectionName.substring(1);
        ICollection collection;
        // Lookup, creation and caching happen under one lock, so two threads cannot both create
        // and cache the same collection.
        synchronized (databaseCollections) {
            collection = databaseCollections.get(name.toLowerCase());
            if (collection == null) {
                IDatabase db = AppLoader.getDatabase();
                collection = db.findCollection(name);
                if (collection == null) {
                    collection = db.createCollection(name);
                }
                // Unless caching is off, the database collection is wrapped in a cache of
                // CACHE_SIZE entries, and the wrapper is what gets stored.
                if (!AppLoader.isCachingDisabled()) {
                    collection = new CachingCollection(name, collection, CACHE_SIZE);
                }
                databaseCollections.put(name.toLowerCase(), collection);
            }
        }
        // A thread with the bypass flag set gets the wrapped collection instead of the cache; the
        // wrapper stays stored for other threads.
        if (collection instanceof CachingCollection && isBypassCacheForCurrentThread()) {
            return ((CachingCollection) collection).getDelegate();
        }
        return collection;
    }

    /**
     * Removes only the cached handle, not the database collection; the next
     * getOrCreateDatabaseCollection call looks the collection up again.
     */
    public static void forgetDatabaseCollection(String collectionName) {
        synchronized (databaseCollections) {
            databaseCollections.remove(collectionName.substring(1).toLowerCase());
        }
    }

    /**
     * E.g. "/__app_config" is reserved; the check is case-sensitive and only looks at the prefix.
     */
    public static boolean isReservedCollectionName(String collectionName) {
        return collectionName.startsWith("/__");
    }

    /**
     * Reserved names plus the three built-in collections, the latter matched case-insensitively.
     */
    public static boolean isNotDroppableCollection(String collectionName) {
        return isReservedCollectionName(collectionName) || NOT_DROPPABLE_COLLECTIONS.contains(collectionName.toLowerCase());
    }

    // Join table for a grab bag of a relational collection, e.g. ("/Owner", "items", "/Item") -> "owner_items_item"
    public static String getGrabBagJoinTableName(String ownerCollectionName, String grabBagName, String itemCollectionName) {
        return (ownerCollectionName.substring(1) + "_" + grabBagName + "_" + itemCollectionName.substring(1)).toLowerCase();
    }

    /**
     * Affects only getOrCreateDatabaseCollection calls on this thread; the value stays until set
     * again or until terminate() runs on this thread.
     */
    public static void setBypassCacheForCurrentThread(boolean b) {
        bypassCache.set(b);
    }

    public static boolean isBypassCacheForCurrentThread() {
        return bypassCache.get();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // FFDL execution
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Executes FFDL text command by command.
     *
     * @param persist true to save each command that succeeds, so that it is executed again after a restart
     * @return one error message per failed command (empty if all succeeded)
     */
    public List<String> executeFFDL(String ffdl, String reason, boolean persist) {
        // Each command runs on its own: a failure is logged and recorded, and the following
        // commands still run.
        List<String> errors = new ArrayList<String>();
        List<Integer> lineNumbers = new ArrayList<Integer>();
        List<String> commands = splitFFDL(ffdl, lineNumbers);
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i);
            try {
                String result;
                // SET commands are handled here; everything else is parsed and applied by
                // AppConfigCommand.
                if (SET_COMMAND.matcher(command).matches()) {
                    result = executeSetCommand(command);
                } else {
                    result = AppConfigCommand.parseCommand(command).updateAppConfig(this);
                }
                NoServerLoggerWrapper.info(CLASS_NAME, reason + ": " + result);
                // Only commands that succeeded are saved, each as its own record under a new key.
                if (persist) {
                    // the data is gone already: a replay must drop the metadata only, never data stored since
                    saveFFDL(reason, command.replaceFirst("(?i)^(DROP\\s+COLLECTION)\\s+COMPLETELY\\s", "$1 "));
                }
            } catch (Throwable t) {
                // The error shows only the first line of a multi-line command such as a script,
                // followed by " ...", together with the 1-based line where the command starts.
                String firstLine = command.contains("\n") ? command.substring(0, command.indexOf('\n')) + " ..." : command;
                String error = "line " + lineNumbers.get(i) + ": " + firstLine + " : " + (t.getMessage() != null ? t.getMessage() : t.toString());
                NoServerLoggerWrapper.error(CLASS_NAME, reason + ": " + error);
                errors.add(error);
            }
        }
        return errors;
    }

    // Splits FFDL text into commands; lineNumbers receives the line on which each command starts
    private static List<String> splitFFDL(String ffdl, List<Integer> lineNumbers) {
        // Lines matching COMMAND_START begin a new command, even inside a script. Lines starting
        // with "#" are always dropped; inside a script other lines are kept verbatim after a
        // newline, while outside one they are trimmed and joined with a space, and blank or "//"
        // lines are dropped. Trailing whitespace is stripped from each finished command.
        List<String> commands = new ArrayList<String>();
        StringBuilder current = null;
        boolean inScript = false;
        String[] lines = ffdl.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            // Tested on the untrimmed line, so a keyword indented by even one space does not start
            // a command.
            if (COMMAND_START.matcher(line).matches()) {
                if (current != null) {
                    commands.add(current.toString().replaceAll("\\s+$", ""));
                }
                current = new StringBuilder(line);
                lineNumbers.add(i + 1);
            } else if (trimmed.startsWith("#")) {
                continue;
            } else if (inScript) {
                current.append('\n').append(line);
                continue;
            } else if (trimmed.length() == 0 || trimmed.startsWith("//")) {
                continue;
            } else if (current == null) {
                current = new StringBuilder(trimmed);   // not a command: reported by parseCommand
                lineNumbers.add(i + 1);
            } else {
                current.append(' ').append(trimmed);
            }
            // Rechecked after each kept line outside a script, e.g. once the text reaches "CREATE
            // EXTENSION /x AS javascript:" the next lines are kept verbatim; the flag resets when
            // the next command starts.
            inScript = JAVASCRIPT_START.matcher(current).matches();
        }
        if (current != null) {
            commands.add(current.toString().replaceAll("\\s+$", ""));
        }
        return commands;
    }

    private String executeSetCommand(String command) throws FFHttpExceptionBadRequest {
        // Splitting into at most three parts keeps the value's inner spaces: "SET
        // RewriteGetRequests ^/old /new" gives the name "RewriteGetRequests" and the value "^/old
        // /new".
        String[] parts = command.trim().split("\\s+", 3);
        if (parts.length < 3) {
            throw new FFHttpExceptionBadRequest("SET command syntax error - must be SET <name> <value>");
        }
        setSetting(parts[1], parts[2].trim());
        return "Set " + parts[1];
    }

    private void replaySavedFFDL() throws ServiceException {
        // Keys are collected and sorted before anything runs; the zero-padded timestamp in each
        // key makes string order the order of saving.
        ICollection collection = getOrCreateDatabaseCollection(APP_CONFIG_COLLECTION);
        List<String> keys = new ArrayList<String>();
        IIdCursor cursor = collection.index();
        while (cursor.hasNext()) {
            String key = cursor.next();
            if (key != null && key.startsWith(SAVED_FFDL_KEY_PREFIX)) {
                keys.add(key);
            }
        }
        Collections.sort(keys);
        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Executing " + keys.size() + " saved FFDL command(s)");
        for (String key : keys) {
            // A record that cannot be found any more is skipped. Replayed commands are not saved
            // again, and their errors are only logged, not thrown.
            Map saved = (Map) collection.find(key);
            if (saved != null) {
                executeFFDL((String) saved.get("ffdl"), "Saved FFDL " + key + " (" + saved.get("reason") + ")", false);
            }
        }
    }

    /**
     * Saves FFDL (learned metadata or FFDL executed dynamically) in /__app_config; initialize() executes it again,
     * in the order saved, after application.ffdl.
     */
    public void saveFFDL(String reason, String ffdlCommand) throws ServiceException {
        // Skipped while initialize() runs, since those commands already come from the file or from
        // these records.
        if (loading) {
            return;
        }
        NoServerLoggerWrapper.info(CLASS_NAME, "Saving FFDL (" + reason + "): " + ffdlCommand);
        Map<String, Object> saved = new LinkedHashMap<String, Object>();
        saved.put("reason", reason);
        saved.put("ffdl", ffdlCommand);
        saved.put("savedAt", System.currentTimeMillis());
        // A new key each time, so earlier records are never overwritten.
        getOrCreateDatabaseCollection(APP_CONFIG_COLLECTION).persist(nextSavedFFDLKey(), saved, saved.getClass());
    }

    // Keys sort in the order saved
    private synchronized String nextSavedFFDLKey() {
        // E.g. time 1234567890123 and counter 42 give "FFDL_1234567890123_000042". The 13-digit
        // zero padding keeps string order equal to time order; the counter, taken modulo 1000000,
        // separates keys within one millisecond.
        return SAVED_FFDL_KEY_PREFIX + String.format("%013d_%06d", System.currentTimeMillis(), savedFFDLCounter++ % 1000000);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // FFDL generation: one command per line, starting with its keyword (scripts are kept verbatim)
    ////////////////////////////////////////////////////////////////////////////////

    /** @return "" if the object type is private and includePrivate is false */
    public static String generateObjectTypeCommand(boolean includePrivate, boolean includeVersion, ObjectType ot) {
        if (ot.isPrivate() && !includePrivate) {
            return "";
        }
        StringBuilder sb = new StringBuilder("CREATE ");
        if (ot.isPrivate()) {
            sb.append("PRIVATE ");
        }
        sb.append("OBJECTTYPE ").append(ot.getObjectTypeName());
        if (includeVersion) {
            sb.append(" VERSION ").append(ot.getSolidifiedVersion());
        }
        List<String> members = new ArrayList<String>();
        for (MemberMetaData member : new ArrayList<MemberMetaData>(ot.getFields().values())) {
            // BackReferences and ReferencedBy members are not written out as FFDL.
            if ("BackReferences".equals(member.getFieldName()) || "ReferencedBy".equals(member.getFieldName())) {
                continue;
            }
            members.add(generateMemberDefinition(member));
        }
        if (!members.isEmpty()) {
            // E.g. "CREATE OBJECTTYPE Item (name STRING, tags STRING[], owner REFERENCE /Owner)";
            // with no members the parentheses are left out.
            sb.append(" (").append(join(members)).append(')');
        }
        return sb.toString();
    }

    /**
     * Produces "<name>[ ENCRYPTED] <type>[[]][ <qualifier>]", e.g. "pics BYTEARRAY[] image/png" or
     * "items GRABBAG /Item". OBJECT members use their object type's name as the type, and string
     * members flagged as CLOB are written as CLOB.
     */
    private static String generateMemberDefinition(MemberMetaData member) {
        StringBuilder sb = new StringBuilder(member.getFieldName());
        if (member.isEncrypted()) {
            sb.append(" ENCRYPTED");
        }
        sb.append(' ');
        String qualifier = null;
        switch (member.getMemberType()) {
            case OBJECT:
                sb.append(member.getObjectTypeName());
                break;
            case STRING:
                sb.append(member.isClob() ? "CLOB" : "STRING");
                break;
            case BYTEARRAY:
                sb.append("BYTEARRAY");
                qualifier = member.getMimeType();
                break;
            case REFERENCE:
            case GRABBAG:
                sb.append(member.getMemberType().name());
                qualifier = member.getCollectionName();
                break;
            default:
                sb.append(member.getMemberType().name());
        }
        if (member.isArray()) {
            sb.append("[]");
        }
        if (qualifier != null) {
            sb.append(' ').append(qualifier);
        }
        return sb.toString();
    }

    /** @return "" if the collection is private and includePrivate is false */
    public static String generateCollectionCommand(boolean includePrivate, ResourceCollection rc) {
        if (rc.isPrivate() && !includePrivate) {
            return "";
        }
        StringBuilder sb = new StringBuilder("CREATE ");
        if (rc.isPrivate()) {
            sb.append("PRIVATE ");
        }
        if (rc.isVirtual()) {
            // Virtual collections are written with their script and no object type list.
            return sb.append("VIRTUAL_COLLECTION ").append(rc.getCollectionName()).append(" AS ").append(scriptPart(rc.getScript())).toString();
        }
        if (rc.isRelational()) {
            sb.append("RELATIONAL ");
        }
        sb.append("COLLECTION ").append(rc.getCollectionName());
        List<String> typeNames = new ArrayList<String>();
        for (ObjectType ot : rc.getObjectTypes()) {
            typeNames.add(ot.getObjectTypeName());
        }
        // The type list is left out when it is empty or is just "*", e.g. "CREATE COLLECTION
        // /Orders" versus "CREATE COLLECTION /Orders OBJECTTYPE Order, Refund".
        if (!typeNames.isEmpty() && !(typeNames.size() == 1 && "*".equals(typeNames.get(0)))) {
            sb.append(" OBJECTTYPE ").append(join(typeNames));
        }
        return sb.toString();
    }

    // null if no permissions were set
    private static String generatePermitCommand(ResourceCollection rc) {
        // Returns null when all five group lists are null; appendLine then writes nothing.
        if (rc.getReadGroups() == null && rc.getWriteGroups() == null && rc.getCreateGroups() == null
                && rc.getAlwaysReadGroups() == null && rc.getAlwaysWriteGroups() == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("PERMIT ");
        // "create:" appears only with at least one group, while "read:" and "write:" are always
        // written, even when empty, e.g. "PERMIT read: staff, always admins write:  ON /Orders".
        if (rc.getCreateGroups() != null && !rc.getCreateGroups().isEmpty()) {
            sb.append("create: ").append(join(rc.getCreateGroups())).append(' ');
        }
        sb.append("read: ").append(groupList(rc.getReadGroups(), rc.getAlwaysReadGroups()));
        sb.append(" write: ").append(groupList(rc.getWriteGroups(), rc.getAlwaysWriteGroups()));
        return sb.append(" ON ").append(rc.getCollectionName()).toString();
    }

    /**
     * Plain groups come first, then each group from the always list prefixed with "always ".
     */
    private static String groupList(List<String> groups, List<String> alwaysGroups) {
        List<String> items = new ArrayList<String>();
        if (groups != null) {
            items.addAll(groups);
        }
        if (alwaysGroups != null) {
            for (String group : alwaysGroups) {
                items.add("always " + group);
            }
        }
        return join(items);
    }

    private static String scriptPart(Script script) {
        // The script type's enum name, a colon, then the script text as stored.
        return script.getScriptType().name() + ":" + script.getScriptText();
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Skips null and empty strings, which the generators return for hidden or absent items.
     */
    private static void appendLine(StringBuilder sb, String line) {
        if (line != null && line.length() > 0) {
            sb.append(line).append('\n');
        }
    }

    /**
     * @param includePrivate include PRIVATE object types and collections, and the settings that are secrets
     * @param includeVersion give each object type its VERSION
     */
    public String generateFFDL(boolean includePrivate, boolean includeVersion) {
        StringBuilder sb = new StringBuilder();
        synchronized (this) {
            // Settings are read under this object's lock so a concurrent SET cannot change the map
            // during iteration; a multi-valued setting yields one SET line per value.
            for (Map.Entry<String, List<String>> setting : settings.entrySet()) {
                if (!includePrivate && SECRET_SETTINGS.contains(setting.getKey())) {
                    continue;
                }
                for (String value : setting.getValue()) {
                    appendLine(sb, "SET " + setting.getKey() + " " + value);
                }
            }
        }
        List<ObjectType> types = valuesOf(objectTypes);
        for (ObjectType ot : types) {
            if (!"*".equals(ot.getObjectTypeName())) {
                appendLine(sb, generateObjectTypeCommand(includePrivate, includeVersion, ot));
            }
        }
        for (ObjectType ot : types) {
            if (includePrivate || !ot.isPrivate()) {
                // Aliases are written after all object types; each entry's value is written as the
                // grab bag and its key as the alias name.
                for (Map.Entry<String, String> alias : new ArrayList<Map.Entry<String, String>>(ot.getAliases().entrySet())) {
                    appendLine(sb, "CREATE ALIAS ON OBJECTTYPE " + ot.getObjectTypeName() + " GRABBAG " + alias.getValue() + " AS " + alias.getKey());
                }
            }
        }
        List<ResourceCollection> rcs = valuesOf(collections);
        for (ResourceCollection rc : rcs) {
            appendLine(sb, generateCollectionCommand(includePrivate, rc));
        }
        // Permits and collection handlers come after every CREATE COLLECTION line, and are left
        // out for private collections unless includePrivate is set.
        for (ResourceCollection rc : rcs) {
            if (includePrivate || !rc.isPrivate()) {
                appendLine(sb, generatePermitCommand(rc));
                for (AppEventHandler handler : new ArrayList<AppEventHandler>(rc.getEventHandlers().values())) {
                    appendLine(sb, "CREATE HANDLER " + handler.getName() + " " + handler.getHandlerType().name() + " ON " + rc.getCollectionName()
                            + " " + handler.getAppEventType().name() + " AS " + scriptPart(handler.getScript()));
                }
            }
        }
        // Login, logout and intercept handlers are written in that order; each map key becomes the
        // handler's name.
        appendHandlerLines(sb, "LOGIN", loginHandlers);
        appendHandlerLines(sb, "LOGOUT", logoutHandlers);
        appendHandlerLines(sb, "INTERCEPT_PRE", preIntercepts);
        appendHandlerLines(sb, "INTERCEPT_POST", postIntercepts);
        // UNSECURED is added for extensions that can be invoked anonymously.
        for (ExtensionResource er : valuesOf(extensions)) {
            appendLine(sb, "CREATE EXTENSION " + er.getResourceLocation() + (er.isInvokableAnonymously() ? " UNSECURED" : "") + " AS " + scriptPart(er.getScript()));
        }
        for (ScheduledTask task : valuesOf(scheduledTasks)) {
            // ALL_INSTANCES is added for tasks flagged to run on all instances; the cron pattern
            // is written as stored.
            appendLine(sb, "SCHEDULE " + (task.isAllInstances() ? "ALL_INSTANCES " : "") + task.getTaskName() + " " + task.getCronPattern()
                    + " AS " + scriptPart(task.getScript()));
        }
        return sb.toString();
    }

    private static void appendHandlerLines(StringBuilder sb, String modifier, LinkedHashMap<String, Script> handlers) {
        for (Map.Entry<String, Script> handler : new ArrayList<Map.Entry<String, Script>>(handlers.entrySet())) {
            appendLine(sb, "CREATE " + modifier + " HANDLER " + handler.getKey() + " AS " + scriptPart(handler.getValue()));
        }
    }

    /**
     * @param excludePrivate leave out PRIVATE object types and collections, and the settings that are secrets (for clients)
     */
    public Map getFfdlAsMap(boolean excludePrivate) {
        // The flag here is the reverse of generateFFDL's: true hides private object types, private
        // collections and secret settings. Multi-valued settings become list copies, and the
        // others become their last value.
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        Map<String, Object> settingsMap = new LinkedHashMap<String, Object>();
        synchronized (this) {
            for (Map.Entry<String, List<String>> setting : settings.entrySet()) {
                if (excludePrivate && SECRET_SETTINGS.contains(setting.getKey())) {
                    continue;
                }
                if (MULTI_VALUED_SETTINGS.contains(setting.getKey())) {
                    settingsMap.put(setting.getKey(), new ArrayList<String>(setting.getValue()));
                } else {
                    // getAppConfigParamSingleVal is also synchronized; re-entering the lock
                    // already held here is allowed in Java.
                    settingsMap.put(setting.getKey(), getAppConfigParamSingleVal(setting.getKey()));
                }
            }
        }
        retVal.put("settings", settingsMap);
        List<Map> typeMaps = new ArrayList<Map>();
        for (ObjectType ot : valuesOf(objectTypes)) {
            if (!excludePrivate || !ot.isPrivate()) {
                typeMaps.add(ot.toMap());
            }
        }
        retVal.put("objectTypes", typeMaps);
        List<Map> collectionMaps = new ArrayList<Map>();
        for (ResourceCollection rc : valuesOf(collections)) {
            if (!excludePrivate || !rc.isPrivate()) {
                collectionMaps.add(rc.toMap());
            }
        }
        retVal.put("collections", collectionMaps);
        // Extensions and scheduled tasks are added as lists of the objects themselves, without the
        // private filtering used for types and collections.
        retVal.put("extensionResources", valuesOf(extensions));
        retVal.put("scheduledTasks", valuesOf(scheduledTasks));
        return retVal;
    }
}
