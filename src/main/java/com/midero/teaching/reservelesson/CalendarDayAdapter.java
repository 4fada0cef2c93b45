/*
 * Supplies one calendar cell per CalendarDay to an adapter view, styling each cell from bit flags
 * in the day's type value. Cells are inflated once and reused through a DayViewHolder kept in the
 * view tag, and each bind sets the look again. A single shared Calendar cursor is moved to each
 * day's time before the label is formatted against today, so the cursor only holds a meaningful
 * value during one getView call. setDays only swaps the list and does not call
 * notifyDataSetChanged.
 */
package com.midero.teaching.reservelesson;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.calendar.CalendarDay;
import com.midero.teaching.calendar.CalendarUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import java.util.Calendar;
import java.util.List;

class CalendarDayAdapter extends BaseAdapter{
	private List<CalendarDay> days;
	private Context context;
	/**
	 * Moved to each day's timestamp in getView, so no Calendar is allocated per cell.
	 */
	private Calendar dateCursor = CalendarUtils.createWeekCalendar();
	/**
	 * Captured once at construction, so labels are always compared against the day this adapter
	 * was created.
	 */
	private Calendar today = CalendarUtils.getToday();

	public CalendarDayAdapter(Context context, List<CalendarDay> days){
		this.context = context;
		this.days = days;
	}
	
	public void setDays(List<CalendarDay> days) {
		this.days = days;
	}

	@Override
	public int getCount() {
		return UplusUtils.safeListSize(days);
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
		DayViewHolder viewHolder = null;
		// A new cell is inflated with no parent, and its child views are stored in a holder so
		// recycled cells skip findViewById.
		if (convertView == null) {
			retView = LayoutInflater.from(context).inflate(
					R.layout.calendar_day_item, null);
			viewHolder = new DayViewHolder();
			viewHolder.dayText = (TextView)retView.findViewById(R.id.day);
			viewHolder.recordTip = (ImageView)retView.findViewById(R.id.record_tip);
			viewHolder.dayParent = retView.findViewById(R.id.day_parent);
			retView.setTag(viewHolder);
		}else {
			viewHolder = (DayViewHolder)retView.getTag();
		}

		// Position must be below getCount(); the list is indexed directly.
		CalendarDay day = days.get(position);
		dateCursor.setTimeInMillis(day.getTime());
		int dayType = day.getDayType();

        // set the color
        if (dayType == 0) {
			viewHolder.dayParent.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.dayParent.setVisibility(View.VISIBLE);
			// Both branches set the background so a recycled cell never keeps a previous day's
			// selection background.
			if ((dayType & 4) > 0){
				viewHolder.dayParent.setBackgroundDrawable(ResourceCache.getCachedDrawable(R.drawable.calendar_view_select_bg));
			}else {
				viewHolder.dayParent.setBackgroundDrawable(null);
			}
		
			// Flags are checked in priority order 4, 0x40, 8. For example, dayType 0x44 gets white
			// text because bit 4 is tested first.
			if ((dayType & 4) > 0) {
				viewHolder.dayText.setTextColor(ResourceCache.getColor(R.color.text_color_white));
			}else if ((dayType & 0x40) > 0) {
				viewHolder.dayText.setTextColor(ResourceCache.getColor(R.color.text_color4));
			}else if ((dayType & 8) > 0) {
				viewHolder.dayText.setTextColor(ResourceCache.getColor(R.color.text_color0));
			}else {
				viewHolder.dayText.setTextColor(ResourceCache.getColor(R.color.text_color2));
			}

			Drawable dayIconDraw = null;
			// The icon is shown only with bit 0x10. It uses the white variant when bit 4 is also
			// set, matching the white text. A null drawable clears the icon on reused cells.
			if ((dayType & 0x10) > 0) {
				if ((dayType & 4) > 0){
					dayIconDraw = ResourceCache.getCachedDrawable(R.drawable.calendar_view_has_lesson_white);
				} else {
					dayIconDraw = ResourceCache.getCachedDrawable(R.drawable.calendar_view_has_lesson_green);
				}
			}
			
			viewHolder.recordTip.setImageDrawable(dayIconDraw);
		}
        // The label is set even for dayType 0, though the hidden parent keeps it from showing.
        String dayLabel = CalendarUtils.formatDayLabel(dateCursor, today);
        viewHolder.dayText.setText(dayLabel);

		return retView;
	}

	class DayViewHolder{
		private View dayParent;
		private TextView dayText;
		private ImageView recordTip;
	}
}
