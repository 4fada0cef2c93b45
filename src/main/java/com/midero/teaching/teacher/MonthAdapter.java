/*
 * Feeds a spinner of months. Row 0 is a fixed "all months" entry and rows 1 to n show the
 * year-month list. When showAllItem is set, one more row at the end shows the internship-record
 * label. The row at selectedPosition is drawn in a different text color.
 */
package com.midero.teaching.teacher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midero.teaching.R;

import java.util.List;

public class MonthAdapter extends BaseAdapter {
	private Context context;
	private List<YearMonth> yearMonths;
	/**
	 * -1 matches no row, so nothing is highlighted unless the three-argument constructor sets a
	 * position.
	 */
	private int selectedPosition = -1;
	private boolean showAllItem;

	public MonthAdapter(Context context, List<YearMonth> yearMonths) {
		super();
		this.context = context;
		this.yearMonths = yearMonths;
	}

	public MonthAdapter(Context context, List<YearMonth> yearMonths, int selectedPosition) {
		this(context, yearMonths);
		this.selectedPosition = selectedPosition;
	}

	/**
	 * Adds the leading "all" row and, when showAllItem is on, the trailing record row. With three
	 * months that gives 4 or 5 rows; a null list gives 0, with no extra rows.
	 */
	@Override
	public int getCount() {
		int yearMonthCount = 0;
		if (yearMonths != null) {
			yearMonthCount = yearMonths.size();
			if (showAllItem) {
				return yearMonthCount + 2;
			} else {
				return yearMonthCount + 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Returns null for every position, so callers must map a chosen position back to yearMonths
	 * themselves, using position - 1 as the index.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.spinner_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 为第一行
		if (position == 0) {
			holder.titleView.setText(R.string.all_moth_data);
		}else if(showAllItem && position == getCount()-1){
			holder.titleView.setText(R.string.internship_record);
		}else {
			// Positions 1..n map to indexes 0..n-1. The trailing record row is caught by the
			// branch above first, so with three months and showAllItem on, position 4 never
			// reaches get(3).
			YearMonth yearMonth = yearMonths.get(position - 1);
			holder.titleView.setText(yearMonth.getYear() + "年" + yearMonth.getMonth() + "月");
		}
		// Both branches set a color because a recycled view keeps the color of the row it showed
		// before.
		if (position == selectedPosition) {
			holder.titleView.setTextColor(context.getResources().getColor(R.color.text_color1));
		} else {
			holder.titleView.setTextColor(context.getResources().getColor(R.color.text_color3));
		}
		return convertView;
	}

	class ViewHolder {
		TextView titleView;
	}

	/**
	 * Changes getCount but does not call notifyDataSetChanged, so set it before the adapter is
	 * attached or notify afterwards.
	 */
	public void setShowAllItem(boolean showAllItem){
		this.showAllItem = showAllItem;
	}
}
