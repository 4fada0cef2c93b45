package com.midero.uplus.fragment;

/**
 * Mutable holder for a single int, which starts at 0.
 */
public class IntHolder {

    private int value;

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value
     *            the value to set
     */
    public void setValue(int value) {
        this.value = value;
    }

}
