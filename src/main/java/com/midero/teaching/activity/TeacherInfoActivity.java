/*
 * Shows a two-page pager for one user: page 0 is an info fragment and page 1 is a knowledge-share
 * topic list filtered by that user's account id, with two radio buttons kept in step with the
 * pager. onCreate reads the user and two flags from the intent extras, finds the views, then calls
 * setupPager, which builds the fragments and adapter lazily and wires the pager and listeners
 * once. Checking a button moves the pager through switchView, and swiping to a page checks the
 * matching button. Each button's listener unchecks the other button, so only one stays checked.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.midero.teaching.R;
import com.midero.teaching.knowledgeshare.KnowledgeShareTopicListFragment;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.fragment.TeacherInfoFragment;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class TeacherInfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_info_main_act);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// setupPager reads the account id from userInfo, so this extra must be present for the
			// share page to be built.
			userInfo = (UserInfo) extras.getSerializable("DATA_USER_INFO");
			// Bundle.getBoolean returns false for a missing key, so the field's default of true
			// holds only when there are no extras at all.
			canJumpToInfo = extras.getBoolean("flag_can_jump_to_info");
			updateUserInfo = extras.getBoolean("EXTRA_UPDATE_USER_INFO", true);
		}
		initViews();
		setupPager();
	}
	/**
	 * 0 selects the info tab and 1 the share tab; nothing here changes it, so the info button
	 * starts checked.
	 */
	private int defaultTab = 0;
	private RadioButton infoButton;
	private RadioButton shareButton;
	private ViewPager viewPager;
	private UserInfo userInfo;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private KnowledgeShareTopicListFragment shareFragment;
	private FragmentPagerAdapter pagerAdapter;
	private TeacherInfoFragment infoFragment;
	private boolean canJumpToInfo = true;
	private boolean updateUserInfo = true;

	/**
	 * Guards the one-time wiring of the adapter, listeners and default tab.
	 */
	private boolean pagerInitialized;

	private void initViews() {
		infoButton = (RadioButton) findViewById(R.id.info_btn);
		shareButton = (RadioButton) findViewById(R.id.share_btn);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
	}

	private void setupPager() {
		if (infoFragment == null) {
			infoFragment = TeacherInfoFragment.createInstance(userInfo, updateUserInfo);
		}
		if (shareFragment == null) {
			shareFragment = KnowledgeShareTopicListFragment.createWithParams(0, 0, 0, userInfo.getAccountId(), canJumpToInfo);
		}
		// The list is filled only while empty, so a repeat call adds no duplicates; the add order
		// fixes the positions 0 and 1 that onPageSelected and switchView rely on.
		if(fragments!=null&&fragments.size() == 0){
			fragments.add(infoFragment);
			fragments.add(shareFragment);
		}
		if (pagerAdapter == null) {
			pagerAdapter = new ListFragmentPagerAdapter<Fragment>(getSupportFragmentManager(), fragments);
		}
		if (!pagerInitialized) {
			viewPager.setOffscreenPageLimit(0);
			viewPager.setOnPageChangeListener(pageChangeListener);
			viewPager.setAdapter(pagerAdapter);
			// Listeners are bound before the default tab is checked, so that check runs its
			// listener; for tab 0 the pager is already at 0 and switchView does nothing.
			bindTabListeners();
			selectDefaultTab();
			pagerInitialized = true;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActivityNavigator.bindBackButton(this);
	}

	private void selectDefaultTab() {
		if (infoButton == null || shareButton == null)return;
		if(defaultTab==1){
			shareButton.setChecked(true);
		}else if(defaultTab==0){
			infoButton.setChecked(true);
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// Checking a button fires its listener, which calls switchView with this same position;
		// the current-item test there ends the chain, so there is no loop.
		@Override
		public void onPageSelected(int position) {
			AppLogger.debug(TAG, "onPageSelected position = " + position);
			switch (position) {
			case 0:
				infoButton.setChecked(true);
				break;
			case 1:
				shareButton.setChecked(true);
				break;
			}
		}
	};

	/**
	 * tag is a page index. After a swipe to page 1, onPageSelected(1) checks the share button,
	 * whose listener calls switchView(1); the current item is already 1, so nothing scrolls again.
	 */
	protected void switchView(int tag) {
		int curPosition = viewPager.getCurrentItem();
		if (curPosition != tag) {
			viewPager.setCurrentItem(tag, true);
			AppLogger.debug(TAG, "switchView tag = " + tag);
			AppLogger.debug(TAG, "switchView curPosition = " + curPosition);
		}
	}

	private void bindTabListeners() {
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking the other button fires that button's listener with false, which is
				// ignored, so the two listeners do not recurse.
				if (isChecked) {
					shareButton.setChecked(false);
					switchView(0);
				}
			}
		};
		infoButton.setOnCheckedChangeListener(listener);

		CompoundButton.OnCheckedChangeListener shareCheckedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					infoButton.setChecked(false);
					switchView(1);
				}
			}
		};
		shareButton.setOnCheckedChangeListener(shareCheckedListener);
	}
}
