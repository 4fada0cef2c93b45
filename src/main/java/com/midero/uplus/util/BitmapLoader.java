/*
 * Loads an image synchronously through the shared Universal Image Loader singleton, blocking the
 * calling thread until it returns a Bitmap.
 */
package com.midero.uplus.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

public class BitmapLoader {

	private static final String tag = BitmapLoader.class.getSimpleName();
	
	public static Bitmap loadBitmapSync(String imageUri) {
        return ImageLoader.getInstance().loadImageSync(imageUri);
    }
	
}
