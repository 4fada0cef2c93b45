/*
 * Opens the teacher's live-lesson screen by placing a verification-tip fragment into content_fl,
 * using a state code chosen from the current user's teacher status. Back presses are passed to the
 * hosting parent activity.
 */
package com.midero.teaching.livelesson.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.livelesson.TeacherLiveLessonVerifyTipFragment;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;

public class TeacherLiveLessonActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_live_lesson_activity_layout);

		showVerifyTip();
		onPostCreate();
	}

	private void showVerifyTip() {
		UserInfo info = UserInfoManager.getInstance().getUserInfo();
		boolean ifVoiceVerify =info.isIfLiveLessonVerify()==1;
		// 提示页状态
		int state;
		// Non-formal teachers get state 1. Formal teachers get 8 when their verify flag equals 1,
		// and 4 otherwise.
		if(info.isFormalTeacher()){
			if (ifVoiceVerify) {
				state = 8;
			} else {
				state = 4;
			}
		}else{
			state = 1;
		}
		TeacherLiveLessonVerifyTipFragment f = TeacherLiveLessonVerifyTipFragment
				.newInstance(state);
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.content_fl, f).commit();
	}

	private void onPostCreate() {
	}

	@Override
	public void onBackPressed() {
		// Requires this activity to be hosted inside a parent activity, which handles back
		// instead.
		getParent().onBackPressed();
	}


}
