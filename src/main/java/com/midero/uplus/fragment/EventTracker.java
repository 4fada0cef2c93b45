/*
 * Contract for tracking an event with a parameter map, identifying the event either by an integer
 * id or by a string id.
 */
package com.midero.uplus.fragment;

import java.util.Map;

/**
 * @Description: 事件统计
 */
public interface EventTracker {
    public void trackEventById(int eventId, Map<String, Object> paramMap);

    public void trackEvent(String eventId, Map<String, Object> paramMap);
}
