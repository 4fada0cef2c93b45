package com.midero.uplus.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.midero.teaching.activity.AppContext;

public class ToastUtils {

	/** A short toast at the default position; callable from any thread. */
	public static void showToast(final String message) {
		if (TextUtils.isEmpty(message) || AppContext.sharedContext == null) {
			return;
		}
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppContext.sharedContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
