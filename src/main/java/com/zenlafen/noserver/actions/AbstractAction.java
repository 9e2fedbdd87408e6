/*
 * Base class for HTTP request handlers: execute() runs a shared pipeline and hands the
 * request-specific work to a subclass's privateExecute. Before that it checks that the app loaded
 * and that the API key is valid, trims trailing slashes from the URI, and tags the thread with a
 * request id and log level. It then applies the subclass's HTTPS policy, opens a data-service
 * interaction, resolves the caller's identity, runs pre intercept scripts and unmarshals the body
 * by Content-Type. Every exception type is mapped to a JSON error body with a matching status
 * code. The finally block runs post intercept scripts and clears per-thread state, and static
 * helpers build auth cookies and parse form-encoded bodies.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.model.DSSession;
import com.zenlafen.core.common.serializer.json.JSONDeserializer;
import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.ConfigUtil;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.core.nio.common.MimeTypes;
import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeaders;
import com.zenlafen.noserver.exceptions.FFHttpException;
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
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.Script;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.pub.api.FFSSException;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.serverside.FF_JS_API;
import com.zenlafen.noserver.service.MainAppDataService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.ringojs.engine.ReloadableScript;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.engine.RingoWorker;
import org.ringojs.repository.Resource;
import org.ringojs.repository.StringResource;
import org.ringojs.wrappers.ScriptableMap;

/**
 * This action takes care of security
 */
public abstract class AbstractAction extends IAction {
	/**
	 * Tag passed to every logging call in this class.
	 */
	private static final String CLASS_NAME = AbstractAction.class.getName();

    public static final String MSG_NOT_AUTHENTICATED ="Permission denied - user is not authenticated";
    public static final String MSG_NOT_ACTIVATED = "Permission denied - user account has not yet been activated";
    
    /**
     * execute compares the response code with HTTP_CODE_304 by reference (!=), so a handler that
     * returns 304 with no body must set this exact instance to avoid the 500 "no response object"
     * error.
     */
    public static final HttpResponseCode HTTP_CODE_200 = HttpResponseCodes.getHttpResponseCode("200");
    public static final HttpResponseCode HTTP_CODE_201 = HttpResponseCodes.getHttpResponseCode("201");
    public static final HttpResponseCode HTTP_CODE_304 = HttpResponseCodes.getHttpResponseCode("304");
    public static final HttpResponseCode HTTP_CODE_404 = HttpResponseCodes.getHttpResponseCode("404");
    public static final HttpResponseCode HTTP_CODE_500 = HttpResponseCodes.getHttpResponseCode("500");

    /**
     * Besides being sent as response headers, the values of these three headers are the strings
     * unmarshalRequestObject matches against the request's Content-Type once any parameters after
     * ';' are stripped.
     */
    public static final HttpResponseHeader HEADER_CONTENT_TYPE_WWW_FORM_URLENCODED = new HttpResponseHeader("Content-Type", "application/x-www-form-urlencoded");
    public static final HttpResponseHeader HEADER_CONTENT_TYPE_JSON= new HttpResponseHeader("Content-Type", MimeTypes.getContentType("json"));
    public static final HttpResponseHeader HEADER_CONTENT_TYPE_TEXT_PLAIN = new HttpResponseHeader("Content-Type", MimeTypes.getContentType("txt"));

    /**
     * Names of the request headers read by execute and isLoggedIn; X-Ff-Req-Id is the response
     * header that carries the per-request id, added only after the API-key check passes.
     */
    public static final String HTTP_HEADER_X_FF_AUTH_USER_GUID = "X-Ff-Auth-User-Guid";
    public static final String HTTP_HEADER_X_FF_AUTH_SESSION_ID = "X-Ff-Auth-Session-Id";
    public static final String HTTP_HEADER_X_FORWARDED_PROTOCOL = "X-Forwarded-Protocol";
    public static final String HTTP_HEADER_X_API_KEY = "X-Ff-Api-Key";
    public static final String HTTP_HEADER_X_LOG_LEVEL = "X-Ff-Log-Level";
    public static final String HTTP_HEADER_X_MERGE_REGISTER = "X-Ff-Merge-Register";
    public static final String HTTP_RESP_HEADER_X_REQ_ID = "X-Ff-Req-Id";

    /**
     * With a null context it returns a fallback map holding the same five keys with empty values
     * (two empty strings and three empty maps); otherwise the wrapper builds the map.
     */
    public static Map<String, Object> getRequestDataMap(EditableActionContextWrapper ac) {
        if(ac==null){
            Map<String, Object> requestDataMap = new HashMap<String, Object>();
            requestDataMap.put("httpMethod", "");
            requestDataMap.put("httpRequestUri", "");
            requestDataMap.put("httpParameters", new HashMap<String, Object>()); 
            requestDataMap.put("httpHeaders", new HashMap<String, Object>());
            requestDataMap.put("httpCookies", new HashMap<String, Object>());    
            return requestDataMap;
        }
        return ac.getRequestDataMap();
    }

    /**
     * Receives the unmarshalled body when it is a JSON object or form map, and also receives null
     * when there is no body, when the Content-Type is not one of the recognised types, or when a
     * text/plain body fails to parse.
     */
    protected abstract void privateExecute(Map requestData) throws ServiceException, FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, FFHttpExceptionNotImplemented, FFHttpExceptionMethodNotHandled, FFHttpExceptionConflict, FFHttpExceptionUnsupportedMediaType, FFHttpExceptionJavascriptError, NoSuchAlgorithmException, UnsupportedEncodingException;
    /**
     * Called when the body deserializes to a JSON array; the default throws a RuntimeException,
     * which execute's catch-all turns into a 500 with "Unexpected exception: Arrays/lists not
     * allowed here.". Subclasses that accept arrays override it.
     */
    protected void privateExecute(List httpReq) throws ServiceException, FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, FFHttpExceptionNotImplemented, FFHttpExceptionMethodNotHandled, FFHttpExceptionConflict, FFHttpExceptionUnsupportedMediaType, FFHttpExceptionJavascriptError, NoSuchAlgorithmException, UnsupportedEncodingException {
        throw new RuntimeException("Arrays/lists not allowed here.");
    }

    /**
     * Called once per execute after the logging thread locals are set and before beginInteraction;
     * a thrown FFHttpExceptionForbidden is answered with that exception's message and response
     * code.
     */
    protected abstract void checkSecure() throws FFHttpExceptionForbidden;

    /**
     * When true, execute calls isLoggedIn before the pre intercepts. A subclass returning false
     * leaves getLoggedInUser() null for the logging and data-service thread locals unless it calls
     * isLoggedIn itself.
     */
    protected boolean shouldCheckIsLoggedInBeforeExecute() { return true; }

