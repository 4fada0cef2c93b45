/*
 * Shows coupon products from StudentManager.getCouponList in a pull-to-refresh list, kept in a
 * PagedList with threshold 20. A pull refresh, triggered on every resume through refresh, replaces
 * the items with a first request. Load-more passes the last item's convert time and appends. After
 * each change updateList rebinds the adapter and sets load-more from
 * products.isThresholdReached(). switchTipState then chooses among the list, a no-coupon tip and
 * an error tip shown in the list's empty-view area. When both states are 1, a successful refresh
 * also marks "my_coupon" read and posts an XmppMessageEvent on EventBus.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.midero.teaching.R;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.adapter.ProductListAdapter;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.PagedList;
import com.midero.uplus.model.Product;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CouponListFragment extends BaseFragment {

    private KJListView listView;
    private ProductListAdapter adapter;
    private FrameLayout tipContent;

    /**
     * Both tips are built on first use and then reused.
     */
    private TipFragment noCouponTip;
    private TipFragment errorTip;
    /**
     * Told false when the list has items and true whenever a tip is shown.
     */
    private CouponStateListener stateListener;
    /**
     * Keeps the no-coupon tip from showing on the first updateList call, which refresh makes
     * before any data has loaded; any attached updateList call clears it.
     */
    private boolean firstLoad = true;
    /**
     * Passed to the adapter; defaults to 0 when not supplied.
     */
    private float totalPrice;
    /**
     * Sent with every query; it stays -2 unless an argument sets it.
     */
    private int category = -2;

    private int couponListState = 0;
    private int productUsedState;
    // 是否可以选择优惠券
    private boolean canCheckCoupon = false;

    /**
     * The single item store; the adapter gets its item list on creation and after each change.
     */
    private PagedList<Product> products = new PagedList<Product>();

    /**
     * This form omits price and category, so onCreate falls back to 0 and -2.
     */
    public static CouponListFragment newInstance(int couponListState, int productStateIsUsed, boolean canCheckCoupon) {
        final CouponListFragment fragement = new CouponListFragment();
        final Bundle args = new Bundle(3);
        args.putInt("coupon_list_state", couponListState);
        args.putInt("product_used_state", productStateIsUsed);
        args.putBoolean("can_check_coupon_state", canCheckCoupon);
        fragement.setArguments(args);
        return fragement;
    }

    public static CouponListFragment newInstance(int couponListState, int productStateIsUsed, boolean canCheckCoupon, float totalPrice, int category) {
        final CouponListFragment fragement = new CouponListFragment();
        final Bundle args = new Bundle(5);
        args.putInt("coupon_list_state", couponListState);
        args.putInt("product_used_state", productStateIsUsed);
        args.putBoolean("can_check_coupon_state", canCheckCoupon);
        args.putFloat("total_price", totalPrice);
        args.putInt("category", category);
        fragement.setArguments(args);
        return fragement;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            couponListState = getArguments().getInt("coupon_list_state", 0);
            productUsedState = getArguments().getInt("product_used_state", 1);
            canCheckCoupon = getArguments().getBoolean("can_check_coupon_state", false);
            totalPrice = getArguments().getFloat("total_price", 0);
            category = getArguments().getInt("category", -2);
            AppLogger.debug(tag,"category:::"+category);
        }
        // Matches the page size of 20 used in both queries; isThresholdReached then drives
        // load-more.
        products.setThreshold(20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.coupon_list_frag,
                container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume.
        refresh();
    }

    private void pullRefresh() {
        // Skipped while there is no view or the fragment is detached.
        if (listView != null && isAdded()) {
            AppLogger.debug(tag, "list view pull refresh");
            listView.triggerRefresh();
        }
    }

    /**
     * Shows the current items first, then starts a pull refresh whose listener calls
     * loadNewCoupons.
     */
    public void refresh() {
        updateList();
        pullRefresh();
    }

    private void initViews(View main) {
        tipContent = (FrameLayout) main.findViewById(R.id.tip_content);
        listView = (KJListView) main.findViewById(R.id.list_view);

        // Created once here; later data arrives through setProducts in refreshAdapter.
        adapter = new ProductListAdapter(getActivity(), productUsedState, canCheckCoupon, products.getItems(), totalPrice);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewCoupons();
            }

            @Override
            public void onLoadMore() {
                loadMore();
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

    }

    /**
     * On success the items are replaced, and a missing result clears the list. On failure the
     * error tip appears only if the list is empty; otherwise a toast is shown and the current
     * items stay.
     */
    private void loadNewCoupons() {
        AppLogger.debug(tag, "startToGetNewPosts");
        switchTipState(0);
        OnResponseListener listener = new OnResponseListener() {

            @Override
            public void onResponse(NetResponse res) {
                // The refresh indicator stops before any check, so failures stop it too.
                listView.stopRefresh();
                if (NetResponse.isSucess(res)) {
                    Object o = res.getData("result");
                    if (o != null) {
                        List<Product> productList = (List<Product>) o;
                        products.setItems(productList);
                    } else {
                        products.setItems(null);
                    }
                    postMyCouponEvent();
                    updateList();
                } else {
                    if (isListEmpty()) {
                        switchTipState(2);
                    } else {
                        String failedDesc = NetResponse.getDesc(res,
                                ResourceCache.getString(R.string.data_loaded_failed));
                        showToast(failedDesc);
                    }
                }
            }
        };
        // A first page of 20 starting from 0.
        StudentManager.getInstance().getCouponList(couponListState, productUsedState, 0, 20, category, listener);
    }

    /**
     * Does nothing while detached. With items it hides tips and reports non-empty; with none it
     * shows the no-coupon tip, except on the first call.
     */
    private void updateList() {
        if (isAdded()) {
            refreshAdapter();
            List<Product> productList = products.getItems();
            if (productList != null && productList.size() > 0) {
                switchTipState(0);
                if (stateListener != null) {
                    stateListener.onContentChanged(false);
                }
            } else {
                if (!firstLoad) {
                    switchTipState(1);
                }
            }
            firstLoad = false;
        }
    }

    private void refreshAdapter() {
        adapter.setProducts(products.getItems());
        adapter.notifyDataSetChanged();
        // Load-more visibility follows the PagedList after every rebind.
        listView.setPullLoadEnable(products.isThresholdReached());
    }

    /**
     * The next page is keyed by the last item's convert time. With an empty list no request is
     * sent and the footer just stops.
     */
    private void loadMore() {
        AppLogger.debug(tag, "startToLoadMore");
        OnResponseListener listener = new OnResponseListener() {
            @Override
            public void onResponse(NetResponse res) {
                if (NetResponse.isSucess(res)) {
                    List<Product> productList = null;
                    Object o = res.getData("result");
                    if (o != null) {
                        productList = (List<Product>) o;
                        AppLogger.debug(tag, "getListSize = "
                                + UplusUtils.safeListSize(productList));
                    }
                    // Appends even when the result was missing, in which case productList is null.
                    products.appendItems(productList);
                    updateList();
                } else {
                    listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
                    String failedDesc = NetResponse.getDesc(res,
                            ResourceCache.getString(R.string.data_loaded_failed));
                    showToast(failedDesc);
                }
                // The footer stops after both outcomes.
                listView.stopLoadMore();
            }
        };
        if (products.size() > 0) {
            StudentManager.getInstance().getCouponList(couponListState, productUsedState, products.last().getConvertTime(), 20, category, listener);
        } else {
            listView.stopLoadMore();
        }
    }

    private boolean isListEmpty() {
        return products.size() == 0;
    }

    /**
     * The tip text is set only when the fragment is first built, so later state changes do not
     * alter it. The lower link appears only when both states are 1, and it resets to the home
     * page.
     */
    private void showNoCouponTip() {
        tipContent.setVisibility(View.VISIBLE);
        if (stateListener != null) {
            stateListener.onContentChanged(true);
        }
        if (noCouponTip == null) {
            noCouponTip = new TipFragment();

            noCouponTip.setImageRes(R.drawable.icon_data_null);
            if (productUsedState == 1) {
                noCouponTip.setUpText(getString(R.string.no_coupon_or_card_found));
                if(productUsedState == 1 && couponListState == 1) {
                    noCouponTip.setDownText(getString(R.string.see_new_preferencial));
                }
            } else {
                noCouponTip.setUpText(getString(R.string.no_used_coupon_found));
            }
            noCouponTip.setUpTextSize(R.dimen.general_text_size_middle);

            noCouponTip.setDownClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.resetAndOpenHomeUrl(getActivity());
                }
            });
        }
        showFragment(noCouponTip);
    }

    private void showErrorTip() {
        tipContent.setVisibility(View.VISIBLE);
        if (stateListener != null) {
            stateListener.onContentChanged(true);
        }
        if (errorTip == null) {
            errorTip = new TipFragment();
            errorTip.setImageRes(R.drawable.icon_data_empty_or_net_error);
            errorTip.setUpText(getString(R.string.teacher_list_error));
        }
        showFragment(errorTip);
    }

    /**
     * Unlike the card list, this does not touch tipContent. replace swaps out whichever tip
     * fragment occupies the empty-view container, so showing one tip removes the other.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null && !fragment.isAdded()) {
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.replace(listView.getEmptyViewContent(), fragment);
            trans.commitAllowingStateLoss();
            listView.showEmptyView();
        }
    }

    /**
     * The empty view is hidden only when the fragment had been added.
     */
    private void hideFragment(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.remove(fragment);
            trans.commitAllowingStateLoss();
            listView.hideEmptyView();
        }
    }

    /**
     * Hides the container and both tips; hideFragment ignores a tip that is null or not added.
     */
    private void hideTips() {
        tipContent.setVisibility(View.GONE);

        hideFragment(noCouponTip);
        hideFragment(errorTip);
    }

    /**
     * Values are 0 to hide tips, 1 for the no-coupon tip and 2 for the error tip. Other values, or
     * a detached fragment, change nothing.
     */
    private void switchTipState(int stateView) {
        if (!isAdded()) {
            return;
        }
        switch (stateView) {
            case 0:
                hideTips();
                break;
            case 1:
                showNoCouponTip();
                break;
            case 2:
                showErrorTip();
                break;
        }
    }

    public void setStateListener(CouponStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Runs only when both states are 1 and UnreadManager reports unread type 13. Once the server
     * confirms, the new-coupon count is zeroed and an event is posted for subscribers.
     */
    private void postMyCouponEvent() {
        if (couponListState == 1 && productUsedState == 1) {
            if (UnreadManager.getInstance().hasUnread(13)) {
                UnreadManager.getInstance().setBussPointReadByType("my_coupon", new OnResponseListener() {
                    @Override
                    public void onResponse(NetResponse res) {
                        if (NetResponse.isSucess(res)) {
                            UnreadManager.getInstance().setNewCouponCount(0);
                            XmppMessageEvent event = new XmppMessageEvent("my_coupon");
                            EventBus.getDefault().post(event);
                        }
                    }
                });
            }

        }
    }

    /**
     * Callback for the host, fired with the list's emptiness after updates and tip changes.
     */
    public interface CouponStateListener {
        public void onContentChanged(boolean isContentEmpty);
    }

}
