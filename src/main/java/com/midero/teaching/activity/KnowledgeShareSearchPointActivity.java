/*
 * Searches exam points for one subject in the local database and lists them with
 * ExamPointSearchAdapter, marking those already chosen. The subject id and the already-chosen list
 * arrive as intent extras from the screen that starts this one; typing, item clicks and scrolling
 * are handled by SearchTextWatcher, PointItemClickListener and PointListScrollListener.
 */
package com.midero.teaching.activity;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.midero.teaching.R;
import com.midero.uplus.db.DbManager;
import com.midero.uplus.knowledgeshare.ExamPointSearchAdapter;
import com.midero.uplus.util.ActivityHelper;
import com.midero.uplus.util.ListUtils;
import com.midero.uplus.model.ExamPointInfo;

import java.util.Iterator;
import java.util.List;

public class KnowledgeShareSearchPointActivity extends BaseActivity
{

	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.knowledge_share_search_point_activity);
		// A missing subject id falls back to 0, which is then passed to every searchPoints query.
		subjectId = getIntent().getIntExtra("DATA_KEY_SUBJECT_ID", 0);
		selectedPoints = (List<ExamPointInfo>)getIntent().getSerializableExtra("DATA_KEY_EXAM_POINT_LIST");
		initViews();
	}

	protected void onPostCreate(Bundle bundle)
	{
		super.onPostCreate(bundle);
		ActivityHelper.onPostCreate(this);
	}

	private void initViews()
	{
		searchView = (EditText) findViewById(R.id.search_view);
		sharpTip = findViewById(R.id.sharp_tip);
		searchTip = findViewById(R.id.search_tip);
		pointListView = (ListView) findViewById(R.id.point_list_view);
		// searchCursor has not been assigned at this point, so the adapter is built with a null
		// cursor.
		pointAdapter = new ExamPointSearchAdapter(this, searchCursor);
		pointAdapter.setSelectedPoints(selectedPoints);
		pointListView.setAdapter(pointAdapter);
		searchView.addTextChangedListener(new SearchTextWatcher(this));
		pointListView.setOnItemClickListener(new PointItemClickListener(this));
		pointListView.setOnScrollListener(new PointListScrollListener(this));
	}

	public void onClick(View view)
	{
		super.onClick(view);
		switch (view.getId())
		{
		default:
			break;
		}
	}

	final Cursor searchPoints(String keyword)
	{
		return DbManager.getInstance().getExamPointDao().searchExamPoints(keyword, subjectId);
	}

	/**
	 * Matches by exam point id with a linear scan of the chosen list, so a point counts as chosen
	 * even if its other fields differ.
	 */
	final boolean containsPoint(String examPointId)
	{
		if (ListUtils.isEmpty(selectedPoints))
			return false;
		ExamPointInfo epi;
		for (Iterator<ExamPointInfo> iterator = selectedPoints.iterator(); iterator.hasNext();)
		{
			epi = iterator.next();
			if (examPointId.equals(epi.getExamPointId()))
				return true;
		}

		return false;
	}

	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	public void finish()
	{
		// The soft keyboard is hidden after super.finish, covering every path that closes this
		// screen through finish.
		super.finish();
		hideSoftInput();
	}

	private EditText searchView;
	private ListView pointListView;
	View searchTip;
	View sharpTip;
	ExamPointSearchAdapter pointAdapter;
	Cursor searchCursor;
	private int subjectId;
	private List<ExamPointInfo> selectedPoints;
	private Rect visibleRect = new Rect();
}