    /**
     * Passes when either the connection protocol or the X-Forwarded-Protocol header equals "https"
     * ignoring case, so a proxy that terminates TLS still counts. Otherwise it always logs an
     * error, and it only throws when AppConfig disallows insecure auth.
     */
    static private void assertHttps(IActionContext context) throws FFHttpExceptionForbidden {
        // Check the protocol incoming :
        String requestHeader = context.getRequestHeader(AbstractAction.HTTP_HEADER_X_FORWARDED_PROTOCOL);
        if (!"https".equalsIgnoreCase(context.getHttpProtocol())
                && !"https".equalsIgnoreCase(requestHeader)) {
            //prevent login via http (unsecure) unless debugging
            String message = "*** " + context.getRequestUri() + " should be accessed via a secure HttpS connection !!! ***";
            NoServerLoggerWrapper.error(CLASS_NAME, message);
            if (!AppConfig.getInstance().isAllowInsecureAuth()) {
                throw new FFHttpExceptionForbidden(message);
            }
        }
    }
    /**
     * Base for actions whose every request must arrive over HTTPS, applied through assertHttps in
     * checkSecure.
     */
    public static abstract class RequiresHttps extends AbstractAction {
        @Override
        protected void checkSecure() throws FFHttpExceptionForbidden {
            assertHttps(getContext());
        }
    }

    /**
     * No protocol check in checkSecure; isLoggedIn still calls assertHttps whenever an
     * Authorization header is used.
     */
    public static abstract class DoesNotRequireHttps extends AbstractAction {
        @Override
        protected void checkSecure() throws FFHttpExceptionForbidden {
        }
    }

    /**
     * Lazily built by getContext and then reused, so edits made through it, such as setRequestUri,
     * are seen by every later getContext() call in this action.
     */
    private EditableActionContextWrapper editableContext;

    /**
     * Synchronized so that concurrent first calls cannot build two wrappers. An original context
     * that is already an EditableActionContextWrapper is reused rather than wrapped again.
     */
    @Override
    public synchronized EditableActionContextWrapper getContext() {
        if (editableContext != null)
            return editableContext;

        IActionContext origContext = super.getContext();
        if (origContext instanceof EditableActionContextWrapper)
            editableContext = (EditableActionContextWrapper) origContext;
        else
            editableContext = new EditableActionContextWrapper(origContext);

        return editableContext;
    }

