package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.actions.Crud;
import com.zenlafen.noserver.actions.SortParam;
import com.zenlafen.noserver.events.CrudEvent;
import com.zenlafen.noserver.events.EventManager;
import com.zenlafen.noserver.events.GrabBagEvent;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.ffql.QueryException;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.AppEventHandler;
import com.zenlafen.noserver.metadata.AppEventType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFACL;
import com.zenlafen.noserver.models.FFGrabBagItem;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.Tree;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeObject;

/**
 * Wraps another AppDataService and runs the app's event handlers around its writes. Order is PRE
 * handlers, then the delegate call, then POST handlers, then queued ASYNC handlers. Reads can
 * optionally run RETRIEVE handlers. Everything else passes straight to the delegate.
 */
public class EventingAppDataService extends AppDataService {
    private static final String CLASS_NAME = EventingAppDataService.class.getName();
    private AppDataService delegate;
    private FFUser user;
    private boolean executeGetHandlersServerSide;

    /**
     * The user is attached to every event this instance fires or queues. When
     * executeGetHandlersServerSide is false, reads are not filtered.
     */
    public EventingAppDataService(AppDataService delegate, FFUser user, boolean executeGetHandlersServerSide) {
        this.delegate = delegate;
        this.user = user;
        this.executeGetHandlersServerSide = executeGetHandlersServerSide;
    }

