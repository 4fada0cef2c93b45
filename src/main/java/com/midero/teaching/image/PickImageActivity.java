/*
 * Lets the user pick an image from a gallery app or take one with the camera, then returns its
 * path to the caller as an "imagePath" extra with RESULT_OK. A tap hides the choice panel and
 * launches the external activity. onActivityResult either forwards the image to CropImageActivity
 * when the "crop" extra was set, or finishes. Each launch posts a one-second check that swallows
 * touches while it is pending. If the camera was started but neither a focus loss nor a result
 * followed, a dialog says it could not open. The path, camera file and hidden-panel flag survive
 * recreation.
 */
package com.midero.teaching.image;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.FileUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.util.UriPathUtils;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.DialogListener;

import java.io.File;

/**
 * 获取图片activity
 */
public class PickImageActivity extends BaseActivity implements
		OnClickListener {
	private View parentLayout;
	private TextView titleText;
	private View selectPicView;

	/**
	 * These request codes tell onActivityResult which launched activity is answering.
	 */
	private final int requestPick = 1;
	private final int requestCamera = 2;
	private final int requestCrop = 3;

	private View takePicView;
	/**
	 * The camera is told to write its photo here; the file is saved with the instance state so its
	 * path is still known if the activity is rebuilt while the camera is open.
	 */
	private File cameraFile;
	private Intent intent;
	private boolean needCrop = false;
	private ButtonDialog permissionDialog;
	private String imagePath;
	private String title;
	/**
	 * cameraClicked is set once the camera intent has launched; cameraResultReceived is set by a
	 * focus loss or a camera result, and checkCameraResult clears both.
	 */
	private boolean cameraClicked = false;
	private boolean cameraResultReceived = false;
	/**
	 * Kept across recreation so that the choice panel stays hidden once an option was tapped.
	 */
	private boolean dialogHidden = false;
	private CheckRunnable checkRunnable;
	private final int checkDelay = 1000;
	/**
	 * True from startCheckRunnable until an uncanceled check runs; onTouchEvent consumes touches
	 * meanwhile.
	 */
	private boolean checking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set and fixes the requested orientation to the one currently
		// shown.
		initOrientation();
		setContentView(R.layout.activity_pick_image);
		Intent intent = getIntent();
		AppLogger.info(TAG, "onCreate intent:" + UplusUtils.describeIntent(intent));
		AppLogger.info(TAG, "onCreate savedInstanceState:" + savedInstanceState);
		this.intent = intent;
		needCrop = intent.getBooleanExtra("crop", false);
		title = intent.getStringExtra("title");
		// State is restored before initViews, which reads dialogHidden to hide the panel again.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		initViews();
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mImagePath", imagePath);
		outState.putSerializable("cameraFile", cameraFile);
		outState.putBoolean("isDialogHide", dialogHidden);
	}

	private void restoreState(Bundle outState) {
		imagePath = outState.getString("mImagePath");
		cameraFile = (File) outState.getSerializable("cameraFile");
		dialogHidden = outState.getBoolean("isDialogHide", false);
	}

	@Override
	public boolean shouldSetTheme() {
		return false;
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_text);
		parentLayout = findViewById(R.id.parent_layout);
		selectPicView = findViewById(R.id.select_pic);
		takePicView = findViewById(R.id.take_pic);
		selectPicView.setOnClickListener(PickImageActivity.this);
		takePicView.setOnClickListener(PickImageActivity.this);
		if (dialogHidden) {
			hideParentLayout();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_pic:
			hideParentLayout();
			pickFromGallery();
			break;

		case R.id.take_pic:
			hideParentLayout();
			takePicture();
			break;

		default:
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		AppLogger.info(TAG, "onWindowFocusChanged" + " hasFocus:" + hasFocus);
		// Losing window focus after the camera launch is taken to mean the camera screen opened,
		// so the delayed check will not show the dialog.
		if (!hasFocus && cameraClicked) {
			if (!cameraResultReceived) {
				cameraResultReceived = true;
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any camera answer, a cancel included, counts as the camera having worked and closes the
		// dialog if it is showing.
		if (requestCode == requestCamera) {
			cameraResultReceived = true;
			dismissNoCameraDialog();
		}
		// Becomes true only when the crop screen was started, which keeps this activity open for
		// the crop result; every other outcome finishes here. For example, a canceled gallery pick
		// leaves imagePath unchanged, so no path is returned unless one was stored earlier.
		boolean intercept = false;
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case requestCamera:
				intercept = handleImagePath(cameraFile == null ? null
						: cameraFile.getAbsolutePath());
				break;

			case requestPick:
				if (data != null && data.getData() != null) {
					String path = getPathFromUri(data.getData());
					intercept = handleImagePath(path);
				}
				break;

			case requestCrop:
				// The crop screen's result replaces imagePath; intercept stays false, so the
				// activity finishes with that path.
				if (data != null) {
					imagePath = new File(data.getStringExtra("imagePath"))
							.getAbsolutePath();
				}
				break;

			default:
				break;
			}

		}
		if (!intercept) {
			finishWithResult();
		}
	}

	/**
	 * 拍照已经被点击时，判断拍照是否成功返回。
	 */
	public void checkCameraResult() {
		AppLogger.info(TAG, "cameraBtnHasBeenClicked: " + cameraClicked
				+ " cameraResultActivated:" + cameraResultReceived);
		// A camera launch with no focus loss and no result within the delay is treated as the
		// camera failing to start.
		if (cameraClicked && !cameraResultReceived) {
			AppLogger.info(TAG, "Camera has Been disable!");
			showNoCameraDialog();
		}
		// Both flags are cleared on every run so the next launch starts fresh.
		cameraClicked = false;
		cameraResultReceived = false;
	}

	/**
	 * 获得URL路径
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public String getPathFromUri(Uri uri) {
		AppLogger.info(TAG, "receive uri string : " + uri.toString());
		String url = null;
		if (uri.toString().startsWith("file:")) {
			AppLogger.info(TAG, "file type");
			url = uri.toString().substring(7);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(this, uri)) {
			AppLogger.info(TAG, "IS KITKAT VERSION AND IS DOCUMENT URI");
			url = UriPathUtils.getPathFromUri(this, uri);
		} else {
			// Other content URIs are resolved through the media store's data column; the result
			// stays null if the query returns no cursor or no rows.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = this.getContentResolver().query(uri, proj, null,
					null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						url = cursor.getString(columnIndex);
						AppLogger.info(TAG, "read content to file url: " + url);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return url;
	}

	/**
	 * 显示没有权限
	 */
	private void showNoCameraDialog() {
		if (!isFinishing()) {
			// The dialog is built once and reused; confirming or the dismiss callback finishes the
			// activity, while cancel only dismisses the dialog.
			if (permissionDialog == null) {
				String content=getString(R.string.no_camera_permission_tip);
				View view = UplusUtils.createLeftTextView(content, this);
				permissionDialog = new ButtonDialog(this, view,
						new String[] { getString(R.string.can_not_activate_camera),
								getString(R.string.i_know),getString(R.string.i_know) }, 0);
				permissionDialog.setListener(new DialogListener() {
					@Override
					public void onConfirm(Object sender) {
						permissionDialog.dismiss();
						finishWithResult();
					}

					@Override
					public void onCancel(Object sender) {
						permissionDialog.dismiss();
					}

					@Override
					public void onDismiss(Object sender) {
						finishWithResult();
					}
				});
			}
			permissionDialog.show();
		}
	}

	/**
	 * 取消没有权限弹出框
	 */
	private void dismissNoCameraDialog() {
		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
		}
	}

	private boolean handleImagePath(String path) {
		boolean needToPickWait = false;
		// Crops only when cropping was requested and the file exists; otherwise the path, which
		// may be null, is kept for finishWithResult and false is returned so the caller finishes.
		if (needCrop && FileUtils.fileExists(path)) {
			needToPickWait = true;
			startCheckRunnable();
			Intent intent = new Intent();
			if (this.intent != null) {
				// Forwards the caller's extras so the crop screen sees the same options, then adds
				// the image path.
				intent.putExtras(this.intent.getExtras());
			}
			intent.putExtra("imagePath", path);
			intent.setClass(PickImageActivity.this, CropImageActivity.class);
			startActivityForResult(intent, requestCrop);
		} else {
			imagePath = path;
		}
		return needToPickWait;
	}

	/**
	 * 选择图片
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void pickFromGallery() {
		// Unless a camera launch is still flagged, this check shows no dialog and only holds off
		// touches for the delay.
		startCheckRunnable();
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction("android.intent.action.GET_CONTENT");
		try {
			startActivityForResult(intent, requestPick);
		} catch (Exception e) {
			showToast(getString(R.string.no_gallery));
			AppLogger.warn(TAG,  "doSeletctPic Exception:" + e.getMessage());
			// No app took the gallery intent, so the activity closes; no result is set unless an
			// imagePath was already stored.
			finishWithResult();
		}
	}

	/**
	 * 拍照
	 */
	public void takePicture() {
		if (UplusUtils.isSdCardMounted()) {
			// Builds a timestamped name in the image cache directory; any file already at that
			// path is deleted so a leftover cannot pass the existence check in handleImagePath.
			String path = UserDirHelper.getImageCacheDir().getAbsolutePath()
					+ File.separator + "camera_" + (System.currentTimeMillis())
					+ ".jpg";
			cameraFile = new File(path);
			FileUtils.deleteRecursively(cameraFile);
			AppLogger.info(TAG, "doTakePic cameraFile: " + cameraFile);
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cameraFile));
				startActivityForResult(intent, requestCamera);
				// The flag and the check are set only after the launch succeeds; if it throws,
				// only a toast is shown.
				cameraClicked = true;
				startCheckRunnable();
			} catch (Exception e) {
				showToast(getString(R.string.no_app_to_take_picture));
			}
		} else {
			showToast(getString(R.string.no_sdcard_can_not_take_picture));
		}
	}

	private void finishWithResult() {
		// Without a path no result is set, so the caller gets the default canceled result.
		if (!TextUtils.isEmpty(imagePath)) {
			Intent data = new Intent();
			data.putExtra("imagePath", imagePath);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private void hideParentLayout() {
		parentLayout.setVisibility(View.INVISIBLE);
		dialogHidden = true;
	}

	private void startCheckRunnable() {
		// Cancels and unposts any earlier check so that only the newest one acts; the cancel flag
		// also stops the old one if it still runs.
		if (checkRunnable != null) {
			checkRunnable.cancel();
			handler.removeCallbacks(checkRunnable);
			AppLogger.info(TAG, "startCheckRunnable cancel");
		}
		checking = true;
		checkRunnable = new CheckRunnable();
		handler.postDelayed(checkRunnable, checkDelay);
	}

	private class CheckRunnable implements Runnable {
		private boolean canceled;

		@Override
		public void run() {
			AppLogger.info(TAG, "CheckRunnable run isCanceled:" + canceled);
			// A canceled check does nothing, which leaves checking as the newer check set it.
			if (!canceled) {
				checkCameraResult();
				checking = false;
			}
		}

		public void cancel() {
			canceled = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (checking) {
			AppLogger.info(TAG, "onTouchEvent isChecking : " + checking);
			result = true;
		} else {
			result = super.onTouchEvent(event);
		}
		return result;
	}
    private void initOrientation() {
        int oldRequestedOrientation = getRequestedOrientation();
        int orientation = getResources().getConfiguration().orientation;
        AppLogger.info(TAG, "initOrientation oldRequestedOrientation:" + oldRequestedOrientation + ",orientation:" + orientation);
        int newRequestedOrientation;
        // Any non-landscape configuration maps to portrait, and the request changes only when it
        // differs from the current one.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            newRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (newRequestedOrientation != oldRequestedOrientation) {
            AppLogger.info(TAG, "initOrientation newRequestedOrientation:" + newRequestedOrientation);
            setRequestedOrientation(newRequestedOrientation);
        }
    }
}
