/*
 * Shows a pull-to-refresh list of lessons in one of two modes, published lessons or the user's own
 * lessons, picked by the filter's ifPublishedOrMyLesson flag. On each resume, loadLessons shows
 * the list cached in LiveLessonManager at once, then starts a network refresh when shouldRefresh
 * says the data is stale or the criteria changed. Refresh and load-more both go through
 * requestLessons, whose callback replaces or extends the lessons field, writes it back to the
 * cache and redraws through updateEmptyState. In my-lessons mode, a tick listener registered with
 * LiveLessonManager drives the handler so start-time countdowns are re-rendered. Teacher follow
 * changes arrive as FocusChangedEvent over EventBus and are patched into the loaded lessons.
 */
package com.midero.teaching.livelesson;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midero.teaching.R;
import com.midero.teaching.activity.TipFragmentManager;
import com.midero.teaching.activity.TipFragmentManager.TipFragmentListener;
import com.midero.teaching.livelesson.LiveLessonManager.TickListener;
import com.midero.teaching.livelesson.activity.LessonDetailActivity;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.event.SwitchEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventReporter;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.Showable;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.KJListView.EmptyViewChecker;
import com.midero.uplus.widget.refreshlistview.KJListView.ListViewState;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>课程列表展示的页面</p>
 */
public class LessonListFragment extends BaseFragment implements Showable {
    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    private LessonItemBean filter;

    private LiveLessonAdapter adapter;
    private KJListView listView;


    private List<LessonItemBean> lessons = new ArrayList<LessonItemBean>();
    private boolean resumed;
    private long lastRefreshTime;
    private View rootView;
    /**
     * Holds the filter of the request in flight, so its callback can cache the result under the
     * criteria that were actually sent.
     */
    LessonItemBean requestFilter;
    /**
     * Starts true so the first shouldRefresh check always asks for a network refresh.
     */
    private boolean needRefresh = true;
    /**
     * Set by the last response; chooses between the error page and the no-data page when the list
     * is empty.
     */
    private boolean loadError;
    private TipFragmentManager emptyTipManager;

    public static final LessonListFragment newInstance(LessonItemBean filter) {
        LessonListFragment fragment = new LessonListFragment();
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("extra_lesson_filter", filter);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The false flag selects my-lessons mode, which turns on the countdown and the unread-tip
     * handling.
     */
    public static final LessonListFragment newInstance() {
        LessonItemBean filter = new LessonItemBean();
        filter.setIfPublishedOrMyLesson(false);//默认为我的课程
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("extra_lesson_filter", filter);
        LessonListFragment fragment = new LessonListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Handles adapter actions: the detail action opens LessonDetailActivity with the "lesson"
     * parameter, and the refresh action starts a pull refresh.
     */
    private EventReporter actionListener = new EventReporter() {
        @Override
        public void reportEvent(String action, Map<String, Object> params) {
            AppLogger.debug(TAG, "onAction action = " + action);
            if ("action_lesson_list_to_lesson_detail".equals(action)) {
                LessonItemBean lessonItem = (LessonItemBean) params.get("lesson");
                // In my-lessons mode, opening a lesson also clears the live-course unread tip and
                // posts an enabled SwitchEvent, the same as a pull refresh while resumed.
                if (!filter.getIfPublishedOrMyLesson()) {
                    SwitchEvent switchEvent = new SwitchEvent();
                    switchEvent.setEnabled(true);
                    UnreadManager.getInstance().setLiveCourseTip(false);
                    EventBus.getDefault().post(switchEvent);
                }
                Intent intent = new Intent(getActivity(), LessonDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("lesson_detail", lessonItem);
                intent.putExtras(bundle);
                startActivity(intent);

            } else if ("action_lesson_list_to_refresh".equals(action)) {
                listView.triggerRefresh();
            }
        }
    };

    /**
     * Ticks left before the adapter is re-bound; reset to 30 after each rebind.
     */
    private int countDown = 30;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * adapter work from timer ticks runs on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (adapter == null)
                return;
            switch (msg.what) {
                case NOTIFY_LIST_TO_SHOW_COUNT_DOWN:
                    // Post-decrement compares the old value, so the 31st tick rebinds: 30 down to
                    // 0 gives 31 checks, and the last one sees 0.
                    if (countDown-- == 0) {
                        adapter.setLessons(lessons);
                        AppLogger.debug(TAG, "count down NOTIFY_LIST_TO_SHOW_COUNT_DOWN ");
                        countDown = 30;
                    }
                    break;
                case NOTIFY_LIST_TO_REFRESH_SHOW_DELAY:
                    // Delays the network refresh by 1500 ms instead of running it while the
                    // message is handled.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLessons();
                        }
                    }, 1500);
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both factory methods put a filter under this key, so it is present when the fragment is
        // made through them.
        filter = (LessonItemBean) getArguments().getSerializable("extra_lesson_filter");
        // Sticky registration also delivers the last sticky event posted for each subscribed type
        // right away. It is paired with the unregister in onDestroy.
        EventBus.getDefault().registerSticky(eventSubscriber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept across view re-creation, so the list, adapter and tip wiring
        // are set up only once per fragment.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.lesson_list_fragment, null);
            initListView(rootView);
        }
        return rootView;
    }

