/*
 * Plain holder for five int status values: lesson state, buy state, lesson operation, refund
 * status and playback count. Each is read and written through a getter and setter with no checks.
 * Unset fields stay 0.
 */
package com.midero.teaching.reservelesson;

public class ReserveLessonStatus {
    private int state;
    private int buyState;

    private int lessonOperate;

    private int refundStatus;
    private int playBackCount;
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public int getBuyState() {
        return buyState;
    }
    public void setBuyState(int buyState) {
        this.buyState = buyState;
    }
    public int getLessonOperate() {
        return lessonOperate;
    }
    public void setLessonOperate(int lessonOperate) {
        this.lessonOperate = lessonOperate;
    }
    public int getRefundStatus() {
        return refundStatus;
    }
    public void setRefundStatus(int refundStatus) {
        this.refundStatus = refundStatus;
    }
    public int getPlayBackCount() {
        return playBackCount;
    }
    public void setPlayBackCount(int playBackCount) {
        this.playBackCount = playBackCount;
    }

}
