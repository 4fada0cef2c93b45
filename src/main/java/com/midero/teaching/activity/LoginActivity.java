/*
 * Login form. It loads up to two saved accounts from preferences, builds the views, then fills the
 * fields from intent extras or the saved login and may log in automatically. Manual login
 * validates a mobile number or email plus a password, then calls `loginWithXmpp`. The shared
 * `loginListener` dismisses the loading dialog, then either opens the main screen with the
 * forwarded open-activity params or shows the error in a dialog. Third-party buttons check the
 * network and apply a 1.5 s tap cooldown. The dropdown shows the saved accounts in a popup.
 */
package com.midero.teaching.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.statistics.AccountType;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.login.LoginManager;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.update.VersionManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.IKnowDialog;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CleanableEditText;
import com.midero.uplus.widget.LoadingDialog;
import com.midero.NetworkUtils;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity implements OnClickListener {

	private CleanableEditText userNameInput;
	private CleanableEditText passwordInput;
	/**
	 * Created lazily on the first dropdown tap and reused afterwards.
	 */
	public PopupWindow userListPopup;

	private Button loginButton;
	private View usernameParent;
	private AccountListAdapter userListAdapter;

	/** 注册和忘记密码入口 */
	private TextView forgetPwdView;
	private TextView registerView;

	/**
	 * `userName`, `password` and `accountType` hold the last credentials; `handleIntent`,
	 * `validateInput` and `doLogin` each overwrite them.
	 */
	private String userName;
	private String password;
	private int accountType = 1;

	private LoadingDialog progressDialog;

	private View userListView;
	private ListView userNameList;

	// 第三方登录
	private View qqLoginView;
	private View weixinLoginView;
	private View sinaLoginView;
	/** 本地保存的历史帐号 */
	private List<String> historyAccounts = new ArrayList<String>();
	private AppPreferences appPrefs;
	/** 控制登陆按钮快速点击 */
	private boolean loginEnabled = true;

	/**
	 * Shared by every `doLogin` call. Errors from dismissing the dialog are logged and swallowed
	 * so the result is still handled.
	 */
	private OnResponseListener loginListener = new OnResponseListener() {

		@Override
		public void onResponse(NetResponse resp) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.warn(TAG, "cpd.dismiss() Exception:" + e.getMessage());
			}

			if (NetResponse.isSucess(resp)) {// 登录成功
				onLoginSuccess();
			} else {// 登录失败
				String desc = NetResponse.getDesc(resp, getString(R.string.login_failed));
				showMessage(desc);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		// loadHistoryAccounts fills historyAccounts, which initViews binds to the adapter and
		// uses to hide the dropdown button, so it must run first.
		appPrefs = new AppPreferences(this);
		loadHistoryAccounts();
		initViews();
		handleIntent(getIntent());
	}

	// 获取之前登陆过的用户
	private void loadHistoryAccounts() {
		// Values equal to "NO" are skipped, so the list holds zero to two entries, with `user1`
		// first.
		String user1 = appPrefs.getUserId();
		String user2 = appPrefs.getSecondValue();
		if (!"NO".equals(user1)) {
			historyAccounts.add(user1);
		}
		if (!"NO".equals(user2)) {
			historyAccounts.add(user2);
		}
		AppLogger.debug(TAG, "allUserList:" + historyAccounts);
	}

	private void initViews() {
		initDebugView();

		progressDialog = new LoadingDialog(this, 111);

		loginButton = (Button) findViewById(R.id.login_begin);
		forgetPwdView = (TextView) findViewById(R.id.login_forgetpwd);
		registerView = (TextView) findViewById(R.id.login_register);
		loginButton.setOnClickListener(this);
		registerView.setOnClickListener(this);
		forgetPwdView.setOnClickListener(this);

		qqLoginView = findViewById(R.id.qq_login);
		qqLoginView.setOnClickListener(this);
		sinaLoginView = findViewById(R.id.sinaweibo_login);
		sinaLoginView.setOnClickListener(this);
		weixinLoginView = findViewById(R.id.weixin_login);
		weixinLoginView.setOnClickListener(this);

		userNameInput = (CleanableEditText) findViewById(R.id.input_username);
		passwordInput = (CleanableEditText) findViewById(R.id.input_sercet);

		// Inflated once with no parent; the popup created later wraps this same view and list.
		userListView = getLayoutInflater().inflate(R.layout.login_user_name_listview, null);
		userNameList = (ListView) userListView.findViewById(R.id.user_name_list);
		userListAdapter = new AccountListAdapter(historyAccounts);
		userNameList.setAdapter(userListAdapter);

		usernameParent = findViewById(R.id.username_parent);

		View userListButton = findViewById(R.id.user_name_pull);
		// With no history the dropdown button is hidden, so the popup is never built.
		if (historyAccounts.size() == 0) {
			userListButton.setVisibility(View.GONE);
		} else {
			userListButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (userListPopup == null) {
						AppLogger.debug(TAG, "mUserListPopupWindow == null");

						// Sized on first tap: width is the username row's width at that moment,
						// height comes from `calcUserListHeight`. Being focusable and
						// outside-touchable, it closes on a tap outside.
						int userListHeight = calcUserListHeight();
						userListPopup = new PopupWindow(userListView, usernameParent.getWidth(), userListHeight);
						userListPopup.setBackgroundDrawable(new ColorDrawable(0));
						userListPopup.setOutsideTouchable(true);
						userListPopup.setFocusable(true);
					}
					userListPopup.showAsDropDown(usernameParent);
				}
			});
		}

		findViewById(R.id.root_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only when `dispatchNewIntent` returns false is the new intent treated as a login
		// request.
		if (!dispatchNewIntent(intent)) {
			AppLogger.info(TAG, "onNewIntent");
			handleIntent(intent);
		}
	}

	/**
	 * Username source, in order of precedence: intent extras, then the saved login, then the first
	 * history account (only when the intent allows it). Auto-login defaults to true but is turned
	 * off by a forced update. An error extra shows a dialog and suppresses auto-login.
	 */
	private void handleIntent(Intent intent) {

		boolean isDoLogin = false;
		boolean allowGetHistoryAccount = true;
		AppLogger.debug(TAG, "start intent");
		userName = intent.getStringExtra("DATA_EXTRA_ACCOUNT");
		password = intent.getStringExtra("DATA_EXTRA_PWD");
		accountType = intent.getIntExtra("DATA_EXTRA_ACCOUNT_TYPE", 1);
		isDoLogin = intent.getBooleanExtra("DATA_EXTRA_AUTO_LOGIN", true);
		allowGetHistoryAccount = intent.getBooleanExtra("DATA_EXTRA_GET_HISTORY_ACCOUNT", true);
		AppLogger.debug(TAG, "intent userName:" + userName + ",accountType:" + accountType);
		if (VersionManager.getInstance().hasForceUpdate()) {// 有强制更新时，不允许自动登录
			isDoLogin = false;
		}

		if (TextUtils.isEmpty(userName)) {// 本地获取保存的帐号信息
			Bundle bundle = LoginManager.getInstance().getSavedLoginExtras();
			if (!bundle.isEmpty()) {
				userName = bundle.getString("DATA_EXTRA_ACCOUNT");
				password = bundle.getString("DATA_EXTRA_PWD");
				accountType = bundle.getInt("DATA_EXTRA_ACCOUNT_TYPE");
				AppLogger.debug(TAG, "db userName:" + userName + ",accountType:" + accountType);
			}
		}

		if (!TextUtils.isEmpty(userName)) {// 有上次的账号,就输入上次账号信息
			// The fields are filled only when `UplusUtils.isNotBinaryValue` returns false for the
			// type; the stored name and password are still used for auto-login below.
			if (!UplusUtils.isNotBinaryValue(accountType)) {
				userNameInput.setText(userName);
				passwordInput.setText(password);
			}
		} else {
			if (allowGetHistoryAccount && historyAccounts.size() > 0) {
				userNameInput.setText(historyAccounts.get(0));
			}
		}

		String error = intent.getStringExtra("DATA_EXTRA_LOGIN_ERROR");
		if (error != null) {
			showMessage(error);
		} else {
			// Auto-login needs both a name and a password; a name from the history list alone
			// never logs in.
			if (isDoLogin && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
				doLogin(userName, password, accountType);
			}
		}
		UplusUtils.moveCursorToEnd(userNameInput);
		UplusUtils.moveCursorToEnd(passwordInput);
	}

	private void initDebugView() {
		View debugLL = findViewById(R.id.debug_ll);
		findViewById(R.id.debug_settings_btn).setOnClickListener(this);
		if (AppConfig.DEBUG) {
			debugLL.setVisibility(View.VISIBLE);
		} else {
			debugLL.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {

		case R.id.login_begin:// 点击登录按钮
			StatTracker.sendEvent("6", "click_login", "");
			attemptLogin();
			break;

		case R.id.login_register:// 点击注册按钮
			// The register statistic always uses the name for account type 1; the screen is opened
			// with request code 101.
			String accountType = AccountType.getAccountTypeName(1);
			Statistics.getInstance().trackEvent(1, accountType);
			intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, 101);
			break;

		case R.id.login_forgetpwd:// 点击忘记密码
			StatTracker.sendEvent("8", "click_forgot_password", "");
			openFindPwd();
			break;

		case R.id.debug_settings_btn:
			intent = new Intent(this, DebugSettingsAct.class);
			startActivity(intent);
			break;

		case R.id.qq_login:
			// The third-party type passed depends on the button: 2 for QQ, 4 for WeChat, 3 for
			// Sina Weibo.
			loginWithThirdParty(2);
			break;

		case R.id.weixin_login:
			UMWXHandler handler = new UMWXHandler(AppContext.getInstance(), "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
			// When the WeChat client is not installed, only a toast is shown and no login starts.
			boolean result = handler.isClientInstalled();
			if (result) {
				loginWithThirdParty(4);
			} else {
				showToast(getString(R.string.login_not_install_weixin));
			}
			break;

		case R.id.sinaweibo_login:
			loginWithThirdParty(3);
			break;
		}
	}

	/** 第三方登录 */
	private void loginWithThirdParty(int accountType) {
		// Without network a dialog is shown, and the cooldown is not started.
		if (!NetworkUtils.isNetworkAvailable()) {
			showMessage(getString(R.string.login_failed_no_net));
			return;
		}
		// After one third-party login starts, further taps are ignored until the cooldown ends or
		// `onResume` re-enables them.
		if (loginEnabled) {
			loginEnabled = false;
			startLoginCooldown();

			LoginManager.getInstance().thirdPartyLogin(this, accountType);

			String typeName = AccountType.getAccountTypeName(accountType);
			Statistics.getInstance().trackEvent(101, typeName);
		}
	}

	/** 启动下次登陆cd */
	private void startLoginCooldown() {
		// `Timer` runs the task on its own thread; `cancel` inside the task ends that thread after
		// the single run.
		final Timer timer = new Timer();
		long delay = 1500L;
		TimerTask tempTimer = new TimerTask() {

			@Override
			public void run() {
				loginEnabled = true;
				timer.cancel();
			}
		};
		timer.schedule(tempTimer, delay);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming, for example after returning from a third-party sign-in screen, re-enables
		// login at once. The forced-update prompt is shown again on each resume.
		loginEnabled = true;
		if (VersionManager.getInstance().hasForceUpdate()) {
			AppLogger.info(TAG, "onResume needForceUpdate");
			VersionManager.getInstance().showUpdateIfNeeded(this, false);
		}
	}

	/**
	 * Manual login always uses account type 1, with the trimmed fields that `validateInput`
	 * stored.
	 */
	private void attemptLogin() {
		if (!validateInput()) {
			return;
		}
		doLogin(userName, password, 1);
	}

	/**
	 * The credentials are stored before the dialog is shown; `loginListener` dismisses it when the
	 * response arrives.
	 */
	private void doLogin(String userName, String password, int accountType) {
		this.userName = userName;
		this.password = password;
		this.accountType = accountType;

		progressDialog.show();

		LoginManager.getInstance().loginWithXmpp(userName, password, accountType, loginListener);
	}

	/**
	 * Checks run in order: empty name, name that is neither a valid mobile number nor email, then
	 * empty password. The first failure is toasted, and true is returned only when all pass.
	 */
	private boolean validateInput() {
		boolean result = false;
		userName = userNameInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		if (userName == null || userName.length() == 0) {
			showToast(getString(R.string.toakt_input_account));
		} else if (!UplusUtils.isValidMobile(userName) && !UplusUtils.isValidEmail(userName)) {
			showToast(getString(R.string.toakt_input_true_account));
		} else if (password == null || password.length() == 0) {
			showToast(getString(R.string.toakt_input_pwd));
		} else {
			result = true;
		}
		return result;
	}

	private void onLoginSuccess() {
		StatTracker.sendEvent("142", "e_login_ok", "");
		// The params forwarded by `IndextActivity`; null when none were sent.
		Bundle openParams = getIntent().getParcelableExtra("com.midero.teaching.extra.OPEN_ACTIVITY_PARAMS");
		ActivityNavigator.openMainActivity(this, openParams);
		finish();
	}

	private void openFindPwd() {
		Intent intent = new Intent(this, FindPwdPhoneActivity.class);
		intent.putExtra("type", "phone");
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		StatTracker.upload();
		super.onDestroy();
		AppLogger.flushLog("LoginActivity onDestroy");
	}

	private int calcUserListHeight() {
		// The row count is clamped to 2..3.5. For example, 1 account gives 2, 3 gives 3, and 5
		// gives 3.5; with a 48 px row, 5 accounts give 168 px.
		float lines = userListAdapter.getCount() < 2 ? 2f : userListAdapter.getCount() > 3.5 ? 3.5f : userListAdapter.getCount();
		int height = (int) (lines * getResources().getDimension(R.dimen.user_name_list_item_height));
		AppLogger.debug(TAG, " lines = " + lines);
		AppLogger.debug(TAG, " height = " + height);
		return height;
	}

	private void dismissUserList() {
		if (userListPopup != null) {
			userListPopup.dismiss();
		}
	}

	private void showMessage(String errorMessage) {
		IKnowDialog.showIKnowDialog(this, errorMessage);
	}

	/**
	 * Holds the very list passed in, `historyAccounts` itself, so it reflects that list's
	 * contents.
	 */
	private class AccountListAdapter extends BaseAdapter {

		private List<String> accounts = new ArrayList<String>();

		public AccountListAdapter(List<String> accounts) {
			this.accounts = accounts;
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in the tag, avoiding new inflation and
			// lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.simple_list_item_for_autocomplete, null);
				holder.accountView = (TextView) convertView.findViewById(R.id.list_account);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String account = accounts.get(position);

			holder.accountView.setText(account);
			// The listener is reset on every bind, so a recycled row selects its current position
			// and closes the popup.
			holder.accountView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissUserList();
					userNameInput.setText(accounts.get(position));
				}
			});

			// The bottom-rounded background goes only on the last row when there are two or more;
			// a single row keeps the plain background.
			if (getCount() < 2 || position != getCount() - 1) {
				holder.accountView.setBackgroundResource(R.drawable.white_item_bg1);
			} else {// 最后一项背景处理
				holder.accountView.setBackgroundResource(R.drawable.rounded_rect_white_bottom_bg);
			}

			return convertView;
		}

		class ViewHolder {
			TextView accountView;
		}
	}

}
