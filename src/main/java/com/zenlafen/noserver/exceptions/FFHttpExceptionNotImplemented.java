/*
 * Checked exception tagged with the code for "501", the standard Not Implemented status; it is
 * distinct from the 500 exceptions.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionNotImplemented extends FFHttpException {

    /**
     * Fetched a single time at class load and given to the base class by each of the two
     * constructors.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("501");

    public FFHttpExceptionNotImplemented(String message) {
        super(message, FFHttpExceptionNotImplemented.CODE);
    }

    public FFHttpExceptionNotImplemented(String message, Throwable e) {
        super(message, e, FFHttpExceptionNotImplemented.CODE);
    }

}
