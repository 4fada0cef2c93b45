package com.midero.uplus.event;

/**
 * The unread count is set once and is only exposed through toString.
 */
public class KnowledgeShareNewMsgEvent {
    private int unreadCount;

    public KnowledgeShareNewMsgEvent(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public String toString() {
        return "KnowledgeShareNewMsgEvent [unreadCount=" + unreadCount + "]";
    }

}
