/*
 * Routes requests that no other action claims: a handful of fixed /ff/ paths are served here, and
 * everything else is forwarded, with its URI rewritten, to an Extension when the first path
 * segment names a configured extension, or to Crud otherwise. Forwarding reuses the same request
 * context and copies the caller's login fields into the new action, so the target sees the same
 * user and session. The built-in endpoints cover a heartbeat that writes to the datastore, a
 * system-only log query, adding and removing the user's notification IDs, and listing the user's
 * auth keys. Two system-only lock-ordering tests share a pair of lock objects.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionConflict;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionMethodNotHandled;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotImplemented;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnsupportedMediaType;
import com.zenlafen.noserver.ffql.QueryException;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.service.MainAppDataService;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles a few built-in /ff/ endpoints and hands every other request
 * over to either an Extension or the Crud action.
 */
public class CatchAll extends AbstractAction.DoesNotRequireHttps {

    /**
     * Used as the log source prefix, so entries from this action carry the fully qualified class
     * name.
     */
    static private final String CLASS_NAME = CatchAll.class.getName();

    /**
     * Matches the URI against the built-in paths in order, then falls back to forwarding. Only the
     * heartbeat match ignores case; the other fixed paths are case-sensitive, and /ff/AppLog is a
     * prefix match so that a query can follow it.
     */
    @Override
    protected void privateExecute(Map execReq) throws ServiceException, FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, 
                                                      FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, 
                                                      FFHttpExceptionNotImplemented, FFHttpExceptionMethodNotHandled,
                                                      FFHttpExceptionConflict, FFHttpExceptionUnsupportedMediaType, 
                                                      FFHttpExceptionJavascriptError, NoSuchAlgorithmException, UnsupportedEncodingException {        
        // The first path segment, with its slash restored, is the key for the extension lookup;
        // for /orders/42 the split gives ["", "orders", "42"] and the name becomes /orders.
        String extensionOrCollectionName = null;
        String[] split = getContext().getRequestUri().split("/");
        if (split.length > 0) {
            extensionOrCollectionName = '/' + split[1];            
        } 
        
        if (getContext().getRequestUri().equalsIgnoreCase("/ff/heartbeat")) {
            
            doHeartbeat();
            
        } else if (getContext().getRequestUri().startsWith("/ff/AppLog")) {
           
            getAppLog();
            
        } else if (getContext().getRequestUri().equals("/ff/MngNotif")) {
            
            manageNotificationToken();
            
        } else if (getContext().getRequestUri().equals("/ff/AuthList")) {
            
            getAuthList();
            
        } else if ("system".equals(getLoggedInUserGuid()) && getContext().getRequestUri().equals("/ff/simulate_deadlock_part_one")) {
            
            // Reached only when the logged-in GUID is exactly "system"; for any other user these
            // two paths fall through to the extension or Crud routing below.
            simulateDeadlockPartOne();
        
        } else if ("system".equals(getLoggedInUserGuid()) && getContext().getRequestUri().equals("/ff/simulate_deadlock_part_two")) {
            
            simulateDeadlockPartTwo();
            
        } else if (AppConfig.getInstance().extensionAt(extensionOrCollectionName) != null) {
            
            // Forwarding to an Extension: the shared context's URI gains an /ff/ext prefix, so
            // /orders/42 becomes /ff/ext/orders/42 before the context is handed over.
            Extension newAction = new Extension();
            getContext().setRequestUri("/ff/ext" + getContext().getRequestUri());
            newAction.setContext(this.getContext());
            // The new action is a fresh instance, so the login state already resolved for this
            // request is copied across field by field before privateExecute is called directly on
            // it.
            newAction.m_loggedIn = this.m_loggedIn;
            newAction.m_loggedInUser = this.m_loggedInUser;
            newAction.m_loggedInUserGuid = this.m_loggedInUserGuid;
            newAction.m_sessionId = this.m_sessionId;
            newAction.privateExecute(execReq);
            
        } else {
            
            // Anything not claimed above is treated as a resource path and forwarded to Crud under
            // /ff/resources, so /orders/42 becomes /ff/resources/orders/42; the same login fields
            // are copied as for extensions.
            Crud newAction = new Crud();
            getContext().setRequestUri("/ff/resources" + getContext().getRequestUri());
            newAction.setContext(this.getContext());
            newAction.m_loggedIn = this.m_loggedIn;
            newAction.m_loggedInUser = this.m_loggedInUser;
            newAction.m_loggedInUserGuid = this.m_loggedInUserGuid;
            newAction.m_sessionId = this.m_sessionId;
            newAction.privateExecute(execReq);
            
        }        
    }

