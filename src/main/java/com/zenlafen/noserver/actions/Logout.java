/*
 * Runs the app's configured logout handler scripts for a logged-in user, then always answers 200
 * with JSON and clears the auth cookies. Each handler's script text is turned into a
 * ReloadableScript once and cached in a static map shared by all requests. While the handlers run,
 * the event data, the active user and the HTTP request data are exposed to the scripts as context
 * thread-locals, which are removed in a finally block before the context is exited.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.Script;
import com.zenlafen.noserver.serverside.FF_JS_API;
import com.zenlafen.noserver.service.MainAppDataService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.ringojs.engine.ReloadableScript;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.engine.RingoWorker;
import org.ringojs.repository.Resource;
import org.ringojs.repository.StringResource;
import org.ringojs.wrappers.ScriptableMap;

public class Logout extends AbstractAction.DoesNotRequireHttps {

     private static final String CLASS_NAME = Logout.class.getName();

     /**
      * Keyed by "<logout handler NAME>" followed by the script text, e.g. handler "audit" with
      * text "log()" gives "<logout handler audit>log()"; editing a handler's text yields a new key
      * and a new script, while the old entry stays.
      */
     private static final HashMap<String, ReloadableScript> scriptMap = new HashMap<String, ReloadableScript>();
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void privateExecute(Map httpReq) throws FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionUnauthorized, FFHttpExceptionNotFound, FFHttpExceptionBadRequest {

          LinkedHashMap<String, Script> logoutHandlers = AppConfig.getInstance().getLogoutHandlers();
          // FF_ACTIVE_USER is built from getLoggedInUser(), so handlers only run for a logged-in
          // caller; with no handlers configured the engine is never touched.
          if (isLoggedIn() && logoutHandlers.size() > 0) {
            RhinoEngine engine = null;
            Scriptable scope = null;
            Context context = null;
            RingoWorker worker = null;

            // Failure to get the engine or lock the scope becomes a 500 before any context is
            // entered.
            try {
              engine = FF_JS_API.getEngine();
              scope = JSUtils.lockScope();
            } catch (Exception e) {
              throw new FFHttpExceptionInternalServerError(e.getMessage(), e);
            }

            context = engine.getContextFactory().enterContext();
            worker = engine.getWorker();

            // A null request body is replaced by an empty map so scripts still see an event-data
            // object.
            ScriptableMap newDataScriptableMap = new ScriptableMap(scope, (httpReq == null ? new HashMap<String, Object>() : httpReq));
            context.putThreadLocal("FF_EVENT_DATA", newDataScriptableMap);
            context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, getLoggedInUser().getMap()));

            // Maintain a reasonable amount of status about the incoming HTTP request
            context.putThreadLocal("FF_HTTP_REQUEST_DATA", new ScriptableMap(scope, AbstractAction.getRequestDataMap(MainAppDataService.getInstance().getActionContext())));

            try {

               for (Map.Entry<String, Script> logoutHandlerEntry : logoutHandlers.entrySet()) {

                  String reloadableScriptKey = "<logout handler " + logoutHandlerEntry.getKey() + ">";
                  // Each lockForFirstLoad is paired with unlockForFirstLoad in the finally below,
                  // so the key is released even if script creation throws.
                  try {

                     // Make sure that we run each reloadable script initialization sequentially the first time through, so that there is no thread collision when creating
                     // and executing the ReloadableScript
                     JSUtils.lockForFirstLoad(reloadableScriptKey);
                     ReloadableScript script;
                     // Guarding the lookup and put together keeps two threads from each building a
                     // script for the same key.
                     synchronized (scriptMap) {
                        script = scriptMap.get(reloadableScriptKey + logoutHandlerEntry.getValue().getScriptText());
                        if (script == null) {
                           NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Creating ReloadableScript for " + reloadableScriptKey);
                           Resource res = new StringResource(reloadableScriptKey, logoutHandlerEntry.getValue().getScriptText(), 1);
                           script = new ReloadableScript(res, engine);
                           scriptMap.put(reloadableScriptKey + logoutHandlerEntry.getValue().getScriptText(), script);
                        }
                     }

                     // Errors in a logout handler are logged and do not stop the remaining handlers
                     try {
                        worker.evaluateScript(context, script, scope);
                     } catch (Throwable t) {
                        NoServerLoggerWrapper.error(CLASS_NAME, "Caught exception " + t.getMessage() + " while executing " + logoutHandlerEntry.getValue().getScriptText());
                        NoServerLoggerWrapper.logStackTrace(t);
                     }
                  } finally {
                     JSUtils.unlockForFirstLoad(reloadableScriptKey);
                  }
               }

            } finally {
              // Releases the worker and scope, then clears the three thread-locals so later script
              // runs on this thread cannot read this request's data.
              worker.release();
              JSUtils.unlockScope(scope);
              context.removeThreadLocal("FF_EVENT_DATA");
              context.removeThreadLocal("FF_ACTIVE_USER");
              context.removeThreadLocal("FF_HTTP_REQUEST_DATA");
              Context.exit();
            }
          }

           // Reached whether or not the caller was logged in or any handler failed.
           getContext().addResponseCode(HTTP_CODE_200);
           getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
           clearAuthCookies(CLASS_NAME);
           getContext().addResponseObject(new ActionResult(httpReq, "Logout succeeded").toMap());
     }

     /**
      * Returning false lets an anonymous caller reach privateExecute, so cookies are cleared even
      * without a session.
      */
     @Override
     protected boolean shouldCheckIsLoggedInBeforeExecute() {
          return false;
     }
}
