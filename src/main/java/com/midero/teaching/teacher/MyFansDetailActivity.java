/*
 * Shows a fan list with pull-to-refresh and load-more paging, keeping a cached copy in
 * TeacherManager. onCreate builds the views and triggers a refresh. Each refresh first paints the
 * cached list and summary, then requests a first page of 20. A successful response updates the
 * count, clears the unread new-fans count and posts a MyNewFansEvent on the default EventBus. It
 * then replaces or appends the page, sets the list's footer state and writes the list and summary
 * back to the cache, while load-more pages onward from the last loaded fan's insert time.
 */
package com.midero.teaching.teacher;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.TipFragmentManager;
import com.midero.uplus.event.MyNewFansEvent;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.MyFansTop;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyFansDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView fansNumText;// 粉丝数量
	private KJListView listView;
	private TeacherListAdapter adapter;
	private List<FanDetailItem> fans;
	/**
	 * Paging cursor holding the insert time of the last loaded fan, sent as the start of the next
	 * load-more request; a refresh sends 0 instead.
	 */
	private long currentTimeStamp;
	private boolean hasMore;
	private String imagePrefix;
	/**
	 * Summary of the list (count, hasMore, image prefix and cursor), replaced by the cached
	 * summary on each refresh and written back by saveCache.
	 */
	private MyFansTop fansTop = new MyFansTop();
	private View topLayout;
	private View backView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		loadData();
	}

	private void initViews() {
		setContentView(R.layout.my_fans_detail_layout);
		fansNumText = (TextView) findViewById(R.id.fans_num_text);
		listView = (KJListView) findViewById(R.id.load_more_data_list_view);
		topLayout = findViewById(R.id.fans_top_ll);
		backView = findViewById(R.id.back_view);
		
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setUseInnerTipPage(true);
		listView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				//修改该界面存储数据时  清空消息
				UnreadManager.getInstance().setMyNewFansCount(0);
				// Posts the now-zero new-fans count together with the current total before the
				// network request starts, so subscribers see the cleared count at once.
				MyNewFansEvent event = new MyNewFansEvent();
				event.setNewFansNum(UnreadManager.getInstance()
						.getMyNewFansCount());
				event.setFansNum(UnreadManager.getInstance()
						.getFansCount());
				EventBus.getDefault().post(event);
				refreshData();
				
			}
			
			@Override
			public void onLoadMore() {
				loadMore();
				
			}
		});
		
		// Errors while setting up the empty-tip listener are caught and printed, so the screen
		// still opens without the custom empty text.
		try {
			listView.getEmptyTipFragmentManger().setListener(
					new TipFragmentManager.TipFragmentListener() {
						@Override
						public void onNoDataTip(TipFragment fragment) {
							fragment.setUpText(getString(R.string.my_fans_tip_top));
							fragment.setDownText(getString(R.string.my_fans_tip_down));
							fragment.setDownTextColor(getResources().getColor(R.color.text_color2));
							fragment.setDownTextSize(R.dimen.general_text_size_big);
						}
						
						@Override
						public void onLoadingTip(TipFragment tipFragment) {
						}
						
						@Override
						public void onNetErrorTip(TipFragment tipFragment) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		backView.setOnClickListener(this);
	}

	private void loadData() {
		listView.triggerRefresh();//进入页面后下拉刷新
	}

	private void refreshData() {
		// The cached list is painted first so the screen has content while the request runs; a
		// cached count of 0 shows "- -" in place of a number.
		applyCachedData();
		requestFans(0, false);
	}

	private void applyCachedData() {
		fans = loadCachedFans();
		fansTop = loadCachedFansTop();
		if (fansTop.fansCount == 0) {
			String wMessage = getResources().getString(
					R.string.my_fans_num_text, "- -");
			fansNumText.setText(wMessage);
		} else {
			showFansCount(fansTop.fansCount);
		}
		hasMore = fansTop.hasMore;
		currentTimeStamp = fansTop.currentTimeStamp;
		refreshAdapter();
	}

	private void loadMore() {
		requestFans(currentTimeStamp, true);
	}

	private void refreshAdapter() {
		// The adapter is created and attached on the first call only; later calls just swap its
		// list.
		if (adapter == null) {
			adapter = new TeacherListAdapter(this, fans);
			listView.setAdapter(adapter);
		} else {
			adapter.setItems(fans);
		}
	}

	private void requestFans(long fromTimeStamp, final boolean isLoadMore) {
		stopListLoading();
		TeacherManager.getInstance().requestFansList(fromTimeStamp,
				20, new OnResponseListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onResponse(NetResponse response) {
						if (NetResponse.isSucess(response)) {
							// 保存粉丝
							long fansNum = (long) response.getData("fans_num");
							showFansCount(fansNum);
							// 设置最新粉丝数量
							UnreadManager.getInstance().setMyNewFansCount(0);
							UnreadManager.getInstance().setFansCount(
									(int) fansNum);
							MyNewFansEvent event = new MyNewFansEvent();
							event.setNewFansNum(UnreadManager.getInstance()
									.getMyNewFansCount());
							event.setFansNum(UnreadManager.getInstance()
									.getFansCount());
							EventBus.getDefault().post(event);
							hasMore = (boolean) response.getData("hasMore");
							imagePrefix = (String) response
									.getData("image_prefix");

							fansTop.fansCount = fansNum;
							fansTop.hasMore = hasMore;
							fansTop.imagePrefix = imagePrefix;
							AppLogger.debug(TAG, "hasMore:" + hasMore + "  "
									+ imagePrefix);
							List<FanDetailItem> items = (List<FanDetailItem>) response
									.getData("result");
							// A null result leaves the list and its state untouched, but the
							// summary is still cached below.
							if (items != null) {
								// Load-more appends to the current list, while a refresh replaces
								// it and drops the cached items shown earlier.
								if (isLoadMore) {
									fans.addAll(items);
								} else {
									fans = items;
								}
								if (fans != null && fans.size() > 0) {
									// Example: if the last fan's insert time is 1500, the next
									// load-more requests from 1500.
									setCurrentTimeStamp(fans.get(
											fans.size() - 1).getInsertTime());
									fansTop.currentTimeStamp = currentTimeStamp;
									// The footer shows HAS_MORE or NO_MORE from the server's flag,
									// and NO_DATA when the merged list is empty.
									if (hasMore) {
										listView.applyState(isListEmpty(),
												KJListView.ListViewState.HAS_MORE);
									} else {
										listView.applyState(isListEmpty(),
												KJListView.ListViewState.NO_MORE);
									}
								} else {
									listView.applyState(isListEmpty(),
											KJListView.ListViewState.NO_DATA);
								}
								refreshAdapter();
							}
							saveCache();
						} else {
							// On failure the error state matches the request kind, the count text
							// falls back to the last known summary count, and a toast appears only
							// when rows are showing.
							if (isLoadMore) {// 加载数据失败会走这里
								listView.applyState(isListEmpty(),
										KJListView.ListViewState.LOAD_MORE_ERR);
							} else {// 请求数据失败
								listView.applyState(isListEmpty(),
										KJListView.ListViewState.REFRESH_ERR);
							}
							String wMessage;
							if(fansTop.fansCount == 0){
								wMessage = getResources().getString(
										R.string.my_fans_num_text, "- -");
							}else{
								wMessage = getResources().getString(
										R.string.my_fans_num_text , "" + fansTop.fansCount);
							}
							fansNumText.setText(wMessage);
							String errMsg = NetResponse.getDesc(response,
									getString(R.string.data_loaded_failed));
							showError(errMsg);
						}
					}
				});
	}

	private void showFansCount(long fansNum) {
		// A count of 0 hides the top layout but still writes "0" into the count text.
		if (fansNum == 0) {
			topLayout.setVisibility(View.GONE);
		} else {
			topLayout.setVisibility(View.VISIBLE);
		}
		String wMessage = getResources().getString(R.string.my_fans_num_text,
				"" + fansNum);
		fansNumText.setText(wMessage);
	}

	private boolean isListEmpty() {
		return fans == null || fans.size() == 0;
	}

	private void setCurrentTimeStamp(long currentTimeStamp) {
		this.currentTimeStamp = currentTimeStamp;
	}

	private List<FanDetailItem> loadCachedFans() {
		return TeacherManager.getInstance().getFansList();
	}

	private void saveFansTop(MyFansTop myFansTop) {
		TeacherManager.getInstance().setMyFans(myFansTop);
	}

	private MyFansTop loadCachedFansTop() {
		return TeacherManager.getInstance().getMyFans();
	}

	private void saveCache() {
		// Both the summary and the list go to TeacherManager, so the next refresh can paint them
		// before the network answers.
		AppLogger.debug(TAG, "myFansTop" + fansTop);
		saveFansTop(fansTop);
		TeacherManager.getInstance().setFansList(fans);
	}

	private void showError(String message) {
		// With an empty list no toast is shown, and the error is left to the state set by
		// applyState.
		if (!isListEmpty()) {
			showToast(message);
		}
	}

	private void stopListLoading() {
		listView.hideEmptyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			onBackPressed();
			break;
		}
	}
}
