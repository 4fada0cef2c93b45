package com.midero.uplus.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities (BaseActivity adds itself in onCreate and removes itself in
 * onDestroy) and tells foreground from background: BaseActivity sets the resumed activity in
 * onResume and clears it in onPause. While no activity is resumed, the TimeoutListener hears
 * onTimeoutElapsed every IDLE_PERIOD_MS with the time spent in the background so far; when an
 * activity is resumed again after at least one such period, it hears onTimeout.
 */
public class AppActivityManager {

	/** Length of one background period in milliseconds. */
	public static final long IDLE_PERIOD_MS = 60 * 1000L;

	public interface TimeoutListener {
		/** The app came back to the foreground after at least one idle period. */
		void onTimeout();

		/** The app has been in the background for elapsedTime ms, a multiple of IDLE_PERIOD_MS. */
		void onTimeoutElapsed(long elapsedTime);
	}

	private static AppActivityManager instance;

	/** Oldest first; the last entry is the most recently created or resumed activity. */
	private final List<Activity> activities = new ArrayList<Activity>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity baseActivity;
	private TimeoutListener timeoutListener;
	private long idleElapsed;
	private boolean idleTicking;

	private final Runnable idleTick = new Runnable() {
		@Override
		public void run() {
			idleElapsed += IDLE_PERIOD_MS;
			TimeoutListener listener = timeoutListener;
			if (listener != null) {
				listener.onTimeoutElapsed(idleElapsed);
			}
			handler.postDelayed(this, IDLE_PERIOD_MS);
		}
	};

	public static synchronized AppActivityManager getInstance() {
		if (instance == null) {
			instance = new AppActivityManager();
		}
		return instance;
	}

	private AppActivityManager() {
	}

	public synchronized void addActivity(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
			activities.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
		if (baseActivity == activity) {
			baseActivity = null;
		}
	}

	/**
	 * The resumed activity, or null while none is (the app is in the background or between two
	 * activities). A resumed activity moves to the top of the stack.
	 */
	public void setBaseActivity(Activity activity) {
		synchronized (this) {
			baseActivity = activity;
			if (activity != null && activities.remove(activity)) {
				activities.add(activity);
			}
		}
		if (activity == null) {
			startIdleTimer();
		} else {
			stopIdleTimer();
		}
	}

	public synchronized Activity getBaseActivity() {
		return baseActivity;
	}

	/** The most recently created or resumed activity that is not destroyed, or null. */
	public synchronized Activity getTopActivity() {
		if (activities.isEmpty()) {
			return null;
		}
		return activities.get(activities.size() - 1);
	}

	/** Like getTopActivity, but skips activities that are finishing. */
	public synchronized Activity getTopUnfinishedActivity() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	public void finishAllActivities() {
		List<Activity> copy;
		synchronized (this) {
			copy = new ArrayList<Activity>(activities);
			activities.clear();
			baseActivity = null;
		}
		for (int i = copy.size() - 1; i >= 0; i--) {
			Activity activity = copy.get(i);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public void setTimeoutListener(TimeoutListener listener) {
		timeoutListener = listener;
	}

	private void startIdleTimer() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!idleTicking && getBaseActivity() == null) {
					idleTicking = true;
					idleElapsed = 0;
					handler.postDelayed(idleTick, IDLE_PERIOD_MS);
				}
			}
		});
	}

	private void stopIdleTimer() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (idleTicking) {
					idleTicking = false;
					handler.removeCallbacks(idleTick);
					long elapsed = idleElapsed;
					idleElapsed = 0;
					TimeoutListener listener = timeoutListener;
					if (elapsed >= IDLE_PERIOD_MS && listener != null) {
						listener.onTimeout();
					}
				}
			}
		});
	}
}
