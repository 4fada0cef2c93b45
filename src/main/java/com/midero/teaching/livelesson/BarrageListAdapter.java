/*
 * Renders a chat list that shows at most the four newest messages, each as one styled line.
 * getCount caps the row count at four, and getItem shifts each row position onto the tail of the
 * message list. getView recycles rows through a ViewHolder and fills them from buildMessage.
 * buildMessage writes the sender label in a colour chosen by who sent the message, then adds
 * either the text or a gift line with an icon. One SpannableStringBuilder is cleared and refilled
 * for every row, so each call's result replaces the previous one.
 */
package com.midero.teaching.livelesson;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class BarrageListAdapter extends BaseAdapter {
    private static final String TAG = BarrageListAdapter.class.getSimpleName();
    private Context context;
    private List<ChatMessage> messages;
    private UserInfo           currentUser;
    private String             currentAccountId;
    /**
     * Recomputed on every getCount call rather than tracked as messages change.
     */
    private int                count              = 0;
    private String             teacherLabel       = ResourceCache.getString(R.string.teacher);
    private String             meLabel            = ResourceCache.getString(R.string.me);
    /**
     * Shared by every buildMessage call; the same instance is returned each time, so a caller must
     * use it before the next row is built.
     */
    private SpannableStringBuilder messageBuilder      = new SpannableStringBuilder();
    private ForegroundColorSpan    blueSpan           = new ForegroundColorSpan(
                                                               ResourceCache
                                                                       .getColor(R.color.text_color_blue));
    private ForegroundColorSpan    redSpan            = new ForegroundColorSpan(
                                                               ResourceCache
                                                                       .getColor(R.color.text_color_red));
    private SpannableStringBuilder giftText;
    private ForegroundColorSpan    defaultSpan        = new ForegroundColorSpan(
                                                              ResourceCache.getColor(R.color.text_color0));

    public BarrageListAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
        // The constructor calls getAccountId on the user at once, so UserInfoManager must already
        // hold a user when the adapter is created.
        currentUser = UserInfoManager.getInstance().getUserInfo();
        currentAccountId = currentUser.getAccountId();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, and anything above four is clamped: ten messages give a
        // count of 4.
        count = (messages == null) ? 0 : messages.size();
        if (count > 4) {
            count = 4;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Maps row positions onto the last four messages: with 10 messages, row 0 reads index 6
        // and row 3 reads index 9; with four or fewer, positions are used as they are.
        if (messages.size() > 4) {
            position = position + messages.size() - 4;
        }

        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ChatMessage message = (ChatMessage) getItem(position);
        if (convertView == null) {
            // New rows are inflated without a parent and get their holder stored as the tag, so
            // recycled rows skip findViewById.
            convertView = LayoutInflater.from(context).inflate(R.layout.barrage_list_item_layout,
                    null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SpannableStringBuilder messageText = buildMessage(message);
        holder.contentText.setText(messageText);
        return convertView;
    }

    private SpannableStringBuilder buildMessage(ChatMessage message) {
        // Clearing first drops the text and spans left by the previous row.
        messageBuilder.clear();
        if (message != null) {
            UserInfo user = message.getFromUser();
            ForegroundColorSpan span = defaultSpan;
            // Own messages get the "me" label in the default colour, non-students get last name
            // plus the teacher label in red, and other students get their user name in blue.
            if (currentAccountId != null && currentAccountId.equals(user.getAccountId())) {
                messageBuilder.append(meLabel);
            } else if (!user.isStudent()) {
                messageBuilder.append(user.getLastName() + teacherLabel);
                span = redSpan;
            } else {
                messageBuilder.append(user.getUserName());
                span = blueSpan;
            }
            if (message.getMessageType() == 1) {
                messageBuilder.append(":");
            }
            // The colour spans only the label typed so far; SPAN_INCLUSIVE_EXCLUSIVE keeps text
            // appended later at the end outside it.
            messageBuilder.setSpan(span, 0, messageBuilder.length(),
                    SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
            if (message.getMessageType() == 1) {
                // Type 1 is cast to TextChatMessage, so any type-1 message must be that class.
                TextChatMessage textMessage = (TextChatMessage) message;
                messageBuilder.append(textMessage.getText());
            } else if (message.getMessageType() == 2) {
                // For type 2 the label plus a space is cut to 6 by truncateString, rebuilt and
                // recoloured (clearing removed the first span), then the gift text with a 10dp
                // icon is appended.
                messageBuilder.append(" ");
                Drawable icon = ResourceCache.getCachedDrawable(R.drawable.gift_applause_small);
                icon.setBounds(0, 0, UplusUtils.dpToPx(context, 10.0F),
                        UplusUtils.dpToPx(context, 10.0F));
                giftText = UplusUtils.addDrawableSpans(ResourceCache.getString(R.string.gift_message),
                		new Drawable[] { icon });
                String text = UplusUtils.truncateString(messageBuilder.toString(), 6);
                messageBuilder.clear();
                messageBuilder.append(text);
                messageBuilder.setSpan(span, 0, messageBuilder.length(),
                        SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
                messageBuilder.append(giftText);
            }
        }

        return messageBuilder;
    }

    private ViewHolder createViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
        return holder;
    }

    class ViewHolder {
        private TextView contentText;
    }
}
