/*
 * Runs user-defined event handlers for object CRUD events and grab bag events, either as
 * JavaScript through the Ringo/Rhino engine or as Java hooks, called directly via executeEvent or
 * through execute when a batch action runs a queued event. execute records the event's recursion
 * depth and logging context for the current thread, opens a data service interaction, dispatches
 * to executeEvent, and clears the depth and closes the interaction afterwards. The JavaScript
 * runners enter a Rhino context, lock a shared scope, publish event data as context thread locals,
 * compile each handler once into scriptMap and evaluate it, then undo every step in finally. The
 * Java runners wrap the event and the current HTTP action context in API interfaces and pass them
 * to the hook found for the event.
 */
package com.zenlafen.noserver.events;

import com.zenlafen.core.common.interfaces.IBatchAction;
import com.zenlafen.noserver.actions.AbstractAction;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppEventType;
import com.zenlafen.noserver.pub.api.FFDataObject;
import com.zenlafen.noserver.pub.api.FFSSException;
import com.zenlafen.noserver.pub.api.FFSSGrabBagEventData;
import com.zenlafen.noserver.pub.api.FFSSGrabBagEventHook;
import com.zenlafen.noserver.pub.api.FFSSGrabBagEventType;
import com.zenlafen.noserver.pub.api.FFSSHttpRequestData;
import com.zenlafen.noserver.pub.api.FFSSObjectEventData;
import com.zenlafen.noserver.pub.api.FFSSObjectEventHook;
import com.zenlafen.noserver.serverside.FFSSApiImpl;
import com.zenlafen.noserver.serverside.FF_JS_API;
import com.zenlafen.noserver.service.MainAppDataService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.ringojs.engine.ReloadableScript;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.engine.RingoWorker;
import org.ringojs.repository.Resource;
import org.ringojs.repository.StringResource;
import org.ringojs.wrappers.ScriptableMap;

public class EventManager extends IBatchAction
{
    private static final String CLASS_NAME = EventManager.class.getName();
    /**
     * Private, so the instance below is the only one and scriptMap and the depth map are shared by
     * every caller.
     */
    private EventManager(){}

    private static final EventManager singleton = new EventManager();
    public static EventManager getInstance() { return singleton; }

    /**
     * Compiled handler scripts keyed by the event's reloadable script key. Entries are added on
     * first use and nothing here removes them. HashMap is not thread-safe, so every access
     * synchronizes on the map itself.
     */
    private final HashMap<String, ReloadableScript> scriptMap = new HashMap();

    /**
     * Recursion depth of the event that execute is running, keyed by thread ID; an entry exists
     * only between the put in execute and the remove in its finally.
     */
    private final Map<Long, Integer> asyncRecursionCountMap = Collections.synchronizedMap(new HashMap());
    public int getAsyncRecursionCount()
    {
        // Threads outside execute get 0, including those that call executeEvent directly, since
        // only execute fills the map.
        Integer count = asyncRecursionCountMap.get(Thread.currentThread().getId());
        return count == null ? 0 : count;
    }

    /**
     * Entry point for a queued payload. Anything other than a CrudEvent or GrabBagEvent is
     * rejected with a plain Exception; a null payload reaches the else branch and fails on
     * payload.toString() with a NullPointerException.
     */
    public void execute(Object payload) throws Exception
    {
        try
        {
            MainAppDataService.getInstance().beginInteraction();

            if(payload instanceof CrudEvent)
            {
                CrudEvent ce = (CrudEvent)payload;
                // Stores the depth carried by the event so that handlers, and code they call on
                // this thread, can read it through getAsyncRecursionCount.
                asyncRecursionCountMap.put(Thread.currentThread().getId(), ce.getRecursionCount());
                // Tags this thread's log output with the request ID and a label built from the
                // event type and object URL, e.g. ASYNC(CREATE(u)) for a CREATE event on URL u.
                NoServerLoggerWrapper.setThreadLocals(ce.getUniqueRequestID(), "ASYNC("+ce.getAppEventType()+"("+ce.getObj().getUrl()+"))", ce.getUser(), null);
                executeEvent(ce, "AsyncBatchExecution");
            }
            else if(payload instanceof GrabBagEvent)
            {
                GrabBagEvent ge = (GrabBagEvent)payload;
                asyncRecursionCountMap.put(Thread.currentThread().getId(), ge.getRecursionCount());
                // The grab bag label uses the parent object's URL, since the item is not part of
                // it.
                NoServerLoggerWrapper.setThreadLocals(ge.getUniqueRequestID(), "ASYNC("+ge.getAppEventType()+"("+ge.getParentObj().getUrl()+"))", ge.getUser(), null);
                executeEvent(ge, "AsyncBatchExecution");
            }
            else
            {
                throw new Exception("EventManager execute(payload) must be an instance of CrudEvent or GrabBagEvent - but was "+payload.toString());
            }
        }
        catch(FFHttpExceptionJavascriptError e)
        {
            throw new Exception("EventManager execution failed with ["+e.getMessage()+"] - payload was ["+payload+"]", e);
        }
        finally
        {
            // Runs whether or not the handler failed, so the interaction is closed and the thread
            // keeps no stale depth for later work.
            MainAppDataService.getInstance().endInteraction();
            asyncRecursionCountMap.remove(Thread.currentThread().getId());
        }
    }

