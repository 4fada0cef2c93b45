/*
 * Runs a live lesson screen: a video player fragment in a 16:9 frame above a two-page pager
 * (lesson details at index 0, group chat at index 1) whose pages stay in step with two radio tabs.
 * onCreate reads the lesson from the intent, builds the views, shows the player, builds the pager
 * and joins the lesson's chat room, then subscribes to the event bus, posts notification 1101 and
 * warns when media volume is low. onDestroy undoes the bus subscription, the chat room and the
 * notification. Back presses and XMPP events use the lesson's status to choose between a quit
 * dialog, a comment popup or leaving.
 */
package com.midero.teaching.livelesson.activity;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.livelesson.LessonDetailFragment;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.teaching.livelesson.LiveLessonPlayerFragment;
import com.midero.teaching.livelesson.MultiChatFragment;
import com.midero.teaching.message.ChatRoomManager;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.push.NotificationFactory;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 上课界面
 */
public class LiveLessonClassRoomActivity extends BaseActivity {
	private RadioButton lessonInfoButton;
	private RadioButton discussionButton;
	private ViewPager contentPager;
	/**
	 * Must be non-null, because joinMultiChat, leaveMultiChat and onBackPressed read it directly.
	 */
	private LessonItemBean lesson;
	/**
	 * Built once by initPager; index 0 is the details page and index 1 the chat page, matching the
	 * switchTab arguments and the onPageSelected cases.
	 */
	private List<Fragment> fragments;
	private ListFragmentPagerAdapter<Fragment> pagerAdapter;
	private FrameLayout videoContentLayout;
	private CommonDialog quitDialog;
	private RadioGroup tabGroup;
	private LiveLessonPlayerFragment playerFragment;
	private MultiChatFragment chatFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_lesson_class_room_activity);
		// The launching intent must carry a LessonItemBean under "curr_lesson".
		lesson = (LessonItemBean) getIntent().getExtras().get("curr_lesson");
		// initViews has to run first, because initPlayer's initPager sets the adapter on the
		// contentPager found here.
		initViews();
		initPlayer();
		// Registration lets onEventMainThread receive XmppMessageEvent; onDestroy unregisters.
		EventBus.getDefault().register(this);
		NotificationFactory.sendNotification(1101);
		checkSystemVolume(AudioManager.STREAM_MUSIC);
	}

	private void initViews() {
		videoContentLayout = (FrameLayout) findViewById(R.id.video_content_fl);
		// Integer 16:9 height, for example a screen width of 1080 gives 9720 / 16 = 607.
		int height = 9 * AppConfig.screenWidth / 16;
		videoContentLayout.getLayoutParams().height = height;
		contentPager = (ViewPager) findViewById(R.id.class_interaction_content_vp);
		lessonInfoButton = (RadioButton) findViewById(R.id.lesson_info_rb);
		discussionButton = (RadioButton) findViewById(R.id.lesson_discussion_rb);
		// Checked before the listener is attached, so switchTab is not called here; initPager sets
		// the starting page to 1.
		discussionButton.setChecked(true);
		tabGroup = (RadioGroup) findViewById(R.id.radio_btn_layout);
		// Tabs drive the pager, and the page listener below drives the tabs. The loop stops
		// because switchTab does nothing when the pager is already on that page.
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.lesson_info_rb:
					switchTab(0);
					break;
				case R.id.lesson_discussion_rb:
					switchTab(1);
					break;
				}
			}
		});

		contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					lessonInfoButton.setChecked(true);
					break;
				case 1:
					discussionButton.setChecked(true);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void initPlayer() {
		// Kept across rotations, so the same player instance is placed into the new layout's
		// container.
		if (playerFragment == null) {
			playerFragment = LiveLessonPlayerFragment.newInstance(lesson);
		}
		showFragment(R.id.video_content_fl, playerFragment);
		initPager();
		joinMultiChat();
	}

	private void initPager() {
		// The fragment list survives rotations; only a new adapter is made, because contentPager
		// is a fresh view after setContentView.
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
			LessonDetailFragment lessonDetailFragment = LessonDetailFragment.newInstance(lesson);
			lessonDetailFragment.setCanJumpToInfo(false);
			lessonDetailFragment.setShowOnShow(false);
			fragments.add(lessonDetailFragment);
			chatFragment = MultiChatFragment.newInstanceForRoom(lesson);
			fragments.add(chatFragment);
		}
		pagerAdapter = new ListFragmentPagerAdapter<Fragment>(getSupportFragmentManager(), fragments);
		contentPager.setAdapter(pagerAdapter);
		contentPager.setCurrentItem(1);
	}

	private void showFragment(int containerid, Fragment fragment) {
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerid, fragment);
			// Does not throw if the activity state was already saved, for example when this runs
			// from onConfigurationChanged.
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Scoring in the manager is switched off, and the room joined in onCreate is left.
		LiveLessonManager.getInstance().setScoreEnabled(false);
		EventBus.getDefault().unregister(this);
		leaveMultiChat();
		NotificationFactory.cancelNotification(1101);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Tapping the details text jumps the pager to page 0.
		case R.id.lesson_info_tv:
			contentPager.setCurrentItem(0);
			break;
		}
	}

	/**
	 * Takes a page index (0 or 1) and scrolls there only if the pager is on another page.
	 */
	protected void switchTab(int tag) {
		int curPosition = contentPager.getCurrentItem();
		if (curPosition != tag) {
			contentPager.setCurrentItem(tag, true);
			AppLogger.debug(TAG, "switchView tag = " + tag);
			AppLogger.debug(TAG, "switchView curPosition = " + curPosition);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations reload their layout and rerun initViews and initPlayer so that every
		// view field points at the new views. initPlayer also calls joinMultiChat again. Other
		// orientation values do nothing.
		int oritation = getResources().getConfiguration().orientation;
		switch (oritation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setContentView(R.layout.live_lesson_class_room_activity);
			showToast("你当前屏幕旋转为竖屏");
			initViews();
			initPlayer();
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setContentView(R.layout.live_lesson_class_room_activity_landscape);
			showToast("你当前屏幕旋转为横屏");
			initViews();
			initPlayer();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The dialog is built once, and the callback is set again on every press.
		if (quitDialog == null) {
			TextView tvMessage = UplusUtils.createLeftTextView(getString(R.string.confirm_quit_cless_room), this);
			String[] buttons = new String[] { getString(R.string.cancel_button_str),
					getString(R.string.sure_button_str) };
			quitDialog = new CommonDialog(this, tvMessage, buttons, 1);
			quitDialog.setRightTextColor(getResources().getColor(R.color.red));
		}
		quitDialog.setCallback(new DialogListener() {
			@Override
			public void onCancel(Object result) {
				quitDialog.dismiss();
			}

			@Override
			public void onConfirm(Object result) {
				quitDialog.dismiss();
				exitRoom();
			}

			@Override
			public void onDismiss(Object result) {
			}
		});
		// Trace: if the actual status is not 8 and the lesson status is not 9, ask for
		// confirmation. If the actual status is 8, show the comment popup when no flowers were
		// given, otherwise leave. In any other case, meaning lesson status 9, leave at once.
		if (lesson.getActualLessonStatus() != 8
				&& lesson.getLessonStatus() != 9 && quitDialog != null) {
			quitDialog.show();
		} else if (lesson.getActualLessonStatus() == 8) {
			if (chatFragment != null && !chatFragment.hasFlowers()) {
				chatFragment.showCommentPopup();
			} else {
				exitRoom();
			}
		} else {
			exitRoom();
		}

	}

	/**
	 * Clears the manager's selected lesson and resets its last update time to 0 after finishing
	 * the activity.
	 */
	private void exitRoom() {
		this.finish();
		LiveLessonManager.getInstance().setSelectedLesson(null);
		LiveLessonManager.getInstance().setLastUpdateTime(0L);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch down anywhere outside the chat input closes the keyboard; the event is still
		// dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (chatFragment != null && !chatFragment.isInsideChatInput(ev.getRawX(), ev.getRawY())) {
				AppLogger.debug(TAG, "ACTION_DOWN not isInChartInput");
				hideKeyboard();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void onEventMainThread(XmppMessageEvent event) {
		String id = event.getId();
		// After an XMPP reconnection the chat room is joined again.
		if ("ID_XMPP_RECONNECTION_SUCESSFUL".equals(id)) {
			joinMultiChat();
		} else if ("live_course_tip".equals(id)) {
			// The event must carry "lesson_status" as an Integer, because the cast unboxes it to
			// int.
			String lessonId = (String) event.getContentValue("lesson_id");
			int lesson_status = (Integer) event.getContentValue("lesson_status");
			// Only tips for this lesson count; each matching tip stores the lesson as the
			// manager's selected lesson after any status handling.
			if (lesson != null && lesson.getLessonId().equals(lessonId)) {
				switch (lesson_status) {
				case 8:// 由上课改为回放
					if (chatFragment != null && !chatFragment.hasFlowers()) {
						chatFragment.showCommentPopup();
					}
					break;
				}
				LiveLessonManager.getInstance().setSelectedLesson(lesson);
			}
		}
	}

	public void joinMultiChat() {
		AppLogger.debug(TAG, "joinMulitChat");
		// Lessons with an empty room id skip the chat room entirely.
		if (!TextUtils.isEmpty(lesson.getRoomId())) {
			ChatRoomManager.getInstance().joinRoomAsync(lesson.getRoomId(), lesson.getRoomPassword(),
					new ChatRoomManager.JoinCallback() {
						@Override
						public void onJoinResult(boolean result) {
							// leave again if the activity finished while joining
							if (result && LiveLessonClassRoomActivity.this.isFinishing()) {
								leaveMultiChat();
							}
						}
					});
		}
	}

	public void leaveMultiChat() {
		if (!TextUtils.isEmpty(lesson.getRoomId())) {
			ChatRoomManager.getInstance().leaveRoom();
		}
	}

	private void checkSystemVolume(int streamId) {
		AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		int streamMaxVolume = audioManager.getStreamMaxVolume(streamId);
		int streamVolume = audioManager.getStreamVolume(streamId);
		// Warns at 20% or less; for example max 15 and current 3 gives 0.2 and shows the toast,
		// while current 4 gives about 0.27. The max > 0 test keeps a zero maximum from being
		// divided by.
		if (streamMaxVolume > 0 && streamVolume * 1f / streamMaxVolume <= 0.2f) {
			AppLogger.info(TAG, "tipVolumeInternal max : " + streamMaxVolume + ", current : " + streamVolume);
			showToast(getString(R.string.volume_is_low_tip));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys always adjust the media stream with the system volume UI and report the key
		// as handled; all other keys go to the superclass.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
}
