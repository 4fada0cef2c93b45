/*
 * Crops an image handed over by file path and returns the saved crop to the caller. onCreate reads
 * the path and crop limits from the intent, decodes the bitmap and gives it to CropImageView in
 * fixed-size, fixed-ratio or free mode. The buttons rotate, cancel or confirm. Confirming crops,
 * writes a timestamped file to the image cache directory and sets RESULT_OK with its path. The
 * decoded source bitmap is recycled in onDestroy.
 */
package com.midero.teaching.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.FileUtils;

import java.io.File;

public class CropImageActivity extends BaseActivity implements View.OnClickListener {
	
	private CropImageView cropImageView ;
	private View okButton;
	private View cancelButton;
	private View rotateButton;//rotate
	private Bitmap sourceBitmap;
	
	private float cropWhRatio = 0.0f;
	
	private int cropWidth;
	private int cropHeight;
	private CompressFormat outputFormat;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		initViews();
		
		Intent intent = getIntent();
		String imagePath = intent.getStringExtra("imagePath");
		// A missing extra gives -1, which the positive checks below treat as "not given".
		cropWhRatio = intent.getFloatExtra("cropWhRatio", -1);
		cropWidth = intent.getIntExtra("cropWidth", -1);
		cropHeight = intent.getIntExtra("cropHeight", -1);
		// This is null when the caller passes no format; saveCroppedBitmap then picks one from the
		// bitmap's alpha.
		outputFormat = (CompressFormat)intent.getSerializableExtra("cropOutputFormat");
		AppLogger.info(TAG, "imagePath: "+imagePath);
		AppLogger.info(TAG, "whRatio:"+cropWhRatio);
		AppLogger.info(TAG, "cropWidth:"+cropWidth+",cropHeight:"+cropHeight);
		AppLogger.info(TAG, "outputFormat: "+outputFormat);
		sourceBitmap = BitmapUtils.decodeFile(imagePath);
		// Exact size wins over ratio: width 300, height 200 and ratio 1.5 together take this first
		// branch.
		if (cropWidth > 0 && cropHeight > 0) {//按宽高截图
			cropImageView.setBitmapWithRatio(sourceBitmap, cropWidth, cropHeight);
		} else if (cropWhRatio > 0) {//按宽高比率截图
			cropImageView.setBitmapWithRatio(sourceBitmap, cropWhRatio);
		} else {//自由截图
			cropImageView.setBitmap(sourceBitmap);
		}
		// The view still receives a null bitmap first; finish only ends the screen once onCreate
		// returns.
		if (sourceBitmap == null) {
			finish();
		}
		
	}

	private void initViews() {
		cropImageView = (CropImageView)findViewById(R.id.image);
		okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		rotateButton = findViewById(R.id.rotate_cw);
		rotateButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// If cropping yields null or saving fails, no result is set and the caller gets the
		// default cancelled result.
		if(okButton == v){
			Bitmap cropBitmap = cropImageView.getCropImage();
			saveCroppedBitmap(cropBitmap);
			finish();
		} else if (cancelButton == v) {
			finish();
		} else if(rotateButton == v){
			cropImageView.rotate();
		}
	}
	
	private void saveCroppedBitmap(Bitmap bm){
		if(bm == null){
			return;
		}
		// The millisecond timestamp keeps names distinct; the extension is appended once the
		// format is known.
		String fileName = UserDirHelper.getImageCacheDir().getAbsolutePath()+File.separator+"cropImage_"+System.currentTimeMillis();
		CompressFormat fmt = outputFormat;
		if (fmt == null) {
			if (bm.hasAlpha()) {
				AppLogger.info(TAG, "crop image hasAlpha true");
				fmt = CompressFormat.PNG;
			} else {
				AppLogger.info(TAG, "crop image hasAlpha false");
				fmt = CompressFormat.JPEG;
			}
		}
		String postfix = ".jpg";
		// Any format other than JPEG, such as WEBP, is forced to PNG, so the encoding always
		// matches the .jpg or .png suffix.
		if (fmt == CompressFormat.JPEG) {
			postfix = ".jpg";
		} else {
			fmt = CompressFormat.PNG;
			postfix = ".png";
		}
		fileName = fileName + postfix ;
		File file = new File(fileName);
		AppLogger.info(TAG, "saveBitmap "+file);
		// Saved at quality 100.
		boolean isSucess = FileUtils.saveBitmap(bm, file, fmt, 100);
		if(isSucess){
			Intent data = new Intent();
			// The result uses the same "imagePath" key that carried the input path.
			data.putExtra("imagePath", file.getAbsolutePath());
			setResult(RESULT_OK, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtils.recycleBitmap(sourceBitmap);
	}
}
