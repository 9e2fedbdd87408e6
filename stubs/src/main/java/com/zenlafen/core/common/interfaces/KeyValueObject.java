// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

/**
 * An entry of a collection: key, stored value and the database type of the stored object (may be null).
 */
public class KeyValueObject {

    private final String key;
    private final Object value;
    private final String type;

    public KeyValueObject(String key, Object value, String type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
