/*
 * Handles one script-auth HTTP request, where the action parameter picks one of four steps:
 * getting an authorization URI, trading a verifier code for an access token, looking up the user
 * behind a token and secret, or redirecting the browser. privateExecute reads the request
 * parameters from the context and checks that the chosen action has the parameters it cannot do
 * without, throwing a bad-request exception otherwise. The first three steps call ScriptAuth and
 * reply with a 200 JSON ActionResult. The redirect step replies 302, with a Location header
 * rebuilt from the remaining parameters.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.security.ScriptAuth;
import com.zenlafen.noserver.security.UserAuthDomain;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * IHttpAction that implements the business logic of the Auth service.
 */

public class Auth extends AbstractAction.RequiresHttps
{
    private final static String CLASS_NAME = Auth.class.getName();

    // Standard CGI params
    public final static String KEY_ACTION = "action";
    /**
     * Names the external auth service. Its value must pass ScriptAuth.authServiceIsValid, and
     * every action except redirect requires it.
     */
    public final static String KEY_AUTH_SERVICE = "scriptAuthService";
    public final static String KEY_CALLBACK_URI = "callbackUri";

    public final static String KEY_REDIRECT_URI = "redirectUri";
    public final static String KEY_TOKEN = "token";
    public final static String KEY_SECRET = "secret";
    /**
     * The verifier code arrives URL-encoded under this key and is decoded before use; getToken
     * requires it.
     */
    public final static String KEY_VERIFIER = "codeQuery";

    public final static String KEY_AUTH_URI = "authorizationUri";

    /**
     * Constant names are matched exactly by Action.valueOf, so a differently cased value such as
     * "GETTOKEN" is rejected as a bad action.
     */
    private enum Action {
        getAuthUri, getToken, getUser, redirect
    }

