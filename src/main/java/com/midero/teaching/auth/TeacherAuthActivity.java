/*
 * Hosts the teacher authorization wizard in one fragment container: identity, certificate,
 * teaching info and head portrait steps, then a server upload and a success step. Steps advance by
 * calling trackEvent with an action string, and this activity maps each action to the next
 * fragment or to the upload. A type number reported through fragment_action_set_type sets the
 * title and decides what the back button does. The answers live in the TeacherAuthManager
 * singleton, which uploadAuthMsg sends and onDestroy clears.
 */
package com.midero.teaching.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.TeacherAuthModel;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import java.util.Map;

public class TeacherAuthActivity extends BaseActivity implements EventTracker {

	private TextView titleText;
	private ImageView backView;

	/**
	 * Last type reported by a step, 0 until the first report.
	 */
	private int authType;

	private AuthIdentityFragment identityFragment;
	private AuthCertificateFragment certificateFragment;
	private AuthHeadPortraitFragment headPortraitFragment;
	private AuthTeachingInfoFragment teachingInfoFragment;
	private AuthUploadSuccessFragment uploadSuccessFragment;

	private CommonDialog exitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_layout_with_title);
		initTitleBar();
	}

	private void initTitleBar() {
		titleText = (TextView) findViewById(R.id.title_txt);
		backView = (ImageView) findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		// A recreated activity (a rotation) keeps the step that the fragment manager restores.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_body) == null) {
			showIdentityFragment();
		}
	}


	@Override
	public void onBackPressed() {
		AppLogger.debug(TAG, "onBackPressed type = " + authType);
		// Type 1 asks before leaving and type 5 closes at once. Any other type, such as 3 from the
		// teaching info step, lets the default handling pop the back stack to the previous step.
		switch (authType) {
		case 1:
			showExitDialog();
			break;
		case 5:
			finish();
			break;
		default:
			super.onBackPressed();
			break;
		}
	}

	private void showIdentityFragment() {
		if (null == identityFragment) {
			identityFragment = new AuthIdentityFragment();
		}
		// The identity step is added without a back-stack entry, so it is the root, and the
		// default back handling there leaves the activity.
		switchFragment(identityFragment, false);
	}

	private void showCertificateFragment() {
		if (null == certificateFragment) {
			certificateFragment = new AuthCertificateFragment();
		}
		pushFragment(certificateFragment);
	}

	private void showTeachingInfoFragment() {
		if (null == teachingInfoFragment) {
			teachingInfoFragment = new AuthTeachingInfoFragment();
		}
		pushFragment(teachingInfoFragment);
	}

	private void showHeadPortraitFragment() {
		if (null == headPortraitFragment) {
			headPortraitFragment = new AuthHeadPortraitFragment();
		}
		pushFragment(headPortraitFragment);
	}

	private void switchFragment(Fragment fragment, boolean addToBackStack) {
		// A fragment that is already added is left alone, so a repeated action does not replace
		// the cached instance again.
		if (!fragment.isAdded()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_body, fragment);

			if (addToBackStack) {
				fragmentTransaction.addToBackStack(null);

			}
			// Lets the switch go through even after the activity state was saved, for example when
			// the upload reply arrives late; such a change is not kept if the activity is then
			// recreated.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	private void pushFragment(Fragment fragment) {
		switchFragment(fragment, true);
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:
			onBackPressed();
			break;
		}
	}

	private void setTitleForType1() {
		String text = getResources().getString(R.string.teacher_qualification_auth, 1);
		titleText.setText(text);
	}

	private void setTitleForType2() {
		String text = getResources().getString(R.string.teacher_qualification_auth, 2);
		titleText.setText(text);
	}

	private void setTitleForType3() {
		String text = getResources().getString(R.string.teacher_qualification_auth, 3);
		titleText.setText(text);
	}

	private void setTitleForType4() {
		String text = getResources().getString(R.string.teacher_qualification_auth, 4);
		titleText.setText(text);
	}

	/**
	 * Stores the type for onBackPressed and sets the title. Types 4 and 5 share the type-4 title,
	 * and other values change only authType.
	 */
	public void onTypeReceived(int type) {
		authType = type;
		AppLogger.info(TAG, "Receive Type = " + type);
		switch (type) {
		case 1:
			setTitleForType1();
			break;
		case 2:
			setTitleForType2();
			break;
		case 3:
			setTitleForType3();
			break;
		case 4:
		case 5:
			setTitleForType4();
			break;
		}
	}
	private OnResponseListener uploadResponseListener = new OnResponseListener() {

		@Override
		public void onResponse(NetResponse response) {
			TeacherAuthActivity.this.dismissProgress();
			// On success the success step is pushed with RESULT_OK. Otherwise the server's
			// description, or the upload_faild string as a fallback, is shown with RESULT_CANCELED
			// and the current step stays.
			if (response.getCode() == NetResponse.CODE_SUCESS) {
				if (uploadSuccessFragment == null) {
					uploadSuccessFragment = new AuthUploadSuccessFragment();
				}
				pushFragment(uploadSuccessFragment);
				setResult(RESULT_OK);
			} else {
				String desc = NetResponse.getDesc(response, 
						getString(R.string.upload_faild));
				showToast(desc);
				TeacherAuthActivity.this.setResult(RESULT_CANCELED);
			}
		};
	};

	public void uploadAuthMsg() {
		AppLogger.info(TAG, "Begin to auth to server: ");
		// Stays up until uploadResponseListener dismisses it first thing, whatever the outcome.
		showProgress(getString(R.string.uploading));
		TeacherAuthModel authModel = TeacherAuthManager.getInstance()
				.getAuthModel();
		AppLogger.debug(TAG, "callActivityToAuthToServer : " + authModel);
		TeacherAuthManager.getInstance().uploadTeacherAuthMsg(authModel,
				uploadResponseListener);
	}

	private void showExitDialog() {
		if (null == exitDialog) {
			String content = getString(R.string.auth_exit_confirm_dialog_content);
			View contentView = UplusUtils.createLeftTextView(content, this);
			String[] buttons = new String[] {
					getString(R.string.cancel_btn),
					getString(R.string.auth_exit_confirm_dialog_btn_ok) };
			// Built once and reused; confirming finishes the activity, and since isFinishing is
			// then true, onDestroy clears the manager.
			exitDialog = new CommonDialog(this, contentView, buttons,
					1);
			exitDialog.setCallback(new DialogListener() {

				@Override
				public void onCancel(Object data) {
					exitDialog.dismiss();
				}

				@Override
				public void onConfirm(Object data) {
					exitDialog.dismiss();
					TeacherAuthActivity.this.finish();
				}

				@Override
				public void onDismiss(Object data) {
				}
			});

		}
		exitDialog.show();
	}

	@Override
	public void trackEventById(int action, Map<String, Object> data) {
	}

	@Override
	public void trackEvent(String action, Map<String, Object> data) {
		AppLogger.info(TAG, "onFragmentCallback action:" + action);
		// Each action names the step that just finished. The chain runs identity, certificate,
		// teaching info, head portrait, upload, and the success step's action closes the activity;
		// unknown actions are ignored.
		if ("fragment_action_identity".equals(action)) {
			showCertificateFragment();
		} else if ("fragment_action_certificate".equals(action)) {
			showTeachingInfoFragment();
		} else if ("fragment_action_teaching_info".equals(action)) {
			showHeadPortraitFragment();
		} else if ("fragment_action_head_portrait".equals(action)) {
			AppLogger.info(TAG, "onFragmentCallback AuthMsgs:"
					+ TeacherAuthManager.getInstance().getAuthModel());
			uploadAuthMsg();
		} else if ("fragment_action_upload_sucess".equals(action)) {
			this.finish();
		} else if("fragment_action_set_type".equals(action)){
			if(data!=null){
				// The map must hold an Integer under fragment_extra_type, or the cast and unboxing
				// throw; a null map is skipped.
				int type = (Integer)data.get("fragment_extra_type");
				onTypeReceived(type);
			}
		}
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared state when the wizard closes, so the next session's fragments, which
		// read it at construction, start blank; a recreation (a rotation) keeps it.
		if (isFinishing()) {
			TeacherAuthManager.getInstance().reset();
		}
	}

}
