/*
 * Shows the teacher's end-of-tutoring screen: the student's avatar, the session duration, a report
 * button and, for formal teachers, a link to reserve-lesson time settings. onCreate reads the peer
 * user, the session id and an optional reserve lesson id from the intent. An empty reserve lesson
 * id marks a real-time session, and that choice also decides which duration extra is read. When no
 * duration arrives, requestTutorTime asks TutorManager and retries once after five seconds.
 * Reporting opens TeacherTutorOverReportActivity for a result, and onActivityResult keeps the
 * returned reason so a later report reopens with it preselected.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.tutor.TutorManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 实时辅导结束界面
 * 
 */
public class TeacherTutorOverActivity extends BaseActivity {
	private ImageView headImage;// 头像
	private View closeButton;// 关闭按钮
	private TextView timeText;// 通话时长
	private Button reportButton;// 举报按钮
	private String sessionId;
	private UserInfo userInfo;
	private UserInfo currentUser = UserInfoManager.getInstance().getUserInfo();
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView tutorOverTip;

	private TextView reserveSettingText;

	/**
	 * -1 means the duration is unknown; initViews starts a server query whenever the value is
	 * below zero.
	 */
	private long tutorTime = -1;
	/**
	 * -2 is passed to the report screen as savedreason, and its checkSavedReason has no case for
	 * it, so no radio starts checked.
	 */
	private int reportReason = -2;

	private String reserveLessonId;

