/*
 * Creates its view with a done button and reports the status change to the user info and to
 * DataCenter's AuthStatusUpdater, both with the same code. A saved-state flag keeps a recreated
 * fragment from sending the update again.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.midero.teaching.R;
import com.midero.uplus.data.AuthStatusUpdater;
import com.midero.uplus.data.DataCenter;
import com.midero.uplus.manager.UserManager;
import com.midero.uplus.model.UserInfo;

/**
 * Records the new authentication status when its view is first created. Done hands control back
 * through DoneListener.
 */
public class UploadAuthMsgSuccessFragment extends BaseFragment implements View.OnClickListener {
    public interface DoneListener {
        public void onDone();
    }

    public void setListener(DoneListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userInfo = UserManager.getInstance().getUserInfo();
        if (savedInstanceState != null) {
            // OR-ing with the saved flag keeps true once it is true, so restoring state can never
            // reset it.
            statusRecorded |= savedInstanceState.getBoolean(STATUS_RECORDED_KEY, false);
        }
        View view = inflater.inflate(R.layout.auth_msg_send_success_fragment, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATUS_RECORDED_KEY, statusRecorded);
    }

    private void initViews(View view) {
        doneButton = (Button) view.findViewById(R.id.done_btn);
        doneButton.setOnClickListener(this);
        if (statusRecorded) {
            return;
        }
        statusRecorded = true;
        AuthStatusUpdater updater = DataCenter.getInstance().getAuthStatusUpdater();
        // A current status of 120 becomes 125, and any other status becomes 115. For example, 100
        // becomes 115. The local object is set before the updater is called.
        if (userInfo.getAuthStatus() != 120) {
            userInfo.setAuthStatus(115);
            updater.updateAuthStatus(userInfo.getAccountId(), 115);
        } else {
            userInfo.setAuthStatus(125);
            updater.updateAuthStatus(userInfo.getAccountId(), 125);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.done_btn:
            // There is no null check, so setListener must be called before Done is tapped.
            listener.onDone();
            break;
        }
    }

    private DoneListener listener;
    private Button doneButton;
    private UserInfo userInfo;
    private boolean statusRecorded;
    /**
     * Bundle key under which onSaveInstanceState stores statusRecorded and onCreateView reads it
     * back.
     */
    private static final String STATUS_RECORDED_KEY = "status_recorded";
}
