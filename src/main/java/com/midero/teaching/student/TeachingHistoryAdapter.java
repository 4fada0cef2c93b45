/*
 * Binds a list of teaching-history records to list rows and reuses inflated rows through a holder
 * stored as each view's tag. Each row shows the title, thumbnail, teacher avatar and name, date,
 * duration and an upload or replay state label. A row can also show a month header with that
 * month's total duration. Clicking the thumbnail plays the replay when it is uploaded and not
 * overdue, going through a network check in playReplay. Clicking the avatar opens the teacher's
 * profile, and setItems swaps the backing list and redraws.
 */
package com.midero.teaching.student;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.TeachingHistoryDetailModle;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeachingHistoryAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept as is, not copied, so getCount and getView read whatever it holds;
	 * it must not be null.
	 */
	private List<TeachingHistoryDetailModle> items;
	private Activity context;
	private Map<String, Integer> indexById = new HashMap<String, Integer>();

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private List<ViewHolder> holders = new ArrayList<TeachingHistoryAdapter.ViewHolder>();

	private DisplayImageOptions imageOptions = UplusUtils
			.getDefaultImageOptions();
	private DisplayImageOptions avatarOptions = UplusUtils
			.getAvatarOptions(true);

	public TeachingHistoryAdapter(Activity context,
			List<TeachingHistoryDetailModle> items) {
		super();
		this.items = items;
		this.context = context;
	}

	/**
	 * notifyDataSetChanged makes the list view call getCount and getView again against the new
	 * list.
	 */
	public void setItems(List<TeachingHistoryDetailModle> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public TeachingHistoryDetailModle getHistoryDetail(int position) {
		return items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getHistoryDetail(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id names a slot rather than a record and shifts when items
		// are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TeachingHistoryDetailModle item = getHistoryDetail(position);

		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// Both state views are hidden first on a recycled row, because the branches below make
			// at most one of them visible; otherwise the other would keep the previous record's
			// visibility.
			holder.updateStateView.setVisibility(View.GONE);
			holder.updatePauseText.setVisibility(View.GONE);
		} else {
			holder = new ViewHolder();
			convertView = View.inflate(this.context,
					R.layout.student_teaching_history_list_item, null);
			// 顶部布局
			holder.sectionLayout = (LinearLayout) convertView
					.findViewById(R.id.section_layout);
			// 缩略图
			holder.thumbnailView = ((ImageView) convertView
					.findViewById(R.id.teaching_iv));
			// 老师头像
			holder.headImageView = ((ImageView) convertView
					.findViewById(R.id.head_img));
			// 头部时间布局
			holder.sectionLayout = (LinearLayout) convertView
					.findViewById(R.id.section_layout);
			// 头部时间布局的左边时间描述
			holder.sectionLeftText = (TextView) convertView
					.findViewById(R.id.section_left_text);
			// 头部时间布局的右边时间描述
			holder.sectionRightText = (TextView) convertView
					.findViewById(R.id.section_right_text);
			// 老师名字
			holder.itemNameText = (TextView) convertView
					.findViewById(R.id.item_name_text);
			// 时间描述
			holder.dayText = ((TextView) convertView
					.findViewById(R.id.day_text));
			// 耗时
			holder.costText = ((TextView) convertView
					.findViewById(R.id.cost_text));
			// 回放的状态图标
			holder.updateStateView = ((ImageView) convertView
					.findViewById(R.id.updatestate_iv));
			// 回放的状态描述
			holder.updatePauseText = ((TextView) convertView
					.findViewById(R.id.update_pause));
			// 课程标题
			holder.titleText = ((TextView) convertView
					.findViewById(R.id.title_tv));

			// Keeping the holder as the tag lets a later getView on this recycled view skip every
			// findViewById lookup.
			convertView.setTag(holder);
			holders.add(holder);
		}

		holder.titleText.setText(item.getTitle());
		imageLoader.displayImage(UrlHelper.resolveUrl(item.getImagePath()),
				holder.thumbnailView, imageOptions);
		imageLoader.displayImage(UrlHelper.resolveUrl(item.getPhotoPath()),
				holder.headImageView, avatarOptions);
		holder.itemNameText.setText(item.getFullName());
		holder.dayText.setText(UplusUtils.formatSmartDateTime(item
				.getCreateTime()));
		// The duration is formatted by formatClock with a null first argument and put into the
		// time_coast string template.
		String cost = TimeFormatter.formatClock(null, item.getCost());
		holder.costText.setText(context.getResources().getString(
				R.string.time_coast, cost));

		// 判断当前回放的状态（10 表示回放已上传）
		if (item.getUploadStatus() == 10) {
			// Uploaded but overdue shows the overdue label on a gray background, while uploaded
			// and current shows only the state icon.
			if (item.getOverdue()) {
				holder.updatePauseText
						.setText(context.getString(R.string.play_back_overdue));
				holder.updatePauseText
						.setBackgroundResource(R.color.gray_background);
				holder.updatePauseText.setVisibility(View.VISIBLE);
			} else {
				holder.updateStateView.setVisibility(View.VISIBLE);
			}
		} else {
			// Any status other than 10 hides the icon and shows the not-uploaded label.
			holder.updateStateView.setVisibility(View.GONE);
			holder.updatePauseText.setBackgroundResource(R.color.gray_background);
			holder.updatePauseText.setText(context
					.getString(R.string.not_upload_text));
			holder.updatePauseText.setVisibility(View.VISIBLE);
		}

		if (item.isIfSetSection()) {// 是否设置为一个Section视图
			// The header's left text is the year and month of this record's creation time, and its
			// right text is the month total carried by the record, so the list's provider decides
			// which rows start a month.
			long createTime = item.getCreateTime();
			String yearMonth = TimeFormatter.getInstance().formatYearMonth(
					createTime);
			holder.sectionLayout.setVisibility(View.VISIBLE);
			holder.sectionLeftText.setText(yearMonth);
			String monthTotal = TimeFormatter.formatClock(null,
					item.getMonthTotalCost());
			holder.sectionRightText.setText(monthTotal);
		} else {
			holder.sectionLayout.setVisibility(View.GONE);
		}

		// The listener captures this position's item and is replaced on every bind, so a recycled
		// row never plays an earlier record.
		holder.thumbnailView.setOnClickListener(new View.OnClickListener() {// 点击图片
					@Override
					public void onClick(View v) {
						// A status other than 10 makes the click do nothing; status 10 plays the
						// replay or shows the overdue tip.
						switch (item.getUploadStatus()) {
						case 10:
							if (item.getOverdue()) {
								UplusUtils.showCenterToast(context
										.getString(R.string.teaching_history_overdue_tip));
							} else {
								playReplay(item.getReplayerLink()); // 播放
							}
							break;
						default:
							break;
						}

					}
				});

		holder.headImageView.setOnClickListener(new View.OnClickListener() { // 老师头像
					@Override
					public void onClick(View v) {
						String teacherAccountId = item.getTeacherAccountId();
						ActivityNavigator.openTeacherInfo(context,
								teacherAccountId, false);
					}
				});

		return convertView;
	}

	/**
	 * Without a network no screen opens and a centered toast explains why.
	 */
	private void playReplay(String url) {
		// -1 表示当前没有网络
		if (NetworkUtils.getNetworkType(context) != -1) {
			ActivityNavigator.openPlayBack((Context) context, url); // 打开回放界面
		} else {
			UplusUtils.showCenterToast(context
					.getString(R.string.net_disconnected_cant_play));
		}
	}

	/**
	 * Caches the child views of one inflated row, looked up once when the row is created.
	 */
	class ViewHolder implements android.view.View.OnClickListener {
		ImageView thumbnailView;// 视频截图
		ImageView headImageView;// 老师头像
		TextView titleText;// 课程标题
		TextView itemNameText;// 老师名称
		TextView dayText;// 时间描述
		TextView costText;// 耗时
		ImageView updateStateView;// 回放的状态
		TextView updatePauseText;// 回放的状态

		// section布局
		LinearLayout sectionLayout;// section布局
		TextView sectionLeftText;// section布局 中的 月份描述
		TextView sectionRightText;// section布局 中的 本月总耗时

		@Override
		public void onClick(View v) {
		}
	}
}
