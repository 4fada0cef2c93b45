/*
 * Hosts the lesson-time setting fragment for the time passed in the "SELECT_TIME" extra and guards
 * leaving the screen. onCreate reads the time, builds the fragment with it and swaps it into
 * R.id.content. The back arrow and the system back key both go through onBackPressed.
 * onBackPressed asks the fragment whether lessons are selected and, if so, asks the user to
 * confirm before finishing.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.TeacherReserveLessonSettingFragment;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

public class TeacherReserveLessonTimeSettingActivity extends BaseActivity implements View.OnClickListener{
    private View backView;
    private TeacherReserveLessonSettingFragment settingFragment;
    private long selectedTime;
    private CommonDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_reserve_lesson_time_setting_activity);
        // If the extra is absent this is 0, and 0 is passed straight to the fragment.
        selectedTime = getIntent().getLongExtra("SELECT_TIME", 0);
        initViews();
    }

    private void initViews(){
        settingFragment = TeacherReserveLessonSettingFragment.newInstance(selectedTime);
        showFragment(settingFragment);
        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(this);

    }


    private void showFragment(Fragment fragment){
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes whatever fragment is already in R.id.content. commitAllowingStateLoss
        // lets the commit run even after state has been saved, though the change may then be lost
        // if the activity is restored.
        transaction.replace(R.id.content, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        switch(v.getId()){
            case R.id.back_view:
                onBackPressed();
            break;

            default:
            break;
        }
    }

    @Override
    public void onBackPressed(){
       // Confirmation is asked only when the fragment reports selected lessons; otherwise the
       // default back behaviour runs.
       if(settingFragment != null && settingFragment.hasSelectedLessons()){
           // The dialog is built on the first press and reused on later presses.
           if(confirmDialog == null){
               TextView backTipView = UplusUtils.createLeftTextView(getResources().getString(R.string.alert_teacher_to_save_tip), this);
               confirmDialog = new CommonDialog(this, backTipView, new String[]{getResources().getString(R.string.cancel_btn), getResources().getString(R.string.give_up)}, 1);
               confirmDialog.setCancelOnTouchOutside(false);
               confirmDialog.setCallback(new DialogListener(){
                   @Override
                   public void onConfirm(Object data){
                       // Confirming closes the dialog and finishes the activity. Cancelling only
                       // closes the dialog, which leaves the user on this screen.
                       confirmDialog.dismiss();
                       finish();
                   }

                   @Override
                   public void onCancel(Object data){
                       confirmDialog.dismiss();
                   }

                   @Override
                   public void onDismiss(Object data){

                   }
               });
           }
           confirmDialog.show();
       }else{
           super.onBackPressed();
       }
    }

}