    @Override
    public void execute() {

        // This check sits outside the try, so on a failed load no intercepts run, no interaction
        // is begun, the finally cleanup is skipped, and the caller gets a 500 JSON body containing
        // the loader stack trace.
        if (!AppLoader.isAppLoadedSuccessfully()) {
            getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
            getContext().addResponseCode(HTTP_CODE_500);
            getContext().addResponseObject(false, 
                    JSUtils.serialize(
                            new ActionResult(null, "The application has not initialized correctly. Usually this is because of syntax errors in application.ffdl\n" +
                            		AppLoader.getAppLoaderStackTrace()).toMap()));
            return;
        }

        try {

            // Requests from outside the fabric domain must supply a valid API key
            if (AppConfig.getInstance().getAPIKeys().size() > 0 && !"/ff/heartbeat".equalsIgnoreCase(getContext().getRequestUri())) {

                String origin = getContext().getRequestHeader("Origin");
                if (origin == null)
                    origin = "";
                if (!origin.endsWith("." + ConfigUtil.getFabricDomain())) {

                    // The supplied header must be one of the keys of the configured API-key map,
                    // otherwise the request is rejected as forbidden.
                    String suppliedAPIKey = getContext().getRequestHeader(HTTP_HEADER_X_API_KEY);
                    if (!AppConfig.getInstance().getAPIKeys().containsKey(suppliedAPIKey))
                        throw new FFHttpExceptionForbidden("Invalid API Key");
                }
            }

            // De-slash the end of the URL, If you want you can have different behavior for a trailing slash (don't delete de-slashing in one spot unless that is 100% guaranteed)
            while (getContext().getRequestUri().endsWith("/")){
                // Removes every trailing slash, one per pass: "/a/b//" becomes "/a/b", and "/"
                // becomes the empty string.
                getContext().setRequestUri(getContext().getRequestUri().substring(0, getContext().getRequestUri().length() - 1));
            }

            // Create a unique request id
            String uniqueRequestID = UUIDUtil.getURLSafeBase64UUID();
            // The same id is later given to the logging thread locals, so log lines can be matched
            // to the X-Ff-Req-Id header the client receives.
            getContext().addResponseHeader(new HttpResponseHeader(HTTP_RESP_HEADER_X_REQ_ID, uniqueRequestID));

            // Initialize incoming request per-thread (aka per-execute) values for logging
            NoServerLoggerWrapper.LogLevel requestLogLevel = null;
            // The header is upper-cased and matched to a LogLevel constant; an unknown value is
            // ignored and leaves requestLogLevel null.
            String requestLogLevelString = getContext().getRequestHeader(HTTP_HEADER_X_LOG_LEVEL);
            if (requestLogLevelString != null) {
                try {
                    requestLogLevel = NoServerLoggerWrapper.LogLevel.valueOf(requestLogLevelString.toUpperCase());
                } catch (Throwable ignore) { }
            }
            // The user is still unknown here, so null is passed; the locals are set again once
            // isLoggedIn has run.
            NoServerLoggerWrapper.setThreadLocals(uniqueRequestID, getContext().getRequestUri(), null, requestLogLevel);

            // Reset at the start and again in finally, so a thread serving an earlier request does
            // not carry its cache-bypass setting into this one.
            AppConfig.setBypassCacheForCurrentThread(false);
            checkSecure();

            // Paired with endInteraction in the finally block; every exit after this point passes
            // through it.
            MainAppDataService.getInstance().beginInteraction();

            if (shouldCheckIsLoggedInBeforeExecute()) {
                // The boolean is discarded. The call fills m_loggedInUser, m_loggedInUserGuid and
                // m_sessionId, and it can throw Unauthorized for a stale session or BadRequest for
                // a malformed Authorization header.
                isLoggedIn(); // generates logging info
            }

            // Run pre intercepts
            executeIntercepts(AppConfig.getInstance().getPreIntercepts(), "INTERCEPT_PRE");

            // Unmarshal request data
            Object dataObj = null;
            // Runs after the pre intercepts. A null byte body leaves dataObj null, which later
            // selects the Map overload of privateExecute with null.
            if (getContext().getBytes() != null) {
                dataObj = unmarshalRequestObject(getContext().getBytes());
            }

            // Update logging information now we know if they're logged in
            NoServerLoggerWrapper.setThreadLocals(uniqueRequestID, getContext().getRequestUri(), getLoggedInUser(), requestLogLevel);
            // Identity is now resolved, so the data service and the second setThreadLocals call
            // above receive the user, which is the anonymous user if nobody authenticated.
            MainAppDataService.getInstance().setThreadLocals(getContext(), getLoggedInUser());
            // we have this redundant logging of the request afterwards due to unmarshalling args, some methods take a long time to process like transactions
            // we want to make sure if there is a failure we at least logged the request that produced it
            String requestLogMessage = "REQUEST: METHOD: " + getContext().getMethod() + ", HEADERS: " + safeLogHeaders(getContext().getRequestHeaders()) + ", PARAMS: " + getContext().getRequestParameters() + ", BODY: " + safeLog(dataObj);
            // The message string is built, with secret headers and "password" body fields masked,
            // before this check, so the masking and serialization run even when info logging is
            // off.
            if(NoServerLoggerWrapper.isInfo()){
                NoServerLoggerWrapper.info(CLASS_NAME, requestLogMessage);
            }

            // The preflight is answered after identity resolution and the pre intercepts, but
            // privateExecute is never called for it. The finally block still runs the post
            // intercepts.
            if (getContext().getMethod().equalsIgnoreCase("OPTIONS")) {
                // Handle pre-flight OPTIONS request
                getContext().addResponseCode(HTTP_CODE_200);
                getContext().addResponseHeader(new HttpResponseHeader("Allow", "POST,GET,PUT,DELETE,OPTIONS"));
                getContext().addResponseObject("OPTIONS response");
                addCORSHeaders();
                
                // The context returns these as Object; if they are not the expected types, the raw
                // object is logged instead of the filtered header list or numeric code.
                Object headersObj = getContext().getResponseHeaders();
                HttpResponseHeaders headers = null;
                if (headersObj instanceof HttpResponseHeaders) {
                    headers = (HttpResponseHeaders)headersObj;
                }

                Object responseCodeObj = getContext().getResponseCode();
                HttpResponseCode responseCode = null;
                if (responseCodeObj instanceof HttpResponseCode) {
                    responseCode = (HttpResponseCode)responseCodeObj;
                }

                NoServerLoggerWrapper.info(CLASS_NAME, "RESPONSE: METHOD: " + getContext().getMethod() + ", HEADERS: " + ((headers==null) ? headersObj : headers.listNonDefaultResponseHeaders()) + ", CODE: " + ((responseCode==null) ? responseCodeObj: responseCode.getCode()));
                // The OPTIONS path sets the ready flag itself, since it returns before the normal
                // end-of-try logging.
                setReadyToPublish(true);
                return;
            }

            // CORS headers go on before the subclass runs, and only when the request's Origin is
            // in the configured set.
            addCORSHeaders();

            // Null or a Map goes to the Map overload and a List to the List overload. Any other
            // deserialized value, such as a bare JSON string or number, becomes a RuntimeException
            // and a 500 from the catch-all.
            if (dataObj == null || dataObj instanceof Map) {

                privateExecute((Map) dataObj);

            } else if (dataObj instanceof List) {

                privateExecute((List)dataObj);

            } else {

                throw new RuntimeException("Unknown request object type: " + dataObj.getClass().getName());
            }

            // Deal with no output exception
            // TODO: configurable flag so we can tell when this is allowed/disallowed
            if (getContext().getResponseObject() == null && getContext().getResponseStream() == null) {
                // A handler that set neither a body nor a stream gets a 500, unless the response
                // code is the shared 304 instance; in that case the Content-Type header is removed
                // instead.
                if (getContext().getResponseCode() != HTTP_CODE_304) {
                    String message = "Action did not set a response object for " + getContext().getMethod()+" to "+getContext().getRequestUri();
                    NoServerLoggerWrapper.error(CLASS_NAME, message);
                    throw new FFHttpExceptionInternalServerError(message);

                } else {
                    // 304 is a special case where we allow there to be no response object, but we can't return a Content-Type
                    ((HttpResponseHeaders)getContext().getResponseHeaders()).removeHeaders("Content-Type");
                }
            }

            // log response if handling is complete 
            if(isReadyToPublish()) logActionResponse();

        } catch (FFHttpExceptionUnsupportedMediaType fex) {
            // Each FFHttpException handler below logs a warning and answers with a JSON body
            // carrying the exception's message and its own response code. Only
            // UnsupportedMediaType and NotImplemented also log the stack trace.
            NoServerLoggerWrapper.warn(CLASS_NAME, fex.toString());
            NoServerLoggerWrapper.logStackTrace(fex);
            setExceptionHeaderObjectAndResponseCode(fex);
            logActionResponse();            
            return;

        } catch (FFHttpExceptionNotFound fex) {
            NoServerLoggerWrapper.warn(CLASS_NAME, fex.toString());
            setExceptionHeaderObjectAndResponseCode(fex);
            logActionResponse();            
            return;

        } catch (FFHttpExceptionForbidden fex) {
            NoServerLoggerWrapper.warn(CLASS_NAME, fex.toString());
            setExceptionHeaderObjectAndResponseCode(fex);
            logActionResponse();            
            return;

        } catch (FFHttpExceptionBadRequest fex) {
            NoServerLoggerWrapper.warn(CLASS_NAME, fex.toString());
            setExceptionHeaderObjectAndResponseCode(fex);
            logActionResponse();            
            return;

        } catch (FFHttpExceptionUnauthorized fex) {
            NoServerLoggerWrapper.warn(CLASS_NAME, fex.toString());
            setExceptionHeaderObjectAndResponseCode(fex);
            logActionResponse();            
            return;

        } catch (FFHttpExceptionNotImplemented fex) {
            NoServerLoggerWrapper.warn(CLASS_NAME, fex.toString());
            NoServerLoggerWrapper.logStackTrace(fex);
            setExceptionHeaderObjectAndResponseCode(fex);
            logActionResponse();            
            return;

        } catch (FFHttpExceptionMethodNotHandled fex) {
            NoServerLoggerWrapper.warn(CLASS_NAME, fex.toString());
            setExceptionHeaderObjectAndResponseCode(fex);
            logActionResponse();            
            return;

        } catch (FFHttpExceptionConflict fex) {
            NoServerLoggerWrapper.warn(CLASS_NAME, fex.toString());
            setExceptionHeaderObjectAndResponseCode(fex);
            logActionResponse();            
            return;

        } catch (FFHttpExceptionJavascriptError jsErr) {
            // handleJavascriptError takes the status and message from the value thrown inside the
            // script, when it can find one.
            handleJavascriptError(jsErr);
            logActionResponse(); 
            return;

        } catch (JavaScriptException jsErr) {
            // A raw Rhino exception is wrapped with an empty message, so its cause is the
            // JavaScriptException and the handler takes its first branch.
            handleJavascriptError(new FFHttpExceptionJavascriptError("", jsErr));
            logActionResponse();
            return;

        } catch (FFHttpExceptionInternalServerError fex) {
            // Logged as an error with its stack trace and answered with a 500 and the exception's
            // own message.
            String message = fex.getMessage();
            NoServerLoggerWrapper.error(CLASS_NAME, message);
            NoServerLoggerWrapper.logStackTrace(fex);
            getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
            getContext().addResponseObject(false, JSUtils.serialize((new ActionResult(null, message)).toMap()));
            getContext().addResponseCode(HTTP_CODE_500);
            logActionResponse();            
            return;

        } catch (FFSSException fex) {
            // The status comes from the exception's integer code, converted to its string form for
            // the lookup; nothing is logged on this path.
            getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
            getContext().addResponseObject(false, JSUtils.serialize((new ActionResult(null, fex.getMessage())).toMap()));
            getContext().addResponseCode(HttpResponseCodes.getHttpResponseCode(Integer.toString(fex.getResponseCode())));
            logActionResponse();            
            return;

        } catch (ServiceException serr) {
            // A script error buried in the cause chain is reported like a direct script error;
            // otherwise the response is a 500 prefixed "External service failure: ".
            Throwable jsCause = getJavaScriptErrorIfThere(serr);
            if (jsCause != null) {
                handleJavascriptError((FFHttpExceptionJavascriptError)jsCause);
            } else {
                String message = "External service failure: " + serr.getMessage();
                NoServerLoggerWrapper.error(CLASS_NAME, message);
                getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
                getContext().addResponseObject(false, JSUtils.serialize((new ActionResult(null, message)).toMap()));
                getContext().addResponseCode(HTTP_CODE_500);
            }
            logActionResponse();            
            return;

        } catch (SecurityException se) {
            // Logged with its stack trace and answered with a 500 whose message is prefixed
            // "Security exception: ".
            String message = "Security exception: " + se.getMessage();
            NoServerLoggerWrapper.error(CLASS_NAME, message);
            NoServerLoggerWrapper.logStackTrace(se);
            getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
            getContext().addResponseObject(false, JSUtils.serialize((new ActionResult(null, message)).toMap()));
            getContext().addResponseCode(HTTP_CODE_500);
            logActionResponse();            
            return;

        } catch (Throwable t) {
            // Catch any remaining errors
            String message = "Unexpected exception: " + t.getMessage();
            // Last resort for anything not matched above, including the RuntimeExceptions thrown
            // for list bodies and for unknown body types.
            NoServerLoggerWrapper.error(CLASS_NAME, message);
            NoServerLoggerWrapper.logStackTrace(t);
            getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
            getContext().addResponseObject(false, JSUtils.serialize((new ActionResult(null, message)).toMap()));
            getContext().addResponseCode(HTTP_CODE_500);
            logActionResponse();            
            return;

        } finally {
            // Post intercepts run on every path past the load check, including errors and OPTIONS.
            // Their failures are only logged, so the response already set is kept and the cleanup
            // steps below still run.
            try {
                // Execute post intercepts and do so in the context of of "error handling"
                executeIntercepts(AppConfig.getInstance().getPostIntercepts(), "INTERCEPT_POST");
            } catch (Throwable tt) {
                NoServerLoggerWrapper.logStackTrace(tt);
            }
            AppConfig.setBypassCacheForCurrentThread(false);
            NoServerLoggerWrapper.clearThreadLocals();
            MainAppDataService.getInstance().endInteraction();
        }
    }

