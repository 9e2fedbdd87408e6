/*
 * Parses DROP COLLECTION, with an optional COMPLETELY before the name, and removes the collection
 * resource from the application config. With COMPLETELY it also removes the stored collection from
 * the database and from the config's record of database collections.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;

import java.util.StringTokenizer;

class DropCollectionCommand extends AppConfigCommand {
    private String collectionName;
    private boolean dropCompletely = false;

    public DropCollectionCommand(StringTokenizer st) throws FFHttpExceptionBadRequest, ServiceException {
        String nextToken = st.nextToken();
        // COMPLETELY is matched case-insensitively; when it is present, the collection name is the
        // next token.
        if ("COMPLETELY".equalsIgnoreCase(nextToken)) {
            dropCompletely = true;
            nextToken = expect(st, "DROP COLLECTION: missing collection name");
        }
        collectionName = nextToken;
        // The name must be a slash followed by at least one character, e.g. /orders.
        if (!collectionName.startsWith("/") || collectionName.length() < 2) {
            throw new FFHttpExceptionBadRequest("DROP COLLECTION: collection name should start with a '/' and have at least one further character");
        }
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // Protected collections fail with IllegalArgumentException rather than a bad-request
        // exception.
        if (AppConfig.isNotDroppableCollection(collectionName)) {
            throw new IllegalArgumentException("You may not drop this collection");
        }
        appConfig.removeCollectionResource(collectionName);
        if (dropCompletely) {
            // The database call drops the leading slash, e.g. /orders becomes orders, while
            // forgetDatabaseCollection still receives /orders.
            AppLoader.getDatabase().removeCollection(collectionName.substring(1));
            AppConfig.forgetDatabaseCollection(collectionName);
        }
        return "Dropped COLLECTION " + (dropCompletely ? "(completely) " : "") + collectionName;
    }
}
