/*
 * Manages user identity for the application: it creates or repairs the built-in system and
 * anonymous users at startup, registers new users, checks credentials for several auth domains and
 * tracks each user's current session id. Credentials live in internal "/__auth" entries keyed by
 * getAuthMapKey, while session ids and their creation times live in "/__sessions" entries keyed by
 * user guid. Every successful register or authenticate path ends in updateSessionEntry, which
 * writes the session entry and returns a DSSession whose expiry is the creation time plus the
 * configured timeout. initialize must run before the other methods, because it sets the static
 * data service and the two static users that they read. When a lookup fails, authenticateLocal and
 * isCurrentSessionId invalidate the cached record and try exactly once more.
 */
package com.zenlafen.noserver.security;

import com.zenlafen.core.common.model.DSSession;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.ConfigUtil;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadPassword;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.service.CachingCollection;
import com.zenlafen.noserver.service.EventingAppDataService;
import com.zenlafen.noserver.service.MainAppDataService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * All members are static, so the class works as a shared registry; the data service and built-in
 * users below are process-wide state set up by initialize.
 */
public class AppManagerUsersAndGroups {
    private static final String CLASS_NAME = AppManagerUsersAndGroups.class.getName();

    /**
     * These guids also serve as the user names of the built-in accounts, and validatePassword
     * exempts both of them from the password rules.
     */
    public static final String USER_SYSTEM_USER_GUID = "system";
    public static final String USER_ANONYMOUS_USER_GUID = "anonymous";

    public static final String GROUP_ALL = "public";
    public static final String GROUP_LOGGED_IN = "loggedin";
    public static final String GROUP_NONE = "none";

    public static final String COOKIE_USER_GUID = "userGuid";
    public static final String COOKIE_SESSION_ID = "sessionId";

    /**
     * Keys used inside both the "/__auth" maps and the "/__sessions" maps, so one map shape can be
     * read by getSessionExpires, getSessionAge and toSession.
     */
    public static final String KEY_USER_GUID = "userGuid";
    public static final String KEY_SESSION_ID = "sessionId";
    /**
     * Holds the session creation time in epoch milliseconds; it is parsed through toString, so it
     * may be stored as a Long or as a String.
     */
    public static final String KEY_SESSION_ID_TIME = "sessionId_Time";
    /**
     * Salt and hash are stored as hex strings, and only for LOCAL-domain entries; entries for
     * other domains carry no salt or hash.
     */
    public static final String KEY_SALT = "salt";
    public static final String KEY_HASH = "hash";

    /**
     * Assigned only in initialize; until then it is null, and every method that reads or writes
     * "/__auth" or "/__sessions" depends on it.
     */
    private static MainAppDataService mads;
    /**
     * Built lazily by getEventingAppDataService and then reused for every later registration that
     * fires events.
     */
    private static EventingAppDataService _eads;

    /**
     * Loaded or created by initialize and read through getSystemUser; resetPassword and the
     * eventing service both rely on it.
     */
    private static FFUser USER_SYSTEM;
    private static FFUser USER_ANONYMOUS;

    /**
     * Names of the map entries that carry Twitter-style verification details: the provider URL to
     * call and the Authorization header to send to it.
     */
    public static final String X_AUTH_SERVICE_PROVIDER = "X-Auth-Service-Provider";
    public static final String X_VERIFY_CREDENTIALS_AUTHORIZATION = "X-Verify-Credentials-Authorization";

    public static FFUser getSystemUser() {return USER_SYSTEM;}
    public static FFUser getAnonymousUser() {return USER_ANONYMOUS;}

    /**
     * Lazily creates the eventing service acting as the system user. The user is captured at the
     * first call, so the first call has to come after initialize has set USER_SYSTEM; there is no
     * locking, so concurrent first calls may each build an instance.
     */
    private static EventingAppDataService getEventingAppDataService() {
        if (_eads == null) {
            _eads = new EventingAppDataService(MainAppDataService.getInstance(), AppManagerUsersAndGroups.getSystemUser(), false);
        }
        return _eads;
    }

    /**
     * Loads the system user, or registers it if absent, then does the same for the anonymous user.
     * Registration happens with fireEvents false, so no event handlers run for these accounts. For
     * an existing system user it reconciles the stored password and email with the app config. A
     * configured password that is too short aborts startup with an Exception.
     */
    public static void initialize() throws Exception {
        mads = MainAppDataService.getInstance();

        ResourceCollection userDR = ResourceCollection.getResourceCollection("/FFUser");
        String systemUserEmail = AppConfig.getInstance().getAppConfigParamSingleVal("SystemUserEmail");
        // A null result means no stored system user exists, which sends control into the
        // registration branch below.
        USER_SYSTEM = FFUser.fromFFModel(mads.getInstance(userDR.getCollectionName(), USER_SYSTEM_USER_GUID));
        if (USER_SYSTEM == null) {
            Map<String, String> registerMap = new HashMap<String, String>();
            registerMap.put("userName", USER_SYSTEM_USER_GUID);
            String systemUserPassword = AppConfig.getInstance().getAppConfigParamSingleVal("SystemUserPassword");
            // With no configured password, a local deployment uses the guid itself as the
            // password, and any other deployment gets a random one; validatePassword exempts the
            // system guid anyway, so the suffix only adds the character classes.
            if (systemUserPassword == null || systemUserPassword.length() == 0) {
                if ("local".equals(AppLoader.getDeploymentType())) {
                    systemUserPassword = USER_SYSTEM_USER_GUID;
                } else {
                    systemUserPassword = UUIDUtil.getURLSafeBase64UUID() + "Aa1"; // To make sure it passes validation
                }
            } else {
                // The only rule applied to a configured password is this length check; for example
                // "abc1234" (7 characters) throws, while "abcdefgh" is accepted even though it has
                // no digit or capital.
                if (systemUserPassword.length() < 8) {
                    throw new Exception("SystemUserPassword must be at least 8 characters long");
                }
            }
            registerMap.put("password", systemUserPassword);
            registerMap.put("email", systemUserEmail == null ? "system@example.com" : systemUserEmail);
            registerMap.put("guid", USER_SYSTEM_USER_GUID);
            registerMap.put("authDomain", UserAuthDomain.LOCAL.name());
            // Passing true creates the account already active.
            RegisterRequest rr = new RegisterRequest(registerMap, true);
            register(false, rr);
            // The user is re-read after registration, so USER_SYSTEM holds the stored record,
            // including the guid that register kept as "system".
            USER_SYSTEM = FFUser.fromFFModel(mads.getInstance(userDR.getCollectionName(), USER_SYSTEM_USER_GUID));
        } else {
            String systemUserPassword = AppConfig.getInstance().getAppConfigParamSingleVal("SystemUserPassword");
            if (systemUserPassword == null || systemUserPassword.length() == 0) {
                // In a local deployment the default password is left alone, so it remains usable
                // there.
                if (! "local".equals(AppLoader.getDeploymentType())) {
                    // If the system user still has the default password, replace it with a random one
                    try {
                        // Try the default password before resetting it
                        authenticateLocal(USER_SYSTEM_USER_GUID, USER_SYSTEM_USER_GUID);
                        // No validation suffix is needed here, because resetPassword validates
                        // against the system guid, which validatePassword skips.
                        systemUserPassword = UUIDUtil.getURLSafeBase64UUID();
                        NoServerLoggerWrapper.forceWarn(CLASS_NAME, "system password is currently set to default - changing to random password");
                        // resetPassword also replaces the session id, so any session previously
                        // issued to the system user stops being current.
                        resetPassword(USER_SYSTEM, systemUserPassword);
                    } catch (FFHttpExceptionUnauthorized unauthExc) {
                        // Ignore - default password not enabled
                    }
                }
            } else {
                // A configured password is checked by logging in with it first, so a restart with
                // an unchanged password does not rewrite the salt or the session.
                resetSystemUserPassword(systemUserPassword);
            }

            // The email is written only when one is configured and differs from the stored one, so
            // an unset SystemUserEmail keeps whatever was stored before.
            if (systemUserEmail != null && ! systemUserEmail.equals(USER_SYSTEM.getEmail())) {
                // Update system user email
                USER_SYSTEM.setEmail(systemUserEmail);
                mads.updateInstance(USER_SYSTEM, USER_SYSTEM);
            }
        }

        // The anonymous account is registered with its guid as the password; validatePassword
        // exempts the anonymous guid, so this short password passes register.
        USER_ANONYMOUS = FFUser.fromFFModel(mads.getInstance(userDR.getCollectionName(), USER_ANONYMOUS_USER_GUID));
        if (mads.getInstance(userDR.getCollectionName(), USER_ANONYMOUS_USER_GUID) == null) {
            Map<String, String> registerMap = new HashMap<String, String>();
            registerMap.put("userName", USER_ANONYMOUS_USER_GUID);
            registerMap.put("password", USER_ANONYMOUS_USER_GUID);
            registerMap.put("email", "anonymous@example.com");
            registerMap.put("firstName", USER_ANONYMOUS_USER_GUID);
            registerMap.put("lastName", USER_ANONYMOUS_USER_GUID);
            registerMap.put("guid", USER_ANONYMOUS_USER_GUID);
            registerMap.put("authDomain", UserAuthDomain.LOCAL.name());
            RegisterRequest rr = new RegisterRequest(registerMap, true);
            register(false, rr);
            USER_ANONYMOUS = FFUser.fromFFModel(mads.getInstance(userDR.getCollectionName(), USER_ANONYMOUS_USER_GUID));
        }
    }

