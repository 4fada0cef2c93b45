/*
 * Shows the teachers of one subject in a pull-to-refresh KJListView, filtered by the shared
 * TeacherFilter that TeacherManager holds. refreshIfNeeded fills the list from TeacherManager when
 * a refresh is forced or the filter differs from the last one used. Pull-down requests a fresh
 * list and pull-up requests the next page from the current size; both store their results back
 * with putTeacherList. EventBus events keep follow state, fan counts and presence current. Tapping
 * a teacher through the adapter's action listener sets pendingTeacher with a 10-second timeout,
 * and an XMPP tutor response then opens the tutoring screen or reports the error.
 */
package com.midero.teaching.teacher;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.TeacherListActivity;
import com.midero.teaching.student.TeacherFilter;
import com.midero.teaching.tutor.RtcIq;
import com.midero.teaching.tutor.TutorManager;
import com.midero.teaching.tutor.TutorParams;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.event.PresenceChangedEvent;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventReporter;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.PagedList;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.Showable;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

public class TeacherListFragment extends BaseFragment implements Showable {
	/**
	 * Holds the rows on screen; its item list is handed to the adapter and edited in place by the
	 * event handlers.
	 */
	private PagedList<UserInfo> pagedList = new PagedList<UserInfo>();
	private KJListView listView;
	private View rootView;
	private TeacherListAdapter2 adapter;
	private int subjectId = -1;
	private TipFragment noDataTip;
	private TipFragment errorTip;
	/**
	 * Starts true so the first refreshIfNeeded always loads; a reconnection sets it again through
	 * setNeedRefresh.
	 */
	private boolean needRefresh = true;
	private Rect rect = new Rect();

	/**
	 * The subject id goes both into the field and into the arguments Bundle. onCreate reads it
	 * back from the arguments, which are kept when the system recreates the fragment.
	 */
	public static final TeacherListFragment newInstance(int subjectId) {
		TeacherListFragment tListFragment = new TeacherListFragment();
		tListFragment.setSubjectId(subjectId);
		Bundle args = new Bundle(1);
		args.putInt("extra_subject_id", subjectId);
		tListFragment.setArguments(args);
		return tListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// currFilter is a separate copy of the shared filter, so later edits to the shared one
		// show up as a difference in the equals check in shouldRefresh.
		selectedFilter = TeacherManager.getInstance().getStudentManager();
		currFilter = new TeacherFilter(selectedFilter);
		AppLogger.debug(tag, "onCreate: currFilter" + this.currFilter.toString());
		Bundle args = getArguments();

		// getArguments must be non-null here, so the fragment has to be built through newInstance.
		subjectId = args.getInt("extra_subject_id");
		// bindData enables pull-up loading from isThresholdReached, which depends on this
		// threshold of 20.
		pagedList.setThreshold(20);
		// Registered from onCreate to onDestroy, unlike this fragment's own handlers, which are
		// registered only between onResume and onPause. Follow changes made on other screens
		// therefore still reach the list while it is paused.
		busSubscriber = new Object() {
			public void onEventMainThread(FocusChangedEvent event) {
				List<UserInfo> list = pagedList.getItems();
				for (UserInfo user : list) {
					AppLogger.debug(tag, "教师列表："+user);
					// Every user with the event's account id gets the new follow flag and fan
					// count; the rows are then redrawn.
					if (user.getAccountId().equals(event.getAccountId())) {
						user.setIfBeenFocus(event.isFocused());
						user.setFansNum(event.getFansNum());
						AppLogger.debug(tag, "改变的用户："+user);
					}
				}
				pagedList.setItems(list);
				adapter.notifyDataSetChanged();
			}
		};
		EventBus.getDefault().register(busSubscriber);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(busSubscriber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.teacher_list_fragment, null);
		listView = (KJListView) rootView.findViewById(R.id.list_view);
		adapter = new TeacherListAdapter2(activity, pagedList.getItems());
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadNewPosts();
			}

