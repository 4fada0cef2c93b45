/*
 * Composes a reply to the comment passed in as "discussReply", restoring it from the intent or
 * from saved state. The send button becomes clickable only while the edit box has text. On tap,
 * the text is checked for emptiness and for a 500-word limit via UplusUtils. A new comment
 * carrying the parent's topic id and id is then posted through KnowledgeShareManager.addComment.
 * Success clears the text, finishes and toasts; failure shows the response's description or a
 * fallback.
 */
package com.midero.teaching.knowledgeshare.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.knowledgeshare.KnowledgeShareComment;
import com.midero.teaching.knowledgeshare.KnowledgeShareManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

public class KnowledgeShareReplyCommentAct extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reply);
		loadReply(savedInstanceState);
		initViews();
	}

	private void loadReply(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			parentReply = (KnowledgeShareComment) savedInstanceState.getSerializable("discussReply");
		} else {
			parentReply = (KnowledgeShareComment) getIntent().getSerializableExtra("discussReply");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("discussReply", parentReply);
	}

	/**
	 * The comment being replied to; buildReply reads its topic id and id.
	 */
	private KnowledgeShareComment parentReply;
	private EditText contentEdit;
	private View sendButton, cancelButton;

	private void initViews() {
		cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this);
		sendButton = findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);
		// Starts unclickable so an empty box cannot send; the watcher below toggles it.
		sendButton.setClickable(false);
		contentEdit = (EditText) findViewById(R.id.edit_text);
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Selected and clickable change together: empty text makes the button unselected
				// and unclickable, any text makes it both.
				if (TextUtils.isEmpty(s)) {
					sendButton.setSelected(false);
					sendButton.setClickable(false);
				} else {
					sendButton.setSelected(true);
					sendButton.setClickable(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.send_btn: {
			String content = contentEdit.getText().toString();
			// A second check at send time, using UplusUtils rather than the watcher's TextUtils
			// test, decides whether the text counts as empty.
			if (UplusUtils.isTextEmpty(content)) {
				showToast(getString(R.string.send_comment_empty));
			} else if (UplusUtils.getWordCount((CharSequence) content) > 500L) {
				showToast(getString(R.string.max_content_length,
						500));
			} else {
				submitReply(buildReply(content));
			}
			break;
		}
		case R.id.cancel_btn: {
			finish();
			break;
		}
		}
	}

	private void submitReply(KnowledgeShareComment reply) {
		showProgress(getString(R.string.commit_feedback));
		OnResponseListener l = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				AppLogger.debug(TAG, "onResponse " + response);
				dismissProgress();
				if (NetResponse.isSucess(response)) {
					// The box is cleared before finishing; the toast is still shown after finish
					// is called.
					contentEdit.setText("");
					dismissProgress();
					finish();
					showToast(getString(R.string.knowledge_share_add_comment_sucess));
				} else {
					// Falls back to the generic submit-failure text when the response carries no
					// description.
					String tip = NetResponse.getDesc(response,
							getString(R.string.submit_feedback_failed_tip),
							true);
					showToast(tip);
				}
			}
		};
		KnowledgeShareManager.getInstance().addComment(l, reply);
	}

	/**
	 * The new comment inherits the parent's topic id and takes the parent's id as its comment id,
	 * linking the reply to the tapped comment.
	 */
	private KnowledgeShareComment buildReply(String content) {
		KnowledgeShareComment comment = new KnowledgeShareComment();
		KnowledgeShareComment commentOfComment = parentReply;

		comment.setContentText(content);
		comment.setTopicId(parentReply.getTopicId());
		if (commentOfComment != null) {
			comment.setCommentId(commentOfComment.getId());
		}
		return comment;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.info(TAG, "onKeyDown");
		// Back finishes the screen and the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
