/*
 * Carries no data; only its type distinguishes it from other events.
 */
package com.midero.uplus.event;

public class RefreshEvent {
}
