package com.midero.uplus.event;

/**
 * Posted by NetworkChangeReceiver when the network type changes. States are the values of
 * NetworkUtils.getNetworkType: -1 for no network, else a ConnectivityManager.TYPE_* value
 * (1 = Wi-Fi). getState, getNetState, getNetType and getNetworkType are other names the
 * subscribers use for the current state.
 */
public class NetStateEvent {
    private final int lastState;
    private final int currentState;

    public NetStateEvent(int lastState, int currentState) {
        this.lastState = lastState;
        this.currentState = currentState;
    }

    public int getLastState() {
        return lastState;
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getState() {
        return currentState;
    }

    public int getNetState() {
        return currentState;
    }

    public int getNetType() {
        return currentState;
    }

    public int getNetworkType() {
        return currentState;
    }
}
