/*
 * Hosts the teaching history screen. onCreate sets the layout and then calls initViews, which
 * wires the back view and puts a new StudentTeachingHistoryFragment into the content container.
 */
package com.midero.teaching.student;

import android.os.Bundle;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;

public class StudentTeachingHistoryActivity extends BaseActivity implements View.OnClickListener {

	private View backView;

	// 学习内容fragment
	private StudentTeachingHistoryFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_teaching_history_activity);
		initViews();

	}

	private void initViews() {
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);

		fragment = StudentTeachingHistoryFragment.newInstance();

		// replace removes any fragment already in the container, so when the activity is recreated
		// it holds one fresh fragment instead of a stacked copy.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_rl, fragment).commit();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			// The on-screen back view acts like the system back key.
			StudentTeachingHistoryActivity.this.onBackPressed();

			break;
		}

	}

}
