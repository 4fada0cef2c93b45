/*
 * Lets the user pan and pinch-zoom a decoded image behind a fixed crop frame. It then captures the
 * frame's layout as a bitmap, cuts out the area inside the border, saves it as a JPEG and returns
 * the file path as the activity result. onCreate has to call setPortraitRatio before initSizes,
 * because initSizes reads the screen sides it stores, and initSizes before centerImage. Touch
 * handling and centering both edit the shared imageMatrix, and each change is pushed to the
 * ImageView.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midero.teaching.R;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.FileUtils;
import com.midero.uplus.util.ListUtils;
import com.midero.uplus.util.UplusUtils;

import java.io.File;
import java.io.IOException;

/**
 * 头像裁剪界面
 * 
 */
public class PortraitCropper extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * 显示图片
	 */
	private ImageView imageView;

	/**
	 * 获取原始图片
	 */
	private Bitmap sourceBitmap;

	private Button sureButton;// 确定按钮

	private Button cancleButton;// 取消按钮

	/**
	 * 截取区域坐标
	 */
	private int cropLeft, cropTop, cropWidth, cropHeight;
	/**
	 * The measured width of leftView and the measured height of topView give the frame's offset
	 * inside the captured layout.
	 */
	private View leftView, topView; // 用于计算截取区域的偏移

	/**
	 * 框线的宽度
	 */
	private int strokeWidth;

	/**
	 * 触摸层
	 */
	private View touchView;

	/**
	 * 截取区域的View
	 */
	private View portraitView, portraitFrameView; // 裁剪框

	/**
	 * 画面矩阵
	 */
	private Matrix imageMatrix = new Matrix();

	/**
	 * 保存的矩阵
	 */
	private Matrix savedMatrix = new Matrix();

	/**
	 * 不处理
	 */
	private final int MODE_NONE = 0;

	/**
	 * 拖拽
	 */
	private final int MODE_DRAG = 1;

	/**
	 * 缩放
	 */
	private final int MODE_ZOOM = 2;

	/**
	 * 处理模式
	 */
	private int touchMode = MODE_NONE;

	/**
	 * 开始点
	 */
	private PointF startPoint = new PointF();

	/**
	 * 处理的图片区域大小
	 */
	private int imageShowWidth, imageShowHeight;

	/**
	 * 中点
	 */
	private PointF midPoint = new PointF();
	private LinearLayout portraitLayout;
	/**
	 * Each is -1 when the intent did not supply it, which leaves the frame square.
	 */
	private int widthRatio, heightRatio; // 宽高的比例
	private int screenShortSide;// 保存手机屏幕的宽高中的短边用于计算裁剪框大小
	private int screenLongSide;// 保存手机屏幕的宽高中的长边用于计算图片显示区域的高度

	/**
	 * Finger distance recorded at the second pointer-down; the zoom factor is the current distance
	 * divided by this value.
	 */
	private float oldDist = 1f;
	private float scale = 1;

	/**
	 * When true, the crop is scaled to 512 pixels wide and written to a single fixed file;
	 * otherwise it is saved at full size under a timestamped name.
	 */
	private boolean ifImgNeedResize = true;// 是否要将裁剪后的图片转换成512*512的头像

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portrait_layout);
		bindViews();
		String imagePath = getIntent().getStringExtra("imagePath");
		widthRatio = getIntent().getIntExtra("width_ratio", -1);
		heightRatio = getIntent().getIntExtra("height_ratio", -1);
		ifImgNeedResize = getIntent().getBooleanExtra("if_img_need_resize", true);// 默认转换成512*512的图片

		AppLogger.debug(TAG, "get ratio :" + widthRatio + "  " + heightRatio);
		AppLogger.debug(TAG, "ifImgNeedResize : " + ifImgNeedResize);

		// Must run before initSizes, which builds the display area from screenShortSide and
		// screenLongSide set here.
		setPortraitRatio(widthRatio, heightRatio);

		// If decoding yields null, the activity finishes with no result set and the touch listener
		// is never attached.
		sourceBitmap = BitmapUtils.decodeFile(imagePath, 1024, 1024, false);
		if (sourceBitmap == null) {
			finish();
		} else {
			imageView.setImageBitmap(sourceBitmap);
			touchView.setOnTouchListener(this);
			// centerImage reads imageShowWidth and imageShowHeight, so the sizes must be set
			// first.
			initSizes();
			centerImage();
			imageView.setImageMatrix(imageMatrix);
		}
	}
	
	/**
	 * 设置裁剪框的宽高比
	 * @param widthRatio
	 * @param heightRatio
	 */
	public void setPortraitRatio(int widthRatio, int heightRatio) {
		if (AppConfig.screenHeight > AppConfig.screenWidth) {// 判断用于获取长短边的基准
			screenShortSide = AppConfig.screenWidth;
			screenLongSide = AppConfig.screenHeight;
		} else {
			screenShortSide = AppConfig.screenHeight;
			screenLongSide = AppConfig.screenWidth;
		}
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) portraitView.getLayoutParams();
		// The integer division happens first: a 1080-pixel short side gives 1080 / 3 = 360, then
		// 360 * 2 = 720 for both frame sides.
		layoutParams.width = screenShortSide / 3 * 2;// 设置裁剪框在手机屏幕的比例初始化
		layoutParams.height = screenShortSide / 3 * 2;// 设置裁剪框在手机屏幕的比例初始化
		portraitLayout.getLayoutParams().height = screenShortSide / 3 * 2;// 设置裁剪区域在手机屏幕的比例初始化

		// 根据参数设置裁剪框的宽高比
		if (portraitView != null) {
			if (widthRatio != -1 && heightRatio != -1) {
				AppLogger.debug(TAG, "get portrait view width and height :" + layoutParams.width + "   " + layoutParams.height);
				// Only the width changes and the height stays at the base size. For example, a 720
				// base with a 3:4 ratio gives 720 / 4 * 3 = 540 wide by 720 high.
				layoutParams.width = layoutParams.width / heightRatio * widthRatio;
				AppLogger.debug(TAG, "get portrait view width and height after ratio :" + layoutParams.width + "   " + layoutParams.height);
			}
		}
		portraitView.setLayoutParams(layoutParams);
		portraitLayout.requestLayout();
		portraitView.requestLayout();
	}

	private void bindViews() {
		portraitLayout = (LinearLayout) findViewById(R.id.portrait_ll_layout);
		imageView = (ImageView) findViewById(R.id.imageview);
		touchView = (View) findViewById(R.id.touchview);
		portraitFrameView = findViewById(R.id.portrait_fl_view);
		sureButton = (Button) findViewById(R.id.sure_button);
		sureButton.setOnClickListener(this);
		leftView = findViewById(R.id.left_view);
		topView = findViewById(R.id.top_view);
		portraitView = findViewById(R.id.portrait_view);
		cancleButton = (Button) findViewById(R.id.cancel_button);
		cancleButton.setOnClickListener(this);
	}

	private void initSizes() {
		int buttomHeight = (int) getResources().getDimension(R.dimen.portrait_btn_ll_height);// 获取底部有保存跟取消按钮的布局的高度
		// The image area is the long screen side minus the bottom button bar, and it spans the
		// short side.
		imageShowHeight = screenLongSide - buttomHeight;
		imageShowWidth = screenShortSide;
		strokeWidth = (int) getResources().getDimension(R.dimen.divider_line_bold);
		// When the dimension resolves to 0, the border width falls back to 0.5dp converted to
		// pixels.
		if (strokeWidth == 0) {
			strokeWidth = UplusUtils.dpToPx(this, 0.5f);// 根据不同尺寸的手机来修改边框粗细
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer index bits so that second-finger down and up events match
		// their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 按下
		case MotionEvent.ACTION_DOWN:
			// Snapshotting the matrix lets each move apply the total offset from the touch start
			// instead of piling up per-event deltas.
			savedMatrix.set(imageMatrix);
			startPoint.set(event.getX(), event.getY());
			touchMode = MODE_DRAG;
			break;

		// 第2个按下
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Zoom mode is only entered when the fingers are more than 10 px apart. Otherwise the
			// gesture keeps its current mode.
			if (spacing(event) > 10f) {
				savedMatrix.set(imageMatrix);
				calcMidPoint(midPoint, event);
				touchMode = MODE_ZOOM;
			}
			break;

		// 第2个释放、释放
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, and a remaining finger does not drag again
			// until a new ACTION_DOWN arrives.
			touchMode = MODE_NONE;
			break;

		// 移动
		case MotionEvent.ACTION_MOVE:
			if (touchMode == MODE_DRAG) {
				imageMatrix.set(savedMatrix);
				imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			} else if (touchMode == MODE_ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					imageMatrix.set(savedMatrix);
					// The factor is relative to the gesture start, because it is applied to
					// savedMatrix. For example, fingers 200 px apart at the start and 300 px now
					// give a scale of 1.5 about the midpoint.
					scale = newDist / oldDist;
					imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		imageView.setImageMatrix(imageMatrix);
		// Returning true keeps the rest of the gesture's event stream coming to this listener.
		return true;
	}

	private void centerImage() {
		fitImageToView(true, true);
	}

	/**
	 * 画像のフィットする
	 */
	protected void fitImageToView(boolean x, boolean y) {
		// Maps the bitmap bounds through the current matrix to get the on-screen rectangle. It
		// then picks a translation that centers an axis smaller than the display area, or pulls an
		// edge back to the area's side when the image is larger.
		if (sourceBitmap != null) {
			Matrix matrix = new Matrix();
			matrix.set(imageMatrix);
			RectF rect = new RectF(0f, 0f, sourceBitmap.getWidth(), sourceBitmap.getHeight());
			matrix.mapRect(rect);

			float deltaX = 0f;
			float deltaY = 0f;
			if (y) {
				float height = rect.height();
				int statusBarHeight = AppConfig.statusBarHeight;
				// 设置状态栏高度默认值
				if (statusBarHeight == 0) {
					statusBarHeight = UplusUtils.dpToPx(PortraitCropper.this, 30);
				}

				// 获取导航栏高度
				int navigationBarHeight = ListUtils.getNavigationBarHeight(PortraitCropper.this);

				// This overwrites the field itself, subtracting the status and navigation bar
				// heights from the stored value.
				imageShowHeight = imageShowHeight - statusBarHeight - navigationBarHeight; // 根据手机分辨率不同而调整显示图片区域的高度
				if (height < imageShowHeight) {
					AppLogger.debug(TAG, "height < imageShowViewHeight" + portraitLayout.getLayoutParams().height);
					// For example, a 1500 px area, a 1000 px image and a top of 0 give deltaY =
					// (1500 - 1000) / 2 - 0 = 250.
					deltaY = (imageShowHeight - height) / 2f - rect.top;
				} else {
					if (rect.top > 0f) {
						AppLogger.debug(TAG, "rect.top > 0");
						deltaY = -rect.top;
					} else if (rect.bottom < imageShowHeight) {
						AppLogger.debug(TAG, "rect.bottom < imageShowViewHeight");
						deltaY = (float) imageView.getHeight() - rect.bottom;
					}
				}
			}

			if (x) {
				float width = rect.width();
				if (width < imageShowWidth) {
					// For example, a 1080 px width and an 800 px image with left at 0 shift the
					// image right by 140.
					deltaX = (imageShowWidth - width) / 2f - rect.left;
				} else {
					if (rect.left > 0f) {
						deltaX = -rect.left;
					} else if (rect.right < imageShowWidth) {
						deltaX = (float) imageShowWidth - rect.right;
					}
				}
			}
			imageMatrix.postTranslate(deltaX, deltaY);
		}
	}

	/**
	 * 2点距离
	 */
	private float spacing(MotionEvent event) {
		// Reads pointer indices 0 and 1, so it is only called while at least two fingers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 2点中点
	 */
	private void calcMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onClick(View v) {
		if (sureButton == v) {
			AppLogger.debug(TAG, "strockWidth is :" + strokeWidth);
			// Adding strokeWidth to the spacer offsets, and subtracting it twice from the frame
			// size, keeps the border line out of the crop.
			cropLeft = leftView.getMeasuredWidth() + strokeWidth; // 在预留边框的基础上截取
			cropTop = topView.getMeasuredHeight() + strokeWidth; // 在预留边框的基础上截取
			cropWidth = portraitView.getMeasuredWidth() - strokeWidth * 2; // -2strokeWidth来自两边的边框
			cropHeight = portraitView.getMeasuredHeight() - strokeWidth * 2; // -2strokeWidth来自两边的边框
			Bitmap cropBitmap = ListUtils.captureView(portraitFrameView); // 用该layout作为截图
			// If the crop runs past the captured width, it falls back to the full width from x =
			// 0. The height is checked only inside this branch, and is reset the same way.
			if (cropLeft + cropWidth > cropBitmap.getWidth()) { // 边界判断
				cropLeft = 0;
				cropWidth = cropBitmap.getWidth();
				if (cropTop + cropHeight > cropBitmap.getHeight()) {
					cropTop = 0;
					cropHeight = cropBitmap.getHeight();
				}
			}
			cropBitmap = Bitmap.createBitmap(cropBitmap, cropLeft, cropTop, cropWidth, cropHeight);
			File file = null;
			if (!ifImgNeedResize) {
				file = new File(UserDirHelper.getImageCacheDir(), "HightQualityImage_" + System.currentTimeMillis() + ".jpg");
			} else {
				file = new File(UserDirHelper.getCacheSubDir("portrait"), "CropFaceImage.jpg");
			}

			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					// If the file cannot be created, no result is set, so the finish below returns
					// without a path.
					file = null;
					e.printStackTrace();
				}
			}
			if (file != null) {
				if (ifImgNeedResize) {
					FileUtils.saveBitmap(scaleTo512(cropBitmap), file, Bitmap.CompressFormat.JPEG, 100);// 头像
				} else {
					FileUtils.saveBitmap(cropBitmap, file, Bitmap.CompressFormat.JPEG, 100);
				}
				Intent intent = new Intent();
				intent.putExtra("cropImagePath", file.getAbsolutePath());
				setResult(RESULT_OK, intent);
			}
			finish();
		} else if (cancleButton == v) {
			finish();
		}
	}

	private Bitmap scaleTo512(Bitmap source) {
		Matrix matrix = new Matrix();
		// The factor comes from the width alone and is applied to both axes. For example, 540x720
		// becomes 512 by about 683, so the output is 512x512 only for a square crop.
		float scale = 512f / source.getWidth();
		matrix.postScale(scale, scale);
		Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		// The input bitmap is recycled here, so the caller must not use it after this call.
		source.recycle();
		return result;
	}
}