    /**
     * Compiled intercept scripts shared by all actions, keyed by handler label plus script text,
     * for example "<INTERCEPT_PRE handler h1>" followed by the source. Changed text gets a new
     * entry, and entries are never removed. Access is guarded by synchronizing on the map.
     */
    private static final HashMap<String, ReloadableScript> interceptScriptsMap = new HashMap<String, ReloadableScript>();
    /**
     * Does nothing for an empty map. Otherwise it takes the engine, locks a scope, enters a Rhino
     * context and takes a worker, then evaluates the scripts in the map's insertion order. The
     * first script that throws stops the loop, so later scripts are skipped, and the exception
     * propagates to the caller.
     */
    private void executeIntercepts(LinkedHashMap<String, Script> intercepts, String interceptType) {
        if (intercepts.size() > 0) {
            RhinoEngine engine = null;
            Scriptable scope = null;
            Context context = null;
            RingoWorker worker = null;
            try {

                try {
                    engine = FF_JS_API.getEngine();
                    // If the engine or scope cannot be obtained, the exception is rethrown
                    // unchecked; scope stays null, so the finally block skips unlockScope.
                    scope = JSUtils.lockScope();

                } catch (Exception ex) {

                    throw new RuntimeException(ex.getMessage(), ex);
                }

                // Entering the context here is paired with Context.exit in the finally block; exit
                // runs only when this call succeeded.
                context = engine.getContextFactory().enterContext();

                worker = engine.getWorker();
                // One wrapper around the request data is built per call and shared by every script
                // in the loop.
                final ScriptableMap scriptableRequestData = new ScriptableMap(scope, AbstractAction.getRequestDataMap(getContext()));

                for (Map.Entry<String, Script> interceptEntry : intercepts.entrySet()) {
                    String reloadableScriptKey = "<" + interceptType + " handler " + interceptEntry.getKey() + ">";

                    try {

                        // Held around each script's lookup and evaluation and released in the
                        // inner finally, even when the script throws.
                        JSUtils.lockForFirstLoad(reloadableScriptKey);

                        ReloadableScript script;
                        synchronized (interceptScriptsMap) {

                            // Lookup and insert happen under one lock, so two threads cannot both
                            // create a script for the same key.
                            script = interceptScriptsMap.get(reloadableScriptKey + interceptEntry.getValue().getScriptText());

                            if (script == null) {
                                NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Creating ReloadableScript for " + reloadableScriptKey);

                                Resource res = new StringResource(reloadableScriptKey, interceptEntry.getValue().getScriptText(), 1);
                                script = new ReloadableScript(res, engine);

                                interceptScriptsMap.put(reloadableScriptKey + interceptEntry.getValue().getScriptText(), script);
                            }
                        }

                        // Set before each evaluation so that script code can read the request data
                        // through the context's thread local.
                        context.putThreadLocal("FF_HTTP_REQUEST_DATA", scriptableRequestData);

                        try {

                            //throws exceptions from inside script on behalf of individual calls
                            //IOException comes from Rhino and can certainly happen here
                            //e.getValue() to get at the actual JS exception thrown from inside the script

                            worker.evaluateScript(context, script, scope);

                        } catch (IOException ioe) {
                            // Rhino's IOException is rethrown unchecked; it leaves through both
                            // finally blocks.
                            throw new RuntimeException(ioe.getMessage(), ioe);
                        }

                    } finally {

                        JSUtils.unlockForFirstLoad(reloadableScriptKey);
                    }
                }

            } finally {
                // Each release is guarded by a null check because acquisition may have failed
                // partway. The thread local is removed before the context is exited.
                if (worker != null)
                    worker.release();

                if (scope != null)
                    JSUtils.unlockScope(scope);

                if (context != null) {
                    context.removeThreadLocal("FF_HTTP_REQUEST_DATA");

                    Context.exit();
                }
            }
        }
    }

