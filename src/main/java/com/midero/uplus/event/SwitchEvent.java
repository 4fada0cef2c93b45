/*
 * Holds a boolean set by setEnabled; false until that setter runs.
 */
package com.midero.uplus.event;

public class SwitchEvent {
    private boolean enabled;// 是否允许

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