    /**
     * Looked up once, when the class initialises. The object type name is the collection path
     * without its leading slash, i.e. FFNotificationID. New notification IDs are created in this
     * collection with this type.
     */
    static ResourceCollection notifCollection = AppConfig.getInstance().collectionAt("/FFNotificationID");
    static ObjectType         notifObjectType = AppConfig.getInstance().objectTypeAt("/FFNotificationID".substring(1));

    /**
     * Returns a JSON ActionResult holding one {"authKey": key} map for each record in /__auth
     * whose userGuid equals the logged-in user's GUID. An unauthenticated caller gets 401, and a
     * user with no records gets an empty list.
     */
    private void getAuthList() throws FFHttpExceptionUnauthorized, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionNotFound {
        if(!isLoggedIn()) {
            throw new FFHttpExceptionUnauthorized("User not logged in");
        }
        
        getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
        
        List<Map<String, String>> authList = new ArrayList<Map<String, String>>();
        
        MainAppDataService.getInstance();
        
        // The /__auth collection is created if it is absent. The filter is written as a query
        // string, parsed into a tree and converted into the store's query form before the cursor
        // is walked.
        IKeyValueCursor authCursor = AppConfig.getInstance().getOrCreateDatabaseCollection("/__auth")
                .query(MainAppDataService.toIQuery(MainAppDataService.getTree("(userGuid eq '" + getLoggedInUser().getGuid() + "')")));
        while(authCursor.hasNext()) {
            String authKey = authCursor.next().getKey();
            Map<String, String> authEntry = new HashMap<>();
            authEntry.put("authKey", authKey);
            authList.add(authEntry);
        }

        getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
        getContext().addResponseCode(HTTP_CODE_200);
        getContext().addResponseObject(new ActionResult(authList, "").toMap());
 
    }

    /**
     * Adds or removes one notification ID, an idType/idValue pair linked to the logged-in user.
     * The body must unmarshal to a map holding action, idType and idValue; any action other than
     * REMOVE (in any case) means add. Both outcomes are idempotent and answer 200 with a message:
     * adding a pair that exists, or removing one that is missing, changes nothing.
     */
    private void manageNotificationToken() throws FFHttpExceptionUnauthorized, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionNotFound, FFHttpExceptionUnsupportedMediaType, FFHttpExceptionJavascriptError {

        getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);

        if(!isLoggedIn()) {
            throw new FFHttpExceptionUnauthorized("User not logged in");
        }
        
        Object requestDataObj = unmarshalRequestObject(getContext().getBytes());

        if (!(requestDataObj instanceof Map)) {
            throw new FFHttpExceptionBadRequest("Expected request to be map");
        }
        
        Map requestData = (Map) requestDataObj;
        if (requestData.get("action") == null || requestData.get("idValue") == null || requestData.get("idType") == null) {
            throw new FFHttpExceptionBadRequest("action, idType and idValue must be supplied");
        }
        boolean remove = requestData.get("action").toString().equalsIgnoreCase("REMOVE");
        String idValue = requestData.get("idValue").toString();
        String idType = requestData.get("idType").toString();  
        // Both values are placed inside single-quoted literals in the query path below, so a quote
        // would end the literal early; such values are rejected with 400 instead.
        if (idType.indexOf('\'') >= 0 || idValue.indexOf('\'') >= 0) {
            throw new FFHttpExceptionBadRequest("idType and idValue must not contain single quotes");
        }
        
        // check for existing
        String requestUri = getLoggedInUser().getUrl() + "/" + "notif_ids" + "/" + "(idType eq '" + idType + "' and idValue eq '" + idValue + "')";

        // The path walks the user's notif_ids relation filtered to this exact pair, for example
        // <userUrl>/notif_ids/(idType eq 'T' and idValue eq 'V').
        List<FFModel> notifIds = MainAppDataService.getInstance().getAllFromRequestUri(requestUri, null, null).getList();
      
