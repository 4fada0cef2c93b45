/*
 * ViewPager whose swiping can be switched on or off; it is off until setEnableTouchScroll(true) is
 * called. While off, it intercepts every touch so its children receive none, yet consumes none
 * itself. Pages can still change through setCurrentItem.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollViewPager extends ViewPager {
	// 是否允许触摸滑动
	private boolean enableTouchScroll;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Starts true so that, with swiping off, every touch is taken from the children;
		// onTouchEvent then returns false for it.
		boolean result = true;
		if (enableTouchScroll) {
			result = false;
			try {
				result = super.onInterceptTouchEvent(ev);
			} catch (IllegalArgumentException e) {
				// 忽略底层抛出的异常
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With swiping off, returning false leaves the touch unconsumed, so the pager does not
		// scroll.
		return enableTouchScroll ? super.onTouchEvent(ev) : false;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setEnableTouchScroll(boolean enableTouchScroll) {
		this.enableTouchScroll = enableTouchScroll;
	}

	protected ScrollViewPager() {
		super(null);
	}

	public ScrollViewPager(Context context) {
		super(context);
	}

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
