/*
 * Shows the user's message list with pull-to-refresh and load-more. The list starts from comments
 * cached in KnowledgeShareManager, then refreshes from the server. Older pages are requested by
 * passing the insert time of the last loaded item. The replies PagedList feeds the adapter:
 * updateListState copies its items in and sets HAS_MORE or NO_MORE from its threshold. Tapping an
 * item stores it in selectedReply and decides which popup menu buttons (reply, view post, report,
 * delete) are visible. Those buttons then act on that stored item. A successful refresh stores the
 * result back into the manager's cache and removes the sticky KnowledgeShareNewMsgEvent from
 * EventBus.
 */
package com.midero.teaching.knowledgeshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.TipFragmentManager.TipFragmentListener;
import com.midero.teaching.knowledgeshare.CommentAdapter;
import com.midero.teaching.knowledgeshare.KnowledgeShareComment;
import com.midero.teaching.knowledgeshare.KnowledgeShareInform;
import com.midero.teaching.knowledgeshare.KnowledgeShareManager;
import com.midero.teaching.knowledgeshare.ReportType;
import com.midero.uplus.event.KnowledgeShareNewMsgEvent;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.KJListView.EmptyViewChecker;
import com.midero.uplus.widget.refreshlistview.KJListView.ListViewState;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;
import com.midero.uplus.manager.PagedList;

import de.greenrobot.event.EventBus;

import java.util.List;

public class KnowledgeShareMessagesAct extends BaseActivity {
	private KJListView listView;

	private CommentAdapter adapter;

	/**
	 * Holds every loaded item across pages; refresh replaces its contents and load-more appends to
	 * them.
	 */
	private PagedList<KnowledgeShareComment> replies = new PagedList<KnowledgeShareComment>();