        // sort the notif ids newest first - the newest one is kept
        // and all older duplicates are removed
        MainAppDataService.sort(requestUri, notifIds, SortParam.split("createdAt desc"));
        
        // With three matches, indices 1 and 2 are removed and index 0 survives. Each removal
        // unlinks the ID from the user's notif_ids, drops the user from the ID's BackReferences
        // and then deletes the instance, so neither side keeps a link to the deleted record.
        if (notifIds.size() > 1) {
            // remove all duplicates APART FROM the newest one
            for (int i = 1; i < notifIds.size(); i++) {
                FFModel notifId = notifIds.get(i);
                NoServerLoggerWrapper.forceInfo(CLASS_NAME + ".manageNotificationToken", "Removing duplicate notification id for user " + getLoggedInUser().getUserName() +  " : " + notifId.toJSON());
                MainAppDataService.getInstance().grabBagRemove(getLoggedInUser(), "notif_ids", notifId, null);
                MainAppDataService.getInstance().grabBagRemove(notifId, "BackReferences", getLoggedInUser(), "notif_ids");
                MainAppDataService.getInstance().deleteInstance(notifId);
            }
        }
        
        // Only index 0 is read from here on; the removed entries stay in the local list but are
        // not used again.
        FFModel existingNotifId = null;
        if (notifIds.size() >= 1) {
            existingNotifId = notifIds.get(0);
        }
        
