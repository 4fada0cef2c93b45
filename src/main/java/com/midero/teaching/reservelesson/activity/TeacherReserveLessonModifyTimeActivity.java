/*
 * Lets a teacher pick a new time for a reserved lesson by hosting a modify-time fragment built
 * from the original lesson, with back and next buttons around it. The fragment's selection state
 * drives the screen: trackEvent enables next only while something is selected, and next asks the
 * fragment to move to its confirm step. Back with a selection shows an exit dialog instead of
 * leaving. A ReserveAdjustSuccessEvent on EventBus closes the screen; the subscriber is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.ReserveAdjustSuccessEvent;
import com.midero.teaching.reservelesson.TeacherReserveLessonModifyTimeFragment;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import de.greenrobot.event.EventBus;

import java.util.Map;

/**
 * 老师预约列表时间修改
 */
public class TeacherReserveLessonModifyTimeActivity extends BaseActivity implements View.OnClickListener, EventTracker{
    private View backView;
    private View nextButton;
    private TeacherReserveLessonModifyTimeFragment modifyTimeFragment;
    private ReserveLessonInfo originalLesson;

    private CommonDialog exitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the null check below, so even an early finish still reaches onDestroy,
        // which unregisters and keeps the pair balanced.
        EventBus.getDefault().register(eventSubscriber);
        setContentView(R.layout.teacher_reserve_lesson_modify_time_activity);
        originalLesson = (ReserveLessonInfo)getIntent().getSerializableExtra("original_lesson");
        // Without the original lesson there is nothing to modify, so the screen closes before
        // initViews, leaving modifyTimeFragment and nextButton null.
        if(originalLesson == null){
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        modifyTimeFragment = TeacherReserveLessonModifyTimeFragment.newInstance(originalLesson);
        showFragment(modifyTimeFragment);

        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        nextButton = findViewById(R.id.next_btn);
        nextButton.setOnClickListener(this);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment);
        // Allowing state loss lets the replace go through even after state has been saved, at the
        // cost of the transaction not being restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;
            case R.id.next_btn:
                submitModifyTime();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        //如果购物车不为空，弹出退出对话框
        if (modifyTimeFragment != null && !modifyTimeFragment.hasNoSelection()) {
            // Built once and reused on later back presses. Because it is not cancelable, the user
            // must pick a button, and only confirm finishes the activity, skipping
            // super.onBackPressed.
            if (exitDialog == null) {
                exitDialog = new CommonDialog(this, UplusUtils.formatDialogMessage(getString(R.string.teacher_reserve_lesson_modify_time_exit_dialog_content), this), new String[]{getString(R.string.teacher_reserve_lesson_modify_time_exit_dialog_cancel_btn),
                        getString(R.string.teacher_reserve_lesson_modify_time_exit_dialog_ok_btn)}, 1);
                exitDialog.setCancelable(false);
                exitDialog.setCallback(new DialogListener() {
                    @Override
                    public void onCancel(Object tag) {
                        //取消
                        exitDialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Object tag) {
                        //退出
                        exitDialog.dismiss();

                        TeacherReserveLessonModifyTimeActivity.this.finish();
                    }

                    @Override
                    public void onDismiss(Object tag) {
                    }
                });
            }
            exitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(eventSubscriber);
    }

    /**
     * EventBus finds onEventMainThread on this plain object by its name and calls it on the main
     * thread, so finish runs on the UI thread whichever thread posted the event.
     */
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(
                ReserveAdjustSuccessEvent event) {
            AppLogger.debug(TAG, "onEvent TeacherAdjustReserveSuccessAndClose " + event);
            TeacherReserveLessonModifyTimeActivity.this.finish();
        }
    };

    @Override
    public void trackEventById(int type, Map<String, Object> data) {

    }

    /**
     * Only the refresh_cart action is acted on; any other action falls through. Next mirrors the
     * fragment's selection, e.g. one chosen slot makes hasNoSelection false and enables the
     * button.
     */
    @Override
    public void trackEvent(String action, Map<String, Object> data) {
        switch (action) {
            case "com.midero.teaching.reservelesson.modify_time.refresh_cart":
                if (modifyTimeFragment != null) {
                    nextButton.setEnabled(!modifyTimeFragment.hasNoSelection());
                }
                break;
        }
    }

    private void submitModifyTime() {
        // The null check matters because the click is forwarded to the fragment, which is only
        // created in initViews.
        if (modifyTimeFragment != null) {
            modifyTimeFragment.goToConfirm();
        }
    }
}
