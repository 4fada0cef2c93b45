package com.midero.uplus.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes a page's head picture to the screen width.
 */
public class HeadViewHelper {

	/**
	 * Makes the view as wide as the screen and as high as its background picture at that width,
	 * so the picture is neither cut nor stretched. A view without a sized background keeps its
	 * height.
	 */
	public static void adjust(View view) {
		if (view == null) {
			return;
		}
		int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		params.width = screenWidth;
		Drawable background = view.getBackground();
		if (background != null && background.getIntrinsicWidth() > 0 && background.getIntrinsicHeight() > 0) {
			params.height = screenWidth * background.getIntrinsicHeight() / background.getIntrinsicWidth();
		}
		view.setLayoutParams(params);
	}
}
