/*
 * Shows one image full-screen with pinch-zoom and drag, and closes on a quick single tap. onCreate
 * tries several image sources in turn and falls back to an asynchronous URL load. showBitmap fits
 * the image to the screen and centres it in the shared matrix. onTouch then rebuilds that matrix
 * from gestures, while scaledWidth/scaledHeight track the displayed size used for the zoom limits
 * and for clampTranslation's recentring. onDestroy recycles the bitmap unless it came from the
 * image loader.
 */
package com.midero.teaching.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.midero.teaching.R;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ShowPictureActivity extends BaseActivity implements View.OnTouchListener {
	
	private ImageView imageView;
	private Bitmap bitmap;
	/**
	 * After showBitmap these hold the lower zoom bound: the fitted size when the bitmap exceeds
	 * the screen, otherwise its natural size.
	 */
	private int bitmapWidth;
	private int bitmapHeight;
	/**
	 * Estimated on-screen size; pinch scale is folded in only on pointer-up, so mid-gesture it
	 * still reflects the size at gesture start.
	 */
	private int scaledWidth;
	private int scaledHeight;
	private int screenWidth;
	private int screenHeight;
	private DisplayMetrics displayMetrics;

	/**
	 * matrix is the live transform on the view; savedMatrix is the snapshot at gesture start that
	 * each move rebuilds from, so offsets and scales do not compound per event.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	private final float maxScale = 20f;
	
	private final int modeNone = 0;
	private final int modeDrag = 1;
	private final int modeZoom = 2;
	private int touchMode = modeNone;

	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	private float startDistance = 1f;
	/**
	 * In showBitmap this is the fit factor; during a pinch it is current finger spacing divided by
	 * starting spacing, reset to 1 when the second finger lands.
	 */
	private float scale = 1f;

	private long downTime = 0;
	private long upTime = 0;
	private boolean hasMultiTouch = false;
	/**
	 * Cleared for URL loads so onDestroy leaves bitmaps delivered by the image loader alone.
	 */
	private boolean recycleBitmap = true;
	private View loadingView; // 显示正在加载
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.info(TAG, "onCreate intent:" + UplusUtils.describeIntent(getIntent()));
		setTheme(R.style.Translucent);
		this.setContentView(R.layout.show_picture_layout);
		imageView = (ImageView) this.findViewById(R.id.imageview);
		loadingView = findViewById(R.id.loading);

		// Each later source is tried only while bitmap is still null: parcelable bitmap, file
		// path, resource id (-1 means absent), serialized byte array, then URL.
		bitmap = getIntent().getParcelableExtra("imageObj");
		if (bitmap == null) {
			String path = getIntent().getStringExtra("iamgePath");
			loadBitmapFromPath(path);
		}
		
		if (bitmap == null) {
			int res = getIntent().getIntExtra("imageRes", -1);
			if(res != -1){
				bitmap = BitmapFactory.decodeResource(getResources(), res);
			}
		}
		
		if (bitmap == null) {
			byte[] buff = (byte[]) getIntent().getSerializableExtra("imageByte");
			AppLogger.debug(TAG, "onCreate (buff != null) = "+(buff != null));
			if (buff != null) {
				bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
			}
		}
		
		// loadFromUrl finishes the activity itself when both URLs are empty; otherwise it loads
		// asynchronously, so bitmap is still null below.
		if (bitmap == null) {
			loadFromUrl();
		}
		// With a URL present the activity stays open while loading; only with no bitmap, no
		// imageUrl and no imageThumbUrl does it close here.
		String url = getIntent().getStringExtra("imageUrl");
		if (bitmap != null) {
			showBitmap(bitmap);
		} else if(TextUtils.isEmpty(url) && TextUtils.isEmpty(getIntent().getStringExtra("imageThumbUrl"))) {
			finish();
		}
	}

	private void showBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		imageView.setOnTouchListener(this);
		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		
		scaledWidth = bitmapWidth = bitmap.getWidth();
		scaledHeight = bitmapHeight = bitmap.getHeight();
		
		// getDimension returns float, so this divides in float; e.g. screen 1080x1920, spacing 40,
		// bitmap 500x1000 gives 2.08 and 1.88, so scale 1.88 and a scaled size of 940x1880.
		float widthScale = (screenWidth - getResources().getDimension(R.dimen.picture_show_spacing)) / bitmapWidth;
		float widthHeight = (screenHeight - getResources().getDimension(R.dimen.picture_show_spacing))/ bitmapHeight;
		scale = widthScale < widthHeight ? widthScale : widthHeight;
		scale = scale < maxScale ? scale : maxScale;
		AppLogger.debug(TAG, "tScale: " + scale);
		
		scaledWidth = (int) (scaledWidth * scale);
		scaledHeight = (int) (scaledHeight * scale);
		// Only an oversize bitmap swaps its natural size for the fitted size, so the minimum zoom
		// is "fit to screen" for large images and natural size for small ones.
		if(bitmapWidth > screenWidth || bitmapHeight > screenHeight)
		{
			bitmapWidth = scaledWidth;
			bitmapHeight = scaledHeight;
		}
		
		matrix.reset();
		// Scaling about the screen centre leaves an offset that centerImage then removes.
		matrix.postScale(scale, scale, screenWidth / 2, screenHeight / 2);
		centerImage();
		imageView.setImageMatrix(matrix);
	}

	private void loadBitmapFromPath(String path) {
		if (TextUtils.isEmpty(path)) {
			bitmap = null;
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			bitmap = null;
		} else {
			bitmap = BitmapUtils.decodeFile(path);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK strips the pointer index bits so secondary-finger down/up events match
		// regardless of which finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			hasMultiTouch = false;
			downTime = System.currentTimeMillis();
			savedMatrix.set(matrix);
			startPoint.set(event.getX(), event.getY());
			// Dragging is enabled only when the image covers the screen in at least one dimension,
			// which is what isLargerThanScreen tests here.
			if(isLargerThanScreen())touchMode = modeDrag;
			else touchMode = modeNone;
			break;
		case MotionEvent.ACTION_UP:
			upTime = System.currentTimeMillis();
			// A press shorter than 200 ms with no second finger counts as a tap and closes the
			// viewer.
			if (!hasMultiTouch && (upTime - downTime) < 200) {
				finish();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The pinch result is folded into scaledWidth/scaledHeight, then snapped back into
			// range; e.g. minimum 940 wide, pinched to 470 gives fitScale 2 about the finger
			// midpoint, and anything past maxScale times the minimum is shrunk to exactly that
			// limit.
			if (touchMode == modeZoom) {
				setMidPoint(midPoint, event);
				scaledWidth = (int) (scaledWidth * scale);
				scaledHeight = (int) (scaledHeight * scale);

				if (scaledWidth < bitmapWidth || scaledHeight < bitmapHeight) {
					float fitScale = (float)bitmapWidth / scaledWidth;
					matrix.postScale(fitScale, fitScale, midPoint.x, midPoint.y);
					scaledWidth = bitmapWidth;
					scaledHeight = bitmapHeight;
				} else if (scaledWidth > (bitmapWidth * maxScale) || scaledHeight > (bitmapHeight * maxScale)) {
					float limitScale = (bitmapWidth * maxScale) / scaledWidth;
					matrix.postScale(limitScale, limitScale, midPoint.x, midPoint.y);
					
					scaledWidth = (int) (bitmapWidth * maxScale);
					scaledHeight = (int) (bitmapHeight * maxScale);
				}
			}
			touchMode = modeNone;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			hasMultiTouch = true;
			startDistance = getFingerSpacing(event);
			// Spacing of 10 px or less does not start a zoom, which keeps the later division by
			// startDistance away from tiny values.
			if (getFingerSpacing(event) > 10f) {
				savedMatrix.set(matrix);
				setMidPoint(midPoint, event);
				scale = 1f;
				touchMode = modeZoom;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = 0f;
			float dy = 0f;
			if (touchMode == modeDrag) {
				// The offset is the total movement since ACTION_DOWN applied to the snapshot, and
				// only along an axis where the image is larger than the screen.
				matrix.set(savedMatrix);
				if (scaledWidth > screenWidth)dx = (event.getX() - startPoint.x);
				if (scaledHeight > screenHeight)dy = (event.getY() - startPoint.y);
				matrix.postTranslate(dx, dy);
			} else if (touchMode == modeZoom) {
				float newDistance = getFingerSpacing(event);
				if (newDistance > 10f) {
					matrix.set(savedMatrix);
					scale = newDistance / startDistance;
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		// After every event, an axis on which the image is smaller than the screen is recentred.
		if(scaledWidth < screenWidth)clampTranslation(true, false);
		if(scaledHeight < screenHeight)clampTranslation(false, true);
		imageView.setImageMatrix(matrix);
		return true;
	}

	private boolean isLargerThanScreen() {
		return (scaledWidth >= screenWidth || scaledHeight >= screenHeight);
	}

	private void centerImage() {
		clampTranslation(true, true);
	}
	
	/**
	 * Maps the bitmap bounds through a copy of the matrix to get its on-screen rectangle, then per
	 * axis: if smaller than the display it is centred; otherwise a gap at the leading edge is
	 * closed by shifting to 0, or a gap at the trailing edge by aligning the far edge. E.g. width
	 * 800 on 1080 with left 0 gives deltaX 140; width 1200 with left 50 gives -50.
	 */
	protected void clampTranslation(boolean needClampX, boolean needClampY) {
		float deltaX = 0, deltaY = 0;
		if (bitmap == null)return;
		
		Matrix matrix = new Matrix();
		matrix.set(this.matrix);
		
		RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rectF);
		float height = rectF.height();
		float width = rectF.width();
		
		if (needClampY) {
			int displayHeight = displayMetrics.heightPixels;
			if (height < displayHeight) {
				deltaY = ((displayHeight - height) / 2) - rectF.top;
			} else if (rectF.top > 0) {
				deltaY = -rectF.top;
			} else if (rectF.bottom < displayHeight) {
				// The bottom edge is aligned to the view's height rather than the display height.
				deltaY = imageView.getHeight() - rectF.bottom;
			}
		}
		
		if (needClampX) { 
			int screenWidth = displayMetrics.widthPixels;
			if (width < screenWidth) {
				deltaX = ((screenWidth - width) / 2) - rectF.left;
			} else if (rectF.left > 0) {
				deltaX = -rectF.left;
			} else if (rectF.right < screenWidth) {
				deltaX = screenWidth - rectF.right;
			}
			
		}
		
		this.matrix.postTranslate(deltaX, deltaY);
	}
	
	/**
	 * Reads pointers 0 and 1, so it is only called while two fingers are down (pointer-down and
	 * zoom-mode moves).
	 */
	private float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void setMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	private void setLoadingVisible(final boolean visible) {
		// Posting through the handler lets loader callbacks change visibility on the handler's
		// thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (visible) {
					loadingView.setVisibility(View.VISIBLE);
				} else {
					loadingView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 回收资源
		if (recycleBitmap && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
		// Requests a collection after dropping the reference to the possibly large bitmap.
		System.gc();
	}
	
	/**
	 * The thumbnail URL is preferred; when present, its completion shows it and then starts
	 * loading the full URL, which replaces it. Without a thumbnail, the full URL is loaded once.
	 */
	private void loadFromUrl() {

		String url = getIntent().getStringExtra("imageUrl");
		String thumbnailUrl = getIntent().getStringExtra("imageThumbUrl");
		final String thumbUrl = thumbnailUrl;
		String urlNeedLoad = thumbnailUrl;
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			urlNeedLoad = thumbnailUrl;
		} else {
			urlNeedLoad = url;
		}
		AppLogger.debug(TAG, "load url: " + urlNeedLoad);
		if(TextUtils.isEmpty(urlNeedLoad)) {
			finish();
			return;
		}
		recycleBitmap = false;

		final String bigUrl = url;
		imageLoader.loadImage(urlNeedLoad, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				AppLogger.debug(TAG, "start");
				setLoadingVisible(true);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				setLoadingVisible(false);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Results arriving after the activity started finishing are dropped.
				if(!isFinishing() && loadedImage != null){
					AppLogger.debug(TAG, "complete");
					bitmap = loadedImage;
					showBitmap(bitmap);
					if (!TextUtils.isEmpty(thumbUrl)) {
						AppLogger.debug(TAG, "Load big url : " + bigUrl);
						imageLoader.loadImage(bigUrl, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String bigImageUri, View bigView) {
								setLoadingVisible(true);
							}

							@Override
							public void onLoadingFailed(String bigImageUri, View bigView,
									FailReason bigFailReason) {
								setLoadingVisible(false);
							}

							@Override
							public void onLoadingCancelled(String bigImageUri,
									View bigView) {
								setLoadingVisible(false);
							}

							@Override
							public void onLoadingComplete(String bigImageUri,
									View bigView, Bitmap bigImage) {
								if (!isFinishing() && bigImage != null) {
									bitmap = bigImage;
									showBitmap(bitmap);
								}
								setLoadingVisible(false);
							}
						});
					}
				}
				// With a thumbnail the loading indicator stays up until the second load ends;
				// without one it is hidden here.
				if(TextUtils.isEmpty(thumbUrl))setLoadingVisible(false);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				setLoadingVisible(false);
			}
		});
	}
}
