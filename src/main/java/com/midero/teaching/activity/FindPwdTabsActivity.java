/*
 * Hosts the phone and email password-reset activities as two tabs of one TabHost. The tabs are
 * switched by two radio buttons, each paired with a flag view that marks the selected method. The
 * "type" intent extra picks the starting tab. A click switches the tab by tag, then
 * updateSelection syncs radio checks and flag visibility to the clicked view's id.
 */
package com.midero.teaching.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.midero.teaching.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 密码重置
 */
public class FindPwdTabsActivity extends TabActivity implements View.OnClickListener{
    
    private TabHost tabHost;
    
    private View phoneFlag;
    
    private View emailFlag;
    
    private RadioButton emailRadio;
    
    private RadioButton phoneRadio;
    
    LinearLayout backButton;

    /**
     * Flag views keyed by the id of their radio button, so updateSelection can match a click id to
     * its flag.
     */
    private SparseArray<View> flagViews = new SparseArray<View>();

    private List<RadioButton> radioButtons = new ArrayList<RadioButton>();

    String resetType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.findpwdtabs);

        // Read before initViews because initTabs checks it to choose the opening tab.
        resetType = getIntent().getStringExtra("type");

        initViews();
    }

    protected void initViews() {
        tabHost = getTabHost();
        phoneFlag = findViewById(R.id.reset_by_phone_flag);
        emailFlag = findViewById(R.id.reset_by_email_flag);
        emailRadio = (RadioButton) findViewById(R.id.reset_by_email);
        phoneRadio = (RadioButton) findViewById(R.id.reset_by_phone);
        backButton = (LinearLayout) findViewById(R.id.set_unpwd_back);
        backButton.setOnClickListener(this);
        emailRadio.setOnClickListener(this);
        phoneRadio.setOnClickListener(this);

        flagViews.put(R.id.reset_by_phone, phoneFlag);
        flagViews.put(R.id.reset_by_email, emailFlag);

        radioButtons.add(emailRadio);
        radioButtons.add(phoneRadio);
        initTabs();
    }

    private void initTabs() {
        if (tabHost != null) {
            Intent phoneIntent = new Intent(this,FindPwdPhoneActivity.class);
            Intent emailIntent = new Intent(this,FindPwdEmailActivity.class);
            // The phone tab is added first and stays current unless type is "email". These tags
            // must match the ones used in onClick.
            tabHost.addTab(tabHost.newTabSpec("resetpwdbyphone").setIndicator("resetpwdbyphone",null).setContent(phoneIntent));
            tabHost.addTab(tabHost.newTabSpec("resetpwdbyemail").setIndicator("resetpwdbyemail",null).setContent(emailIntent));

            // Only "email" selects the email tab and swaps the flags; any other value keeps the
            // phone tab.
            if(resetType.equals("email")) {
                emailRadio.setChecked(true);
                tabHost.setCurrentTabByTag("resetpwdbyemail");
                phoneFlag.setVisibility(View.GONE);
                emailFlag.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.set_unpwd_back:
            finish();
            break;
        case R.id.reset_by_phone:
            tabHost.setCurrentTabByTag("resetpwdbyphone");
            break;
        case R.id.reset_by_email:
            tabHost.setCurrentTabByTag("resetpwdbyemail");
            break;
        default:
            break;
        }
        // Runs for every click, including the back button. Its id matches no radio or flag, so it
        // unchecks both radios and hides both flags before the activity finishes.
        updateSelection(id);
    }

    /**
     * Unchecks each radio whose id differs from id and shows only the flag keyed by id. Clicking
     * reset_by_phone unchecks the email radio, shows phoneFlag and hides emailFlag. It never
     * checks a radio itself; the click does that.
     */
    private void updateSelection(int id) {
        for (RadioButton button : radioButtons) {
            if (id != button.getId()) {
                button.setChecked(false);
            }
        }

        for (int i = 0; i < flagViews.size(); i++) {
            int key = flagViews.keyAt(i);
            View flagView = flagViews.valueAt(i);
            if (key == id) {
                flagView.setVisibility(View.VISIBLE);
            } else {
                flagView.setVisibility(View.GONE);
            }
        }
    }

}
