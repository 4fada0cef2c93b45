/*
 * Immutable wrapper for one string value supplied at construction, possibly null.
 */
package com.midero.uplus.event;

public class ValueEvent {
    private String value;

    public ValueEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
