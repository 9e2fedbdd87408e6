/*
 * Checked exception tagged with the code for "500", the standard Internal Server Error status;
 * callers may wrap the underlying throwable as the cause.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionInternalServerError extends FFHttpException {

    /**
     * Obtained once through the code lookup when the class loads and reused for every exception
     * created from this class.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("500");

    public FFHttpExceptionInternalServerError(String message) {
        super(message, FFHttpExceptionInternalServerError.CODE);
    }

    public FFHttpExceptionInternalServerError(String message, Throwable e) {
        super(message, e, FFHttpExceptionInternalServerError.CODE);
    }

}
