/*
 * Shows the teacher a month calendar of days above a grid of lesson time slots for the selected
 * day. Lessons come from ReserveLessonManager's cache for each account. Each onResume redraws from
 * that cache and then starts a fetch through toggleLessonListener. On success responseListener
 * marks the days again and rebuilds the time grid; on failure it shows a network-error tip only
 * when nothing is cached. Day markings live in CalendarDay types, which the manager's static
 * helpers set, and selectedDay decides which lessons the time grid shows. Tapping a slot whose buy
 * state is 3 opens a popup with the student's details.
 */
package com.midero.teaching.reservelesson;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.calendar.CalendarDay;
import com.midero.teaching.calendar.CalendarUtils;
import com.midero.teaching.calendar.GridLineView;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师预约课程主界面
 * 
 */
public class TeacherReserveLessonFragment extends BaseFragment
{

    public static final TeacherReserveLessonFragment newInstance()
    {
        return new TeacherReserveLessonFragment();
    }

    /**
     * 日列表
     */
    private GridView dayGrid;
    private List<CalendarDay> dayList;
    private CalendarDayAdapter dayAdapter;
    /**
     * Chosen from the day grid, or by ReserveLessonManager.findDefaultDay when there is none; the
     * time grid, the empty tip and the time-setting links all read it.
     */
    private CalendarDay selectedDay;
    /**
     * 时间列表
     */
    private GridView timeGrid;
    /**
     * Null until refreshLessons first finds both cached lessons and openable hours; after that it
     * holds only the selected day's lessons.
     */
    private List<ReserveLessonInfo> lessonList;
    private ReserveLessonTimeAdapter timeAdapter;
    /**
     * 刷新时间网格的连接线
     */
    private GridLineView gridLine;
    /**
     * One flag per lesson shown, passed to gridLine; refreshSelectStates fills the list again each
     * time the lessons change.
     */
    private List<Boolean> selectStates = new ArrayList<Boolean>();
    /**
     * 显示网络异常
     */
    private TipFragment tipFragment;

    /**
     * Starts at 0, so the first onResume sees a different day and builds dayList, which is null
     * until then.
     */
    private long lastDayMillis;

    /**
     * 界面提示
     */
    private View loadingLayout;
    private View loadBar;
    /**
     * 时间网格为空的时候显示
     */
    private TextView emptyTipText;
    private View emptySettingBtn;
    private View emptyContent;
    /**
     * 顶部的提示
     */
    private TextView warnTipText;

    private OnResponseListener responseListener = new OnResponseListener()
    {

        @Override
        public void onResponse(NetResponse response)
        {
            // The fetch can finish after the fragment is detached, and the steps below use its
            // views and resources.
            if (!isAdded())
            {
                return;
            }
            if (NetResponse.isSucess(response))
            {
                // Order matters: days are marked from the new cache before the adapter is
                // notified, then the time grid is rebuilt from the same cache.
                refreshWarnTip();
                applyLessonStates(dayList);
                applyBuyStates(dayList);
                notifyDayAdapter();
                refreshLessons();
                hideLoading();
            }
            else
            {
                // A failed fetch shows the error only when nothing was cached; otherwise the
                // cached lessons stay visible and only the loading overlay goes.
                if (!ReserveLessonManager.getInstance().hasCachedLessons(getAccountId()))
                {
                    showEmptyTip();
                    showToast(NetResponse.getDesc(
                            response,
                            getString(R.string.teacher_reserve_lesson_time_setting_get_time_failed_tip)));
                }
                else
                {
                    hideLoading();
                }
            }
        }
    };

