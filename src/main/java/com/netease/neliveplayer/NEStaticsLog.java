/*
 * Collects playback statistics and posts them as a JSON report over HTTP. setStaticsInfo and
 * setCodecType write static fields that every instance shares, and sendLog reads them. The session
 * details must therefore be set before sendLog is called, or the report carries nulls and a false
 * hardware flag. sendLog joins the per-sample arrays into strings, builds the JSON body and sends
 * it with a single POST.
 */
package com.netease.neliveplayer;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NEStaticsLog {

    /**
     * Static, so the last values set through any instance are the ones every later report uses.
     */
    public static String mCreateTime;
    public static String mSDKVersion;
    public static String mMediaFileName;
    public static String mIsp;
    public static String mIP;
    public static String mDeviceID;
    public static String mCustomerID;
    public static String mSessionID;
    public static String mNetworkType;
    public static boolean mHardware;

    private static int mLogLevel = 3;
    private static final String TAG = "NEStaticsLog";

    public void setCodecType(boolean codecType) {
        NEStaticsLog.mHardware = codecType;
    }

    public void setStaticsInfo(String createtime, String sdkversion, String urlFileName, String isp, String ip,
                               String deviceid, String networktype, String sessionid, boolean codecType) {
        mCreateTime = createtime;
        mSDKVersion = sdkversion;
        mMediaFileName = urlFileName;
        mIsp = isp;
        mIP = ip;
        mDeviceID = deviceid;
        mSessionID = sessionid;
        mNetworkType = networktype;
        mHardware = codecType;
    }

    public void sendLogOnce(String sessionId)
    {
        Long.toString(System.currentTimeMillis());
    }

    /**
     * Each array must hold at least one element. For an empty array the last-element index is -1,
     * so the access throws, the generic catch below swallows it, and no report is sent.
     */
    public void sendLog(long [] printTimes, String vreslist, int[] fpslist, int[] pfpslist, int[] vkbpslist, int[] akbpslist)
    {
        try
        {
            URL url = new URL("https://stats.example/sdkstats/report/type=4?version=1");
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("device_id", mDeviceID);
            jsonObject.put("session_id", mSessionID);
            jsonObject.put("platform", "Android-" + Build.VERSION.RELEASE);
            jsonObject.put("manufacturer", Build.MODEL);
            jsonObject.put("network", mNetworkType);
            jsonObject.put("isp", mIsp);
            jsonObject.put("sdk_version", mSDKVersion);
            jsonObject.put("pull_url", mMediaFileName);
            jsonObject.put("create_time", mCreateTime);
            jsonObject.put("real_v_res", vreslist);
            // The flag is sent as the string "true" or "false" rather than as a JSON boolean.
            if (mHardware)  {
                jsonObject.put("hardware", "true");
            }else {
                jsonObject.put("hardware", "false");
            }

            String temp = "";
            // Joins every element but the last with ", " after it and then appends the last one
            // alone; for printTimes {100, 200, 300} this gives "100, 200, 300". The same pattern
            // repeats for each list below.
            for(int i = 0; i < printTimes.length - 1; i++ ) {
                temp += printTimes[i] + ", ";
            }
            temp += Long.toString(printTimes[printTimes.length - 1]);
            jsonObject.put("print_time", temp);

            String temp1 = "";
            for(int i = 0; i < fpslist.length - 1; i++ ) {
                temp1 += fpslist[i] + ", ";
            }
            temp1 += fpslist[fpslist.length - 1];
            jsonObject.put("real_v_fps", temp1);

            String temp2 = "";
            for(int i = 0; i < pfpslist.length - 1; i++ ) {
                temp2 += pfpslist[i] + ", ";
            }
            temp2 += pfpslist[pfpslist.length - 1];
            jsonObject.put("real_p_v_fps", temp2);

            String temp3 = "";
            for(int i = 0; i < vkbpslist.length - 1; i++ ) {
                temp3 += vkbpslist[i] + ", ";
            }
            temp3 += vkbpslist[vkbpslist.length - 1];
            jsonObject.put("real_v_kbps", temp3);

            String temp4 = "";
            for(int i = 0; i < akbpslist.length - 1; i++ ) {
                temp4 += akbpslist[i] + ", ";
            }
            temp4 += akbpslist[akbpslist.length - 1];
            jsonObject.put("real_a_kbps", temp4);

            // org.json escapes forward slashes as \/; this turns them back so URL values such as
            // pull_url appear unescaped in the body.
            String logBody = jsonObject.toString().replace("\\/", "/");

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

            try {
                OutputStream os = connection.getOutputStream();
                os.write(logBody.getBytes());
                os.close();
                // Reading the response code makes the connection complete the request and wait for
                // the reply; the code itself is not checked.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // Network failures are logged with their message, which String.valueOf turns into
            // "null" when absent; any other exception, such as a JSON error or the empty-array
            // case, is dropped without a log.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        catch (Exception exception)
        {

        }
    }
}
