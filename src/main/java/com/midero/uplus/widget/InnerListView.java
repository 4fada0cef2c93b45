/*
 * List view that measures itself at the full height of all its rows, so it can sit inside a
 * scrolling parent without scrolling on its own.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 定义一个内部使用的ListView
 * 
 */
public class InnerListView extends ListView {

	public InnerListView(Context context) {
		super(context);
	}

	public InnerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InnerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    /**
     * 按最大高度测量，使列表完全展开
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because the top two
		// bits hold the mode. AT_MOST with this size lets the list report its whole content
		// height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
