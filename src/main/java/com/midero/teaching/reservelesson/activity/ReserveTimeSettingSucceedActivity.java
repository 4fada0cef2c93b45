/*
 * Shows the outcome of saving reservation time settings. It shows a summary line built from the
 * added and cancelled counts and a list of lessons cancelled by conflicts, each with its time
 * range and error text. All data comes from the launching intent's extras in onCreate, before
 * initViews and refreshViews run, and the adapter reads the same conflictList field. Both the back
 * and done controls go through onBackPressed, which then starts MainActivity with CLEAR_TOP.
 */
package com.midero.teaching.reservelesson.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.MainActivity;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.refreshlistview.KJListView;

import java.util.ArrayList;

/**
 * 预约时间设置成功后跳转的成功结果列表界面
 */
public class ReserveTimeSettingSucceedActivity extends BaseActivity {
    private KJListView succeedListView;
    private ArrayList<ReserveLessonInfo> conflictList;
    private TextView doneTv;
    private ConflictLessonAdapter conflictAdapter;
    private ImageView backView;
    private TextView updateTipTv, cancelLessonCountTv;
    private int addCount, cancelCount;
    private View conflictLessonLl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Extras must be present, because getExtras() is used directly. add_count and cancel_count
        // are unboxed from Object, so a missing key fails here; the conflict list may be absent.
        conflictList = (ArrayList<ReserveLessonInfo>) bundle.getSerializable("conflict_list");
        addCount = (int) bundle.get("add_count");
        cancelCount = (int) bundle.get("cancel_count");
        setContentView(R.layout.reserve_time_setting_succeed_list_layout);
        // initViews must run before refreshViews, which writes to the views it looks up.
        initViews();
        refreshViews();
    }

    private void initViews() {
        doneTv = (TextView) findViewById(R.id.done_tv);
        succeedListView = (KJListView) findViewById(R.id.reserve_succeed_lv);
        backView = (ImageView) findViewById(R.id.back_view);
        cancelLessonCountTv = (TextView) findViewById(R.id.cancel_lesson_count_tv);
        updateTipTv = (TextView) findViewById(R.id.update_tip_tv);
        conflictLessonLl = findViewById(R.id.conflict_lesson_ll);

        backView.setOnClickListener(this);
        doneTv.setOnClickListener(this);

        // Pull-to-refresh and load-more are turned off, so the list only shows the conflicts
        // passed in.
        succeedListView.setPullRefreshEnable(false);
        succeedListView.setPullLoadEnable(false);
    }

    private void refreshViews() {


        // update_tip is formatted with addCount first, then cancelCount; for example, 3 and 1 for
        // three added and one cancelled.
        updateTipTv.setText(getResources().getString(R.string.update_tip, addCount, cancelCount));
        // A null or empty list hides the whole conflict section and never creates the adapter, so
        // the adapter only runs with a non-empty list.
        if (conflictList == null || conflictList.size() == 0) {
            conflictLessonLl.setVisibility(View.GONE);
        } else {
            cancelLessonCountTv.setText(getResources().getString(R.string.cancel_lesson_tip, conflictList.size()));
            conflictAdapter = new ConflictLessonAdapter();
            succeedListView.setAdapter(conflictAdapter);
        }


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;
            case R.id.done_tv:
                onBackPressed();
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backToMain();
    }

    private void backToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity in the task forward and finishes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * Reads conflictList directly, so its count and rows follow whatever list onCreate stored.
     */
    class ConflictLessonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conflictList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConflictLessonHolder holder;
            // Views are inflated once and their children cached in a holder stored as the tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ConflictLessonHolder();
                convertView = View.inflate(ReserveTimeSettingSucceedActivity.this, R.layout.setting_result_list_item_layout, null);
                holder.statusIv = (ImageView) convertView.findViewById(R.id.status_iv);
                holder.lessonRangeTv = (TextView) convertView.findViewById(R.id.lesson_range_tv);
                holder.lessonCancelReasonTv = (TextView) convertView.findViewById(R.id.lesson_cancel_reason_tv);
                convertView.setTag(holder);
            }
            holder = (ConflictLessonHolder) convertView.getTag();
            ReserveLessonInfo reserveLessonInfo = conflictList.get(position);
            // The reason text and cancel icon are set on every bind, so a recycled row never keeps
            // stale state.
            holder.lessonCancelReasonTv.setVisibility(View.VISIBLE);
            holder.statusIv.setImageResource(R.drawable.icon_cancel_lesson_status);
            String formattedTime = UplusUtils.formatTimeRange(reserveLessonInfo.getBeginTime(), reserveLessonInfo.getEndTime(), true);
            holder.lessonRangeTv.setText(formattedTime);
            // The error is wrapped in parentheses: an operateError of X shows as (X).
            holder.lessonCancelReasonTv.setText("(" + reserveLessonInfo.getOperateError() + ")");
            return convertView;
        }


        class ConflictLessonHolder {
            ImageView statusIv;
            TextView lessonRangeTv;
            TextView lessonCancelReasonTv;

        }
    }

}
