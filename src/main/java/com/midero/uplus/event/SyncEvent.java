/*
 * Field-less class whose instances signal only by their type.
 */
package com.midero.uplus.event;

public class SyncEvent {

}
