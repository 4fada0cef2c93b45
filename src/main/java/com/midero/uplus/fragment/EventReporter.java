/*
 * Contract for reporting an event, identified by a string id, together with a map of parameters.
 */
package com.midero.uplus.fragment;

import java.util.Map;

public interface EventReporter {
    public void reportEvent(String eventId, Map<String, Object> paramMap);
}