    /**
     * Main hook where a NoServer app implementer defines how the action is handled, and then replies to the client.
     * @param httpReq - the HTTP request.
     * @throws FFHttpExceptionBadRequest when a request parameter is missing or invalid.
     * @throws FFHttpExceptionInternalServerError when the code query cannot be URL-decoded.
     */
    @Override
    protected void privateExecute(final Map httpReq) throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionUnauthorized
    {
        // Each of these stays null when its parameter is absent. The checks below only reject what
        // an action cannot do without, so getToken can still pass a null token or secret to
        // ScriptAuth.
        String authService = null;
        String token = null;
        String secret = null;
        String code = null;
        String callbackUri = null;
        String redirectUri = null;

        Map<String,String> map = getContext().getRequestParameters();

        if (map.containsKey(KEY_ACTION)) {
            String actionString = map.get(KEY_ACTION);
            Action action;
            try {
                // An unknown name raises IllegalArgumentException, which becomes a 400 whose
                // message lists all four valid actions.
                action = Action.valueOf( actionString );
            } catch (IllegalArgumentException e) {
                throw new FFHttpExceptionBadRequest("Bad action: "+actionString+"; valid choices are: " + Arrays.asList(Action.values()), e);
            }

            if (map.containsKey(KEY_AUTH_SERVICE)) {
                authService = map.get(KEY_AUTH_SERVICE);
                if (!ScriptAuth.authServiceIsValid(authService)) {
                    throw new FFHttpExceptionBadRequest("Bad "+KEY_AUTH_SERVICE+": " + authService +
                                                        "; valid choices are: " + ScriptAuth.validAuthServices());
                }
            }
            else if (action != Action.redirect) {
                // Redirect is the only action allowed to omit the service, which leaves
                // authService null in the credential built below.
                throw new FFHttpExceptionBadRequest("Action " + action + " requires parameter " + KEY_AUTH_SERVICE);
            }

            if (map.containsKey(KEY_TOKEN)) {
                token = map.get(KEY_TOKEN);
            }

            if (map.containsKey(KEY_SECRET)) {
                secret = map.get(KEY_SECRET);
            }

            if (map.containsKey(KEY_CALLBACK_URI)) {
                callbackUri = map.get(KEY_CALLBACK_URI);
            }
            else if (action == Action.getAuthUri) {
                throw new FFHttpExceptionBadRequest("Action " + action + " requires parameter " + KEY_CALLBACK_URI);
            }

            if (map.containsKey(KEY_VERIFIER)) {
                String codeEncoded = map.get(KEY_VERIFIER);
                try {
                    // UTF-8 is a standard charset that every JVM supports, so the catch only
                    // satisfies the checked exception of this decode overload.
                    code = URLDecoder.decode(codeEncoded, "UTF-8");
                    NoServerLoggerWrapper.trace(CLASS_NAME, "code decoded");
                }
                catch (UnsupportedEncodingException e) {
                    throw new FFHttpExceptionInternalServerError("Error URL-decoding string: "+codeEncoded, e);
                }
            }
            else if (action == Action.getToken) {
                throw new FFHttpExceptionBadRequest("Action " + action + " requires parameter " + KEY_VERIFIER);
            }

            if (map.containsKey(KEY_REDIRECT_URI)) {
                redirectUri = map.get(KEY_REDIRECT_URI);
                // Tracks whether the next forwarded pair starts with '?' or '&'. It starts false
                // when the URI already carries a query string.
                Boolean first = (redirectUri.indexOf('?') == -1);
                for (String key : map.keySet()) {
                    if (!(key.equals(KEY_ACTION) || key.equals(KEY_REDIRECT_URI))) {
                        redirectUri += (first ? '?' : '&');
                        first = false;
                        redirectUri += (URLEncoder.encode(key, StandardCharsets.UTF_8) + '=' + URLEncoder.encode(map.get(key), StandardCharsets.UTF_8));
                    }
                }
            }
            else if (action == Action.redirect) {
                throw new FFHttpExceptionBadRequest("Action " + action + " requires parameter " + KEY_REDIRECT_URI);
            }

            Map result = null;

            // Shared by getToken and getUser. It always names the SCRIPT auth domain and the
            // chosen service. getToken adds the access-token entries and returns the map, while
            // getUser adds the caller's token and secret before verifying it.
            Map credential = new HashMap();
            credential.put("authDomain", UserAuthDomain.SCRIPT.name());
            credential.put("scriptAuthService", authService);

            // Redirect has no case here, so result stays null for it and only the rebuilt
            // redirectUri is used.
            switch (action) {
                case getAuthUri: {
                    ScriptAuth.TokenMap requestToken = ScriptAuth.getRequestToken(authService, callbackUri);
                    String authorizationUri = ScriptAuth.getAuthorizationUri(authService, callbackUri, requestToken);
                    result = new HashMap();
                    result.put(KEY_AUTH_URI, authorizationUri);
                    // When a request token exists, its entries are merged into the reply next to
                    // authorizationUri.
                    if (requestToken != null) {
                        result.putAll(requestToken);
                    }
                    NoServerLoggerWrapper.info(CLASS_NAME, "authUri = "+authorizationUri);
                    break;
                }
                case getToken: {
                    result = new HashMap();
                    ScriptAuth.TokenMap accessToken = ScriptAuth.getAccessToken(authService, callbackUri, token, secret, code);
                    credential.putAll(accessToken);
                    result.put("credential", credential);
                    break;
                }
                case getUser: {
                    result = new HashMap();
                    credential.put(KEY_TOKEN, token);
                    credential.put(KEY_SECRET, secret);
                    ScriptAuth.FFUserMap user = ScriptAuth.verifyCredential(credential, false);
                    result.put("user", user);
                    break;
                }
            }

            // Each non-redirect action wraps its result map in an ActionResult with a success
            // message naming the action.
            if (action != Action.redirect) {
                getContext().addResponseCode(HTTP_CODE_200);

                getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
                getContext().addResponseObject(new ActionResult(result, "ScriptAuth action " + action + " succeeded").toMap());
            }
            else {
                // The 302 with a Location header sends the browser to the rebuilt URI; the
                // plain-text body carries an ActionResult with no data.
                getContext().addResponseCode(HttpResponseCodes.getHttpResponseCode("302"));
                getContext().addResponseHeader(new HttpResponseHeader("Location", redirectUri));
                getContext().addResponseHeader(HEADER_CONTENT_TYPE_TEXT_PLAIN);
                getContext().addResponseObject(new ActionResult(null, "Redirect").toMap());
            }
        }
        else {
            // A request without an action is rejected before any other parameter is read.
            throw new FFHttpExceptionBadRequest("ScriptAuth action request must contain "+KEY_ACTION);
        }
    }
}
