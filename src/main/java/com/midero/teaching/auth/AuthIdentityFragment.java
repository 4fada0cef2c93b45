/*
 * Lets the user pick an identity-card photo, enter an ID number, and have that number checked by
 * the server before both are stored in TeacherAuthManager. A tap on the upload area or the retake
 * text opens the picker through ActivityNavigator. The result comes back in onActivityResult, and
 * onPicturePicked decodes it into the photo and imagePath fields. refreshView then switches the
 * layout between a take-photo state and a photo-plus-number state. The next button runs
 * submitIdentityNumber, and on success the host activity is told through EventTracker. The host
 * must be both a BaseActivity and an EventTracker, because this class casts getActivity() to each.
 */
package com.midero.teaching.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.ShowMultiplePicturesAct;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.SimpleTextWatcher;
import com.midero.uplus.util.UplusUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthIdentityFragment extends BaseFragment implements
		View.OnClickListener {

	private View takePhotoLayout;
	private ImageView uploadImg;
	private Button goNextBtn;
	private TextView reTakePhotoText;
	private TextView seeExamPic1;
	private ImageView showPhotoImg;
	private TextView identityNumberTip;
	private EditText identityNumber;

	/**
	 * imagePath and photo are only ever assigned together, in onPicturePicked. A non-null photo
	 * selects the photo state, and imagePath is what gets stored and shown in the full-size
	 * viewer.
	 */
	private String imagePath;
	private Bitmap photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.auth_identity_fragment,
				container, false);
		initViews(view);
		// Because photo lives in a field rather than in the view, a recreated view shows the
		// previously picked photo again instead of the empty state.
		refreshView();
		return view;
	}

	private void initViews(View view) {
		takePhotoLayout = view.findViewById(R.id.take_photo_layout);

		uploadImg = (ImageView) view.findViewById(R.id.upload_img);
		uploadImg.setOnClickListener(this);

		goNextBtn = (Button) view.findViewById(R.id.go_next_btn);
		goNextBtn.setOnClickListener(this);

		reTakePhotoText = (TextView) view.findViewById(R.id.re_take_photo_text);
		reTakePhotoText.setOnClickListener(this);

		seeExamPic1 = (TextView) view.findViewById(R.id.see_exam_pic_1);
		seeExamPic1.setOnClickListener(this);

		showPhotoImg = (ImageView) view.findViewById(R.id.show_photo_img);
		showPhotoImg.setOnClickListener(this);

		identityNumberTip = (TextView) view
				.findViewById(R.id.identity_number_tip);
		identityNumber = (EditText) view.findViewById(R.id.identity_number);
		identityNumber.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Forces upper case, so typing "x" becomes "X". The setText call fires this
				// listener again, but the strings then match, so it does not loop. setSelection
				// puts the cursor back at the end after the text is replaced.
				String str = s.toString().toUpperCase();
				if(!str.equals(s.toString())){
					identityNumber.setText(str);
					identityNumber.setSelection(str.length());
				}
			}
		});

		view.findViewById(R.id.root_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hides the keyboard when the background is tapped. The isAdded check
						// keeps getActivity() from being used once the fragment is detached.
						if (isAdded()) {
							BaseActivity act = (BaseActivity) getActivity();
							act.hideKeyboard();
						}
					}
				});
	}

	private void refreshView() {
		// Passing a null photo clears any image left over from before.
		showPhotoImg.setImageBitmap(photo);
		if (photo != null) {
			showPhotoState();
		} else {
			showTakePhotoState();
		}
	}

	/**
	 * The number field is hidden until a photo exists, so a number can only be entered after a
	 * picture has been picked.
	 */
	private void showTakePhotoState() {
		showPhotoImg.setVisibility(View.GONE);
		goNextBtn.setVisibility(View.GONE);
		reTakePhotoText.setVisibility(View.GONE);

		takePhotoLayout.setVisibility(View.VISIBLE);

		identityNumberTip.setVisibility(View.GONE);
		identityNumber.setVisibility(View.GONE);
	}

	private void showPhotoState() {
		showPhotoImg.setVisibility(View.VISIBLE);
		goNextBtn.setVisibility(View.VISIBLE);
		reTakePhotoText.setVisibility(View.VISIBLE);

		takePhotoLayout.setVisibility(View.GONE);

		identityNumberTip.setVisibility(View.VISIBLE);
		identityNumber.setVisibility(View.VISIBLE);
	}

	private void submitIdentityNumber() {
		final String number = identityNumber.getText().toString();
		// Checks run in order: empty, then format, then server. An empty field shows a toast and
		// sends no request.
		if (TextUtils.isEmpty(number)) {
			showToast(getString(R.string.id_number_error_is_null));
		} else if (!UplusUtils.isValidIdCard(number)) {
			showToast(getString(R.string.id_number_error_wrong_format));
		} else {
			showProgress(getString(R.string.check_identity_number_tip));
			TeacherAuthManager.getInstance().checkIdCard(number,
					new OnResponseListener() {

						@Override
						public void onResponse(NetResponse response) {
							// The progress dialog is dismissed before the isAdded check so it
							// closes in every outcome. The remaining steps use the activity, so
							// they stop if the fragment is detached.
							dismissProgress();
							if (!isAdded()) {
								return;
							}
							if (NetResponse.isSucess(response)) {
								// Only after the server accepts the number are the photo path and
								// number stored in the shared manager. The host is then notified
								// with "fragment_action_identity".
								TeacherAuthManager.getInstance()
										.setIdentityPath(imagePath);
								TeacherAuthManager.getInstance()
										.setIdentityNumber(number);
								((EventTracker) getActivity()).trackEvent(
										"fragment_action_identity",
										null);
							} else {
								// NetResponse.getDesc is given a generic error string to use
								// alongside or instead of the response's own description.
								showToast(NetResponse
										.getDesc(response,
												getString(R.string.check_identity_number_error)));
							}
						}
					});
		}
	}

	private void showBigPhoto(String imagePath) {
		AppLogger.debug(tag, "intent to check Big photo");
		Intent mintent = new Intent(getActivity(),
				ShowMultiplePicturesAct.class);
		// When there is no path or the file does not exist, the viewer gets the default drawable
		// under "imageRes" instead of a path under "iamgePath".
		if (TextUtils.isEmpty(imagePath) || new File(imagePath) == null
				|| !(new File(imagePath).exists())) {
			mintent.putExtra("imageRes", R.drawable.ico_teacher_default);
		} else {
			mintent.putExtra("iamgePath", imagePath);
		}
		startActivity(mintent);
	}

	private void pickPicture() {
		ActivityNavigator.openPickImage(this, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The upload area and the retake text both open the picker. A successful new pick replaces
		// the previous photo and path.
		case R.id.upload_img:
			pickPicture();
			break;
		case R.id.see_exam_pic_1:
			AppLogger.debug(tag, "see_exam_pic_1 clicked");
			TipManager.getInstance().showImageTipPopup(seeExamPic1.getRootView(),
					R.drawable.teacher_idcard_exam);
			break;
		case R.id.show_photo_img:
			showBigPhoto(imagePath);
			break;
		case R.id.re_take_photo_text:
			pickPicture();
			break;
		case R.id.go_next_btn:
			submitIdentityNumber();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with request code 10001 is handled, and the picked path is read from the
		// "imagePath" extra.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 10001:
				onPicturePicked(data.getStringExtra("imagePath"));
				break;
			default:
				break;
			}
		}
	}

	public void onPicturePicked(String picturePath) {
		AppLogger.debug(tag, "onPickPictureComplete picturePath:" + picturePath);
		// An empty path or a file that fails to decode is ignored, and the earlier photo and state
		// are kept.
		if (!TextUtils.isEmpty(picturePath)) {
			Bitmap bmBitmap = BitmapUtils.decodeMediumSampled(picturePath);
			AppLogger.debug(tag, "onPickPictureComplete (bmBitmap != null):"
					+ (bmBitmap != null));
			if (bmBitmap != null) {
				imagePath = picturePath;
				photo = bmBitmap;
				refreshView();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment resumes, it reports "fragment_action_set_type" to the host with
		// fragment_extra_type set to 1.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fragment_extra_type", 1);
		((EventTracker) getActivity()).trackEvent(
				"fragment_action_set_type", params);
	}

}
