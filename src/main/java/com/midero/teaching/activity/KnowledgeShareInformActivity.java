/*
 * Sends a report about one topic: the topic comes from the launching intent or saved state, the
 * user picks a report type with a radio group, and OK sends an Inform carrying the topic id and
 * that type through KnowledgeShareManager, with sendListener receiving the response.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.midero.teaching.R;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.knowledgeshare.Inform;
import com.midero.uplus.knowledgeshare.KnowledgeShareManager;
import com.midero.uplus.knowledgeshare.Topic;
import com.midero.uplus.util.LogUtils;
import com.midero.uplus.widget.LoadingDialog;

public class KnowledgeShareInformActivity extends BaseActivity
{

	public KnowledgeShareInformActivity()
	{
		// sendInform uses whatever informType holds when OK is pressed, so this seed value is what
		// gets sent if the radio selection never changes it.
		informType = 10007;
		sendListener = new SendInformResponseListener(this);
	}

	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.knowledge_share_inform_activity);
		loadTopic(bundle);
		loadingDialog = new LoadingDialog(this, 111);
		initViews();
	}

	private void loadTopic(Bundle bundle)
	{
		// Saved state wins over the intent, so a recreated activity keeps the topic it stored in
		// onSaveInstanceState.
		if (bundle != null)
			topic = (Topic)bundle.getSerializable("topic");
		else
			topic = (Topic)getIntent().getSerializableExtra("topic");
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		if (topic != null)
			outState.putSerializable("topic", topic);
		super.onSaveInstanceState(outState);
	}

	private void initViews()
	{
		okButton = findViewById(R.id.ok_btn);
		okButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this);
		informTypeGroup = (RadioGroup) findViewById(R.id.inform_type_group);
		informTypeGroup.setOnCheckedChangeListener(new InformTypeCheckedListener(this));
	}

	public void onClick(View view)
	{
		super.onClick(view);
		switch (view.getId())
		{
		case R.id.cancel_btn:
			onBackPressed();
			break;

		case R.id.ok_btn:
			sendInform();
			break;
		}
	}

	private void sendInform()
	{
		// OK is disabled and the dialog shown before the request, so repeated taps cannot send the
		// same report twice while it is pending.
		okButton.setEnabled(false);
		loadingDialog.show();
		Inform inform = new Inform();
		inform.setTopicId(topic.getId());
		inform.setType(informType);
		KnowledgeShareManager.getInstance().sendInform(sendListener, inform);
		LogUtils.debug(tag, (new StringBuilder("sendInform inform:")).append(inform).toString());
	}

	View okButton;
	private View cancelButton;
	private RadioGroup informTypeGroup;
	private Topic topic;
	int informType;
	LoadingDialog loadingDialog;
	private OnResponseListener sendListener;
}
