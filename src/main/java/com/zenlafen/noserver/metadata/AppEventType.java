/*
 * Enumerates the kinds of application events as a serializable type.
 */
package com.zenlafen.noserver.metadata;

import java.io.Serializable;

public enum AppEventType implements Serializable {
    CREATE, RETRIEVE, UPDATE, DELETE, GRABBAG_ADD, GRABBAG_REMOVE, LOGIN, LOGOUT, AUTHENTICATE, STARTUP
}
