/*
 * Parses "CREATE ALIAS ON OBJECTTYPE <type> GRABBAG <name> AS <alias>" into the resolved object
 * type and the two names, then records the alias in that type's alias map when applied.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;

import java.util.StringTokenizer;

class CreateAliasCommand extends AppConfigCommand {

    private ObjectType objectType;
    private String aliasFrom;
    private String aliasTo;

    /**
     * Receives the tokenizer positioned after ALIAS; the keywords are checked in fixed order, and
     * the object type must already be defined when the command is parsed, not when it is applied.
     */
    public CreateAliasCommand(StringTokenizer st)
                throws FFHttpExceptionBadRequest, ServiceException {
        String exceptionMsgPrefix = "CREATE ALIAS";
        expect(st, "ON", exceptionMsgPrefix);
        expect(st, "OBJECTTYPE", exceptionMsgPrefix);
        String typeName = expect(st, "CREATE ALIAS: Missing object type name");
        objectType = ObjectType.getObjectType(typeName);
        if (objectType == null) {
            throw new FFHttpExceptionBadRequest("CREATE ALIAS: Undefined OBJECTTYPE " + typeName);
        }
        expect(st, "GRABBAG", exceptionMsgPrefix);
        aliasFrom = expect(st, "CREATE ALIAS: Missing <alias from>");
        expect(st, "AS", exceptionMsgPrefix);
        aliasTo = expect(st, "CREATE ALIAS: Missing <alias to>");
    }


    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException, FFHttpExceptionBadRequest {
        // No check here - really should fail if there's no such GrabBag!!
        objectType.getAliases().put(aliasTo, aliasFrom);
        return "Created ALIAS on " + objectType.getObjectTypeName() + " GRABBAG " + aliasFrom + " AS " + aliasTo;
    }
}
