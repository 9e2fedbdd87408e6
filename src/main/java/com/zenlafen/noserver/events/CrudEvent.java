/*
 * Carries one object change event to its handler: the changed model and its earlier state, the
 * event type, the handler, the acting user, how deep this event sits in a chain of events that
 * start events, and a request ID, and derives from them the key under which the handler's compiled
 * script is cached.
 */
package com.zenlafen.noserver.events;

import com.zenlafen.noserver.metadata.AppEventHandler;
import com.zenlafen.noserver.metadata.AppEventType;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;

public class CrudEvent
{
    private AppEventType appEventType;
    private AppEventHandler appEventHandler;
    /**
     * EventManager's JavaScript runner reads oldObj only for UPDATE events, where it becomes the
     * "old" entry and obj the "new" entry.
     */
    private FFModel obj, oldObj;

    private FFUser user;
    private int recursionCount; //If one event starts another and so on - we keep track of the depth of the call stack
    private String uniqueRequestID;

    public CrudEvent(FFModel obj, FFModel oldObj, AppEventType appEventType, AppEventHandler appEventHandler, FFUser user, int recursionCount, String uniqueRequestID)
    {
        this.obj = obj;
        this.oldObj = oldObj;
        this.appEventType = appEventType;
        this.appEventHandler = appEventHandler;

        this.user = user;
        this.recursionCount = recursionCount;
        this.uniqueRequestID = uniqueRequestID;
    }

    public FFModel getObj()
    {
        return obj;
    }

    public FFModel getOldObj()
    {
        return oldObj;
    }

    public AppEventHandler getAppEventHandler()
    {
        return appEventHandler;
    }

    public AppEventType getAppEventType()
    {
        return appEventType;
    }

    public FFUser getUser()
    {
        return user;
    }

    public int getRecursionCount()
    {
        return recursionCount;
    }

    public String getUniqueRequestID()
    {
        return uniqueRequestID;
    }

    @Override
    public String toString()
    {
        return "CrudEvent{" +
                "appEventType=" + appEventType +
                ", appEventHandler=" + appEventHandler +
                ", obj=" + obj +
                ", oldObj=" + oldObj +
                ", recursionCount=" + recursionCount +
                ", uniqueRequestID=" + uniqueRequestID +
                '}';
    }

    /**
     * Gives location.TYPE.handler, e.g. "loc.UPDATE.audit" for resource location "loc", type
     * UPDATE and handler "audit". EventManager uses it both as the scriptMap key and as the
     * first-load lock name, so two events share a compiled script only when all three parts match.
     * obj must be non-null.
     */
    public String getReloadableScriptKey()
    {
        return obj.getResourceLocation()+"."+appEventType.name()+"."+appEventHandler.getName();
    }
}
