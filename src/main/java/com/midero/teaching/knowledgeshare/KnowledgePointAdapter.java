/*
 * Shows exam points from a cursor as list rows, drawing each name in one of two text colours
 * depending on whether the row's "_id" is in the list given to setExamPoints. newView inflates a
 * row and stores its TextView in a ViewHolder tag, and bindView reads that tag back. It then fills
 * the text and picks the colour through containsExamPoint.
 */
package com.midero.teaching.knowledgeshare;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.model.ExamPointInfo;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import java.util.List;

public class KnowledgePointAdapter extends CursorAdapter {
	private static final String TAG = KnowledgePointAdapter.class
			.getSimpleName();
	private String keyword;
	private Context context;
	public KnowledgePointAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		// Stores an empty keyword at construction, so the keyword is never null before the first
		// explicit update.
		updateCursor(c, "");
	}

	/**
	 * Swaps in the new cursor through CursorAdapter.changeCursor and returns the new row count,
	 * for example 12 for a 12-row cursor.
	 */
	public int updateCursor(Cursor cursor, String keyword) {
		this.keyword = keyword;
		changeCursor(cursor);
		return getCount();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Works only for views built by newView, since the tag must be a ViewHolder or the cast
		// fails.
		ViewHolder holder = (ViewHolder) view.getTag();
		String name = cursor.getString(cursor
				.getColumnIndex("examPoint"));
		String pointId = cursor.getString(cursor
				.getColumnIndex("_id"));
		holder.nameView.setText(name);
		// 已选中的考点使用另一种文字颜色
		if (!containsExamPoint(pointId)) {
			holder.nameView.setTextColor(ResourceCache
					.getColor(R.color.text_color2));
			
		} else {
			holder.nameView.setTextColor(ResourceCache
					.getColor(R.color.text_color3));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(
				R.layout.knowledge_point_list_item_layout, null);
		ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) view.findViewById(R.id.name);
		view.setTag(holder);
		return view;
	}

	private class ViewHolder implements View.OnClickListener {
		private long pointId;
		private TextView nameView;

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onPointClick(pointId);
			}
		}
	}
	/**
	 * Read by bindView on every bind; the setter does not itself rebind rows already on screen.
	 */
	private List<ExamPointInfo> examPoints;

	private OnPointClickListener clickListener;

	public void setExamPoints(List<ExamPointInfo> examPoints) {
		this.examPoints = examPoints;
	}

	public interface OnPointClickListener {
		void onPointClick(long id);
	}

	/**
	 * Linear scan that returns false for a null or empty list; for example, id "7" against points
	 * with ids "3" and "7" returns true on the second entry.
	 */
	private boolean containsExamPoint(String id) {
		if (!UplusUtils.isCollectionEmpty(examPoints)) {
			for (ExamPointInfo examPoint : examPoints) {
				if (id.equals(examPoint.getExamPointId())) {
					return true;
				}
			}
		}
		return false;
	}
}
