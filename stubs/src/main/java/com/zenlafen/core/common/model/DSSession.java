// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.model;

import java.util.Date;

/**
 * A user session.
 */
public class DSSession {

    private final String sessionId;
    private final String guid;
    private final Date expires;

    public DSSession(String sessionId, String userGuid, Date expires) {
        this.sessionId = sessionId;
        this.guid = userGuid;
        this.expires = expires;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The user guid. */
    public String getGuid() {
        return guid;
    }

    public Date getExpires() {
        return expires;
    }
}
