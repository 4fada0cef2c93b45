/*
 * Shows the end-of-session screen for a student: a rating of up to five flowers, a three-level
 * grade, a button to follow the teacher, and a recommended lesson card. onCreate reads the
 * teacher, session, duration and recommendation from intent extras, then initViews wires the
 * widgets. When no duration was passed, pollTutorData asks the server for the time and the
 * recommendation and retries once after five seconds. The flower and radio listeners fill
 * flowerCount and evaluateLevel, which submitEvaluation sends; the activity finishes when the
 * response arrives. hasNavigated switches submission from a blocking progress dialog to a toast
 * when the student leaves for the teacher page or the lesson detail.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.livelesson.BaseLessonViewHolder;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.teaching.livelesson.activity.LessonDetailActivity;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.tutor.TutorManager;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.EllipsizingTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * 辅导结束后的页面
 */
public class StudentTutorOverActivity extends BaseActivity {
	private String sessionId;
	private UserInfo userInfo;
	private UserInfo currentUser = UserInfoManager.getInstance().getUserInfo();
	private ImageView headImg;
	private ImageView reserveHeadImg;
	private View backView, sureBtn;
	/**
	 * Session length in milliseconds; the default of -1, used when the extra is absent, makes
	 * initViews show a placeholder and start pollTutorData.
	 */
	private long tutorTime = -1;
	private TextView timeTv, focusTv, evaluateTv, reserveLessonTipTv, phaseSubjectNameTv,teacherInfoTv;
	private boolean focused;
	private RadioGroup evaluateRadioGroup;
	private View recommendReserveLessonRl;
	private int[] flowerIds = new int[] { R.id.flower0, R.id.flower1, R.id.flower2, R.id.flower3,
			R.id.flower4 };
	private CheckedTextView[] flowerViews = new CheckedTextView[flowerIds.length];
	private View recommendContentLl;
	private DisplayImageOptions headOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Number of checked flowers, 0 to 5, set only by updateFlowers; 0 means no rating, so the sure
	 * button refuses to submit and the navigate path skips submission.
	 */
	private int flowerCount = 0;
	/**
	 * 课程评级，0~2
	 */
	private int evaluateLevel = 0;
	/**
	 * With retryCount starting at 1 and maxRetry at 2, pollTutorData sends at most two requests:
	 * the first failure schedules one retry and the second failure shows a toast.
	 */
	private int retryCount = 1;
	private int maxRetry = 2;
	/**
	 * 有推荐课程
	 */
	private boolean hasCourse;
	/**
	 * 推荐课程为该老师的
	 */
	private boolean fromThisTeacher;
	private LessonItemBean liveLesson;

