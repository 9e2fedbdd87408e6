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
    public String updateAppConfig(AppConfig amd) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        if (AppConfig.PROTECTED_OBJECT_TYPES.contains(typeName)) {
            ObjectType objectType = amd.objectTypeAt(typeName);
            objectType.clearFields();
            if (typeName.equals("FFUser")) {
                amd.createMandatoryObjectType_FFUser();
            } else if (typeName.equals("FFUserGroup")) {
                amd.createMandatoryObjectType_FFUserGroup();
            } else if (typeName.equals("FFNotificationID")) {
                amd.createMandatoryObjectType_FFNotificationID();
            } else {
                throw new IllegalArgumentException("You may not drop this object type");
            }
            return "Re-created mandatory OBJECTTYPE " + typeName;
        } else {
            amd.removeObjectType(typeName);
            return "Dropped OBJECTTYPE " + typeName;
        }
    }
}
