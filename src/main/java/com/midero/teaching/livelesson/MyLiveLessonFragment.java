/*
 * Hosts the lesson list as a child fragment and keeps it fresh: the list is marked for refresh on
 * its first display or after setPendingRefresh, and a live_course_tip XMPP event marks it again
 * and reloads it at once if this fragment is visible.
 */
package com.midero.teaching.livelesson;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midero.teaching.R;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.util.AppLogger;

import de.greenrobot.event.EventBus;

public class MyLiveLessonFragment extends BaseFragment {
	private LessonListFragment lessonListFragment;
	private FrameLayout contentLayout;
	/**
	 * Read by showLessonList: starts true so the first display refreshes, then stays false until
	 * set again.
	 */
	private boolean pendingRefresh = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup viewGroup = (ViewGroup) inflater.inflate(
				R.layout.my_live_lesson_fragment, null);
		bindViews(viewGroup);
		showLessonList();
		return viewGroup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole life rather than its view's, so tip events are still
		// caught while the view is gone.
		EventBus.getDefault().register(eventListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(eventListener);
	}

	
	private void bindViews(ViewGroup viewGroup) {
		contentLayout = (FrameLayout) viewGroup.findViewById(R.id.content_fl);
	}

	private void showLessonList() {
		// The same list fragment instance is reused each time the view is recreated.
		if (lessonListFragment == null) {
			lessonListFragment = LessonListFragment.newInstance();
		}

		if (pendingRefresh) {
			lessonListFragment.setNeedRefresh(true);
			pendingRefresh = false;
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.content_fl, lessonListFragment);
		ft.commit();
	}

	public void setPendingRefresh(boolean pendingRefresh) {
		this.pendingRefresh = pendingRefresh;
	}

	@SuppressWarnings("unused")
	public Object eventListener = new Object() {

		// EventBus delivers XMPP events to this method on the main thread.
		public void onEventMainThread(XmppMessageEvent event) {
			AppLogger.debug(tag,
					"lessonListFragment onEventMainThread LIVE_COURSE_TIP event");
			String id = event.getId();
			if ("live_course_tip".equals(id)) {
				// Events arriving before the list exists are ignored; otherwise the flag is set
				// even when hidden, and loading happens only when visible.
				if (lessonListFragment != null) {
					lessonListFragment.setNeedRefresh(true);
					// 页面显示了才要刷新
					if (isVisible()) {
						lessonListFragment.loadLessons();
					}
				}

				AppLogger.debug(tag, "lessonListFragment null?"
						+ (lessonListFragment == null) + " onFragShow ");
			}
		}
	};

}
