/*
 * View that, once given a listener through setInterceptTouchListener, hands every touch event to
 * that listener instead of normal dispatch and returns its answer. With no listener it behaves as
 * a plain View.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchProxyView extends View {

	public TouchProxyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchProxyView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TouchProxyView(Context context) {
		super(context);
	}

	private OnTouchListener touchListener;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (touchListener != null) {
			// This path skips onTouchEvent and any listener set with setOnTouchListener. The proxy
			// listener's return value alone decides whether the event is consumed.
			return touchListener.onTouch(this, event);
		}
		return super.dispatchTouchEvent(event);
	}

	public void setInterceptTouchListener(OnTouchListener l) {
		touchListener = l;
	}
}
