/*
 * Registers a new user and answers with the new user and the auth result as JSON. Script-auth
 * requests go through ScriptAuth; all others go through AppManagerUsersAndGroups. When merge is
 * asked for, the logged-in user's guid is passed along. Read-only mode, a merge without a login,
 * failed validation, reserved names and already-registered users are refused by throwing the
 * matching HTTP exception. On success, auth cookies are set from the new session before the
 * response object is added.
 */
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
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.security.ScriptAuth;
import com.zenlafen.noserver.security.UserAuthDomain;

import java.util.HashMap;
import java.util.Map;

public class Register extends AbstractAction.RequiresHttps {
    private static final String CLASS_NAME = Register.class.getName();

    /**
     * Returning false means no login is demanded up front. Only a merge needs one, and
     * privateExecute checks that itself.
     */
    @Override
    protected boolean shouldCheckIsLoggedInBeforeExecute() { return false; }

    @Override
    protected void privateExecute(Map httpReq) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionUnauthorized, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionConflict, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        if (AppConfig.getInstance().isReadOnly()) {
            throw new FFHttpExceptionForbidden("The application is currently in a read-only state");
        }


        DSSession session;

        // The 200 code and JSON header are added before any validation, so they are already on the
        // context if a later check throws.
        getContext().addResponseCode(HTTP_CODE_200);
        getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);

        // Merge can be requested by the mergeWithCurrentUser parameter or by the
        // X-Ff-Merge-Register header. Each must equal exactly "true", so "TRUE" or "1" does not
        // count.
        boolean mergeWithCurrentUser = "true".equals(getContext().getRequestParameters().get("mergeWithCurrentUser")) || "true".equals(getContext().getRequestHeader("X-Ff-Merge-Register"));

        if (mergeWithCurrentUser && !isLoggedIn()) {
            throw new FFHttpExceptionBadRequest("Cannot register and merge - not currently logged in");
        }

        String authDomainString = (String)httpReq.get("authDomain");
        // Only an exact match with UserAuthDomain.SCRIPT's name takes the script path; a missing
        // or different authDomain uses the default path.
        if (authDomainString != null && authDomainString.equals(UserAuthDomain.SCRIPT.name())) {
            // register using script auth
            AppManagerUsersAndGroups.RegisterRequest rr = ScriptAuth.validateRegisterRequest(httpReq);
            if (rr == null) {
                throw new FFHttpExceptionBadRequest("Registration request failed validation");
            }
            // Script registrations are not checked beforehand for reserved names or existing
            // users. An existing user shows up as a conflict from register, which is reported as a
            // 400 carrying the conflict message.
            try {
                if (mergeWithCurrentUser) {
                    session = ScriptAuth.register(true, rr, true, getLoggedInUser().getGuid());
                }
                else {
                    session = ScriptAuth.register(true, rr);
                }
            } catch (FFHttpExceptionConflict e) {
                throw new FFHttpExceptionBadRequest("User is already registered (" + e.getLocalizedMessage() + ")", e);
            }
        }
        else {
            AppManagerUsersAndGroups.RegisterRequest rr = AppManagerUsersAndGroups.validateRegisterRequest(httpReq);
            String userName = rr.getUserName();
            // The comparison is case-sensitive, so only exactly "system" and "anonymous" are
            // refused, and the attempt is logged.
            if (userName.equals("system") || userName.equals("anonymous")) {
                NoServerLoggerWrapper.error(CLASS_NAME, "Someone is attempting to register as the " + userName + " user");
                throw new FFHttpExceptionForbidden("You may not register the " + userName + " user");
            }
            if (AppManagerUsersAndGroups.isRegistered(rr.getUserAuthDomain(), userName)) {
                throw new FFHttpExceptionBadRequest("User is already registered");
            }
            // isLoggedIn was checked above whenever mergeWithCurrentUser is true, so
            // getLoggedInUser is called only for a logged-in caller.
            if (mergeWithCurrentUser) {
                session = AppManagerUsersAndGroups.register(true, rr, true, getLoggedInUser().getGuid());
            }
            else {
                session = AppManagerUsersAndGroups.register(true, rr);
            }
        }

        AuthResult authResult = new AuthResult(true, "New user successfully registered", session);

        Map<String, Object> registerResponse = new HashMap<String,Object>();
        // The user map is loaded by the new session's guid, not built from the request.
        registerResponse.put("loggedInUser", FFUser.getUser(authResult.getSession().getGuid()).getMap());
        registerResponse.put("authResult", authResult);

        setAuthCookies(CLASS_NAME, authResult.getSession());

        getContext().addResponseObject(new ActionResult(registerResponse, authResult.getMessage()).toMap());
    }


}
