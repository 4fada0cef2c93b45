/*
 * Lets the user type a redeem code and send it to StudentManager.activateConvertCode, showing
 * progress while the request runs and closing the host activity on success. Input is capped by a
 * ByteLimitTextWatcher with limit 5, checked again on focus loss, and validated on submit. The
 * exchanging flag blocks a second submit until the response arrives. The "coupons_state" argument
 * only picks the hint text.
 */
package com.midero.uplus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.ByteLimitTextWatcher;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ButtonDialog;

public class CodeExchangeFragment extends BaseFragment implements View.OnClickListener {

	private int couponsState; // 优惠券列表的状态
	
	private EditText codeInput;
	private Button nextButton;

	private TextView tipText;
	private ButtonDialog loadingDialog2;

	private ExchangeListener exchangeListener;

	/**
	 * Set when a request starts and cleared when its response arrives.
	 */
	private boolean exchanging = false;

	public static final CodeExchangeFragment newInstance(int couponState) {
		final CodeExchangeFragment fragement = new CodeExchangeFragment();
		final Bundle args = new Bundle(1);
		args.putInt("coupons_state", couponState);
		fragement.setArguments(args);
		return fragement;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Defaults to 0 when missing, and 0 selects the coupon-only hint.
			couponsState = bundle.getInt("coupons_state", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.code_exchange_frag,
				container, false);
		initViews(view);
		return view;
	}

	private void initViews(View root) {
		codeInput = (EditText) root.findViewById(R.id.code_input_edit_text);
		nextButton = (Button) root.findViewById(R.id.go_next_btn);
		tipText = (TextView) root.findViewById(R.id.exchange_tip_txt);
		if(couponsState == 0){
			tipText.setText(getString(R.string.input_coupon_code_tip));
		}else{
			tipText.setText(getString(R.string.input_coupon_and_card_code_tip));
		}
		nextButton.setOnClickListener(this);

		codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The keyboard is hidden on any focus change, whether gaining or losing focus.
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				if (v.getId() == R.id.code_input_edit_text) {
					if (!hasFocus) {
						String code = codeInput.getText().toString();
						if (!TextUtils.isEmpty(code)) {
							// On losing focus it warns when UplusUtils.getWordCount exceeds 5, the
							// same limit given to the watcher.
							if (UplusUtils.getWordCount(code) > 5) {
								showToast(getString(R.string.coupon_code_length_out_of_limit));
							}
						}
					}
				}
			}
		});

		ByteLimitTextWatcher.OverflowListener overListener = new ByteLimitTextWatcher.OverflowListener() {
			public void onOverflow() {
				showToast(getString(R.string.coupon_code_length_out_of_limit));
			}

		};
		// The watcher calls overListener when the text passes its limit of 5.
		ByteLimitTextWatcher watcher = new ByteLimitTextWatcher(codeInput, 5,
				overListener);
		codeInput.addTextChangedListener(watcher);
	}

	/**
	 * Checks run in order: empty, shorter than 3 characters, not ASCII alphanumeric. "ab" gives
	 * the length error, "ab-1" the format error, and "ab12" is sent.
	 */
	private void submitCode() {
		final String code = codeInput.getText().toString();
		if (!TextUtils.isEmpty(code)) {
			if (code.length() < 3) {
				showToast(getString(R.string.coupon_code_length_error));
			}else if (!UplusUtils.isAsciiAlphanumeric(code)) {
				showToast(getString(R.string.coupon_code_format_error));
			} else {
				exchangeCode(code);
			}
		} else {
			showToast(getString(R.string.coupon_code_can_not_be_null));
		}
	}
	
	private void exchangeCode(String code){
		showProgress(getString(R.string.coupon_code_exchanging));
		exchanging = true;
		OnResponseListener listener = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse res) {
				// Progress and the flag are reset before the attachment check, so a late response
				// still releases them.
				dismissProgress();
				exchanging = false;
				loadingDialog2 = null;
				// The screen may have closed while the request ran; then nothing is left to show.
				if (!isAdded()) {
					return;
				}
				if (res != null
						&& NetResponse.CODE_SUCESS == res.getCode()) {
					onExchangeSuccess();
				} else {
					String failedDesc = NetResponse.getDesc(res,
							getString(R.string.data_loaded_failed));
					showToast(failedDesc);
				}
			}
		};
		StudentManager.getInstance().activateConvertCode(code, listener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_next_btn:
			// Taps are ignored while a request is pending.
			if (!exchanging) {
				submitCode();
			}
			break;

		}
	}

	public void setExchangeListener(ExchangeListener exchangeListener) {
		this.exchangeListener = exchangeListener;
	}

	private void onExchangeSuccess() {
		showToast(ResourceCache.getString(R.string.congratulation_for_ticket));
		 // Success ends the whole host activity, not just this fragment.
		 getActivity().finish();
	}
	
	public static interface ExchangeListener{
	}
}
