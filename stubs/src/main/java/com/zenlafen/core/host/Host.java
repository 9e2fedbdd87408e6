// Stand-in for the host server that loads this module: it deploys one NoServer app and serves it over HTTP.
package com.zenlafen.core.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenlafen.core.common.application.ApplicationClassLoader;
import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.nio.common.MimeTypes;
import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.noserver.pub.AuthAction;
import com.zenlafen.noserver.pub.CatchAllAction;
import com.zenlafen.noserver.pub.CrudAction;
import com.zenlafen.noserver.pub.ExtensionAction;
import com.zenlafen.noserver.pub.LoginAction;
import com.zenlafen.noserver.pub.LogoutAction;
import com.zenlafen.noserver.pub.MetaDataAction;
import com.zenlafen.noserver.pub.NoServerAppLoader;
import com.zenlafen.noserver.pub.OpaqueAction;
import com.zenlafen.noserver.pub.RegisterAction;
import com.zenlafen.noserver.service.InMemDataStoreService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Deploys the app in a folder under /&lt;app&gt;/ on a port: {@code java com.zenlafen.core.host.Host <appFolder> <port> [appName]},
 * started with the app folder as working directory (the script engine resolves scripts from ".").
 */
public class Host {

    public static final String DEPLOY_DIRECTORY = "com.zenlafen.system.deploy.directory";
    public static final String MODULE_PROPERTY_PREFIX = "com.zenlafen.module.noserver.configuration.";

    final String appName;
    final IApplication application;
    final InMemDataStoreService dataStoreService = new InMemDataStoreService();
    final HostServices.ConsoleLogger logger = new HostServices.ConsoleLogger();
    final HostBatchService batchService = new HostBatchService(logger);
    final HostServices.InProcessPubSub appPubSub = new HostServices.InProcessPubSub("app", logger);
    final HostServices.InProcessPubSub realTimePubSub = new HostServices.InProcessPubSub("realtime", logger);
    final HostServices.RemoteLog remoteLog = new HostServices.RemoteLog(logger);
    final HostServices.DecliningPayments payments = new HostServices.DecliningPayments(logger);
    final int port;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final NoServerAppLoader loader = new NoServerAppLoader();

