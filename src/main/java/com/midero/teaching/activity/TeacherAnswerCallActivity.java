/*
 * Incoming tutoring-call screen that shows the caller's avatar, name, VIP badge and city and
 * grade, with one answer button. onCreate takes TutorParams from the intent and binds the views
 * only when a session id exists and TutorManager reports ready; otherwise it stops the tutor and
 * finishes. Answering sets hasAgreed and passes the params to TutorManager.startStudentActivity.
 * onDestroy reads hasAgreed to choose between tearing the tutor down and only stopping the ring.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.tutor.TutorManager;
import com.midero.teaching.tutor.TutorParams;
import com.midero.teaching.tutor.UploadTutorDataManager;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.RingPlayer;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public class TeacherAnswerCallActivity extends BaseActivity {
	private UserInfo userInfo;
	private ImageView headImage;
	private TextView nameTv, gradeTv, vipTv,titleTv;
	private View answerBtn;
	private String sessionId;
	private TutorParams tutorParams;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions headOptions;
	/**
	 * Set once, on answer. It decides in onDestroy whether the call was declined (release) or
	 * accepted (keep the session).
	 */
	private boolean hasAgreed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Translucent_blur);
		getWindow().setFlags(4, 4);
		setContentView(R.layout.teacher_answer_activity);
		boolean isValid = parseIntent(getIntent());
		if (isValid && TutorManager.getInstance().isReady()) {
			initViews();
			bindData();
			EventBus.getDefault().register(this);
			Statistics.getInstance().trackEvent(21);
		} else {
			AppLogger.warn(TAG, "initData isValid=" + isValid);
			AppLogger.warn(TAG, "isTutorPre=" + TutorManager.getInstance().isReady());
			// An invalid intent or a tutor that is not ready stops the session right away;
			// onDestroy then also releases it, because hasAgreed is still false.
			stopTutor(true, 0);
			finish();
		}
	}

	private boolean parseIntent(Intent intent) {
		AppLogger.debug(TAG, "initData intent:" + UplusUtils.describeIntent(intent));
		tutorParams = (TutorParams) intent.getSerializableExtra("DATA_TUTOR_PARMAS");
		if (tutorParams != null) {
			userInfo = tutorParams.getRemoteUserInfo();
			sessionId = tutorParams.getSessionId();
			if (userInfo != null) {
				// Only a non-null remote user gets avatar options, but bindData later uses
				// userInfo with no check.
				headOptions = UplusUtils.getAvatarOptions(userInfo.isStudent());
			}
		}
		// Validity depends only on the session id, so params with a session id but no remote user
		// still pass.
		return !TextUtils.isEmpty(sessionId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A second call while this screen is showing replaces the displayed caller only if its
		// params are valid; otherwise the current call stays.
		if (!dispatchNewIntent(intent)) {
			if (parseIntent(intent)) {
				setIntent(intent);
				bindData();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		AppLogger.info(TAG, "onDestroy hasAgreed:" + hasAgreed);
		// Leaving without answering covers a disconnect event and an invalid start: the call
		// notice is dismissed with true, the tutor is released and uploading resumes.
		if (!hasAgreed) {
			// 拒绝接听并销毁请求答疑activity
			TutorManager.getInstance().dismissCallNotice(true);
			releaseTutor();
		} else {
			// After answering, only the ring stops, so the session carries on in the activity
			// started from onClick.
			RingPlayer.getInstance().stopRing();
		}
	}

	private void initViews() {
		AppLogger.info(TAG, "userInfo:" + userInfo);
		headImage = (ImageView) findViewById(R.id.head_img);

		nameTv = (TextView) findViewById(R.id.name_text);
		gradeTv = (TextView) findViewById(R.id.grade_text);
		vipTv = (TextView) findViewById(R.id.vip_tv);
		answerBtn = findViewById(R.id.answer_btn);

		answerBtn.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.title_text);
	}

	private void bindData() {
		imageLoader.displayImage(UrlHelper.resolveUrl(userInfo.getHeadPortraitUrl()), headImage, headOptions);
		nameTv.setText(userInfo.getUserName());
		if (userInfo.isPayCard()) {
			vipTv.setText(R.string.vip_tip);
			vipTv.setBackgroundResource(R.drawable.icon_vip_bg);
		} else {
			vipTv.setText(R.string.not_vip_tip);
			vipTv.setBackgroundResource(R.drawable.icon_not_vip_bg);
		}
		gradeTv.setText(buildCityGrade());
		if(isRealTime()){
			titleTv.setText(R.string.have_call_real_time);
			vipTv.setVisibility(View.VISIBLE);
		}else{
			titleTv.setText(R.string.have_call_reserve_lesson);
			vipTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Joins city and grade with a double space only when both are non-empty. Example: city "A" and
	 * grade "B" give "A" + double space + "B"; grade alone gives "B"; neither gives "".
	 */
	private String buildCityGrade() {
		StringBuilder buffer = new StringBuilder();
		if (!TextUtils.isEmpty(userInfo.getCityName())) {
			buffer.append(userInfo.getCityName());
		}
		if (!TextUtils.isEmpty(userInfo.getGrade())) {
			if (buffer.length() > 0) {
				buffer.append(UplusUtils.getDoubleSpace());
			}
			buffer.append(userInfo.getGrade());
		}
		return buffer.toString();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.answer_btn:
			AppLogger.info(TAG, "click answer_btn");
			// The guard ensures a double tap starts the next screen only once.
			if (!hasAgreed) {
				hasAgreed = true;
				Statistics.getInstance().trackEvent(22);
				TutorManager.getInstance().startStudentActivity(tutorParams);
				finish();
			}
			break;

		}

	}

	@Override
	public void onBackPressed() {
		// 拦截返回键
	}

	public void onEventMainThread(XmppMessageEvent event) {
		String id = event.getId();
		if ("ID_TUTOR_DISCONNECTED".equals(id)) {
			int reasonType = (Integer) event.getContentValue("DATA_DISCONNECTED_REASON_TYPE");
			AppLogger.info(TAG, "ID_TUTOR_DISCONNECTED reasonType:" + reasonType);
			// Disconnect reason type 4 shows the remote hang-up message; every other type shows
			// the generic one.
			if (reasonType == 4) {
				showToast(getString(R.string.tutor_disconnected_remote_hang_up));
			} else {
				showToast(getString(R.string.tutor_disconnected_other));
			}
			// Finishing here leaves hasAgreed false, so onDestroy releases the tutor.
			finish();
		}
	}

	private void stopTutor(boolean initiative, int reason) {
		AppLogger.info(TAG, "stopTutor initiative:" + initiative + ",reasonType" + reason);
		TutorManager.getInstance().stopTutor(initiative, reason);
	}

	private void releaseTutor() {
		AppLogger.info(TAG, "stopTutor()");
		TutorManager.getInstance().release();
		// Unpauses the upload manager before starting its service, so pending tutor data uploads
		// after the call ends.
		UploadTutorDataManager.getInstance().setPaused(false);
		UploadTutorDataManager.startUploadService(this);
		
	}

	private boolean isRealTime() {
		// Needs tutorParams to be non-null, which a passing parseIntent ensures before bindData
		// runs.
		return tutorParams.isInstant();
	}

}
