/*
 * Shows the teaching-history layout and hands back presses to the parent activity, so it must run
 * embedded, where getParent() is non-null.
 */
package com.midero.teaching.activity;

import android.os.Bundle;

import com.midero.teaching.R;

public class TeacherTeachingHistoryActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_teaching_history_activity);
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
