/*
 * Shows three CardListFragment pages in a ViewPager, one for each phase id 140, 141 and 142, with
 * radio buttons and the host's title popup acting as tabs. onCreateView first builds the pages
 * from the product list cached in StudentManager. It then marks the page of the checked phase to
 * refresh when that page resumes. That refresh's pull-down reaches onDragDown, which fetches the
 * product list from the server. A successful result replaces the cache and runs through setupPages
 * again, which refills the per-phase lists and asks each child to update. checkedPhase is the
 * shared selection: the tab listeners write it and syncTabSelection reads it.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.midero.teaching.R;
import com.midero.teaching.activity.PhaseRechargeActivity;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.model.Product;
import com.midero.uplus.widget.TitleListPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DragDownListener so that a pull-down on any child page triggers a fetch of the whole
 * product list.
 */
public class BuyCardsListFragment extends BaseFragment implements CardListFragment.DragDownListener {
    private ViewPager viewPager;
    private RadioButton primaryCardButton;
    private RadioButton juniorCardButton;
    private RadioButton seniorCardButton;
    private ListFragmentPagerAdapter<Fragment> pagerAdapter;
    /**
     * Reset to false in every onCreateView, so each new view gets its adapter and listeners wired
     * exactly once.
     */
    private boolean pagerInitialized = false;
    private int checkedPhase = 140;
    private List<Product> primaryProducts = new ArrayList<Product>();
    private List<Product> juniorProducts = new ArrayList<Product>();
    private List<Product> seniorProducts = new ArrayList<Product>();
    /**
     * Filled once, in the order primary, junior, senior, so a list index equals both the pager
     * position and the tab position 0 to 2.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private List<Product> products;
    /**
     * The child fragments are created on the first setupPages and kept across view recreation;
     * later calls only update them.
     */
    private CardListFragment primaryFragment, juniorFragment, seniorFragment;



    /**
     * The phase is stored in the arguments, so onCreate reads it back even when the framework
     * recreates the fragment.
     */
    public static final BuyCardsListFragment newInstance(int checkedPhase) {
        BuyCardsListFragment fragment = new BuyCardsListFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("checked_phase", checkedPhase);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            // getInt returns 0 when the key is absent, and 0 matches no tab, so syncTabSelection
            // then selects nothing.
            this.checkedPhase = bundle.getInt("checked_phase");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buy_cards_list_fragment, container, false);
        bindViews(view);
        // Reset before showCachedProducts so that setupPages wires the ViewPager that was just
        // inflated.
        pagerInitialized = false;
        showCachedProducts();
        // Only the checked phase's page is marked; its next onResume triggers a pull refresh,
        // which ends in fetchCardList. Any other phase value starts no fetch.
        switch(checkedPhase) {
            case 140:
                primaryFragment.markPendingRefresh();
                break;
            case 141:
                juniorFragment.markPendingRefresh();
                break;
            case 142:
                seniorFragment.markPendingRefresh();
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Passes fromServer false, so an empty cache shows no empty tip. A null cache leaves the
     * per-phase lists as they were.
     */
    private void showCachedProducts() {
        // 先展示本地保存的对应的历史数据
        setupPages(StudentManager.getInstance().getProductList(), false);
    }

    private void bindViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        primaryCardButton = (RadioButton) view.findViewById(R.id.primary_card_btn);
        juniorCardButton = (RadioButton) view.findViewById(R.id.junior_card_btn);
        seniorCardButton = (RadioButton) view.findViewById(R.id.senior_card_btn);
    }

    /**
     * The fetch is asynchronous; the result arrives in productListListener.
     */
    public void fetchCardList() {
        AppLogger.debug(tag, "=====Begin to get Card List");
        StudentManager.getInstance().fetchProductList(productListListener);
    }

