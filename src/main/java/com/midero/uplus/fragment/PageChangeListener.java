package com.midero.uplus.fragment;

import android.support.v4.view.ViewPager;

/**
 * The card package pager of MyCardListFragment turned: the radio button of the page shown (0
 * available, 1 unavailable) is checked.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
	private final MyCardListFragment fragment;

	public PageChangeListener(MyCardListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPageSelected(int position) {
		if (position == 0) {
			fragment.availableBtn.setChecked(true);
		} else {
			fragment.unavailableBtn.setChecked(true);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
