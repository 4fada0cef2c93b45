/*
 * Extends ListView with pull-to-refresh, load-more and an empty-state row. Drags move the header's
 * top margin or the footer's bottom margin. Release starts a refresh or a load through
 * OnRefreshListener, then a Scroller animates the margin back, and computeScroll applies it each
 * frame. onScroll also starts a load when the user nears the end of the list. Callers end a
 * request through setListViewState or the stop methods, which record listViewState, show or hide
 * the empty row and tips, and reset the header and footer. The footer and empty row are attached
 * only in setAdapter.
 */
package com.midero.uplus.widget.refreshlistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.midero.teaching.activity.TipFragmentManager;
import com.midero.uplus.util.AppLogger;

public class KJListView extends ListView implements AbsListView.OnScrollListener {

	private static String TAG = "KJListView";

	private Context context;

	/**
	 * A value of -1 means no gesture is being tracked. Up and cancel events reset it, and the next
	 * event seen stores its raw Y.
	 */
	private float lastTouchY = -1;

	/**
	 * totalItemCount from the last onScroll call, which counts header and footer rows too.
	 */
	private int itemTotalCount;

	private int visibleItemCount;

	private Scroller scroller;

	private OnScrollListener scrollListener;

	private boolean pullRefreshEnable = true;

	private boolean refreshing = false;

	private KJListHeader headerView;

	private RelativeLayout headView;

	private TextView refreshTimeText;

	private boolean pullLoadEnable = false;

	private boolean loadingMore = false;

	private KJListFooter loadMoreFooter;

	private RelativeLayout footerView;

	private boolean footerAdded = false;

	private OnRefreshListener refreshListener;

	/**
	 * Tells computeScroll whether the Scroller's Y goes to the header's top margin or to the
	 * footer's bottom margin. It is set just before each startScroll.
	 */
	private ScrollBackMode scrollBackMode;

	private ListViewState listViewState = ListViewState.NO_MORE;
	private int selectedPosition = -1;

	private KJListEmptyView emptyView;

	private TipFragmentManager emptyTipManager;

	/**
	 * Only when this is true does applyState show or hide the empty row and tips, or stop refresh
	 * and load-more. It is set only by setUseInnerTipPage(true).
	 */
	private boolean useInnerTipPage;
	private EmptyViewChecker emptyViewChecker;

	public interface EmptyViewChecker {
		boolean needShowEmptyView();
	}

	enum ScrollBackMode {
		SCROLLBACK_HEADER, SCROLLBACK_FOOTER
	}

	public KJListView(Context context) {
		super(context);
		initView(context);
	}

