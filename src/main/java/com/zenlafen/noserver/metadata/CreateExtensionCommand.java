/*
 * Parses "CREATE EXTENSION <name> [UNSECURED] AS <type>:<text>" into a name, an
 * anonymous-invocation flag and a Script, and registers it as an extension resource unless the
 * name is already taken.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;

import java.util.StringTokenizer;

class CreateExtensionCommand extends AppConfigCommand {

    private String extensionName;
    private boolean invokableAnonymously = false;
    private Script script;
    public CreateExtensionCommand(StringTokenizer st, String commandString) throws FFHttpExceptionBadRequest, FFHttpExceptionJavascriptError {
        extensionName = st.nextToken();
        // The optional UNSECURED keyword sits between the name and AS; when present, it turns on
        // anonymous invocation and the next token must then be AS.
        String asOrUnsecured = st.nextToken();
        if (asOrUnsecured.equalsIgnoreCase("UNSECURED")) {
            invokableAnonymously = true;
            if (!st.hasMoreTokens()) {
                throw new FFHttpExceptionBadRequest("CREATE EXTENSION command missing 'AS'");
            }
            asOrUnsecured = st.nextToken();
        }
        if (!asOrUnsecured.equalsIgnoreCase("AS")) {
            throw new FFHttpExceptionBadRequest("CREATE EXTENSION command missing 'AS'");
        }
        if (!st.hasMoreTokens()) {
            throw new FFHttpExceptionBadRequest("CREATE EXTENSION command incomplete - missing script type");
        }
        String scriptTypeString = st.nextToken();
        ScriptType scriptType = null;
        try {
            // The token is lower-cased before lookup, so only lower-case ScriptType constant names
            // can match; a miss is reported as an invalid type.
            scriptType = ScriptType.valueOf(scriptTypeString.toLowerCase());
        } catch (IllegalArgumentException e) { }
        if (scriptType == null) {
            throw new FFHttpExceptionBadRequest("CREATE EXTENSION: Invalid script type " + scriptTypeString);
        }
        if (!st.hasMoreTokens()) {
            throw new FFHttpExceptionBadRequest("CREATE EXTENSION command incomplete - missing script code");
        }
        // OK get the remainder of the string
        String scriptString = commandString.substring(commandString.indexOf(":") + 1);
        script = new Script(scriptType, scriptString);
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws FFHttpExceptionBadRequest {
        // Duplicate names are refused before anything is added, so the existing extension stays in
        // place.
        if (appConfig.extensionAt(extensionName) != null)
            throw new FFHttpExceptionBadRequest("Extension names must be unique - extension with name " + extensionName + " has already been defined");
        appConfig.addExtensionResource(new ExtensionResource(extensionName, invokableAnonymously, script));
        return "Added new " + script.getScriptType() + " extension at " +  extensionName;
    }
}
