/*
 * Asks a remote HTTP service for playback tactics for a pull URL and hands the result to the
 * player. getDownTactics stores the player and log level, sends the pull URL to the service as a
 * query parameter, and parses a one-line JSON reply into fields of this object. It then calls the
 * player back: onDownTacticsFinished with the parsed values on success, or onDownTacticsError when
 * any step throws. The request runs synchronously on the calling thread.
 */
package com.netease.neliveplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class NEDownTactics {

    /**
     * Unknown
     */
    public static final int NELP_LOG_UNKNOWN = 0;

    /**
     * Default
     */
    public static final int NELP_LOG_DEFAULT = 1;

    /**
     * Verbose
     */
    public static final int NELP_LOG_VERBOSE = 2;

    /**
     * Debug
     */
    public static final int NELP_LOG_DEBUG = 3;

    /**
     * Info
     */
    public static final int NELP_LOG_INFO = 4;

    /**
     * Warn
     */
    public static final int NELP_LOG_WARN = 5;

    /**
     * Error
     */
    public static final int NELP_LOG_ERROR = 6;

    /**
     * Fatal
     */
    public static final int NELP_LOG_FATAL = 7;

    /**
     * Silent
     */
    public static final int NELP_LOG_SILENT = 8;

    private static final String TAG = "NEDownTactics";

    private NEMediaPlayer mPlayer;

    private int mLoglevel;

    private boolean m_use_ip_center_schedule = false;

    /**
     * These fields keep their earlier values when the reply lacks the matching key, so before any
     * reply they are null or 0, and a later call on the same object can carry over values from an
     * earlier one.
     */
    private String m_host_pullurl;
    private int m_start_time;
    private int m_buffer_time;
    private int m_qos_adjust_interval;
    private int m_qos_adjust_threshold1;
    private int m_qos_type;

    public void getDownTactics(NEMediaPlayer player, int loglevel, String pullurl)
    {
        mPlayer = player;
        mLoglevel = loglevel;
        HttpURLConnection connection = null;
        BufferedReader in = null;
        try
        {
            // The trailing question mark is encoded along with the URL; for pullurl "live/a b" the
            // query value becomes "live%2Fa+b%3F".
            String uri = pullurl + "?";
            String tempurl = "https://stats.example/httpdns";

            String url = tempurl + "?url=" + URLEncoder.encode(uri, "UTF-8");
            Log.d(TAG,"url = "+ url);

            URL urlTest = new URL(url);
            Log.d(TAG,"urlTest = "+ urlTest);

            connection = (HttpURLConnection) urlTest.openConnection();
            // Both timeouts are one second, so a slow service leads to onDownTacticsError instead
            // of blocking the caller for long.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.connect();

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the body is parsed, so the service must return the whole JSON
            // object on one line.
            String line = in.readLine();

            JSONObject jsonObject = new JSONObject(line);
            if (jsonObject.has("ip_center_schedule")) {
                // Each cast requires the JSON value to have exactly that type; for example, a
                // launch_delay sent as a string throws ClassCastException, which the generic catch
                // turns into onDownTacticsError.
                m_use_ip_center_schedule = (Boolean) jsonObject.get("ip_center_schedule");
            }
            if (jsonObject.has("host_pullurl")) {
                m_host_pullurl = (String) jsonObject.get("host_pullurl");
            }
            if (jsonObject.has("launch_delay")) {
                m_start_time = (Integer) jsonObject.get("launch_delay");
            }
            if (jsonObject.has("buffer_time")) {
                m_buffer_time = (Integer) jsonObject.get("buffer_time");
            }
            Log.d(TAG," m_start_time = "+ m_start_time);
            Log.d(TAG," m_buffer_time = "+ m_buffer_time);
            in.close();
            connection.disconnect();
            // The IP center schedule is always reported as disabled, whatever the server says
            m_use_ip_center_schedule = false;
            Log.i(TAG, "test: in getDownTactics, get m_use_ip_center_schedule info ok");
            mPlayer.onDownTacticsFinished(m_use_ip_center_schedule, m_host_pullurl, m_start_time, m_buffer_time);
        }
        catch (IOException e)
        {
            Log.i(TAG, "test: in getDownTactics, get m_use_ip_center_schedule info IOException");
            mPlayer.onDownTacticsError();
            // Levels 0 through 6 print this line.
            if(mLoglevel <= NELP_LOG_ERROR)
            {
                Log.i(TAG, "example liveplayer:error:send heartbeat log error:IOException");
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "test: in getDownTactics, get m_use_ip_center_schedule info Exception");
            // Also reached when onDownTacticsFinished itself throws a runtime exception, so the
            // player can receive both callbacks.
            mPlayer.onDownTacticsError();
            if(mLoglevel <= NELP_LOG_ERROR)
            {
                Log.i(TAG, "example liveplayer:error:send heartbeat log error:Exception");
            }
        }
        finally
        {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