	public KJListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public KJListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Passes the height from the measure spec to the empty row, so a shown empty row fills the
		// list. For example, a 1600 px spec gives it 1600 px.
		int lp = MeasureSpec.getSize(heightMeasureSpec);
		emptyView.setViewHeight(lp);
		emptyView.invalidate();
	}

	private void initView(Context context) {
		this.context = context;
		// Clears AdapterView's own empty view. Emptiness is shown by the emptyView footer row
		// instead.
		setEmptyView(null);
		scroller = new Scroller(context, new DecelerateInterpolator());
		// Registers this object with the superclass, so scroll callbacks arrive here. The
		// overridden setOnScrollListener only stores the outside listener, which is then called
		// from onScroll and onScrollStateChanged.
		super.setOnScrollListener(this);

		headerView = new KJListHeader(context);
		headView = headerView.contentLayout;
		refreshTimeText = headerView.timeText;

		addHeaderView(headerView, null, false);
		// Moves the header content up by its own height, which hides it until the user drags.
		headerView.setTopMargin(-headerView.getVisibleHeight());

		loadMoreFooter = new KJListFooter(this.context);
		loadMoreFooter.setClickable(false);

		footerView = loadMoreFooter.contentLayout;

		emptyView = new KJListEmptyView(context);

	}

	public void setUseInnerTipPage(boolean useInnerTipPage) {
		// Passing false does nothing, so once switched on, the inner tip page stays on.
		if (useInnerTipPage) {
			try {
				emptyTipManager = new TipFragmentManager(context,
						emptyView.getEmptyContent());
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.useInnerTipPage = useInnerTipPage;
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// This guard keeps repeated setAdapter calls from adding the rows twice. The load-more
		// footer goes first and the empty row last, and the footer starts collapsed.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(loadMoreFooter, null, false);
			setPullLoadEnable(false);
			addFooterView(emptyView, null, false);
		}
		super.setAdapter(adapter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastTouchY == -1) {
			lastTouchY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastTouchY = ev.getRawY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// deltaY is positive when the finger moves down.
			final float deltaY = ev.getRawY() - lastTouchY;
			lastTouchY = ev.getRawY();
			// The header follows the finger only at the top of the list, and only while it is
			// partly shown or the drag goes down. Dividing by 1.8 adds resistance: a 90 px drag
			// moves the margin by 50 px.
			if (getFirstVisiblePosition() == 0
					&& (headerView.getTopMargin() > -headerView
							.getVisibleHeight() || deltaY > 0.0F)) {
				moveHeader(deltaY / 1.8F);
				notifyHeaderScroll();
			} else if (getFirstVisiblePosition() != 0
					&& getLastVisiblePosition() == itemTotalCount - 1
					&& (loadMoreFooter.getBottomMargin() > 0 || deltaY < 0.0F)) {
				// Pulling up at the end of a list that is scrolled away from the top grows the
				// footer margin. For example, a 36 px upward move adds 20 px.
				moveFooter(-deltaY / 1.8F);
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			lastTouchY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A refresh starts only if the header was pulled past its full height, which makes
				// the top margin above 0. scrollHeaderBack then parks the header or hides it.
				if (pullRefreshEnable && headerView.getTopMargin() > 0) {
					startRefresh();
				}
				scrollHeaderBack();
			} else if (itemTotalCount != 0
					&& getLastVisiblePosition() >= itemTotalCount - 2) {
				// On release, load-more starts only as a retry after LOAD_MORE_ERR, and only when
				// the footer was pulled more than 124 px. Normal loading starts from onScroll.
				if (listViewState == ListViewState.LOAD_MORE_ERR
						&& loadMoreFooter.getBottomMargin() > 124) {
					startLoadMore();
				}
				scrollFooterBack();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, its current Y goes to the margin chosen by scrollBackMode.
		// postInvalidate schedules another frame, so this method repeats until the animation ends.
		if (scroller.computeScrollOffset()) {
			if (scrollBackMode == ScrollBackMode.SCROLLBACK_HEADER) {
				headerView.setTopMargin(scroller.getCurrY());
			} else {
				loadMoreFooter.setBottomMargin(scroller.getCurrY());
			}
			postInvalidate();
			notifyHeaderScroll();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.itemTotalCount = totalItemCount;
		this.visibleItemCount = visibleItemCount;
		// Starts a load when the end is within five rows. For example, with 50 rows, the first
		// visible at 40 and 6 visible, 46 >= 45 starts a load. It is skipped while loading, after
		// LOAD_MORE_ERR, or at the top of the list.
		if (totalItemCount != 0 && !loadingMore
				&& listViewState != ListViewState.LOAD_MORE_ERR
				&& getFirstVisiblePosition() != 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
			startLoadMore();
		}
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	private void notifyHeaderScroll() {
		// Only a listener that also implements HeaderScrollListener hears about header movement,
		// on each drag step and each scroll-back frame.
		if (scrollListener instanceof HeaderScrollListener) {
			((HeaderScrollListener) scrollListener).onHeaderScroll(this);
		}
	}

	public static interface HeaderScrollListener extends OnScrollListener {
		void onHeaderScroll(View view);
	}

	private void moveHeader(float deltaY) {
		headerView.setTopMargin((int) deltaY + headerView.getTopMargin());
		if (pullRefreshEnable && !refreshing) {
			if (headerView.getTopMargin() > 0) {
				headerView.setState(KJListHeader.HeaderState.STATE_READY);
			} else {
				headerView.setState(KJListHeader.HeaderState.STATE_NORMAL);
			}
		}
		// Keeps the list pinned to its first row while the header is dragged.
		setSelection(0);
	}

	private void scrollHeaderBack() {
		int topMargin = headerView.getTopMargin();
		// Nothing happens once the header is fully hidden. The target is margin 0 while refreshing
		// and -height otherwise. For example, with a 180 px header at margin 60, it scrolls by -60
		// when refreshing and by -240 when not, over 400 ms.
		if (topMargin > -headerView.getVisibleHeight()) {
			int destY = -headerView.getVisibleHeight();
			if (refreshing && topMargin > -headerView.getVisibleHeight()) {
				destY = 0;
			}
			scrollBackMode = ScrollBackMode.SCROLLBACK_HEADER;
			scroller.startScroll(0, topMargin, 0, destY - topMargin, 400);
			invalidate();
		}
	}

	private void resetHeaderMargin() {
		headerView.setTopMargin(0);
		invalidate();
	}

	private void resetFooterMargin() {
		loadMoreFooter.setBottomMargin(0);
		invalidate();
	}

	private void moveFooter(float deltaY) {
		setVerticalScrollBarEnabled(false);
		int distance = (int) deltaY + loadMoreFooter.getBottomMargin();
		if (pullLoadEnable && !loadingMore) {
			// 124 px is the same threshold that onTouchEvent checks on release before a retry.
			if (distance > 124) {
				loadMoreFooter.setState(KJListFooter.FooterState.STATE_READY);
			} else {
				loadMoreFooter.setState(KJListFooter.FooterState.STATE_NORMAL);
			}
		}
		loadMoreFooter.setBottomMargin(distance);
	}

	private void scrollFooterBack() {
		int distance = loadMoreFooter.getBottomMargin();
		if (distance > 0) {
			scrollBackMode = ScrollBackMode.SCROLLBACK_FOOTER;
			int duration = 400;
			if (!pullLoadEnable) {
			}
			scroller.startScroll(0, distance, 0, -distance, duration);
			invalidate();
		}
		setVerticalScrollBarEnabled(true);
	}

	private void startLoadMore() {
		// startLoadMore does nothing while a load runs or while load-more is disabled, so the list
		// must be in HAS_MORE before loading can start. loadingMore stays true until
		// finishLoadMore or setPullLoadEnable(true) clears it.
		if (loadingMore || !pullLoadEnable) {
			return;
		}
		loadingMore = true;
		loadMoreFooter.setState(KJListFooter.FooterState.STATE_LOADING);
		if (refreshListener != null) {
			refreshListener.onLoadMore();
		}
	}

	public RelativeLayout getHeadView() {
		return headView;
	}

	public RelativeLayout getFooterView() {
		return footerView;
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setNormalText(String text) {
		headerView.setNormal(text);
	}

	public void setReady(String text) {
		headerView.setReady(text);
	}

	public void setRefreshingText(String text) {
		headerView.setRefreshing(text);
	}

	public void setLoadMoreText(String text) {
		loadMoreFooter.setRefreshing(text);
	}

	public void setRefreshTime(String text) {
		refreshTimeText.setText(text);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!pullRefreshEnable) {
			// This only hides the content. Drags still move the header margin, but release no
			// longer starts a refresh, and triggerRefresh still works.
			headView.setVisibility(INVISIBLE);
		} else {
			headView.setVisibility(VISIBLE);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (!pullLoadEnable) {
			loadMoreFooter.hideFooter();
			loadMoreFooter.setOnClickListener(null);
		} else {
			// Enabling clears loadingMore, so a new load can start, and restores the 62dp footer.
			loadingMore = false;
			loadMoreFooter.showFooter();
			loadMoreFooter.setState(KJListFooter.FooterState.STATE_NORMAL);
		}
	}

	public void stopAll() {
		stopRefresh();
		stopLoadMore();
	}

	public void stopRefresh() {
		finishRefresh(false);
	}

	public void finishRefresh(boolean immediate) {
		if (refreshing) {
			refreshing = false;
			headerView.setState(KJListHeader.HeaderState.STATE_NORMAL);
			if (immediate) {
				resetHeaderMargin();
			} else {
				scrollHeaderBack();
			}
		}
	}

	public void stopAllWithScroll() {
		finishRefresh(true);
		finishLoadMore(true);
	}

	public void triggerRefresh() {
		// The header is fully exposed only if no refresh is running. startRefresh then returns
		// early for an ongoing refresh, so the listener is not called twice.
		if (!refreshing) {
			headerView.setTopMargin(0);
		}
		setSelection(0);
		startRefresh();
	}

	private void startRefresh() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		// Starting a refresh resets listViewState, which clears LOAD_MORE_ERR so the automatic
		// load-more in onScroll can fire again.
		listViewState = ListViewState.NORMAL_STATE;
		headerView.setState(KJListHeader.HeaderState.STATE_REFRESHING);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void setListViewState(ListViewState state) {
		// Without a checker, the empty row is requested on every state change.
		if (emptyViewChecker != null) {
			applyState(emptyViewChecker.needShowEmptyView(), state);
		} else {
			applyState(true, state);
		}
	}

	public void applyState(boolean isEmptyViewShown, ListViewState state) {
		AppLogger.debug(TAG, "needShowEmptyView:" + isEmptyViewShown + " listViewState:" + state);
		// When useInnerTipPage is false, only the state is recorded, and refresh and load-more
		// indicators are not stopped here.
		this.listViewState = state;
		if (useInnerTipPage) {
			if (isEmptyViewShown) {
				emptyView.show();
			} else {
				emptyView.hide();
			}
			// The flag is read back after show or hide, so tips appear only when the empty row is
			// visible.
			boolean isShowing = emptyView.isShowing();
			switch (listViewState) {
			case REFRESH_ERR: {
				if (isShowing) {
					emptyTipManager.showTip("NetWorkError");
				}
				stopRefresh();
				break;
			}
			case LOAD_MORE_ERR: {
				if (isShowing) {
					emptyTipManager.showTip("NetWorkError");
				}
				stopLoadMore();
				break;
			}
			case NO_DATA: {
				if (isShowing) {
					emptyTipManager.showTip("No_Data");
				}
				stopRefresh();
				break;
			}
			case HAS_MORE: {
				stopRefresh();
				setPullLoadEnable(true);
				break;
			}
			case NO_MORE: {
				stopRefresh();
				setPullLoadEnable(false);
				break;
			}
			case NORMAL_STATE: {
				// NORMAL_STATE hides the empty row even if it was just shown above, then stops
				// both refresh and load-more.
				emptyView.hide();
				stopAll();
				break;
			}
			case CLEAR_EMPTY_VIEW: {
				emptyView.hide();
				break;
			}
			}
		}
	}

	public void stopLoadMore() {
		finishLoadMore(false);
		updateFooterState();
	}

	public void finishLoadMore(boolean immediate) {
		// The footer state is refreshed even when no load was running.
		if (loadingMore) {
			loadingMore = false;
			if (immediate) {
				resetFooterMargin();
			} else {
				scrollFooterBack();
			}
		}
		updateFooterState();
	}

	private void updateFooterState() {
		switch (listViewState) {
		case REFRESH_ERR:
		case LOAD_MORE_ERR: {
			loadMoreFooter.setState(KJListFooter.FooterState.STATE_NET_ERR);
			// After an error the footer shows the network-error hint and becomes tappable to
			// retry. The retry still needs pullLoadEnable, and disabling load-more removes the
			// listener.
			loadMoreFooter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
			break;
		}
		// NO_MORE and NO_DATA leave the footer as it is. NO_MORE has already collapsed it through
		// setPullLoadEnable(false).
		case NO_MORE:
		case NO_DATA: {
			break;
		}
		case HAS_MORE: {
			loadMoreFooter.setState(KJListFooter.FooterState.STATE_NORMAL);
			break;
		}
		default:
			loadMoreFooter.setState(KJListFooter.FooterState.STATE_NORMAL);
			break;
		}
	}

	public int getEmptyViewContent() {
		return emptyView.getEmptyContent();
	}

	@Override
	public ViewGroup getEmptyView() {
		return emptyView.getEmptyView();
	}

	public void showEmptyView() {
		emptyView.show();
	}

	public void hideEmptyView() {
		emptyView.hide();
	}

	public TipFragmentManager getEmptyTipFragmentManger() {
		return emptyTipManager;
	}

	public void setOnCheckIfNeedShowEmptyView(EmptyViewChecker checker) {
		this.emptyViewChecker = checker;
	}

	public static enum ListViewState {
		NORMAL_STATE, ON_LOADING_DATA, LOAD_MORE_ERR, REFRESH_ERR, HAS_MORE, NO_MORE, NO_DATA, CLEAR_EMPTY_VIEW
	}


}
