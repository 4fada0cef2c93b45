/*
 * Shows a pull-to-refresh list of knowledge-share topics for one subject, using the content type
 * and category type from KnowledgeShareManager and the current user's study phase as filters. Each
 * time the fragment is shown, shouldRefresh compares the stored filter values with the current
 * ones. On a change, or when a refresh was requested, it reloads the manager's topics for those
 * filters and starts a list refresh. Fetches of new, older and deleted topics go to the manager
 * with callback objects that hold this fragment. Empty and error states are child tip fragments
 * swapped into the tip area, and edits from the detail screen return through onActivityResult.
 */
package com.midero.uplus.knowledgeshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.KnowledgeShareTopicDetailActivity;
import com.midero.uplus.app.AppContext;
import com.midero.uplus.data.PagedList;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.FragmentListener;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.util.ListUtils;
import com.midero.uplus.util.LogUtils;
import com.midero.uplus.widget.refreshlistview.KJListView;

import java.util.Collection;
import java.util.List;

public class KnowledgeShareTopicListFragment extends BaseFragment{

	protected final String tag = getClass().getSimpleName();
	private View rootView;
	/**
	 * Paged topic store that backs the adapter, with the page size set to 20 in onCreate.
	 */
	PagedList<Topic> topics = new PagedList<Topic>();
	private TopicAdapter adapter;
	/**
	 * Stays -1 until onCreate reads it from the arguments.
	 */
	private int subjectId = -1;
	KJListView listView;
	Topic topic;
	/**
	 * These three values are snapshots taken when the fragment is constructed, so the current user
	 * must already be set at that point; shouldRefresh compares them with the live values.
	 */
	private int contentType = KnowledgeShareManager.getInstance().getContentType();
	private int categoryType = KnowledgeShareManager.getInstance().getCategoryType();
	private int studyPhase = AppContext.getInstance().getCurrentUser().getStudyPhase();
	/**
	 * Starts true so the first show always refreshes; shouldRefresh clears it and setNeedRefresh
	 * forces it again.
	 */
	private boolean needRefresh = true;
	
