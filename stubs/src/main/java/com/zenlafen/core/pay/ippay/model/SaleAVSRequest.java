// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.pay.ippay.model;

import com.zenlafen.core.common.interfaces.IPayRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * An IPPay request, read from the JSON a script sends. Its fields are not known here,
 * so every JSON property is kept as it came.
 */
public class SaleAVSRequest implements IPayRequest {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public SaleAVSRequest() {
    }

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
        return "SaleAVSRequest" + properties;
    }
}
