/*
 * Exposes data operations to server-side JavaScript on behalf of one user. Each call converts
 * script values (NativeArray, Map) into FFModel objects or request uris, runs the operation
 * through a layered AppDataService, and converts the results back into Scriptable arrays and maps.
 * The constructor fixes the user and builds the delegate chain once, and every later call reuses
 * it. Query methods normalise a relative request string into a "/ff/resources" uri before passing
 * it on, while FFRQL filtering, system-user counts and grab bag back references call the
 * MainAppDataService singleton directly. Most public methods rethrow not-found and forbidden
 * exceptions unchanged and log the stack trace of any other exception before rethrowing it.
 */
package com.zenlafen.noserver.serverside;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.actions.Crud;
import com.zenlafen.noserver.actions.SortParam;
import com.zenlafen.noserver.exceptions.FFHttpException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionConflict;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AbstractMetadata;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFACL;
import com.zenlafen.noserver.models.FFBlob;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.service.AppDataService;
import com.zenlafen.noserver.service.EventingAppDataService;
import com.zenlafen.noserver.service.FFModelKeyValueObject;
import com.zenlafen.noserver.service.IFFModelKeyValueCursor;
import com.zenlafen.noserver.service.MainAppDataService;
import com.zenlafen.noserver.service.SecureAppDataService;
import com.zenlafen.noserver.service.ValidatingAppDataService;
import com.zenlafen.noserver.service.VirtualCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.ringojs.wrappers.ScriptableMap;

/**
 * One instance serves a single FFUser; the user and its guid are set in the constructor and never
 * reassigned.
 */
public class JSONAppDataService
{

    /**
     * Used as the logger category for every info and trace message written by this class.
     */
    private static final String CLASS_NAME = JSONAppDataService.class.getName();

    /**
     * The layered service every per-user operation goes through; calls enter at the validating
     * layer, then pass through the secure and eventing layers to the main service.
     */
    private AppDataService delegate;
    /**
     * Copy of the user's guid, stamped onto created and updated objects and compared with the
     * system user guid when counting results.
     */
    private String asUserGuid;
    /**
     * Passed to FFModel conversion methods so that client-facing maps are built for this user.
     */
    private FFUser user;

    /**
     * A null user fails on the first log line with a NullPointerException, before any field is
     * set.
     */
    public JSONAppDataService(FFUser user)
    {
        NoServerLoggerWrapper.info(CLASS_NAME, "***************************************************************************************************");
        NoServerLoggerWrapper.info(CLASS_NAME, "*** Constructing JSONAppDataService for user name " + user.getUserName() + " user guid " + user.getGuid());
        this.user = user;
        this.asUserGuid = user.getGuid();
        // The nesting order decides the order of checks: validation runs first, then the security
        // layer for this user, then eventing, whose flag comes from AppConfig and is read only
        // once here, and finally the shared MainAppDataService instance.
        delegate = new ValidatingAppDataService(new SecureAppDataService(new EventingAppDataService(MainAppDataService.getInstance(), user, AppConfig.getInstance().isExecuteGetHandlersServerSide()), user));
        NoServerLoggerWrapper.info(CLASS_NAME, "*** Constructed  JSONAppDataService for user name " + user.getUserName() + " user guid " + user.getGuid());
        NoServerLoggerWrapper.info(CLASS_NAME, "***************************************************************************************************");
    }

    /**
     * Returns the live delegate chain itself, so callers reach the same validating, secure and
     * eventing layers this class uses.
     */
    public AppDataService getDelegate()
    {
        return delegate;
    }

