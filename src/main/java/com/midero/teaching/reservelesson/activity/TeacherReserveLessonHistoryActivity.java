/*
 * Lists a teacher's reserved lessons of type 2 in a paged pull-to-refresh list. The list is seeded
 * from ReserveLessonManager's per-type cache. A refresh replaces it and a load-more extends it,
 * and it is written back to that cache after every successful page. The cursor for the next page
 * comes from the last successful response, held in reserveLessonInfos. On resume, a set
 * TeacherManager.debugMode flag (set by TeacherReportStudentActivity after a successful report)
 * triggers one refresh and is then cleared.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.TeacherReserveLessonAdapter;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.ReserveLessonInfos;
import com.midero.uplus.util.ContextUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.widget.TipView;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class TeacherReserveLessonHistoryActivity extends BaseActivity {

    private ImageView backView;
    private KJListView listView;
    private TeacherReserveLessonAdapter adapter;
    private ReserveLessonInfos reserveLessonInfos;
    private List<ReserveLessonInfo> lessonInfos = new ArrayList<ReserveLessonInfo>();
    private int pageSize = 20;
    /**
     * Lesson category passed both to the fetch and to the cache, so the two stay in step.
     */
    private int lessonType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve_lesson_history);
        initViews();
        initListeners();
    }

    /**
     * Binds views and seeds the adapter from the type-2 lesson cache.
     */
    private void initViews() {
        backView = (ImageView) this.findViewById(R.id.back_view);
        listView = (KJListView) this.findViewById(R.id.list_view);
        lessonInfos = ReserveLessonManager.getInstance().getLessonsOf(lessonType);
        adapter = new TeacherReserveLessonAdapter(lessonInfos, this);
    }

    private void initListeners() {
        backView.setOnClickListener(this);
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
        // Starts the first load; the cached entries stay visible until the response arrives.
        listView.triggerRefresh();
    }

    /**
     * true fetches the first page with a null cursor and replaces the list; false fetches the page
     * after the last response's cursor and appends it.
     */
    private void loadData(final boolean isRefresh) {
        OnResponseListener onResponseListener = new OnResponseListener() {
            @Override
            public void onResponse(NetResponse netResponse) {
                listView.stopRefresh();
                listView.stopLoadMore();
                if (netResponse != null && NetResponse.CODE_SUCESS == netResponse.getCode()) {
                    listView.hideEmptyView();
                    ReserveLessonInfos result = (ReserveLessonInfos) netResponse.getData("result");
                    // A null result keeps the previous reserveLessonInfos, so load-more resumes
                    // from the last good cursor.
                    if (result != null) {
                        reserveLessonInfos = result;
                        if (isRefresh) {
                            lessonInfos.clear();
                            lessonInfos.addAll(reserveLessonInfos.getItems());
                        } else {
                            lessonInfos.addAll(reserveLessonInfos.getItems());
                        }
                        // Hands the merged list to the adapter before redrawing.
                        adapter.setLessons(lessonInfos);
                        adapter.notifyDataSetChanged();
                        // The server's more-pages flag toggles load-more.
                        if (reserveLessonInfos.isHasore()) {
                            listView.setPullLoadEnable(true);
                        } else {
                            listView.setPullLoadEnable(false);
                        }
                        ReserveLessonManager.getInstance().setLessons(lessonInfos, lessonType);
                    }
                    // Also reached when the result is null, so an empty success shows the
                    // no-lessons tip.
                    if (lessonInfos.size() == 0) {
                        showEmptyState(R.drawable.icon_data_null, getString(R.string.teacher_no_over_reserve_lesson));
                    }
                } else {
                    String errStr = NetResponse.getDesc(netResponse, ResourceCache.getString(R.string.data_loaded_failed));
                    showToast(errStr);
                    // An empty list shows a network-error state; otherwise a failed refresh keeps
                    // the current items, and a failed load-more flags the footer with
                    // LOAD_MORE_ERR.
                    if (lessonInfos.size() == 0) {
                        showEmptyState(R.drawable.icon_data_empty_or_net_error, getString(R.string.reserve_net_err));
                    } else {
                        if (!isRefresh) {
                            listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
                        }
                    }
                }
            }
        };
        if (isRefresh) {
            // Refresh asks for the first page by passing no cursor.
            ReserveLessonManager.getInstance().fetchTeacherReservedLessons(lessonType, null, pageSize, onResponseListener);
        } else {
            // Continues from the cursor of the last successful page.
            ReserveLessonManager.getInstance().fetchTeacherReservedLessons(lessonType, reserveLessonInfos.getPaginated(), pageSize, onResponseListener);
        }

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

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is consumed once: refresh, then clear it so later resumes do not reload.
        if (TeacherManager.debugMode) {
            listView.triggerRefresh();
            TeacherManager.debugMode = false;
        }
    }
}
