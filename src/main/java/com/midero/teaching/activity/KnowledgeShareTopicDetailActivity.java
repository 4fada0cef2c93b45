/*
 * Shows one knowledge-share topic with its comment thread, and lets the user comment, reply,
 * praise, favor, report or delete it. onCreate reads a Topic or a DiscussReply from saved state or
 * the intent. A Topic is bound into the list header at once and then refreshed; a reply only
 * supplies a topic id, so the list stays hidden until loadTopic fetches the topic. Requests go
 * through KnowledgeShareManager with a Callback, and each successful load rebinds the header
 * through bindTopicView and pushes comments to the adapter via refreshComments. Click handlers set
 * the shared fields topic, replyPosition and topicAuthor before the submit path and the popup
 * menus read them.
 */
package com.midero.teaching.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.account.AppContext;
import com.midero.uplus.adapter.CommentAdapter;
import com.midero.uplus.common.PagedList;
import com.midero.uplus.common.UrlHelper;
import com.midero.uplus.knowledgeshare.DiscussReply;
import com.midero.uplus.knowledgeshare.ImageSize;
import com.midero.uplus.knowledgeshare.KnowledgeShareManager;
import com.midero.uplus.knowledgeshare.Topic;
import com.midero.uplus.knowledgeshare.TopicUser;
import com.midero.uplus.user.UserManager;
import com.midero.uplus.util.ListUtils;
import com.midero.uplus.util.LogUtils;
import com.midero.uplus.util.ResourceUtils;
import com.midero.uplus.util.ScreenUtils;
import com.midero.uplus.widget.HeadImgsLayout;
import com.midero.uplus.widget.LoadingDialog;
import com.midero.uplus.widget.ResizeSizeRelativeLayout;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class KnowledgeShareTopicDetailActivity extends BaseActivity {
	/**
	 * Paged comment store with a page size of 20. Its backing list is handed to the adapter in
	 * initViews, and refreshComments writes it back into the topic.
	 */
	PagedList<DiscussReply> commentList = new PagedList<DiscussReply>();
	KJListView commentsListView;
	private CommentAdapter commentAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions avatarOptions = ListUtils.getContentImageOptions();
	private DisplayImageOptions imageOptions = ListUtils.getHeadImageOptions();
	View headView;
	private View submitBtn;
	EditText editText;
	private ResizeSizeRelativeLayout rootView;
	private View replyBtn;
	View footLayout;
	private HeadImgsLayout headImgsLayout;
	/**
	 * Starts true and is cleared by the first bindContentImages call. Content images are therefore
	 * sized and wired only once, even though bindTopicView runs again after every reload.
	 */
	private boolean contentImagesLoaded = true;
	View backView;
	private TextView praiseCountText;
	/**
	 * Both values are read when the activity object is constructed, so a current account and a
	 * current user must already exist at that point.
	 */
	private String accountId = AppContext.getInstance().getCurrentAccount()
			.getAccountId();
	/**
	 * Own avatar URL. updateHeadImgs adds it to the praise avatars, or removes it, before the
	 * server answers.
	 */
	private String myHeadUrl = UrlHelper.getFullUrl(UserManager
			.getInstance().getCurrentUser().getHeadImg());
	/**
	 * Index into commentList with the list header rows already subtracted. -1 is set by the reply
	 * button and after a successful submit, and targets the topic itself.
	 */
	int replyPosition;// 当前要回复的项

	/**
	 * Holds reply.getId() of the current target. updateReplyTarget compares against it to decide
	 * whether to clear the draft.
	 */
	private String replyToAccountId;
	private DiscussReply discussReply;
	Topic topic;
	/**
	 * Set true only after deleteTopic succeeds, and returned to the caller as the "is_delete"
	 * extra.
	 */
	boolean isDeleted = false;

	PopupWindow replyMenu;
	LoadingDialog loadingDialog;

	/**
	 * The topic the overflow button last acted on. The delete menu and the report menu both read
	 * it.
	 */
	Topic topicAuthor;
	PopupWindow informMenu;
	int pendingPosition;// 待处理项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.knowledge_share_topic_detail_activity);

		loadingDialog = new LoadingDialog(this, 111);

		commentList.setPageSize(20);

		readArguments(savedInstanceState);
		initViews();

		// With a Topic, the header is bound immediately and startRefresh triggers onRefresh, which
		// reloads it from the server. With only a reply, the list is hidden until the topic
		// arrives. With neither, there is nothing to show, so the activity closes.
		if (topic != null) {
			bindTopicView(headView, topic);
			this.commentsListView.startRefresh();
		} else if (discussReply != null) {
			this.commentsListView.setVisibility(View.INVISIBLE);
			loadTopic(discussReply.getTopicId(), false);
		} else {
			finish();
		}
	}

	private void readArguments(Bundle savedInstanceState) {
		// Saved state wins over the intent, so a recreated activity gets back the topic last saved
		// by onSaveInstanceState, which may be one loadTopic fetched.
		if (savedInstanceState != null) {
			this.topic = (Topic) savedInstanceState
					.getSerializable("topic");

			this.discussReply = (DiscussReply) savedInstanceState
					.getSerializable("discussReply");
		} else {
			this.topic = (Topic) getIntent()
					.getSerializableExtra("topic");
			this.discussReply = (DiscussReply) getIntent()
					.getSerializableExtra("discussReply");
		}

		commentList.setPageSize(20);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only non-null values are stored. The keys must match the ones readArguments reads.
		if (this.topic != null) {
			outState.putSerializable("topic", this.topic);
		}
		if (this.discussReply != null) {
			outState.putSerializable("discussReply", this.discussReply);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void initViews() {

		rootView = (ResizeSizeRelativeLayout) findViewById(R.id.root_view);
		rootView.setSizeChangedListener(this.sizeChangedListener);

		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);

		footLayout = findViewById(R.id.foot_layout);

		editText = (EditText) findViewById(R.id.edittext);

		submitBtn = findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);

		replyBtn = findViewById(R.id.reply_btn);
		replyBtn.setOnClickListener(this);

		// The header is added as non-selectable (false), so taps on it never reach the item
		// listener. The item listener still subtracts the header count to map list positions to
		// comments.
		headView = LayoutInflater.from(this).inflate(
				R.layout.knowledge_share_topic_detail_head_layout, null);
		commentsListView = (KJListView) findViewById(R.id.comments_list_view);
		commentAdapter = new CommentAdapter(this, commentList.getList());
		commentsListView.addHeaderView(headView, null, false);
		commentsListView.setAdapter(commentAdapter);
		commentsListView.setPullRefreshEnable(true);
		// Load-more stays off until refreshComments finds more pages.
		commentsListView.setPullLoadEnable(false);
		commentsListView.setOnRefreshListener(new KJListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull refresh reloads the whole topic, not one page. Without a topic there is
				// nothing to load, so the spinner is stopped at once.
				if (KnowledgeShareTopicDetailActivity.this.topic != null) {
					KnowledgeShareTopicDetailActivity.this
							.loadTopic(
									KnowledgeShareTopicDetailActivity.this.topic
											.getId(), false);
				} else {
					KnowledgeShareTopicDetailActivity.this.commentsListView
							.stopRefresh();
				}
			}
		});

		commentsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Example: with one header row, tapping list position 3 gives replyPosition 2, the
				// third comment.
				KnowledgeShareTopicDetailActivity.this.replyPosition = position
						- ((ListView) parent).getHeaderViewsCount();
				KnowledgeShareTopicDetailActivity.this.showReplyInput();
			}
		});

		// 触摸输入框时让其获得焦点
		editText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_DOWN == event.getAction()
						&& !editText.isFocused())
					editText.requestFocus();

				// Returning false lets the EditText still handle the touch itself, for example
				// placing the cursor.
				return false;
			}
		});

		// The input footer stays hidden until showReplyInput opens it.
		footLayout.setVisibility(View.GONE);

	}

	/**
	 * Clears the draft only when the target changes. Tapping the same comment twice keeps the
	 * typed text; switching to another comment, or from a comment to the topic, empties it.
	 */
	private void updateReplyTarget(DiscussReply reply) {
		if (reply == null) {
			if (this.replyToAccountId != null) {
				replyToAccountId = null;
				editText.setText("");
			}
		} else {
			if (!reply.getId().equals(replyToAccountId)) {
				replyToAccountId = reply.getId();
				editText.setText("");
			}
		}
	}

	final void showReplyInput() {
		// A null reply means a topic-level comment and gets the generic hint; otherwise the hint
		// names the author being replied to.
		DiscussReply reply = commentList.get(replyPosition);
		updateReplyTarget(reply);

		footLayout.setVisibility(View.VISIBLE);
		editText.requestFocus();
		editText.setHint(reply == null ? ResourceUtils
				.getString(R.string.knowledge_share_add_comment_input_tip)
				: getString(R.string.reply_name_str, reply.getUser().getName()));
		ListUtils.showSoftInput(this);
	}

	final void scrollToReply() {
		// Adds the header count back to turn the comment index into a list position. The scroll is
		// posted so it runs after any pending layout.
		final int position = replyPosition + commentsListView.getHeaderViewsCount();
		if (position >= 0) {
			commentsListView.post(new Runnable() {

				@Override
				public void run() {
					commentsListView.smoothScrollToPositionFromTop(position,
							commentsListView.getTop(), 200);
				}
			});
		}
	}

	final void refreshComments() {
		if (this.commentsListView != null) {
			// Writes the paged list into the topic so setResultWithTopic returns it. A topic must
			// already be set, because only the list view is checked here.
			this.topic.setComments(this.commentList.getList());
			this.commentAdapter.setData(commentList.getList());
			this.commentAdapter.notifyDataSetChanged();
			// Pull-to-load follows the paged list: enabled while more pages remain, disabled
			// otherwise.
			if (commentList.hasMore()) {
				commentsListView.setPullLoadEnable(true);
			} else {
				commentsListView.setPullLoadEnable(false);
			}
		}
	}

	/**
	 * The checkbox handler has already added the own avatar before this runs. On success the topic
	 * is reloaded with showToast true, which skips the loading dialog, and the rebind updates the
	 * praise count.
	 */
	final void praiseTopic() {
		Callback listener = new Callback() {

			@Override
			public void onSuccess(Object... params) {
				finishLoading();
				// The reload runs after the praise request succeeds. showToast true skips the
				// loading dialog and shows the thumbs-up toast once the reload succeeds.
				loadTopic(topic.getId(), true);
			}

			@Override
			public void onFailure(Object... params) {
				finishLoadingWithErrorString(params);
			}
		};

		KnowledgeShareManager.getInstance().praise(listener,
				KnowledgeShareTopicDetailActivity.this.topic, true);
	}

	/**
	 * The own avatar was removed before the request was sent.
	 */
	final void cancelPraiseTopic() {
		Callback listener = new Callback() {

			@Override
			public void onSuccess(Object... params) {
				finishLoading();
			}

			@Override
			public void onFailure(Object... params) {
				finishLoadingWithErrorString(params);
				// On failure the count is redrawn and the avatar is added back, undoing the early
				// removal.
				KnowledgeShareTopicDetailActivity.this.updatePraiseCount();
				KnowledgeShareTopicDetailActivity.this.updateHeadImgs(true);

			}
		};

		KnowledgeShareManager.getInstance().praise(listener,
				KnowledgeShareTopicDetailActivity.this.topic, false);
	}

	private void reportReply(DiscussReply reply) {
		// Submits the comment or reply behind a loading dialog.
		this.showLoading(getString(R.string.commit_feedback));
		Callback listener = new Callback() {

			@Override
			public void onSuccess(Object... params) {
				KnowledgeShareTopicDetailActivity.this.finishLoading();
				// On success the topic is reloaded to show the new comment, the draft is cleared,
				// and replyPosition goes back to -1 so the next submit targets the topic. The
				// keyboard is then hidden.
				KnowledgeShareTopicDetailActivity.this
						.loadTopic(KnowledgeShareTopicDetailActivity.this.topic
								.getId(), false);
				editText.setText("");
				replyPosition = -1;

				ListUtils.hideSoftInput(KnowledgeShareTopicDetailActivity.this, editText);

			}

			@Override
			public void onFailure(Object... params) {
				KnowledgeShareTopicDetailActivity.this
						.finishLoadingWithErrorString(params);
			}
		};

		KnowledgeShareManager.getInstance().submitReply(listener, reply);

	}

	/**
	 * The new reply always carries the topic id. It gets a parent id only when replyPosition
	 * resolves to an existing comment; a topic-level comment has none.
	 */
	private DiscussReply buildReply(String text) {

		DiscussReply reply = new DiscussReply();
		DiscussReply lastReply = commentList.get(replyPosition);
		reply.setContent(text);
		reply.setTopicId(KnowledgeShareTopicDetailActivity.this.topic.getId());
		if (lastReply != null) {
			reply.setParentId(lastReply.getId());
		}
		return reply;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.reply_btn:
			// -1 makes showReplyInput and buildReply treat the input as a comment on the topic.
			replyPosition = -1;
			showReplyInput();

			break;
		case R.id.submit_btn:
			String text = editText.getText().toString();
			// Blank text is ignored silently. Text longer than 500 characters shows a toast and
			// returns, keeping the draft so it can be shortened.
			if (!ListUtils.isBlank(text)) {
				if (text.length() > 500) {
					ListUtils.showToast(
							this,
							getString(R.string.max_content_length),
							Gravity.CENTER);
					return;
				}

				DiscussReply v = this.buildReply(text);
				this.reportReply(v);
			}

			break;
		case R.id.back_view: {
			finish();
			break;
		}

		default:
			break;
		}
	}

	private ResizeSizeRelativeLayout.OnSizeChangedListener sizeChangedListener = new ResizeSizeRelativeLayout.OnSizeChangedListener() {

		@Override
		public void onSizeChanged(ResizeSizeRelativeLayout layout, int w, int h,
				int oldw, int oldh) {

		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch-down outside the footer hides the keyboard. When hideSoftInput reports true, the
		// event is consumed so the same tap does not also click whatever lies under it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (ListUtils.isTouchOutside(footLayout, ev)) {
				if (ListUtils.hideSoftInput(this, editText)) {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Caches the header's child views. It is stored as the header's tag so it is built only once.
	 */
	class TopicViewHolder {
		private TextView nameText;
		private TextView dateText;
		private TextView contentText;
		private TextView discussCountText;
		private TextView knowledgeText;
		private CheckBox praiseBtn;
		private CheckBox favorBtn;
		private ImageView headImg;
		private ImageView contentImages[] = new ImageView[3];
		private View pullBtn;
		private ImageView isSystemImg;// 系统默认
	}

	private TopicViewHolder createViewHolder(View view) {
		TopicViewHolder viewHolder = new TopicViewHolder();
		viewHolder.nameText = (TextView) view.findViewById(R.id.name_text);
		viewHolder.dateText = (TextView) view.findViewById(R.id.date_text);
		viewHolder.contentText = (TextView) view
				.findViewById(R.id.content_text);
		viewHolder.discussCountText = (TextView) view
				.findViewById(R.id.discuss_count_text);
		viewHolder.knowledgeText = (TextView) view
				.findViewById(R.id.knowledge_text);
		// The praise and favor buttons are looked up from the activity window, not from the passed
		// view, unlike most fields here.
		viewHolder.praiseBtn = (CheckBox) findViewById(R.id.praise_btn);
		viewHolder.favorBtn = (CheckBox) findViewById(R.id.favor_btn);
		viewHolder.pullBtn = view.findViewById(R.id.pull_btn);
		viewHolder.headImg = (ImageView) view.findViewById(R.id.head_img);
		viewHolder.contentImages[0] = (ImageView) view
				.findViewById(R.id.content_img1);
		viewHolder.contentImages[1] = (ImageView) view
				.findViewById(R.id.content_img2);
		viewHolder.contentImages[2] = (ImageView) view
				.findViewById(R.id.content_img3);

		// Fills activity fields here, so updateHeadImgs and updatePraiseCount depend on
		// createViewHolder having run first.
		headImgsLayout = (HeadImgsLayout) headView.findViewById(R.id.head_img_layout);

		praiseCountText = (TextView) findViewById(R.id.praise_count_text);

		viewHolder.isSystemImg = (ImageView) view.findViewById(R.id.is_system);
		return viewHolder;
	}

	private void bindTopicView(View headView, final Topic item) {
		LogUtils.debug(TAG, "initTopicView");

		// Runs on every bind, so the returned result always carries the latest topic even if the
		// user just backs out.
		setResultWithTopic();

		if (headView.getTag() == null) {
			headView.setTag(createViewHolder(headView));
		}
		TopicViewHolder viewHolder = (TopicViewHolder) headView.getTag();

		TopicUser topicUser = item.getUser();

		// topic stat
		viewHolder.discussCountText.setText(ListUtils.formatCount(item
				.getDiscussCount()));

		/**
		 * praise正在改变时会触发listener导致新的异步方法调用
		 */
		viewHolder.praiseBtn.setOnCheckedChangeListener(null);
		viewHolder.praiseBtn.setChecked(item.isPraised());
		viewHolder.praiseBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked and not yet praised: add the own avatar and send the praise.
						// Checked and already praised: the change came from binding, so only the
						// count is redrawn. For system topics the checkbox is flipped back with
						// the listener detached, so the revert does not re-enter this handler.
						if (isChecked) {
							// System topics cannot be praised. The checkbox is put back and
							// nothing is sent.
							if (item.isSystem()) {
								buttonView.setOnCheckedChangeListener(null);
								buttonView.setChecked(false);
								buttonView.setOnCheckedChangeListener(this);
								updatePraiseCount();
								ListUtils.showToast(
										KnowledgeShareTopicDetailActivity.this,
										ResourceUtils
												.getString(R.string.knowledge_share_system_topic_not_support),
										Gravity.CENTER);
								return;
							}

							if (item.isPraised()) {
								updatePraiseCount();
							} else {
								updateHeadImgs(true);
								praiseTopic();
							}
						} else {
							// Mirror of the checked branch: unchecking a praised topic removes the
							// avatar and cancels the praise; otherwise only the count is redrawn.
							if (item.isSystem()) {
								buttonView.setOnCheckedChangeListener(null);
								buttonView.setChecked(true);
								buttonView.setOnCheckedChangeListener(this);
								updatePraiseCount();
								ListUtils.showToast(
										KnowledgeShareTopicDetailActivity.this,
										ResourceUtils
												.getString(R.string.knowledge_share_system_topic_not_support),
										Gravity.CENTER);
								return;
							}
							if (!item.isPraised()) {
								updatePraiseCount();
							} else {
								updateHeadImgs(false);
								cancelPraiseTopic();
							}
						}
					}
				});

		/**
		 * 防止favor正在改变时会触发listener导致新的异步方法调用
		 */
		viewHolder.favorBtn.setOnCheckedChangeListener(null);
		viewHolder.favorBtn.setChecked(item.isFavored());
		viewHolder.favorBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						// Captured so the failure callback can restore both the model and the
						// checkbox to the opposite state.
						final boolean pendingFavor = isChecked;
						if (isChecked) {
							// For a system topic the model flag is set back and a toast explains
							// why, and no request is sent.
							if (item.isSystem()) {
								item.setFavored(false);
								ListUtils
										.showToast(KnowledgeShareTopicDetailActivity.this,
												ResourceUtils
														.getString(R.string.knowledge_share_system_topic_not_support),
												Gravity.CENTER);
								return;
							}

							// If the model already matches the new state, there is nothing to
							// send. This is what happens when the failure rollback below re-fires
							// this listener.
							if (item.isFavored()) {
								return;
							}
						} else {
							if (item.isSystem()) {
								item.setFavored(true);
								ListUtils
										.showToast(KnowledgeShareTopicDetailActivity.this,
												ResourceUtils
														.getString(R.string.knowledge_share_system_topic_not_support),
												Gravity.CENTER);
								return;
							}

							if (!item.isFavored()) {
								return;
							}
						}

						Callback listener = new Callback() {

							@Override
							public void onSuccess(Object... params) {
								finishLoading();
							}

							@Override
							public void onFailure(Object... params) {
								finishLoadingWithErrorString(params);
								// The model is restored before the checkbox. When setChecked
								// re-fires the listener, it then sees matching state and returns
								// without sending a new request.
								item.setFavored(!pendingFavor);
								buttonView.setChecked(!pendingFavor);
							}
						};

						KnowledgeShareManager.getInstance().favorTopic(listener, item, isChecked);
					}
				});

		viewHolder.nameText.setText(topicUser.getName());

		String date = ListUtils.formatTime(item.getCreateTime() / 1000L);

		// System topics show the system icon, a red name and a fixed source suffix. Other topics
		// append area and school with no separator between them, and add a prefix only if either
		// one is present.
		if (item.isSystem()) {
			viewHolder.isSystemImg.setVisibility(View.VISIBLE);
			viewHolder.dateText
					.setText(date
							+ ListUtils.getSeparator()
							+ ResourceUtils
									.getString(R.string.come_from_ztmomo));
			viewHolder.nameText.setTextColor(ResourceUtils
					.getColor(R.color.text_color_red));
		} else {
			StringBuilder s = new StringBuilder();
			if (!TextUtils.isEmpty(item.getAreaName())) {
				s.append(item.getAreaName());
			}
			if (!TextUtils.isEmpty(item.getSchoolName())) {
				s.append(item.getSchoolName());
			}
			String fromStr = "";
			if (s.length() > 0) {
				fromStr = ListUtils.getSeparator()
						+ ResourceUtils
								.getString(R.string.come_from)
						+ s.toString();
			}
			viewHolder.isSystemImg.setVisibility(View.INVISIBLE);
			viewHolder.dateText.setText(date + fromStr);
			viewHolder.nameText.setTextColor(ResourceUtils
					.getColor(R.color.text_color2));
		}

		String content = item.getContent();
		viewHolder.contentText.setText(content);
		if (TextUtils.isEmpty(content)) {
			viewHolder.contentText.setVisibility(View.GONE);
		} else {
			viewHolder.contentText.setVisibility(View.VISIBLE);
		}

		// The span text starts with the type label, padded with separators and painted white on
		// the type's color. Grade and knowledge points follow in plain style.
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		int typeId = item.getTypeId();
		String topicType = KnowledgeShareManager.getInstance().getTypeName(typeId);
		if (!TextUtils.isEmpty(topicType)) {
			topicType = ListUtils.getSeparator() + topicType
					+ ListUtils.getSeparator();
			ssb.append(topicType);

			int colorId = KnowledgeShareManager.getInstance()
					.getTypeColor(typeId);
			ssb.setSpan(new BackgroundColorSpan(ResourceUtils.getColor(colorId)), 0,
					topicType.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(
					ResourceUtils.getColor(R.color.text_color_white)), 0,
					topicType.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		/**
		 * 适用范围
		 */
		String grade = ListUtils.formatGrade(item.getGrade());

		appendSegment(ssb, grade);

		/**
		 * 知识点
		 * */
		String knolewdge = KnowledgeShareManager.getInstance()
				.getKnowledgePoints(item).toString();
		appendSegment(ssb, knolewdge);

		viewHolder.knowledgeText.setText(ssb);
		// The line is hidden when neither a type, a grade nor knowledge points were appended.
		if (ssb.length() > 0) {
			viewHolder.knowledgeText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.knowledgeText.setVisibility(View.GONE);
		}

		imageLoader.displayImage(topicUser.getHeadUrl(), viewHolder.headImg, imageOptions);

		bindContentImages(viewHolder, item);

		// An empty current account id is never treated as the author.
		boolean selfFlag = false;
		if (!TextUtils.isEmpty(this.accountId)
				&& accountId.equals(topicUser.getAccountId())) {
			selfFlag = true;
		}

		final boolean fSelf = selfFlag;

		// The author gets the delete menu and others get the report menu. topicAuthor is set first
		// because both menus read it.
		viewHolder.pullBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingPosition = -1;
				topicAuthor = item;
				if (fSelf) {
					KnowledgeShareTopicDetailActivity.this.showReplyMenu();
				} else {
					KnowledgeShareTopicDetailActivity.this.showInformMenu();
				}
			}
		});
		// 系统热点不可举报
		if (item.isSystem() && !selfFlag) {
			// Others' system topics hide the button. In every other case the button is shown and
			// the system icon is hidden, overriding the visibility set earlier.
			viewHolder.pullBtn.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.pullBtn.setVisibility(View.VISIBLE);
			viewHolder.isSystemImg.setVisibility(View.INVISIBLE);
		}

		// This same list object is later changed in place by updateHeadImgs.
		List<String> praiseHeads = item.getPraiseHeadUrls();
		headImgsLayout.setHeadUrls(praiseHeads);

		updatePraiseCount();
	}

	private void bindContentImages(TopicViewHolder viewHolder, Topic topic) {
		if (contentImagesLoaded) {
			contentImagesLoaded = false;
			LogUtils.debug(TAG, "showContentImage");
			List<String> contentImages = topic.getImageUrls();
			List<ImageSize> sizes = topic.getImageSizes();
			int imageCount = ListUtils.sizeOf(contentImages);
			// calcImageWidth splits the screen width evenly among the images.
			int imageWidth = calcImageWidth(imageCount);

			int imageMaxHeight = (int) getResources().getDimension(
					R.dimen.knowledge_share_topic_list_img_max_height);
			// Aspect ratio of the largest box a single image may use (width over height). It
			// decides whether height or width limits the image.
			float ratio = (1.0f * imageWidth / imageMaxHeight);
			for (int i = 0; i < viewHolder.contentImages.length; i++) {
				if (i < imageCount) {
					this.imageLoader.displayImage(contentImages.get(i),
							viewHolder.contentImages[i], avatarOptions);

					viewHolder.contentImages[i].setVisibility(View.VISIBLE);

					int height = 0;
					int width = 0;

					// Example: a box of 600 by 400 gives ratio 1.5. An 800x400 image (2.0) is
					// width-bound: width min(800,600)=600, height 300. A 300x600 image (0.5) is
					// height-bound: height min(600,400)=400, width 200.
					if (imageCount == 1) {
						ImageSize size = ListUtils.getItem(sizes, 0);
						if (size != null) {
							float imageRatio = (1.0f * size.getWidth() / size.getHeight());
							if (ratio >= imageRatio) {
								height = Math.min(size.getHeight(), imageMaxHeight);
								width = (int) (height * imageRatio);
							} else {
								width = Math.min(size.getWidth(), imageWidth);
								height = (int) (width / imageRatio);
							}
						} else {
							// Without size data, and always when there are several images, each
							// image is a square of the computed width.
							height = imageWidth;
							width = imageWidth;
						}
					} else if (imageCount > 1) {
						height = imageWidth;
						width = imageWidth;
					} else {
						height = imageWidth;
						width = imageWidth;
					}

					LayoutParams layoutParams = viewHolder.contentImages[i]
							.getLayoutParams();
					layoutParams.width = width;
					layoutParams.height = height;

					final ImageView imageView = viewHolder.contentImages[i];
					// The large-image URL is computed once per image. A tap opens the viewer with
					// the current drawable as a preview.
					final String imageurl = ListUtils.toLargeImageUrl(contentImages
							.get(i));
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ListUtils.showLargeImage(
									KnowledgeShareTopicDetailActivity.this,
									imageurl, imageView.getDrawable());
						}
					});
				} else {
					viewHolder.contentImages[i].setVisibility(View.GONE);
				}
			}

			viewHolder.pullBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showReplyMenu();
				}
			});

		}
	}

	/**
	 * Width per image is (screen width minus both edge margins minus the gaps between images)
	 * divided by the count. Example: 1080, 30 and 10 with 3 images gives (1080-60-20)/3 = 333.
	 */
	private int calcImageWidth(int imageCount) {
		float margin = getResources().getDimension(
				R.dimen.general_edge_horizontal_margin);
		float margin_content = getResources().getDimension(
				R.dimen.general_content_left_margin_small);
		return (int) ((ScreenUtils.screenWidth - margin * 2 - margin_content
				* (imageCount - 1)) / imageCount);
	}

	/**
	 * showToast false shows the loading dialog. True skips it and shows the thumbs-up toast after
	 * a successful load. A null result keeps the current topic, but still stops the spinner and
	 * closes the dialog.
	 */
	private void loadTopic(final String topicId, final boolean showToast) {
		Callback listener = new Callback() {

			@Override
			public void onSuccess(Object... params) {
				Topic loaded = (Topic) params[0];
				commentsListView.stopRefresh();
				if (loaded != null) {
					// The loaded topic replaces the current one before rebinding, so the header,
					// the saved state and the result all use the fresh copy.
					KnowledgeShareTopicDetailActivity.this.topic = loaded;
					commentsListView.setVisibility(View.VISIBLE);
					KnowledgeShareTopicDetailActivity.this.bindTopicView(
							headView, topic);
					KnowledgeShareTopicDetailActivity.this.refreshComments();
				}
				KnowledgeShareTopicDetailActivity.this.finishLoading();

				if (showToast) {
					ListUtils.showToast(
							KnowledgeShareTopicDetailActivity.this,
							getString(R.string.knowledge_share_thumbs_up_success),
							Gravity.CENTER);
				}
			}

			@Override
			public void onFailure(Object... params) {
				commentsListView.stopRefresh();
				KnowledgeShareTopicDetailActivity.this
						.finishLoadingWithErrorString(params);
			}
		};

		if (!showToast) {
			this.loadingDialog.show();
		}
		KnowledgeShareManager.getInstance().loadTopic(listener, topicId);
	}

	/**
	 * Built lazily and reused. Focusable, outside-touchable and a background drawable together let
	 * taps outside the popup dismiss it. The ok button deletes topicAuthor.
	 */
	final void showReplyMenu() {
		if (replyMenu == null) {
			View root = getLayoutInflater().inflate(
					R.layout.knowledge_share_opt_menu_layout, null);
			replyMenu = new PopupWindow(root, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			replyMenu.setFocusable(true);
			replyMenu.setOutsideTouchable(true);
			replyMenu.setBackgroundDrawable(new ColorDrawable(0));
			root.findViewById(R.id.ok_btn).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							replyMenu.dismiss();
							deleteTopic(topicAuthor);
						}

					});

			root.findViewById(R.id.cancel_btn).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							replyMenu.dismiss();
						}

					});

			root.findViewById(R.id.backgroud).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							replyMenu.dismiss();
						}

					});
		}

		replyMenu.showAtLocation(getWindow().getDecorView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	/**
	 * A null topic does nothing. On success the activity records the deletion in its result and
	 * closes, so the caller can drop the topic.
	 */
	private void deleteTopic(final Topic item) {
		if (item != null) {
			Callback listener = new Callback() {

				@Override
				public void onSuccess(Object... params) {
					finishLoading();

					KnowledgeShareTopicDetailActivity.this.isDeleted = true;
					KnowledgeShareTopicDetailActivity.this.setResultWithTopic();
					KnowledgeShareTopicDetailActivity.this.finish();
				}

				@Override
				public void onFailure(Object... params) {
					finishLoadingWithErrorString(params);
				}
			};

			KnowledgeShareManager.getInstance().deleteTopic(listener, item);
		}
	}

	/**
	 * Reuses the same menu layout as the delete menu, with the ok button relabeled to report and
	 * wired to informTopic for topicAuthor.
	 */
	final void showInformMenu() {
		if (informMenu == null) {
			View root = getLayoutInflater().inflate(
					R.layout.knowledge_share_opt_menu_layout, null);
			informMenu = new PopupWindow(root, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			informMenu.setFocusable(true);
			informMenu.setOutsideTouchable(true);
			informMenu.setBackgroundDrawable(new ColorDrawable(0));
			TextView okBtn = (TextView) root.findViewById(R.id.ok_btn);
			okBtn.setText(R.string.knowledge_share_inform);
			okBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Callback listener = new Callback() {

						@Override
						public void onSuccess(Object... params) {
							finishLoading();
							ListUtils.showToast(
									KnowledgeShareTopicDetailActivity.this,
									getString(R.string.knowledge_share_succ_inform),
									Gravity.CENTER);
						}

						@Override
						public void onFailure(Object... params) {
							finishLoadingWithErrorString(params);
						}
					};
					KnowledgeShareManager.getInstance().informTopic(
							listener, topicAuthor);
					// The menu closes right after the request is sent, and the outcome is shown
					// later as a toast.
					informMenu.dismiss();
				}
			});

			root.findViewById(R.id.cancel_btn).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							informMenu.dismiss();
						}

					});

			root.findViewById(R.id.backgroud).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							informMenu.dismiss();
						}
					});
		}

		informMenu.showAtLocation(getWindow().getDecorView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	/**
	 * Needs both topic and praiseCountText to be set, which bindTopicView ensures through
	 * createViewHolder.
	 */
	final void updatePraiseCount() {
		praiseCountText.setText(ListUtils.formatCount(topic
				.getPraiseCount())+ ResourceUtils.getString(R.string.praise_num));

	}

	/**
	 * take true puts the own avatar first; false removes the first matching URL. A null list
	 * leaves the layout unchanged.
	 */
	private void updateHeadImgs(boolean take) {
		List<String> photos = this.topic.getPraiseHeadUrls();
		if (photos != null) {
			if (take) {
				photos.add(0, myHeadUrl);
			} else {
				photos.remove(myHeadUrl);
			}

			headImgsLayout.setHeadUrls(photos);
		}
	}

	/**
	 * A separator goes only between segments, and blank segments are skipped. Example: empty, then
	 * "A", then "B" gives "A" + separator + "B".
	 */
	private void appendSegment(SpannableStringBuilder ssb, String segment) {
		if (!ListUtils.isBlank(segment)) {
			if (ssb.length() > 0) {
				segment = ListUtils.getSeparator() + segment;
			}
			ssb.append(segment);
		}
	}

	/**
	 * Always reports RESULT_OK, with the current topic under "topic" and the deletion flag under
	 * "is_delete".
	 */
	final void setResultWithTopic() {
		Intent intent = new Intent();
		intent.putExtra("topic", this.topic);
		intent.putExtra("is_delete", this.isDeleted);
		setResult(Activity.RESULT_OK, intent);
	}

}
