package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IBatchService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IOnloadAction;
import com.zenlafen.core.common.interfaces.IPaymentService;
import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.interfaces.IRemoteLoggingService;
import com.zenlafen.core.common.util.ConfigUtil;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.security.Encrypter;
import com.zenlafen.noserver.security.ScriptAuth;
import com.zenlafen.noserver.security.Utils;
import com.zenlafen.noserver.serverside.FF_JS_API;
import com.zenlafen.noserver.service.CachingCollection;
import com.zenlafen.noserver.service.MainAppDataService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * IOnLoadAction used to load an application.
 */

public class AppLoader extends IOnloadAction
{
    private final static String CLASS_NAME = AppLoader.class.getName();

    // Record whether the app loaded successfully or not, along with a stack trace
    private static boolean appLoadedSuccessfully = true;
    /**
     * Stays empty unless a load fails. The success flag starts true, so it reports success before
     * execute has run.
     */
    private static String appLoaderStackTrace = "";

    public static boolean isAppLoadedSuccessfully() {
        return appLoadedSuccessfully;
    }

    public static String getAppLoaderStackTrace() {
        return appLoaderStackTrace;
    }

    private static String _appName = null;
    public static String getAppName()
    {
        return _appName;
    }

    private static String _domainName = null;
    public static String getDomainName() { return _domainName; }

    private static IDatabase _database = null;
    public static IDatabase getDatabase()
    {
        return _database;
    }

    /**
     * Sets the database; only allowed while unit testing.
     *
     * @param db The database to use.
     */
    public static void setDatabase(final IDatabase db)
    {
        // Only the AppLoader(true) constructor sets unitTesting, so such an instance must exist
        // before this call.
        if (!AppLoader.isUnitTesting())
        {
            final String msg = "Attempt to setDatabase while not unit testing";
            NoServerLoggerWrapper.error(CLASS_NAME, msg);
            throw new RuntimeException(msg);
        }
        _database = db;
    }

    private static IBatchService _batchService;
    public static IBatchService getBatchService()
    {
        return _batchService;
    }

    private static IPubSub _pubSubService;
    public static IPubSub getPubSubService()
    {
        return _pubSubService;
    }

    private static IRemoteLoggingService _remoteLoggingService;
    public static IRemoteLoggingService getRemoteLoggingService() { return _remoteLoggingService; }

    private static IPubSub _realTimeService;
    public static IPubSub getRealTimeService()
    {
        return _realTimeService;
    }


    private static IPaymentService _paymentService;
    public static IPaymentService getPaymentService()
    {
        return _paymentService;
    }

    public static String getDeploymentType() {
        return _appContext.getMachineType();
    }

    public static boolean isDesktopDeployment() {
        String dt = getDeploymentType();
        return ("local".equals(dt));
    }

    public static boolean isRelationalEnabled() {
        String stringToEncrypt = "secret_prefix_" + getDomainName() + "." + getAppName();
        String enableRelationalKey = AppConfig.getInstance().getAppConfigParamSingleVal("EnableRelationalKey");
        boolean enableRelationalFromDomainName = getDomainName().toLowerCase().startsWith("readr");
        // True when any one holds: desktop deployment, unit testing, a domain starting with
        // "readr" in any case, or the hex of the hashed domain.app string matching
        // EnableRelationalKey. The last check needs AppConfig already initialised.
        return isDesktopDeployment() || isUnitTesting() || enableRelationalFromDomainName || Utils.toHexString(Utils.hash(stringToEncrypt).getBytes()).equals(enableRelationalKey);
    }

    /**
     * @return an empty string if host is localhost, otherwise the host (minus the port) used to connect
     */
    public static String getCookieDomain(IActionContext context) {
        String tempHost = context.getRequestHeader("Host");
        // A Host of "example.com:8443" gives "example.com". A Host with no ':' is returned as it
        // is.
        tempHost = (tempHost.contains(":")) ? tempHost.split(":")[0] : tempHost;   // strip off RHS ':' port
        if (tempHost.equals("localhost")) {
            tempHost = "";
        }
        return tempHost;
    }

    // Returns the HTTP URL for the NoServer app, including any non-standard port number
    // If the desktop is the deployment, the host name and port will be taken from the machine host and configured port
    // Otherwise, will be computed from the domain name and Fabric name
    public static synchronized String getHttpAppAddress() {
        String hostAndPort = getWebHostName();
        if (isDesktopDeployment() && getHostPlainPort() != 80) {
            hostAndPort += ":" + getHostPlainPort();
        }
        return "http://" + hostAndPort + "/" + _appName;
    }

