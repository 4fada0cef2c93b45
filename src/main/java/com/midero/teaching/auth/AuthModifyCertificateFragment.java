/*
 * Edits up to three certificate images, shown in fixed slots that each hold an image view, a
 * delete button and a parent view. imagePaths holds the paths and contentBitmaps the decoded
 * images, kept index-aligned so slot i shows path i. In onCreate, the initial paths are loaded on
 * a background executor and refreshImages is posted to the main thread after each one. A filled
 * slot opens the full-size viewer, while the add slot opens the picker and records the slot in
 * pendingIndex until onActivityResult delivers the path. Submit and cancel are reported to the
 * host through EventTracker, and the host reads the current list with getImagePaths.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.ShowMultiplePicturesAct;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthModifyCertificateFragment extends BaseFragment implements
		View.OnClickListener {

	private Button goNextBtn;
	private View cancelModify;
	private TextView seeExamPic1;
	private TextView seeExamPic2;

	/**
	 * The three slots are populated in initViews, and every loop iterates over these array
	 * lengths.
	 */
	private ImageView[] contentImages = new ImageView[3];
	private View[] deleteButtons = new View[3];
	private View[] contentParents = new View[3];
	/**
	 * Entry i belongs to imagePaths entry i. A failed load adds null so later entries keep their
	 * positions.
	 */
	private List<Bitmap> contentBitmaps = new ArrayList<Bitmap>(
			contentImages.length);
	private ArrayList<String> imagePaths;
	
	/**
	 * The slot the picker was opened for, read when the picker result arrives.
	 */
	private int pendingIndex;

	public static final AuthModifyCertificateFragment newInstance(
			ArrayList<String> imageList) {
		AuthModifyCertificateFragment fragment = new AuthModifyCertificateFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("extra_image_list", imageList);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			imagePaths = args.getStringArrayList("extra_image_list");
			// Loading starts in onCreate, before any view exists. The posted refreshImages calls
			// and the one in onCreateView fill the slots once both are ready.
			loadImages();
		}
		AppLogger.debug(tag, "imagePaths:"
				+ imagePaths);
	}

	private void loadImages() {
		if (!UplusUtils.isCollectionEmpty(imagePaths)) {
			showProgress(getString(R.string.modify_certificate_image_loading));
			BackgroundExecutor.executeAsync(new Runnable() {
				
				@Override
				public void run() {
					// The list is cleared first so it is rebuilt from index 0 in step with
					// imagePaths.
					contentBitmaps.clear();
					for (int i = 0; i < imagePaths.size(); i++) {
						String imagePath = imagePaths.get(i);
						Bitmap bitmap = null;
						// isHttpUrl selects the source. Remote paths are resolved through
						// UrlHelper and loaded synchronously on this background thread, and other
						// paths are decoded from local files.
						if (TeacherAuthManager.isHttpUrl(imagePath)) {
							bitmap = ImageLoader.getInstance().loadImageSync(UrlHelper.resolveUrl(imagePath));
						}else{
							bitmap = BitmapUtils.decodeMediumSampled(imagePath);
						}
						
						if(null == bitmap){
							AppLogger.warn(tag, "loadImage bitmap == null , i = "+i);
						}
						contentBitmaps.add(bitmap);
						// A refresh is posted after each image, so the slots fill in one at a
						// time.
						ThreadUtils.runOnMainThread(new Runnable() {

							@Override
							public void run() {
								refreshImages();
							}
						});
					}
					dismissProgress();

				}
			});

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.auth_modify_certificate_fragment,
				container, false);
		initViews(view);
		refreshImages();
		return view;
	}

	private void initViews(View view) {
		goNextBtn = (Button) view.findViewById(R.id.go_next_btn);
		goNextBtn.setOnClickListener(this);

		cancelModify = view.findViewById(R.id.cancle_modify);
		cancelModify.setOnClickListener(this);

		seeExamPic1 = (TextView) view.findViewById(R.id.see_exam_pic_1);
		seeExamPic2 = (TextView) view.findViewById(R.id.see_exam_pic_2);
		seeExamPic1.setOnClickListener(this);
		seeExamPic2.setOnClickListener(this);

		contentImages[0] = (ImageView) view.findViewById(R.id.content_img1);
		contentImages[1] = (ImageView) view.findViewById(R.id.content_img2);
		contentImages[2] = (ImageView) view.findViewById(R.id.content_img3);

		deleteButtons[0] = view.findViewById(R.id.content_img1_delete);
		deleteButtons[1] = view.findViewById(R.id.content_img2_delete);
		deleteButtons[2] = view.findViewById(R.id.content_img3_delete);

		contentParents[0] = view.findViewById(R.id.content_img1_parent);
		contentParents[1] = view.findViewById(R.id.content_img2_parent);
		contentParents[2] = view.findViewById(R.id.content_img3_parent);

		// For example, with a screen width of 1080, a parent margin of 30 and an internal margin
		// of 10, getImageSize(3) gives (1080 - 60 - 20) / 3 = 333, so each square is 333 by 333.
		int length = getImageSize(3);
		for (int i = 0; i < contentImages.length; i++) {
			ImageView imageView = contentImages[i];
			ViewGroup.LayoutParams params = contentImages[i].getLayoutParams();
			params.width = length;
			params.height = length;

			final int index = i;
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A slot is filled when its index is below contentBitmaps.size(). Otherwise it
					// is the add slot.
					if (contentBitmaps.size() > index) {
						// 是查看
						String imagePath = imagePaths.get(index);
						if (!TextUtils.isEmpty(imagePath)) {
							Intent mintent = new Intent(getActivity(),
									ShowMultiplePicturesAct.class);
							// Remote paths go to the viewer as "imageUrl" and local ones as
							// "iamgePath".
							if(TeacherAuthManager.isHttpUrl(imagePath)){
								mintent.putExtra("imageUrl", imagePath);
							}else{
								mintent.putExtra("iamgePath", imagePath);
							}
							startActivity(mintent);
						}
					} else {
						// 添加
						pickImage(index);
					}
				}
			});

			deleteButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removing from both lists keeps them aligned, and later images shift left.
					// Deleting slot 0 of three moves images 1 and 2 into slots 0 and 1, and slot 2
					// becomes the add slot.
					if (index < contentBitmaps.size()) {
						contentBitmaps.remove(index);
						imagePaths.remove(index);
						refreshImages();
					}
				}
			});
		}

	}

	private int getImageSize(int count) {

		float widthParentMargin = ResourceCache
				.getDimension(R.dimen.general_edge_horizontal_margin);
		float widthInternalMargin = ResourceCache
				.getDimension(R.dimen.general_content_left_margin_small);

		// The usable width is the screen minus both outer margins and the count-1 gaps between
		// items, split evenly.
		float length = AppConfig.screenWidth - 2 * widthParentMargin
				- ((count - 1) * widthInternalMargin);
		return (int) (length / (count));

	}

	
	private void pickImage(int index){
		pendingIndex = index;
		ActivityNavigator.openPickImage(this, false);
	}
	
	private void refreshImages() {
		AppLogger.debug(tag, "contentImageBitmaps.size() = " + contentBitmaps.size());
		// Slots below the size show an image and a delete button, and the slot at the size shows
		// the add placeholder. Slots beyond it are hidden. With one image, slot 0 is filled, slot
		// 1 is the add slot and slot 2 is hidden. With three images there is no add slot.
		for (int i = 0; i < contentImages.length; i++) {
			ImageView img = contentImages[i];
			if (i < contentBitmaps.size()) {
				img.setImageBitmap(contentBitmaps.get(i));
				deleteButtons[i].setVisibility(View.VISIBLE);
				contentParents[i].setVisibility(View.VISIBLE);
			} else if (i == contentBitmaps.size()) {

				img.setImageResource(R.drawable.add_picture);
				deleteButtons[i].setVisibility(View.GONE);
				contentParents[i].setVisibility(View.VISIBLE);
			} else {
				contentParents[i].setVisibility(View.GONE);
			}
		}
	}

	private void submit() {
		// An empty list blocks the submit with a toast. Otherwise the live list itself is passed
		// to the host.
		if (UplusUtils.isCollectionEmpty(imagePaths)) {
			showToast(getString(R.string.certificate_error_is_null));
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("extra_image_list", imagePaths);
			((EventTracker) getActivity()).trackEvent(
					"fragment_action_certificate_ok", params);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.see_exam_pic_1:
			AppLogger.debug(tag, "see_exam_pic_1 clicked");
			TipManager.getInstance().showImageTipPopup(seeExamPic1.getRootView(),
					R.drawable.teahcer_qualification_exam);
			break;
		case R.id.see_exam_pic_2:
			AppLogger.debug(tag, "see_exam_pic_2 clicked");
			TipManager.getInstance().showImageTipPopup(seeExamPic2.getRootView(),
					R.drawable.teacher_contract_exam);
			break;
		case R.id.go_next_btn:
			submit();
			break;
		case R.id.cancle_modify:
			((EventTracker) getActivity()).trackEvent(
					"fragment_action_certificate_cancel", null);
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
			case 10001:
				// pendingIndex was set by pickImage when the picker was opened.
				onImagePicked(data.getStringExtra("imagePath"), pendingIndex);
				break;
			default:
				break;
			}
		}
	}

	public void onImagePicked(String picturePath, int index) {
		AppLogger.debug(tag, "onPickPictureComplete picturePath:" + picturePath);
		if (!TextUtils.isEmpty(picturePath)) {
			// Picked images go through decodeFile, whereas the initial load uses
			// decodeMediumSampled.
			Bitmap bmBitmap = BitmapUtils.decodeFile(picturePath);
			AppLogger.debug(tag, "onPickPictureComplete (bmBitmap != null):"
					+ (bmBitmap != null));
			if (bmBitmap != null) {
				// An index inside the list replaces that entry, and anything else appends. Since
				// only the slot at size() offers adding, the appended image lands at that index in
				// both lists.
				if (contentBitmaps.size() > index) {
					contentBitmaps.set(index, bmBitmap);
				} else {
					contentBitmaps.add(bmBitmap);
				}
				if(imagePaths.size() > index){
					imagePaths.set(index, picturePath);
				}else{
					imagePaths.add(picturePath);
				}
				refreshImages();
			}
		}
	}

	/**
	 * This returns the same list the fragment edits, not a copy. The activity compares it with its
	 * baseline and returns it as the result.
	 */
	public ArrayList<String> getImagePaths() {
		return imagePaths;
	}

}