    /**
     * Walks the causes of t, not t itself, and stops at the first FFHttpExceptionJavascriptError,
     * at null, or at a cause that is its own cause. It returns that JS error, or null if none is
     * found.
     */
    private Throwable getJavaScriptErrorIfThere(Throwable t) {
        Throwable cause = t.getCause();

        //noinspection ThrowableResultOfMethodCallIgnored
        while (cause != null && !(cause instanceof FFHttpExceptionJavascriptError) && cause != cause.getCause()) {
            cause = cause.getCause();
        }

        if (cause instanceof FFHttpExceptionJavascriptError)
            return cause;

        return null;
    }

    /**
     * First unwraps nested FFHttpExceptionJavascriptError causes down to the innermost one, then
     * chooses among three cases by what that innermost exception wraps.
     */
    private void handleJavascriptError(FFHttpExceptionJavascriptError thrownException) {
        FFHttpExceptionJavascriptError e = thrownException;

        while (e.getCause() != null && e.getCause() != e && e.getCause() instanceof FFHttpExceptionJavascriptError)
            e = (FFHttpExceptionJavascriptError) e.getCause();

        // Case one: a Rhino throw. If the thrown value is a JS object, its statusCode and
        // statusMessage fields are used; throw {statusCode: 404, statusMessage: "gone"} becomes a
        // 404 with message "gone". An object without statusMessage is serialized whole as the
        // message. A thrown non-object, such as a plain string, gives a 500 with the exception's
        // message.
        if (e.getCause() != null && e.getCause() instanceof JavaScriptException) {

            JavaScriptException jse = (JavaScriptException) e.getCause();

            HttpResponseCode statusCode = HTTP_CODE_500;
            String statusMessage = null;

            Object jsThrown = jse.getValue();
            try {
                if (jsThrown instanceof NativeObject) {
                    NativeObject no = (NativeObject) jsThrown;
                    if(no.get("statusCode")!=null){
                        statusCode = HttpResponseCodes.getHttpResponseCode(no.get("statusCode").toString());
                    }
                    if(no.get("statusMessage")!=null) {
                        statusMessage = no.get("statusMessage").toString();
                    }else{
                        statusMessage = JSUtils.serialize(no);
                    }
                }
            } catch (Throwable t) {
                // Any failure while reading the thrown object is only logged; the fallbacks below
                // then fill in the status and message.
                NoServerLoggerWrapper.logStackTrace(t);
            }

            // Falls back to 500 if the lookup returned null for the script's statusCode.
            if (statusCode == null)
                statusCode = HTTP_CODE_500;

            if (statusMessage == null)
                statusMessage = jse.getMessage();

            getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
            getContext().addResponseObject(false, JSUtils.serialize((new ActionResult(null, statusMessage)).toMap()));
            getContext().addResponseCode(statusCode);

        } else if (e.getCause() != null) {

            // Case two: some other cause. It is logged as a full stack trace or a single warning
            // line, depending on the shared flag, and answered with a 500 and the cause's message.
            if (FFHttpExceptionJavascriptError.shouldPrintStackTrace) {
                NoServerLoggerWrapper.logStackTrace(e.getCause());
            } else {
                NoServerLoggerWrapper.forceWarn(CLASS_NAME, e.getCause().toString());
            }

            getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
            getContext().addResponseObject(false, JSUtils.serialize((new ActionResult(null, e.getCause().getMessage())).toMap()));
            getContext().addResponseCode(HTTP_CODE_500);

        } else {

            // Case three: no cause. The original exception's own message and response code are
            // used.
            if (FFHttpExceptionJavascriptError.shouldPrintStackTrace) {
                NoServerLoggerWrapper.logStackTrace(thrownException);
            } else {
                NoServerLoggerWrapper.forceWarn(CLASS_NAME, thrownException.toString());
            }

            setExceptionHeaderObjectAndResponseCode(thrownException);
        }
    }


    /**
     * Returns null for null input. Otherwise it splits on '&', cuts each pair at its first '=',
     * and URL-decodes both parts as UTF-8. "a=1&b=x%3Dy&c" gives {a:"1", b:"x=y", c:""}; a
     * repeated name keeps its last value, and an empty string gives one entry "" -> "". A
     * malformed %-escape throws an unchecked exception from URLDecoder.
     */
    public static Map<String, String> getMapFromWWWFormUrlencodedRequest(String request) throws FFHttpExceptionInternalServerError {
        // data comes as key=value&key2=value2... we turn it into HashMap
        if (request == null)
            return null;
        Map<String, String> map = null;

        try {
            map = new HashMap<String, String>();

            // Split by &
            String[] pairs = request.split("\\&");// poss use apache commons lang "StringUtils" and .split(pairstring, "&");
            // for each pair
            for (String pair : pairs) {
                // split by first equals
                String[] fields = pair.split("=", 2);
                String name = URLDecoder.decode(fields[0], "UTF-8");
                String value = (fields.length == 1) ? "" : URLDecoder.decode(fields[1], "UTF-8");
                map.put(name, value);
            }
        } catch (UnsupportedEncodingException ex) {
            NoServerLoggerWrapper.error(CLASS_NAME, "getMapFromWWWFormUrlencodedRequest : " + ex.toString());
            throw new FFHttpExceptionInternalServerError(ex.getMessage(), ex);
        }

        return map;
    }

    /**
     * Static, so the text/plain banner is logged once per class loader, not once per request.
     */
    private static boolean haveLoggedWarningRegardingTextPlain = false;

    /**
     * Filled in by isLoggedIn; they stay null until it has run.
     */
    protected FFUser       m_loggedInUser;
    protected String       m_loggedInUserGuid;
    protected String       m_sessionId;

