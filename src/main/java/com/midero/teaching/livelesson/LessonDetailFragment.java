/*
 * Shows one live lesson passed in as a serialized LessonItemBean: its name with an optional
 * category tag, time range, teacher avatar and name, seat limit, counts, score and description,
 * plus a button to focus the teacher. onCreate reads the lesson from the arguments, and
 * onCreateView binds the views before filling them, so bindData depends on both. Tapping the
 * avatar may open TeacherInfoActivity. Tapping the focus icon while not focused asks
 * StudentManager to focus the teacher and, on success, posts a sticky FocusChangedEvent. A
 * separate eventListener object, registered from onCreate to onDestroy, keeps the lesson's teacher
 * info in step with presence and focus events for the same account.
 */
package com.midero.teaching.livelesson;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.TeacherInfoActivity;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.event.PresenceChangedEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public class LessonDetailFragment extends BaseFragment {
	TextView lessonNameTv;
	TextView dayDescTv;
	TextView durTimeTv;
	ImageView headImg;
	TextView teacherDescTv;
	TextView planNumTv;
	/**
	 * Set in onCreate from the arguments; bindData, the click handlers and both event handlers
	 * read it and its teacher info.
	 */
	private LessonItemBean lesson;
	private TextView interactCountTv;
	private TextView payNumTv;
	private TextView phaseAndSubjectTv;
	private TextView evaluateScoreTv;
	private LinearLayout satisfactionLayout;
	private TextView lessonDetailDescTv;
	private LinearLayout planNumDescLayout;
	private View onShowView;

	private ImageView focusIv;
	/**
	 * Seeded from the teacher info in bindData and checked by the focus click, so a tap while true
	 * sends no request.
	 */
	private boolean focused;

	private View applicablePeopleLayout;
	private TextView applicablePeopleTv;
	private View applicablePeopleFullLine;

	/**
	 * Read when the avatar is tapped, so changing it through the setter takes effect on the next
	 * tap.
	 */
	private boolean canJumpToInfo = true;
	/**
	 * Read only in bindData, so setShowOnShow must be called before onCreateView to have any
	 * effect.
	 */
	private boolean showOnShow = true;
	private static String EXTRA_LESSON_DETAIL = "extra_lesson_detail";

	public static LessonDetailFragment newInstance(LessonItemBean lesson) {
		Bundle args = new Bundle();
		// Stored as a Serializable in the arguments, so the lesson comes back through getArguments
		// in onCreate even when the fragment is recreated.
		args.putSerializable(EXTRA_LESSON_DETAIL, lesson);
		LessonDetailFragment fragment = new LessonDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The separate listener object is registered, not the fragment, so only its two
		// onEventMainThread methods receive events. Because it stays registered until onDestroy,
		// teacher info is updated even while no view exists.
		EventBus.getDefault().register(eventListener);
		lesson = (LessonItemBean) getArguments().get(EXTRA_LESSON_DETAIL);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(
				R.layout.lesson_detail_fragment_layout, null);
		bindViews(contentView);
		// Must follow bindViews because every view field it writes is assigned there.
		bindData();
		return contentView;
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(eventListener);
		super.onDestroy();
	}

	/**
	 * Loader and avatar display options shared by every displayImage call for the teacher's head
	 * image.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = UplusUtils
			.getAvatarOptions(false);

	private void bindViews(ViewGroup v) {
		lessonNameTv = (TextView) v.findViewById(R.id.lesson_name_tv);
		dayDescTv = (TextView) v.findViewById(R.id.day_desc_tv);
		durTimeTv = (TextView) v.findViewById(R.id.dur_time_tv);
		headImg = (ImageView) v.findViewById(R.id.head_img);
		phaseAndSubjectTv = (TextView) v
				.findViewById(R.id.phase_and_subject_tv);
		planNumTv = (TextView) v.findViewById(R.id.plan_num_tv);
		teacherDescTv = (TextView) v.findViewById(R.id.teacher_des_text);
		payNumTv = (TextView) v.findViewById(R.id.pay_num_tv);
		interactCountTv = (TextView) v.findViewById(R.id.interact_count_tv);
		satisfactionLayout = (LinearLayout) v
				.findViewById(R.id.lesson_satuation_ll);
		evaluateScoreTv = (TextView) v.findViewById(R.id.evaluate_score_tv);
		lessonDetailDescTv = (TextView) v
				.findViewById(R.id.lesson_detail_desc_tv);
		planNumDescLayout = (LinearLayout) v.findViewById(R.id.plan_num_desc_Ll);
		onShowView = v.findViewById(R.id.on_show);
		focusIv = (ImageView) v.findViewById(R.id.focus_iv);
		applicablePeopleLayout = v
				.findViewById(R.id.lesson_applicable_people_ll);
		applicablePeopleTv = (TextView) v
				.findViewById(R.id.lesson_applicable_people_tv);
		applicablePeopleFullLine = v
				.findViewById(R.id.below_lesson_applicable_people_full_line);
		focusIv.setClickable(true);
		focusIv.setOnClickListener(clickListener);
	}

	private void bindData() {
		focused = lesson.getTeacherInfo().getIfBeenFocus();

		// A category of 0 means no tag, and the plain name is shown. Otherwise the name is
		// prefixed with "@ " and passed to addDrawableSpans together with the tag drawable.
		int tagResId = lesson.getCourseCategory();
		CharSequence lessonName;
		if (tagResId != 0) {
			Drawable d = ReserveLessonManager.getTagDrawable(getActivity(),
					tagResId);
			lessonName = UplusUtils.addDrawableSpans(
					"@ " + lesson.getLessonName(), new Drawable[]{d});
		} else {
			lessonName = lesson.getLessonName();
		}
		this.lessonNameTv.setText(lessonName);
		dayDescTv.setText(UplusUtils.formatTimeRangeSimple(lesson.getStartTime(), lesson.getEndTime()));
		durTimeTv.setText(getString(R.string.lesson_dur,
				lesson.getTotalTime()));
		UserInfo teacherInfo = lesson.getTeacherInfo();
		String headURL = teacherInfo.getHeadPortraitUrl();
		AppLogger.debug(tag, "headURL: " + headURL);
		imageLoader.displayImage(teacherInfo.getHeadPortraitUrl(), headImg,
				displayOptions);
		teacherDescTv.setText(teacherInfo.getLastName()
				+ getString(R.string.teacher));
		// A null or empty text hides both the row and its divider line, so no blank row or stray
		// line is left.
		if (lesson.getApplicablePeople() == null || lesson.getApplicablePeople().isEmpty()) {
			applicablePeopleLayout.setVisibility(View.GONE);
			applicablePeopleFullLine.setVisibility(View.GONE);
		} else {
			applicablePeopleLayout.setVisibility(View.VISIBLE);
			applicablePeopleTv.setText(lesson.getApplicablePeople());
			applicablePeopleFullLine.setVisibility(View.VISIBLE);
		}
		phaseAndSubjectTv.setText(teacherInfo.getPhaseName()
				+ UplusUtils.getSubjectName(lesson.getTeacherInfo()
						.getTeachingSubject()));
		// The on-show view needs both the showOnShow flag and a status of 2. The satisfaction row
		// below depends only on a status of 3.
		if (showOnShow && lesson.getLessonStatus() == 2) {
			onShowView.setVisibility(View.VISIBLE);
		} else {
			onShowView.setVisibility(View.GONE);
		}
		payNumTv.setText(getString(R.string.pay_num, "" + lesson.getPayNum()));
		// A seat count of 0 or less shows the no-limit text; for example, 30 fills the limit
		// string with "30".
		if (lesson.getSits() > 0) {
			planNumTv.setText(getString(R.string.limit_num, "" + lesson.getSits()));
		} else {
			planNumTv.setText(getString(R.string.no_limit_lesson));
		}
		if (lesson.getLessonStatus() == 3) {
			satisfactionLayout.setVisibility(View.VISIBLE);
		} else {
			satisfactionLayout.setVisibility(View.GONE);
		}
		if (focused) {
			updateFocusIcon(true);
		} else {
			updateFocusIcon(false);
		}
		interactCountTv.setText(getString(R.string.comment_count,
				"" + lesson.getInteractCount()));
		evaluateScoreTv.setText(TeacherManager.formatScore(lesson
				.getTeacherInfo().getScore()));
		lessonDetailDescTv.setText(lesson.getLessonDes());
		// The avatar and the focus icon share clickListener, which tells them apart by view id.
		headImg.setOnClickListener(clickListener);
	}

	public void setCanJumpToInfo(boolean canJumpToInfo) {
		this.canJumpToInfo = canJumpToInfo;
	}

	public void setShowOnShow(boolean showOnShow) {
		this.showOnShow = showOnShow;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_img:
				// The extras carry the teacher info and false under the jump-flag key. The
				// statistics event is tracked only when the page is actually opened.
				if (canJumpToInfo) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("DATA_USER_INFO",
							lesson.getTeacherInfo());
					bundle.putBoolean("flag_can_jump_to_info",
							false);
					Intent intent = new Intent(getActivity(),
							TeacherInfoActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					Statistics.getInstance()
							.trackEvent(
									2104,
									"\u76f4\u64ad\u8bfe\u8be6\u60c5");
				}
				break;
			case R.id.focus_iv:
				// Only an unfocused state sends a request. The icon is made unclickable until the
				// response arrives, so repeated taps cannot send duplicate requests, and both
				// response branches make it clickable again.
				if (!focused) {
					focusIv.setClickable(false);

					StudentManager.getInstance().focusTeacher(
							lesson.getTeacherInfo().getAccountId(), true,
							new OnResponseListener() {

								@Override
								public void onResponse(NetResponse response) {
									if (NetResponse.isSucess(response)) {
										updateFocusIcon(true);
										focusIv.setClickable(true);
										// The fan count comes from the response data under
										// "fans_num" as a Long and is unboxed into the event.
										long fansNum = (Long) response
												.getData("fans_num");
										// A sticky post also reaches subscribers that register
										// later. This fragment's own eventListener receives it as
										// well and updates the stored teacher info.
										postFocusChange(true, fansNum);
										focused = !focused;
										updateFocusIcon(focused);

										Statistics.getInstance()
												.trackEvent(
														2201,
														"\u76f4\u64ad\u8bfe\u8be6\u60c5");
									} else {
										focusIv.setClickable(true);
										// Shows the response's description, or the focus-failed
										// string when the response gives none.
										showToast(NetResponse.getDesc(response,
												ResourceCache.getString(R.string.focus_failed_tip)));
									}
								}
							});
				}
				break;
			default:
				break;
			}
		}
	};

	private void updateFocusIcon(boolean focused) {
		if (focused) {
			focusIv.setImageResource(R.drawable.btn_has_focused_bg);
		} else {
			focusIv.setImageResource(R.drawable.btn_add_focuse_bg);
		}
	}

	private void postFocusChange(boolean focused, long fansNum) {
		// The event carries the teacher's account id so each listener can check that it refers to
		// its own teacher.
		FocusChangedEvent event = new FocusChangedEvent();
		event.setFansNum(fansNum);
		event.setFocused(focused);
		event.setAccountId(lesson.getTeacherInfo().getAccountId());
		EventBus.getDefault().postSticky(event);
	}

	public Object eventListener = new Object() {
		// Compares the event's jid with the teacher's account id and copies the presence type only
		// on a match where the type differs. Nothing on screen is redrawn here.
		public void onEventMainThread(PresenceChangedEvent event) {
			AppLogger.debug(tag, "onEvent PresenceChangedEvent " + event);
			String bareJID = event.getJid();
			UserInfo teacher = lesson.getTeacherInfo();
			if (teacher.getAccountId().equals(bareJID)) {
				if (teacher.getPresenceType() != event.getPresenceType()) {
					teacher.setPresenceType(event.getPresenceType());
				}
			}
		}

		public void onEventMainThread(FocusChangedEvent event) {
			AppLogger.debug(tag, "onEvent FocusChangedEvent " + event);
			UserInfo userinfo = lesson.getTeacherInfo();
			// Fan count and focus flag are updated together only when the focus state differs. An
			// event with the same focus state but a new fan count leaves the stored count
			// unchanged. The focused field and the icon are not touched here.
			if (userinfo.getAccountId().equals(event.getAccountId())) {
				if (userinfo.getIfBeenFocus() != event.isFocused()) {
					userinfo.setIfBeenFocus(event.isFocused());
					userinfo.setFansNum(event.getFansNum());
				}
			}
		}
	};
}
