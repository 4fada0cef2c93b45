/*
 * Wraps the student purchase fragment for reserved lessons and guards leaving it. onCreate reads
 * the user from the data_user_info extra and initViews passes it to the fragment. Back, from the
 * system or from the back view, first closes an open cart. While the cart still holds items, back
 * asks for confirmation; otherwise it leaves.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.StudentBuyReserveLessonFragment;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

/**
 * 学员购买预约课
 */
public class StudentBuyReserveLessonActivity extends BaseActivity implements View.OnClickListener {

    private StudentBuyReserveLessonFragment lessonFragment;
    private View backView;
    private UserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_buy_reserve_lesson_time_activity);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userInfo = (UserInfo) bundle.getSerializable("data_user_info");
        }
        initViews();
    }

    private void initViews() {
        // userInfo is null when the activity was started without extras, and it is passed to the
        // fragment as is.
        lessonFragment = StudentBuyReserveLessonFragment.newInstance(userInfo);
        showFragment(lessonFragment);
        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(this);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Checked in order: an open cart is closed and the screen stays; a closed but non-empty
        // cart opens the confirmation dialog; otherwise normal back handling runs. With a null
        // fragment, the last branch runs.
        if (lessonFragment != null && lessonFragment.isCartChecked()) {
            lessonFragment.setCartChecked(false);
        } else if (lessonFragment != null && !lessonFragment.isCartEmpty()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Built on first use and reused for later back presses.
     */
    private CommonDialog exitDialog;
    private void showExitDialog(){
        if(exitDialog==null) {
            exitDialog = new CommonDialog(StudentBuyReserveLessonActivity.this,
                    UplusUtils.createLeftTextView(getString(R.string.student_buy_reserve_lesson_close_confirm_dialog), this),
                    new String[]{getString(R.string.sure_button_str), getString(R.string.cancel_button_str)},
                    1);
            exitDialog.setRightTextColor(getResources().getColor(R.color.app_green));
            exitDialog.setCallback(new DialogListener() {
                // The confirm callback only dismisses, keeping the user here; the cancel callback
                // dismisses and finishes the activity.
                @Override
                public void onConfirm(Object data) {
                    exitDialog.dismiss();
                }

                @Override
                public void onCancel(Object data) {
                    exitDialog.dismiss();
                    finish();
                }

                @Override
                public void onDismiss(Object data) {
                }
            });
        }
        exitDialog.show();
    }
}
