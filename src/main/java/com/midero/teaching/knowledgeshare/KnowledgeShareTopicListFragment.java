/*
 * Shows a pull-to-refresh, paged list of knowledge-share topics for one subject, optionally
 * narrowed to one user, and lets the user delete, report, follow authors or open a topic. onResume
 * calls refreshOnShow, which, when shouldRefresh finds changed filters, a changed study phase, an
 * explicit request or an old load, shows topics cached in KnowledgeShareManager and triggers the
 * list view's refresh. Pull-down and load-more go to loadNewTopics and loadMoreTopics, whose
 * callbacks fill topicCache, after which updateEmptyState syncs the adapter and the empty or error
 * tip. List requests are keyed by a query topic built from subjectId, contentType, categoryType
 * and userId, and answers whose types no longer match the fields are not displayed. Row actions
 * arrive from the adapter through actionListener, and follow changes arrive over EventBus while
 * the fragment is attached.
 */
package com.midero.teaching.knowledgeshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareInformActivity;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareTopicDetailActivity;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.event.FocusedTeacherMsgEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventReporter;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.PagedList;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;
import com.midero.statistics.Statistics;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

public class KnowledgeShareTopicListFragment extends BaseFragment {
    protected final String TAG = getClass().getSimpleName();
    private KJListView listView;
    private KnowledgeShareAdapter adapter;

    /**
     * -1 until onCreate reads extra_subject_id; createWithSubject also sets it directly before the
     * arguments are read.
     */
    private int subjectId = -1;

    /**
     * Holds the shown topics; onCreate sets its threshold to 20, and isThresholdReached decides
     * whether load-more is enabled.
     */
    private PagedList<KnowledgeShareTopic> topicCache = new PagedList<KnowledgeShareTopic>();

    private PopupWindow optionsPopup;

    private PopupWindow informPopup;

    /**
     * Topic of the last row action; the popups' click handlers read this field when clicked, not
     * when they were built.
     */
    private KnowledgeShareTopic selectedTopic;

    private CommonDialog deleteDialog;

    private View rootView;

    private TextView focusView;

    /**
     * Defaults to true and is passed on to the adapter and to the detail screen.
     */
    private boolean canJumpToInfo = true;

    private String noContentTip;

    /**
     * Set only by createWithParams; it travels in each query topic's summary field, and when
     * non-empty it turns on the adapter's setNormalOnly.
     */
    private String userId;

    /**
     * contentType and categoryType are the filter and sort the list last loaded with; both start
     * from KnowledgeShareManager at construction and are compared in shouldRefresh.
     */
    private int contentType = KnowledgeShareManager.getInstance().getFilterType();

    private int categoryType = KnowledgeShareManager.getInstance().getSortOrder();

    /**
     * Study phase of the logged-in user at the last refresh; a change forces a reload.
     */
    private int studyPhase = UserInfoManager.getInstance().getUserInfo().getStudyPhase();

    /**
     * Starts true so the first refreshOnShow loads; setNeedRefresh lets the host ask for another.
     */
    private boolean needRefresh = true;

    /**
     * Set for fragments from createWithParams; shouldRefresh then wants 0 for both filter values
     * instead of the manager's current ones.
     */
    private boolean idsOverridden = false;

    /**
     * Both tips are built lazily on first use and reused afterwards.
     */
    private TipFragment emptyFragment;

    private TipFragment errorFragment;

    /**
     * Compared with a topic's summary to decide whether the options menu shows delete or report.
     */
    private String currentUserId = UserInfoManager.getInstance().getStoredAccount();

    /**
     * Creates a fragment for the given subject.
     */
    public static final KnowledgeShareTopicListFragment createWithSubject(
            int subjectId) {
        KnowledgeShareTopicListFragment frag = new KnowledgeShareTopicListFragment();
        // The id is set on the field and also stored in the arguments, because onCreate reads
        // subjectId from the arguments again; this one-key bundle leaves idsOverridden false.
        frag.setSubjectId(subjectId);
        Bundle arg = new Bundle(1);
        arg.putInt("extra_subject_id", subjectId);
        frag.setArguments(arg);
        return frag;
    }

