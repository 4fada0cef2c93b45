// Stands in for the statistics (event tracking) service, which is not part of this build: every
// call is accepted and nothing is recorded or sent, like com.midero.uplus.stat.StatTracker.
package com.midero.statistics;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class Statistics {

	private static Statistics instance;

	public static synchronized Statistics getInstance() {
		if (instance == null) {
			instance = new Statistics();
		}
		return instance;
	}

	private Statistics() {
	}

	public void initStatistics(Context context) {
	}

	public void trackEvent(int eventId) {
	}

	public void trackEvent(int eventId, String label) {
	}

	public void onEvent(int eventId) {
	}

	public void onEvent(int eventId, String label) {
	}

	public void onActivityResume(Activity activity) {
	}

	public void onActivityPause(Activity activity) {
	}

	public void onFragmentResume(Fragment fragment) {
	}

	public void onFragmentPause(Fragment fragment) {
	}
}
