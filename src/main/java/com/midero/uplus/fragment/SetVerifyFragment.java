/*
 * Drives the auth-code verification step: as soon as the view is built it shows the sent-code tip
 * and starts a 60-second resend countdown, the resend button asks AccountRequests for a new code,
 * and the next-step button checks the typed code with the server. The phone field, set through
 * setPhone, feeds the tip text and both requests, so it should be set before the view is created.
 * A successful check is reported to the host activity as event 6 carrying the entered code;
 * failures show the server's description or a fallback string.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.midero.uplus.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SetVerifyFragment extends BaseFragment {
    private EditText authCodeInput;
    private Button resendButton;
    private LoadingDialog progressDialog;
    private TextView authCodeTip;
    private String phone;
    private int codeType = 1;
    private String verifyCode;
    private int sendType = 0;
    
    /**
     * Runs for 60,000 ms, ticking every 1,000 ms; the same instance is started again after each
     * successful resend.
     */
    private ResendTimer resendTimer = new ResendTimer(60 * 1000, 1000);
    private class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enabling only here means a new code can be requested only after the full
            // countdown has run out.
            resendButton.setEnabled(true);
            resendButton.setText(getString(R.string.get_auto_code));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Keeps the button disabled while counting and shows whole seconds left by integer
            // division, so 59,400 ms remaining displays 59.
            resendButton.setEnabled(false);
            resendButton.setText(getString(R.string.again_get_auto_code, millisUntilFinished / 1000));
        }
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.set_verify_fragment, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        authCodeInput = (EditText) rootView.findViewById(R.id.auth_code);
        Button nextStepBtn = (Button) rootView.findViewById(R.id.next_step);
        nextStepBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    verifyAuthCode();
                }
            }
        });
        resendButton = (Button) rootView.findViewById(R.id.verify_btn_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sendAuthCode();
            }
        });
        progressDialog = new LoadingDialog(getActivity(), 110);
        authCodeTip = (TextView) rootView.findViewById(R.id.auth_code_tip);
        // The tip and countdown are shown as soon as the view appears, before any resend has been
        // pressed.
        startCountDown();
    }

    private void sendAuthCode() {
        progressDialog.setMessage(getString(R.string.toast_send_code));
        progressDialog.show();
        AccountRequests.sendAuthCode(phone, codeType, sendType, new OnResponseListener() {
            @Override
            public void onResponse(NetResponse response) {
                // The dialog is dismissed before the isAdded check so it closes even if the
                // fragment was detached while the request was in flight.
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                if (NetResponse.isSucess(response)) {
                    startCountDown();
                } else {
                    String desc = NetResponse.getDesc(response, ResourceCache.getString(R.string.get_auth_code_failed));
                    showToast(desc);
                }
            }
        });
    }
    
    private void notifyVerified() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ACTION_SET_VERIFY_AUTH_CODE", verifyCode);
        getHostActivity().trackEventById(6, map);
    }

    private boolean checkInput() {
        // The code is trimmed and lower-cased in the root locale before it is stored and sent,
        // so " AB12 " is sent as "ab12".
        String selfVerifyCode = authCodeInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        AppLogger.debug(tag, "selfVerifyCode length = " + selfVerifyCode.length());
        // verifyCode is stored even when empty; verifyAuthCode only runs after this returns true,
        // so an empty code is never sent.
        verifyCode = selfVerifyCode;
        boolean ret = true;
        if (selfVerifyCode == null || selfVerifyCode.length() == 0) {
            showToast(getString(R.string.toast_input_code));
            ret = false;
        } 
        return ret;
    }
    private void verifyAuthCode() {
        progressDialog.setMessage(getString(R.string.check_autoing));
        progressDialog.show();
        // Sends the value checkInput stored, not a fresh read of the input field.
        AccountRequests.checkAuthCode(getPhone(), verifyCode, sendType, new OnResponseListener() {

            @Override
            public void onResponse(NetResponse response) {
                progressDialog.dismiss();
                if (NetResponse.isSucess(response)) {
                    notifyVerified();
                } else {
                    String desc = NetResponse.getDesc(response, ResourceCache.getString(R.string.check_auth_code_failed_tip));
                    showToast(desc);
                }
            }
        });
    }

    public String getPhone() {
        return phone;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    private void startCountDown() {
        authCodeTip.setText(getString(R.string.has_send_auth_code_tip, phone));
        resendTimer.start();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls, which would otherwise keep updating
        // resendButton after the fragment is gone.
        resendTimer.cancel();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AppLogger.debug(tag, "onDestroy");
    }
}
