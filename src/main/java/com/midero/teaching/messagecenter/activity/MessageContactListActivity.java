/*
 * Hosts the contact list fragment inside content_rl and makes the back view behave like the back
 * key. The fragment is put in place with replace, so any fragment already in that container is
 * swapped out.
 */
package com.midero.teaching.messagecenter.activity;

import android.os.Bundle;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.messagecenter.MessageContactListFragment;

/**
 * 消息联系人列表
 * 
 */
public class MessageContactListActivity extends BaseActivity {
	private View backView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_contact_list_activity_layout);
		initViews();
		initFragment();
	}

	private void initViews() {
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);
	}

	private void initFragment() {
		MessageContactListFragment fg = new MessageContactListFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_rl, fg).commit();
	}

	@Override
	public void onClick(View v) {
		// Super's handling runs first; only the back view gets extra handling here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:// 直接返回
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