    /**
     * Succeeds silently when the new password already works. Only FFHttpExceptionUnauthorized
     * triggers the reset; any other failure, such as the internal error for a missing auth entry,
     * propagates to initialize.
     */
    private static void resetSystemUserPassword(String newSystemUserPassword) throws Exception {
        if (newSystemUserPassword.length() < 8) {
            throw new Exception("SystemUserPassword must be at least 8 characters long");
        }
        try {
            // Only reset if the supplied password is not already the current one
            authenticateLocal(USER_SYSTEM_USER_GUID, newSystemUserPassword);
        } catch (FFHttpExceptionUnauthorized unauthExc) {
            NoServerLoggerWrapper.forceWarn(CLASS_NAME, "changing system user password to new password as supplied in FFDL");
            resetPassword(AppManagerUsersAndGroups.getSystemUser(), newSystemUserPassword);
        }
    }
    
    /**
     * Requires userName plus either a password or both X-Auth fields. Email is checked only when
     * auto-registration is off; the check is split("@").length == 2, so "a@b" passes, while
     * "a@b@c" (three parts), "ab" (one part) and "a@" (split drops trailing empty strings, leaving
     * one part) are rejected. The returned request is active or not according to the config flag.
     */
    public static RegisterRequest validateRegisterRequest(Map httpReq) throws FFHttpExceptionBadRequest {
        if (httpReq.containsKey("userName") &&
                (httpReq.containsKey("password") ||  httpReq.containsKey("X-Auth-Service-Provider") && httpReq.containsKey("X-Verify-Credentials-Authorization"))) {
            String userName = (String) httpReq.get("userName");
            String password = (String) httpReq.get("password");

            if (FFModel.nullOrBlank(userName)) {
                throw new FFHttpExceptionBadRequest("userName may not be null or blank");
            }

            // A blank password is allowed only when an X-Auth-Service-Provider entry is present,
            // which covers the Twitter path.
            if (! httpReq.containsKey("X-Auth-Service-Provider") && FFModel.nullOrBlank(password)) {
                throw new FFHttpExceptionBadRequest("password may not be null or blank");
            }

            String firstName = (String) httpReq.get("firstName");
            String lastName = (String) httpReq.get("lastName");

            String email = (String) httpReq.get("email");
            if (! AppConfig.getInstance().isAllowAutoRegistration() && (email == null || email.split("@").length != 2)) {
                throw new FFHttpExceptionBadRequest("Register request must contain valid email address");
            }

            // Take a copy so the caller's map is not modified
            HashMap registerMap = new HashMap(httpReq);

            if(!registerMap.containsKey("authDomain")) {
                registerMap.put("authDomain", UserAuthDomain.LOCAL.name()); // Default to LOCAL when not supplied
            }

            String authDomainString = (String) registerMap.get("authDomain");

            try {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a null one; catching Throwable turns both into a
                // BadRequest.
                UserAuthDomain.valueOf(authDomainString);
            }
            catch (Throwable t) {
                throw new FFHttpExceptionBadRequest("Register request - invalid authDomain [" + authDomainString + "]");
            }
            return new RegisterRequest(registerMap, AppConfig.getInstance().isActivateUsersOnReg());
        } else {
            throw new FFHttpExceptionBadRequest("Register request must contain userName & password, or userName and x-auth details");
        }
    }

    /**
     * Shared generator for the 16-byte salts created by register and resetPassword.
     */
    public static Random random = new SecureRandom();

    /**
     * Plain registration; it never merges, so a new user record is created.
     */
    public static DSSession register(boolean fireEvents, RegisterRequest rr) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionUnauthorized, FFHttpExceptionJavascriptError {
        return register(fireEvents, rr, false, null);
    }

