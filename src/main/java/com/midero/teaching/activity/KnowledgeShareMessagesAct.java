/*
 * Lists the user's messages as DiscussReply items in a pull-to-refresh list backed by a PagedList
 * of 20 per page, and offers a menu to reply to a selected item or open its post. Loads go through
 * KnowledgeShareManager.loadMessages with first-page and next-page listeners; refreshList then
 * syncs the empty-state panel and the adapter with the pager. The empty, loading and error states
 * share one no-info layout that each method rewrites.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.adapter.CommentAdapter;
import com.midero.uplus.common.PagedList;
import com.midero.uplus.event.MessageEvent;
import com.midero.uplus.knowledgeshare.DiscussReply;
import com.midero.uplus.knowledgeshare.KnowledgeShareManager;
import com.midero.uplus.widget.refreshlistview.KJListView;

public class KnowledgeShareMessagesAct extends BaseActivity
{

	public KnowledgeShareMessagesAct()
	{
		topicPager = new PagedList<DiscussReply>();
	}

	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.act_my_messages);
		// The order matters: the pager is configured, then views and listeners are built, and only
		// then is startRefresh called, since it needs commentsListView and its refresh listener in
		// place.
		topicPager.setPageSize(20);
		initData();
		initViews();
		commentsListView.startRefresh();
	}

	private void initData()
	{
	}

	private void initViews()
	{
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.my_messages));
		noInfoLayout = findViewById(R.id.no_info_layout);
		noInfoText = (TextView) findViewById(R.id.no_info_text);
		noInfoImage = (ImageView) findViewById(R.id.no_info_img);
		noInfoImage.setImageResource(R.drawable.momo_poor_256);
		noInfoText.setText(getString(R.string.no_messages_str));
		menuView = findViewById(R.id.menu_view);
		menuView.setOnClickListener(this);
		menuView.setVisibility(8);
		replyButton = findViewById(R.id.reply_btn);
		replyButton.setOnClickListener(this);
		seePostButton = findViewById(R.id.see_post_btn);
		seePostButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this);
		commentsListView = (KJListView) findViewById(R.id.comments_list_view);
		commentsAdapter = new CommentAdapter(this, topicPager.getData());
		commentsAdapter.setShowTopic(false);
		commentsListView.setAdapter(commentsAdapter);
		commentsListView.setPullRefreshEnable(true);
		commentsListView.setOnRefreshListener(new MessagesRefreshListener(this));
		commentsListView.setOnItemClickListener(new MessageItemClickListener(this));
		refreshList();
	}

	final void refreshList()
	{
		updateEmptyView();
		refreshAdapter();
	}

	private void updateEmptyView()
	{
		// The text and image are reset here because showLoading and showError reuse the same
		// layout with other text and images.
		if (topicPager.size() == 0)
		{
			noInfoLayout.setVisibility(0);
			noInfoText.setText(R.string.no_messages_str);
			noInfoImage.setImageResource(R.drawable.momo_poor_256);
		} else
		{
			noInfoLayout.setVisibility(8);
		}
	}

	private void showLoading(boolean show)
	{
		// The loading message only appears over an empty list; with items already shown, the panel
		// is hidden so they stay visible during reloads.
		if (show && topicPager.size() == 0)
		{
			noInfoLayout.setVisibility(0);
			noInfoText.setText(R.string.discuss_loading_str);
			noInfoImage.setImageResource(R.drawable.momo_256);
		} else
		{
			noInfoLayout.setVisibility(8);
		}
	}

	final void showError(boolean show)
	{
		if (show)
		{
			noInfoLayout.setVisibility(0);
			noInfoImage.setImageResource(R.drawable.momo_256_surprise);
			noInfoText.setText(getString(R.string.knowledge_share_topic_list_error));
		} else
		{
			noInfoLayout.setVisibility(8);
		}
	}

	final void refreshAdapter()
	{
		if (commentsListView != null)
		{
			commentsAdapter.setData(topicPager.getData());
			commentsAdapter.notifyDataSetChanged();
			// Pull-to-load-more is enabled only while the pager reports more pages, so the list
			// stops asking for a next page after the last one.
			if (topicPager.hasMore())
				commentsListView.setPullLoadEnable(true);
			else
				commentsListView.setPullLoadEnable(false);
		}
	}

	final void registerEventBus()
	{
		de.greenrobot.event.c.a().a(MessageEvent.class);
	}

	final void loadFirstPage()
	{
		FirstPageMessagesListener listener = new FirstPageMessagesListener(this);
		// 0 is passed as the cursor for the first page, the same value loadNextPage falls back to
		// on an empty pager.
		KnowledgeShareManager.getInstance().loadMessages(listener, 0L);
	}

	final void loadNextPage()
	{
		NextPageMessagesListener listener = new NextPageMessagesListener(this);
		// The next page is keyed by the time of the last loaded item, not its id: a last item with
		// time 1500 sends 1500, and an empty pager sends 0 like the first page.
		DiscussReply topic = topicPager.getLast();
		long lastId = 0L;
		if (topic != null)
			lastId = topic.getTime();
		KnowledgeShareManager.getInstance().loadMessages(listener, lastId);
	}

	public void onClick(View view)
	{
		super.onClick(view);
		switch (view.getId())
		{
		case R.id.back_view:
			finish();
			break;

		case R.id.menu_view:
			// Tapping the menu view itself closes it, the same as the cancel button.
			menuView.setVisibility(8);
			break;

		case R.id.reply_btn:
			menuView.setVisibility(8);
			// Both menu actions hand selectedTopic over under the key "discussReply", which
			// KnowledgeShareReplyCommentAct reads back; nothing opens when no item is selected.
			if (selectedTopic != null)
			{
				Intent intent = new Intent(this, KnowledgeShareReplyCommentAct.class);
				intent.putExtra("discussReply", selectedTopic);
				startActivity(intent);
			}
			break;

		case R.id.see_post_btn:
			menuView.setVisibility(8);
			if (selectedTopic != null)
			{
				Intent intent = new Intent(this, KnowledgeShareTopicDetailActivity.class);
				intent.putExtra("discussReply", selectedTopic);
				startActivity(intent);
			}
			break;

		case R.id.cancel_btn:
			menuView.setVisibility(8);
			break;
		}
	}

	private View backView;
	private TextView titleText;
	private View noInfoLayout;
	private TextView noInfoText;
	private ImageView noInfoImage;
	KJListView commentsListView;
	private CommentAdapter commentsAdapter;
	View menuView;
	private View replyButton;
	private View seePostButton;
	private View cancelButton;
	PagedList<DiscussReply> topicPager;
	DiscussReply selectedTopic;
}
