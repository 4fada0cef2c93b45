/*
 * Foreground service that NotificationFactory starts with a prebuilt Notification in the extra
 * extra.xmppservice.notification and stops through stopService. It holds a partial wake lock from
 * onCreate to onDestroy. Each start shows the supplied notification under id 210, replacing the
 * previous one.
 */
package com.midero.uplus.push;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

public class XmppService extends Service{
	protected final String tag = getClass().getSimpleName();
	private PowerManager.WakeLock wakeLock = null;
	private boolean started = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.info(tag, "onCreate");
		acquireWakeLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.info(tag, "onStartCommand intent :" + UplusUtils.describeIntent(intent));
		Notification notification = intent.getParcelableExtra("extra.xmppservice.notification");
		if (notification != null) {
			startForeground(210, notification);
		}
		// If the process is killed, the service is not recreated until something starts it again.
		return START_NOT_STICKY;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.info(tag, "onDestroy");
		// Passing true also removes notification 210.
		stopForeground(true);
		releaseWakeLock();
	}
	
	private void acquireWakeLock() {
		// The null check keeps repeated calls from acquiring a second lock.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "XmppService");
			if (null != wakeLock) {
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			// Clearing the field allows a fresh lock to be acquired later.
			wakeLock = null;
		}
	}
}
