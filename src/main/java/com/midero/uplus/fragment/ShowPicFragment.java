package com.midero.uplus.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midero.teaching.R;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * One page of the picture viewer (ShowMultiplePicturesAct). Shows a picture from a file path, a
 * resource id or a URL (thumbnail first, then the full image), fitted to the screen. The pager
 * forwards touches through forwardTouchEvent for dragging, pinch zoom and tap-to-close.
 */
public class ShowPicFragment extends BaseFragment {

	private static final String ARG_PATH = "iamgePath";
	private static final String ARG_RES = "imageRes";
	private static final String ARG_URL = "imageUrl";
	private static final String ARG_THUMB_URL = "imageThumbUrl";

	private final float maxScale = 20f;

	private final int modeNone = 0;
	private final int modeDrag = 1;
	private final int modeZoom = 2;
	private int touchMode = modeNone;

	private ImageView imageView;
	private View loadingView;
	private Bitmap bitmap;
	// Bitmaps handed out by ImageLoader belong to its cache and are not recycled here.
	private boolean recycleBitmap = true;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	// The smallest scale a pinch may reach: the fitted scale for pictures larger than the screen,
	// the natural size for smaller ones.
	private float minScale = 1f;

	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	private float startDistance = 1f;
	private long downTime = 0;
	private boolean hasMultiTouch = false;

	/**
	 * The path, a resource id other than -1, and the URLs are tried in that order.
	 */
	public static ShowPicFragment newInstance(String path, int res, String url, String thumbUrl) {
		ShowPicFragment fragment = new ShowPicFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putInt(ARG_RES, res);
		args.putString(ARG_URL, url);
		args.putString(ARG_THUMB_URL, thumbUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.show_picture_layout, container, false);
		imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		loadingView = view.findViewById(R.id.loading);
		loadPicture();
		return view;
	}