    /**
     * Turns a script request string into a full resource uri and returns every object it matches,
     * using any sort and count parameters in its query string.
     */
    private List<FFModel> _getArrayFromUri(String requestString) throws Exception
    {
        // Parameters are read from the full string, including the part after "?", before the uri
        // is cut down to its path.
        Map paramsMap = FFSSApiImpl.parseParamsFromRequestUri(requestString);
        // Everything after the first "?" is dropped, so "Contracts?sort=name" leaves "Contracts"
        // as the path.
        String requestUri = requestString.split("\\?")[0];
        Crud.CountParams countParams = Crud.CountParams.fromRequestParameters(paramsMap);

        // Extract any sort parameters from params
        List<SortParam> sortParams = null;
        if (paramsMap.containsKey("sort"))
        {
            String sortParam = paramsMap.get("sort").toString();
            sortParams = SortParam.split(sortParam);
        }

        // The two prefix checks run in this order, so "Contracts" becomes "/Contracts" and then
        // "/ff/resources/Contracts", while "/ff/resources/Contracts" is left unchanged.
        if (!requestUri.startsWith("/"))
        {
            requestUri = "/" + requestUri;
        }
        if (!requestUri.startsWith("/ff/resources"))
        {
            requestUri = "/ff/resources" + requestUri;
        }

        AppDataService.BlobOrList getAllResult = delegate.getAllFromRequestUri(requestUri, sortParams, countParams);
        // A uri can resolve to a blob instead of a list; such a result is refused here because
        // callers expect a list of models.
        if (getAllResult.getType() == AppDataService.BlobOrListType.Blob)
        {
            throw new FFHttpExceptionBadRequest("Cannot retrieve BLOBs using getArrayFromUrl()");
        }
        return getAllResult.getList();
    }

    /**
     * Loads objects referenced from the given script objects, following references to depthRef
     * levels and grab bags to depthGb levels, and returns a map holding "references" and
     * "grabBagItems".
     */
    public Scriptable executeDepthQuery(NativeArray jsObjs, int depthRef, int depthGb) throws Exception
    {
            List<FFModel> base = new ArrayList<FFModel>();
            for (Object jsObj : jsObjs)
            {
                // Each script object is serialised to JSON and parsed back as an FFModel, so only
                // what survives JSUtils serialisation reaches the model.
                base.add(FFModel.fromJSON(JSUtils.serialize(jsObj)));
            }
            // getReferences fills this map as it walks the grab bags; it is then returned to the
            // script alongside the references.
            Map<String, Map<String, LinkedHashSet<String>>> grabBagItems = new HashMap<String, Map<String, LinkedHashSet<String>>>();
            List<FFModel> references = AppDataService.getReferences(delegate, base, grabBagItems, depthRef, depthGb);
            Map javaMap = new LinkedHashMap();
            javaMap.put("references", FFModel.toListOfMaps(references, user, true, null));
            // The serialise and deserialise round trip turns the nested map of LinkedHashSets into
            // plain deserialised values before it is wrapped for the script.
            javaMap.put("grabBagItems", JSUtils.deserialize(JSUtils.serialize(grabBagItems)));
            return JSUtils.getScriptableMap(javaMap);
    }

