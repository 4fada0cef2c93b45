/*
 * Lets the user pick or take a head portrait and switches between two states: a take-photo prompt
 * while no bitmap is held, and a preview with Next and retake controls once one is. Picking goes
 * through ActivityNavigator.openPickImage. The result, request code 10001, is decoded at small
 * size, stored with its path, handed to TeacherAuthManager as the avatar path, and the view is
 * refreshed. Tapping the preview opens a full view of the file, falling back to a default
 * drawable. Next and each resume report events to the host activity, which must implement
 * EventTracker.
 */
package com.midero.teaching.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.ShowMultiplePicturesAct;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthHeadPortraitFragment extends BaseFragment implements
		OnClickListener {

	private View takePhotoLayout;
	private View showIconLayout;

	private ImageView uploadImage;
	private ImageView headImage;
	private TextView retakePhotoText;
	private TextView seeExamPicText;
	private Button goNextButton;
	/**
	 * Set together with bitmap, and only after a successful decode.
	 */
	private String bitmapPath;
	/**
	 * Held in a field, so if the view is recreated, onCreateView restores the preview instead of
	 * the take-photo prompt.
	 */
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.auth_head_portrait_fragment,
				container, false);
		bindViews(root);

		refreshHeadImage();

		return root;
	}

	private void bindViews(View parent) {
		takePhotoLayout = parent.findViewById(R.id.take_photo_layout);

		uploadImage = (ImageView) parent.findViewById(R.id.upload_img);
		goNextButton = (Button) parent.findViewById(R.id.go_next_btn);
		retakePhotoText = (TextView) parent.findViewById(R.id.re_take_photo_text);
		seeExamPicText = (TextView) parent.findViewById(R.id.see_exam_pic_1);

		seeExamPicText.setOnClickListener(this);

		showIconLayout = parent.findViewById(R.id.show_icon_image_layout);
		headImage = (ImageView) parent.findViewById(R.id.head_img);

		headImage.setOnClickListener(this);

		uploadImage.setOnClickListener(this);
		goNextButton.setOnClickListener(this);
		retakePhotoText.setOnClickListener(this);

	}

	private void refreshHeadImage() {
		// A null bitmap clears the image, matching the take-photo state chosen below.
		headImage.setImageBitmap(bitmap);
		if (bitmap != null) {
			showPhotoState();
		} else {
			showTakePhotoState();
		}
	}

	private void showTakePhotoState() {
		// findViewById returns null when the layout has no such view, so in that case only the
		// head image itself is hidden.
		if (showIconLayout != null) {
			showIconLayout.setVisibility(View.GONE);
		} else {
			headImage.setVisibility(View.GONE);
		}
		goNextButton.setVisibility(View.GONE);
		retakePhotoText.setVisibility(View.GONE);
		takePhotoLayout.setVisibility(View.VISIBLE);
	}

	private void showPhotoState() {
		// Mirrors showTakePhotoState, falling back to the head image when the wrapper layout is
		// absent.
		if (showIconLayout != null) {
			showIconLayout.setVisibility(View.VISIBLE);
		} else {
			headImage.setVisibility(View.VISIBLE);
		}
		goNextButton.setVisibility(View.VISIBLE);
		retakePhotoText.setVisibility(View.VISIBLE);
		takePhotoLayout.setVisibility(View.GONE);
	}

	private void notifyHeadPortraitAction() {
		// The cast throws ClassCastException if the host does not implement EventTracker.
		EventTracker tracker = (EventTracker) getActivity();
		tracker.trackEvent("fragment_action_head_portrait",
				null);
	}

	

	private void showBigPhoto(String path) {
		AppLogger.debug(tag, "intent to check Big photo");
		Intent intent = new Intent(getActivity(), ShowMultiplePicturesAct.class);

		// An empty path or a missing file sends the default drawable under "imageRes" instead of a
		// path.
		if (TextUtils.isEmpty(path) || new File(path) == null || !new File(path).exists()) {
			intent.putExtra("imageRes", R.drawable.ico_teacher_default);
		} else {
			intent.putExtra("iamgePath", path);
		}
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Retake and upload start the same pick flow; the result arrives in onActivityResult.
		case R.id.re_take_photo_text:
		case R.id.upload_img:
			ActivityNavigator.openPickImage(this);
			break;
		case R.id.head_img:
			showBigPhoto(bitmapPath);
			break;
		case R.id.see_exam_pic_1:
			AppLogger.debug(tag, "see_exam_pic_1 clicked");
			TipManager.getInstance().showImageTipPopup(seeExamPicText.getRootView(), R.drawable.teacher_icon_exam);
			break;
		case R.id.go_next_btn:
			notifyHeadPortraitAction();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			
			switch (requestCode) {
			// 10001 is the only request code handled; the chosen path is read from the "imagePath"
			// extra.
			case 10001:
				String imagePath = data.getStringExtra("imagePath");
				onPhotoChosen(imagePath);
				break;
			default:
				break;
			}
			
		}
	}
	
	public void onPhotoChosen(String pickOrTakePhotoPath) {
		AppLogger.info(tag, "choiceHeadPic bitmapPath:" + pickOrTakePhotoPath);
		// If decoding fails, the earlier photo, its path and the screen state are all kept.
		Bitmap bitmap = BitmapUtils.decodeSmall(pickOrTakePhotoPath);
		if (bitmap != null) {
			this.bitmap = bitmap;
			this.bitmapPath = pickOrTakePhotoPath;
			// The path is handed to TeacherAuthManager only after a successful decode.
			TeacherAuthManager.getInstance().setAvatarPath(this.bitmapPath);
			refreshHeadImage();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Map<String,Object> extra = new HashMap<String, Object>();
		// Reports type 4 to the host each time this fragment resumes.
		extra.put("fragment_extra_type", 4);
		EventTracker tracker = (EventTracker)getActivity();
		tracker.trackEvent("fragment_action_set_type", extra);
	}
}
