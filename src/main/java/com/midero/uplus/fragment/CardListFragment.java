/*
 * Lists one phase's products in a pull-to-refresh KJListView whose header holds a banner carousel
 * and a hint for the phase. The product list and the phase come from the arguments written by
 * newInstance. The parent drives it through markPendingRefresh, updateList and setFromServer. A
 * pull-down is forwarded through DragDownListener, and the parent ends the animation with
 * stopRefresh. When the list is empty and fromServer is set, a TipFragment is placed into the
 * list's empty view. A tap opens BuyCardActivity directly when this page's phase equals the user's
 * study phase; otherwise it first shows a confirmation dialog.
 */
package com.midero.uplus.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BuyCardActivity;
import com.midero.teaching.student.ProductCardAdapter;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.model.OperationAction;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.SlideShowView;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//购买卡片，查看对应的卡片列表；
public class CardListFragment extends BaseFragment {
    /**
     * Set by the parent, and used only to decide whether an empty list shows the error tip.
     */
    private boolean fromServer;
    private KJListView listView;
    private ProductCardAdapter adapter;
    private FrameLayout tipContainer;
    private TipFragment tipFragment;
    /**
     * The list read from the arguments. The adapter is built on it, and item clicks index into it.
     */
    private List<Product> products;
    private int currentType; // 年级学段
    private DragDownListener refreshListener;
    /**
     * Set before the view exists, then consumed and cleared by the next onResume.
     */
    private boolean pendingRefresh = false;
    private TextView hintTextView; // 提示文字；
    private LinearLayout headerView; // 头部内容ListView的头部；
    /**
     * Read again in every onCreateView; its study phase is compared with currentType when an item
     * is tapped.
     */
    private UserInfo userInfo;

    private SlideShowView bannerView; //轮播图
    private List<OperationAction> operationActions; //轮播图活动集合

    /**
     * Built on first use and reused for every later mismatch.
     */
    private CommonDialog phaseMismatchDialog; // 学段不匹配


    /**
     * The list is cast to Serializable, so it must be a serializable implementation such as the
     * ArrayList the parent passes; otherwise this throws ClassCastException.
     */
    public static final CardListFragment newInstance(List<Product> list, int currentType) {
        CardListFragment fragment = new CardListFragment();
        Bundle bundle = new Bundle(2);
        bundle.putSerializable("extra_product_list", (Serializable) list);
        bundle.putInt("extra_current_type", currentType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userInfo = UserInfoManager.getInstance().getUserInfo();
        View view = inflater.inflate(R.layout.card_list_fragment, container, false);
        bindViews(view);
        bindItemClick();
        return view;
    }

    /**
     * Builds lists that share the order of actions, so a carousel position indexes linkAddresses
     * directly. Null actions change nothing. An empty list, or a null first bitmap, hides the
     * banner. The first bitmap alone sets the height of the whole carousel.
     */
    private void showBanners(final List<OperationAction> actions) {

        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<String> imgUrls = new ArrayList<>();
        final List<String> linkAddresses = new ArrayList<>();
        final List<String> activityIds = new ArrayList<>();
        if (actions != null) {
            for (OperationAction action : actions) {
                bitmaps.add(action.getBannerImg());
                linkAddresses.add(action.getLinkAddress());
                imgUrls.add(action.getClientBanner());
                activityIds.add(action.getActivityId());
            }
            if (bitmaps.size() == 0 || bitmaps.get(0) == null) {
                bannerView.setVisibility(View.GONE);
                return;
            }
            bannerView.setVisibility(View.VISIBLE);
            // Integer height scaled by width: a 1080×300 bitmap with screenWidth 720 gives 300 *
            // 720 / 1080 = 200. Multiplying first keeps precision.
            int h = bitmaps.get(0).getHeight() * AppConfig.screenWidth / bitmaps.get(0).getWidth();
            bannerView.getLayoutParams().height = h;
            // The carousel is given image URLs; the bitmaps are used only to size it.
            bannerView.setImageUrls(imgUrls);
            bannerView.startAutoScroll();
            bannerView.setOnViewPagerItemClick(new SlideShowView.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (actions != null) {
                        ActivityNavigator.showMessage(getActivity(), linkAddresses.get(position));
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The actions are reread on each resume, so the banner follows what the manager currently
        // holds. The pending refresh runs here because the list view now exists, and the flag is
        // cleared in every case.
        operationActions = OperationActionManager.getInstance().getActionsByPhase(2);
        showBanners(operationActions);
        if (pendingRefresh) {
            refreshData();
        }
        pendingRefresh = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance, otherwise getArguments() is null here.
        products = (List<Product>) getArguments().getSerializable("extra_product_list");
        currentType = getArguments().getInt("extra_current_type");
    }

    private void bindViews(View view) {
        // The header is inflated without a parent, so the banner and hint views belong to it and
        // not to the fragment layout.
        headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.card_list_top, null);
        bannerView = (SlideShowView) headerView.findViewById(R.id.banner_card);
        hintTextView = (TextView) headerView.findViewById(R.id.hint_text_view);
        tipContainer = (FrameLayout) view.findViewById(R.id.tip_content);
        // An unknown phase falls back to the primary description.
        switch (currentType) {
            case 140:
                hintTextView.setText(getActivity().getString(R.string.primary_card_describe));
                break;
            case 141:
                hintTextView.setText(getActivity().getString(R.string.junior_card_describe));
                break;
            case 142:
                hintTextView.setText(getActivity().getString(R.string.senior_card_describe));
                break;
            default:
                hintTextView.setText(getActivity().getString(R.string.primary_card_describe));
                break;
        }

        listView = (KJListView) view.findViewById(R.id.card_list_view);
        // The header shifts item positions by getHeaderViewsCount, which the click handler
        // subtracts.
        listView.addHeaderView(headerView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);

        listView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Does nothing until the parent has registered. It hides the tip, asks the parent
                // to refetch, and redraws the banners from the actions already loaded.
                if (refreshListener != null) {
                    hideEmptyTip();
                    refreshListener.onDragDown();
                    showBanners(operationActions);
                }
            }

            @Override
            public void onLoadMore() {
            }
        });

        adapter = new ProductCardAdapter(getActivity(), products);
        listView.setAdapter(adapter);

        // At view creation the empty tip is shown only for an empty or null list when fromServer
        // is already set.
        if ((products == null || products.size() <= 0) && fromServer) {
            showEmptyTip();
        }
    }