			@Override
			public void onLoadMore() {
				loadMore();
			}
		});
		// Only idle and touch-scroll change the small card, so a fling leaves it as it is.
		// getActivity is cast, so the host must be a TeacherListActivity.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					((TeacherListActivity) getActivity()).onSmallCardToggle(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					((TeacherListActivity) getActivity()).onSmallCardToggle(false);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Only logs the click; tutor requests come through the adapter's action listener, which is
		// set below.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppLogger.debug(tag, "onItemClick position:" + position);
			}
		});
		// Pull-up loading starts off and is switched on by bindData once a list is bound.
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		adapter.setActionListener(actionListener);
		refreshIfNeeded();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.debug(tag, "onResume: subjectId = " + subjectId);
		if (adapter != null) {
			// The signed-in user is read again because it may have changed while the fragment was
			// away, and the adapter then refreshes from it.
			currentUser = UserInfoManager.getInstance().getUserInfo();
			adapter.refreshCurrentUser();
		}
		// Paired with the unregister in onPause, so presence and XMPP events are handled only
		// while the fragment is resumed.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	private TeacherFilter currFilter;
	private TeacherFilter selectedFilter;
	private Object busSubscriber;
	private UserInfo pendingTeacher;

	/**
	 * When it returns true, it clears needRefresh and stores a fresh copy of the filter, so later
	 * calls compare against that copy. For example, after the phase changes in the shared filter
	 * the two differ, and one refresh runs. When the fragment is not added it returns false and
	 * leaves needRefresh untouched, so a forced refresh waits until the fragment is attached.
	 */
	private boolean shouldRefresh() {
		// 需要强制刷新或筛选条件改变时才刷新
		boolean refresh = false;
		if (isAdded()) {
			selectedFilter = TeacherManager.getInstance().getStudentManager();
			AppLogger.debug(tag, "shouldRefresh: currFilter" + this.currFilter.toString() + " should filter: "
					+ selectedFilter);
			if (needRefresh || !selectedFilter.equals(currFilter)) {
				needRefresh = false;
				currFilter = new TeacherFilter(selectedFilter);
				refresh = true;
				AppLogger.debug(tag, "shouldRefresh needRefresh : " + this.needRefresh);

			}
		}
		return refresh;
	}

	private void stopPullRefresh() {
		if (listView != null && isAdded()) {
			listView.triggerRefresh();
		}
	}

	/**
	 * Shows whatever list TeacherManager returns for the current parameters, updates the tips,
	 * then calls triggerRefresh on the list view.
	 */
	public void refreshIfNeeded() {
		AppLogger.debug(tag, "onFragShow : subjectId = " + subjectId);
		boolean should = shouldRefresh();
		if (should) {
			UserInfo params = buildRefreshParams();
			pagedList.setItems(TeacherManager.getInstance().getTeacherList(params));
			updateListState();
			stopPullRefresh();
		}
	}

	/**
	 * An empty list shows the no-data tip; a null list and a non-empty one both hide all tips.
	 */
	private void updateListState() {
		if (isAdded()) {
			bindData();
			List<UserInfo> list = pagedList.getItems();
			if (list != null && list.size() == 0) {
				showStateView(1);
			} else {
				showStateView(0);
			}
		}
	}

	/**
	 * Hands the current items to the adapter, sets its mode, redraws, and enables pull-up loading
	 * from isThresholdReached.
	 */
	private void bindData() {
		adapter.setUsers(pagedList.getItems());
		// Teacher type 2 puts the adapter in mode 1; every other type uses mode 0.
		if (selectedFilter.getTeacherType() == 2) {
			adapter.setMode(1);
		} else {
			adapter.setMode(0);
		}
		adapter.notifyDataSetChanged();
		listView.setPullLoadEnable(pagedList.isThresholdReached());
	}

	private void hideTips() {
		hideTipFragment(noDataTip);
		hideTipFragment(errorTip);
	}

	/** 根据状态显示或隐藏提示 */
	private void showStateView(int state) {
		// Nothing happens while the fragment is detached, and values other than 0, 1 and 2 do
		// nothing.
		if (isAdded()) {
			switch (state) {
			// 隐藏所有的tip
			case 0:
				hideTips();
				break;
			// 显示无数据tip
			case 1:
				showNoDataTip();
				break;
			// 显示错误tip
			case 2: {
				showErrorTip();
				break;
			}
			}
		}
	}

	/** 下拉刷新，重新请求教师列表 */
	private void loadNewPosts() {
		AppLogger.debug(tag, "startToGetNewPosts");
		showStateView(0);
		// The same params object is used for the request and as the key for putTeacherList, so the
		// stored list matches the filter it was requested with.
		final UserInfo info = buildRefreshParams();

		OnResponseListener listener = new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				// Stops the pull-down indicator on every response, whether it succeeded or failed.
				listView.stopRefresh();
				if (NetResponse.isSucess(response)) {
					// The result is cast unchecked to a list of UserInfo and replaces everything
					// shown, including pages loaded earlier.
					List<UserInfo> newList = (List<UserInfo>) response.getData("result");
					TeacherManager.getInstance().putTeacherList(info, newList);
					pagedList.setItems(newList);
					applyPagedList();
					updateListState();
				} else {
					// 如果无缓存，显示错误提示；如果有缓存，就提示数据加载失败。
					if (isCacheEmpty()) {
						showStateView(2);
					} else {
						String errMsg = NetResponse.getDesc(response,
								ResourceCache.getString(R.string.data_loaded_failed));
						showToast(errMsg);
					}
				}
			}
		};
		TeacherManager.getInstance().requestTeacherList(info, listener);

	}

	/** 加载更多 */
	private void loadMore() {
		AppLogger.debug(tag, "startToLoadMore");
		// Carries the same subject, phase and type as buildRefreshParams, so later pages continue
		// the same query.
		final UserInfo info = buildLoadMoreParams();
		OnResponseListener listener = new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				if (NetResponse.isSucess(response)) {
					Object retObject = response.getData("result");
					List<UserInfo> newList = null;
					if (retObject != null) {
						newList = (List<UserInfo>) retObject;
						AppLogger.debug(tag, "getListSize = " + UplusUtils.safeListSize(newList));
					}
					// newList stays null when the response has no result and is passed to
					// appendItems as it is. The whole accumulated list, not only the new page, is
					// then stored back under the params.
					pagedList.appendItems(newList);
					TeacherManager.getInstance().putTeacherList(info, pagedList.getItems());
					applyPagedList();
					updateListState();
				} else {
					String errMsg = NetResponse.getDesc(response,
							ResourceCache.getString(R.string.data_loaded_failed));
					showToast(errMsg);
					// On failure the rows stay in place, a toast shows the server's message or the
					// generic one, and the footer switches to its load-more error state.
					listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
				}
				// Runs after both branches, so the load-more ends in every case.
				listView.stopLoadMore();
			}

		};
		if (info != null) {
			AppLogger.info(tag, " startToLoadMore : topic = " + info);
			// The current row count is passed as the paging argument, for example 20 after one
			// full page.
			int size = pagedList.size();
			TeacherManager.getInstance().requestTeacherListPaged(info, listener, size);
		} else {
			listView.stopLoadMore();
		}

	}

	/**
	 * 设置刷新列表的额外参数
	 */
	private UserInfo buildRefreshParams() {
		// Uses subjectId plus the filter's phase and teacher type; both builders produce the same
		// field values.
		UserInfo tParam = new UserInfo();
		tParam.setTeachingSubject(subjectId);
		AppLogger.debug(tag, "getParamTopicNew: selectedFilter" + this.selectedFilter.toString());
		tParam.setStudyPhase(selectedFilter.getPhaseId());
		tParam.setTeacherType(selectedFilter.getTeacherType());
		return tParam;
	}

	private UserInfo buildLoadMoreParams() {
		UserInfo tParam = new UserInfo();
		tParam.setTeachingSubject(subjectId);
		tParam.setStudyPhase(selectedFilter.getPhaseId());
		tParam.setTeacherType(selectedFilter.getTeacherType());
		return tParam;
	}

	/** 当数据为空的时候显示tip */
	private void showNoDataTip() {
		// Built once and then reused. The texts are reset on every call because the filter's
		// teacher type may change between calls.
		if (noDataTip == null) {
			noDataTip = new TipFragment();
			noDataTip.setTopMargin(activity, 100);
			noDataTip.setImageRes(R.drawable.icon_data_empty_or_net_error);
			noDataTip.setUpText(getString(R.string.teacher_list_no_content_tip));
			noDataTip.setDownTextVisibility(View.GONE);
		}
		// Type 1 gets a two-line message with a larger, colored second line; any other type shows
		// only the first line.
		if (selectedFilter.getTeacherType() == 1) {
			noDataTip.setUpText(getString(R.string.teacher_list_no_focused_teacher_tip1));
			noDataTip.setDownText(getString(R.string.teacher_list_no_focused_teacher_tip2));
			noDataTip.setDownTextSize(R.dimen.general_text_size_big);
			noDataTip.setDownTextColor(getResources().getColor(R.color.text_color2));
			noDataTip.setDownTextVisibility(View.VISIBLE);
		} else {
			noDataTip.setUpText(getString(R.string.teacher_list_no_content_tip));
			noDataTip.setDownTextVisibility(View.GONE);
		}
		showTipFragment(noDataTip);
	}

	private void showTipFragment(Fragment fra) {
		// Skips a fragment that is already added, so repeated calls do not stack transactions. The
		// tip replaces the content of the list's empty-view container. commitAllowingStateLoss
		// lets this run after the state is saved, though the change may then not be restored.
		if (fra != null && !fra.isAdded()) {
			listView.showEmptyView();
			FragmentManager fraMan = getChildFragmentManager();
			FragmentTransaction fraTran = fraMan.beginTransaction();
			fraTran.replace(listView.getEmptyViewContent(), fra);
			fraTran.commitAllowingStateLoss();
		}
	}

	private void hideTipFragment(Fragment fra) {
		// Mirrors showTipFragment: it acts only on an added fragment, hiding the empty view and
		// removing the tip.
		if (fra != null && fra.isAdded()) {
			listView.hideEmptyView();
			FragmentManager fraMan = getChildFragmentManager();
			FragmentTransaction fraTran = fraMan.beginTransaction();
			fraTran.remove(fra);
			fraTran.commitAllowingStateLoss();
		}
	}

	/** 显示错误的tip */
	private void showErrorTip() {
		if (errorTip == null) {
			errorTip = new TipFragment();
			errorTip.setTopMargin(activity, 100);
			errorTip.setImageRes(R.drawable.icon_data_empty_or_net_error);
			errorTip.setUpText(getString(R.string.teacher_list_error));
		}
		showTipFragment(errorTip);
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	/**
	 * Checks what is shown, not the TeacherManager store; the result chooses between the error tip
	 * and a toast.
	 */
	private boolean isCacheEmpty() {
		return pagedList.size() == 0;
	}

	/**
	 * Updates only the first user whose account id matches the event's jid and whose presence
	 * differs, then stops. The rows are redrawn only if such a user was found.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(PresenceChangedEvent event) {
		AppLogger.debug(tag, "onEvent PresenceChangedEvent " + event);
		List<UserInfo> users = pagedList.getItems();
		if (UplusUtils.isCollectionEmpty(users))
			return;
		String userId = event.getJid();
		boolean found = false;
		for (UserInfo userInfo : users) {
			if (userInfo.getAccountId().equals(userId) && userInfo.getPresenceType() != event.getPresenceType()) {
				userInfo.setPresenceType(event.getPresenceType());
				found = true;
				break;
			}
		}
		if (found) {
			applyList(users);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles three XMPP ids: the tutor response, a successful reconnection that forces a refresh,
	 * and a disconnection that only redraws the rows.
	 */
	public void onEventMainThread(XmppMessageEvent xmppEvent) {
		if ("ID_TUTOR_RESPONSE".equals(xmppEvent.getId())) {
			AppLogger.debug(tag, "ID_TUTOR_RESPONSE");
			if(!isAdded())
			{
				return;
			}
			RtcIq iq = (RtcIq) xmppEvent.getContentValue("DATA_RTC");
			// A response with no pending request is ignored, as is one that arrives while the
			// fragment is detached.
			if (pendingTeacher == null) {
				return;
			}
			// 删除等待超时任务
			handler.removeCallbacks(timeoutRunnable);
			// A non-empty rtcError is parsed as the error code and passed along with the
			// sub-reason. An empty error together with an empty session id is treated as a failure
			// with codes -1 and -1.
			String errorStr = iq.getRtcError();
			String sessionId = iq.getId();
			if (!TextUtils.isEmpty(errorStr)) {
				int errorCode = Integer.parseInt(errorStr);
				handleError(errorCode, iq.getSubReason());
			} else if (TextUtils.isEmpty(sessionId)) {
				// 服务端未返回sessionID，也认为失败。
				handleError(-1, -1);
			} else {
				// On success the progress is closed, and the tutor parameters from the event get
				// the pending teacher as remote user and the current user as local user before the
				// student tutoring screen starts.
				dismissProgress();
				TutorParams params = (TutorParams) xmppEvent.getContentValue("DATA_TUTOR_PARMAS");
				params.setRemoteUserInfo(pendingTeacher);
				params.setLocalUserInfo(currentUser);

				TutorManager.getInstance().startStudentActivity(params);
				// Cleared so that a new request can start.
				pendingTeacher = null;
			}
		} else if ("ID_XMPP_RECONNECTION_SUCESSFUL".equals(xmppEvent.getId())) {
			AppLogger.debug(tag, "ID_XMPP_RECONNECTION_SUCESSFUL");
			if(isAdded())
			{
				setNeedRefresh(true);
				refreshIfNeeded();
			}
		} else if ("ID_XMPP_DISCONNECTED".equals(xmppEvent.getId())) {
			AppLogger.debug(tag, "ID_XMPP_DISCONNECTED");
			if(!isAdded())
			{
				return;
			}
			adapter.notifyDataSetChanged();			
		}
	}

	public int getSubjectId() {
		return subjectId;
	}

	private void applyList(List<UserInfo> list) {
	}

	private void applyPagedList() {
		applyList(pagedList.getItems());
	}

	/**
	 * Created on the thread that builds the fragment, and it posts the timeout to that thread's
	 * looper.
	 */
	private Handler handler = new Handler();
	private Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			onRequestTimeout();
		}
	};

	/**
	 * Read when the fragment is constructed and again in each onResume.
	 */
	private UserInfo currentUser = UserInfoManager.getInstance().getUserInfo();

	private void requestTutor(UserInfo teacher) {
		// Ignores a null teacher and any tap while a request is pending, so only one call runs at
		// a time. The pending teacher stays set until a response, the timeout or an error clears
		// it.
		if (teacher == null)
			return;
		if (pendingTeacher != null) {
			AppLogger.warn(tag, "requestTuror isCalling");
			return;
		}
		pendingTeacher = teacher;
		showProgress(getString(R.string.is_call_teacher));
		// After 10000 ms with no response, the runnable calls onRequestTimeout, which reports
		// error code 1000; a tutor response removes it first.
		handler.postDelayed(timeoutRunnable, 10000L);

		TutorManager.logEvent(currentUser.getAccountId(), pendingTeacher.getAccountId());
	}

	private void onRequestTimeout() {
		handleTutorError(1000);
	}

	private void handleTutorError(int errorCode) {
		handleError(errorCode, -1);
	}

	private void handleError(int errorCode, int subErrorCode) {
		// Always closes the progress, records event 13 with the failure text and clears
		// pendingTeacher. While the fragment is attached, code 0 with a pending teacher opens the
		// no-balance dialog for that teacher's study phase, and every other case shows the text as
		// a long centered toast. The dialog check reads pendingTeacher before it is cleared at the
		// end.
		AppLogger.info(tag, "onError errorType=" + errorCode);
		dismissProgress();
		String text = TutorManager.getCallFailReason(errorCode);
		Statistics.getInstance().trackEvent(13, text);
		if(isAdded())
		{
			if (errorCode == 0 && pendingTeacher != null) {
				showNoBalanceDialog(pendingTeacher.getStudyPhase(), subErrorCode);
			}
			else {
				UplusUtils.showCenterLongToast(text);
			}
		}
		
		pendingTeacher = null;
	}

	private CommonDialog noBalanceDialog;
	/**
	 * Handles the adapter's item-click action by passing the user stored under the item's data key
	 * to requestTutor.
	 */
	private EventReporter actionListener = new EventReporter() {

		@Override
		public void reportEvent(String type, Map<String, Object> data) {
			AppLogger.debug(tag, "onAction action = " + type);
			if ("GENEARAL_ACTION_ITEM_CLICK".equals(type)) {
				UserInfo user = (UserInfo) data.get("GENEARAL_DATA_USER_INOF");			
				requestTutor(user);
			}
		}
	};

	@Override
	public boolean isShowing() {
		// True while the list view does not exist yet or its first visible row is position 0.
		return listView==null || listView.getFirstVisiblePosition() == 0;
	}

	private void showNoBalanceDialog(int stage, int subType) {
		// subType 1 chooses the "no balance today" text instead of the default, and a non-empty
		// stage name is put in front. Confirm closes the dialog and opens recharge for the same
		// stage; cancel only closes it.
		String stageName = UplusUtils.getSchoolStageName(stage);		
		String reason = getString(R.string.no_tutor_time_tip);
		if(subType == 1)
		{
			reason = getString(R.string.tip_no_balance_today);
		}
		if (!TextUtils.isEmpty(stageName)) {
			reason = stageName + reason;
		}

		noBalanceDialog = new CommonDialog(activity, UplusUtils.createLeftTextView(reason, activity), new String[] {
				getString(R.string.cancel_btn), getString(R.string.recharge_now) }, 1);
		final int currStage = stage;
		noBalanceDialog.setCallback(new DialogListener() {

			@Override
			public void onConfirm(Object data) {
				noBalanceDialog.dismiss();
				ActivityNavigator.openPhaseRecharge(activity, currStage);
			}

			@Override
			public void onDismiss(Object data) {
			}

			@Override
			public void onCancel(Object data) {
				noBalanceDialog.dismiss();
			}
		});

		noBalanceDialog.show();
	}
}
