/*
 * Shows the card packages for one phase in a pull-to-refresh list, along with a count of activated
 * cards and a link to the card instructions. On each resume it first fills the list from the copy
 * cached in StudentManager, then asks the list view to trigger a refresh; the list's onRefresh
 * callback calls requestCardPackages, which queries the server, caches the result back in
 * StudentManager and redraws through updateView. setViewState switches between no tip, a
 * no-balance tip and an error tip, which are child fragments placed into the list view's
 * empty-view container. The fields loaded and emptyTipShown are shared by the response handler,
 * updateView and isListEmpty to decide whether an empty result shows a placeholder card, the error
 * tip or a toast.
 */
package com.midero.uplus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.CardPackageDetailActivty;
import com.midero.teaching.student.CardPackageListAdapter;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.manager.PagedList;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.model.CardPackage;
import com.midero.uplus.model.StudentCardPackageList;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener only for the what-is-card image, and onClick dispatches by view id.
 */
public class DetailedCardPackageListFragment extends BaseFragment implements
		View.OnClickListener {
	private KJListView listView;
	private CardPackageListAdapter adapter;
	private TextView activateCountView;
	private ImageView whatIsCardView;
	/**
	 * Backing list handed to the adapter at creation; its items are replaced by both the local
	 * cache load and the server response.
	 */
	private PagedList<CardPackage> cardPackageList;
	/**
	 * Phase whose packages are shown, read from the extra_phase_id argument (0 if there are no
	 * arguments) and used as the key for both the StudentManager cache and the server query.
	 */
	private int phaseId;
	private FrameLayout tipContent;
	/**
	 * Set once any server response succeeds and never reset; updateView needs it before showing
	 * the placeholder card, and setViewState(2) hides tips instead of showing the error tip once
	 * it is true.
	 */
	private boolean loaded = false;
	private TipFragment tipFragment;
	private TipFragment errorTipFragment;
	private CouponListFragment.CouponStateListener emptyListener;
	/**
	 * True while the placeholder card is shown; onRefresh clears it, and isListEmpty treats a
	 * shown placeholder as not empty, so a failed request then toasts instead of showing the error
	 * tip.
	 */
	private boolean emptyTipShown = false;

	/**
	 * Passes phaseId through the fragment arguments so onCreate can read it back even when the
	 * system recreates the fragment.
	 */
	public static final DetailedCardPackageListFragment newInstance(int phaseId) {
		DetailedCardPackageListFragment frg = new DetailedCardPackageListFragment();
		Bundle bundle = new Bundle(1);
		bundle.putInt("extra_phase_id", phaseId);
		frg.setArguments(bundle);
		return frg;
	}

	public DetailedCardPackageListFragment() {
		// Created in the constructor so initViews and loadLocalData can use it before any request
		// has run.
		cardPackageList = new PagedList<CardPackage>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			this.phaseId = bundle.getInt("extra_phase_id");
		}
		cardPackageList.setThreshold(20);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.detailed_card_pkg_frg, container,
				false);
		initViews(v);
		return v;
	}

	private void initViews(View v) {
		activateCountView = (TextView) v
				.findViewById(R.id.activate_card_count);
		whatIsCardView = (ImageView) v.findViewById(R.id.what_is_card);
		listView = (KJListView) v.findViewById(R.id.list_view);
		tipContent = (FrameLayout) v.findViewById(R.id.tip_content);
		// The adapter starts with the current items; refreshAdapter hands it the list again after
		// each change through setCardPackages.
		adapter = new CardPackageListAdapter(getActivity(),
				cardPackageList.getItems());
		adapter.setListMode(phaseId);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Clears the placeholder flag so the new result is judged afresh.
				emptyTipShown = false;
				requestCardPackages();
			}

			@Override
			public void onLoadMore() {

			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int clickedPosition,
					long id) {
				AppLogger.debug(tag, "onItemClick position:" + clickedPosition);
				// Click positions include the list's header views, so they are subtracted to index
				// cardPackageList; for example, with one header, clicking position 1 opens item 0.
				int position = clickedPosition - listView.getHeaderViewsCount();
				CardPackage cardPackage = cardPackageList.get(position);
				// The null check keeps a click from opening the detail screen when no package
				// comes back for that position.
				if (cardPackage != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							CardPackageDetailActivty.class);
					Bundle bundle = new Bundle();
					// The package travels to the detail activity as a Serializable extra under
					// key_card_package.
					bundle.putSerializable("key_card_package", cardPackage);
					intent.putExtras(bundle);
					getActivity().startActivity(intent);
				}
			}
		});
		listView.setPullRefreshEnable(true);
		// Load-more stays off here and after every redraw, matching the empty onLoadMore.
		listView.setPullLoadEnable(false);
		// getString needs an attached activity, so it is guarded by isAdded; the count shows 0
		// until data arrives.
		if(isAdded()){
			activateCountView.setText(getString(R.string.activate_card_count, 0));
		}
		whatIsCardView.setOnClickListener(this);
	}

	/**
	 * Returns true when StudentManager has no cached list for this phase, meaning a server request
	 * is still needed; otherwise it shows the cached packages and activation count and returns
	 * false. reloadData ignores the result and refreshes in either case.
	 */
	public boolean loadLocalData() {
		boolean needRequest= true;
		StudentCardPackageList localCardPackageList = StudentManager
				.getInstance().getCardPackageList(phaseId);
		if (localCardPackageList != null) {
			cardPackageList.setItems(localCardPackageList.getPkgList());
			if(isAdded()){
				activateCountView.setText(getString(R.string.activate_card_count,
						localCardPackageList.getActivateCount()));
			}
			updateView();
			needRequest = false;
		}
		return needRequest;
	}

	/**
	 * Shows cached data first so the screen fills at once, then refresh redraws and asks the list
	 * view to trigger a refresh that fetches fresh data.
	 */
	private void reloadData() {
		loadLocalData();
		refresh();
	}

	/**
	 * Called from updateView before any placeholder is set, so the adapter shows the real items
	 * unless updateView then swaps them out.
	 */
	private void refreshAdapter() {
		adapter.setCardPackages(cardPackageList.getItems());
		adapter.notifyDataSetChanged();
		listView.setPullLoadEnable(false);
	}

	private void requestCardPackages() {
		AppLogger.debug(tag, "startToGetNewPosts");
		// Hides any tip before the request starts.
		setViewState(0);
		OnResponseListener listener = new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				// Ends the pull animation whatever the outcome.
				listView.stopRefresh();
				if (NetResponse.isSucess(response)) {
					// A success with a null result still counts as loaded, so updateView may then
					// show the placeholder.
					loaded = true;
					Object obj = response.getData("result");
					if(obj!=null){
						StudentCardPackageList localCardPackageList = (StudentCardPackageList) obj;
						// Caches the response for this phase so loadLocalData can show it on the
						// next resume.
						StudentManager.getInstance().setCardPackageList(
								phaseId, localCardPackageList);
						if(isAdded()){
							activateCountView.setText(getString(
									R.string.activate_card_count, localCardPackageList
											.getActivateCount()));
						}
						List<CardPackage> localPkgList = localCardPackageList
								.getPkgList();
						// A null package list keeps the previous items.
						if (localPkgList != null) {
							cardPackageList.setItems(localPkgList);
						}
					}
					
					updateView();
				} else if (isListEmpty()) {
					setViewState(2);
				} else {
					String msg = NetResponse.getDesc(response,
							ResourceCache.getString(R.string.data_loaded_failed));
					showToast(msg);
				}
			}
		};
		StudentManager.getInstance().queryCardsByPhase(1,0,0,phaseId,listener);
	}

	/**
	 * Counts as empty only when there are no items and the placeholder isn't showing.
	 */
	private boolean isListEmpty() {
		return this.cardPackageList.size() == 0 && !emptyTipShown;
	}

	private void stopRefresh() {
		// Does nothing before initViews has set listView or while detached; otherwise asks the
		// list view to start a pull refresh.
		if (listView == null || !isAdded())
			return;
		AppLogger.debug(tag, "list view pull refresh");
		listView.triggerRefresh();
	}

	private boolean isDataReady() {
		return true;
	}

	/**
	 * Redraws the current items first, then triggers a refresh through the list view.
	 */
	public void refresh() {
		if (isDataReady()) {
			updateView();
			stopRefresh();
		}
	}

	/**
	 * Items present: tips are hidden. No items after a successful load: the adapter is swapped to
	 * a one-card placeholder while cardPackageList stays empty. No items before any success: the
	 * screen is left as it is.
	 */
	private void updateView() {
		if(isAdded()){
			refreshAdapter();
			List<CardPackage> list = cardPackageList.getItems();
			AppLogger.debug(tag, "refreshView flag!");
			if (list != null && list.size() > 0) {
				setViewState(0);
			} else if (loaded) {
				setViewState(0);
				// Nothing was returned: show a single placeholder card with no balance
				List<CardPackage> mockList = new ArrayList<CardPackage>();
				CardPackage cardPackage = new CardPackage();
				cardPackage.setCardType(1);
				cardPackage.setBalance(0);
				cardPackage.setPeriod(0);
				cardPackage.setCardState(2);
				mockList.add(cardPackage);
				// Only the adapter gets the placeholder, so item clicks still look up
				// cardPackageList.
				adapter.setCardPackages(mockList);
				adapter.notifyDataSetChanged();
				listView.setPullLoadEnable(false);
				// Marks the placeholder so isListEmpty won't report empty while it is shown.
				emptyTipShown = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, so data is fetched again each time it becomes
		// visible.
		reloadData();
	}

	/**
	 * Built lazily once and reused; its lower text opens the recharge screen for this phase. It is
	 * reached through setViewState(1).
	 */
	private void showNoBalanceTip() {
		tipContent.setVisibility(View.VISIBLE);
		// Tells the listener the content area now shows a tip.
		if (emptyListener != null) {
			emptyListener.onContentChanged(true);
		}
		if (tipFragment == null) {
			tipFragment = new TipFragment();
			tipFragment.setImageRes(R.drawable.icon_data_null);
			tipFragment
					.setUpTextSize(R.dimen.general_text_size_middle);
			tipFragment.setUpText(ResourceCache
					.getString(R.string.no_balance_find));
			tipFragment
					.setDownText(ResourceCache.getString(R.string.hurry_up_to_buy));
			tipFragment.setDownClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openPhaseRecharge(getActivity(), phaseId);
				}
			});
		}
		showTip(tipFragment);
	}

	private void showErrorTip() {
		tipContent.setVisibility(View.VISIBLE);
		if (emptyListener != null) {
			emptyListener.onContentChanged(true);
		}
		// Built lazily on first failure and reused after that.
		if (errorTipFragment == null) {
			errorTipFragment = new TipFragment();
			errorTipFragment
					.setImageRes(R.drawable.icon_data_empty_or_net_error);
			errorTipFragment.setUpText(getString(R.string.teacher_list_error));
		}
		showTip(errorTipFragment);
	}

	private void showTip(Fragment fragment) {
		// Skips a fragment that is already added, so repeated calls don't stack transactions;
		// commitAllowingStateLoss lets this run from a network callback even after state has been
		// saved.
		if (fragment != null && !fragment.isAdded()) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction tt = fm.beginTransaction();
			tt.replace(listView.getEmptyViewContent(), fragment);
			tt.commitAllowingStateLoss();
			listView.showEmptyView();
		}
	}

	private void hideTip(Fragment fragment) {
		// Removes the fragment only if it is attached, then hides the list's empty view.
		if (fragment != null && fragment.isAdded()) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction tt = fm.beginTransaction();
			tt.remove(fragment);
			tt.commitAllowingStateLoss();
			listView.hideEmptyView();
		}
	}

	private void hideTipView() {
		this.tipContent.setVisibility(View.GONE);
		if (emptyListener != null) {
			emptyListener.onContentChanged(false);
		}
		// Both tip fragments are hidden because either one may be showing.
		hideTip(tipFragment);
		hideTip(errorTipFragment);
	}

	// 0: hide tips, 1: no-balance tip, 2: error tip unless data was already loaded
	private void setViewState(int state) {
		// Tips are child fragments, so nothing runs while the fragment is detached.
		if (!isAdded())
			return;
		switch (state) {
		case 0:
			hideTipView();
			break;
		case 1:
			showNoBalanceTip();
			break;
		case 2:
			// After an earlier success, a later failure keeps the list and hides the error tip.
			if (!loaded) {
				showErrorTip();
			} else {
				hideTipView();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the info image is registered, and it opens the card instructions web page with a
		// localized title.
		case R.id.what_is_card:
			ActivityNavigator.openWebPage(getActivity(), UrlHelper.getCardInstructionUrl(), ResourceCache.getString(R.string.title_card_instruction));
			break;

		default:
			break;
		}
	}
}
