// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.pay;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * A payment request read from the JSON a script sends. Its fields are not known here, so every JSON property is kept
 * as it came.
 */
public abstract class JsonPropertiesRequest {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
