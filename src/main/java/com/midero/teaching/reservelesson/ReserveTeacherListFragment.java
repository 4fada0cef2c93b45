/*
 * Shows one subject's teachers for lesson reservation in a pull-to-refresh list. The list first
 * fills from TeacherManager's cache, keyed by a local filter that copies the shared
 * ReserveLessonManager filter plus this fragment's subject id. Pull-to-refresh requests from
 * offset 0, and load-more requests from the current item count; both write their results back to
 * that cache. Showing the fragment rereads the cache only when it is marked dirty or the shared
 * filter has changed. An EventBus subscriber updates follow state and fan counts in place, and
 * child TipFragments cover the list when it is empty or failed to load.
 */
package com.midero.teaching.reservelesson;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.midero.teaching.R;
import com.midero.teaching.teacher.TeacherListAdapter2;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.PagedList;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.Showable;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.util.List;

import de.greenrobot.event.EventBus;

public class ReserveTeacherListFragment extends BaseFragment implements Showable {

    private KJListView listView;
    private TeacherListAdapter2 adapter;
    private View rootView;
    /**
     * Anonymous subscriber registered in onCreate and unregistered in onDestroy; greenrobot
     * EventBus finds its onEventMainThread method by name and delivers FocusChangedEvent on the
     * main thread.
     */
    private Object eventSubscriber;
    /**
     * Tip fragments are built on first use and then reused, so a non-null field does not mean the
     * tip is attached.
     */
    private TipFragment emptyFragment;
    private TipFragment errorFragment;

    private PagedList<UserInfo> pagedList = new PagedList<UserInfo>();
    private int subjectId = -1;
    /**
     * Local snapshot of the filter used for requests and cache keys; its state holds the subject
     * id.
     */
    private ReserveLessonStatus filter = new ReserveLessonStatus();
    /**
     * Shared filter object, compared field by field with the local snapshot to detect changes made
     * elsewhere.
     */
    private ReserveLessonStatus filterConfig = ReserveLessonManager.getInstance().getFilter();
    /**
     * Starts true so the first show always loads; shouldRefresh clears it and setNeedRefresh can
     * set it again.
     */
    private boolean needRefresh = true;

    private UserInfo currentUser = UserInfoManager.getInstance().getUserInfo();

    private Rect visibleRect = new Rect();

