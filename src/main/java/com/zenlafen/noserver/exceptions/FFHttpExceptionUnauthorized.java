/*
 * Checked exception tagged with the code for "401", the standard Unauthorized status; it is
 * separate from the 403 exception, which marks a forbidden request.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionUnauthorized extends FFHttpException {

    /**
     * Resolved once during class initialization from the status string and shared by all
     * instances.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("401");

    public FFHttpExceptionUnauthorized(String message) {
        super(message, FFHttpExceptionUnauthorized.CODE);
    }

    public FFHttpExceptionUnauthorized(String message, Throwable e) {
        super(message, e, FFHttpExceptionUnauthorized.CODE);
    }

}
