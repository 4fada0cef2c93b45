/*
 * Mutable pair of int counts, fansNum and newFansNum, both zero until their setters are called, so
 * toString before setting prints zeros.
 */
package com.midero.uplus.event;

public class MyNewFansEvent {
    private int fansNum;
    private int newFansNum;

    public int getFansNum() {
        return fansNum;
    }

    public void setFansNum(int fansNum) {
        this.fansNum = fansNum;
    }

    public int getNewFansNum() {
        return newFansNum;
    }

    public void setNewFansNum(int newFansNum) {
        this.newFansNum = newFansNum;
    }

    @Override
    public String toString() {
        return "MyNewFansEvent [fansNum=" + fansNum + ", newFansNum=" + newFansNum + "]";
    }

}
