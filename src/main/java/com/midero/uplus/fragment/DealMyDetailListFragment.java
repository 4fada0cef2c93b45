/*
 * Shows a paged, pull-to-refresh list of the student's order records for one history type,
 * starting from the list cached in StudentManager for that type. onCreateView loads the cached
 * list into a PagedList, binds the adapter and calls refresh once, which redraws the list and
 * triggers a pull refresh. That refresh asks StudentManager.getOrderList for 20 records from
 * offset 0 and replaces the list; load-more asks for 20 from the current size and appends them.
 * Successful replies are written back to the type's cache, and updateListState redraws the adapter
 * and swaps child TipFragments (no-data or network error) into the list's empty view.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.midero.teaching.R;
import com.midero.teaching.student.MyDealDetailAdapter;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.PagedList;
import com.midero.uplus.model.StudentDealHistory;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.util.List;

public class DealMyDetailListFragment extends BaseFragment {

	private MyDealDetailAdapter adapter;
	private KJListView listView;
	private FrameLayout tipContainer;
	private TipFragment emptyTip;
	private TipFragment errorTip;

	/**
	 * Created in the constructor so it exists before onCreateView fills it; replaced on refresh,
	 * appended on load-more.
	 */
	private PagedList<StudentDealHistory> dealHistories;
	private boolean viewReady = false;
	private DealMyDetailListener listener;
	/**
	 * Read from the arguments in onCreate; picks the StudentManager cache (-1, 0 or 1) and the
	 * empty-tip wording (-1, 0, 1 or 2).
	 */
	private int historyType;
	private boolean reloadOnResume = false;
	/**
	 * Keeps the first updateListState call, made by refresh before any reply, from showing the
	 * no-data tip.
	 */
	private boolean firstLoad = true;

	/**
	 * onCreate reads the type back under "extra_historytype"; if the arguments were never set,
	 * getArguments() returns null there.
	 */
	public static final DealMyDetailListFragment newInstance(int historyType) {
		DealMyDetailListFragment detailListFragment = new DealMyDetailListFragment();
		Bundle bundle = new Bundle(1);
		bundle.putInt("extra_historytype", historyType);
		detailListFragment.setArguments(bundle);
		return detailListFragment;
	}

	public DealMyDetailListFragment() {
		super();
		dealHistories = new PagedList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.deal_my_detail_list_fragment,
				container, false);
		bindViews(rootView);
		// Cached records are shown at once, before the network reply.
		List<StudentDealHistory> statusResources = loadCachedDeals();
		dealHistories.setItems(statusResources);
		adapter = new MyDealDetailAdapter(getActivity(), historyType, dealHistories.getItems());
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshData();
			}

			@Override
			public void onLoadMore() {
				loadMore();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppLogger.debug(tag, "onItemClick position:" + position);

			}
		});
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		viewReady = true;
		// The list loads once, when the view is created; onResume does not start another load.
		refresh();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the type is known when the cache is read.
		historyType = getArguments().getInt("extra_historytype");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (reloadOnResume) {
			reloadOnResume = false;
			viewReady = true;
		}
	}

	private void refreshData() {
		// A pull refresh always restarts at offset 0 and replaces the whole list.
		fetchPage(historyType, 0);
	}

	private void loadMore() {
		AppLogger.debug(tag, "startToLoadMore");
		OnResponseListener loadListener = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				if (NetResponse.isSucess(response)) {
					Object data = response.getData("result");
					List<StudentDealHistory> dealHistory = data != null ? (List<StudentDealHistory>) data
							: null;
					if (data != null) {
						AppLogger.debug(tag,
								"getListSize = " + UplusUtils.safeListSize(dealHistory));
					}
					dealHistories.appendItems(dealHistory);
					// The whole merged list is cached, not just the new page.
					saveDeals(dealHistories.getItems());
					updateListState();
				} else {
					listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
					String desc = NetResponse.getDesc(response, 
							ResourceCache.getString(R.string.data_loaded_failed));
					showToast(desc);
				}
				listView.stopLoadMore();
			}
		};
		// Offset is the number of loaded items: with 20 shown, the next request starts at 20.
		int from = 0;
		List<StudentDealHistory> items = dealHistories.getItems();
		if (items != null) {
			from = items.size();
		}
		// With nothing loaded, no request is sent and the footer is stopped right away.
		if (dealHistories.size() > 0) {
			StudentManager.getInstance().getOrderList(
					historyType, from, 20, loadListener);
		}  else {
			listView.stopLoadMore();
		}
	}

	private void fetchPage(final int historyType, final int from) {
		// Removes any tip first, so an old tip does not cover the list while the request runs.
		showState(0);
		OnResponseListener responseListener = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				AppLogger.debug(tag, "stop pull refresh");
				listView.stopRefresh();
				if (NetResponse.isSucess(response)) {
					Object data = response.getData("result");
					List<StudentDealHistory> dealHistory = data != null ? (List<StudentDealHistory>) data
							: null;
					// The cache is written only for non-null data, but the next line sets the list
					// even to null, so an empty reply clears the screen and leaves the old cache
					// unchanged.
					if (data != null) {
						saveDeals(dealHistory);
					}
					dealHistories.setItems(dealHistory);
					updateListState();
				} else {
					// On failure, the error tip appears only when there is nothing to show;
					// otherwise the stale items stay and a toast gives the message.
					if (isListEmpty()) {
						showState(2);
					} else {
						String desc = NetResponse.getDesc(response,  
								ResourceCache.getString(R.string.data_loaded_failed));
						showToast(desc);
					}
				}
			}
		};
		StudentManager.getInstance()
				.getOrderList(
						historyType, from, 20, responseListener);
	}

	private boolean isListEmpty() {
		if (dealHistories.size() == 0) {
			return true;
		}
		return false;
	}

	private void saveDeals(List<StudentDealHistory> dealHistory) {
		// Type -1 uses the history cache, 0 the pending cache and 1 the failed cache; other types
		// are not stored.
		switch(historyType) {
		case -1:
			StudentManager.getInstance().setHistoryList(dealHistory);
			break;
		case 0:
			StudentManager.getInstance().setPendingHistoryList(dealHistory);
			break;
		case 1:
			StudentManager.getInstance().setFailedHistoryList(dealHistory);
			break;
		}
	}

	private List<StudentDealHistory> loadCachedDeals() {
		List<StudentDealHistory> statusResources = null;
		// Type 2 and any other value return null, so such lists start empty until fetched.
		switch(historyType) {
		case -1:
			statusResources = StudentManager.getInstance().getHistoryList();
			break;
		case 0:
			statusResources = StudentManager.getInstance().getPendingHistoryList();
			break;
		case 1:
			statusResources = StudentManager.getInstance().getFailedHistoryList();
			break;
		}
		return statusResources;
	}

	private void bindViews(View view) {
		listView = (KJListView) view.findViewById(R.id.load_more_data_list_view);
		tipContainer = (FrameLayout) view.findViewById(R.id.tip_content);
	}

	private boolean canRefresh() {
		return true;
	}

	private void startPullRefresh() {
		if (listView != null && isAdded()) {
			AppLogger.debug(tag, "list view pull refresh");
			listView.triggerRefresh();
		}
	}

	public void refresh() {
		if (canRefresh()) {
			updateListState();
			startPullRefresh();
		}
	}

	public interface DealMyDetailListener {
	}

	public void setListener(DealMyDetailListener luckyStarFragmentListener) {
		this.listener = luckyStarFragmentListener;
	}

	private void showNoDataTip() {
		tipContainer.setVisibility(View.VISIBLE);
		// Built once and reused; its texts are fixed by the type at first build.
		if (emptyTip == null) {
			emptyTip = new TipFragment();
			emptyTip.setImageRes(R.drawable.icon_data_null);
			String hurry = ResourceCache.getString(R.string.hurry_up_to_recharge);
			String noData = null;
			// Each known type has its own empty-state text; the lower text is hidden anyway by
			// setDownTextVisibility below.
			if (historyType == -1) {
				noData = ResourceCache.getString(R.string.no_buy_detail);
			} else if(historyType == 1) {
				noData = ResourceCache.getString(R.string.no_course_detail);
				emptyTip.setDownText(hurry);
			} else if(historyType == 0) {
				noData = ResourceCache.getString(R.string.no_card_detail);
				emptyTip.setDownText("");
			} else if(historyType == 2) {
				noData = ResourceCache.getString(R.string.no_reserve_detail);
				emptyTip.setDownText("");
			}
			emptyTip.setUpText(noData);
			emptyTip.setDownTextVisibility(View.INVISIBLE);
		}
		showTip(emptyTip);
	}

	private void showErrorTip() {
		tipContainer.setVisibility(View.VISIBLE);
		if (errorTip == null) {
			errorTip = new TipFragment();
			errorTip.setImageRes(R.drawable.icon_data_empty_or_net_error);
			errorTip.setUpText(getString(R.string.net_error_occur));
			errorTip.setDownTextVisibility(View.INVISIBLE);
		}
		showTip(errorTip);
	}

	private void hideTips() {
		tipContainer.setVisibility(View.GONE);
		removeTip(emptyTip);
		removeTip(errorTip);
	}

	private void removeTip(Fragment tip) {
		// Removes the tip only while it is attached, and only then hides the list's empty view.
		if (tip != null && tip.isAdded()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(tip);
			ft.commitAllowingStateLoss();
			listView.hideEmptyView();
		}
	}

	// 0: list content, 1: no-data tip, 2: network error tip
	private void showState(int state) {
		// Network callbacks can arrive after detach, so tip changes are skipped unless the
		// fragment is added.
		if (isAdded()) {
			switch (state) {
			case 0:
				hideTips();
				break;
			case 2:
				showErrorTip();
				break;
			case 1:
				showNoDataTip();
				break;
			}
		}
	}

	private void showTip(Fragment tip) {
		// An already attached tip is not added again, so repeated calls with the same state do
		// nothing.
		if (tip != null && !tip.isAdded()) {
			listView.showEmptyView();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(listView.getEmptyViewContent(), tip);
			// commitAllowingStateLoss lets a late callback change the tip even after the state has
			// been saved.
			ft.commitAllowingStateLoss();
		}
	}

	private void refreshAdapter() {
		adapter.setDealHistories(dealHistories.getItems());
		adapter.notifyDataSetChanged();
		StudentDealHistory last = dealHistories.last();
		// Whether more pages exist comes only from the hasNext flag of the last loaded record.
		if(last != null && last.getHasNext() == 1) {
			listView.setPullLoadEnable(true);
		} else {
			listView.setPullLoadEnable(false);
		}
	}

	private void updateListState() {
		if (isAdded()) {
			refreshAdapter();
			List<StudentDealHistory> items = dealHistories.getItems();
			// A null or empty list shows the no-data tip, except on the first call; a non-empty
			// list hides all tips.
			if (items == null || items.size() <= 0) {
				if (!firstLoad) {
					showState(1);
				}
			} else {
				showState(0);
			}
			firstLoad = false;
		}
	}
}
