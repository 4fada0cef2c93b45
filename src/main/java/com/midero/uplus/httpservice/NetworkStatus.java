/*
 * Answers connectivity questions by asking the system ConnectivityManager about the currently
 * active network. The static checks read the shared mContext, which starts as
 * AppContext.sharedContext and is replaced by the context passed to the most recent getInstance
 * call, so calling getInstance changes the context those checks use. The instance method reads
 * AppContext.sharedContext directly instead.
 */
package com.midero.uplus.httpservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.midero.teaching.activity.AppContext;

public class NetworkStatus {

	private static final String TAG = "NetworkStatus";

	private static NetworkStatus mNetworkState = null;
	private static Context mContext = AppContext.sharedContext;

	private NetworkStatus() {
	}

	public static synchronized NetworkStatus getInstance(Context context) {
		// Overwritten on every call, even once the singleton already exists.
		mContext = context;
		if (null == mNetworkState) {
			mNetworkState = new NetworkStatus();
		}
		return mNetworkState;
	}

	/**
	 * Whether the active network is a mobile connection.
	 */
	public static boolean is3gNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// No active network counts as not mobile; otherwise only a TYPE_MOBILE active network
		// returns true.
		if (info != null) {
			return info.getType() == ConnectivityManager.TYPE_MOBILE;
		} else {
			return false;
		}
	}

	public static boolean isWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (null != info && info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Whether the active network is either Wi-Fi or mobile.
	 */
	public static boolean isNetWorkEnable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		boolean netWorkEnable = false;
		if (info != null) {
			// Any other active network type leaves this false.
			netWorkEnable = (info.getType() == ConnectivityManager.TYPE_WIFI) || (info.getType() == ConnectivityManager.TYPE_MOBILE);
		}
		return netWorkEnable;
	}

	/**
	 * Returns the active network's type name; when it is neither empty nor
	 * "wifi", returns the mobile network's extra info instead.
	 */
	public String getNetworkTypeWIFI2G3G() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.sharedContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		String netType = null;
		if (ni != null) {
			netType = ni.getTypeName();
			// A non-empty, non-wifi type name such as "MOBILE" is replaced by the mobile network's
			// extra info; if that mobile network info is null, the type name is kept, and with no
			// active network the method returns null.
			if (!TextUtils.isEmpty(netType)
					&& !"wifi".equalsIgnoreCase(netType)) {
				ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (ni != null) {
					netType = ni.getExtraInfo();
				}
			}

		}

		return netType;
	}

}
