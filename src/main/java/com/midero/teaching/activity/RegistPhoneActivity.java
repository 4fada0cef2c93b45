/*
 * Hosts a phone-verification fragment that binds a phone number to the logged-in user. The title
 * and reason come from intent extras, fall back to string resources, and are handed to
 * VerifyPhoneFragment. When the fragment reports action 9 through trackEventById, the number is
 * stored on the cached user and in the database. An auto-login then runs, and the activity returns
 * RESULT_OK to its caller with a bind flag and the bind type.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.login.LoginManager;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.fragment.VerifyPhoneFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;

import java.util.Map;

/**
 * 绑定手机
 */
public class RegistPhoneActivity extends BaseActivity implements EventTracker {
    private ImageView backView;
    private TextView titleText;
    private String reason;
    private String title;
    /**
     * Returned unchanged in the result intent so the caller can tell which binding request
     * finished; it stays 0 when there are no extras or the key is missing.
     */
    private int bindType;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registe_phone_frag);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bindType = extras.getInt("bind_type");
            title = extras.getString("extra_title");
            reason = extras.getString("extra_reason");
        }

        // Only null is replaced here, so an empty reason passes through, while the
        // TextUtils.isEmpty check below also replaces an empty title.
        if (reason == null) {
            reason = getString(R.string.binding_phone_reason_for_pay);
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.verify_phone_number);
        }
        initViews();
        showVerifyFragment();
    };

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText(title);
        backView = (ImageView) findViewById(R.id.back_view);
        // Passing this requires BaseActivity to be a click listener; clicks land in onClick below,
        // which calls super before handling the back view.
        backView.setOnClickListener(this);
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, fragment);
        // commitAllowingStateLoss does not throw if the activity state was already saved, but the
        // transaction can then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * 验证手机号码的界面
     */
    private void showVerifyFragment() {
        // The constant 1 is passed to the fragment as is, together with the resolved reason and
        // title.
        VerifyPhoneFragment verifyFrag = VerifyPhoneFragment.newInstance(reason,
                1, title);
        replaceFragment(verifyFrag);
    }

    private void submitBinding() {
        showProgress(getResources().getString(R.string.data_updating));
        // The callback does not inspect the response. On any reply it dismisses the progress, sets
        // RESULT_OK with bind_boolean true and bindType, and finishes.
        LoginManager.getInstance().autoLogin(new OnResponseListener() {

            @Override
            public void onResponse(NetResponse response) {
                dismissProgress();
                Intent intentData = new Intent();
                intentData.putExtra("bind_boolean", true);
                intentData.putExtra("bind_type", bindType);
                setResult(RESULT_OK, intentData);
                finish();
            }
        });
    }

    private void savePhoneNumber(String phoneNumber) {
        // The cached UserInfo is updated first and then the database row keyed by its account id,
        // so both hold the new number before the auto-login starts.
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        userInfo.setPhoneNum(phoneNumber);
        String accountId = userInfo.getAccountId();
        DaoManager.getInstance().getUserDatabaseDao().updatePhoneNum(accountId,phoneNumber);
    }

    public void onClick(android.view.View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.back_view:
            finish();
            break;
        }
    };

    @Override
    public void trackEvent(String scope, Map<String, Object> attrs) {
    }

    @Override
    public void trackEventById(int action, Map<String, Object> params) {
        // Only action 9 is handled, and its params carry the number under
        // ACTION_VERIFY_PHONE_DONE_MOBILE_PHONE; every other action is ignored.
        if (action == 9) {
            String phone = (String) params.get("ACTION_VERIFY_PHONE_DONE_MOBILE_PHONE");
            // 存储手机号码
            savePhoneNumber(phone);
            // The order matters: the number is saved before submitBinding starts the auto-login.
            submitBinding();
        }
    }
}