    // Returns the HTTPS URL for the NoServer app, including any non-standard port number
    // If the desktop is the deployment, the host name and port will be taken from the machine host and configured port
    // Otherwise, will be computed from the domain name and Fabric name
    public static synchronized String getHttpsAppAddress() {
        String hostAndPort = getWebHostName();
        if (isDesktopDeployment() && getHostSSLPort() != 443) {
            hostAndPort += ":" + getHostSSLPort();
        }
        return "https://" + hostAndPort + "/" + _appName;
    }

    // On a desktop deployment this is the local machine host name, otherwise the app domain within the Fabric domain
    // Throws if no host name is available
    private synchronized static String getWebHostName() {
        String c_host = null;
        if (isDesktopDeployment()) {
            c_host = _appContext.getMachineHost();
        } else {
            // The app's domain joined to the Fabric domain with a dot. Here the machine host is
            // not used.
            c_host = _appContext.getApplication().getDomain() + '.' + ConfigUtil.getFabricDomain();
        }
        if (c_host == null) {
            throw new IllegalStateException("c_host is null");
        }
        return c_host;
    }

    private synchronized static int getHostPlainPort() {
        String port = _appContext.getPlainPort();
        if (port == null) {
            throw new IllegalStateException("plainPort is null");
        }
        // Throws NumberFormatException if the configured port is not numeric.
        return Integer.parseInt(port);
    }

    private synchronized static int getHostSSLPort() {
        String port = _appContext.getSSLPort();
        if (port == null) {
            throw new IllegalStateException("SSLPort is null");
        }
        return Integer.parseInt(port);
    }

    /**
     * This class's own loader by default. execute replaces it with the application's loader when
     * there is one, and unload restores the default.
     */
    private static ClassLoader _urlClassLoader = AppLoader.class.getClassLoader();
    public static ClassLoader getUrlClassLoader()
    {
        return _urlClassLoader;
    }

    private static IActionContext _appContext;
    public static IApplication getApplication()
    {
        return _appContext.getApplication();

    }

    private static boolean unitTesting = false;
    public static boolean isUnitTesting()
    {
        return unitTesting;
    }

	//Caching-related settings...
    private static boolean _cachingDisabled = false;
    private static void setCachingDisabled(boolean cachingDisabled)
    {
        _cachingDisabled = cachingDisabled;
    }
    public static boolean isCachingDisabled()
    {
        return _cachingDisabled;
    }

    /**
     * The parameter map is ignored. Everything comes from the action context.
     */
    public void execute(final Map<String, String> parameterMap) throws Exception
    {
        this.execute(this.getContext());
    }

    public AppLoader()
    {
    }

    // Constructor for unit tests; the flag marks whether unit testing is active.
    public AppLoader(boolean b)
    {
        // Static, so the flag applies to every instance and stays set after this instance is gone.
        unitTesting = b;
    }

