/*
 * Pages between two card lists in a ViewPager, with two radio buttons for the pages. Page 0 comes
 * from CardPackageListViewFragment.newInstance(2) and page 1 from newInstance(1). The page
 * listener and the check listeners hold this fragment, and switchView moves the pager only when
 * the wanted page differs from the current one. Both lists report to onContentChanged, which
 * stores the flag in available and, when pendingRefresh is set, reloads the second list once.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.midero.teaching.R;
import com.midero.uplus.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class MyCardListFragment extends BaseFragment implements
		CardPackageListViewFragment.ContentStateListener {

	RadioButton availableBtn;
	RadioButton unavailableBtn;
	CardPackageListViewFragment unavailableFragment;
	private ViewPager viewPager;
	private CardPackageListViewFragment availableFragment;
	private FragmentPagerAdapter pagerAdapter;
	private boolean initialized = false;
	boolean available = false;
	boolean pendingRefresh = false;
	private List<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_card_list_fragment, container,
				false);
		bindViews(view);
		setupPager();
		return view;
	}

	private void bindViews(View root) {
		viewPager = (ViewPager) root.findViewById(R.id.viewPager);
		availableBtn = (RadioButton) root.findViewById(R.id.avalible_card_btn);
		unavailableBtn = (RadioButton) root
				.findViewById(R.id.unavalible_card_btn);
	}

	private void setupPager() {
		// The child fragments are made once and kept if the view is built again. The fragments
		// list is cleared and refilled so it holds just these two, in page order.
		if (availableFragment == null) {
			availableFragment = CardPackageListViewFragment
					.newInstance(2);
			availableFragment.setContentStateListener(this);
		}
		if (unavailableFragment == null) {
			unavailableFragment = CardPackageListViewFragment
					.newInstance(1);
			unavailableFragment.setContentStateListener(this);
		}

		fragments.clear();
		fragments.add(availableFragment);
		fragments.add(unavailableFragment);
		if (pagerAdapter == null) {
			pagerAdapter = new ListFragmentPagerAdapter<>(
					getActivity().getSupportFragmentManager(), fragments);
		}
		// ViewPager treats a limit below 1 as 1, so the neighbouring page is still kept.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setOnPageChangeListener(pageListener);
		viewPager.setAdapter(pagerAdapter);
		// Listeners are bound before availableBtn is checked, so that first check reaches them.
		bindCheckListeners();
		availableBtn.setChecked(true);
		initialized = true;
	}

	private ViewPager.OnPageChangeListener pageListener = new PageChangeListener(this);

	/**
	 * tag is a page index; when the pager already shows it, nothing moves and nothing is logged.
	 */
	protected void switchView(int tag) {
		int curPosition = viewPager.getCurrentItem();
		if (curPosition != tag) {
			viewPager.setCurrentItem(tag, true);
			AppLogger.debug(this.tag, "switchView tag = " + tag);
			AppLogger.debug(this.tag, "switchView curPosition = " + curPosition);
		}
	}
	private void bindCheckListeners(){
		availableBtn.setOnCheckedChangeListener(new AvailableCheckListener(this));
		unavailableBtn.setOnCheckedChangeListener(new UnavailableCheckListener(this));
	}

	@Override
	public void onContentChanged(boolean visible) {
		this.available = visible;
		// pendingRefresh is set outside this class and reset here, so each request triggers one
		// reload.
		if (pendingRefresh) {
			unavailableFragment.loadUnavailableData();
			pendingRefresh = false;
		}
	}
}
