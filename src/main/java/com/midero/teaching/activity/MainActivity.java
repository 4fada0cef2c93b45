package com.midero.teaching.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.login.LoginManager;
import com.midero.teaching.messagecenter.MessageChatEvent;
import com.midero.teaching.livelesson.activity.LiveLessonActivity;
import com.midero.teaching.livelesson.activity.TeacherLiveLessonActivity;
import com.midero.teaching.reservelesson.activity.ReserveLessonActivity;
import com.midero.teaching.reservelesson.activity.ReserveTutorActivity;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.openactivity.OpenActivityUtils;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppActivityManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: a tab per section, each tab an activity run as this activity's child (the
 * children hand Back to this one). Students and teachers get their own sets of tabs. It is
 * started with CLEAR_TOP, so later starts arrive in onNewIntent: INTENT_PARAM_TAB selects a tab
 * and OPEN_ACTIVITY_PARAMS open a page on top (a deep link); a start that only brings the app
 * back from the background (FROM_BACKGROUND) changes nothing.
 */
public class MainActivity extends TabActivity {

	private static final String TAG = "MainActivity";

	/** Tab of the teachers a student can call. */
	public static final String TAB_TEACHER_LIST = "tab_teacher_list";
	/** Tab of the student's reserved lessons. */
	public static final String TAB_STUDENT_RESERVE_LESSON = "tab_student_reserve_lesson";
	/** Tab of the live lessons. */
	public static final String TAB_LIVE_LESSON = "LIVE_LESSON";
	/** Tab of the teaching history. */
	public static final String TAB_TEACHING_HISTORY = "tab_teaching_history";
	/** Tab of the teacher's reserved lessons. */
	public static final String TAB_TEACHER_RESERVE_LESSON = "tab_teacher_reserve_lesson";
	/** Tab of the knowledge share. */
	public static final String TAB_KNOWLEDGE_SHARE = "tab_knowledge_share";
	/** Tab of the personal center. */
	public static final String TAB_PERSONAL_CENTER = "tab_personal_center";

	private TabHost tabHost;

	/** Badge view of each tab, by tag. */
	private Map<String, View> badgeViews = new HashMap<String, View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.info(TAG, "onCreate intent:" + UplusUtils.describeIntent(getIntent()));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		// Kept in the app's activity stack as BaseActivity does, so the kicked-out dialog and
		// finishAllActivities reach the main screen too.
		AppActivityManager.getInstance().addActivity(this);
		// The layout's TabHost, which TabActivity has set up for activity tabs. On a device this is
		// what getTabHost() returns; under Robolectric getTabHost() gives a detached TabHost.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// A main screen restored without a login in this process logs the saved account in again.
		if (!LoginManager.getInstance().isLoggedIn()) {
			LoginManager.getInstance().autoLogin(null);
		}

		UserInfo user = UserInfoManager.getInstance().getUserInfo();
		if (user == null || user.isStudent()) {
			initStudentTabs();
		} else {
			initTeacherTabs();
		}
		EventBus.getDefault().register(this);
		handleIntent(getIntent());
	}

	private void initStudentTabs() {
		addTab(TAB_TEACHER_LIST, R.string.tab_teacher_list, TeacherListActivity.class);
		addTab(TAB_STUDENT_RESERVE_LESSON, R.string.tab_reserve_lesson, ReserveLessonActivity.class);
		addTab(TAB_LIVE_LESSON, R.string.tab_live_lesson, LiveLessonActivity.class);
		addTab(TAB_TEACHING_HISTORY, R.string.tab_teaching_history, TeachingHistoryActivity.class);
		addTab(TAB_KNOWLEDGE_SHARE, R.string.tab_knowledge_share, KnowledgeShareTopicListActivity.class);
		addTab(TAB_PERSONAL_CENTER, R.string.tab_personal_center, SettingsAct.class);
	}

	private void initTeacherTabs() {
		addTab(TAB_TEACHER_RESERVE_LESSON, R.string.tab_reserve_lesson, ReserveTutorActivity.class);
		addTab(TAB_LIVE_LESSON, R.string.tab_live_lesson, TeacherLiveLessonActivity.class);
		addTab(TAB_TEACHING_HISTORY, R.string.tab_teaching_history, TeacherTeachingHistoryActivity.class);
		addTab(TAB_KNOWLEDGE_SHARE, R.string.tab_knowledge_share, KnowledgeShareTopicListActivity.class);
		addTab(TAB_PERSONAL_CENTER, R.string.tab_personal_center, SettingsAct.class);
	}

	private void addTab(String tag, int labelResId, Class<?> activityClass) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.main_tab_indicator, tabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(R.id.tab_title)).setText(labelResId);
		badgeViews.put(tag, indicator.findViewById(R.id.tab_badge));
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, activityClass)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLogger.info(TAG, "onNewIntent intent:" + UplusUtils.describeIntent(intent));
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent == null || "com.midero.teaching.action.FROM_BACKGROUND".equals(intent.getAction())) {
			return;
		}
		String tab = intent.getStringExtra("INTENT_PARAM_TAB");
		if (!TextUtils.isEmpty(tab)) {
			selectTab(tab);
		}
		Bundle openParams = intent.getBundleExtra("com.midero.teaching.extra.OPEN_ACTIVITY_PARAMS");
		if (openParams != null) {
			OpenActivityUtils.openActivity(this, openParams);
		}
	}

	/**
	 * Shows the tab with this tag; a tag this user's tabs lack is ignored.
	 */
	private void selectTab(String tag) {
		if (badgeViews.containsKey(tag)) {
			tabHost.setCurrentTabByTag(tag);
		} else {
			AppLogger.info(TAG, "selectTab no tab:" + tag);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppActivityManager.getInstance().setBaseActivity(this);
		refreshBadges();
	}

	/**
	 * The personal center's badge: new fans, feedback answers, activities, app update, messages
	 * or coupons.
	 */
	public void updatePersonalCenterBadge() {
		UnreadManager unread = UnreadManager.getInstance();
		boolean hasNew = unread.getMyNewFansCount() > 0 || unread.hasNewFeed() || unread.hasNewActivity()
				|| unread.hasUpdateAvailable() || unread.hasUnread(12) || unread.hasUnread(13);
		showBadge(TAB_PERSONAL_CENTER, hasNew);
	}

	private void refreshBadges() {
		UnreadManager unread = UnreadManager.getInstance();
		showBadge(TAB_STUDENT_RESERVE_LESSON, unread.hasReserveCourseTip());
		showBadge(TAB_LIVE_LESSON, unread.getLiveCourseTip());
		updatePersonalCenterBadge();
	}

	private void showBadge(String tag, boolean visible) {
		View badge = badgeViews.get(tag);
		if (badge != null) {
			badge.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void onEventMainThread(XmppMessageEvent event) {
		String id = event.getId();
		if ("live_course_tip".equals(id) || "reserve_course_tip".equals(id) || "fans_count".equals(id)
				|| "my_coupon".equals(id) || "new_comment".equals(id)) {
			refreshBadges();
		}
	}

	public void onEventMainThread(MessageChatEvent event) {
		updatePersonalCenterBadge();
	}

	/**
	 * Children hand Back to this activity: the app goes to the background and keeps its session.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppActivityManager.getInstance().setBaseActivity(null);
	}

	@Override
	protected void onDestroy() {
		AppActivityManager.getInstance().removeActivity(this);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
