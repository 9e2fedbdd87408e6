/*
 * Tracks registered live queries in one shared registry and, for each object create, update or
 * delete, tests every query's parsed filter against just that object. A query that matches gets a
 * small JSON message holding a single key, C, U or D, and the object URL, published to its own
 * pub/sub topic. The same user, collection and query fragment always map to one LiveQuery and so
 * to one topic.
 */
package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.antlr.runtime.tree.Tree;

public class LiveQueryManager {
    private static LiveQueryManager singleton = null;

    /**
     * Read once when the class loads; if it is null, sendMessage publishes nothing.
     */
    private static IPubSub realTimeService = AppLoader.getRealTimeService();

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized LiveQueryManager getInstance() {
        if(singleton == null) {
            singleton = new LiveQueryManager();
        }
        return singleton;
    }


    public void objectAdded(FFModel createdObj) throws ServiceException, FFHttpExceptionNotFound,
            FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // Every registered query is tested; matches() skips objects from other collections.
        for (LiveQuery lq : queries.values()) {
            if (lq.matches(createdObj)) { // if it matches, send message
                lq.sendMessage("{\"C\":\"" + createdObj.getUrl() + "\"}");
            }
        }
    }

    public void objectUpdated(FFModel newObj, FFModel oldObj) throws ServiceException, FFHttpExceptionNotFound,
            FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        for (LiveQuery lq : queries.values()) {
            // Four outcomes: in before and after gives U, only before gives D, only after gives C,
            // and neither sends nothing.
            if (lq.matches(oldObj) && lq.matches(newObj)) {
                // if it was in and is still in, send an update
                lq.sendMessage("{\"U\":\"" + oldObj.getUrl() +"\"}");
            } else if (lq.matches(oldObj)) {
                // else if it was in, but is no longer in - send a delete
                lq.sendMessage("{\"D\":\"" + oldObj.getUrl() +"\"}");
            } else if (lq.matches(newObj)) {
                // else if it wasn't in, but now is - send a create
                lq.sendMessage("{\"C\":\"" + oldObj.getUrl() +"\"}");
            }
        }
    }

    public void objectDeleted(FFModel deletedObj) throws ServiceException, FFHttpExceptionNotFound,
            FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        for (LiveQuery lq : queries.values()) {
            if (lq.matches(deletedObj)) { // if object matches a LiveQuery, send a message
                lq.sendMessage("{\"D\":\"" + deletedObj.getUrl() +"\"}");
            }
        }
    }



    /**
     * ConcurrentHashMap lets the notify loops iterate while addLiveQuery inserts new entries.
     */
    public final Map<String, LiveQuery> queries = new ConcurrentHashMap<String, LiveQuery>();

    private LiveQueryManager() {

    }

    /**
     * @return The LiveQuery for this user, collection and query fragment, created if not yet registered
     */
    synchronized public LiveQuery addLiveQuery(String userGuid, ResourceCollection collection, String queryFragment)
            throws FFHttpExceptionBadRequest {
        String queryKey = userGuid + "-" + collection.getCollectionName() + "-" + queryFragment;
        if(queries.containsKey(queryKey)) {
            return queries.get(queryKey);
        } else {
            // Each new key gets a fresh random topic id; if parsing the fragment throws, nothing
            // is registered.
            LiveQuery lq = new LiveQuery(userGuid, collection, queryFragment, UUIDUtil.getURLSafeBase64UUID());
            queries.put(queryKey, lq);
            return lq;
        }
    }


    public static class LiveQuery {
        public String userGuid;
        public ResourceCollection collection;
        public String queryFragment;
        public String liveQueryTopic;
        public Tree tree;

        public LiveQuery(String userGuid, ResourceCollection collection, String queryFragment, String liveQueryTopic) throws FFHttpExceptionBadRequest {
            NoServerLoggerWrapper.forceInfo(this.getClass().getName(), "Created LiveQuery for " + queryFragment);
            this.userGuid = userGuid;
            this.collection = collection;
            this.queryFragment = queryFragment;
            // Domain "d", app "a" and id "X" give the topic "d_a/X".
            this.liveQueryTopic = AppLoader.getDomainName() + "_" + AppLoader.getAppName() + "/" + liveQueryTopic;
            this.tree = AppDataService.getTree(queryFragment);
        }

        public boolean matches(FFModel obj) throws ServiceException, FFHttpExceptionNotFound,
                FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
            NoServerLoggerWrapper.trace(this.getClass().getName(), "Checking if " + obj.getUrl() + " matches " + this.queryFragment);
            // The collection name is compared with the object's resource location ignoring case.
            if(!collection.getCollectionName().equalsIgnoreCase(obj.getResourceLocation())) { // only for the right collection
                return false;
            }

            // run the query over a map holding just this object
            HashMap<String, FFModel> objectsMap = new HashMap<String, FFModel>();
            objectsMap.put(obj.getUrl(), obj);

            // The query runs over a one-entry map, so exactly one result means this object passed
            // the filter.
            Collection<FFModel> filtered = MainAppDataService.getInstance().runQuery(this.tree, objectsMap);
            return (filtered != null && filtered.size() == 1); // it passed the filter and is now in
        }

        public void sendMessage(String message) {
            // Publish errors are logged and swallowed, so the loop in the caller keeps notifying
            // the remaining queries.
            try {
                if (realTimeService != null) {
                    NoServerLoggerWrapper.info(this.getClass().getName(), "Publishing to " + this.liveQueryTopic + " : " + message);
                    realTimeService.publish(this.liveQueryTopic, null, message.getBytes());
                }
            } catch (Exception e) {
                NoServerLoggerWrapper.error(this.getClass().getName(), e.toString());
            }
        }

    }
}
