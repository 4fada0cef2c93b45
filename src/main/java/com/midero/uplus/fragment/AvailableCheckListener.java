package com.midero.uplus.fragment;

import android.widget.CompoundButton;

/** The available cards' radio button of MyCardListFragment checked: its pager shows page 0. */
public class AvailableCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final MyCardListFragment fragment;

	public AvailableCheckListener(MyCardListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			fragment.switchView(0);
		}
	}
}
