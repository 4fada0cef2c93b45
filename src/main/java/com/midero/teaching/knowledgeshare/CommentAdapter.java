/*
 * Feeds a list of KnowledgeShareComment objects into list rows. A row is inflated from
 * list_item_comment only when no recycled view is passed in, and its child views are cached in a
 * ViewHolder kept as the row's tag. getView binds the name, the avatar, the content (with an
 * optional reply prefix) and a date line. The date line's text and colour depend on whether the
 * comment is a system comment, comes from a system user, or comes from a regular user. The setters
 * only change fields and none calls notifyDataSetChanged, so the caller must do that for visible
 * rows to refresh.
 */
package com.midero.teaching.knowledgeshare;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private Context context;
	private List<KnowledgeShareComment> comments;
	private ImageLoader imageLoader;
	private ClipboardManager clipboardManager;
	/**
	 * When true and the comment has a recipient name, bindContent shows the content as a coloured
	 * "回复 name : content" HTML line.
	 */
	private boolean showReplyPrefix = true;
	/* 评论内容的最大行数 */
	private int maxLines = Integer.MAX_VALUE;
	/**
	 * When false, avatars of users whose identity is not 0 get no listener that opens the teacher
	 * info screen.
	 */
	private boolean avatarClickable = true;

	public CommentAdapter(Context context, List<KnowledgeShareComment> comments) {
		this.context = context;
		this.comments = comments;
		// Must run after context is assigned, because it fetches the clipboard service from that
		// context.
		initialize();
	}

	public void setShowReplyPrefix(boolean showReplyPrefix) {
		this.showReplyPrefix = showReplyPrefix;
	}

	private void initialize() {
		//获取剪贴板管理器:
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}

	public void setComments(List<KnowledgeShareComment> comments) {
		// Only swaps the reference; getCount reads it on the next layout pass, and a null list
		// gives zero rows.
		this.comments = comments;
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than failing.
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		// Has no bounds or null check; getView only calls it with positions below getCount.
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so an ID follows the slot and not the comment when the
		// list changes.
		return position;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		final KnowledgeShareComment comment = (KnowledgeShareComment) getItem(position);
		ViewHolder viewHolder = null;
		// A recycled row already has a holder in its tag; only a fresh inflation needs
		// findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_comment, null);
			viewHolder = createViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			// Only the system branch below makes the offline reason views and the system block
			// visible again, so a row recycled from a system comment would otherwise keep showing
			// them.
			viewHolder = (ViewHolder) convertView.getTag();
			/* 把离线理由，右侧理由信息隐藏 */
			viewHolder.offReasonText.setVisibility(View.GONE);
			viewHolder.offReasonDes.setVisibility(View.GONE);
			viewHolder.systemMsgRl.setVisibility(View.GONE);
		}
		AppLogger.debug("reply",comment.toString());
		// userInfo is not filled from JSON, so it must be set with setUserInfo before the comment
		// reaches this adapter; a null value throws here.
		viewHolder.nameText.setText(comment.getUserInfo().getFullName());
		String replyName = null;
		if (comment.getToUserInfo() != null) {
			replyName = comment.getToUserInfo().getFullName();
		}
		// Bound before the status switch, so for non-system comments status 3 or 4 overwrites this
		// text.
		bindContent(viewHolder.contentText, replyName,
				comment.getContentText());
		// Identity 0 picks the alternate avatar options (true is passed).
		DisplayImageOptions options = UplusUtils
				.getAvatarOptions(comment.getUserInfo().getIdentity() == 0);
		imageLoader.displayImage(comment.getUserInfo().getPhotoPath(),
				viewHolder.headImg, options);
		
		// Identity 0 rows get no avatar click and a hidden tAddView; every other identity shows
		// tAddView.
		if (comment.getUserInfo().getIdentity() == 0) {
			viewHolder.headImg.setOnClickListener(null);
			viewHolder.headImg.setClickable(false);
			viewHolder.tAddView.setVisibility(View.GONE);
		} else {
			// On a recycled row an old listener may still be attached; setClickable(false) in the
			// else branch stops it from firing.
			if (avatarClickable && !comment.isSystem()) {
				viewHolder.headImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.openTeacherInfo(context,comment.getUserInfo().getUserId(),false);
					}
				});
			} else {
				viewHolder.headImg.setClickable(false);
			}
			viewHolder.tAddView.setVisibility(View.VISIBLE);
		}
		
			
		// Integer division by 1000 converts the stored time to the unit formatRelativeTime takes.
		// For example, 1234567 becomes 1234.
		String createTime = UplusUtils
				.formatRelativeTime(comment.getInsertTime() / 1000);
		if (comment.isSystem()) {
			viewHolder.nameText.setText(comment.getUserInfo().getFullName());
			viewHolder.systemMsgRl.setVisibility(View.VISIBLE);
			viewHolder.isSystemImage.setVisibility(View.VISIBLE);
			viewHolder.dateText.setText(ResourceCache
					.getString(R.string.come_from_ztmomo)
					+ UplusUtils.getDoubleSpace() + createTime);
			viewHolder.nameText.setTextColor(ResourceCache.getColor(R.color.text_color_orange));
			// Only sysType 0 shows the offline reason label and text; other types leave them
			// hidden by the reset done for recycled rows.
			if(comment.getSysType() == 0){
				viewHolder.offReasonText.setVisibility(View.VISIBLE);
				viewHolder.offReasonDes.setVisibility(View.VISIBLE);
				//离线理由
				viewHolder.offReasonText.setText(comment.getOffLineReason());
			}
			// 原帖子
			viewHolder.orgContentText.setText(comment.getOriginal());
		} else {
			// Builds the prefix "city + grade or phase + double space". For example, city "A" with
			// phase "B" gives "AB" plus the double space before the time; with both parts empty
			// the date line is just the time.
			String cityNameAndGrade = "";
			// System users keep the regular layout but get the orange name and the "come from"
			// label, like system comments.
			if (!comment.isSysUser()) {
				StringBuilder builder = new StringBuilder();
				if (!TextUtils.isEmpty(comment.getUserInfo().getCity())) {
					builder.append(comment.getUserInfo().getCity());
				}
				if(comment.getUserInfo().getIdentity() == 0){
					builder.append(comment.getUserInfo().getGrade());
				}else{
					builder.append(comment.getUserInfo().getPhase());
				}
				if (builder.length() > 0) {
					cityNameAndGrade = builder.toString()
							+ UplusUtils.getDoubleSpace();
				}
				viewHolder.isSystemImage.setVisibility(View.INVISIBLE);
				viewHolder.nameText.setTextColor(ResourceCache.getColor(R.color.text_color2));
				viewHolder.dateText.setText(cityNameAndGrade + createTime);
			} else {
				viewHolder.isSystemImage.setVisibility(View.VISIBLE);
				viewHolder.nameText.setTextColor(ResourceCache.getColor(R.color.text_color_orange));
				viewHolder.dateText.setText(ResourceCache.getString(R.string.come_from_ztmomo)
						+ UplusUtils.getDoubleSpace() + createTime);
			}
			// Status 3 (offline) and 4 (deleted) replace the content with fixed strings; other
			// values keep the text from bindContent.
			switch (comment.getStatus()) {
			/* 下线 */
			case 3:
				viewHolder.contentText.setText(context.getResources()
						.getString(R.string.comment_offline));
				break;
			
			/* 评论被删除 */
			case 4:
				viewHolder.contentText.setText(context.getResources()
						.getString(R.string.comment_deleted));
				break;
			}
		}

		return convertView;
	}

	private void bindContent(TextView contentText, String replyName,
			String contentTxt) {
		// For replyName "Li" and content "hi" this shows 回复 in grey, Li in blue, then " : hi".
		// String.valueOf turns null content into the text "null" here, while the plain branch
		// passes null straight to setText.
		if (showReplyPrefix && !TextUtils.isEmpty(replyName)) {
			// 用户输入的文字先转义，避免被当作HTML解析
			contentText.setText(Html
					.fromHtml("<font color='#404040'>回复</font>"
							+ "<font color='#5682b1'>" + TextUtils.htmlEncode(replyName) + "</font>"
							+ " : " + TextUtils.htmlEncode(String.valueOf(contentTxt))));
		} else {
			contentText.setText(contentTxt);
		}
	}

	/**
	 * Called once per inflated row. maxLines is applied here and not in getView, so it is fixed
	 * when the holder is created.
	 */
	private ViewHolder createViewHolder(View cellView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.nameText = (TextView) cellView.findViewById(R.id.name_text);
		viewHolder.dateText = (TextView) cellView.findViewById(R.id.date_text);
		viewHolder.contentText = (TextView) cellView
				.findViewById(R.id.content_text);
		viewHolder.headImg = (ImageView) cellView.findViewById(R.id.head_img);
		viewHolder.baseEditLayout = cellView
				.findViewById(R.id.base_edit_layout);
		viewHolder.submitBtn = cellView.findViewById(R.id.submit_btn);
		viewHolder.isSystemImage = (ImageView) cellView
				.findViewById(R.id.is_system);
		// 设置最大显示行数
		viewHolder.contentText.setMaxLines(maxLines);
		//系统消息
		viewHolder.systemMsgRl = (RelativeLayout) cellView.findViewById(R.id.system_msg_rl);
		viewHolder.tAddView = (ImageView) cellView.findViewById(R.id.t_add_view);
		viewHolder.offReasonDes = (TextView) cellView.findViewById(R.id.off_reason_des);
		viewHolder.orgContentText = (TextView) cellView.findViewById(R.id.org_content_text);
		viewHolder.offReasonText = (TextView) cellView
				.findViewById(R.id.off_reason_text);
		return viewHolder;
	}
	/**
	 * Takes effect only for rows bound after the call.
	 */
	public void setAvatarClickable(boolean avatarClickable) {
		this.avatarClickable = avatarClickable;
	}

	/**
	 * Caches the row's child views so that rebinding avoids repeated findViewById calls.
	 */
	public class ViewHolder {
		TextView nameText;
		TextView dateText;
		TextView contentText;
		ImageView headImg;
		public View baseEditLayout;
		public View submitBtn;
		private ImageView isSystemImage;
		/** 离线理由 */
		private TextView offReasonText;
		/** 原帖子 */
		private TextView orgContentText;
		/** "离线理由" */
		private TextView offReasonDes;
		private RelativeLayout systemMsgRl;
		private ImageView tAddView;
	}

}
