/*
 * Immutable holder of a session id string passed to the constructor.
 */
package com.midero.uplus.event;

public class SessionEvent {

    private String sessionId;

    public SessionEvent(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

}
