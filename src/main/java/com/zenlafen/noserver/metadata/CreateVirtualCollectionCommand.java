/*
 * Parses CREATE VIRTUAL_COLLECTION into a base URL, a privacy flag and a script. updateAppConfig
 * installs a collection at that URL whose object type list is the STAR type and which carries the
 * script.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

class CreateVirtualCollectionCommand extends AppConfigCommand {
    private String baseUrl;
    private boolean privateModifier;
    private Script script;

    public CreateVirtualCollectionCommand(StringTokenizer st, boolean privateModifier, String commandString) throws FFHttpExceptionBadRequest {
        baseUrl = st.nextToken();
        this.privateModifier = privateModifier;
        // The URL must be a slash followed by at least one character: /orders passes, while / and
        // orders fail.
        if (!baseUrl.startsWith("/") || baseUrl.length() < 2) {
            throw new FFHttpExceptionBadRequest("CREATE VIRTUAL_COLLECTION: collection name should start with a '/' and have at least one further character");
        }
        expect(st, "AS", "CREATE VIRTUAL_COLLECTION");
        String scriptTypeString = expect(st, "CREATE VIRTUAL_COLLECTION command incomplete - missing script type");
        ScriptType scriptType = null;
        try {
            scriptType = ScriptType.valueOf(scriptTypeString.toLowerCase());
        } catch (Throwable t) {
            throw new FFHttpExceptionBadRequest("CREATE VIRTUAL_COLLECTION: Invalid script type " + scriptTypeString);
        }

        if (!st.hasMoreTokens()) {
            throw new FFHttpExceptionBadRequest("CREATE HANDLER command incomplete - missing script code");
        }
        // As in the other CREATE commands, the script is the text after the first colon of the
        // full command.
        String scriptString = commandString.substring(commandString.indexOf(":") + 1);
        script = new Script(scriptType, scriptString);
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // Any collection resource already registered at this URL is removed before the virtual
        // collection is created for it.
        appConfig.removeCollectionResource(baseUrl);
        List<ObjectType> objectTypes = new ArrayList<ObjectType>();
        // The single STAR entry forms the whole object type list of the new collection.
        objectTypes.add(ObjectType.STAR());
        ResourceCollection rc = ResourceCollection.getOrCreateResourceCollection(AbstractMetadata.MetadataType.DEFINED, baseUrl, objectTypes);
        // Privacy and script are applied to whatever collection getOrCreateResourceCollection
        // returns.
        rc.setPrivate(privateModifier);
        rc.setScript(script);
        return "Created VIRTUAL_COLLECTION " + rc;
    }
}