    /**
     * Registers new credentials in four steps: reject read-only mode and reserved names, verify
     * the credentials for the auth domain, write an "/__auth" entry (with salt and hash for
     * LOCAL), then create the FFUser, or with mergeWithCurrentUser link the credentials to an
     * existing user. Any failure while creating the user removes the auth entry again. The result
     * is the new session from updateSessionEntry.
     */
    public static DSSession register(boolean fireEvents, RegisterRequest rr, boolean mergeWithCurrentUser, String currentUserGuid) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionUnauthorized, FFHttpExceptionJavascriptError {
        if (AppConfig.getInstance().isReadOnly()) {
            throw new FFHttpExceptionForbidden("The application is currently in a read-only state");
        }
        // For example "FFCONSOLE.admin" is refused, keeping that prefix out of user-created names.
        if (rr.getUserName().startsWith("FFCONSOLE.")) {
            throw new FFHttpExceptionBadRequest("A user name may not begin with 'FFCONSOLE.'");
        }

        // LOCAL only checks the password rules, since there is nothing to compare against yet;
        // FACEBOOK and TWITTER call out to the provider. Any other domain, SCRIPT and FFCONSOLE
        // included, falls to default and is rejected.
        switch (rr.getUserAuthDomain()) {
            case LOCAL:
                validatePassword(rr.getUserGuid(), rr.getPassword());
                break;
            case FACEBOOK:
                // For Facebook registration the password field carries the access token.
                if (!verifyFacebookIdAndTokenMatch(rr.getUserName(), rr.getPassword())) throw new FFHttpExceptionUnauthorized("Facebook ID and access token do not match");
                break;
            case TWITTER:
                if (!verifyTwitterCredentials(rr.getUserName(), rr.getXAuthServiceProvider(), rr.getXVerifyCredentialsAuthorization())) throw new FFHttpExceptionUnauthorized("Twitter screen name in verification response does not match supplied user name");
                break;
            default:
                throw new FFHttpExceptionBadRequest("Register request - invalid authDomain [" + rr.getUserAuthDomain().name() + "]");
        }

        // In merge mode the current user's guid replaces any supplied one; otherwise a supplied
        // guid such as "system" is kept, and a fresh URL-safe id is generated only when none was
        // given.
        if (mergeWithCurrentUser) {
            rr.setUserGuid(currentUserGuid);
        } else {
            if (rr.getUserGuid() == null) {
                rr.setUserGuid(UUIDUtil.getURLSafeBase64UUID());
            }
        }

        // The entry is created empty first; the same map object is filled in below and written
        // again by updateAuthEntry once the user guid is known.
        Map authMap = new HashMap();
        String newAuthMapKey = getAuthMapKey(rr.getUserAuthDomain(), rr.getUserName());
        mads.internalOnlyCreateInstance("/__auth", newAuthMapKey, authMap);

        // This random value becomes the user's session id; later logins reuse it until
        // resetPassword replaces it.
        String nonce = UUIDUtil.getURLSafeBase64UUID();
        authMap.put(KEY_SESSION_ID, nonce);
        authMap.put(KEY_SESSION_ID_TIME, System.currentTimeMillis());
        // Only LOCAL stores a salted hash; Facebook and Twitter users are re-verified against the
        // provider on every login.
        if (rr.getUserAuthDomain() == UserAuthDomain.LOCAL) {
            // Generate random salt and hash the password
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            byte[] hash = Utils.hashPassword(rr.getPassword(), salt);
            String saltHexString = Utils.toHexString(salt);
            String hashHexString = Utils.toHexString(hash);
            NoServerLoggerWrapper.trace(CLASS_NAME, "Register: salt: " + saltHexString);
            NoServerLoggerWrapper.trace(CLASS_NAME, "Register: hash: " + hashHexString);
            authMap.put(KEY_SALT, saltHexString);
            authMap.put(KEY_HASH, hashHexString);
        }

        //Only if auth seemed to succeed (above) do we move on from here:
        if (!mergeWithCurrentUser) {
            // The finally block deletes the auth entry if the FFUser constructor threw, and the
            // original exception still propagates afterwards.
            FFUser user = null;
            try {
                user = new FFUser(rr);
            }
            finally {
                if (user == null) {
                    // FFUser creation failed
                    try {
                        mads.internalOnlyDeleteInstance("/__auth", newAuthMapKey);    // Clean up!
                    } catch (Throwable t1) {
                        NoServerLoggerWrapper.logStackTrace(t1);
                        NoServerLoggerWrapper.error(CLASS_NAME, "*** Failed to delete __auth object " + rr.getUserName() + " after failed register : " + t1.toString());
                    }
                }
            }

            // With events on, creation goes through the eventing service; a script handler error
            // removes both the user and the auth entry before the error is rethrown, and each
            // cleanup step logs its own failure without hiding the original error.
            if (fireEvents) {
                try {
                    getEventingAppDataService().createInstance(user);
                }
                catch (FFHttpExceptionJavascriptError e) {
                    // Event handler failed - remove the user and its auth entry again
                    NoServerLoggerWrapper.error(CLASS_NAME, "Event handler failure while registering user : " + e.toString());
                    try {
                        mads.deleteInstance(user);     // Clean up!
                    } catch (Throwable t) {
                        NoServerLoggerWrapper.logStackTrace(t);
                        NoServerLoggerWrapper.error(CLASS_NAME, "*** Failed to delete FFUser " + user.getUrl() + " after failed register");
                    }
                    try {
                        mads.internalOnlyDeleteInstance("/__auth", newAuthMapKey);    // Clean up!
                    } catch (Throwable t) {
                        NoServerLoggerWrapper.logStackTrace(t);
                        NoServerLoggerWrapper.error(CLASS_NAME, "*** Failed to delete __auth object " + rr.getUserName() + " after failed register");
                    }
                    throw e;
                }
            } else {
                // Without events, any failure while storing the user removes the auth entry and is
                // rethrown as an internal server error.
                try {
                    mads.createInstance(user);
                } catch (Throwable t) {
                    NoServerLoggerWrapper.error(CLASS_NAME, "Database failure while creating new user during registration: " + t.toString());
                    try {
                        mads.internalOnlyDeleteInstance("/__auth", newAuthMapKey);    // Clean up!
                    } catch (Throwable t1) {
                        NoServerLoggerWrapper.logStackTrace(t1);
                        NoServerLoggerWrapper.error(CLASS_NAME, "*** Failed to delete __auth object " + rr.getUserName() + " after failed register : " + t1.toString());
                    }
                    throw new FFHttpExceptionInternalServerError(t.getMessage(), t);
                }
            }
            // The user guid is written into the auth entry only after the user record exists;
            // isRegistered treats an entry without a guid as incomplete and deletes it.
            authMap.put(KEY_USER_GUID, user.getGuid());
            updateAuthEntry(newAuthMapKey, authMap);
        } else {
            // Merge mode points the new credential entry at the existing user's guid.
            authMap.put(KEY_USER_GUID, currentUserGuid);
            updateAuthEntry(newAuthMapKey, authMap);

            FFUser existingUser = FFUser.getUser(currentUserGuid);
            // The old key is computed from the user's current domain, script service and name; if
            // it differs from the new key, the user record is switched to the new credentials.
            String oldAuthMapKey = getAuthMapKey(existingUser.getAuthDomain(), existingUser.getScriptAuthService(), existingUser.getUserName());
            if (! oldAuthMapKey.equals(newAuthMapKey)) {
                // Update FFUser record with new authentication details
                NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Updating auth details for user guid " + existingUser.getGuid() + " from " + oldAuthMapKey + " to " + newAuthMapKey);
                existingUser.setIvar("authDomain", rr.getUserAuthDomain().toString());
                existingUser.setIvar("scriptAuthService", rr.getUserScriptAuthService());
                existingUser.setIvar("userName", rr.getUserName());
                existingUser.update(MainAppDataService.getInstance());
            }
        }

        // Writes the "/__sessions" entry for the guid with the current time and returns it as a
        // DSSession.
        return updateSessionEntry(authMap.get(KEY_USER_GUID).toString(), authMap.get(KEY_SESSION_ID).toString());
    }

