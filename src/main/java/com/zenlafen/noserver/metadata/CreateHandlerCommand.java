/*
 * Parses a CREATE HANDLER command into a named event handler that is bound to one resource
 * collection and one event type, and registers it when updateAppConfig runs. The constructor reads
 * the tokens in a fixed order: handler name, handler type, ON, collection name, event type, AS and
 * script type. The script body is then cut from the raw command text rather than read from the
 * tokenizer. Every check that does not depend on handlers already defined happens while parsing,
 * so updateAppConfig only enforces name uniqueness and adds the handler.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;

import java.util.StringTokenizer;

class CreateHandlerCommand extends AppConfigCommand {
    private String handlerName;
    private ResourceCollection resourceCollection;
    private AppEventType appEventType;
    private AppEventHandler.HandlerType handlerType = AppEventHandler.HandlerType.ASYNC;
    private Script script;

    public CreateHandlerCommand(StringTokenizer st, String commandString) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError {
        handlerName = st.nextToken();
        String handlerTypeStr = expect(st, "CREATE HANDLER missing HandlerType - must supply as PRE or POST or ASYNC");
        // A literal ON here means the handler type was left out and the tokenizer has already
        // reached the ON keyword, so the missing-type error is raised instead of the invalid-type
        // one.
        if (handlerTypeStr.equalsIgnoreCase("ON")) {
            throw new FFHttpExceptionBadRequest("CREATE HANDLER missing HandlerType - must supply as PRE or POST or ASYNC");
        }

        try {
            // Matching is case-insensitive, so pre becomes PRE, and any failure from valueOf is
            // turned into a bad request.
            handlerType = AppEventHandler.HandlerType.valueOf(handlerTypeStr.toUpperCase());
        } catch (Throwable t) {
            throw new FFHttpExceptionBadRequest("Invalid HandlerType " + handlerTypeStr + " : " + "Must supply as PRE or POST or ASYNC");
        }

        expect(st, "ON", "CREATE HANDLER");
        String collectionName = expect(st, "CREATE HANDLER command incomplete - missing type name");
        // The collection is resolved at parse time, so updateAppConfig works on this object and
        // does not use its appConfig argument.
        resourceCollection = ResourceCollection.getResourceCollection(collectionName);
        if (resourceCollection == null) {
            throw new FFHttpExceptionBadRequest("CREATE HANDLER: No collection at " + collectionName);
        }

        String appEventTypeString = expect(st, "CREATE HANDLER command incomplete - missing event type - must be one of CREATE, UPDATE, DELETE, GRABBAG_ADD or GRABBAG_REMOVE");
        try {
            appEventType = AppEventType.valueOf(appEventTypeString.toUpperCase());
        } catch (Throwable t) {
            throw new FFHttpExceptionBadRequest("CREATE HANDLER: Unknown crud method " + appEventTypeString);
        }
        // RETRIEVE is a valid event type, but only together with a POST handler; PRE or ASYNC on
        // RETRIEVE is rejected.
        if (appEventType == AppEventType.RETRIEVE && handlerType != AppEventHandler.HandlerType.POST) {
            throw new FFHttpExceptionBadRequest("CREATE HANDLER: Retrieve event handlers can only be of type POST (i.e. after retrieval)");
        }

        expect(st, "AS", "CREATE HANDLER");
        String scriptTypeString = expect(st, "CREATE HANDLER command incomplete - missing script type");
        ScriptType scriptType = null;
        try {
            scriptType = ScriptType.valueOf(scriptTypeString.toLowerCase());
        } catch (Throwable t) {
            throw new FFHttpExceptionBadRequest("CREATE HANDLER: Invalid script type " + scriptTypeString);
        }

        if (!st.hasMoreTokens()) {
            throw new FFHttpExceptionBadRequest("CREATE HANDLER command incomplete - missing script code");
        }
        // The script body is everything after the first colon in the whole command, e.g. a command
        // ending AS javascript:doIt(); gives doIt();. With no colon, indexOf returns -1 and the
        // whole command becomes the script.
        String scriptString = commandString.substring(commandString.indexOf(":") + 1);
        script = new Script(scriptType, scriptString);
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws FFHttpExceptionBadRequest {
        // Names are unique within one collection only, so the same handler name may still be used
        // on a different collection.
        if (resourceCollection.getEventHandlers().containsKey(handlerName)) {
            throw new FFHttpExceptionBadRequest("Event Handler names must be unique per collection - handler with name " + handlerName + " has already been defined for " + resourceCollection.getCollectionName());
        }
        resourceCollection.addEventHandler(new AppEventHandler(handlerName, appEventType, handlerType, script));
        return "Added new " + script.getScriptType() + " " + handlerType + " event handler [" + handlerName + "] on " + resourceCollection.getCollectionName() + " " + appEventType;
    }
}
