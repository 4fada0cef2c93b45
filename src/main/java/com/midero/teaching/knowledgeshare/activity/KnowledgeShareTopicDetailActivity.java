/*
 * Shows one knowledge-share topic as a list header above its paged comments, and lets the user
 * comment or reply, praise, favorite, copy, delete, report and follow the author. onCreate takes a
 * topic or a discussReply from the saved state or the intent, which loadArguments reads. With a
 * topic it binds the header at once and requests a list refresh; with only a reply it first
 * fetches the topic by id. A refresh runs reloadTopics, which fetches the first comment page and
 * also reloads the topic silently, and every topic bind refreshes the activity result. The fields
 * topic, replies and selectedPosition are shared across these paths, and selectedPosition also
 * chooses whether a new comment replies to a comment or to the topic.
 */
package com.midero.teaching.knowledgeshare.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.ShowMultiplePicturesAct;
import com.midero.teaching.activity.TeacherInfoActivity;
import com.midero.teaching.knowledgeshare.CommentAdapter;
import com.midero.teaching.knowledgeshare.ImageSize;
import com.midero.teaching.knowledgeshare.KnowledgeShareComment;
import com.midero.teaching.knowledgeshare.KnowledgeShareInform;
import com.midero.teaching.knowledgeshare.KnowledgeShareManager;
import com.midero.teaching.knowledgeshare.KnowledgeShareTopic;
import com.midero.teaching.knowledgeshare.ReportType;
import com.midero.teaching.knowledgeshare.UserInfoMini;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.manager.PagedList;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.KeyboardUtil;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.model.MultiplePicGroup;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.HeadImgsLayout;
import com.midero.uplus.widget.LoadingDialog;
import com.midero.uplus.widget.ResizeSizeRelativeLayout;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Back, reply and submit clicks come in through onClick, because initViews registers this activity
 * as their listener. showToast, showProgress, dismissProgress and TAG are not defined here and
 * come from BaseActivity.
 */
public class KnowledgeShareTopicDetailActivity extends BaseActivity  {
    private ResizeSizeRelativeLayout rootView;
    private View msgEditLayout;
    private View footLayout;
    private View backView;
    private EditText editText;
    private View replyBtn;
    private View headView;
    private TextView emptyText;
	private KJListView commentListView;
    /**
     * Holds the loaded comment pages. Its item list is handed to the adapter and to topic, and
     * isThresholdReached, with the threshold of 20 set during creation, decides whether
     * pull-to-load-more is enabled.
     */
    private PagedList<KnowledgeShareComment> replies = new PagedList<KnowledgeShareComment>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private LoadingDialog loadingDialog;
	private KnowledgeShareTopic topic;
    private boolean canJumpToInfo = true;
    /**
     * Read from the session when the activity object is built, so user info must already exist by
     * then. bindTopicView compares it with the author id to decide whether the topic is the user's
     * own.
     */
    private String accountId = UserInfoManager.getInstance().getUserInfo().getAccountId();
    private String headPortraitUrl = UrlHelper.resolveUrl(UserInfoManager.getInstance().getUserInfo().getHeadPortraitUrl());
    private ClipboardManager clipboardManager;
    /**
     * Set from the manager's sort order only when a topic arrives directly. loadTopic stamps it
     * onto fetched topics as their category type, and the sticky-tag check compares it with two
     * fixed values.
     */
    private int topicType;
    /**
     * Becomes true only after a successful topic delete, and is returned to the caller as
     * "is_delete".
     */
    private boolean isDeleted = false;
    /**
     * Keeps the topic as it was first received, so the caller gets the pre-edit object back as
     * "old_topic" next to the refreshed "topic".
     */
    private KnowledgeShareTopic originalTopic;
    /**
     * Set when the header's pull button is tapped. The delete dialog and the report action read it
     * later instead of taking the topic as an argument.
     */
    private KnowledgeShareTopic selectedTopic;
    /**
     * 评论的对象
     */
    private String replyAccountId;
    private CommentAdapter commentAdapter;
    /**
     * 选中的Item
     */
    private int selectedPosition;
    /**
     * Height of a comment row, cached on the first item click, so scrollToSelected can place the
     * chosen row just above the input bar.
     */
    private int itemHeight;
    private View submitBtn;
    private TextView focusText;
    private PopupWindow reportPopup;
    private KnowledgeShareComment discussReply;
    /**
     * Set by the submit button and consumed once by refreshList, which then jumps the list near
     * the top and clears it.
     */
    private boolean scrollToBottom = false;
    private TextView praiseCountText;
    private HeadImgsLayout headImgsLayout;
    private boolean isTeacherTopic;
    private CommonDialog deleteTopicDialog;
    private CommonDialog deleteCommentDialog;
    /**
     * Last down or move coordinates inside the topic text. They decide where the copy popup
     * appears after a long press.
     */
    private float[] touchPosition = new float[2];
    private PopupWindow copyPopup;