    private DisplayImageOptions options = UplusUtils.getDisplayImageOptions(true);

    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.teacher_reserve_lesson_time_fragment, null);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs first so that a new date rebuilds the day list before states are applied and
        // lessons are read.
        checkDayChanged();
        applyDayStates(dayList);
        notifyDayAdapter();
        refreshLessons();
        // Redraws from the cache first, then refreshes it; responseListener redraws again when the
        // fetch succeeds.
        toggleLessonListener(ReserveLessonManager.getInstance().hasCachedLessons(getAccountId()));
        refreshWarnTip();
    }

    @Override
    public void onDestroyView()
    {
        // The popup is dismissed here so it does not stay on screen after the view it was anchored
        // to is gone.
        if (popular != null && popular.isShowing())
        {
            popular.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * 初始化所有界面成员 必须保证只执行一次
     * 
     * @param rootView
     */
    private void initViews(View rootView)
    {
        /*
         * __1.初始化日列表
         */
        dayGrid = (GridView) rootView.findViewById(R.id.calendar_day_layout);
        // Fixes the day grid at five rows of calendar_item_day_height; for example, a 48 px row
        // gives 240 px.
        dayGrid.getLayoutParams().height = (int) (5 * ResourceCache
                .getDimension(R.dimen.calendar_item_day_height));
        // dayList is still null here; checkDayChanged in onResume supplies the real days through
        // setDays.
        dayAdapter = new CalendarDayAdapter(getActivity(), dayList);
        dayGrid.setAdapter(dayAdapter);
        dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                CalendarDay day = dayList.get(position);
                int dayType = day.getDayType();
                // Cells of type 0 ignore taps.
                if (dayType == 0)
                {
                    return;
                }
                // A day with bit 0x40 set, for example type 0x42, only shows the invalid-time
                // toast and keeps the current selection.
                if ((dayType & 0x40) > 0)
                {
                    showToast(getString(R.string.teacher_reserve_lesson_time_setting_invalid_time));
                }
                else
                {
                    selectedDay = day;
                    applySelectedDay(dayList);
                    notifyDayAdapter();
                    refreshLessons();
                }
            }
        });
        /*
         * __2.初始化课程列表
         */
        timeGrid = (GridView) rootView.findViewById(R.id.reserve_lesson_time_grid);
        gridLine = (GridLineView) rootView.findViewById(R.id.lesson_grid_line);
        // The time grid is sized for zero lessons until refreshLessons sets it from the real
        // count.
        setGridColumns(0);
        timeAdapter = new ReserveLessonTimeAdapter(getActivity(), lessonList);
        timeGrid.setAdapter(timeAdapter);
        timeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ReserveLessonInfo info = lessonList.get(position);
                // Only buy state 3 opens the student popup; taps on other slots do nothing.
                switch (info.getBuyState())
                {
                case 3:
                    showStudentInfo(info);
                    break;
                default:
                    break;
                }

            }
        });
        /*
         * __3.初始化界面状态提示
         */
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        emptyTipText = (TextView) rootView.findViewById(R.id.lesson_empty_tip_tv);
        emptySettingBtn = rootView.findViewById(R.id.lesson_empty_setting_btn);
        emptySettingBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Passes 0 when no day is selected.
                ActivityNavigator.openTeacherTimeSetting(getActivity(), getSelectedDayMillis());
            }
        });
        loadBar = rootView.findViewById(R.id.loadbar);

        emptyContent = rootView.findViewById(R.id.empty_content_ll);

        /*
         * __4.初始化顶部提示
         */
        warnTipText = (TextView) rootView.findViewById(R.id.reserve_warn_tip_tv);
        warnTipText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Logs statistics event 2406 before opening the same time-setting screen as the
                // empty-state button.
                Statistics.getInstance().trackEvent(2406);
                ActivityNavigator.openTeacherTimeSetting(getActivity(), getSelectedDayMillis());
            }
        });

    }

    /**
     * 重新刷新日列表，并根据当前时间重置默认选中日期
     */
    private void refreshDayList()
    {
        // loadDays may also pick a new default selectedDay before the adapter gets the list.
        dayList = loadDays();
        dayAdapter.setDays(dayList);
    }

    /**
     * 检查本地日期是否已经更新
     */
    private void checkDayChanged()
    {
        // Compares today's start time with the last one seen, so the day list is rebuilt only once
        // per date change.
        long todayMillis = CalendarUtils.getTodayMillis();
        if (todayMillis != lastDayMillis)
        {
            lastDayMillis = todayMillis;
            // For example, a day selected yesterday is dropped after midnight, and loadDays then
            // finds a default day instead.
            if (selectedDay != null && selectedDay.getTime() < lastDayMillis)
            {
                // 选中日期已早于今天，需要重置默认选中日期
                selectedDay = null;
            }
            // The rebuilt list is passed to the adapter by refreshDayList.
            refreshDayList();
        }
    }

    /**
     * 加载日历日期
     */
    private List<CalendarDay> loadDays()
    {
        // Keeps an existing selection and looks up a default only when none is set, so a rebuild
        // keeps a valid chosen day.
        List<CalendarDay> days = CalendarUtils.buildMonthDays();
        if (selectedDay == null)
        {
            // 定位默认选中日期
            selectedDay = ReserveLessonManager.findDefaultDay(days);
        }
        applyDayStates(days);
        AppLogger.debug(tag, "getDays days:" + days);
        return days;
    }

    /**
     * 是否需要监听课程列表刷新，如果已经有本地缓存课程[之前拉取过课程]才需要监听，否则强制监听第一次的课程拉取动作
     * 
     * @param hasCached
     */
    private void toggleLessonListener(boolean hasCached)
    {
        // With a cache, the manager's throttled refresh is used. Without one, a full month fetch
        // runs behind the loading overlay, and responseListener clears it or shows the error.
        if (hasCached)
        {
            ReserveLessonManager.getInstance().refreshLessonsThrottled(responseListener);
        }
        else
        {
            ReserveLessonManager.getInstance().fetchMonthLessons(responseListener);
            showLoading();
        }
    }

    /**
     * 更新课程列表
     */
    private void refreshLessons()
    {
        // Returns without any change while the cached lessons or the openable hours are still
        // null; the hours list is only checked, not used.
        String accountId = getAccountId();
        List<ReserveLessonInfo> reserveLessonInfos = ReserveLessonManager.getInstance().getCachedLessons(accountId);
        List<Integer> openHours = ReserveLessonManager.getInstance().getOpenableHours();
        if (reserveLessonInfos == null || openHours == null)
        {
            return;
        }
        // The grid height comes from the selected day's lesson count before the adapter gets the
        // new list.
        List<ReserveLessonInfo> dayLessons = ReserveLessonManager.getLessonsOfDay(reserveLessonInfos, selectedDay);
        setGridColumns(dayLessons.size());
        lessonList = dayLessons;
        timeAdapter.setLessons(lessonList);
        refreshEmptyState();
        AppLogger.debug(tag, "refreshLesson reserveLessonInfos:" + dayLessons);
    }

    private String getAccountId()
    {
        // The lesson cache is kept per account, so every lookup uses the current user's account
        // id.
        return UserInfoManager.getInstance().getUserInfo().getAccountId();
    }

    /**
     * 刷新有预约课程的日期
     */
    private void applyLessonStates(List<CalendarDay> days)
    {
        String accountId = getAccountId();
        List<ReserveLessonInfo> reserveLessonInfos = ReserveLessonManager.getInstance().getCachedLessons(accountId);
        // Passes 8 and false to the manager's lesson marker; it changes the CalendarDay objects in
        // place.
        ReserveLessonManager.markDaysWithLessons(days, reserveLessonInfos, 8, false);
    }

    /**
     * 刷新选中的日期
     */
    private void applySelectedDay(List<CalendarDay> days)
    {
        // Moves the selection mark onto selectedDay in the given list.
        ReserveLessonManager.markSelectedDay(days, selectedDay);
    }

    /**
     * 刷新已经被购买的日期
     */
    private void applyBuyStates(List<CalendarDay> days)
    {
        String accountId = getAccountId();
        List<ReserveLessonInfo> reserveLessonInfos = ReserveLessonManager.getInstance().getCachedLessons(accountId);
        // Purchased-lesson marks come from the same cached lesson list as the lesson marks.
        ReserveLessonManager.markDaysWithPurchasedLessons(days, reserveLessonInfos);
    }

    /**
     * 刷新日列表中预约课程、已经被购买以及选中的日期
     */
    private void applyDayStates(List<CalendarDay> days)
    {
        // Applies the selection mark, then lesson marks, then purchase marks, all on the same day
        // objects; empty lists are skipped.
        if (UplusUtils.isCollectionEmpty(days))
        {
            return;
        }
        applySelectedDay(days);
        applyLessonStates(days);
        applyBuyStates(days);
    }

    /**
     * 设置预约时间块的高度
     * @param lessonSize 当前界面的预约课程的个数
     */
    private void setGridColumns(int lessonSize)
    {
        // Despite its name, this only asks the manager to size the time items for the given lesson
        // count.
        ReserveLessonManager.setTimeItemHeight(timeGrid, lessonSize);

    }

    /**
     * 学生信息
     */
    private PopupWindow popular;
    /**
     * The popup, its view and this holder are built together on first use and reused for every
     * later student.
     */
    private StudentInfoHolder studentInfoHolder;
    private View studentInfoView;

    /**
     * 展示买家信息
     * 
     * @param reserveLessonInfo
     */
    private void showStudentInfo(ReserveLessonInfo reserveLessonInfo)
    {
        // Builds the popup only on the first call. Each call then fills it from the lesson's
        // student info and centres it over the fragment's root view.
        AppLogger.debug(tag, "showBuyerInfo info:" + reserveLessonInfo);
        UserInfo userInfo = reserveLessonInfo.getStudentShortInfo();
        if (popular == null)
        {
            studentInfoHolder = new StudentInfoHolder();
            studentInfoView = View.inflate(activity, R.layout.student_info_layout, null);
            popular = new PopupWindow(studentInfoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable with outside touches off, so the popup closes through its own confirm
            // image.
            popular.setFocusable(true);
            popular.setOutsideTouchable(false);
            // 头像
            studentInfoHolder.headImageView = (ImageView) studentInfoView.findViewById(R.id.head_img);
            studentInfoHolder.studentNameTextView = (TextView) studentInfoView.findViewById(R.id.student_name_tv);
            studentInfoHolder.gradeTextView = (TextView) studentInfoView.findViewById(R.id.grade_tv);
            studentInfoHolder.lessonTimeTextView = (TextView) studentInfoView.findViewById(R.id.lesson_time_range_tv);
            studentInfoHolder.lessonStateTextView = (TextView) studentInfoView.findViewById(R.id.pay_status);
            studentInfoHolder.cityDesTextView = (TextView) studentInfoView.findViewById(R.id.city_des_tv);
            studentInfoHolder.yesImageView = (ImageView) studentInfoView.findViewById(R.id.i_know_iv);
            studentInfoHolder.lessonStateTitle = studentInfoView.findViewById(R.id.status_title_tv);
            studentInfoHolder.yesImageView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    popular.dismiss();
                }
            });
        }

        imageLoader.displayImage(userInfo.getHeadPortraitUrl(), studentInfoHolder.headImageView, options);
        // 姓名
        studentInfoHolder.studentNameTextView.setText(userInfo.getUserName());
        studentInfoHolder.gradeTextView.setText(UplusUtils.getGradeName(userInfo.getGradeId()));
        // 如果当前的城市信息为空，则不显示城市
        if (userInfo.getCity() != null && !userInfo.getCity().isEmpty())
        {
            studentInfoHolder.cityDesTextView.setVisibility(View.VISIBLE);
            studentInfoHolder.cityDesTextView.setText(userInfo.getCity());
        }
        else
        {
            studentInfoHolder.cityDesTextView.setVisibility(View.GONE);
        }
        // 时间
        studentInfoHolder.lessonTimeTextView.setText(UplusUtils.formatTimeRange(reserveLessonInfo.getBeginTime(),
                reserveLessonInfo.getEndTime(), false));
        // State 2 shows the status row with the locked text, and state 3 hides it. Other states
        // keep whatever visibility the shared popup had from its previous use.
        switch (reserveLessonInfo.getBuyState())
        {
        case 2:
            studentInfoHolder.lessonStateTextView.setVisibility(View.VISIBLE);
            studentInfoHolder.lessonStateTitle.setVisibility(View.VISIBLE);
            studentInfoHolder.lessonStateTextView.setText(getResources().getString(R.string.reserve_lesson_status_lock));
            break;
        case 3:
            studentInfoHolder.lessonStateTitle.setVisibility(View.GONE);
            studentInfoHolder.lessonStateTextView.setVisibility(View.GONE);
            break;
        default:
            break;
        }

        popular.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    private void showLoading()
    {
        // The loading layout also holds the empty-content area, so that area is hidden while the
        // progress bar shows.
        loadingLayout.setVisibility(View.VISIBLE);
        loadBar.setVisibility(View.VISIBLE);
        emptyContent.setVisibility(View.GONE);
    }

    private void hideLoading()
    {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * 显示网络异常的提示
     */
    private void showEmptyTip()
    {
        // Reuses the loading overlay with its progress bar hidden and the error tip fragment shown
        // in the empty-content area.
        showNetErrorTip();
        loadingLayout.setVisibility(View.VISIBLE);
        loadBar.setVisibility(View.GONE);
        emptyContent.setVisibility(View.VISIBLE);
    }

    private void notifyDayAdapter()
    {
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * 根据当天课程是否为空，切换时间网格和空提示的显示
     */
    private void refreshEmptyState()
    {
        // An empty day hides the grid and shows the tip and the time-setting button. Bit 2 of the
        // selected day's type picks the text for today; otherwise the general text is used.
        if (UplusUtils.isCollectionEmpty(lessonList))
        {
            timeGrid.setVisibility(View.GONE);
            emptyTipText.setVisibility(View.VISIBLE);
            emptySettingBtn.setVisibility(View.VISIBLE);
            boolean isToday = (selectedDay.getDayType() & 2) != 0;
            if (isToday)
            {
                emptyTipText.setText(R.string.teacher_reserve_lesson_empty_tip_today);
            }
            else
            {
                emptyTipText.setText(R.string.teacher_reserve_lesson_empty_tip);
            }
        }
        else
        {
            timeGrid.setVisibility(View.VISIBLE);
            emptyTipText.setVisibility(View.GONE);
            emptySettingBtn.setVisibility(View.GONE);
            timeAdapter.notifyDataSetChanged();
        }
        // The connector line flags are reset on both paths, so they always match the lessons
        // shown.
        refreshSelectStates();
    }

    /**
     * 刷新时间块连接线视图
     */
    private void refreshSelectStates()
    {
        // Adds one false flag per lesson, for example three for three slots, and redraws gridLine
        // with them; it skips the work while lessonList is null.
        if (lessonList != null)
        {
            selectStates.clear();
            for (ReserveLessonInfo model : lessonList)
            {
                selectStates.add(false);
            }
            gridLine.setSelectList(selectStates);
            gridLine.invalidate();
        }
    }

    /**
     * View references inside the student popup, filled once when the popup is built.
     */
    class StudentInfoHolder
    {
        ImageView headImageView;

        TextView cityDesTextView;

        TextView studentNameTextView;

        TextView gradeTextView;

        TextView lessonTimeTextView;

        TextView lessonStateTextView;

        ImageView yesImageView;

        View lessonStateTitle;
    }

    /**
     * 获取选中的日期毫秒时间
     */
    public long getSelectedDayMillis()
    {
        // Returns 0 when no day is selected; both time-setting links pass this value on.
        return selectedDay != null ? selectedDay.getTime() : 0;
    }

    /**
     * 显示网络异常
     */
    private void showNetErrorTip()
    {
        // Created once, then reused for later errors.
        if (tipFragment == null)
        {
            tipFragment = new TipFragment();
            tipFragment.setImageRes(R.drawable.icon_data_null);
            tipFragment.setUpText(getString(R.string.reserve_net_err));
        }
        showFragment(tipFragment);
    }

    /**
     * 显示空列表的fragment内容
     */
    private void showFragment(Fragment fragment)
    {
        // Skips a fragment that is already added. commitAllowingStateLoss lets the change commit
        // even after the host has saved its state, as can happen in a late network callback, but
        // the change may then be lost on restore.
        if (fragment != null && !fragment.isAdded())
        {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.empty_content_ll, fragment);
            transaction.commitAllowingStateLoss();
        }

    }

    /**
     * 刷新警告提示的条
     */
    private void refreshWarnTip()
    {
        // Returns early while the view is not built; the text and visibility then follow the
        // manager's banner flag and text.
        if (warnTipText == null)
        {
            return;
        }
        boolean ifNeedShowWarnTip = ReserveLessonManager.getInstance().getShowBanner();
        AppLogger.debug(tag, "checkIfShowOrHideWarnTip ifNeedShowWarnTip: " + ifNeedShowWarnTip);
        if (ifNeedShowWarnTip)
        {
            warnTipText.setText(ReserveLessonManager.getInstance().getBannerText());
            warnTipText.setVisibility(View.VISIBLE);
        }
        else
        {
            warnTipText.setVisibility(View.GONE);
        }

    }
}
