/*
 * Hosts a fragment that shows a teacher how a reserved lesson was adjusted. onCreate reads the
 * lesson from the intent, inflates the layout, then places a fragment built from that lesson into
 * its container and wires the back view.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.TeacherAdjustReserveInfoFragment;
import com.midero.uplus.model.ReserveLessonInfo;

/**
 * Title :教师审批预约课程被调整的课程调整信息页面<br/>
 */
public class TeacherAdjustReserveActivity extends BaseActivity {
    private ReserveLessonInfo reserveLessonInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra key is a string literal that the launching code must match exactly; if the
        // extra is missing, null is handed to newInstance.
        reserveLessonInfo = (ReserveLessonInfo) getIntent()
                .getSerializableExtra("delivery_teacher_adjust_reserve_activity_reserve_lesson_info");

        setContentView(R.layout.teacher_adjust_reserve_activity);
        initFragment();
        initData();
    }

    private void initFragment() {
        TeacherAdjustReserveInfoFragment fragment = TeacherAdjustReserveInfoFragment.newInstance(reserveLessonInfo);
        // Must run after setContentView, because both the replace target and the back view come
        // from that layout.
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