    /**
     * Shortcut with no script service; calling it with SCRIPT therefore always throws.
     */
    public static String getAuthMapKey(UserAuthDomain authDomain, String userName) throws FFHttpExceptionInternalServerError {
        return getAuthMapKey(authDomain, null, userName);
    }

    /**
     * Key formats: LOCAL uses the bare name ("alice"), SCRIPT adds domain and service
     * ("SCRIPT:svc:alice"), and every other domain adds only the domain ("FACEBOOK:alice").
     * Because LOCAL keys are bare names, resetPassword and the console login can look up LOCAL
     * entries by user name directly.
     */
    public static String getAuthMapKey(UserAuthDomain authDomain, String authService, String userName) throws FFHttpExceptionInternalServerError {
        if (authService == null && authDomain == UserAuthDomain.SCRIPT) {
            throw new FFHttpExceptionInternalServerError("Must specify authService when authDomain is " + UserAuthDomain.SCRIPT);
        }

        String key;

        switch (authDomain) {
            case LOCAL:
                key = userName;
                break;
            case SCRIPT:
                key = authDomain.name() + ":" + authService + ":" + userName;
                break;
            default:
                key = authDomain.name() + ":" + userName;
        }
        NoServerLoggerWrapper.trace(CLASS_NAME, "authMapKey = " + key);
        return key;
    }

    /**
     * Tries the hash check once; on an Unauthorized result it invalidates the cached "__auth"
     * entry and tries again, and a second failure propagates. The first-failure log line is
     * skipped for "system", because initialize probes the system account's default password on
     * every startup.
     */
    public static DSSession authenticateLocal(String userName, String password) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionUnauthorized {

        DSSession session;
        String authMapKey = getAuthMapKey(UserAuthDomain.LOCAL, userName);

        try {
            session = _authenticateLocal(userName, password, authMapKey);
        }
        catch (FFHttpExceptionUnauthorized e) {
            if (! "system".equals(userName)) {
                NoServerLoggerWrapper.forceInfo(CLASS_NAME, "failed auth for " + authMapKey + " - invalidating cache and trying again");
            }
            CachingCollection.invalidateCache("auth", "/__auth".substring(1), authMapKey);   // Ignore /
            session = _authenticateLocal(userName, password, authMapKey);
            NoServerLoggerWrapper.forceInfo(CLASS_NAME, "after cache invalidation, auth for " + authMapKey + " succeeded");
        }
        return session;
    }

