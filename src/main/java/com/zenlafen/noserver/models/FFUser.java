/*
 * Models a stored user as an FFModel in the "/FFUser" collection, with typed getters over the
 * model's property map. A new user comes from a registration request. An existing user is loaded
 * by guid and wrapped through fromFFModel, which shares the loaded model's map. getUser answers
 * "system" and "anonymous" with special users instead of a lookup, and getGroupWithName resolves
 * the user's "groups" grab bag entry by entry to find a group by name.
 */
package com.zenlafen.noserver.models;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.security.UserAuthDomain;
import com.zenlafen.noserver.service.AppDataService;
import com.zenlafen.noserver.service.MainAppDataService;
import com.zenlafen.noserver.service.ValidatingAppDataService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FFUser extends FFModel {

    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_USER_FIRST_NAME = "firstName";
    public static final String KEY_USER_LAST_NAME = "lastName";
    public static final String KEY_USER_EMAIL = "email";
    public static final String KEY_USER_ACTIVE = "active";
    public static final String KEY_USER_AUTH_DOMAIN = "authDomain";
    public static final String KEY_USER_SCRIPT_AUTH_SERVICE = "scriptAuthService";

    public static final String FFCONSOLE_USERNAME_PREFIX = "FFCONSOLE.";


    private FFUser() throws FFHttpExceptionBadRequest {
    }

    /**
     * Create a new user from a registration request; the request supplies the user's guid and properties.
     */
    public FFUser(AppManagerUsersAndGroups.RegisterRequest rr) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden {
        // The registration's user guid fills both the author and the guid arguments, in the same
        // order FFUserGroup's constructor uses.
        super(ResourceCollection.getResourceCollection("/FFUser"), ObjectType.getObjectType("FFUser"), rr.getUserGuid(), rr.getUserGuid());

        updateFromHttpRequestMap(rr.getRequestMap(), true);

        // The keys are copied first so that entries can be removed while the loop runs. Each key
        // whose value is null is dropped.
        Set<String> keySet = new HashSet<String>(map.keySet());
        for (String key : keySet) {
            if (map.get(key) == null) {
                map.remove(key);
            }
        }

        // Overwrite whatever user has supplied for special properties
        map.put(KEY_USER_ACTIVE, rr.isActive());
        // These puts come after the null-stripping, so a null script auth service stays in the map
        // as an explicit null entry. The auth domain is stored by enum name, which getAuthDomain
        // reads back with valueOf.
        map.put(KEY_USER_AUTH_DOMAIN, rr.getUserAuthDomain().name());
        map.put(KEY_USER_SCRIPT_AUTH_SERVICE, rr.getUserScriptAuthService());
        map.remove("password"); // clean out the non-standard password field

        // Now the map has to be put through metadata generation and validation
        ValidatingAppDataService.updateMetaData(this);
        ValidatingAppDataService.validateAgainstMetaData(this);

    }

    /**
     * Construct an FFUser from the FFModel superclass
     */
    public static FFUser fromFFModel(FFModel that) throws FFHttpExceptionBadRequest {
        if (that == null) return null;
        FFUser user = new FFUser();
        user.map = that.map;
        // A model whose userName is missing, or blank as judged by nullOrBlank, is rejected as a
        // bad request. The user shares the model's map, so later changes made through either
        // object show in both.
        if (nullOrBlank(user.getUserName()))
            throw new FFHttpExceptionBadRequest("UserName may not be null or blank");
        return user;
    }

    public static FFUser getUser(String userGuid) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionNotFound {
        // Check for the special users
        if ("system".equals(userGuid)) return AppManagerUsersAndGroups.getSystemUser();
        if ("anonymous".equals(userGuid)) return AppManagerUsersAndGroups.getAnonymousUser();
        try {
            // If the lookup yields null, fromFFModel returns null and so does getUser. A
            // JavaScript error from the lookup is rethrown as an internal server error.
            return fromFFModel(MainAppDataService.getInstance().getInstance("/FFUser", userGuid));
        } catch (FFHttpExceptionJavascriptError e) {
            throw new FFHttpExceptionInternalServerError("getUser failed with javascript error " + e.toString(), e);
        }
    }

    // When set, the user's groups are read without ordering
    public static boolean USE_PERFORMANCE_HACK = true;

    public FFUserGroup getGroupWithName(String groupName) throws ServiceException, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        List<FFGrabBagItem> list;
        // Both branches read the same "groups" grab bag. When several groups share a name, the
        // first one in list order is returned, so with the unordered read it is not fixed which
        // one that is.
        if (USE_PERFORMANCE_HACK) {
            list = MainAppDataService.getInstance().grabBagGetAllUnordered(this, "groups");
        } else {
            list = MainAppDataService.getInstance().grabBagGetAll(this, "groups", null);
        }
        for (FFGrabBagItem grabBagItem : list) {
            // Each entry costs a separate lookup by its ffUrl, and entries whose object is not
            // found are skipped.
            FFModel group = MainAppDataService.getInstance().getInstanceFromFFUrl(grabBagItem.getFfUrl());
            if (group != null) {
                FFUserGroup actualGroup = FFUserGroup.fromFFModel(group);
                // fromFFModel rejects groups without a name, so getGroupName is non-null here.
                if (actualGroup.getGroupName().equals(groupName)) {
                    return actualGroup;
                }
            }
        }
        return null;
    }

    public boolean isActive() {
        // The active value must be present as a Boolean; a missing entry fails on unboxing with
        // NullPointerException.
        return ((Boolean) map.get(KEY_USER_ACTIVE)).booleanValue();
    }

    public void setActive(boolean active) {
        super.setIvar(KEY_USER_ACTIVE, active);
    }

    public String getEmail() {
        return (String) map.get(KEY_USER_EMAIL);
    }

    public void setEmail(String email) {
        super.setIvar(KEY_USER_EMAIL, email);
    }

    public String getUserName() {
        return (String) map.get(KEY_USER_NAME);
    }

    public UserAuthDomain getAuthDomain() {
        String authDomain = (String) map.get(KEY_USER_AUTH_DOMAIN);
        // A user with no stored domain counts as LOCAL. A stored name that is not a UserAuthDomain
        // constant makes valueOf throw IllegalArgumentException.
        if (authDomain == null) authDomain = UserAuthDomain.LOCAL.name();
        return UserAuthDomain.valueOf(authDomain);
    }

    public String getScriptAuthService() {
        return (String) map.get(KEY_USER_SCRIPT_AUTH_SERVICE);
    }


    // Redefine the create method to return a FFUser instead of an FFModel
    @Override
    public FFUser create(AppDataService ads) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        super.create(ads);
        return this;
    }

    @Override
    public FFUser update(AppDataService ads) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        super.update(ads);
        return this;
    }

    public String toString() {
        return "FFUser: Map is\n" + toJSON();
    }

}
