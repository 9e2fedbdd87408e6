/*
 * Checked exception tagged with the code for "409", the standard Conflict status; each constructor
 * passes this class's single shared code to the base.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionConflict extends FFHttpException {

    /**
     * Resolved once at class load from the status string, so all instances hold the same code
     * object.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("409");

    public FFHttpExceptionConflict(String message) {
        super(message, FFHttpExceptionConflict.CODE);
    }

    public FFHttpExceptionConflict(String message, Throwable e) {
        super(message, e, FFHttpExceptionConflict.CODE);
    }

}
