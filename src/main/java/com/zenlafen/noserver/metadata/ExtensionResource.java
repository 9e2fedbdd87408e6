/*
 * Holds one extension: a location string, the Script it runs and a flag read through
 * isInvokableAnonymously. Only the three-argument constructor checks the location before storing
 * it. The no-argument constructor and the setters store values without any checks.
 */
package com.zenlafen.noserver.metadata;

import java.io.Serializable;

/**
 * Represents a single extension.
 */
public class ExtensionResource implements Serializable
{
    private String resourceLocation;
    /**
     * Defaults to false, so an object built with the no-argument constructor reports false until
     * setInvokableAnonymously is called.
     */
    private boolean invokableAnonymously = false;
    private Script script;

    public ExtensionResource()
    {
    }

    public ExtensionResource(String resourceLocation, boolean invokableAnonymously, Script script)
    {
        // A null location fails here with a NullPointerException before any check runs; e.g.
        // '/report_1' passes this test and 'report_1' is rejected.
        if(!resourceLocation.startsWith("/"))
        {
            throw new IllegalArgumentException("EXTENSION names must be prefixed with a '/' : value supplied was [" + resourceLocation + "]");
        }

        // Only the part after the leading slash is validated, so '/report_1' hands 'report_1' to
        // isValidMetadataID.
        if(!AbstractMetadata.isValidMetadataID(resourceLocation.substring(1)))
        {
            throw new IllegalArgumentException("EXTENSION names may only contain A-Z a-z 0-9 or _  ... value supplied was [" + resourceLocation + "]");
        }

        this.resourceLocation = resourceLocation;
        this.script = script;
        this.invokableAnonymously = invokableAnonymously;
    }

    public String getResourceLocation()
    {
        return resourceLocation;
    }

    public Script getScript()
    {
        return script;
    }

    /**
     * Stores the value without the prefix and character checks the constructor applies.
     */
    public void setResourceLocation(String resourceLocation)
    {
        this.resourceLocation = resourceLocation;
    }

    public void setScript(Script script)
    {
        this.script = script;
    }

    public void setInvokableAnonymously(boolean invokableAnonymously) {
        this.invokableAnonymously = invokableAnonymously;
    }

    public boolean isInvokableAnonymously() {
        return invokableAnonymously;
    }

    @Override
    public String toString() {
        return "ExtensionResource{" +
            "resourceLocation='" + resourceLocation + '\'' +
            ", invokableAnonymously=" + invokableAnonymously +
            ", script=" + script +
            '}';
    }

}
