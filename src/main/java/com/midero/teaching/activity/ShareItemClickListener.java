package com.midero.teaching.activity;

import android.view.View;

/** The share item of OperationActionAct's menu: the menu closes and the page is shared. */
public class ShareItemClickListener implements View.OnClickListener {
	private final OperationActionAct activity;

	public ShareItemClickListener(OperationActionAct activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.menuPopup != null) {
			activity.menuPopup.dismiss();
		}
		activity.requestShare();
	}
}
