/*
 * Runs a collection's own JavaScript to create, update, delete and retrieve objects of a virtual
 * collection. Each operation locks a scope from JSUtils, evaluates the collection's script there,
 * takes the exported function named after the operation, enters a Rhino context with the logged-in
 * user stored under the "FF_ACTIVE_USER" thread-local, and calls the function with one argument
 * object. The finally block of each operation unlocks the scope, clears that thread-local and
 * exits the context. Any failure reaches the caller as FFHttpExceptionJavascriptError. Results
 * from retrieve are turned into FFModel objects by toFFModel, which fills in defaults and requires
 * a guid.
 */
package com.zenlafen.noserver.service;

import com.zenlafen.noserver.actions.RequestUriParser;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.serverside.FF_JS_API;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.wrappers.ScriptableMap;

public class VirtualCollection {

	private static final String CLASS_NAME = VirtualCollection.class.getName();
	
	/**
	 * Called twice per operation, once to evaluate the script and once for the context factory.
	 * Any Throwable is logged with its stack trace; a FFHttpExceptionJavascriptError is rethrown
	 * unchanged and anything else is wrapped in one.
	 */
	private static RhinoEngine getEngine() throws FFHttpExceptionJavascriptError {
		try {
			return FF_JS_API.getEngine();
		}
		catch (Throwable t) {
			NoServerLoggerWrapper.error(CLASS_NAME, "Failed to load JavaScript engine: " + t.toString());
	        NoServerLoggerWrapper.logStackTrace(t);
        	if (t instanceof FFHttpExceptionJavascriptError) {
        		throw (FFHttpExceptionJavascriptError) t;
        	}
        	else {
        		throw new FFHttpExceptionJavascriptError("Failed to load JavaScript engine", t);
        	}
		}
	}
	