    /**
     * Creates a fragment for the given subject, group type, content type and user.
     */
    public static final KnowledgeShareTopicListFragment createWithParams(
            int subjectId, int groupType, int contentType, String userId, boolean canJumpToInfo) {
        KnowledgeShareTopicListFragment frag = new KnowledgeShareTopicListFragment();
        // Exactly five keys are stored, which is how onCreate recognizes this factory and applies
        // the passed content and group types.
        Bundle arg = new Bundle(5);
        arg.putInt("extra_subject_id", subjectId);
        arg.putString("extra_user_id", userId);
        arg.putBoolean("extra_can_jump_to_boolean", canJumpToInfo);
        arg.putInt("extra_group_id", groupType);
        arg.putInt("extra_type_id", contentType);
        frag.setArguments(arg);
        return frag;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // getArguments must be non-null here, so the fragment has to be built through one of the
        // two factories.
        Bundle bundle = getArguments();
        subjectId = bundle.getInt("extra_subject_id");
        userId = bundle.getString("extra_user_id");
        // A missing key means true, so fragments from createWithSubject allow the jump.
        canJumpToInfo = bundle.getBoolean("extra_can_jump_to_boolean", true);
        // The bundle size tells the factories apart: createWithSubject stores 1 key and
        // createWithParams 5, so only the latter replaces contentType with extra_type_id and
        // categoryType with extra_group_id.
        int n = bundle.size();
        if (n == 5) {//user specified in
            contentType = bundle.getInt("extra_type_id");
            categoryType = bundle.getInt("extra_group_id");
            idsOverridden = true;
            AppLogger.debug(TAG, "reset the ids to all: contentType = " + contentType + " and catgoryType = "
                    + categoryType);
        }
        topicCache.setThreshold(20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the layout's list_view is the KJListView whose empty-view
        // container later hosts the tip fragments.
        rootView = inflater.inflate(R.layout.knowledge_share_topic_list_fragment, null);
        listView = (KJListView) rootView
                .findViewById(R.id.list_view);
        // The adapter starts on topicCache's current items; refreshAdapter hands it the list again
        // on every sync.
        adapter = new KnowledgeShareAdapter(activity, topicCache.getItems(), canJumpToInfo);
        if (!TextUtils.isEmpty(userId)) {
            adapter.setNormalOnly(true);
        }
        inflater.inflate(R.layout.knowlege_share_topic_list_empty_foot_view, null);
        listView.setAdapter(adapter);
        // Pull-down reloads from the first page through loadNewTopics; load-more continues after
        // the last cached topic through loadMoreTopics.
        listView.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadNewTopics();
            }

            @Override
            public void onLoadMore() {
                loadMoreTopics();
            }
        });
        listView.setPullRefreshEnable(true);
        // Load-more stays off until refreshAdapter sees the page threshold reached.
        listView.setPullLoadEnable(false);
        // Delete, inform and click actions from rows come back through actionListener.
        adapter.setListener(actionListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-checks shouldRefresh, so returning after more than 10 minutes or after a
        // filter change reloads the list.
        refreshOnShow();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // EventBus rejects a second registration of the same subscriber, so registration is
        // guarded; onDetach unregisters to pair with it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public int getSubjectId() {
        return subjectId;
    }

    /**
     * ClockTimer time of the last refresh; it starts at 0, so the age test also passes on the
     * first check.
     */
    private long lastRefreshTime;

    /**
     * Decides whether to reload and, when it does, records the current phase, filter, sort and
     * time so the next call compares against them.
     */
    private boolean shouldRefresh() {
        AppLogger.debug(TAG, "shouldRefresh: " + isAdded() + "  " + needRefresh);
        boolean refresh = false;
        // While detached it returns false and leaves needRefresh and the stored values untouched.
        if (isAdded()) {
            int phaseId = UserInfoManager.getInstance().getUserInfo().getStudyPhase();
            // With idsOverridden the wanted filter and sort are always 0, so the manager's global
            // choices do not move this list.
            int contentType = idsOverridden ? 0
                    : KnowledgeShareManager.getInstance().getFilterType();
            int catgoryType = idsOverridden ? 0 : KnowledgeShareManager.getInstance().getSortOrder();
            long currTime = ClockTimer.getClockMillis();
            // Example: after a load at t = 0 with nothing changed, a check at t = 600 000 ms does
            // not reload (not greater), one at 600 001 ms does; any phase, filter or sort change
            // reloads at once.
            if (needRefresh || studyPhase != phaseId || this.contentType != contentType
                    || this.categoryType != catgoryType || (currTime - lastRefreshTime) > 600 * 1000) {
                refresh = true;
                this.studyPhase = phaseId;
                this.contentType = contentType;
                this.categoryType = catgoryType;
                needRefresh = false;
                lastRefreshTime = ClockTimer.getClockMillis();
                AppLogger.debug(TAG, "shouldRefresh needRefresh : " + needRefresh);
                AppLogger.debug(TAG, "shouldRefresh phaseId : " + studyPhase);
                AppLogger.debug(TAG, "shouldRefresh contentType : " + this.contentType);
                AppLogger.debug(TAG, "shouldRefresh catgoryType : " + this.categoryType);
            }
        }
        return refresh;
    }

    /**
     * Triggers the list view's refresh, only while the view exists and the fragment is added.
     */
    private void finishListRefresh() {
        if (listView != null && isAdded()) {
            listView.triggerRefresh();
        }
    }

    /**
     * Shows the cached topics and refreshes the list when needed.
     */
    public void refreshOnShow() {
        AppLogger.debug(TAG, "onFragShow : subjectId = " + subjectId);
        if (shouldRefresh()) {
            // The cache is looked up with the same kind of query topic that loadNewTopics sends,
            // so cached results show before the network answers.
            KnowledgeShareTopic messageForQuery = newTopicForQuery();
            topicCache.setItems(KnowledgeShareManager.getInstance().getCachedTopics(messageForQuery));
            updateEmptyState();
            finishListRefresh();
        }
    }

    /**
     * Pushes topicCache to the adapter, then picks the state: an empty list shows the empty tip,
     * while a non-empty or null list counts as state 0 and removes the tips.
     */
    private void updateEmptyState() {
        if (isAdded()) {
            refreshAdapter();
            List<KnowledgeShareTopic> list = topicCache.getItems();
            int state = 0;
            if (list != null) {
                if (list.size() == 0) {
                    state = 1;
                }
            }
            showStateView(state);
        }
    }

    private void refreshAdapter() {
        adapter.setItems(topicCache.getItems());
        adapter.notifyDataSetChanged();
        // Load-more is switched on or off at every sync, following whatever isThresholdReached
        // reports for the current items.
        listView.setPullLoadEnable(topicCache.isThresholdReached());
    }

    /**
     * Removes whichever of the two tips is attached; hideFragment skips tips never built or not
     * added.
     */
    private void removeStateTips() {
        hideFragment(emptyFragment);
        hideFragment(errorFragment);
    }

    /**
     * 0: list content, 1: empty tip, 2: error tip
     * @param state
     */
    private void showStateView(int state) {
        if (isAdded()) {
            switch (state) {
                case 0:
                    removeStateTips();
                    break;
                case 1:
                    showEmptyTip();
                    break;
                case 2:
                    showErrorTip();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reloads the first page; the query topic is final so the callback can compare it with the
     * fields, which may change while the request is in flight.
     */
    private void loadNewTopics() {
        AppLogger.debug(TAG, "startToGetNewPosts");
        // Tips are cleared before the request so the list shows during the refresh.
        removeStateTips();
        final KnowledgeShareTopic topic = newTopicForQuery();
        OnResponseListener l = new OnResponseListener() {

            @Override
            public void onResponse(NetResponse response) {
                // The pull indicator stops first, for success and failure alike.
                listView.stopRefresh();
                if (NetResponse.isSucess(response)) {
                    List<KnowledgeShareTopic> list = (List<KnowledgeShareTopic>) response
                            .getData("result");
                    // Cached under the query even when the filters changed meanwhile, so a later
                    // refreshOnShow for that filter finds it.
                    KnowledgeShareManager.getInstance().putCachedTopics(topic, list);
                    // Displayed only if the fields still equal the query's types; e.g. an answer
                    // to a request sent with sort A that arrives after the fields moved to sort B
                    // is cached but not shown.
                    if (topic.getContentType() == contentType && topic.getCategoryType() == categoryType) {
                        topicCache.setItems(list);
                        updateEmptyState();
                    }
                    // the focused group clears the count of new messages from focused users
                    int catgoryType = idsOverridden ? 0
                            : KnowledgeShareManager.getInstance().getSortOrder();
                    if (catgoryType == 10016) {
                        UnreadManager.getInstance().setNewFocusUserMessageCount(0);
                        FocusedTeacherMsgEvent ftme = new FocusedTeacherMsgEvent(0);
                        EventBus.getDefault().post(ftme);
                    }
                } else {
                    // On failure an empty cache shows the error tip; otherwise the old items stay
                    // and a toast reports the error.
                    if (topic.getContentType() == contentType && topic.getCategoryType() == categoryType) {
                        if (hasNoCachedTopics()) {
                            showStateView(2);
                        } else {
                            String hint = NetResponse.getDesc(response,
                                    ResourceCache.getString(R.string.data_loaded_failed));
                            showToast(hint);
                        }
                    }
                }
            }

        };
        AppLogger.info(TAG, " startToGetNewPosts : topic = " + topic);
        KnowledgeShareManager.getInstance().loadMessages(l, topic);
    }

    /**
     * Loads the page after the last cached topic and appends it to topicCache.
     */
    private void loadMoreTopics() {
        AppLogger.debug(TAG, "startToLoadMore");
        final KnowledgeShareTopic topic = nextPageTopicQuery();
        OnResponseListener l = new OnResponseListener() {

            @Override
            public void onResponse(NetResponse response) {
                // Answers for a superseded filter are dropped before any list view call.
                if (topic.getContentType() == contentType && topic.getCategoryType() == categoryType) {
                    if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
                        listView.stopLoadMore();
                        List<KnowledgeShareTopic> list = null;
                        Object oResult = response.getData("result");
                        // A missing result leaves list null, and it is passed to appendItems as
                        // such.
                        if (oResult != null) {
                            list = (List<KnowledgeShareTopic>) oResult;
                            AppLogger.debug(TAG, "getListSize = " + UplusUtils.safeListSize(list));
                        }
                        topicCache.appendItems(list);
                        // The whole accumulated list, not only the new page, is cached under the
                        // paging query.
                        KnowledgeShareManager.getInstance().putCachedTopics(topic, topicCache.getItems());
                        boolean hasMore = topicCache.isThresholdReached();
                        if (!hasMore) {
                            AppLogger.debug(TAG, "getCachePostsSize() = " + topicCache.getPageItemCount());
                            AppLogger.debug(TAG, "hasMore = " + hasMore);
                        }
                        updateEmptyState();
                    } else {// error
                        String hint = NetResponse.getDesc(response, getString(R.string.data_loaded_failed));
                        // The error path marks load-more as failed and stops it but keeps the
                        // items already loaded.
                        listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
                        listView.stopLoadMore();
                        showToast(hint);
                    }
                }
            }
        };

        if (topic != null) {
            AppLogger.info(TAG, " startToLoadMore : topic = " + topic);
            KnowledgeShareManager.getInstance().reloadMessages(l, topic);
        } else {
            listView.stopLoadMore();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the request code used by openTopicDetail, and only RESULT_OK with data.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1281) {
                if (data != null) {
                    KnowledgeShareTopic oldTopic = (KnowledgeShareTopic) data
                            .getSerializableExtra("old_topic");
                    KnowledgeShareTopic updateTopic = (KnowledgeShareTopic) data
                            .getSerializableExtra("topic");
                    boolean isDelete = data.getBooleanExtra("is_delete", false);
                    AppLogger.debug(TAG, "onActivityResult isDelete:" + isDelete);
                    List<KnowledgeShareTopic> topics = topicCache.getItems();
                    if (updateTopic != null && !UplusUtils.isCollectionEmpty(topics)) {
                        // indexOf relies on KnowledgeShareTopic equality to find the entry the
                        // detail screen was opened with; -1 leaves everything unchanged.
                        int postion = topics.indexOf(oldTopic);
                        if (postion >= 0) {
                            if (isDelete) {
                                topics.remove(postion);
                            } else {
                                // The edited topic replaces the old entry in the list from
                                // getItems, in place, but keeps the old entry's on-top, had-on-top
                                // and recommend values.
                                updateTopic.setOnTop(oldTopic.isOnTop());
                                updateTopic.setHadOnTop(oldTopic.isHadOnTop());
                                updateTopic.setRecommendType(oldTopic.getRecommendType());
                                topics.set(postion, updateTopic);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the first-page query key; summary carries userId, which is null unless the fragment
     * came from createWithParams.
     */
    private KnowledgeShareTopic newTopicForQuery() {
        KnowledgeShareTopic topic = new KnowledgeShareTopic();
        topic.setSubjectId(subjectId);
        topic.setContentType(contentType);
        topic.setCategoryType(categoryType);
        topic.setSummary(userId);
        AppLogger.debug(TAG, "get new Topic and contentType = " + contentType + " catgoryType = " + categoryType);
        return topic;
    }

    /**
     * Builds the next-page query: the same filters plus the last cached topic's id, label and
     * insert time as the point to continue from.
     */
    private KnowledgeShareTopic nextPageTopicQuery() {
        KnowledgeShareTopic lastTopic = topicCache.last();
        KnowledgeShareTopic topic = new KnowledgeShareTopic();
        topic.setSubjectId(subjectId);
        topic.setContentType(contentType);
        topic.setCategoryType(categoryType);
        topic.setSummary(userId);
        topic.setTopicId(lastTopic.getTopicId());
        topic.setLabel(lastTopic.getLabel());
        topic.setInsertTime(lastTopic.getInsertTime());
        return topic;
    }

    /**
     * Options menu of a topic; the delete button is shown when the topic belongs to the current user.
     */
    private void showOptionsMenu() {
        // Built once and reused; button visibility and click handlers are set only in this
        // first-call block.
        if (optionsPopup == null) {
            View child = getActivity().getLayoutInflater().inflate(
                    R.layout.knowledge_share_opt_menu_layout, null);
            optionsPopup = new PopupWindow(child, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            optionsPopup.setFocusable(true);
            optionsPopup.setOutsideTouchable(true);
            optionsPopup.setBackgroundDrawable(new ColorDrawable(0));
            View okButton = child.findViewById(R.id.ok_btn);
            View reportView = child.findViewById(R.id.report_btn);
            // The owner check runs only inside this block, so it uses the topic selected on the
            // first call.
            if (currentUserId.equals(selectedTopic.getSummary())) {
                reportView.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            } else {
                reportView.setVisibility(View.VISIBLE);
                reportView.setVisibility(View.GONE);
            }

            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // selectedTopic is read at click time, so delete targets the most recently
                    // selected topic.
                    confirmDeleteTopic(selectedTopic);
                    optionsPopup.dismiss();
                }
            });

            View cancelButton = child.findViewById(R.id.cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    optionsPopup.dismiss();
                }
            });
            View backView = child.findViewById(R.id.backgroud);
            backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    optionsPopup.dismiss();
                }
            });
        }
        // Anchored to rootView, at the bottom and centered horizontally, with full width.
        optionsPopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 用户确定删除主题
     */
    private void confirmDeleteTopic(final KnowledgeShareTopic topic) {
        // Null topics are ignored. The dialog is built once, but its callback and response
        // listener are replaced on each call, so confirm deletes the topic passed this time.
        if (topic != null) {
            if (deleteDialog == null) {
                deleteDialog = new CommonDialog(getActivity(), UplusUtils.createLeftTextView(getResources().getString(
                        R.string.knowledge_share_delete_comment_tip), getActivity()), new String[] {
                        getResources().getString(R.string.cancel_button_str),
                        getResources().getString(R.string.delete) }, 1);
                deleteDialog.setCancelOnTouchOutside(true);
            }
            final OnResponseListener listener = new OnResponseListener() {

                @Override
                public void onResponse(NetResponse response) {
                    AppLogger.debug(TAG, "onResponse " + response);
                    if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
                        // On success the topic is removed from topicCache locally; no reload is
                        // made.
                        topicCache.removeItem(topic);
                        updateEmptyState();
                        showToast(getString(R.string.knowledge_share_delete_topic_sucess));
                    } else {
                        String hint = NetResponse.getDesc(response,
                                getString(R.string.knowledge_share_opt_topic_failed));
                        showToast(hint);
                    }
                }
            };
            deleteDialog.setCallback(new DialogListener() {

                @Override
                public void onDismiss(Object tag) {

                }

                @Override
                public void onConfirm(Object tag) {
                    // The request is sent and the dialog dismissed without waiting; listener
                    // reports the result.
                    KnowledgeShareManager.getInstance().deleteMessage(listener, topic);
                    deleteDialog.dismiss();
                }

                @Override
                public void onCancel(Object tag) {
                    deleteDialog.dismiss();
                }
            });
            deleteDialog.show();
        }
    }

    /**
     * Shows the popup with report and, for students, follow; toAccuntId is the author to follow
     * and ifFocused tells whether the current user already follows them.
     */
    private void showInformMenu(final String toAccuntId, final boolean ifFocused) {
        // A new handler is made on each call so it carries this call's account id and follow
        // state.
        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.report_btn:
                        Intent intent = new Intent(getActivity(), KnowledgeShareInformActivity.class);
                        KnowledgeShareInform inform = new KnowledgeShareInform();
                        // The report screen gets the selected topic's id, typed as a topic report.
                        inform.setTopicOrCommentId(selectedTopic.getTopicId());
                        inform.setInformType(ReportType.REPORT_TOPIC_TYPE);
                        intent.putExtra("KnowledgeShareInform", inform);
                        startActivity(intent);
                        informPopup.dismiss();
                        break;
                    case R.id.focus_tv:
                        if (!ifFocused) {
                            Statistics.getInstance().trackEvent(2201,
                                    "师说列表");
                            StudentManager.getInstance().focusTeacher(toAccuntId, true, new OnResponseListener() {

                                @Override
                                public void onResponse(NetResponse response) {
                                    if (NetResponse.isSucess(response)) {
                                        focusView.setText(R.string.has_focused);
                                        focusView.setTextColor(getResources().getColor(R.color.gray_color2));
                                        focusView.setClickable(false);
                                        // fans_num from the response is carried in the event
                                        // together with the account id.
                                        long fansNum = (Long) response.getData("fans_num");
                                        FocusChangedEvent fce = new FocusChangedEvent();
                                        fce.setFansNum(fansNum);
                                        fce.setAccountId(toAccuntId);
                                        fce.setFocused(true);
                                        // The sticky post also reaches this fragment's
                                        // onEventMainThread, which updates every listed topic by
                                        // the same author.
                                        EventBus.getDefault().postSticky(fce);
                                        informPopup.dismiss();
                                    } else {
                                        showToast(NetResponse.getDesc(response, getString(R.string.focus_failed_tip)));
                                    }
                                }
                            });
                        }
                    default:
                        break;
                }
            }
        };
        // The first call builds the popup: delete hidden, report shown, and the follow entry only
        // for students, either greyed as already followed or wired to the listener.
        if (informPopup == null) {
            View child = getActivity().getLayoutInflater().inflate(
                    R.layout.knowledge_share_opt_menu_layout, null);
            informPopup = new PopupWindow(child, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            informPopup.setFocusable(true);
            informPopup.setOutsideTouchable(true);
            informPopup.setBackgroundDrawable(new ColorDrawable(0));
            TextView reportView = (TextView) child.findViewById(R.id.report_btn);
            TextView okView = (TextView) child.findViewById(R.id.ok_btn);
            okView.setVisibility(View.GONE);
            reportView.setVisibility(View.VISIBLE);
            focusView = (TextView) child.findViewById(R.id.focus_tv);
            if (UserInfoManager.getInstance().getUserInfo().isStudent()) {
                focusView.setVisibility(View.VISIBLE);
                if (ifFocused) {
                    focusView.setText(R.string.has_focused);
                    focusView.setTextColor(getResources().getColor(R.color.gray_color2));
                    focusView.setClickable(false);
                } else {
                    focusView.setText(R.string.add_focus_him);
                    focusView.setOnClickListener(listener);
                }
            } else {
                focusView.setVisibility(View.GONE);
            }
            reportView.setOnClickListener(listener);
            View cancelButton = child.findViewById(R.id.cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    informPopup.dismiss();
                }
            });
            View backView = child.findViewById(R.id.backgroud);
            backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    informPopup.dismiss();
                }
            });
        } else {
            // Later calls reuse the popup and only reset the follow entry for this author; the
            // report button keeps its first handler, which reads the current selectedTopic.
            View child = informPopup.getContentView();
            focusView = (TextView) child.findViewById(R.id.focus_tv);
            if (UserInfoManager.getInstance().getUserInfo().isStudent()) {
                focusView.setVisibility(View.VISIBLE);
                if (ifFocused) {
                    focusView.setText(R.string.has_focused);
                    focusView.setTextColor(getResources().getColor(R.color.gray_color2));
                    focusView.setClickable(false);
                } else {
                    focusView.setText(R.string.add_focus_him);
                    // The color is reset here because an earlier author's already-followed state
                    // may have greyed it.
                    focusView.setTextColor(getResources().getColor(R.color.text_color1));
                    focusView.setOnClickListener(listener);
                }
            }
        }
        informPopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Builds the tip once with role-based image and text, then on every call adjusts the text to
     * the current categoryType.
     */
    private void showEmptyTip() {
        if (emptyFragment == null) {
            emptyFragment = new TipFragment();
            emptyFragment.setTopMargin(activity, 100);
            if (UserInfoManager.getInstance().getUserInfo().isStudent()) {
                emptyFragment.setImageRes(R.drawable.icon_data_null);
                noContentTip = getString(R.string.knowledge_sharee_topic_list_no_content_student_tip1);
                emptyFragment.setUpText(noContentTip);
                emptyFragment.setDownTextVisibility(View.GONE);
            } else {
                emptyFragment.setImageRes(R.drawable.icon_proud);
                noContentTip = getString(R.string.knowledge_sharee_topic_list_no_content_teacher_tip1);
                emptyFragment.setUpText(noContentTip);
                emptyFragment.setDownText(getString(R.string.knowledge_sharee_topic_list_no_content_teacher_tip2));
            }
            emptyFragment.setDownTextColor(ResourceCache.getColor(R.color.text_color2));
            emptyFragment.setDownTextSize(R.dimen.general_text_size_big);
        }
        // Two category values get their own texts; any other value restores the role-based
        // noContentTip and shows both lines.
        if (categoryType == 10014) {
            emptyFragment.setUpText(getString(R.string.knowledge_sharee_topic_list_no_content_teacher_tip3));
            emptyFragment.setDownTextVisibility(View.GONE);
        } else if (categoryType == 10016) {
            emptyFragment.setUpText(getString(R.string.knowledge_sharee_topic_list_no_content_focused_tip1));
            emptyFragment.setDownText(getString(R.string.knowledge_sharee_topic_list_no_content_focused_tip2));
            emptyFragment.setUpTextVisibility(View.VISIBLE);
            emptyFragment.setDownTextVisibility(View.VISIBLE);
        } else {
            emptyFragment.setUpText(noContentTip);
            emptyFragment.setUpTextVisibility(View.VISIBLE);
            emptyFragment.setDownTextVisibility(View.VISIBLE);
        }
        showFragment(emptyFragment);
    }

    /**
     * Adds a tip only if it is not attached yet, placing it in the list view's empty-view
     * container through the child fragment manager.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null && !fragment.isAdded()) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(listView.getEmptyViewContent(), fragment);
            // commitAllowingStateLoss lets network callbacks that arrive after the state was saved
            // still swap tips without an IllegalStateException.
            ft.commitAllowingStateLoss();
            listView.showEmptyView();
        }
    }

    private void hideFragment(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
            listView.hideEmptyView();
        }
    }

    /**
     * Built once; the same error tip is reused for each failed first-page load with an empty
     * cache.
     */
    private void showErrorTip() {
        if (errorFragment == null) {
            errorFragment = new TipFragment();
            errorFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
            errorFragment.setUpText(getString(R.string.knowledge_share_topic_list_error));
        }
        showFragment(errorFragment);
    }

    /**
     * Set to true by the host to make the next refreshOnShow reload regardless of filters or time.
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    private boolean hasNoCachedTopics() {
        return topicCache.size() == 0;
    }

    /**
     * Dispatches adapter row actions; all three read the topic from the same data key.
     */
    private EventReporter actionListener = new EventReporter() {

        @Override
        public void reportEvent(String action, Map<String, Object> data) {
            AppLogger.debug(TAG, "onAction action = " + action);
            // The delete action opens the options menu, which shows delete or report depending on
            // the topic's owner.
            if ("action_knowledge_share_topic_list_delete_topic".equals(action)) {
                selectedTopic = (KnowledgeShareTopic) data.get("data_knowledge_share_topic_list_delete_topic");
                showOptionsMenu();
            } else if ("action_knowledge_share_topic_list_inform_topic".equals(action)) {
                selectedTopic = (KnowledgeShareTopic) data.get("data_knowledge_share_topic_list_delete_topic");
                // mIfFocused and toAccuntId describe the topic's author for the follow entry.
                boolean ifFocused = (Boolean) data.get("mIfFocused");
                String toAccuntId = (String) data.get("toAccuntId");
                showInformMenu(toAccuntId, ifFocused);
            } else if ("action_knowledge_share_topic_list_click_topic".equals(action)) {
                KnowledgeShareTopic topic = (KnowledgeShareTopic) data.get("data_knowledge_share_topic_list_delete_topic");
                openTopicDetail(topic);
            }
        }
    };

    /**
     * 师说焦点关注teacher状态变化,更新listview中相同用户的焦点关注状态
     */
    public void onEventMainThread(FocusChangedEvent event) {
        // Delivered on the main thread, so the adapter can be touched directly.
        AppLogger.debug(TAG, "onEvent FocusChangedEvent " + event);
        String accountId = event.getAccountId();
        boolean focused = event.isFocused();
        long fansNum = event.getFansNum();
        updateFocusState(accountId, focused, fansNum);
        refreshAdapter();
        AppLogger.debug(TAG, " FocusChangedEvent  getInfos size :" + topicCache.getItems().size()
                + " getCachePostsSize " + topicCache.getPageItemCount());
    }

    /**
     * Marks every topic whose author is accountId as followed or not and sets its fans count; each
     * item's getUserInfo() is dereferenced, so every topic needs user info.
     */
    private void updateFocusState(String accountId, boolean focused, long mFansNum) {
        List<KnowledgeShareTopic> topics = topicCache.getItems();
        for (KnowledgeShareTopic knowledgeShareTopic : topics) {
            UserInfoMini userInfo = knowledgeShareTopic.getUserInfo();
            if (accountId.equals(userInfo.getUserId())) {
                userInfo.setFansMe(focused);
                userInfo.setFansCount(mFansNum);
            }
        }
        topicCache.setItems(topics);
    }

    /**
     * Request code 1281 ties the result to onActivityResult, which gets the same topic back under
     * old_topic.
     */
    private void openTopicDetail(KnowledgeShareTopic topic) {
        if (topic != null) {
            Intent intent = new Intent(activity, KnowledgeShareTopicDetailActivity.class);
            intent.putExtra("old_topic", topic);
            intent.putExtra("flag_can_jump_to_info", canJumpToInfo);
            startActivityForResult(intent, 1281);
        }
    }
}