	private void loadPicture() {
		Bundle args = getArguments();
		if (args == null) {
			return;
		}
		if (bitmap == null) {
			String path = args.getString(ARG_PATH);
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				bitmap = BitmapUtils.decodeFile(path);
			}
		}
		if (bitmap == null) {
			int res = args.getInt(ARG_RES, -1);
			if (res != -1) {
				bitmap = BitmapFactory.decodeResource(getResources(), res);
			}
		}
		if (bitmap != null) {
			showBitmap(bitmap);
		} else {
			loadFromUrl(args.getString(ARG_URL), args.getString(ARG_THUMB_URL));
		}
	}

	/**
	 * Loads the thumbnail when there is one, then the full image, which replaces it.
	 */
	private void loadFromUrl(final String url, final String thumbUrl) {
		String urlNeedLoad = !TextUtils.isEmpty(thumbUrl) ? thumbUrl : url;
		if (TextUtils.isEmpty(urlNeedLoad)) {
			setLoadingVisible(false);
			return;
		}
		recycleBitmap = false;
		final boolean loadBig = !TextUtils.isEmpty(thumbUrl) && !TextUtils.isEmpty(url)
				&& !url.equals(thumbUrl);
		ImageLoader.getInstance().loadImage(urlNeedLoad, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				setLoadingVisible(true);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				AppLogger.debug(tag, "load failed: " + imageUri);
				if (loadBig) {
					loadBigImage(url);
				} else {
					setLoadingVisible(false);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (isAdded() && loadedImage != null) {
					bitmap = loadedImage;
					showBitmap(bitmap);
				}
				if (loadBig) {
					loadBigImage(url);
				} else {
					setLoadingVisible(false);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				setLoadingVisible(false);
			}
		});
	}

	private void loadBigImage(String url) {
		ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				setLoadingVisible(true);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				setLoadingVisible(false);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (isAdded() && loadedImage != null) {
					bitmap = loadedImage;
					showBitmap(bitmap);
				}
				setLoadingVisible(false);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				setLoadingVisible(false);
			}
		});
	}

	private void setLoadingVisible(boolean visible) {
		if (loadingView != null) {
			loadingView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void showBitmap(Bitmap bitmap) {
		if (imageView == null) {
			return;
		}
		imageView.setImageBitmap(bitmap);
		fitImageToScreen();
		refreshMatrix();
	}

	private int getAreaWidth() {
		if (imageView != null && imageView.getWidth() > 0) {
			return imageView.getWidth();
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	private int getAreaHeight() {
		if (imageView != null && imageView.getHeight() > 0) {
			return imageView.getHeight();
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/**
	 * Resets the zoom: the picture is scaled to fit the screen less the picture spacing (at most
	 * maxScale times) and centred. E.g. screen 1080x1920, spacing 40, bitmap 520x900: 1040/520=2.0
	 * and 1880/900≈2.09, so the scale is 2.0.
	 */
	public void fitImageToScreen() {
		if (bitmap == null || !isAdded()) {
			return;
		}
		int areaWidth = getAreaWidth();
		int areaHeight = getAreaHeight();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		if (bitmapWidth <= 0 || bitmapHeight <= 0) {
			return;
		}
		float spacing = getResources().getDimension(R.dimen.picture_show_spacing);
		float widthScale = (areaWidth - spacing) / bitmapWidth;
		float heightScale = (areaHeight - spacing) / bitmapHeight;
		float scale = Math.min(widthScale, heightScale);
		scale = Math.min(scale, maxScale);
		if (scale <= 0) {
			scale = 1f;
		}
		// Larger pictures may not be pinched below the fitted size, smaller ones not below their
		// natural size.
		minScale = Math.min(scale, 1f);
		matrix.reset();
		matrix.postScale(scale, scale);
		clampTranslation(true, true);
		touchMode = modeNone;
	}

	/**
	 * Applies the current matrix to the image view.
	 */
	public void refreshMatrix() {
		if (imageView != null) {
			imageView.setImageMatrix(matrix);
		}
	}

	/**
	 * Handles a touch event forwarded by the pager: one finger drags a picture larger than the
	 * screen, two fingers zoom between the minimum and maxScale times it, and a single-finger tap
	 * shorter than 200 ms closes the viewer. A zoom also starts on the first two-finger move, as
	 * the pager forwards only moves while there are several pages.
	 */
	public boolean forwardTouchEvent(MotionEvent event) {
		if (bitmap == null || imageView == null) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
					&& getActivity() != null) {
				getActivity().finish();
			}
			return true;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			hasMultiTouch = false;
			downTime = System.currentTimeMillis();
			savedMatrix.set(matrix);
			startPoint.set(event.getX(), event.getY());
			touchMode = canDrag() ? modeDrag : modeNone;
			break;
		case MotionEvent.ACTION_UP:
			if (!hasMultiTouch && (System.currentTimeMillis() - downTime) < 200
					&& getActivity() != null) {
				getActivity().finish();
			}
			touchMode = modeNone;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			hasMultiTouch = true;
			startZoom(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The remaining finger does not drag until a new ACTION_DOWN.
			touchMode = modeNone;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1 && touchMode != modeZoom) {
				hasMultiTouch = true;
				startZoom(event);
			}
			if (touchMode == modeDrag) {
				// The total offset since ACTION_DOWN is reapplied to savedMatrix. An axis only
				// moves when the picture is larger than the screen on that axis.
				RectF rect = getImageRect(savedMatrix);
				float dx = rect.width() > getAreaWidth() ? event.getX() - startPoint.x : 0f;
				float dy = rect.height() > getAreaHeight() ? event.getY() - startPoint.y : 0f;
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);
			} else if (touchMode == modeZoom && event.getPointerCount() > 1) {
				float newDistance = getFingerSpacing(event);
				if (newDistance > 10f) {
					matrix.set(savedMatrix);
					float factor = newDistance / startDistance;
					float current = getScale(savedMatrix);
					// The pinch is held between the minimum and maxScale times the minimum.
					float target = current * factor;
					if (target < minScale) {
						factor = minScale / current;
					} else if (target > minScale * maxScale) {
						factor = (minScale * maxScale) / current;
					}
					matrix.postScale(factor, factor, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		// Centres the picture on an axis where it is smaller than the screen and keeps its edges
		// from leaving a gap on an axis where it is larger.
		clampTranslation(true, true);
		refreshMatrix();
		return true;
	}

	private void startZoom(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return;
		}
		startDistance = getFingerSpacing(event);
		// Spacing of 10 px or less never enters zoom, so startDistance is never near zero.
		if (startDistance > 10f) {
			savedMatrix.set(matrix);
			setMidPoint(midPoint, event);
			touchMode = modeZoom;
		}
	}

	private boolean canDrag() {
		RectF rect = getImageRect(matrix);
		return rect.width() >= getAreaWidth() || rect.height() >= getAreaHeight();
	}

	private RectF getImageRect(Matrix m) {
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);
		return rect;
	}

	private float getScale(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		return values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
	}

	/**
	 * On an axis where the picture is smaller than the screen it is centred; otherwise a gap at
	 * either edge is closed.
	 */
	private void clampTranslation(boolean needClampX, boolean needClampY) {
		if (bitmap == null) {
			return;
		}
		RectF rect = getImageRect(matrix);
		float deltaX = 0, deltaY = 0;
		int areaWidth = getAreaWidth();
		int areaHeight = getAreaHeight();
		if (needClampX) {
			if (rect.width() < areaWidth) {
				deltaX = ((areaWidth - rect.width()) / 2) - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < areaWidth) {
				deltaX = areaWidth - rect.right;
			}
		}
		if (needClampY) {
			if (rect.height() < areaHeight) {
				deltaY = ((areaHeight - rect.height()) / 2) - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < areaHeight) {
				deltaY = areaHeight - rect.bottom;
			}
		}
		matrix.postTranslate(deltaX, deltaY);
	}

	private float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void setMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recycleBitmap && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}
}