    public void setRefreshListener(DragDownListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Does nothing before the view is created or after the fragment is removed.
     */
    public void stopRefresh() {
        if (listView != null && this.isAdded()) {
            listView.stopRefresh();
        }
    }

    /**
     * Triggers a refresh from code and works only once the view exists, which is why the parent
     * uses markPendingRefresh before the first resume.
     */
    public void refreshData() {
        pullRefresh();
    }

    private void pullRefresh() {
        AppLogger.debug(tag, "listView tryna refresh : ifnull " + (listView == null) + " isAdd " + isAdded());
        if (listView != null && isAdded()) {
            AppLogger.debug(tag, "list view pull refresh");
            listView.triggerRefresh();
        }
    }

    public void markPendingRefresh() {
        this.pendingRefresh = true;
    }

    public interface DragDownListener {
        void onDragDown();
    }

    /**
     * The adapter is notified so it redraws from the products list. Since && binds before ||, the
     * tip shows only for an empty or null list with fromServer true; an empty list with fromServer
     * false hides it.
     */
    public void updateList(boolean fromServer) {
        setFromServer(fromServer);
        if (listView != null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (products != null && products.size() != 0 || !fromServer) {
                hideEmptyTip();
            } else {
                showEmptyTip();
            }
        }
    }

    /**
     * One TipFragment is reused, and its image and texts are reset on every call.
     */
    private void showEmptyTip() {
        if (tipFragment == null) {
            tipFragment = new TipFragment();
        }
        tipFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
        tipFragment.setUpText(ResourceCache.getString(R.string.net_error_occur));
        tipFragment.setDownText("");
        showTip(tipFragment);
    }

    /**
     * Skipped while the tip is already added, so it is never added twice. commitAllowingStateLoss
     * lets a network callback run this after the state has been saved without throwing.
     */
    private void showTip(Fragment fragment) {
        if (fragment != null && !fragment.isAdded()) {
            listView.showEmptyView();
            FragmentTransaction transition = getChildFragmentManager().beginTransaction();
            transition.replace(listView.getEmptyViewContent(), fragment);
            transition.commitAllowingStateLoss();
        }
    }

    /**
     * Mirrors showTip: the removal is committed first, then the list's empty view is hidden.
     */
    private void hideTip(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            FragmentTransaction transition = getChildFragmentManager().beginTransaction();
            transition.remove(fragment);
            transition.commitAllowingStateLoss();
            listView.hideEmptyView();
        }
    }

    private void hideEmptyTip() {
        hideTip(tipFragment);
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    /**
     * The single product is wrapped in a list under "serializable_product" for BuyCardActivity.
     */
    private void openBuyCard(final Product product) {
        List<Product> list = new ArrayList<Product>();
        list.add(product);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("serializable_product", (Serializable) list);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), BuyCardActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * The callback is replaced on every call, so Confirm opens the product from the latest tap
     * even though the dialog is reused. The colours are applied after show().
     */
    private void showPhaseMismatchDialog(final Product product) {
        if (phaseMismatchDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.phase_not_match_when_pay, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
            phaseMismatchDialog = new CommonDialog(getActivity(), view, new String[]{
                    getActivity().getString(R.string.cancel_btn),
                    getActivity().getString(R.string.continue_recharge)
            }, 1);
        }
        phaseMismatchDialog.show();
        phaseMismatchDialog.onPaddingChanged(getResources().getColor(R.color.white));
        phaseMismatchDialog.onMarginChanged(getResources().getColor(R.color.white));
        phaseMismatchDialog.setCallback(new DialogListener() {
            @Override
            public void onConfirm(Object entity) {
                phaseMismatchDialog.dismiss();
                openBuyCard(product);
            }

            @Override
            public void onCancel(Object entity) {
                phaseMismatchDialog.dismiss();
            }

            @Override
            public void onDismiss(Object entity) {

            }

        });
    }

    private void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap on the header gives a negative position, which the check below ignores.
                position = position - listView.getHeaderViewsCount(); //刨去头部Header后position的位置
                if (products != null && position >= 0) {
                    final Product product = products.get(position);
                    if (product != null) {
                        // The page's phase is compared with the user's study phase; a mismatch
                        // needs confirmation before the purchase page opens.
                        if (currentType == userInfo.getStudyPhase()) {
                            // 学段一致，直接进入购买页面；
                            openBuyCard(product);
                        } else {
                            showPhaseMismatchDialog(product);
                        }
                    }
                }
            }

        });
    }
}
