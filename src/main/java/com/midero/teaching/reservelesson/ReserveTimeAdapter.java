/*
 * Shows the time slots of a day's lessons. Each row prints the begin and end time on two lines. It
 * colours them by whether ReserveLessonManager finds the lesson actionable, otherwise by buy
 * state. A label and a status text appear for some buy states. Rows reuse a ViewHolder kept in the
 * view tag. setLessons replaces the list without calling notifyDataSetChanged.
 */
package com.midero.teaching.reservelesson;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;

import java.util.List;

class ReserveTimeAdapter extends BaseAdapter{
	private List<ReserveLessonInfo> lessons;
	private Context context;
	
	public ReserveTimeAdapter(Context context, List<ReserveLessonInfo> lessons){
		this.context = context;
		this.lessons = lessons;
	}
	
	public void setLessons(List<ReserveLessonInfo> lessons) {
		this.lessons = lessons;
	}

	@Override
	public int getCount() {
		return UplusUtils.safeListSize(lessons);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View retView = convertView;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			retView = LayoutInflater.from(context).inflate(
					R.layout.reserve_lesson_time_item, null);
			viewHolder = new ViewHolder();
			viewHolder.timeText = (TextView)retView.findViewById(R.id.time);
			viewHolder.statusText = (TextView)retView.findViewById(R.id.lesson_status);
			viewHolder.label = (View)retView.findViewById(R.id.label);
			viewHolder.root = retView;
			retView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)retView.getTag();
		}
		
		// Position must be below getCount(); the list is indexed directly.
		ReserveLessonInfo lessonInfo = lessons.get(position);
		String beginTime = TimeFormatter.getInstance().formatHourMinuteShort(lessonInfo.getBeginTime());
		String endTime = TimeFormatter.getInstance().formatHourMinuteShort(lessonInfo.getEndTime());
		// Begin and end are stacked on two lines with a newline.
		viewHolder.timeText.setText(beginTime + "\n" +endTime );
		
		// Colour priority: actionable lessons get text_color0 first, so an actionable lesson with
		// buy state 3 still gets text_color0. Otherwise buy state 2 or 3 gets text_color4, and
		// anything else gets text_color2.
		if (ReserveLessonManager.isLessonActionable(lessonInfo)) {
			viewHolder.timeText.setTextColor(ResourceCache.getColor(R.color.text_color0));
		}
		else if (lessonInfo.getBuyState() == 3 || lessonInfo.getBuyState() == 2) {
			viewHolder.timeText.setTextColor(ResourceCache.getColor(R.color.text_color4));
		}
		else {
			viewHolder.timeText.setTextColor(ResourceCache.getColor(R.color.text_color2));
		}
		// The label shows only for buy state 3. INVISIBLE keeps its space so rows stay aligned.
		if (lessonInfo.getBuyState() == 3) {
			viewHolder.label.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.label.setVisibility(View.INVISIBLE);
		}
		
		// The status shows only when the lesson is open, its buy state is 1 or 2, and its lesson
		// operation is -1. For example, open, buy state 2 and operation -1 gives the lock text in
		// the lock colour. Any other combination hides it with GONE.
		if (lessonInfo.isHasOpen() && (lessonInfo.getBuyState() == 1 || lessonInfo.getBuyState() == 2) && lessonInfo.getLessonOperate() == -1) {
			viewHolder.statusText.setVisibility(View.VISIBLE);
			if (lessonInfo.getBuyState() == 1) {
				viewHolder.statusText.setText(ResourceCache.getString(R.string.reserve_lesson_status_unsold));
				viewHolder.statusText.setTextColor(ResourceCache.getColor(R.color.text_color0));
			}
			else if (lessonInfo.getBuyState() == 2) {
				viewHolder.statusText.setText(ResourceCache.getString(R.string.reserve_lesson_status_lock));
				viewHolder.statusText.setTextColor(ResourceCache.getColor(R.color.calendar_lesson_status_lock));
			}
		}
		else {
			viewHolder.statusText.setVisibility(View.GONE);
		}
		
		return retView;
	}

	class ViewHolder{
		private TextView timeText;
		private TextView statusText;
		private View label;
		private View root;
	}
}
