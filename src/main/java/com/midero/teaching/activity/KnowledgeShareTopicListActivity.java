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
import com.midero.teaching.knowledgeshare.KnowledgeShareManager;
import com.midero.teaching.knowledgeshare.KnowledgeShareTopicListFragment;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareAddActivity;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareMessagesAct;
import com.midero.uplus.event.KnowledgeShareNewMsgEvent;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeShareTopicListActivity extends BaseActivity {

	/**
	 * These are read from the manager when the activity is constructed, and saveAndRefreshCurrent
	 * writes them back.
	 */
	int cachedTopicId = KnowledgeShareManager.getInstance().getSortOrder();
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
		ActivityNavigator.bindBackButton(this);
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
		KnowledgeShareTopicListFragment fragment = KnowledgeShareTopicListFragment.createWithSubject(topicId);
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
		AppLogger.info(TAG, "onEvent KnowledgeShareNewMsgEvent " + event);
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
			startActivity(new Intent(this, KnowledgeShareMessagesAct.class));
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
		// The cached ids are saved in the manager first, then only the visible page is refreshed.
		KnowledgeShareManager.getInstance().setSortOrder(cachedTopicId);
		KnowledgeShareManager.getInstance().saveSubjectId(cachedSubjectId);

		// The cast holds because initFragments adds only KnowledgeShareTopicListFragment pages.
		KnowledgeShareTopicListFragment topicFragment = (KnowledgeShareTopicListFragment) fragments.get(viewPager
				.getCurrentItem());
		topicFragment.refreshOnShow();
	}

	private void refreshAllFragments() {
		for (Fragment fragment : fragments) {
			((KnowledgeShareTopicListFragment) fragment).setNeedRefresh(true);
			((KnowledgeShareTopicListFragment) fragment).refreshOnShow();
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
			AppLogger.debug(TAG, "onWindowFocusChanged hasFocus = " + hasFocus);
			TipManager.getInstance().showTopicListAddTipIfNeeded(addButton);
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

	/**
	 * Runs once after onCreate. It shows the subject page and the category title kept in the
	 * manager, so the hub reopens where the user left it.
	 */
	static final class DeferredInitTask implements Runnable {
		private final KnowledgeShareTopicListActivity activity;

		DeferredInitTask(KnowledgeShareTopicListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.isFinishing()) {
				return;
			}
			activity.titleText.setText(KnowledgeShareManager.getInstance().getCategoryName(activity.cachedTopicId));
			// Checking the radio button moves the pager through SubjectCheckedListener.
			activity.selectSubject(activity.cachedSubjectId);
			activity.scrollToSubject(activity.cachedSubjectId);
		}
	}

	/**
	 * A checked subject button turns the pager to the page at the same position.
	 */
	static final class SubjectCheckedListener implements RadioGroup.OnCheckedChangeListener {
		private final KnowledgeShareTopicListActivity activity;

		SubjectCheckedListener(KnowledgeShareTopicListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int index = activity.indexOfRadioId(checkedId);
			// A page that is already shown is not set again, so PageChangeListener checking the
			// button of a swiped-to page does not loop back here.
			if (index >= 0 && activity.viewPager.getCurrentItem() != index) {
				activity.viewPager.setCurrentItem(index);
			}
		}
	}

	/**
	 * Opens the add screen. Its OK result comes back to onActivityResult, which reloads every page.
	 */
	static final class AddClickListener implements View.OnClickListener {
		private final KnowledgeShareTopicListActivity activity;

		AddClickListener(KnowledgeShareTopicListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, KnowledgeShareAddActivity.class);
			activity.startActivityForResult(intent, activity.topicRequestCode);
		}
	}

	/**
	 * A selected page checks its subject button, scrolls it into view, and becomes the cached
	 * subject before the page is refreshed.
	 */
	static final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final KnowledgeShareTopicListActivity activity;

		PageChangeListener(KnowledgeShareTopicListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			activity.cachedSubjectId = position;
			activity.selectSubject(position);
			activity.scrollToSubject(position);
			activity.saveAndRefreshCurrent();
		}
	}

	/**
	 * The category chosen in the menu becomes the cached sort order and the title, and the
	 * visible page reloads with it. Other pages pick it up when they are shown.
	 */
	static final class MenuCheckedListener implements RadioGroup.OnCheckedChangeListener {
		private final KnowledgeShareTopicListActivity activity;

		MenuCheckedListener(KnowledgeShareTopicListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int categoryType;
			// The codes are those of KnowledgeShareManager.getCategoryName.
			switch (checkedId) {
			case R.id.knowledge_share_cateory_type_10012:
				categoryType = 10012;
				break;
			case R.id.knowledge_share_cateory_type_10013:
				categoryType = 10013;
				break;
			case R.id.knowledge_share_cateory_type_10016:
				categoryType = 10016;
				break;
			case R.id.knowledge_share_cateory_type_10014:
				categoryType = 10014;
				break;
			default:
				categoryType = 0;
				break;
			}
			activity.cachedTopicId = categoryType;
			activity.titleText.setText(KnowledgeShareManager.getInstance().getCategoryName(categoryType));
			activity.saveAndRefreshCurrent();
			activity.menuPopup.dismiss();
		}
	}

	/**
	 * A tap on the menu's background closes it.
	 */
	static final class MenuClickListener implements View.OnClickListener {
		private final KnowledgeShareTopicListActivity activity;

		MenuClickListener(KnowledgeShareTopicListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.menuPopup.dismiss();
		}
	}

	/**
	 * The title's checked state marks the menu as open, so it is cleared when the menu closes.
	 */
	static final class MenuDismissListener implements PopupWindow.OnDismissListener {
		private final KnowledgeShareTopicListActivity activity;

		MenuDismissListener(KnowledgeShareTopicListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDismiss() {
			activity.titleText.setChecked(false);
		}
	}

	/**
	 * Scrolls the subject bar so the given button sits in its middle, as far as the bar allows.
	 */
	static final class ScrollToSubjectTask implements Runnable {
		private final KnowledgeShareTopicListActivity activity;
		private final View view;

		ScrollToSubjectTask(KnowledgeShareTopicListActivity activity, View view) {
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void run() {
			HorizontalScrollView scrollView = activity.subjectRadioLayout;
			int x = view.getLeft() - (scrollView.getWidth() - view.getWidth()) / 2;
			scrollView.smoothScrollTo(x, 0);
			activity.scrollRunnable = null;
		}
	}
}
