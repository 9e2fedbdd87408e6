// Stand-in for the host server that loads this module: its action context (the app's at load, and one per request).
package com.zenlafen.core.host;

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
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeaders;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class HostContext implements IActionContext {

    private final Host host;

    // request, filled by Host.handle
    IAction action;
    String method;
    String requestUri;
    final Map<String, String> requestParameters = new HashMap<String, String>();
    final Map<String, String> requestHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, String> cookies = new HashMap<String, String>();
    byte[] bytes;
    URI blobUri;

    // response, read by Host.respond
    final HttpResponseHeaders responseHeaders = new HttpResponseHeaders();
    Object responseCode;
    boolean responseCodeSet;
    Object responseObject;
    InputStream responseStream;
    IActionResponseEncryptor encryptor;

    HostContext(Host host) {
        this.host = host;
    }

    public String getRequestUri() { return requestUri; }
    public Map<String, String> getRequestParameters() { return requestParameters; }
    public String getMethod() { return method; }
    public byte[] getBytes() { return bytes; }
    public URI getUri() { return blobUri; }
    public Map<String, String> getCookies() { return cookies; }
    public String getRequestHeader(String headerName) { return requestHeaders.get(headerName); }
    public Map<String, String> getRequestHeaders() { return requestHeaders; }
    public String getHttpProtocol() { return "http"; }
    public IAction getAction() { return action; }

    public void addResponseObject(Object object) { responseObject = object; }
    public void addResponseObject(boolean shouldMarshal, Object object) { responseObject = object; }
    public void addResponseStream(InputStream stream, long length) { responseStream = stream; }
    public void setResponseEncryptor(IActionResponseEncryptor encryptor) { this.encryptor = encryptor; }
    public void addResponseHeader(Object header) { responseHeaders.addHeader((HttpResponseHeader) header); }
    public String getUniqueResponseHeader(String name) { return responseHeaders.getHeader(name); }
    public Object getResponseHeaders() { return responseHeaders; }
    public void addResponseCode(Object code) { responseCode = code; responseCodeSet = true; }
    public Object getResponseCode() { return responseCode; }
    public Object getResponseObject() { return responseObject; }
    public Object getResponseStream() { return responseStream; }

    public String getLoggerContext() { return host.appName; }
    public String getPathMapping() { return "/" + host.appName; }
    public String getLastPathPart() { return requestUri == null ? null : requestUri.substring(requestUri.lastIndexOf('/') + 1); }
    public void error404(String message) { addResponseCode(HttpResponseCodes.getHttpResponseCode("404")); addResponseObject(message); }
    public void error500(String message) { addResponseCode(HttpResponseCodes.getHttpResponseCode("500")); addResponseObject(message); }
    public void publish(Object[] objects) { }
    public ApplicationClassLoader getApplicationClassLoader() { return null; }

    public IPaymentService getPaymentService() { return host.payments; }
    public ILoggerService getLoggerService() { return host.logger; }
    public IDataStoreService getDataStoreService() { return host.dataStoreService; }
    public IDirectoryService getDirectoryService() { return null; }
    public IBatchService getBatchService() { return host.batchService; }
    public IPubSub getAppPubSubService() { return host.appPubSub; }
    public IPubSub getAppRealTimeService() { return host.realTimePubSub; }
    public IModuleBusService getModuleBusService() { return null; }
    public IMonitorService getMonitorService() { return null; }
    public IRemoteLoggingService getRemoteLoggingService() { return host.remoteLog; }

    /** Module settings come from Java system properties with the module's prefix. */
    public String getProperty(String name) { return name.startsWith(Host.MODULE_PROPERTY_PREFIX) ? System.getProperty(name) : null; }
    public String getContext() { return host.appName; }
    public IApplication getApplication() { return host.application; }
    public String getMachineType() { return "server"; }
    public String getPlainPort() { return Integer.toString(host.port); }
    public String getSSLPort() { return "443"; }
    public boolean doConnectToBus() { return false; }
    public IMainBus getBus() { return null; }
    public String getMachineHost() { return "localhost"; }
}
