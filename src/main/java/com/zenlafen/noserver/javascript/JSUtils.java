/*
 * Bridges Java and the Rhino/RingoJS engine by converting values between JSON text, Rhino wrappers
 * and plain Java collections, and by running named script text. A run goes from executeJS through
 * lockScope, which borrows a pooled scope, then lockForFirstLoad, which holds back other first
 * runs of the same name. The script is compiled once and cached by name, then evaluated on a
 * RingoWorker inside an entered Context, and everything is released in reverse order. JSON is
 * handled by a lenient Jackson mapper first, with a SerializerFactory serializer as fallback. The
 * static state is shared by all threads.
 */
package com.zenlafen.noserver.javascript;

import com.zenlafen.core.common.interfaces.ISerializer;
import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.nio.common.MimeTypes;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.serverside.FF_JS_API;
import com.zenlafen.noserver.service.MainAppDataService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.ringojs.engine.ReloadableScript;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.engine.RingoWorker;
import org.ringojs.repository.Resource;
import org.ringojs.repository.StringResource;
import org.ringojs.wrappers.ScriptableList;
import org.ringojs.wrappers.ScriptableMap;

public class JSUtils
{
    /**
     * Used as the logger category for every log call here except the per-script result trace,
     * which logs under the script name.
     */
    public static final String CLASS_NAME = JSUtils.class.getName();

    /**
     * Fallback JSON serializer, created on first need from SerializerFactory for the JSON content
     * type and then reused by every serialize and deserialize path.
     */
    private static ISerializer serializer;