        if (remove) {
            if (existingNotifId != null) {
                MainAppDataService.getInstance().deleteInstance(existingNotifId);
                getContext().addResponseCode(HTTP_CODE_200);
                String msg = "OK - removed notif ID [" + idType + "," + idValue + "] for user " + getLoggedInUser().getUserName();
                NoServerLoggerWrapper.info(CLASS_NAME + ".manageNotificationToken", msg);
                getContext().addResponseObject(new ActionResult(null, msg));
            } else {
                // it was not there to start with... nothing to do
                getContext().addResponseCode(HTTP_CODE_200);
                String msg = "OK - notif ID [" + idType + "," + idValue + "] for user " + getLoggedInUser().getUserName() + " not found - nothing to remove";
                NoServerLoggerWrapper.info(CLASS_NAME + ".manageNotificationToken", msg);
                getContext().addResponseObject(new ActionResult(null, msg));
            }
        } else {
            if (existingNotifId == null) {
                // A new ID is owned by the logged-in user's GUID. It is created first and then
                // linked both ways, from the user's notif_ids and back through the ID's
                // BackReferences.
                existingNotifId = new FFModel(notifCollection, notifObjectType, getLoggedInUserGuid());
                existingNotifId.setIvar("idType", idType);
                existingNotifId.setIvar("idValue", idValue);
                MainAppDataService.getInstance().createInstance(existingNotifId);
                MainAppDataService.getInstance().grabBagAdd(getLoggedInUser(), "notif_ids", existingNotifId, null);    
                MainAppDataService.getInstance().grabBagAdd(existingNotifId, "BackReferences", getLoggedInUser(), "notif_ids");    
                getContext().addResponseCode(HTTP_CODE_200);
                String msg = "OK - added notif ID [" + idType + "," + idValue + "] for user " + getLoggedInUser().getUserName();
                NoServerLoggerWrapper.info(CLASS_NAME + ".manageNotificationToken", msg);
                getContext().addResponseObject(new ActionResult(null, msg));
            } else {
                // it was already there... nothing to do
                getContext().addResponseCode(HTTP_CODE_200);
                String msg = "OK - notif ID [" + idType + "," + idValue + "] for user " + getLoggedInUser().getUserName() + " already exists - no need to re-add";
                NoServerLoggerWrapper.info(CLASS_NAME + ".manageNotificationToken", msg);
                getContext().addResponseObject(new ActionResult(null, msg));
            }    
        }
    }

    /**
     * System-only log query. The last path segment is the query, and the one before it must be
     * AppLog: /ff/AppLog/(ll eq 'INFO') splits into ["", "ff", "AppLog", "(ll eq 'INFO')"], while
     * a bare /ff/AppLog leaves ff in that slot and is rejected as a bad request.
     */
    private void getAppLog() throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest, ServiceException {
        if(!"system".equals(getLoggedInUserGuid())) {
            throw new FFHttpExceptionForbidden("Access denied");
        }
        
        String[] querySplit = getContext().getRequestUri().split("/");
        if (!"AppLog".equals(querySplit[querySplit.length - 2])) {
            throw new FFHttpExceptionBadRequest("You must supply a query. For example /ff/AppLog/(ll eq 'INFO')");
        }
        
        String query = querySplit[querySplit.length - 1];
        try {
            NoServerLoggerWrapper.LogLinesAndTruncationFlag getLogResult = NoServerLoggerWrapper.getLog(query, getContext());
            List<Map> log = getLogResult.logLines;
            // An Accept header of exactly text/plain, in any case, gets one formatted line per
            // entry, then a blank line and, if truncated, a marker line. Any other Accept value
            // gets a JSON ActionResult whose message reports truncation.
            if ("text/plain".equalsIgnoreCase(getContext().getRequestHeader("Accept"))) {
                StringBuffer sb = new StringBuffer();
                for (Map map:log) {
                   sb.append(NoServerLoggerWrapper.formatToString(map)).append('\n');
                }
                sb.append('\n');
                if (getLogResult.truncated) {
                    sb.append("*** Response truncated ***").append('\n');
                }
                getContext().addResponseHeader(HEADER_CONTENT_TYPE_TEXT_PLAIN);
                getContext().addResponseObject(sb.toString());
            } else {
                getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
                getContext().addResponseObject(new ActionResult(log, getLogResult.truncated ? "Response has been truncated" : "OK"));
            }
        } catch (QueryException e) {
            // A query the log parser rejects becomes a 400 that echoes both the query and the
            // parser's message.
            throw new FFHttpExceptionBadRequest("Invalid query [" + query + "] : " + e.toString());
        }
    }

    /**
     * Writes the current epoch milliseconds to the HEARTBEAT record of /__app_config before
     * answering, so the plain-text OK is only sent after that write call returns.
     */
    private void doHeartbeat() throws ServiceException, FFHttpExceptionInternalServerError {
        Map map = new HashMap();
        map.put("time", System.currentTimeMillis());
        MainAppDataService.getInstance().internalOnlyCreateOrUpdateInstance("/__app_config", "HEARTBEAT", map);
        getContext().addResponseCode(HTTP_CODE_200);
        getContext().addResponseHeader(HEADER_CONTENT_TYPE_TEXT_PLAIN);
        getContext().addResponseObject("OK");
    }

    /**
     * String literals are interned, so these fields refer to the same two objects in every
     * CatchAll instance, and the monitors taken below are shared across all requests.
     */
    private final String resource_1 = "Resource 1";
    private final String resource_2 = "Resource 2";

    /**
     * Takes Resource 1, holds it for five seconds, then waits for Resource 2; part two takes them
     * in the opposite order. If both run in separate requests within that window, each thread
     * blocks on the lock the other holds and neither request returns. An interrupted sleep just
     * moves on to the second lock.
     */
    private void simulateDeadlockPartOne() {
        LOGGER.forceInfo(CLASS_NAME, "simulateDeadlockPartOne : Locking Resource 1");
        synchronized (resource_1) {
            LOGGER.forceInfo(CLASS_NAME, "simulateDeadlockPartOne : Locked Resource 1 - sleeping for 5 seconds ");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {

            }

            LOGGER.forceInfo(CLASS_NAME, "simulateDeadlockPartOne : Locking Resource 2");
            synchronized (resource_2) {
                LOGGER.forceInfo(CLASS_NAME, "simulateDeadlockPartOne : Locked Resource 2 - sleeping for 5 seconds ");
            }
        }
    }

    /**
     * Mirror of part one with the lock order reversed; the reversed order is what lets the two
     * calls block each other.
     */
    private void simulateDeadlockPartTwo() {
        LOGGER.forceInfo(CLASS_NAME, "simulateDeadlockPartTwo : Locking Resource 2");
        synchronized (resource_2) {
            LOGGER.forceInfo(CLASS_NAME, "simulateDeadlockPartTwo : Locked Resource 2 - sleeping for 5 seconds ");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {

            }

            LOGGER.forceInfo(CLASS_NAME, "simulateDeadlockPartTwo : Locking Resource 1");
            synchronized (resource_1) {
                LOGGER.forceInfo(CLASS_NAME, "simulateDeadlockPartTwo : Locked Resource 1 - sleeping for 5 seconds ");
            }
        }
    }
}