	/**
	 * Null or empty means a real-time Q&A session (see isRealTime). Otherwise it is a booked
	 * lesson, which changes the statistics page name, the response key for the total time and the
	 * failure toast.
	 */
	private String reserveLessonId;
	/**作用：标记是否跳转过（详情/老师）*/
	private boolean hasNavigated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_tutor_over_activity);
		userInfo = (UserInfo) getIntent().getSerializableExtra("DATA_USER_INFO");
		sessionId = getIntent().getStringExtra("DATA_SESSION_ID");
		tutorTime = getIntent().getLongExtra("DATA_TUTOR_TIME", -1);
		reserveLessonId = getIntent().getStringExtra("DATA_RESERVE_LESSON_ID");
		// DATA_USER_INFO is dereferenced here and in initViews with no null check, so the starting
		// intent must carry it.
		focused = userInfo.getIfBeenFocus();

		liveLesson =(LessonItemBean) getIntent().getSerializableExtra(TutorManager.recommendCourseKey);
		hasCourse =getIntent().getBooleanExtra(TutorManager.recommendHasCourseKey, false);
		fromThisTeacher =getIntent().getBooleanExtra(TutorManager.recommendFromThisTeacherKey,false);

		// The same avatar options serve the header image, the reserve-lesson image and the
		// recommended lesson's teacher image.
		headOptions = UplusUtils.getAvatarOptions(userInfo.isStudent());
		initViews();
		initData();
	}

	private void initData() {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When dispatchNewIntent returns false, the screen restarts itself with the new intent and
		// no transition animation, so onCreate reads the new extras from scratch.
		if (!dispatchNewIntent(intent)) {
			finish();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The 200 ms delay and the isResumed check keep the follow tip from showing if the screen
		// has already left the foreground.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isResumed()) {
					TipManager.getInstance().showTutorOverFocusTeacherTipIfNeeded(focusTv);
				}
			}
		}, 200);
	}

	private void initViews() {
		headImg = (ImageView) findViewById(R.id.head_img);
		imageLoader.displayImage(userInfo.getHeadPortraitUrl(), headImg, headOptions);
		sureBtn = findViewById(R.id.sure_btn);
		sureBtn.setOnClickListener(this);
		timeTv = (TextView) findViewById(R.id.time);
		evaluateTv = (TextView) findViewById(R.id.evaluate_tv);
		evaluateRadioGroup = (RadioGroup) findViewById(R.id.evaluate_radio_group);
		focusTv = (TextView) findViewById(R.id.focus_tv);
		recommendReserveLessonRl = findViewById(R.id.recommend_reserve_lesson_rl);
		recommendReserveLessonRl.setOnClickListener(this);
		recommendContentLl =findViewById(R.id.recommend_content_ll);
		recommendContentLl.setOnClickListener(this);
		reserveLessonTipTv = (TextView) findViewById(R.id.reserve_lesson_tip);
		reserveLessonTipTv.setText(getResources().getString(R.string.tutor_over_to_reserve_tip, userInfo.getLastName()));
		reserveHeadImg = (ImageView) findViewById(R.id.head_img_reserve_lesson);
		imageLoader.displayImage(userInfo.getHeadPortraitUrl(), reserveHeadImg, headOptions);
		teacherInfoTv = (TextView) findViewById(R.id.to_teacher_info_tv);
		teacherInfoTv.setOnClickListener(this);
		phaseSubjectNameTv = (TextView) findViewById(R.id.phase_subject_and_name);
		String phaseSubjectName = userInfo.getPhaseName() + UplusUtils.getSubjectName(userInfo.getTeachingSubject()) + " " + userInfo.getLastName()
				+ getString(R.string.teacher);
		phaseSubjectNameTv.setText(phaseSubjectName);

		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);

		if (focused) {
			updateFocusButton(true);
		} else {
			updateFocusButton(false);
		}
		focusTv.setOnClickListener(this);

		// A negative time, including the -1 default, shows the placeholder text and a toast, then
		// fetches the real duration from the server.
		if (tutorTime < 0) {
			TutorManager.getInstance().getElapsedTime();
			timeTv.setText(getString(R.string.student_tutor_over_time) + getString(R.string.default_time_value));
			showToast(getString(R.string.get_tutor_data_tip));
			pollTutorData();
		} else {
			timeTv.setText(getString(R.string.student_tutor_over_time) + TimeFormatter.getInstance().formatDurationMillis(tutorTime));
		}
		for (int i = 0; i < flowerIds.length; i++) {
			int id = flowerIds[i];
			flowerViews[i] = (CheckedTextView) findViewById(id);
			final int flowerPosition = i;
			flowerViews[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppLogger.debug(TAG, "onClick " + v.getId());
					// Tapping flower i gives i+1 flowers, while tapping an already checked flower
					// gives i. Example: with flowers 0–2 checked, tapping flower 2 gives position
					// 1 (two flowers, "common"). With only flower 0 checked, tapping it gives -1
					// and clears the rating.
					int clickPosition = flowerPosition;
					if (((Checkable) v).isChecked()) {
						clickPosition -= 1;
					}
					updateFlowers(clickPosition);
					switch (clickPosition) {
					case -1:
						// An empty evaluation text tells onBackPressed that nothing was rated, so
						// it can leave without a confirm dialog.
						evaluateTv.setText("");
						break;
					case 0:
						evaluateTv.setText(getString(R.string.evaluate_bad));
						break;
					case 1:
						evaluateTv.setText(getString(R.string.evaluate_common));
						break;
					case 2:
						evaluateTv.setText(getString(R.string.evaluate_standard));
						break;
					case 3:
						evaluateTv.setText(getString(R.string.evaluate_good));
						break;
					case 4:
						evaluateTv.setText(getString(R.string.evaluate_verygood));
						break;
					}

				}
			});
		}
		// Maps the radio buttons to evaluateLevel: high 0, medium 1, low 2.
		evaluateRadioGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.evaluate_high:
					evaluateLevel = 0;
					break;
				case R.id.evaluate_medium:
					evaluateLevel = 1;
					break;
				case R.id.evaluate_low:
					evaluateLevel = 2;
					break;
				}
			}
		});

		// The listener is attached first, so this default check also runs it and sets
		// evaluateLevel to 0.
		evaluateRadioGroup.check(R.id.evaluate_high);
		// Fills the card from the intent extras; pollTutorData may refill it later with server
		// data.
		fillRecommendLesson(recommendContentLl);
	}

	private void updateFocusButton(boolean focused) {
		if (focused) {
			focusTv.setBackgroundResource(R.drawable.btn_has_focused_bg);
		} else {
			focusTv.setBackgroundResource(R.drawable.btn_add_focuse_bg);
		}
	}

	/**
	 * Takes an index from -1 to 4. Index -1 unchecks every flower and sets the count to 0; index k
	 * checks flowers 0..k and sets the count to k+1 (k=2 gives 3). Below -1 the count becomes 0
	 * and the checks stay as they are.
	 */
	private void updateFlowers(int index) {
		flowerCount = 0;
		if (index >= -1) {
			flowerCount = index + 1;
			for (int i = 0; i < flowerViews.length; i++) {
				if (i <= index) {
					flowerViews[i].setChecked(true);
				} else {
					flowerViews[i].setChecked(false);
				}

			}
		}
		AppLogger.debug(TAG, "setFlowers index = " + index);
	}

	/**
	 * Confirming finishes the activity without submitting the rating; cancelling only closes the
	 * dialog.
	 */
	protected void showExitDialog(String message) {
		final CommonDialog dialog = new CommonDialog(this, UplusUtils.createLeftTextView(message, this), new String[] { getString(R.string.cancel_btn),
				getString(R.string.yes_btn) }, 1);
		dialog.setCallback(new DialogListener() {

			@Override
			public void onDismiss(Object data) {

			}

			@Override
			public void onConfirm(Object data) {
				dialog.dismiss();
				finish();

			}

			@Override
			public void onCancel(Object data) {
				dialog.dismiss();

			}
		});
		dialog.show();

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The page name only labels the statistics events in the navigation cases below.
		String pageName ="";
		if(isRealTime()){
			pageName="答疑结束页";
		}else{
			pageName="约课结束页";
		}
		switch (v.getId()) {
		case R.id.back_view:
			onBackPressed();
			break;
		case R.id.sure_btn:
			// Submitting needs at least one flower; without one the student gets a toast and stays
			// on the screen.
			if (flowerCount != 0) {
				submitEvaluation();
			} else {
				showToast(getResources().getString(R.string.not_select_flower_tip));
			}

			break;
		case R.id.focus_tv:
			if (!focused) {
				Statistics.getInstance().trackEvent(2201, "评价老师");
				// Clicking is turned off while the follow request is pending, so repeated taps
				// cannot send duplicate requests.
				focusTv.setClickable(false);
				StudentManager.getInstance().focusTeacher(userInfo.getAccountId(), true, new OnResponseListener() {

					@Override
					public void onResponse(NetResponse netRsp) {
						if (NetResponse.isSucess(netRsp)) {
							updateFocusButton(true);
							focusTv.setClickable(true);
							// The response must carry fans_num as a Long. A sticky event also
							// reaches subscribers that register later, so other screens get the
							// new follower count.
							long fansCount = (Long) netRsp.getData("fans_num");
							getString(R.string.info_fans_num, UplusUtils.formatCount(fansCount));
							StudentTutorOverActivity.this.postFansEvent(true, fansCount);
						} else {
							showToast(getResources().getString(R.string.knowledge_share_opt_topic_failed));
							focused = false;
							updateFocusButton(false);
							focusTv.setClickable(true);
						}
					}
				});
				
				// Set before the response arrives. A failed response shows a toast, clears the flag
				// and button, and turns the view back on.
				focused = true;
				updateFocusButton(true);
			}
			break;
		case R.id.recommend_reserve_lesson_rl:
		case R.id.to_teacher_info_tv:
			Statistics.getInstance().trackEvent(2505, pageName);
			// The flag is set before submitEvaluation so it uses a toast instead of a progress
			// dialog and skips sending when no flower is chosen. This screen finishes right away,
			// without waiting for the response.
			hasNavigated =true;
			submitEvaluation();
			Intent intent = new Intent(this, TeacherInfoActivity.class);
			// REORDER_TO_FRONT brings an existing teacher info screen in the task to the front
			// instead of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("DATA_USER_INFO", userInfo);
			intent.putExtra("EXTRA_UPDATE_USER_INFO", true);
			startActivity(intent);

			finish();
			break;
		case R.id.recommend_content_ll:
			Statistics.getInstance().trackEvent(2504, pageName);
			hasNavigated =true;
			submitEvaluation();
			Intent intentLesson = new Intent(this,LessonDetailActivity.class);
			Bundle bundle =new Bundle();
			// Assumes liveLesson is set, since the card is hidden when hasCourse is false.
			bundle.putString("live_lesson_id", liveLesson.getLessonId());
			intentLesson.putExtras(bundle);
			startActivity(intentLesson);
			finish();
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// With no rating text the student leaves with a "gave up" toast; otherwise a confirm
		// dialog warns that the rating will be dropped.
		if (evaluateTv.getText().toString().equals("")) {
			showToast(getResources().getString(R.string.give_up_evaluate));
			super.onBackPressed();
		} else {
			showExitDialog(getString(R.string.tips_canel_evaluate));
		}
	}

	/**
	 * Only a successful follow posts this event, always with focused true and the server's
	 * follower count.
	 */
	private void postFansEvent(boolean focused, long fansCount) {
		FocusChangedEvent event = new FocusChangedEvent();
		event.setFansNum(fansCount);
		event.setFocused(focused);
		event.setAccountId(userInfo.getAccountId());
		EventBus.getDefault().postSticky(event);
	}

	/**
	 * Before navigation it blocks with a progress dialog. After navigation it only toasts, and it
	 * returns early with no request when flowerCount is 0.
	 */
	private void submitEvaluation() {
		if(!hasNavigated){
			showProgress(getString(R.string.evaluate_teacher_tip));
		}else{
			if(flowerCount <= 0){
				showToast(getString(R.string.give_up_evaluate));
				return;
			}
			showToast(getString(R.string.do_evaluating_tip));
		}
		// Sends the session, grade level (0–2) and flower count (1–5).
		TutorManager.getInstance().evaluateTutor(sessionId, evaluateLevel, flowerCount, new OnResponseListener() {

			@Override
			public void onResponse(NetResponse netRsp) {
				// The progress dialog exists only in the non-navigated mode, so it is dismissed
				// only then.
				if (!hasNavigated) {
					dismissProgress();
				}
				// A failed submission still finishes the screen after the toast; the rating is not
				// retried.
				if (!NetResponse.isSucess(netRsp)) {
					UplusUtils.showCenterToast(ResourceCache.getString(R.string.evaluate_teacher_failed));
				}
				// On the navigate path the activity has already called finish, so this check skips
				// a second call.
				if(!isFinishing()){
					finish();
				}
			}
		});
	}

	/**
	 * 更新总时长
	 */
	private void pollTutorData() {
		TutorManager.queryRtcInfo(sessionId, new OnResponseListener() {

			@Override
			public void onResponse(NetResponse netRsp) {
				// Ignores responses that arrive after the screen started finishing.
				if (isFinishing()) {
					return;
				}
				long totalMillis = -1;
				if (NetResponse.isSucess(netRsp)) {
					// Real-time sessions read the duration from "result" and booked lessons from
					// "data_lesson_total_time"; a missing value stays -1 and leads to a retry.
					if (isRealTime()) {
						totalMillis = netRsp.getData("result") != null ? (Long) netRsp.getData("result") : -1;
					} else {
						totalMillis = netRsp.getData("data_lesson_total_time") != null ? (Long) netRsp.getData("data_lesson_total_time") : -1;
					}
					// A successful response must contain has_course, which is cast with no null
					// check; the course and teacher flag are read only when it is true.
					hasCourse =(Boolean) netRsp.getData("has_course");
					if(hasCourse){
						liveLesson =(LessonItemBean) netRsp.getData("course");
						fromThisTeacher =(Boolean) netRsp.getData("from_this_teacher");
					}
				}else{
					recommendContentLl.setVisibility(View.GONE);
				}
				fillRecommendLesson(recommendContentLl);
				// Only a non-negative duration updates the label; anything else retries or, after
				// the last attempt, shows a toast.
				if (totalMillis >= 0) {
					timeTv.setText(getString(R.string.student_tutor_over_time) + TimeFormatter.getInstance().formatDurationMillis(totalMillis));
				} else {
					if (retryCount >= maxRetry) {
						if (isRealTime()) {
							showToast(getString(R.string.get_student_tutor_data_fail_tip));
						} else {
							showToast(getString(R.string.get_student_tutor_data_fail_tip_reverse));
						}
					} else {
						retryCount++;
						// Retries after 5000 ms on the activity's handler; the finishing check at
						// the top covers a screen closed in between.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								pollTutorData();
							}
						}, 5000);
					}

				}
			}
		});
	}

	/**
	 * Child widgets are looked up in view, but visibility is set on recommendContentLl. The card
	 * is made visible first and hidden again when there is no course.
	 */
	private void fillRecommendLesson(View view)
	{
		recommendContentLl.setVisibility(View.VISIBLE);
		if(hasCourse)
		{
			if(fromThisTeacher){
				getResources().getString(R.string.recommend_title_text1,userInfo.getLastName());
			}else {
				getResources().getString(R.string.recommend_title_text2);
			}

			// An empty anonymous subclass serves as a plain holder for the card's widgets.
			BaseLessonViewHolder lessonViewHolder = new BaseLessonViewHolder() {
			};

			lessonViewHolder.lessonNameTv = (EllipsizingTextView) view.findViewById(R.id.lesson_name_tv);
			lessonViewHolder.lessonNameTv.setMaxLines(2);
			lessonViewHolder.lessonNameTv.setEllipsizesStr("");
			lessonViewHolder.dayDescTv = (TextView) view.findViewById(R.id.day_desc_tv);
			lessonViewHolder.durTimeTv = (TextView) view.findViewById(R.id.dur_time_tv);
			lessonViewHolder.headImg = (ImageView) view.findViewById(R.id.head_img_live_lesson);
			lessonViewHolder.teacherDescTv = (TextView) view.findViewById(R.id.teacher_des_text);
			lessonViewHolder.focusLogoView =view.findViewById(R.id.focus_logo_tv);
			lessonViewHolder.rmbTv = (TextView) view.findViewById(R.id.rmb_tv);
			lessonViewHolder.priceOrInfoTipTv = (TextView) view.findViewById(R.id.price_or_infor_tip_tv);
			lessonViewHolder.buyNumTv = (TextView) view.findViewById(R.id.buy_num_tv);
			lessonViewHolder.planNumTv = (TextView) view.findViewById(R.id.plan_num_tv);
			lessonViewHolder.onShowView = view.findViewById(R.id.on_show);

			lessonViewHolder.dayDescTv.setText(UplusUtils.formatDateTimeRange(liveLesson.getStartTime(), liveLesson.getEndTime(), true));

			lessonViewHolder.durTimeTv.setText(getString(R.string.lesson_dur, liveLesson.getTotalTime()));

			UserInfo teacherInfo = liveLesson.getTeacherInfo();
			// The teacher avatar and name are filled only when the lesson carries teacher info;
			// otherwise they keep whatever the layout shows.
			if (teacherInfo != null) {
				imageLoader.displayImage(teacherInfo.getHeadPortraitUrl(), lessonViewHolder.headImg,headOptions);
				lessonViewHolder.teacherDescTv.setText(teacherInfo.getLastName() + this.getString(R.string.teacher));
			}

			// 组装课程信息
			lessonViewHolder.lessonNameTv.setText(LiveLessonManager.buildGiftText(this,liveLesson.getLessonName(),liveLesson.getSubjectId(),liveLesson.getCourseCategory()));

			// 价格
			lessonViewHolder.priceOrInfoTipTv.setText(NumberFormatUtils.formatTwoDecimals(liveLesson.getPrice()));
			// 购买数&计划数
			lessonViewHolder.buyNumTv.setVisibility(View.VISIBLE);
			// Both counters are shown first; a count of 0 or less then hides its own label.
			lessonViewHolder.planNumTv.setVisibility(View.VISIBLE);
			if (liveLesson.getPayNum() <= 0) {
				lessonViewHolder.buyNumTv.setVisibility(View.GONE);
			} else {
				lessonViewHolder.buyNumTv.setVisibility(View.VISIBLE);
				lessonViewHolder.buyNumTv.setText(getString(R.string.pay_num, liveLesson.getPayNum()+""));
			}
			if (liveLesson.getSits() <= 0) {
				lessonViewHolder.planNumTv.setVisibility(View.GONE);
			} else {
				lessonViewHolder.planNumTv.setVisibility(View.VISIBLE);
				lessonViewHolder.planNumTv.setText(getString(R.string.limit_num, liveLesson.getSits()+""));
			}
			lessonViewHolder.priceOrInfoTipTv.setTextSize(15);
			lessonViewHolder.priceOrInfoTipTv.setTextColor(getResources().getColor(R.color.orange));
			// 已售完/免费
			if (liveLesson.isSoldOut()) {
				lessonViewHolder.buyNumTv.setVisibility(View.GONE);
				lessonViewHolder.planNumTv.setVisibility(View.GONE);
				lessonViewHolder.priceOrInfoTipTv.setText(getString(R.string.sold_out));
				lessonViewHolder.priceOrInfoTipTv.setTextColor(getResources().getColor(R.color.orange));
				lessonViewHolder.priceOrInfoTipTv.setTextSize(15);
				lessonViewHolder.rmbTv.setVisibility(View.GONE);
			} else if (liveLesson.getPrice() <= 0) {
				lessonViewHolder.priceOrInfoTipTv.setText(getString(R.string.free_lesson));
				lessonViewHolder.priceOrInfoTipTv.setTextColor(getResources().getColor(R.color.orange));
				lessonViewHolder.priceOrInfoTipTv.setTextSize(15);
				lessonViewHolder.rmbTv.setVisibility(View.GONE);
			} else {
				lessonViewHolder.rmbTv.setVisibility(View.VISIBLE);
			}

			// 展示控制
			if (liveLesson.hasBought()) {
				lessonViewHolder.buyNumTv.setVisibility(View.GONE);
				lessonViewHolder.planNumTv.setVisibility(View.GONE);
				lessonViewHolder.priceOrInfoTipTv.setText(getString(R.string.has_buy));
				lessonViewHolder.priceOrInfoTipTv.setTextColor(getResources().getColor(R.color.text_color_gray4));
				lessonViewHolder.priceOrInfoTipTv.setTextSize(15);
				lessonViewHolder.rmbTv.setVisibility(View.GONE);
			}

		}else{
			recommendContentLl.setVisibility(View.GONE);
		}
	}

	/**
	 * A null or empty reserve lesson id counts as real time, so a session without a booked lesson
	 * is treated as instant Q&A.
	 */
	private boolean isRealTime() {
		return TextUtils.isEmpty(reserveLessonId);
	}

}
