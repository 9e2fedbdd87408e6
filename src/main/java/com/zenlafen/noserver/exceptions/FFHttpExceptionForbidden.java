/*
 * Checked exception tagged with the code for "403", the standard Forbidden status, with or without
 * an underlying cause.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionForbidden extends FFHttpException {

    /**
     * Fetched a single time during class initialization; both constructors hand this same instance
     * to the base class.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("403");

    public FFHttpExceptionForbidden(String message) {
        super(message, FFHttpExceptionForbidden.CODE);
    }

    public FFHttpExceptionForbidden(String message, Throwable e) {
        super(message, e, FFHttpExceptionForbidden.CODE);
    }

}
