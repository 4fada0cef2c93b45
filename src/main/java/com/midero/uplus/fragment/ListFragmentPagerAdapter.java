/*
 * Fragment pager adapter over a caller-supplied list of fragments, returning them by position.
 * getItemPosition reports POSITION_NONE for every item, so notifyDataSetChanged makes the pager
 * drop and fetch all pages again. removeAllFragments removes every listed fragment from the stored
 * FragmentManager in one transaction.
 */
package com.midero.uplus.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.midero.uplus.util.AppLogger;

import java.util.List;

public class ListFragmentPagerAdapter<T extends Fragment> extends
		FragmentPagerAdapter {
	/**
	 * Kept by reference, so the caller's later changes to the list show in getCount and getItem.
	 */
	private List<T> fragments;
	private FragmentManager fragmentManager;

	public ListFragmentPagerAdapter(FragmentManager fm,List<T> fgs) {
		super(fm);
		this.fragmentManager = fm;
		this.fragments = fgs;
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for each item makes every notifyDataSetChanged rebuild all pages
		// instead of keeping existing ones.
		return POSITION_NONE;
	}

	public void removeAllFragments(){
		// A null or empty list does nothing. Otherwise it uses commit rather than
		// commitAllowingStateLoss, so it must run before the host saves its state.
		if(fragments!=null&&fragments.size()>0){
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			for(T frg: fragments){
				transaction.remove(frg);
			}
			transaction.commit();
			AppLogger.info("ListFragmentPagerAdapter", "removeAllPager mFragments.size()="+fragments.size());
		}
	}
}
