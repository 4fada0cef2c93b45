/*
 * Shows one live lesson's details and a bottom action bar whose text and button depend on whether
 * the lesson is bought, its status, its price and its start time. The lesson comes either whole
 * from the intent extra "lesson_detail" or as an id in "live_lesson_id". Each onResume requests
 * fresh details from LiveLessonManager and rebuilds the view from the response. Before a lesson
 * starts, a tick listener on the manager counts down and, through the handler, refreshes the
 * countdown text or switches to the joinable state and reloads. XMPP events on the EventBus update
 * the status live, and the action button opens the classroom, the playback screen or the purchase
 * flow.
 */
package com.midero.teaching.livelesson.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.BuyCardActivity;
import com.midero.teaching.livelesson.LessonDetailFragment;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.Product;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class LessonDetailActivity extends BaseActivity implements View.OnClickListener {

    private View backView;
    /**
     * Current lesson. When the screen starts from an id alone it is null until a load succeeds,
     * and each successful load replaces it.
     */
    private LessonItemBean lessonDetail;
    /**
     * Id sent with every detail request, taken from the passed lesson when there is one and from
     * the intent otherwise.
     */
    private String liveLessonId;
    /**
     * Created with the activity on the main thread, so messages run there. Message 1 redraws the
     * countdown; message 2 shows the started state and reloads the details one second later. Both
     * are sent from the tick listener.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showCountDown();
                    break;
                case 2:
                    multiFunTv.setText(getString(R.string.join_in));
                    priceOrInfoTv.setText(getString(R.string.class_on_show));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadLessonDetail();
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        }
    };
    TextView buyNumTv;
    private TextView rmbTv;
    TextView priceOrInfoTv;
    private TextView notUploadStatusTv;
    TextView multiFunTv;
    ArrayList<Product> productList = new ArrayList<>();
    /**
     * Phase-mismatch dialog, built on first use and reused for later clicks.
     */
    private CommonDialog actionSheet;
    private TipFragment tipFragment;
    private View loadingLayout;
    private View loadBar;
    private View emptyContentLl;
    private View bottomRl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so status events keep arriving while the
        // screen is paused.
        EventBus.getDefault().register(busSubscriber);
        setContentView(R.layout.lesson_detail_activity_layout);
        Intent intent = getIntent();
        lessonDetail = (LessonItemBean) intent.getSerializableExtra("lesson_detail");
        initViews();
        // With a full lesson the bottom bar can show at once. With only an id it stays hidden
        // until a load finishes.
        if (lessonDetail != null) {
            liveLessonId = lessonDetail.getLessonId();
            bottomRl.setVisibility(View.VISIBLE);
        } else {
            liveLessonId = intent.getStringExtra("live_lesson_id");
            bottomRl.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh request is made on every resume. When a lesson is already known it is drawn
        // right away from that copy, then redrawn when the response arrives while the screen is
        // still resumed.
        loadLessonDetail();
        if (lessonDetail != null) {
            updateLessonView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops countdown ticks while paused. updateLessonView adds the listener again when it
        // draws a lesson that has not started yet.
        LiveLessonManager.getInstance().removeTickListener(countdownListener);
    }

    /**
     * Tick counter for countdown redraws. The post-decrement compares before subtracting, so
     * starting from 30 the check first passes on the 31st tick (30, 29, ... 0). It then resets to
     * 30, giving one redraw every 31 ticks.
     */
    private int retryCount = 30;
    private void initViews() {
        buyNumTv = (TextView)findViewById(R.id.buy_num_tv);
        priceOrInfoTv = (TextView)findViewById(R.id.price_or_infor_tip_tv);
        multiFunTv = (TextView) findViewById(R.id.multi_fun_tv);
        backView = findViewById(R.id.back_view);
        rmbTv = (TextView)findViewById(R.id.rmb_tv);
        notUploadStatusTv = (TextView)findViewById(R.id.not_upload_statu_tv);
        loadingLayout = findViewById(R.id.loading_layout);
        loadBar = findViewById(R.id.loadbar);
        emptyContentLl = findViewById(R.id.empty_content_ll);
        bottomRl = findViewById(R.id.bottom_rl);
        backView.setOnClickListener(this);
        multiFunTv.setOnClickListener(this);
    }

    /**
     * Used both when the countdown first appears and for handler message 1, and needs
     * lessonLeftTime already set from the start time.
     */
    private void showCountDown() {
        multiFunTv.setText(getString(R.string.join_in));
        // The division runs before the cast, so milliseconds become whole seconds. For example,
        // 5,400,000 ms becomes 5400 s.
        String countDown = TimeFormatter.getInstance().formatHoursMinutes((int)(lessonDetail.getLessonLeftTime() / 1000));
        priceOrInfoTv.setTextSize(15);
        priceOrInfoTv.setText(getString(R.string.lesson_count_down, countDown));
    }

    private void loadLessonDetail() {
        showLoading();
        LiveLessonManager.getInstance().requestLessonDetail(liveLessonId, new OnResponseListener() {
            @Override
            public void onResponse(NetResponse response) {
                // The response can arrive after the activity is gone; in that case no views are
                // touched.
                if (isActivityDead()) {
                    return;
                }
                // hideLoading also shows the bottom bar, even on failure. The failure branch hides
                // it again when there is no lesson to show.
                hideLoading();
                if (NetResponse.isSucess(response)) {
                    LessonItemBean lesson = (LessonItemBean) response
                            .getData("lesson_detail");
                    // A success with no lesson in it leaves the old data and view as they were.
                    if (lesson == null) {
                        return;
                    }
                    if (lessonDetail != null) {
                        // 更新倒计时剩余时间
                        lesson.setLessonLeftTime(lessonDetail.getLessonLeftTime());
                    }
                    lessonDetail = lesson;
                    // While paused the new data is only stored and the next onResume draws it.
                    // This also keeps updateLessonView from adding a tick listener after onPause
                    // has removed it.
                    if (isResumed()) {
                        updateLessonView();
                    }
                } else {
                    if (lessonDetail == null) {
                        // 请求失败，空页面占位
                        showEmptyView();
                    } else {
                        bottomRl.setVisibility(View.VISIBLE);
                    }
                    String desc = NetResponse.getDesc(response, ResourceCache.getString(R.string.data_loaded_failed));
                    showToast(desc);
                }
            }
        });
    }

    /**
     * Redraws everything from lessonDetail, which must be non-null. The detail fragment is
     * replaced on each call and committed with commitAllowingStateLoss, so a call that lands after
     * state is saved, for example from a bus event, does not throw.
     */
    private void updateLessonView() {
        LessonDetailFragment df = LessonDetailFragment.newInstance(lessonDetail);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_fl, df);
        transaction.commitAllowingStateLoss();
        // Bought lessons show their status and an enter or playback button. Unbought ones show the
        // price, the buyer count and a buy button.
        if (lessonDetail.hasBought()) {
            // 已报名或购买的直播课
            buyNumTv.setVisibility(View.GONE);
            rmbTv.setVisibility(View.GONE);
            priceOrInfoTv.setTextSize(15);
            if (lessonDetail.isLessonCancelled()) {
                // 某种意外情况导致直播课停课
                notUploadStatusTv.setText(getString(R.string.lesson_cancel_tip));
                multiFunTv.setVisibility(View.GONE);
                notUploadStatusTv.setVisibility(View.VISIBLE);
                priceOrInfoTv.setVisibility(View.GONE);
            } else {
                // Statuses 1, 2 and 3 each get their own layout. Any other status leaves the views
                // as the steps above set them.
                switch (lessonDetail.getLessonStatus()) {
                    case 1:
                        // 未直播
                        long time = ClockTimer.getClockMillis();
                        // Example: a start of 5,000,000 and a clock of 3,200,000 give 1,800,000 ms
                        // left, so the countdown branch runs. At or after the start time timeLeft
                        // is 0 or less and the lesson shows as on air. A lesson that is not ready
                        // takes the first branch whatever the time.
                        long timeLeft = lessonDetail.getStartTime() - time;
                        if (!lessonDetail.isReady()) {
                            notUploadStatusTv.setText(getString(R.string.not_start));
                            notUploadStatusTv.setVisibility(View.VISIBLE);
                            multiFunTv.setVisibility(View.GONE);
                            priceOrInfoTv.setText(getString(R.string.start_class_reminder));
                        } else if (lessonDetail.isReady() && timeLeft > 0) {
                            // 开课倒计时
                            notUploadStatusTv.setVisibility(View.GONE);
                            multiFunTv.setVisibility(View.VISIBLE);
                            lessonDetail.setLessonLeftTime(timeLeft);
                            showCountDown();

                            // The shared timer is started before the listener is added. From then
                            // on onTick keeps lessonLeftTime current.
                            LiveLessonManager.getInstance().startTimer();
                            LiveLessonManager.getInstance().addTickListener(countdownListener);
                        } else {
                            multiFunTv.setText(getString(R.string.join_in));
                            priceOrInfoTv.setText((getString(R.string.class_on_show)));
                        }
                        break;
                    case 2:
                        multiFunTv.setText(getString(R.string.join_in));
                        priceOrInfoTv.setText((getString(R.string.class_on_show)));
                        break;
                    case 3:
                        // Only upload status 3 offers playback with the video length; every other
                        // value shows the not-uploaded label.
                        switch (lessonDetail.getUploadStatus()) {
                            case 3:
                                // 回看
                                notUploadStatusTv.setVisibility(View.GONE);
                                multiFunTv.setText(getString(R.string.class_record));
                                multiFunTv.setVisibility(View.VISIBLE);
                                priceOrInfoTv.setVisibility(View.VISIBLE);
                                priceOrInfoTv.setTextColor(getResources().getColor(R.color.text_color_gray4));
                                priceOrInfoTv.setText(getResources().getString(R.string.lesson_duration,
                                        TimeFormatter.getInstance().formatHoursMinutesRounded(lessonDetail.getVideoLength())));
                                break;

                            default:
                                // 视频未上传
                                priceOrInfoTv.setVisibility(View.GONE);
                                notUploadStatusTv.setVisibility(View.VISIBLE);
                                multiFunTv.setVisibility(View.GONE);
                                break;
                        }
                        break;

                    default:
                        break;
                }
            }
        } else {
            rmbTv.setVisibility(View.VISIBLE);
            priceOrInfoTv.setTextSize(30);
            // Zero or negative prices count as free: no currency sign, smaller text, and the
            // pay_num3 buyer string instead of pay_num2. A pay count of 0 hides the buyer line in
            // both cases.
            if (lessonDetail.getPrice() <= 0) {
                rmbTv.setVisibility(View.GONE);
                priceOrInfoTv.setTextSize(17);
                priceOrInfoTv.setText(getString(R.string.free_lesson));
                if (lessonDetail.getPayNum() != 0) {
                    buyNumTv.setVisibility(View.VISIBLE);
                    buyNumTv.setText(getString(R.string.pay_num3, lessonDetail.getPayNum()+""));
                } else {
                    buyNumTv.setVisibility(View.GONE);
                }
            } else {
                priceOrInfoTv.setText(getString(R.string.price, NumberFormatUtils.formatTwoDecimals(lessonDetail.getPrice())));
                if (lessonDetail.getPayNum() != 0) {
                    buyNumTv.setVisibility(View.VISIBLE);
                    buyNumTv.setText(getString(R.string.pay_num2, lessonDetail.getPayNum()+""));
                } else {
                    buyNumTv.setVisibility(View.GONE);
                }
            }

            if (lessonDetail.isLessonCancelled()) {
                // 某种意外情况导致直播课停课
                notUploadStatusTv.setVisibility(View.VISIBLE);
                notUploadStatusTv.setText(getString(R.string.class_over));
                multiFunTv.setVisibility(View.GONE);
            } else {
                switch (lessonDetail.getLessonStatus()) {
                    case 1:
                    case 2:
                        // Lessons that are not over can be bought unless sold out, and the button
                        // text differs between free and paid lessons.
                        if (!lessonDetail.isSoldOut()) {
                            if (lessonDetail.getPrice() <= 0) {
                                multiFunTv.setText(getString(R.string.buy_now2));
                            } else {
                                multiFunTv.setText(getString(R.string.buy_now));
                            }
                        } else {
                            notUploadStatusTv.setVisibility(View.VISIBLE);
                            notUploadStatusTv.setText(getString(R.string.sold_out));
                            multiFunTv.setVisibility(View.GONE);
                        }
                        break;
                    case 3:
                        notUploadStatusTv.setVisibility(View.VISIBLE);
                        notUploadStatusTv.setText(getString(R.string.class_over));
                        multiFunTv.setVisibility(View.GONE);

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;
            case R.id.multi_fun_tv:
                // Bought lessons never reach the purchase flow. Every upload status goes to the
                // single default branch below.
                if (lessonDetail.hasBought()) {
                    switch (lessonDetail.getUploadStatus()) {

                        default:
                            // Entering needs a ready, uncancelled lesson that is not over (status
                            // 3), and a network. A type of -1 from NetworkUtils stops here with
                            // the no-network toast.
                            if (lessonDetail.isReady() && !lessonDetail.isLessonCancelled() && lessonDetail.getLessonStatus() != 3) {
                                if (NetworkUtils.getNetworkType(this) == -1) {
                                    showToast(getString(R.string.no_net_work_cant_enter));
                                    return;
                                }
                                // The lesson is both stored in the manager and put in the intent
                                // as "curr_lesson" before the classroom opens.
                                LiveLessonManager.getInstance().setSelectedLesson(lessonDetail);
                                Intent intent = new Intent(LessonDetailActivity.this, LiveLessonClassRoomActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("curr_lesson", lessonDetail);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                Statistics.getInstance().trackEvent(2308, "直播课详情");
                            } else if(lessonDetail.getUploadStatus() == 3){
                                Intent intent = new Intent(LessonDetailActivity.this, LiveLessonPlayBackActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("curr_lesson", lessonDetail);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                Statistics.getInstance().trackEvent(2309, "直播课详情");
                            }
                            break;
                    }
                } else {
                    // If the lesson's phase differs from the user's study phase, the user must
                    // confirm first. Matching phases go straight to goToBuy.
                    if (lessonDetail.getPhaseId() != UserInfoManager.getInstance().getStudyPhase()) {
                        // 去购买
                        if (actionSheet == null) {
                            actionSheet = new CommonDialog(this,
                                    UplusUtils.createLeftTextView("该节课与你所在学段不符，继续购买么？", this),
                                    new String[]{"取消购买", "继续购买"}, 1);
                            actionSheet.setCallback(new DialogListener() {
                                @Override
                                public void onCancel(Object userData) {
                                    actionSheet.dismiss();
                                }

                                @Override
                                public void onConfirm(Object userData) {
                                    // The purchase start is posted to the handler, so the dismiss
                                    // and the new screen run in a later main-thread message, after
                                    // the dialog callback returns.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            actionSheet.dismiss();
                                            goToBuy();
                                        }
                                    });
                                }

                                @Override
                                public void onDismiss(Object userData) {

                                }
                            });
                        }
                        actionSheet.show();

                    } else {
                        goToBuy();
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Wraps the lesson as one Product of type 1 and passes the list to BuyCardActivity under
     * "serializable_product". The specification and image are set only when teacher info is
     * present.
     */
    private void goToBuy() {
        Intent intent = new Intent(LessonDetailActivity.this, BuyCardActivity.class);
        Bundle bundle = new Bundle();
        Product p = new Product();
        p.setProduct_id(lessonDetail.getLessonId());
        p.setPrice(lessonDetail.getPrice());
        p.setProduct_name(lessonDetail.getLessonName());
        p.setProductTpye(1);
        String timeRange = UplusUtils.formatTimeRangeSimple(lessonDetail.getStartTime(), lessonDetail.getEndTime());
        // The description is the formatted start-to-end range, a space, then the total time inside
        // the lesson_dur string.
        p.setDescription(timeRange + " " + getString(R.string.lesson_dur, lessonDetail.getTotalTime()));
        if (lessonDetail.getTeacherInfo() != null) {
            p.setSpecification(lessonDetail.getTeacherInfo().getPhaseName() +
                    UplusUtils.getSubjectName(lessonDetail.getTeacherInfo().getTeachingSubject()) + " "  + lessonDetail.getTeacherInfo().getLastName() + getString(R.string.teacher));
            p.setImg_path(lessonDetail.getTeacherInfo().getHeadPortraitUrl());
        }
        productList.add(p);
        bundle.putSerializable("serializable_product", productList);
        intent.putExtras(bundle);
        startActivity(intent);

        Statistics.getInstance().trackEvent(2307, "直播课详情");
    }

    /**
     * Recomputes time left from the clock on each tick, then subtracts one more second. Reaching
     * 0 or below triggers the start state and unregisters the listener.
     */
    private LiveLessonManager.TickListener countdownListener = new LiveLessonManager.TickListener() {

        @Override
        public void onTick() {
            long time = ClockTimer.getClockMillis();
            long timeLeft = lessonDetail.getStartTime() - time;
            lessonDetail.setLessonLeftTime(timeLeft);

            timeLeft = lessonDetail.getLessonLeftTime() - 1000;
            // The extra subtraction makes the switch happen one tick early. For example, with 800
            // ms left, 800 - 1000 = -200, which sends message 2.
            if (timeLeft <= 0) {
                handler.sendEmptyMessage(2);
                // The listener removes itself inside its own callback, so later ticks cannot send
                // message 2 and trigger another reload.
                LiveLessonManager.getInstance().removeTickListener(
                        LessonDetailActivity.this.countdownListener);
            } else if (timeLeft > 0) {
                // The stored value is the clock-based remainder minus 1000, and the next
                // showCountDown displays it.
                lessonDetail.setLessonLeftTime(timeLeft);
                // 每隔一段时间刷新一次倒计时显示
                if (retryCount-- == 0) {
                    retryCount = 30;
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 接收直播课状态变化的消息
    public Object busSubscriber = new Object() {
        // EventBus calls this on the main thread because of the onEventMainThread name. Only
        // "live_course_tip" events for this lesson's id change anything.
        public void onEventMainThread(XmppMessageEvent event) {
            if ("live_course_tip".equals(event.getId())) {
                String lessonId = (String) event.getContentValue("lesson_id");
                int lessonStatus = (Integer) event.getContentValue("lesson_status");
                if (lessonDetail != null && lessonDetail.getLessonId().equals(lessonId)) {
                    // Event status 8 marks the lesson over as status 3 with upload status 1.
                    // Bought users then see the not-uploaded label until a reload brings new
                    // values.
                    if (8 == lessonStatus) {
                        // 课程结束
                        lessonDetail.setLessonStatus(3);
                        lessonDetail.setUploadStatus(1);
                    }
                    lessonDetail.setActualLessonStatus(lessonStatus);
                    // Every matching event redraws the whole view, the detail fragment included.
                    updateLessonView();
                }
            }
        }

    };

    @Override
    protected void onDestroy() {

        EventBus.getDefault().unregister(busSubscriber);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set on every back press, so a caller that started this screen for a result
        // always receives OK.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * loadingLayout holds both the progress bar and the empty-content container. This shows the
     * bar and hides the empty view.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadBar.setVisibility(View.VISIBLE);
        emptyContentLl.setVisibility(View.GONE);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        bottomRl.setVisibility(View.VISIBLE);
    }

    /**
     * Turns loadingLayout into an error page: the bar is hidden, the tip is shown, and the bottom
     * bar is hidden.
     */
    private void showEmptyView() {
        prepareTipFragment();
        bottomRl.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadBar.setVisibility(View.GONE);
        emptyContentLl.setVisibility(View.VISIBLE);
    }

    /**
     * Built once with its image and text; later failures reuse the same fragment.
     */
    private void prepareTipFragment() {
        if (tipFragment == null) {
            tipFragment = new TipFragment();
            tipFragment.setImageRes(R.drawable.icon_data_null);
            tipFragment.setUpText(getString(R.string.reserve_net_err));
        }
        showTipFragment(tipFragment);
    }

    private void showTipFragment(Fragment tipFragment) {
        // A fragment that is already added is not replaced again, so repeated failures do not
        // queue more transactions.
        if (tipFragment != null && !tipFragment.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction trasaction = fragmentManager.beginTransaction();
            trasaction.replace(R.id.empty_content_ll, tipFragment);
            trasaction.commitAllowingStateLoss();
        }
    }

}
