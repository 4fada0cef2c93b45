/*
 * Binds a list of ReserveLessonInfo to rows that show each lesson's begin and end time and mark
 * the row by its buy state. Rows are recycled through a ViewHolder kept as the view's tag, and
 * getView reads the list by position. setLessons only swaps the list reference, so
 * notifyDataSetChanged must follow for the list to redraw.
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

class ReserveLessonTimeAdapter extends BaseAdapter {
	private List<ReserveLessonInfo> lessons;
	private Context context;
	
	
	public ReserveLessonTimeAdapter(Context context,List<ReserveLessonInfo> lessons){
		this.context=context;
		this.lessons=lessons;
	}
	
	public void setLessons(List<ReserveLessonInfo> lessons){
		this.lessons=lessons;
	}

	@Override
	public int getCount() {
		return UplusUtils.safeListSize(lessons);
	}

	/**
	 * getItem and getItemId expose no lesson data, so a caller that reacts to a row must look up
	 * the lesson in its own list by position.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// A fresh row is inflated and its views are looked up once; a recycled row gets the same
		// holder back from its tag.
		if (convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.reserve_lesson_time_item, null);	
			holder=new ViewHolder();
			holder.timeText=(TextView) convertView.findViewById(R.id.time);
			holder.statusText=(TextView) convertView.findViewById(R.id.lesson_status);
			holder.labelView=convertView.findViewById(R.id.label);
			holder.rootView=convertView;
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		ReserveLessonInfo lesson=lessons.get(position);
		// Begin and end times go on two lines, each formatted by formatHourMinuteShort.
		holder.timeText.setText(TimeFormatter.getInstance().formatHourMinuteShort(lesson.getBeginTime())
				+"\n"+TimeFormatter.getInstance().formatHourMinuteShort(lesson.getEndTime()));
		// Every branch sets the time color and the visibility of both the status text and the
		// label, so a recycled row never keeps another state's look; state 1 hides the label but
		// keeps its space, state 2 shows the lock status text, and any other value shows the
		// label.
		if (lesson.getBuyState()==1){
			holder.timeText.setTextColor(ResourceCache.getColor(R.color.text_color0));
			holder.statusText.setVisibility(View.GONE);
			holder.labelView.setVisibility(View.INVISIBLE);
		}else if(lesson.getBuyState()==2){//已预约
			holder.timeText.setTextColor(ResourceCache.getColor(R.color.calendar_lesson_status_lock));
			holder.statusText.setText(ResourceCache.getString(R.string.reserve_lesson_status_lock));
			holder.statusText.setTextColor(ResourceCache.getColor(R.color.calendar_lesson_status_lock));
			holder.statusText.setVisibility(View.VISIBLE);
			holder.labelView.setVisibility(View.INVISIBLE);
		}else{
			holder.timeText.setTextColor(ResourceCache.getColor(R.color.text_color0));
			holder.statusText.setVisibility(View.GONE);
			holder.labelView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	class ViewHolder{
		private TextView timeText;
		private TextView statusText;
		private View labelView;
		private View rootView;
	}
}
