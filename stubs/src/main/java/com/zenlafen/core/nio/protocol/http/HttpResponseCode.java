// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.nio.protocol.http;

/**
 * An HTTP status. One instance per code: get them from HttpResponseCodes.
 */
public class HttpResponseCode {

    private final int value;

    HttpResponseCode(int value) {
        this.value = value;
    }

    /** The code as text, e.g. "404". */
    public String getCode() {
        return Integer.toString(value);
    }

    public int getValue() {
        return value;
    }
}
