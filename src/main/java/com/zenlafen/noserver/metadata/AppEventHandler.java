/*
 * Holds one event handler's name, event, timing (PRE, POST or ASYNC) and script. The constructor
 * sets these values and only getters expose them. Equality and hashing cover all four fields, so
 * two handlers built from the same definition compare equal and can serve as keys in hash-based
 * collections.
 */
package com.zenlafen.noserver.metadata;

import java.io.Serializable;

/**
 * A named script run PRE, POST or ASYNC on one event of a collection (FFDL CREATE HANDLER).
 */
public class AppEventHandler implements Serializable
{
    public enum HandlerType { PRE, POST, ASYNC }

    private String name;
    private AppEventType appEventType;
    private HandlerType handlerType;
    private Script script;

    public AppEventHandler(String name, AppEventType appEventType, HandlerType handlerType, Script script)
    {
        this.name = name;
        this.appEventType = appEventType;
        this.handlerType = handlerType;
        this.script = script;
    }

    public String getName()
    {
        return name;
    }

    public AppEventType getAppEventType()
    {
        return appEventType;
    }

    public HandlerType getHandlerType()
    {
        return handlerType;
    }

    public Script getScript()
    {
        return script;
    }

    @Override
    public String toString() {
        return "AppEventHandler{" +
            "name='" + name + '\'' +
            ", appEventType=" + appEventType +
            ", handlerType=" + handlerType +
            ", script=" + script +
            '}';
    }

    /**
     * Enum fields compare by identity, while name and script compare null-safely with equals.
     * Script's own equality trims a java script's class name, so whitespace around that name does
     * not make two handlers differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppEventHandler that = (AppEventHandler) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (appEventType != that.appEventType) return false;
        if (handlerType != that.handlerType) return false;
        if (script != null ? !script.equals(that.script) : that.script != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with a null counting as 0, combined by the usual
        // multiply-by-31 chain so that equal handlers hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (appEventType != null ? appEventType.hashCode() : 0);
        result = 31 * result + (handlerType != null ? handlerType.hashCode() : 0);
        result = 31 * result + (script != null ? script.hashCode() : 0);
        return result;
    }
}
