// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.application.ApplicationClassLoader;
import com.zenlafen.core.common.service.ServiceException;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * The per-request context, also used as the application context given to the onload action.
 */
public interface IActionContext {

    // request
    String getRequestUri();
    Map<String, String> getRequestParameters();
    String getMethod();
    byte[] getBytes();
    URI getUri();
    Map<String, String> getCookies();
    String getRequestHeader(String headerName);
    Map<String, String> getRequestHeaders();
    String getHttpProtocol();
    IAction getAction();

    // response
    void addResponseObject(Object object);
    void addResponseObject(boolean shouldMarshal, Object object);
    void addResponseStream(InputStream responseStream, long responseContentLength);
    void setResponseEncryptor(IActionResponseEncryptor encryptor);
    void addResponseHeader(Object responseHeader);
    String getUniqueResponseHeader(String headerName);
    Object getResponseHeaders();
    void addResponseCode(Object responseCode);
    Object getResponseCode();
    Object getResponseObject();
    Object getResponseStream();

    String getLoggerContext();
    String getPathMapping();
    String getLastPathPart();
    void error404(String errorMessage);
    void error500(String errorMessage);
    void publish(Object[] objects);
    ApplicationClassLoader getApplicationClassLoader();

    // services
    IPaymentService getPaymentService() throws ServiceException;
    ILoggerService getLoggerService() throws ServiceException;
    IDataStoreService getDataStoreService() throws ServiceException;
    IDirectoryService getDirectoryService() throws ServiceException;
    IBatchService getBatchService() throws ServiceException;
    IPubSub getAppPubSubService() throws ServiceException;
    IPubSub getAppRealTimeService() throws ServiceException;
    IModuleBusService getModuleBusService() throws ServiceException;
    IMonitorService getMonitorService() throws ServiceException;
    IRemoteLoggingService getRemoteLoggingService() throws ServiceException;

    // application and deployment
    String getProperty(String name);
    String getContext();
    IApplication getApplication();
    String getMachineType();
    String getPlainPort();
    String getSSLPort();
    boolean doConnectToBus();
    IMainBus getBus();
    String getMachineHost();
}
