package com.midero.uplus.util;

import android.content.Context;

import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.DialogListener;

public class DialogUtils {

	/**
	 * Shows a dialog with the message and one button that closes it, and returns it so that it can
	 * be shown again later.
	 */
	public static ButtonDialog showSingleButtonDialog(Context context, boolean cancelable, String message,
			String buttonText) {
		final ButtonDialog dialog = new ButtonDialog(context, UplusUtils.createLeftTextView(message, context),
				new String[] { buttonText }, 1);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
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
		return dialog;
	}
}
