/*
 * Holds an int unread count passed to the constructor; there is no setter, and toString embeds the
 * count.
 */
package com.midero.uplus.event;

/**
 * The unread count is set once.
 */
public class KnowledgeShareNewMsgEvent {
    private int unreadCount;

    public KnowledgeShareNewMsgEvent(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String toString() {
        return "KnowledgeShareNewMsgEvent [unreadCount=" + unreadCount + "]";
    }

}