    /**
     * Returns null for null input and passes a Map through unchanged. A missing Content-Type
     * counts as JSON. Parameters are dropped ("application/json; charset=utf-8" becomes
     * "application/json") and the rest is compared exactly, case-sensitively. Any other type
     * yields null and leaves the raw bytes on the context for the subclass.
     */
    protected Object unmarshalRequestObject(Object dataObj) throws FFHttpExceptionUnsupportedMediaType, FFHttpExceptionBadRequest {
        Object resultObj = null;

        // support for arrays as top level objects and maps
        if (dataObj == null)
            return null;

        if (dataObj instanceof Map) {
            return dataObj;
        }

        // Only deserialize if content-type is correct :
        String contentType = getContext().getRequestHeader("Content-Type");

        if (contentType == null) {

            //ui5 client isn't setting content type
            //default to standard zenlafen value
            
            //ToDo: examine whether its safe to throw UnsupportedMediaException instead to prevent unknown stuff
            //e.g. image get artifacts degrades behavior for non ff clients
            contentType = HEADER_CONTENT_TYPE_JSON.getValue();
        }

        // Sometimes in apps some JS developers include additional data  in the content-type header
        contentType = contentType.split(";")[0].trim();

        // Usual accepted content type is JSON
        if (contentType.equals(HEADER_CONTENT_TYPE_JSON.getValue())) {
            if (dataObj instanceof byte[]) {

                try {

                    // new String(byte[]) decodes with the platform default charset.
                    resultObj = (new JSONDeserializer()).deserialize(new String((byte[]) dataObj));

                } catch (Exception e) {
                    // The error message reports only the body length, not its content.
                    String message = "Could not deserialize JSON request data from byte["+ ((byte[]) dataObj).length +"]";
                    NoServerLoggerWrapper.error(CLASS_NAME, message);
                    throw new FFHttpExceptionBadRequest(message, e);
                }

            } else if (dataObj instanceof String) {

                try {
                    resultObj = (new JSONDeserializer()).deserialize((String) dataObj);

                } catch (Exception e) {
                    String message = "Could not de-serialize JSON request data from String " + dataObj;
                    NoServerLoggerWrapper.error(CLASS_NAME, message);
                    throw new FFHttpExceptionBadRequest(message, e);
                }

            } else {
                // A JSON body that is neither bytes nor a String cannot be parsed here.
                throw new FFHttpExceptionUnsupportedMediaType( "AbstractAction: Could not deserialize JSON request data from " + dataObj.getClass().getSimpleName() + " : " + dataObj);
            }

        } else if (contentType.equals(HEADER_CONTENT_TYPE_WWW_FORM_URLENCODED.getValue())) {

            if (dataObj instanceof byte[]) {

                String request = new String((byte[]) dataObj);

                // OK if actual content is JSON, then parse as JSON irrespective of what the HTTP Header content-type is
                if((request.startsWith("{")&&request.trim().endsWith("}"))||
                        (request.startsWith("[")&&request.trim().endsWith("]"))){
                    NoServerLoggerWrapper.warn(CLASS_NAME, "Request came with contentType "+contentType+" but looks like JSON - attempting to treat as JSON");
                    try {
                        return (new JSONDeserializer()).deserialize(request);
                    } catch (Exception e) {
                        String message = "Could not de-serialize JSON request data from String " + dataObj;
                        NoServerLoggerWrapper.error(CLASS_NAME, message);
                        throw new FFHttpExceptionBadRequest(message, e);
                    }
                }

                try {
                    // Decoder failures, including bad %-escapes, are turned into a 400 here.
                    resultObj = getMapFromWWWFormUrlencodedRequest(request);
                } catch (Throwable t) {
                    String message = "Could not deserialize x-www-form-urlencoded request data from byte["+ ((byte[]) dataObj).length +"]";
                    NoServerLoggerWrapper.error(CLASS_NAME, message);
                    throw new FFHttpExceptionBadRequest(message, t);
                }

            } else if (dataObj instanceof String) {

                try {
                    resultObj = getMapFromWWWFormUrlencodedRequest((String)dataObj);
                } catch (Throwable t) {
                    String message = "Could not de-serialize x-www-form-urlencoded request data from String " + dataObj;
                    NoServerLoggerWrapper.error(CLASS_NAME, message);
                    throw new FFHttpExceptionBadRequest(message, t);
                }

            } else {
                throw new FFHttpExceptionUnsupportedMediaType( "AbstractAction: Could not deserialize x-www-form-urlencoded request data from " + dataObj.getClass().getSimpleName() + " : " + dataObj);
            }

        } else if (contentType.equals(HEADER_CONTENT_TYPE_TEXT_PLAIN.getValue())) {
            // some mobile platforms (Windows) may send as text/plain content type
            // ToDo: --> to test the following code :
            if (!haveLoggedWarningRegardingTextPlain) {
                NoServerLoggerWrapper.forceWarn(CLASS_NAME, "*****************************************************************");
                NoServerLoggerWrapper.forceWarn(CLASS_NAME, "*** Will attempt to convert to JSON from a text/plain request ***");
                NoServerLoggerWrapper.forceWarn(CLASS_NAME, "***          This message will not be logged again            ***");
                NoServerLoggerWrapper.forceWarn(CLASS_NAME, "*****************************************************************");
                haveLoggedWarningRegardingTextPlain = true;
            }

            // For text/plain, a failed JSON parse is swallowed and null is returned, and body
            // types other than bytes or String also give null.
            if (dataObj instanceof byte[]) {

                try {
                    resultObj = (new JSONDeserializer()).deserialize(new String((byte[]) dataObj));
                } catch (Exception e) {
                }

            } else if (dataObj instanceof String) {

                try {
                    resultObj = (new JSONDeserializer()).deserialize((String) dataObj);
                } catch (Exception e) {
                }
            }

        } else {

            // Do not set an exception if Content-Type is something other than the recognized types
            // allows for example uploading/downloading images or pdf files.
        }

        return resultObj;
    }

    /**
     * Does nothing unless trace or info logging is on; at trace level the response description is
     * appended to the line.
     */
    private void logActionResponse(){        
        if(NoServerLoggerWrapper.isTrace() || NoServerLoggerWrapper.isInfo()){
            String responseDesc;
            // Describes the response without its content: null, the stream's toString, a byte
            // count such as "byte[512]", or the body's class name.
            if (getContext().getResponseObject() == null) {
                if (getContext().getResponseStream() == null){
                    responseDesc = "RESPONSE is null";
                }else{
                    responseDesc = "RESPONSE is "+getContext().getResponseStream().toString();
                }			
            }else if (getContext().getResponseObject() instanceof byte[]) {
                responseDesc = "RESPONSE is byte[" + ((byte[]) getContext().getResponseObject()).length + "]";
            } else {
                responseDesc = "RESPONSE is " + getContext().getResponseObject().getClass().getName();
            }

            Object headersObj = getContext().getResponseHeaders();
            HttpResponseHeaders headers = null;
            if (headersObj instanceof HttpResponseHeaders) {
                headers = (HttpResponseHeaders)headersObj;
            }

            Object responseCodeObj = getContext().getResponseCode();
            HttpResponseCode responseCode = null;
            if (responseCodeObj instanceof HttpResponseCode) {
                responseCode = (HttpResponseCode)responseCodeObj;
            }

            if(NoServerLoggerWrapper.isTrace()){
                NoServerLoggerWrapper.trace(CLASS_NAME, 
                        "RESPONSE :   METHOD: " + getContext().getMethod() + ", HEADERS: " + ((headers==null) ? headersObj : headers.listNonDefaultResponseHeaders()) + ", CODE: " + ((responseCode==null) ? responseCodeObj: responseCode.getCode()) + ", " + responseDesc);
            }else{
                NoServerLoggerWrapper.info(CLASS_NAME, 
                        "RESPONSE :   METHOD: " + getContext().getMethod() + ", HEADERS: " + ((headers==null) ? headersObj : headers.listNonDefaultResponseHeaders()) + ", CODE: " + ((responseCode==null) ? responseCodeObj: responseCode.getCode()));    
            }

        }        
    }

