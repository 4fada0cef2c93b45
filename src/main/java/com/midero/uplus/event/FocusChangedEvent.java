/*
 * Mutable carrier of an account id, a focused flag and a fans count, all filled through setters
 * after construction; toString labels the first two as toAccountId and ifFocused, which differ
 * from the field names.
 */
package com.midero.uplus.event;

public class FocusChangedEvent {
    String accountId;
    boolean focused;
    long fansNum;

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public long getFansNum() {
        return fansNum;
    }

    public void setFansNum(long fansNum) {
        this.fansNum = fansNum;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public String toString() {
        return "FocusChangedEvent [toAccountId=" + accountId + ", ifFocused=" + focused + ", fansNum=" + fansNum
                + "]";
    }

}
