/*
 * Checked base exception that carries a message, an optional cause and an HTTP response code; each
 * concrete subclass passes its own fixed code up through these protected constructors.
 */
package com.zenlafen.noserver.exceptions;

import com.zenlafen.core.nio.protocol.http.HttpResponseCode;

abstract public class FFHttpException extends Exception {

    /**
     * Set only by the constructors and never changed afterwards, so getHttpResponseCode always
     * reports the code the exception was built with.
     */
    private HttpResponseCode httpResponseCode;

    protected FFHttpException(String message, HttpResponseCode httpResponseCode) {
        super(message);
        this.httpResponseCode = httpResponseCode;
    }

    protected FFHttpException(String message, Throwable e, HttpResponseCode httpResponseCode) {
        super(message, e);
        this.httpResponseCode = httpResponseCode;
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

}
