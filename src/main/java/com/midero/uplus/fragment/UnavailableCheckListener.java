package com.midero.uplus.fragment;

import android.widget.CompoundButton;

/** The unavailable cards' radio button of MyCardListFragment checked: its pager shows page 1. */
public class UnavailableCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final MyCardListFragment fragment;

	public UnavailableCheckListener(MyCardListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			fragment.switchView(1);
		}
	}
}
