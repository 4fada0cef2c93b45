/*
 * Shows the teacher's reserved lessons in a pull-to-refresh list. The list is first filled from
 * ReserveLessonManager's cached first page and then refreshed from the server. loadLessons sends
 * the fetch. Its callback replaces the list on refresh or appends to it on load-more, writes the
 * list back to the manager and turns load-more on or off from the result's has-more flag.
 * updateCountdownState registers tickListener with LiveLessonManager while a lesson in state 1
 * begins within earlyTime, so the list is redrawn while that lasts. pendingRefresh carries a
 * refresh request made while hidden over to onResume.
 */
package com.midero.teaching.reservelesson;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.teaching.livelesson.LiveLessonManager.TickListener;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.ReserveLessonInfos;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.ContextUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.widget.TipView;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 老师预约课程列表界面
 * 
 */
public class TeacherMyReserveLessonFragment extends BaseFragment implements View.OnClickListener
{

    /**
     * Its click listener is set in initListeners, but onClick matches no ids.
     */
    private TextView waitLessonText;

    private KJListView listView;

    private TeacherReserveLessonAdapter adapter;

    /**
     * Result of the last successful fetch; load-more reads its paginated cursor, so a successful
     * fetch must come before any load-more.
     */
    private ReserveLessonInfos reserveLessonInfos;

    /**
     * Set by refreshOnVisible when the page is hidden and cleared by onResume when it runs the
     * deferred refresh.
     */
    private boolean pendingRefresh;

    /**
     * Ticks left before the next redraw; it starts at 0, so the first tick redraws at once.
     */
    private int countDownTime;
    /**
     * 列表数据
     */
    private List<ReserveLessonInfo> lessonList = new ArrayList<ReserveLessonInfo>();
    /**
     * 预约课程一页的个数
     */
    private int pageSize = 20;
    /**
     * 提前多少时间提醒
     */
    private int earlyTime = 30 * 60 * 1000;
    /**
     * 下拉刷新的时候默认拉第一页的数据
     */
    private int defaultPageNo = 1;

    /**
     * Bound to the Looper of the thread that builds the fragment; onTick posts the adapter refresh
     * here instead of touching the adapter inside the tick callback.
     */
    private Handler handler = new Handler();

