/*
 * Walks a user through resetting a password by email in three stages, each with its own layout:
 * enter an email, enter the code that was sent, then enter a new password. Each button click first
 * checks its input in a check method, which stores the trimmed value in a field. It then shows the
 * loading dialog and runs one of three Runnable tasks on a new thread. handleMessage dismisses the
 * dialog for every message, then acts on the message code: it moves to the next layout, starts the
 * resend countdown, shows a toast or finishes the activity.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.midero.teaching.R;
import com.midero.uplus.data.AccountHelper;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.LoadingDialog;

/**
 * 
 * 找回密码--邮箱
 */
public class FindPwdEmailActivity extends BaseActivity {
    
    /**
     * Message codes switched on in handleMessage. GET_VERIFCODE_EMAIL moves from the email layout
     * to the code layout, and NEXT_INPUT_VERIFCODE_EMAIL moves from the code layout to the
     * password layout.
     */
    private final static int GET_VERIFCODE_EMAIL = 0;
    
    private final static int SEND_CODE_FAILOR = 1;
    
    private final static int NEXT_INPUT_VERIFCODE_EMAIL = 2;
    
    private final static int CODE_EMAIL_FAILOR = 3;
    
    private final static int FIND_ACCOUNT_EMAIL = 4;
    
    private final static int RESET_PWD_INVALID_EMAIL = 5;
    
    /**
     * Keeps the resend button disabled, and shows the seconds left, until its minute runs out.
     */
    private ResendCountDownTimer resendTimer;
    
    private Button getCodeButton;
    
    private Button sendCodeButton;
    
    private Button nextButton;
    
    private Button doneButton;
    
    private LinearLayout emailLayout;
    
    private LinearLayout verifCodeLayout;
    
    private LinearLayout newPwdLayout;
    
    private EditText emailInput;
    
    private EditText verifCodeInput;
    
    private EditText newPwdInput;
    
    private FrameLayout rootLayout;
    
    /**
     * Shown before each background task starts and dismissed at the top of handleMessage, whatever
     * message arrives.
     */
    LoadingDialog progressDialog;
    
    AccountHelper helper;
    
    /**
     * Trimmed inputs written by checkEmail, checkVerifCode and checkNewPwd just before the
     * matching task thread starts, so they hold the values that passed the checks.
     */
    String email;
    
    String verifCode;
    
    String newPwd;
    
    /**
     * Toast texts for the three failure codes, read by handleMessage when the code arrives. They
     * are package-visible, so code in the same package can set them.
     */
    String sendCodeTip;

    String verifyTip;

