/*
 * Walks the user through changing the account ID in steps that share one layout: description, new
 * ID, auth code and done. Each step is shown by toggling the visibility of its LinearLayout.
 * Sending and checking the code run on background threads through sendCodeTask and verifyCodeTask,
 * and handleMessage picks the next step or a toast from the message's what value. A 60-second
 * AuthCodeTimer keeps the resend button disabled while it counts down. accountType, 1 for phone
 * and 0 for email, drives the input format, the validation and the value saved.
 */
package com.midero.teaching.activity;

import android.content.ContentValues;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.data.AccountHelper;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.request.RequestHelper;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class ChangeUserIDActivity extends BaseActivity {

	private Button nextButton;
	private Button getAuthCodeButton;
	private Button descNextButton;
	private Button resendButton;

	private EditText newIdInput;
	private TextView newIdText;
	private RadioButton phoneRadio;
	private RadioButton emailRadio;
	private TextView accountText;
	private TextView sendPhoneCodeText;
	private LinearLayout codeLayout;
	private LinearLayout newIdLayout;
	private LinearLayout doneLayout;
	private LinearLayout describeLayout;
	private View descBackView;
	private View codeBackView;
	private View newIdBackView;
	private View doneBackView;
	private EditText authCodeInput;
	Map<String, String> requestParams = new HashMap<String, String>();
	Map<String, String> pendingParams = new HashMap<String, String>();

	String newAccount;
	private String inputAccount;
	String authCode;
	/**
	 * Starts at 1 to match the phone radio button that initViews checks; the radio click handlers
	 * switch it to 1 or 0.
	 */
	int accountType = 1;
	private AuthCodeTimer authCodeTimer;
	
	AccountHelper accountProvider;
	UserInfo userInfo;
	LoadingDialog loadingDialog;
	RequestHelper requestHelper;

    ImageView loadingImage;
    AnimationDrawable loadingAnim;
	private final int stepNewId = 0;
	private final int stepCode = 1;
	private final int stepDone = 2;
	private final int stepDescribe = 3;

	/**
	 * These two flags drive the Back key: codeSent is set once a code request starts and cleared
	 * on returning to the new-ID step, and verifying is set when verification starts and makes
	 * Back close the screen.
	 */
	private boolean codeSent;
	private boolean verifying;
	String errMsg;
	String emailMsg;

	private Runnable sendCodeTask = new SendCodeTask(this);
	private Runnable verifyCodeTask = new VerifyCodeTask(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changeids);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// authCodeTimer is created in initViews; cancelling it here stops pending ticks from
		// updating the resend button after the screen is gone.
		authCodeTimer.cancel();
		super.onDestroy();
	}

	private void initViews() {
		accountProvider = new AccountHelper(this);
		userInfo = DaoManager.getInstance().getUserDatabaseDao().getUserInfo(accountProvider.getAccountId());
		// Counts down 60,000 ms with a tick every 1,000 ms.
		authCodeTimer = new AuthCodeTimer(60 * 1000, 1000);
		requestHelper = new RequestHelper(this);
		loadingDialog = new LoadingDialog(this, 110);
		
		
		loadingImage = (ImageView)this.findViewById(R.id.imageani);
        loadingAnim = (AnimationDrawable) loadingImage.getBackground(); 
        loadingAnim.start(); 

		newIdLayout = (LinearLayout) findViewById(R.id.changeid_newid_ui);
		codeLayout = (LinearLayout) findViewById(R.id.changeid_code_ui);
		doneLayout = (LinearLayout) findViewById(R.id.changeid_done_ui);
		describeLayout = (LinearLayout) findViewById(R.id.changeid_describe_ui);

		// Each step has its own header containing a back_view and a tittle_text, so the same ids
		// are looked up inside each header separately.
		newIdBackView = findViewById(R.id.changeid_newid_back).findViewById(
				R.id.back_view).findViewById(R.id.back_view);
		TextView titleText = (TextView) ((View) findViewById(R.id.changeid_newid_back))
				.findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.change_id_str));

		codeBackView = findViewById(R.id.changeid_code_back).findViewById(
				R.id.back_view);
		titleText = (TextView) ((View) findViewById(R.id.changeid_code_back))
				.findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.change_id_str));

		doneBackView = findViewById(R.id.changeid_done_back).findViewById(
				R.id.back_view);
		titleText = (TextView) ((View) findViewById(R.id.changeid_done_back))
				.findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.change_id_str));

		resendButton = (Button) findViewById(R.id.change_autocode_resend);
		nextButton = (Button) findViewById(R.id.change_userid_next);

		descBackView = findViewById(R.id.changeid_desc_back);
		titleText = (TextView) ((View) findViewById(R.id.changeid_desc_back))
				.findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.change_id_str));
		descNextButton = (Button) findViewById(R.id.cid_desc_next);

		getAuthCodeButton = (Button) findViewById(R.id.cid_getauthcode_next);
		newIdInput = (EditText) findViewById(R.id.input_new_userid);
		authCodeInput = (EditText) findViewById(R.id.input_autocode);

		phoneRadio = (RadioButton) findViewById(R.id.change_id_phone);
		emailRadio = (RadioButton) findViewById(R.id.change_id_email);

		sendPhoneCodeText = (TextView) findViewById(R.id.send_phone_code);
		accountText = (TextView) findViewById(R.id.already_login_tv);
		newIdText = (TextView) findViewById(R.id.the_newid);

		phoneRadio.setOnClickListener(this);
		emailRadio.setOnClickListener(this);
		descNextButton.setOnClickListener(this);
		getAuthCodeButton.setOnClickListener(this);

		descBackView.setOnClickListener(this);

		newIdBackView.setOnClickListener(this);
		codeBackView.setOnClickListener(this);
		doneBackView.setOnClickListener(this);
		resendButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		phoneRadio.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		// These back-view checks run before the switch, and the switch still runs for the same
		// click; none of the back views' ids matches a case there.
		if (v == newIdBackView || v == doneBackView || descBackView == v) {
			finish();
		} else if (v == codeBackView) {
			newIdLayout.setVisibility(View.VISIBLE);
			codeLayout.setVisibility(View.GONE);
			authCodeInput.setText(null);
			codeSent = false;
		}
		
		switch (v.getId()) {
		case R.id.cid_desc_next:
			loadingAnim.stop(); 
			describeLayout.setVisibility(View.GONE);
			newIdLayout.setVisibility(View.VISIBLE);
			accountText.setText(userInfo.getAccount());
			break;
		case R.id.change_id_phone:
			accountType = 1;
			newIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			newIdInput.setText(null);
			newIdInput.setHint(R.string.register_init_et_phone);
			// Phone input is limited to 11 characters of numeric input; switching the type also
			// clears the field.
			newIdInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					11) });
			break;
		case R.id.change_id_email:
			accountType = 0;
			newIdInput
					.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			newIdInput.setText(null);
			// Email input is limited to 40 characters.
			newIdInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					40) });
			newIdInput.setHint(getString(R.string.toast_input_newemail));
			break;
		case R.id.cid_getauthcode_next:
			// Only a valid ID starts the request. newAccount is captured here for later display
			// and saving, and codeSent is set as soon as the thread starts, before any reply
			// arrives.
			if (validateNewId()) {
				String type = accountType == 1 ? getString(R.string.toast_stringbuffer_05)
						: getString(R.string.toast_stringbuffer_06);
				newAccount = newIdInput.getText().toString().trim();
				loadingDialog
						.setMessage(getString(R.string.toast_stringbuffer_04) + type
								+ newAccount
								+ getString(R.string.toast_stringbuffer_03));
				loadingDialog.show();
				new Thread(sendCodeTask).start();
				codeSent = true;
			}
			break;
		case R.id.change_autocode_resend:
			loadingDialog.setMessage(getString(R.string.toast_send_code));
			loadingDialog.show();
			new Thread(sendCodeTask).start();
			// Resend starts the countdown at once; a case 0 reply calls start() again, which
			// restarts it from 60 seconds.
			authCodeTimer.start();
			break;
		case R.id.change_userid_next:
			// authCode is stored in the field first because validateAuthCode checks the field, not
			// the input view.
			authCode = authCodeInput.getText().toString().trim();
			if (validateAuthCode()) {
				new Thread(verifyCodeTask).start();
				verifying = true;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void handleMessage(final Message msg) {
		super.handleMessage(msg);
		// The loading dialog is dismissed for every message before its what value is handled.
		loadingDialog.dismiss();
		switch (msg.what) {
		// 0 moves from the new-ID step to the code step and starts the countdown, and 2 moves to
		// the done step and saves the account. 1 and 3 show errMsg and emailMsg, 222 and 333 show
		// network-error toasts, and other values are ignored.
		case 0:
			sendPhoneCodeText.setText(getString(R.string.toast_stringbuffer_01)
					+ newAccount
					+ getString(R.string.toast_stringbuffer_02));
			newIdLayout.setVisibility(View.GONE);
			codeLayout.setVisibility(View.VISIBLE);
			authCodeTimer.start();
			break;
		case 1:
			UplusUtils.showCenterToast(errMsg);
			break;
		case 2:
			newIdText.setText(newAccount);
			codeLayout.setVisibility(View.GONE);
			doneLayout.setVisibility(View.VISIBLE);
			saveNewAccount();
			break;
		case 3:
			UplusUtils.showCenterToast(emailMsg);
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

	/**
	 * 更新新的UserId了，保存到数据库
	 * 
	 */
	private void saveNewAccount() {
		// Writes the new account and its type into the user record keyed by the current account
		// id.
		if (accountType != -1) {
			ContentValues values = new ContentValues();
			values.put("account", newAccount);
			values.put("accountType", accountType);
			DaoManager.getInstance().getUserDatabaseDao().update(values, userInfo.getAccountId());
		}
	}

	/**
	 * 校验有真实的邮箱或电话 1、为空提示输入 2、格式不正确提示
	 * 
	 * 
	 * @return true-校验通过
	 */
	private boolean validateNewId() {
		// Because of trim(), input made only of whitespace counts as empty. A non-empty value is
		// checked as a mobile number when accountType is 1 and as an email address otherwise.
		inputAccount = newIdInput.getText().toString().trim();
		if (inputAccount == null || inputAccount.length() == 0) {
			// 为空输入新帐号提示
			UplusUtils.showCenterToast(getString(R.string.toakt_input_account));
			return false;
		} else {
			if (accountType == 1) {
				// 手机号验证
				if (!UplusUtils.isValidMobile(inputAccount)) {
					UplusUtils.showCenterToast(getString(R.string.toakt_input_true_account));
					return false;
				}
			} else {
				// 邮箱验证
				if (!UplusUtils.isValidEmail(inputAccount)) {
					UplusUtils.showCenterToast(getString(R.string.toakt_input_true_account));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first, non-repeated Back press goes through this logic. While verifying it
		// closes the screen, after a code request it returns to the new-ID step, and otherwise the
		// default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (verifying) {
				finish();
				verifying = false;
				return true;
			} else if (codeSent) {
				newIdLayout.setVisibility(View.VISIBLE);
				codeLayout.setVisibility(View.GONE);
				codeSent = false;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 校验输入的验证码 1、为空输入验证码提示 2、格式不正确提示
	 * 
	 * 
	 * @return true-校验通过
	 */
	private boolean validateAuthCode() {
		if (authCode == null || authCode.length() == 0) {
			// 为空输入验证码提示
			UplusUtils.showCenterToast(getString(R.string.toast_input_code));
			return false;
		} else {
			// A non-empty code must also pass isAlphanumeric.
			if (!UplusUtils.isAlphanumeric(authCode)) {
				UplusUtils.showCenterToast(getString(R.string.toast_format_auth));
				return false;
			}
		}
		return true;
	}

	class AuthCodeTimer extends CountDownTimer {
		public AuthCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			resendButton.setEnabled(true);
			resendButton.setText(getString(R.string.get_auto_code));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick disables resend and shows the whole seconds left, so 59,999 ms shows 59;
			// onFinish re-enables the button with its original label.
			resendButton.setEnabled(false);
			resendButton.setText(getString(R.string.again_get_auto_code,
					millisUntilFinished / 1000));
		}
	}
}
