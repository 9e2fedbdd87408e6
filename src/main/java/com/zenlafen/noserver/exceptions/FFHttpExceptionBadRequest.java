/*
 * Checked exception tagged with the code for "400", which is the standard Bad Request status; it
 * also serves as the parent of the bad-password exception.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionBadRequest extends FFHttpException {

    /**
     * Looked up once when the class loads and shared by every instance, including those of the
     * bad-password subtype.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("400");

    public FFHttpExceptionBadRequest(String message) {
        super(message, FFHttpExceptionBadRequest.CODE);
    }

    public FFHttpExceptionBadRequest(String message, Throwable e) {
        super(message, e, FFHttpExceptionBadRequest.CODE);
    }

}