    /** GrabBag event - synchronous or Async **/

    public void executeEvent(GrabBagEvent event, String executionContext) throws FFHttpExceptionJavascriptError, FFSSException
    {
        // Picks the runner from the handler script's type; any type other than javascript or java
        // raises FFSSException.
        switch (event.getAppEventHandler().getScript().getScriptType())
        {
            case javascript:
                executeJavaScript(event, executionContext);
                break;

            case java:
                executeJava(event, executionContext);
                break;

            default:
                throw new FFSSException("Unhandled script type "+event.getAppEventHandler().getScript().getScriptType());
        }
    }

    private void executeJavaScript(GrabBagEvent grabBagEvent, String executionContext) throws FFHttpExceptionJavascriptError
    {
        // Engine lookup failures are turned into FFHttpExceptionJavascriptError before any context
        // is entered, so the finally below is never reached and has nothing to undo.
        RhinoEngine engine = null;
        Context context = null;
        Scriptable scope = null;
        RingoWorker worker = null;

        try
        {
            engine = FF_JS_API.getEngine();
        } catch (Exception e)
        {
            throw new FFHttpExceptionJavascriptError(e.getMessage(), e);
        }

        try
        {
            // The finally releases only what was acquired: if lockScope throws, scope and worker
            // stay null and only the context's thread locals and the context itself are cleaned
            // up.
            context = engine.getContextFactory().enterContext();
            scope = JSUtils.lockScope();
            worker = engine.getWorker();

            // Hands the script the parent and item models as maps, the grab bag name, and the
            // event type name.
            Map<String, Object> grabBagEventMap = new HashMap<String, Object>();
            grabBagEventMap.put("parentObj", grabBagEvent.getParentObj().getMap());
            grabBagEventMap.put("itemObj", grabBagEvent.getItemObj().getMap());
            grabBagEventMap.put("grabBagName", grabBagEvent.getGrabBagName());
            grabBagEventMap.put("eventType", grabBagEvent.getAppEventType().name());

            ScriptableMap grabBagEventScriptableMap = new ScriptableMap(scope, grabBagEventMap);

            // These are Rhino context thread locals rather than scope variables, so they belong to
            // this thread's context and are removed in finally.
            context.putThreadLocal("FF_EVENT_DATA", grabBagEventScriptableMap);
            context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, grabBagEvent.getUser().getMap()));

            // Set up FF_HTTP_REQUEST_DATA Map - might be existing action context
            context.putThreadLocal("FF_HTTP_REQUEST_DATA", new ScriptableMap(scope, AbstractAction.getRequestDataMap(MainAppDataService.getInstance().getActionContext())));

            // grabBagName and the item are not part of this key, so events with the same parent
            // location, event type and handler reuse one compiled script whichever grab bag they
            // concern.
            String scriptKey = grabBagEvent.getReloadableScriptKey();

