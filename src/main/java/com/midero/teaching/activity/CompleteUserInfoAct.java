/*
 * Walks a newly signed-in third-party account through registration steps shown as fragments, then
 * registers the account and sends the user to LoginActivity. The identity step comes first.
 * Identity 0 continues with name, study phase and grade, and any other identity continues with
 * phone verification and then first and last name. Each fragment reports through trackEventById,
 * which stores the value in a field and opens the next step, so the fields fill up across calls
 * and submitInfo sends whatever they hold.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.account.AccountRequests;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.fragment.SetFirstAndLastNameFragment;
import com.midero.uplus.fragment.SetGradeFragment;
import com.midero.uplus.fragment.SetIdentityFragment;
import com.midero.uplus.fragment.SetNameFragment;
import com.midero.uplus.fragment.SetPhaseFragment;
import com.midero.uplus.fragment.VerifyPhoneFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.widget.LoadingDialog;

import java.util.Map;

public class CompleteUserInfoAct extends BaseActivity implements EventTracker {
	/**
	 * These defaults reach the server. On the phone verification path no phase or grade step runs,
	 * so studyPhase is sent as 0 and gradeId as -1. gender and accountType are -1 when the intent
	 * lacks them.
	 */
	private int studyPhase, gender ,identityType = 0, gradeId = -1, accountType;
	private String thirdPartyName, openId, userName,lastName,authCode,phoneNum;
	private LoadingDialog progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_user_info_layout);
		Intent intent = getIntent();
		accountType = intent.getIntExtra("accountType", -1);
		thirdPartyName = intent.getStringExtra("name");
		openId = intent.getStringExtra("openId");
		gender = intent.getIntExtra("gender", -1);
		AppLogger.debug(TAG, "openId:" + openId);
		AppLogger.debug(TAG, "thirdPartNickName:" + thirdPartyName);
		initViews();
        showSetIdentity();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, so returning to this screen sends the page event again.
		if (3 == accountType) {// 微博
			StatTracker.sendEvent("27", "p_register_sina_name", "");
		} else if (2 == accountType) {
			StatTracker.sendEvent("33", "p_register_qq_name", "");
		}
	}

	private void initViews() {
		progressDialog = new LoadingDialog(this,
				111);
		findViewById(R.id.back_view).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_view:
				onBackPressed();
				break;
		}
	}

	private void submitInfo() {
		if (3 == accountType) {
			StatTracker.sendEvent("32", "c_register_sina_done", "");
		} else if (2 == accountType) {
			StatTracker.sendEvent("38", "c_register_qq_done", "");
		}
		// Registration needs both an account type and an open id; without them only the stat
		// events above are sent and nothing is submitted.
		if (accountType != -1 && openId != null) {
			UserInfo info = new UserInfo();
			info.setAccountType(accountType);
			info.setOpenId(openId);
			info.setLastName(lastName);
			info.setUserName(userName);
			info.setSex(gender);
			info.setStudyPhase(studyPhase);
			info.setGradeId(gradeId);
			info.setIdentityType(identityType);
			info.setPhoneNum(phoneNum);
			progressDialog.show();
			AccountRequests.register(info, authCode, new OnResponseListener() {
				@Override
				public void onResponse(NetResponse response) {
					progressDialog.dismiss();
					if (NetResponse.isSucess(response)) {
						UserInfo userInfo = (UserInfo) response.getData("result");
						// The nickname is saved from the third-party name before moving on to
						// login.
						new AppPreferences(CompleteUserInfoAct.this).setNickname(userInfo, thirdPartyName);
						gotoLogin();
					} else {
						showToast(NetResponse.getDesc(response,
								getString(R.string.toast_regist_failed)));
					}
				}
			});
		}
    }
    
	private void nextAfterIdentity(){
		if(identityType == 0){
			showSetName();
		}else{
			showVerifyPhone();
		}
	}

	private void showVerifyPhone(){
		CompleteUserInfoAct.this.showFragment(VerifyPhoneFragment.newInstance(getString(R.string.teacher_rigister_verify_phone_tip)
				,0,getString(R.string.btn_next_str)));
	}
    private void showSetPhase() {
    	CompleteUserInfoAct.this.showFragment(new SetPhaseFragment());
    }
    private void showSetGrade(int studyPhase) {
    	SetGradeFragment setGradeFragment =new SetGradeFragment();
    	setGradeFragment.setPhase(studyPhase);
    	setGradeFragment.setAccountType(accountType);
    	CompleteUserInfoAct.this.showFragment(setGradeFragment);
    }
    private void showSetName() {
    	 AppLogger.debug(TAG, "toSetNameFragment ");
    	SetNameFragment fragment=new SetNameFragment();
    	fragment.setName(thirdPartyName);
    	CompleteUserInfoAct.this.showFragment(fragment);
    }
	private void showSetFirstAndLastName(){
		AppLogger.debug(TAG, "toSetFirstAndLastNameFragment");
		CompleteUserInfoAct.this.showFragment(new SetFirstAndLastNameFragment());
	}
	private void showSetIdentity(){
		SetIdentityFragment fragment=new SetIdentityFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Added without the back stack, so this first step is the bottom of the flow and pressing
		// back from it leaves the activity.
		ft.add(R.id.content, fragment);
		ft.commitAllowingStateLoss();
	}
    private void showFragment(Fragment fragment) {
    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content, fragment);
		// Each later step goes on the back stack, so back returns to the previous step; the values
		// that step already stored stay in the fields.
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
    } 

	@Override
	public void trackEvent(String event, Map<String, Object> params) {
	}
	
	@Override
	public void trackEventById(int id, Map<String, Object> params) {
	    AppLogger.debug(TAG, "onClick action = " + id);
	    AppLogger.debug(TAG, "onClick params = " + params);
	    // Ids map to steps: 7 identity, 3 name, 1 phase, 2 grade, 9 phone verification, 8 first
	    // and last name. Ids 2 and 8 end their paths by submitting, and unknown ids are ignored.
	    switch(id) {
	    	case 1:
	    		studyPhase = (Integer)params.get("ACTION_SET_SECTION_NEXT_KEY_SECTION");
	    		showSetGrade(studyPhase);
	    		break;
	    	case 3:
	    		userName = (String)params.get("ACTION_SET_NAME_DONE_KEY_NAME");
	    		showSetPhase();
				break;
	    	case 2: 
	    		gradeId = (Integer)params.get("ACTION_SET_GRADE_DONE_KEY_GRADE");
	    		submitInfo();
	    		break;
			case 7: {
				identityType = (Integer) params.get("ACTION_SET_INDENTITY_DONE_INDENTITY");
				nextAfterIdentity();
				break;
			}
			case 8: {
				String listFirstName = (String) params.get("ACTION_SET_FIRST_AND_LAST_NAME_DONE_KEY_FIRST_NAME");
				lastName = (String) params.get("ACTION_SET_FIRST_AND_LAST_NAME_DONE_KEY_LAST_NAME");
				// The last name comes first, so last name "Ab" and first name "Cd" give "AbCd".
				userName = lastName + listFirstName;
				submitInfo();
				break;
			}
			case 9: {
				String authCodeLocal = (String) params.get("ACTION_VERIFY_PHONE_DONE_AUTH_CODE");
				String numer = (String) params.get("ACTION_VERIFY_PHONE_DONE_MOBILE_PHONE");
				authCode = authCodeLocal;
				phoneNum = numer;
				showSetFirstAndLastName();
				break;
			}
		}
	}
	
	private void gotoLogin() {
		Intent intent = new Intent(CompleteUserInfoAct.this,
				LoginActivity.class);
		// Clear-top brings an existing LoginActivity forward and removes the screens above it. The
		// open id, a fixed password and the account type are passed as its extras.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("DATA_EXTRA_ACCOUNT", openId);
		intent.putExtra("DATA_EXTRA_PWD", "111111");
		intent.putExtra("DATA_EXTRA_ACCOUNT_TYPE", accountType);
		startActivity(intent);
		finish();
	}
}
