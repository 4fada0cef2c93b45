/*
 * Shows a student's reserved lessons in a paged pull-to-refresh list, starts a call to a lesson's
 * teacher when an item is tapped, and keeps per-lesson countdowns fresh. The list starts from the
 * lessons cached in ReserveLessonManager. A refresh replaces it and a load-more extends it, and
 * the result is written back to that cache after each successful page. A tick listener on
 * LiveLessonManager redraws the list while some lesson is near its start; refreshCountDown
 * attaches or detaches it on resume, at the start of a load and after data arrives. Call state
 * lives in callingUser and calleeLessonId: requestTutor sets them, and either an ID_TUTOR_RESPONSE
 * event or a ten-second timeout clears callingUser.
 */
package com.midero.teaching.reservelesson.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.teaching.reservelesson.ReserveLessonAdapter;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.tutor.RtcIq;
import com.midero.teaching.tutor.TutorManager;
import com.midero.teaching.tutor.TutorParams;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.EventReporter;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.ReserveLessonInfos;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.ContextUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.TipView;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentMyReserveLessonActivity extends BaseActivity {
    private ImageView ivBack;
    private KJListView listView;
    private ReserveLessonAdapter adapter;
    private ReserveLessonInfos reserveLessonInfos;
    private List<ReserveLessonInfo> lessonInfos = new ArrayList<ReserveLessonInfo>();
    /**
     * Page size sent with every fetch, for refresh and for load-more alike.
     */
    private int pageSize = 20;


    /**
     * Teacher currently being called; non-null means a call is pending, and requestTutor ignores
     * new taps until a response or the timeout resets it to null.
     */
    private UserInfo callingUser;
    /**
     * Lesson id captured when the call is requested and attached to the tutor parameters once the
     * call is accepted.
     */
    private String calleeLessonId;
    private UserInfo currentUser = UserInfoManager.getInstance().getUserInfo();
    /**
     * Runs onCallTimeout if no tutor response arrives within the 10,000 ms delay set in
     * requestTutor; the response handler and onDestroy remove it.
     */
    private Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            onCallTimeout();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; the subscriber object, not the activity itself,
        // receives the bus events.
        EventBus.getDefault().register(eventSubscriber);
        setContentView(R.layout.activity_my_reserve_lesson_stu);
        initViews();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates whether countdowns need ticking, since onPause detaches the tick listener.
        refreshCountDown();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initViews() {
        ivBack = (ImageView) this.findViewById(R.id.back_view);
        listView = (KJListView) this.findViewById(R.id.list_view);
        // Cached lessons give an immediate list; the adapter is built on this list, and loadData
        // later mutates it in place before calling notifyDataSetChanged.
        lessonInfos = ReserveLessonManager.getInstance().getDefaultLessons();
        adapter = new ReserveLessonAdapter(lessonInfos, this);
        adapter.setActionListener(actionListener);
    }

    private void initListeners() {
        ivBack.setOnClickListener(this);
        listView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }

            @Override
            public void onLoadMore() {
                loadData(false);
            }
        });
        listView.setAdapter(adapter);
        listView.triggerRefresh();
    }

    /**
     * Fetches one page of reserved lessons: true restarts from the first page and replaces the
     * list, false appends the next page using the cursor from the previous response.
     */
    private void loadData(final boolean isRefresh) {
        refreshCountDown();
        OnResponseListener onResponseListener = new OnResponseListener() {
            @Override
            public void onResponse(NetResponse netResponse) {
                // Skips all UI work if the response arrives after the activity is gone.
                if (!isActivityDead()) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    if (netResponse != null && NetResponse.CODE_SUCESS == netResponse.getCode()) {
                        listView.hideEmptyView();
                        // Kept as a field because its paginate zone and cursor drive the next
                        // load-more.
                        reserveLessonInfos = (ReserveLessonInfos) netResponse.getData("result");
                        if (reserveLessonInfos != null) {
                            if (isRefresh) {
                                lessonInfos.clear();
                                lessonInfos.addAll(reserveLessonInfos.getItems());
                                // A successful refresh marks the reserve-course tip as read and
                                // broadcasts status 111; this activity's own subscriber receives
                                // it too, but 111 is not among the statuses that trigger a reload,
                                // so no refresh loop follows.
                                UnreadManager.getInstance().setReserveCourseTip(false);
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("lesson_status", 111);
                                XmppMessageEvent emptyMessageEvent = new XmppMessageEvent("reserve_course_tip", params);
                                EventBus.getDefault().post(emptyMessageEvent);
                            } else {
                                lessonInfos.addAll(reserveLessonInfos.getItems());
                            }
                            adapter.notifyDataSetChanged();
                            // The server's more-pages flag decides whether load-more stays
                            // enabled.
                            if (reserveLessonInfos.isHasore()) {
                                listView.setPullLoadEnable(true);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                            // Writes the merged list back as the default cache that initViews
                            // reads next time.
                            ReserveLessonManager.getInstance().setDefaultLessons(lessonInfos);
                        }
                        // Checked even when the result is null, so an empty success still shows
                        // the call-to-action empty view and disables load-more.
                        if (lessonInfos.size() == 0) {
                            showEmptyView();
                            listView.setPullLoadEnable(false);
                        }
                        // The lessons changed, so the countdown need is recomputed.
                        refreshCountDown();
                    } else {
                        // Prefers the server's description, falling back to the generic
                        // load-failed string.
                        String errStr = NetResponse.getDesc(netResponse, ResourceCache.getString(R.string.data_loaded_failed));
                        showToast(errStr);
                        // With nothing to show, the list is replaced by a network-error state;
                        // with items already listed, a failed refresh leaves them as they are and
                        // only a failed load-more marks the footer with LOAD_MORE_ERR.
                        if (lessonInfos.size() == 0) {
                            showEmptyState(R.drawable.icon_data_empty_or_net_error, getString(R.string.reserve_net_err));
                        } else {
                            if (!isRefresh) {
                                listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
                            }
                        }
                    }
                }
            }
        };
        if (isRefresh) {
            // Refresh starts at zone 0 with no cursor.
            ReserveLessonManager.getInstance().fetchStudentReservedLessons(0, null, pageSize, onResponseListener);
        } else if (reserveLessonInfos != null) {
            ReserveLessonManager.getInstance().fetchStudentReservedLessons(reserveLessonInfos.getPaginateZone(), reserveLessonInfos.getPaginated(), pageSize, onResponseListener);
        } else {
            // Load-more before any successful response has no cursor to continue from, so loading
            // stops and is disabled.
            listView.stopLoadMore();
            listView.setPullLoadEnable(false);
        }

    }

    /**
     * Builds the empty state with a button that opens the reserve-lesson tab and closes this
     * screen; the button is 240 by 40 dp with a 20 dp top margin, each converted to pixels.
     */
    private void showEmptyView() {
        TipView tipView = new TipView(ContextUtils.getAppContext());
        tipView.setImgId(R.drawable.icon_data_null);
        tipView.setTextUp(getString(R.string.student_no_reserve_lesson));
        tipView.setTipDownVisibility(View.VISIBLE);
        tipView.setTextDown(getString(R.string.to_reserve_teacher_tip));
        TextView downTip = tipView.getTipTextDownView();
        downTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openReserveLessonTab(StudentMyReserveLessonActivity.this);
                StudentMyReserveLessonActivity.this.finish();
            }
        });
        downTip.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_btn_bg));
        downTip.setTextColor(getResources().getColor(R.color.white));
        downTip.setTextSize(15);
        LinearLayout.LayoutParams tipParams = (LinearLayout.LayoutParams) downTip.getLayoutParams();
        tipParams.width = UplusUtils.dip2px(this, 240);
        tipParams.height = UplusUtils.dip2px(this, 40);
        tipParams.topMargin = UplusUtils.dip2px(this, 20);
        downTip.setLayoutParams(tipParams);
        // Clears any previous tip so repeated empty states do not stack.
        listView.getEmptyView().removeAllViews();
        listView.getEmptyView().addView(tipView.getView());
        listView.showEmptyView();
    }

    private void showEmptyState(int resId, String text) {
        TipView tipView = new TipView(ContextUtils.getAppContext());
        tipView.setImgId(resId);
        tipView.setTextUp(text);
        tipView.setTipDownVisibility(View.INVISIBLE);
        listView.getEmptyView().removeAllViews();
        listView.getEmptyView().addView(tipView.getView());
        listView.showEmptyView();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.back_view:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Handles only item clicks from the adapter, reading the teacher and lesson id from the params
     * map and starting a call.
     */
    private EventReporter actionListener = new EventReporter() {
        @Override
        public void reportEvent(String action, Map<String, Object> params) {
            AppLogger.debug(TAG, "onAction" + " action = " + action + ",params:" + params);
            if ("GENEARAL_ACTION_ITEM_CLICK".equals(action)) {
                UserInfo userInfo = (UserInfo) params.get("GENEARAL_DATA_USER_INOF");
                String lessonId = (String) params.get("GENEARAL_DATA_LESSON_ID");
                requestTutor(userInfo, lessonId);
            }
        }
    };

    private LiveLessonManager.TickListener countDownListener = new LiveLessonManager.TickListener() {
        @Override
        public void onTick() {
            if (adapter != null) {
                AppLogger.debug(TAG, "reserve lesson count down ");
                // Post-decrement check: the first tick after countDown reaches 0 redraws and
                // resets it to 30, then values 30 down to 1 pass without a redraw, so the list is
                // redrawn once every 31 ticks.
                if (countDown-- <= 0) {
                    // The redraw goes through the handler rather than calling the adapter directly
                    // from the tick callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    countDown = 30;
                }
            }

        }
    };

    /**
     * Tick counter for countDownListener; it starts at 0, so the first tick redraws at once.
     */
    private int countDown;

    /**
     * Starts the shared timer and attaches the tick listener when a lesson in state 1 begins
     * within 30 minutes (30 * 60 * 1000 = 1,800,000 ms); otherwise detaches the listener.
     */
    private void refreshCountDown() {
        boolean isInCountDown = false;
        for (ReserveLessonInfo lessonInfo : lessonInfos) {
            // Once a match is found the flag is never reset, and a begin time already passed gives
            // a negative difference that also counts. Example: a begin time 20 minutes ahead gives
            // 1,200,000 <= 1,800,000, so the flag becomes true.
            if (lessonInfo.getLessonState() == 1 && !isInCountDown) {
                isInCountDown = lessonInfo.getBeginTime() - ClockTimer.getClockMillis() <= 30 * 60 * 1000;
            }
        }
        if (isInCountDown) {
            LiveLessonManager.getInstance().startTimer();
            LiveLessonManager.getInstance().addTickListener(countDownListener);
            // Immediate redraw so countdowns update without waiting for the next tick.
            adapter.notifyDataSetChanged();
        } else {
            LiveLessonManager.getInstance().removeTickListener(countDownListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops redraws while hidden; onResume reattaches the listener if it is still needed.
        LiveLessonManager.getInstance().removeTickListener(countDownListener);
        if (adapter != null) {
            adapter.dismissPopup();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending timeout so onCallTimeout cannot run after the activity is destroyed.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        EventBus.getDefault().unregister(eventSubscriber);
        super.onDestroy();
    }

    /**
     * Starts a call to the lesson's teacher unless one is already pending; a null user is ignored.
     */
    private void requestTutor(final UserInfo userInfo, final String lessonId) {
        if (userInfo == null) {
            return;
        }
        if (callingUser != null) {
            AppLogger.warn(TAG, "requestTuror isCalling");
        } else {
            callingUser = userInfo;
            calleeLessonId = lessonId;
            showProgress(getString(R.string.is_call_teacher));
            // 10,000 ms = 10 seconds before onCallTimeout reports a failure.
            timeoutHandler.postDelayed(timeoutRunnable, 10000);
            TutorManager.logEventWithDetail(currentUser.getAccountId(), callingUser.getAccountId(), lessonId);
        }
    }

    /**
     * Receives bus events on the main thread for as long as it stays registered.
     */
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(XmppMessageEvent xmppMessageEvent) {
            AppLogger.debug(TAG, "onEventMainThread event " + xmppMessageEvent);
            String action = xmppMessageEvent.getId();
            switch (action) {
                case "reserve_course_tip":
                    // Statuses 11, 2, 4 and 3 reload the list after 800 ms; any other value,
                    // including the 111 this activity posts itself, is ignored.
                    int lessonStatus = (int) xmppMessageEvent.getContentValue("lesson_status");
                    if (lessonStatus == 11
                            || lessonStatus == 2
                            || lessonStatus == 4
                            || lessonStatus == 3) {
                        //延迟刷新界面
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadData(true);
                            }
                        }, 800);
                    }
                    break;
                case "ID_TUTOR_RESPONSE":
                    AppLogger.debug(TAG, "ID_TUTOR_RESPONSE");
                    RtcIq responseNoitfy = (RtcIq) xmppMessageEvent.getContentValue("DATA_RTC");
                    // Responses that arrive with no pending call are ignored.
                    if (callingUser != null) {
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        String errorCode = responseNoitfy.getRtcError();
                        String lessonId = responseNoitfy.getId();
                        // A non-empty RTC error takes precedence, then a missing id is treated as
                        // a failure with -1 codes; only a response with an id and no error opens
                        // the student tutoring screen.
                        if (!TextUtils.isEmpty(errorCode)) {
                            int nErrorcode = Integer.parseInt(errorCode);
                            handleError(nErrorcode, responseNoitfy.getSubReason());
                        } else if (TextUtils.isEmpty(lessonId)) {
                            handleError(-1, -1);
                        } else {
                            dismissProgress();
                            TutorParams params = (TutorParams) xmppMessageEvent.getContentValue("DATA_TUTOR_PARMAS");
                            // Fills in both users and the lesson id saved by requestTutor before
                            // launching.
                            params.setRemoteUserInfo(callingUser);
                            params.setLocalUserInfo(currentUser);
                            params.setReserveLessonId(calleeLessonId);
                            TutorManager.getInstance().startStudentActivity(params);
                            // Clears the pending call so new taps are accepted; calleeLessonId is
                            // simply overwritten by the next request.
                            callingUser = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Applies a follow-state change to every lesson taught by the matching account, then
        // redraws once.
        public void onEventMainThread(FocusChangedEvent event) {
            for (ReserveLessonInfo lessonInfo : lessonInfos) {
                UserInfo teacherInfo = lessonInfo.getTeacherShortInfo();
                AppLogger.debug(TAG, "StudentMyReserveLesson：" + teacherInfo);
                if (teacherInfo.getAccountId().equals(event.getAccountId())) {
                    teacherInfo.setIfBeenFocus(event.isFocused());
                    teacherInfo.setFansNum(event.getFansNum());
                    AppLogger.debug(TAG, "changed teacher info：" + teacherInfo);
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Timeout path: error type 1000 with no sub-code.
     */
    public void onCallTimeout() {
        handleCallError(1000);
    }

    public void handleCallError(int errorType) {
        handleError(errorType, -1);
    }

    /**
     * Common failure path: closes the progress dialog, looks up the message for errorType, records
     * it in statistics, shows it as a toast unless the activity is finishing, and clears
     * callingUser so another call can start.
     */
    public void handleError(int errorType, int errorCode) {
        AppLogger.info(TAG, "onError errorType=" + errorType);
        dismissProgress();
        String msg = TutorManager.getCallFailMessage(errorType, 2);
        Statistics.getInstance().trackEvent(13, msg);
        if (!isFinishing()) {
            UplusUtils.showCenterLongToast(msg);
        }
        callingUser = null;
    }
}
