/*
 * Shows the teacher-authentication state screen and routes its three tappable views to other
 * activities. onCreateView reads the user info once from UserInfoManager and binds the views. Each
 * onResume then picks a layout from the auth status on that object. Starting authentication goes
 * through startActivityForResult with request code 3001, and onActivityResult switches to the
 * in-progress layout or shows a toast. showAuthing also writes status 115 back onto the user info,
 * so the next onResume takes the same branch.
 */
package com.midero.uplus.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.CheckAuthMsgActivity;
import com.midero.teaching.auth.TeacherAuthActivity;
import com.midero.teaching.activity.TeacherOnDutyMsgActivity;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.model.UserInfo;

public class TeacherAuthGuideFragment extends BaseFragment implements View.OnClickListener {
    private Button goAuthButton;
    private ImageView tipImage;
    private TextView tipTextDown;
    private TextView tipTextUp;
    private TextView reauthText;
    private TextView onDutyGuide;
    /**
     * Set in onCreateView before any view exists; onResume reads its status and showAuthing writes
     * it, so both rely on onCreateView having run first.
     */
    private UserInfo userInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userInfo = UserInfoManager.getInstance().getUserInfo();
        View view = inflater.inflate(R.layout.teacher_auth_guide_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        goAuthButton = (Button) view.findViewById(R.id.go_auth_btn);
        tipTextDown = (TextView) view.findViewById(R.id.tip_text_down);
        reauthText = (TextView) view.findViewById(R.id.reauth_text);
        tipTextUp = (TextView) view.findViewById(R.id.tip_text_up);
        tipImage = (ImageView) view.findViewById(R.id.tip_img);
        onDutyGuide = (TextView) view.findViewById(R.id.on_duty_guide);
        // Paint.setFlags replaces every flag with underline alone, which drops anti-aliasing, so
        // the next line turns anti-aliasing back on.
        onDutyGuide.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        onDutyGuide.getPaint().setAntiAlias(true);

        goAuthButton.setOnClickListener(this);
        reauthText.setOnClickListener(this);
        onDutyGuide.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        AppLogger.debug(tag, "PREPARE SHOW VIEW");
        // Only 115, 100 and 90 change the layout; any other status leaves the views as inflated
        // from the XML. Because showAuthing stores 115, a screen switched to in-progress keeps
        // that layout on later resumes.
        if (userInfo.getAuthStatus() == 115) {
            AppLogger.debug(tag, "SHOW AUTH ING VIEW");
            showAuthing();
        } else if (userInfo.getAuthStatus() == 100) {
            AppLogger.debug(tag, "SHOW AUTH FAIL VIEW");
            // The first argument goes to the lower text and the second to the upper one. Statuses
            // 100 and 90 share one layout and differ only in these two strings.
            showAuthFailed(getActivity().getString(R.string.change_text_msgs),
                    getActivity().getString(R.string.sry_for_auth_failed));
        } else if (userInfo.getAuthStatus() == 90) {
            AppLogger.debug(tag, "SHOW AUTH CANCEL VIEW");
            showAuthFailed(getActivity().getString(R.string.re_obtain_auth),
                    getActivity().getString(R.string.sry_for_auth_canceled));
        }
        // The views are updated before the base class's onResume runs.
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void openCheckAuthMsg() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CheckAuthMsgActivity.class);
        this.startActivity(intent);
    }

    private void onGoAuthClick() {
        // Action 1 goes to TeacherAuthActivity as the TEACHER_AUTH_ACTION extra; startTeacherAuth
        // is the only place that sets it.
        startTeacherAuth(1);
    }

    private void startTeacherAuth(int action) {
        Intent intent = new Intent();
        intent.putExtra("TEACHER_AUTH_ACTION", action);
        intent.setClass(getActivity(), TeacherAuthActivity.class);
        // Request code 3001 is the value onActivityResult checks; results for any other code are
        // ignored.
        startActivityForResult(intent, 3001);
    }

    /**
     * Each view is null-checked, so a call made before initViews has bound a view skips that view
     * and still sets the status. The lower text turns red and the upper text uses text_color2, the
     * reverse of showAuthFailed.
     */
    public void showAuthing() {
        if (tipImage != null) {
            tipImage.setImageResource(R.drawable.teacher_welcome);
        }
        if (reauthText != null) {
            reauthText.setVisibility(View.GONE);
        }
        if (userInfo != null) {
            userInfo.setAuthStatus(115);
        }
        if (tipTextDown != null) {
            tipTextDown.setText(getActivity().getString(R.string.teacher_tip_down_authing));
            tipTextDown.setTextColor(getActivity().getResources().getColor(R.color.text_color_red));
        }
        if (goAuthButton != null) {
            goAuthButton.setVisibility(View.GONE);
        }
        if (tipTextUp != null) {
            tipTextUp.setText(getActivity().getString(R.string.teacher_hello_authing));
            tipTextUp.setTextColor(getActivity().getResources().getColor(R.color.text_color2));
        }
    }

    /**
     * Unlike showAuthing, this makes the re-auth link visible and leaves the stored auth status
     * unchanged, so the next onResume redraws from whatever status the user info still has.
     */
    public void showAuthFailed(String tipTextDownStr, String tipTextUpStr) {
        if (tipImage != null) {
            tipImage.setImageResource(R.drawable.auth_failed_icon);
        }
        if (reauthText != null) {
            reauthText.setVisibility(View.VISIBLE);
        }
        if (tipTextDown != null) {
            tipTextDown.setText(tipTextDownStr);
            tipTextDown.setTextColor(getActivity().getResources().getColor(R.color.text_color2));
        }
        if (goAuthButton != null) {
            goAuthButton.setVisibility(View.GONE);
        }
        if (tipTextUp != null) {
            tipTextUp.setText(tipTextUpStr);
            tipTextUp.setTextColor(getActivity().getResources().getColor(R.color.text_color_red));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3001) {
            // 4001 switches to the in-progress layout straight away, without waiting for onResume.
            // 4002 only shows the upload-failed toast, and any other result code does nothing.
            if (resultCode == 4001) {
                showAuthing();
            } else if (resultCode == 4002) {
                showToast(getActivity().getString(R.string.upload_faild));
            }
        }
    }

    private void openOnDutyMsg() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), TeacherOnDutyMsgActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // A tap on any view whose id is not listed here falls through and does nothing.
        switch (v.getId()) {
        case R.id.on_duty_guide:
            openOnDutyMsg();
            break;
        case R.id.reauth_text:
            openCheckAuthMsg();
            break;
        case R.id.go_auth_btn:
            onGoAuthClick();
            break;
        }
    }

}
