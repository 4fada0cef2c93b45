/*
 * Turns a list of FanDetailItem into rows of a list view. Each row's views are looked up once,
 * kept in a ViewHolder stored as the view's tag, and reused when the list recycles the row. For
 * each item it loads the avatar through Universal Image Loader and shows name, city and grade, a
 * formatted tutor time and a flower count. New fans are tinted light yellow, and setItems swaps
 * the whole list and redraws.
 */
package com.midero.teaching.teacher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TeacherListAdapter extends BaseAdapter {

	private List<FanDetailItem> list;
	private Context context;
	private ImageLoader imageLoader;

	public TeacherListAdapter(Context context, List<FanDetailItem> list) {
		this.list = list;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Reads list.size() directly, so the list passed to the constructor or to setItems must not be
	 * null.
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Every row reports id 0 and getItem gives null, so rows are identified only by position.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = View.inflate(context, R.layout.myfans_item_layout, null);
			holder.infoLayout = convertView.findViewById(R.id.studentinfo_rl);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.head_img);
			holder.nameView = (TextView) convertView.findViewById(R.id.item_name_text);
			holder.descView = (TextView) convertView.findViewById(R.id.teacher_des_text);

			holder.tutorTimeView = (TextView) convertView.findViewById(R.id.tutor_time_tv);

			holder.flowerView = (TextView) convertView.findViewById(R.id.send_flower_tv);
			holder.flowerLayout = (ViewGroup) convertView.findViewById(R.id.flower_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FanDetailItem item = list.get(position);
		// Each branch sets a background so a recycled row never keeps the highlight of the item it
		// showed before.
		if (item.isNew()) {
			holder.infoLayout.setBackgroundResource(R.color.light_yellow);
		} else {
			holder.infoLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_item_bg1));
		}
		// identityType 0 passes true and selects one set of avatar options; any other value
		// selects the other set.
		final DisplayImageOptions options = UplusUtils.getAvatarOptions(item.getIdentityType()==0);
		// The photo path goes through UrlHelper.resolveUrl, and the result is handed to the image
		// loader, which fills avatarView using the chosen options.
		imageLoader.displayImage(UrlHelper.resolveUrl(item.getPhotoPath()), holder.avatarView, options);
		holder.nameView.setText(item.getFullName());

		String grade = item.getGrade();
		String city = item.getCity();
		// With no city, the description is the grade alone; otherwise it is the city and grade
		// joined by one space.
		if (city == null) {
			holder.descView.setText(grade);
		} else {
			holder.descView.setText(city + " " + grade);
		}

		// A zero tutor time hides the text with INVISIBLE, which keeps its space in the layout.
		// Otherwise the time goes through TimeFormatter.formatStudyTime into the
		// student_has_totur_time string.
		if (item.getTutorTime() == 0) {
			holder.tutorTimeView.setVisibility(View.INVISIBLE);
		} else {
			String formattedTime = context.getResources().getString(R.string.student_has_totur_time,
					TimeFormatter.formatStudyTime(item.getTutorTime()));
			holder.tutorTimeView.setText(formattedTime);
			holder.tutorTimeView.setVisibility(View.VISIBLE);
		}

		// Counts of zero or below hide both the number and its layout. INVISIBLE is used again, so
		// the row keeps the same shape.
		if (item.getFlowerCount() > 0) {
			holder.flowerView.setText(item.getFlowerCount() + "");
			holder.flowerView.setVisibility(View.VISIBLE);
			holder.flowerLayout.setVisibility(View.VISIBLE);
		} else {
			holder.flowerView.setVisibility(View.INVISIBLE);
			holder.flowerLayout.setVisibility(View.INVISIBLE);
		}
		convertView.setTag(holder);
		return convertView;
	}

	 class ViewHolder {
		View infoLayout;
		ImageView avatarView;
		TextView nameView;

		TextView descView;

		TextView tutorTimeView;
		TextView flowerView;
		ViewGroup flowerLayout;
	}

	/**
	 * Replaces the list reference itself rather than copying the items, then redraws.
	 */
	public void setItems(List<FanDetailItem> items) {
		this.list = items;
		notifyDataSetChanged();
	}
}
