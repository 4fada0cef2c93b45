/*
 * Immutable carrier of an unread count, fixed at construction and exposed through a getter and
 * toString.
 */
package com.midero.uplus.event;

public class FocusedTeacherMsgEvent {
    private int unreadCount;

    public FocusedTeacherMsgEvent(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String toString() {
        return "FocusedTeacherMsgEvent [unreadCount=" + unreadCount + "]";
    }

}