    @SuppressWarnings("unchecked")
    private String safeLog(Object data) {

        if (data == null)
            return null;

        //null object won't be modified below
        Object safeData;
        try {

            safeData = JSUtils.deserialize(JSUtils.serialize(data));

        } catch (Throwable ignore) {
            return "## safeLog failed ##";
        }

        // Masks the values of any "password" keys in the copy before it is serialized for the log.
        obfuscateValues(safeData, "password");

        try {

            return JSUtils.serialize(safeData);

        } catch (Throwable ignore) {
            // If re-serializing the masked copy fails, the copy's own toString is logged instead.
            return safeData.toString();
        }
    }

    @SuppressWarnings("unchecked")
    private void obfuscateValues(Object obj, String keyToObfuscate) {

        if (obj != null && obj instanceof Map) {
            Map map = (Map) obj;

            for (Object key : map.keySet()) {
                Object val = map.get(key);

                if (keyToObfuscate.equals(key.toString())) {
                    map.put(key, "########");

                } else if (val instanceof Map) {
                    obfuscateValues(val, keyToObfuscate);
                }
            }
        }
    }

    /**
     * Stored lower-case; safeLogHeaders lower-cases each header name before the lookup, so
     * "Cookie" and "COOKIE" both match.
     */
    private static final Set<String> SECRET_HEADERS = new HashSet<String>(Arrays.asList("authorization", "cookie", HTTP_HEADER_X_FF_AUTH_SESSION_ID.toLowerCase(), HTTP_HEADER_X_API_KEY.toLowerCase()));

    /**
     * Copies the headers into a new map in their original order and masks the values of secret
     * headers there, leaving the context's map untouched.
     */
    private Map<String, String> safeLogHeaders(Map<String, String> headers) {
        Map<String, String> safeHeaders = new LinkedHashMap<String, String>(headers);
        for (Map.Entry<String, String> header : safeHeaders.entrySet()) {
            if (header.getKey() != null && SECRET_HEADERS.contains(header.getKey().toLowerCase())) {
                header.setValue("########");
            }
        }
        return safeHeaders;
    }

    /**
     * Allows an origin only when the Origin header is an exact member of the configured CORS set.
     * Preflights additionally get a 600-second max age, credentials allowed, the method list, and
     * either the requested headers echoed back or a default header list.
     */
    private void addCORSHeaders() {
        Set<String> cors = AppConfig.getInstance().getCORS();
        String origin = getContext().getRequestHeader("Origin");

        if ((cors != null) && (origin != null) && (cors.contains(origin))) {
            getContext().addResponseHeader(new HttpResponseHeader("Access-Control-Allow-Origin", origin));

            if (getContext().getMethod().equalsIgnoreCase("OPTIONS")) {
                getContext().addResponseHeader(new HttpResponseHeader("Access-Control-Max-Age", "600"));
                getContext().addResponseHeader(new HttpResponseHeader("Access-Control-Allow-Credentials", "true"));
                getContext().addResponseHeader(new HttpResponseHeader("Access-Control-Allow-Methods", "POST,GET,PUT,DELETE,OPTIONS"));

                String corsAllowHeaderRequest = getContext().getRequestHeader("Access-Control-Request-Headers");
                getContext().addResponseHeader(new HttpResponseHeader("Access-Control-Allow-Headers", (corsAllowHeaderRequest != null) ? corsAllowHeaderRequest : "X-Ff-Auth-User-Guid, X-Ff-Auth-Session-Id, Content-Type, Accept"));
            }
        }
    }


    /**
     * Shared by the handlers for plain FFHttpException subtypes: a JSON body built from the
     * message, plus the exception's own status.
     */
    private void setExceptionHeaderObjectAndResponseCode(FFHttpException e) {
        getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
        getContext().addResponseObject(false, JSUtils.serialize((new ActionResult(null, e.getMessage())).toMap()));
        getContext().addResponseCode(e.getHttpResponseCode());
    }

    /**
     * Null means not yet checked, so isLoggedIn does its work once per action instance and returns
     * the cached result afterwards.
     */
    protected Boolean   m_loggedIn = null;

    /**
     * These return null until isLoggedIn has run; after it, an unauthenticated caller has guid
     * "anonymous" and the anonymous user.
     */
    public String        getLoggedInUserGuid() { return m_loggedInUserGuid; }
    public String        getSessionId()        { return m_sessionId; }
    public FFUser getLoggedInUser()     { return m_loggedInUser; }

