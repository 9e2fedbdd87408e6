/*
 * Checked exception tagged with the code for "415", the standard Unsupported Media Type status,
 * with the message and an optional cause passed to the base.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionUnsupportedMediaType extends FFHttpException {

    /**
     * Looked up once at class load; both constructors pass this same shared code object on to the
     * base.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("415");

    public FFHttpExceptionUnsupportedMediaType(String message) {
        super(message, FFHttpExceptionUnsupportedMediaType.CODE);
    }

    public FFHttpExceptionUnsupportedMediaType(String message, Throwable e) {
        super(message, e, FFHttpExceptionUnsupportedMediaType.CODE);
    }

}
