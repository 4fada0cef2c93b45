/*
 * Watches connectivity broadcasts and reacts when the network type from NetworkUtils differs from
 * the last one seen: it notifies an optional listener, posts a NetStateEvent on the default
 * EventBus, records the new type, and starts the tutor upload service when the new type is Wi-Fi.
 */
package com.midero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.midero.teaching.activity.AppContext;
import com.midero.teaching.tutor.UploadTutorDataManager;
import com.midero.uplus.event.NetStateEvent;
import com.midero.uplus.util.AppLogger;

import de.greenrobot.event.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private static final String logTag = NetworkChangeReceiver.class.getSimpleName();

	private int lastNetworkState = -1;
    private NetworkStateListener stateListener;

    public NetworkChangeReceiver() {
		// Seeds the last state from the application context, so a first broadcast reporting the
		// same type triggers nothing.
		lastNetworkState = NetworkUtils.getNetworkType(AppContext.sharedContext);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			int state = NetworkUtils.getNetworkType(context);
			AppLogger.info(logTag, "onReceive(), beforeState: " + NetworkUtils.networkTypeName(lastNetworkState) + ";state: " + NetworkUtils.networkTypeName(state));
			// The listener and the event both receive the old value before lastNetworkState is
			// overwritten; going from -1 to Wi-Fi reports (-1, TYPE_WIFI).
			if (state != lastNetworkState) {
                if(stateListener != null) {
                    stateListener.onNetworkStateChanged(lastNetworkState, state);
                }
				NetStateEvent event = new NetStateEvent(lastNetworkState, state);
				EventBus.getDefault().post(event);
				lastNetworkState = state;
                if(state == ConnectivityManager.TYPE_WIFI) {
                    UploadTutorDataManager.startUploadService(context);
                }
			}
		}
	}

    public interface  NetworkStateListener {
        void onNetworkStateChanged(int previousState, int currentState);
    }
}
