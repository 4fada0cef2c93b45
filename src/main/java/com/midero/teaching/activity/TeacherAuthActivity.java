/*
 * Runs a four-step teacher qualification flow inside one fragment container: identity photo,
 * certificate photo, personal-info form, avatar photo, then a success screen. The child fragments
 * report progress through the listener callbacks. onSizeChanged and onSubmit(form) create the next
 * fragment on first use and show it, and the backTo methods hide the current fragment and restore
 * the previous one. authType holds the current step (1–4; -1 ends the activity) and authAction a
 * sub-state, and handleBackAction picks the back target from authType. Image paths and form values
 * collect in authModel, which onSubmit() sends to TeacherApi.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.teacher.TeacherApi;
import com.midero.uplus.fragment.TakePhotoAndPrepareToAuthFragment;
import com.midero.uplus.fragment.TeacherAuthMsgFillInFragment;
import com.midero.uplus.fragment.UploadAuthMsgSuccessFragment;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.i.UserManager;
import com.midero.uplus.l.Logger;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.School;
import com.midero.uplus.model.Subject;
import com.midero.uplus.model.TeacherAuthModel;
import com.midero.uplus.model.UserInfo;

public class TeacherAuthActivity extends BaseActivity implements TakePhotoAndPrepareToAuthFragment.PhotoChangeListener,
		TeacherAuthMsgFillInFragment.AuthInfoListener, UploadAuthMsgSuccessFragment.DoneListener {

	private TextView titleView;
	private ImageView backView;
	private FrameLayout fragmentBody;

	private TakePhotoAndPrepareToAuthFragment identityFragment;
	private TakePhotoAndPrepareToAuthFragment certificateFragment;
	private TeacherAuthMsgFillInFragment fillInFragment;
	TakePhotoAndPrepareToAuthFragment avatarFragment;
	UploadAuthMsgSuccessFragment successFragment;
	UserInfo userInfo;
	/**
	 * Collects the three image paths and the form values across steps, and is sent as a whole only
	 * by onSubmit().
	 */
	private TeacherAuthModel authModel = new TeacherAuthModel();
	/**
	 * 本次认证类型
	 * <p>
	 * 在启动TeacherAuthActivity时传入.用于改变认证过程中标题的显示.
	 * </p>
	 */
	int authType;

	/**
	 * Sub-state code paired with authType. This class sets 200, 201 and 202 itself; other values
	 * come from the fragments through onStateChanged and updateStatus.
	 */
	private int authAction;
	/**
	 * True between onResume and onPause. onKeyDown handles the back key only while this is set.
	 */
	private boolean resumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_layout_with_title);
		// Defaults to 1 when the extra is absent. showIdentityFragment only handles 1; any other
		// value shows no fragment and leaves the title unformatted.
		authType = getIntent().getIntExtra("TEACHER_AUTH_ACTION", 1);
		userInfo = UserManager.getInstance().getUserInfo();
		initViews();
	}

	private void initViews() {
		titleView = (TextView) this.findViewById(R.id.title_txt);
		backView = (ImageView) this.findViewById(R.id.back_view);
		fragmentBody = (FrameLayout) this.findViewById(R.id.fragment_body);

		showIdentityFragment();
		backView.setOnClickListener(this);
	}

	private void showIdentityFragment() {
		String title = this.getResources().getString(R.string.teacher_qualification_auth);
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		int step = 1;
		switch (authType) {
		case 1:
			// The step is passed here as a String, while the showStepNTitle methods pass an int.
			// The resource's placeholder must accept both (such as %s), or String.format throws.
			title = String.format(title, step + "");
			identityFragment = TakePhotoAndPrepareToAuthFragment.newInstance(1);
			identityFragment.setCallback(this);
			transaction.replace(R.id.fragment_body, identityFragment);
			// commitAllowingStateLoss commits even after the activity state has been saved, at the
			// cost of losing this change if that state is restored.
			transaction.commitAllowingStateLoss();
			authAction = 200;
			authType = 1;
			break;
		}
		titleView.setText(title);
	}

	private void showCertificateFragment() {
		// Requires certificateFragment to be created first, which onSizeChanged does. The first
		// visit adds it; later visits only show it. Hidden fragments stay attached, so each step
		// keeps its content when the user goes back and forth.
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		if (!certificateFragment.isAdded()) {
			transaction.hide(identityFragment).add(R.id.fragment_body, certificateFragment);
		} else {
			transaction.hide(identityFragment).show(certificateFragment);
		}
		transaction.commitAllowingStateLoss();
	}

	private void backToIdentityFragment() {
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		// change state to identity
		authType = 1;
		authAction = 201;
		identityFragment.setState(authType, authAction);
		if (!certificateFragment.isAdded()) {
			transaction.hide(certificateFragment).add(R.id.fragment_body, identityFragment);
		} else {
			transaction.hide(certificateFragment).show(identityFragment);
		}
		transaction.commitAllowingStateLoss();
		showStepOneTitle();
	}

	private void showFillInFragment() {
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		if (!fillInFragment.isAdded()) {
			transaction.hide(certificateFragment).add(R.id.fragment_body, fillInFragment);
		} else {
			transaction.hide(certificateFragment).show(fillInFragment);
		}
		transaction.commitAllowingStateLoss();
	}

	private void backToCertificateFragment() {
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		// change state to certificate
		authType = 2;
		authAction = 201;
		certificateFragment.setState(authType, authAction);
		if (!fillInFragment.isAdded()) {
			transaction.hide(fillInFragment).add(R.id.fragment_body, certificateFragment);
		} else {
			transaction.hide(fillInFragment).show(certificateFragment);
		}
		transaction.commitAllowingStateLoss();
		showStepTwoTitle();
	}

	private void showAvatarFragment() {
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		if (!avatarFragment.isAdded()) {
			transaction.hide(fillInFragment).add(R.id.fragment_body, avatarFragment);
		} else {
			transaction.hide(fillInFragment).show(avatarFragment);
		}
		transaction.commitAllowingStateLoss();
	}

	private void backToFillInFragment() {
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		// change state to fillin
		authType = 3;
		authAction = 202;
		fillInFragment.onStatusChanged(authType, authAction);
		if (!avatarFragment.isAdded()) {
			transaction.hide(avatarFragment).add(R.id.fragment_body, fillInFragment);
		} else {
			transaction.hide(avatarFragment).show(fillInFragment);
		}
		transaction.commitAllowingStateLoss();
		showStepThreeTitle();
	}

	private void handleBackAction() {
		Logger.debug(tag, "back click type = " + authType + "  action = " + authAction);

		// Maps the current step to the back target. -1 finishes with result 4001 (the same code
		// onDone uses). Steps 2, 3 and 4 return to the previous fragment. Step 1 and unknown
		// values fall back to onBackPressed.
		switch (authType) {
		case -1:
			setResult(4001);
			finish();
			break;
		case 1:
			onBackPressed();
			break;
		case 2:
			backToIdentityFragment();
			break;
		case 3:
			backToCertificateFragment();
			break;
		case 4:
			backToFillInFragment();
			break;
		default:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Base click handling runs first; only the back view is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:
			handleBackAction();
			break;

		default:
			break;
		}
	}

	/**
	 * All four title methods format the same resource with the step number, so the resource has
	 * one placeholder.
	 */
	private void showStepOneTitle() {
		String title = this.getResources().getString(R.string.teacher_qualification_auth);
		titleView.setText(String.format(title, 1));
	}

	private void showStepTwoTitle() {
		String title = this.getResources().getString(R.string.teacher_qualification_auth);
		titleView.setText(String.format(title, 2));
	}

	private void showStepThreeTitle() {
		String title = this.getResources().getString(R.string.teacher_qualification_auth);
		titleView.setText(String.format(title, 3));
	}

	private void showStepFourTitle() {
		String title = this.getResources().getString(R.string.teacher_qualification_auth);
		titleView.setText(String.format(title, 4));
	}

	@Override
	public void onStateChanged(int type, int action) {
		authAction = action;
		authType = type;
		Logger.debug(tag, "Receive Type = " + authType + "  Action = " + authAction);
		switch (type) {
		case 1:
			showStepOneTitle();
			break;
		case 2:
			showStepTwoTitle();
			break;
		case 4:
			showStepFourTitle();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key skips super.onKeyDown and goes through handleBackAction, and only while the
		// activity is resumed. Every other key takes the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (resumed) {
				handleBackAction();
			}
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * 拍照步骤完成后进入下一步
	 */
	@Override
	public void onSizeChanged(int type, int action) {
		// Type 3 with action 202 leads to the form, and type 2 with action 200 leads to the
		// certificate photo. Any other pair is ignored. Each fragment is created once and reused,
		// so going back and forward keeps one instance per step.
		if (type == 3 && action == 202) { // 跳转到添加个人信息的fragment
			if (fillInFragment == null) {
				fillInFragment = new TeacherAuthMsgFillInFragment();
				fillInFragment.setListener(this);
			}
			showFillInFragment();
			showStepThreeTitle();
		} else if (type == 2 && action == 200) {
			if (certificateFragment == null) {
				certificateFragment = TakePhotoAndPrepareToAuthFragment.newInstance(2);
				certificateFragment.setCallback(this);
			}
			showCertificateFragment();
			showStepTwoTitle();
		}
	}

	/**
	 * 个人信息的callback->本地设置,显示头像拍摄
	 */
	@Override()
	public void onSubmit(int workYears, Phase phase, Subject subject, School school) {
		// Form values are stored in authModel at once; nothing is sent until the avatar step
		// submits.
		authModel.setWorkYears(workYears);
		authModel.setPhase(phase);
		authModel.setSubject(subject);
		authModel.setSchool(school);
		// Created once as step 4, matching the case 4 branches of onPathChanged and
		// onStateChanged.
		if (avatarFragment == null) {
			avatarFragment = TakePhotoAndPrepareToAuthFragment.newInstance(4);
			avatarFragment.setCallback(this);
		}
		showAvatarFragment();
		showStepFourTitle();
	}

	@Override
	public void onPathChanged(int type, String imagePath) {

		Logger.info(tag, "callActivityToSaveImagePath type:" + type + " imagePath:" + imagePath);
		// Types 1, 2 and 4 map to the identity, certificate and avatar paths; other types are
		// ignored. A later call for the same type overwrites the earlier path.
		switch (type) {
		case 1:
			authModel.setIdentityPath(imagePath);
			break;
		case 2:
			authModel.setCertificatePath(imagePath);
			break;
		case 4:
			authModel.setAvatarPath(imagePath);
			break;
		}
	}
	
	/**
	 * 头像完成时$上传
	 */
	@Override
	public void onSubmit() {
		Logger.info(tag, "Begin to auth to server: ");
		// The dialog opened here is closed by both branches of responseListener.
		showProgressDialog(getString(R.string.uploading));
		Logger.info(tag,"identityPath is : " + authModel.getIdentityPath());
		Logger.info(tag,"certificatePath is : " + authModel.getCertificatePath());
		Logger.info(tag,"photoPath is : " + authModel.getAvatarPath() );
		TeacherApi.getInstance().submitTeacherAuth(authModel, responseListener);
	}

	/**
	 * 提交认证完成后结束页面并返回结果
	 */
	@Override
	public void onDone() {
		setResult(4001);
		finish();
	}
	
	
	/**
	 * On success the avatar step is hidden and the success screen is added with a fade. On failure
	 * only a toast appears, leaving the avatar step on screen so onSubmit() can run again.
	 */
	private OnResponseListener responseListener = new OnResponseListener() {

		@Override
		public void onSuccess(int requestCode, Object data) {
			closeProgressDialog();
			successFragment = new UploadAuthMsgSuccessFragment();

			successFragment.setDoneListener(TeacherAuthActivity.this);

			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
					.hide(avatarFragment).add(R.id.fragment_body, successFragment).commitAllowingStateLoss();
		}

		@Override
		public void onFailure(int requestCode, Object data, String errorMsg) {
			closeProgressDialog();
			showToast(getString(R.string.auth_failed));
		}

	};

	/**
	 * 用于同步上传照片的状态
	 */
	@Override
	public void updateStatus( int authType, int authAction) {
		// Unlike onStateChanged, this stores the state without touching the title.
		this.authType = authType;
		this.authAction = authAction;
	}

}
