package com.zenlafen.noserver.metadata;

import java.io.Serializable;

/**
 * A script attached to an event handler, extension, schedule, interceptor or virtual collection.
 * The text is what follows the first ':' of the FFDL command; for a java script it is a class name.
 */
public class Script implements Serializable
{
    private ScriptType scriptType;
    private String scriptText;

    public Script(ScriptType scriptType, String scriptText)
    {
        this.scriptType = scriptType;
        this.scriptText = (scriptType == ScriptType.java && scriptText != null) ? scriptText.trim() : scriptText;
    }

    public ScriptType getScriptType()
    {
        return scriptType;
    }

    public String getScriptText()
    {
        return scriptText;
    }

    @Override
    public String toString() {
        return "Script{" +
            "scriptType=" + scriptType +
            ", scriptText='" + scriptText + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Script that = (Script) o;

        if (scriptType != that.scriptType) return false;
        if (scriptText != null ? !scriptText.equals(that.scriptText) : that.scriptText != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = scriptType != null ? scriptType.hashCode() : 0;
        result = 31 * result + (scriptText != null ? scriptText.hashCode() : 0);
        return result;
    }
}