    /**
     * Runs the POST RETRIEVE handlers for one object under the recursion guard. A null object is
     * ignored before the counter is touched.
     */
    private void executeGetHandler(FFModel obj) throws FFHttpExceptionJavascriptError, ServiceException, FFHttpExceptionInternalServerError {
        if(obj == null)
            return;
        if(executeGetHandlersServerSide) {
            int currentCount = 0;
            try {
                // The counter is raised before the limit check, so the finally block's decrement
                // always balances it, even when the guard throws. It is keyed by event type and
                // resource location. With MaxEventRecursionDepth 3, the fourth nested RETRIEVE on
                // the same location reads 4 and throws.
                currentCount = MainAppDataService.getInstance().incrementThreadEventCount(AppEventType.RETRIEVE, obj.getResourceLocation());
                // If MaxEventRecursionDepth is missing or not a number, parseInt throws. The
                // finally block still undoes the increment.
                if (currentCount > Integer.parseInt(AppConfig.getInstance().getAppConfigParamSingleVal("MaxEventRecursionDepth"))) {
                    throw new FFHttpExceptionJavascriptError("Recursive event handler guard - count for " + AppEventType.RETRIEVE + " on " + obj.getResourceLocation() + " has reached " + currentCount);
                }
                executePostCrudHandlers(AppEventType.RETRIEVE, obj, null);
            }
            finally{
                MainAppDataService.getInstance().decrementThreadEventCount(AppEventType.RETRIEVE, obj.getResourceLocation());
            }
        }
    }
    @Override
    public FFModel getInstance(String baseUri, String objGuid) throws FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        FFModel retrieved = delegate.getInstance(baseUri, objGuid);
        executeGetHandler(retrieved);
        return retrieved;
    }

    @Override
    public IFFModelKeyValueCursor runQuery(List<SortParam> sortParams, ResourceCollection collection, Tree tree) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionJavascriptError, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionForbidden {
        return new EventingKeyValueCursor(this, delegate.runQuery(sortParams, collection, tree));
    }
    /**
     * Cursor that hides objects the RETRIEVE handlers reject with 403. It always holds the next
     * visible object ahead of the caller.
     */
    public static class EventingKeyValueCursor implements IFFModelKeyValueCursor {
        private EventingAppDataService eads;
        private IFFModelKeyValueCursor delegate;
        private FFModelKeyValueObject nextObj;

        /**
         * Prefetch the first visible object so hasNext() can answer without advancing. This means
         * the get handlers for that object already run during construction.
         */
        public EventingKeyValueCursor(EventingAppDataService eads, IFFModelKeyValueCursor delegate) throws ServiceException {
            this.delegate = delegate;
            this.eads = eads;
            getNextObjFromDelegate();
        }
        private synchronized void getNextObjFromDelegate() throws ServiceException{
            try {
                // An empty delegate is closed at once, so a cursor with no results holds nothing
                // open.
                if (!delegate.hasNext()) {
                    this.nextObj = null;
                    close();
                } else {
                    boolean passed = false;
                    nextObj = null;
                    // Skip objects that the get handlers reject until one passes or the delegate
                    // runs out. If none pass, nextObj stays null and hasNext() reports false.
                    while (!passed && delegate.hasNext()) {
                        List<FFModel> toFilter = new ArrayList<>();
                        FFModelKeyValueObject tempKVObj = delegate.next();
                        toFilter.add(tempKVObj.getValue());
                        // Filter one object at a time through a one-element list. A result of size
                        // 1 means the handlers let it through.
                        List<FFModel> filtered = eads.filterWithGetHandlers(toFilter);
                        if (filtered.size() == 1) {
                            passed = true;
                            nextObj = tempKVObj;
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure, including a non-403 handler error, is wrapped in ServiceException
                // because that is all the cursor methods may throw.
                throw new ServiceException(e);
            }
        }

        @Override
        public synchronized boolean hasNext() {
            return this.nextObj != null;
        }

        @Override
        public synchronized FFModelKeyValueObject next() throws ServiceException{
            // Return the prefetched object and fetch the one after it. Once the cursor is
            // exhausted this returns null.
            FFModelKeyValueObject retVal = nextObj;
            getNextObjFromDelegate();
            return retVal;
        }

        @Override
        public void close() {
            delegate.close();
        }

        @Override
        public long lastUsed() {
            return delegate.lastUsed();
        }

        @Override
        public boolean isClosed() {
            return delegate.isClosed();
        }

        @Override
        public String getDescription() {
            return "SecureKeyValueCursor wrapping " + delegate.getDescription();
        }

        @Override
        public void setDescription(String desc) {
            delegate.setDescription(desc);
        }
    }
    @Override
    public Collection<FFModel> runQuery(Tree tree, Map<String, FFModel> objectsMap) throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError, FFHttpExceptionForbidden {
        Collection<FFModel> objs = delegate.runQuery(tree, objectsMap);
        return filterWithGetHandlers(objs);
    }

    /**
     * Returns the objects that pass the RETRIEVE handlers, in input order. Objects rejected with
     * 403 are left out, and any other handler error aborts the whole call.
     */
    public List<FFModel> filterWithGetHandlers(Collection<FFModel> objs) throws ServiceException, FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError {
        if(!executeGetHandlersServerSide){
            // A new list is returned even when no handlers run, so the caller may change it
            // freely.
            return new ArrayList<>(objs);
        }
        List<FFModel> retVal = new ArrayList<>();
        for(FFModel obj : objs) {
            try{
                executeGetHandler(obj);
                retVal.add(obj);
            }
            catch(FFHttpExceptionJavascriptError original){
                // Objects whose get handler throws a 403 are dropped from the result; any other error is rethrown
                boolean found403 = false;
                FFHttpExceptionJavascriptError e = original;
                // Walk down nested FFHttpExceptionJavascriptError causes to the innermost one. The
                // loop stops on a self-referencing cause, so it cannot spin forever, and it stops
                // at the first cause of any other type.
                while(e.getCause() != null && e.getCause() != e && e.getCause() instanceof FFHttpExceptionJavascriptError){
                    e = (FFHttpExceptionJavascriptError)e.getCause();
                }
                // An object is dropped only when the script threw a JavaScript object whose
                // statusCode, as a string, equals "403" exactly. Any other thrown value, or no
                // statusCode at all, counts as a real error.
                if(e.getCause() != null && e.getCause() instanceof JavaScriptException){
                    JavaScriptException jse = (JavaScriptException)e.getCause();
                    Object jsThrown = jse.getValue();
                    if(jsThrown instanceof NativeObject){
                        NativeObject thrownObject = (NativeObject)jsThrown;
                        if(thrownObject.get("statusCode") != null){
                            String statusCodeString = thrownObject.get("statusCode").toString();
                            if("403".equals(statusCodeString)){
                                found403 = true;
                            }
                        }
                    }

                }
                if(!found403) {
                   // The outer exception is rethrown, not the unwrapped one, so the caller sees
                   // the full cause chain.
                   throw original;
                }
            }
        }
        return retVal;
    }

    @Override
    public FFModel createInstance(FFModel obj) throws FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        int currentCount = 0;
        try {
            currentCount = MainAppDataService.getInstance().incrementThreadEventCount(AppEventType.CREATE, obj.getResourceLocation());
            if(currentCount > Integer.parseInt(AppConfig.getInstance().getAppConfigParamSingleVal("MaxEventRecursionDepth"))){
                throw new FFHttpExceptionJavascriptError("Recursive event handler guard - count for " + AppEventType.CREATE + " on " + obj.getResourceLocation() + " has reached " + currentCount);
            }
            // Capture the GUID before the PRE handlers run, because a handler may replace it. For
            // /FFUser, createdBy and updatedBy that held the old GUID (a user recorded as its own
            // creator) are moved to the new one so they don't point at a GUID that was never
            // stored.
            String guidBeforePreEventHandlers = obj.getGuid();
            executePreCrudHandlers(AppEventType.CREATE, obj, null);
            if("/FFUser".equalsIgnoreCase(obj.getResourceLocation())) {
                String guidAfterPreEventHandlers = obj.getGuid();
                if(!guidBeforePreEventHandlers.equals(guidAfterPreEventHandlers)){
                    if(guidBeforePreEventHandlers.equals(obj.getCreatedBy())){
                        obj.setCreatedBy(guidAfterPreEventHandlers);
                    }
                    if(guidBeforePreEventHandlers.equals(obj.getUpdatedBy())){
                        obj.setUpdatedBy(guidAfterPreEventHandlers);
                    }
                }
            }
            // The return value here isn't used; the stored form is read back by URL below.
            delegate.createInstance(obj);
            // Read the stored object back by URL rather than using the input object, so POST
            // handlers see what the delegate actually persisted.
            FFModel latestInstance = MainAppDataService.getInstance().getLatestInstance(obj.getUrl());
            executePostCrudHandlers(AppEventType.CREATE, latestInstance, null);
            // Read it again because POST handlers may have written to the object. Async handlers
            // and the caller then get the state after those writes.
            latestInstance = MainAppDataService.getInstance().getLatestInstance(obj.getUrl());
            queueAsyncCrudHandlers(AppEventType.CREATE, latestInstance, null);
            LiveQueryManager.getInstance().objectAdded(obj);
            return latestInstance;
        }
        finally{
            MainAppDataService.getInstance().decrementThreadEventCount(AppEventType.CREATE, obj.getResourceLocation());
        }
    }

    @Override
    public FFModel updateInstance(FFModel newObject, FFModel oldObject) throws FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        int currentCount = 0;
        try {
            currentCount = MainAppDataService.getInstance().incrementThreadEventCount(AppEventType.UPDATE, newObject.getResourceLocation());
            if(currentCount > Integer.parseInt(AppConfig.getInstance().getAppConfigParamSingleVal("MaxEventRecursionDepth"))){
                throw new FFHttpExceptionJavascriptError("Recursive event handler guard - count for " + AppEventType.UPDATE + " on " + newObject.getResourceLocation() + " has reached " + currentCount);
            }
            // UPDATE handlers receive both objects, so they can compare old and new values.
            executePreCrudHandlers(AppEventType.UPDATE, newObject, oldObject);
            delegate.updateInstance(newObject, oldObject);
            FFModel latestInstance = MainAppDataService.getInstance().getLatestInstance(newObject.getUrl());
            executePostCrudHandlers(AppEventType.UPDATE, latestInstance, oldObject);
            latestInstance = MainAppDataService.getInstance().getLatestInstance(newObject.getUrl());
            queueAsyncCrudHandlers(AppEventType.UPDATE, latestInstance, oldObject);
            LiveQueryManager.getInstance().objectUpdated(newObject, oldObject);
            return latestInstance;
        }
        finally{
            MainAppDataService.getInstance().decrementThreadEventCount(AppEventType.UPDATE, newObject.getResourceLocation());
        }
    }

    @Override
    public void updateACL(FFModel obj, FFACL newACL) throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        // ACL changes go to the delegate with no event handlers and no recursion guard.
        delegate.updateACL(obj, newACL);

    }

    @Override
    public boolean deleteInstance(FFModel obj) throws FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
        int currentCount = 0;
        try {
            currentCount = MainAppDataService.getInstance().incrementThreadEventCount(AppEventType.DELETE, obj.getResourceLocation());
            if(currentCount > Integer.parseInt(AppConfig.getInstance().getAppConfigParamSingleVal("MaxEventRecursionDepth"))){
                throw new FFHttpExceptionJavascriptError("Recursive event handler guard - count for " + AppEventType.DELETE + " on " + obj.getResourceLocation() + " has reached " + currentCount);
            }
            executePreCrudHandlers(AppEventType.DELETE, obj, null);
            boolean deleted = delegate.deleteInstance(obj);
            // Nothing is read back after a delete, so POST and async handlers receive the object
            // as passed in.
            executePostCrudHandlers(AppEventType.DELETE, obj, null);
            queueAsyncCrudHandlers(AppEventType.DELETE, obj, null);
            LiveQueryManager.getInstance().objectDeleted(obj);
            return deleted;
        }
        finally{
            MainAppDataService.getInstance().decrementThreadEventCount(AppEventType.DELETE, obj.getResourceLocation());
        }
    }

    @Override
    public Set<String> getAllGuids(String baseUri) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
        return delegate.getAllGuids(baseUri);
    }

    @Override
    public Set<String> getGuids(String baseUri, int count) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException {
        return delegate.getGuids(baseUri, count);
    }

    @Override
    public boolean existsBlob(FFModel obj, String blobGuid) throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError {
        return delegate.existsBlob(obj, blobGuid);
    }

    @Override
    public IStreamWithLength getBlob(FFModel obj, String blobName) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError {
        return delegate.getBlob(obj, blobName);
    }

    @Override
    public String createBlob(FFModel obj, URI fromUri) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError {
        return delegate.createBlob(obj, fromUri);
    }

    @Override
    public void deleteBlob(FFModel obj, String blobName) throws FFHttpExceptionForbidden, FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionJavascriptError {
        delegate.deleteBlob(obj, blobName);
    }

    @Override
    public boolean grabBagContains(FFModel grabBagOwnerObj, String grabBagName, FFModel itemObj, String fieldName) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
        return delegate.grabBagContains(grabBagOwnerObj, grabBagName, itemObj, fieldName);
    }

    @Override
    public List<FFGrabBagItem> grabBagGetAll(FFModel grabBagOwnerObj, String relName, String relQuery) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
        return delegate.grabBagGetAll(grabBagOwnerObj, relName, relQuery);
    }

    @Override
    public void grabBagAdd(FFModel grabBagOwnerObj, String grabBagName, FFModel itemObj, String fieldName) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
        int currentCount = 0;
        try {
            // Grab bag events are guarded and looked up by the owner's resource location, not the
            // item's.
            currentCount = MainAppDataService.getInstance().incrementThreadEventCount(AppEventType.GRABBAG_ADD, grabBagOwnerObj.getResourceLocation());
            if(currentCount > Integer.parseInt(AppConfig.getInstance().getAppConfigParamSingleVal("MaxEventRecursionDepth"))){
                throw new FFHttpExceptionJavascriptError("Recursive event handler guard - count for " + AppEventType.GRABBAG_ADD + " on " + grabBagOwnerObj.getResourceLocation() + " has reached " + currentCount);
            }
            executePreGrabBagHandlers(AppEventType.GRABBAG_ADD, grabBagOwnerObj, grabBagName, itemObj);
            delegate.grabBagAdd(grabBagOwnerObj, grabBagName, itemObj, fieldName);
            executePostGrabBagHandlers(AppEventType.GRABBAG_ADD, grabBagOwnerObj, grabBagName, itemObj);
            queueAsyncGrabBagHandlers(AppEventType.GRABBAG_ADD, grabBagOwnerObj, grabBagName, itemObj);
        }
        finally{
            MainAppDataService.getInstance().decrementThreadEventCount(AppEventType.GRABBAG_ADD, grabBagOwnerObj.getResourceLocation());
        }
    }

    @Override
    public void grabBagRemove(FFModel grabBagOwnerObj, String grabBagName, FFModel itemObj, String fieldName) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException, FFHttpExceptionJavascriptError {
        int currentCount = 0;
        try {
            currentCount = MainAppDataService.getInstance().incrementThreadEventCount(AppEventType.GRABBAG_REMOVE, grabBagOwnerObj.getResourceLocation());
            if(currentCount > Integer.parseInt(AppConfig.getInstance().getAppConfigParamSingleVal("MaxEventRecursionDepth"))){
                throw new FFHttpExceptionJavascriptError("Recursive event handler guard - count for " + AppEventType.GRABBAG_REMOVE + " on " + grabBagOwnerObj.getResourceLocation() + " has reached " + currentCount);
            }
            executePreGrabBagHandlers(AppEventType.GRABBAG_REMOVE, grabBagOwnerObj, grabBagName, itemObj);
            delegate.grabBagRemove(grabBagOwnerObj, grabBagName, itemObj, fieldName);
            executePostGrabBagHandlers(AppEventType.GRABBAG_REMOVE, grabBagOwnerObj, grabBagName, itemObj);
            queueAsyncGrabBagHandlers(AppEventType.GRABBAG_REMOVE, grabBagOwnerObj, grabBagName, itemObj);
        }
        finally{
            MainAppDataService.getInstance().decrementThreadEventCount(AppEventType.GRABBAG_REMOVE, grabBagOwnerObj.getResourceLocation());
        }
    }

    @Override
    public IFFModelKeyValueCursor getCursorForQuery(String query, List<SortParam> sortParams, Crud.CountParams countParams) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError, QueryException, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError, FFHttpExceptionNotFound {
        return delegate.getCursorForQuery(query, sortParams, countParams);
    }


    private void executePreCrudHandlers(AppEventType appEventType, FFModel obj, FFModel oldObj) throws ServiceException, FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError {
        executeSyncCrudHandlers(appEventType, AppEventHandler.HandlerType.PRE, obj, oldObj);
    }

    private void executePostCrudHandlers(AppEventType appEventType, FFModel obj, FFModel oldObj) throws ServiceException, FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError {
        executeSyncCrudHandlers(appEventType, AppEventHandler.HandlerType.POST, obj, oldObj);
    }


    /**
     * Runs every handler on the object's collection that matches the event and handler type, in
     * the LinkedHashMap's insertion order. A handler exception propagates. For PRE it stops the
     * delegate write. For POST the write has already happened.
     */
    private void executeSyncCrudHandlers(AppEventType appEventType, AppEventHandler.HandlerType handlerType, FFModel
            obj, FFModel oldObj) throws ServiceException, FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError {
        String resourceLocation = obj.getResourceLocation();
        ResourceCollection resourceCollection = AppConfig.getInstance().collectionAt(resourceLocation);
        LinkedHashMap<String, AppEventHandler> eventHandlers = resourceCollection.getEventHandlers();
        for (AppEventHandler eventHandler : eventHandlers.values()) {
            if (eventHandler.getAppEventType() == appEventType && eventHandler.getHandlerType() == handlerType) {
                // Synchronous events carry recursion count 0. Only queued events carry a chain
                // count.
                CrudEvent event = new CrudEvent(obj, oldObj, appEventType, eventHandler, user, 0,NoServerLoggerWrapper.getUniqueRequestIDForThread());
                EventManager.getInstance().executeEvent(event, CLASS_NAME);
            }
        }
    }

    private void executePreGrabBagHandlers(AppEventType appEventType, FFModel grabBagOwnerObj, String grabBagName, FFModel
            grabBagItemObject) throws FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError, ServiceException {
        executeSyncGrabBagHandlers(appEventType, AppEventHandler.HandlerType.PRE, grabBagOwnerObj, grabBagName, grabBagItemObject);
    }

    private void executePostGrabBagHandlers(AppEventType appEventType, FFModel grabBagOwnerObj, String
            grabBagName, FFModel grabBagItemObject) throws FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError, ServiceException {
        executeSyncGrabBagHandlers(appEventType, AppEventHandler.HandlerType.POST, grabBagOwnerObj, grabBagName, grabBagItemObject);
    }

    private void executeSyncGrabBagHandlers(AppEventType appEventType, AppEventHandler.HandlerType handlerType, FFModel
            grabBagOwnerObj, String grabBagName, FFModel grabBagItemObject) throws ServiceException, FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError {
        // Handlers come from the owner's collection, in insertion order. An exception from a PRE
        // handler prevents the delegate call.
        Collection<AppEventHandler> eventHandlers = AppConfig.getInstance().collectionAt(grabBagOwnerObj.getResourceLocation()).getEventHandlers().values();
        for (AppEventHandler appEventHandler : eventHandlers) {
            if (appEventHandler.getAppEventType() == appEventType && appEventHandler.getHandlerType() == handlerType) {
                GrabBagEvent event = new GrabBagEvent(grabBagOwnerObj, grabBagName, grabBagItemObject, appEventType, appEventHandler, user, 0,NoServerLoggerWrapper.getUniqueRequestIDForThread());
                EventManager.getInstance().executeEvent(event, CLASS_NAME);
            }
        }
    }

    private void queueAsyncCrudHandlers(AppEventType appEventType, FFModel obj, FFModel oldObj) throws ServiceException {
        List<AppEventHandler> foundHandlers = new ArrayList<>();
        Collection<AppEventHandler> eventHandlers = AppConfig.getInstance().collectionAt(obj.getResourceLocation()).getEventHandlers().values();
        for (AppEventHandler appEventHandler : eventHandlers) {
            if (appEventHandler.getAppEventType() == appEventType && appEventHandler.getHandlerType() == AppEventHandler.HandlerType.ASYNC) {
                foundHandlers.add(appEventHandler);
            }
        }
        // With no ASYNC handlers, return before the limit is read from config.
        if(foundHandlers.size() == 0){
            return;
        }

        // One more than the count EventManager reports for the current thread. A value above 1
        // means this write comes from inside an async handler chain.
        int recursionCount = EventManager.getInstance().getAsyncRecursionCount() + 1;
        if(recursionCount > 1) {
            NoServerLoggerWrapper.info(CLASS_NAME, "Detected async event handler chain ... current count " + recursionCount);
        }
        // Queued handlers get twice the synchronous depth. With MaxEventRecursionDepth 5, a chain
        // may queue up to 10 levels. At the 11th the event is logged and not queued, and nothing
        // is thrown.
        int maxRecursionCount = Integer.parseInt(AppConfig.getInstance().getAppConfigParamSingleVal("MaxEventRecursionDepth")) * 2;
        if(recursionCount > maxRecursionCount){
            NoServerLoggerWrapper.error(CLASS_NAME, "ASYNC recursion limit (" + maxRecursionCount + ") exceeded - not queuing event " + appEventType + " for " + obj.getUrl());
            return;
        }

        for (AppEventHandler appEventHandler : foundHandlers) {
            try {
                CrudEvent event = new CrudEvent(obj, oldObj, appEventType, appEventHandler, user, recursionCount,NoServerLoggerWrapper.getUniqueRequestIDForThread());
                AppLoader.getBatchService().queue(EventManager.getInstance(), null, event);
            } catch (Throwable t) {
                NoServerLoggerWrapper.error(getClass().getName(), "Failed to add CrudEvent for processing: " + t);
            }
        }
    }

    /**
     * Same limits and logging as queueAsyncCrudHandlers, for grab bag events.
     */
    private void queueAsyncGrabBagHandlers(AppEventType appEventType, FFModel grabBagOwner, String grabBagName, FFModel grabBagItem) throws ServiceException {
        List<AppEventHandler> foundHandlers = new ArrayList<>();
        Collection<AppEventHandler> eventHandlers = AppConfig.getInstance().collectionAt(grabBagOwner.getResourceLocation()).getEventHandlers().values();
        for (AppEventHandler appEventHandler : eventHandlers) {
            if (appEventHandler.getAppEventType() == appEventType && appEventHandler.getHandlerType() == AppEventHandler.HandlerType.ASYNC) {
                foundHandlers.add(appEventHandler);
            }
        }
        if(foundHandlers.size() == 0){
            return;
        }
        int recursionCount = EventManager.getInstance().getAsyncRecursionCount() + 1;
        if(recursionCount > 1) {
            NoServerLoggerWrapper.info(CLASS_NAME, "Detected async event handler chain ... current count " + recursionCount);
        }
        // Twice the synchronous depth, as for CRUD events.
        int maxRecursionCount = Integer.parseInt(AppConfig.getInstance().getAppConfigParamSingleVal("MaxEventRecursionDepth")) * 2;
        if(recursionCount > maxRecursionCount){
            NoServerLoggerWrapper.error(CLASS_NAME, "ASYNC recursion limit (" + maxRecursionCount + ") exceeded - not queuing event " + appEventType + " for " + grabBagOwner.getUrl());
            return;
        }
        for (AppEventHandler appEventHandler : foundHandlers) {
            try {
                GrabBagEvent event = new GrabBagEvent(grabBagOwner, grabBagName, grabBagItem, appEventType, appEventHandler, user, EventManager.getInstance().getAsyncRecursionCount() + 1,NoServerLoggerWrapper.getUniqueRequestIDForThread());
                AppLoader.getBatchService().queue(EventManager.getInstance(), null, event);
            } catch (Throwable t) {
                NoServerLoggerWrapper.error(getClass().getName(), "Failed to add CrudEvent for processing: " + t);
            }
        }
    }

}