    /**
     * Creation order matters: loadArguments must run before initViews, because initViews reads
     * canJumpToInfo to decide whether comment avatars are clickable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clipboardManager = ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE));
        setContentView(R.layout.knowledge_share_topic_detail_activity);
        loadingDialog = new LoadingDialog(this, 111);
        // The threshold is also set inside loadArguments, so it holds whichever path runs first.
        replies.setThreshold(20);
        loadArguments(savedInstanceState);
        initViews();
        // A topic passed in wins. A discussReply alone only carries the topic id, so the topic is
        // fetched. With neither, there is nothing to show and the screen closes.
        if (topic != null) {
            originalTopic = topic;
            bindTopicView(headView, topic);
            // Requests a list refresh; the OnRefreshListener from initViews maps it to
            // reloadTopics, which loads comments and silently reloads the topic.
            commentListView.triggerRefresh();
            topicType = KnowledgeShareManager.getInstance().getSortOrder();
        } else if (discussReply != null) {
            // The list stays hidden until loadTopic (not silent) succeeds. That call shows the
            // loading dialog, and on success makes the list visible and starts the refresh. On
            // failure it closes the screen.
            commentListView.setVisibility(View.INVISIBLE);
            loadTopic(discussReply.getReplyTopicId(), false);
        } else {
            finish();
        }
        // The subscriber object receives FocusChangedEvent. It is unregistered in onDestroy, so
        // registration spans the whole activity lifetime.
        EventBus.getDefault().register(eventSubscriber);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(eventSubscriber);
	}

	/**
	 * Saved state takes priority over the intent, and both use the same keys that
	 * onSaveInstanceState writes. The jump-to-info flag defaults to true when absent.
	 */
	private void loadArguments(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
			this.topic = (KnowledgeShareTopic) savedInstanceState.getSerializable("old_topic");
            this.discussReply = (KnowledgeShareComment)savedInstanceState.getSerializable("discussReply");
            this.canJumpToInfo = savedInstanceState.getBoolean("flag_can_jump_to_info", true);
		} else {
			this.topic = (KnowledgeShareTopic) getIntent().getSerializableExtra("old_topic");
			this.discussReply = (KnowledgeShareComment) getIntent().getSerializableExtra("discussReply");
            this.canJumpToInfo = getIntent().getBooleanExtra("flag_can_jump_to_info", true);
		}
		replies.setThreshold(20);
	}
	
	/**
	 * Stores the current topic, which may be a refreshed copy, under "old_topic". After recreation
	 * it is treated as if it had been passed in, so the screen binds at once without refetching.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		/**
		 * 保存当前页面
		 */
		if (topic != null) {
			outState.putSerializable("old_topic", topic);
		}
        if (discussReply != null) {
            outState.putSerializable("discussReply", discussReply);
        }
        outState.putBoolean("flag_can_jump_to_info", canJumpToInfo);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restoring needs nothing here, because loadArguments already reads the same bundle during
	 * onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}
    private void initViews() {
    	rootView = (ResizeSizeRelativeLayout)findViewById(R.id.root_view);
        // Lets size changes of the root layout detect the soft keyboard opening, so the chosen
        // comment can be scrolled into view.
        rootView.setSizeChangedListener(sizeChangedListener);
        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        footLayout = findViewById(R.id.foot_layout);
        msgEditLayout = findViewById(R.id.msg_edit_layout);
        editText = (EditText)findViewById(R.id.edittext);
        submitBtn = findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);
        replyBtn = findViewById(R.id.reply_btn);
        replyBtn.setOnClickListener(this);
        // Inflated without a parent and added as a list header, so every list position handed to
        // the item listeners must be shifted by getHeaderViewsCount.
        headView = LayoutInflater.from(this).inflate(R.layout.knowledge_share_topic_detail_head_layout, null);
        emptyText = (TextView) headView.findViewById(R.id.empty_text);
		commentListView = (KJListView) findViewById(R.id.comments_list_view);
		commentAdapter = new CommentAdapter(this,replies.getItems());
		// Comment avatars link to profiles only for student users who are allowed to jump to
		// author info. The header avatar uses the same rule in createHolder.
		commentAdapter.setAvatarClickable(UserInfoManager.getInstance().getUserInfo()
                .isStudent() && canJumpToInfo);
		// The header is added with isSelectable false, so taps on it do not reach the item click
		// listener.
		commentListView.addHeaderView(headView, null, false);

		commentListView.setAdapter(commentAdapter);
		commentListView.setPullRefreshEnable(true);
		// Load-more starts off; refreshList turns it on only when the page list reports its
		// threshold reached.
		commentListView.setPullLoadEnable(false);
		commentListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				reloadTopics();
			}

			@Override
			public void onLoadMore() {
				loadMoreTopics();
			}
		});
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row height is measured once from the first clicked row, since
				// scrollToSelected needs it before the keyboard moves things.
				if (itemHeight <= 0) {
					itemHeight = view.getMeasuredHeight();
				}
				// Turns the list position into a comment index; with two header views, list
				// position 3 becomes comment index 1.
				selectedPosition = position
						- commentListView.getHeaderViewsCount();
				KnowledgeShareComment item = replies.get(selectedPosition);
				// A tap on someone else's comment opens the reply input aimed at it. A tap on the
				// user's own comment does nothing.
				if (item != null) {
					/**
					 * 自己发表的评论不进行回复
					 */
					if (!item.getUserInfo().getUserId()
							.equals(UserInfoManager.getInstance().getUserInfo().getAccountId())) {
						/**
						 * 显示回复输入框
						 */
						showReplyInput();
					}
				}
			}
		});
		commentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same header offset as the click listener. Returning true consumes the long
				// press, so no ordinary click follows.
				int pos = position - commentListView.getHeaderViewsCount();
				showOptionMenu(replies.get(pos));
				return true;
			}
		});
        // Returns false so the EditText still handles its own touches, focus and cursor.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The edit bar shows by default. The keyboard listener below swaps it with the foot
        // layout: true shows the foot layout, false restores the edit bar.
        footLayout.setVisibility(View.GONE);
        msgEditLayout.setVisibility(View.VISIBLE);
		KeyboardUtil.setListener(KnowledgeShareTopicDetailActivity.this, new KeyboardUtil.NetworkStateListener() {
			@Override
			public void onStateChanged(boolean flag) {
				if (flag) {
					footLayout.setVisibility(View.VISIBLE);
					msgEditLayout.setVisibility(View.GONE);
				} else {
					footLayout.setVisibility(View.GONE);
					msgEditLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

    /**
     * Saves the target comment's id in replyAccountId, or null for a topic-level comment. The
     * input is cleared only when the target actually changes, so a draft for the same target
     * survives reopening.
     */
    private void setReplyTarget(KnowledgeShareComment comment) {
        if (comment == null) {
        	if (replyAccountId != null) {
        		replyAccountId = null;
                editText.setText("");
        	}
        } else {
            if (!comment.getId().equals(replyAccountId)) {
                replyAccountId = comment.getId();
                editText.setText("");
            }
        }
    }
    
	/**
	 * Reads the comment at selectedPosition. The reply button sets it to -1 for a topic reply, and
	 * a null comment gets the generic add-comment hint instead of the reply-to-name hint.
	 */
	private void showReplyInput() {
		KnowledgeShareComment selectedComment = replies.get(selectedPosition);
		setReplyTarget(selectedComment);
		editText.requestFocus();
		editText.setHint(selectedComment == null ? ResourceCache
				.getString(R.string.knowledge_share_add_comment_input_tip)
				: getString(
						R.string.reply_name_str,
						selectedComment.getUserInfo().getFullName()));
		UplusUtils.toggleSoftInput(this);
	} 
    
	private void scrollToSelected() {
		// The header count is added back to turn the comment index into a list position. Example:
		// index 1 with two headers gives position 3.
		final int pos = selectedPosition + commentListView.getHeaderViewsCount();
        if (pos >= 0) {
        	// Posted so the move runs after the pending layout pass caused by the keyboard.
        	commentListView.post(new Runnable() {
        		@Override
        		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void run() {
					// The offset puts the row's bottom at the top of the foot layout. Example:
					// foot top 1200, item height 150, back view bottom 100 gives a row top of 950
					// pixels.
					commentListView.setSelectionFromTop(pos,
                            footLayout.getTop() - itemHeight - backView.getBottom());
				}
        	});
        }
	}
	
	/**
	 * The empty hint shows only when the server's comment count and the loaded list are both zero
	 * or less, so a count that still shows comments hides it.
	 */
	private void updateEmptyView() {
        if (topic.getCommentCount() <= 0 && replies.size() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }
	
	/**
	 * 刷新话题条目
	 */
	private void refreshList() {
		if (commentListView != null) {
			updateEmptyView();
	        topic.setComments(replies.getItems());
	        commentAdapter.setComments(replies.getItems());
	        commentAdapter.notifyDataSetChanged();
	        if (replies.isThresholdReached()) {
	        	commentListView.setPullLoadEnable(true);
            } else {
            	commentListView.setPullLoadEnable(false);
            }
	        if(scrollToBottom){
	        	// Consumes the one-shot flag set by submit, so only the refresh after a submitted
	        	// comment changes the scroll position.
	        	commentListView.setSelection(2);
	        	scrollToBottom = false;
	        }
		}
	}

	/**
	 * 重新加载文章
	 */
	private void reloadTopics() {
		// The comment response only handles comments. The second call below refreshes the header
		// data, so one pull updates both independently.
		OnResponseListener listener = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				// Stopping the refresh first ensures the spinner ends on failure too.
				commentListView.stopRefresh();
				if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
					Object obj = response.getData("result");
					List<KnowledgeShareComment> items = null;
					if (obj != null) {
						items = (List<KnowledgeShareComment>) obj;
					}
					replies.setItems(items);
					commentListView.stopRefresh();
					refreshList();
				} else {
					String errorDesc = NetResponse.getDesc(response,getString(R.string.data_loaded_failed));
					showToast(errorDesc);
				}
			}
		};
		// The true argument asks for the first page and replaces the list. loadMoreTopics passes
		// false and appends instead.
		KnowledgeShareManager.getInstance().loadComments(listener,
				topic, true);
		// Silent, so it neither shows the loading dialog nor closes the screen on failure; on
		// success it only rebinds the header with the fresh counts.
		loadTopic(topic.getTopicId(), true);
	}
	
	/**
	 * 加载更多文章
	 */
	private void loadMoreTopics () {
		// Appends the next page and lets refreshList decide whether more pages can still load.
		OnResponseListener listener = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
					commentListView.stopLoadMore();
					Object obj = response.getData("result");
					List<KnowledgeShareComment> items = null;
					if (obj != null) {
						items = (List<KnowledgeShareComment>) obj;
					}
					replies.appendItems(items);
					refreshList();
				} else {
					String errorDesc = NetResponse.getDesc(response,
							getString(R.string.data_loaded_failed));
					// Puts the list footer into its error state, so the user can see that the
					// load-more attempt failed and can pull again.
					commentListView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
					commentListView.stopLoadMore();
					showToast(errorDesc);
				}
			}
		};
		KnowledgeShareManager.getInstance().loadComments(listener,
				topic, false);
	}
	
	/**
	 * 提交feedback
	 */
	private void submitComment(KnowledgeShareComment comment) {
		// The progress dialog covers the request; the listener dismisses it first, whatever the
		// result.
		showProgress(getString(R.string.commit_feedback));
		OnResponseListener listener = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				dismissProgress();
				if (NetResponse.isSucess(response)) {
					// The draft is cleared only on success, so a failed send leaves the text for a
					// retry.
					editText.setText("");
                    reloadTopics();
					// Raises the local count right away so the header and empty hint stay
					// consistent before the silent topic reload returns.
					topic.setCommentCount(topic.getCommentCount() + 1);

				} else {
					String errorDesc = NetResponse.getDesc(response, getString(R.string.submit_feedback_failed_tip), true);
					showToast(errorDesc);
				}
			}
		};
		KnowledgeShareManager.getInstance().addComment(listener, comment);
	}

	/**
	 * The reply target comes from selectedPosition. When a comment sits there, its id becomes the
	 * parent comment id; otherwise the new comment attaches to the topic only.
	 */
	private KnowledgeShareComment buildComment(String text) {
		KnowledgeShareComment item = new KnowledgeShareComment();
		KnowledgeShareComment reply = replies.get(selectedPosition);
		item.setContentText(text);
        item.setTopicId(topic.getTopicId());
        if(reply != null) {
            item.setCommentId(reply.getId());
        }
		return item;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.reply_btn:
			// Records a statistics event, then sets selectedPosition to -1 so the next comment
			// goes to the topic rather than the last tapped comment.
			Statistics.getInstance().trackEvent(2103, "\u5e08\u8bf4\u8be6\u60c5");
			selectedPosition = -1; // 对主题话题回复
			showReplyInput();
			break;
		case R.id.submit_btn:
			// The flag is set before the text is validated, so it stays set until the next
			// refreshList.
			scrollToBottom = true;
			String text = editText.getText().toString();
			if(UplusUtils.isTextEmpty(text)) {
				showToast(getString(R.string.send_comment_empty));
			}else if(UplusUtils.getWordCount(text)>500){
				showToast(getString(R.string.max_content_length, 500));
			}else {
				submitComment(buildComment(text));
			}
			
			break;
		default:
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		MotionEvent event = ev;
		// Only the down event is checked, so a gesture that starts outside the input bar hides the
		// keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (UplusUtils.isTouchOutside(footLayout, event)) {
				/**
				 * 点击输入栏以外区域时收起软键盘
				 */
                boolean flag = UplusUtils.hideSoftInput(this, editText);
				// When the keyboard really was hidden, the down event is consumed, so the same tap
				// does not also act on the list or a button behind it.
				if (flag) {
                    return true;
                }
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * avatarOptions is the one used to display the topic's content images, while contentOptions is
	 * used for the author avatar.
	 */
	private DisplayImageOptions avatarOptions = UplusUtils.getKnowledgeShareImageOptions();
    private DisplayImageOptions contentOptions = UplusUtils.getAvatarOptions(false);
	/**
	 * Caches the header's child views. It is created once and kept as the header's tag, so
	 * repeated binds skip the lookups.
	 */
	class ViewHolder {
		private TextView nameText;
		private TextView dateText;
		private TextView contentText;
		private TextView discussCountText;
        private TextView browsedCountText;
		private TextView knowledgeText;
		private CheckBox praiseBtn;
        private CheckBox favorBtn;
		private ImageView headImg;
		private View pullBtn;
		private ImageView isSystemImg;
        //曾置顶过帖子
        private ImageView stickyTag;
        private TextView focusLogoText;
        private View topTitleLayout;
        private View firstDivider;

        private ImageView contentTypeImg;
        private TextView contentTypeText;
        private ImageView[] contentImages = new ImageView[3];
        private View topicView;
    }
	
	private ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.nameText = (TextView) view.findViewById(R.id.name_text);
		holder.dateText = (TextView) view.findViewById(R.id.date_text);
		holder.contentText = (TextView) view.findViewById(R.id.content_text);
		holder.discussCountText = (TextView) view.findViewById(R.id.discuss_count_text);
		holder.knowledgeText = (TextView) view.findViewById(R.id.knowledge_text);
		// The praise and favorite buttons and the praise count text are looked up on the whole
		// activity layout, not inside the header. headImgsLayout comes from headView.
		holder.praiseBtn = (CheckBox) findViewById(R.id.praise_btn);
        holder.favorBtn = (CheckBox) findViewById(R.id.favor_btn);
        holder.pullBtn = view.findViewById(R.id.pull_btn);
        holder.focusLogoText = (TextView) view.findViewById(R.id.focus_logo_tv);
        holder.headImg = (ImageView) view.findViewById(R.id.head_img);
        holder.contentImages[0] = (ImageView) (view.findViewById(R.id.content_img1));
        holder.contentImages[1] = (ImageView) (view.findViewById(R.id.content_img2));
        holder.contentImages[2] = (ImageView) (view.findViewById(R.id.content_img3));
        headImgsLayout = (HeadImgsLayout)headView.findViewById(R.id.head_img_layout);
        praiseCountText = (TextView) findViewById(R.id.praise_count_text);
		holder.isSystemImg = (ImageView) view.findViewById(R.id.is_system);
        // Reads the topic field when tapped rather than the topic being bound, so it opens the
        // author of whichever topic was stored last.
        holder.headImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfoManager.getInstance().getUserInfo()
                        .isStudent() && canJumpToInfo) {
                    openAuthorInfo(
							topic.getUserInfo());
                    Statistics.getInstance().trackEvent(2104, "\u5e08\u8bf4\u8be6\u60c5");
                }

            }
        });
        holder.browsedCountText = (TextView) view.findViewById(R.id.browsed_count_text);
        holder.stickyTag = (ImageView) view.findViewById(R.id.used_to_be_sticky_post_tag);
        holder.topTitleLayout = view.findViewById(R.id.top_title_ll);
        // The top title and first divider are hidden once here, and no bind shows them again.
        holder.topTitleLayout.setVisibility(View.GONE);
        holder.firstDivider = view.findViewById(R.id.first_divider);
        holder.firstDivider.setVisibility(View.GONE);
        holder.contentTypeImg = (ImageView) view.findViewById(R.id.content_type_iv);
        holder.contentTypeText = (TextView) view.findViewById(R.id.content_type_des_tv);
        holder.topicView = view.findViewById(R.id.topic_v);
		return holder;
	}
    /**
     * Called on create, after topic loads, after a successful praise and on follow events. Each
     * call refreshes the activity result first, then rebuilds all header values and listeners from
     * the given topic.
     */
    private void  bindTopicView(View view, final KnowledgeShareTopic topic) {
		AppLogger.debug(TAG, "initTopicView");
        setResultIntent();
		if (view.getTag() == null) {
			view.setTag(createHolder(view));
		}
		final ViewHolder tag = (ViewHolder) view.getTag();
		final UserInfoMini userInfo = topic.getUserInfo();
        tag.discussCountText.setText(UplusUtils.formatCount(topic.getCommentCount()));
        // Removing the listener before setChecked stops a programmatic state change from sending a
        // praise request.
        tag.praiseBtn.setOnCheckedChangeListener(null);
		tag.praiseBtn.setChecked(topic.isPraised());
		tag.praiseBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private boolean handling = false;
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,final boolean checked) {
                AppLogger.debug(TAG, "onCheckedChanged start isHandle:" + handling);
				// The handling flag blocks re-entry. The button is put back to its old state at
				// once, and that change calls back in but is ignored, so the new state shows only
				// after the server agrees.
				if (!handling) {
                    handling = true;
                    buttonView.setChecked(!checked);
                    buttonView.setEnabled(false);
                    OnResponseListener praiseListener = new OnResponseListener() {
                        @Override
                        public void onResponse(NetResponse response) {
                            if (NetResponse.isSucess(response)) {
                                AppLogger.debug(TAG, "praised isChecked: "+checked);
                                // The count is adjusted locally and kept at zero or more. Example:
                                // 0 praises and an unpraise gives -1, which is stored as 0.
                                int praisedCount = checked?topic.getPraiseCount() + 1
                                        : topic.getPraiseCount() - 1;
                                praisedCount = (praisedCount < 0 ? 0: praisedCount);
                                topic.setPraised(checked);
                                topic.setPraiseCount(praisedCount);
                                // Re-checking while handling is still true does not trigger
                                // another request.
                                buttonView.setChecked(checked);
                                KnowledgeShareTopic resultTopic = (KnowledgeShareTopic)response.getData("result");
                                if (resultTopic != null) {
                                    AppLogger.debug(TAG, " and praised count is : "+resultTopic.getPraiseCount());
                                    // When the server returns a topic, the header is rebound from
                                    // it, which replaces these listeners and shows the server's
                                    // praise count and avatars.
                                    bindTopicView(headView, resultTopic);
                                }
                            } else {
                                String errorDesc = NetResponse.getDesc(response,
                                        getString(R.string.knowledge_share_opt_topic_failed));
                                showToast(errorDesc);
                            }
                            buttonView.setEnabled(true);
                            handling = false;
                            AppLogger.debug(TAG, "onCheckedChanged end isHandle:" + handling);
                        }
                    };
                    KnowledgeShareManager.getInstance().praiseMessage(praiseListener, topic, checked);
                }
            }
        });
        tag.favorBtn.setOnCheckedChangeListener(null);
        tag.favorBtn.setChecked(topic.isFavorite());
        // Same pattern as praise: revert at once, disable, and apply the state only on success,
        // keeping the favorite count at zero or more. Success here is decided by
        // UplusUtils.isResponseSuccess.
        tag.favorBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private boolean handling = false;
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,final boolean checked) {
                AppLogger.debug(TAG, "onCheckedChanged start isHandle:" + handling);
                if(!handling) {
                    handling=true;
                    buttonView.setChecked(!checked);
                    buttonView.setEnabled(false);
                    OnResponseListener favorListener = new OnResponseListener() {
                        @Override
                        public void onResponse(NetResponse response) {
                            if (UplusUtils.isResponseSuccess(response)) {
                                int favorCount = topic.getFavorCount();
                                if (checked) {
                                    favorCount++;
                                    showToast(getString(R.string.knowledge_share_favor_sucess));
                                } else {
                                    favorCount--;
                                    showToast(getString(R.string.knowledge_share_cancel_favor_sucess));
                                }
                                favorCount = (favorCount < 0 ? 0 : favorCount);
                                topic.setFavorite(checked);
                                topic.setFavorCount(favorCount);
                                buttonView.setChecked(checked);
                            } else {
                                String errorDesc = NetResponse.getDesc(response,
                                        getString(R.string.knowledge_share_opt_topic_failed));
                                showToast(errorDesc);
                            }
                            buttonView.setEnabled(true);
                            handling = false;
                            AppLogger.debug(TAG, "onCheckedChanged end isHandle:" + handling);
                        }
                    };
                    KnowledgeShareManager.getInstance().collectMessage(favorListener, topic, checked);
                }
            }
        });
        // Customer-service authors show their full name. Everyone else shows the last name
        // followed by the teacher suffix string.
        if (userInfo.isCustomerServiceFlag()) {
            tag.nameText.setText(userInfo.getFullName());
        } else {
            tag.nameText.setText(userInfo.getLastName() + ResourceCache.getString(R.string.teacher));
        }
        // The insert time is divided by 1000 before relative formatting.
        String area = UplusUtils.formatRelativeTime(topic.getInsertTime() / 1000L);
        if (topic.isSystemUser()) {
            tag.isSystemImg.setVisibility(View.VISIBLE);
            tag.dateText.setText(ResourceCache.getString(R.string.come_from_ztmomo)
                    + UplusUtils.getDoubleSpace() + area);
            tag.nameText.setTextColor(ResourceCache.getColor(R.color.text_color_orange));
        }else {
            // For normal users, city and phase are joined with nothing between them, and a double
            // space separates them from the time. When both are empty, only the time shows.
            StringBuilder skx = new StringBuilder();
            if (!TextUtils.isEmpty(userInfo.getCity())) {
                skx.append(userInfo.getCity());
            }
            if (!TextUtils.isEmpty(userInfo.getPhase())) {
                skx.append(userInfo.getPhase());
            }
            String skxCity = (skx.length() > 0) ? skx.toString() + UplusUtils.getDoubleSpace() : "";
            tag.isSystemImg.setVisibility(View.INVISIBLE);
            tag.dateText.setText(skxCity + area);
            tag.nameText.setTextColor(ResourceCache.getColor(R.color.text_color2));
        }
        String content = topic.getContentText();
        tag.contentText.setText(content);
        if (TextUtils.isEmpty(content)) {
            tag.contentText.setVisibility(View.GONE);
        } else {
            tag.contentText.setVisibility(View.VISIBLE);
        }
        // Records where the finger is, then returns false so the long press on the topic view
        // still fires.
        tag.contentText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        touchPosition[0] = event.getX();
                        touchPosition[1] = event.getY();
                        AppLogger.debug(TAG,"getX:"+touchPosition[0]+"getY:"+touchPosition[1]);
                }
                return false;
            }
        });
        tag.topicView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new copy popup is built on every long press and stored in copyPopup, so the
                // copy action and the tap on its background can dismiss it.
                View view = View.inflate(KnowledgeShareTopicDetailActivity.this,R.layout.common_copy_pop_layout,null);
                View copyTextView = view.findViewById(R.id.copy_tv);
                copyTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipData clip = ClipData.newPlainText("text", (String) tag.contentText.getText());
                        clipboardManager.setPrimaryClip(clip);
                        UplusUtils.showCenterToast(getResources().getString(R.string.has_copy_content));
                        copyPopup.dismiss();
                    }
                });
                copyPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // A transparent background is set so the focusable popup closes on outside touches
                // and draws no frame.
                copyPopup.setBackgroundDrawable(new ColorDrawable(0));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copyPopup.dismiss();
                    }
                });
                // Offsets are measured from the text's bottom-left corner. Example: touch y 60,
                // text height 200, line height 40 and 40dp as 120 pixels give a y offset of -300,
                // which puts the popup above the touch point.
                copyPopup.showAsDropDown(tag.contentText,
                        (int) touchPosition[0] - UplusUtils.dpToPx(KnowledgeShareTopicDetailActivity.this, 40.0F),
                        (int) touchPosition[1] - tag.contentText.getHeight() - tag.contentText.getLineHeight()-UplusUtils.dpToPx(KnowledgeShareTopicDetailActivity.this, 40.0F));
                return true;
            }
        });
        String contentTypeDes = "";
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        int contentType = topic.getContentType();
        // A content type of -1 means no label; otherwise the manager supplies the label name.
        if (contentType != -1) {
            contentTypeDes = KnowledgeShareManager.getInstance().getContentTypeName(contentType);
        }

        if (!TextUtils.isEmpty(contentTypeDes)) {
            // The label is padded with double spaces, and both spans cover exactly that padded
            // text, so it looks like a colored tag with white letters.
            contentTypeDes = UplusUtils.getDoubleSpace() + contentTypeDes
                    + UplusUtils.getDoubleSpace();
            ssb.append(contentTypeDes);

            int colorId = KnowledgeShareManager.getInstance().getContentTypeColor(contentType);

            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(ResourceCache
                    .getColor(colorId));
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ResourceCache.getColor(R.color.text_color_white));
            ssb.setSpan(backgroundColorSpan, 0, contentTypeDes.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(foregroundColorSpan, 0, contentTypeDes.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Grade, subject and keyword text follow the label. appendNonEmpty skips empty parts and
        // puts a double space before each later one.
        String gradeName = topic.getGradeName();
        appendNonEmpty(ssb, gradeName);

        String subjectName = UplusUtils.getSubjectName(topic.getSubjectId());
        appendNonEmpty(ssb, subjectName);
        String keywordsText = KnowledgeShareManager.getInstance().buildKnowledgeText(topic).toString();
        appendNonEmpty(ssb, keywordsText);
        tag.knowledgeText.setText(ssb);
        // The line is hidden when the label and all three parts are empty.
        if (ssb.length() > 0) {
            tag.knowledgeText.setVisibility(View.VISIBLE);
        } else {
            tag.knowledgeText.setVisibility(View.GONE);
        }
        imageLoader.displayImage(userInfo.getPhotoPath(), tag.headImg, contentOptions);
        // Content images are laid out only on the first bind, because showContentImages clears its
        // pending flag.
        showContentImages(tag, topic);
        // The author's fans-me flag drives the follow badge, and the report menu receives it as
        // the current follow state.
        isTeacherTopic = topic.getUserInfo().isFansMe();
        if(isTeacherTopic) {
            tag.focusLogoText.setVisibility(View.VISIBLE);
        }else {
            tag.focusLogoText.setVisibility(View.GONE);
        }
        // The topic counts as the user's own only when the cached account id is non-empty and
        // matches the author's user id.
        final boolean self = (!TextUtils.isEmpty(accountId) && accountId.equals(userInfo
                .getUserId()));
        tag.pullBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTopic=topic;
                // Own topics open the option menu with a null comment, which offers delete. Other
                // topics open the report-and-follow menu.
                if (self) {
                    /**
                     *删除
                     */
                    showOptionMenu(null);
                } else {
                    /**
                     * 举报
                     */
                    showTopicMenu(topic.getUserInfo().getUserId(),isTeacherTopic);
                }
            }
        });
        // System posts by others have no menu button. In every other case the button shows and the
        // system badge is hidden.
        if (topic.isSystemUser() && !self) {
            tag.pullBtn.setVisibility(View.INVISIBLE);
        } else {
            tag.pullBtn.setVisibility(View.VISIBLE);
            tag.isSystemImg.setVisibility(View.INVISIBLE);
        }
		List<String> headLogos = topic.getPraiseUserLogos();
		headImgsLayout.setHeadUrls(headLogos);
		refreshPraiseCount(topic);
        tag.browsedCountText.setText(getString(R.string.knowledge_browsed_count, (topic.getViewCount() + "")));
        // A sticky tag shows for a topic currently on top while topicType is one of two fixed sort
        // orders, or for any topic that was on top before.
        if (topic.isOnTop() && (topicType == 10012 || topicType == 10014)) {
            tag.stickyTag.setVisibility(View.VISIBLE);
        } else {
            if (topic.isHadOnTop()) {
                tag.stickyTag.setVisibility(View.VISIBLE);
            } else {
                tag.stickyTag.setVisibility(View.GONE);
            }
        }
    }

    private void showContentImages(ViewHolder tag, final KnowledgeShareTopic topic) {
        // The pending flag makes this run only once per activity. Later rebinds from praise,
        // follow or reload keep the first layout.
        if(contentImagesPending) {
            contentImagesPending = false;
            AppLogger.debug(TAG, "showContentImage");
            List<String> contentImages = topic.getContentImages();
            List<ImageSize> contentImagesSize = topic.getContentImageSizes();
            int size = UplusUtils.safeListSize(contentImages);
            // The width comes from splitting the screen among the image count. With zero images
            // the float result is infinite, but the loop sizes no image in that case.
            int imageWidth = calcImageWidth(size);

            int imageMaxHeight = (int) getResources().getDimension(R.dimen.knowledge_share_topic_list_img_max_height);

            // Width-to-height ratio of the largest box one image may fill, used to choose which
            // side limits a single image.
            float maxRatio = (1f * imageWidth) / imageMaxHeight;

            for (int i = 0; i < tag.contentImages.length; i++) {
                int realImageWidth = 0;
                int realImageHeight = 0;
                if (i < size) {
                    imageLoader.displayImage(UplusUtils.appendViewSuffix(contentImages.get(i)),tag.contentImages[i], avatarOptions);
                    tag.contentImages[i].setVisibility(View.VISIBLE);
                    realImageWidth = 0;
                    realImageHeight = 0;
                    // A single image with a known size keeps its aspect ratio inside the box.
                    // Example: box 600 by 400 (ratio 1.5); a 300 by 600 image (ratio 0.5) gets
                    // height 400 and width 200; a 1200 by 400 image (ratio 3) gets width 600 and
                    // height 200.
                    if (size == 1)  {
                        ImageSize imageSize = UplusUtils.getItemSafely(contentImagesSize, 0);
                        if (imageSize != null) {
                            float imageRatio = (1f * imageSize.getWidth())/imageSize.getHeight();
                            if (maxRatio >= imageRatio) {
                                realImageHeight = Math.min(imageSize.getHeight(), imageMaxHeight);
                                realImageWidth = (int)(realImageHeight * imageRatio);
                            } else {
                                realImageWidth = Math.min(imageSize.getWidth(), imageWidth);
                                realImageHeight = (int)(realImageWidth/imageRatio);
                            }
                        } else {
                            // Without size data, a single image falls back to a square as wide as
                            // the available width.
                            realImageWidth = imageWidth;
                            realImageHeight = imageWidth;
                        }

                    } else if (size > 1) {
                        realImageWidth = imageWidth;
                        realImageHeight = imageWidth;
                    } else {
                        realImageWidth = imageWidth;
                        realImageHeight = imageWidth;
                    }
                    // The layout params are changed in place, and every shown image gets the width
                    // and height computed above.
                    ViewGroup.LayoutParams layoutParams = tag.contentImages[i].getLayoutParams();
                    layoutParams.width = realImageWidth;
                    layoutParams.height = realImageHeight;

                    ImageView currentImageView = tag.contentImages[i];
                    String currentUrl = contentImages.get(i);
                    // Each listener keeps its index and the whole URL list, so a tap can open the
                    // gallery at that picture.
                    currentImageView.setOnClickListener(new ImageClickListener(i, currentImageView, contentImages));

                } else {
                    tag.contentImages[i].setVisibility(View.GONE);

                }
            }
            tag.pullBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPosition = -1;
                    showReplyInput();
                }
            });
        }
    }

    /**
     * 按图片数量平分可用宽度，计算单张图片的宽度
     */
    private int calcImageWidth (int count) {
        float horizontalMarginBig = getResources().getDimension(R.dimen.general_edge_horizontal_margin);
        float horizontalMarginSmall = getResources().getDimension(R.dimen.general_content_left_margin_small);
        float width = (AppConfig.screenWidth - horizontalMarginBig * 2);
        float margin = (count - 1) * horizontalMarginSmall;
        float imageWidth = (width - margin)/count;
        return (int)imageWidth;
    }

    /**
     * Declared next to its only reader; see showContentImages.
     */
    private boolean contentImagesPending = true;
    private ResizeSizeRelativeLayout.SizeChangedListener sizeChangedListener = new ResizeSizeRelativeLayout.SizeChangedListener() {
        @Override
        public void onLayoutSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            AppLogger.info(TAG, "rootView size changed : "+height+"  "+oldHeight);
            // Skips the first layout pass, where the old height is zero or nearly so and would
            // look like a huge change.
            if (oldHeight <= 10) {
                return;
            }
            int deltaHeight = height - oldHeight;
            // 高度明显变小时视为软键盘弹出
            boolean keyboardShown = AppConfig.screenHeight <= 0 || Math.abs(deltaHeight) >= (AppConfig.screenHeight /5);
            // Only a shrink, meaning the keyboard opened, scrolls the chosen comment into view.
            // Growth when the keyboard closes is ignored.
            if(keyboardShown && deltaHeight <= 0) {
                scrollToSelected();
            }
        }
    };
    /**
     * The detail request gets true only on the very first loadTopic call, and false afterwards.
     */
    private boolean firstLoad = true;
    private void loadTopic(String topicId,final boolean silent) {
		OnResponseListener listener = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				// Skips all work when the screen is already closing, because views and dialogs may
				// be gone by then.
				if (isFinishing()) {
                    return;
                }
                if (!silent) {
                    KnowledgeShareTopicDetailActivity.this.loadingDialog.dismiss();
                }
				if (NetResponse.isSucess(response)) {
					Object obj = response.getData("result");
					if (obj != null) {
						// The fetched topic replaces the field and is stamped with topicType
						// before binding. In the discussReply path this is where topic first gets
						// a value.
						topic = (KnowledgeShareTopic) obj;
						topic.setCategoryType(topicType);
                        bindTopicView(headView, topic);
                        if(!silent){
                            commentListView.setVisibility(View.VISIBLE);
                            commentListView.triggerRefresh();
                        }
					}
				} else {
                    // Only the blocking load closes the screen on failure. A silent reload failure
                    // leaves the current header as it is.
                    if(!silent){
                        String errorDesc = NetResponse.getDesc(response,
                                getString(R.string.net_error_occur));
                        showToast(errorDesc);
                        finish();
                    }
				}
			}
		};
        if (!silent) {
            loadingDialog.show();
        }
        KnowledgeShareManager.getInstance().loadMessageDetail(listener, topicId,firstLoad);
        firstLoad = false;
	}
	
	private PopupWindow optionMenuPopup;
	
	/**
	 * A null comment means the topic itself. The popup is rebuilt on every call after any earlier
	 * one is dismissed, so the buttons always match the current target.
	 */
	private void showOptionMenu (final KnowledgeShareComment comment) {
		if(optionMenuPopup != null) {
			optionMenuPopup.dismiss();
			optionMenuPopup = null;
		}
		View contentView = getLayoutInflater().inflate(R.layout.knowledge_share_opt_menu_layout, null);
		optionMenuPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		optionMenuPopup.setFocusable(true);
		optionMenuPopup.setOutsideTouchable(true);
		optionMenuPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
		
		View okBtn = contentView.findViewById(R.id.ok_btn);
		View reportBtn = contentView.findViewById(R.id.report_btn);
        View copyBtn = contentView.findViewById(R.id.copy_btn);
		// For comments, copy always shows. The user's own comment offers only delete; another
		// user's comment on the user's own topic offers delete and report; anything else offers
		// only report.
		if(comment != null) {
            copyBtn.setVisibility(View.VISIBLE);
			// Ownership here is checked against the stored account from UserInfoManager, not
			// against the accountId field cached at construction.
			if(UserInfoManager.getInstance()
					.getStoredAccount().equals(comment.getUserInfo().getUserId())){
				/**作者为自己*/
				okBtn.setVisibility(View.VISIBLE);
				reportBtn.setVisibility(View.GONE);
            } else if (UserInfoManager.getInstance()
					.getStoredAccount().equals(topic.getUserInfo().getUserId())) {
				// 自己话题中他人的评论
				okBtn.setVisibility(View.VISIBLE);
				reportBtn.setVisibility(View.VISIBLE);
			} else {
				okBtn.setVisibility(View.GONE);
				reportBtn.setVisibility(View.VISIBLE);
			}
		} else {
            copyBtn.setVisibility(View.GONE);
			// For the topic, the owner gets delete. The report button set visible for other users
			// is hidden again below for every topic case.
			if(UserInfoManager.getInstance().getStoredAccount()
					.equals(topic.getUserInfo().getUserId())){
				okBtn.setVisibility(View.VISIBLE);
				reportBtn.setVisibility(View.GONE);
			} else {
				okBtn.setVisibility(View.GONE);
				reportBtn.setVisibility(View.VISIBLE);
			}
		}

		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
                     case R.id.report_btn:
                         reportComment(comment);
                         optionMenuPopup.dismiss();
                         break;
                    case R.id.cancel_btn:
                        optionMenuPopup.dismiss();
                        break;
                    case R.id.ok_btn:
                        // Delete goes to the comment dialog when a comment was given, or else to
                        // the topic dialog with selectedTopic from the pull button.
                        if(comment!= null){
                           showDeleteCommentDialog(comment);
                        } else {
                            showDeleteTopicDialog(selectedTopic);
                        }
                        optionMenuPopup.dismiss();
                        break;
                    case R.id.backgroud:
                        optionMenuPopup.dismiss();
                        break;
                    case R.id.copy_btn:
                        UplusUtils.showCenterToast(getResources().getString(R.string.has_copy_content));
                        // 将文本内容放到系统剪贴板里。
                        ClipData clip = ClipData.newPlainText("text", comment.getContentText());
                        clipboardManager.setPrimaryClip(clip);
                        optionMenuPopup.dismiss();
                        break;
				}
			}
		};
		okBtn.setOnClickListener(listener);
        copyBtn.setOnClickListener(listener);
		if (comment != null) {
			reportBtn.setOnClickListener(listener);
		} else {
			reportBtn.setVisibility(View.GONE);
		}
		
		View cancelBtn = contentView.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(listener);
		
		View backgroud = contentView.findViewById(R.id.backgroud);
		backgroud.setOnClickListener(listener);
		
		// The popup is anchored to the bottom of the window, centered horizontally.
		optionMenuPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

    private void showDeleteTopicDialog(final KnowledgeShareTopic selectedTopic) {
        if (selectedTopic != null) {
            // The dialog is built once and reused. Its callback is replaced on every call, so
            // confirming always deletes the topic passed most recently.
            if (deleteTopicDialog == null) {
                deleteTopicDialog = new CommonDialog(
                        this,
                        UplusUtils.createLeftTextView(
                                getResources().getString(R.string.knowledge_share_delete_comment_tip),
                                this),
                        new String[]{
                                getResources().getString(R.string.cancel_button_str),
                                getResources().getString(R.string.delete)}, 1);
                deleteTopicDialog.setCancelOnTouchOutside(true);
            }
            final OnResponseListener deleteListener = new OnResponseListener() {
                @Override
                public void onResponse(NetResponse response) {
                    if (NetResponse.isSucess(response)) {
                        // The delete flag is set and the result refreshed before finishing, so the
                        // caller sees the deletion as soon as the screen closes.
                        isDeleted = true;
                        setResultIntent();
                        finish();
                        showToast(getString(R.string.knowledge_share_delete_topic_sucess));
                    } else {
                        String errorDesc = NetResponse.getDesc(response,
                                getString(R.string.knowledge_share_opt_topic_failed));
                        showToast(errorDesc);
                    }
                }
            };
            deleteTopicDialog.setCallback(new DialogListener() {
                @Override
                public void onConfirm(Object obj) {
                    KnowledgeShareManager.getInstance().deleteMessage(deleteListener, selectedTopic);
                    deleteTopicDialog.dismiss();
                }

                @Override
                public void onCancel(Object obj) {
                    deleteTopicDialog.dismiss();
                }

                @Override
                public void onDismiss(Object obj) {

                }
            });
            deleteTopicDialog.show();
        }
    }

    public void showDeleteCommentDialog (final KnowledgeShareComment item) {
        if (item != null) {
            if (deleteCommentDialog == null) {
                deleteCommentDialog = new CommonDialog(this,UplusUtils.createLeftTextView(getResources()
                        .getString(R.string.knowledge_share_delete_comment_tip),this),
                        new String[] {
                                getResources().getString(R.string.cancel_button_str),
                                getResources().getString(R.string.delete)}, 1);
                deleteCommentDialog.setCancelOnTouchOutside(true);

            }
            // On success the comment is removed locally and the list redrawn at once, then
            // reloaded from the server. The local comment count drops by one so the header stays
            // in step until that reload returns.
            final OnResponseListener commentDeleteListener = new OnResponseListener() {
                @Override
                public void onResponse(NetResponse response) {
                    dismissProgress();
                    if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
                        AppLogger.debug(TAG, "receive delete comment success and if infosContains item: " + replies.contains(item) + " and item index: " + replies.indexOf(item));
                        replies.removeItem(item);
                        showToast(getString(R.string.knowledge_share_delete_topic_sucess));
                        refreshList();
                        reloadTopics();
                        topic.setCommentCount(topic.getCommentCount() - 1);
                    } else {
                        String errorDesc = NetResponse.getDesc(response, getString(R.string.toakt_net_error));
                        showToast(errorDesc);
                    }
                }
            };
            deleteCommentDialog.setCallback(new DialogListener() {
                @Override
                public void onConfirm(Object obj) {
                    showProgress(ResourceCache.getString(R.string.del_str));
                    // The request takes the topic id stored on the comment itself, plus the
                    // comment's own id.
                    KnowledgeShareManager.getInstance().deleteComment(item.getReplyTopicId(),
                            item.getId(), commentDeleteListener);
                    deleteCommentDialog.dismiss();
                }

                @Override
                public void onCancel(Object obj) {
                    deleteCommentDialog.dismiss();
                }

                @Override
                public void onDismiss(Object obj) {

                }
            });
            deleteCommentDialog.show();
        }
    }

    /**
     * Builds a new listener on every call, but the popup is created only once. The report button
     * keeps the listener from that first build; this works because report reads selectedTopic at
     * click time.
     */
    private void showTopicMenu(final String topicUserId , final boolean isFocused) {
        /**
         * 举报处理
         */
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.report_btn:
                        // Opens the report screen with a topic-type report for the topic selected
                        // from the pull button.
                        Intent intent = new Intent(KnowledgeShareTopicDetailActivity.this,KnowledgeShareInformActivity.class);
                        final KnowledgeShareInform informModel = new KnowledgeShareInform();
                        informModel.setTopicOrCommentId(selectedTopic.getTopicId());
                        informModel.setInformType(ReportType.REPORT_TOPIC_TYPE);
                        intent.putExtra("KnowledgeShareInform", informModel);
                        startActivity(intent);
                        reportPopup.dismiss();
                        break;
                    case R.id.focus_tv:
                        // Follow is sent only when the author is not yet followed. The popup
                        // closes either way, without waiting for the reply.
                        if(!isFocused) {
                            Statistics.getInstance().trackEvent(2201, "\u5e08\u8bf4\u8be6\u60c5");
                            StudentManager.getInstance().focusTeacher(topicUserId, true, new OnResponseListener() {
                                @Override
                                public void onResponse(NetResponse response) {
                                    // On success the button shows the followed state and turns
                                    // unclickable, and the new fan count from the response is
                                    // broadcast.
                                    if (NetResponse.isSucess(response)) {
                                        long fansNum = (Long) response.getData("fans_num");
                                        focusText.setText(R.string.has_focused);
                                        focusText.setTextColor(getResources().getColor(R.color.gray_color2));
                                        focusText.setClickable(false);
                                        postFocusChanged(true, fansNum);
                                    } else {
                                        showToast(NetResponse.getDesc(response, getString(R.string.focus_failed_tip)));
                                    }
                                }
                            });
                        }
                        reportPopup.dismiss();
                        break;
                    default:
                        reportPopup.dismiss();
                }
            }
        };

        // The first call inflates the popup, hides delete, and labels and colors the report
        // button. Only student users get the follow entry, and its state comes from isFocused.
        if (reportPopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.knowledge_share_opt_menu_layout, null);
            reportPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reportPopup.setFocusable(true);
            reportPopup.setOutsideTouchable(true);
            reportPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));

            TextView reportBtn = (TextView) contentView.findViewById(R.id.report_btn);
            TextView okBtn = (TextView) contentView.findViewById(R.id.ok_btn);

            okBtn.setVisibility(View.GONE);
            reportBtn.setText(R.string.knowledge_share_inform);
            reportBtn.setTextColor(getResources().getColor(R.color.text_color2));
            focusText = (TextView) contentView.findViewById(R.id.focus_tv);
            if (UserInfoManager.getInstance().getUserInfo().isStudent()) {
                focusText.setVisibility(View.VISIBLE);
                if (isFocused) {
                    focusText.setText(R.string.has_focused);
                    focusText.setTextColor(getResources().getColor(R.color.gray_color2));
                    focusText.setClickable(false);
                } else {
                    focusText.setText(R.string.add_focus_him);
                    focusText.setTextColor(getResources().getColor(R.color.text_color1));
                    focusText.setOnClickListener(listener);
                }
            } else {
                focusText.setVisibility(View.GONE);
            }
            reportBtn.setOnClickListener(listener);
            View cancelBtn = contentView.findViewById(R.id.cancel_btn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportPopup.dismiss();
                }
            });

            View backgroundView = contentView.findViewById(R.id.backgroud);
            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportPopup.dismiss();
                }
            });
        } else {
            // When reused, only the follow entry is refreshed for the current follow state and
            // author, through the new listener. Report and cancel keep their first handlers.
            focusText = (TextView) reportPopup.getContentView().findViewById(R.id.focus_tv);
            if (UserInfoManager.getInstance().getUserInfo().isStudent()) {
                focusText.setVisibility(View.VISIBLE);
                if (isFocused) {
                    focusText.setText(R.string.has_focused);
                    focusText.setTextColor(getResources().getColor(R.color.gray_color2));
                    focusText.setClickable(false);
                } else {
                    focusText.setText(R.string.add_focus_him);
                    focusText.setTextColor(getResources().getColor(R.color.text_color1));
                    focusText.setOnClickListener(listener);
                }
            }
        }

        reportPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * EventBus calls onEventMainThread on the main thread. Events for other accounts are ignored;
     * a match updates the author's follow flag and fan count and rebinds the header, so the follow
     * badge follows changes from any screen.
     */
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(FocusChangedEvent event) {
            AppLogger.debug(TAG, "Detail FocusChangedEvent:"+KnowledgeShareTopicDetailActivity.this.topic.getUserInfo());
            if (!TextUtils.equals(event.getAccountId(),
                    KnowledgeShareTopicDetailActivity.this.topic.getUserInfo().getUserId())) {
                return;
            }
            KnowledgeShareTopicDetailActivity.this.topic.getUserInfo().setFansMe(event.isFocused());
            KnowledgeShareTopicDetailActivity.this.topic.getUserInfo().setFansCount(event.getFansNum());
            bindTopicView(headView,KnowledgeShareTopicDetailActivity.this.topic);
        }
    };

    /**
     * Posted to all subscribers, including this activity's own, so the header updates through the
     * same path as changes from other screens.
     */
    private void postFocusChanged(boolean isFocused, long fansNum) {
        FocusChangedEvent event = new FocusChangedEvent();
        event.setFansNum(fansNum);
        event.setFocused(isFocused);
        event.setAccountId(topic.getUserInfo().getUserId());
		EventBus.getDefault().post(event);
    }


    private void refreshPraiseCount(KnowledgeShareTopic topic) {
        praiseCountText.setText(UplusUtils.formatCount(topic.getPraiseCount()));
    }

    /**
     * Puts a double space before the text only when the builder already has content. Example: "A"
     * then "B" gives "A", a double space and "B". Empty text is skipped.
     */
    private void appendNonEmpty (SpannableStringBuilder ssb, String keywordsText) {
        if (!UplusUtils.isTextEmpty(keywordsText)) {
            if (ssb.length() > 0) {
                keywordsText = UplusUtils.getDoubleSpace() + keywordsText;
            }
            ssb.append(keywordsText);
        }
    }

    /**
     * The result code is always RESULT_OK. Because every bind calls this, backing out also returns
     * the latest topic state to the caller.
     */
    private void setResultIntent () {
        Intent intent = new Intent();
        intent.putExtra("old_topic", originalTopic);
        intent.putExtra("topic", topic);
        intent.putExtra("is_delete", isDeleted);
        setResult(RESULT_OK, intent);
    }
	private void openAuthorInfo(UserInfoMini authorInfo) {
		UserInfo info = UplusUtils.convertToUserInfo(authorInfo);
		Intent intent = new Intent(this, TeacherInfoActivity.class);
		// REORDER_TO_FRONT brings an existing author screen forward. The extra set to false keeps
		// that screen from linking onward to further info pages.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("DATA_USER_INFO", info);
		intent.putExtra("flag_can_jump_to_info", false);
		startActivity(intent);
	}

    /**
     * Opens a full-screen viewer for one content image. It remembers the image's index, its view
     * and the topic's whole URL list.
     */
    private class ImageClickListener implements View.OnClickListener {

        private int position;
        
        private List<String> urls;

        private ImageView imageView;

        public ImageClickListener(int position, ImageView imageView, List<String> urlList) {
            this.position = position;
            this.imageView = imageView;
            this.urls = urlList;
        }

        @Override
        public void onClick(View view) {
            Drawable drawable = imageView.getDrawable(); // 判断图片是否加载完成了
            // Taps are ignored until the image view holds a loaded bitmap, so no viewer opens for
            // an image that is still loading.
            if (drawable != null && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                // Topics with several images open the gallery at the tapped index. A single image
                // opens the plain image viewer with both the raw URL and the URL with the view
                // suffix.
                if (urls.size() > 1) {
                    Intent intent = new Intent(KnowledgeShareTopicDetailActivity.this, ShowMultiplePicturesAct.class);
                    MultiplePicGroup group = new MultiplePicGroup();
                    group.setCurrentPosition(position);
                    group.setUrls(urls);
                    group.setCount(urls.size());
                    intent.putExtra("multi_pic", group);
                    startActivity(intent);

                } else {
                    ActivityNavigator.openImageViewer((Context) KnowledgeShareTopicDetailActivity.this, urls.get(position), UplusUtils.appendViewSuffix(urls.get(position)));
                }
            }
        }
    }
/**
 * 举报评论或回复
 */
private void reportComment (KnowledgeShareComment item) {
    // Builds a comment-type report keyed by the comment's id and opens the report screen with it.
    // The comment must not be null.
    Intent intent = new Intent();
    intent.setClass(KnowledgeShareTopicDetailActivity.this, KnowledgeShareInformActivity.class);
    KnowledgeShareInform inform = new KnowledgeShareInform();
    inform.setTopicOrCommentId(item.getId());
    inform.setInformType(ReportType.REPORT_COMMENT_TYPE);
    intent.putExtra("KnowledgeShareInform", inform);
    startActivity(intent);
	}
}