    /**
     *
     * @return True if the user is currently logged-in
     * @throws FFHttpExceptionInternalServerError
     * @throws FFHttpExceptionBadRequest
     * @throws ServiceException
     * @throws FFHttpExceptionUnauthorized
     * @throws FFHttpExceptionForbidden
     * @throws FFHttpExceptionNotFound
     */
    public boolean isLoggedIn() throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionUnauthorized, FFHttpExceptionForbidden, FFHttpExceptionNotFound {
        // Implicit check for auth in headers / session (for convenience)
        if (m_loggedIn == null) {
            // Set to false first, so if the method throws partway, any later call returns false
            // without re-checking.
            m_loggedIn = false;
            boolean usedAuthHeader = false;
            // The two auth headers together take precedence; the Authorization header, and then
            // cookies, are consulted only when either header is missing.
            m_sessionId = getContext().getRequestHeader(HTTP_HEADER_X_FF_AUTH_SESSION_ID);
            m_loggedInUserGuid = getContext().getRequestHeader(HTTP_HEADER_X_FF_AUTH_USER_GUID);

            if (m_loggedInUserGuid == null || m_sessionId == null) {
                String authHeader = getContext().getRequestHeader("Authorization");
                // Basic credentials are accepted only over HTTPS, subject to the same
                // insecure-auth switch as checkSecure.
                if (authHeader != null) {
                	
                    // verify https
                    assertHttps(getContext());

                    if (NoServerLoggerWrapper.isTrace()) {
                        NoServerLoggerWrapper.trace(CLASS_NAME+".isLoggedIn", "Checking Auth header");
                    }

                    // The header must be exactly two whitespace-separated parts, with the scheme
                    // "basic" matched ignoring case.
                    String[] headerSplit = authHeader.split("\\s+");
                    if (headerSplit.length != 2 || !"basic".equalsIgnoreCase(headerSplit[0])) {
                        NoServerLoggerWrapper.error(CLASS_NAME, "Invalid Basic Authorization header");
                        throw new FFHttpExceptionBadRequest("Invalid Basic Authorization header");
                    }

                    // The decoded text is split at its first colon, so a password may contain
                    // colons: "u1:p:w" gives user "u1" and password "p:w".
                    String userIdPassword = new String(DatatypeConverter.parseBase64Binary(headerSplit[1]));

                    String[] userIdPasswordSplit = userIdPassword.split(":", 2);
                    if (userIdPasswordSplit.length != 2) {
                        NoServerLoggerWrapper.error(CLASS_NAME, "Invalid Basic Authorization header value");
                        throw new FFHttpExceptionBadRequest("Invalid Basic Authorization header");
                    }

                    String userId = userIdPasswordSplit[0];
                    String password = userIdPasswordSplit[1];

                    try {

                        DSSession session;
                        // A user id with the "FFCONSOLE." prefix is checked against the console
                        // with the prefix removed, so "FFCONSOLE.admin" authenticates "admin"; any
                        // other id is checked locally.
                        if (userId.startsWith("FFCONSOLE.")) {
                            session = AppManagerUsersAndGroups.authenticateAgainstConsole(userId.substring("FFCONSOLE.".length()), password);
                        } else {
                            session = AppManagerUsersAndGroups.authenticateLocal(userId, password);
                        }

                        // A successful Basic login also sets the auth cookies, and usedAuthHeader
                        // skips the current-session check below.
                        m_loggedInUserGuid = session.getGuid();
                        m_sessionId = session.getSessionId();
                        setAuthCookies(CLASS_NAME + "isLoggedIn.AuthorizationHeaderCheck", session);
                        usedAuthHeader = true;

                    } catch (FFHttpExceptionUnauthorized e) {

                        // A rejected login also clears any existing auth cookies before
                        // rethrowing.
                        clearAuthCookies(CLASS_NAME + ".isLoggedIn.AuthorizationHeaderCheck");
                        throw e;
                    }

                } else {
                    // With no Authorization header, identity falls back to the cookies; either may
                    // be missing.
                    m_loggedInUserGuid = getContext().getCookie("userGuid");
                    m_sessionId = getContext().getCookie("sessionId");
                }
            }

            // populate logged in user object for faster lookups in the future
            if (!FFModel.nullOrBlank(m_loggedInUserGuid) && !FFModel.nullOrBlank(m_sessionId)
                    && (m_loggedInUser = FFUser.getUser(m_loggedInUserGuid)) != null) {

                // Not just now logged in using Basic Auth from the header (i.e. this is a check from a cookie)
                if (!usedAuthHeader && !AppManagerUsersAndGroups.isCurrentSessionId(m_loggedInUser, m_sessionId)) {
                    // For cookie or header credentials, a session id that is no longer the user's
                    // current one clears the cookies and ends the request with a 401.
                    clearAuthCookies(CLASS_NAME + ".isLoggedIn");
                    throw new FFHttpExceptionUnauthorized("Your session has expired or your password has changed; please re-login");
                }

                // Reached only with a non-blank guid and session id, a user found for that guid,
                // and a session that passed the check.
                m_loggedIn = true;
            } else {
                // Any failure to identify the caller, including a guid with no matching user,
                // results in the anonymous user while m_loggedIn stays false.
                m_loggedInUserGuid = "anonymous";
                m_loggedInUser = AppManagerUsersAndGroups.getAnonymousUser();
            }
            if (NoServerLoggerWrapper.isTrace()) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "isLoggedIn: guid: " + m_loggedInUserGuid + " session: " + m_sessionId + " logged in: " + m_loggedIn);
            }
        }
        return m_loggedIn;
    }

    /**
     * Uses the current time as the base for the expires attribute.
     */
    public static String setCookie(IActionContext actionContext, String name, String value, long maxAge) {
        return setCookie(actionContext, name, value, maxAge, new Date().getTime());
    }

    /**
     * Builds "name=value". A maxAge of zero or more adds max-age and expires at now plus maxAge
     * seconds; a negative maxAge leaves both out. Domain and path "/<appName>/" are added unless
     * the cookie domain is empty and the User-Agent starts with "curl". Example: sessionId, s, 60
     * gives "sessionId=s; max-age=60; expires=<now+60s GMT>; domain=D; path=/app/".
     */
    public static String setCookie(IActionContext actionContext, String name, String value, long maxAge, long now) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Cookie name may not be null or empty string");
        }
        if (value == null) {
            throw new IllegalArgumentException("Cookie value may not be null");
        }
        StringBuilder c = new StringBuilder();
        c.append(name).append('=').append(value);
        if (maxAge >= 0) {
            c.append("; max-age=").append(maxAge).append("; expires=").append((new Date(now + maxAge * 1000)).toGMTString());
        }
        String cookieDomain = AppLoader.getCookieDomain(actionContext);
        // curl clients on localhost get no domain/path attributes
        String userAgent = actionContext.getRequestHeader("User-Agent");
        boolean isCurlClient = userAgent != null && userAgent.toLowerCase().startsWith("curl");
        boolean isLocalhost = (cookieDomain == null || cookieDomain.length() == 0);
        if (!(isLocalhost && isCurlClient)) {
            c.append("; domain=")
                    .append(cookieDomain)
                    .append("; path=/")
                    .append(AppLoader.getAppName()).append('/');
        }
        String cookie = c.toString();
        actionContext.addResponseHeader(new HttpResponseHeader("Set-Cookie", cookie));
        return cookie;
    }

    /**
     * The lifetime is the session's remaining time in seconds, rounded: an expiry 90.4 s away
     * gives 90. An expiry already past gives a negative value, so neither max-age nor expires is
     * written. Both cookies share one timestamp.
     */
    public static List<String> setAuthCookies(IActionContext actionContext, String className, DSSession session) {
        long now = System.currentTimeMillis();
        long maxAge = Math.round((session.getExpires().getTime() - now) / 1000.0);
        String userGuidCookie = setCookie(actionContext, "userGuid", session.getGuid(), maxAge, now);
        NoServerLoggerWrapper.trace(className, "Created Set-Cookie header: " + userGuidCookie);
        String sessionCookie = setCookie(actionContext, "sessionId", session.getSessionId(), maxAge, now);
        NoServerLoggerWrapper.trace(className, "Created Set-Cookie header: " + sessionCookie);
        List<String> cookies = new ArrayList<String>();
        cookies.add(userGuidCookie);
        cookies.add(sessionCookie);
        return cookies;
    }

    /**
     * Overwrites both cookies with "deleted" and max-age 0, so expires equals now. setCookie
     * applies the same domain and path rules, so these match the cookies that setAuthCookies set.
     */
    public static List<String> clearAuthCookies(IActionContext actionContext, String className) {
        long now = System.currentTimeMillis();
        long maxAge = 0;
        String userGuidCookie = setCookie(actionContext, "userGuid", "deleted", maxAge, now);
        NoServerLoggerWrapper.trace(className, "Created Set-Cookie header: " + userGuidCookie);
        String sessionCookie = setCookie(actionContext, "sessionId", "deleted", maxAge, now);
        NoServerLoggerWrapper.trace(className, "Created Set-Cookie header: " + sessionCookie);
        List<String> cookies = new ArrayList<String>();
        cookies.add(userGuidCookie);
        cookies.add(sessionCookie);
        return cookies;
    }

    /**
     * Convenience overload that writes the cookies to this action's own context.
     */
    protected void setAuthCookies(String className, DSSession session) {
        setAuthCookies(getContext(), className, session);
    }

    protected void clearAuthCookies(String className) {
        clearAuthCookies(getContext(), className);
    }
}