	private TextView titleText;
	/**
	 * Captured once at construction and used for the avatar and delete/report visibility rules.
	 */
	private UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_messages);
		// Threshold read by isThresholdReached in updateListState to choose between HAS_MORE and
		// NO_MORE.
		replies.setThreshold(20);
		initViews();
		// Needs initViews to have run, since it uses listView and adapter.
		refreshData();
	}

	private View backView;
	private View menuView;
	private View replyButton;
	private View cancelButton;
	private View seePostButton;
	private View deleteButton;
	private View reportButton;

	private void initViews() {
		backView = findViewById(R.id.back_view);
		titleText=(TextView)findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.my_messages));
		menuView = findViewById(R.id.menu_view);
		menuView.setVisibility(View.GONE);
		replyButton = findViewById(R.id.reply_btn);
		seePostButton = findViewById(R.id.see_post_btn);
		cancelButton = findViewById(R.id.cancel_btn);
		deleteButton = findViewById(R.id.delet_btn);
		reportButton = findViewById(R.id.report_btn);
		listView = (KJListView) findViewById(R.id.comments_list_view);
		adapter = new CommentAdapter(this, replies.getItems());
		// Avatars are clickable only for student users.
		adapter.setAvatarClickable(userInfo.isStudent());
		adapter.setShowReplyPrefix(false);
		listView.setAdapter(adapter);
		listView.setUseInnerTipPage(true);
		// The empty tip page depends only on the list size, not on the last request's outcome.
		listView.setOnCheckIfNeedShowEmptyView(new EmptyViewChecker() {
			@Override
			public boolean needShowEmptyView() {
				return replies.size() == 0;
			}
		});
		listView.getEmptyTipFragmentManger().setListener(
				new TipFragmentListener() {
					@Override
					public void onNoDataTip(TipFragment fragment) {
						// content is empty
						fragment.setUpText(getString(R.string.no_messages_str));
						fragment.setDownTextVisibility(View.GONE);
					}

					@Override
					public void onNetErrorTip(TipFragment fragment) {
						// error
						fragment.setUpText(getString(R.string.knowledge_share_topic_list_error));
						fragment.setDownTextVisibility(View.GONE);

					}

					@Override
					public void onLoadingTip(TipFragment fragment) {

					}
				});
		backView.setOnClickListener(this);
		menuView.setOnClickListener(this);
		replyButton.setOnClickListener(this);
		seePostButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Cleared on the first refresh, so showEmptyState sets NO_DATA only after a
				// refresh has been started. An empty cache at startup therefore does not show the
				// no-data page before the server answers.
				initialLoad = false;
				refreshReplies();
			}

			@Override
			public void onLoadMore() {
				loadMoreReplies();
			}
		});

		listView.setOnItemClickListener(itemClickListener);

	}

	private boolean initialLoad = true;


	private void refreshData() {
		// Cached comments appear immediately; triggerRefresh then fetches fresh ones.
		replies.setItems(KnowledgeShareManager.getInstance().getComments());
		updateViews();
		listView.triggerRefresh();
	}


	private void updateViews() {
		showEmptyState();
		updateListState();
	}

	private void showEmptyState() {
		if (replies.size() == 0) {
			if (!initialLoad) {
				listView.setListViewState(ListViewState.NO_DATA);
			}
		}
	}

	private void updateListState() {
		// The null guard allows this to run before initViews has assigned listView.
		if (listView != null) {
			adapter.setComments(replies.getItems());
			adapter.notifyDataSetChanged();
			AppLogger.debug(TAG,
					"replyManager.getCachePostsSize()"
							+ replies.getPageItemCount());
			AppLogger.debug(TAG, "replyManager.getInfosSize()"
					+ replies.size());
			AppLogger.debug(TAG, "replyManager.haveMoreInfos"
					+ replies.isThresholdReached());
			// HAS_MORE keeps load-more available; NO_MORE ends paging for this list.
			if (replies.isThresholdReached()) {
				listView.setListViewState(ListViewState.HAS_MORE);
			} else {
				listView.setListViewState(ListViewState.NO_MORE);
			}
		}
	}

	private KnowledgeShareComment selectedReply;

	private void clearStickyEvent() {
		EventBus.getDefault().removeStickyEvent(KnowledgeShareNewMsgEvent.class);
	}

	/**
	 * A single listener serves both modes: loadMore chooses between appending a page and replacing
	 * the whole list.
	 */
	private void requestReplies(final boolean loadMore) {
		OnResponseListener l = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				AppLogger.debug(TAG, "onResponse " + response);
				listView.stopRefresh();
				if (NetResponse.isSucess(response)) {
					Object _result = response.getData("result");
					List<KnowledgeShareComment> result = null;
					// A missing "result" leaves result null, which is then passed to setItems or
					// appendItems as is.
					if (_result != null) {
						result = (List<KnowledgeShareComment>) _result;
					}
					if (!loadMore) {
						// The refresh result goes into the manager cache and is read back from it,
						// so the list shows what the cache holds. That cache also seeds
						// refreshData next time.
						replies.setItems(result);
						KnowledgeShareManager.getInstance().setComments(result);
						listView.stopRefresh();
						replies.setItems(KnowledgeShareManager.getInstance().getComments());
						updateViews();
						// Cleared only on a successful refresh, not on load-more or on failure.
						clearStickyEvent();
					} else {
						replies.appendItems(result);
						AppLogger.debug("discussReplies", result.toString());
						updateListState();
					}
				} else {
					// Failure handling: a refresh with an empty list shows the REFRESH_ERR page
					// without a toast. A refresh with existing items keeps them and toasts. A
					// failed load-more sets LOAD_MORE_ERR, stops the footer and toasts.
					boolean showTip = false;
					if (!loadMore) {
						if (replies.size() == 0) {
							showTip = false;
							listView.applyState(true, ListViewState.REFRESH_ERR);
						} else {
							showTip = true;
						}
					} else {
						showTip = true;
						listView.setListViewState(ListViewState.LOAD_MORE_ERR);
						listView.stopLoadMore();
					}
					if (showTip) {
						String tip = NetResponse.getDesc(response,
								getString(R.string.net_error_occur));
						showToast(tip);
					}
				}
			}
		};
		// Refresh sends 0. Load-more sends the last item's insert time as a cursor: with items
		// whose last insertTime is 5000, the next request asks from 5000. An empty list during
		// load-more also sends 0.
		long insertTime = 0;
		if (loadMore) {
			KnowledgeShareComment obj = replies.last();
			if (obj != null) {
				insertTime = obj.getInsertTime();
			}
		}
		KnowledgeShareManager.getInstance().loadUnreadComments(l, insertTime);
	}

	private void refreshReplies() {
		requestReplies(false);
	}

	private void loadMoreReplies() {
		requestReplies(true);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.menu_view: {
			// Every menu action hides the popup first.
			menuView.setVisibility(View.GONE);
			break;
		}
		case R.id.reply_btn: {
			menuView.setVisibility(View.GONE);
			if (selectedReply != null) {
				Intent intent = new Intent(this,
						KnowledgeShareReplyCommentAct.class);
				// This key matches the one KnowledgeShareReplyCommentAct reads in loadReply.
				intent.putExtra("discussReply", selectedReply);
				startActivity(intent);
			}
			break;
		}
		case R.id.see_post_btn: {
			menuView.setVisibility(View.GONE);
			if (selectedReply != null) {
				Intent intent = new Intent(this,
						KnowledgeShareTopicDetailActivity.class);
				intent.putExtra("discussReply", selectedReply);
				startActivity(intent);
			}
			break;
		}
		case R.id.report_btn: {
			menuView.setVisibility(View.GONE);
			Intent intent = new Intent(this, KnowledgeShareInformActivity.class);
			// Builds the inform from the selected comment's id with the comment report type; the
			// extra key matches what KnowledgeShareInformActivity loads.
			KnowledgeShareInform inform = new KnowledgeShareInform();
			inform.setTopicOrCommentId(selectedReply.getId());
			inform.setInformType(ReportType.REPORT_COMMENT_TYPE);
			intent.putExtra("KnowledgeShareInform", inform);
			startActivity(intent);
			break;
		}
		case R.id.delet_btn: {
			menuView.setVisibility(View.GONE);
			deleteReply(selectedReply);
			break;
		}
		case R.id.cancel_btn: {
			menuView.setVisibility(View.GONE);
			break;
		}
		case R.id.back_view: {
			finish();
			break;
		}
		}
	}


	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// selectedReply stays set after the menu closes and is what the menu buttons act on.
			selectedReply = (KnowledgeShareComment) parent
					.getItemAtPosition(position);
			// Reply is shown first and hidden again by the branches that disallow it;
			// seePostButton is not changed in this branch and keeps its previous visibility.
			if (!selectedReply.isSystem()) {
				// 非系统消息
				menuView.setVisibility(View.VISIBLE);
				// 课题被删除不能回复
				replyButton.setVisibility(View.VISIBLE);
				// Deleted topic: no menu at all, only a toast.
				if (selectedReply.isTopicDel()) {
					menuView.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					reportButton.setVisibility(View.GONE);
					showToast(getString(R.string.knowledge_share_system_message_can_not_showdetail));
				} else if (selectedReply.getStatus() == 4
						|| selectedReply.getStatus() == 3) {
					// Status 4 or 3 leaves only the view-post button and cancel in the menu.
					replyButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					reportButton.setVisibility(View.GONE);
				} else {
					// 学生显示删除按钮 需要判断是否是自己的评论
					if (userInfo.isStudent()) {
						// Students may delete only their own comments, matched by account id
						// against the comment author's user id.
						if (userInfo.getAccountId().equals(
								selectedReply.getUserInfo().getUserId())) {
							deleteButton.setVisibility(View.VISIBLE);
						} else {
							deleteButton.setVisibility(View.GONE);
						}
					} else {
						// 自己的课题显示删除按钮
						if (userInfo.getAccount().equals(
								selectedReply.getReplyTopicOwner())) {
							deleteButton.setVisibility(View.VISIBLE);
						}else {
							deleteButton.setVisibility(View.GONE);
						}
					}
					// Users cannot report their own comments.
					if (userInfo.getAccountId().equals(selectedReply.getUserInfo().getUserId())) {
						reportButton.setVisibility(View.GONE);
					} else {
						reportButton.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// 系统消息
				deleteButton.setVisibility(View.GONE);
				reportButton.setVisibility(View.GONE);
				// System messages never offer delete or report. Type 0 with a deleted topic gets a
				// toast instead of the menu; otherwise the menu offers only view post.
				if (selectedReply.getSysType() == 0&& selectedReply.isTopicDel()) {
					menuView.setVisibility(View.GONE);
					showToast(getString(R.string.knowledge_share_system_message_can_not_showdetail));
				} else {
					menuView.setVisibility(View.VISIBLE);
					replyButton.setVisibility(View.GONE);
					seePostButton.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Does nothing for null. The dialog is created once and reused, but its callback is replaced
	 * on every call, so confirming always deletes the comment passed most recently.
	 */
	public void deleteReply(final KnowledgeShareComment comment) {
		if (comment != null) {
			if (deleteDialog == null) {
				deleteDialog = new CommonDialog(this, UplusUtils
						.createLeftTextView(
								getResources().getString(
										R.string.knowledge_share_delete_comment_tip),
										KnowledgeShareMessagesAct.this), new String[] {
												getResources().getString(R.string.cancel_button_str),
												getResources().getString(R.string.delete) },
												1);
				deleteDialog.setCancelOnTouchOutside(true);
			}
			final OnResponseListener listener = new OnResponseListener() {
				@Override
				public void onResponse(NetResponse response) {
					dismissProgress();
					if (response != null
							&& NetResponse.CODE_SUCESS == response
							.getCode()) {
						AppLogger
						.debug(TAG,
								"receive delete comment success and if infosContains item: "
										+ replies.contains(comment)
										+ " and item index: "
										+ replies.indexOf(comment));
						// On success the comment is removed locally, the list is redrawn, and a
						// refresh reloads from the server.
						replies.removeItem(comment);
						showToast(getString(R.string.knowledge_share_delete_topic_sucess));
						updateListState();
						refreshReplies();
					} else {
						String tip = NetResponse.getDesc(response,
								getString(R.string.toakt_net_error));
						showToast(tip);
					}
				}
			};
			deleteDialog.setCallback(new DialogListener() {
				@Override
				public void onConfirm(Object blob) {
					showProgress(ResourceCache.getString(R.string.del_str));
					// Deletion needs both the comment's topic id and its own id.
					KnowledgeShareManager.getInstance().deleteComment(
							comment.getReplyTopicId(), comment.getId(), listener);
					deleteDialog.dismiss();
				}

				@Override
				public void onCancel(Object blob) {
					deleteDialog.dismiss();
				}

				@Override
				public void onDismiss(Object blob) {

				}
			});
			deleteDialog.show();
		}
	}

	private CommonDialog deleteDialog;
}
