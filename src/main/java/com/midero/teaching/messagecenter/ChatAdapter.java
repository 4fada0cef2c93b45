/*
 * Shows a conversation as a list of chat rows, choosing one of two row layouts by whether the
 * sender's identity type equals the local user's. getItemViewType picks the layout, and getView
 * inflates a row only when none is recycled, caches its child views in a ViewHolder, then binds
 * avatar, text, an optional link and a timestamp. The timestamp appears only when a message is
 * more than five minutes after the one before it. The list is held by reference and replaced
 * through setItems, which also redraws the list.
 */
package com.midero.teaching.messagecenter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.openactivity.OpenActivityUtils;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 消息列表
 *
 */
public class ChatAdapter extends BaseAdapter {

	/**
	 * Not read anywhere in this class.
	 */
	private String tag = ChatAdapter.class.getName();
	private List<MessageItemBean> items;
	private Context context;
	private String currentUserKey = UserInfoManager.getInstance().getStoredAccount();
	private int localIdentityType;
	private ImageLoader imageLoader;
	/**
	 * Recomputed from the previous item on every getView call, so it carries nothing between
	 * calls.
	 */
	private long lastInsertTime;
	/**
	 * 1 * 5 * 60 * 1000 = 300,000 ms, that is five minutes.
	 */
	private final static Long TIME_GAP_MILLIS = 1 * 5 * 60 * 1000L;

	public ChatAdapter(Context context, List<MessageItemBean> items) {
		this.items = items;
		this.context = context;
		// Read once here, so a later change of the user's identity is not seen by this adapter.
		localIdentityType = UserInfoManager.getInstance().getUserInfo().getIdentityType();
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 1 for rows sent with the local identity type and 0 otherwise; the value must
		// stay below getViewTypeCount.
		return items.get(position).getSenderIdentity() == localIdentityType ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the ListView recycle a row only into the same layout, so a reused holder
		// always matches the current type.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0:
				convertView = View.inflate(context, R.layout.message_chat_list_item_type_other_user_layout, null);
				break;
			case 1:
				convertView = View.inflate(context, R.layout.message_chat_list_item_type_local_user_layout, null);
				break;
			}
			holder.avatarView = (ImageView) convertView.findViewById(R.id.head_img);
			holder.messageText = (TextView) convertView.findViewById(R.id.msg_text_tv);
			holder.timeText = (TextView) convertView.findViewById(R.id.time_des_tv);
			// Used below without a null check, so both layouts must contain t_add_view.
			holder.addView = convertView.findViewById(R.id.t_add_view);
			holder.linkText = (TextView) convertView.findViewById(R.id.link_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MessageItemBean item = items.get(position);
		// Set again on every bind so a recycled row's listener captures the current item rather
		// than an older one.
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a local user of identity 0 tapping the avatar of a sender with identity 1
				// opens that teacher's profile; other taps do nothing.
				if (localIdentityType == 0 && item.getSenderIdentity() == 1) {
					ActivityNavigator.openTeacherInfo(context, item.getTeacherAccountId(), false);
				}
			}
		});

		// Identity 0 takes the student photo, 1 the teacher photo and shows the extra view, and
		// any other value passes studentAccountId as the photo id.
		boolean student = item.getSenderIdentity() == 0;
		DisplayImageOptions options = UplusUtils.getAvatarOptions(student);

		String headPhotoId = null;
		if (student) {
			headPhotoId = item.getStudentPhoto();
			holder.addView.setVisibility(View.GONE);
		} else {
			if (item.getSenderIdentity() == 1) {
				headPhotoId = item.getTeacherPhoto();
				holder.addView.setVisibility(View.VISIBLE);
			} else {
				headPhotoId = item.getStudentAccountId();
				holder.addView.setVisibility(View.GONE);
			}
		}
		
		imageLoader.displayImage(UrlHelper.resolveUrl(headPhotoId), holder.avatarView, options);

		holder.messageText.setText(item.getText());

		// Only layouts that contain link_text get a link; a blank link text hides it.
		if (holder.linkText != null) {
			if (UplusUtils.isStringBlank(item.getLinkText())) {
				holder.linkText.setVisibility(View.GONE);
			} else {
				holder.linkText.setVisibility(View.VISIBLE);
				holder.linkText.setText(item.getLinkText());
				holder.linkText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OpenActivityUtils.openActivityFromUrl((Activity) context, item.getLink());
					}
				});
			}
		}
		// Example: previous message at 1,000,000 ms, this one at 1,400,000 ms gives a gap of
		// 400,000 > 300,000, so the time is shown; the first row compares against 0, so any
		// nonzero time shows.
		lastInsertTime = (position == 0) ? 0 : items.get(position - 1).getInsertTime();

		// A zero insert time always hides the timestamp.
		if (item.getInsertTime() == 0) {
			holder.timeText.setVisibility(View.GONE);
		} else if (item.getInsertTime() - lastInsertTime > TIME_GAP_MILLIS) {
			String timeDes = UplusUtils.formatSmartDate(item.getInsertTime());
			holder.timeText.setText(timeDes);
			holder.timeText.setVisibility(View.VISIBLE);
		} else {
			holder.timeText.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Keeps the given list itself, so later changes to it appear after the next notify.
	 */
	public void setItems(List<MessageItemBean> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView avatarView;
		TextView messageText;
		TextView timeText;
		View addView;
		TextView linkText;
	}

}