    /**
     * A missing entry is an internal error rather than Unauthorized, so authenticateLocal does not
     * retry it. The precondition is a LOCAL entry holding salt and hash; the supplied password is
     * hashed with the stored salt and the hex strings are compared.
     */
    static DSSession _authenticateLocal(String userName, String password, String authMapKey) throws FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized {

        Map authMap = mads.internalOnlyGetInstance("/__auth", authMapKey);

        if (authMap == null) {
            throw new FFHttpExceptionInternalServerError("No auth credentials for user " + userName + "!");
        }
        else {
            String retrievedSaltHexString = authMap.get(KEY_SALT).toString();
            byte[] retrievedSalt = Utils.fromHexString(retrievedSaltHexString);

            String retrievedHashHexString = authMap.get(KEY_HASH).toString();
            Utils.fromHexString(retrievedHashHexString);

            // Generate hash from supplied password and salt
            byte[] suppliedHash = Utils.hashPassword(password, retrievedSalt);
            String suppliedHashHexString = Utils.toHexString(suppliedHash);
            
            // The isTrace guards avoid building these strings when tracing is off.
            if (NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(CLASS_NAME, "authenticate: retrieved salt: " + retrievedSaltHexString);
            if (NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(CLASS_NAME, "authenticate: retrieved hash: " + retrievedHashHexString);
            if (NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(CLASS_NAME, "authenticate: computed  hash: " + suppliedHashHexString);
            
            if (suppliedHashHexString.equals(retrievedHashHexString)) {
                // A login returns the stored session id rather than a new one, so logging in from
                // one client does not end sessions held elsewhere; only the creation time is
                // refreshed.
                return updateSessionEntry(authMap.get(KEY_USER_GUID).toString(), authMap.get(KEY_SESSION_ID).toString());
            } else {
                throw new FFHttpExceptionUnauthorized("Incorrect password");
            }
        }
    }

    /**
     * The user must already be registered under the TWITTER key; the provider is then asked to
     * confirm the screen name, and on success the stored session is returned.
     */
    private static DSSession authenticateTwitter(String twitterID, String xAuthServiceProvider, String xVerifyCredentialsAuthorization)
            throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionUnauthorized {

        String authMapKey = getAuthMapKey(UserAuthDomain.TWITTER, twitterID);
        Map authMap = mads.internalOnlyGetInstance("/__auth", authMapKey);

        if (authMap == null) {
            throw new FFHttpExceptionInternalServerError("No registered user " + authMapKey + "!");
        }
        else {
            boolean idAndTokenMatch = verifyTwitterCredentials(twitterID, xAuthServiceProvider, xVerifyCredentialsAuthorization);
            if (idAndTokenMatch) {
                return updateSessionEntry(authMap.get(KEY_USER_GUID).toString(), authMap.get(KEY_SESSION_ID).toString());
            } else {
                throw new FFHttpExceptionUnauthorized("Twitter screen name in verification response does not match supplied user name");
            }
        }
    }

    /**
     * Same flow as the Twitter login: registration is required, the token is checked with
     * Facebook, and the stored session id is returned.
     */
    private static DSSession authenticateFacebook(String faceBookID, String faceBookAccessToken)
            throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionUnauthorized {

        String authMapKey = getAuthMapKey(UserAuthDomain.FACEBOOK, faceBookID);
        Map authMap = mads.internalOnlyGetInstance("/__auth", authMapKey);

        if (authMap == null) {
            throw new FFHttpExceptionInternalServerError("No registered user " + authMapKey + "!");
        }
        else {
            boolean idAndTokenMatch = verifyFacebookIdAndTokenMatch(faceBookID, faceBookAccessToken);
            if (idAndTokenMatch) {
                return updateSessionEntry(authMap.get(KEY_USER_GUID).toString(), authMap.get(KEY_SESSION_ID).toString());
            } else {
                throw new FFHttpExceptionUnauthorized("Facebook ID and access token do not match");
            }
        }
    }

    /**
     * Builds a new map stamped with the current time, so each call restarts the expiry window. In
     * read-only mode nothing is written, but a DSSession with a fresh expiry is still returned.
     */
    public static DSSession updateSessionEntry(String userGuid, String sessionId) throws ServiceException, FFHttpExceptionInternalServerError {
        // Sessions are stored in /__sessions, separately from the /__auth entry holding the password hash
        HashMap<String, Object> sessionMap = new HashMap<String, Object>();
        long sessionCreatedAt = System.currentTimeMillis();
        sessionMap.put(KEY_USER_GUID, userGuid);
        sessionMap.put(KEY_SESSION_ID_TIME, sessionCreatedAt);
        sessionMap.put(KEY_SESSION_ID, sessionId);

        if (! AppConfig.getInstance().isReadOnly()) {
            mads.internalOnlyCreateOrUpdateInstance("/__sessions", userGuid, sessionMap);
        }

        return new DSSession(sessionId, userGuid, getSessionExpires(sessionMap));
    }

    /**
     * Stamps the current time into the caller's map, which is changed in place, and stores it; in
     * read-only mode the write is skipped silently.
     */
    public static void updateAuthEntry(String authMapKey, Map authMap) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
        long sessionCreatedAt = System.currentTimeMillis();
        authMap.put(KEY_SESSION_ID_TIME, sessionCreatedAt);
        
        if (! AppConfig.getInstance().isReadOnly()) {
            mads.internalOnlyCreateOrUpdateInstance("/__auth", authMapKey, authMap);
        }
    }

    /**
     * For example, a creation time of 1,000,000 ms and a timeout of 3,600,000 ms give an expiry at
     * 4,600,000 ms. It accepts any map holding the time key, whether an auth entry or a session
     * entry.
     */
    public static Date getSessionExpires(Map authMap) {
        Date sessionCreated = new Date(Long.valueOf(authMap.get(KEY_SESSION_ID_TIME).toString()));
        Date expires = new Date(sessionCreated.getTime() + AppConfig.getInstance().getSessionTimeoutInMillis());
        NoServerLoggerWrapper.trace(CLASS_NAME, "Session for " + authMap + " will expire at " + expires);
        return expires;
    }

    /**
     * Sends a GET to the supplied provider URL with the supplied Authorization header, then
     * compares the returned screen_name with twitterID. Transport or parse failures throw
     * Unauthorized, while a name mismatch returns false so that callers can choose their own
     * message.
     */
    private static boolean verifyTwitterCredentials(String twitterID, String xAuthServiceProvider, String xVerifyCredentialsAuthorization) throws FFHttpExceptionUnauthorized {
        HttpURLConnection hc;
        int respCode;
        try {
            URL url = new URL(xAuthServiceProvider);
            hc = (HttpURLConnection) url.openConnection();
            hc.setRequestMethod("GET");
            hc.setRequestProperty("Authorization", xVerifyCredentialsAuthorization);
            NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Sending HTTP GET to [" + xAuthServiceProvider + "]");
            respCode = hc.getResponseCode();
        } catch (IOException e) {
            throw new FFHttpExceptionUnauthorized("Failed to verify Twitter credentials : " + e.getMessage(), e);
        }

        // Integer division maps the status to its class: 404/100 is 4 and 503/100 is 5, both
        // errors, while 200/100 is 2 and is accepted.
        boolean isErrorResponse = (respCode/100 == 4 || ((respCode/100 == 5)));

        if (isErrorResponse) {
            throw new FFHttpExceptionUnauthorized("Failed to verify Twitter credentials: HTTP response code " + respCode);
        } else {
            BufferedInputStream is;
            try {
                is = new BufferedInputStream(hc.getInputStream());
            } catch (IOException e) {
                throw new FFHttpExceptionUnauthorized("Failed to process response from Twitter: " + e.getMessage(), e);
            }

            String responseJson = convertStreamToString(is);

            NoServerLoggerWrapper.info(CLASS_NAME, "Got response: " + responseJson + " from Twitter verification request");

            Object responseObj = JSUtils.deserialize(responseJson);
            if (responseObj != null && responseObj instanceof Map) {
                Map responseMap = (Map) responseObj;

                String responseTwitterID = (String) responseMap.get("screen_name");

                // If the response has no screen_name, equals(null) is false, which counts as a
                // mismatch.
                return twitterID.equals(responseTwitterID);
            } else {
                throw new FFHttpExceptionUnauthorized("Failed to verify Twitter credentials: Could not parse response");
            }
        }
    }

    /**
     * Asks the Graph "me" endpoint, with the token as a query parameter, whose account the token
     * belongs to, and returns whether that id equals the claimed faceBookID. The status handling
     * matches verifyTwitterCredentials.
     */
    private static boolean verifyFacebookIdAndTokenMatch(String faceBookID, String faceBookAccessToken) throws FFHttpExceptionUnauthorized {

        HttpURLConnection hc;
        int respCode;

        try {
            URL url = new URL("https://graph.facebook.com/me?access_token=" + faceBookAccessToken);
            hc = (HttpURLConnection) url.openConnection();
            hc.setRequestMethod("GET");
            respCode = hc.getResponseCode();
        } catch (IOException e) {
            throw new FFHttpExceptionUnauthorized("Failed to verify Facebook access token: " + e.toString(), e);
        }

        boolean isErrorResponse = (respCode/100 == 4 || ((respCode/100 == 5)));

        if (isErrorResponse) {
            throw new FFHttpExceptionUnauthorized("Failed to verify Facebook access token: HTTP response code " + respCode);
        } else {

            BufferedInputStream is;
            try {
                is = new BufferedInputStream(hc.getInputStream());
            } catch (IOException e) {
                throw new FFHttpExceptionUnauthorized("Failed to verify Facebook access token: " + e.toString(), e);
            }

            String responseJson = convertStreamToString(is);

            NoServerLoggerWrapper.info(CLASS_NAME, "Got response: " + responseJson + " from facebook access token verification request");

            Object responseObj = JSUtils.deserialize(responseJson);
            if (responseObj != null && responseObj instanceof Map) {
                Map responseMap = (Map) responseObj;

                String responseFacebookID = (String) responseMap.get("id");

                return faceBookID.equals(responseFacebookID);
            } else {
                throw new FFHttpExceptionUnauthorized("Failed to verify Facebook access token: Could not parse response");
            }
        }

    }

    /**
     * The delimiter \A matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream makes next() throw NoSuchElementException, which becomes ""; a
     * null stream also gives "". Bytes are decoded with the platform default charset.
     */
    protected static final String convertStreamToString(InputStream is) {
        if (is == null) {
            return "";
        } else {
            try {
                return new java.util.Scanner(is).useDelimiter("\\A").next();
            } catch (java.util.NoSuchElementException e) {
                return "";
            }
        }
    }

    /**
     * Dispatches on the authDomain entry; valueOf is not guarded here, so a missing or unknown
     * domain leaves as NullPointerException or IllegalArgumentException. SCRIPT reaches default
     * and becomes an internal error.
     */
    public static DSSession authenticate(Map credentials) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, ServiceException {
        UserAuthDomain authDomain = UserAuthDomain.valueOf((String) credentials.get("authDomain"));

        String password = (String) credentials.get("password");

        switch (authDomain) {
            case LOCAL:
                if (password == null || password.length() == 0) {
                    throw new FFHttpExceptionBadPassword("Password may not be null or blank");
                }
                return authenticateLocal((String) credentials.get("userName"), password);
            case FACEBOOK:
                // For Facebook the password entry holds the access token.
                return authenticateFacebook((String) credentials.get("userName"), password);
            case TWITTER:
                return authenticateTwitter((String) credentials.get("userName"), (String) credentials.get("X-Auth-Service-Provider"), (String) credentials.get("X-Verify-Credentials-Authorization"));
            case FFCONSOLE:
                if (password == null || password.length() == 0) {
                    throw new FFHttpExceptionBadPassword("Password may not be null or blank");
                }
                // A successful console login returns the system user's session, not a session for
                // the console user.
                return authenticateAgainstConsole((String) credentials.get("userName"), password);
            default:
                throw new FFHttpExceptionInternalServerError("AppManagerUsersAndGroups.authenticate() - cannot process authDomain " + authDomain.toString());
        }
    }

    /**
     * Three phases: POST the credentials to the console login, POST the returned console guid to
     * the permission check, then hand out the system user's stored session. Every failure in any
     * phase ends as FFHttpExceptionUnauthorized, and each phase closes its own streams in finally.
     */
    public static DSSession authenticateAgainstConsole(String userName, String password) throws FFHttpExceptionUnauthorized {
        final String loginPath = "/console/ff/login";
        final String permissionPath = "/console/ff/ext/ffPermissions";

        HttpURLConnection hc = null;
        InputStream is = null;
        InputStream es = null;
        OutputStream os = null;
        String json;
        String responseJson = null;

        String consoleUserGuid = null;

        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Authenticating " + userName + " against console");
        try {
            // The console host is "system." followed by the configured fabric domain.
            URL url = new URL("https://system." + ConfigUtil.getFabricDomain() + loginPath);
            hc = (HttpURLConnection) url.openConnection();
            hc.setRequestMethod("POST");
            hc.setDoInput(true);
            hc.setDoOutput(true);

            // Request body: {credential:{userName, password}}
            Map<String, Object> credential = new HashMap<String, Object>();
            credential.put("userName", userName);
            credential.put("password", password);
            // Jackson produces a body of the form {"credential":{"userName":...,"password":...}}.
            json = new ObjectMapper().writeValueAsString(Collections.singletonMap("credential", credential));

            hc.setRequestProperty("Content-Type", "application/json");
            os = hc.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(json);
            // Closing the writer flushes the body before getResponseCode sends the request.
            osw.close();

            int respCode = hc.getResponseCode();
            is = hc.getInputStream();
            es = hc.getErrorStream();

            // The login step accepts exactly 200; any other status is treated as failure.
            boolean isErrorResponse = respCode != 200;
            if (isErrorResponse) {
                // Just read the stream
                convertStreamToString(es);
                String message = "Console credential verification failed with response code " + respCode;
                NoServerLoggerWrapper.error(CLASS_NAME, message);
                throw new FFHttpExceptionUnauthorized(message);
            }

            responseJson = convertStreamToString(is);

            // The console session guid is found at result.authResult.session.guid
            ObjectMapper mapper = new ObjectMapper();
            JsonNode responseRootNode = mapper.readValue(responseJson, JsonNode.class);

            // If any level of the path is absent, JsonNode.get returns null and the next call
            // throws; the catch turns that into Unauthorized.
            try {
                consoleUserGuid = responseRootNode
                        .get("result")
                            .get("authResult")
                                .get("session")
                                    .get("guid")
                                        .getTextValue();
            }
            catch (Throwable t) {
                String message = "Failed to process console credential verification response - " + t.getMessage();
                NoServerLoggerWrapper.error(CLASS_NAME, message);
                throw new FFHttpExceptionUnauthorized(message, t);
            }

        } catch (FFHttpExceptionUnauthorized e) {
            throw e;
        } catch (Throwable t) {
            String message = "Failed to verify console credentials: " + t.getMessage();
            NoServerLoggerWrapper.error(CLASS_NAME, message);
            throw new FFHttpExceptionUnauthorized(message, t);
        } finally {
            // Each close has its own try, so a failure closing one stream does not stop the others
            // from being closed.
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                // Ignore
            }
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                // Ignore
            }
            try {
                if (es != null) es.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        // Now check if this user has the correct permissions for this app...

        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Checking if authenticated console user " + userName + " has permission for this app");

        try {
            // The same connection and stream variables are reused for the second request; the
            // first phase's finally has already closed the earlier streams.
            URL url = new URL("https://system." + ConfigUtil.getFabricDomain() + permissionPath);
            hc = (HttpURLConnection) url.openConnection();
            hc.setRequestMethod("POST");
            hc.setDoInput(true);
            hc.setDoOutput(true);

            String domain = AppLoader.getApplication().getDomain();
            String context = AppLoader.getApplication().getApplicationContext();

            // The body carries the console guid from the login step plus this application's domain
            // and context.
            json = "{" +
                        "userGuid:'" + consoleUserGuid + "', " +
                        "domain:'" + domain + "', " +
                        "context:'" + context + "'" +
                    "}";

            hc.setRequestProperty("Content-Type", "application/json");
            os = hc.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(json);
            osw.close();

            int respCode = hc.getResponseCode();
            is = hc.getInputStream();
            es = hc.getErrorStream();

            // Unlike the login step, any status outside 4xx and 5xx counts as success here.
            boolean isErrorResponse = (respCode/100 == 4 || ((respCode/100 == 5)));

            if (isErrorResponse) {
                // Just read the stream
                responseJson = convertStreamToString(es);
                String message = "Failed to check permissions - response was " + responseJson;
                NoServerLoggerWrapper.error(CLASS_NAME, message);
                throw new FFHttpExceptionUnauthorized(message);
            } else {
                responseJson = convertStreamToString(is);
                NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Response from permissions check was " + responseJson);

                ObjectMapper mapper = new ObjectMapper();
                // Jackson maps the response into Permission; a false result means the console user
                // lacks rights for this app, and mapping failures go to the generic catch.
                Permission p = mapper.readValue(responseJson, Permission.class);
                if (! p.isResult()) {
                    String message = "Authenticated console user " + userName + " does not have system privileges for this app";
                    NoServerLoggerWrapper.error(CLASS_NAME, message);
                    throw new FFHttpExceptionUnauthorized(message);
                }
            }

        } catch (FFHttpExceptionUnauthorized e) {
            throw e;
        } catch (Throwable t) {
            throw new FFHttpExceptionUnauthorized("Failed to verify console credentials: " + t.getMessage(), t);
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                // Ignore
            }
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                // Ignore
            }
            try {
                if (es != null) es.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Authenticated console user " + userName + " has system privileges for this app - logging in as system");

        try {
            // The system entry is fetched under its bare LOCAL key, "system".
            String authMapKey = getAuthMapKey(UserAuthDomain.LOCAL, "system");
            Map authMap = mads.internalOnlyGetInstance("/__auth", authMapKey);

            if (authMap == null) {

                String message = "System user session not found!!!";
                NoServerLoggerWrapper.error(CLASS_NAME, message);
                throw new FFHttpExceptionUnauthorized(message);

            } else {
                // Returns the system user's stored session id, with its creation time refreshed.
                return updateSessionEntry(authMap.get(KEY_USER_GUID).toString(), authMap.get(KEY_SESSION_ID).toString());
            }
        } catch (FFHttpExceptionUnauthorized e) {
            throw e;
        } catch (Throwable t) {
            String message = "Failed to retrieve session for system user - " + t.getMessage();
            NoServerLoggerWrapper.error(CLASS_NAME, message);
            throw new FFHttpExceptionUnauthorized(message, t);
        }
    }

    /**
     * Jackson bean for the permission-check response; the no-argument constructor and setters let
     * readValue fill it.
     */
    public static class Permission {
        boolean result;
        String statusMessage;

        public Permission() {
        }

        public Permission(boolean result, String statusMessage) {
            this.result = result;
            this.statusMessage = statusMessage;
        }

        public boolean isResult() {
            return result;
        }

        public void setResult(boolean result) {
            this.result = result;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }
    }

    /**
     * Stand-alone round-trip check of the hex conversion: it turns 1,000,000 random 16-byte salts
     * into hex and back and prints how many did not match. It uses a local java.util.Random, which
     * hides the SecureRandom field.
     */
    public static void main(String[] args) throws FFHttpExceptionInternalServerError {
        Random random = new Random();

        int numFails = 0;
        int numIters = 1000000;
                
        for (int i = 0; i < numIters; i++) {
            // Generate random salt
            byte[] salt = new byte[16];
            random.nextBytes(salt);

            // Check to/from salt
            String saltHex = Utils.toHexString(salt);
            byte[] retrievedSalt = Utils.fromHexString(saltHex);
            if (! Arrays.equals(salt, retrievedSalt)) {
                numFails++;
            }
        }

        System.out.println("Salt didn't match in " + numFails + " out of " + numIters + " iterations");
    }

    /**
     * Valid only for LOCAL users and when not read-only. It writes a new salt, hash and session id
     * into the auth entry (looked up by bare user name, the LOCAL key format), then mirrors the
     * new session into "/__sessions". Any previously issued session id then fails
     * _isCurrentSessionId.
     */
    public static void resetPassword(FFUser user, String password) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden {
        if (AppConfig.getInstance().isReadOnly()) {
            throw new FFHttpExceptionForbidden("The application is currently in a read-only state");
        }

        if (user.getAuthDomain() != UserAuthDomain.LOCAL) {
            throw new FFHttpExceptionBadRequest("Can only reset passwords for users in the LOCAL domain");
        }

        validatePassword(user.getGuid(), password);

        Map authMap = mads.internalOnlyGetInstance("/__auth", user.getUserName());
        if (authMap == null) {
            throw new FFHttpExceptionInternalServerError("No auth credentials for user " + user.getUserName() + "!");
        }

        // Generate random salt and hash the password
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] hash = Utils.hashPassword(password, salt);
        String saltHexString = Utils.toHexString(salt);
        String hashHexString = Utils.toHexString(hash);
        NoServerLoggerWrapper.trace(CLASS_NAME, "ResetPassword: salt: " + saltHexString);
        NoServerLoggerWrapper.trace(CLASS_NAME, "ResetPassword: hash: " + hashHexString);

        // The new session id replaces the old one in both stores, forcing clients that still hold
        // the old id to log in again.
        String nonce = UUIDUtil.getURLSafeBase64UUID();
        authMap.put(KEY_SESSION_ID, nonce);
        authMap.put(KEY_SESSION_ID_TIME, System.currentTimeMillis());
        authMap.put(KEY_SALT, saltHexString);
        authMap.put(KEY_HASH, hashHexString);
        mads.internalOnlyCreateOrUpdateInstance("/__auth", user.getUserName(), authMap);
        // Sessions are checked against /__sessions, so replace the session there too
        updateSessionEntry(user.getGuid(), nonce);
    }

    // Really simple password validation - between 8 and 50 chars long, has at least one digit, at least one lowercase letter
    // and at least one upper case letter
    public static Pattern passwordPattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,50})");
    /**
     * Thrown as the message of FFHttpExceptionBadPassword when the pattern check fails.
     */
    public static String passwordPatternMismatchMessage = "Password must be between 8 and 50 characters long, must contain at least one digit, at least one lowercase letter and at least one uppercase letter";
    /**
     * The system and anonymous guids skip every check. A null or empty password always fails; the
     * pattern is applied only when validation is enabled in config, and matches() must cover the
     * whole string. For example "abcdefg1" fails (no capital), "Short1A" fails (7 characters),
     * "Abcdefg1" passes, and a password with a line break fails because "." does not match it.
     */
    public static void validatePassword(String userGuid, String password) throws FFHttpExceptionBadRequest {
        // Don't validate system or anonymous
        if (! USER_SYSTEM_USER_GUID.equals(userGuid) && ! USER_ANONYMOUS_USER_GUID.equals(userGuid)) {
            if (password == null || password.length() == 0) {
                throw new FFHttpExceptionBadPassword("Password may not be null");
            } else {
                if (AppConfig.getInstance().isValidatingPasswords()) {
                    Matcher matcher = passwordPattern.matcher(password);
                    if (! matcher.matches()) {
                        throw new FFHttpExceptionBadPassword(passwordPatternMismatchMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Returns false when no entry exists. An entry without a user guid, such as the empty entry
     * register creates before the user record is stored, is deleted and also reported as not
     * registered.
     */
    public static boolean isRegistered(UserAuthDomain authDomain, String userName) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionNotFound {
        String authMapKey = getAuthMapKey(authDomain, userName);

        Map authMap = mads.internalOnlyGetInstance("/__auth", authMapKey);
        
        if (authMap == null) {
            return false;
        }
        
        if (authMap.get(KEY_USER_GUID) == null) {
            NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Found /__auth auth entry without associated user guid - deleting");
            mads.internalOnlyDeleteInstance("/__auth", authMapKey);
            return false;
        }
        
        return true;
    }

    /**
     * A null user is rejected outright. When the first check fails, both cached records (the auth
     * entry and the session entry) are invalidated and the check runs once more, and that second
     * answer is returned.
     */
    public static boolean isCurrentSessionId(FFUser user, String sessionId) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionNotFound {
        if (user == null) {
            throw new IllegalArgumentException("user may not be null");
        }
        boolean current = _isCurrentSessionId(user, sessionId);

        if (! current) {
            // Invalidate cached auth & session info and try again
            String authMapKey = getAuthMapKey(user.getAuthDomain(), user.getScriptAuthService(), user.getUserName());
            CachingCollection.invalidateCache("auth", "/__auth".substring(1), authMapKey);   // Ignore /
            CachingCollection.invalidateCache("auth", "/__sessions".substring(1), user.getGuid());  // Ignore /
            current = _isCurrentSessionId(user, sessionId);

            NoServerLoggerWrapper.forceInfo(CLASS_NAME, "sessionId " + sessionId +" not current for " + authMapKey);
        }

        return current;
    }

    /**
     * Returns false for a null user, a missing session record or a different session id; otherwise
     * the session is current while its age is strictly below the timeout. With a 1,800,000 ms
     * timeout, an age of 1,799,999 passes and 1,800,000 fails. Since logins refresh the time, age
     * counts from the latest login.
     */
    static boolean _isCurrentSessionId(FFUser user, String sessionId) throws FFHttpExceptionInternalServerError, ServiceException {
        // Is this the current session ID for the specified user?
        if (user == null) {
            return false;
        }

        Map sessionMap = getSessionMap(user);

        if (sessionMap == null) {
            NoServerLoggerWrapper.warn(CLASS_NAME, "No session info found for " + user.getUserName());
            return false;
        }

        if (! sessionMap.get(KEY_SESSION_ID).equals(sessionId)) {
            NoServerLoggerWrapper.warn(CLASS_NAME, "Incorrect session ID presented for user " + user.getUserName() + " - (probably due to password change; user should re-login)");
            return false;
        }

        // Check session has not expired
        long sessionAge = getSessionAge(sessionMap);
        return sessionAge < AppConfig.getInstance().getSessionTimeoutInMillis();
    }

    /**
     * Rebuilds a DSSession from a stored map, deriving the expiry through getSessionExpires.
     */
    public static DSSession toSession(Map sessionMap) {
        return new DSSession(sessionMap.get(KEY_SESSION_ID).toString(), sessionMap.get(KEY_USER_GUID).toString(), getSessionExpires(sessionMap));
    }

    /**
     * Reads "/__sessions" by guid first. If that is missing it falls back to the user's "/__auth"
     * entry, which also carries a session id and time, and copies that entry into "/__sessions" so
     * that later lookups hit the first store.
     */
    public static Map getSessionMap(FFUser user) throws FFHttpExceptionInternalServerError, ServiceException {
        boolean usedOldSearch = false;

        Map sessionMap = mads.internalOnlyGetInstance("/__sessions", user.getGuid());

        if (sessionMap == null) {
            // Not found in /__sessions - fall back to the /__auth entry
            usedOldSearch = true;
            sessionMap = mads.internalOnlyGetInstance(
                    "/__auth",
                    getAuthMapKey(user.getAuthDomain(), user.getScriptAuthService(), user.getUserName()));
        }

        if (sessionMap != null && usedOldSearch) {
            // Migrate the entry found in /__auth into /__sessions/<guid>
            mads.internalOnlyCreateInstance("/__sessions", user.getGuid(), sessionMap);
        }

        return sessionMap;
    }

    /**
     * Age is now minus the stored time; for example, a time stored at 1,000 ms read at 5,000 ms
     * gives 4,000 ms.
     */
    public static long getSessionAge(Map authMap) {
        Date sessionCreated = new Date(Long.valueOf(authMap.get(KEY_SESSION_ID_TIME).toString()));
        Date now = new Date();
        return now.getTime() - sessionCreated.getTime();
    }

    /**
     * Wraps the given map without copying it, so setUserGuid writes into that map. The constructor
     * requires an authDomain entry, and a scriptAuthService entry when the domain is SCRIPT. The
     * getters cast the stored values to String.
     */
    public static class RegisterRequest {
        private Map requestMap;
        private boolean active;

        public RegisterRequest(Map requestMap, boolean active) throws FFHttpExceptionBadRequest {
            this.requestMap = requestMap;

            if(!requestMap.containsKey("authDomain")) {
                throw new FFHttpExceptionBadRequest("Invalid RegisterRequest - no authDomain supplied");
            }

            // Compares the stored domain text with SCRIPT's name, so only the exact upper-case
            // "SCRIPT" triggers the service requirement.
            if(requestMap.get("authDomain").equals(UserAuthDomain.SCRIPT.name()) && !requestMap.containsKey("scriptAuthService")) {
                throw new FFHttpExceptionBadRequest("Invalid RegisterRequest - no scriptAuthService supplied for authDomain " + UserAuthDomain.SCRIPT);
            }

            this.active = active;
        }

        public Map getRequestMap() {
            return requestMap;
        }

        public UserAuthDomain getUserAuthDomain(){
            // Parsed on every call; an invalid name throws IllegalArgumentException here, which
            // validateRegisterRequest checks for in advance.
            return UserAuthDomain.valueOf((String) requestMap.get("authDomain"));
        }

        public String getUserScriptAuthService(){
            return (String) requestMap.get("scriptAuthService");
        }

        public String getUserGuid(){
            return (String) requestMap.get("guid");
        }

        /**
         * Writes into the wrapped map, which register relies on when it assigns or overrides the
         * guid.
         */
        public void setUserGuid(String guid){
            requestMap.put("guid", guid);
        }

        public String getUserName(){
            return (String) requestMap.get("userName");
        }

        /**
         * For Facebook requests this entry holds the access token, not a password.
         */
        public String getPassword(){
            return (String) requestMap.get("password");
        }

        public String getFirstName(){
            return (String) requestMap.get("firstName");
        }

        public String getLastName(){
            return (String) requestMap.get("lastName");
        }

        public String getEmail(){
            return (String) requestMap.get("email");
        }

        /**
         * Set by the constructor from its active argument: config-driven in
         * validateRegisterRequest and true for the built-in users.
         */
        public boolean isActive() {
            return active;
        }

        public String getXAuthServiceProvider() {
            return (String) requestMap.get("X-Auth-Service-Provider");
        }

        public String getXVerifyCredentialsAuthorization() {
            return (String) requestMap.get("X-Verify-Credentials-Authorization");
        }

        @Override
        public String toString() {
            return "RegisterRequest{" +
                    "requestMap=" + requestMap +
                    ", active=" + active +
                    '}';
        }
    }
}
