/*
 * Checked exception tagged with the code for "404", the standard Not Found status; it carries a
 * message and an optional cause.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionNotFound extends FFHttpException {

    /**
     * Computed once when the class initializes, so every instance shares this code object.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("404");

    public FFHttpExceptionNotFound(String message) {
        super(message, FFHttpExceptionNotFound.CODE);
    }

    public FFHttpExceptionNotFound(String message, Throwable e) {
        super(message, e, FFHttpExceptionNotFound.CODE);
    }

}
