/*
 * Reserves the list's empty-state area as a row that can be shown or collapsed. It inflates a
 * layout and keeps its inner content frame. show and hide set that frame's height to a remembered
 * value or to 0 and toggle its visibility. The owning list reports its measured height through
 * setViewHeight, and the shown flag decides whether that height is applied at once or only on the
 * next show.
 */
package com.midero.uplus.widget.refreshlistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.midero.teaching.R;

public class KJListEmptyView extends LinearLayout {
	private boolean shown;
	private ViewGroup emptyLayout;
	private ViewGroup contentView;
	/**
	 * Last height given to setViewHeight. show restores this value, so it stays 0 until the owning
	 * list has been measured at least once.
	 */
	private int viewHeight;
	private Context context;

	public KJListEmptyView(Context context) {
		super(context);
		
		this.context=context;
		initView();
	}

	private void initView() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		emptyLayout = (FrameLayout) View.inflate(context, R.layout.list_empty_view_kjlistview, null);
		contentView=(FrameLayout) emptyLayout.findViewById(R.id.content);

		addView(emptyLayout,lp);
	}

	public void show() {
		shown = true;
		setVisibleHeight(viewHeight);
		contentView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		shown = false;
		setVisibleHeight(0);
		contentView.setVisibility(View.GONE);
	}
	
	public int getEmptyContent(){
		return contentView.getId();
	}
	
	public ViewGroup getEmptyView(){
		return contentView;
	}

	public int getVisibleHeight() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		return lp.height;
	}

	public void setVisibleHeight(int height) {
		// A negative height is ignored, so the frame keeps its current height instead of taking a
		// special layout value.
		if (height < 0) {
			return;
		}
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.height = height;
		contentView.setLayoutParams(lp);
	}
	
	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
		if(shown) {
			setVisibleHeight(viewHeight);
		}
	}
	
	public boolean isShowing() {
		return shown;
	}

}