    public void execute(final IActionContext theContext) throws Exception
    {
        // Only one load at a time. unload clears _appContext, and only then can execute run again.
        // A second call throws before any state changes.
        if (_appContext != null) {
            throw new RuntimeException("App has already been initialised");
        }

        _appContext = theContext;

        // Keeps the current loader when the application supplies none.
        if (_appContext.getApplication().getApplicationClassLoader() != null) {
            _urlClassLoader = _appContext.getApplication().getApplicationClassLoader();
        }

        _appName = _appContext.getApplication().getApplicationContext();

        _domainName = _appContext.getApplication().getDomain();

        _database = _appContext.getApplication().getDatabase();

        _batchService = _appContext.getBatchService();

        _pubSubService = _appContext.getAppPubSubService();

        _realTimeService = _appContext.getAppRealTimeService();

        _paymentService = _appContext.getPaymentService();

        _remoteLoggingService = _appContext.getRemoteLoggingService();

        // Must do this right at the start to ensure we have somewhere to do logging
        NoServerLoggerWrapper.setLogger(_appContext.getLoggerService().getLogger(_appContext.getApplication().getLoggingContext()));

        // For production, will get an appropriate logging level from the FFDL, but we need a level for use here before attempting to
        // load the FFDL file
        NoServerLoggerWrapper.setLogLevel(NoServerLoggerWrapper.LogLevel.INFO);

        // These calls run before the try block and throw if a port is missing. Such a failure
        // leaves appLoadedSuccessfully true and records no stack trace. _appContext is already
        // set, so a retry fails with "already initialised".
        NoServerLoggerWrapper.info(CLASS_NAME, "Std Port is "+getHostPlainPort());
        NoServerLoggerWrapper.info(CLASS_NAME, "SSL Port is "+getHostSSLPort());
        NoServerLoggerWrapper.info(CLASS_NAME, "Host is "+_appContext.getMachineHost());

        NoServerLoggerWrapper.info(CLASS_NAME, "***Loading NoServer application " + _appName);

        try {
            // Initialize success flag to false, and only change to true if successful
            // This avoids having to replicate the set to "false" in the exception handlers
            appLoadedSuccessfully = false;

            // parseBoolean gives false for a missing property or any value other than "true" in
            // any case.
            setCachingDisabled(Boolean.parseBoolean(_appContext.getProperty("com.zenlafen.module.noserver.configuration.cachingDisabled")));

            MainAppDataService.getInstance().setUseLegacyACLs(Boolean.parseBoolean(_appContext.getProperty("com.zenlafen.module.noserver.configuration.useLegacyACLs")));
            // Paired with endInteraction in the finally block, so the interaction ends even when
            // loading fails.
            MainAppDataService.getInstance().beginInteraction();

            Encrypter.setMasterPassPhrase(_appContext.getProperty("com.zenlafen.module.noserver.configuration.passPhrase"));

            // Uses the pub/sub service captured above, so it must come after the field
            // assignments.
            CachingCollection.initialize(Boolean.parseBoolean(_appContext.getProperty("com.zenlafen.module.noserver.configuration.verboseCaching")), Boolean.parseBoolean(_appContext.getProperty("com.zenlafen.module.noserver.configuration.distributedCachingEnabled")), AppLoader.getPubSubService(), AppLoader.getApplication().getDomain(), AppLoader.getApplication().getApplicationContext());

            AppConfig.getInstance().initialize();

            // Initialize the app manager users and groups
            AppManagerUsersAndGroups.initialize();

            // Initialize ScriptAuth objects
            ScriptAuth.initialize();

            // If we get this far, the app has loaded successfully
            appLoadedSuccessfully = true;
        } catch (Exception ex) {
            appLoadedSuccessfully = false;
            appLoaderStackTrace = getStackTraceAsString(ex);
            NoServerLoggerWrapper.error(CLASS_NAME, "***FAILED Loading NoServer application " + _appName + " with exception " + ex.toString());
            NoServerLoggerWrapper.logStackTrace(ex);
            throw ex;
        } catch (Throwable t) {
            appLoadedSuccessfully = false;
            appLoaderStackTrace = getStackTraceAsString(t);
            NoServerLoggerWrapper.error(CLASS_NAME, "***FAILED Loading NoServer application " + _appName + " with exception " + t.toString());
            NoServerLoggerWrapper.logStackTrace(t);
            throw new Exception(t);
        }
        finally {
            MainAppDataService.getInstance().endInteraction();
        }

        NoServerLoggerWrapper.info(CLASS_NAME, "***Finished Loading NoServer application " + _appName);

        // Logging initialised and FFDL loaded, so can now get the log level from the loaded FFDL
        AppConfig.getInstance().setLogLevelFromFfdl();
    }

    /**
     * Caching and scheduled tasks are stopped first, while the batch service reference is still
     * set.
     */
    public void unload() throws Exception
    {

        CachingCollection.terminate();

        AppConfig.getInstance().descheduleAllTasks(AppLoader.getBatchService());
        AppConfig.getInstance().terminate();
        FF_JS_API.getInstance().terminate();

        final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        for (Thread thread : allStackTraces.keySet()) {
            final ClassLoader contextClassLoader = thread.getContextClassLoader();
            if (null != contextClassLoader) {
                final ClassLoader parent = contextClassLoader.getParent();
                final ClassLoader classLoader = this.getClass().getClassLoader();
                // Clears the context loader of any thread whose loader's parent is this class's
                // loader, so those threads no longer hold it.
                if (parent == classLoader) {
                    thread.setContextClassLoader(null);
                }
            }
        }

        // Clearing _appContext is what lets execute run again. _domainName and the pub/sub,
        // real-time and remote logging fields keep their values until the next execute overwrites
        // them.
        _appContext = null;
        _urlClassLoader = AppLoader.class.getClassLoader();
        _appName = null;
        _database = null;
        _batchService = null;
        _paymentService = null;
    }

    /**
     * Returns the full printed trace. If printing fails, it returns "Exception message: " plus
     * toString, followed by a note.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        String errorMessage = "Exception message: " + throwable.toString();
        try {
            throwable.printStackTrace(pw);
            pw.flush();
            sw.flush();
            errorMessage = sw.toString();
        } catch (Throwable t) {
            errorMessage += "\nUnable to write stack trace to string";
        } finally {
            try {
                sw.close();
                pw.close();
            } catch (Throwable tt) {}
        }
        return errorMessage;
    }
}
