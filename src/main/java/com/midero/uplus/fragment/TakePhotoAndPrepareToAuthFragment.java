/*
 * Runs one photo step of teacher authentication, chosen by the photoType argument: types 1 and 2
 * show a picture picker, and type 4 shows a head picture picker with its own layout. Each mode
 * sets its tips, example links and the take-photo state, and reports photoType with maxSize 200 to
 * the PhotoChangeListener if one is set. A picked image comes back in onActivityResult, where
 * pendingAction decides whether onHeadPicChosen or onPicturePicked handles it. Either one decodes
 * the image, stores the path and bitmap, switches to the preview, and reports maxSize 201 with the
 * path. The next button then reports the following state, or calls onSubmit for type 4.
 */
package com.midero.uplus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.ShowPictureActivity;
import com.midero.uplus.helper.GuideManager;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.Logger;
import com.midero.uplus.util.PhotoPicker;
import com.midero.uplus.util.ResourceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Allow user take, view and select photos
 *
 */
public class TakePhotoAndPrepareToAuthFragment extends BaseFragment implements
        View.OnClickListener {
	/**
	 * Set just before a picker is launched. The result handler uses it to tell the two pickers
	 * apart and ignores a result while it is null.
	 */
	private PictureAction pendingAction;
	private RelativeLayout takePhotoLayout;
	private RelativeLayout headIconLayout;
	private ImageView uploadImg;
	private ImageView showPhotoImg;
	private TextView tipFirstText;
	private TextView tipSecondText;
	private TextView belowUploadText;
	private TextView retakeText;
	private TextView examPic1Text;
	private TextView examPic2Text;
	private Button nextButton;
	/**
	 * Last decoded bitmap, shown by showPhoto.
	 */
	private Bitmap photoBitmap;
	/**
	 * Overwritten from the arguments in onCreate, by each setup method and by setState.
	 */
	private int photoType = 1;
	/**
	 * 200 after a mode is set up and 201 once a picture has been decoded; sent with every
	 * onStateChanged call.
	 */
	private int maxSize = 200;
	
	private PhotoChangeListener callback;
	/**
	 * Paths of the last accepted pictures, used to open the full-size view.
	 */
	private String identityPhotoPath;
	private String certificatePhotoPath;
	private String iconPhotoPath;
	/**
	 * Holds the latest bitmap for each kind under the identity, certificate and icon keys; a new
	 * picture of the same kind replaces the old one.
	 */
	private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	public static final TakePhotoAndPrepareToAuthFragment newInstance(
			int photoType) {
		TakePhotoAndPrepareToAuthFragment frg = new TakePhotoAndPrepareToAuthFragment();
		// The type goes into the arguments Bundle, which the framework keeps when the fragment is
		// recreated, and onCreate reads it back.
		Bundle b = new Bundle(1);
		b.putInt("extra_type", photoType);
		frg.setArguments(b);
		return frg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.auth_photo_fragment, container,
				false);
		bindViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so bindViews already sees the requested type.
		photoType = getArguments().getInt("extra_type");
	}

	private void bindViews(View root) {
		takePhotoLayout = (RelativeLayout) root
				.findViewById(R.id.take_photo_layout);
		uploadImg = (ImageView) root.findViewById(R.id.upload_img);
		nextButton = (Button) root.findViewById(R.id.go_next_btn);
		retakeText = (TextView) root.findViewById(R.id.re_take_photo_text);
		tipFirstText = (TextView) root.findViewById(R.id.tip_text_first);
		tipSecondText = (TextView) root.findViewById(R.id.tip_text_second);
		belowUploadText = (TextView) root.findViewById(R.id.text_below_upload);
		examPic1Text = (TextView) root.findViewById(R.id.see_exam_pic_1);
		examPic2Text = (TextView) root.findViewById(R.id.see_exam_pic_2);
		examPic1Text.setOnClickListener(this);
		examPic2Text.setOnClickListener(this);
		// Only types 1, 2 and 4 bind showPhotoImg and set a mode. Type 4 uses the head image
		// inside headIconLayout instead of the plain preview image.
		switch (photoType) {
		case 1:
			showPhotoImg = (ImageView) root.findViewById(R.id.show_photo_img);
			setupIdentityMode();
			showPhotoImg.setOnClickListener(this);
			showIdentityExample();
			break;
		case 2:
			showPhotoImg = (ImageView) root.findViewById(R.id.show_photo_img);
			setupCertificateMode();
			showPhotoImg.setOnClickListener(this);
			showCertificateExample();
			break;
		case 4:
			headIconLayout = (RelativeLayout) root
					.findViewById(R.id.show_icon_image_layout);
			showPhotoImg = (ImageView) root.findViewById(R.id.head_img);
			showPhotoImg.setOnClickListener(this);
			setupIconMode();
			showIconExample();
			break;
		}
		uploadImg.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		retakeText.setOnClickListener(this);
	}

	private void showPhoto() {
        showPhotoImg.setImageBitmap(photoBitmap);
        showPreviewState();
	}

	private void takeHeadPic() {
		pendingAction = PictureAction.SET_HEAD_PIC_OPTION;
		PhotoPicker.pickHeadPicture(this);
	}

	private void pickPicture() {
		pendingAction = PictureAction.PICK_PICTURE;
		PhotoPicker.pickPicture(this, false);
	}
	
	/**
	 * When headIconLayout is bound (type 4), it is hidden or shown in place of showPhotoImg, while
	 * the take-photo area and the next and retake controls swap visibility.
	 */
	private void showTakePhotoState(){
		if (headIconLayout != null) {
			headIconLayout.setVisibility(View.GONE);
		} else {
			showPhotoImg.setVisibility(View.GONE);
		}
		nextButton.setVisibility(View.GONE);
		retakeText.setVisibility(View.GONE);
		takePhotoLayout.setVisibility(View.VISIBLE);
	}
	
	private void showPreviewState(){
		if (headIconLayout != null) {
			headIconLayout.setVisibility(View.VISIBLE);
		} else {
			showPhotoImg.setVisibility(View.VISIBLE);
		}
		nextButton.setVisibility(View.VISIBLE);
		retakeText.setVisibility(View.VISIBLE);
		takePhotoLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Each setup method resets the fragment to the take-photo state for its type; only the icon
	 * mode also relabels the next button.
	 */
	public void setupIdentityMode() {
		photoType = 1;
		maxSize = 200;
		if (callback != null) {
			callback.onStateChanged(photoType, maxSize);
		}
		tipFirstText.setText(getResources().getString(
				R.string.upload_teachers_identity));
		tipSecondText.setText(getResources().getString(
				R.string.upload_identity_guide));
		belowUploadText.setText(getResources().getString(
				R.string.upload_teachers_identity_no_order));
		showTakePhotoState();
	}

	public void setupCertificateMode() {
		photoType = 2;
		maxSize = 200;
		if (callback != null) {
			callback.onStateChanged(photoType, maxSize);
		}
		tipFirstText.setText(getResources().getString(
				R.string.upload_certificate));
		tipSecondText.setText(getResources().getString(
				R.string.upload_certificate_guide));
		belowUploadText.setText(getResources().getString(
				R.string.upload_certificate_no_order));
		showTakePhotoState();
	}

	public void setupIconMode() {
		photoType = 4;
		maxSize = 200;
		if (callback != null) {
			callback.onStateChanged(photoType, maxSize);
		}
		tipFirstText.setText(getResources().getString(R.string.upload_self_icon));
		tipSecondText.setText(getResources().getString(
				R.string.upload_self_icon_guide));
		belowUploadText.setText(getResources().getString(
				R.string.upload_self_icon_no_order));
		nextButton.setText(getResources().getString(R.string.commit_auth_msg));
		showTakePhotoState();
	}

	/**
	 * Type 1 reports state 2 with size 200 and type 2 reports state 3 with size 202, both through
	 * onStateChanged and onSizeChanged. Type 4 calls onSubmit. Nothing happens without a callback.
	 */
	private void submitPhoto() {
		if (callback != null) {
			switch (photoType) {
			case 1:
				callback
						.onStateChanged(2,
								200);
				callback.onSizeChanged(2,
						200);
				break;
			case 2:
				callback
						.onStateChanged(3,
								202);
				callback.onSizeChanged(3,
						202);
				break;
			case 4:
				callback.onSubmit();
				break;
			}
		}
	}

	/**
	 * An existing file path is passed under the iamgePath key; otherwise the default teacher
	 * drawable is passed under imageRes.
	 */
	private void showBigPhoto(String showPhotoPath) {
		Logger.debug(tag, "intent to check Big photo");
		Intent intent = new Intent(getActivity(), ShowPictureActivity.class);
		if (!TextUtils.isEmpty(showPhotoPath)
				&& new File(showPhotoPath) != null
				&& new File(showPhotoPath).exists()) {
			intent.putExtra("iamgePath", showPhotoPath);
		} else {
			intent.putExtra("imageRes",
					R.drawable.ico_teacher_default);
		}
		startActivity(intent);
	}

	/**
	 * The upload image and the retake link both start the picker that suits the type.
	 */
	private void onUploadClick() {
		if (photoType == 4) {
			takeHeadPic();
		} else {
			pickPicture();
		}
	}

	private void showIdentityExample() {
		examPic1Text.setText(ResourceUtils
				.getString(R.string.see_example_pic));
		examPic1Text.setVisibility(View.VISIBLE);
		examPic2Text.setVisibility(View.INVISIBLE);
	}

	private void showIconExample() {
		examPic1Text.setText(ResourceUtils
				.getString(R.string.see_icon_example_pic));
		examPic1Text.setVisibility(View.VISIBLE);
		examPic2Text.setVisibility(View.INVISIBLE);
	}

	private void showCertificateExample() {
		examPic1Text
				.setText(ResourceUtils.getString(R.string.see_teacher_card_example_pic));
		examPic2Text.setText(ResourceUtils.getString(R.string.see_job_contract_example_pic));
		examPic1Text.setVisibility(View.VISIBLE);
		examPic2Text.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_img:
			onUploadClick();
			break;
		case R.id.show_photo_img:
			if (photoType == 1) {
				showBigPhoto(identityPhotoPath);
			} else if (photoType == 2) {
				showBigPhoto(certificatePhotoPath);
			}
			break;
		case R.id.head_img:
			showBigPhoto(iconPhotoPath);
			break;
		case R.id.re_take_photo_text:
			onUploadClick();
			break;
		case R.id.see_exam_pic_1:
			Logger.debug(tag, "see_exam_pic_1 clicked");
			// The first example link shows an example drawable chosen by type. The second link,
			// visible only for type 2, shows the contract example.
			if (photoType == 1) {
				GuideManager.getInstance().showImage(tipFirstText.getRootView(), R.drawable.teacher_idcard_exam);
			} else if (photoType == 2) {
				GuideManager.getInstance().showImage(tipFirstText.getRootView(), R.drawable.teahcer_qualification_exam);
			} else if (photoType == 4) {
				GuideManager.getInstance().showImage(tipFirstText.getRootView(), R.drawable.teacher_icon_exam);
			}
			break;
		case R.id.see_exam_pic_2:
			Logger.debug(tag, "see_exam_pic_2 clicked");
			GuideManager.getInstance().showImage(tipFirstText.getRootView(), R.drawable.teacher_contract_exam);
			break;
		case R.id.go_next_btn:
			submitPhoto();
			break;
		}
	}

	/**
	 * Only updates the two fields; views and callback are left as they are.
	 */
	public void setState(int photoType, int maxSize) {
		this.photoType = photoType;
		this.maxSize = maxSize;
	}

	public interface PhotoChangeListener {
		/**
		 * 状态改变
		 */
		void onStateChanged(int stateTheNext, int maxSizeTheNext);

		/**
		 * 尺寸改变
		 */
		void onSizeChanged(int state, int size);

		/**
		 * path改变
		 * @param statement
		 * 				目前状态类型
		 * @param path
		 */
		void onPathChanged(int statement, String path);

		/**
		 * 提交认证信息
		 */
		void onSubmit();
	}

	public void setCallback(PhotoChangeListener callback) {
		this.callback = callback;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results with request code 10001 are handled, and the image path comes
		// from the imagePath extra.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 10001:
				String imagePath = data
						.getStringExtra("imagePath");
				if (PictureAction.SET_HEAD_PIC_OPTION.equals(pendingAction)) {
					onHeadPicChosen(imagePath);
				} else if (PictureAction.PICK_PICTURE.equals(pendingAction)){
					onPicturePicked(imagePath);
				}
				break;
			}
		}
	}
	
	/**
	 * 处理最终头像路径
	 * 
	 * @param picPath
	 */
	public void onHeadPicChosen(String picPath) {
		Logger.info(tag, "choiceHeadPic bitmapPath:" + picPath);
		// A path that fails to decode is ignored, leaving the current state and callback
		// untouched.
		Bitmap bmBitmap = BitmapUtils.loadHeadBitmap(picPath);
		if (bmBitmap != null) {
			// 显示
			photoBitmap = bmBitmap;
			bitmapCache.put("icon_photo_key", bmBitmap);
			iconPhotoPath = picPath;
			showPhoto();
			maxSize = 201;
			if (callback != null) {
				callback.onStateChanged(photoType, maxSize);
				callback.onPathChanged(photoType,
						picPath);
			}
		}
	}

	/**
	 * 选取照片完成，然后将照片进行处理
	 */
	public void onPicturePicked(String picture) {
		Logger.debug(tag, "onPickPictureComplete picturePath:" + picture);
		// An empty path, or one BitmapUtils cannot decode, changes nothing.
		if (!TextUtils.isEmpty(picture)) {
			Bitmap bmBitmap = BitmapUtils.loadBitmap(picture);
			Logger.debug(tag, "onPickPictureComplete (bmBitmap != null):"
					+ (bmBitmap != null));
			if (bmBitmap != null) {
				String cacheKey;
				// Type 1 stores to the identity key and path, type 2 to the certificate ones, and
				// any other type to the icon ones. Example: type 2 with path p sets
				// certificatePhotoPath to p, then reports onStateChanged(2, 201) and
				// onPathChanged(2, p).
				if (photoType == 1) {
					cacheKey = "identity_photo_key";
					identityPhotoPath = picture;
				} else if (photoType == 2) {
					cacheKey = "certificate_photo_key";
					certificatePhotoPath = picture;
				} else {
					cacheKey = "icon_photo_key";
					iconPhotoPath = picture;
				}
				bitmapCache.put(cacheKey, bmBitmap);
				photoBitmap = bmBitmap;
				showPhoto();
				maxSize = 201;
				if (callback != null) {
					callback.onStateChanged(photoType, maxSize);
					callback.onPathChanged(photoType,
							picture);
				}
			}
		}
	}
	
	
	private enum PictureAction{
	    PICK_PICTURE,SET_HEAD_PIC_OPTION
	}
}
