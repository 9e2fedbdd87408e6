/*
 * Carries one grab bag change event: the parent model, the named grab bag and the item model it
 * concerns, with the event type, handler, acting user, nesting depth and request ID. The handler's
 * script cache key is derived from the parent alone.
 */
package com.zenlafen.noserver.events;

import com.zenlafen.noserver.metadata.AppEventHandler;
import com.zenlafen.noserver.metadata.AppEventType;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;

public class GrabBagEvent
{
    private AppEventType appEventType;
    private AppEventHandler appEventHandler;
    /**
     * parentObj holds the grab bag and itemObj is the member the event is about; EventManager
     * passes both to handlers under the names parentObj and itemObj.
     */
    private FFModel parentObj;
    private String grabBagName;
    private FFModel itemObj;
    private FFUser user;
    private int recursionCount; //If one event starts another and so on - we keep track of the depth of the call stack
    private String uniqueRequestID;

    /**
     * No argument is checked; a null parentObj, appEventType or appEventHandler fails only later,
     * in getReloadableScriptKey or in EventManager.
     */
    public GrabBagEvent(FFModel parentObj, String grabBagName, FFModel itemObj, AppEventType appEventType, AppEventHandler appEventHandler, FFUser user, int recursionCount, String uniqueRequestID)
    {
        this.parentObj = parentObj;
        this.grabBagName = grabBagName;
        this.itemObj = itemObj;
        this.appEventType = appEventType;
        this.appEventHandler = appEventHandler;

        this.user = user;
        this.recursionCount = recursionCount;
        this.uniqueRequestID = uniqueRequestID;
    }

    public AppEventType getAppEventType()
    {
        return appEventType;
    }

    public AppEventHandler getAppEventHandler()
    {
        return appEventHandler;
    }

    public FFModel getParentObj()
    {
        return parentObj;
    }

    public String getGrabBagName()
    {
        return grabBagName;
    }

    public FFModel getItemObj()
    {
        return itemObj;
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

    public String getReloadableScriptKey()
    {
        // Same form as CrudEvent's key but built from parentObj, e.g. "loc.TYPE.h" for location
        // "loc", type TYPE and handler "h"; grabBagName and itemObj play no part in it.
        return parentObj.getResourceLocation()+"."+appEventType.name()+"."+appEventHandler.getName();
    }

    @Override
    public String toString()
    {
        // Leaves out the user and, unlike CrudEvent's version, the request ID.
        return "GrabBagEvent{" +
                "appEventType=" + appEventType +
                ", appEventHandler=" + appEventHandler +
                ", parentObj=" + parentObj +
                ", grabBagName='" + grabBagName + '\'' +
                ", itemObj=" + itemObj +
                ", recursionCount=" + recursionCount +
                '}';
    }
}