    /**
     * Shared Jackson mapper tried first for untyped JSON; it is fully configured by the static
     * block at class load, before any method can use it.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    
    static
    {
        // Relaxes parsing so script-style literals are accepted, e.g. {a:'x', n:007} parses
        // although it is not strict JSON, as do NaN, Infinity and comments.
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, true);
        mapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    }

    // A lock that is used to ensure that only a single thread runs the first time a script is first executed
    private static ReentrantLock lock = new ReentrantLock(true);

    // A map to store information about whether the first load lock is needed for each script file
    private static final Map<String, Boolean> firstLoadLockMap = new HashMap<String, Boolean>();

    // A map to store the ReloadableScript object associated with each JS file
    private static final HashMap<String, ReloadableScript> scriptMap = new HashMap<String, ReloadableScript>();

    /**
     * Pool of per-run scopes: unlocked holds free scopes, locked those in use; both lists are
     * changed only inside the synchronized lockScope and unlockScope, which share the JSUtils
     * class monitor.
     */
    private static List<Scriptable> unlocked = new ArrayList<Scriptable>();
    private static List<Scriptable> locked = new ArrayList<Scriptable>();

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Utilities for locking / unlocking
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Takes the first load lock (waiting up to 30 seconds) while the given script has not finished its first load.
     * 
     * @param scriptName
     */
    public static void lockForFirstLoad(String scriptName)
    {
        // Lookup and insert happen under the map's monitor so one thread creates the entry; the
        // lock is taken outside it so waiters do not block the map for other script names.
        Boolean lockNeeded = null;
        
        synchronized (firstLoadLockMap)
        {
            lockNeeded = firstLoadLockMap.get(scriptName);
            // null means no run of this name has started; true means its first load has not
            // finished; false, set by unlockForFirstLoad, means later runs skip the lock. Every
            // caller arriving before the first load ends sees true and queues.
            if (lockNeeded == null)
            {
                firstLoadLockMap.put(scriptName, true);
                lockNeeded = true;
            }
        }

        if (lockNeeded)
        {
            try
            {
                // A failure while logging is swallowed so it cannot stop the lock from being
                // taken.
                NoServerLoggerWrapper.info(CLASS_NAME, "Locking for first load of " + scriptName);
            }
            catch (Throwable t) {}

            try
            {
                // One fair lock serves all script names, so first loads of different scripts also
                // wait for one another, in arrival order, for up to 30 seconds each; an interrupt
                // is swallowed.
                lock.tryLock(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Called from the outermost finally of executeJS on every exit path, so lockForFirstLoad must
     * already have put an entry for this name. After the flag turns false, later runs of the name
     * skip locking; the unlock is guarded so only the thread holding the lock releases it.
     */
    public static void unlockForFirstLoad(String scriptName)
    {
        synchronized (firstLoadLockMap)
        {
            Boolean lockNeeded = firstLoadLockMap.get(scriptName);
            if (lockNeeded)
            {
                firstLoadLockMap.put(scriptName, false);
            }
        }

        if (lock.isHeldByCurrentThread())
        {
            lock.unlock();
            NoServerLoggerWrapper.info(CLASS_NAME, "First load of " + scriptName + " - unlocking");
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Serializing
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String serialize(Object obj)
    {
        // Rhino wrappers are unwrapped into plain collections first so Jackson sees ordinary Maps
        // and Lists.
        obj = JSUtils.removeRhinocity(obj);
        
        try
        {
            return mapper.writeValueAsString(obj);
        }
        catch (IOException e)
        {
            // Only reached when Jackson throws; the fallback gets the already unwrapped object.
            if (serializer == null)
            {
                serializer = SerializerFactory.get(MimeTypes.getContentType("json"));
            }
            return serializer.serialize(obj);
        }
    }

    /**
     * Typed deserialization skips Jackson and always uses the fallback serializer, passing it the
     * class loader from AppLoader.
     */
    public static Object deserialize(String json, Class classInstance)
    {
        if (serializer == null)
        {
            serializer = SerializerFactory.get(MimeTypes.getContentType("json"));
        }

        return serializer.deserialize(json, classInstance, AppLoader.getUrlClassLoader());
    }

    public static Object deserialize(String json)
    {
        try
        {
            // With Object.class Jackson builds its default untyped tree: objects become Maps,
            // arrays Lists, numbers Integer, Long, BigInteger or Double depending on their size
            // and form.
            return mapper.readValue(json, Object.class);
        }
        catch (IOException e)
        {
            if (serializer == null)
            {
                serializer = SerializerFactory.get(MimeTypes.getContentType("json"));
            }

            return serializer.deserialize(json, AppLoader.getUrlClassLoader());
        }
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Removing "Rhinocity" (i.e. replacing anything that smells of Rhino with pure vanilla Java)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static Object removeRhinocity(Object obj)
    {
        // Map is tested before ScriptableMap and List before ScriptableList, so an object that is
        // both is copied as the plain collection. Collections always come back as new copies and
        // the input is not changed; anything else, including a top-level scalar, is returned as
        // is.
        if (obj instanceof Map)
        {
            return removeRhinocityFromMap((Map)obj);
        }
        else if (obj instanceof ScriptableMap)
        {
            return removeRhinocityFromMap(((ScriptableMap)obj).getMap());
        }
        else if (obj instanceof List)
        {
            return removeRhinocityFromList((List)obj);
        }
        else if (obj instanceof ScriptableList)
        {
            return removeRhinocityFromList(((ScriptableList) obj).getList());
        }
        else
        {
            return obj;
        }
    }

    private static List removeRhinocityFromList(List oldList)
    {
        // Copies element by element, rebuilding nested maps and lists recursively while other
        // elements keep their identity. Example: a ScriptableList holding [1, ScriptableMap{a:
        // List[2]}] becomes ArrayList[1, HashMap{a: ArrayList[2]}].
        List list = new ArrayList(oldList.size());

        for (Object o : oldList)
        {
            if (o instanceof Map)
            {
                list.add(removeRhinocityFromMap((Map) o));
            }
            else if (o instanceof ScriptableMap)
            {
                list.add(removeRhinocityFromMap(((ScriptableMap) o).getMap()));
            }
            else if (o instanceof List)
            {
                list.add(removeRhinocityFromList((List) o));
            }
            else if (o instanceof ScriptableList)
            {
                list.add(removeRhinocityFromList(((ScriptableList) o).getList()));
            }
            else
            {
                list.add(o);
            }
        }

        return list;
    }

    private static Map removeRhinocityFromMap(Map oldMap)
    {
        // The copy is a HashMap, so key order of the source, such as a LinkedHashMap from Jackson,
        // is not kept.
        Map map = new HashMap(oldMap.size());

        for (Object key : oldMap.keySet())
        {
            Object o = oldMap.get(key);

            if (o instanceof List)
            {
                map.put(key, removeRhinocityFromList((List) o));
            }
            else if (o instanceof ScriptableList)
            {
                map.put(key, removeRhinocityFromList(((ScriptableList) o).getList()));
            }
            else if (o instanceof Map)
            {
                map.put(key, removeRhinocityFromMap((Map) o));
            }
            else if (o instanceof ScriptableMap)
            {
                map.put(key, removeRhinocityFromMap(((ScriptableMap) o).getMap()));
            }
            else
            {
                map.put(key, o);
            }
        }

        return map;
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Scriptable collections
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static ScriptableList toScriptableList(String json) throws Exception
    {
        // The JSON must have an array at the top level or the cast throws ClassCastException;
        // elements stay as the deserializer produced them and are not turned into Rhino objects.
        return new ScriptableList(FF_JS_API.getEngine().getScope(), (List) JSUtils.deserialize(json));
    }

    public static ScriptableMap toScriptableMap(String json) throws Exception
    {
        // Top-level JSON must be an object; unlike toScriptableList, nested lists, maps and Dates
        // are converted recursively by getScriptableMap.
        Map map = (Map) JSUtils.deserialize(json);
        return getScriptableMap(map);
    }

    public static Number getJavaNumber(Number val)
    {
        if (val == null)
        {
            return null;
        }

        long longVal = val.longValue();
        int intVal = val.intValue();

        // A value is whole when truncating to long and widening back gives the same double.
        // Examples: 3.0 gives long 3, equal, fits an int, so Integer 3; 5000000000.0 gives Long
        // 5000000000; 2.5 gives 2, not equal, so it is returned as given. NaN and 1e20 also fail,
        // since NaN equals nothing and 1e20 saturates to Long.MAX_VALUE.
        if (((double) longVal) == val.doubleValue())
        {
            // val is a whole number

            if (intVal == longVal)
            {
                return intVal;
            }
            else
            {
                return longVal;
            }
        }
        else
        {
            return val;
        }
    }

    /**
     * Maps, Lists and Numbers are tested before the package checks, so any value implementing Map
     * or List goes through getJavaMap or getJavaList even if it is a Rhino class. A null result
     * makes getJavaMap drop the entry, while getJavaList keeps it as a null element.
     */
    public static Object getJavaObject(Object val, String valName)
    {
        if (val == null)
        {
            return null;
        }
        else if (val instanceof Map)
        {
            return getJavaMap((Map) val, valName);
        }
        else if (val instanceof List)
        {
            return getJavaList((List) val, valName);
        }
        else if (val instanceof Number)
        {
            return getJavaNumber((Number) val);
        }
        else if (val.getClass().getName().startsWith("org.mozilla") || val.getClass().getName().startsWith("org.ringo"))
        {
            if (val instanceof ConsString)
            {
                if (NoServerLoggerWrapper.isTrace())
                {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "getJavaObject: Replacing value called '" + valName + "' with class " + val.getClass().getName() + " with a normal java.lang.String");
                }
                return val.toString();
            }
            else if (val instanceof ScriptableMap)
            {
                return getJavaMap(((ScriptableMap) val).getMap(), valName);
            }
            else if (val.getClass().getName().startsWith("org.mozilla.javascript.gen"))
            {
                if (NoServerLoggerWrapper.isTrace())
                {
                    NoServerLoggerWrapper.trace(CLASS_NAME, "getJavaObject: Will not serialize value called '" + valName + "' with class " + val.getClass().getName());
                }

                return null;
            }
            else if (val.getClass().getName().equals("org.mozilla.javascript.NativeDate"))
            {
                // Converts the JS date to a java.util.Date with the same millisecond time.
                return Context.jsToJava(val, Date.class);
            }
            else
            {
                // Any other Rhino type is round-tripped through JSON text and whatever that
                // produces is returned; the error-level log fires for every such value.
                NoServerLoggerWrapper.error(CLASS_NAME, "Value is of class " + val.getClass().getName() + " - attempting to convert to standard Java type");
                
                return deserialize(serialize(val));
            }
        }
        else
        {
            return val;
        }
    }

    /**
     * Returns a new ArrayList in the same order; every element is converted and logged under the
     * same valName, with no index appended.
     */
    public static List getJavaList(List aListPossiblyNative, String valName)
    {
        if (aListPossiblyNative == null)
        {
            return null;
        }

        List list = new ArrayList();
        
        for (Object o : aListPossiblyNative)
        {
            list.add(getJavaObject(o, valName));
        }

        return list;
    }

    public static Map getJavaMap(Map origMap, String valName)
    {
        Map outMap;
        
        // Maps whose class is in a java.* package are updated in place, so the caller's map is
        // changed and returned; other maps are copied into a new LinkedHashMap.
        if (origMap.getClass().getName().startsWith("java."))
        {
            outMap = origMap;
        }
        else
        {
            outMap = new LinkedHashMap();
        }

        // Keys are snapshotted because, in the in-place case, remove would otherwise alter the map
        // being iterated and throw ConcurrentModificationException. The snapshot is a HashSet, so
        // a copied map is filled in hash order, not source order.
        Set<Object> set = new HashSet<Object>(origMap.keySet());
        for (Object key : set)
        {
            Object val = origMap.get(key);

            // Null values are skipped: they stay in an in-place map and are left out of a copied
            // one.
            if (val != null)
            {
                // Child names extend the path used in trace logs, e.g. valName data and key cb
                // give data.cb.
                Object javaVal = getJavaObject(val, valName + "." + key);

                if (javaVal != null)
                {
                    outMap.put(key, javaVal);
                }
                else
                {
                    // Values that cannot be converted are dropped
                    outMap.remove(key);
                }
            }
        }

        return outMap;
    }

    public static NativeArray getNativeArray(List origList) throws Exception
    {
        return getNativeArray(FF_JS_API.getEngine().getScope(), origList);
    }

    public static NativeArray getNativeArray(Scriptable scope, List origList) throws Exception
    {
        // Fills a plain Object array and wraps it once at the end; elements that are not Dates,
        // Lists or Maps go in unconverted.
        Object[] array = new Object[origList.size()];

        for (int i = 0; i < origList.size(); i++)
        {
            Object val = origList.get(i);

            if (val instanceof Date)
            {
                Date dateVal = (Date) val;

                Context context = null;
                try
                {
                    // newObject needs a Context entered on this thread, so each Date enters and
                    // exits its own, and the finally exits only if entering succeeded. Example: a
                    // Date at 1000 ms becomes the JS object new Date(1000).
                    context = FF_JS_API.getEngine().getContextFactory().enterContext();
                    Object jsDate = context.newObject(scope, "Date", new Object[] {dateVal.getTime()});
                    array[i] = jsDate;
                }
                finally
                {
                    if (context != null)
                    {
                        Context.exit();
                    }
                }
            } 
            else if (val instanceof List)
            {
                array[i] = getNativeArray(scope, (List)val);
            }
            else if (val instanceof Map)
            {
                array[i] = getScriptableMap(scope, (Map)val);
            }
            else
            {
                array[i] = val;
            }
        }
        
        return new NativeArray(array);
    }

    public static ScriptableMap getScriptableMap(Scriptable scope, Map<Object, Object> origMap) throws Exception
    {
        // Dates, lists and maps are converted as in getNativeArray; the result wraps a new
        // HashMap, so the source map is untouched and its key order is not kept.
        HashMap<Object, Object> jsValues = new HashMap<Object, Object>();

        for (Object key : origMap.keySet())
        {
            Object val = origMap.get(key);

            if (val instanceof Date)
            {
                Date dateVal = (Date) val;
                
                Context context = null;
                try
                {
                    context = FF_JS_API.getEngine().getContextFactory().enterContext();
                    Object jsDate = context.newObject(FF_JS_API.getEngine().getScope(), "Date", new Object[] {dateVal.getTime()});
                    jsValues.put(key, jsDate);
                }
                finally
                {
                    if (context != null)
                    {
                        Context.exit();
                    }
                }
            } 
            else if (val instanceof List)
            {
                jsValues.put(key, getNativeArray(scope, (List)val));
            }
            else if (val instanceof Map)
            {
                jsValues.put(key, getScriptableMap(scope, (Map)val));
            }
            else
            {
                jsValues.put(key, val);
            }
        }

        return new ScriptableMap(scope, jsValues);
    }

    public static ScriptableMap getScriptableMap(Map<Object, Object> origMap) throws Exception
    {
        return getScriptableMap(FF_JS_API.getEngine().getScope(), origMap);
    }

    /**
     * Fetches the engine, turning any failure there into FFHttpExceptionJavascriptError, and
     * always runs with a data-service interaction opened around the script.
     */
    public static Object executeJS(String scriptName, String scriptText) throws FFHttpExceptionJavascriptError
    {
        RhinoEngine engine;
        
        try
        {
            engine = FF_JS_API.getEngine();
        }
        catch (Exception e)
        {
            throw new FFHttpExceptionJavascriptError(e.getMessage(), e);
        }
        
        return executeJS(true, engine, scriptName, scriptText);
    }

    public static Object executeJS(boolean beginInteraction, RhinoEngine engine, String scriptName, String scriptText) throws FFHttpExceptionJavascriptError
    {
        Scriptable scope = null;
        
        try
        {
            // Borrows a scope for this run only; the finally hands it back even if the script
            // throws. If borrowing fails, scope stays null and nothing is returned to the pool.
            scope = lockScope();
        }
        catch (Exception e)
        {
            throw new FFHttpExceptionJavascriptError("executeJS - failed to lock scope", e);
        }
        
        try
        {
            return executeJS(beginInteraction, engine, scope, scriptName, scriptText);
        }
        finally
        {
            if (scope != null)
            {
                unlockScope(scope);
            }
        }
    }
    
    public static Object executeJS(boolean beginInteraction, RhinoEngine engine, Scriptable scope, String scriptName, String scriptText) throws FFHttpExceptionJavascriptError
    {
        try
        {
            // Sits inside the outer try so unlockForFirstLoad runs on every exit path, including a
            // failing script.
            lockForFirstLoad(scriptName);

            ReloadableScript script;
            
            RingoWorker worker = null;
            Context context = null;

            synchronized (scriptMap)
            {
                // Scripts are cached by name for the life of the process: scriptText is read only
                // the first time a name is seen, so later calls with that name but different text
                // run the cached script built from the first text. The map's monitor stops two
                // threads from creating two scripts for one name.
                script = scriptMap.get(scriptName);

                if (script == null)
                {
                    Resource res = new StringResource(scriptName, scriptText, 1);
                    script = new ReloadableScript(res, engine);
                    scriptMap.put(scriptName, script);
                }
            }

            try
            {
                context = engine.getContextFactory().enterContext();

                // When no user is set on the context, the system user is installed, wrapped as a
                // ScriptableMap in this run's scope.
                if (context.getThreadLocal("FF_ACTIVE_USER") == null)
                {
                    context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, AppManagerUsersAndGroups.getSystemUser().getMap()));
                }
                
                worker = engine.getWorker();

                Object scriptResult = null;
                try
                {
                    // beginInteraction and endInteraction are paired by the same flag, and
                    // endInteraction runs in finally even when evaluation throws.
                    if (beginInteraction)
                    {
                        MainAppDataService.getInstance().beginInteraction();
                    }

                    scriptResult = worker.evaluateScript(context, script, scope);
                }
                catch (WrappedException e)
                {
                    // Java exceptions thrown from script code arrive wrapped by Rhino; an
                    // FFHttpExceptionJavascriptError is rethrown as is so its own details reach
                    // the caller, and any other cause is wrapped with its message.
                    Throwable wrapped = e.getWrappedException();

                    if (wrapped instanceof FFHttpExceptionJavascriptError)
                    {
                        throw (FFHttpExceptionJavascriptError) wrapped;
                    }
                    else
                    {
                        throw new FFHttpExceptionJavascriptError(wrapped.getMessage(), wrapped);
                    }
                }
                catch (Throwable t)
                {
                    // Any other Throwable from evaluation, JavaScript errors included, is wrapped
                    // the same way.
                    throw new FFHttpExceptionJavascriptError(t.getMessage(), t);
                }
                finally
                {
                    if (beginInteraction)
                    {
                        MainAppDataService.getInstance().endInteraction();
                    }
                }

                if (NoServerLoggerWrapper.isTrace())
                {
                    NoServerLoggerWrapper.trace(scriptName, "Result was " + (scriptResult == null ? "null" : scriptResult.toString()));
                }

                return scriptResult;
            }
            finally
            {
                // Cleanup reverses acquisition: the worker is released first, then the active-user
                // thread-local is cleared while the context is still entered, and only then is the
                // context exited.
                if (worker != null)
                {
                    worker.release();
                }
                if (context != null)
                {
                    context.removeThreadLocal("FF_ACTIVE_USER");
                    Context.exit();
                }
            }
        }
        finally
        {
            unlockForFirstLoad(scriptName);
        }
    }

    /**
     * Returns a borrowed scope to the free list; sharing the class monitor with lockScope keeps
     * the two lists consistent.
     */
    public static synchronized void unlockScope(Scriptable scope)
    {
        locked.remove(scope);
        unlocked.add(scope);
    }

    public static synchronized Scriptable lockScope() throws Exception
    {
        return lockScope(FF_JS_API.getEngine());
    }
    
    /**
     * Reuses the oldest free scope if there is one, else creates a new one whose parent is the
     * engine's global scope and which has no prototype. Names a script does not define resolve in
     * the global scope, while top-level variables it declares stay in this scope and are still
     * there for later runs that reuse it.
     */
    public static synchronized Scriptable lockScope(final RhinoEngine engine) throws Exception
    {
        Scriptable scope;

        if (unlocked.size() > 0)
        {
            scope = unlocked.get(0);
            unlocked.remove(0);
            locked.add(scope);
        }
        else
        {
            scope = new ScriptableObject(engine.getScope(), null)
            {
                public String getClassName()
                {
                    return "com.zenlafen.noserver.Scriptable";
                }
            };

            locked.add(scope);
        }

        // The pool has no upper limit; while more than 100 scopes are in use, each further borrow
        // only logs an error.
        if (locked.size() > 100)
        {
            NoServerLoggerWrapper.error(CLASS_NAME, "lockScope: there are now over 100 locked scopes");
        }

        return scope;
    }
}
