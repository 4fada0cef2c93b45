/*
 * Binds a list of MessageItemBean contacts to rows of a list view. Each row uses one of three
 * layouts, chosen by the contact's own type and by the logged-in user's identity type, which is
 * read once when the adapter is built. getView inflates a row only when the list supplies no
 * recycled view, and keeps the looked-up child views in a ViewHolder stored as the row's tag so
 * later bindings skip findViewById. setContacts swaps in a new list and asks the list view to
 * redraw.
 */
package com.midero.teaching.messagecenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {
    private List<MessageItemBean> contacts;
    private Context context;
    /**
     * Read only in the constructor, so a change to the user's identity type takes effect only when
     * a new adapter is built.
     */
    private int identityType;
    private ImageLoader imageLoader;

    public ContactListAdapter(Context context, List<MessageItemBean> contacts) {
        this.contacts = contacts;
        this.context = context;
        identityType = UserInfoManager.getInstance().getUserInfo().getIdentityType();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // The contacts list must be non-null; the adapter reads it directly for size and items.
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The list view uses this value to keep separate pools of recycled rows, so each contact type
     * must fall in 0..2 to match getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        MessageItemBean contact = contacts.get(position);
        return contact.getContactType();
    }

    @Override
    public int getViewTypeCount() {
        // One count each for contact types 0, 1 and 2, the cases getView inflates.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // The list view recycles rows only within the same view type, so a recycled row already
        // has the right layout and its holder in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Type 1 takes the student or teacher row layout depending on identity type; types 0
            // and 2 share the system-user layout.
            switch (getItemViewType(position)) {
                case 1:
                    if (identityType == 0) {
                        convertView = View.inflate(context, R.layout.student_contact_list_item_layout, null);
                    } else {
                        convertView = View.inflate(context, R.layout.teacher_contact_list_item_layout, null);
                    }
                    break;
                case 0:
                case 2:
                    convertView = View.inflate(context, R.layout.system_user_contact_list_item_layout, null);
                    break;
                default:
                    break;
            }

            viewHolder.headImage = (ImageView) convertView.findViewById(R.id.head_img);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_name_text);
            viewHolder.messageText = (TextView) convertView.findViewById(R.id.msg_text_tv);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.time_des_tv);
            viewHolder.unreadCount = (TextView) convertView.findViewById(R.id.unread_count);
            convertView.setTag(viewHolder);
            // studentDesc is looked up only for identity type 1, and the binding below touches it
            // only under the same test, so the other layouts need not contain that view.
            if (identityType == 1) {
                viewHolder.studentDesc = (TextView) convertView.findViewById(R.id.student_des_tv);
                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MessageItemBean contact = contacts.get(position);
        DisplayImageOptions options = UplusUtils.getAvatarOptions(identityType != 0);
        imageLoader.displayImage(UrlHelper.resolveUrl(contact.getContactPhoto()), viewHolder.headImage, options);
        int itemViewType = getItemViewType(position);
        // Types 0 and 2 show the name cut to 5; type 1 shows phase, subject and name joined with
        // no cut for identity type 0, or the name cut to 8 otherwise.
        if (itemViewType != 1) {
            viewHolder.nameText.setText(UplusUtils.truncateString(contact.getContactName(), 5));
        } else if (identityType == 0) {
            viewHolder.nameText.setText(contact.getPhase() + contact.getSubject() + contact.getContactName());
        } else {
            viewHolder.nameText.setText(UplusUtils.truncateString(contact.getContactName(), 8));
        }
        String stuDesc = contact.getGrade();
        String city = contact.getCity();
        // With no city the line is the grade alone; otherwise it is the grade, a space, then the
        // city cut to 4.
        if ((identityType == 1)) {
            if (city == null) {
                viewHolder.studentDesc.setText(stuDesc);
            } else {
                viewHolder.studentDesc.setText(stuDesc + " " + UplusUtils.truncateString(city, 4));
            }
        }

        if (UplusUtils.isStringBlank(contact.getLastMsnText())) {
            viewHolder.messageText.setText(R.string.not_contact_yet_tip);
        } else {
            viewHolder.messageText.setText(contact.getLastMsnText());
        }

        int unreadCount = contact.getUnreadCount();
        // Every branch sets visibility because a recycled row keeps its last state; for example
        // 150 shows "99+", 7 shows "7", and 0 hides the badge with GONE so it takes no space.
        if (unreadCount != 0) {
            String unreadMessageCountText = unreadCount > 99 ? "99+" : "" + unreadCount;
            viewHolder.unreadCount.setText(unreadMessageCountText);
            viewHolder.unreadCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.unreadCount.setVisibility(View.GONE);
        }

        // A time of 0 hides the label with INVISIBLE, which keeps its space in the row, unlike the
        // badge above.
        if (contact.getLastMsnTime() == 0) {
            viewHolder.timeText.setVisibility(View.INVISIBLE);
        } else {
            String timeText = UplusUtils.formatSmartDateShort(contact.getLastMsnTime());
            viewHolder.timeText.setText(timeText);
            viewHolder.timeText.setVisibility(View.VISIBLE);
        }
        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Keeps the caller's list by reference, so the adapter and the caller share one list.
     */
    public void setContacts(List<MessageItemBean> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView headImage;
        TextView nameText;
        TextView messageText;
        TextView timeText;
        TextView unreadCount;
        TextView studentDesc;
    }
}
