/*
 * Models a user group as an FFModel in the "/FFUserGroup" collection, identified by a group name
 * that may not contain spaces. A new group gets a generated URL-safe base64 UUID as its guid.
 * getGroup loads a stored group by guid and fromFFModel wraps it, sharing the loaded model's map
 * and enforcing the same name rule. create and update return the group itself, so callers keep the
 * subtype.
 */
package com.zenlafen.noserver.models;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.service.AppDataService;
import com.zenlafen.noserver.service.MainAppDataService;

public class FFUserGroup extends FFModel {

    private FFUserGroup() throws FFHttpExceptionBadRequest {
    }

    private FFUserGroup(String authorGuid, String groupName, String groupGuid) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        super(ResourceCollection.getResourceCollection("/FFUserGroup"), ObjectType.getObjectType("FFUserGroup"), authorGuid, groupGuid);
        // Only the space character is checked. groupName must not be null, since contains is
        // called on it directly.
        if (groupName.contains(" "))
            throw new FFHttpExceptionBadRequest("FFUserGroup - group names may not contain spaces");
        addIvar(KEY_USERGROUP_NAME, groupName);
    }

    public FFUserGroup(String authorGuid, String groupName) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // The guid is generated inside the delegating call because that call must come first.
        // setGeneratedGuid runs afterwards to record that the caller did not supply the guid.
        this(authorGuid, groupName, UUIDUtil.getURLSafeBase64UUID());
        setGeneratedGuid(true);
    }

    public static FFUserGroup getGroup(String groupGuid) throws ServiceException, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound {
        try {
            // A null result from the lookup gives null through fromFFModel. A JavaScript error is
            // rethrown as an internal server error.
            return fromFFModel(MainAppDataService.getInstance().getInstance("/FFUserGroup", groupGuid));
        } catch (FFHttpExceptionJavascriptError e) {
            throw new FFHttpExceptionInternalServerError("getGroup failed with javascript error " + e.toString(), e);
        }
    }


    public static FFUserGroup fromFFModel(FFModel that) throws FFHttpExceptionBadRequest {
        if (that == null) return null;
        FFUserGroup group = new FFUserGroup();
        group.map = that.map;
        String groupName = group.getGroupName();
        // Unlike the constructor, a missing name here produces a bad request rather than a
        // NullPointerException.
        if (groupName == null)
            throw new FFHttpExceptionBadRequest("FFUserGroup - you MUST supply a group name");
        if (groupName.contains(" "))
            throw new FFHttpExceptionBadRequest("FFUserGroup - group names may not contain spaces");
        return group;
    }


    public static final String KEY_USERGROUP_NAME = "groupName";

    public String getGroupName() {
        return (String) map.get(KEY_USERGROUP_NAME);
    }

    // Redefine the create method to return a FFUserGroup instead of an FFModel
    @Override
    public FFUserGroup create(AppDataService ads) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        super.create(ads);
        return this;
    }

    // Redefine the update method to return a FFUserGroup instead of an FFModel
    @Override
    public FFUserGroup update(AppDataService ads) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        super.update(ads);
        return this;
    }

    public String toString() {
        return "FFUserGroup: Map is\n" + toJSON();
    }
}
