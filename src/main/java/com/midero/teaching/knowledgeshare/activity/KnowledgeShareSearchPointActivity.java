/*
 * Lets the user search the exam points of one subject and pick one to return to the calling
 * screen. Each text change runs a database query whose cursor is handed to the list adapter, with
 * one of two tip views shown depending on whether the text is empty. Tapping a row builds an
 * ExamPointInfo from the row's _id and examPoint columns and returns it as the activity result. A
 * point already present in the list passed in by the caller is rejected with a toast, and the
 * search stays open.
 */
package com.midero.teaching.knowledgeshare.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.knowledgeshare.KnowledgePointAdapter;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.model.ExamPointInfo;

import java.util.List;

public class KnowledgeShareSearchPointActivity extends BaseActivity {
	private EditText searchView;
	private ListView pointListView;
	private KnowledgePointAdapter adapter;
	private Cursor cursor;
	private View sharpTip;
	private View searchTip;
	private int subjectId;
	private List<ExamPointInfo> examPointList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledge_share_search_point_activity);
		// Defaults to 0 when the extra is missing; every search is scoped to this subject id.
		subjectId = getIntent().getIntExtra("DATA_KEY_SUBJECT_ID", 0);
		// Points the caller already holds; containsPoint uses them to block duplicates, and a
		// missing extra leaves this null.
		examPointList = (List<ExamPointInfo>) getIntent().getSerializableExtra("DATA_KEY_EXAM_POINT_LIST");
		initViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActivityNavigator.bindBackButton(this);
	}

	private void initViews() {
		searchView = (EditText) findViewById(R.id.search_view);
		sharpTip = findViewById(R.id.sharp_tip);
		searchTip = findViewById(R.id.search_tip);
		pointListView = (ListView) findViewById(R.id.point_list_view);
		// The cursor field is still null here, so the list stays empty until the first non-empty
		// text.
		adapter = new KnowledgePointAdapter(this, cursor);
		adapter.setExamPoints(examPointList);
		pointListView.setAdapter(adapter);
		searchView.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						String value = s.toString();
						if (value.length() > 0) {
							// escape single quotes for the SQL query
							if (value.contains("'")) {
								value = value.replace("'", "''");
							}
							// For example, typing O'Hara is sent to the query as O''Hara.
							cursor = queryPoints(value);
							sharpTip.setVisibility(View.VISIBLE);
							searchTip.setVisibility(View.GONE);
						} else {
							// The null check covers clearing the text before any query has
							// produced a cursor.
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
							searchTip.setVisibility(View.VISIBLE);
							sharpTip.setVisibility(View.GONE);
						}
						// Runs in both branches, so empty text hands the adapter a null cursor and
						// an empty string.
						adapter.updateCursor(cursor, value);
					}
				});
		pointListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppLogger.debug(TAG, "onItemClick position = " + position);
				// The item is read as a Cursor on the tapped row, from which the _id and examPoint
				// columns are taken.
				Object object = adapter.getItem(position);
				if (null != object) {
					Cursor c = (Cursor) object;
					String knowledgeId = c.getString(c.getColumnIndex("_id"));
					// A duplicate leaves the activity open and shows a toast instead of returning
					// a result.
					if (!containsPoint(knowledgeId)) {
						String name = c.getString(c.getColumnIndex("examPoint"));
						AppLogger.debug(TAG, "knowledgeId = " + knowledgeId);
						AppLogger.debug(TAG, "name = " + name);

						ExamPointInfo examPointInfo = new ExamPointInfo();
						examPointInfo.setExamPointId(knowledgeId);
						examPointInfo.setExamPoint(name);

						// The returned point carries only the id and name read from the row.
						Intent i = new Intent();
						i.putExtra("DATA_KEY_EXAM_POINT", examPointInfo);
						setResult(RESULT_OK, i);
						finish();
					} else {
						showToast(getString(R.string.search_point_is_contain));
					}
				}
			}
		});
		pointListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The keyboard is hidden only when a finger-driven scroll starts.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					hideKeyboard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		v.getId();
	}

	private Cursor queryPoints(String name) {
		// The search itself is done by the exam point DAO for the current subject.
		return DaoManager.getInstance().getExamPointDao().searchExamPoints(name, subjectId);
	}
	
	private boolean containsPoint(String id){
		// A null or empty list means no id counts as already chosen; matching is by string
		// equality of ids.
		if(!UplusUtils.isCollectionEmpty(examPointList)){
			for(ExamPointInfo examPointInfo : examPointList){
				if(id.equals(examPointInfo.getExamPointId())){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}


	private Rect tempRect = new Rect();

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so the keyboard is hidden on every exit path, including after a
		// selection.
		hideKeyboard();
	}
}
