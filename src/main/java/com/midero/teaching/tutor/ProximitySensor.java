package com.midero.teaching.tutor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Watches the proximity sensor during a call. Each near/far change runs the listener given to
 * create, which lets RtcAudioManager pick the audio device again.
 */
public class ProximitySensor implements SensorEventListener {
	private static final String TAG = "ProximitySensor";

	private final Runnable onSensorStateListener;
	private final SensorManager sensorManager;
	private Sensor proximitySensor = null;
	private boolean lastStateReportIsNear = false;

	public static ProximitySensor create(Context context, Runnable sensorStateListener) {
		return new ProximitySensor(context, sensorStateListener);
	}

	private ProximitySensor(Context context, Runnable sensorStateListener) {
		this.onSensorStateListener = sensorStateListener;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Returns false when the device has no proximity sensor, which leaves isNear() false.
	 */
	public boolean start() {
		if (!initDefaultSensor()) {
			return false;
		}
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		return true;
	}

	public void stop() {
		if (proximitySensor == null) {
			return;
		}
		sensorManager.unregisterListener(this, proximitySensor);
	}

	public boolean isNear() {
		return lastStateReportIsNear;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			Log.e(TAG, "The values returned by this sensor cannot be trusted");
		}
	}

	/**
	 * A distance below the sensor's maximum range counts as near; most sensors report only 0 or
	 * the maximum.
	 */
	@Override
	public final void onSensorChanged(SensorEvent event) {
		float distanceInCentimeters = event.values[0];
		lastStateReportIsNear = distanceInCentimeters < proximitySensor.getMaximumRange();
		Log.d(TAG, "Proximity sensor: " + (lastStateReportIsNear ? "NEAR" : "FAR"));
		if (onSensorStateListener != null) {
			onSensorStateListener.run();
		}
	}

	private boolean initDefaultSensor() {
		if (proximitySensor != null) {
			return true;
		}
		if (sensorManager == null) {
			return false;
		}
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		return proximitySensor != null;
	}
}
