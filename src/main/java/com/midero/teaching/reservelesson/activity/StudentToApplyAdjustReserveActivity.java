/*
 * Shows a student who asks to reschedule a reserved lesson a prompt to contact the teacher first.
 * onCreate reads the lesson from the intent, inflates the layout, and has bindViews attach one
 * shared click listener to the contact text and the back view; tapping the contact text opens a
 * message chat with the lesson's contact id.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midero.constants.Constants;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.util.ActivityNavigator;

/**
 * Title :学生申请调课时，提示与老师沟通<br/>
 */
public class StudentToApplyAdjustReserveActivity extends BaseActivity{
    private ReserveLessonInfo reserveLessonInfo;
    private TextView connectTeacherText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView, and null if the caller passed no extra; the screen still
        // opens in that case.
        reserveLessonInfo=(ReserveLessonInfo)getIntent().getSerializableExtra(Constants.IntentExtras.reserveLessonInfo);
        setContentView(R.layout.student_to_apply_adjust_reserve_activity);
        bindViews();
        initData();
    }

    private void bindViews(){
        connectTeacherText=(TextView)findViewById(R.id.to_connect_teacher_text);
        connectTeacherText.setOnClickListener(clickListener);
        findViewById(R.id.back_view).setOnClickListener(clickListener);
    }

    private void initData(){

    }

    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.back_view:
                    onBackPressed();
                    break;
                case R.id.to_connect_teacher_text:
                    // With no lesson there is no contact id to chat with, so the tap is ignored.
                    if(reserveLessonInfo!=null){
                        ActivityNavigator.openMessageChat(StudentToApplyAdjustReserveActivity.this, reserveLessonInfo.getContactId());
                    }
                    break;
            }
        }
    };
}