	/**
	 * The first request counts as attempt 1: a failure raises retryCount to 2 and schedules one
	 * more request, and a second failure reaches maxRetryCount and shows a toast, so at most two
	 * requests are made.
	 */
	private int retryCount = 1;
	private int maxRetryCount = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_tutor_over_activity);
		// 取到好友信息
		userInfo = (UserInfo) getIntent().getSerializableExtra(
				"DATA_USER_INFO");
		// The intent must carry DATA_USER_INFO; if it is absent, getSerializableExtra returns null
		// and this call throws a NullPointerException.
		displayOptions = UplusUtils.getAvatarOptions(userInfo.isStudent());

		sessionId = getIntent().getStringExtra("DATA_SESSION_ID");
		reserveLessonId = getIntent().getStringExtra(
				"DATA_RESERVE_LESSON_ID");

		// reserveLessonId has to be read before this check, because isRealTimeTutor depends on it.
		if (isRealTimeTutor()) {
			tutorTime = getIntent().getLongExtra("DATA_TUTOR_TIME", -1);
		} else {
			tutorTime = getIntent().getLongExtra(
					"data_lesson_total_time", -1);
		}
		initViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// If the base class does not handle the new intent, the screen finishes and restarts
		// itself with that intent, with no transition animation, so onCreate reads every extra
		// again.
		if (!dispatchNewIntent(intent)) {
			finish();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

	}

	private void initViews() {
		headImage = (ImageView) findViewById(R.id.head_img);// 头像
		imageLoader.displayImage(userInfo.getHeadPortraitUrl(), headImage,
				displayOptions);// 显示头像
		closeButton = findViewById(R.id.close_btn);
		closeButton.setOnClickListener(this);
		timeText = (TextView) findViewById(R.id.time);
		reportButton = (Button) findViewById(R.id.report_btn);
		reportButton.setOnClickListener(this);

		tutorOverTip = (TextView) findViewById(R.id.tutor_over_tip);

		// This local variable is the logged-in teacher and hides the userInfo field, which holds
		// the peer.
		UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();

		reserveSettingText = (TextView) findViewById(R.id.to_reserve_lesson_setting_tv);
		if (userInfo.isFormalTeacher()) {
			reserveSettingText.setOnClickListener(this);
		} else {
			reserveSettingText.setVisibility(View.GONE);
		}
		// For example, a real-time session opened without DATA_TUTOR_TIME gets -1, so the
		// placeholder time is shown until requestTutorTime fills it in.
		if (tutorTime < 0) {
			timeText.setText(getString(R.string.default_time_value));
			showToast(getString(R.string.get_tutor_data_tip));
			requestTutorTime();
		} else {
			timeText.setText(TimeFormatter.getInstance().formatDurationMillis(
					tutorTime));
		}
		if (isRealTimeTutor()) {
			tutorOverTip
					.setText(R.string.teacher_tutor_over_real_time_tip1);
		} else {
			tutorOverTip
					.setText(R.string.teacher_tutor_over_reserve_lesson_tip1);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 关闭
		case R.id.close_btn:
			TeacherTutorOverActivity.this.finish();
			break;
		case R.id.report_btn:
			Intent reportIntent = new Intent();
			reportIntent.setClass(TeacherTutorOverActivity.this,
					TeacherTutorOverReportActivity.class);
			reportIntent.putExtra("msessionid", sessionId);
			reportIntent.putExtra("savedreason", reportReason);
			reportIntent.putExtra("DATA_RESERVE_LESSON_ID",
					reserveLessonId);
			// The request code is not checked; onActivityResult reacts only to RESULT_OK.
			startActivityForResult(reportIntent, 0);
			break;
		case R.id.to_reserve_lesson_setting_tv:
			openReserveSetting();
			break;

		default:
			break;
		}
	}

	private void openReserveSetting() {
		ActivityNavigator.openTeacherTimeSettingDefault(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void requestTutorTime() {
		TutorManager.queryRtcInfo(sessionId, new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				// Responses that arrive after the screen has started finishing are dropped, so
				// they do not touch views that are being torn down.
				if (isFinishing()) {
					return;
				}
				long tutorTime = -1;
				if (NetResponse.isSucess(response)) {
					Object resultObject = response
							.getData("result");
					if (resultObject != null) {
						// The result is cast directly to Long; any other type would throw a
						// ClassCastException here.
						tutorTime = (Long) resultObject;
					}
				}
				if (tutorTime >= 0) {
					timeText.setText(TimeFormatter.getInstance()
							.formatDurationMillis(tutorTime));
				} else {
					if (retryCount >= maxRetryCount) {
						if (isRealTimeTutor()) {
							showToast(getString(R.string.get_teacher_tutor_data_fail_tip));
						} else {
							showToast(getString(R.string.get_teacher_tutor_data_fail_tip_reverse));
						}

					} else {
						retryCount++;
						// The retry goes through the base class handler, so it runs on that
						// handler's thread five seconds later and passes the isFinishing check
						// again.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								requestTutorTime();
							}
						}, 5 * 1000);
					}
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On RESULT_OK the report screen always sets an intent with a "reason" extra, so data and
		// extras are expected to be non-null here.
		if (RESULT_OK == resultCode) {
			Bundle extras = data.getExtras();
			String txt = "";
			reportReason = extras.getInt("reason");
			// Codes 1 and 2 come from real-time reports, 3 and 4 from reserve-lesson reports, and
			// -1 means "others"; any other value leaves the button text empty.
			switch (reportReason) {
			case 1:
				txt = getString(R.string.student_tutor_over_report_hasreport)
						+ getString(R.string.student_tutor_over_report_reason_unrelated);
				break;
			case 2:
				txt = getString(R.string.student_tutor_over_report_hasreport)
						+ getString(R.string.student_tutor_over_report_reason_unrespect);
				break;
			case 3:
				txt = getString(R.string.student_tutor_over_report_hasreport)
						+ getString(R.string.spite_put_up);
				break;
			case 4:
				txt = getString(R.string.student_tutor_over_report_hasreport)
						+ getString(R.string.over_limit_time);
				break;
			case -1:
				txt = getString(R.string.student_tutor_over_report_hasreport)
						+ getString(R.string.student_tutor_over_report_reason_others);
				break;
			default:
				break;
			}
			// setSingleLine keeps the combined "reported" prefix and reason text on one line of
			// the button.
			reportButton.setSingleLine();
			reportButton.setText(txt);
		}

	}

	/**
	 * A null or empty reserve lesson id both count as a real-time session.
	 */
	private boolean isRealTimeTutor() {
		return TextUtils.isEmpty(reserveLessonId);
	}
}
