/*
 * Wraps an action context so that request-side values (URI, method, parameters, body bytes, blob
 * URI, headers) can be changed while everything else still goes to the wrapped context. The
 * constructor copies these values from the delegate once, and setters change only the copies. The
 * exceptions are headers and cookies, which use the delegate's own maps, so edits to them also
 * show up in the delegate. Response, error, publishing, service and environment calls are
 * forwarded unchanged. A lazily built request data map is cached and dropped whenever the URI,
 * method or parameters are replaced.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.application.ApplicationClassLoader;
import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IActionResponseEncryptor;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IBatchService;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDirectoryService;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.IMainBus;
import com.zenlafen.core.common.interfaces.IModuleBusService;
import com.zenlafen.core.common.interfaces.IMonitorService;
import com.zenlafen.core.common.interfaces.IPaymentService;
import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.interfaces.IRemoteLoggingService;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class EditableActionContextWrapper implements IActionContext {

    final private Map<String, String> cookies; // just a reference, no point in duplicating data (WARNING!)
    final private Map<String, String> requestHeaders;
    final private Map<String, String> lowerCaseRequestHeaders; // unfortunately HTTP headers are case insensitive and we can and do pass in mixed case
    private String httpMethod;
    private Map<String,String> requestParameters;
    private String requestUri;
    private URI  blobUri;
    private byte[] contentBytes;
    /**
     * Target of every response and service call; the request-side fields above start out as copies
     * of its values.
     */
    private IActionContext delegate;
    /**
     * Cache filled by getRequestDataMap; null means the map must be rebuilt on the next call.
     */
    private Map<String, Object> requestDataMap = null;
 
    public EditableActionContextWrapper(IActionContext delegate)
    {
        super();
        this.delegate = delegate;
        cookies = delegate.getCookies(); // just a reference, no point in duplicating data (WARNING!)
        this.requestHeaders = delegate.getRequestHeaders();
        this.lowerCaseRequestHeaders = new HashMap<String, String>();
        
        // Header names are lower-cased so getRequestHeader can match any case. If two names differ
        // only in case, the one iterated last wins in the lower-case map.
        for(Map.Entry<String, String> origHeader : delegate.getRequestHeaders().entrySet()) {
            try {
                lowerCaseRequestHeaders.put(origHeader.getKey().toLowerCase(), origHeader.getValue());
            } catch (NullPointerException e) {
                NoServerLoggerWrapper.forceWarn(getClass().getName(), "Found header with null key; value was " + origHeader.getValue());
            }
        }
        
        requestParameters = delegate.getRequestParameters();
        requestUri = delegate.getRequestUri();
        httpMethod = delegate.getMethod();
        blobUri = delegate.getUri();
        contentBytes = delegate.getBytes();

    }

    @Override
    public String getRequestUri() {
        return this.requestUri;
    }
    
    /**
     * Clears the cached request data map because that map holds the URI; the next
     * getRequestDataMap call rebuilds it.
     */
    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
        this.requestDataMap = null;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return this.requestParameters;
    }
    
    /**
     * The data map holds the parameter map by reference, so replacing the map must also drop the
     * cache.
     */
    public void setRequestParameters(Map<String,String> requestParameters) {
        this.requestParameters = requestParameters;
        this.requestDataMap = null;
    }

    @Override
    public String getMethod() {
        return this.httpMethod;
    }

    /**
     * Resets the cache for the same reason as setRequestUri, since the data map stores the method.
     */
    public void setMethod(String httpMethod) {
        this.httpMethod = httpMethod;
        this.requestDataMap = null;
    }

    @Override
    public byte[] getBytes() {
        return this.contentBytes;
    }

    /**
     * Body bytes are not part of the request data map, so no cache reset is needed here or in
     * setURI.
     */
    public void setBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    @Override
    public URI getUri() {
        return this.blobUri;
    }
    
    public void setURI(URI blobUri) {
        this.blobUri = blobUri;
    }

    @Override
    public Map<String, String> getCookies() {
        return this.cookies;
    }
    
    /**
     * Reads the shared cookie map, so cookies added through setRequestHeader are visible here and
     * in the delegate.
     */
    public String getCookie(String name) {
        return getCookies().get(name);
    }

    @Override
    public String getRequestHeader(String headerName) {
        // headerName must be non-null. The lookup is case-insensitive through the lower-cased
        // copy, and a missing header returns null.
        return this.lowerCaseRequestHeaders.get(headerName.toLowerCase());
    }

    /**
     * Writes the header into both the shared original-case map and the lower-case map. A Cookie
     * header is also parsed into the shared cookie map: "a=1; b=x=y" becomes "a=1;b=x=y" and then
     * a→1 and b→x=y, because only the first equals sign separates name from value. Pieces without
     * an equals sign are skipped, and cookies with other names are kept.
     */
    public void setRequestHeader(String headerName, String headerValue) {
        this.getRequestHeaders().put(headerName, headerValue);
        this.lowerCaseRequestHeaders.put(headerName.toLowerCase(), headerValue);
        if (headerName.equalsIgnoreCase("Cookie")) {
            String[] cookies = headerValue.replace("; ", ";").split(";");
            for (String cookie:cookies) {
                String[] parts = cookie.split("=", 2);
                if (parts.length == 2) {
                    getCookies().put(parts[0], parts[1]);
                }
            }            
        }
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return this.requestHeaders;
    }
    
    /**
     * Synchronized so that concurrent first calls build only one map. Parameters, headers and
     * cookies are stored as references, so header and cookie edits appear without a rebuild. A
     * replaced URI, method or parameter map needs the reset that the setters perform.
     */
    public synchronized Map<String, Object> getRequestDataMap() {
        if(requestDataMap == null) {
            this.requestDataMap = new HashMap<String, Object>();
            requestDataMap.put("httpMethod", this.getMethod());
            requestDataMap.put("httpRequestUri", this.getRequestUri());
            requestDataMap.put("httpParameters", this.getRequestParameters());
            requestDataMap.put("httpHeaders", this.getRequestHeaders());
            requestDataMap.put("httpCookies", this.getCookies());
        }

        return this.requestDataMap;
    }

    /**
     * Every method from here to the end forwards to the delegate, so responses written through
     * this wrapper land on the wrapped context.
     */
    @Override
    public IAction getAction() {
        return this.delegate.getAction();
    }

    @Override
    public void addResponseObject(Object object) {
        this.delegate.addResponseObject(object);
    }

    @Override
    public void addResponseObject(boolean shouldMarshal, Object object) {
        this.delegate.addResponseObject(shouldMarshal, object);
    }

    @Override
    public void addResponseStream(InputStream responseStream,
            long responseContentLength) {
        this.delegate.addResponseStream(responseStream, responseContentLength);
    }

    @Override
    public void setResponseEncryptor(IActionResponseEncryptor encryptor) {
        this.delegate.setResponseEncryptor(encryptor);
    }

    @Override
    public void addResponseHeader(Object responseHeader) {
        this.delegate.addResponseHeader(responseHeader);
    }

    @Override
    public String getUniqueResponseHeader(String headerName) {
        return this.delegate.getUniqueResponseHeader(headerName);
    }

    @Override
    public Object getResponseHeaders() {
        return this.delegate.getResponseHeaders();
    }

    @Override
    public void addResponseCode(Object responseCode) {
        this.delegate.addResponseCode(responseCode);
    }

    @Override
    public Object getResponseCode() {
        return this.delegate.getResponseCode();
    }

    @Override
    public Object getResponseObject() {
        return this.delegate.getResponseObject();
    }

    @Override
    public Object getResponseStream() {
        return this.delegate.getResponseStream();
    }

    @Override
    public String getLoggerContext() {
        return this.delegate.getLoggerContext();
    }

    /**
     * Always throws a RuntimeException; callers must use the typed accessors instead.
     */
    public Object getObject() {
        throw new RuntimeException("Do not use this method");
    }

    @Override
    public String getPathMapping() {
        return this.delegate.getPathMapping();
    }

    @Override
    public String getLastPathPart() {
        return this.delegate.getLastPathPart();
    }

    @Override
    public void error404(String errorMessage) {
        this.delegate.error404(errorMessage);
    }

    @Override
    public void error500(String errorMessage) {
        this.delegate.error500(errorMessage);
    }

    @Override
    public void publish(Object[] objects) {
        this.delegate.publish(objects);
    }

    @Override
    public ApplicationClassLoader getApplicationClassLoader() {
        return this.delegate.getApplicationClassLoader();
    }

    @Override
    public IPaymentService getPaymentService() throws ServiceException {
        return this.delegate.getPaymentService();
    }

    @Override
    public ILoggerService getLoggerService() throws ServiceException {
        return this.delegate.getLoggerService();
    }

    @Override
    public IDataStoreService getDataStoreService() throws ServiceException {
        return this.delegate.getDataStoreService();
    }

    @Override
    public IDirectoryService getDirectoryService() throws ServiceException {
        return this.delegate.getDirectoryService();
    }

    @Override
    public IBatchService getBatchService() throws ServiceException {
        return this.delegate.getBatchService();
    }

    @Override
    public IPubSub getAppPubSubService() throws ServiceException {
        return this.delegate.getAppPubSubService();
    }

    @Override
    public IPubSub getAppRealTimeService() throws ServiceException {
        return this.delegate.getAppRealTimeService();
    }

    @Override
    public IModuleBusService getModuleBusService() throws ServiceException {
        return this.delegate.getModuleBusService();
    }

    @Override
    public IMonitorService getMonitorService() throws ServiceException {
        return this.delegate.getMonitorService();
    }

    @Override
    public IRemoteLoggingService getRemoteLoggingService()
            throws ServiceException {
        return this.delegate.getRemoteLoggingService();
    }

    @Override
    public String getProperty(String name) {
        return this.delegate.getProperty(name);
    }

    /**
     * Returns the delegate's context string, which has nothing to do with this wrapper's edited
     * request values.
     */
    @Override
    public String getContext() {
        return this.delegate.getContext();
    }

    @Override
    public IApplication getApplication() {
        return this.delegate.getApplication();
    }

    @Override
    public String getMachineType() {
        return this.delegate.getMachineType();
    }

    @Override
    public String getPlainPort() {
        return this.delegate.getPlainPort();
    }

    @Override
    public String getSSLPort() {
        return this.delegate.getSSLPort();
    }

    @Override
    public boolean doConnectToBus() {
        return this.delegate.doConnectToBus();
    }

    @Override
    public IMainBus getBus() {
        return this.delegate.getBus();
    }

    @Override
    public String getMachineHost() {
        return this.delegate.getMachineHost();
    }

    @Override
    public String getHttpProtocol() {
        return this.delegate.getHttpProtocol();
    }

}