	/**
	 * Keeping the subject id in the arguments Bundle lets it survive when the system recreates the
	 * fragment.
	 */
	public static final KnowledgeShareTopicListFragment newInstance(int subjectId){
		KnowledgeShareTopicListFragment fragment = new KnowledgeShareTopicListFragment();
		Bundle bundle = new Bundle(1);
		bundle.putInt("extra_subject_id", subjectId);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is null for an instance built without newInstance, so this line needs the
		// factory.
		subjectId = getArguments().getInt("extra_subject_id");
		topics.setPageSize(20);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.knowledge_share_topic_list_fragment, null);
		listView = (KJListView)rootView.findViewById(R.id.list_view);
		adapter = new TopicAdapter(context, topics.getList());
		inflater.inflate(R.layout.knowlege_share_topic_list_empty_foot_view, null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new TopicRefreshListener(this));
		listView.setOnItemClickListener(new TopicItemClickListener(this));
		listView.setPullRefreshEnable(true);
		// Load-more stays off until updateAdapter learns from the paged list whether more pages
		// exist.
		listView.setPullLoadEnable(false);
		// fragmentListener is set when the field is declared, so it is non-null here.
		adapter.setFragmentListener(fragmentListener);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(tag, "onResume: subjectId = " + subjectId );
		onFragmentShow();
	}
	
	/**
	 * Returns false when detached. Otherwise it returns true if needRefresh is set or any filter
	 * differs, and stores the new values, so a second call right after returns false. Example:
	 * stored phase 1 and current phase 2 returns true and stores 2; the next call returns false.
	 */
	private boolean shouldRefresh(){
		boolean result = false;
		boolean isAdded = isAdded();
		if (!isAdded) {
			return false;
		}
		int phaseId = AppContext.getInstance().getCurrentUser().getStudyPhase();
		int contentType = KnowledgeShareManager.getInstance().getContentType();
		int categoryType = KnowledgeShareManager.getInstance().getCategoryType();
		// The locals contentType and categoryType hide the fields, so the fields are reached
		// through this.
		if(needRefresh ||this.studyPhase != phaseId || this.contentType != contentType || categoryType != this.categoryType){
			needRefresh = false;
			this.studyPhase = phaseId;
			this.contentType = contentType;
			this.categoryType = categoryType;
					
			result = true;
			// needRefresh was already cleared above, so this always logs false.
			LogUtils.d(tag, "shouldRefresh needRefresh : " + needRefresh);
			LogUtils.d(tag, "shouldRefresh phaseId : " + studyPhase);
			LogUtils.d(tag, "shouldRefresh contentType : " + contentType);
			LogUtils.d(tag, "shouldRefresh catgoryType : " + categoryType);
		}
		return result;
	}
	
	/**
	 * Guards against calls made before the view exists or after the fragment is detached.
	 */
	private void refreshListView(){
		if(listView != null && isAdded())
			listView.startRefresh();
	}
	
	public void onFragmentShow(){
		LogUtils.d(tag, "onFragShow : subjectId = " + subjectId );
		// The manager's topics are shown at once; then a refresh is started on the list view.
		if(shouldRefresh()){
			Topic topic = buildTopic();
			topics.setList(KnowledgeShareManager.getInstance().getTopics(topic));
			updateContent();
			refreshListView();
		}
	}
	
	/**
	 * The empty tip shows only for a non-null, zero-size list; a null or non-empty list takes
	 * STATE_NONE, which removes both tips.
	 */
	final void updateContent(){
		if(isAdded()){
			updateAdapter();
			List<Topic> topicList = topics.getList();
			if(topicList != null && topicList.size() == 0){
				showState(STATE_EMPTY);
			}
			else
				showState(STATE_NONE);
		}
	}
	
	private void updateAdapter(){
		adapter.setTopics(topics.getList());
		adapter.notifyDataSetChanged();
		listView.setPullLoadEnable(topics.hasMore());
	}
	
	private void removeTipFragments(){
		removeTipFragment(tipFragment);
		removeTipFragment(errorTipFragment);
	}
	
	/**
	 * State values other than the three constants do nothing.
	 */
	private void showState(int state){
		if(!isAdded()){
			return;
		}
		switch(state){
		case STATE_EMPTY:
			showEmptyTip();
			break;
		case STATE_NONE:
			removeTipFragments();
			break;
		case STATE_ERROR:
			showErrorTip();
			break;
		}
	}
	
	/**
	 * Queries with a fresh filter-only topic; the callback holds this fragment and that query.
	 */
	final void getNewPosts(){
		LogUtils.i(tag, "startToGetNewPosts");
		Topic topic = buildTopic();
		NewPostsCallback callback = new NewPostsCallback(this, topic);
		LogUtils.d(tag, " startToGetNewPosts : topic = " + topic);
		KnowledgeShareManager.getInstance().fetchNewTopics(callback, topic);
	}
	
	/**
	 * The last loaded topic serves as the paging cursor. With no topics there is no cursor, so the
	 * load-more indicator is stopped right away instead of fetching.
	 */
	final void loadMore(){
		LogUtils.i(tag, "startToLoadMore");
		Topic topic = buildLastTopic();
		LoadMoreCallback callback = new LoadMoreCallback(this, topic);
		if(topic != null){
			LogUtils.d(tag, " startToLoadMore : topic = " + topic);
			KnowledgeShareManager.getInstance().fetchMoreTopics(callback, topic);
		}
		else{
			listView.stopLoadMore();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case 1281:
				if (data != null) {
					Topic changedTopic = (Topic) data.getSerializableExtra("topic");
					boolean isDelete = data.getBooleanExtra("is_delete", false);
					LogUtils.i(tag, "onActivityResult isDelete:" + isDelete);
					List<Topic> topicList = topics.getList();
					// The raw Collection cast only adapts the list to ListUtils.isEmpty.
					if (changedTopic != null && !ListUtils.isEmpty((Collection) topicList)) {
						// The match uses Topic's equals, so the returned copy finds its row only
						// if equals treats it as the same topic.
						int index = topicList.indexOf(changedTopic);
						if (index >= 0) {
							// A deletion removes the row; otherwise the returned copy replaces it,
							// and the adapter is then notified to redraw.
							if (isDelete) {
								topicList.remove(index);
							} else {
								topicList.set(index, changedTopic);
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a query object that carries only the current subject, content type and category type.
	 */
	private Topic buildTopic(){
		Topic topic = new Topic();
		//subjectId
		topic.setSubjectId(subjectId);
		//contentType
		topic.setContentType(contentType);
		topic.setCategoryType(categoryType);
		return topic;
	}
	
	/**
	 * Sets the filter fields on the topic that getLast returns and returns it; returns null when
	 * there is none.
	 */
	private Topic buildLastTopic(){
		Topic topic = topics.getLast();
		if(topic == null){
			return null;
		}
		topic.setSubjectId(subjectId);
		topic.setContentType(contentType);
		topic.setCategoryType(categoryType);
		return topic;
	}
	
	PopupWindow optMenu;

	/**
	 * Built once and reused. Focusable, outside-touchable and a transparent background together
	 * let taps outside close the popup.
	 */
	final void showOptMenu() {
		if (optMenu == null) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.knowledge_share_opt_menu_layout, null);
			optMenu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			optMenu.setFocusable(true);
			optMenu.setOutsideTouchable(true);
			optMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));
			view.findViewById(R.id.ok_btn).setOnClickListener(new OptOkClickListener(this));
			view.findViewById(R.id.cancel_btn).setOnClickListener(new OptCancelClickListener(this));
			view.findViewById(R.id.backgroud).setOnClickListener(new OptBackgroundClickListener(this));
		}
		// Anchored to rootView, so onCreateView must have run.
		optMenu.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void deleteTopic(Topic topic) {
		if (topic != null) {
			DeleteTopicCallback callback = new DeleteTopicCallback(this, topic);
			KnowledgeShareManager.getInstance().deleteTopic(callback, topic);
		}
	}

	PopupWindow informMenu;

	/**
	 * Uses the same layout as the option menu, with the OK button relabelled and given inform
	 * handlers.
	 */
	final void showInformMenu() {
		if (informMenu == null) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.knowledge_share_opt_menu_layout, null);
			informMenu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			informMenu.setFocusable(true);
			informMenu.setOutsideTouchable(true);
			informMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));
			TextView inform = (TextView) view.findViewById(R.id.ok_btn);
			inform.setText(R.string.knowledge_share_inform);
			inform.setOnClickListener(new InformClickListener(this));
			view.findViewById(R.id.cancel_btn).setOnClickListener(new InformCancelClickListener(this));
			view.findViewById(R.id.backgroud).setOnClickListener(new InformBackgroundClickListener(this));
		}
		informMenu.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private TipFragment tipFragment;
	private TipFragment errorTipFragment;
	/**
	 * Built once and reused on later empty states.
	 */
	private void showEmptyTip(){
		if(tipFragment == null){
			tipFragment = new TipFragment();
			tipFragment.setIcon(R.drawable.momo_weiqu);
			tipFragment.setTip((CharSequence) getString(R.string.knowledge_sharee_topic_list_no_content_tip));
		}
		showTipFragment(tipFragment);
	}
	
	/**
	 * Only adds the tip when it is not already added, so repeated calls do not queue duplicate
	 * transactions; commitAllowingStateLoss lets this run after state is saved.
	 */
	private void showTipFragment(Fragment tipFragment){
		if(tipFragment != null && !tipFragment.isAdded()){
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.tip_content, tipFragment);
			transaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Only removes a tip that is currently added; a null or never-shown tip is ignored.
	 */
	private void removeTipFragment(Fragment tipFragment){
		if(tipFragment != null && tipFragment.isAdded()){
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.remove(tipFragment);
			transaction.commitAllowingStateLoss();
		}
	}
	
	private void showErrorTip(){
		if(errorTipFragment == null){
			errorTipFragment = new TipFragment();
			errorTipFragment.setIcon(R.drawable.momo_256_surprise);
			errorTipFragment.setTip((CharSequence) getString(R.string.knowledge_share_topic_list_error));
		}
		showTipFragment(errorTipFragment);
	}
	
	private static final int STATE_EMPTY = 1;
	private static final int STATE_ERROR = 2;
	private static final int STATE_NONE = 0;
	
	//////Listeners / Adapters
	private FragmentListener fragmentListener = new TopicFragmentListener(this);
	/**
	 * Takes effect on the next onFragmentShow, which then refreshes even if no filter changed.
	 */
	public void setNeedRefresh(boolean needRefresh){
		this.needRefresh = needRefresh;
	}
	
	final boolean isTopicsEmpty(){
		return topics.getCount() == 0;
	}

	/**
	 * Uses request code 1281, which onActivityResult matches to apply the edited or deleted topic.
	 */
	private void openTopicDetail(Topic topic) {
		if (topic != null) {
			Intent intent = new Intent(context, KnowledgeShareTopicDetailActivity.class);
			intent.putExtra("topic", topic);
			startActivityForResult(intent, 1281);
		}
	}
}
