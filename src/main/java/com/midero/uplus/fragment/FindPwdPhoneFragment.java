/*
 * Password-reset form: the user enters a phone number, requests an SMS code, then submits the code
 * and a new password. Resend validates the phone number and calls AccountRequests.sendAuthCode; on
 * success a 60-second CodeCountDownTimer disables the resend button and shows the seconds left.
 * Next checks phone, code and password in that order, each check storing its input in a field, and
 * then resetPassword sends them and closes the activity on success. Both response handlers dismiss
 * the loading dialog before checking isAdded, and onDestroy cancels the timer.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.account.AccountRequests;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.SimpleTextWatcher;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.LoadingDialog;

import java.util.Locale;

public class FindPwdPhoneFragment extends BaseFragment {
	private TextView accountInput;
	private EditText passwordInput;
	private EditText authCodeInput;
	private String phoneNumber;
	private String password;
	/**
	 * Filled by checkAuthCode; resetPassword sends this stored value, so the check must run first.
	 */
	private String verifyCode; 
	/**
	 * Fixed values passed with every sendAuthCode call.
	 */
	private int smsUsage=1;
	private int codeType=1;
	/**
	 * Counts down 60 seconds in one-second ticks; it is created along with the fragment.
	 */
	private CodeCountDownTimer countDownTimer = new CodeCountDownTimer(60*1000, 1000);
	private LoadingDialog progressDialog;
	private Button resendButton;
	private TextView authCodeTip;
	/**
	 * Optional tip text; initViews shows it only when it is not empty.
	 */
	private String tipText;
	
	public static final FindPwdPhoneFragment newInstance() {
		FindPwdPhoneFragment frg = new FindPwdPhoneFragment();
		return frg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.find_pwd_phone_fragment, container, false);
		initViews(v);
		onViewReady();
		return v;
	}
	
	private void initViews(View view) {
		authCodeInput = (EditText) view.findViewById(R.id.auth_code);
		accountInput = (EditText) view.findViewById(R.id.input_account);
		passwordInput = (EditText) view.findViewById(R.id.input_pd);
		passwordInput.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Warns once the password reaches 16 characters; the input itself is not cut.
				if (s.length() >= 16) {
					showToast(getString(R.string.toast_max_pwd));
				}
			}
		});
		Button nextBtn = (Button) view.findViewById(R.id.next_step);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// && short-circuits, so only the first failing check shows its toast.
				if (checkPhoneNumber() && checkAuthCode() && checkPassword()) {
					resetPassword();
				}
			}
		});
		resendButton = (Button) view.findViewById(R.id.verify_btn_resend);
		resendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkPhoneNumber()) {
					sendAuthCode();
				}
			}
		});
		progressDialog = new LoadingDialog(getActivity(), 110);
		authCodeTip = (TextView) view.findViewById(R.id.auth_code_tip);
		if(!TextUtils.isEmpty(tipText)){
			authCodeTip.setText(tipText);
		}
	}
	private void sendAuthCode(){
		progressDialog.setMessage(getString(R.string.toast_send_code));
		progressDialog.show();
		AccountRequests.sendAuthCode(phoneNumber, codeType, smsUsage, new OnResponseListener() {
			
			@Override
			public void onResponse(NetResponse response) {
				// Dismissed before the isAdded check, so the dialog closes even if the fragment
				// was detached meanwhile.
				progressDialog.dismiss();
				if(!isAdded()){
					return;
				}
				if(NetResponse.isSucess(response)){
					// Only a successful send starts the countdown; a failure leaves resend
					// enabled.
					startCountDown();
				}else{
					String msg = NetResponse.getDesc(response, ResourceCache.getString(R.string.get_auth_code_failed));
					showToast(msg);					
				}
			}
		});
	}
	
	private void onViewReady(){
		
	}
	
	private boolean checkAuthCode() {
		// Trimmed and lowercased with the default locale before being stored; for example, " Ab12
		// " becomes "ab12".
		String selfVerifyCode = authCodeInput.getText().toString().trim().toLowerCase(Locale.getDefault());
		AppLogger.debug(tag, "selfVerifyCode length = " + selfVerifyCode.length());
		verifyCode= selfVerifyCode;
		if (selfVerifyCode == null || selfVerifyCode.length() == 0) {
			// 验证码没有输入
			showToast(getString(R.string.toast_input_code));
			return false;
		}
		return true;
	}
	
	/**
	 * Reads and trims the input on every call and caches it in phoneNumber.
	 */
	public String getPhoneNumber() {
		phoneNumber = accountInput.getText().toString().trim();
		return phoneNumber;
	}
	
	private String getPassword() {
		// Taken untrimmed, so spaces count toward the length and format checks.
		password = passwordInput.getText().toString();
		return password;
	}
	
	private void startCountDown() {
		countDownTimer.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps onTick and onFinish from touching the button after destruction.
		countDownTimer.cancel();
		AppLogger.debug(tag,"onDestroy");
	}
	
	/**
	 * Empty input and a bad mobile format each get their own toast; UplusUtils.isValidMobile
	 * decides the format.
	 */
	private boolean checkPhoneNumber(){
		boolean ret=true;
		phoneNumber = getPhoneNumber();
		if(phoneNumber==null||phoneNumber.length()==0){
			showToast(getString(R.string.input_phone_number_null_tip));
			ret = false;
		}else if(!UplusUtils.isValidMobile(phoneNumber)){
			showToast(getString(R.string.input_phone_number_wrong_tip));
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Checks run in order: empty, under 6 characters, then alphanumeric; for example, "abc12"
	 * fails the length rule before the format is checked.
	 */
	private boolean checkPassword() {
		boolean ret = true;
		password = getPassword();
		if (password == null || password.length() == 0) {
			showToast(getString(R.string.toakt_input_pwd));
			ret = false;
		}else if (password.length() < 6) {
			showToast(getString(R.string.toast_min_pwd));
			ret = false;
		}else if (!UplusUtils.isAlphanumeric(password)) {
			showToast(getString(R.string.toast_pwd_format));
			ret = false;
		}
		return ret;
	}
	
	private void resetPassword(){
		progressDialog.setMessage(getString(R.string.reset_pwding));
		progressDialog.show();
		// Reads the phone and password again from the inputs but sends the code stored earlier by
		// checkAuthCode.
		AccountRequests.resetPassword(getPhoneNumber(), getPassword(), verifyCode, new OnResponseListener() {
			
			@Override
			public void onResponse(NetResponse response) {
				progressDialog.dismiss();
				if(!isAdded()){
					return;
				}
				if(NetResponse.isSucess(response)){
					showToast(ResourceCache.getString(R.string.reset_pwd_success));
					// Success closes the host activity.
					getActivity().finish();
				}else{
					String msg =NetResponse.getDesc(response, ResourceCache.getString(R.string.reset_pwd_failed));
					showToast(msg);
					
				}
			}
		});
	}
	
	/**
	 * Inner class so it can reach resendButton; onTick shows whole seconds left, so 42,500 ms
	 * remaining shows 42.
	 */
	private class CodeCountDownTimer extends CountDownTimer{

		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Re-enables resend with the original label when the 60 seconds end.
			resendButton.setEnabled(true);
			resendButton.setText(getString(R.string.get_auto_code));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			resendButton.setEnabled(false);
			resendButton.setText(getString(R.string.teacher_binding_phone_again_get_auto_code, millisUntilFinished/1000));
		}
		
	}
}
