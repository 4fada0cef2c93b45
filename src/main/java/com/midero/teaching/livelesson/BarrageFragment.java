/*
 * Shows the chat room's visible messages in a list the user cannot scroll, and refreshes it
 * whenever a ChatMessage arrives on the EventBus while the fragment is resumed. Each refresh asks
 * ChatRoomManager to refresh its messages, notifies the adapter, and sizes the list to its
 * content, capped at the root height minus two margins. It then scrolls to the last row after a
 * short delay. The adapter is built once from getVisibleMessages; later refreshes only call
 * notifyDataSetChanged and never hand it a new list.
 */
package com.midero.teaching.livelesson;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midero.teaching.R;
import com.midero.teaching.message.ChatMessage;
import com.midero.teaching.message.ChatRoomManager;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ListViewUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.ThreadUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class BarrageFragment extends BaseFragment {

	private ListView messageList;
	private BarrageListAdapter messageAdapter;
	private View messageMask;

	/**
	 * Kept so adjustListHeight can read the laid-out root height when capping the list.
	 */
	private View rootView;

	public static final BarrageFragment newInstance(){
		BarrageFragment fragment = new BarrageFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.barrage_fragment, null);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View contentView) {
		messageList = (ListView) contentView.findViewById(R.id.message_list);
		List<ChatMessage> messages = ChatRoomManager.getInstance()
				.getVisibleMessages();
		messageAdapter = new BarrageListAdapter(getActivity(), messages);
		messageList.setAdapter(messageAdapter);
		messageMask = contentView.findViewById(R.id.message_list_mask);
		// The mask swallows all touches so the list cannot be scrolled by the user
		messageMask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits ChatMessage delivery to the resumed
		// state. The immediate refresh picks up messages that arrived while paused.
		EventBus.getDefault().register(this);
		refreshContent();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on the main thread for each posted ChatMessage; the message itself is
	 * ignored and the whole list is refreshed.
	 */
	public void onEventMainThread(ChatMessage message) {
		refreshContent();
	}

	private void refreshContent() {
		AppLogger.debug(tag, "refreshContent");
		// Data is refreshed before the adapter is notified, and the height is adjusted before the
		// scroll is queued, so the scroll sees the final row count.
		ChatRoomManager.getInstance().refreshMessages();
		messageAdapter.notifyDataSetChanged();
		adjustListHeight();
		postScrollToBottom();
	}

	private void scrollToBottom() {
		// Passes the count, one past the last index, to move the list to its end.
		messageList.setSelection(messageAdapter.getCount());
	}

	private void postScrollToBottom() {
		// The 100 ms delay lets the list lay out with its new rows and height first. The isAdded
		// check skips the scroll if the fragment was detached in the meantime.
		ThreadUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded() && messageList != null) {
					scrollToBottom();
				}
			}
		}, 100L);
	}

	private void adjustListHeight() {
		// With no rows the height is left as it was.
		if (messageAdapter.getCount() > 0) {
			int listHeight = ListViewUtils.measureListViewHeight(messageList);
			// Example: a root of 800 px with a margin of 20 px gives maxHeight 760, so a measured
			// 900 becomes 760 and a measured 500 stays. Before the root is laid out its height is
			// 0, maxHeight is not positive, and no cap applies.
			int maxHeight = (int) (rootView.getHeight() - 2 * ResourceCache
					.getDimension(R.dimen.barrage_message_list_margin));
			if (maxHeight > 0 && listHeight > maxHeight) {
				AppLogger.debug(tag, "height = " + listHeight + ",maxHeight = "
						+ maxHeight);
				listHeight = maxHeight;
			}
			// The height is written only when it differs from the current value.
			if (messageList.getLayoutParams().height != listHeight) {
				messageList.getLayoutParams().height = listHeight;
			}
		}
	}
}
