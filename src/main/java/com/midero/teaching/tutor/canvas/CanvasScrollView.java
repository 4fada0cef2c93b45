/*
 * A LinearLayout that claims every dispatched touch and routes events itself: to its own
 * onTouchEvent when scrollable, otherwise straight to the content view. It reports touch down and
 * release through OnTouchDownListener. Raw scroll changes become start and stop callbacks by
 * debouncing on a Handler bound to the thread that created the view. setContentView must be called
 * before the first touch arrives while the view is not scrollable.
 */
package com.midero.teaching.tutor.canvas;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.midero.uplus.util.AppLogger;

public class CanvasScrollView extends LinearLayout{
	
	private static final String TAG = CanvasScrollView.class.getSimpleName();

	private boolean scrolling;
	
	/**
	 * Quiet time in milliseconds after the last scroll change before the scroll counts as stopped.
	 */
	private static long DETECT_DELAY = 200;
	
	private boolean scrollable = false;
	
	private boolean inTouch = false;
	
	private View contentView;
	
	private OnScrollStateListener scrollStateListener;
	
	// ends the scroll once no scroll change arrived for DETECT_DELAY ms
	private Runnable detectScrollRunnable = new Runnable() {
		
		@Override
		public void run() {
			AppLogger.debug(TAG, "mDetectScrollRunnable run");
			if(scrolling){
				stopScroll();
			}
		}
	};
	
	private Handler handler = new Handler();

	private OnTouchDownListener touchDownListener;
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CanvasScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CanvasScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CanvasScrollView(Context context) {
		super(context);
	}

	public void setContentView(View view){
		contentView = view;
	}

	/**
	 * Returning true claims every event, so children never get normal dispatch; the content view
	 * receives events only through the direct onTouchEvent call below. The listener hears true on
	 * down and false on up or cancel, and moves do not change inTouch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				inTouch = true;
				if(touchDownListener != null){
					touchDownListener.onInTouchChanged(inTouch);
				}
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:{
				inTouch = false;
				if(touchDownListener != null){
					touchDownListener.onInTouchChanged(inTouch);
				}
				break;
			}
			}
			if(scrollable){
				onTouchEvent(ev);
			}else{
				contentView.onTouchEvent(ev);
			}
		
		return true;
	}
	
	public void setScrollable(boolean scrollable){
		this.scrollable = scrollable;
	}
	
	/**
	 * Sets the flag without notifying the touch listener.
	 */
	public void setInTouch(boolean inTouch){
		this.inTouch = inTouch;
	}
	
	public OnTouchDownListener getOnTouchDownListener() {
		return touchDownListener;
	}

	public void setOnTouchDownListener(OnTouchDownListener touchDownListener) {
		this.touchDownListener = touchDownListener;
	}

	/**
	 * Each change restarts the delay, so the first change fires onScrollStarted and a single quiet
	 * period fires onScrollStopped. Example: changes at 0, 150 and 300 ms give a start at 0 and a
	 * stop near 500 ms.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if(!scrolling){
			startScroll();
		}
		if(detectScrollRunnable != null){
			handler.removeCallbacks(detectScrollRunnable);
		}
		handler.postDelayed(detectScrollRunnable, DETECT_DELAY);
		
	}
	
	private void startScroll(){
		AppLogger.debug(TAG, "startScroll");
		scrolling = true;
		if(scrollStateListener != null){
			scrollStateListener.onScrollStarted();
		}
	}
	
	private void stopScroll(){
		AppLogger.debug(TAG, "stopScroll");
		scrolling = false;
		if(scrollStateListener != null){
			scrollStateListener.onScrollStopped();
		}
	}
	
	public void setOnScrollStateListener(OnScrollStateListener scrollStateListener){
		this.scrollStateListener = scrollStateListener;
	}
	
	/**
	 * Changes the flag silently; setting false while a stop is pending makes that pending run do
	 * nothing, and the next scroll change fires onScrollStarted again.
	 */
	public void setScroll(boolean scrolling){
		this.scrolling = scrolling;
	}
	
	public static interface OnScrollStateListener{
		public void onScrollStarted();
		public void onScrollStopped();
	}
	
	public static interface OnTouchDownListener{
		public void onInTouchChanged(boolean isInTouch);
	}
}
