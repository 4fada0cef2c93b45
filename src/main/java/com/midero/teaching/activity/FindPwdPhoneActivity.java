/*
 * Hosts the phone-based password recovery screen. onCreate puts a new FindPwdPhoneFragment in the
 * content container.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.midero.teaching.R;
import com.midero.uplus.fragment.FindPwdPhoneFragment;
import com.midero.uplus.util.ActivityNavigator;

/**
 * 手机找回密码界面
 */
public class FindPwdPhoneActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_phone_activity);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content, FindPwdPhoneFragment.newInstance());
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, once the layout from onCreate exists, so
        // ActivityNavigator.bindBackButton can hook up the back button.
        ActivityNavigator.bindBackButton(this);
	}
}
