/*
 * Mutable carrier of a jid string and an int presenceType, both filled by setters; the int is not
 * interpreted here, and an unset event holds null and 0.
 */
package com.midero.uplus.event;

public class PresenceChangedEvent {
    private String jid;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    private int presenceType;

    public int getPresenceType() {
        return presenceType;
    }

    public void setPresenceType(int presenceType) {
        this.presenceType = presenceType;
    }

    @Override
    public String toString() {
        return "PresenceChangedEvent [jid=" + jid + ", presenceType=" + presenceType + "]";
    }

}
