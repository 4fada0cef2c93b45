/*
 * Adapter that shows each chat message as one colored line of text, with its own row layout for
 * gift messages. getView picks the layout through getItemViewType, reuses recycled rows through a
 * ViewHolder, and fills the row's single TextView from buildMessage. buildMessage writes into one
 * SpannableStringBuilder owned by the adapter, so each row's text is rebuilt from scratch every
 * time the row is bound.
 */
package com.midero.teaching.livelesson;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.message.ChatMessage;
import com.midero.teaching.message.TextChatMessage;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import java.util.List;

/**
 * 消息列表用到的adapter，list的item有两个layout：文本消息和礼物消息
 */
public class ChatMessageAdapter extends BaseAdapter {
	private static final String TAG = ChatMessageAdapter.class.getSimpleName();
	private Context context;
	private List<ChatMessage> messages;
	private UserInfo userInfo;
	/**
	 * Read once in the constructor; messages whose sender has this id are labeled with meLabel.
	 */
	private String accountId;
	private String teacherLabel = ResourceCache.getString(R.string.teacher);
	private String meLabel = ResourceCache.getString(R.string.me);
	/**
	 * Shared by every row; buildMessage clears it first, so a returned value is only valid until
	 * the next call.
	 */
	private SpannableStringBuilder textBuilder = new SpannableStringBuilder();;
	private ForegroundColorSpan blueSpan = new ForegroundColorSpan(
			ResourceCache.getColor(R.color.text_color_blue));
	private ForegroundColorSpan redSpan = new ForegroundColorSpan(
			ResourceCache.getColor(R.color.text_color_red));
	private ForegroundColorSpan defaultSpan = new ForegroundColorSpan(
			ResourceCache.getColor(R.color.text_color0));
	private SpannableStringBuilder lastGiftText;

	public ChatMessageAdapter(Context context, List<ChatMessage> messages) {
		super();
		this.context = context;
		this.messages = messages;
		userInfo = UserInfoManager.getInstance().getUserInfo();
		accountId = userInfo.getAccountId();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list never asks for a row.
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage item = (ChatMessage) getItem(position);
		ViewHolder holder = null;
		// A recycled convertView comes from a row of the same view type, so its tag is always the
		// ViewHolder set below.
		if (convertView == null) {
			View itemView = null;
			if (getItemViewType(position) == 1) {
				itemView = LayoutInflater.from(context).inflate(
						R.layout.multi_chat_message_list_item_gift_layout,
						null);
			} else {
				itemView = LayoutInflater.from(context).inflate(
						R.layout.multi_chat_message_list_item_layout, null);
			}
			holder = createViewHolder(itemView);
			itemView.setTag(holder);
			convertView = itemView;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SpannableStringBuilder contentText = buildMessage(item);
		holder.contentText.setText(contentText);
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage item = (ChatMessage) getItem(position);
		// 消息类型 1: 文本消息, 2: 礼物消息
		return item.getMessageType() == 2 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Builds the sender label, then the content: the viewer's own messages use meLabel in the
	 * default color, non-students get their last name plus teacherLabel in red, and students get
	 * their user name in blue. For example, a text message "hi" from a student named Ann becomes
	 * "Ann:hi" with only "Ann:" blue. A null item returns the cleared, empty builder.
	 */
	private SpannableStringBuilder buildMessage(ChatMessage item) {
		textBuilder.clear();
		if(item !=null){
			UserInfo sender = item.getFromUser();
			ForegroundColorSpan colorSpan = defaultSpan;
			if (accountId != null && accountId.equals(sender.getAccountId())) {
				textBuilder.append(meLabel);
				colorSpan = defaultSpan;
			} else if (!sender.isStudent()) {
				textBuilder.append(sender.getLastName() + teacherLabel);
				colorSpan = redSpan;
			} else {
				textBuilder.append(sender.getUserName());
				colorSpan = blueSpan;
			}
			if (item.getMessageType() == 1) {
				textBuilder.append(":");
			}
			// INCLUSIVE_EXCLUSIVE does not extend the span over text appended at its end, so the
			// message body keeps the TextView's own color.
			textBuilder.setSpan(colorSpan, 0, textBuilder.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (item.getMessageType() == 1) {
				TextChatMessage textMsg = (TextChatMessage) item;
				textBuilder.append(textMsg.getText());
			} else if (item.getMessageType() == 2) {
				// The space lands after the span's end, so it stays uncolored and becomes part of
				// the name string that is truncated below.
				textBuilder.append(" ");
				Drawable giftIcon = ResourceCache
						.getCachedDrawable(R.drawable.gift_applause_small);
				giftIcon.setBounds(0, 0, UplusUtils.dpToPx(context, 10.0F), UplusUtils.dpToPx(
						context, 10.0F));
				lastGiftText = UplusUtils.addDrawableSpans(ResourceCache.getString(R.string.gift_message),new Drawable[]{giftIcon});
				String giverName = textBuilder.toString();
				// The label and its trailing space go through truncateString with 6; clearing the
				// builder also drops the old span, so the span is set again on the shortened name.
				giverName = UplusUtils.truncateString(giverName, 6);
				textBuilder.clear();
				textBuilder.append(giverName);
				
				textBuilder.setSpan(colorSpan, 0, textBuilder.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				textBuilder.append(lastGiftText);
			}
		}
		return textBuilder;
	}

	private ViewHolder createViewHolder(View itemView) {
		ViewHolder holder = new ViewHolder();
		holder.contentText = (TextView) itemView.findViewById(R.id.content_text);
		return holder;
	}

	/**
	 * Keeps the looked-up TextView so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private TextView contentText;
	}
}