    private void initListView(View rootView) {
        listView = (KJListView) rootView.findViewById(R.id.list_view);
        // The adapter layout type follows the mode. The lessons list passed here is later swapped
        // through setLessonsWithoutNotify, because the field is reassigned.
        if (filter.getIfPublishedOrMyLesson()) {
            adapter = new LiveLessonAdapter(activity, lessons,
                    LiveLessonAdapter.publishedLessonType);
        } else {
            adapter = new LiveLessonAdapter(activity, lessons,
                    LiveLessonAdapter.myLessonType);
        }
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLessons();
                // The unread tip is only cleared for refreshes made while the page is resumed,
                // that is, while the user can see it.
                if (resumed) {
                    if (!filter.getIfPublishedOrMyLesson()) {
                        SwitchEvent switchEvent = new SwitchEvent();
                        switchEvent.setEnabled(true);
                        UnreadManager.getInstance().setLiveCourseTip(false);
                        EventBus.getDefault().post(switchEvent);
                    }
                }

            }

            @Override
            public void onLoadMore() {
                loadMore();

            }
        });
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setUseInnerTipPage(true);
        emptyTipManager = listView.getEmptyTipFragmentManger();
        emptyTipManager.setFragmentManager(getChildFragmentManager());
        emptyTipManager.setListener(new TipFragmentListener() {

            @Override
            public void onLoadingTip(TipFragment tipFragment) {
            }

            @Override
            public void onNetErrorTip(TipFragment tipFragment) {
                tipFragment.setUpText(getString(R.string.lesson_list_error_tip));
            }

            @Override
            public void onNoDataTip(TipFragment tipFragment) {
                tipFragment.setUpText(filter.getIfPublishedOrMyLesson() ? getString(R.string.no_lesson) :
                        getString(R.string.no_buy_lesson));
            }
        });

        // Reads the lessons field when asked, so it reflects whichever list was assigned last.
        listView.setOnCheckIfNeedShowEmptyView(new EmptyViewChecker() {
            @Override
            public boolean needShowEmptyView() {
                return UplusUtils.isCollectionEmpty(lessons);
            }
        });

        adapter.setListener(actionListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.info(TAG, "onResume: subjectId = " + filter.getSubjectId());
        // Set again on every resume so the tip pages are attached through the current child
        // fragment manager.
        emptyTipManager.setFragmentManager(getChildFragmentManager());
        resumed = true;
        loadLessons();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Detaches the tick listener so paused pages do not rebind the adapter.
        stopCountDown();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(eventSubscriber);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }


    /**
     * 判断是否应该刷新
     */
    private boolean shouldRefresh() {
        boolean act = false;
        AppLogger.debug(TAG, "shouldRefresh: " + isAdded() + "  " + needRefresh);
        if (isAdded()) {
            LessonItemBean current = LiveLessonManager.getInstance().getOrCreateCurrentLesson();
            long delta = ClockTimer.getClockMillis() - lastRefreshTime;
            if (filter.getIfPublishedOrMyLesson()) {
                if (needRefresh
                        || filter.getPhaseId() != current.getPhaseId()
                        || filter.getSortType() != current.getSortType()
                        || filter.getLessonSource() != current.getLessonSource()
                        || delta > 300000L) {
                    // Copying the current criteria into the filter makes the following buildFilter
                    // in requestLessons send them.
                    filter.setPhaseId(current.getPhaseId());
                    filter.setSortType(current.getSortType());
                    filter.setLessonSource(current.getLessonSource());
                    needRefresh = false;
                    lastRefreshTime = ClockTimer.getClockMillis();
                    act = true;
                    AppLogger.info(TAG, "shouldRefresh needRefresh : " + needRefresh);
                    AppLogger.info(TAG, "shouldRefresh phaseId : " + filter.getPhaseId());
                }
            } else {
                if (needRefresh || delta > 300000L
                        || UnreadManager.getInstance().hasUnread(8)) {
                    lastRefreshTime = ClockTimer.getClockMillis();
                    needRefresh = false;
                    act = true;
                }
            }
        }
        return act;
    }

    /**
     * 刷新列表
     */
    private void refreshListView() {
        if (listView != null && isAdded()) {
            listView.triggerRefresh();
        }
    }

    public void loadLessons() {
        LessonItemBean currentFilter = buildFilter();
        // The cached list is read with the filter built before shouldRefresh updates the criteria.
        // So a changed phase first shows the old cache, and the refresh that follows fetches the
        // new one.
        lessons = LiveLessonManager.getInstance().getLessonList(currentFilter);

        updateEmptyState();

        if (shouldRefresh()) {
            refreshListView();
        }
    }

    /**
     * 刷新列表并更新空页面状态
     */
    private void updateEmptyState() {
        if (isAdded()) {
            updateCountDown();
            refreshAdapter();
            List<LessonItemBean> newPosts = lessons;
            if (UplusUtils.isCollectionEmpty(lessons)) {
                if (loadError) {
                    listView.setListViewState(ListViewState.REFRESH_ERR);
                    AppLogger.debug(TAG, "显示刷新错误");
                } else {
                    listView.setListViewState(ListViewState.NO_DATA);
                    AppLogger.debug(TAG, "显示没有内容");
                }
            }

        }
    }

    private void refreshAdapter() {
        // Hands over the current list before notifying, because the field may have been reassigned
        // since the last bind.
        adapter.setLessonsWithoutNotify(lessons);
        adapter.notifyDataSetChanged();
        // 是否有更多数据
        if (lastLesson(lessons).isHasMore()) {
            listView.setListViewState(ListViewState.HAS_MORE);
        } else {
            listView.setListViewState(ListViewState.NO_MORE);
        }

    }

    private void requestLessons(final boolean isLoadMore) {
        AppLogger.debug(TAG, "startToGetNewPosts");
        // Hides the empty or error page while the request runs.
        listView.setListViewState(ListViewState.CLEAR_EMPTY_VIEW);
        if (isLoadMore) {
            requestFilter = buildLoadMoreFilter();
        } else {
            requestFilter = buildFilter();
        }
        OnResponseListener responseListener = new OnResponseListener() {
            @Override
            public void onResponse(NetResponse response) {

                boolean needShowToast = false;
                // Ends the loading state before the outcome picks the final state.
                listView.setListViewState(ListViewState.NORMAL_STATE);
                if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
                    loadError = false;
                    List<LessonItemBean> lessonList = null;
                    Object object = response.getData("result");

                    if (object != null) {
                        lessonList = (List<LessonItemBean>) object;
                    }
                    if (!isLoadMore) {
                        // 说明是刷新
                        LiveLessonManager.getInstance().cacheLessonList(requestFilter,
                                lessonList);
                        // A refresh replaces the list outright; the old list object is not reused.
                        lessons = lessonList;

                    } else {
                        // 加载更多的情况下，如果没有返回数据则将最后一条的hasMore值设为返回的has_more
                        boolean hasMore = (Boolean) response.getData("has_more");
                        if (lessons != null) {
                            if (lessonList.size() == 0) {

                                // 返回的列表为空时，更改最后一个课程的hasMore属性
                                LessonItemBean lastItem = lessons.get(lessons.size() - 1);
                                lastItem.setHasMore(hasMore);

                            } else {
                                lessons.addAll(lessonList);
                                // 加载完成后缓存
                                LiveLessonManager.getInstance().cacheLessonList(filter,
                                        lessons);
                            }
                        }

                    }
                    // Runs after any successful response, so the countdown, adapter and empty page
                    // follow the new list.
                    updateEmptyState();
                } else {
                    loadError = true;
                    // A failed refresh keeps any lessons already shown and only shows the error
                    // page when there is nothing to show. A failed load-more keeps the list and
                    // marks the footer as failed.
                    if (!isLoadMore) {
                        if (UplusUtils.isCollectionEmpty(lessons)) {
                            listView.setListViewState(ListViewState.REFRESH_ERR);
                        } else {
                            listView.setListViewState(ListViewState.NORMAL_STATE);
                            needShowToast = true;
                        }
                    } else {
                        listView.setListViewState(ListViewState.LOAD_MORE_ERR);
                        needShowToast = true;
                    }

                    if (needShowToast) {
                        // 提示请求失败
                        String msg = NetResponse.getDesc(response,
                                ResourceCache.getString(R.string.data_loaded_failed));
                        showToast(msg);
                    }
                }

            }
        };

        AppLogger.info(TAG, " startToGetNewPosts : topic = " + requestFilter + "isLoadMore:"
                + isLoadMore);
        LiveLessonManager.getInstance().requestLessons(responseListener, requestFilter,
                isLoadMore);

    }

    private void refreshLessons() {
        requestLessons(false);
    }

    // 在上拉加载时，需要传入返回结果起始位置以用于展示返回的数据
    private void loadMore() {

        requestLessons(true);

    }

    /**
     * 设置可以刷新了
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    private void updateCountDown() {
        // Countdowns are only kept for the user's own lessons.
        if (filter.getIfPublishedOrMyLesson()) {
            return;
        }
        boolean startCountDown = false;
        if (lessons != null) {
            for (LessonItemBean item : lessons) {
                long now = ClockTimer.getClockMillis();
                // For example, a start 60000 ms ahead stores 60000 and starts ticking if that is
                // under REFRESH_INTERVAL_MS. A start already passed stores 0.
                long leftTime = item.getStartTime() - now;
                if (leftTime < 0) {
                    item.setLessonLeftTime(0L);
                } else if (leftTime < LiveLessonManager.REFRESH_INTERVAL_MS) {
                    item.setLessonLeftTime(leftTime);
                    startCountDown = true;
                } else {
                    item.setLessonLeftTime(leftTime);
                }

            }
            // The tick listener runs only while some lesson starts within REFRESH_INTERVAL_MS;
            // when lessons is null the timer state is left as it is.
            if (startCountDown) {
                startCountDown();
            } else {
                stopCountDown();
            }
        }
    }

    /**
     * Builds a fresh copy of the criteria, so requests and cache keys do not share the mutable
     * filter field that shouldRefresh rewrites.
     */
    private LessonItemBean buildFilter() {
        LessonItemBean filter = new LessonItemBean();
        filter.setIfPublishedOrMyLesson(this.filter.getIfPublishedOrMyLesson());
        filter.setSubjectId(this.filter.getSubjectId());
        filter.setPhaseId(this.filter.getPhaseId());
        filter.setSortType(this.filter.getSortType());
        filter.setLessonSource(this.filter.getLessonSource());
        AppLogger.debug(TAG,
                "get new filter and mPhraseId = " + this.filter.getPhaseId() + " mSortType = " + this.filter.getSortType());
        return filter;
    }

    /**
     * Same criteria as buildFilter plus the pagination id and zone of the last non-null lesson.
     * With no lessons, those come from a new, empty bean.
     */
    private LessonItemBean buildLoadMoreFilter() {
        LessonItemBean lastItem = lastLesson(lessons);
        LessonItemBean filter = new LessonItemBean();
        filter.setIfPublishedOrMyLesson(this.filter.getIfPublishedOrMyLesson());
        filter.setSubjectId(this.filter.getSubjectId());
        filter.setPhaseId(this.filter.getPhaseId());
        filter.setSortType(this.filter.getSortType());
        filter.setLessonSource(this.filter.getLessonSource());
        filter.setPaginateId(lastItem.getPaginateId());
        filter.setPaginateZone(lastItem.getPaginateZone());
        return filter;
    }

    /**
     * Scans from the end and skips null entries, so [A, B, null] yields B. For a null list or one
     * with only nulls, it returns a new bean.
     */
    private LessonItemBean lastLesson(List<LessonItemBean> lessons) {
        LessonItemBean lastItem = new LessonItemBean();
        if (lessons != null) {
            for (int index = lessons.size() - 1; index >= 0; index--) {
                if (lessons.get(index) != null) {
                    lastItem = lessons.get(index);
                    break;
                }
            }
        }
        return lastItem;
    }

    private static final int NOTIFY_LIST_TO_SHOW_COUNT_DOWN = 1;
    private static final int NOTIFY_LIST_TO_REFRESH_SHOW_DELAY = 2;

    /**
     * Guards against adding the tick listener more than once.
     */
    private boolean listening;

    /**
     * Registers the listener and starts the shared timer only on the first call after a stop.
     */
    private void startCountDown() {
        if (!listening) {
            listening = true;
            LiveLessonManager.getInstance().addTickListener(lessonUpdateListener);
            LiveLessonManager.getInstance().startTimer();
        }

    }

    /**
     * Forwards each tick to the handler instead of touching the adapter on the timer's thread.
     */
    private TickListener lessonUpdateListener = new TickListener() {

        @Override
        public void onTick() {
            handler.sendEmptyMessage(NOTIFY_LIST_TO_SHOW_COUNT_DOWN);
        }
    };


    /**
     * Only this page's listener is removed; the shared timer in LiveLessonManager is not stopped
     * here.
     */
    private void stopCountDown() {
        LiveLessonManager.getInstance().removeTickListener(lessonUpdateListener);
        listening = false;
    }


    private Object eventSubscriber = new Object() {

        // EventBus calls onEventMainThread methods on the main thread, so the adapter can be
        // refreshed directly.
        public void onEventMainThread(FocusChangedEvent e) {
            AppLogger.debug(TAG,
                    "onEvent FocusChangedEvent " + e + "type isIfPublishedOrMyLesson " + filter.getIfPublishedOrMyLesson());
            updateFocus(e.getAccountId(), e.isFocused(), e.getFansNum());
            refreshAdapter();
        }
    };

    /**
     * Updates the follow flag and fan count of each lesson whose teacher has this account id.
     * accountId is dereferenced, so it must not be null.
     */
    private void updateFocus(String accountId, boolean ifBeenFocus, long fanNum) {
        if (lessons == null) {
            return;
        }
        for (int i = 0; i < lessons.size(); i++) {
            UserInfo userInfo = lessons.get(i).getTeacherInfo();
            if (accountId.equals(userInfo.getAccountId())) {
                userInfo.setIfBeenFocus(ifBeenFocus);
                userInfo.setFansNum(fanNum);
            }
        }
    }


    private Rect visibleRect = new Rect();


    @Override
    public boolean isShowing() {
        return listView == null || listView.getFirstVisiblePosition() == 0;
    }

}
