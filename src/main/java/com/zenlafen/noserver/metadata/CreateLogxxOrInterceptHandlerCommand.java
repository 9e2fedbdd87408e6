/*
 * Parses a CREATE command for a named log or intercept script and stores it in a handler map
 * supplied by the caller. The caller chooses both the map and the label used in messages. The
 * constructor reads the name, AS and the script type, then takes the script body from the raw
 * command text.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;

import java.util.LinkedHashMap;
import java.util.StringTokenizer;

class CreateLogxxOrInterceptHandlerCommand extends AppConfigCommand {
    private String handlerName;
    private Script script;
    /**
     * Held by reference, so updateAppConfig writes straight into the caller's map.
     */
    private LinkedHashMap<String, Script> handlersMap;  // log or intercept map
    String handlerTypeName;

    public CreateLogxxOrInterceptHandlerCommand(StringTokenizer st, String commandString, String _handlerTypeName, LinkedHashMap<String, Script> _handlersMap) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError {
        handlersMap = _handlersMap;
        handlerTypeName = _handlerTypeName;

        handlerName = st.nextToken();

        expect(st, "AS", "CREATE " + handlerTypeName + " HANDLER");
        String scriptTypeString = expect(st, "CREATE " + handlerTypeName + " HANDLER command incomplete - missing script type");
        ScriptType scriptType = null;
        try {
            scriptType = ScriptType.valueOf(scriptTypeString.toLowerCase());
        } catch (Throwable t) {
            throw new FFHttpExceptionBadRequest("CREATE " + handlerTypeName + " HANDLER: Invalid script type " + scriptTypeString);
        }

        if (!st.hasMoreTokens()) {
            throw new FFHttpExceptionBadRequest("CREATE " + handlerTypeName + " HANDLER command incomplete - missing script code");
        }
        // As in the other CREATE commands, the text after the first colon of the full command is
        // the script.
        String scriptString = commandString.substring(commandString.indexOf(":") + 1);
        script = new Script(scriptType, scriptString);
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws FFHttpExceptionBadRequest {
        // put replaces any script already stored under this name, so re-creating a handler
        // overwrites it instead of failing as CREATE HANDLER does.
        handlersMap.put(handlerName, script);
        return "Added new " + script.getScriptType() + handlerTypeName + " event handler [" + handlerName + "]";
    }
}