    /**
     * Returns every object matched by a request string as a JavaScript array of maps built for
     * this user.
     */
    public Scriptable getArrayFromUrl(String requestString) throws Exception
    {
        try
        {
            List<FFModel> allObjs = _getArrayFromUri(requestString);
            return toJavascriptArray(FFModel.toListOfMaps(allObjs,user,false,null));
        }
        catch (FFHttpExceptionNotFound ex)
        {
            throw ex;
        }
        catch (FFHttpExceptionForbidden ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            // Unlike other methods here, only not-found and forbidden errors skip logging; any
            // other exception, including JavaScript errors, has its stack trace logged before it
            // is rethrown.
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Filters in-memory script objects with an FFRQL query fragment, without reading the store,
     * and returns the matching objects' maps as a JavaScript array.
     */
    public Scriptable filterObjectsWithFFRQL(NativeArray jsObjs, String queryFrag) throws Exception
    {
        // Keyed by each object's url, so two input objects with the same url collapse into one,
        // and the later object replaces the earlier.
        Map<String,FFModel> objectsMap = new HashMap<String, FFModel>();
        for (Object jsObj : jsObjs)
        {
            Map jsMap = (Map)jsObj;
            if (!jsMap.containsKey("ffRL"))
            {
                // The collection name in ffRL is required because it selects the
                // ResourceCollection used to build the FFModel.
                throw new IllegalArgumentException("When filtering objects, they MUST currently contain a valid collection name in the ffRL field");
            }
            // Collections named in ffRL are looked up, or created as FORCED metadata if they do
            // not exist yet.
            ResourceCollection resourceCollection = ResourceCollection.getOrCreateResourceCollection(AbstractMetadata.MetadataType.FORCED,(String)jsMap.get("ffRL"));
            FFModel ffo = VirtualCollection.toFFModel(resourceCollection,jsMap);
            objectsMap.put(ffo.getUrl(), ffo);
        }
        // The query runs on the MainAppDataService singleton over the supplied map, so the
        // delegate chain built for this user is not involved.
        Collection<FFModel> filtered = MainAppDataService.getInstance().runQuery(AppDataService.getTree(queryFrag), objectsMap);
        List<Map> filteredMaps = new ArrayList<Map>();
        for (FFModel ffo : filtered)
        {
            // Results use getMap rather than getMapForClientResponse, so the maps are not shaped
            // per user.
            filteredMaps.add(ffo.getMap());
        }
        return toJavascriptArray(filteredMaps);
    }

    /**
     * Returns the single object matched by the request string as a map, or null when nothing
     * matches; more than one match is rejected as a bad request.
     */
    public ScriptableMap getObjFromUrl(String requestString) throws Exception{
        try
        {
            List<FFModel> allObjs;
            try
            {
                allObjs = _getArrayFromUri(requestString);
                // A null list, a not-found error and an empty list all give the same null result.
                if (allObjs == null) return null;
            }
            catch (FFHttpExceptionNotFound e)
            {
                return null;
            }
            if (allObjs.size() > 1)
            {
                // With three matches, for example, this throws "Retrieved 3 objects", which falls
                // through to the generic handler below and is logged before being rethrown.
                throw new FFHttpExceptionBadRequest("Retrieved " + allObjs.size() + " objects - but getObjFromUrl requires either zero or 1");
            }
            else if (allObjs.size() == 0)
            {
                return null;
            }
            else
            {
                return JSUtils.getScriptableMap(allObjs.get(0).getMapForClientResponse(user));
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }

        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Returns the ACL of the object at ffUrl as a script map, or null when the object has no ACL.
     */
    public ScriptableMap getPermission(String ffUrl) throws Exception{
        try{
            FFModel obj = delegate.getInstanceFromFFUrl(ffUrl);
            if (obj == null)
            {
                // A missing object is reported as a bad request rather than not found.
                throw new FFHttpExceptionBadRequest("getPermission : Failed to retrieve " + ffUrl);
            }
            if (obj.getACL() == null)
            {
                return null;
            }
            return JSUtils.getScriptableMap(obj.getACL().toMap());
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Creates a new object from a script map in the collection at resourceLocation and returns the
     * stored object's map.
     */
    public ScriptableMap createObjAtUrl(Map jsMap, String resourceLocation) throws Exception{
        try
        {
            try
            {
                if (resourceLocation.startsWith("/ff/resources"))
                {
                    // Splits on the prefix and takes the second piece, so
                    // "/ff/resources/Contracts" becomes "/Contracts"; a location of just
                    // "/ff/resources" leaves a single piece and makes index 1 fail.
                    resourceLocation = resourceLocation.split("/ff/resources")[1];
                }
                FFModel obj = getFFModelFromJavaScriptMap(jsMap, resourceLocation);
                // The stored object returned by the delegate replaces the local one, so values set
                // while storing appear in the result.
                obj = delegate.createInstance(obj);
                return JSUtils.getScriptableMap(obj.getMap());
            }
            catch(FFHttpException ex){
                throw ex;
            } catch (Exception ex)
            {
                // Any failure that is not already an FFHttpException is wrapped as an internal
                // server error, which the outer handler then logs and rethrows.
                throw new FFHttpExceptionInternalServerError(ex.getMessage(), ex);
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Converts a raw JSObject (really a Map) into a Map with Java Types which can be converted into an FFModel object suitable for storing
     * 
     * @param jsMap JavaScript Map object with possibly JavaScript types (NativeJavaDate, etc)
     * @param resourceLocation Url for the object (/Contracts, etc)
     */
    private FFModel getFFModelFromJavaScriptMap(Map jsMap, String resourceLocation) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError
    {
        // Strip out any JSObjects and replace them with corresponding Java objects because FFModel.newFFModelForStoring
        // below expects well known native Java types.

        Map newMap = (Map)JSUtils.deserialize(JSUtils.serialize(JSUtils.getJavaMap(jsMap, "JS.createObj")));

        // Numbers may come through as various Java types ... so we will have a measure of looseness here
        // NOTE: If key 'createdAt' is present as a non-Long number, we convert it to a Long
        if (jsMap.containsKey("createdAt"))
        {
            // The createdAt value is read from the original script map, not the converted copy,
            // and only non-Long numbers are replaced; a Double of 1.5E12, for example, is stored
            // as the long 1500000000000.
            Object jsCreatedAt = jsMap.get("createdAt");
            if ((jsCreatedAt instanceof Number)&& !(jsCreatedAt instanceof Long))
            {
                newMap.put("createdAt",((Number) jsCreatedAt).longValue());
            }
        }
        // Any created-by value supplied by the script is overwritten, so the creator is always
        // this service's user.
        newMap.put(FFModel.KEY_CREATED_BY, asUserGuid); // created as this data service's user, as in FFSSApiImpl.createObjAtUri
        return FFModel.newFFModelForStoring(newMap, resourceLocation);
    }

    /**
     * Replaces an existing object with the script's version of it and returns the stored result.
     */
    public ScriptableMap updateObj(Map mapFromJS) throws Exception{
        try
        {
            try
            {
                Map newMap = (Map)JSUtils.deserialize(JSUtils.serialize(JSUtils.getJavaMap(mapFromJS, "JS.updateObj")));
                FFModel newObj = FFModel.fromMap(newMap);
                // The current stored object is looked up by the url carried in the new data, so
                // the url decides which object is updated.
                FFModel oldObj = delegate.getInstanceFromFFUrl(newObj.getUrl());
                if (!oldObj.getGuid().equals(newObj.getGuid()))
                {
                    // Only a mismatch between the url's object and the supplied guid is caught
                    // here; field values are otherwise taken from the script.
                    throw new FFHttpExceptionConflict("Objects' guids may not be changed");
                }
                newObj.setUpdatedBy(asUserGuid);
                // The version and ACL are copied from the stored object, so any version or ACL
                // sent by the script is ignored.
                newObj.setVersion(oldObj.getVersion());
                newObj.setACL(oldObj.getACL()); // Ensure that old acl is retained
                // The old object is passed too, so the lower layers see both states of the update.
                newObj = delegate.updateInstance(newObj, oldObj);
                return JSUtils.getScriptableMap(newObj.getMap());
            }
            catch(FFHttpException ex){
                throw ex;
            }
            catch(Throwable ex)
            {
                // Throwable is caught here, so Errors as well as checked exceptions come back as
                // an internal server error with the cause attached.
                throw new FFHttpExceptionInternalServerError("Unexpected error: " + ex.getMessage(), ex);
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionBadRequest ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Stores bytes as a blob on the named field of the object at ffUrl, replacing any earlier blob
     * on that field, and returns the updated object's map.
     */
    public ScriptableMap saveBlob(String ffUrl, String blobFieldName, byte[] data, String mimeType) throws Exception
    {
        // Null and empty data are rejected before any lookup or file write takes place.
        if (data == null)
        {
            throw new FFHttpExceptionBadRequest("saveBlob: data may not be null");
        }
        if (data.length == 0)
        {
            throw new FFHttpExceptionBadRequest("saveBlob: data may not be zero-length");
        }
        try
        {

            FFModel oldObj = delegate.getInstanceFromFFUrl(ffUrl);
            if (oldObj == null)
            {
                throw new FFHttpExceptionNotFound("saveBlob: no object found at " + ffUrl);
            }
            // The guid of the existing blob is captured before the update so the old blob can
            // still be removed afterwards.
            String existingBlobGuid = oldObj.getBlobGuid(blobFieldName);
            // Write out the file to the store directory and create the blob reference structure
            File file = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "store" + File.separator + UUID.randomUUID().toString());
            if (AppLoader.isUnitTesting())
            {
                // Clean up the file so we don't leave temporary files behind when unit testing
                file.deleteOnExit();
            }
            // try-with-resources closes the stream even if the write fails, and the file is
            // complete before createBlob receives its uri.
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                fos.write(data);
                fos.flush();
            }
            String blobGuid = delegate.createBlob(oldObj, file.toURI());

            // Create a FFBlob reference and add it to the object
            FFModel newObj = FFModel.cloneFromMap(oldObj.getMap());
            // Removing the field's reference before adding the new FFBlob leaves one blob
            // reference per field name.
            newObj.deleteObjectReference(blobFieldName);
            newObj.addObjectReference(new FFBlob(blobFieldName, mimeType, blobGuid));
            newObj = delegate.updateInstance(newObj, oldObj);
            // The old blob is deleted only after the update succeeds, so a failed update leaves
            // the object pointing at a blob that still exists.
            if (existingBlobGuid != null)
            {
                // We have overwritten the previous blob - so delete the old one
                delegate.deleteBlob(oldObj, existingBlobGuid);
            }

            return JSUtils.getScriptableMap(newObj.getMap());
        }
        catch (FFHttpExceptionNotFound ex)
        {
            throw ex;
        }
        catch (FFHttpExceptionForbidden ex)
        {
            throw ex;
        }
        catch (FFHttpExceptionJavascriptError ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Deletes the object whose url is stored under the "ffUrl" key of the script map.
     */
    public void deleteObj(Map jsMap) throws Exception
    {
        try
        {
            // A map without "ffUrl" passes null to deleteObjAtUrl.
            deleteObjAtUrl(( String) jsMap.get("ffUrl"));
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Deletes the object at ffUrl, doing nothing if no object is found there.
     */
    public void deleteObjAtUrl(String ffUrl) throws Exception{
        try
        {
            try
            {
                FFModel obj = delegate.getInstanceFromFFUrl(ffUrl);
                if (obj == null)
                {
                    // Previously deleted
                    return;
                }
                // The boolean result of deleteInstance is not checked here.
                delegate.deleteInstance(obj);
            }
            catch(FFHttpException ex){
                throw ex;
            }
            catch(Throwable ex)
            {
                throw new FFHttpExceptionInternalServerError("Unexpected error: " + ex.getMessage(), ex);
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Counts the objects matched by a query.
     */
    public long getResultCountForQuery(String query) throws Exception
    {
        IFFModelKeyValueCursor cursor = null;
        try
        {
            try
            {
                // For the system user, the count comes straight from MainAppDataService; for
                // anyone else, it walks a cursor through the delegate chain and counts the rows
                // that chain returns.
                if (AppManagerUsersAndGroups.USER_SYSTEM_USER_GUID.equals(asUserGuid))
                {
                    return MainAppDataService.getInstance().getResultCountForQuery(query);
                }
                else
                {
                    long count = 0;
                    cursor = delegate.getCursorForQuery(query, null, null);
                    // Each row is fetched with next() solely to advance the cursor; the count
                    // grows once per row, so an empty cursor gives 0.
                    while (cursor.hasNext())
                    {
                        count++;
                        cursor.next();
                    }
                    return count;
                }
            }
            catch(FFHttpException ex){
                throw ex;
            }
            catch(Throwable ex)
            {
                throw new FFHttpExceptionInternalServerError("Unexpected error: " + ex.getMessage(), ex);
            }
            finally
            {
                // The finally block closes the cursor even when the count returns early, but on
                // the system-user path the cursor is still null and nothing is closed.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Wraps a model cursor so that each value comes back as a script map built for one user, and
     * guards against a script polling hasNext without consuming rows.
     */
    public static class ScriptableFFModelCursor implements IKeyValueCursor
    {

        private IFFModelKeyValueCursor delegate;
        private FFUser user;
        /**
         * Number of hasNext calls since the last call to next.
         */
        private int hasNextCount = 0;

        public ScriptableFFModelCursor(IFFModelKeyValueCursor delegate, FFUser user)
        {
            this.delegate = delegate;
            this.user = user;
        }

        @Override
        public KeyValueObject next() throws ServiceException
        {
            // Resets the guard, so any number of hasNext and next pairs may run.
            hasNextCount = 0;
            FFModelKeyValueObject delegateNext = delegate.next();
            try
            {
                return new KeyValueObject(delegateNext.getKey(), JSUtils.getScriptableMap(delegateNext.getValue().getMapForClientResponse(user)), delegateNext.getType());
            }
            catch(Exception e)
            {
                // Conversion errors are wrapped in an unchecked exception, because only
                // ServiceException may be thrown from this method.
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean hasNext()
        {
            // The counter rises before the check, so the 99th consecutive call still returns
            // normally and the 100th closes the cursor and throws.
            hasNextCount++;
            if (hasNextCount >= 100)
            {
                close();
                throw new RuntimeException("That's 100 calls to hasNext() without a call to next() ... closing cursor");
            }
            return delegate.hasNext();
        }

        @Override
        public void close()
        {
            delegate.close();
        }

        @Override
        public long lastUsed()
        {
            return delegate.lastUsed();
        }

        @Override
        public boolean isClosed()
        {
            return delegate.isClosed();
        }

        @Override
        public String getDescription()
        {
            return delegate.getDescription();
        }

        @Override
        public void setDescription(String description)
        {
            delegate.setDescription(description);
        }
    }

    /**
     * Opens a cursor over the objects matched by a request string, parsing sort and count
     * parameters and normalising the uri in the same way as _getArrayFromUri.
     */
    public ScriptableFFModelCursor getCursorForQuery(String requestString) throws Exception
    {
        Map paramsMap = FFSSApiImpl.parseParamsFromRequestUri(requestString);
        String requestUri = requestString.split("\\?")[0];
        Crud.CountParams countParams = Crud.CountParams.fromRequestParameters(paramsMap);

        // Extract any sort parameters from params
        List<SortParam> sortParams = null;
        if (paramsMap.containsKey("sort"))
        {
            String sortParam = paramsMap.get("sort").toString();
            sortParams = SortParam.split(sortParam);
        }

        if (!requestUri.startsWith("/"))
        {
            requestUri = "/" + requestUri;
        }
        if (!requestUri.startsWith("/ff/resources"))
        {
            requestUri = "/ff/resources" + requestUri;
        }

        try
        {
            try
            {
                // The returned cursor is not closed by this method; the caller is responsible for
                // closing it, or it is closed by the guard after 100 hasNext calls without a next.
                return new ScriptableFFModelCursor(delegate.getCursorForQuery(requestUri, sortParams, countParams), user);
            }
            catch(FFHttpException ex){
                throw ex;
            }
            catch(Throwable ex)
            {
                throw new FFHttpExceptionInternalServerError("Unexpected error: " + ex.getMessage(), ex);
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    // Deletes every object matched by the query, returning how many were deleted
    public int deleteAllForQuery(String query) throws Exception
    {
        // Counts only deletions that deleteInstance reports as successful, so rows it returns
        // false for are visited but not counted.
        int numDeleted = 0;
        IFFModelKeyValueCursor cursor = null;
        try
        {
            try
            {
                // The query goes through the delegate chain, so only rows the chain yields are
                // seen and deleted.
                cursor = delegate.getCursorForQuery(query, null, null);
                while (cursor.hasNext())
                {
                    FFModelKeyValueObject nextKV = cursor.next();
                    FFModel obj = nextKV.getValue();
                    NoServerLoggerWrapper.info(CLASS_NAME, "deleteAllForQuery: deleting " + obj.getUrl() + " ( " + obj.getDatabaseType() + " )");
                    if (delegate.deleteInstance(obj))
                    {
                        numDeleted++;
                    }
                }
                return numDeleted;
            }
            catch(FFHttpException ex){
                throw ex;
            }
            catch(Throwable ex)
            {
                throw new FFHttpExceptionInternalServerError("Unexpected error: " + ex.getMessage(), ex);
            }
            finally
            {
                // The finally block closes the cursor whether the loop finishes, returns or throws
                // partway through.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Returns every object in a named collection as a JavaScript array of maps built for this
     * user.
     */
    public Scriptable retrieveAll(String collectionName) throws Exception{
        try
        {
            try
            {
                // The collection must already exist; unlike filterObjectsWithFFRQL, nothing is
                // created here.
                ResourceCollection resourceCollection = ResourceCollection.getResourceCollection(collectionName);
                if (resourceCollection == null)
                {
                    throw new FFHttpExceptionBadRequest("Collection " + collectionName + " does not exist");
                }
                // The name is appended directly after "/ff/resources", so "/Contracts" gives
                // "/ff/resources/Contracts/(guid ne '')" with the guid filter as the final path
                // segment.
                List<FFModel> allObjs = delegate.getAllFromRequestUri("/ff/resources"+collectionName+"/(guid ne '')").getList();
                return toJavascriptArray(FFModel.toListOfMaps(allObjs, user, false, null));
            }
            catch(FFHttpException ex){
                throw ex;
            }
            catch(Throwable ex)
            {
                throw new FFHttpExceptionInternalServerError("Unexpected error: " + ex.getMessage(), ex);
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {

            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Returns the guids at resourceLocation as a JavaScript array.
     */
    public Scriptable getAllGuids(String resourceLocation) throws Exception{
        try
        {
            try
            {
                // A Rhino Context is entered so that newArray can build the array in the engine's
                // scope, and the finally block exits it again on every path.
                Context context = FF_JS_API.getEngine().getContextFactory().enterContext();
                return context.newArray(FF_JS_API.getEngine().getScope(), delegate.getAllGuids(resourceLocation).toArray());
            }
            finally
            {
                Context.exit();
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Same as getAllGuids, but passes count on to the delegate's getGuids.
     */
    public Scriptable getGuids(String resourceLocation, int count) throws Exception
    {
        try
        {
            try
            {
                Context context = FF_JS_API.getEngine().getContextFactory().enterContext();
                return context.newArray(FF_JS_API.getEngine().getScope(), delegate.getGuids(resourceLocation,count).toArray());
            }
            finally
            {
                Context.exit();
            }
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Calls the query variant with a null query, so no filter segment is added.
     */
    public Scriptable grabBagGetAll(String parentUrl, String grabBagName) throws Exception{
        return grabBagGetAllForQuery(parentUrl,grabBagName,null);
    }

    public Scriptable grabBagGetAllForQuery(String parentUrl, String grabBagName, String query) throws Exception
    {
        try
        {
            // For example, parent "/ff/resources/Orders/a1", bag "Items" and query "price gt 5"
            // give "/ff/resources/Orders/a1/Items/(price gt 5)".
            String requestUri = parentUrl + "/" + grabBagName;
            if (query != null)
                requestUri = requestUri + "/(" + query + ")";
            List<FFModel> allObjs = delegate.getAllFromRequestUri(requestUri).getList();
            return toJavascriptArray(FFModel.toListOfMaps(allObjs,user,false,null));
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Adds up the matching items in each grab bag named in relFrag, each bag with its own query.
     */
    public int grabBagCountObjects(String parentUrl, String relFrag) throws
            FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden,
            FFHttpExceptionNotFound,
            ServiceException,
            FFHttpExceptionJavascriptError
    {
        // Failures here and in the loop reach the caller without any logging, because this method
        // has no try block.
        Map<String, String> relNamesAndQueries = AppDataService.extractRelNamesAndQueriesFromUriFragment(relFrag);
        int total = 0;
        for (String relName : relNamesAndQueries.keySet())
        {
            // The parent object is fetched again on every iteration, once per relation name.
            total += delegate.grabBagGetAll(delegate.getInstanceFromFFUrl(parentUrl), relName, relNamesAndQueries.get(relName)).size();
        }
        return total;
    }

    /**
     * Wraps each Java map as a ScriptableMap and returns them together as one JavaScript array.
     */
    private Scriptable toJavascriptArray(List<Map> javaList) throws Exception
    {
        Object[] jsArray = new Object[javaList.size()];
        for (int i = 0; i < javaList.size(); i++)
        {
            // Maps are wrapped before the Context is entered, so only array creation runs inside
            // it.
            jsArray[i] = JSUtils.getScriptableMap(javaList.get(i));
        }
        try
        {
            Context context = FF_JS_API.getEngine().getContextFactory().enterContext();
            return context.newArray(FF_JS_API.getEngine().getScope(), jsArray);
        }
        finally
        {
            // Exiting in finally keeps context entries and exits paired, even when newArray
            // throws.
            Context.exit();
        }
    }

    /**
     * Adds the item to the parent's grab bag and records a matching back reference on the item.
     */
    public void grabBagAdd(String itemUrl, String parentUrl, String grabBagName) throws Exception{
        try
        {
            NoServerLoggerWrapper.trace(CLASS_NAME, "grabBagAddItem (" + itemUrl + ", " + parentUrl + ", " + grabBagName + ")");
            FFModel fromObj = delegate.getInstanceFromFFUrl(parentUrl);
            FFModel toObj = delegate.getInstanceFromFFUrl(itemUrl);
            // The forward link goes through the delegate chain and may be refused there, in which
            // case the back reference below is never written.
            delegate.grabBagAdd(fromObj, grabBagName, toObj, null);
            // The back reference is written on MainAppDataService directly into the item's
            // "BackReferences" bag and carries the grab bag name.
            MainAppDataService.getInstance().grabBagAdd(toObj, "BackReferences", fromObj, grabBagName);
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Mirrors grabBagAdd: the forward link is removed through the delegate first, then the back
     * reference on MainAppDataService.
     */
    public void grabBagRemove(String itemUrl, String parentUrl, String grabBagName) throws Exception{
        try
        {
            NoServerLoggerWrapper.trace(CLASS_NAME, "grabBagRemoveItem (" + itemUrl + ", " + parentUrl + ", " + grabBagName + ")");
            FFModel fromObj = delegate.getInstanceFromFFUrl(parentUrl);
            FFModel toObj = delegate.getInstanceFromFFUrl(itemUrl);
            delegate.grabBagRemove(fromObj, grabBagName, toObj, null);
            MainAppDataService.getInstance().grabBagRemove(toObj, "BackReferences", fromObj, grabBagName);
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Opens the blob stream for blobGuid, using an owning object rebuilt from the script map
     * rather than one read from the store.
     */
    public IStreamWithLength getBlobStream(Map jsMap, String blobGuid)  throws Exception{
        try
        {
            FFModel owningObj = FFModel.cloneFromMap(jsMap);
            return delegate.getBlob(owningObj, blobGuid);
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Same lookup as getBlobStream, but reads the whole stream into a byte array.
     */
    public byte[] getBlob(Map jsMap, String blobGuid)  throws Exception{
        try
        {
            FFModel owningObj = FFModel.cloneFromMap(jsMap);
            return IStreamWithLength.streamToBytes(delegate.getBlob(owningObj, blobGuid));
        }
        catch(FFHttpExceptionNotFound ex){
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch(Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Replaces the ACL of the object at ffUrl with one built from four script arrays of user and
     * group urls.
     */
    public void setPermissionOnObject(String ffUrl, NativeArray readUsers, NativeArray readGroups, NativeArray writeUsers, NativeArray writeGroups) throws Exception
    {
        try
        {
            // The ACL is built before the lookup, so bad input fails before any read of the
            // object.
            FFACL acl = FFACL.fromListsOfFfUrls(readUsers, readGroups, writeUsers, writeGroups);
            NoServerLoggerWrapper.info(CLASS_NAME, "setPermissionOnObject: Setting ACL " + acl + " on object " + ffUrl);
            FFModel objToUpdate = delegate.getInstanceFromFFUrl(ffUrl);
            if (objToUpdate == null)
            {
                // A missing object is reported as not found here, whereas getPermission reports it
                // as a bad request.
                throw new FFHttpExceptionNotFound("setPermissionOnObject failed - no object found at " + ffUrl);
            }
            delegate.updateACL(objToUpdate, acl);
        }
        catch(FFHttpExceptionNotFound ex)
            {
                throw ex;
            }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch (Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Clears the ACL of the object at ffUrl by passing null to updateACL.
     */
    public void setDefaultPermissionOnObject(String ffUrl) throws Exception
    {
        try
        {
            FFModel objToUpdate = delegate.getInstanceFromFFUrl(ffUrl);
            NoServerLoggerWrapper.info(CLASS_NAME, "setDefaultPermissionOnObject: Removing ACL from object " + ffUrl);
            delegate.updateACL(objToUpdate, null);
        }
        catch(FFHttpExceptionNotFound ex)
        {
            throw ex;
        }
        catch(FFHttpExceptionForbidden ex){
            throw ex;
        }
        catch(FFHttpExceptionJavascriptError ex){
            throw ex;
        }
        catch (Exception ex)
        {
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        }
    }
}
