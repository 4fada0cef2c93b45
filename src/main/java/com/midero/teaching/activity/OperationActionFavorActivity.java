/*
 * Shows the study-phase operation actions from OperationActionManager in a list, with a tip view
 * when there are none. The shared `actions` field is read by the adapter and the item click
 * handler, and `refreshData` replaces it and then notifies the adapter. `initViews` must run
 * before `refreshData`, which uses the adapter and tip view it creates. A tap on the back view
 * goes back.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.model.OperationAction;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import java.util.List;

public class OperationActionFavorActivity extends BaseActivity {

	private View backView;
	private ListView listView;
	/**
	 * Replaced wholesale on each refresh, not edited in place, so the adapter only sees new data
	 * after notifyDataSetChanged.
	 */
	private List<OperationAction> actions;
	private FavorAdapter adapter;
	private View tipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.operation_action_favor_activity);
		initViews();
		// Order matters: refreshData dereferences adapter and tipView, which are null until
		// initViews has run.
		refreshData();
	}

	
	/**
	 * The adapter has no copy of its own and reads the `actions` field directly, so swapping the
	 * reference and then notifying is enough to redraw the list.
	 */
	private void refreshData() {
		actions = OperationActionManager.getInstance().getActionsForStudyPhase();
		AppLogger.debug(TAG, "refreshData "+actions);
		adapter.notifyDataSetChanged();
		updateEmptyView();
	}

	private void updateEmptyView() {
		// The tip is shown whenever UplusUtils.isCollectionEmpty reports the freshly loaded list
		// as empty, and hidden otherwise.
		if(UplusUtils.isCollectionEmpty(actions))
			tipView.setVisibility(View.VISIBLE);
		else
			tipView.setVisibility(View.GONE);
	}

	private void initViews() {
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		tipView = findViewById(R.id.tip_content);
		listView = (ListView)findViewById(R.id.listview);
		adapter = new FavorAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list has no header views, so the click position maps directly to an index in
				// `actions`.
				onActionSelected(actions.get(position));
			}
		});
	}

	private void onActionSelected(OperationAction action) {
	}

	
	
	public class FavorAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;

		public FavorAdapter(){
			inflater = getLayoutInflater();
		}
		
		@Override
		public int getCount() {
			AppLogger.debug(TAG, "getCount "+UplusUtils.safeListSize(actions));
			// The count comes from the same field that getView and getItem index into, so rows and
			// data stay in step after each refresh.
			return UplusUtils.safeListSize(actions);
		}

		@Override
		public Object getItem(int position) {
			return actions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is passed in, and its TextView is
			// cached in the tag; recycled rows reuse the holder, and only the text is rebound
			// below.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.operation_action_favor_list_item, null);
				ItemViewHolder h = new ItemViewHolder();
				convertView.setTag(h);
				h.nameView = (TextView)convertView.findViewById(R.id.name);
			}
			ItemViewHolder h = (ItemViewHolder)convertView.getTag();
			String name = actions.get(position).getActivityName();
			h.nameView.setText(name);
			return convertView;
		}
		
		private class ItemViewHolder {
			TextView nameView;
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Matches by view identity rather than by id, so only the view found in initViews triggers
		// back navigation.
		if(v == backView){
			onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == 1){
			refreshData();
		}
	}
}
