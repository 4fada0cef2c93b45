package com.midero.uplus.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that the user cannot swipe; pages change only through setCurrentItem.
 */
public class NoScrollViewPager extends ViewPager {

	public NoScrollViewPager(Context context) {
		super(context);
	}

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never take the gesture from the children, so they still get their taps.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Swipes are dropped: the pager does not move and does not keep the gesture.
		return false;
	}
}
