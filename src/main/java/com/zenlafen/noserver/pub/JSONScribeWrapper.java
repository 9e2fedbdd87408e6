/*
 * Wraps the Scribe OAuth library for one named auth service. Callers run the request-token,
 * authorization-URL and access-token steps, then send signed requests whose JSON replies become
 * ScriptableMap objects. The API class, key and secret must be set first, since getOAuthService
 * throws a bad-request exception while any of them is null. Every step gets its Scribe service
 * through getOAuthService from a callback URI and a redirect flag.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.ringojs.wrappers.ScriptableMap;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class JSONScribeWrapper  {
	private static final String CLASS_NAME = JSONScribeWrapper.class.getName();
	private String m_authService = null;
	private String m_apiClassName = null;
	private String m_apiKey = null;
	private String m_apiSecret = null;
	private String m_scope = null;

	private Class<? extends Api> m_apiClass = null;
	private Map<String, OAuthService> m_oAuthServices = new HashMap<String, OAuthService>();
	private Map<String, Token> m_requestTokens = null;

	public JSONScribeWrapper(String authService) {
		m_authService = authService;
	}

	/**
	 * A null name or the name already set changes nothing. An unknown name throws
	 * ClassNotFoundException, and a class that is not a Scribe Api throws bad request before
	 * either field changes.
	 */
	public void setApiClassName(String apiClassName) throws ClassNotFoundException, FFHttpExceptionBadRequest {
		NoServerLoggerWrapper.info(CLASS_NAME, "Setting class " + apiClassName + " for auth service " + m_authService);
		if (apiClassName != null && !apiClassName.equals(m_apiClassName)) {
			Class apiClass = Class.forName(apiClassName);
			if (!Api.class.isAssignableFrom(apiClass)) {
				throw new FFHttpExceptionBadRequest("Invalid Scribe apiClassName: " + apiClassName);
			}
			m_apiClassName = apiClassName;
			m_apiClass = apiClass;
		}		
	}

	public void setApiKey(String apiKey) {
		NoServerLoggerWrapper.info(CLASS_NAME, "Set api key to " + apiKey);
		m_apiKey = apiKey;
	}

	public void setApiSecret(String apiSecret) {
		NoServerLoggerWrapper.info(CLASS_NAME, "Set api secret");
		m_apiSecret = apiSecret;
	}

	public void setScope(String scope) {
		NoServerLoggerWrapper.info(CLASS_NAME, "Set scope to " + scope);
		m_scope = scope;
	}

	/*
	 * The request token will use the actual client callback
	 */
	public Token getRequestToken(String callbackUri, boolean redirectThruFF) throws FFHttpExceptionBadRequest {
		OAuthService service = getOAuthService(callbackUri, redirectThruFF);		
		Token requestToken = service.getRequestToken();
		// Created lazily; a token whose string repeats replaces the earlier entry.
		if (m_requestTokens == null) {
			m_requestTokens = new HashMap<String, Token>();
		}
		m_requestTokens.put(requestToken.getToken(), requestToken);
		return requestToken;
	}

	public String getAuthorizationUri(Token requestToken, String callbackUri, boolean redirectThruFF) throws Exception {
		OAuthService service = getOAuthService(callbackUri, redirectThruFF);
		return service.getAuthorizationUrl(requestToken);
	}

	public Token getAccessToken(Token requestToken, String verifier, String callbackUri, boolean redirectThruFF) throws FFHttpExceptionBadRequest {
		OAuthService service = getOAuthService(callbackUri, redirectThruFF);
		// Wraps the provider's verifier string and trades it, together with the request token, for
		// an access token.
		return service.getAccessToken(requestToken, new Verifier(verifier));
	}

	public ScriptableMap request(String verb, String url, Token accessToken) throws Exception {
		// Signing needs no callback, so the lookup key here is "null false".
		OAuthService service = getOAuthService(null, false);
		// Needs an exact Scribe Verb constant name such as "GET"; a lowercase or unknown verb
		// throws IllegalArgumentException before anything is sent.
		OAuthRequest request = new OAuthRequest(Verb.valueOf(verb), url);
		service.signRequest(accessToken, request);
		Response response = request.send();
		String body = response.getBody();
		try {
			// The body must be a JSON object. An array or non-JSON text fails here, and the verb,
			// URL and body are logged before the exception is rethrown.
			Map map = new ObjectMapper().readValue(body, Map.class);
			return JSUtils.getScriptableMap(map);
		} catch (Exception e) {
			NoServerLoggerWrapper.error(CLASS_NAME, "Failed to handle response from OAuth request. Verb was " + verb + " URL was " + url + " Response was: " + body);
			throw e;
		}
	}

	private OAuthService getOAuthService(String finalCallbackUri, boolean redirectThruFF) throws FFHttpExceptionBadRequest {
		String key = finalCallbackUri + " " + redirectThruFF;
		OAuthService service = m_oAuthServices.get(key);
		if (service == null) {
			// All three are required; the secret is logged only as null or <set>.
			if (m_apiClass == null || m_apiKey == null || m_apiSecret == null) {
				NoServerLoggerWrapper.error(CLASS_NAME, "m_apiClass = " + m_apiClass);
				NoServerLoggerWrapper.error(CLASS_NAME, "m_apiKey = " + m_apiKey);
				NoServerLoggerWrapper.error(CLASS_NAME, "m_apiSecret = " + (m_apiSecret == null ? "null" : "<set>"));
				throw new FFHttpExceptionBadRequest("Must set apiClass, apiKey, and apiSecret");
			}
			String callbackUri;
			// With redirect on, the callback becomes this app's /ff/auth redirect action. The
			// final URI is URL-encoded into redirectUri so its own ? and & stay inside one
			// parameter.
			if (redirectThruFF && finalCallbackUri != null) {
				try {
					callbackUri = AppLoader.getHttpAppAddress() + "/ff/auth?action=redirect&" + "redirectUri" + "=" + URLEncoder.encode(finalCallbackUri,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					NoServerLoggerWrapper.warn(CLASS_NAME, "Problem encoding URL: " + e.getLocalizedMessage());
					callbackUri = finalCallbackUri;
				}
			} else if (finalCallbackUri != null) {
				callbackUri = finalCallbackUri;
			} else {
				// With no callback, Scribe gets an empty string.
				callbackUri = "";
			}
			ServiceBuilder builder = new ServiceBuilder()
			.provider(m_apiClass)
			.apiKey(m_apiKey)
			.apiSecret(m_apiSecret)
			.callback(callbackUri);
			if (m_scope != null) {
				builder.scope(m_scope);
			}
			service = builder.build();
		}
		return service;		
	}
}
