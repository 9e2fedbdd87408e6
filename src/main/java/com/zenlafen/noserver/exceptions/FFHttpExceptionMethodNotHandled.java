/*
 * Checked exception tagged with the code for "405", the standard Method Not Allowed status, which
 * is raised with a message and an optional cause.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;

public class FFHttpExceptionMethodNotHandled extends FFHttpException {

    /**
     * Looked up once at class load and passed unchanged to the base by both constructors.
     */
    public static final HttpResponseCode CODE = HttpResponseCodes.getHttpResponseCode("405");

    public FFHttpExceptionMethodNotHandled(String message) {
        super(message, FFHttpExceptionMethodNotHandled.CODE);
    }

    public FFHttpExceptionMethodNotHandled(String message, Throwable e) {
        super(message, e, FFHttpExceptionMethodNotHandled.CODE);
    }

}
