/*
 * Hosts two tabs of live lessons, a published list and the user's own lessons, and swaps their
 * fragments in one container as the radio buttons are clicked. The filter button is shown only on
 * the published tab and opens FilterActivity. A red dot mirrors UnreadManager's live course tip
 * flag. It is refreshed on resume and on XMPP tip or SwitchEvent bus events, which are received
 * from onCreate until onDestroy. If LiveLessonManager's loading flag is set on resume, the flag is
 * cleared, the screen moves to the user's tab, and that fragment is asked to refresh.
 */
package com.midero.teaching.livelesson.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.teaching.livelesson.MyLiveLessonFragment;
import com.midero.teaching.livelesson.PublishedLiveLessonFragment;
import com.midero.uplus.event.SwitchEvent;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.session.UnreadManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LiveLessonActivity extends BaseActivity {

    /**
     * Index 0 is the published list and index 1 the user's lessons. switchTab and onResume both
     * rely on this order.
     */
    List<Fragment> fragments;
    private RadioButton publishedRb;
    private RadioButton myLessonRb;
    private View redPointView;
    private FrameLayout contentLayout;
    /**
     * Starts at 0, matching publishedRb being checked in initViews.
     */
    private int currentTab;
    private final int publishedTab = 0;
    private final int myTab = 1;
    private TextView filterTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_lesson_activity);
        currentTab = 0;
        initViews();
        initFragments();
        EventBus.getDefault().register(eventSubscriber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LiveLessonManager.getInstance().getLoading()) {
            LiveLessonManager.getInstance().setLoading(false);
            // performClick runs tabClickListener, so the tab switches and the filter button hides
            // only if the user's tab was not already selected. The user's fragment is then flagged
            // to refresh.
            myLessonRb.performClick();
            if (fragments != null) {
                ((MyLiveLessonFragment)fragments.get(1)).setPendingRefresh(true);
            }
        }
        updateRedPoint();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(eventSubscriber);
        super.onDestroy();
    }

    private void initViews() {
        contentLayout = (FrameLayout)findViewById(R.id.content_fl);
        publishedRb = (RadioButton)findViewById(R.id.published_live_lesson_rb);
        publishedRb.setChecked(true);
        myLessonRb = (RadioButton)findViewById(R.id.my_live_lesson_rb);
        redPointView = findViewById(R.id.red_point_iv);
        filterTv = (TextView) findViewById(R.id.filter_tv);
        publishedRb.setOnClickListener(tabClickListener);
        myLessonRb.setOnClickListener(tabClickListener);
        redPointView.setOnClickListener(tabClickListener);
        filterTv.setOnClickListener(tabClickListener);
    }

    private void initFragments() {
        fragments = new ArrayList<Fragment>();
        fragments.add(new PublishedLiveLessonFragment());
        fragments.add(new MyLiveLessonFragment());
        switchTab(currentTab);
        updateRedPoint();
    }

    /**
     * Replaces the container's fragment and logs event 2305 or 2306 for the chosen tab. Any other
     * index commits an empty transaction.
     */
    private void switchTab(int tab) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        switch (tab) {
            case 0:
                transaction.replace(R.id.content_fl, fragments.get(0));
                Statistics.getInstance().trackEvent(2305);
                break;
            case 1:
                transaction.replace(R.id.content_fl, fragments.get(1));
                Statistics.getInstance().trackEvent(2306);
                break;

            default:
                break;
        }
        transaction.commit();
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.published_live_lesson_rb:
                    // A click on the tab that is already selected does nothing, so it causes no
                    // second replace and no second statistics event.
                    if (currentTab != publishedTab) {
                        currentTab = publishedTab;
                        switchTab(currentTab);
                        filterTv.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.my_live_lesson_rb:
                    if (currentTab != myTab) {
                        currentTab = myTab;
                        switchTab(currentTab);
                        filterTv.setVisibility(View.GONE);
                    }
                    break;
                case R.id.filter_tv:
                    Intent intent = new Intent(LiveLessonActivity.this, FilterActivity.class);
                    LiveLessonActivity.this.startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    };

    // 接收直播课提示消息的通知
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(XmppMessageEvent event) {
            if ("live_course_tip".equals(event.getId())) {
                updateRedPoint();
            }
        }

        public void onEventMainThread(SwitchEvent event) {
            updateRedPoint();
        }
    };

    protected void updateRedPoint() {
        if (UnreadManager.getInstance().getLiveCourseTip()) {
            redPointView.setVisibility(View.VISIBLE);
        } else {
            redPointView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is forwarded to the parent activity, so this screen expects to run as a child
        // embedded in another activity.
        getParent().onBackPressed();
    }
}
