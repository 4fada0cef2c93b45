/*
 * Shows a student's teaching history in a pull-to-refresh KJListView, filtered by a subject picked
 * from a popup. Every refresh, whether from onCreateView, the popup or a pull, runs reloadData.
 * That shows cached rows for the current subjectId at once, then asks StudentManager for the first
 * page of 20. onLoadMore asks for the next page, starting at the current list size.
 * responseListener drops replies whose client_subject_id no longer matches subjectId. Otherwise it
 * either replaces or appends rows depending on loadingMore, caches the rows and the total count
 * per subject, and shows a no-data tip when nothing is left. historyList, adapter, subjectId and
 * loadingMore are shared by all of these callbacks.
 */
package com.midero.teaching.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.TipFragmentManager;
import com.midero.teaching.activity.TipFragmentManager.TipFragmentListener;
import com.midero.teaching.activity.TipFragmentManager.TipMapCallback;
import com.midero.teaching.teacher.YearMonth;
import com.midero.uplus.data.IntPrefStore;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.TeachingHistoryDetailModle;
import com.midero.uplus.model.ToplayoutData;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.KJListView.ListViewState;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 历史记录
 */
public class StudentTeachingHistoryFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private KJListView listView;
	// 列表内容
	private List<TeachingHistoryDetailModle> historyList;
	/** 列表适配器 */
	private TeachingHistoryAdapter adapter;
	/** 学科筛选控件 */
	private CheckedTextView subjectSelectView;
	/**
	 * Built on the first call to showSubjectFilter and reused after that.
	 */
	private PopupWindow subjectPopup;
	/** 学科筛选的View */
	private View popupView;

	private IntPrefStore contextHelper;
	/** 学科筛选的全部 */
	private TextView allSubjectView;
	/** 总记录条数 */
	private TextView totalCountView;
	/** 功能按钮区 */
	private LinearLayout topLayout;
	/** 学科 */
	private int subjectId;
	/**
	 * Built in onCreateView over the list's empty-view area; hideLoading checks it for null.
	 */
	private TipFragmentManager tipManager;
	ViewGroup parentView;
	YearMonth teacherHelper;
	/** 学科筛选的点击事件 */
	private View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each item stores a subject code and its label. The code is sent to getQuizzerHistory
			// and used as the cache key, and 0 means all subjects. An unknown id leaves subjectId
			// as it was but still refreshes.
			switch (v.getId()) {
			case R.id.subject_all:
				subjectId = 0;
				subjectSelectView.setText(getString(R.string.all_subject_2));
				break;
			case R.id.subject_math:
				subjectId = 103;
				subjectSelectView.setText(getString(R.string.math));
				break;
			case R.id.subject_english:
				subjectId = 104;
				subjectSelectView.setText(getString(R.string.english));
				break;
			case R.id.subject_chinese:
				subjectId = 100;
				subjectSelectView.setText(getString(R.string.chinese));

				break;
			case R.id.subject_physics:
				subjectId = 106;
				subjectSelectView.setText(getString(R.string.physics));
				break;
			case R.id.subject_chemistry:
				subjectId = 107;
				subjectSelectView.setText(getString(R.string.chemistry));
				break;
			case R.id.subject_biological:
				subjectId = 165;
				subjectSelectView.setText(getString(R.string.biological));

				break;
			case R.id.subject_history:
				subjectId = 265;
				subjectSelectView.setText(getString(R.string.history));
				break;
			case R.id.subject_geography:
				subjectId = 166;
				subjectSelectView.setText(getString(R.string.geography));
				break;

			case R.id.subject_political:
				subjectId = 105;
				subjectSelectView.setText(getString(R.string.political));

				break;
			default:
				break;
			}
			// 学科选择完成

			listView.stopAllWithScroll();
			// The refresh goes out under the new subjectId, so a pending reply for the old subject
			// fails the client_subject_id check and is dropped.
			listView.triggerRefresh();
			subjectPopup.dismiss();

		}
	};

	/**
	 * Written by onItemClick and not read anywhere in this class.
	 */
	private int currentPosition = 0;
	private boolean subjectSelected;
	/**
	 * Set by onLoadMore and cleared only at the end of reloadData. responseListener reads it to
	 * choose between appending and replacing, and to pick the error state.
	 */
	private boolean loadingMore = false;

	public static StudentTeachingHistoryFragment newInstance() {
		return new StudentTeachingHistoryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, so it exists for anything the base class runs.
		contextHelper = new IntPrefStore(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the root view gets no layout params from the container
		// here.
		View v = inflater.inflate(R.layout.student_teaching_history_fragment, null);
		initViews(v);
		try {
			tipManager = new TipFragmentManager(getActivity(), listView.getEmptyViewContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Keeps rows that survived a view rebuild instead of discarding them.
		if (historyList == null) {
			historyList = new ArrayList<TeachingHistoryDetailModle>();
		}
		subjectSelectView.setText(getString(R.string.all_subject_2));
		// Registers an extra tip under the key NoMothData, which responseListener shows when a
		// single subject has no records.
		tipManager.setCallback(new TipMapCallback() {

			@Override
			public void onTipsCreated(Map<String, TipFragment> loadingMap) {
				TipFragment fragment = new TipFragment();
				fragment.setUpTextVisibility(View.VISIBLE);
				fragment.setOneVisibility(View.GONE);
				fragment.setTwoVisibility(View.VISIBLE);
				fragment.setTopTextVisibility(View.VISIBLE);
				fragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
				fragment.setUpText(getResources().getString(R.string.student_teaching_history_no_subject_data));
				loadingMap.put("NoMothData", fragment);
			}
		});
		// Only the default no-data tip gets custom text; the loading and network-error tips stay
		// as TipFragmentManager builds them.
		tipManager.setListener(new TipFragmentListener() {

			@Override
			public void onNoDataTip(TipFragment loadingFragment) {
				AppLogger.debug("TipFragment", "onNoDataFragmentInit");
				loadingFragment.setTopTextVisibility(View.VISIBLE);

				loadingFragment.setUpText(getString(R.string.student_teaching_history_no_data_tip));
			}

			@Override
			public void onLoadingTip(TipFragment loadingFragment) {
			}

			@Override
			public void onNetErrorTip(TipFragment loadingFragment) {
			}
		});
		// 显示来自缓存的数据
		listView.triggerRefresh();
		return v;
	}

	/**
	 * 初始化界面
	 * 
	 * @param v
	 */
	private void initViews(View v) {
		listView = (KJListView) v.findViewById(R.id.load_more_data_list_view);
		
		// Load-more stays off until a reply's last row reports more pages. The placeholder adapter
		// is not stored in the field, so the first refreshList call installs a real one.
		listView.setUseInnerTipPage(true);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		listView.setOnRefreshListener(refreshListener);
		listView.setAdapter(new TeachingHistoryAdapter(getActivity(), new ArrayList<TeachingHistoryDetailModle>()));
		topLayout = (LinearLayout) v.findViewById(R.id.top_layout);
		totalCountView = (TextView) v.findViewById(R.id.total_count_tv);
		subjectSelectView = (CheckedTextView) v.findViewById(R.id.subject_select_tv);
		subjectSelectView.setOnClickListener(this);
		parentView = (ViewGroup) listView.getParent();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subject_select_tv:
			showSubjectFilter(subjectId);
			break;

		}

	}

	/**
	 * 学科筛选，显示其筛选的对话框
	 * 
	 * @param subjectId
	 *            选中的学科
	 */
	private void showSubjectFilter(int subjectId) {
		// The popup view and its listeners are set up once; later calls only show it again.
		if (subjectPopup == null) {
			popupView = getActivity().getLayoutInflater().inflate(R.layout.student_teaching_history_subject_filter,
					null);
			allSubjectView = (TextView) popupView.findViewById(R.id.subject_all);
			View subjects = popupView.findViewById(R.id.subject_group);
			// 为学科项添加点击事件
			popupView.findViewById(R.id.subject_all).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_math).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_english).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_chinese).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_physics).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_chemistry).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_biological).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_history).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_geography).setOnClickListener(filterClickListener);
			popupView.findViewById(R.id.subject_political).setOnClickListener(filterClickListener);
			UplusUtils.dpToPx(getActivity(), 210.0F);

			subjectPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			subjectPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_window_bg));
			subjectPopup.setFocusable(true);
			subjectPopup.setOutsideTouchable(true); // 设置允许在外点击消失
			subjectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					subjectSelectView.setChecked(false);
				}
			});
		}
		subjectPopup.showAsDropDown(topLayout);
		subjectSelectView.setChecked(true);
	}

	private void loadData(final int subjectId, final int start) {
		AppLogger.debug("getDataList", "subjectId:" + subjectId + "currentPosition:" + start);
		// Pages hold 20 rows, and start is a row offset: after two full pages onLoadMore passes
		// 40.
		StudentManager.getInstance().getQuizzerHistory(subjectId, start, 20, responseListener);
	}

	private OnResponseListener responseListener = new OnResponseListener() {

		@Override
		public void onResponse(NetResponse response) {
			// A reply can arrive after the fragment is detached, and touching views or resources
			// then would fail.
			if (!isAdded()) {
				return;
			}
			listView.setListViewState(ListViewState.NORMAL_STATE);
			// There are three failure cases. A failed load-more sets LOAD_MORE_ERR and shows a
			// toast. A failed refresh with an empty list puts REFRESH_ERR in the list. A failed
			// refresh with rows, such as cached ones, keeps those rows and only shows a toast.
			if (response == null || NetResponse.CODE_SUCESS != response.getCode()) {
				if (loadingMore) {
					listView.applyState(isListEmpty(), ListViewState.LOAD_MORE_ERR);
					String errorStr = NetResponse.getDesc(response, getString(R.string.data_loaded_failed));
					showToast(errorStr);
				} else if (historyList == null || historyList.size() == 0) {
					listView.applyState(isListEmpty(), ListViewState.REFRESH_ERR);

				} else {
					// 加载失败给出错误提示
					if (!isAdded()) {
						return;
					}
					String errorStr = NetResponse.getDesc(response, getString(R.string.data_loaded_failed));
					showToast(errorStr);
				}

				return;
			}
			Object thisDataList = response.getData("result");
			// The unboxing casts expect both keys to hold Integer values in a successful reply.
			int clientSubjectId = (Integer) response.getData("client_subject_id");
			int totalCount = (Integer) response.getData("total_count");
			AppLogger.debug(tag, "subjectId" + clientSubjectId + " totalCount:" + totalCount);
			// Catches stale replies. For example, a request for subject 0 is still pending when
			// the user picks 103; the reply carrying 0 is ignored.
			if (subjectId != clientSubjectId) {
				listView.setListViewState(ListViewState.NORMAL_STATE);
				return;
			}
			totalCountView.setText(getString(R.string.record_count, "" + totalCount));

			// Only the total count goes into this per-subject cache entry, which loadTempData
			// reads for the header before the next reply arrives.
			ToplayoutData data1 = new ToplayoutData(0, 0, "", totalCount, 0);
			StudentManager.getInstance().cacheToplayout(subjectId, data1);
			// The generic No_Data tip is shown only for all subjects with no records; an empty
			// single subject gets the NoMothData tip instead.
			boolean showNoDataTip = subjectId == 0 && totalCount <= 0;
			topLayout.setVisibility(View.VISIBLE);
			if (thisDataList == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<TeachingHistoryDetailModle> thisHistoryList = (List<TeachingHistoryDetailModle>) thisDataList;
			AppLogger.debug(tag, "thisHistoryList.size:" + thisHistoryList.size());
			if (thisHistoryList == null) {
				return;
			}
			int size = thisHistoryList.size();
			// On a refresh reply, rows already present, usually from the cache, are dropped by
			// swapping in a new list and adapter. So 20 cached rows plus a 20-row reply give 20
			// rows, not 40. A load-more reply is appended.
			if (historyList != null) {
				if (!loadingMore && historyList.size() > 0) {
					historyList = new ArrayList<TeachingHistoryDetailModle>();
					adapter = new TeachingHistoryAdapter(getActivity(), historyList);
					listView.setAdapter(adapter);
				}

			} else {
				historyList = new ArrayList<TeachingHistoryDetailModle>();

			}
			// Whether more pages exist is read only from the last row of this page.
			if (size == 0) {
				listView.setPullLoadEnable(false);
			} else {
				TeachingHistoryDetailModle last = thisHistoryList.get(size - 1);
				if (last.getHasMore() == 1) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
			}
			historyList.addAll(thisHistoryList);
			refreshList();

			// Only non-empty lists are written to the cache, so an empty reply leaves the previous
			// cached rows for that subject.
			if (historyList.size() > 0) {
				topLayout.setVisibility(View.VISIBLE);
				saveCache(subjectId, historyList);
			} else {
				if (showNoDataTip) {
					showTip("No_Data");
				} else {
					showTip("NoMothData");
				}
			}

		}
	};
	private OnRefreshListener refreshListener = new OnRefreshListener() {

		
		@Override
		public void onRefresh() {
			// reloadData runs inside a try, so an exception is printed rather than thrown into the
			// list's refresh handling.
			try {
				reloadData(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onLoadMore() {
			loadingMore = true;
			// The next page starts right after the rows already held.
			int pos = historyList == null ? 0 : historyList.size();
			loadData(subjectId, pos);
			AppLogger.debug(tag, "currentPosition:" + pos);
			refreshList();

		}
	};

	/**
	 * hideLoading clears tips before the rows are drawn. The first call binds a new adapter to
	 * historyList, and later calls hand setItems the current list, because historyList is often
	 * replaced by a new object.
	 */
	private void refreshList() {
		AppLogger.debug("更新数据了", historyList.toString());
		hideLoading();
		if (adapter == null) {
			adapter = new TeachingHistoryAdapter(getActivity(), historyList);
			listView.setAdapter(adapter);
		} else {
			AppLogger.debug(tag, "UPDATE LIST DATA");
			adapter.setItems(historyList);
		}
	}

	private void saveCache(int subimtId, List<TeachingHistoryDetailModle> items) {
		StudentManager.getInstance().cacheTeachingHistory(subimtId, items);
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long arg3) {
		// Resets the filter to all subjects and refreshes, the same way choosing the all item in
		// the popup does.
		currentPosition = position;
		subjectId = 0;
		teacherHelper = null;
		subjectSelected = false;
		subjectSelectView.setText(getString(R.string.all_subject_2));
		try {
			listView.triggerRefresh();
		} catch (Exception e) {

			e.printStackTrace();
		}
		subjectPopup.dismiss();
	}

	/**
	 * The order matters. The list is reset first. Unless a load-more is in progress, the cached
	 * rows for the subject are shown. Then page 0 is requested, and loadingMore is cleared last.
	 * With isAddNew false the current adapter is kept and refreshList feeds it the new list.
	 */
	private void reloadData(boolean isAddNew) {
		historyList = new ArrayList<TeachingHistoryDetailModle>();
		if (isAddNew) {
			adapter = new TeachingHistoryAdapter(getActivity(), historyList);
			listView.setAdapter(adapter);
		}
		hideLoading();
		listView.setPullLoadEnable(false);
		// 加载了缓存，则启动刷新
		if (!loadingMore) {
			
				// loadTempData replaces historyList with the cached list, so refreshList shows
				// cached rows and the cached header count until the reply arrives.
				AppLogger.debug(tag, "获取学科缓存：" + UplusUtils.getSubjectName(subjectId));
				loadTempData(subjectId);
				refreshList();
			
		}
		hideLoading();
		loadData(subjectId, 0);
		loadingMore = false;
	}

	private List<TeachingHistoryDetailModle> loadCache(int subjectId) {
		List<TeachingHistoryDetailModle> data = StudentManager.getInstance().getCachedTeachingHistory(subjectId);
		// A missing cache entry becomes a new empty list, so callers can append to it without a
		// null check.
		return data == null ? new ArrayList<TeachingHistoryDetailModle>() : data;
	}

	private boolean isListEmpty() {
		return historyList == null || historyList.size() <= 0;
	}

	private void loadTempData(int subjectId2) {
		AppLogger.debug(tag, "loadTempData : subjectId : " + subjectId2);
			hideLoading();
			AppLogger.debug(tag, "loadTempData : 移除所有tip");
			List<TeachingHistoryDetailModle> tempHistory = loadCache(subjectId2);
			historyList = tempHistory;
			// Reads the field subjectId rather than the parameter; the only caller passes the same
			// value.
			ToplayoutData data = StudentManager.getInstance().getCachedToplayout(subjectId);
			// Shows -- when this subject has no cached header entry.
			totalCountView
					.setText(getString(R.string.record_count, data == null ? "--" : ("" + data.getPersonTime())));

	}

	/**
	 * 当列表中没有数据的时候根据错误给出相应提示
	 * 
	 * @param tip
	 *            错误
	 */
	public void showTip(String tip) {
		// Tips appear only over an empty list; rows already on screen are left alone.
		if (historyList == null || historyList.size() == 0) {
			tipManager.showTip(tip);
			listView.showEmptyView();
		}
	}

	/** 隐藏加载正在进行提示 */
	public void hideLoading() {
		// tipManager is first set in onCreateView, so this does nothing before then.
		if (tipManager != null) {
			listView.hideEmptyView();
			tipManager.removeAllFragments();
		}
	}
}
