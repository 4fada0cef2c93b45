/*
 * Hosts a teacher's reservation screens as two tabs, the reservation-time tab shown first and the
 * my-reservations tab. Each tab is a lazily created fragment swapped into content_fl. Whether tabs
 * exist at all is decided once in onCreate from the stored user's formal-teacher flag; otherwise a
 * tip replaces the content and the setting and history controls are hidden. While resumed, an
 * EventBus subscriber reacts to reserve_course_tip messages by refreshing the my-reservations list
 * and the red dot. The setting control opens time settings for the day selected in the
 * reservation-time fragment.
 */
package com.midero.teaching.reservelesson.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.reservelesson.TeacherMyReserveLessonFragment;
import com.midero.teaching.reservelesson.TeacherReserveLessonFragment;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ContextUtils;
import com.midero.uplus.widget.TipView;

import de.greenrobot.event.EventBus;

/**
 * 预约信息界面
 */
public class ReserveTutorActivity extends BaseActivity {
    private RadioButton myReserveLessonTv;
    private RadioButton reserveLessonTimeTv;
    private View settingView;

    /**
     * Tab indexes accepted by switchTab.
     */
    private final int TAB_MY_RESERVE = 0;
    private final int TAB_RESERVE_TIME = 1;
    private TeacherMyReserveLessonFragment myReserveLessonFragment;
    private TeacherReserveLessonFragment reserveLessonFragment;
    private UserInfo userInfo;
    private FrameLayout contentFl;
    private TextView reserveLessonHistoryTv;
    private View redPointIv;
    /**
     * Overwritten by loadUserInfo before onCreate reads it.
     */
    private boolean formalTeacher = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_tutor_activity);
        // Must run before the branch below, since it sets formalTeacher.
        loadUserInfo();
        settingView = findViewById(R.id.setting);
        reserveLessonHistoryTv = (TextView) findViewById(R.id.reserve_lesson_history_tv);
        if (formalTeacher) {
            initTabs();
            // Only the first fragment is attached here; the setting and history controls keep
            // their layout visibility until a tab is clicked.
            switchTab(TAB_RESERVE_TIME);
        } else {
            showNotFormalTeacherTip();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because registration lasts only from onResume to onPause, XMPP events are handled only
        // while this screen is in front. Events in between are missed, so the red dot is rechecked
        // here.
        EventBus.getDefault().register(eventSubscriber);
        refreshRedPoint();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(eventSubscriber);
    }


    private Object eventSubscriber = new Object() {
        public void onEventMainThread(XmppMessageEvent event) {
            switch (event.getId()) {
                case "reserve_course_tip":
                    // lesson_status is unboxed from the event content, so the message must carry
                    // it as an integer.
                    int lessonStatus = (int) event.getContentValue("lesson_status");
                    AppLogger.debug(TAG, "onEventMainThread RESERVE_COURSE_TIP status " + lessonStatus);
                    // For statuses 11, 2, 4 and 3, the my-reservations list is refreshed after 800
                    // ms, and only if that tab's fragment has been created.
                    if (lessonStatus == 11 ||
                            lessonStatus == 2 ||
                            lessonStatus == 4 ||
                            lessonStatus == 3) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (myReserveLessonFragment != null) {
                                    myReserveLessonFragment.refreshOnVisible(true);
                                }
                            }
                        }, 800);

                    }
                    // Separately from the refresh, any status the manager treats as special
                    // rechecks the red dot.
                    if (ReserveLessonManager.getInstance().isSpecialLessonType(lessonStatus)) {
                        refreshRedPoint();
                    }
                    break;
            }
        }
    };

    /**
     * Public, but it needs settingView and reserveLessonHistoryTv, which onCreate sets before
     * calling it.
     */
    public void showNotFormalTeacherTip() {
        contentFl = (FrameLayout) findViewById(R.id.content_fl);
        TipView tipView = new TipView(ContextUtils.getAppContext());
        tipView.setImgId(R.drawable.icon_data_empty_or_net_error);
        tipView.setTextUp(ContextUtils.getAppContext().getResources().getString(R.string.to_formal_teacher_tips));
        tipView.setTipDownVisibility(View.INVISIBLE);
        // Every existing child of content_fl is removed, so only the tip is shown.
        contentFl.removeAllViews();
        contentFl.addView(tipView.getView());
        settingView.setVisibility(View.GONE);
        reserveLessonHistoryTv.setVisibility(View.GONE);
    }

    private void loadUserInfo() {
        userInfo = UserInfoManager.getInstance().getUserInfo();
        formalTeacher = userInfo.isFormalTeacher();
    }

    private void initTabs() {
        myReserveLessonTv = (RadioButton) findViewById(R.id.my_reserve_lesson_tv);
        reserveLessonTimeTv = (RadioButton) findViewById(R.id.reserve_lesson_time_tv);
        // redPointIv is assigned only here, so for non-formal teachers it stays null and
        // refreshRedPoint does nothing.
        redPointIv = findViewById(R.id.red_point_iv);

        reserveLessonHistoryTv.setOnClickListener(this);
        myReserveLessonTv.setOnClickListener(this);
        reserveLessonTimeTv.setOnClickListener(this);
        settingView.setOnClickListener(this);
    }

    /**
     * Each fragment is created on first use and kept in a field, so switching back reuses the same
     * instance. replace is skipped when the fragment is already added, leaving an empty
     * transaction to commit. commitAllowingStateLoss lets the commit go through after state is
     * saved, but that change is not kept in the saved state.
     */
    private void switchTab(int index) {
        FragmentTransaction trans = this.getSupportFragmentManager()
                .beginTransaction();
        switch (index) {
            case TAB_MY_RESERVE:
                if (myReserveLessonFragment == null) {
                    myReserveLessonFragment = new TeacherMyReserveLessonFragment();
                }
                if (!myReserveLessonFragment.isAdded()) {
                    trans.replace(R.id.content_fl, myReserveLessonFragment);
                }
                break;
            case TAB_RESERVE_TIME:
                if (reserveLessonFragment == null) {
                    reserveLessonFragment = reserveLessonFragment.newInstance();
                }
                if (!reserveLessonFragment.isAdded()) {
                    trans.replace(R.id.content_fl, reserveLessonFragment);
                }
                break;
        }
        trans.commitAllowingStateLoss();
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The my-reservations tab hides the setting control and shows history; the
            // reservation-time tab does the reverse.
            case R.id.my_reserve_lesson_tv:
                switchTab(TAB_MY_RESERVE);
                settingView.setVisibility(View.GONE);
                reserveLessonHistoryTv.setVisibility(View.VISIBLE);
                break;
            case R.id.reserve_lesson_time_tv:
                switchTab(TAB_RESERVE_TIME);
                settingView.setVisibility(View.VISIBLE);
                reserveLessonHistoryTv.setVisibility(View.GONE);
                break;
            case R.id.setting:
                openSetting();
                break;
            case R.id.reserve_lesson_history_tv:
                startActivity(new Intent(this, TeacherReserveLessonHistoryActivity.class));
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back is handed to the parent activity, so this screen expects to run embedded in one;
        // getParent() is null otherwise.
        getParent().onBackPressed();
    }

    private void openSetting() {
        // Passes 0 when the reservation-time fragment has never been created.
        long selectedDayMillis = 0;
        if (reserveLessonFragment != null) {
            selectedDayMillis = reserveLessonFragment.getSelectedDayMillis();
        }
        ActivityNavigator.openTeacherTimeSetting(this, selectedDayMillis);
    }

    /**
     * Shows the red dot when UnreadManager reports unread items for key 11 and hides it otherwise.
     */
    private void refreshRedPoint() {
        if (redPointIv != null)
            if (UnreadManager.getInstance().hasUnread(11)) {
                redPointIv.setVisibility(View.VISIBLE);
            } else {
                redPointIv.setVisibility(View.GONE);
            }
    }



}
