/*
 * Shows a teacher a confirmation screen for a reserved lesson's time change. onCreate reads the
 * original and the new lesson from the intent, reuses the adjust-reserve layout, and places a
 * confirm-mode fragment built from both lessons into it.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.TeacherAdjustReserveInfoFragment;
import com.midero.uplus.model.ReserveLessonInfo;

/**
 * Title :教师审批预约课程调整的确认界面<br/>
 */
public class TeacherReserveLessonModifyTimeConfirmActivity extends BaseActivity {
    private ReserveLessonInfo originalReserveInfo;
    private ReserveLessonInfo newReserveInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extra keys are literals that the launching code must match; either lesson is null
        // if its extra is missing.
        originalReserveInfo = (ReserveLessonInfo) getIntent()
                .getSerializableExtra("delivery_teacher_adjust_reserve_activity_confirm_original_reserve");
        newReserveInfo = (ReserveLessonInfo) getIntent()
                .getSerializableExtra("delivery_teacher_adjust_reserve_activity_confirm_new_reserve");
        setContentView(R.layout.teacher_adjust_reserve_activity);

        initFragment();
        initData();
    }

    private void initFragment() {
        // newConfirmInstance takes both lessons, unlike the single-lesson newInstance used by the
        // plain adjustment screen, so one fragment class serves both.
        TeacherAdjustReserveInfoFragment fragment = TeacherAdjustReserveInfoFragment.newConfirmInstance(originalReserveInfo, newReserveInfo);
        getSupportFragmentManager().beginTransaction().replace(R.id.adjust_reserve_info_ll, fragment).commit();
        findViewById(R.id.back_view).setOnClickListener(clickListener);
    }

    private void initData() {

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_view:
                    onBackPressed();
                    break;
            }
        }
    };
}
