package com.midero.teaching.reservelesson;

/**
 * Posted on EventBus once a reserved lesson has been moved to its new time; the adjust screens
 * close on it.
 */
public class ReserveAdjustSuccessEvent {
}