    /**
     * The subject id is both set directly and stored in the arguments; onCreate reads it back from
     * the arguments, which Android restores when it recreates the fragment and the direct field
     * would be lost.
     */
    public static final ReserveTeacherListFragment newInstance(int subjectId) {
        ReserveTeacherListFragment fragment = new ReserveTeacherListFragment();
        fragment.setSubjectId(subjectId);

        Bundle bundle = new Bundle(1);
        bundle.putInt("extra_subject_id", subjectId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be present here, which newInstance guarantees.
        subjectId = args.getInt("extra_subject_id");
        filter.setState(subjectId);

        // Copies the shared filter's four fields so shouldRefresh can detect later differences.
        filter.setBuyState(filterConfig.getBuyState());
        filter.setRefundStatus(filterConfig.getRefundStatus());
        filter.setLessonOperate(filterConfig.getLessonOperate());
        filter.setPlayBackCount(filterConfig.getPlayBackCount());

        // The threshold feeds isThresholdReached, which refreshAdapter uses to switch load-more on
        // or off.
        pagedList.setThreshold(20);

        eventSubscriber = new Object() {
            public void onEventMainThread(FocusChangedEvent event) {
                // Matches on account id and changes the matching UserInfo objects in place, so
                // every entry with that id gets the new follow flag and fan count; the same list
                // is then stored back.
                List<UserInfo> teachers = pagedList.getItems();
                for (UserInfo teacher : teachers) {
                    AppLogger.debug(tag, "教师列表："+teacher);
                    if (teacher.getAccountId().equals(event.getAccountId())) {
                        teacher.setIfBeenFocus(event.isFocused());
                        teacher.setFansNum(event.getFansNum());
                        AppLogger.debug(tag, "改变的用户："+teacher);
                    }
                }

                pagedList.setItems(teachers);
                adapter.notifyDataSetChanged();
            }
        };
        EventBus.getDefault().register(eventSubscriber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(eventSubscriber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.teacher_list_fragment, null);
        listView = (KJListView) rootView.findViewById(R.id.list_view);

        // The adapter starts with the paged list's current items; refreshAdapter later hands it
        // new lists through setUsers.
        adapter = new TeacherListAdapter2(activity, pagedList.getItems());
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onLoadMore() {
                loadMore();
            }

            @Override
            public void onRefresh() {
                startRefresh();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLogger.debug(tag, "onItemClick position:" + position);
            }

        });

        listView.setPullRefreshEnable(true);
        // Load-more stays off until refreshAdapter finds the threshold reached.
        listView.setPullLoadEnable(false);

        // Fills the list from the cache on the first view creation when shouldRefresh allows it.
        onFragmentShow();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debug(tag, "onResume: subjectId = " + subjectId);
        // Skipped before the view exists; mode 2 is used for users flagged as new reserve users
        // and mode 1 otherwise, the same rule refreshAdapter applies.
        if (adapter != null) {
            currentUser = UserInfoManager.getInstance().getUserInfo();
            adapter.refreshCurrentUser();
            if (UserInfoManager.getInstance().getUserInfo().isNewReserveUser()) {
                adapter.setMode(2);
            } else {
                adapter.setMode(1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * Returns true only while the fragment is attached and it is either marked dirty or one of the
     * four shared filter fields differs. When it returns true, it also syncs the local filter and
     * clears the flag, so an immediate second call returns false. Example: the shared buy state
     * goes from 0 to 1, the first call returns true and copies 1, and the next call returns false.
     */
    private boolean shouldRefresh() {
        boolean refresh = false;
        if (isAdded()
                && (needRefresh || (filter.getBuyState() != filterConfig.getBuyState())
                || (filter.getLessonOperate() != filterConfig.getLessonOperate())
                || (filter.getRefundStatus() != filterConfig.getRefundStatus())
                || (filter.getPlayBackCount() != filterConfig.getPlayBackCount()))) {
            refresh = true;
            filter.setBuyState(filterConfig.getBuyState());
            filter.setLessonOperate(filterConfig.getLessonOperate());
            filter.setRefundStatus(filterConfig.getRefundStatus());
            filter.setPlayBackCount(filterConfig.getPlayBackCount());
            needRefresh = false;
            AppLogger.debug(tag, "shouldRefresh needRefresh : " + needRefresh);
            AppLogger.debug(tag, "shouldRefresh phaseId : " + filter.getBuyState());
            AppLogger.debug(tag, "shouldRefresh bussType : " + filter.getLessonOperate());
            AppLogger.debug(tag, "shouldRefresh Attended : " + filter.getRefundStatus());
            AppLogger.debug(tag, "shouldRefresh startTimeType : " + filter.getPlayBackCount());
        }
        return refresh;
    }

    /**
     * Calls triggerRefresh on the list view, and only when the view exists and the fragment is
     * attached.
     */
    private void stopListRefresh() {
        if ((listView != null) && isAdded()) {
            listView.triggerRefresh();
        }
    }

    /**
     * Also called from onCreateView. When a refresh is due, it shows the cached teachers for the
     * current filter at once and then calls triggerRefresh on the list.
     */
    public void onFragmentShow() {
        AppLogger.info(tag, "onFragShow : subjectId = " + subjectId);
        if (shouldRefresh()) {
            pagedList.setItems(TeacherManager.getInstance().getReserveTeacherList(filter));
            updateEmptyState();
            stopListRefresh();
        }
    }

    /**
     * The empty tip appears only for a non-null empty list; a null list, such as a successful
     * response without a result, hides the tips instead.
     */
    private void updateEmptyState() {
        if (isAdded()) {
            refreshAdapter();
            List<UserInfo> posts = pagedList.getItems();
            if (posts != null && posts.size() == 0) {
                showTip(1);
            } else {
                showTip(0);
            }
        }
    }

    /**
     * The mode is recomputed from the current user on every refresh, using the same rule as
     * onResume.
     */
    private void refreshAdapter() {
        adapter.setUsers(pagedList.getItems());

        if (UserInfoManager.getInstance().getUserInfo().isNewReserveUser()) {
            adapter.setMode(2);
        } else {
            adapter.setMode(1);
        }

        adapter.notifyDataSetChanged();

        // Load-more is switched on or off from the paged list's threshold check each time the
        // items change.
        listView.setPullLoadEnable(pagedList.isThresholdReached());
    }

    private void hideTips() {
        hideFragment(emptyFragment);
        hideFragment(errorFragment);
    }

    // tipType: 0 hides the tips, 1 shows the empty tip, 2 shows the error tip
    private void showTip(int tipType) {
        if (isAdded()) {
            // Any value other than 0, 1 or 2 does nothing.
            switch (tipType) {
                case 0:
                    hideTips();
                    break;
                case 1:
                    showEmptyTip();
                    break;
                case 2:
                    showErrorTip();
                    break;
            }
        }
    }

    /**
     * Requests from offset 0. On success it replaces both the cache entry and the shown items. On
     * failure it shows the error tip only when nothing is shown yet; otherwise it keeps the old
     * items and toasts the server's message or a default one.
     */
    private void startRefresh() {
        AppLogger.debug(tag, "startToGetNewPosts");
        showTip(0);
        OnResponseListener listener = new OnResponseListener() {

            @Override
            public void onResponse(NetResponse response) {

                // The pull indicator is stopped first so it ends on both success and failure.
                listView.stopRefresh();
                if (NetResponse.isSucess(response)) {
                    Object obj = response.getData("result");
                    List<UserInfo> teachers = null;
                    if (obj != null) {
                        // Unchecked cast: the "result" data is taken to be a List<UserInfo>.
                        teachers = (List<UserInfo>) obj;
                    }

                    // The cache is written before the view update, so a later onFragmentShow reads
                    // this page.
                    TeacherManager.getInstance().putReserveTeacherList(filter, teachers);

                    pagedList.setItems(teachers);

                    updateEmptyState();
                } else {
                    if (isListEmpty()) {
                        showTip(2);
                    } else {
                        String desc = NetResponse.getDesc(response, ResourceCache.getString(R.string.data_loaded_failed));
                        showToast(desc);
                    }
                }
            }
        };

        TeacherManager.getInstance().requestReserveTeacherList(filter, listener, 0);

    }

    /**
     * Requests items starting at the current count; for example, with 20 shown the request offset
     * is 20.
     */
    private void loadMore() {
        AppLogger.debug(tag, "startToLoadMore");
        OnResponseListener listener = new OnResponseListener() {
            @Override
            public void onResponse(NetResponse response) {

                if (NetResponse.isSucess(response)) {
                    Object obj = response.getData("result");
                    List<UserInfo> teachers = null;
                    if (obj != null) {
                        teachers = (List<UserInfo>) obj;
                        AppLogger.debug(tag, "getListSize = " + UplusUtils.safeListSize(teachers));
                    }

                    // The new page may be null when the response had no result; the cache then
                    // receives the whole accumulated list, not just the new page.
                    pagedList.appendItems(teachers);
                    TeacherManager.getInstance().putReserveTeacherList(filter, pagedList.getItems());

                    updateEmptyState();
                } else {
                    String desc = NetResponse.getDesc(response, ResourceCache.getString(R.string.data_loaded_failed));
                    showToast(desc);
                    // Marks the footer as failed; stopLoadMore below runs after either branch.
                    listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
                }

                listView.stopLoadMore();
            }
        };

        if (filter != null) {
            AppLogger.info(tag, " startToLoadMore : filter = " + filter);
            int start = pagedList.size();
            TeacherManager.getInstance().requestReserveTeacherList(filter, listener, start);
        } else {
            listView.stopLoadMore();
        }
    }


    private void showEmptyTip() {
        if (emptyFragment == null) {
            emptyFragment = new TipFragment();
            emptyFragment.setTopMargin(activity, 100);
            emptyFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
            emptyFragment.setUpText(getString(R.string.teacher_list_no_content_tip));
        }

        // Message precedence: refund status 1 first, then subject id 0, then the single-subject
        // text. Each branch overwrites the default text set at creation and hides the lower text.
        if (filter.getRefundStatus() == 1) {
            emptyFragment.setUpText(getString(R.string.reserve_teacher_list_no_focused_teacher_tip));
            emptyFragment.setDownTextVisibility(View.GONE);
        } else if (subjectId == 0) {
            emptyFragment.setUpText(activity
                    .getString(R.string.teacher_list_empty_tp_all_subject));
            emptyFragment.setDownTextVisibility(View.GONE);
        } else {
            emptyFragment.setUpText(activity
                    .getString(R.string.teacher_list_empty_tp_subject_single));
            emptyFragment.setDownTextVisibility(View.GONE);
        }

        showFragment(emptyFragment);
    }

    private void showFragment(Fragment bgFrag) {
        // Attaches only a tip that is not already added. commitAllowingStateLoss lets this run
        // from network callbacks after the state is saved, but the change is lost if that state is
        // restored.
        if (bgFrag != null && (!bgFrag.isAdded())) {
            listView.showEmptyView();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(listView.getEmptyViewContent(), bgFrag);
            transaction.commitAllowingStateLoss();
        }
    }

    private void hideFragment(Fragment bgFrag) {
        // Acts only on an attached fragment, so hiding a tip that was never shown does nothing.
        if (bgFrag != null && bgFrag.isAdded()) {
            listView.hideEmptyView();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(bgFrag);
            transaction.commitAllowingStateLoss();
        }
    }

    private void showErrorTip() {
        // Built once; unlike the empty tip, its text never depends on the filter.
        if (errorFragment == null) {
            errorFragment = new TipFragment();
            errorFragment.setTopMargin(activity, 100);
            errorFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
            errorFragment.setUpText(getString(R.string.teacher_list_error));
        }
        showFragment(errorFragment);
    }

    /**
     * Lets callers force the next onFragmentShow to reload from the cache even when the filter is
     * unchanged.
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    private boolean isListEmpty() {
        return pagedList.size() == 0;
    }

    @Override
    public boolean isShowing() {
        if (listView == null) {
            return true;
        }
        return (listView.getFirstVisiblePosition() == 0);
    }
}
