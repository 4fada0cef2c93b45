/*
 * Completes a login handed over by another app's intent. Without both REQUEST_FROM and REQUEST_ID
 * it finishes at once; otherwise it shows a loading dialog and runs LoginRequestTask with the
 * REQUEST_ID token on a new thread. In onActivityResult, result code 112 opens the main activity
 * and any other code shows a failure toast; both paths dismiss the dialog and finish.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.midero.teaching.R;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.LoadingDialog;

/**
 * Show loading dialog while login via YXT account
 */
public class YXTUserLoginActivity extends BaseActivity {
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ytx_login_activity);
        Log.i("yxt log", "on create view.");
        loadingDialog = new LoadingDialog(this, 111);
        Intent intent = getIntent();
        String from = intent.getStringExtra("REQUEST_FROM");
        String token = intent.getStringExtra("REQUEST_ID");
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(token)) {
            loadingDialog.show();
            startLogin(token);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 112) {
            ActivityNavigator.openMainActivity(this, null);
        } else {
            UplusUtils.showCenterToast(getString(R.string.thirdpart_login_failed));
        }
        dismissAndFinish();
    }

    final void dismissAndFinish() {
        loadingDialog.dismiss();
        finish();
    }

    private void startLogin(String token) {
        // The request runs off the main thread, and the task keeps a reference to this activity.
        new Thread(new LoginRequestTask(this, token)).start();
    }
}
