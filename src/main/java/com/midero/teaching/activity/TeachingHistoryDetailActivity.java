/*
 * Shows a teacher's teaching history as a paged list grouped by month, under a row of summary
 * counts (praise, times, costs, flowers). A drop-down popup filters the list by month or by an
 * internship record. Each refresh first paints the data cached in TeacherManager for the current
 * filter, then asks the server for the first page of 20; load-more requests continue from the
 * current list size. responseListener handles every answer: it drops answers for a filter no
 * longer selected, updates the counts and caches, marks section headers and appends to or replaces
 * the list. onItemClick sets the filter fields before each refresh, and isLoadMore tells the
 * listener whether to append.
 */
package com.midero.teaching.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Time;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity itself is the click listener for the back, guide and month views, and the item
 * listener for the month popup list.
 */
public class TeachingHistoryDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private KJListView historyListView;
    /**
     * Creation time of the last history item currently held, taken from either the cache or the
     * server; reset to 0 on every reload.
     */
    private long lastCreateTime;
    private List<TeachingHistoryDetailModle> historyList;
    private TeachingHistoryDetailAdapter adapter;
    private LinearLayout topLayout;
    private CheckedTextView monthText;
    private ImageView backView;
    private TextView nicePraiseText;
    private TextView badPraiseText;
    private TextView timesText;
    private TextView costsText;
    private TextView flowersText;
    ViewGroup listParent;
    private PopupWindow monthPopup;
    ListView monthListView;
    MonthAdapter monthAdapter;
    private List<YearMonth> monthList;
    YearMonth selectedMonth;
    /**
     * Start of the available month range, with a 1-based month; -1 means not yet known, and while
     * either is -1 the month popup cannot be opened.
     */
    private int beginYear = -1;
    private int beginMonth = -1;
    private IntPrefStore prefs;
    private int selectedPosition = 0; // 选中的年月 根据个数
    /**
     * Filter sent to the server as "year-month" (month unpadded). It is null for both the
     * all-months view and the internship view, and answers are matched against it.
     */
    private String timeRange;
    /**
     * True while a load-more page is in flight; responseListener appends when it is set and
     * replaces the list otherwise. reloadData clears it.
     */
    private boolean isLoadMore = false;
    private ImageView guideInfoView;
    /**
     * Set from the server's first_internship flag; adds an extra last row to the month popup.
     */
    private boolean hasInternship;
    /**
     * True when the internship row is the current filter; passed to every request and cache key.
     */
    private boolean isInternship;
    private TipFragmentManager tipManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_teaching_history_detail_activity);
        prefs = new IntPrefStore(this);
        initViews();
        try {
            // If this constructor throws, tipManager stays null, and hideTips checks for that.
            tipManager = new TipFragmentManager(this, historyListView.getEmptyViewContent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (historyList == null) {
            historyList = new ArrayList<>();
        }
        monthText.setText("所有月份");
        // Registers an extra "NoMothData" tip, shown by responseListener when a month returns no
        // items; it hides the top text and shows only the two lower lines.
        tipManager.setCallback(new TipFragmentManager.TipMapCallback() {

            @Override
            public void onTipsCreated(Map<String, TipFragment> map) {
                TipFragment noDataFragment = new TipFragment();
                noDataFragment.setTopTextVisibility(View.GONE);
                noDataFragment.setOneVisibility(View.VISIBLE);
                noDataFragment.setTwoVisibility(View.VISIBLE);
                noDataFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
                noDataFragment.setUpText(getResources().getString(R.string.nomoth_teaching_history_detail));
                noDataFragment.setTwoText(getResources().getString(R.string.teaching_tips_nomothdata));
                map.put("NoMothData", noDataFragment);
            }
        });
        // Customises the default no-data tip with the teaching-specific texts; the loading and
        // network-error tips are left as built.
        tipManager.setListener(new TipFragmentManager.TipFragmentListener() {

            @Override
            public void onNoDataTip(TipFragment fragment) {
                AppLogger.debug("TipFragment", "onNoDataFragmentInit");
                fragment.setTopTextVisibility(View.VISIBLE);
                fragment.setOneVisibility(View.VISIBLE);
                fragment.setTwoVisibility(View.VISIBLE);
                fragment.setTopText(getResources().getString(R.string.teaching_tips_top));
                fragment.setOneText(getResources().getString(R.string.teaching_tips_one));
                fragment.setTwoText(getResources().getString(R.string.teaching_tips_two));
            }

            @Override
            public void onLoadingTip(TipFragment fragment) {
            }

            @Override
            public void onNetErrorTip(TipFragment fragment) {
            }
        });
        // Starts a pull-refresh, which refreshListener.onRefresh handles through
        // reloadData(false), so the first screen is cached data followed by a server request.
        historyListView.triggerRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the adapter pick up state TeacherManager may have changed while another screen was
        // in front.
        if (adapter != null) {
            adapter.refreshFromManager();
        }
        // Registering here and unregistering in onPause means onEventMainThread receives
        // UpdateInfo events only while the activity is resumed.
        EventBus.getDefault().register(this);
        // The 200 ms delay lets the layout settle before the tip anchors to topLayout; the resumed
        // check covers a pause that happens during the wait.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 只有当前页面显示的时候才显示提示
                if (isActivityResumed()) {
                    TipManager.getInstance().showTeachingInfoTipIfNeeded(topLayout);
                }
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        historyListView = (KJListView) findViewById(R.id.load_more_data_list_view);
        historyListView.setPullRefreshEnable(true);
        historyListView.setPullLoadEnable(false);
        historyListView.setOnRefreshListener(refreshListener);
        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        monthText = (CheckedTextView) findViewById(R.id.moth_text);
        monthText.setOnClickListener(this);
        guideInfoView = (ImageView) this.findViewById(R.id.guide_info_iv);
        guideInfoView.setOnClickListener(this);
        listParent = (ViewGroup) historyListView.getParent();
        backView = (ImageView) findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        nicePraiseText = (TextView) findViewById(R.id.nice_praise_tv);
        badPraiseText = (TextView) findViewById(R.id.bad_praise_tv);
        timesText = (TextView) findViewById(R.id.times_tv);
        costsText = (TextView) findViewById(R.id.costs_tv);
        flowersText = (TextView) findViewById(R.id.flower_tv);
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
                // The popup needs a start year and month, which come from the server response or
                // from prefs in loadTempData.
                if (beginYear != -1 && beginMonth != -1) {
                    showMonthPopup(beginYear, beginMonth);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据传递过来的参数比如 2014, 11显示从2014年11月至今的所有月份
     *
     * @param year
     * @param month
     */
    private void showMonthPopup(int year, int month) {
        // The popup and monthList are built only once. The month range is therefore fixed at the
        // first opening, and later changes to beginYear or hasInternship do not rebuild it.
        if (monthPopup == null) {
            View monthView = getLayoutInflater().inflate(R.layout.teacher_teaching_history_moth_layout, null);
            monthListView = (ListView) monthView.findViewById(R.id.moth_lv);
            monthListView.setDividerHeight(0);
            monthList = new ArrayList<>();
            // 年月计算 比如上线时间为2014年3月 ， 现在时间为2015年4月。那么 用户可用月份应该是
            // 2014年3月...2014年12月。2015年1月...2015年4月,以此处理
            Time time = new Time("GMT+8");
            time.setToNow();
            int nowYear = time.year;
            int nowMonth = time.month;
            AppLogger.debug("ym", nowYear + "年 " + (nowMonth + 1) + "月");
            // Walks from the current month backwards, newest first. For example, with a start
            // month of 11 in year Y and a current month index of 3 in year Y+1, it adds Y+1 months
            // 4, 3, 2, 1 and then Y months 12, 11: six entries.
            for (int curYear = nowYear; curYear >= year; curYear--) {
                for (int m = 11; m >= 0; m--) {
                    // Drops months before the start month in the start year.
                    if (curYear == year && m < month - 1) {
                        continue;
                    }
                    // Drops months after the current month in the current year.
                    if (curYear == nowYear && m > nowMonth) {
                        continue;
                    }
                    YearMonth ym = new YearMonth();
                    ym.setYear(curYear);
                    // Stored 1-based, matching the "year-month" form built in onItemClick.
                    ym.setMonth(m + 1);
                    monthList.add(ym);
                }
            }

            int size = monthList.size();
            // Below three months the popup is sized to fit all rows at 53 dp each: the months, the
            // "all months" row and the internship row if present. For example, 2 months with an
            // internship give (2 + 1 + 1) × 53 = 212 dp. From three months on it is fixed at 210
            // dp and the list scrolls.
            int height = size < 3 ? (size + 1 + (hasInternship ? 1 : 0)) * 53 : 210;
            int popHeight = UplusUtils.dpToPx(this, height);// 需要显示的高度 size 大于3的时候需要要求可以滑动
            monthPopup = new PopupWindow(monthView, ViewGroup.LayoutParams.MATCH_PARENT, popHeight);
            Drawable background = getResources().getDrawable(R.drawable.pop_window_bg);
            monthPopup.setBackgroundDrawable(background);
            // A focusable popup with a background and outside touch enabled is dismissed by
            // touches outside it and by the back key.
            monthPopup.setFocusable(true);
            monthPopup.setOutsideTouchable(true);
            monthPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Keeps the month label's checked state tied to the popup being open.
                    monthText.setChecked(false);
                }
            });
        }
        // A fresh adapter on each opening carries the current selectedPosition, so the highlight
        // and scroll position follow the last choice.
        monthAdapter = new MonthAdapter(this, monthList, selectedPosition);
        monthAdapter.setShowAllItem(hasInternship);
        monthListView.setAdapter(monthAdapter);
        monthListView.setSelection(selectedPosition);
        monthListView.setOnItemClickListener(this);
        monthPopup.showAsDropDown(topLayout);
        monthText.setChecked(true);
    }

    private OnResponseListener responseListener = new OnResponseListener() {

        @Override
        public void onResponse(NetResponse resp) {
            // Any non-success code, including a null response, goes to the error branch at the
            // end.
            if (resp != null && NetResponse.CODE_SUCESS == resp.getCode()) {

                List<TeachingHistoryDetailModle> thisHistoryList = (List<TeachingHistoryDetailModle>) resp
                        .getData("result");
                String time_rang = (String) resp.getData("time_range");
                AppLogger.debug("time_rang", time_rang);
                // Discards answers for a filter that is no longer selected. For the all-months and
                // internship views the server must echo the literal string "null"; otherwise the
                // echoed range must equal timeRange exactly, e.g. "Y-4".
                if (timeRange == null) {
                    if (!time_rang.equals("null")) {
                        return;
                    }
                } else if (!timeRange.equals(time_rang)) {
                    return;
                }

                int nicePraise = (Integer) resp.getData("nice_praise");
                int tcosts = (Integer) resp.getData("costs");
                // costs arrives as a number and is shown and cached in clock form.
                String costs = TimeFormatter.formatClock(null, tcosts);
                int badPraise = (Integer) resp.getData("bad_praise");
                int times = (Integer) resp.getData("person_time");

                int flowers = (Integer) resp.getData("flowers");
                nicePraiseText.setText(nicePraise + "");
                badPraiseText.setText(badPraise + "");
                timesText.setText(times + "");
                costsText.setText(costs);
                flowersText.setText(flowers + "");
                // Cached under the same all/internship/year/month key that loadTempData reads
                // back, so the next visit can show these counts before the server answers.
                ToplayoutData topData = new ToplayoutData(nicePraise, badPraise, costs, times, flowers);
                if (timeRange == null) {
                    TeacherManager.getInstance().saveTopData(topData, true, isInternship, 0, 0);
                } else {
                    String split[] = timeRange.split("-");
                    TeacherManager.getInstance().saveTopData(topData, false, isInternship, Integer.parseInt(split[0]), Integer.parseInt(split[1]));
                }

                topLayout.setVisibility(View.VISIBLE);
                long firstRtcTime = (Long) resp.getData("first_rtc_time");
                // A first_rtc_time of 0 is treated as no teaching history at all: the counts are
                // hidden, the "No_Data" tip is shown and the refresh ends here.
                if (firstRtcTime == 0) {
                    topLayout.setVisibility(View.GONE);
                    showEmptyTip("No_Data");
                    historyListView.stopRefresh();
                    return;
                }
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
                AppLogger.debug("first_rtc_time", firstRtcTime + "");
                // Formatting the millisecond time as "yyyy-MM" and splitting it yields a 1-based
                // month, the form showMonthPopup expects.
                String timeYM = formatter.format(firstRtcTime); // 格式为
                // yyyy-mm
                AppLogger.debug("first_rtc_time", timeYM);
                String[] ymString = timeYM.split("-");
                beginYear = Integer.parseInt(ymString[0]);
                beginMonth = Integer.parseInt(ymString[1]);
                // Persisted under the keys loadTempData reads, so the month popup works from cache
                // before the next answer.
                prefs.putInt("beginyear", beginYear);
                prefs.putInt("beginmoth", beginMonth);
                if ((Integer) resp.getData("first_internship") == 1) {
                    hasInternship = true;
                } else {
                    hasInternship = false;
                }

                if (thisHistoryList != null) {

                    AppLogger.debug(TAG, "thisHistoryList.size:" + thisHistoryList.size());
                    // Runs before historyList may be replaced below, because in append mode it
                    // needs the last item of the list already shown.
                    markSections(historyList, thisHistoryList, isLoadMore);
                    if (thisHistoryList != null) {
                        int sectionlist;
                        sectionlist = thisHistoryList.size();

                        if (historyList == null) {
                            historyList = new ArrayList<>();
                        } else if (isLoadMore == false && historyList.size() > 0) {
                            historyList = new ArrayList<>();
                            adapter = new TeachingHistoryDetailAdapter(TeachingHistoryDetailActivity.this, historyList);
                            historyListView.setAdapter(adapter);
                        }

                        if (sectionlist == 0) {

                            historyListView.setPullLoadEnable(false);
                        } else {
                            TeachingHistoryDetailModle lastDay = thisHistoryList.get(sectionlist - 1);
                            // Paging is driven by the last item of the page: hasMore == 1 enables
                            // pull-to-load, anything else disables it.
                            if (lastDay.getHasMore() == 1) {
                                historyListView.setPullLoadEnable(true);
                            } else {
                                historyListView.setPullLoadEnable(false);
                            }
                            lastCreateTime = lastDay.getCreateTime();
                            AppLogger.debug(TAG, "Get the last day: " + lastCreateTime);
                        }
                        historyList.addAll(thisHistoryList);
                        refreshListData();
                        if (historyList.size() > 0) {
                            topLayout.setVisibility(View.VISIBLE);
                            // For the all-months view the whole accumulated list, including any
                            // appended pages, is cached under the all-months key.
                            if (timeRange == null) {

                                cacheHistory(historyList, true, isInternship, 0, 0);
                            } else {
                                String temp[] = timeRange.split("-");
                                AppLogger.debug("缓存list月份", timeRange.toString());
                                cacheHistory(historyList, isInternship, false, Integer.parseInt(temp[0]),
                                        Integer.parseInt(temp[1]));

                            }

                        } else {
                            // Reached only when both the page and the accumulated list are empty;
                            // showEmptyTip itself shows nothing if items exist.
                            showEmptyTip("NoMothData");
                        }
                    }
                }
            } else {
                // Switches the footer to its error state so the user can retry the failed page.
                if (isLoadMore == true) {
                    historyListView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
                }
                // With nothing on screen the failure is shown as a full tip; with data already
                // shown it becomes a toast, and that data stays visible.
                if (historyList == null || historyList.size() == 0) {
                    showEmptyTip("NetWorkError");
                } else {
                    String toastMsg = NetResponse.getDesc(resp, getString(R.string.data_loaded_failed));
                    showToast(toastMsg);
                }
            }
            historyListView.stopRefresh();
        }
    };

    private void loadData(String daterange, int start) {
        AppLogger.debug("getDataList", "timeRange:" + daterange + "currentPosition:" + start);
        // The page size is fixed at 20, and start is the offset of the first item wanted.
        TeacherManager.getInstance().requestReplyHistory(daterange, isInternship, start, 20, responseListener);
    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {

        @Override
        public void onRefresh() {
            try {
                reloadData(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoadMore() {
            isLoadMore = true;
            // The offset equals the number of items already held. For example, after two full
            // pages the request asks from 40.
            int currentPosition = historyList != null ? historyList.size() : 0;// 用于参数
            loadData(timeRange, currentPosition);
            AppLogger.debug(TAG, "currentPosition:" + currentPosition);

            // Pushes the current list to the adapter and hides any tip while the next page loads.
            refreshListData();
        }
    };

    private void refreshListData() {
        AppLogger.debug("更新数据了", historyList.toString());
        hideTips();
        // The first call creates the adapter and sets pull-to-load from the last held item's
        // hasMore flag. Later calls only hand the adapter the current list, which matters because
        // historyList is often replaced by a new instance.
        if (adapter == null) {
            adapter = new TeachingHistoryDetailAdapter(TeachingHistoryDetailActivity.this, historyList);
            if (historyList.size() > 0) {
                TeachingHistoryDetailModle lastDay = historyList.get(historyList.size() - 1);
                if (lastDay.getHasMore() == 1) {
                    historyListView.setPullLoadEnable(true);
                }
            }
            historyListView.setAdapter(adapter);

        } else {
            AppLogger.debug(TAG, "UPDATE LIST DATA");
            adapter.setData(historyList);
        }
    }

    private void cacheHistory(List<TeachingHistoryDetailModle> history, boolean showAllData, boolean showInternship,
                              int year, int month) {
        // The list is stored in TeacherManager under a key made of the all/internship flags and
        // the year and month, which getCachedHistory reads back.
        TeacherManager.getInstance().saveTeachingHistory(history, showAllData, showInternship, year, month);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        // Row 0 is "all months"; the month rows follow at offset 1, so month row n maps to
        // monthList.get(n - 1).
        if (position == 0) {
            timeRange = null;
            selectedMonth = null;
            isInternship = false;
            monthText.setText(getString(R.string.all_moth_data));
        } else {
            // When hasInternship is set, the last adapter row is the internship record. It uses a
            // null timeRange like the all-months view and is told apart from it only by
            // isInternship.
            if (hasInternship && position == monthAdapter.getCount() - 1) {
                timeRange = null;
                isInternship = true;
                selectedMonth = null;
                monthText.setText(R.string.internship_record);
            } else {
                selectedMonth = monthList.get(position - 1);
                timeRange = selectedMonth.getYear() + "-" + selectedMonth.getMonth();
                isInternship = false;
                String textMonth = selectedMonth.getYear() + "年" + selectedMonth.getMonth() + "月";
                monthText.setText(textMonth);
            }

        }
        try {
            // Refreshing through the list view runs reloadData, so the new filter is painted from
            // cache first and then fetched.
            historyListView.triggerRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        monthPopup.dismiss();
    }

    private void reloadData(boolean showInitData) {

        lastCreateTime = 0;
        // Starts from an empty list; a stale list from the previous filter must not remain behind
        // a new adapter.
        historyList = new ArrayList<>();
        if (showInitData) {
            adapter = new TeachingHistoryDetailAdapter(TeachingHistoryDetailActivity.this, historyList);
            historyListView.setAdapter(adapter);
        }
        hideTips();
        // Pull-to-load stays off until a page or the cache reports hasMore == 1.
        historyListView.setPullLoadEnable(false);

        // On a normal refresh the cached data for the filter is shown immediately. Year and month
        // 0 select the all-months cache.
        if (isLoadMore == false) { // 本地
            int year = 0;
            int month = 0;
            if (selectedMonth != null) {
                year = selectedMonth.getYear();
                month = selectedMonth.getMonth();
            }
            AppLogger.debug("获取selectedDate 月份", year + "-" + month);
            loadTempData(year, month);
            refreshListData();
        }
        hideTips();
        // The request always starts at offset 0. isLoadMore is cleared afterwards, so an answer
        // read after this point is treated as a first page to replace, not append.
        loadData(timeRange, 0);
        isLoadMore = false;
    }

    private List<TeachingHistoryDetailModle> getCachedHistory(boolean showAll, boolean showInternship, int year,
                                                              int month) {
        List<TeachingHistoryDetailModle> result = TeacherManager.getInstance().getTeachingHistory(showAll,
                showInternship, year, month);
        // Callers always get a list, empty when nothing is cached.
        if (result == null) {
            return new ArrayList<>();
        } else {
            return result;
        }
    }

    /**
     * Flags the first item of each year-month group with setIfSetSection(true) so the adapter can
     * draw a header for it.
     */
    private void markSections(List<TeachingHistoryDetailModle> oldList, List<TeachingHistoryDetailModle> thisList,
                              boolean isAppend) {

        StringBuilder sectionBefore;
        // When appending, the comparison starts from the month of the last item already shown, so
        // a page that continues that month adds no second header. For example, if the old list
        // ends in month A and the new page holds A, A, B, only the B item is flagged.
        if (isAppend) {
            if (thisList == null || thisList.size() == 0) {
                return;
            }
            sectionBefore = new StringBuilder();
            TeachingHistoryDetailModle lastDay = oldList.get(oldList.size() - 1);
            long time = lastDay.getCreateTime();
            sectionBefore.append(TimeFormatter.getInstance().formatYearMonth(time));
        } else {
            if (thisList.size() == 0) {
                return;
            }
            // On a fresh load the first item always opens a section.
            thisList.get(0).setIfSetSection(true);
            sectionBefore = new StringBuilder();
            long time = thisList.get(0).getCreateTime();
            sectionBefore.append(TimeFormatter.getInstance().formatYearMonth(time));
        }
        for (TeachingHistoryDetailModle day : thisList) {
            StringBuilder sectionNow = new StringBuilder();
            sectionNow.append(TimeFormatter.getInstance().formatYearMonth(day.getCreateTime()));

            // Only a change of year-month flags an item; the reference then moves to that month.
            if (!sectionNow.toString().equals(sectionBefore.toString())) {
                System.out.println("sectionBefore:sectionNow" + sectionBefore + sectionNow);
                sectionBefore = sectionNow;
                day.setIfSetSection(true);
            }
        }
        AppLogger.debug(TAG, "historyList  :" + thisList);
    }

    private void loadTempData(int year, int month) {
        AppLogger.debug(TAG, "loadeTempData :" + year + " " + month);
        hideTips();
        AppLogger.debug(TAG, "loadeTempData : 移除所有tip");

        // 显示本地暂存数据
        historyList = getCachedHistory(selectedMonth == null, isInternship, year, month);

            /* 获取topLayout数据的值 */
        ToplayoutData s = (ToplayoutData) TeacherManager.getInstance().getTopData(selectedMonth == null, isInternship, year, month);
        // Without cached counts, placeholders are shown instead of zeros, so the user can tell
        // that nothing is known yet.
        if (s == null) {
            nicePraiseText.setText("-");
            badPraiseText.setText("-");
            timesText.setText("-");
            costsText.setText("--:--:--");
            flowersText.setText("-");
        } else {
            nicePraiseText.setText(s.nicePraise + "");
            badPraiseText.setText(s.badPraise + "");
            timesText.setText(s.personTime + "");
            // Costs missing from the cached counts are shown as a zero clock.
            costsText.setText(s.costs == null ? "00:00:00" : s.costs);
            flowersText.setText(s.flowers + "");
        }
        // Restores the month range saved by an earlier response; -1 keeps the month popup disabled
        // until a response supplies it.
        beginMonth = prefs.getInt("beginmoth", -1);
        beginYear = prefs.getInt("beginyear", -1);
        if (historyList != null && historyList.size() > 0) {
            topLayout.setVisibility(View.VISIBLE);
            // Keeps lastCreateTime in step with the cached list just shown.
            lastCreateTime = historyList.get(historyList.size() - 1).getCreateTime();
        }

    }

    /**
     * Called by greenrobot EventBus on the main thread for each posted UpdateInfo while
     * registered, i.e. between onResume and onPause; forwarded to the adapter.
     */
    public void onEventMainThread(UpdateInfo updateInfo) {
        AppLogger.info(TAG, "onEventMainThread updateInfo:" + updateInfo);
        if (adapter != null) {
            adapter.onUploadUpdate(updateInfo);
        }
    }

    /**
     * The tip key selects a registered TipFragment (for example "NoMothData" above). The tip shows
     * only when no items are held, so it never covers existing data.
     */
    public void showEmptyTip(String showTip) {
        if (historyList == null || historyList.size() == 0) {
            tipManager.showTip(showTip);
            historyListView.showEmptyView();
        }
    }

    public void hideTips() {
        // tipManager can be null if its constructor threw in onCreate; in that case the empty view
        // is left as it is.
        if (tipManager != null) {
            historyListView.hideEmptyView();
            tipManager.removeAllFragments();
        }
    }


}
