/*
 * Shows the message history with one contact and lets the user send text. onCreate reads the
 * intent extras, registers a bus listener, sets the layout, then initViews and initData;
 * reloadChat first shows the cached messages, then asks the server for the newest page of 20.
 * Pulling down requests the page before the oldest shown message and puts it on top. Sent and
 * pushed messages are appended to chatList, the same list the adapter holds, and each successful
 * server response caches the list again. A shared flag set elsewhere makes onResume reload, and
 * the back key marks the contact read and flags the contact list for refresh.
 */
package com.midero.teaching.messagecenter.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.TipFragmentManager;
import com.midero.teaching.messagecenter.ChatAdapter;
import com.midero.teaching.messagecenter.MessageChatEvent;
import com.midero.teaching.messagecenter.MessageContactListFragment;
import com.midero.teaching.messagecenter.MessageDataManager;
import com.midero.teaching.messagecenter.MessageItemBean;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ByteLimitTextWatcher;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 消息文本聊天界面
 * 
 */
public class MessageChatDetailActivity extends BaseActivity {

	private KJListView listView;
	private ChatAdapter chatAdapter;
	/**
	 * Shared by reference with chatAdapter; appending here and calling refreshAdapter is how rows
	 * are added.
	 */
	private List<MessageItemBean> chatList;
	private boolean hasMore;
	private String contactId;
	private View backView;
	/**
	 * Starts from the intent extra, which defaults to true, and is set by pushed messages; on back
	 * it triggers the read report and contact-list refresh.
	 */
	private boolean haveNewMessage;
	private boolean returnToReserveLesson;
	private String title;
	private TextView titleText;
	private View toTeacherInfoView;
	private EditText inputEditText;
	private TextView sendButton;
	private View inputLayout;
	private boolean systemContact;
	/**
	 * Start non-null but are replaced by whatever the server response holds, which may be null.
	 */
	private UserInfo teacherInfo = new UserInfo();
	private UserInfo systemInfo = new UserInfo();
	private UserInfo studentInfo = new UserInfo();
	private View newMessageTip;
	/**
	 * Stays true until the first server response carrying a result; it gates the first scroll to
	 * the bottom and the reload in onResume.
	 */
	private boolean firstLoad = true;
	/**
	 * Stays false in this class, so shouldShowEmptyTip returns false and every error toast is
	 * shown.
	 */
	private boolean showEmptyTip = false;
	private int identityType;

