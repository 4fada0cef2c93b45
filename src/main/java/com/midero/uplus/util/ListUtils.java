package com.midero.uplus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * View helpers of the portrait cropper (PortraitCropper): the navigation bar's height and a
 * picture of a view as it is drawn.
 */
public class ListUtils {

	/** The system navigation bar's height in pixels, 0 where the system names none. */
	public static int getNavigationBarHeight(Context context) {
		int resId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}

	/** The view drawn into a new bitmap of its size. */
	public static Bitmap captureView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