    // 产品的获取接口；
    private OnResponseListener productListListener = new OnResponseListener() {
        // The progress dialog and every added child's refresh animation are stopped before the
        // outcome is checked, so spinners end on failure too.
        public void onResponse(NetResponse response) {
            dismissProgress();
            if (primaryFragment != null && primaryFragment.isAdded()) {
                primaryFragment.stopRefresh();
            }
            if (juniorFragment != null && juniorFragment.isAdded()) {
                juniorFragment.stopRefresh();
            }
            if (seniorFragment != null && seniorFragment.isAdded()) {
                seniorFragment.stopRefresh();
            }
            // Everything below touches views and resources, so it is skipped once this fragment
            // has been removed.
            if (isAdded()) {
                // On success the "result" list is cast unchecked to List<Product>, stored as the
                // new cache and laid out with fromServer false. An empty server list therefore
                // shows no empty tip; only the branch below passes true.
                if (response != null && (NetResponse.CODE_SUCESS == response.getCode())) {
                    Object objData = response.getData("result");
                    if (objData != null) {
                        List<Product> data = (List<Product>) objData;
                        products = data;
                        StudentManager.getInstance().setProductList(products);
                        setupPages(products, false);
                    }
                } else {
                    String info = NetResponse.getDesc(
                            response,
                            getString(R.string.data_loaded_failed)
                    );
                    // With no network or a network error and nothing cached, setupPages(null,
                    // true) keeps the per-phase lists but sets fromServer, so empty pages show the
                    // error tip. Other failure codes only show the toast.
                    if (response.getCode() == NetResponse.CODE_NO_NET
                            || response.getCode() == NetResponse.CODE_NET_ERROR) {
                        // 如果本地没有值或者为0，则提示错误信息
                        List<Product> productList = StudentManager.getInstance().getProductList();
                        if (productList == null || productList.size() == 0) {
                            setupPages(null, true);
                        }
                    }
                    showToast(info);
                }
            }
        }
    };

    /**
     * Null data keeps the previous per-phase lists. Otherwise the products are split by phase id,
     * and ids outside 140 to 142 are dropped. For example, phases [140, 142, 140] give primary 2,
     * junior 0 and senior 1.
     */
    private void setupPages(List<Product> data, boolean fromServer) {
        if (data != null) {
            primaryProducts.clear();
            juniorProducts.clear();
            seniorProducts.clear();
            for (Product product : data) {
                switch (product.getPhase_id()) {
                    case 140:
                        primaryProducts.add(product);
                        break;
                    case 141:
                        juniorProducts.add(product);
                        break;
                    case 142:
                        seniorProducts.add(product);
                        break;
                }
            }
        }

        if (primaryFragment == null) {
            primaryFragment = CardListFragment.newInstance(primaryProducts, 140);
            primaryFragment.setRefreshListener(this);
        } else {
            primaryFragment.updateList(fromServer);
        }

        if (juniorFragment == null) {
            juniorFragment = CardListFragment.newInstance(juniorProducts, 141);
            juniorFragment.setRefreshListener(this);
        } else {
            juniorFragment.updateList(fromServer);
        }

        if (seniorFragment == null) {
            seniorFragment = CardListFragment.newInstance(seniorProducts, 142);
            seniorFragment.setRefreshListener(this);
        } else {
            seniorFragment.updateList(fromServer);
        }

        // Set on all three again because newly created children were not reached by updateList.
        primaryFragment.setFromServer(fromServer);
        juniorFragment.setFromServer(fromServer);
        seniorFragment.setFromServer(fromServer);
        // Added only while the list is empty, so repeated setupPages calls add no duplicate pages.
        if (fragments != null && fragments.size() == 0) {
            fragments.add(primaryFragment);
            fragments.add(juniorFragment);
            fragments.add(seniorFragment);
        }
        // The adapter uses the activity's fragment manager, not the child manager, and is created
        // once and reused for later views.
        if (pagerAdapter == null) {
            pagerAdapter = new ListFragmentPagerAdapter<Fragment>(getActivity().getSupportFragmentManager(),
                    fragments);
        }
        if (!pagerInitialized) {
            // ViewPager raises limits below 1 to its default of 1, so the neighbours of the
            // current page are still created.
            viewPager.setOffscreenPageLimit(0);
            viewPager.setOnPageChangeListener(pageChangeListener);
            bindTabListeners();
            // Listeners are attached before the adapter is set, so the page selection caused by
            // setting the adapter is already observed.
            viewPager.setAdapter(pagerAdapter);
            pagerInitialized = true;
        }
        // Runs on every call so that the checked phase stays shown after the data changes.
        syncTabSelection();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // A swipe checks the matching button. That button's listener clears the other two and
        // updates checkedPhase, and its switchPage does nothing because the pager is already
        // there.
        public void onPageSelected(int position) {
            AppLogger.debug(tag, "onPageSelected position = " + position);
            switch (position) {
                case 0:
                    primaryCardButton.setChecked(true);
                    break;
                case 1:
                    juniorCardButton.setChecked(true);
                    break;
                case 2:
                    seniorCardButton.setChecked(true);
                    break;
            }
        }

    };

