/*
 * Shows one list of card packages, picked by the "card_state" argument (2 or 1), in a
 * pull-to-refresh list that first fills from the lists cached in StudentManager and then asks the
 * server for fresh data. A refresh runs on every resume. Each refresh rebinds the cached list. A
 * state-2 list then queries only while firstLoad is set, and a state-1 list restarts paging from
 * offset 0; only state 1 ever pages further with load-more. All responses go through one shared
 * listener. It replaces or appends to cardPackages, writes the result back to StudentManager,
 * rereads it, rebinds the adapter and stops the list's refresh indicators. Empty or failed results
 * swap a TipFragment into the list's empty-view area, and tapping a row opens the detail activity
 * with that card package.
 */
package com.midero.uplus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.midero.teaching.R;
import com.midero.teaching.activity.CardPackageDetailActivty;
import com.midero.teaching.student.CardPackageListAdapter;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.CardPackage;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.util.List;

public class CardPackageListViewFragment extends BaseFragment {

    private KJListView listView;

    private FrameLayout tipContent;


    // 2: available cards, 1: unavailable cards
    private int cardState;
    /**
     * Created lazily by updateAdapter on the first non-null list, then reused and fed with
     * setCardPackages.
     */
    private CardPackageListAdapter adapter;

    /**
     * For state 2, true means the next refresh queries the server. It is cleared there and set
     * again only by the tip's recharge link, so other refreshes of the available list just show
     * cached data.
     */
    private boolean firstLoad = true;
    /**
     * Set together with firstLoad by the recharge link; the next successful state-2 response
     * empties cardPackages before taking the new result.
     */
    private boolean clearOnNextLoad = false;

    /**
     * True only while a load-more request is pending, so the response appends instead of
     * replacing; reset after every response handled while attached.
     */
    private boolean loadingMore = false;
    /**
     * Recomputed by loadCardPackagesFromManager from the cached list on each reload.
     */
    private boolean listEmpty = true;

    /**
     * Offset sent with the state-1 query. It grows by each response's size and goes back to 0 on a
     * state-1 pull refresh; pages of 10 and then 4 give offsets 0, 10 and then 14.
     */
    private int loadedCount = 0;
    /**
     * A response shorter than this means no further page, so load-more is switched off.
     */
    private int pageSize = 10;

    /**
     * The list shown and the source of item-click lookups; it may be null until the manager or the
     * server supplies one.
     */
    private List<CardPackage> cardPackages;

    /**
     * Built on the first showTip call and reused for both the empty message and the network-error
     * message.
     */
    private TipFragment noContentTip;
    /**
     * For state 2 it gets onContentChanged(true) on every response handled while attached, before
     * the result is even inspected.
     */
    private ContentStateListener contentStateListener;