	/**
	 * The script's exports must hold a "create" function; if they don't, the cast to Function
	 * fails and that failure is wrapped like any other. The function receives {newObj: ...} and
	 * its return value is ignored.
	 */
	public static void create(FFModel newObj) throws FFHttpExceptionJavascriptError {
		Scriptable scope = null;
		Context context = null;
        try {
        	ResourceCollection collection = newObj.getResourceCollection();
    		// scope stays null if locking throws, so the finally block unlocks only a scope that
    		// was actually locked.
    		scope = JSUtils.lockScope();
            // The script is evaluated under the name "<collectionName>.create" and its result is
            // treated as the exports object.
            ScriptableObject exports = (ScriptableObject)JSUtils.executeJS(false, getEngine(), scope, collection.getCollectionName() + ".create", collection.getScript().getScriptText());
            Function f = (Function) exports.get("create", exports);   
    		// context is assigned only after enterContext returns, so Context.exit in the finally
    		// block runs only for a context that was entered.
    		context = getEngine().getContextFactory().enterContext();
    		FFUser loggedInUser = MainAppDataService.getInstance().getLoggedInUser();
    		if (loggedInUser != null) {
    			// The user map is wrapped against the locked scope. It is removed in finally so it
    			// does not stay on this thread for later calls.
    			context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, loggedInUser.getMap()));
    		}     		
            HashMap<Object, Object> args = new HashMap<Object, Object>();
            args.put("newObj", JSUtils.getScriptableMap(newObj.getMap()));            
		    ScriptableMap scriptableArgs = JSUtils.getScriptableMap(args);
            f.call(context, scope, scope, new Object[]{ scriptableArgs });
        }
        catch (Throwable t) {
        	// Catching Throwable means script errors, failed casts and runtime exceptions all
        	// surface as a JavaScript error. An existing FFHttpExceptionJavascriptError is passed
        	// through so its own message is kept.
        	if (t instanceof FFHttpExceptionJavascriptError) {
        		throw (FFHttpExceptionJavascriptError) t;
        	}
        	else {
        		throw new FFHttpExceptionJavascriptError("Failed to execute VirtualCollection.create for collection " + newObj.getResourceLocation(), t);
        	}
        }
        finally {
			// The scope is unlocked before the thread-local is cleared and the context exited;
			// both run whether or not the call succeeded.
			if (scope != null) {
				JSUtils.unlockScope(scope);
			}
    		if (context != null) {
    			context.removeThreadLocal("FF_ACTIVE_USER");
    			Context.exit();
    		}
		}
	}
	
	/**
	 * Same steps as create, with the collection and its script taken from newObj. The "update"
	 * function receives both {oldObj, newObj}.
	 */
	public static void update(FFModel newObj, FFModel oldObj) throws FFHttpExceptionJavascriptError {
		Scriptable scope = null;
		Context context = null;
        try {
        	ResourceCollection collection = newObj.getResourceCollection();
        	scope = JSUtils.lockScope();
            ScriptableObject exports = (ScriptableObject)JSUtils.executeJS(false, getEngine(), scope, collection.getCollectionName() + ".update", collection.getScript().getScriptText());
            Function f = (Function) exports.get("update", exports);
    		context = getEngine().getContextFactory().enterContext();
    		FFUser loggedInUser = MainAppDataService.getInstance().getLoggedInUser();
    		if (loggedInUser != null) {
    			context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, loggedInUser.getMap()));
    		}     		
            HashMap<Object, Object> args = new HashMap<Object, Object>();
            args.put("oldObj", JSUtils.getScriptableMap(oldObj.getMap()));            
            args.put("newObj", JSUtils.getScriptableMap(newObj.getMap()));            
		    ScriptableMap scriptableArgs = JSUtils.getScriptableMap(args);
            f.call(context, scope, scope, new Object[]{ scriptableArgs });
        }
        catch (Throwable t) {
        	if (t instanceof FFHttpExceptionJavascriptError) {
        		throw (FFHttpExceptionJavascriptError) t;
        	}
        	else {
        		throw new FFHttpExceptionJavascriptError("Failed to execute VirtualCollection.update for collection " + newObj.getResourceLocation(), t);
        	}
        }
        finally {
			if (scope != null) {
				JSUtils.unlockScope(scope);
			}
    		if (context != null) {
    			context.removeThreadLocal("FF_ACTIVE_USER");
    			Context.exit();
    		}
		}
	}
	
	/**
	 * Same steps as create, with the collection taken from oldObj; the "delete" function receives
	 * {oldObj}.
	 */
	public static void delete(FFModel oldObj) throws FFHttpExceptionJavascriptError {
		Scriptable scope = null;
		Context context = null;
        try {
        	ResourceCollection collection = oldObj.getResourceCollection();
        	scope = JSUtils.lockScope();
            ScriptableObject exports = (ScriptableObject)JSUtils.executeJS(false, getEngine(), scope, collection.getCollectionName() + ".delete", collection.getScript().getScriptText());
            Function f = (Function) exports.get("delete", exports);    
    		context = getEngine().getContextFactory().enterContext();
    		FFUser loggedInUser = MainAppDataService.getInstance().getLoggedInUser();
    		if (loggedInUser != null) {
    			context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, loggedInUser.getMap()));
    		}     		    		
            HashMap<Object, Object> args = new HashMap<Object, Object>();
            args.put("oldObj", JSUtils.getScriptableMap(oldObj.getMap()));            
		    ScriptableMap scriptableArgs = JSUtils.getScriptableMap(args);
            f.call(context, scope, scope, new Object[]{ scriptableArgs });
        }
        catch (Throwable t) {
        	if (t instanceof FFHttpExceptionJavascriptError) {
        		throw (FFHttpExceptionJavascriptError) t;
        	}
        	else {
        		throw new FFHttpExceptionJavascriptError("Failed to execute VirtualCollection.delete for collection " + oldObj.getResourceLocation(), t);
        	}
        }
        finally {
			if (scope != null) {
				JSUtils.unlockScope(scope);
			}
    		if (context != null) {
    			context.removeThreadLocal("FF_ACTIVE_USER");
    			Context.exit();
    		}
		}
	}
	
	/**
	 * Returns the first object retrieve produced and ignores any others; gives null when the list
	 * is null or empty.
	 */
	public static FFModel retrieveSingle(ResourceCollection collection, String requestUri) throws FFHttpExceptionJavascriptError {
		List<FFModel> retrieved = retrieve(collection, requestUri);
		if (retrieved == null || retrieved.size() == 0) {
			return null;
		}
		return retrieved.get(0);
	}
	
	/**
	 * The "retrieve" function gets the request URI and possibly a guid or query. Its result may be
	 * null, a list of maps or a single map, and each map becomes one FFModel.
	 */
	public static List<FFModel> retrieve(ResourceCollection collection, String requestUri) throws FFHttpExceptionJavascriptError {
		Scriptable scope = null;
		Context context = null;
        try {
        	scope = JSUtils.lockScope();
            ScriptableObject exports = (ScriptableObject)JSUtils.executeJS(false, getEngine(), scope, collection.getCollectionName() + ".retrieve", collection.getScript().getScriptText());
            Function f = (Function) exports.get("retrieve", exports);
    		context = getEngine().getContextFactory().enterContext();
    		FFUser loggedInUser = MainAppDataService.getInstance().getLoggedInUser();
    		if (loggedInUser != null) {
    			context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, loggedInUser.getMap()));
    		}     		
            HashMap<Object, Object> args = new HashMap<Object, Object>();
            // The script sees the URI with the "/ff/resources" prefix stripped, while the CRUD
            // parser below is given the full, unstripped URI.
            String strippedRequestUri = RequestUriParser.stripPrefix(requestUri, "/ff/resources");
            args.put("requestUri", strippedRequestUri);
        	RequestUriParser rup = RequestUriParser.getCrudParser(requestUri);   
        	String nextFragment = null;
        	// the fragment after the collection is either a guid or a query
        	if (rup.hasMoreFrags()) {
        		nextFragment = rup.getNextFragment();
        		if (FFModel.isValidGuid(nextFragment)) {
        			args.put("guid", nextFragment);
        		}
        		else {
        			args.put("query", nextFragment); 
        		}
        	}            
		    ScriptableMap scriptableArgs = JSUtils.getScriptableMap(args);
            // The script's return value is converted to a Java object before its shape is checked.
            Object jsRetVal = JSUtils.getJavaObject(f.call(context, scope, scope, new Object[]{ scriptableArgs }), "VirtualCollection.retrieve");
            List<Map> jsRetValAsList;
            // null becomes an empty list and a List is used as it is. Any other value is taken as
            // one Map and wrapped in a single-element list; a value that is not a Map fails the
            // cast and is wrapped by the catch.
            if (jsRetVal == null) {
            	jsRetValAsList = new ArrayList<Map>();
            }
            else if (jsRetVal instanceof List) {
            	jsRetValAsList = (List<Map>)jsRetVal;
            }
            else {
            	jsRetValAsList = new ArrayList<Map>();
            	jsRetValAsList.add((Map)jsRetVal);
            }
            List<FFModel> retVal = new ArrayList<FFModel>();
            // One invalid element, such as one without a guid, makes the whole retrieve fail
            // rather than skipping that element.
            for (Map jsObject : jsRetValAsList) {
            	FFModel ffo = toFFModel(collection, jsObject);
	        	retVal.add(ffo);
            }
            return retVal;
        }
        catch (Throwable t) {
        	if (t instanceof FFHttpExceptionJavascriptError) {
        		throw (FFHttpExceptionJavascriptError) t;
        	}
        	else {
        		throw new FFHttpExceptionJavascriptError("Failed to execute VirtualCollection.retrieve for collection " + collection.getCollectionName(), t);
        	}
        }
        finally {
			if (scope != null) {
				JSUtils.unlockScope(scope);
			}
    		if (context != null) {
    			context.removeThreadLocal("FF_ACTIVE_USER");
    			Context.exit();
    		}
		}
	}
	
	/**
	 * Builds an FFModel from a map the script returned. A missing class defaults to the collection
	 * name without its leading slash, and a missing resource location defaults to the collection
	 * name. For collection "/Things" that gives clazz "Things" and location "/Things".
	 */
	public static FFModel toFFModel(ResourceCollection collection, Map jsObject) throws FFHttpExceptionBadRequest, FFHttpExceptionJavascriptError {
    	FFModel ffo = FFModel.fromMap(JSUtils.getJavaMap(jsObject, "VirtualCollection.retrieve.return_values"));     	
    	if (ffo.getClazz() == null) {
    		ffo.setClazz(collection.getCollectionNameWithoutLeadingSlash());
    	}
    	if (ffo.getResourceLocation() == null) {
    		ffo.setResourceLocation(collection.getCollectionName());
    	}
    	// A guid is required because the script cannot get one from the defaults; a missing guid
    	// raises FFHttpExceptionJavascriptError.
    	if (ffo.getGuid() == null) {
    		throw new FFHttpExceptionJavascriptError("Virtual collection retrieves must return objects with a 'guid' field");
    	}
    	// Runs after the defaults are applied, so the URL is derived from the filled-in class and
    	// location.
    	ffo.deriveFfUrl();
    	return ffo;
	}
}
