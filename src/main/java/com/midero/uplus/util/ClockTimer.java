/*
 * Keeps an app-wide clock that starts at device time. setClockMillis can reset it to another time,
 * and it then advances by itself one second per timer tick.
 */
package com.midero.uplus.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 可校准的时钟计时器, 每秒递增.
 */
public class ClockTimer {

	private static long clockMillis = System.currentTimeMillis();
	private static Timer timer = new Timer();
	private static String TAG = ClockTimer.class.getSimpleName();
	private static long tickIntervalMillis = 1000;

	private static TimerTask tickTask = new TimerTask() {

		@Override
		public void run() {
			tick();
		}
	};
	static {
		// Scheduled once at class load, with the first tick a second later. For example, after
		// setClockMillis(5000000), three ticks give 5003000 ms and getClockSeconds returns 5003.
		timer.schedule(tickTask, tickIntervalMillis, tickIntervalMillis);
	}

	public static synchronized long getClockMillis() {
		return clockMillis;
	}
	
	public static synchronized void setClockMillis(long clockMillis) {
		ClockTimer.clockMillis = clockMillis;
	}

	private static synchronized void tick() {
		clockMillis += tickIntervalMillis;
	}
	
	public static synchronized int getClockSeconds() {
		return (int) (clockMillis / 1000);
	}
}
