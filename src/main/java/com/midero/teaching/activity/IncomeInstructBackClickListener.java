package com.midero.teaching.activity;

import android.view.View;

/**
 * The back button of the income instructions page: closes the page.
 */
class IncomeInstructBackClickListener implements View.OnClickListener {

	private final IncomeInstructActivity activity;

	IncomeInstructBackClickListener(IncomeInstructActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
