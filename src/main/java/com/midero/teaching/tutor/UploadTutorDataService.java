/*
 * Uploads stored tutoring data once each time it is started or bound, then stops itself.
 * startUploadTask runs uploadProgress on an AsyncTask; onPostExecute then either clears the retry
 * alarm (result 3) or re-arms it for ten minutes and calls stopSelf. The alarm's PendingIntent
 * targets this service, so a firing alarm comes back through onStartCommand and starts another
 * attempt.
 */
package com.midero.teaching.tutor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;

import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

public class UploadTutorDataService extends BaseTutorService
{
    
    private AsyncTask<Integer, Integer, Integer> uploadTask;
    
    /**
     * Static, so it is created on the first onCreate in the process and reused by both
     * scheduleAlarm and cancelAlarm.
     */
    private static PendingIntent alarmIntent;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        if (alarmIntent == null)
        {
            alarmIntent = PendingIntent.getService(this, 1, new Intent(this,
                    UploadTutorDataService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AppLogger.info(logTag, "onStartCommand intent :" + intent);
        startUploadTask();
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        AppLogger.info(logTag, "onBind intent :" + intent);
        startUploadTask();
        return super.onBind(intent);
    }
    
    /**
     * A non-upload identity returns 3, meaning no retry. An exception leaves the result at 0,
     * which schedules a retry.
     */
    private int uploadProgress()
    {
        int progress = 0;
        try
        {
            if (UploadTutorDataManager.isUploadIdentity())
            {
                progress = UploadTutorDataManager.getInstance().uploadAllTutorDataSync();
            }
            else
            {
                progress = 3;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLogger.info(logTag, "uploadTutorData Exception " + e.getMessage());
        }
        AppLogger.info(logTag, "uploadTutorData uploadProgress " + progress);
        return progress;
    }
    
    private void startUploadTask()
    {
        // A task that is still running is reused, so overlapping starts or binds do not begin a
        // second upload.
        if (uploadTask == null || uploadTask.isCancelled())
        {
            uploadTask = new AsyncTask<Integer, Integer, Integer>()
            {
                @Override
                protected Integer doInBackground(Integer... params)
                {
                    return uploadProgress();
                }
                
                @Override
                protected void onPostExecute(Integer result)
                {
                    super.onPostExecute(result);
                    // any result other than 3 schedules another upload attempt
                    if (result != 3)
                    {
                        // Cancelling first leaves exactly one pending alarm for this intent.
                        cancelAlarm();
                        scheduleAlarm();
                    }
                    else
                    {
                        cancelAlarm();
                    }
                    uploadTask = null;
                    stopSelf();
                }
            };
            UplusUtils.executeAsyncTask(uploadTask, new Integer[0]);
        }
    }
    
    private void scheduleAlarm()
    {
        AppLogger.info(logTag, "startAlarm");
        // restart the service in ten minutes
        long triggerAtTime = SystemClock.elapsedRealtime()
                + 600000L;
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
        // when the alarm fires.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, alarmIntent);
    }
    
    private void cancelAlarm()
    {
        AppLogger.info(logTag, "stopAlarm");
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(alarmIntent);
    }
    
}
