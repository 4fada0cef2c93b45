/*
 * Lets the teacher pick one of three reasons and submit a report about the student after a
 * finished session. The same three radio buttons serve both kinds of session. For a reserve
 * lesson, initReportType relabels the first two buttons, and the submit handler maps them to codes
 * 4 and 3 instead of 1 and 2; the third button is always -1. The target id and report type sent to
 * TutorManager follow the same split. On success the chosen code is returned to the caller as the
 * "reason" extra and the screen closes; on failure it stays open and shows a toast.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.midero.teaching.R;
import com.midero.teaching.tutor.TutorManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class TeacherTutorOverReportActivity extends BaseActivity {
	private Button reportDetailButton, cancelButton;
	private int reportReason;
	private String sessionId;

	/**
	 * This is the code returned by an earlier report; it defaults to -2 when the caller passes
	 * none.
	 */
	private int savedReason;

	private RadioButton reason01Radio, reason02Radio, reason03Radio;

	private List<RadioButton> reasonRadios;

	private String reserveLessonId;

	private int reportType = 0;// 0:实时辅导；1：预约课

	private String targetId;// reportType为0时为sessionId,reportType为1时为reserveLessonId

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_tutor_over_report_activity);
		sessionId = getIntent().getStringExtra("msessionid");

		savedReason = getIntent().getIntExtra("savedreason", -2);

		reserveLessonId = getIntent().getStringExtra(
				"DATA_RESERVE_LESSON_ID");

		AppLogger.debug("TeacherTutorOverReportActivity", "mSessionId:"
				+ sessionId + ",mReserveLessonId:" + reserveLessonId);
		initViews();
		// initReportType must run after initViews, because it relabels radio buttons that
		// initViews looks up.
		initReportType();
	}

	private void initReportType() {
		if (isRealTimeTutor()) {
			reportType = 0;
			targetId = sessionId;
		} else {
			reportType = 1;
			targetId = reserveLessonId;
			reason01Radio.setText(getString(R.string.over_limit_time));
			reason02Radio.setText(getString(R.string.spite_put_up));
		}

	}

	private void initViews() {
		reportDetailButton = (Button) findViewById(R.id.report_detail_btn);
		reason01Radio = (RadioButton) findViewById(R.id.reason01_rb);
		reason02Radio = (RadioButton) findViewById(R.id.reason02_rb);
		reason03Radio = (RadioButton) findViewById(R.id.reason03_rb);
		reasonRadios = new ArrayList<RadioButton>();
		reasonRadios.add(reason01Radio);
		reasonRadios.add(reason02Radio);
		reasonRadios.add(reason03Radio);
		checkSavedReason(savedReason);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		reportDetailButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

	}

	/**
	 * Maps codes back to buttons: 1 and 4 check the first button, 2 and 3 check the second, and -1
	 * checks the third. This matches because the first two buttons carry different labels for each
	 * session kind.
	 */
	private void checkSavedReason(int reason) {
		switch (reason) {
		case 2:
			reason02Radio.setChecked(true);
			break;
		case 1:
			reason01Radio.setChecked(true);
			break;
		case 3:
			reason02Radio.setChecked(true);
			break;
		case 4:
			reason01Radio.setChecked(true);
			break;
		case -1:
			reason03Radio.setChecked(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.cancel_btn:
			TeacherTutorOverReportActivity.this.finish();
			break;
		case R.id.report_detail_btn:
			// The chosen button is mapped to a code that depends on the session kind; reportReason
			// stays at 0 when no button is checked.
			for (RadioButton rb : reasonRadios) {
				if (rb.isChecked()) {
					switch (rb.getId()) {
					case R.id.reason01_rb:
						if (isRealTimeTutor()) {
							reportReason = 1;
						} else {
							reportReason = 4;
						}

						break;
					case R.id.reason02_rb:
						if (isRealTimeTutor()) {
							reportReason = 2;
						} else {
							reportReason = 3;
						}
						break;
					case R.id.reason03_rb:
						reportReason = -1;
						break;
					default:
						break;
					}
				}
			}
			if (reportReason == 0) {
				showToast(getString(R.string.student_tutor_over_report_tip_selectreason));
			} else {
				// The progress dialog shown here is dismissed in the response callback on both
				// success and failure.
				submitReport();
				showProgress(getResources().getString(
						R.string.student_tutor_over_reporting));
			}
			break;

		default:
			break;
		}

	}

	private void submitReport() {
		TutorManager.reportStudent(targetId, reportReason, reportType,
				new OnResponseListener() {

					@Override
					public void onResponse(NetResponse response) {
						// A response that arrives after the screen has started finishing is
						// ignored.
						if (isFinishing()) {
							return;
						}
						if (NetResponse.isSucess(response)) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							// TeacherTutorOverActivity reads this "reason" value in
							// onActivityResult to label its report button.
							bundle.putInt("reason", reportReason);
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							dismissProgress();
							TeacherTutorOverReportActivity.this.finish();
						} else {
							showToast(getResources().getString(
									R.string.student_tutor_over_report_neterr));
							dismissProgress();
						}

					}
				});
	}

	/**
	 * Same rule as the end screen: a null or empty DATA_RESERVE_LESSON_ID means a real-time
	 * session.
	 */
	private boolean isRealTimeTutor() {
		return TextUtils.isEmpty(reserveLessonId);
	}
}