            try
            {
                // The first-load lock for this key is held across both the lookup and the
                // evaluation and is released in the inner finally even when evaluation throws; the
                // synchronized block protects only the get-then-put on scriptMap.
                JSUtils.lockForFirstLoad(scriptKey);
                ReloadableScript script;
                synchronized (scriptMap)
                {
                    script = scriptMap.get(scriptKey);

                    if (script == null)
                    {
                        // The handler text is read only when the key has no entry yet; later
                        // events with the same key reuse the cached script object.
                        Resource res = new StringResource(scriptKey, grabBagEvent.getAppEventHandler().getScript().getScriptText(), 1);
                        script = new ReloadableScript(res, engine);
                        scriptMap.put(scriptKey, script);
                    }
                }

                worker.evaluateScript(context, script, scope);
            } finally
            {
                JSUtils.unlockForFirstLoad(scriptKey);
            }
        } catch (WrappedException e)
        {
            // Rhino wraps Java exceptions thrown from script code; unwrapping reports the original
            // cause. Unlike the CRUD runner, a wrapped FFHttpExceptionJavascriptError is wrapped
            // again here rather than rethrown as is.
            Throwable we = e.getWrappedException();
            throw new FFHttpExceptionJavascriptError(we.getMessage(), we);
        } catch (Throwable t)
        {
            // Every other failure, including Errors, is reported as
            // FFHttpExceptionJavascriptError.
            throw new FFHttpExceptionJavascriptError(t.getMessage(), t);
        } finally
        {
            if (worker != null)
                worker.release();

            if (scope != null)
                JSUtils.unlockScope(scope);
            if(context != null)
                context.removeThreadLocal("FF_EVENT_DATA");
            if(context != null)
                context.removeThreadLocal("FF_ACTIVE_USER");
            if(context != null)
                context.removeThreadLocal("FF_HTTP_REQUEST_DATA");
            // Exiting comes last because the thread locals removed above belong to the context
            // entered at the start.
            if (context != null)
                Context.exit();
        }
    }

    private void executeJava(GrabBagEvent event, String executionContext) throws FFSSException
    {
        // The event data object reads from the event on each call rather than copying it now.
        FFSSGrabBagEventHook userHook = FFSSApiImpl.getHookFor(event);

        FFSSGrabBagEventData grabBagEventData = new FFSSGrabBagEventData()
        {
            @Override
            public FFDataObject getParentObj() { return event.getParentObj(); }

            @Override
            public FFDataObject getItemObj() { return event.getItemObj(); }

            @Override
            public String getGrabBagName() { return event.getGrabBagName(); }

            @Override
            public FFSSGrabBagEventType getEventType() { return FFSSGrabBagEventType.valueOf(event.getAppEventType().name()); }

            @Override
            public FFDataObject getActiveUser() { return event.getUser(); }
        };

        // Stays null when the data service has no action context. Otherwise each method reads the
        // context when the hook calls it, not when this object is built.
        FFSSHttpRequestData httpRequest = null;
        if(MainAppDataService.getInstance().getActionContext() != null)
        {
            httpRequest = new FFSSHttpRequestData()
            {
                @Override
                public String getHttpMethod() { return MainAppDataService.getInstance().getActionContext().getMethod(); }

                @Override
                public String getRequestUri() { return MainAppDataService.getInstance().getActionContext().getRequestUri(); }

                @Override
                public Map getHttpParameters() { return MainAppDataService.getInstance().getActionContext().getRequestParameters(); }

                @Override
                public Map getHttpHeaders() { return MainAppDataService.getInstance().getActionContext().getRequestHeaders(); }

                @Override
                public Map getHttpCookies() { return MainAppDataService.getInstance().getActionContext().getCookies(); }

                @Override
                public FFDataObject getActiveUser()
                {
                    return MainAppDataService.getInstance().getLoggedInUser();
                }
            };
        }

        // Each call gets a new FFSSApiImpl, and exceptions from the hook propagate to the caller
        // unchanged.
        userHook.execute(new FFSSApiImpl(), httpRequest, grabBagEventData);
    }

    /** Object CRUD event - synchronous or Async **/

    public void executeEvent(CrudEvent event, String executionContext) throws FFHttpExceptionJavascriptError
    {
        // Same dispatch as the grab bag variant, sending the event to the JavaScript or Java
        // runner by script type.
        switch (event.getAppEventHandler().getScript().getScriptType())
        {
            case javascript:
                executeJavaScript(event, executionContext);
                break;

            case java:
                executeJava(event, executionContext);
                break;

            default:
                throw new FFSSException("Unhandled script type "+event.getAppEventHandler().getScript().getScriptType());
        }
    }

    /**
     * Differs from the grab bag runner in three ways: the new object is also put into the scope as
     * a JSON string, UPDATE events get an old/new map, and a wrapped
     * FFHttpExceptionJavascriptError is rethrown as is.
     */
    private void executeJavaScript(CrudEvent crudEvent, String executionContext) throws FFHttpExceptionJavascriptError
    {
        RhinoEngine engine = null;
        Context context = null;
        Scriptable scope = null;
        RingoWorker worker = null;

        try
        {
            engine = FF_JS_API.getEngine();
        } catch (Exception e)
        {
            throw new FFHttpExceptionJavascriptError(e.getMessage(), e);
        }

        try
        {
            context = engine.getContextFactory().enterContext();
            scope = JSUtils.lockScope();
            worker = engine.getWorker();

            // This is a scope property, not a thread local. Because the scope is shared and
            // locked, it is deleted in finally before unlockScope, so the next holder of the scope
            // does not see this event's JSON.
            scope.put("FF_EVENT_DATA_JSON", scope, JSUtils.serialize(crudEvent.getObj().getMap()));
            ScriptableMap newDataScriptableMap = new ScriptableMap(scope, crudEvent.getObj().getMap());
            context.putThreadLocal("FF_EVENT_DATA", newDataScriptableMap);

            context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, crudEvent.getUser().getMap()));

            // Set up FF_HTTP_REQUEST_DATA Map - might be existing action context
            context.putThreadLocal("FF_HTTP_REQUEST_DATA", new ScriptableMap(scope, AbstractAction.getRequestDataMap(MainAppDataService.getInstance().getActionContext())));

            // Set up Event data map and putThreadLocal if this is an update operation
            if(crudEvent.getAppEventType() == AppEventType.UPDATE)
            {
                // Only UPDATE events get this map, so getOldObj must be non-null for them; for
                // other types nothing is put under FF_UPDATE_EVENT_DATA.
                Map updateEventMap = new HashMap();
                updateEventMap.put("old", crudEvent.getOldObj().getMap());
                updateEventMap.put("new", crudEvent.getObj().getMap());

                ScriptableMap updateEventScriptableMap = new ScriptableMap(scope, updateEventMap);
                context.putThreadLocal("FF_UPDATE_EVENT_DATA", updateEventScriptableMap);
            }

            String scriptKey = crudEvent.getReloadableScriptKey();

            try
            {
                JSUtils.lockForFirstLoad(scriptKey);
                ReloadableScript script;
                synchronized (scriptMap)
                {
                    script = scriptMap.get(scriptKey);

                    if (script == null)
                    {
                        Resource res = new StringResource(scriptKey, crudEvent.getAppEventHandler().getScript().getScriptText(), 1);
                        script = new ReloadableScript(res, engine);
                        scriptMap.put(scriptKey, script);
                    }
                }

                worker.evaluateScript(context, script, scope);
            } finally
            {
                JSUtils.unlockForFirstLoad(scriptKey);
            }
        } catch (WrappedException e)
        {
            Throwable we = e.getWrappedException();
            // A FFHttpExceptionJavascriptError raised inside the script is passed on unchanged, so
            // it is not wrapped a second time.
            if (we instanceof FFHttpExceptionJavascriptError)
            {
                throw (FFHttpExceptionJavascriptError) we;
            }
            throw new FFHttpExceptionJavascriptError(we.getMessage(), we);
        } catch (Throwable t)
        {
            throw new FFHttpExceptionJavascriptError(t.getMessage(), t);
        } finally
        {
            if (worker != null)
                worker.release();

            if (scope != null)
                scope.delete("FF_EVENT_DATA_JSON");

            if (scope != null)
                JSUtils.unlockScope(scope);
            if (context != null)
                context.removeThreadLocal("FF_EVENT_DATA");
            // Removed for every event type, though it was set only for UPDATE.
            if (context != null)
                context.removeThreadLocal("FF_UPDATE_EVENT_DATA");
            if (context != null)
                context.removeThreadLocal("FF_ACTIVE_USER");
            if (context != null)
                context.removeThreadLocal("FF_HTTP_REQUEST_DATA");
            if (context != null)
                Context.exit();
        }
    }

    private void executeJava(CrudEvent event, String executionContext) throws FFHttpExceptionJavascriptError
    {
        // Java counterpart for object events: the hook gets the old and new objects and the
        // event's user through accessors that read the event on each call, plus the same optional
        // HTTP request view as the grab bag path.
        FFSSObjectEventHook userHook = FFSSApiImpl.getHookFor(event);

        FFSSObjectEventData objectEventData = new FFSSObjectEventData()
        {
            @Override
            public FFDataObject getOldObj() { return event.getOldObj(); }

            @Override
            public FFDataObject getNewObj() { return event.getObj(); }

            @Override
            public FFDataObject getActiveUser() { return event.getUser(); }
        };

        FFSSHttpRequestData httpRequest = null;
        if(MainAppDataService.getInstance().getActionContext() != null)
        {
            httpRequest = new FFSSHttpRequestData()
            {
                @Override
                public String getHttpMethod() { return MainAppDataService.getInstance().getActionContext().getMethod(); }

                @Override
                public String getRequestUri() { return MainAppDataService.getInstance().getActionContext().getRequestUri(); }

                @Override
                public Map getHttpParameters() { return MainAppDataService.getInstance().getActionContext().getRequestParameters(); }

                @Override
                public Map getHttpHeaders() { return MainAppDataService.getInstance().getActionContext().getRequestHeaders(); }

                @Override
                public Map getHttpCookies() { return MainAppDataService.getInstance().getActionContext().getCookies(); }

                @Override
                public FFDataObject getActiveUser()
                {
                    return MainAppDataService.getInstance().getLoggedInUser();
                }
            };
        }

        // As in the grab bag runner, a new API object is used per call and hook exceptions are not
        // caught here.
        userHook.execute(new FFSSApiImpl(), httpRequest, objectEventData);
    }
}
