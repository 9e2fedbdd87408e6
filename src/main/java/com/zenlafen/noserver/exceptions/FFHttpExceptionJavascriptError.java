/*
 * Checked exception for script failures that carries the same "500" code as the
 * internal-server-error exception but remains a separate type with no shared parent.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionJavascriptError extends FFHttpException {

    /**
     * Public, static and mutable, so one assignment changes the setting for all instances in the
     * process; it starts as false.
     */
    static public boolean shouldPrintStackTrace = false;

    /**
     * Resolved separately from the internal-server-error constant, although both use the same
     * status string.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("500");

    public FFHttpExceptionJavascriptError(String message) {
        super(message, FFHttpExceptionJavascriptError.CODE);
    }

    public FFHttpExceptionJavascriptError(String message, Throwable e) {
        super(message, e, FFHttpExceptionJavascriptError.CODE);
    }

}
