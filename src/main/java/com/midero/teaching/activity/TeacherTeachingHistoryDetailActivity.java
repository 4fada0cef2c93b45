/*
 * Lists a teacher's teaching records for all months or for one chosen month, with a summary
 * header, pull-to-refresh and load-more paging. reloadData first fills the list and header from
 * TeacherManager's cache through loadSummary, then requests page 0 from the server.
 * responseListener then replaces or appends the results, marks month section starts and caches
 * each page. The month popup is built once, from the stored begin year and month up to the current
 * month. Picking a month sets monthRange and selectedMonth and reloads. loading, lastCreateTime
 * and replaceOnLoad are shared by the refresh listener, reloadData and the response handler to
 * drive paging.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.teacher.MonthAdapter;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.teaching.teacher.TeachingHistoryDetailAdapter;
import com.midero.teaching.teacher.YearMonth;
import com.midero.uplus.data.IntPrefStore;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.model.TeachingHistoryDetailModle;
import com.midero.uplus.model.ToplayoutData;
import com.midero.uplus.model.UpdateInfo;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 教课记录主界面
 */
public class TeacherTeachingHistoryDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Shows the tip fragments ("OnLoading", "No_Data", "NetWorkError") in R.id.tip_content.
	 * removeAllFragments clears them whenever the list is refreshed.
	 */
	TipFragmentManager tipController;
	ViewGroup listParent;
	ListView monthListView;
	/**
	 * Null means all months. It is always changed together with monthRange in onItemClick.
	 */
	YearMonth selectedMonth;
	KJListView listView;
	/**
	 * createTime of the last loaded item, passed (cast to int) as the page argument of the next
	 * load-more. Zero asks for the first page.
	 */
	long lastCreateTime;
	List<TeachingHistoryDetailModle> historyList;
	TeachingHistoryDetailAdapter adapter;
	private List<YearMonth> monthItems;
	CheckedTextView monthText;
	private PopupWindow monthPopup;
	LinearLayout topLayout;
	/**
	 * "year-month" without zero padding for one month (month 3 of year Y gives "Y-3"), or null for
	 * all months.
	 */
	String monthRange;
	private ImageView backView;
	TextView nicePraiseView, badPraiseView, timesView, costsView, flowerView;
	private ImageView guideView;	//新手引导View
	IntPrefStore prefs;
	/**
	 * Both stay -1 until loadSummary reads them from prefs, and the picker opens only once both
	 * are set. beginMonth is 1-based, as the j < beginMonth - 1 check shows.
	 */
	int beginYear = -1;
	int beginMonth = -1;
	/**
	 * Row 0 of the popup is the all-months entry, so month rows are offset by one from monthItems.
	 */
	private int selectedPosition = 0;
	/**
	 * Blocks a second load-more while a request is pending; both response branches clear it.
	 */
	boolean loading = false;
	/**
	 * Set by reloadData so the next successful response replaces the cached items instead of
	 * being appended to them.
	 */
	boolean replaceOnLoad = false;

	class HistorySummary {
		HistorySummary(int nicePraise, int badPraise, String costsText, int times, int flowers) {
			this.nicePraise = nicePraise;
			this.costsText = costsText;
			this.badPraise = badPraise;
			this.times = times;
			this.flowers = flowers;
		}

		int nicePraise;
		int badPraise;
		int times;
		int flowers;
		String costsText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_teaching_history_detail_activity);
		prefs = new IntPrefStore(this);
		try {
			tipController = new TipFragmentManager(this, R.id.tip_content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bindViews();

		if (historyList == null) {
			historyList = new ArrayList<TeachingHistoryDetailModle>();
		}
		// Same label that onItemClick sets for row 0, because no month is selected at start.
		monthText.setText("所有月份");
		try {
			// true builds the first adapter on the empty list.
			reloadData(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A tap on the network-error tip loads again.
		tipController.setListener(new TipFragmentManager.TipFragmentListener() {

			@Override
			public void onNetErrorTip(TipFragment fragment) {
				// Only the network-error tip gets a click action. reloadData(false) keeps the
				// current adapter.
				fragment.setDownClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLogger.debug(TAG, "REFRESH CLICK");
						reloadData(false);
					}
				});
			}

			@Override
			public void onNoDataTip(TipFragment fragment) {
			}

			@Override
			public void onLoadingTip(TipFragment fragment) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.refreshFromManager();
		}
		// Registration here is paired with unregister in onPause, so update events reach this
		// activity only while it is resumed. EventBus rejects registering the same subscriber
		// twice.
		EventBus.getDefault().register(this);

		// The info tip is anchored to nicePraiseView and posted 200 ms later instead of being
		// shown inside onResume.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TipManager.getInstance().showTeachingInfoTipIfNeeded(nicePraiseView);
			}
		}, 200L);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}


	private void bindViews() {
		listView = (KJListView) findViewById(R.id.load_more_data_list_view);
		listView.setPullRefreshEnable(true);
		// Load-more stays off until a response shows that more pages exist.
		listView.setPullLoadEnable(false);
		listView.setOnRefreshListener(refreshListener);
		topLayout = (LinearLayout) findViewById(R.id.top_layout);
		monthText = (CheckedTextView) findViewById(R.id.moth_text);
		monthText.setOnClickListener(this);
		guideView = (ImageView)findViewById(R.id.guide_info_iv);
		guideView.setOnClickListener(this);
		listParent = (ViewGroup) listView.getParent();
		backView = (ImageView) findViewById(R.id.back_view);
		backView.setOnClickListener(this);

		nicePraiseView = (TextView) findViewById(R.id.nice_praise_tv);
		badPraiseView = (TextView) findViewById(R.id.bad_praise_tv);
		timesView = (TextView) findViewById(R.id.times_tv);
		costsView = (TextView) findViewById(R.id.costs_tv);
		flowerView = (TextView) findViewById(R.id.flower_tv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			onBackPressed();
			break;
		case R.id.guide_info_iv:
			TipManager.getInstance().showTeacherHistoryInfoPopup(topLayout);
			break;
		case R.id.moth_text:
			// The begin year and month come from prefs in loadSummary; until then a tap on the
			// month label does nothing.
			if (beginYear != -1 && beginMonth != -1) {
				showMonthPicker(beginYear, beginMonth);
			}
			break;
		}
	}

	private void showMonthPicker(int beginYear, int beginMonth) {
		// The popup and monthItems are built on first open only, so the month list reflects the
		// date of that first open.
		if (monthPopup == null) {
			View popupView = this.getLayoutInflater().inflate(R.layout.teacher_teaching_history_moth_layout, null);
			monthListView = (ListView) popupView.findViewById(R.id.moth_lv);
			monthListView.setDividerHeight(0);
			monthItems = new ArrayList<YearMonth>();
			// Time.month is 0-based and YearMonth months are 1-based (j + 1). Example: begin month
			// 11 of year Y, now month index 2 of Y+1, gives 3, 2, 1 of Y+1 and then 12, 11 of Y,
			// newest first.
			Time t = new Time("GMT+8");
			t.setToNow();
			int year = t.year;
			int month = t.month;
			Log.d("ym", year + "年 " + (month + 1) + "月");
			for (int i = year; i >= beginYear; i--) {
				for (int j = 11; j >= 0; j--) {
					// 跳过起始月份之前和当前月份之后的月份
					if ((i == beginYear && j < beginMonth - 1) || (i == year && j > month))
						;
					else {
						YearMonth mitem = new YearMonth();
						mitem.setYear(i);
						mitem.setMonth(j + 1);
						monthItems.add(mitem);
					}
				}
			}
			// The height is 210 dp unless there are fewer than three months. Then it is 53 dp per
			// row, with one extra row for the all-months entry: two months give 53 × 3 = 159 dp.
			float realHeight = 210;
			int listHeight = monthItems.size();
			if (listHeight < 3) {
				realHeight = 53 * (listHeight + 1);
			}
			int popHeight = UplusUtils.dpToPx(this, realHeight);
			monthPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, popHeight);

			// A focusable popup with a background that is outside-touchable is dismissed by taps
			// outside it, and the dismiss listener unchecks monthText.
			monthPopup.setFocusable(true);
			monthPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_window_bg));
			monthPopup.setOutsideTouchable(true);
			monthPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					monthText.setChecked(false);
				}
			});
		}

		// The adapter is rebuilt on every open with the current selectedPosition, and the list
		// scrolls to that row.
		MonthAdapter monthListAdapter = new MonthAdapter(this, this.monthItems, selectedPosition);
		monthListView.setAdapter(monthListAdapter);
		monthListView.setSelection(selectedPosition);
		monthListView.setOnItemClickListener(this);
		monthPopup.showAsDropDown(topLayout);
		monthText.setChecked(true);
	}

	private void loadData(String monthRanges, int selectedPage) {
		AppLogger.debug("getDataList", "timeRange:" + monthRanges + "currentPosition:" + selectedPage);
		// The progress dialog appears only when nothing is listed yet, so a load-more does not
		// cover the list.
		if (historyList == null || historyList.size() == 0) {
			this.showProgress(this.getString(R.string.custom_loading_str));
		}
		// Pages hold 20 items. selectedPage is 0 for a reload or lastCreateTime for load-more.
		TeacherManager.getInstance().requestReplyHistory(monthRanges, false, selectedPage, 20, responseListener);
	}

	private OnResponseListener responseListener = new OnResponseListener() {

		@Override
		public void onResponse(NetResponse response) {
			dismissProgress();
			// Success hands the "result" data to onSuccess. Otherwise the failure code is 0 when
			// there is no response at all.
			if (NetResponse.isSucess(response)) {
				onSuccess(response.getCode(), response.getData("result"));
			} else {
				onFailure(response == null ? 0 : response.getCode(), null, NetResponse.getDesc(response, null));
			}
		}

		public void onSuccess(int requestCode, Object data) {
			loading = false;
			// The first page after reloadData replaces the cached items that loadSummary showed,
			// instead of being appended to them.
			if (replaceOnLoad) {
				replaceOnLoad = false;
				historyList = new ArrayList<TeachingHistoryDetailModle>();
			}
			List<TeachingHistoryDetailModle> temHistoryList = null;
			lastCreateTime = 0;
			if (data instanceof List<?>) {
				temHistoryList = (List<TeachingHistoryDetailModle>) data;
			}
			int size = temHistoryList.size();
			AppLogger.debug(TAG, "onSuccess is called , data size = " + size);
			// 准备数据
			if (size == 0) {
				if (historyList != null && historyList.size() > 0) {
					refreshList();
					listView.setPullLoadEnable(false);
					showToast(getString(R.string.nomore_error));
					return;
				} else {
					historyList = new ArrayList<TeachingHistoryDetailModle>();
					refreshList();
					tipController.showTip("No_Data");
					return;
				}
			} else {
				// Sections are marked on the new page before it is appended. With false, the
				// page's first item always starts a section.
				markDateSections(historyList, temHistoryList, false);
				lastCreateTime = temHistoryList.get(temHistoryList.size() - 1).getCreateTime();
				// 更新数据
				historyList.addAll(temHistoryList);
				refreshList();
				// A full page of 20 enables load-more and a short page disables it. The hasMore
				// check below can still turn it off.
				if (size < 20) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);

				}
			}
			List<TeachingHistoryDetailModle> finalTemHistoryList = temHistoryList;
			// All months use year 0 and month 0, the same keys loadSummary uses to read this cache
			// back.
			boolean allmonth = (monthRange == null);

			int year = 0;
			int month = 0;
			if (selectedMonth != null) {
				year = selectedMonth.getYear();
				month = selectedMonth.getMonth();
			}
			// Only the page just received is cached, not the whole list.
			cacheHistoryList(finalTemHistoryList, allmonth, year, month);
			// Load-more survives only if the last listed item reports hasMore == 1.
			if (historyList.size() > 0 && historyList.get(historyList.size() - 1).getHasMore() == 1)
				;
			else {
				listView.setPullLoadEnable(false);
			}
		}

		public void onFailure(int requestCode, Object data, String errorMsg) {
			loading = false;
			// Without items the network-error tip is shown, and its click reloads. With items the
			// list stays and a toast asks the user to retry.
			if (historyList == null || historyList.size() == 0) {
				tipController.showTip("NetWorkError");
			} else {
				refreshList();
				showToast(getString(R.string.repeat_load));
			}
		}
	};

	/**
	 * Clears the tips. The first call creates the adapter and enables load-more when the last item
	 * has hasMore == 1; later calls pass the current list to the existing adapter.
	 */
	final void refreshList() {
		AppLogger.debug("更新数据了", historyList.toString());
		tipController.removeAllFragments();
		if (adapter == null) {
			adapter = new TeachingHistoryDetailAdapter(this, historyList);
			if (historyList.size() > 0
					&& historyList.get(historyList.size() - 1).getHasMore() == 1)
				listView.setPullLoadEnable(true);
			listView.setAdapter(adapter);
		} else {
			AppLogger.debug(TAG, "UPDATE LIST DATA");
			adapter.setData(historyList);
		}
	}

	final void cacheHistoryList(List<TeachingHistoryDetailModle> temHistoryList, boolean allmonth, int year,
			int month) {
		TeacherManager.getInstance().saveTeachingHistory(temHistoryList, allmonth, false, year, month);
	}

	private OnRefreshListener refreshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			listView.setRefreshTime(TimeFormatter.getInstance().formatMonthDayTime(System.currentTimeMillis()));
			reloadData(false);
			// Set after reloadData has cleared it, so onLoadMore is ignored until the reload's
			// response arrives.
			loading = true;
		}

		@Override
		public void onLoadMore() {
			if (!loading) {
				loadData(monthRange, (int) lastCreateTime);
				loading = true;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedPosition = position;
		if (position == 0) {
			monthRange = null;
			selectedMonth = null;
			monthText.setText("所有月份");

		} else {
			// Row position - 1 because row 0 is the all-months entry.
			selectedMonth = this.monthItems.get(position - 1);
			monthRange = selectedMonth.getYear() + "-" + selectedMonth.getMonth();
			String date = selectedMonth.getYear() + "年" + selectedMonth.getMonth() + "月";
			monthText.setText(date);
		}
		try {
			reloadData(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		monthPopup.dismiss();

	}

	/**
	 * Resets the paging state and starts over with an empty list, optionally on a new adapter. The
	 * cached list and header are shown first, then page 0 is requested with replaceOnLoad set, so
	 * the server data replaces the cache.
	 */
	private void reloadData(boolean clearAdapter) {
		loading = false;
		lastCreateTime = 0;
		historyList = new ArrayList<TeachingHistoryDetailModle>();
		if (clearAdapter) {
			adapter = new TeachingHistoryDetailAdapter(this, historyList);
			listView.setAdapter(adapter);
		}
		tipController.removeAllFragments();
		listView.setPullLoadEnable(false);
		// loading was just cleared above, so this block always runs.
		if (!loading) {
			int year = 0;
			int month = 0;
			if (selectedMonth != null) {
				year = selectedMonth.getYear();
				month = selectedMonth.getMonth();
			}
			AppLogger.debug("获取selectedDate 月份", year + "-" + month);
			loadSummary(year, month);
			refreshList();
		}
		// Shows the loading tip only if the cache left the list empty.
		this.showLoadingTip("OnLoading");
		replaceOnLoad = true;
		loadData(monthRange, 0);
	}

	/**
	 * Never returns null; a missing cache becomes an empty list.
	 */
	private List<TeachingHistoryDetailModle> loadCachedList(boolean allmonth, int year, int month) {

		List<TeachingHistoryDetailModle> cacheHistoryList = TeacherManager.getInstance().getTeachingHistory(allmonth, false, year,
				month);
		if (cacheHistoryList == null) {
			cacheHistoryList = new ArrayList<TeachingHistoryDetailModle>();
		}
		return cacheHistoryList;
	}

	/**
	 * Sets the section flag on each item whose year-month differs from the one before it. With
	 * false, the comparison starts from the page's first item, which is marked; with true, it
	 * starts from the last item of originList. Example: a page of March, March, February marks
	 * items 0 and 2.
	 */
	private void markDateSections(List<TeachingHistoryDetailModle> originList,
			List<TeachingHistoryDetailModle> tempList, boolean newUpdate) {
		StringBuilder dateSectionBefore;
		if (newUpdate) {
			if (tempList == null || tempList.size() == 0) {
				return;
			}
			long before = originList.get(originList.size() - 1).getCreateTime();
			dateSectionBefore = new StringBuilder(TimeFormatter.getInstance().formatYearMonth(before));
		} else {
			if (tempList.size() == 0) {
				return;
			}
			tempList.get(0).setIfSetSection(true);
			long before = tempList.get(0).getCreateTime();
			// sectionBefore starts first DateArea
			dateSectionBefore = new StringBuilder(TimeFormatter.getInstance().formatYearMonth(before));
		}

		StringBuilder dateSectionNow;

		for (TeachingHistoryDetailModle model : tempList) {

			dateSectionNow = new StringBuilder();
			long dateLong = model.getCreateTime();
			String before = TimeFormatter.getInstance().formatYearMonth(dateLong);
			dateSectionNow.append(before);
			if (!dateSectionNow.toString().equals(dateSectionBefore.toString())) {
				System.out.println("sectionBefore:sectionNow" + dateSectionBefore + dateSectionNow);
				model.setIfSetSection(true);
				dateSectionBefore = dateSectionNow;
			}
		}
		AppLogger.debug(TAG, "historyList  :" + tempList);
	}

	private void loadSummary(int year, int month) {
		AppLogger.debug(TAG, "loadeTempData :" + year + " " + month);
		tipController.removeAllFragments();
		AppLogger.debug(TAG, "loadeTempData : 移除所有tip");
		// Replaces historyList with the cached list and reads the header figures, both for the
		// same month key.
		historyList = loadCachedList(selectedMonth == null, year, month);
		ToplayoutData historySummary = (ToplayoutData) TeacherManager.getInstance().getTopData(selectedMonth == null,
				false, year, month);

		// Without cached figures, dashes are shown; a null costs value is shown as 00:00:00.
		if (historySummary == null) {
			nicePraiseView.setText("-");
			badPraiseView.setText("-");
			timesView.setText("-");
			costsView.setText("--:--:--");
			flowerView.setText("-");
		} else {
			nicePraiseView.setText("" + historySummary.nicePraise);
			badPraiseView.setText("" + historySummary.badPraise);
			timesView.setText("" + historySummary.personTime);
			costsView.setText(historySummary.costs == null ? "00:00:00" : historySummary.costs);
			flowerView.setText("" + historySummary.flowers);
		}

		// Stored under keys "beginmoth" and "beginyear", read with -1 as the fallback, and used to
		// bound the month picker.
		beginMonth = prefs.getInt("beginmoth", -1);
		beginYear = prefs.getInt("beginyear", -1);
		// The header is made visible and the paging cursor is set only when the cache has items.
		if (historyList != null && historyList.size() > 0) {
			topLayout.setVisibility(View.VISIBLE);
			lastCreateTime = historyList.get(historyList.size() - 1).getCreateTime();
		}
	}

	/**
	 * 收到更新事件时刷新列表项
	 */
	public void onEventMainThread(UpdateInfo updateInfo) {
		// EventBus 2 delivers onEventMainThread methods on the main thread, so the adapter can
		// change views directly.
		AppLogger.info(TAG, "onEventMainThread updateInfo:" + updateInfo);
		if (adapter != null) {
			adapter.onUploadUpdate(updateInfo);
		}
	}

	/**
	 * 显示空，加载等状态
	 */
	public void showLoadingTip(String tip) {
		// Tips are shown only over an empty list, so cached or loaded items are never covered.
		if (historyList == null || historyList.size() == 0) {
			tipController.showTip(tip);
		}

	}

}