    /**
     * The parameter named tag hides the field, hence this.tag in the logs. The page jumps without
     * animation, and only when it differs from the current one.
     */
    protected void switchPage(int tag) {
        int curPosition = viewPager.getCurrentItem();
        if (curPosition != tag) {
            viewPager.setCurrentItem(tag, false);
            AppLogger.debug(this.tag, "switchView tag = " + tag);
            AppLogger.debug(this.tag, "switchView curPosition = " + curPosition);
        }
    }

    /**
     * The host must be a PhaseRechargeActivity. A popup choice unchecks the other buttons,
     * switches the page and sets the title. The chosen button is then checked by onPageSelected:
     * position 1 goes to switchPage(1), which fires onPageSelected(1), which checks the junior
     * button.
     */
    private void bindTabListeners() {
        ((PhaseRechargeActivity) getActivity()).getTitlePopup().setOnItemClickListener(new TitleListPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(TitleListPopup.MenuItem menuItem, int position) {
                switch (position) {
                    case 0:
                        juniorCardButton.setChecked(false);
                        seniorCardButton.setChecked(false);
                        switchPage(0);
                        checkedPhase = 140;
                        ((PhaseRechargeActivity) getActivity()).getTitleView().setText(getString(R.string.primary_pay));
                        break;
                    case 1:
                        primaryCardButton.setChecked(false);
                        seniorCardButton.setChecked(false);
                        switchPage(1);
                        checkedPhase = 141;
                        ((PhaseRechargeActivity) getActivity()).getTitleView().setText(getString(R.string.junior_pay));
                        break;
                    case 2:
                        primaryCardButton.setChecked(false);
                        juniorCardButton.setChecked(false);
                        switchPage(2);
                        checkedPhase = 142;
                        ((PhaseRechargeActivity) getActivity()).getTitleView().setText(getString(R.string.senior_pay));
                        break;
                }
            }
        });
        // The buttons are kept exclusive by hand. Each listener acts only on becoming checked,
        // because unchecking the others calls their listeners with false.
        primaryCardButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    juniorCardButton.setChecked(false);
                    seniorCardButton.setChecked(false);
                    switchPage(0);
                    checkedPhase = 140;
                }
            }
        });

        juniorCardButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    primaryCardButton.setChecked(false);
                    seniorCardButton.setChecked(false);
                    switchPage(1);
                    checkedPhase = 141;
                }
            }
        });

        seniorCardButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    primaryCardButton.setChecked(false);
                    juniorCardButton.setChecked(false);
                    switchPage(2);
                    checkedPhase = 142;
                }
            }
        });
    }

    /**
     * switchPage is still called because setChecked on a button that is already checked fires no
     * listener, and so would not move the pager.
     */
    private void syncTabSelection() {
        if (primaryCardButton == null || juniorCardButton == null) {
            return;
        }
        if (checkedPhase == 141) {
            juniorCardButton.setChecked(true);
            switchPage(1);
        } else if (checkedPhase == 140) {
            primaryCardButton.setChecked(true);
            switchPage(0);
        } else if (checkedPhase == 142) {
            seniorCardButton.setChecked(true);
            switchPage(2);
        }
    }

    /**
     * A pull-down on any page refetches the products of all three phases.
     */
    @Override
    public void onDragDown() {
        AppLogger.debug(tag, "onDragDown");
        fetchCardList();
    }

}
