/*
 * Classifies the active connection into a few ints: -1 for no network or an unhandled type,
 * ConnectivityManager.TYPE_WIFI for Wi-Fi, and 4 or 3 for mobile depending on the network's extra
 * info, while networkTypeName gives a log label for each. The remaining helpers read the active
 * NetworkInfo through a context captured when the class loads.
 */
package com.midero;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.util.AppLogger;

public class NetworkUtils {

    private static final String logTag = NetworkUtils.class

            .getSimpleName();

    /**
     * Read once when the class is initialized; later changes to AppContext.sharedContext are not
     * seen here.
     */
    private static Context appContext = AppContext.sharedContext;

    public static String networkTypeName(int type) {

        // Values outside the four cases, such as 7, keep "NONE", while -1 prints as "NULL".
        String typeName = "NONE";

        switch (type) {

            case -1:

                typeName = "NULL";

                break;

            case ConnectivityManager.TYPE_WIFI:

                typeName = "WIFI";

                break;

            case 4:

                typeName = "NET";

                break;

            case 3:

                typeName = "WAP";

                break;

        }



        return typeName;

    }



    @SuppressLint("DefaultLocale")
    public static int getNetworkType(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        int netType = -1;

        if (networkInfo != null) {
            int nType = networkInfo.getType();

            if (nType == ConnectivityManager.TYPE_MOBILE) {

                String extraInfo = networkInfo.getExtraInfo();

                AppLogger.info(logTag, "networkInfo.getExtraInfo() is " + extraInfo);

                // toLowerCase uses the default locale, which the lint suppression above covers;
                // extra info equal to "cmnet" in any letter case gives 4, and anything else,
                // including null, gives 3.
                if (extraInfo != null && extraInfo.toLowerCase().equals("cmnet")) {

                    netType = 4;

                } else {

                    netType = 3;

                }
            }

            else if (nType == ConnectivityManager.TYPE_WIFI) {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // 获得信号强度值
                int wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
                AppLogger.info(logTag, "wifi signalLevel:" + wifiLevel);

                // The signal level is only logged; any connected Wi-Fi returns TYPE_WIFI whatever
                // its strength.
                netType = ConnectivityManager.TYPE_WIFI;
            }
        }
        // Active types other than mobile and Wi-Fi leave netType at -1, the same value as having
        // no network.
        return netType;
    }
    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo result = cm.getActiveNetworkInfo();
        AppLogger.debug(logTag, "getActiveNetworkInfo:" + result);
        return result;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Unlike getNetworkType, this also requires isAvailable before accepting a Wi-Fi type.
        return info != null && info.isAvailable()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

}