    String resetTip;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.findpwdemail);
        
        initViews();
        
        initData();
    }
    
    private void initViews() {
        rootLayout = (FrameLayout) findViewById(R.id.find_rootname_email);
        
        getCodeButton = (Button) findViewById(R.id.reset_pwd_getverf_email);
        sendCodeButton = (Button) findViewById(R.id.reset_pwd_sendver_email);
        nextButton = (Button) findViewById(R.id.reset_pwd_next_email);
        doneButton = (Button) findViewById(R.id.reset_pwd_donemail);
        
        progressDialog = new LoadingDialog(this, 110);
        
        helper = new AccountHelper(this);
        
        // One tick per 1000 ms over 60 * 1000 ms, so the resend label counts down once a second
        // for a minute.
        resendTimer = new ResendCountDownTimer(60 * 1000,1000);
        
        emailInput = (EditText) findViewById(R.id.findpwd_input_email);
        verifCodeInput = (EditText) findViewById(R.id.findpwd_input_verif_emails);
        newPwdInput = (EditText) findViewById(R.id.findpwd_input_newpwd);

        emailLayout = (LinearLayout) findViewById(R.id.inputemail);
        verifCodeLayout = (LinearLayout) findViewById(R.id.inputverf_email);
        newPwdLayout = (LinearLayout) findViewById(R.id.inputnewpwd_email);
        
        getCodeButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        newPwdInput.addTextChangedListener(new EmailNewPwdWatcher(this));
        emailInput.addTextChangedListener(new EmailInputWatcher(this));
    }

    /**
     * Returns the email last stored by checkEmail. Only if checkEmail has not yet run does it read
     * the input field, and that read is then cached even if the user edits the field afterwards.
     */
    public String getEmail() {
        if (email == null) {
            email = emailInput.getText().toString().trim();
        }
        return email;
    }

    private void initData() {
        
    }
    

    
    /**
     * The get-code and resend buttons take the same path and check the email again, so a changed
     * address is picked up before sending.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.reset_pwd_getverf_email: // 获取验证码
            if (checkEmail()) {
                sendVerifCode();
            }
            break;
        case R.id.reset_pwd_sendver_email: // 重新发送验证码
            if(checkEmail()) {
                sendVerifCode();
            }
            break;
        case R.id.reset_pwd_next_email:// 下一步
            if (checkVerifCode()) {
                verifyCode();
            }
            break;
        // 完成
        case R.id.reset_pwd_donemail:
            if (checkNewPwd()) {
                resetPassword();
            }
            break;
        
        // Clicking the root makes it focusable and gives it focus, pulling focus out of whichever
        // EditText held it.
        case R.id.find_rootname_email:
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            break;

        default:
            break;
        }
    }
    
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        
        // Dismissed before the switch so the dialog closes for every code, including ones that
        // fall to default.
        progressDialog.dismiss();
        switch (msg.what) {
        case GET_VERIFCODE_EMAIL:
            emailLayout.setVisibility(View.GONE);
            verifCodeLayout.setVisibility(View.VISIBLE);
            // Starts the countdown that keeps the resend button disabled until onFinish.
            resendTimer.start();
            break;
        case NEXT_INPUT_VERIFCODE_EMAIL:
            verifCodeLayout.setVisibility(View.GONE);
            newPwdLayout.setVisibility(View.VISIBLE);
            break;
        case RESET_PWD_INVALID_EMAIL:
            UplusUtils.showCenterToast(resetTip);
            break;
        case FIND_ACCOUNT_EMAIL:
            finish();
            break;
        case SEND_CODE_FAILOR:
            UplusUtils.showCenterToast(sendCodeTip);
            break;
        case CODE_EMAIL_FAILOR:
            UplusUtils.showCenterToast(verifyTip);
            break;
        // Codes 222 and 333 show fixed string resources rather than a tip field.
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
     * Created once with the activity; each click starts a new Thread around the same Runnable
     * instance.
     */
    private Runnable sendCodeTask = new EmailSendCodeTask(this);

    private Runnable verifyCodeTask = new EmailVerifyCodeTask(this);

    private Runnable resetPwdTask = new EmailResetPwdTask(this);
    
    class ResendCountDownTimer extends CountDownTimer{

        public ResendCountDownTimer(long millisInFuture,long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables resend and restores the plain label once the minute is over.
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(getString(R.string.get_auto_code));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setEnabled(false);
            // Shows whole seconds left: a millisUntilFinished of 42700 gives 42 by integer
            // division, formatted into the again_get_auto_code string.
            sendCodeButton.setText(getString(R.string.again_get_auto_code,millisUntilFinished / 1000));
        }
        
    }
    
    /**
     * 发送验证码
     */
    private void sendVerifCode() {
        // The dialog is shown before the thread starts so it is visible while the request runs;
        // handleMessage closes it.
        progressDialog.setMessage(getString(R.string.toast_send_code));
        progressDialog.show();
        new Thread(sendCodeTask).start();
    }
    
    /**
     * 重置密码
     */
    private void resetPassword() {
        progressDialog.setMessage(getString(R.string.reset_pwding));
        progressDialog.show();
        new Thread(resetPwdTask).start();
    }
    
    /**
     * 验证验证码
     */
    private void verifyCode() {
        progressDialog.setMessage(getString(R.string.check_autoing));
        progressDialog.show();
        new Thread(verifyCodeTask).start();
    }
    
    /**
     * 检查新密码、
     */
    private boolean checkNewPwd() {
        // Rejects input in order: empty after trimming, fewer than 6 characters, then failing
        // UplusUtils.isAlphanumeric. For example, "abc12" stops at the length check with the
        // toast_min_pwd toast, while "abc123" passes if isAlphanumeric accepts it.
        newPwd = newPwdInput.getText().toString().trim();
        if (newPwd != null && newPwd.length() != 0) {
            if (newPwd.length() < 6) {
                UplusUtils.showCenterToast(getString(R.string.toast_min_pwd));
                return false;
            }else if(!UplusUtils.isAlphanumeric(newPwd)) {
                UplusUtils.showCenterToast(getString(R.string.toast_pwd_format));
                return false;
            }
        } else {
            UplusUtils.showCenterToast(getString(R.string.toast_null_pwd));
            return false;
        }
        return true;
    }
    
    /**
     * 检查验证码
     */
    private boolean checkVerifCode() {
        // The code is trimmed. Empty input and input failing UplusUtils.isAlphanumeric each show their
        // own toast and block the next step.
        verifCode = verifCodeInput.getText().toString().trim();
        if (verifCode != null && verifCode.length() != 0) {
            if(!UplusUtils.isAlphanumeric(verifCode)) {
                UplusUtils.showCenterToast(getString(R.string.toast_format_auth));
                return false;
            }
        } else {
            UplusUtils.showCenterToast(getString(R.string.toast_input_code));
            return false;
        }
        return true;
    }
    
    /**
     * 检查邮箱
     */
    private boolean checkEmail() {
        // Overwrites the email field on every call, so getEmail returns this latest trimmed value.
        // An empty string shows toast_input_newaccount, and a string failing
        // UplusUtils.isValidEmail shows toast_reight_email.
        email = emailInput.getText().toString().trim();
        if (email == null || email.length() == 0) {
            UplusUtils.showCenterToast(getString(R.string.toast_input_newaccount));
            return false;
        } else {
            if (!UplusUtils.isValidEmail(email)) {
                UplusUtils.showCenterToast(getString(R.string.toast_reight_email));
                return false;
            }
        }
        return true;
    }
}
