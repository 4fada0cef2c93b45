/*
 * Composes a reply to one DiscussReply passed in by intent or restored from saved state and sends
 * it through KnowledgeShareManager.sendReply, showing a progress dialog meanwhile; the send button
 * starts unclickable and the edit text has a ReplyTextWatcher attached.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.midero.teaching.R;
import com.midero.uplus.knowledgeshare.DiscussReply;
import com.midero.uplus.knowledgeshare.KnowledgeShareManager;
import com.midero.uplus.util.ListUtils;
import com.midero.uplus.util.LogUtils;

public class KnowledgeShareReplyCommentAct extends BaseActivity
{

	public KnowledgeShareReplyCommentAct()
	{
	}

	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.act_reply);
		loadReply(bundle);
		initViews();
	}

	private void loadReply(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
			discussReply = (DiscussReply)savedInstanceState.getSerializable("discussReply");
		else
			discussReply = (DiscussReply)getIntent().getSerializableExtra("discussReply");
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("discussReply", discussReply);
	}

	private void initViews()
	{
		cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this);
		sendButton = findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);
		sendButton.setClickable(false);
		editText = (EditText) findViewById(R.id.edit_text);
		editText.addTextChangedListener(new ReplyTextWatcher(this));
	}

	public void onClick(View view)
	{
		super.onClick(view);
		switch (view.getId())
		{
		case R.id.cancel_btn:
			finish();
			break;

		case R.id.send_btn:
			String content = editText.getText().toString();
			// Empty text is ignored silently, text over 500 characters gets a toast, and only text
			// in between is built into a reply and submitted.
			if (!ListUtils.isEmpty(content))
				if (content.length() > 500)
					ListUtils.showToast(this, getString(R.string.max_content_length), 17);
				else
					submitReply(buildReply(content));
			break;
		}
	}

	private void submitReply(DiscussReply discussReply)
	{
		showProgressDialog(getString(R.string.commit_feedback));
		SendReplyResponseListener listener = new SendReplyResponseListener(this);
		KnowledgeShareManager.getInstance().sendReply(listener, discussReply);
	}

	/**
	 * The new reply takes the replied item's topic id and uses that item's id as its parent, so
	 * replying to an item with id 7 in topic 3 yields topicId 3, parentId 7; with no source reply
	 * only the content is set.
	 */
	private DiscussReply buildReply(String content)
	{
		DiscussReply ctd = new DiscussReply();
		DiscussReply mainReply = discussReply;
		ctd.setContent(content);
		if (mainReply != null)
		{
			ctd.setTopicId(mainReply.getTopicId());
			ctd.setParentId(mainReply.getId());
		}
		return ctd;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		LogUtils.info(tag, "onKeyDown");
		// 4 is KeyEvent.KEYCODE_BACK; finish is called here and the event still goes on to the
		// superclass.
		if (keyCode == 4)
			finish();
		return super.onKeyDown(keyCode, event);
	}

	private DiscussReply discussReply;
	View sendButton;
	EditText editText;
	private View cancelButton;
}