    /**
     * The state travels in the arguments, so onCreate can read it again after the system recreates
     * the fragment.
     */
    public static final CardPackageListViewFragment newInstance(int cardState) {
        final CardPackageListViewFragment fragement = new CardPackageListViewFragment();
        final Bundle args = new Bundle(1);
        args.putInt("card_state", cardState);
        fragement.setArguments(args);
        return fragement;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.card_package_list_view_fragment, container, false);
        // initViews must run first, because setupItemClick attaches its listener to the listView
        // that initViews looks up.
        initViews(view);
        setupItemClick();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments to be present, so instances must come from newInstance.
        cardState = getArguments().getInt("card_state");

    }


    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions count header views too, so subtracting the header count gives the
                // index into cardPackages; position 1 with one header gives index 0.
                int index = position - listView.getHeaderViewsCount();
                CardPackage cardPackage = cardPackages.get(index);
                if (cardPackage != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), CardPackageDetailActivty.class);
                    Bundle bundle = new Bundle();
                    // The detail activity receives the package under "key_card_package", which
                    // requires CardPackage to be Serializable.
                    bundle.putSerializable("key_card_package", cardPackage);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    private void initViews(View main) {
        listView = (KJListView) main.findViewById(R.id.load_more_data_list_view);
        tipContent = (FrameLayout) main.findViewById(R.id.tip_content);
        listView.setPullRefreshEnable(true);
        // Load-more starts off; it is enabled only for non-2 lists that reach pageSize items.
        listView.setPullLoadEnable(false);
        listView.setOnRefreshListener(new PullRefreshCallback());
    }

    private class PullRefreshCallback implements OnRefreshListener {

        @Override
        public void onRefresh() {
            // Rebinding the cached list first lets the user see earlier data while any request
            // runs.
            loadCardPackagesFromManager();
            updateAdapter();

            // Only the first refresh of a state-2 cycle hides the tip and queries. Later ones stop
            // the indicator here, because no response will arrive to stop it.
            if (firstLoad && cardState == 2) {
                firstLoad = false;
                if (noContentTip != null) {
                    AppLogger.debug(tag, "remove mNoContenTipFragment");
                    hideFragment(noContentTip);
                }
                loadAvailableData();
            } else if (cardState == 2) {
                listView.stopAll();
            }
            // A state-1 refresh always restarts paging at offset zero and hides any tip before
            // querying.
            if (cardState == 1) {
                loadedCount = 0;
                if (noContentTip != null) {
                    AppLogger.debug(tag, "remove mNoContenTipFragment");
                    hideFragment(noContentTip);
                }
                loadUnavailableData();
            }
        }

        @Override
        public void onLoadMore() {
            // Set before the request so that the shared response listener appends the next page.
            loadingMore = true;
            loadUnavailableData();
        }

    }


    /**
     * Sends 1 with zero for both remaining numeric arguments, unlike the paged state-1 query; the
     * answer arrives in responseListener.
     */
    public void loadAvailableData() {
        AppLogger.debug(tag, "Begin to get avalible data");
        StudentManager.getInstance().queryCards(1,
                0, 0, responseListener);
    }

    /**
     * Requests pageSize items starting at loadedCount with first argument 0; after 10 loaded items
     * it asks for 10 more from offset 10.
     */
    public void loadUnavailableData() {
        AppLogger.debug(tag, "Begin to get unavalible data");
        StudentManager.getInstance().queryCards(0, loadedCount,
                pageSize, responseListener);
    }

    /**
     * On the first call with a non-null list it creates and sets the adapter; later calls only
     * push the current list. With a null list and no adapter it does nothing.
     */
    private void updateAdapter() {
        if (adapter == null) {
            if (cardPackages != null) {
                adapter = new CardPackageListAdapter(getActivity(), cardPackages);
                // For state 1, a first list of at least pageSize items, such as 10 of 10, may have
                // more behind it, so load-more is turned on.
                if (cardState != 2 && cardPackages.size() >= pageSize) {
                    listView.setPullLoadEnable(true);
                }
                listView.setAdapter(adapter);
            }
        } else {
            AppLogger.debug(tag, "UPDATE LIST DATA");
            AppLogger.debug(tag, "cardAdapter.getCount()1 = " + adapter.getCount());
            adapter.setCardPackages(cardPackages);
            AppLogger.debug(tag, "cardAdapter.getCount()2 = " + adapter.getCount());
        }
    }

    /**
     * Writes into the StudentManager slot matching cardState, so the next
     * loadCardPackagesFromManager reads the same data; other states save nothing.
     */
    private void saveCardPackages(List<CardPackage> cardPackages) {
        if (cardState == 2) {
            StudentManager.getInstance().setActiveCardPackages(cardPackages);
        } else if (cardState == 1) {
            StudentManager.getInstance().setInactiveCardPackages(cardPackages);
        }
    }

    /**
     * Pulls the cached list for the current state and records whether it has items; for any other
     * state cardPackages keeps its value.
     */
    private void loadCardPackagesFromManager() {
        if (cardState == 2) {
            this.cardPackages = StudentManager.getInstance().getActiveCardPackages();
        } else if (cardState == 1) {
            this.cardPackages = StudentManager.getInstance().getInactiveCardPackages();
        }

        if (cardPackages != null && cardPackages.size() > 0) {
            listEmpty = false;
        } else {
            listEmpty = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so coming back from detail or recharge reloads the list.
        listView.triggerRefresh();
    }


    /**
     * Shared by both queries. The isAdded guard skips all list and tip work once the fragment is
     * detached, but stopAll below still runs.
     */
    private OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public void onResponse(NetResponse res) {
            if (isAdded()) {
                if (cardState == 2) {
                    if (contentStateListener != null) {
                        contentStateListener.onContentChanged(true);
                    }
                }

                if (res != null && NetResponse.CODE_SUCESS == res.getCode()) {
                    Object card = res.getData("result");
                    if (card != null) {
                        List<CardPackage> resultCards = (List<CardPackage>) card;
                        if (resultCards != null) {

                            int size = resultCards.size();
                            // Only non-2 lists page, so only they toggle load-more: a page of 10
                            // keeps it on, a page of 7 turns it off.
                            if (cardState != 2) {
                                if (size < pageSize) {
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(true);
                                }
                            }

                            loadedCount = loadedCount + size;
                            // After the recharge link, the old available cards are dropped before
                            // the new result goes in.
                            if (cardState == 2 && clearOnNextLoad) {
                                cardPackages.clear();
                                clearOnNextLoad = false;
                            }
                            if (loadingMore) {
                                cardPackages.addAll(resultCards);
                            } else {
                                cardPackages = resultCards;
                            }

                            // A successful but empty result shows the no-content tip, not the
                            // error tip.
                            if (cardPackages != null && cardPackages.size() == 0) {
                                showTip(cardState, false);
                            }
                            // Saving and then rereading makes cardPackages the manager's list for
                            // this state, which updateAdapter then binds.
                            saveCardPackages(cardPackages);

                            loadCardPackagesFromManager();
                            updateAdapter();
                        }
                    } else {
                        if (cardPackages != null && cardPackages.size() == 0) {
                            showTip(cardState, false);
                        }
                    }
                } else {
                    // A failed load-more puts the footer into its error state.
                    if (listView != null && loadingMore) {
                        listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
                    }
                    // A toast is shown unless the failure is no network or a network error while
                    // the list is empty; that case shows the network-error tip instead. A null
                    // response always toasts.
                    if (res == null || res.getCode() != NetResponse.CODE_NO_NET && res.getCode() != NetResponse.CODE_NET_ERROR
                            || cardPackages != null && cardPackages.size() != 0) {
                        String failedDesc = NetResponse.getDesc(res,
                                ResourceCache.getString(R.string.data_loaded_failed));
                        showToast(failedDesc);
                    } else {
                        showTip(cardState, true);
                    }
                }
                // Any handled response, success or failure, ends load-more mode.
                loadingMore = false;
            }
            // 停止刷新.
            if (listView != null) {
                listView.stopAll();
            }

        }
    };


    /**
     * The tip content depends on isError and then on state; the same fragment is reconfigured on
     * each call before it is shown.
     */
    private void showTip(int state, boolean isError) {
        if (noContentTip == null) {
            noContentTip = new TipFragment();
            noContentTip.setTopMargin(getActivity(), 130);
        }

        if (isError) {
            noContentTip.setImageRes(R.drawable.icon_data_null);
            noContentTip.setUpText(ResourceCache.getString(R.string.net_error_occur));
            noContentTip.setDownText("");
        } else {
            if (state == 2) {
                noContentTip.setImageRes(R.drawable.icon_data_null);
                noContentTip.setUpText(getString(R.string.no_avalible_cards));
                noContentTip.setDownText(getString(R.string.hurry_up_to_pay));
                noContentTip.setDownClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-arms both flags before leaving for recharge. The refresh on return
                        // then queries again and replaces the old list.
                        firstLoad = true;
                        clearOnNextLoad = true;
                        ActivityNavigator.openPhaseRecharge(getActivity(),
                                UserInfoManager.getInstance().getUserInfo().getStudyPhase());
                    }
                });
            } else {
                noContentTip.setImageRes(R.drawable.icon_hold_cards);
                noContentTip.setUpText(getString(R.string.cards_will_loaded_here_after_use_up));
                noContentTip.setDownText("");
            }
        }
        showFragment(noContentTip);

    }


    /**
     * Shows the tip container on every call, but adds the fragment only when it is not already
     * added, so repeated calls do not stack transactions. commitAllowingStateLoss lets this run
     * from a network callback after state was saved.
     */
    private void showFragment(Fragment fragment) {
        tipContent.setVisibility(View.VISIBLE);
        if (fragment != null && !fragment.isAdded()) {
            listView.showEmptyView();
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.replace(listView.getEmptyViewContent(), fragment);
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * The container and empty view are hidden even when the fragment was never added; the fragment
     * is removed only when it is added.
     */
    private void hideFragment(Fragment fragment) {
        tipContent.setVisibility(View.GONE);
        listView.hideEmptyView();

        if (fragment != null && fragment.isAdded()) {
            listView.hideEmptyView();
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.remove(fragment);
            trans.commitAllowingStateLoss();
        }
    }

    public void setContentStateListener(ContentStateListener contentStateListener) {
        this.contentStateListener = contentStateListener;
    }

    /**
     * Callback for the host, fired only for the state-2 list.
     */
    public interface ContentStateListener {
        public void onContentChanged(boolean isContentEmpty);
    }
}
