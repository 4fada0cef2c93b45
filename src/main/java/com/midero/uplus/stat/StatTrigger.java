/*
 * Two trigger values plus a shared mutable current, initially APP_START.
 */
package com.midero.uplus.stat;

public enum StatTrigger {
    APP_START,
    TIME;
    public static StatTrigger current = APP_START;
}
