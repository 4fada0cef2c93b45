/*
 * Scroll view that holds a header of settable height above an inner list, and decides in
 * onInterceptTouchEvent whether a vertical drag scrolls this view or goes to the child. An upward
 * drag is claimed while the header is still partly visible. A downward drag is claimed once the
 * view is scrolled and the Showable handler reports the list at its top. A drag is taken only when
 * ScrollView's own intercept check also agrees, and with a header height of zero none is taken.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class HeaderScrollView extends ScrollView {
	private static final String TAG = HeaderScrollView.class.getSimpleName();
	private int touchDownY;
	private int headerHeight;
	// 判断内部列表是否在顶端
	private Showable listViewHandler;

	public HeaderScrollView(Context context) {
		super(context);
	}

	public HeaderScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeaderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void requestChildFocus(View child, View focused) {

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean interceptTouchEvent = super.onInterceptTouchEvent(ev);
		boolean result = false;
		if (headerHeight > 0) {
			int touchMoveY = (int) ev.getRawY();
			final int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates keep the delta valid while this view itself scrolls; a
				// negative delta means the finger moved up.
				int delta = touchMoveY - touchDownY;
				int curScrollY = getScrollY();
				if (delta < 0) {
					// 上滑时头部尚未完全隐藏则拦截
					if (curScrollY < headerHeight) {
						result = true;
					}
				} else {
					if (curScrollY > 0 && isListViewAtTop()) {
						// 下滑且列表在顶端时拦截
						result = true;
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// 记录按下位置
				touchDownY = (int) ev.getRawY();
				break;
			default:
				break;
			}
		}
		// Both the base ScrollView decision and the header rules above must hold.
		return interceptTouchEvent && result;

	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public void setHeaderHeight(int headerHeight) {
		if (headerHeight != this.headerHeight) {
			this.headerHeight = headerHeight;
			// Changing the header height scrolls smoothly back to the top.
			smoothScrollTo(getScrollX(), 0);
		}
	}

	public Showable getListViewHandler() {
		return listViewHandler;
	}

	public void setListViewHandler(Showable listViewHandler) {
		this.listViewHandler = listViewHandler;
	}

	private boolean isListViewAtTop() {
		if (listViewHandler != null) {

			return listViewHandler.isShowing();
		}
		// With no handler set, the list is treated as being at its top.
		return true;
	}

}
