/*
 * Subtype of the bad-request exception that inherits its 400 code; both constructors only forward
 * the message and cause.
 */
package com.zenlafen.noserver.exceptions;

public class FFHttpExceptionBadPassword extends FFHttpExceptionBadRequest {

    public FFHttpExceptionBadPassword(String message) {
        super(message);
    }

    public FFHttpExceptionBadPassword(String message, Throwable e) {
        super(message, e);
    }

}
