/*
 * Drops an object type from the application config. A type listed in PROTECTED_OBJECT_TYPES is
 * never removed; it is either reset to its mandatory definition or the drop is refused.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;

import java.util.StringTokenizer;

class DropObjectTypeCommand extends AppConfigCommand {
    private String typeName;

    public DropObjectTypeCommand(StringTokenizer st) throws FFHttpExceptionBadRequest, ServiceException {
        typeName = st.nextToken();
        if (typeName.length() < 1) {
            throw new FFHttpExceptionBadRequest("DROP OBJECTTYPE: Object Type name should be at least one character in length");
        }
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // For a protected type the fields are cleared first, then rebuilt by the matching create
        // method, so FFUser, FFUserGroup and FFNotificationID come back in their mandatory form.
        if (AppConfig.PROTECTED_OBJECT_TYPES.contains(typeName)) {
            ObjectType objectType = appConfig.objectTypeAt(typeName);
            objectType.clearFields();
            if (typeName.equals("FFUser")) {
                appConfig.createMandatoryObjectType_FFUser();
            } else if (typeName.equals("FFUserGroup")) {
                appConfig.createMandatoryObjectType_FFUserGroup();
            } else if (typeName.equals("FFNotificationID")) {
                appConfig.createMandatoryObjectType_FFNotificationID();
            } else {
                // A protected name without a create method here is refused with
                // IllegalArgumentException.
                throw new IllegalArgumentException("You may not drop this object type");
            }
            return "Re-created mandatory OBJECTTYPE " + typeName;
        } else {
            // Unprotected types are removed outright.
            appConfig.removeObjectType(typeName);
            return "Dropped OBJECTTYPE " + typeName;
        }
    }
}