	/**
	 * EventBus finds onEventMainThread on this object and calls it on the main thread.
	 */
	private Object eventListener = new Object() {
		@SuppressWarnings("unused")
		public void onEventMainThread(MessageChatEvent event) {
			AppLogger.debug(TAG, "onEventMainThread : MessageChatEvent event: " + event);
			// Local state 0 is a new incoming message: the screen remembers it even while paused,
			// but appends it only while resumed.
			switch (event.getLocalState()) {
			case 0:
				haveNewMessage = true;
				if (isResumed()) {
					appendMessage(event.getMessage());
				}
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy so the listener lives exactly as long as the
		// activity.
		EventBus.getDefault().register(eventListener);
		identityType = UserInfoManager.getInstance().getUserInfo().getIdentityType();
		contactId = getIntent().getStringExtra("delivery_param_contact_id");
		haveNewMessage = getIntent().getBooleanExtra("delivery_param_contact_have_new_message", true);
		returnToReserveLesson = getIntent().getBooleanExtra("delivery_param_if_return_to_my_reserve_lesson", false);
		systemContact = getIntent().getBooleanExtra("delivery_param_if_system_user_contact", false);
		// Set before any server reply so the teacher profile can be opened early; the reply later
		// replaces teacherInfo.
		String accountId = getIntent().getStringExtra("delivery_param_contact_teacher_account_id");
		if (accountId != null) {
			teacherInfo.setAccountId(accountId);
		}
		// The layout must be set before initViews, which looks up the views.
		setContentView(R.layout.message_chat_detail_activity_layout);
		initViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean ifNeedRefresh = TeachingHelper.getInstance().getFlag(MessageChatDetailActivity.class.getName());
		AppLogger.debug(TAG, "onResume ifNeedRefresh;" + ifNeedRefresh);
		// Skips the reload until the first load has finished, since onCreate has already loaded;
		// the flag is cleared before reloading so it runs once.
		if (!firstLoad & ifNeedRefresh) {
			TeachingHelper.getInstance().setFlag(MessageChatDetailActivity.class.getName(), false);
			reloadChat();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(eventListener);
	}

	@Override
	public void onBackPressed() {
		// Extra work runs after super, which starts finishing the activity.
		super.onBackPressed();
		if (haveNewMessage) {
			reportReservedContact();
			TeachingHelper.getInstance().setFlag(MessageContactListFragment.class.getName(), true);
		}
		if (returnToReserveLesson) {
			finishToHome();
		}
	}

	private void initViews() {
		listView = (KJListView) findViewById(R.id.list_view);
		backView = findViewById(R.id.back_view);
		titleText = (TextView) findViewById(R.id.title_txt);
		inputEditText = (EditText) findViewById(R.id.chat_input_et);
		sendButton = (TextView) findViewById(R.id.send_btn);
		newMessageTip = findViewById(R.id.chat_message_has_new_tip);
		toTeacherInfoView = findViewById(R.id.to_teacher_info);
		inputLayout = findViewById(R.id.chat_input_layout);
		// Hidden until a server response decides whether the input bar applies.
		inputLayout.setVisibility(View.GONE);
		toTeacherInfoView.setVisibility(View.GONE);
		sendButton.setOnClickListener(this);
		inputEditText.setOnClickListener(this);
		backView.setOnClickListener(this);
		// Pull-down is used for older messages; the bottom load-more is off because new messages
		// arrive by sending or by push.
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		listView.setUseInnerTipPage(true);
		listView.setNormalText(getString(R.string.pull_lode_more_normal_chat_head_tip));
		listView.setReady(getString(R.string.pull_lode_more_ready_chat_head_tip));
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadMore();
			}

			@Override
			public void onLoadMore() {
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Hides the new-message tip once the last or next-to-last row is visible; e.g.
				// first 15 + visible 6 = 21 >= 22 - 1.
				if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
					newMessageTip.setVisibility(View.GONE);
				}
			}
		});
		// Limits input to 200 bytes and shows a toast when that is exceeded.
		inputEditText.addTextChangedListener(new ByteLimitTextWatcher(inputEditText, 200, new ByteLimitTextWatcher.OverflowListener() {
			@Override
			public void onOverflow() {
				showToast(getString(R.string.message_send_text_count_limit));
			}
		}));

