/*
 * Shows the user's contacts in a pull-to-refresh list and opens the chat screen for a tapped
 * contact. A refresh first shows the list cached in MessageDataManager, then asks the server for
 * 50 contacts from offset 0 and replaces the list with the answer. Loading more asks for 50 from
 * an offset equal to the number already loaded and appends only new contacts. Each successful
 * answer writes the list back to the cache. While the fragment is resumed it listens on EventBus
 * for MessageChatEvent, and on each resume after the first it also reloads when a flag kept in
 * TeachingHelper under this class name is set.
 */
package com.midero.teaching.messagecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.activity.TipFragmentManager;
import com.midero.teaching.messagecenter.activity.MessageChatDetailActivity;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MessageContactListFragment extends BaseFragment implements View.OnClickListener {
    private KJListView listView;
    private ContactListAdapter adapter;
    private List<MessageItemBean> contacts;
    /**
     * Holds the number of contacts loaded, not a page index; it is sent as the server offset, so
     * after 50 contacts the next request asks from position 50.
     */
    private int currentPage;
    private boolean hasMore;
    /**
     * The first onResume follows onCreateView, which has already started a refresh, so the flag
     * check is skipped that time.
     */
    private boolean firstResume = true;
    // EventBus subscriber; local state 0 asks for a reload of the contact list
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(MessageChatEvent event) {
            AppLogger.debug(tag, "onEventMainThread : MessageChatEvent event: " + event);
            // Other local states are ignored.
            switch (event.getLocalState()) {
                case 0:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_contact_list_fragment_layout, null);
        initViews(view);
        // Starts the list view's refresh, then clears the pending-refresh flag since a load is
        // already under way.
        startRefresh();
        resetRefreshFlag();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so chat events refresh the list only while
        // the fragment is resumed, with at most one registration at a time.
        EventBus.getDefault().register(eventSubscriber);
        boolean ifNeedRefresh = TeachingHelper.getInstance().getFlag(MessageContactListFragment.class.getName());
        AppLogger.debug(tag, "onResume ifNeedRefresh;" + ifNeedRefresh);
        // Both operands are plain booleans, so the non-short-circuit & gives the same result as
        // &&.
        if (!firstResume & ifNeedRefresh) {
            resetRefreshFlag();
            refresh();
        }
        if (firstResume) {
            firstResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(eventSubscriber);
    }

    private void initViews(View view) {
        listView = (KJListView) view.findViewById(R.id.list_view);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setUseInnerTipPage(true);
        listView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (contacts != null) {
                    // Click positions count header rows; with one header, tapping position 3
                    // selects contacts index 2.
                    int p = position - listView.getHeaderViewsCount();
                    MessageItemBean item = contacts.get(p);
                    Intent intent = new Intent(getActivity(), MessageChatDetailActivity.class);
                    intent.putExtra("delivery_param_contact_id", item.getContactId());
                    intent.putExtra("delivery_param_contact_have_new_message", item.getUnreadCount() > 0);
                    // The teacher account id is added only when the logged-in user is a student.
                    if (UserInfoManager.getInstance().getUserInfo().isStudent()) {
                        intent.putExtra("delivery_param_contact_teacher_account_id", item.getUserId());
                    }
                    startActivity(intent);
                }
            }
        });
        // A failure while setting up the empty-list tip is only printed; it is the last step of
        // initViews, so the list setup above it is already done.
        try {
            listView.getEmptyTipFragmentManger().setListener(new TipFragmentManager.TipFragmentListener() {
                @Override
                public void onNoDataTip(TipFragment page) {
                    page.setUpText(getString(R.string.message_center_no_contact_tip));
                    page.setDownTextColor(getResources().getColor(R.color.text_color2));
                    page.setDownTextSize(R.dimen.general_text_size_big);
                }

                @Override
                public void onNetErrorTip(TipFragment page) {
                }

                @Override
                public void onLoadingTip(TipFragment page) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRefresh() {
        listView.triggerRefresh();
    }

    /**
     * The cached list gives an immediate display; the server answer then replaces it.
     */
    private void refresh() {
        refreshFromCache();
        fetchContacts(0);
    }

    private void refreshFromCache() {
        contacts = getCachedContacts();
        updateAdapter();
    }

    private void loadMore() {
        fetchMoreContacts(currentPage);
    }
    /**
     * The adapter is created and attached on the first update; after that only its list is
     * swapped.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new ContactListAdapter(getActivity(), contacts);
            listView.setAdapter(adapter);
        } else {
            adapter.setContacts(contacts);
        }
    }

    private void fetchContacts(int position) {
        beginLoading();
        MessageDataManager.getInstance().requestContactList(position, 50,
                new OnResponseListener() {
                    @Override
                    public void onResponse(NetResponse response) {
                        // The answer may arrive after the fragment is detached; returning here
                        // avoids getString and view updates, and getString throws when the
                        // fragment is not attached.
                        if (!isAdded()) {
                            return;
                        }
                        if (NetResponse.isSucess(response)) {
                            hasMore = (Boolean) response.getData("has_more");
                            AppLogger.debug(tag, "hasMore:" + hasMore);
                            Object result = response.getData("result");
                            if (result != null) {
                                // Replaces the whole list, dropping anything loaded earlier by
                                // load-more.
                                contacts = (List<MessageItemBean>) result;
                                if (contacts.size() > 0) {
                                    // For example, 50 contacts returned set the next load-more
                                    // offset to 50.
                                    setCurrentPage(contacts.size());
                                    if (hasMore) {
                                        listView.applyState(isListEmpty(), KJListView.ListViewState.HAS_MORE);
                                    } else {
                                        listView.applyState(isListEmpty(), KJListView.ListViewState.NO_MORE);
                                    }
                                } else {
                                    listView.applyState(isListEmpty(), KJListView.ListViewState.NO_DATA);
                                }
                                updateAdapter();
                            }
                            // The cache is written on every success, with whatever contacts holds
                            // at this point.
                            saveContacts();
                        } else {
                            // On failure the list view shows its refresh-error state; showError
                            // toasts only when rows are already visible.
                            listView.applyState(isListEmpty(), KJListView.ListViewState.REFRESH_ERR);
                            String errorMessage = NetResponse.getDesc(response, getString(R.string.data_loaded_failed));
                            showError(errorMessage);
                        }
                    }
                });
    }

    /**
     * Same request as fetchContacts, but the answer is merged into the current list instead of
     * replacing it.
     */
    private void fetchMoreContacts(int position) {
        beginLoading();
        MessageDataManager.getInstance().requestContactList(position, 50,
                new OnResponseListener() {
                    @Override
                    public void onResponse(NetResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        if (NetResponse.isSucess(response)) {
                            hasMore = (Boolean) response.getData("has_more");
                            AppLogger.debug(tag, "hasMore:" + hasMore);
                            Object result = response.getData("result");
                            if (result != null) {
                                List<MessageItemBean> moreList = (List<MessageItemBean>) result;
                                // append only contacts not already shown
                                moreList.removeAll(contacts);
                                contacts.addAll(moreList);
                                if (contacts != null && contacts.size() > 0) {
                                    // The offset grows by what was appended; 50 loaded plus 30 new
                                    // gives 80.
                                    setCurrentPage(contacts.size());
                                    if (hasMore) {
                                        listView.applyState(isListEmpty(), KJListView.ListViewState.HAS_MORE);
                                    } else {
                                        listView.applyState(isListEmpty(), KJListView.ListViewState.NO_MORE);
                                    }
                                } else {
                                    listView.applyState(isListEmpty(), KJListView.ListViewState.NO_DATA);
                                }
                                updateAdapter();
                            }
                            saveContacts();
                        } else {
                            // A load-more error keeps the rows already shown and marks only the
                            // tail as failed.
                            listView.applyState(isListEmpty(), KJListView.ListViewState.LOAD_MORE_ERR);
                            String errorMessage = NetResponse.getDesc(response, getString(R.string.data_loaded_failed));
                            showError(errorMessage);
                        }
                    }
                });
    }
    private boolean isListEmpty() {
        return contacts == null || contacts.size() == 0;
    }
    /**
     * The argument is a count of loaded items, used as the next offset.
     */
    private void setCurrentPage(int page) {
        currentPage = page;
    }

    private List<MessageItemBean> getCachedContacts() {
        return MessageDataManager.getInstance().getCachedContactList();
    }

    /**
     * The cache stores this same list object, so later appends in fetchMoreContacts change the
     * cached list too.
     */
    private void saveContacts() {
        MessageDataManager.getInstance().cacheContactList(contacts);
    }
    /**
     * With an empty list the error is left to the list view's own tip page, so a toast appears
     * only when rows are visible.
     */
    private void showError(String errorMessage) {
        if (!isListEmpty()) {
            showToast(errorMessage);
        }
    }
    /**
     * Hides the empty-list view before each request.
     */
    private void beginLoading() {
        listView.hideEmptyView();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
    /**
     * Clears the flag that onResume reads under the same class-name key.
     */
    private void resetRefreshFlag() {
        TeachingHelper.getInstance().setFlag(MessageContactListFragment.class.getName(), false);
    }
}
