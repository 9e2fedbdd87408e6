package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.model.AuthResult;
import com.zenlafen.core.common.model.DSSession;
import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionConflict;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.Script;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.security.ScriptAuth;
import com.zenlafen.noserver.security.UserAuthDomain;
import com.zenlafen.noserver.serverside.FF_JS_API;
import com.zenlafen.noserver.service.MainAppDataService;

import java.io.IOException;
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

public class Login extends AbstractAction.RequiresHttps {

   private static final String CLASS_NAME = Login.class.getName();

   /**
    * Shared by all requests and guarded by synchronizing on itself. Keys combine the handler label
    * with its script text, so a handler whose text changes gets a new compiled script instead of
    * reusing the old one.
    */
   private static final HashMap<String, ReloadableScript> loginHandlerScriptsMap =
         new HashMap<String, ReloadableScript>();

   @Override
   @SuppressWarnings({"rawtypes", "unchecked"})
   protected void privateExecute(Map dataGeneric) throws FFHttpExceptionBadRequest, 
   FFHttpExceptionInternalServerError, FFHttpExceptionUnauthorized, FFHttpExceptionForbidden, 
   ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError, FFHttpExceptionConflict {

      Map<String, Object> httpReq = dataGeneric;
      if (!httpReq.containsKey("credential")) {
         throw new FFHttpExceptionBadRequest("Login request must contain credential");
      }

      Map<String, Object> credMap = (Map) httpReq.get("credential");
      AuthResult authResult;
      String responseMessage;
      String authDomainString = (String) credMap.get("authDomain");

      // Login request can come from different sources:
      //   - a script client, sending over credentials for the script, in which case we delegate to
      //     script library code to answer, and send back results from the script
      //   - a client renewing an existing session, sending over sessionId and userGuid
      //   - a plain client, sending over a regular username / password, in which case we attempt to
      //     log in locally (if userName already exists in local table), or if it doesn't exist
      //     then we auto-register a local user (if allowed)

      if (authDomainString != null && authDomainString.equals(UserAuthDomain.SCRIPT.name())) {
         authResult = handleScriptLogin(credMap);
         responseMessage = "Login succeeded - external credentials are valid";
      } else {
         // Renewal needs both keys. A SCRIPT authDomain takes precedence even when both are
         // present.
         if (credMap.containsKey("sessionId") && credMap.containsKey("userGuid")) {
            authResult = handleSessionRenewal(credMap);
            responseMessage = "Login succeeded - Session is valid";
         } else {
            authResult = handleNonScriptLogin(credMap, authDomainString);
            responseMessage = "Login succeeded - local credentials are valid";
         }
      }

      // authResult contains a session -- this is what we have authenticated
      httpReq.put("authResult", JSUtils.deserialize(JSUtils.serialize(authResult)));
      // The guid is overwritten with the authenticated session's, so the response carries it even
      // for password or script logins.
      credMap.put("userGuid", authResult.getSession().getGuid());

      // Get the logged in user object
      FFUser loggedInUser = FFUser.getUser(authResult.getSession().getGuid());
      // This is stored in the request before the handlers run, so handlers also see it through
      // FF_EVENT_DATA.
      httpReq.put("loggedInUser", loggedInUser.getMap());

      LinkedHashMap<String, Script> loginHandlers = AppConfig.getInstance().getLoginHandlers();
      if (loginHandlers.size() > 0) {
        RhinoEngine engine = null;
        Scriptable scope = null;
        Context context = null;
        RingoWorker worker = null;

        try {
          try {
             engine = FF_JS_API.getEngine();
             scope = JSUtils.lockScope();
          } catch (Exception e) {
             throw new FFHttpExceptionInternalServerError(e.getMessage(), e);
          }

          context = engine.getContextFactory().enterContext();
          worker = engine.getWorker();

          // Wrap the event data in a ScriptableMap so that it is usable from userland JS
          ScriptableMap newDataScriptableMap = new ScriptableMap(scope, dataGeneric);
          context.putThreadLocal("FF_EVENT_DATA", newDataScriptableMap);
          context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, loggedInUser.getMap()));

          // Maintain a reasonable amount of status about the incoming HTTP request
          context.putThreadLocal("FF_HTTP_REQUEST_DATA",
                new ScriptableMap(scope, AbstractAction
                      .getRequestDataMap(MainAppDataService.getInstance().getActionContext())));

          for (Map.Entry<String, Script> loginHandlerEntry : loginHandlers.entrySet()) {
             String reloadableScriptKey = "<login handler " + loginHandlerEntry.getKey() + ">";

             // Make sure that we run each reloadable script initialization sequentially the first
             // time through, so that there is no thread collision when creating
             // and executing the ReloadableScript
             try {
                // This is released in the finally even when evaluation throws, so a failing
                // handler never leaves its key locked.
                JSUtils.lockForFirstLoad(reloadableScriptKey);
                ReloadableScript script;
                synchronized (loginHandlerScriptsMap) {
                   // The key must match the one used in the put below, or every login would
                   // compile the script again.
                   script = loginHandlerScriptsMap.get(reloadableScriptKey + loginHandlerEntry.getValue().getScriptText());
                   if (script == null) {
                      NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Creating ReloadableScript for "
                            + reloadableScriptKey);
                      Resource res =
                            new StringResource(reloadableScriptKey, loginHandlerEntry.getValue()
                                  .getScriptText(), 1);
                      script = new ReloadableScript(res, engine);
                      loginHandlerScriptsMap.put(reloadableScriptKey + loginHandlerEntry.getValue().getScriptText(), script);
                   }
                }
                try {
                   // Exceptions other than IOException propagate and fail the whole login.
                   // Authentication has already succeeded by then, but no auth cookies have been
                   // set yet.
                   worker.evaluateScript(context, script, scope);
                } catch (IOException e) {
                   throw new FFHttpExceptionInternalServerError(e.getMessage(), e);
                }
             } finally {
                JSUtils.unlockForFirstLoad(reloadableScriptKey);
             }
          }

        } finally {
          // Each release is guarded because getEngine or lockScope can throw before later fields
          // are assigned.
          if (worker != null) worker.release();
          if (scope != null) JSUtils.unlockScope(scope);
          if (context != null) {
            context.removeThreadLocal("FF_EVENT_DATA");
            context.removeThreadLocal("FF_ACTIVE_USER");
            context.removeThreadLocal("FF_HTTP_REQUEST_DATA");
            Context.exit();
          }
        }
      }

      // Any post-login handler return results are ignored; the response is always a 200.

      getContext().addResponseCode(HTTP_CODE_200);
      getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
      // Cookies are set only after every login handler has run without throwing.
      setAuthCookies(CLASS_NAME, authResult.getSession());
      getContext().addResponseObject(new ActionResult(httpReq, responseMessage).toMap());
   }

   /**
    * Checks run in order: a stored session exists, its id matches, and its age is below the
    * timeout. An age equal to the timeout counts as expired; with a 1800000 ms timeout, an age of
    * 1800000 is rejected.
    */
   private AuthResult handleSessionRenewal(Map<String, Object> credMap) throws ServiceException, 
   FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, 
   FFHttpExceptionInternalServerError, FFHttpExceptionUnauthorized {
     String sessionId = (String) credMap.get("sessionId");
     String userGuid = (String) credMap.get("userGuid");
     FFUser user = FFUser.getUser(userGuid);
     Map sessionMap = AppManagerUsersAndGroups.getSessionMap(user);
     if (sessionMap == null)
       throw new FFHttpExceptionUnauthorized("No session found");
     DSSession session = AppManagerUsersAndGroups.toSession(sessionMap);
     // A missing sessionId in the request compares unequal and is rejected as invalid.
     if (!session.getSessionId().equals(sessionId))
       throw new FFHttpExceptionUnauthorized("Invalid session ID");
     long sessionAge = AppManagerUsersAndGroups.getSessionAge(sessionMap);
     if (sessionAge >= AppConfig.getInstance().getSessionTimeoutInMillis())
       throw new FFHttpExceptionUnauthorized("Session has expired");
     return new AuthResult(true, "Session is current", session);
   }

   // Handle login from an external script
   private AuthResult handleScriptLogin(Map<String, Object> credMap) throws FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, ServiceException,
   FFHttpExceptionInternalServerError, FFHttpExceptionForbidden,
   FFHttpExceptionNotFound, FFHttpExceptionJavascriptError, FFHttpExceptionConflict {
      // A conflict from authenticate is taken to mean the user is unknown, which triggers
      // auto-registration when it is enabled.
      AuthResult authResult = null;
      try {
         // Attempt to authenticate
         DSSession session = ScriptAuth.authenticate(credMap);
         authResult = new AuthResult(true, "User login successful", session);
      } catch (FFHttpExceptionConflict ex) {
         // User probably didn't exist -- so if we are configured to allow auto-registration then we
         // try to register the user
         if (AppConfig.getInstance().isAllowAutoRegistration()) {
            DSSession session =
                  ScriptAuth.register(true, new AppManagerUsersAndGroups.RegisterRequest(credMap, AppConfig.getInstance()
                        .isActivateUsersOnReg()));
            authResult =
                  new AuthResult(true, "User successfully auto-registered and logged in", session);
         } else {
            throw ex;
         }
      } finally {
         // Always avoid sending the password back to the client. (Even in error cases.)
         try {
            // This runs on success and on every exception path. Its own error is swallowed so it
            // never replaces the result or the original exception.
            ScriptAuth.sanitizeCredential(credMap, true);
         } catch (FFHttpExceptionJavascriptError e) {
            // already logged; the credential only goes back to the client that sent it
         }
      }

      return authResult;
   }

   // Handle login when providing local credentials
   private AuthResult handleNonScriptLogin(Map<String, Object> credMap, String authDomainString)
         throws FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionInternalServerError,
         ServiceException, FFHttpExceptionNotFound, FFHttpExceptionUnauthorized, FFHttpExceptionJavascriptError {
      AuthResult authResult;
      // userName is required, plus either a password or both X-Auth headers.
      if (!(credMap.containsKey("userName") && (credMap.containsKey("password") || 
            (credMap.containsKey("X-Auth-Service-Provider") && credMap.containsKey("X-Verify-Credentials-Authorization"))))) {
         throw new FFHttpExceptionBadRequest(
               "Login credentials must contain userName & password, or userName and x-auth details");
      }

      String userName = (String) credMap.get("userName");
      if (FFModel.nullOrBlank(userName)) {
         throw new FFHttpExceptionBadRequest(
               "Bad login request: userName may not be null or blank");
      }
      // The match is exact and case-sensitive.
      if (userName.equals("anonymous")) {
         NoServerLoggerWrapper.error(CLASS_NAME,
               "Someone is attempting to directly login as the " + userName + " user");
         throw new FFHttpExceptionForbidden("You may not directly login as the " + userName
               + " user");
      }

      // Validate that the authDomain passed is valid
      if (authDomainString == null) {
         authDomainString = UserAuthDomain.LOCAL.name();
         // The default is written back into the credential so that authenticate and register see
         // the same domain.
         credMap.put("authDomain", UserAuthDomain.LOCAL.name());
      }
      UserAuthDomain authDomain;
      try {
         // valueOf is exact and case-sensitive; an unknown name throws and becomes a 400.
         authDomain = UserAuthDomain.valueOf(authDomainString);
      } catch (Throwable t) {
         throw new FFHttpExceptionBadRequest("Login request: Invalid value [" + authDomainString
               + "] for credential.authDomain");
      }

      // Both the system name and the FFCONSOLE domain are gated by the same setting, and allowed
      // logins are still logged as a warning.
      if (userName.equals("system") || 
            (authDomain == UserAuthDomain.FFCONSOLE)) {
         if (!AppConfig.getInstance().isAllowSystemUserToLogin()) {
            NoServerLoggerWrapper.error(CLASS_NAME,
                  "Someone is attempting to directly login as the system user");
            throw new FFHttpExceptionForbidden("You may not directly login as the system user");
         } else {
            NoServerLoggerWrapper.forceWarn(CLASS_NAME, "system user login");
         }
      }   

      // If user is already registered, try to log them in
      // User must always be registered in order to login to FFCONSOLE
      if (AppManagerUsersAndGroups.isRegistered(authDomain, userName) || 
            (authDomain == UserAuthDomain.FFCONSOLE)) {
         // For FFCONSOLE this runs even when the user is unregistered, so such a login fails here
         // instead of auto-registering.
         DSSession session = AppManagerUsersAndGroups.authenticate(credMap);
         authResult = new AuthResult(true, "User login successful", session);
      } else {
         // User isn't registered -- either an attempt to login on an unknown authDomain, or auto
         // registering
         if (AppConfig.getInstance().isAllowAutoRegistration()) { // auto-registration enabled
            // A copy is used so the placeholders never reach the response. put overwrites any
            // email or name the client sent.
            Map<String, Object> registerMap = new HashMap<String, Object>(credMap);
            registerMap.put("email", "NotSupplied@example.com");
            registerMap.put("firstName", "Not Supplied");
            registerMap.put("lastName", "Not Supplied");
            DSSession session = AppManagerUsersAndGroups.register(true, new AppManagerUsersAndGroups.RegisterRequest(registerMap, 
                  AppConfig.getInstance().isActivateUsersOnReg()));
            authResult = new AuthResult(true, "User successfully auto-registered and logged in", session);
         } else {
            throw new FFHttpExceptionUnauthorized("User " + userName + " does not exist");
         } 
      } 

      credMap.remove("password"); // just to be sure we don't send password back to the client
      return authResult;
   }

   @Override
   protected boolean shouldCheckIsLoggedInBeforeExecute() {
      // Login has to run without an existing session.
      return false;
   }
}
