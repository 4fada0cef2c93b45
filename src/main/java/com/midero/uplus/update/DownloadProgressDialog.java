/*
 * Base for the update download dialog: ButtonDialog construction is passed through, and each
 * subclass supplies how a download fraction is shown.
 */
package com.midero.uplus.update;

import android.content.Context;
import android.view.View;

import com.midero.uplus.widget.ButtonDialog;

public abstract class DownloadProgressDialog extends ButtonDialog {

	public DownloadProgressDialog(Context context, View contentView,
			String[] btnTxt, int btnOrientation) {
		super(context, contentView, btnTxt, btnOrientation);
	}
	
	public abstract void updateProgress(final float percent);

}
