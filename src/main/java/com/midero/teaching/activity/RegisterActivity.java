/*
 * Runs a multi-step sign-up wizard of fragments that share one container. Each fragment reports
 * its result through trackEventById with an action number; the activity keeps the values in fields
 * and swaps in the next step, pushing each swap onto the back stack. Identity comes first (7),
 * then account and password. One result of that step (5) passes through a verification step (6),
 * while the other (4) goes straight to naming. Students (identity 0) give one name, then a phase
 * and a grade (3, 1, 2); other identities give a first and last name (8). The last step sends a
 * UserInfo and, on success, opens login with the account filled in.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.account.AccountRequests;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.fragment.SetAccountPwdFragment;
import com.midero.uplus.fragment.SetFirstAndLastNameFragment;
import com.midero.uplus.fragment.SetGradeFragment;
import com.midero.uplus.fragment.SetIdentityFragment;
import com.midero.uplus.fragment.SetNameFragment;
import com.midero.uplus.fragment.SetPhaseFragment;
import com.midero.uplus.fragment.SetVerifyFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.widget.LoadingDialog;

import java.util.Map;

/**
 * 注册页面
 *
 */
public class RegisterActivity extends BaseActivity implements EventTracker {
	/** 手机号码或邮箱 */
	private String account;
	private String userName;
	private String password;
	private int studyPhase;
	private int gradeId;
	/** 身份类型,0:表示学生 */
	private int identityType = 0;
	/** 账号类型：1表示手机号码账号，其他为邮箱账号 */
	private int accountType = 1;
	private String authCode;
	/**
	 * Shown while the register request is running and dismissed in its callback, whatever the
	 * outcome.
	 */
	private LoadingDialog registerDialog;
	/** 姓 **/
	private String lastName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeAllFragments();
		setContentView(R.layout.register_activity);
		initViews();
		registerDialog = new LoadingDialog(this, 110);
		// The first step is added rather than replaced and is not on the back stack, so pressing
		// Back on it leaves the activity.
		showIdentityFragment();
	}

	private void initViews() {
		findViewById(R.id.back_view).setOnClickListener(this);
	}

	private void toLoginPage() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("DATA_EXTRA_ACCOUNT", account);
		intent.putExtra("DATA_EXTRA_PWD", password);
		intent.putExtra("DATA_EXTRA_ACCOUNT_TYPE", accountType);
		startActivity(intent);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity in the task has the activities
		// above it cleared; finish also removes this one.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the first start no step has reported yet, so accountType is still 1 and the phone
		// page event is sent; later starts reflect the chosen type.
		if(isPhoneRegister()){
			StatTracker.sendEvent("11", "page_register_phone_account", "");
		} else {
			StatTracker.sendEvent("19", "page_register_email_account", "");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			onBackPressed();
			break;
		case R.id.rootframe:
			// Moves focus onto the root frame itself, away from whichever field held it.
			v.requestFocus();
			break;
		}
	}

	@Override
	public void trackEvent(String scope, Map<String, Object> attrs) {

	}

	@Override
	public void trackEventById(int action, Map<String, Object> params) {
		AppLogger.debug(TAG, "onFragmentAction action:" + action + ",params:" + params);
		switch (action) {
		case 7:
			// The Integer is unboxed, so the key has to be present or a NullPointerException is
			// thrown.
			identityType = ((Integer) params.get("ACTION_SET_INDENTITY_DONE_INDENTITY"));
			toAccountPwdFragment();
			break;
		case 5:
			account = (String) params.get("ACTION_SET_ACCOUNT_PWD_DONE_KEY_ACCOUNT");
			password = (String) params.get("ACTION_SET_ACCOUNT_PWD_DONE_KEY_PWD");
			accountType = (Integer) params.get("ACTION_SET_ACCOUNT_PWD_DONE_ACCOUNT_TYPE");
			// This case also stores an auth code under its own key; case 6 later overwrites
			// authCode with the value from the verify step.
			authCode = (String) params.get("ACTION_SET_ACCOUNT_PWD_TO_VERIFY_AUTH_CODE");
			toVerifyFragment();
			break;
		case 4:
			account = (String) params.get("ACTION_SET_ACCOUNT_PWD_DONE_KEY_ACCOUNT");
			password = (String) params.get("ACTION_SET_ACCOUNT_PWD_DONE_KEY_PWD");
			accountType = (Integer) params.get("ACTION_SET_ACCOUNT_PWD_DONE_ACCOUNT_TYPE");
			// This path skips verification and leaves authCode as it was, which is null if it was
			// never set.
			toNextAfterName();
			break;
		case 6:
			authCode = (String) params.get("ACTION_SET_VERIFY_AUTH_CODE");
			toNextAfterName();
			break;
		case 8:
            String firstName = (String) params
                    .get("ACTION_SET_FIRST_AND_LAST_NAME_DONE_KEY_FIRST_NAME");
            lastName = (String) params
                    .get("ACTION_SET_FIRST_AND_LAST_NAME_DONE_KEY_LAST_NAME");
            // For example, last name "Li" and first name "Ming" give userName "LiMing" with no
            // separator; lastName is also kept for submitRegister.
            userName = lastName + firstName;
			submitRegister();
			break;
		case 3:
			String name = (String) params.get("ACTION_SET_NAME_DONE_KEY_NAME");
			toPhaseFragment();
			// Assigning after replaceFragment changes nothing, because the transaction is only
			// queued and nothing reads userName until submitRegister.
			userName = name;
			break;
		case 1:
			studyPhase = (Integer) params.get("ACTION_SET_SECTION_NEXT_KEY_SECTION");
			// The chosen phase is kept for the request and also handed to the grade fragment
			// through setPhase.
			showGradeFragment(studyPhase);
			break;
		case 2:
			gradeId = (Integer) params.get("ACTION_SET_GRADE_DONE_KEY_GRADE");
			// The student path ends here; for other identities case 8 calls submitRegister
			// instead.
			submitRegister();
			break;
		}
	}

	/**
	 * 注册流程中的下一步
	 */
	private void toNextAfterName() {
		if(isPhoneRegister()){
			StatTracker.sendEvent("13", "page_register_phone_name", "");
		} else {
			StatTracker.sendEvent("21", "page_register_email_name", "");
		}
		// 0 means student, as the field comment says; any other value leads to the
		// first-and-last-name step.
		if (identityType == 0) {
			toNameFragment();
		} else {
			toFirstAndLastNameFragment();
		}
	}

	/**
	 * 学段设置页面
	 */
	private void toPhaseFragment() {
		SetPhaseFragment setSectionFragment = new SetPhaseFragment();
		replaceFragment(setSectionFragment);
	}

	/**
	 * 年级设置页面
	 */
	private void showGradeFragment(int studyPhase) {
		if(isPhoneRegister()){
			StatTracker.sendEvent("14", "page_register_phone_grade", "");
		} else {
			StatTracker.sendEvent("22", "page_register_email_grade", "");
		}
		SetGradeFragment gradeFrag = new SetGradeFragment();
		gradeFrag.setPhase(studyPhase);
		gradeFrag.setAccountType(accountType);
		replaceFragment(gradeFrag);
	}

	/**
	 * 用户名称设置页面
	 */
	private void toNameFragment() {
		AppLogger.debug(TAG, "toSetNameFragment ");
		SetNameFragment setNameFragment = new SetNameFragment();
		replaceFragment(setNameFragment);
	}

	/**
	 * 姓名
	 */
	private void toFirstAndLastNameFragment() {
		AppLogger.debug(TAG, "toSetFirstAndLastNameFragment ");
		SetFirstAndLastNameFragment setFirstAndLastNameFragment = new SetFirstAndLastNameFragment();
		replaceFragment(setFirstAndLastNameFragment);
	}

	/**
	 * 验证码设置页面
	 */
	private void toVerifyFragment() {
		StatTracker.sendEvent("12", "page_register_phone_captcha", "");
		SetVerifyFragment verifyFragment = new SetVerifyFragment();
		// The account string is handed to the fragment as the phone number.
		verifyFragment.setPhone(account);
		replaceFragment(verifyFragment);
	}

	/**
	 * 账号密码设置页面
	 */
	private void toAccountPwdFragment() {
		SetAccountPwdFragment accountFragment = new SetAccountPwdFragment();
		replaceFragment(accountFragment);
	}

	/**
	 * 学生还是家长页面
	 */
	private void showIdentityFragment() {
		SetIdentityFragment identityFragment = new SetIdentityFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content, identityFragment);
		ft.commitAllowingStateLoss();
	}

	private void replaceFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content, fragment);
		// addToBackStack lets Back return to the previous step, down to the identity step, which
		// was added without it.
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	private void submitRegister() {
		if(isPhoneRegister()) {
			StatTracker.sendEvent("18", "click_register_phone_done", "");
		}else {
			StatTracker.sendEvent("26", "click_register_email_done", "");
		}
		registerDialog.setMessage(getString(R.string.register_wait_tip));
		registerDialog.show();
		UserInfo userInfo = new UserInfo();
		userInfo.setAccount(account);
		userInfo.setPwd(password);
		userInfo.setUserName(userName);
		userInfo.setAccountType(accountType);
		userInfo.setIdentityType(identityType);
		// Phase and grade are sent only for students and the last name only for other identities;
		// userName is set on both paths.
		if (identityType == 0) {
			userInfo.setStudyPhase(studyPhase);
			userInfo.setGradeId(gradeId);
		} else {
			userInfo.setLastName(lastName);
		}

		AccountRequests.register(userInfo, authCode, new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				registerDialog.dismiss();
				
				// On success the result is set and toLoginPage finishes the activity. On failure a
				// toast shows the server's description, or the fallback text, and the current step
				// stays open.
				if (NetResponse.isSucess(response)) {
					setResult(RESULT_OK);
					toLoginPage();
				} else {
					showToast(NetResponse.getDesc(response, getString(R.string.toast_regist_failed)));
				}
			}
		});
	}

	/**
	 * 手机注册
	 * 
	 * @return
	 */
	private boolean isPhoneRegister() {
		// Any value other than 1 counts as an email account.
		return accountType == 1;
	}
}
