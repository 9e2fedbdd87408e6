// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.model.FFGeoLocation;

/**
 * A leaf condition: {@code field <type> value1 [, value2]}, or with an origin
 * {@code distance(field, origin) <type> value1 [, value2]}. value2 is only set for between.
 */
public class IPredicate {

    private final IQueryType type;
    private final String field;
    private final FFGeoLocation origin;
    private final Object value1;
    private final Object value2;

    public IPredicate(IQueryType type, String field, Object value1, Object value2) {
        this(type, field, null, value1, value2);
    }

    public IPredicate(IQueryType type, String field, FFGeoLocation origin, Object value1, Object value2) {
        this.type = type;
        this.field = field;
        this.origin = origin;
        this.value1 = value1;
        this.value2 = value2;
    }

    public IQueryType getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    /** The point the distance of field is measured from, or null for a plain field condition. */
    public FFGeoLocation getOrigin() {
        return origin;
    }

    public Object getValue1() {
        return value1;
    }

    public Object getValue2() {
        return value2;
    }
}
