/*
 * Collects a phone number and an SMS code, requests the code with a 60-second resend countdown,
 * then verifies it with one of two server calls and reports success to the host activity as
 * tracked event 9. onCreate reads the factory arguments and derives bizType before onCreateView
 * wires the views, so the click handlers always see the final sendType and bizType. The validation
 * methods store the trimmed input in the phone and authCode fields, which the request methods and
 * notifyVerified read afterwards.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 身份验证：验证手机
 *
 */
public class VerifyPhoneFragment extends BaseFragment {

	private EditText authCodeInput;
	private TextView phoneInput;

	/**
	 * Replaces the tip text under the code input only when non-empty; otherwise the layout's own
	 * text stays.
	 */
	private String verifyReason;
	private TextView authCodeTip;
	private String phone;
	private String authCode;
	private LoadingDialog progressDialog;
	/**
	 * 0 verifies through checkAuthCode, 1 through checkAuthCodeForUser; any other value makes the
	 * next-step button validate and then do nothing.
	 */
	private int sendType = 0;
	/**
	 * The bundle keys written here must match those read back in onCreate.
	 */
	public static final VerifyPhoneFragment newInstance(String verifyReason, int sendType, String btnStr) {
		VerifyPhoneFragment f = new VerifyPhoneFragment();
		Bundle bundle = new Bundle();
		bundle.putString("verify_reason", verifyReason);
		bundle.putInt("send_type",sendType);
		bundle.putString("btn_str",btnStr);
		f.setArguments(bundle);
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View records = inflater.inflate(R.layout.verify_phone_fragment,
				container, false);
		initViews(records);
		initData();
		return records;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			verifyReason = bundle.getString("verify_reason");
			sendType = bundle.getInt("send_type");
			buttonText = bundle.getString("btn_str");
		}
		// bizType goes with every code request: 6 when binding a phone (sendType 1), otherwise 2.
		if(sendType == 1){
			bizType = 6;
		}else{
			bizType = 2;
		}
	}
	private Button resendButton;
	private String buttonText;
	private void initViews(View parent) {

		authCodeInput = (EditText) parent.findViewById(R.id.auth_code);
		phoneInput = (EditText) parent.findViewById(R.id.input_account);
		Button nextStep = (Button) parent.findViewById(R.id.next_step);
		// A null or empty label keeps the button text from the layout.
		if(!TextUtils.isEmpty(buttonText)){
			nextStep.setText(buttonText);
		}
		nextStep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Phone is checked before the code so that both fields are filled before any
				// request; either failure shows its own toast and stops.
				if(!validatePhone()){
					return;
				}
				if (!validateAuthCode()) {
					return;
				}
				if(sendType == 0) {
					checkAuthCode();
				}else if(sendType == 1)
					checkAuthCodeForUser();
			}
		});

		resendButton = (Button) parent.findViewById(R.id.verify_btn_resend);
		resendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resending needs only a valid phone; the code input is ignored.
				if(!validatePhone()){
					return;
				}
				sendAuthCode();
			}
		});
		progressDialog = new LoadingDialog(getActivity(), 110);
		authCodeTip = (TextView) parent.findViewById(R.id.auth_code_tip);
		if (!TextUtils.isEmpty(verifyReason)) {
			authCodeTip.setText(verifyReason);
		}
	}

	/**
	 * Always 1 here; passed to sendAuthCode alongside bizType.
	 */
	private int typeRegister = 1;
	private int bizType = 2;
	private void sendAuthCode(){
		progressDialog.setMessage(getString(R.string.toast_send_code));
		progressDialog.show();
		AccountRequests.sendAuthCode(phone, typeRegister, bizType, new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				progressDialog.dismiss();
				// The dialog is dismissed first; the toast and countdown are skipped if the
				// fragment has been detached meanwhile.
				if(!isAdded()){
					return;
				}
				if(NetResponse.isSucess(response)){
					// The countdown starts only after the server accepts, so a failed send leaves
					// the resend button enabled.
					startCountDown();
				}else{
					String failedTip = NetResponse.getDesc(response,ResourceCache.getString(R.string.get_auth_code_failed));
					showToast(failedTip);
				}
			}
		});
	}

	/**
	 * Hands the verified code and phone to the host activity under event id 9, so the host decides
	 * what happens next.
	 */
	private void notifyVerified() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ACTION_VERIFY_PHONE_DONE_AUTH_CODE", authCode);
		params.put("ACTION_VERIFY_PHONE_DONE_MOBILE_PHONE", phone);
		getHostActivity().trackEventById(9, params);
	}

	private void initData() {
	}

	private boolean validateAuthCode() {
		// Trimmed and lower-cased with the default locale, so " AB12 " is sent as "ab12"; an empty
		// result shows a toast and returns false.
		String selfVerifyCode = authCodeInput.getText().toString().trim()
				.toLowerCase(Locale.getDefault());
		AppLogger.debug(tag, "selfVerifyCode = " + selfVerifyCode);
		authCode = selfVerifyCode;
		boolean result = true;
		if (selfVerifyCode == null || selfVerifyCode.length() == 0) {
			result = false;
			showToast(getString(R.string.toast_input_code));
		}
		return result;
	}
	/**
	 * Also updates the phone field as a side effect, so each call re-reads the current input.
	 */
	public String getPhone() {
		phone = phoneInput.getText().toString().trim();
		return phone;
	}

	/**
	 * 发送验证短信倒计时
	 */
	private void startCountDown(){
		resendTask.start();
	}
	/**
	 * 60,000 ms total with 1,000 ms ticks; one instance is reused, so start() on a running timer
	 * restarts the countdown.
	 */
	private ResendTimer resendTask = new ResendTimer(60 *1000, 1000);
	private class ResendTimer extends CountDownTimer{

		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			resendButton.setEnabled(false);
			// Shows whole seconds left, e.g. 59,400 ms remaining displays 59; the button stays
			// disabled until onFinish.
			resendButton.setText(getString(R.string.teacher_binding_phone_again_get_auto_code,millisUntilFinished/1000));
		}

		@Override
		public void onFinish() {
			resendButton.setEnabled(true);
			resendButton.setText(getString(R.string.get_auto_code));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from touching the button after the fragment is destroyed.
		resendTask.cancel();
		AppLogger.debug(tag,"onDestroy");
	}
	/**
	 * Empty and malformed numbers get different toasts; only a number accepted by
	 * UplusUtils.isValidMobile passes.
	 */
	private boolean validatePhone() {
		phone = getPhone();
		if(phone == null || phone.length() == 0){
			showToast(getString(R.string.input_phone_number_null_tip));
			return false;
		}
		if(!UplusUtils.isValidMobile(phone)){
			showToast(getString(R.string.input_phone_number_wrong_tip));
			return false;
		}
		return true;
	}
	/**
	 * 验证验证码
	 */
	private void checkAuthCode(){
		progressDialog.setMessage(getString(R.string.check_autoing));
		progressDialog.show();
		AccountRequests.checkAuthCode(getPhone(), authCode, bizType, new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				progressDialog.dismiss();
				if(NetResponse.isSucess(response)){
					notifyVerified();
				}else{
					String failedTip = NetResponse.getDesc(response,ResourceCache.getString(R.string.check_auth_code_failed_tip));
					showToast(failedTip);
				}
			}
		});
	}
	/**
	 * 验证验证码
	 */
	private void checkAuthCodeForUser(){
		progressDialog.setMessage(getString(R.string.check_autoing));
		progressDialog.show();
		// Binds the phone to the stored account in one call; unlike checkAuthCode, bizType is not
		// sent here.
		AccountRequests.bindPhone(UserInfoManager.getInstance().getStoredAccount(), getPhone(), authCode, new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				progressDialog.dismiss();
				if(NetResponse.isSucess(response)){
					notifyVerified();
				}else{
					String failedTip = NetResponse.getDesc(response,ResourceCache.getString(R.string.check_auth_code_failed_tip));
					showToast(failedTip);
				}
			}
		});
	}

}