    private TickListener tickListener = new TickListener()
    {

        @Override
        public void onTick()
        {
            if (adapter == null)
            {
                return;
            }
            // The post-decrement compares the old value: after a reset to 30, ticks that see 30
            // down to 1 only count down, and the tick that sees 0 redraws, so a redraw comes every
            // 31 ticks.
            if (countDownTime-- <= 0)
            {
                handler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                    }
                });
                countDownTime = 30;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_teacher_my_reserve_lesson, null);
        // Views and the adapter must exist before initListeners attaches them and starts the first
        // refresh.
        bindViews(rootView);
        initListeners();
        return rootView;
    }

    private void bindViews(ViewGroup rootView)
    {
        waitLessonText = (TextView) rootView.findViewById(R.id.my_wait_lesson_tv);
        listView = (KJListView) rootView.findViewById(R.id.list_view);
        // Seeds the list with the cached first page, so earlier results show while the refresh is
        // still loading.
        lessonList = ReserveLessonManager.getInstance().getLessonsOf(defaultPageNo);
        // The adapter gets the same list instance that lessonList refers to, and the response
        // handler also passes lessonList back through setLessons.
        adapter = new TeacherReserveLessonAdapter(lessonList, getActivity());
    }

    private void initListeners()
    {
        waitLessonText.setOnClickListener(this);
        listView.setOnRefreshListener(new OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {
                loadLessons(true);
            }

            @Override
            public void onLoadMore()
            {
                loadLessons(false);
            }
        });
        listView.setAdapter(adapter);
        // Asks the list to start its refresh once the adapter is attached.
        listView.triggerRefresh();
    }

    /**
     * 加载课程列表数据
     * 
     * @param isRefresh
     *            true表示刷新，false表示加载
     */
    public void loadLessons(final boolean isRefresh)
    {
        // Runs before the request so the timer matches the lessons already shown, for example
        // cached ones.
        updateCountdownState();
        OnResponseListener listener = new OnResponseListener()
        {

            @Override
            public void onResponse(NetResponse response)
            {
                // Both indicators are stopped whichever one started the call, on success and on
                // failure.
                listView.stopRefresh();
                listView.stopLoadMore();
                if (response == null || NetResponse.CODE_SUCESS != (response.getCode()))
                {
                    // Uses the server's description when there is one, and the generic load-failed
                    // text otherwise.
                    String desc = NetResponse.getDesc(response, ResourceCache.getString(R.string.data_loaded_failed));
                    showToast(desc);
                    if (lessonList.size() == 0)
                    {
                        // getResources needs an attached fragment, and the response may come back
                        // after detach.
                        if (!isAdded())
                        {
                            return;
                        }
                        showEmptyView(R.drawable.icon_data_empty_or_net_error,
                                getResources().getString(R.string.reserve_net_err));
                    }
                    else if (!isRefresh)
                    {
                        // 加载失败
                        listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
                    }
                    // A failed refresh over a non-empty list keeps the old items on screen.
                    return;
                }
                // 请求课程列表完成
                if (!isAdded())
                {
                    return;
                }

                // Each successful response marks the unread point read, whether or not it has a
                // result.
                notifyReserveCourseTip();
                listView.hideEmptyView();
                ReserveLessonInfos result = (ReserveLessonInfos) response.getData("result");
                if (result != null)
                {
                    reserveLessonInfos = result;
                    if (isRefresh)
                    {
                        // A refresh replaces the whole list, and load-more appends; both keep the
                        // same list instance.
                        lessonList.clear();
                        lessonList.addAll(reserveLessonInfos.getItems());
                    }
                    else
                    {
                        lessonList.addAll(reserveLessonInfos.getItems());
                    }
                    // Checked again because the new items can add or remove a lesson that starts
                    // soon.
                    updateCountdownState();
                    adapter.setLessons(lessonList);
                    adapter.notifyDataSetChanged();
                    if (reserveLessonInfos.isHasore())
                    {
                        listView.setPullLoadEnable(true);
                    }
                    else
                    {
                        listView.setPullLoadEnable(false);
                    }
                    // Stores the whole list, including any load-more pages, under page 1, so the
                    // next seed shows all of it.
                    ReserveLessonManager.getInstance().setLessons(lessonList, defaultPageNo);
                }

                // Also reached when the response had no result and the list was already empty.
                if (lessonList.size() == 0)
                {
                    showEmptyView(R.drawable.icon_data_null, ResourceCache.getString(R.string.teacher_no_reserve_lesson));
                }

            }
        };
        if (isRefresh)
        {
            // A null cursor asks for the first page; load-more passes the cursor from the previous
            // result.
            ReserveLessonManager.getInstance().fetchTeacherReservedLessons(defaultPageNo, null, pageSize, listener);
        }
        else
        {
            ReserveLessonManager.getInstance().fetchTeacherReservedLessons(defaultPageNo,
                    reserveLessonInfos.getPaginated(), pageSize, listener);
        }
    }

    /**
     * 通知后台老师查看了预约课程列表
     */
    private void notifyReserveCourseTip()
    {
        // Marks "reserved_tutor_unread_count" read on the server. On success it clears the local
        // teacher tip flag and posts a reserve_course_tip event on EventBus for other subscribers.
        ArrayList<String> points = new ArrayList<String>();
        points.add("reserved_tutor_unread_count");
        UnreadManager.getInstance().setBussPointReadByList(points, new OnResponseListener()
        {

            @Override
            public void onResponse(NetResponse response)
            {
                if (NetResponse.isSucess(response))
                {
                    UnreadManager.getInstance().setTeacherReserveTip(false);
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("lesson_status", 111);
                    XmppMessageEvent event = new XmppMessageEvent("reserve_course_tip", data);
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    private void showEmptyView(int resId, String content)
    {
        // The tip view is built with the application context, so it does not keep a reference to
        // the activity.
        TipView tipView = new TipView(ContextUtils.getAppContext());
        tipView.setImgId(resId);
        tipView.setTextUp(content);
        tipView.setTipDownVisibility(View.INVISIBLE);
        // Clears the container first so that repeated calls replace the tip instead of stacking
        // tips.
        listView.getEmptyView().removeAllViews();
        listView.getEmptyView().addView(tipView.getView());
        listView.showEmptyView();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        default:
            break;
        }
    }

    /**
     * 开始和结束课程的倒计时
     */
    private void updateCountdownState()
    {
        // Starts the timer when any lesson in state 1 has a begin time minus the ClockTimer time
        // of at most earlyTime. For example, a lesson 20 minutes away gives 1,200,000 ≤ 1,800,000.
        // Lessons whose begin time has passed also count, since the difference is negative. The
        // !startTimer test only skips the remaining checks once one lesson matches.
        boolean startTimer = false;
        for (ReserveLessonInfo lesson : lessonList)
        {
            if ((lesson.getLessonState() == 1)
                    && (!startTimer)
                    && lesson.getBeginTime() - ClockTimer.getClockMillis() <= earlyTime)
            {
                startTimer = true;
            }
        }
        if (startTimer)
        {
            LiveLessonManager.getInstance().startTimer();
            LiveLessonManager.getInstance().addTickListener(tickListener);
            this.adapter.notifyDataSetChanged();
        }
        else
        {
            // With no lesson near its start, ticks stop driving redraws.
            LiveLessonManager.getInstance().removeTickListener(tickListener);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (pendingRefresh)
        {
            pendingRefresh = false;
            loadLessons(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Ticks stop while paused; the listener is added again only when updateCountdownState next
        // finds a lesson starting soon.
        LiveLessonManager.getInstance().removeTickListener(tickListener);
        if (adapter != null)
        {
            adapter.hidePopup();
        }
    }

    /**
     * 在页面可见时才刷新课程列表
     * 
     * @param onResumeRefresh
     *            页面不可见时，是否在onResume时刷新
     * 
     */
    public void refreshOnVisible(boolean onResumeRefresh)
    {
        // Example: refreshOnVisible(true) while hidden leaves pendingRefresh true, and the next
        // onResume loads; if visible, it loads at once and clears the flag.
        pendingRefresh = onResumeRefresh;
        if (isVisible())
        {
            pendingRefresh = false;
            loadLessons(true);
        }
    }

}
