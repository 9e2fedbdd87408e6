// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.model;

/**
 * The outcome of a login or registration.
 */
public class AuthResult {

    private final boolean success;
    private final String message;
    private final DSSession session;

    public AuthResult(boolean success, String message, DSSession session) {
        this.success = success;
        this.message = message;
        this.session = session;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public DSSession getSession() {
        return session;
    }
}
