// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.nio.protocol.http;

public class HttpResponseCodes {

    private static final HttpResponseCode[] CODES = new HttpResponseCode[600];

    static {
        for (int code = 100; code < 600; code++) {
            CODES[code] = new HttpResponseCode(code);
        }
    }

    /**
     * The canonical instance for a code from "100" to "599" ("404.0" is accepted too), or null for anything else.
     */
    public static HttpResponseCode getHttpResponseCode(String code) {
        if (code == null) {
            return null;
        }
        double number;
        try {
            number = Double.parseDouble(code.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (number != Math.rint(number) || number < 100 || number >= 600) {
            return null;
        }
        return CODES[(int) number];
    }
}