		// Any exception while wiring the empty-page texts is printed and ignored, so the screen
		// still opens.
		try {
			listView.getEmptyTipFragmentManger().setListener(new TipFragmentManager.TipFragmentListener() {
				@Override
				public void onNoDataTip(TipFragment tip) {
					tip.setUpText(getString(R.string.my_fans_tip_top));
					tip.setDownText(getString(R.string.my_fans_tip_down));
					tip.setDownTextColor(getResources().getColor(R.color.text_color2));
					tip.setDownTextSize(R.dimen.general_text_size_big);
				}

				@Override
				public void onNetErrorTip(TipFragment tip) {
				}

				@Override
				public void onLoadingTip(TipFragment tip) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		reloadChat();
	}

	/**
	 * Cache first so something shows at once; the server reply then replaces it.
	 */
	private void reloadChat() {
		loadLocalChats();
		loadMessages(0, false);
	}

	private void loadLocalChats() {
		chatList = queryLocalChats();
		refreshAdapter();
	}

	private void loadMore() {
		// Uses the oldest shown message's time as the cursor; the reply is prepended.
		loadMessages(getLastInsertTime(), true);
	}

	// 刷新聊天列表
	private void refreshAdapter() {
		// The adapter is created once; later calls only hand it the current list.
		if (chatAdapter == null) {
			chatAdapter = new ChatAdapter(this, chatList);
			listView.setAdapter(chatAdapter);
		} else {
			chatAdapter.setItems(chatList);
		}
	}

	// 向服务器请求消息列表
	private void loadMessages(long updateTime, final boolean addOnTop) {
		showLoading();
		// Page size 20; an updateTime of 0 asks for the newest messages.
		MessageDataManager.getInstance().requestChatList(contactId, updateTime, 20, new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				if (NetResponse.isSucess(response)) {
					// 获取聊天内容
					hasMore = (Boolean) response.getData("has_more");
					title = (String) response.getData("title");
					teacherInfo = (UserInfo) response.getData("teacher_info");
					systemInfo = (UserInfo) response.getData("system_info");

					if (teacherInfo != null) {
						// The teacher-profile button appears only for identity 0 on a non-system
						// contact.
						if (identityType == 0 && !systemContact) {
							toTeacherInfoView.setVisibility(View.VISIBLE);
							toTeacherInfoView.setOnClickListener(MessageChatDetailActivity.this);
						} else {
							toTeacherInfoView.setVisibility(View.GONE);
						}
					}
					studentInfo = (UserInfo) response.getData("student_info");
					// The title is passed to truncateString with a limit of 7.
					titleText.setText(UplusUtils.truncateString(title, 7));
					AppLogger.debug(TAG, "hasMore:" + hasMore + " title:" + title);

					List<MessageItemBean> result = (List<MessageItemBean>) response.getData("result");
					if (result != null) {
						// An older page goes in front of the current list; a fresh load replaces
						// it.
						if (addOnTop) {
							if (chatList == null) {
								chatList = result;
							} else {
								chatList.addAll(0, result);
							}
						} else {
							chatList = result;
						}
						if (chatList != null) {
							// The input bar is hidden only when there are messages and the reply
							// holds system_info; it is shown otherwise.
							if (chatList.size() != 0) {
								if (systemInfo != null) {
									inputLayout.setVisibility(View.GONE);
								} else {
									inputLayout.setVisibility(View.VISIBLE);
								}
							} else {
								inputLayout.setVisibility(View.VISIBLE);
							}
						}

						if (chatList != null && chatList.size() > 0) {
							if (hasMore) {
								listView.applyState(shouldShowEmptyTip(), KJListView.ListViewState.NO_MORE);
							} else {
								listView.applyState(shouldShowEmptyTip(), KJListView.ListViewState.NO_MORE);
							}
						} else {
							listView.applyState(shouldShowEmptyTip(), KJListView.ListViewState.NO_DATA);
						}

						refreshAdapter();
						// Scrolls to the newest message only after the first successful load, not
						// after paging.
						if (firstLoad) {
							firstLoad = false;
							scrollToBottom();
						}
					}
					// Caches the current list even when the reply held no result.
					saveChats();
				} else {
					if (addOnTop) {
						listView.applyState(shouldShowEmptyTip(), KJListView.ListViewState.REFRESH_ERR);
					} else {
						listView.applyState(shouldShowEmptyTip(), KJListView.ListViewState.LOAD_MORE_ERR);
					}
					String errorText = NetResponse.getDesc(response, getString(R.string.data_loaded_failed));
					showErrorUnlessEmpty(errorText);
				}
			}
		});
	}

	private boolean shouldShowEmptyTip() {
		return showEmptyTip && (chatList == null || chatList.size() == 0);
	}

	private long getLastInsertTime() {
		// The oldest message sits at index 0; an empty list gives 0, which asks for the newest
		// page again.
		return chatList.size() > 0 ? chatList.get(0).getInsertTime() : 0;
	}

	private List<MessageItemBean> queryLocalChats() {
		return MessageDataManager.getInstance().getCachedMessageList(contactId);
	}

	private void saveChats() {
		MessageDataManager.getInstance().cacheMessageList(contactId, chatList);
	}

	// 仅在不显示空数据提示页时才弹出错误提示
	private void showErrorUnlessEmpty(String errorTip) {
		if (!shouldShowEmptyTip()) {
			showToast(errorTip);
		}
	}

