/*
 * Shows a row of circular head images, one for each URL. setHeadUrls stores the list and then
 * calls refresh. refresh first grows or shrinks the child ImageViews to match the URL count, then
 * asks the shared image loader to show each URL in the view at the same index. Existing views are
 * reused across refreshes, and headImageViews mirrors the children that this class has added.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midero.teaching.R;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout that shows a list of head images loaded from URLs
 * 
 */
public class HeadImgsLayout extends LinearLayout {
	/**
	 * Views added by this class, in display order; view i shows headUrls entry i.
	 */
	private List<ImageView> headImageViews = new ArrayList<ImageView>();
	private List<String> headUrls;
	

	public HeadImgsLayout(Context context) {
		super(context);
	}

	public HeadImgsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	
	public void setHeadUrls(List<String> headUrls) {
		this.headUrls = headUrls;
		refresh();
	}
	
	public void refresh(){
		adjustChildCount();
		// After adjustChildCount this list has one view per URL, so every view is given a URL.
		for(int i=0; i< UplusUtils.safeListSize(headImageViews); i++){
			ImageLoader.getInstance().displayImage(getHeadUrl(i), headImageViews.get(i));
		}
	}



	private void adjustChildCount() {
		int expectCount = UplusUtils.safeListSize(headUrls);
		int actCount = UplusUtils.safeListSize(headImageViews);
		// Example: 3 URLs and 5 views give -2, so the views from index 3 onward are removed. 5
		// URLs and 3 views give 2, so two new views are appended.
		int adjustCount = expectCount - actCount;
		if (adjustCount != 0) {
			if (adjustCount > 0) {
				addImageViews(adjustCount);
			} else {
				removeImageViews(UplusUtils.safeListSize(headUrls));
			}
		}
	}

	private void addImageViews(int adjustChildCount) {
		if (headImageViews == null) {
			headImageViews = new ArrayList<ImageView>();
		}

		for (int i = 0; i < adjustChildCount; i++) {
			ImageView image = getBaseHeadImageView();
			headImageViews.add(image);
			addView(image);
		}
	}

	private void removeImageViews(int endIndex) {
		// The index stays at endIndex because each removal shifts the later views down. The loop
		// ends once the list has shrunk to endIndex entries.
		for(int i= endIndex; i< UplusUtils.safeListSize(headImageViews);){
			ImageView imageView = headImageViews.remove(i);
			removeView(imageView);
		}
	}

	

	private ImageView getBaseHeadImageView() {
		// Each new view is 26dp square with a 2dp margin on every side, and it shows the default
		// teacher drawable until its image loads.
		ImageView head = new CircularImage(getContext());
		int headSize = UplusUtils.dpToPx(getContext(), 26.0F);
		int mragin = UplusUtils.dpToPx(getContext(), 2.0F);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(headSize, headSize);
		lp.setMargins(mragin, mragin, mragin, mragin);
		head.setLayoutParams(lp);
		head.setScaleType(ImageView.ScaleType.FIT_CENTER);
		head.setImageResource(R.drawable.ico_teacher_default);
		return head;
	}


	private String getHeadUrl(int index) {
		// Returns null when no list is set or the index falls outside it.
		return (headUrls != null && index >= 0 && index < headUrls.size()) ? headUrls.get(index) : null;
	}

	

}
