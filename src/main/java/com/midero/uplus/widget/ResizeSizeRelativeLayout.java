/*
 * RelativeLayout that passes each size change on to one optional listener, after the base class
 * has handled the change.
 */
package com.midero.uplus.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 当layout大小改变时，回调接口
 */
public class ResizeSizeRelativeLayout extends RelativeLayout{
	
	private SizeChangedListener sizeChangedListener;

	public ResizeSizeRelativeLayout(Context context) {
		super(context);
	}
	
	public ResizeSizeRelativeLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ResizeSizeRelativeLayout(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(sizeChangedListener != null){
			// The sizes are passed through unchanged. On the first layout the old width and height
			// are 0.
			sizeChangedListener.onLayoutSizeChanged(w, h, oldw, oldh);
		}
	}
	
	/**
	 * Receives the new and previous width and height in pixels.
	 */
	public interface SizeChangedListener{
		public void onLayoutSizeChanged(int w, int h, int oldw, int oldh);
	}
	
	public void setSizeChangedListener(SizeChangedListener listener) {
		// Replaces any earlier listener; passing null stops the callbacks.
		this.sizeChangedListener = listener;
	}

}
