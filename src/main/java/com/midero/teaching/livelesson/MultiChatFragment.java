/*
 * Drives a live-lesson group chat screen: it shows the shared message list kept by
 * ChatRoomManager, joins, leaves and rejoins the lesson's room, sends text and gift messages, and
 * lets the user rate the teacher with zero to five flowers in a popup. The room id, password and
 * lesson id come from fragment arguments and are read in onCreate before bindViews uses them.
 * Incoming messages and member counts arrive as EventBus events only between onResume and onPause.
 * Most paths that change room state end in updateButtons and refreshContent. The scroll position
 * decides whether new messages keep the list at its bottom or raise a new-message tip instead.
 */
package com.midero.teaching.livelesson;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.midero.NetworkUtils;
import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.message.ChatMessage;
import com.midero.teaching.message.ChatRoomManager;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.IntHolder;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ByteLimitTextWatcher;
import com.midero.uplus.util.KeyboardUtil;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.SimpleTextWatcher;
import com.midero.uplus.util.ThreadUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MultiChatFragment extends BaseFragment implements OnClickListener{

	private View rootView;
	private EditText roomNameEt;
	private EditText chatInputEt;
	private View joinBtn;
	private View sendBtn;
	private View leaveBtn;
	private TextView memberCountTv;
	private ListView messageList;
	private TextView newMessageTip;
	private ChatMessageAdapter adapter;
	private View chatInputLayout;
	private SpannableStringBuilder joinFailedTip;
	private TextView emptyTextView;
	private View loadBar;
	/**
	 * Last scroll state reported by the list; onScroll reads it to decide whether reaching the
	 * last row should turn autoScroll back on.
	 */
	private int scrollState = 0;
	/**
	 * First positive height the new-message tip was laid out with; zero until then.
	 */
	private int newTipHeight = 0;
	/**
	 * When true, refreshContent and layout changes keep the list pinned to the last message; it
	 * turns false once the user scrolls away from the bottom.
	 */
	private boolean autoScroll = true;
	private boolean newTipPending = false;//滚动条不在最后一条时，会有新消息的提示，这时要显示newTipView，这个标记表示newTipView处于显示中。
	private Rect visibleRect = new Rect();
	private String roomId;
	private String roomPassword;
	private String lessonId;
	/**
	 * Counts attempts made while XMPP is disconnected; shared by the retry link and
	 * sendChatMessage, and reset by a connected retry, a successful rejoin or any incoming chat
	 * message.
	 */
	private int joinFailedCount = 0;
	/**
	 * Clickable tail of the empty-list tip shown when the user is not in the room; clicking it
	 * retries the join asynchronously.
	 */
	private class JoinRetrySpan extends ClickableSpan {

		@Override
		public void updateDrawState(TextPaint ds) {  
		    super.updateDrawState(ds);  
		    ds.setColor(ResourceCache.getColor(R.color.green_text_selector));
		    ds.setUnderlineText(false);//去除超链接的下划线  
		}


		/**
		 * Network is checked first, then the XMPP link: while disconnected each click raises
		 * joinFailedCount, so the first and second clicks still try to join and the third shows
		 * the connection error and stops; a connected click resets the count.
		 */
		@Override
		public void onClick(View widget) {
            AppLogger.debug(tag, "Spannable text has been clicked!");
           
			if (!NetworkUtils.isNetworkAvailable()) {
				showToast(getString(R.string.chat_input_joined_failed_net_error));
				return;
			}
			
			AppLogger.debug(tag, "mJoinRoomFailedCount=" + joinFailedCount);
			if (!XmppManager.getInstance().isConnected()) {
		         joinFailedCount++;
		         if (joinFailedCount >= 3) {
		            showToast(getString(R.string.chat_input_joined_failed_connected_error));
		            return;
		         }
		      } else {
		          joinFailedCount = 0;
		      }
				
			emptyTextView.setVisibility(View.GONE);
			// The spinner replaces the empty tip until the join callback reports back.
			loadBar.setVisibility(View.VISIBLE);
			ChatRoomManager.getInstance().joinRoomAsync(roomId, roomPassword, new ChatRoomManager.JoinCallback() {
				
				@Override
				public void onJoinResult(final boolean success) {
					// The join result may arrive off the main thread, so views are touched on the
					// UI thread and only if the fragment is still attached.
					ThreadUtils.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (isAdded()) {
								loadBar.setVisibility(View.GONE);
								if (!success) {
									showToast(ResourceCache.getString(R.string.chat_message_join_room_failed_toast));
									emptyTextView.setVisibility(View.VISIBLE);
								} else {
									updateButtons();
									refreshContent();
								}
							}
						}
					});
				}
			});
		}

	}

	public static final MultiChatFragment newInstance() {
		return new MultiChatFragment();
	}
	
	/**
	 * Builds a fragment bound to one lesson's room; the three keys must match those read back in
	 * onCreate.
	 */
	public static final MultiChatFragment newInstanceForRoom(LessonItemBean lessonItem) {
		MultiChatFragment fragment = new MultiChatFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("roomId", lessonItem.getRoomId());
		bundle.putSerializable("roomPassword", lessonItem.getRoomPassword());
		bundle.putSerializable("lessonId", lessonItem.getLessonId());
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are copied into fields before the base class onCreate runs; without arguments,
		// as with newInstance, the room and lesson ids stay null.
		Bundle bundle = getArguments();
		if (bundle != null) {
		   roomId = bundle.getString("roomId");
		   roomPassword = bundle.getString("roomPassword");
		   lessonId = bundle.getString("lessonId");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.multi_chat_fragment, null);
		bindViews(rootView);
		return rootView;
	}
	
	private void bindViews(View rootView){
		chatInputLayout = rootView.findViewById(R.id.chat_input_layout);
		roomNameEt = (EditText) rootView.findViewById(R.id.room_name_tv);
		chatInputEt = (EditText) rootView.findViewById(R.id.chat_input_et);
		joinBtn = rootView.findViewById(R.id.join_btn);
		sendBtn = rootView.findViewById(R.id.send_btn);
		leaveBtn = rootView.findViewById(R.id.leave_btn);
		memberCountTv = (TextView) rootView.findViewById(R.id.number);
		messageList = (ListView)  rootView.findViewById(R.id.message_list);
		commentTeacherBtn = (TextView) rootView.findViewById(R.id.comment_teacher);
		commentTeacherBtn.setOnClickListener(this);
		
		// The adapter wraps the manager's message list, so notifyDataSetChanged in refreshContent
		// is what shows new messages.
		List<ChatMessage> messages = ChatRoomManager.getInstance().getMessages();
		adapter = new ChatMessageAdapter(getActivity(), messages);
		messageList.setAdapter(adapter);
		joinBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		leaveBtn.setOnClickListener(this);
		newMessageTip = (TextView)  rootView.findViewById(R.id.chat_message_has_new_tip);
		otherFunLayout = rootView.findViewById(R.id.other_fun_ll);
		chatInputEt.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateButtons();
			}
		});
		
		// The keyboard's Send action sends like the send button and reports the event handled;
		// other actions get default handling.
		chatInputEt.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEND:
					handled = true;
					AppLogger.debug(tag, "action send for email_content: " + v.getText());
					sendMessage();
					break;
				default:
					break;
				}

				return handled;
			}
		});
		ByteLimitTextWatcher.OverflowListener listener = new ByteLimitTextWatcher.OverflowListener() {
			
			@Override
			public void onOverflow() {
				AppLogger.debug(tag, "mChartInputEt onExceed");
			}
		};
		// Caps the input at 50 as counted by ByteLimitTextWatcher; going over only logs.
		ByteLimitTextWatcher watcher= new ByteLimitTextWatcher(chatInputEt, 50, listener);
		chatInputEt.addTextChangedListener(watcher);
		updateButtons();
		newMessageTip.setOnClickListener(this);
		messageList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				MultiChatFragment.this.scrollState = scrollState;
				AppLogger.debug(tag, "onScrollStateChanged scrollState:" + MultiChatFragment.this.scrollState);
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& (view.getLastVisiblePosition() + 1) == view.getCount()) {
					autoScroll = true;
				} else {
					autoScroll = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Reaching the end hides a pending tip at once, but autoScroll is restored only if
				// the list is idle, so a fling that passes the end does not turn it back on.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {//可能是0==0,也可能是当前显示的是最后一条
					hideNewTip();
					AppLogger.debug(tag, "firstVisibleItem:" + firstVisibleItem 
							   + ",visibleItemCount:" + visibleItemCount+ ",totalItemCount:" + totalItemCount
							   + ",scrollState:" + MultiChatFragment.this.scrollState);
					//滚动动动滚到最后一条了恢复滚动条默认行为
					if (MultiChatFragment.this.scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						autoScroll = true;//当滚动到最后一条的时候，恢复底部跟随的默认行为
					}
				}
			}
				
		});
		
		emptyTextView = (TextView) rootView.findViewById(R.id.empty_text);
		// LinkMovementMethod lets the retry span in the empty tip receive clicks, and the
		// transparent highlight hides the press color.
		emptyTextView.setHighlightColor(Color.TRANSPARENT);
		emptyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		loadBar = rootView.findViewById(R.id.loadbar);
		// Shows the argument room id as the default name that joinRoom reads.
		roomNameEt.setText(roomId);
		  
	    newMessageTip.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// The tip's first nonzero height is remembered; while a tip is pending it is
				// hidden whenever the layout squeezes it below that height, e.g. first laid out at
				// 40 then at 25 makes it invisible until it gets 40 again.
				int height = bottom-top;
				if (newTipHeight == 0 && height > 0){
					newTipHeight = height;
				}
				
				if (newTipPending) {
					if (bottom-top < newTipHeight) {
						newMessageTip.setVisibility(View.INVISIBLE);
					} else {
						newMessageTip.setVisibility(View.VISIBLE);
					}
				}
				
				// A moved top edge means the surrounding layout shifted, for instance when the
				// screen resizes, so the list is pinned to the bottom again while following it.
				if (autoScroll && top != oldTop) {
					scrollToBottom();
				}
				AppLogger.debug(tag, "onLayoutChange chatMessageHasNewTip:" +  top + ":" + bottom + ","  + oldTop+":"+oldBottom);
			}
		});
		
	    giftBtn = rootView.findViewById(R.id.gift);
		giftLeftCountTv = (TextView) rootView.findViewById(R.id.gift_left_count);
	    giftBtn.setOnClickListener(this);
	    // Requests the gift count only if the manager does not know it yet.
	    ensureGiftCount();
	    
	    // While the keyboard is up the send button replaces the extra function row, and the
	    // reverse when it hides.
	    KeyboardUtil.addKeyboardListener(getActivity(), new KeyboardUtil.NetworkStateListener() {
			
			@Override
			public void onStateChanged(boolean isKbShown) {
				if (isKbShown) {
					sendBtn.setVisibility(View.VISIBLE);
					otherFunLayout.setVisibility(View.GONE);
				} else {
					sendBtn.setVisibility(View.GONE);
					otherFunLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	    
	    // Fetches the current rating early so the popup can open already set.
	    loadFlowers();
		
	}
	
	
	private TextView giftLeftCountTv;
	private View giftBtn;
	private View otherFunLayout;
	
	@Override
	public void onResume() {
		super.onResume();
		// Subscribed only while resumed; the refreshes below catch up on messages and member
		// counts that arrived while paused.
		EventBus.getDefault().register(this);
		refreshMemberCount();
		refreshContent();
		updateButtons();
		updateGiftCount();
	}


	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	
	
	/**
	 * Any incoming chat message refreshes the list and also clears the join failure counter.
	 */
	public void onEventMainThread(ChatMessage chatMessage) { 
		refreshContent();
		joinFailedCount = 0;
	}
	
	public void onEventMainThread(IntHolder counter) {
		setMemberCount(counter.getValue());
	}
	
	/**
	 * Spends one flower from the lesson's stored count by sending a type 2 message with no text. A
	 * negative count fails silently and zero shows a toast; the count is lowered and the clap
	 * recorded only after the send succeeds, e.g. 3 becomes 2.
	 */
	public boolean sendGift() {
		int count = LiveLessonManager.getInstance().getFlowers(lessonId);
		if (count > 0) {
			boolean sendSuccess = sendChatMessage(2, null);
			if (sendSuccess) {
				-- count;
				LiveLessonManager.getInstance().setFlowers(lessonId, count);
				updateGiftCount();
				LiveLessonManager.getInstance().addClap(lessonId, null);
			}
			return sendSuccess;
		} else if (count == 0) {
			showToast(getString(R.string.gift_count_none));
		}
		
		return false;
	}
	
	/**
	 * Sends the trimmed input as a type 1 message; input of only spaces counts as empty.
	 */
	public boolean sendMessage() {
		String message = chatInputEt.getText().toString().trim();
		if (TextUtils.isEmpty(message)) {
			showToast(getString(R.string.chat_input_send_msg_failed_empty));
			return false;
		}
	
		return sendChatMessage(1, message);
	}
	
	/*发言消息*/
	public boolean sendChatMessage(int type, String message) {
		// Checks run in order network, XMPP connection, room membership, then send; each failure
		// shows a toast and returns false. When not in the room but a room id is known, the room
		// is rejoined synchronously first and success clears the failure counter. Disconnected
		// sends raise joinFailedCount: the first two show the network error, the third and later
		// the connection error.
		if (!NetworkUtils.isNetworkAvailable()) {
			showToast(getString(R.string.chat_input_send_msg_failed_net_error));
			return false;
		}
		
		if (!XmppManager.getInstance().isConnected()){
			joinFailedCount++;
			if (joinFailedCount >= 3) {
				showToast(getString(R.string.chat_input_joined_failed_connected_error));
			} else {
				showToast(getString(R.string.chat_input_send_msg_failed_net_error));
			}
			return false;
		}
		
		if (!ChatRoomManager.getInstance().isInRoom()
			&& !TextUtils.isEmpty(roomId)) {
			boolean joinRoomSuccess = rejoinRoom();
			if (!joinRoomSuccess) {
				showToast(getString(R.string.chat_input_send_msg_failed_default));
				return false;
			} else {
				joinFailedCount = 0;
			}
		}
		
		boolean sendSuccess = ChatRoomManager.getInstance().sendMessage(type, message);
		// On success the input is cleared, the list jumps to the new message and the keyboard is
		// hidden when the host is a BaseActivity.
		if (sendSuccess) {
			chatInputEt.setText(null);
			scrollAndHideTip();
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof BaseActivity) {
			   ((BaseActivity)activity).hideKeyboard();
			}
		} else {
			showToast(getString(R.string.chat_input_send_msg_failed_default));
		}
		
		return sendSuccess;
	}
	
	
	/**
	 * Joins the room typed in the name field; the argument password is used only when that name
	 * equals roomId, and any other room is joined with an empty password.
	 */
	public void joinRoom() {
		AppLogger.debug(tag, "joinMulitChat");
		String roomName = roomNameEt.getText().toString();
		if (TextUtils.isEmpty(roomName)) {
			showToast("房间号不能为空");
			return;
		}
		
		
		if(roomName.equals(roomId)){
		   ChatRoomManager.getInstance().joinRoom(roomName, roomPassword);
		}else{
	       ChatRoomManager.getInstance().joinRoom(roomName, "");
		}
		
		updateButtons();
		refreshContent();
	}
	
	/**
	 * Synchronous join of the argument room; sendChatMessage uses the result to decide whether it
	 * may send.
	 */
	public boolean rejoinRoom() {
		return ChatRoomManager.getInstance().joinRoom(roomId,
				roomPassword);
	}
	
	public void leaveRoom() {
		ChatRoomManager.getInstance().leaveRoom();
		updateButtons();
	}
	
	/**
	 * When following the bottom the list scrolls to the end; otherwise the tip is shown and marked
	 * pending until onScroll or a tap clears it. An empty list shows the no-messages text when in
	 * the room, or the clickable retry tip when not.
	 */
	private void refreshContent() {
		AppLogger.debug(tag, "refreshContent");
		adapter.notifyDataSetChanged();
		
		if (autoScroll) {
		   scrollToBottom();
		} else {
			newMessageTip.setVisibility(View.VISIBLE);
			newTipPending = true;
		}
		
		if (adapter.getCount() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
			if (ChatRoomManager.getInstance().isInRoom()) {
			    emptyTextView.setText(ResourceCache.getString(R.string.chat_message_no_data_tip));
			} else {
				emptyTextView.setText(buildJoinFailedTip());
			}
		} else {
			emptyTextView.setVisibility(View.GONE);
		}
	}
	
    /**
     * Joining and editing the room name are allowed only outside a room, leaving only inside one.
     */
    private void updateButtons() {
		if (ChatRoomManager.getInstance().isInRoom()) {
		   leaveBtn.setEnabled(true);
		   joinBtn.setEnabled(false);
		   roomNameEt.setEnabled(false);
		} else {
			leaveBtn.setEnabled(false);
			joinBtn.setEnabled(true);
			roomNameEt.setEnabled(true);
		}
	}
		
	private void refreshMemberCount() {
		setMemberCount(ChatRoomManager.getInstance().getOccupantCount());
	}
	
	private void setMemberCount(int count) {
		memberCountTv.setText("memberCount:" + count);
	}

	/**
	 * Handles each view that registered this fragment as its listener; the flower and popup
	 * buttons use their own listeners.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			sendMessage();
			break;
		case R.id.gift:
			sendGift();
			break;
		case R.id.chat_message_has_new_tip:
			scrollAndHideTip();
			break;
		case R.id.join_btn:
			joinRoom();
			break;
		case R.id.leave_btn:
			leaveRoom();
			break;
		case R.id.comment_teacher:
			showCommentPopup();
		   break;
		}
	}
	
	//提交评价
	private TextView commentTeacherBtn;
	
	
	private PopupWindow evaluatePopup;
	private TextView evaluateTv;
	private View closeBtn;
	private boolean flowersLoaded;
	/**
	 * Rating last loaded from the server or submitted, from 0 to 5.
	 */
	private int flowers;
	/**
	 * Five star views where index i checked means a rating of at least i+1; filled when the popup
	 * is first built.
	 */
	private CheckedTextView[] flowerViews = new CheckedTextView[5];
	/**
	 * Index of the highest chosen flower, -1 for none; the submitted rating is this plus one.
	 */
	private int selectedFlower = -1;
	
	/**
	 * The popup is inflated once and reused; each time it opens, the stars and text are reset to
	 * the stored rating before it is shown full-screen over rootView.
	 */
	public void showCommentPopup() {
		if (evaluatePopup == null) {
			View contentView = View.inflate(getActivity(), R.layout.comment_teacher_pop_layout, null);
			evaluateTv = (TextView) contentView.findViewById(R.id.evaluate_tv);
			closeBtn = contentView.findViewById(R.id.close_btn);
			View commitBtn = contentView.findViewById(R.id.commit_tv);
			evaluatePopup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			evaluatePopup.setTouchable(true);
			evaluatePopup.setFocusable(true);
			flowerViews[0] = (CheckedTextView) contentView.findViewById(R.id.flower0);
			flowerViews[1] = (CheckedTextView) contentView.findViewById(R.id.flower1);
			flowerViews[2] = (CheckedTextView) contentView.findViewById(R.id.flower2);
			flowerViews[3] = (CheckedTextView) contentView.findViewById(R.id.flower3);
			flowerViews[4] = (CheckedTextView) contentView.findViewById(R.id.flower4);
			if (!flowersLoaded) {
				loadFlowers();
			}
			
			for(int i=0;i<5;i++){
				final int index = i;
				flowerViews[index].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AppLogger.debug(tag, "onClick " + v.getId());
						
						selectedFlower = index;
						// Tapping a checked star selects the one below it, tapping an unchecked
						// star selects it: with stars 0 to 2 checked, tapping 1 leaves only 0
						// checked, tapping 0 clears all, tapping 4 checks all five.
						if(((Checkable)v).isChecked()){
							selectedFlower = index-1;
						}else{
							selectedFlower = index;
						}
						setFlowerChecked(selectedFlower);
						showEvaluateText(selectedFlower);
					}
				});
			}
			
			OnClickListener listener = new OnClickListener() {
			   
			   @Override
			   public void onClick(View view) {
				   if (evaluatePopup == null) {
					   return;
				   }
				   switch(view.getId()) {
				   case R.id.close_btn:
					   evaluatePopup.dismiss();
					   break;
				   case R.id.commit_tv:
					   // Submitting needs at least one flower chosen.
					   if (selectedFlower >= 0) {
					       submitEvaluation();
					   } else {
						   showToast(getResources().getString(R.string.not_select_flower_tip));
					   }
					   break;
				   }
			   }
			};
			
			contentView.setOnClickListener(listener);
			commitBtn.setOnClickListener(listener);
			closeBtn.setOnClickListener(listener);
		}
	    setFlowerChecked(flowers-1);
	    showEvaluateText(flowers - 1);
		evaluatePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}
	
	private void loadFlowers() {
		LiveLessonManager.getInstance().requestFlowers(lessonId, new OnResponseListener() {
			
			@Override
			public void onResponse(NetResponse response) {
				// A negative server value is clamped to zero; the stars are updated only if the
				// popup exists, since flowerViews are filled when it is built.
				if (NetResponse.isSucess(response)) {
					flowersLoaded = true;
					int flowers = (Integer)response.getData("flowers");
					if (flowers < 0) {
						flowers = 0;
					}
					
					MultiChatFragment.this.flowers = flowers;
					selectedFlower = MultiChatFragment.this.flowers-1;
					//页面打开了才需要显示
					if (evaluatePopup != null) {
						setFlowerChecked(flowers-1);
						showEvaluateText(flowers - 1);
					}
				}
			}
		});
	}

	/**
	 * Maps a star index to its rating text; -1 clears the text and any other value outside 0 to 4
	 * leaves it unchanged.
	 */
	private void showEvaluateText(int index) {
		switch(index) {
		case -1:
			evaluateTv.setText("");
			break;
		case 0:
			evaluateTv.setText(getString(R.string.evaluate_bad));
			break;
		case 1:
			evaluateTv.setText(getString(R.string.evaluate_common));
			break;
		case 2:
			evaluateTv.setText(getString(R.string.evaluate_standard));
			break;
		case 3:
			evaluateTv.setText(getString(R.string.evaluate_good));
			break;
		case 4:
			evaluateTv.setText(getString(R.string.evaluate_verygood));
			break;
		default:
			break;
		}
	}

	/**
	 * Checks stars 0 through the given index and unchecks the rest, e.g. 2 checks three stars; -1
	 * unchecks all, and anything below -1 changes nothing.
	 */
	private void setFlowerChecked(int flowers) {
		if(flowers>=-1){
			for (int i = 0; i < flowerViews.length; i++) {
				if(i<=flowers){
					flowerViews[i].setChecked(true);
				}else{
					flowerViews[i].setChecked(false);
				}
			}
		}
		AppLogger.debug(tag, "setFlowers index = " + flowers);
	}
	
	private void submitEvaluation() {
		// Sends the rating as a count from 1 to 5; the stored rating is updated and the popup
		// closed only if it is still showing when the reply arrives.
		LiveLessonManager.getInstance().submitFlowers(lessonId, selectedFlower + 1, new OnResponseListener() {
			
			@Override
			public void onResponse(NetResponse response) {
				if (NetResponse.isSucess(response)) {
				  	if (evaluatePopup  != null && evaluatePopup.isShowing()) {
				  		flowers = selectedFlower+1;
				  		evaluatePopup.dismiss();
				  		showToast(ResourceCache.getString(R.string.evaluate_teacher_success));
				  	}
				} else {
					showToast(ResourceCache.getString(R.string.evaluate_teacher_failed));
				}
			}
		});
	}
	

	
	//滚支到最后一条时，隐藏顶部新消息提示
	private void hideNewTip() {
		if (newTipPending) {
		   // INVISIBLE, not GONE, keeps the tip's space in the layout.
		   newMessageTip.setVisibility(View.INVISIBLE);
		   newTipPending = false;
		}
	}

	
	private void scrollAndHideTip() {
		scrollToBottom();
		hideNewTip();		
	}
	
	/**
	 * Tests a point in screen coordinates against the visible on-screen bounds of the chat input
	 * area, reusing visibleRect on each call.
	 */
	public boolean isInsideChatInput(float x, float y) {
	      if (chatInputLayout != null) {
			  chatInputLayout.getGlobalVisibleRect(visibleRect);
			  if (visibleRect.contains((int)x, (int) y)) {
			     return true;
			  }
		  }
		  return false;
	 }
	
	/**
	 * Built once and cached. The span starts two characters after the first full-width comma and
	 * runs to the end; without that comma, or with nothing after it, the tip has no clickable
	 * part.
	 */
	private SpannableStringBuilder buildJoinFailedTip() {
		if (joinFailedTip == null) {
			String tip = getString(R.string.chat_message_join_room_failed_tip);
			joinFailedTip = new SpannableStringBuilder(tip);
			JoinRetrySpan span = new JoinRetrySpan();
			int commaIndex = tip.indexOf("，");
			int start = commaIndex + 2;
			if (commaIndex >= 0 && start < joinFailedTip.length()) {
			    joinFailedTip.setSpan(span, 
			    		start, 
			    		joinFailedTip.length(),
			        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		
		return joinFailedTip;
	}
	
	private void scrollToBottom() {
		// Selects the position equal to the item count, one past the last index, to land on the
		// final message.
		messageList.setSelection(adapter.getCount());
	}
	
	/**
	 * A negative stored count hides the label; zero and above are shown as a number.
	 */
	private void updateGiftCount() {
		int count = LiveLessonManager.getInstance().getFlowers(lessonId);
		if (count >= 0) {
			giftLeftCountTv.setVisibility(View.VISIBLE);
			giftLeftCountTv.setText("" + count );
		} else {
			giftLeftCountTv.setVisibility(View.INVISIBLE);
		}
	}
	
	private void ensureGiftCount() {
		int count = LiveLessonManager.getInstance().getFlowers(lessonId);
	    if (count < 0) {
	        LiveLessonManager.getInstance().requestGiftCount(lessonId, new OnResponseListener() {
			
				@Override
				public void onResponse(NetResponse response) {
					if (NetResponse.isSucess(response)) {
						// On success the label is redrawn from the manager's count.
						updateGiftCount();
					}
				}
			});
	    }
   }
	
	/**
	 * True when the loaded or submitted rating is at least one flower.
	 */
	public boolean hasFlowers() {
		return flowers > 0;
	}

}
