package com.zenlafen.noserver.security;

import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.model.DSSession;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionConflict;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.serverside.FF_JS_API;
import com.zenlafen.noserver.service.EventingAppDataService;
import com.zenlafen.noserver.service.MainAppDataService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.ringojs.engine.ReloadableScript;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.engine.RingoWorker;
import org.ringojs.repository.Resource;
import org.ringojs.repository.StringResource;
import org.ringojs.wrappers.ScriptableMap;

/**
 * Performs all necessary authentication functions required by
 * the custom UserAuthDomain.SCRIPT, by calling a user-supplied
 * JavaScript object.
 */
public class ScriptAuth implements Literals
{
	/**
	 * Keys under which arguments are placed in the request data map the script reads; the script
	 * must use the same names.
	 */
	public  static final  String        KEY_CREDENTIAL              = "credential";
	private static final  String        KEY_REQUEST_TOKEN           = "requestToken";
	private static final  String        KEY_ACCESS_TOKEN            = "accessToken";
	private static final  String        KEY_AUTH_SERVICE            = "scriptAuthService";
	private static final  String        KEY_CALLBACK_URI            = "callbackUri";
	private static final  String        KEY_VERIFIER                = "verifier";
	private static final  String        KEY_REGISTER_REQUEST        = "registerRequest";
	private static final  String        KEY_CREATE_ACCOUNT          = "createAccount";
	private static final  String        CLASS_NAME                  = ScriptAuth.class.getName();
	
	/**
	 * Set by initialize(); methods that touch the database throw a NullPointerException if it has
	 * not run first.
	 */
	private static MainAppDataService mads;
	private static EventingAppDataService eads;
	
	/**
	 * Built on the first call and reused afterwards, always with the system user.
	 */
	private static EventingAppDataService getEventingAppDataService()
	{
		if (eads == null)
		{
			eads = new EventingAppDataService(
				MainAppDataService.getInstance(),
				AppManagerUsersAndGroups.getSystemUser(),
				false
			);
		}
		return eads;
	}

	public static void initialize() throws Exception
	{
		mads = MainAppDataService.getInstance();
	}
	
	/**
	 * False both when the script fails and when the service is not in its list.
	 */
	public static boolean authServiceIsValid(String authService)
	{
		List<String> authServices = validAuthServices();
		return authServices != null && authServices.contains(authService);
	}
	
