package com.midero.uplus.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Decodes picture files at bounded sizes (turned upright by their EXIF orientation), and turns
 * bitmaps into JPEG streams for upload.
 */
public class BitmapUtils {

	private static final String TAG = "BitmapUtils";

	/** Longest side of head photos. */
	private static final int SMALL_SIZE = 480;
	/** Longest side of photos shown in class and of certificates. */
	private static final int MEDIUM_SIZE = 1024;
	/** Longest side of other pictures. */
	private static final int LARGE_SIZE = 1600;
	/** JPEG quality of uploaded pictures. */
	private static final int UPLOAD_QUALITY = 85;

	public static Bitmap decodeFile(String path) {
		return decodeFile(path, LARGE_SIZE, LARGE_SIZE, false);
	}

	/**
	 * Decodes the file no larger than maxWidth by maxHeight (in the upright orientation). The
	 * decoder only skips pixels by powers of two, so the result may still be up to twice the
	 * bounds; with exactSize it is then scaled down to fit. Null when the file cannot be decoded.
	 */
	public static Bitmap decodeFile(String path, int maxWidth, int maxHeight, boolean exactSize) {
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			AppLogger.warn(TAG, "decodeFile no file:" + path);
			return null;
		}
		int rotation = readRotation(path);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			AppLogger.warn(TAG, "decodeFile not an image:" + path);
			return null;
		}
		if (rotation == 90 || rotation == 270) {
			int t = width;
			width = height;
			height = t;
		}
		int sampleSize = 1;
		while (width / (sampleSize * 2) >= maxWidth || height / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			AppLogger.warn(TAG, "decodeFile out of memory:" + path);
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		boolean transform = false;
		if (rotation != 0) {
			matrix.postRotate(rotation);
			transform = true;
		}
		if (exactSize) {
			int w = rotation == 90 || rotation == 270 ? bitmap.getHeight() : bitmap.getWidth();
			int h = rotation == 90 || rotation == 270 ? bitmap.getWidth() : bitmap.getHeight();
			float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
			if (scale < 1f) {
				matrix.postScale(scale, scale);
				transform = true;
			}
		}
		if (!transform) {
			return bitmap;
		}
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	private static int readRotation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static Bitmap decodeSmall(String path) {
		return decodeFile(path, SMALL_SIZE, SMALL_SIZE, true);
	}

	public static Bitmap decodeMedium(String path) {
		return decodeFile(path, MEDIUM_SIZE, MEDIUM_SIZE, true);
	}

	/** Medium bound, subsampled only (cheaper, up to twice the bound). */
	public static Bitmap decodeMediumSampled(String path) {
		return decodeFile(path, MEDIUM_SIZE, MEDIUM_SIZE, false);
	}

	public static Bitmap loadHeadBitmap(String path) {
		return decodeSmall(path);
	}

	public static Bitmap loadBitmap(String path) {
		return decodeFile(path);
	}

	/** The bitmap as a JPEG stream; null for a null or recycled bitmap. */
	public static InputStream toInputStream(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/** Recycles every bitmap and empties the collection. */
	public static void recycleAll(Collection<Bitmap> bitmaps) {
		if (bitmaps == null) {
			return;
		}
		for (Bitmap bitmap : bitmaps) {
			recycleBitmap(bitmap);
		}
		bitmaps.clear();
	}
}
