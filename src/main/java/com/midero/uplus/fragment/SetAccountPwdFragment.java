/*
 * Collects an account and a password for registration, and switches the account field between
 * phone and email modes with two radio buttons that the code keeps mutually exclusive. The radio
 * handlers set up the account field and record the active mode in accountType. The next button
 * runs validateInput, then either hands the data on at once for email or asks the server for an
 * auth code for phone. finishWithResult reads both fields again at hand-off, so the host gets the
 * current text rather than the cached fields.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.midero.teaching.R;
import com.midero.teaching.account.AccountRequests;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.SimpleTextWatcher;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Registration step that collects a phone or email account and a password. After the auth code
 * request succeeds, it hands both, plus the account type, to the host activity through
 * trackEventById(5); an email account goes on without a code, through trackEventById(4).
 */
public class SetAccountPwdFragment extends BaseFragment {
    // 当前选择的账号类型：1 手机，0 邮箱
    private int accountType = 1;
    // 验证码请求类型
    private int requestType = 0;
    private EditText accountEdit;
    private EditText passwordEdit;
    /**
     * account and password hold the last text read by getAccount and getPassword; validateInput
     * refreshes them, and requestAuthCode sends the cached account.
     */
    private String account;
    private String password;
    private Button nextButton;
    private RadioButton phoneRadio;
    private RadioButton emailRadio;
    private View sendMsgInfo;
    private View protocolView;
    private CompoundButton checkBox;
    /**
     * Shown only while the auth code request is pending, and dismissed in the response callback
     * whether the request succeeds or fails.
     */
    private LoadingDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.set_account_pwd_layout, container, false);
        initViews(contentView);
        // setListeners also selects the initial radio button and touches every bound view, so it
        // must run after initViews.
        setListeners();
        return contentView;
    }

    private void initViews(View view) {
        checkBox = (CompoundButton) view.findViewById(R.id.check_img);
        accountEdit = (EditText) view.findViewById(R.id.input_un);
        passwordEdit = (EditText) view.findViewById(R.id.input_pd);
        phoneRadio = (RadioButton) view.findViewById(R.id.phone_register);
        emailRadio = (RadioButton) view.findViewById(R.id.email_register);
        nextButton = (Button) view.findViewById(R.id.next_to_verfy);
        sendMsgInfo = view.findViewById(R.id.send_msg_info);
        protocolView = view.findViewById(R.id.midero_protocol);
        progressDialog = new LoadingDialog(getActivity(), 110);
    }

    private void setListeners() {
        phoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton pButtonView, boolean pFlag) {
                // Acts only on becoming checked; the false event fired when the other handler
                // unchecks this radio is ignored, so the two handlers never loop.
                if (pFlag) {
                    showSendMsgInfo();
                    StatTracker.sendEvent("11", "page_register_phone_account", "");
                    accountEdit.setHint(getString(R.string.register_init_et_phone));
                    accountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Switching mode clears both fields, so text typed for one account type is
                    // never validated under the other.
                    accountEdit.setText(null);
                    passwordEdit.setText(null);
                    accountEdit.requestFocus();
                    // Phone numbers are capped at 11 characters, and the number input type brings
                    // up a numeric keyboard.
                    accountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    accountType = 1;

                    // Unchecking the other radio by hand is what keeps only one mode selected.
                    emailRadio.setChecked(false);
                }
            }
        });
        emailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton pButtonView, boolean pFlag) {
                if (pFlag) {
                    hideSendMsgInfo();
                    StatTracker.sendEvent("19", "page_register_email_account", "");
                    accountEdit.setHint(getString(R.string.register_init_str_mail));
                    accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    accountEdit.setText(null);
                    passwordEdit.setText(null);
                    accountEdit.requestFocus();
                    // Email input is capped at 40 characters, the same length at which the account
                    // watcher below starts warning.
                    accountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                    accountType = 0;

                    phoneRadio.setChecked(false);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {
                // Validation runs before either branch, so an email account is handed on only
                // after every check passes; the phone path validates again inside requestAuthCode.
                if (validateInput()) {
                    if (accountType == 0) {
                        account = getAccount();
                        submitEmailAccount();
                    } else {
                        requestAuthCode();
                    }

                }
            }
        });
        protocolView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the agreement page bundled in the app assets, with the agree string as its
                // title.
                ActivityNavigator.openWebPage(getActivity(), "file:///android_asset/agreements.html", ResourceCache.getString(R.string.agree_str));
            }
        });
        accountEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only email mode warns. The 40-character filter stops further input, so this
                // toast appears once the field is full and again on each later change while it
                // stays full.
                if (accountType == 0 && s.length() >= 40) {
                    showToast(getString(R.string.right_email));
                }
            }
        });
        passwordEdit.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit while the password has 16 or more characters, not only when
                // it first reaches that length.
                if (s.length() >= 16) {
                    showToast(getString(R.string.toast_max_pwd));
                }
            }
        });
        // Runs after the listeners are attached, so a change in check state goes through the
        // handlers above and sets the hint, input type and length filter; with the default
        // accountType of 1 this selects phone mode.
        if (accountType == 0) {
            emailRadio.setChecked(true);
        } else {
            phoneRadio.setChecked(true);
        }
    }

    public String getAccount() {
        // Trims surrounding whitespace, so input made only of spaces becomes empty and fails the
        // first validation check.
        account = accountEdit.getText().toString().trim();
        return account;
    }

    private String getPassword() {
        // The password is not trimmed, so leading or trailing spaces stay part of it when the
        // length and isAlphanumeric checks run.
        password = passwordEdit.getText().toString();
        return password;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one toast shows per
     * attempt. do/while(false) is used as a block that can be left with break. An account passes
     * if it is a valid email when the email radio is selected, else a valid mobile number. The password
     * must have at least 6 characters and pass isAlphanumeric. The agreement box is checked last.
     */
    private boolean validateInput() {
        // Both fields are read fresh on each call, which also updates the cached account that
        // requestAuthCode sends.
        account = getAccount();
        password = getPassword();
        boolean agree = checkBox.isChecked();
        boolean pass = false;
        do {
            if ((account == null) || (account.length() == 0)) {
                showToast(getString(R.string.toakt_input_account));
                break;
            }
            // The format test follows the current mode; for example, an email string entered in
            // phone mode fails isValidMobile and gets the invalid-account toast.
            if (accountType == 0 ? !UplusUtils.isValidEmail(account) : !UplusUtils.isValidMobile(account)) {
                showToast(getString(R.string.toakt_input_true_account));
                break;
            }
            if ((password == null) || (password.length() == 0)) {
                showToast(getString(R.string.toakt_input_pwd));
                break;
            }
            if (password.length() < 6) {
                showToast(getString(R.string.toast_min_pwd));
                break;
            }
            if (!UplusUtils.isAlphanumeric(password)) {
                showToast(getString(R.string.toast_pwd_format));
                break;
            }
            if (!agree) {
                showToast(getString(R.string.toast_protocol_str));
                break;
            }
            pass = true;
        } while (false);
        return pass;
    }

    private void showSendMsgInfo() {
        sendMsgInfo.setVisibility(View.VISIBLE);
    }

    private void hideSendMsgInfo() {
        sendMsgInfo.setVisibility(View.INVISIBLE);
    }

    private void requestAuthCode() {
        // Validating again reads the fields once more, so account holds the latest trimmed text
        // when the request is built.
        if (validateInput()) {
            progressDialog.setMessage(getString(R.string.toast_send_code));
            progressDialog.show();
            // Sends the cached account together with the current accountType and requestType; the
            // loading dialog stays up until this callback runs.
            AccountRequests.sendAuthCode(account, accountType, requestType, new OnResponseListener() {

                @Override
                public void onResponse(NetResponse response) {
                    progressDialog.dismiss();
                    // On failure the toast text comes from NetResponse.getDesc, with the auth code
                    // failure string as its fallback, and the user stays on this step.
                    if (NetResponse.isSucess(response)) {
                        finishWithResult(5);
                    } else {
                        String toast = NetResponse.getDesc(response, ResourceCache.getString(R.string.get_auth_code_failed));
                        showToast(toast);
                    }
                }
            });
        }
    }

    private void submitEmailAccount() {
        finishWithResult(4);
    }

    private void finishWithResult(int action) {
        // Reads both fields again rather than using the cached values, so the map holds the text
        // as it is at hand-off.
        String account = getAccount();
        String password = getPassword();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("ACTION_SET_ACCOUNT_PWD_DONE_KEY_ACCOUNT", account);
        data.put("ACTION_SET_ACCOUNT_PWD_DONE_KEY_PWD", password);
        // The account type goes in boxed as an Integer: 1 for phone, 0 for email.
        data.put("ACTION_SET_ACCOUNT_PWD_DONE_ACCOUNT_TYPE", accountType);
        getHostActivity().trackEventById(action, data);
    }
}