	/**
	 * Returns the ids of the auth services the script supports.
	 *
	 * @return the service ids, or null if the script failed
	 */
	public static List<String> validAuthServices()
	{
		// Stays null on any failure, including an undefined script result: runScript then returns
		// null and toArray() throws inside the try.
		List result = null;
		String scriptName = "validAuthServices";
		String scriptText = scriptTextForMethod(scriptName);
		try
		{
			NativeArray scriptResult = runScript(scriptName, scriptText, null, NativeArray.class);
			result = Arrays.asList(scriptResult.toArray());			
		}
		catch (Exception e)
		{
			NoServerLoggerWrapper.logStackTrace(e);
			NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Token and secret kept as ordinary map entries under KEY_TOKEN and KEY_SECRET; the secret may
	 * be null.
	 */
	public static class TokenMap extends HashMap
	{
		public static final String KEY_TOKEN = "token";
		public static final String KEY_SECRET = "secret";
		
		public TokenMap(String token, String secret)
		{
			setToken(token);
			setSecret(secret);
		}
		
		/**
		 * Returns null when the map is null or holds no token; a token that is not a String throws
		 * ClassCastException.
		 */
		public static TokenMap fromMap(Map map)
		{
			if (map == null)
			{
				return null;
			}
			String token = (String) map.get(KEY_TOKEN);
			if (token != null)
			{
				String secret = (String) map.get(KEY_SECRET);
				return new TokenMap(token, secret);
			}
			return null;
		}
		
		public String getToken()
		{
			return (String) this.get(KEY_TOKEN);
		}
		public void setToken(String token)
		{
			this.put(KEY_TOKEN, token);
		}
		public String getSecret()
		{
			return (String) this.get(KEY_SECRET);
		}
		public void setSecret(String secret)
		{
			this.put(KEY_SECRET, secret);
		}
	}
	
	/**
	 * User details returned by verifyCredential; register() merges them into the request map, so
	 * these keys override values the client sent.
	 */
	public static class FFUserMap extends HashMap
	{
		public static final String KEY_USER_NAME        = "userName";
		public static final String KEY_USER_FIRST_NAME  = "firstName";
		public static final String KEY_USER_LAST_NAME   = "lastName";
		public static final String KEY_USER_EMAIL       = "email";
		
		public FFUserMap()
		{
			super();
		}
		public FFUserMap(String userName, String firstName, String lastName, String email)
		{
			super();
			setUserName(userName);
			setUserFirstName(firstName);
			setUserLastName(lastName);
			setUserEmail(email);
		}
		
		/**
		 * Copies every entry, not only the four known keys, so extra fields from the script are
		 * carried along too.
		 */
		public static FFUserMap fromMap(Map map)
		{
			if (map == null)
			{
				return null;
			}
			FFUserMap result = new FFUserMap();
			result.putAll(map);
			return result;
		}
		
		public String getUserName()
		{
			return (String) this.get(KEY_USER_NAME);
		}
		public void setUserName(String userName)
		{
			this.put(KEY_USER_NAME, userName);
		}
		public String getUserFirstName()
		{
			return (String) this.get(KEY_USER_FIRST_NAME);
		}
		public void setUserFirstName(String firstName)
		{
			this.put(KEY_USER_FIRST_NAME, firstName);
		}
		public String getUserLastName()
		{
			return (String) this.get(KEY_USER_LAST_NAME);
		}
		public void setUserLastName(String lastName)
		{
			this.put(KEY_USER_LAST_NAME, lastName);
		}
		public String getUserEmail()
		{
			return (String) this.get(KEY_USER_EMAIL);
			
		}
		public void setUserEmail(String userEmail)
		{
			this.put(KEY_USER_EMAIL, userEmail);
		}
	}
	
	/**
	 * For "validAuthServices" this yields "require('scripts/Auth').validAuthServices();", so every
	 * method name passed here must be exported by that module.
	 */
	private static String scriptTextForMethod(String method)
	{
		return "require('scripts/Auth')." + method + "();";
	}
	
	/**
	 * Run the selected script and return the result. If the result is not the
	 * expected type then an FFHttpExceptionJavascriptError is thrown; an empty
	 * or undefined result gives null.
	 */
	private static <T> T runScript(String scriptName, String scriptText, Map requestData, Class<T> returnType) throws Exception
	{
		// One lock per script method, e.g. "FFScriptAuth_verifyCredential"; it is held until the
		// outer finally, whatever the script does.
		String lockName = "FFScriptAuth_" + scriptName;
		try
		{
			JSUtils.lockForFirstLoad(lockName);
			RhinoEngine engine = FF_JS_API.getEngine();
			Context context = engine.getContextFactory().enterContext();
			Scriptable scope = JSUtils.lockScope();
			if (requestData != null)
			{
				// Arguments reach the script only through this thread-local on the entered
				// Context; with null requestData nothing is set.
				context.putThreadLocal("FF_AUTH_REQUEST_DATA", new ScriptableMap(scope, requestData));						
			}
			NoServerLoggerWrapper.info(CLASS_NAME, "Executing script " + scriptText);
			Resource res = new StringResource(scriptName, scriptText, 1);
			ReloadableScript script = new ReloadableScript(res, engine);
			RingoWorker worker = engine.getWorker();
			Object scriptEval;
			// The worker, the scope lock and the Context are released even when evaluation throws;
			// the result is examined only after that.
			try
			{
				scriptEval = worker.evaluateScript(context, script, scope);
				if (scriptEval != null)
				{
					NoServerLoggerWrapper.info(CLASS_NAME, "script returned type " + scriptEval.getClass().getName());
				}
			}
			finally
			{
				worker.release();
				JSUtils.unlockScope(scope);
				Context.exit();
			}
			// Undefined counts as no result, so a script function that returns nothing yields null
			// instead of a type error.
			if ((returnType != null) && (scriptEval != null && !(scriptEval instanceof Undefined)))
			{
				if (returnType.isInstance(scriptEval) == false)
				{
					String msg = "Script returned unexpected type: " + scriptEval.getClass().getName();
					throw new FFHttpExceptionJavascriptError(msg);
				}
				// The type check above runs on the raw script value; Map results are converted
				// with JSUtils.getJavaObject only before the cast.
				return returnType.cast(scriptEval instanceof Map ? JSUtils.getJavaObject(scriptEval, scriptName) : scriptEval);			
			}
			return null;
		}
		finally
		{
			JSUtils.unlockForFirstLoad(lockName);
		}
	}
	   
	/**
	 * Unlike the other script calls, a failure here throws instead of returning null, so callers
	 * can roll back what they already wrote.
	 */
	public static Map sanitizeCredential(Map credential, boolean modifyOriginal) throws FFHttpExceptionJavascriptError
	{
		Map scriptArgs = new HashMap();
		scriptArgs.put(KEY_CREDENTIAL, credential);
		Map sanitizedCredential = null;
		try
		{
			String scriptName = "sanitizeCredential";
			String scriptText = scriptTextForMethod(scriptName);
			sanitizedCredential = runScript(scriptName, scriptText, scriptArgs, Map.class);
		}
		catch (Exception e)
		{
			NoServerLoggerWrapper.logStackTrace(e);
			NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
			throw new FFHttpExceptionJavascriptError("JavaScript failed: " + e.getMessage(), e);
		}
		// With modifyOriginal the caller's map is emptied and refilled in place; a null result
		// leaves it untouched.
		if (modifyOriginal && (sanitizedCredential != null))
		{
			credential.clear();
			credential.putAll(sanitizedCredential);
		}
		return sanitizedCredential;
	}
	
    // Asks the script whether the register request is acceptable
    public static AppManagerUsersAndGroups.RegisterRequest validateRegisterRequest(Map httpReq)
    throws FFHttpExceptionBadRequest
    {
        Map scriptArgs = new HashMap();
        scriptArgs.put(KEY_REGISTER_REQUEST, httpReq);
        AppManagerUsersAndGroups.RegisterRequest rr = null;
        try
        {
	        String scriptName = "validateRegisterRequest";
	        String scriptText = scriptTextForMethod(scriptName);
	        // A null result cannot unbox to boolean and throws; that, like any other failure, is
	        // caught below and the method returns null.
	        boolean valid = runScript(scriptName, scriptText, scriptArgs, Boolean.class);
	        if (valid)
	        {
	        	// Registrations the script accepts are always activated immediately.
	        	boolean activateUsersOnReg = true;
	            rr = new AppManagerUsersAndGroups.RegisterRequest(httpReq, activateUsersOnReg);
	        }
        }
        catch (Exception e)
        {
        	NoServerLoggerWrapper.logStackTrace(e);
        	NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
        }        
        return rr;
    }

    public static DSSession register(boolean triggerEvent, AppManagerUsersAndGroups.RegisterRequest rr)
    throws FFHttpExceptionConflict, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionUnauthorized,
    		FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError, FFHttpExceptionInternalServerError
    {
        return register(triggerEvent, rr, false /* mergeWithCurrentUser */, null);
    }

    public static DSSession register(boolean triggerEvent, AppManagerUsersAndGroups.RegisterRequest rr, boolean mergeWithCurrentUser,
            String currentUserGuid)
    throws FFHttpExceptionConflict, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionUnauthorized,
    		FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError, FFHttpExceptionInternalServerError
    {
        if (rr.getUserAuthDomain() != UserAuthDomain.SCRIPT)
        {
            throw new FFHttpExceptionBadRequest("Request UserAuthDomain had unexpected value");
        }

        /*
         * Before we do anything, check with JS if the user is allowed to do this.
         */
        Map credential = rr.getRequestMap();
        // Runs before anything is written, with createAccount true; a rejected credential throws
        // Unauthorized and leaves no auth entry behind.
        FFUserMap userInfo = ScriptAuth.verifyCredential(credential, true /* createAccount */);
        // Copy the verified user details into the request map
        rr.getRequestMap().putAll(userInfo);

        // When merging, the new login is attached to the existing user's guid instead of a
        // generated one.
        if (mergeWithCurrentUser)
        {
            rr.setUserGuid(currentUserGuid);
        }
        else
        {
            // ensure there's a userGuid
            if (rr.getUserGuid() == null)
            {
                rr.setUserGuid(UUIDUtil.getURLSafeBase64UUID());
            }
        }

        // Get the auth map key for the new user; fail if it is already registered
        Map authMap = new HashMap();
        // Domain, service and user name together identify the login; authenticate() must derive
        // the same key from the same triple.
        String newAuthMapKey = AppManagerUsersAndGroups.getAuthMapKey(rr.getUserAuthDomain(), rr.getUserScriptAuthService(), rr.getUserName());

        // isRegistered may delete a stale entry under this key, in which case registration
        // continues.
        if (isRegistered(rr.getUserAuthDomain(), rr.getUserScriptAuthService(), rr.getUserName()))
        {
            throw new FFHttpExceptionConflict("User " + newAuthMapKey + " is already registered");
        }

        // create the auth entry
        mads.internalOnlyCreateInstance("/__auth", newAuthMapKey, authMap);

        // it worked, so set authMap up with details of session guid
        String nonce = UUIDUtil.getURLSafeBase64UUID();
        // Generated here and later handed to updateSessionEntry, which builds the returned session
        // from it.
        authMap.put("sessionId", nonce);
        authMap.put("sessionId_Time", System.currentTimeMillis());

        // Ensure credentials don't show up in the database
        try
        {
            // Must stay before new FFUser(rr), so the stored user is built from the sanitized map
            // and never from the raw credential.
            ScriptAuth.sanitizeCredential(rr.getRequestMap(), true /* modifyOriginal */);
        }
        catch (FFHttpExceptionJavascriptError e)
        {
            // The credential could not be sanitized, so remove the auth entry again
            mads.internalOnlyDeleteInstance("/__auth", newAuthMapKey);
            throw e;
        }

        if (!mergeWithCurrentUser)
        {
            // create the user that we're going to log in
            FFUser u = null;
            try
            {
                // If the constructor throws, u stays null and the finally removes the auth entry
                // before the exception propagates.
                u = new FFUser(rr);
            }
            finally
            {
                // If the user could not be created, remove the auth entry again
                if (u == null)
                {
                    try
                    {
                        mads.internalOnlyDeleteInstance("/__auth", newAuthMapKey);
                    }
                    catch (Throwable t1)
                    {
                        NoServerLoggerWrapper.logStackTrace(t1);
                        NoServerLoggerWrapper.error(CLASS_NAME,
                                "*** Failed to delete __auth object " + rr.getUserName() + " after failed register : " + t1.toString());
                    }
                }
            }
            // Rollback on this path covers only FFHttpExceptionJavascriptError; other exception
            // types propagate without it.
            if (triggerEvent)
            {
                try
                {
                    ScriptAuth.getEventingAppDataService().createInstance(u);
                }
                catch (FFHttpExceptionJavascriptError e)
                {
                    NoServerLoggerWrapper.error(CLASS_NAME, "Event handler failure while registering user");
                    // That user creation went wrong, so kill the user we just created
                    try
                    {
                        // Deletion failures are logged and swallowed so that the original error is
                        // the one rethrown.
                        ScriptAuth.mads.deleteInstance(u);
                    }
                    catch (Throwable t)
                    {
                        NoServerLoggerWrapper.error(CLASS_NAME, "*** Failed to delete FFUser " + u.getUrl() + " after failed register");
                        // The outcome here might be that the user can't register again
                    }
                    // ..and the auth element
                    try
                    {
                        mads.internalOnlyDeleteInstance("/__auth", newAuthMapKey);
                    }
                    catch (Throwable t)
                    {
                        NoServerLoggerWrapper.error(CLASS_NAME,
                                "*** Failed to delete __auth object " + rr.getUserName() + " after failed register");
                    }
                    throw e;
                }
            }
            else
            {
                try
                {
                    // Any failure deletes the auth entry again and surfaces as an internal server
                    // error.
                    ScriptAuth.mads.createInstance(u);
                }
                catch (Throwable t)
                {
                    NoServerLoggerWrapper.error(CLASS_NAME, "Database failure while creating new user during registration: " + t.toString());
                    try
                    {
                        mads.internalOnlyDeleteInstance("/__auth", newAuthMapKey);
                    }
                    catch (Throwable t1)
                    {
                        NoServerLoggerWrapper.logStackTrace(t1);
                        NoServerLoggerWrapper.error(CLASS_NAME,
                                "*** Failed to delete __auth object " + rr.getUserName() + " after failed register : " + t1.toString());
                    }
                    throw new FFHttpExceptionInternalServerError(t.getMessage(), t);
                }
            }
            // update the authMap entry with user identifying information
            authMap.put("userGuid", u.getGuid());
            // The userGuid is only known once the FFUser exists, so the entry is written again
            // with it.
            AppManagerUsersAndGroups.updateAuthEntry(newAuthMapKey, authMap);
        }
        else
        {
            // attach the new auth entry to the current user
            authMap.put("userGuid", currentUserGuid);
            AppManagerUsersAndGroups.updateAuthEntry(newAuthMapKey, authMap);
            // If the old and new auth keys differ, move the user's auth details over
            FFUser existingUser = FFUser.getUser(currentUserGuid);
            // The user's current key, compared with the new one to decide whether the user's auth
            // fields must change.
            String oldAuthMapKey = AppManagerUsersAndGroups.getAuthMapKey(existingUser.getAuthDomain(), existingUser.getScriptAuthService(), existingUser.getUserName());
            if (!oldAuthMapKey.equals(newAuthMapKey))
            {
                // WARNING - changing authInfo in the user is not atomic.
                NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Updating auth details for user guid " + existingUser.getGuid() +
                		" from " + oldAuthMapKey + " to " + newAuthMapKey);
                existingUser.getMap().putAll(userInfo);
                existingUser.setIvar("authDomain", rr.getUserAuthDomain().toString());
                existingUser.setIvar("scriptAuthService", rr.getUserScriptAuthService());
                existingUser.setIvar("userName", rr.getUserName());
                existingUser.update(MainAppDataService.getInstance());
            }
        }
        AppManagerUsersAndGroups.updateAuthEntry(newAuthMapKey, authMap);
        // get/create the new session that will be returned to the user
        return AppManagerUsersAndGroups.updateSessionEntry(authMap.get("userGuid").toString(),
        		authMap.get("sessionId").toString());
    }

    public static DSSession authenticate(Map credentials)
    throws FFHttpExceptionConflict, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, ServiceException,
    FFHttpExceptionInternalServerError
    {
        // client is trying to sign in to authDomain + username + pwd
        UserAuthDomain authDomain = UserAuthDomain.valueOf((String) credentials.get("authDomain"));
        if (authDomain != UserAuthDomain.SCRIPT)
        {
            throw new FFHttpExceptionBadRequest("Request UserAuthDomain had unexpected value");
        }
        String authService = (String)credentials.get("scriptAuthService");        

        // The user name comes from the script's answer, while the service comes from the client's
        // credentials.
        FFUserMap user = ScriptAuth.verifyCredential(credentials, false /* createAccount */);
        String userName = user.getUserName();
        String authMapKey = AppManagerUsersAndGroups.getAuthMapKey(UserAuthDomain.SCRIPT, authService, userName);
        // get the existing authMap entry for this auth/username combination
        Map authMap = mads.internalOnlyGetInstance("/__auth", authMapKey);
        // A credential the script accepts but with no auth entry means the user never registered.
        if (authMap == null)
        {
            throw new FFHttpExceptionConflict("No registered user " + authMapKey + "!");
        }
        return AppManagerUsersAndGroups.updateSessionEntry(authMap.get("userGuid").toString(),
                authMap.get("sessionId").toString());
    }

    /**
     * @param authDomain
     * @param authService
     * @param userName
     * @return true  if an auth entry exists and its FFUser exists, otherwise
     *         false; a stale auth entry without a user is removed
     * @throws FFHttpExceptionInternalServerError
     * @throws FFHttpExceptionBadRequest
     * @throws ServiceException
     * @throws FFHttpExceptionForbidden
     * @throws FFHttpExceptionNotFound
     */
    private static boolean isRegistered(UserAuthDomain authDomain, String authService, String userName)
    throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionForbidden,
    FFHttpExceptionNotFound
    {
        // First, look up the auth entry
        String authMapKey = AppManagerUsersAndGroups.getAuthMapKey(authDomain, authService, userName);
        Map existingAuthMap = mads.internalOnlyGetInstance("/__auth", authMapKey);
        if (existingAuthMap == null)
        {
            // not registered; it's ok.
            return false;
        }
        // An auth entry may be left behind by a failed delete or register,
        // so only treat the user as registered if the FFUser record exists.
        String userGuid = (String)existingAuthMap.get("userGuid");
        if (mads.existsInstance("/FFUser", userGuid))
        {
            return true;
        }
        // Removing the stale entry lets register() create a fresh one under the same key.
        NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Defensive code invoked remove entry from /__auth with key " + authMapKey);
        mads.internalOnlyDeleteInstance("/__auth", authMapKey);
        return false;
    }

    /**
     * Asks the auth script for a request token.
     *
     * @param authService
     *  The script auth service to use.
     * @param finalCallbackUri
     *  The callback URI passed to the script.
     * @return a requestToken, or null if the script failed
     */
    public static TokenMap getRequestToken(String authService, String finalCallbackUri)
    {
    	Map scriptArgs = new HashMap();
    	scriptArgs.put(KEY_AUTH_SERVICE, authService);
    	scriptArgs.put(KEY_CALLBACK_URI, finalCallbackUri);
        TokenMap requestToken = null;
    	try
    	{
	        String scriptName = "getRequestToken";
	        String scriptText = scriptTextForMethod(scriptName);
	        Map obj = runScript(scriptName, scriptText, scriptArgs, Map.class);
	        requestToken = TokenMap.fromMap(obj);
    	}
    	catch (Exception e)
    	{
    		NoServerLoggerWrapper.logStackTrace(e);
    		NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
    	}
    	return requestToken;
    }

    /**
     * Asks the auth script for an authorization URI.
     *
     * @param authService
     * The script auth service to use.
     * @param finalCallbackUri
     * The callback URI passed to the script.
     * @param requestToken
     * A Token Map returned from getRequestToken.
     * @return a URI which is used to authenticate a user with, or null if the script failed
     */
    public static String getAuthorizationUri(String authService, String finalCallbackUri, TokenMap requestToken)
    {
    	Map scriptArgs = new HashMap();
    	scriptArgs.put(KEY_AUTH_SERVICE, authService);
    	scriptArgs.put(KEY_CALLBACK_URI, finalCallbackUri);
    	scriptArgs.put(KEY_REQUEST_TOKEN, requestToken);
    	String authUri = null;
    	try
    	{
	        String scriptName = "getAuthorizationUri";
	        String scriptText = scriptTextForMethod(scriptName);
	        authUri = runScript(scriptName, scriptText, scriptArgs, String.class);
    	}
    	catch (Exception e)
    	{
    		NoServerLoggerWrapper.logStackTrace(e);
    		NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
    	}
    	return authUri;
    }

    /**
     * Completes the authentication by retrieving the access token from the auth script,
     * based on the request token, callback URI and the verifier found in the code query.
     *
     * @param authService
     * The script auth service to use.
     * @param finalCallbackUri
     * The callback URI passed to the script.
     * @param authorizationToken
     * The request token.
     * @param authorizationTokenSecret
     * The request token secret.
     * @param codeQuery
     * The query parameter list supplied in the callback URI, minus the leading '?', eg "code=abc&state=234".
     * The script names the parameter that holds the verifier.
     * @return an accessToken, or null if the query has no verifier or the script failed
     */
    public static TokenMap getAccessToken(String authService, String finalCallbackUri,
    		String authorizationToken, String authorizationTokenSecret, String codeQuery)
    {
    	Map<String, String> codeQueryMap = new HashMap<String, String>();
    	// Example: "code=abc&state=a=b&flag" gives {code=abc, state=a=b}; values keep any further
    	// '=', parameters without '=' are dropped, later duplicates overwrite earlier ones,
    	// nothing is URL-decoded, and a null codeQuery throws here outside any catch.
    	String[] parameters = codeQuery.split("&");
    	for (String param : parameters)
    	{
    		String[] kv = param.split("=", 2);
    		if (kv.length != 2)
    		{
    			// no value
    			continue;
    		}
    		codeQueryMap.put(kv[0], kv[1]);
    	}
    	
        // Get the verifier parameter name for this code query object.
  		Map scriptArgs = new HashMap();
        scriptArgs.put(KEY_AUTH_SERVICE, authService);
    	String code = null;
    	try
    	{
    		String scriptName = "getVerifierParameterName";
	        String scriptText = scriptTextForMethod(scriptName);
            // A null or unknown parameter name leaves code null, so the method returns null
            // without calling getAccessToken.
            String paramName = runScript(scriptName, scriptText, scriptArgs, String.class);
            code = codeQueryMap.get(paramName);
    	}
    	catch (Exception e)
    	{
    		NoServerLoggerWrapper.logStackTrace(e);
    		NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
    	}
    	
    	if (code == null)
    	{
    		return null;
    	}
    	
    	TokenMap requestToken = new TokenMap(authorizationToken, authorizationTokenSecret);
    	// scriptArgs is reused, so the second script also receives KEY_AUTH_SERVICE from the first
    	// call.
    	scriptArgs.put(KEY_REQUEST_TOKEN, requestToken);
    	scriptArgs.put(KEY_VERIFIER, code);
    	scriptArgs.put(KEY_CALLBACK_URI, finalCallbackUri);
    	TokenMap accessToken = null;
    	try
    	{
	        String scriptName = "getAccessToken";
	        String scriptText = scriptTextForMethod(scriptName);
	        Map obj = runScript(scriptName, scriptText, scriptArgs, Map.class);
	        accessToken = TokenMap.fromMap(obj);
    	}
    	catch (Exception e)
    	{
    		NoServerLoggerWrapper.logStackTrace(e);
    		NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
    	}
    	return accessToken;
    }

    /**
     * Asks the auth script to verify the credential.
     *
     * @param credential
     * The credential to verify.
     * @param createAccount
     * Whether the credential is being verified for registration.
     * @return the user details returned by the script
     * @throws FFHttpExceptionUnauthorized
     * If the credential could not be verified.
     * @throws FFHttpExceptionInternalServerError
     * If the script threw one.
     */
    public static FFUserMap verifyCredential(Map credential, boolean createAccount)
    throws FFHttpExceptionUnauthorized, FFHttpExceptionInternalServerError
    {
        Map scriptArgs = new HashMap();
        scriptArgs.put(KEY_CREDENTIAL, credential);
        // Boxed to a Boolean for the script, which decides how registration differs from sign-in.
        scriptArgs.put(KEY_CREATE_ACCOUNT, createAccount);
        FFUserMap user = null;
        try
        {
            String scriptName = "verifyCredential";
            String scriptText = scriptTextForMethod(scriptName);
            Map map = runScript(scriptName, scriptText, scriptArgs, Map.class);
            user = FFUserMap.fromMap(map);
        }
        catch (JavaScriptException e)
        {
            // server errors thrown by the script are passed on as they are
            Object val = e.getValue();
            // Only a wrapped FFHttpExceptionInternalServerError escapes; any other thrown value
            // ends as Unauthorized below.
            if (val instanceof NativeJavaObject)
            {
                val = ((NativeJavaObject) val).unwrap();
                if (val instanceof FFHttpExceptionInternalServerError)
                {
                    throw (FFHttpExceptionInternalServerError) val;
                }
            }
            NoServerLoggerWrapper.warn(CLASS_NAME, "Unhandled JavaScript exception: " + e.getLocalizedMessage());
            NoServerLoggerWrapper.logStackTrace(e);
            NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
        }
        catch (Exception e)
        {
            NoServerLoggerWrapper.logStackTrace(e);
            NoServerLoggerWrapper.error(CLASS_NAME, "JavaScript failed: " + e.getMessage());
        }
        // A script failure and a null or undefined result both end here as Unauthorized.
        if (user == null)
        {
            throw new FFHttpExceptionUnauthorized("Failed to authenticate credential");
        }
        return user;
    }

}
