/*
 * Shows a message in a ButtonDialog whose buttons only close it; when the activity is null or
 * finishing, it logs a warning instead.
 */
package com.midero.uplus.util;

import android.app.Activity;
import android.view.View;

import com.midero.teaching.R;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.DialogListener;

public class IKnowDialog {
	private static final String tag = IKnowDialog.class.getSimpleName();

	public static void showIKnowDialog(Activity activity, String message) {
		if (activity != null && !activity.isFinishing()) {
			View contentView = UplusUtils.createLeftTextView(message, activity);
			// Both label slots get the same i_know text. Confirm and cancel each dismiss the
			// dialog, and onDismiss adds nothing.
			final ButtonDialog dialog = new ButtonDialog(activity,
					contentView, new String[] {
							activity.getString(R.string.i_know),
							activity.getString(R.string.i_know) }, 1);
			dialog.setListener(new DialogListener() {
				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onConfirm(Object param) {
					dialog.dismiss();
				}

				@Override
				public void onCancel(Object param) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			AppLogger.warn(tag,
					"showIKownDialog activity == null || activity.isFinishing()");
		}
	}
}
