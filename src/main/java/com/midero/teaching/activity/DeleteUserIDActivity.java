/*
 * Displays the current account's login name, creation date and days of use, and offers deletion,
 * switching user and feedback. Deletion takes a fixed path: the delete button shows confirmDialog,
 * onConfirm starts logoutTask on a new thread, the task calls accountHelper.deleteAccount and
 * posts resultOk or resultFailed to handler, and handleMessage finishes the work on the UI thread.
 * On success it removes the local user record, clears the stored login and session user,
 * broadcasts a logout and closes the screen. The deleting flag is shared between onConfirm and
 * handleMessage so that only one deletion runs at a time.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.data.AccountHelper;
import com.midero.uplus.data.AccountStore;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows how long the current account has existed and lets the user delete it. Deletion runs on a
 * worker thread, and its outcome comes back as a handler message (resultOk or resultFailed) that
 * handleMessage acts on.
 */
public class DeleteUserIDActivity extends BaseActivity implements
		DialogListener {
	TextView loginStateText, feedbackText, createTimeText, useTimeText,
			titleText;
	Button changeUserButton, deleteButton;
	View backView;
	UserInfo userInfo;
	Map<String, String> extraParams = new HashMap<String, String>();
	AccountStore accountStore;
	CommonDialog confirmDialog;
	String[] dialogButtons;
	/**
	 * What codes posted to handler by the worker thread; handleMessage also reacts to codes 222
	 * and 333, which only show network toasts.
	 */
	private final int resultOk = 0, resultFailed = 1;
	AccountHelper accountHelper;
	String storedUserName;
	String storedAccount;
	/**
	 * Set in onConfirm and cleared only on resultFailed; on success the activity finishes, so it
	 * is never reset there.
	 */
	private boolean deleting;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deleteuserid);
		// Index 0 is cancel and index 1 is delete, matching the onCancel and onConfirm callbacks.
		this.dialogButtons = new String[] {
				this.getString(R.string.cancel_button_str),
				this.getString(R.string.delete_account) };
		this.initViews();
	}

	private void initViews() {
		this.accountStore = new AccountStore(DeleteUserIDActivity.this);
		this.accountHelper = new AccountHelper(DeleteUserIDActivity.this);
		// initViews reads getCreateTime from this user directly, so a current session user must
		// exist when the screen opens.
		this.userInfo = UserInfoManager.getInstance().getCurrentUser();

		// Captured before any deletion so that clearLoginState compares against the values as they
		// were when the screen opened.
		this.storedUserName = accountStore.getStoredUserName();
		this.storedAccount = accountStore.getStoredAccount();

		LinearLayout contentView = (LinearLayout) View.inflate(this,
				R.layout.del_activity_dialog, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		contentView.setLayoutParams(lp);
		this.confirmDialog = new CommonDialog(this, contentView,
				dialogButtons, 1);
		this.loginStateText = (TextView) findViewById(R.id.del_already_login_tv);
		this.createTimeText = (TextView) findViewById(R.id.user_creattime);
		this.useTimeText = (TextView) findViewById(R.id.use_time);
		this.titleText = (TextView) findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.delete_id_str));
		this.backView = findViewById(R.id.back_view);
		this.deleteButton = (Button) findViewById(R.id.del_deluser);
		this.changeUserButton = (Button) findViewById(R.id.del_changeuser);
		this.feedbackText = (TextView) findViewById(R.id.del_feedback);

		refreshLoginName();
		String creatTime_info = TimeFormatter.getInstance().formatIsoDate(userInfo.getCreateTime());
		createTimeText.setText(creatTime_info);
		// The day count comes from daysBetween; an account created 36 hours ago gives 129,600,000
		// ms / 86,400,000 = 1 day.
		String useTime_indo = "已使用"
				+ daysBetween(userInfo.getCreateTime(), ClockTimer.getClockMillis()) + "天";
		useTimeText.setText(useTime_indo);

		confirmDialog.setCallback(this);

		deleteButton.setOnClickListener(this);
		changeUserButton.setOnClickListener(this);
		feedbackText.setOnClickListener(this);
		backView.setOnClickListener(this);

	}

	protected void onResume() {
		// Reloads the user from the database by the stored current account id, so the name shown
		// reflects the saved record each time the screen returns.
		this.userInfo = DaoManager.getInstance().getUserDatabaseDao()
				.getUserInfo(new AccountStore(this).getCurrentAccountId());
		this.refreshLoginName();
		super.onResume();
	}

	private void refreshLoginName() {
		if (userInfo != null) {
			// Types 0 and 1 show the account string; types 2 and 3 show the stored nickname,
			// falling back to the user name when it is null; any other type leaves the text as it
			// was.
			int type = userInfo.getAccountType();
			String displayName = null;
			switch (type) {
			case 0:
			case 1:
				displayName = userInfo.getAccount();
				loginStateText.setText(displayName);
				break;
			case 2:
				displayName = new AccountStore(this).getNickName();
				if (displayName == null) {
					displayName = userInfo.getUserName();
				}
				loginStateText.setText(displayName);
				break;
			case 3:
				displayName = new AccountStore(this).getNickName();
				if (displayName == null) {
					displayName = userInfo.getUserName();
				}
				loginStateText.setText(displayName);
				break;
			default:
				break;
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.del_deluser:
			confirmDialog.show();
			break;
		case R.id.del_changeuser:
			startChangeUser();
			break;
		case R.id.del_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		default:
			break;
		}
	}

	private void startChangeUser() {
		int type = this.userInfo.getAccountType();
		// Account types 2 and 3 cannot change their ID, so a toast is shown instead of opening the
		// change screen.
		if (type == 2 || type == 3) {
			UplusUtils.showCenterToast(getString(R.string.userinfo_cannot_be_changed));
		} else {
			startActivity(new Intent(this, ChangeUserIDActivity.class));
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case resultOk:
			UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
			// -1 when there is no session user, so neither the type 2 logout nor the record
			// deletion runs.
			int type = userInfo != null ? userInfo.getAccountType() : -1;
			if (type == 2) {
				Tencent.createInstance("YOUR_TENCENT_APP_ID", this).logout(
						this);
			}
			if (userInfo != null) {
				DaoManager.getInstance().getUserDatabaseDao().deleteUser(userInfo.getAccountId());
			}
			confirmDialog.dismiss();
			UplusUtils.showCenterToast("删除成功");
			// clearLoginState must run before the session user is set to null; it works from the
			// values captured in initViews.
			clearLoginState();
			accountStore.setNeedLogin(true);
			UserInfoManager.getInstance().setUserInfo(null);
			// Result code 102 tells the calling activity that the account was deleted.
			setResult(102);
			startActivity(new Intent("com.midero.teaching.DeleteAccount"));
			sendLogoutBroadcast();
			finish();
			break;
		case resultFailed:
			// Clearing the flag lets the user confirm again after a failure.
			deleting = false;
			String errorMessage = (String) msg.obj;
			UplusUtils.showCenterToast(errorMessage);
			break;
		case 222:
			UplusUtils.showCenterToast(getString(R.string.toakt_net_error));
			break;
		case 333:
			UplusUtils.showCenterToast(getString(R.string.nonet_desc));
			break;
		default:
			break;
		}
	}

	private void sendLogoutBroadcast() {
		Intent intent = new Intent("com.midero.teaching.logout");
		this.sendBroadcast(intent);
	}

	private void sendErrorMsg(String errorMessage) {
		AppLogger.debug(TAG, "sendErrorMsg " + errorMessage);
		// The error text travels as msg.obj, which handleMessage casts back to String for the
		// toast.
		Message msg = handler.obtainMessage(resultFailed, errorMessage);
		handler.sendMessage(msg);
	}

	/**
	 * 
	 * @Title: daysBetween
	 * @Description: 获取某一段时间内的天数
	 * @param smdate
	 *            long为开始的时间
	 * @param bdate
	 *            long 为结束的时间
	 * @return long 天数
	 */
	public static long daysBetween(long smdate, long bdate) {
		// Integer division truncates, so 200,000,000 ms gives 2 days rather than 2.31; any gap
		// under one day, including a negative one, is raised to 1.
		long between_days = (bdate - smdate) / (1000 * 3600 * 24);
		// 最小天数为1天
		if (between_days < 1) {
			between_days = 1;
		}
		System.out.println("------>" + (bdate - smdate));
		return between_days;
	}

	@Override
	public void onCancel(Object tag) {
		this.confirmDialog.dismiss();
	}

	@Override
	public void onConfirm(Object tag) {
		// Each confirm starts a new thread, so the blocking deleteAccount call stays off the UI
		// thread. A confirm while a deletion is still running is ignored.
		if (deleting) {
			return;
		}
		deleting = true;
		new Thread(this.logoutTask).start();
	}

	@Override
	public void onDismiss(Object tag) {
	}

	private void clearLoginState() {
		// If the stored account differs from defaultValue only the account is cleared; otherwise
		// the user name is cleared if it differs; if both equal defaultValue nothing changes.
		// storedAccount must not be null here.
		if (!storedAccount.equals(accountStore.defaultValue)) {
			accountStore.setStoredAccount(null);
		} else if (storedAccount.equals(accountStore.defaultValue)
				&& !storedUserName.equals(accountStore.defaultValue)) {
			accountStore.setStoredUserName(null);
		}

	}

	private Runnable logoutTask = new Runnable() {
		public void run() {
			// Runs on the worker thread; a null error string means the deletion succeeded.
			String errorMessage = accountHelper.deleteAccount(userInfo, extraParams);
			if (errorMessage == null) {
				handler.sendEmptyMessage(resultOk);
			} else {
				sendErrorMsg(errorMessage);
			}
		}
	};

}
