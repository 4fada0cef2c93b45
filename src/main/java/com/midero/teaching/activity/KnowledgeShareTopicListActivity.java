package com.midero.teaching.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.common.TipsManager;
import com.midero.uplus.event.KnowledgeShareNewMsgEvent;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.knowledgeshare.KnowledgeShareManager;
import com.midero.uplus.knowledgeshare.KnowledgeShareTopicListFragment;
import com.midero.uplus.util.ActivityStyler;
import com.midero.uplus.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeShareTopicListActivity extends BaseActivity {

	/**
	 * These are read from the manager when the activity is constructed, and saveAndRefreshCurrent
	 * writes them back.
	 */
	int cachedTopicId = KnowledgeShareManager.getInstance().getTopicId();
	int cachedSubjectId = KnowledgeShareManager.getInstance().getSubjectId();
	/**
	 * This must stay a constant variable, because onActivityResult uses it as a case label.
	 */
	private final int topicRequestCode = 768;
	private TextView unreadCountView;
	private View messageButton;
	private List<RadioButton> radioButtons;
	CheckedTextView titleText;

	ViewPager viewPager;
	List<Fragment> fragments;
	private ListFragmentPagerAdapter<Fragment> pagerAdapter;
	RadioGroup subjectRadioGroup;
	PopupWindow menuPopup;
	private Button addButton;
	HorizontalScrollView subjectRadioLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledge_share_topic_list_activity);

		setupPages();
		bindViews();
		// The task is posted instead of run inline, so it runs after onCreate returns, when the
		// views bound above are in place.
		handler.postDelayed(new DeferredInitTask(this), 10);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActivityStyler.apply(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This pairs with unregister in onPause. Unread events are not delivered while the
		// activity is paused.
		EventBus.getDefault().register(this);
	}

	private void setupPages() {
		initFragments();
	}

	private void initFragments() {
		fragments = new ArrayList<Fragment>();
		// Eleven pages are created, one for each radio button added in bindViews. They are in the
		// same order, so position i in fragments and position i in radioButtons stand for the same
		// entry.
		addTopicFragment(0);
		addTopicFragment(103);
		addTopicFragment(104);
		addTopicFragment(100);
		addTopicFragment(106);
		addTopicFragment(107);
		addTopicFragment(165);
		addTopicFragment(265);
		addTopicFragment(166);
		addTopicFragment(105);
		addTopicFragment(-1);
		pagerAdapter = new ListFragmentPagerAdapter<Fragment>(getSupportFragmentManager(), fragments);
	}

	private void addTopicFragment(int topicId) {
		KnowledgeShareTopicListFragment fragment = KnowledgeShareTopicListFragment.newInstance(topicId);
		fragments.add(fragment);
	}

	private void bindViews() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// Two pages on each side of the current one are kept alive.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);

		messageButton = findViewById(R.id.message_btn);
		messageButton.setOnClickListener(this);
		unreadCountView = (TextView) findViewById(R.id.unread_count);

		radioButtons = new ArrayList<RadioButton>();
		RadioButton radioAll = (RadioButton) findViewById(R.id.radio_all);
		RadioButton radioMath = (RadioButton) findViewById(R.id.radio_math);
		RadioButton radioEnglish = (RadioButton) findViewById(R.id.radio_english);
		RadioButton radioChinese = (RadioButton) findViewById(R.id.radio_chinese);
		RadioButton radioPhysics = (RadioButton) findViewById(R.id.radio_physics);

		RadioButton radioChemistry = (RadioButton) findViewById(R.id.radio_chemistry);
		RadioButton radioBiological = (RadioButton) findViewById(R.id.radio_biological);
		RadioButton radioHistory = (RadioButton) findViewById(R.id.radio_history);
		RadioButton radioGeography = (RadioButton) findViewById(R.id.radio_geography);
		RadioButton radioPolitical = (RadioButton) findViewById(R.id.radio_political);
		RadioButton radioOther = (RadioButton) findViewById(R.id.radio_other);

		radioButtons.add(radioAll);
		radioButtons.add(radioMath);
		radioButtons.add(radioEnglish);
		radioButtons.add(radioChinese);
		radioButtons.add(radioPhysics);
		radioButtons.add(radioChemistry);
		radioButtons.add(radioBiological);
		radioButtons.add(radioHistory);
		radioButtons.add(radioGeography);
		radioButtons.add(radioPolitical);
		radioButtons.add(radioOther);

		subjectRadioGroup = (RadioGroup) findViewById(R.id.subject_radio_group);
		subjectRadioGroup.setOnCheckedChangeListener(new SubjectCheckedListener(this));

		titleText = (CheckedTextView) findViewById(R.id.title_text);
		titleText.setOnClickListener(this);
		viewPager.setOnPageChangeListener(pageChangeListener);

		updateUnreadCount(0);
		addButton = (Button) findViewById(R.id.add);
		addButton.setOnClickListener(new AddClickListener(this));
		subjectRadioLayout = (HorizontalScrollView) findViewById(R.id.subject_radio_layout);
	}

	private void selectSubject(int subjectId) {
		// subjectId is a list position from 0 to 10, not a resource id. Any other value throws
		// IndexOutOfBoundsException.
		RadioButton radioButton = radioButtons.get(subjectId);
		radioButton.setChecked(true);
	}

	public void onEventMainThread(KnowledgeShareNewMsgEvent event) {
		LogUtils.i(tag, "onEvent KnowledgeShareNewMsgEvent " + event);
		updateUnreadCount(event.getUnreadCount());
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.title_text:
			showMenuPopup();
			break;
		case R.id.message_btn:
			// The badge is cleared before the messages screen opens.
			updateUnreadCount(0);
			openActivity(KnowledgeShareMessagesAct.class);
			break;
		}
	}

	private void updateUnreadCount(int unreadCount) {
		if (unreadCount <= 0) {
			unreadCountView.setVisibility(View.GONE);
		} else {
			// A count of 150 shows "99+" and a count of 7 shows "7". Zero or a negative count
			// hides the badge.
			String count = unreadCount > 99 ? "99+" : unreadCount + "";
			unreadCountView.setText(count);
			unreadCountView.setVisibility(View.VISIBLE);
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener(this);

	final void saveAndRefreshCurrent() {
		// The cached ids are persisted first, then only the visible page is refreshed.
		KnowledgeShareManager.getInstance().saveTopicId(cachedTopicId);
		KnowledgeShareManager.getInstance().saveSubjectId(cachedSubjectId);

		// The cast holds because initFragments adds only KnowledgeShareTopicListFragment pages.
		KnowledgeShareTopicListFragment topicFragment = (KnowledgeShareTopicListFragment) fragments.get(viewPager
				.getCurrentItem());
		topicFragment.refresh();
	}

	private void refreshAllFragments() {
		for (Fragment fragment : fragments) {
			((KnowledgeShareTopicListFragment) fragment).reload(true);
		}
	}

	private void showMenuPopup() {
		// The popup is built on first use and reused on later taps.
		if (menuPopup == null) {
			View contentView = this.getLayoutInflater().inflate(R.layout.knowledge_share_menu_layout, null);
			menuPopup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			menuPopup.setFocusable(true);
			menuPopup.setOutsideTouchable(true);
			// The popup needs a background drawable before outside touches and Back can dismiss
			// it. A transparent one adds nothing visible.
			menuPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
			RadioGroup menuGroup = (RadioGroup) contentView.findViewById(R.id.menu_group);
			menuGroup.check(R.id.knowledge_share_cateory_type_all);
			menuGroup.setOnCheckedChangeListener(new MenuCheckedListener(this));
			contentView.setOnClickListener(new MenuClickListener(this));
			menuPopup.setOnDismissListener(new MenuDismissListener(this));
		}
		// The negative offset lifts the popup by the arrow dimension, so it overlaps the title.
		int yoffset = -getResources().getDimensionPixelSize(R.dimen.popup_menu_arrow_up_off);
		menuPopup.showAsDropDown(titleText, 0, yoffset);
		titleText.setChecked(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the topic request reloads every page.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case topicRequestCode:
				refreshAllFragments();
				break;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			LogUtils.d(tag, "onWindowFocusChanged hasFocus = " + hasFocus);
			TipsManager.getInstance().showAddTip(addButton);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handed to the hosting activity. This assumes the activity is embedded, since
		// getParent() returns null otherwise.
		getParent().onBackPressed();
	}

	final int indexOfRadioId(int checkedId) {
		for (int i = 0; i < radioButtons.size(); i++) {
			if (checkedId == radioButtons.get(i).getId()) {
				return i;
			}
		}
		// Returns -1 when checkedId belongs to none of the radio buttons.
		return -1;
	}

	Runnable scrollRunnable;

	final void scrollToSubject(int subject) {
		View view = subjectRadioGroup.getChildAt(subject);

		// Any pending scroll is dropped, so only the latest request runs.
		if (scrollRunnable != null) {
			handler.removeCallbacks(scrollRunnable);
		}

		scrollRunnable = new ScrollToSubjectTask(this, view);
		handler.post(scrollRunnable);
	}
}