    public static void main(String[] args) throws Exception {
        File appDir = new File(args.length > 0 ? args[0] : ".");
        final Host host = start(appDir, args.length > 2 ? args[2] : appDir.getCanonicalFile().getName(), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
    }

    /** Loads the app and serves it; port 0 picks a free port (see getPort()). */
    public static Host start(File appDir, String appName, int port) throws Exception {
        return new Host(appDir.getCanonicalFile(), appName, port);
    }

    private Host(final File appDir, final String appName, int port) throws Exception {
        this.appName = appName;
        if (System.getProperty(DEPLOY_DIRECTORY) == null) {
            System.setProperty(DEPLOY_DIRECTORY, Files.createTempDirectory("noserver-deploy").toString());
        }
        new File(System.getProperty(DEPLOY_DIRECTORY), "store").mkdirs();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        this.port = server.getAddress().getPort();
        InMemDataStoreService.InMemConnector connector = new InMemDataStoreService.InMemConnector();
        dataStoreService.addConnector(connector, "inmem", 0, true);
        final IDatabase database = connector.createDatabase(appName, null, null);
        application = new IApplication() {
            public String getDomain() { return appName; }
            public String getApplicationContext() { return appName; }
            public IDatabase getDatabase() { return database; }
            public ApplicationClassLoader getApplicationClassLoader() { return null; }
            public String getLoggingContext() { return appName; }
            public String getApplicationPath() { return appDir.getPath(); }
        };

        loader.setContext(new HostContext(this));
        try {
            loader.execute(new HashMap<String, String>());
        } catch (Exception e) {
            // the module answers every request with the load error; the host keeps serving, as the real host does
            logger.error(Host.class.getName(), "Loading " + appDir + " failed: " + e);
        }

        server.createContext("/" + appName + "/", this::handle);
        server.setExecutor(pool);
        server.start();
        logger.info(Host.class.getName(), "Serving " + appDir + " at http://localhost:" + this.port + "/" + appName + "/");
    }

    public int getPort() {
        return port;
    }

    /** Unloads the app and loads it again on the same database, as the host does when it redeploys an app. */
    public void restart() throws Exception {
        loader.unload();
        loader.execute(new HashMap<String, String>());
    }

    /** Runs the scheduled tasks due at the given time, as the batch service's clock does every minute. */
    public void runSchedules(Calendar time) {
        batchService.tick(time);
    }

    public void stop() {
        try {
            loader.unload();
        } catch (Exception e) {
            logger.error(Host.class.getName(), "unload failed: " + e);
        }
        server.stop(0);
        pool.shutdown();
        batchService.shutdown();
    }

    private void handle(HttpExchange exchange) {
        try {
            HostContext ctx = new HostContext(this);
            ctx.method = exchange.getRequestMethod().toUpperCase();
            ctx.requestUri = exchange.getRequestURI().getRawPath().substring(appName.length() + 1);
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    ctx.requestParameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length == 1 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                ctx.requestHeaders.put(header.getKey(), String.join(",", header.getValue()));
            }
            String cookieHeader = ctx.getRequestHeader("Cookie");
            if (cookieHeader != null) {
                for (String cookie : cookieHeader.split(";")) {
                    String[] nameValue = cookie.trim().split("=", 2);
                    if (nameValue.length == 2) {
                        ctx.cookies.put(nameValue[0], nameValue[1]);
                    }
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            ctx.bytes = body.length == 0 ? null : body;
            String contentType = ctx.getRequestHeader("Content-Type");
            if (ctx.bytes != null && MimeTypes.isBlobMimeType(contentType)) {
                File blobFile = new File(new File(System.getProperty(DEPLOY_DIRECTORY), "store"), UUID.randomUUID().toString());
                Files.write(blobFile.toPath(), ctx.bytes);
                ctx.blobUri = blobFile.toURI();
            }

            String uri = ctx.requestUri;
            IAction action = (contentType != null && contentType.startsWith("application/ffop")) ? new OpaqueAction()
                    : uri.startsWith("/ff/register") ? new RegisterAction()
                    : uri.startsWith("/ff/login") ? new LoginAction()
                    : uri.startsWith("/ff/logout") ? new LogoutAction()
                    : uri.startsWith("/ff/auth") ? new AuthAction()
                    : uri.startsWith("/ff/metadata") ? new MetaDataAction()
                    : uri.startsWith("/ff/resources") ? new CrudAction()
                    : uri.startsWith("/ff/ext") ? new ExtensionAction()
                    : new CatchAllAction();
            ctx.action = action;
            action.setContext(ctx);
            action.execute();
            respond(exchange, ctx);
        } catch (Throwable t) {
            logger.error(Host.class.getName(), "Request " + exchange.getRequestURI() + " failed: " + t);
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignore) {
            }
        } finally {
            exchange.close();
        }
    }

    private void respond(HttpExchange exchange, HostContext ctx) throws Exception {
        Object object = ctx.responseObject;
        byte[] body;
        if (ctx.responseStream != null) {
            body = ctx.responseStream.readAllBytes();
            ctx.responseStream.close();
        } else if (object == null) {
            body = new byte[0];
        } else if (object instanceof byte[]) {
            body = (byte[]) object;
        } else if (object instanceof String) {
            body = ((String) object).getBytes(StandardCharsets.UTF_8);
        } else {
            body = SerializerFactory.get("application/json").serialize(object).getBytes(StandardCharsets.UTF_8);
            if (ctx.responseHeaders.getHeader("Content-Type") == null) {
                ctx.responseHeaders.addDefaultHeader(new HttpResponseHeader("Content-Type", "application/json"));
            }
        }
        if (ctx.encryptor != null) {
            body = ctx.encryptor.encryptResponse(body);
        }
        for (HttpResponseHeader header : ctx.responseHeaders.getHeaders()) {
            exchange.getResponseHeaders().add(header.getName(), header.getValue());
        }
        int code = !ctx.responseCodeSet ? 200 : (ctx.responseCode instanceof HttpResponseCode) ? ((HttpResponseCode) ctx.responseCode).getValue() : 500;
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