	private void showLoading() {
		listView.hideEmptyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			// Trimmed first, so whitespace-only input counts as empty.
			String inputText = inputEditText.getText().toString().trim();
			if (TextUtils.isEmpty(inputText)) {
				showToast(getString(R.string.chat_input_send_msg_failed_empty));
			} else {
				sendMessage(inputText);
			}
			// Runs whether or not the message was sent.
			hideKeyboard();
			break;
		case R.id.back_view:
			onBackPressed();
			break;
		case R.id.to_teacher_info:
			openTeacherInfo();
			break;
		default:
			break;
		}

	}

	private void openTeacherInfo() {
		if (teacherInfo != null) {
			ActivityNavigator.openTeacherInfo(this, teacherInfo.getAccountId(), false);
		}
	}

	// 发送当前文本消息
	private void sendMessage(String text) {
		if (text != null) {
			showProgress(getString(R.string.sending_message));
			MessageDataManager.getInstance().saveChatMessage(contactId, text, new OnResponseListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onResponse(NetResponse response) {
					dismissProgress();
					if (NetResponse.isSucess(response)) {
						// The server returns the stored message; it gets both photos before it is
						// appended at the bottom.
						MessageItemBean item = (MessageItemBean) response.getData("send_msg");
						if (item != null) {
							item.setTeacherPhoto(teacherInfo.getHeadPortraitUrl());
							item.setStudentPhoto(studentInfo.getHeadPortraitUrl());
							chatList.add(item);
							inputEditText.setText("");
							refreshAdapter();
							scrollToBottom();
						}
						// 刷新消息和联系人界面
						TeachingHelper.getInstance().setFlag(MessageContactListFragment.class.getName(), true);
					} else {
						String errorText = NetResponse.getDesc(response, getString(R.string.submit_feedback_failed_tip), true);
						showToast(errorText);
					}
				}
			});
		}
	}

	// 追加信息到列表底部
	private void appendMessage(MessageItemBean item) {
		if (item != null) {
			// set teacherAccountId && identity
			if (identityType == 0) {
				if (teacherInfo != null) {
					item.setTeacherAccountId(teacherInfo.getAccountId());
				}
				item.setSenderIdentity(1);
			} else {
				item.setSenderIdentity(0);
			}
			if (teacherInfo != null) {
				item.setTeacherPhoto(teacherInfo.getHeadPortraitUrl());
			}
			if (studentInfo != null) {
				item.setStudentPhoto(studentInfo.getHeadPortraitUrl());
			}
			// Checked before adding, so the test uses the old size; if at the bottom it scrolls,
			// otherwise it shows the new-message tip.
			if (isAtBottom()) {
				chatList.add(item);
				refreshAdapter();
				scrollToBottom();
				newMessageTip.setVisibility(View.GONE);
			} else {
				chatList.add(item);
				refreshAdapter();
				newMessageTip.setVisibility(View.VISIBLE);
			}
		}
	}

	// 判断是否位于底部
	private boolean isAtBottom() {
		AppLogger.debug(TAG, "LastVisiblePosition" + listView.getLastVisiblePosition() + " head: " + listView.getHeaderViewsCount() + " foot: " + listView.getFooterViewsCount() + " mChatList.size() " + chatList.size());
		// Example: one header, ten messages, last visible position 10 gives 10 - 1 = 9 >= 9, so it
		// counts as at the bottom.
		return (listView.getLastVisiblePosition() - listView.getHeaderViewsCount() >= chatList.size() - 1);
	}

	private void reportReservedContact() {
		UnreadManager.getInstance().setBussPointRead("reserved_tutor_contact_count", contactId, null);
	}

	private void scrollToBottom() {
		// Selects the last message; requires chatList to be non-null.
		listView.setSelection(chatList.size() - 1);
	}

	private void finishToHome() {
		// Opens the reserve lesson tab instead of just returning to the previous screen.
		ActivityNavigator.openReserveLessonTab(this);
	}
}
