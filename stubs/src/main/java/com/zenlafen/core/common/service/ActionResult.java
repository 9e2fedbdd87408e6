// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * The standard JSON response envelope: {result, statusMessage[, references][, grabBagItems][, liveQueryTopic]}.
 * Jackson serializes it as toMap().
 */
public class ActionResult {

    private final Object result;
    private final List references;
    private final Map grabBagItems;
    private final String statusMessage;
    private final String liveQueryTopic;

    public ActionResult(Object result, String statusMessage) {
        this(result, null, null, statusMessage, null);
    }

    public ActionResult(Object result, String statusMessage, String liveQueryTopic) {
        this(result, null, null, statusMessage, liveQueryTopic);
    }

    public ActionResult(Object result, List references, Map grabBagItems, String statusMessage, String liveQueryTopic) {
        this.result = result;
        this.references = references;
        this.grabBagItems = grabBagItems;
        this.statusMessage = statusMessage;
        this.liveQueryTopic = liveQueryTopic;
    }

    @JsonValue
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("result", result);
        map.put("statusMessage", statusMessage);
        if (references != null) {
            map.put("references", references);
        }
        if (grabBagItems != null) {
            map.put("grabBagItems", grabBagItems);
        }
        if (liveQueryTopic != null) {
            map.put("liveQueryTopic", liveQueryTopic);
        }
        return map;
    }
}
