/*
 * Manages one XMPP multi-user chat room at a time: joining and leaving, sending JSON messages, and
 * decoding incoming Base64 JSON packets into text or gift messages. Incoming messages are added to
 * incomingMessages on the listener's thread, then moved through a Throttler and a ThreadUtils post
 * into messages, after which the newest message is posted on EventBus. Occupant count changes are
 * posted as an IntHolder event. Showing, refreshing and a 10 second hide timer decide which of the
 * last four messages are visible and read. Joining, leaving and sending are synchronized on the
 * instance.
 */
package com.midero.teaching.message;

import android.os.Handler;
import android.text.TextUtils;

import com.midero.manager.XmppManager;
import com.midero.message.MessageEntity;
import com.midero.uplus.fragment.IntHolder;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.Base64Coder;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.Throttler;
import com.midero.uplus.util.UplusUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomManager {

	private static final String TAG = ChatRoomManager.class.getSimpleName();

	private static ChatRoomManager instance;

	private MultiUserChat chat;

	/**
	 * Cached body holding the current user's from_user data; leaveRoom clears it so the next room
	 * rebuilds it from fresh user info.
	 */
	private MessageEntity messageBuilder;

	/**
	 * flushIncomingMessages submits through this Throttler, and joinRoom resets it after each
	 * successful join.
	 */
	private Throttler executor = new Throttler(100L);

	public static ChatRoomManager getInstance() {
		if (instance == null) {
			instance = new ChatRoomManager();
		}

		return instance;
	}

	public void resetInstance() {
		instance = null;
	}

	/**
	 * Returns false when no room is joined or there is no user info. The builder is reused between
	 * sends, so types 1 and 2 each null the other's field: sending a gift after a text clears the
	 * text. Any other type sends whatever text and gift_type the previous send left.
	 */
	public synchronized boolean sendMessage(int messageType, String text) {
		boolean sucess = false;
		if (chat != null) {
			MessageEntity messageBuilder = this.messageBuilder;
			if (messageBuilder == null) {
				UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
				if (userInfo != null) {
					messageBuilder = new MessageEntity("multi_user_chat_msg");
					Map<String, Object> fromUserMap = new HashMap<String, Object>();
					fromUserMap.put("user_id", userInfo.getAccountId());
					fromUserMap.put("full_name", userInfo.getUserName());
					fromUserMap.put("identity", userInfo.getIdentityType());
					fromUserMap.put("last_name", userInfo.getLastName());
					messageBuilder.setBodyValue("from_user", fromUserMap);

					this.messageBuilder = messageBuilder;
				}
			}

			if (messageBuilder != null) {
				messageBuilder.setBodyValue("type", messageType);
				switch (messageType) {
				case 1:
					messageBuilder.setBodyValue("text", text);
					messageBuilder.setBodyValue("gift_type", null);
					break;
				case 2:
					messageBuilder.setBodyValue("text", null);
					messageBuilder.setBodyValue("gift_type", 1);
					break;
				default:
					break;
				}

				String msgBody = messageBuilder.toJson();

				sucess = XmppManager.getInstance().sendGroupMessage(chat, msgBody);
			}
		}

		return sucess;
	}

	/**
	 * Runs in two hops, the Throttler and then ThreadUtils.post. Holding the incomingMessages lock
	 * while moving items keeps the listener's add from landing between addAll and clear, because a
	 * synchronized list uses itself as its lock.
	 */
	private void flushIncomingMessages() {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				ThreadUtils.post(new Runnable() {

					@Override
					public void run() {
						synchronized (incomingMessages) {
							messages.addAll(incomingMessages);
							incomingMessages.clear();
						}

						// When there are no messages an empty TextChatMessage is posted, so
						// subscribers still get an event to refresh on.
						ChatMessage lastMessage = !messages.isEmpty() ? messages.get(messages
								.size() - 1) : new TextChatMessage();

						EventBus.getDefault().post(lastMessage);
					}
				});
			}
		});
	}

	/**
	 * Leaves any current room first. On failure chat is set back to null, so isInRoom and
	 * sendMessage treat the manager as outside any room.
	 */
	public synchronized boolean joinRoom(String roomName, String roomPwd) {
		boolean sucess = false;

		AppLogger.info(TAG, "joinMulitChat room:" + roomName);
		AppLogger.debug(TAG, "joinMulitChat pwd:" + (TextUtils.isEmpty(roomPwd) ? "" : "***"));

		if (!TextUtils.isEmpty(roomName)) {
			if (chat != null) {
				leaveRoom();
			}

			chat = XmppManager.getInstance().joinMultiUserChat(roomName, roomPwd);

			if (chat != null && chat.isJoined()) {
				registerListeners(chat);
				refreshOccupants();

				// The throttler is reset before the flush, so subscribers get an event right after
				// joining.
				executor.reset();
				flushIncomingMessages();

				sucess = true;

				AppLogger.debug(TAG, "joinMulitChat sucess");
			} else {
				chat = null;

				AppLogger.info(TAG, "joinMulitChat failed");
			}
		}

		return sucess;
	}

	/**
	 * The callback runs on the background thread that did the join, not on the UI thread.
	 */
	public void joinRoomAsync(final String roomName, final String roomPwd, final JoinCallback callback) {
		BackgroundExecutor.executeAsync(new Runnable() {

			@Override
			public void run() {
				final boolean success = joinRoom(roomName, roomPwd);
				if (null != callback) {
					callback.onJoinResult(success);
				}
			}
		});
	}

	public interface JoinCallback {

		void onJoinResult(boolean success);
	};

	/**
	 * Messages are cleared and the hide timer cancelled even when no room is joined. Errors from
	 * unregistering or leaving are logged and ignored, and the room state is still dropped.
	 */
	public synchronized void leaveRoom() {
		if (chat != null) {
			try {
				unregisterListeners(chat);
				chat.leave();
				AppLogger.info(TAG, "leaveChatRoom room");
			} catch (Exception e) {
				AppLogger.warn(TAG, "leaveChatRoom Exception:" + e.getMessage());
				e.printStackTrace();
			}
			chat = null;

			messageBuilder = null;

			// chat is null here, so the occupant count drops to 0 and an event is posted if it was
			// not already 0.
			refreshOccupants();
		}

		clearMessages();

		cancelHide();
	}

	public boolean isInRoom() {
		return chat != null && chat.isJoined();
	}

	/**
	 * Returns the shared list itself, not a copy.
	 */
	public List<ChatMessage> getMessages() {
		return messages;
	}

	/**
	 * Posts an empty TextChatMessage as the signal that the list was emptied.
	 */
	private void clearMessages() {
		ThreadUtils.post(new Runnable() {

			@Override
			public void run() {
				incomingMessages.clear();
				messages.clear();
				EventBus.getDefault().post(new TextChatMessage());

				AppLogger.info(TAG, "clearChatMessage");
			}
		});
	}

	private void registerListeners(MultiUserChat multiChat) {
		if (multiChat != null) {
			if (participantListener != null) {
				multiChat.addParticipantStatusListener(participantListener);
			}
			if (messageListener != null) {
				multiChat.addMessageListener(messageListener);
			}
		}
	}

	private void unregisterListeners(MultiUserChat multiChat) {
		if (multiChat != null) {
			multiChat.removeParticipantStatusListener(participantListener);
			multiChat.removeMessageListener(messageListener);
		}
	}

	/**
	 * Most callbacks only log; left, kicked and joined also refresh the occupant count.
	 */
	private ParticipantStatusListener participantListener = new ParticipantStatusListener() {

		@Override
		public void voiceRevoked(String participant) {
			AppLogger.debug(TAG, "禁止" + participant + "发言");
		}

		@Override
		public void voiceGranted(String participant) {
			AppLogger.debug(TAG, "给" + participant + "授权发言");
		}

		@Override
		public void ownershipRevoked(String participant) {
			AppLogger.debug(TAG, "移除所有者权限" + participant);
		}

		@Override
		public void ownershipGranted(String participant) {
			AppLogger.debug(TAG, "授予所有者权限" + participant);
		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {
			AppLogger.debug(TAG, "昵称改变了" + participant);
		}

		@Override
		public void moderatorRevoked(String participant) {
			AppLogger.debug(TAG, "移除主持人权限" + participant);
		}

		@Override
		public void moderatorGranted(String participant) {
			AppLogger.debug(TAG, "授予主持人权限" + participant);
		}

		@Override
		public void membershipRevoked(String participant) {
			AppLogger.debug(TAG, "成员权限被移除" + participant);
		}

		@Override
		public void membershipGranted(String participant) {
			AppLogger.debug(TAG, "授予成员权限" + participant);
		}

		@Override
		public void left(String participant) {
			// Keeps the part after the first '/', so "room@host/alice" gives "alice"; with no '/'
			// indexOf gives -1 and the whole string is kept.
			String memberName = participant.substring(participant.indexOf("/") + 1);
			AppLogger.debug(TAG, "执行了left方法:" + memberName + "离开的房间");

			refreshOccupants();
		}

		@Override
		public void kicked(String participant, String actor, String reason) {
			AppLogger.debug(TAG, "踢人" + participant + "被踢出房间");
			refreshOccupants();
		}

		@Override
		public void joined(String nickName) {
			AppLogger.debug(TAG, "执行了joined方法:" + nickName + "加入了房间");

			refreshOccupants();
		}

		@Override
		public void banned(String participant, String actor, String reason) {
			AppLogger.debug(TAG, "禁止加入房间（拉黑）" + participant);
		}

		@Override
		public void adminRevoked(String participant) {
			AppLogger.debug(TAG, "移除管理员权限" + participant);
		}

		@Override
		public void adminGranted(String participant) {
			AppLogger.debug(TAG, "授予管理员权限" + participant);
		}
	};

	private IncomingListener messageListener = new IncomingListener();
	/**
	 * The last count posted; refreshOccupants posts only when the new count differs from it.
	 */
	private int occupantCount = 0;

	/**
	 * Drops a packet unless its body decodes from Base64 to text wrapped in braces, parses, has
	 * type 1 or 2 and a sender. It also drops text that is empty after trimming and gifts whose
	 * type is not 1.
	 */
	public class IncomingListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {
			ChatMessage chatMessage = null;

			Message message = (Message) packet;

			String msgBody = message.getBody();
			if (!TextUtils.isEmpty(msgBody)) {
				String newMsgBody = null;
				try {
					// A decode failure leaves newMsgBody null, which the check below treats as
					// empty.
					newMsgBody = Base64Coder.decodeString(msgBody);
				} catch (Exception e1) {
					AppLogger.warn(TAG, "Base64Coder.decodeString Exception:" + e1.getMessage());
				}

				AppLogger.debug(TAG, "decode msg: " + newMsgBody);
				if (!TextUtils.isEmpty(newMsgBody) && newMsgBody.startsWith("{") && newMsgBody.endsWith("}")) {
					MessageEntity messageEntity = MessageEntity.fromJson(newMsgBody);
					if (messageEntity != null) {
						JSONObject jsonObject = messageEntity.toJsonObject();
						int messageType;
						try {
							// getInt throws when "type" is missing; the catch leaves chatMessage
							// null, so the packet is dropped.
							messageType = jsonObject.getInt("type");
							switch (messageType) {
							case 1:
								chatMessage = JsonUtils.fromJsonSafe(jsonObject.toString(), TextChatMessage.class);
								break;
							case 2:
								chatMessage = JsonUtils.fromJsonSafe(jsonObject.toString(), GiftChatMessage.class);
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (chatMessage != null && chatMessage.getFromUser() != null) {
							// 过滤空消息
							if (chatMessage.getMessageType() == 1) {

								TextChatMessage textChatMessage = (TextChatMessage) chatMessage;
								String text = textChatMessage.getText();

								if (TextUtils.isEmpty(text)) {
									return;
								}

								// Whitespace-only text is dropped; "  hi " is stored as "hi".
								text = text.trim();

								if (TextUtils.isEmpty(text)) {
									return;
								}

								textChatMessage.setText(text);
							} else if (chatMessage.getMessageType() == 2) {
								GiftChatMessage giftChatMessage = (GiftChatMessage) chatMessage;
								int giftType = giftChatMessage.getGiftType();

								if (giftType != 1) {
									return;
								}
							}

							chatMessage.setMessageId(message.getPacketID());

							// Messages with a delayed-delivery stamp keep that original time;
							// others get the current clock time.
							DelayInfo delayInfo = (DelayInfo) message.getExtension("delay", "urn:xmpp:delay");
							long timeMillis;
							if (delayInfo != null) {
								timeMillis = delayInfo.getStamp().getTime();
							} else {
								timeMillis = ClockTimer.getClockMillis();
							}
							chatMessage.setTime(timeMillis);

							incomingMessages.add(chatMessage);

							flushIncomingMessages();
						}

						AppLogger.debug(TAG, "chatMessage:" + chatMessage);
					}
				}
			}
		}
	}

	/**
	 * The count comes from getOccupantsCount; the names are gathered only for logging. An event is
	 * posted only on change, so 3 followed by 3 posts nothing.
	 */
	private int refreshOccupants() {
		int occupantCount = 0;
		MultiUserChat chat = this.chat;
		if (chat != null) {
			List<String> occupantList = new ArrayList<String>();
			occupantCount = chat.getOccupantsCount();
			Iterator<String> iterator = chat.getOccupants();
			while (iterator.hasNext()) {
				String occupant = iterator.next();
				String occupantName = occupant.substring(occupant.indexOf("/") + 1);
				occupantList.add(occupantName);
			}
			AppLogger.info(TAG, "multiChat.getOccupantsCount():" + occupantCount);
			AppLogger.debug(TAG, "getMembers members:" + occupantList);
			AppLogger.debug(TAG, "getMembers size:" + occupantList.size());
		}

		if (this.occupantCount != occupantCount) {
			this.occupantCount = occupantCount;
			postOccupantCount(occupantCount);
		}

		return occupantCount;
	}

	public int getOccupantCount() {
		return occupantCount;
	}

	private void postOccupantCount(int occupantCount) {
		IntHolder intHolder = new IntHolder();
		intHolder.setValue(occupantCount);
		EventBus.getDefault().post(intHolder);
	}

	private long lastUpdateTime = 0;
	/**
	 * Filled by collectMessages in refresh mode with the newest unread messages, oldest first.
	 */
	private List<ChatMessage> visibleMessages = Collections.synchronizedList(new ArrayList<ChatMessage>());

	/**
	 * Looks at the last four messages at most, newest first. In read mode it marks all of them
	 * read when forceRead is set, otherwise only those with a readTime. In refresh mode it stops
	 * at the first read message, stamps readTime and inserts at the front. Example: six messages
	 * with the last two unread gives startPosition 2, adds messages 5 and 4, breaks at 3, and
	 * leaves [4, 5].
	 */
	private void collectMessages(final boolean processRead, final boolean forceRead) {
		ThreadUtils.post(new Runnable() {

			@Override
			public void run() {
				if (!UplusUtils.isCollectionEmpty(messages)) {
					int startPosition = messages.size() - 4;
					if (startPosition < 0) {
						startPosition = 0;
					}

					final long currentTime = ClockTimer.getClockMillis();

					visibleMessages.clear();
					for (int i = messages.size() - 1; i >= startPosition; i--) {
						ChatMessage chatMessage = messages.get(i);
						if (processRead) {
							if (forceRead) {
								chatMessage.setRead(true);
							} else {
								if (chatMessage.getReadTime() > 0) {
									chatMessage.setRead(true);
								}
							}
						} else {
							if (chatMessage.isRead()) {
								break;
							}

							chatMessage.setReadTime(currentTime);
							visibleMessages.add(0, chatMessage);
						}
					}

					lastUpdateTime = currentTime;
				}
			}
		});
	}

	/**
	 * true marks all of the last four read; false marks only those already shown.
	 */
	public void showMessages(boolean scrollToEnd) {
		collectMessages(true, scrollToEnd);
	}

	/**
	 * The hide decision is a separate post queued after collectMessages' post, so it sees the list
	 * that collectMessages has just built.
	 */
	public void refreshMessages() {
		collectMessages(false, false);

		ThreadUtils.post(new Runnable() {

			@Override
			public void run() {
				if (!UplusUtils.isCollectionEmpty(visibleMessages)) {
					scheduleHide();
				} else {
					cancelHide();
				}
			}
		});
	}

	public List<ChatMessage> getVisibleMessages() {
		return visibleMessages;
	}

	private Handler handler = ThreadUtils.getHandler();

	private void cancelHide() {
		handler.removeCallbacks(hideMessagesRunnable);
	}

	/**
	 * Removing first keeps only one pending hide, so each refresh restarts the 10000 ms wait.
	 */
	private void scheduleHide() {
		handler.removeCallbacks(hideMessagesRunnable);
		handler.postDelayed(hideMessagesRunnable, 10000L);
	}

	/**
	 * Marks the shown messages read, then flushes so subscribers get a new event and redraw.
	 */
	private Runnable hideMessagesRunnable = new Runnable() {

		@Override
		public void run() {
			AppLogger.debug(TAG, "mHideMessageListRunnable run");
			ChatRoomManager.getInstance().showMessages(false);
			flushIncomingMessages();
		}
	};

	/**
	 * Added to on the listener's thread; messages is changed only inside ThreadUtils posts.
	 */
	private List<ChatMessage> incomingMessages = Collections.synchronizedList(new ArrayList<ChatMessage>());
	private List<ChatMessage> messages = Collections.synchronizedList(new ArrayList<ChatMessage>());
}
