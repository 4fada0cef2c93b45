/*
 * Shows account settings: a medal-sharing toggle stored per account in SharedPreferences, an entry
 * to delete the account and an entry to change the account ID. The user record is reloaded from
 * the database in both onCreate and onResume. onResume also opens the preferences and syncs the
 * toggle, so a click on the toggle relies on onResume having run first.
 */
package com.midero.teaching.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.midero.teaching.R;
import com.midero.uplus.data.AccountHelper;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

public class BaseSettingActivity extends BaseActivity {

	/**
	 * Request code for the delete screen; onActivityResult checks only the result code, not this
	 * value.
	 */
	public int DELETE_REQUEST = 101;

	private TextView titleView;
	private View backView;

	private ToggleButton medalSwitch;
	private TextView deleteUserView;
	private TextView changeUserView;

	private SharedPreferences pref;
	private UserInfo userInfo;
	private String toggleBtnStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_setting);
		initViews();
		loadUserInfo();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		pref = getSharedPreferences("uplus_prefer", Context.MODE_PRIVATE);
		loadUserInfo();	
		
		if (userInfo != null) {
			// The key is "FLAG" followed by the account id, with the values "open" or "close" and
			// a default of "close". If userInfo is null the string keeps its previous value, and
			// any value other than "open" leaves the toggle off.
			toggleBtnStr = pref.getString("FLAG" + userInfo.getAccountId(), "close");
		}
		
		if ("open".equals(toggleBtnStr)) {
			medalSwitch.setChecked(true);
		} else {
			medalSwitch.setChecked(false);
		}
		AppLogger.info("demo_user", "toggleBtnStr:===" + toggleBtnStr);
	}

	/**
	 * 加载用户信息
	 *
	 */
	private void loadUserInfo() {
		AccountHelper accountProvider = new AccountHelper(this);
		String accountId = accountProvider.getAccountId();

		userInfo = DaoManager.getInstance().getUserDatabaseDao().getUserInfo(accountId);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tittle_text);
		titleView.setText(getString(R.string.base_setting));
		
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		deleteUserView = (TextView) findViewById(R.id.delete_user);
		changeUserView = (TextView) findViewById(R.id.change_user);
		medalSwitch = (ToggleButton) findViewById(R.id.medal_switch_btn);
		medalSwitch.setOnClickListener(this);
		
		deleteUserView.setOnClickListener(this);
		changeUserView.setOnClickListener(this);

		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.delete_user:
			Intent intent = new Intent(this, DeleteUserIDActivity.class);
			StatTracker.sendEvent(
					"127",
					"click_setting_delete_account", "");
			startActivityForResult(intent, DELETE_REQUEST);
			break;
		case R.id.change_user:

			StatTracker.sendEvent(
					"127",
					"click_setting_change_account", "");
			checkAndChangeUser();
			break;

		case R.id.medal_switch_btn:
			// The toggle has already flipped when the click arrives, so isChecked() gives the new
			// state to store; commit writes it synchronously.
			SharedPreferences.Editor editor = pref.edit();
			if (medalSwitch.isChecked()) {
				StatTracker.sendEvent(
						"130",
						"click_setting_share_medal_on", "");
				editor.putString("FLAG" + userInfo.getAccountId(), "open");
			} else {
				StatTracker.sendEvent(
						"129",
						"click_setting_share_medal_off", "");
				editor.putString("FLAG" + userInfo.getAccountId(), "close");
			}
			editor.commit();
			break;
		case R.id.back_view:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查用户信息，根据用户类型进入不同流程
	 */
	private void checkAndChangeUser() {
		// Account types 2 and 3 get a toast saying the ID cannot be changed; every other type
		// opens the change-ID screen.
		int type = userInfo.getAccountType();
		if(type == 2 || type == 3){
			UplusUtils.showCenterToast(getString(R.string.userinfo_cannot_be_changed));
		}else{
			Intent intent = new Intent(BaseSettingActivity.this,
					ChangeUserIDActivity.class);
			startActivity(intent);
		}
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 102 from any launched activity closes this screen and reports RESULT_OK
		// to its caller.
		if (resultCode == 102) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
