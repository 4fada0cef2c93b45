/*
 * Lets the user fill up to three certificate image slots, shown as square thumbnails sized to fit
 * three per row. contentBitmaps holds the decoded images and imagePaths holds their file paths,
 * both in slot order. refreshImages draws the filled slots, one "add" slot right after them, and
 * hides the rest. Tapping an empty slot starts image picking; the result returns through
 * onActivityResult with request code 10001 and is decoded into the slot. Tapping a filled slot
 * opens a full view, and the delete button removes that slot. Next and each resume send events to
 * the host activity, which must implement EventTracker.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.ShowMultiplePicturesAct;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthCertificateFragment extends BaseFragment implements OnClickListener{
	
	private TextView seeExamPic1View;
	private TextView seeExamPic2View;
	private Button goNextButton;
	/**
	 * Three slots; the other view arrays are sized from this length so every index refers to the
	 * same slot.
	 */
	private ImageView[] contentImages = new ImageView[3];
	private View[] contentDeleteButtons = new View[contentImages.length];
	private View[] contentParentLayouts = new View[contentImages.length];
	private List<Bitmap> contentBitmaps = new ArrayList<Bitmap>(contentImages.length);
	/**
	 * Certificate paths in slot order, kept in step with contentBitmaps by index; onNextClicked
	 * checks it for emptiness.
	 */
	private List<String> imagePaths = TeacherAuthManager.getInstance().getCertificatePaths();
	
	/**
	 * Remembers which slot started the pick, because the chosen image only arrives later in
	 * onActivityResult.
	 */
	private int selectedIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.auth_certificate_fragment, container,
				false);
		bindViews(root);
		refreshImages();
		return root;
	}
	
	private void bindViews(View parent) {
		goNextButton = (Button) parent.findViewById(R.id.go_next_btn);
		goNextButton.setOnClickListener(this);
		
		seeExamPic1View = (TextView) parent.findViewById(R.id.see_exam_pic_1);
		seeExamPic2View = (TextView) parent.findViewById(R.id.see_exam_pic_2);
		
		seeExamPic1View.setOnClickListener(this);
		seeExamPic2View.setOnClickListener(this);
		
		contentImages[0] = (ImageView) parent.findViewById(R.id.content_img1);
		contentImages[1] = (ImageView) parent.findViewById(R.id.content_img2);
		contentImages[2] = (ImageView) parent.findViewById(R.id.content_img3);
		
		contentDeleteButtons[0] = parent.findViewById(R.id.content_img1_delete);
		contentDeleteButtons[1] = parent.findViewById(R.id.content_img2_delete);
		contentDeleteButtons[2] = parent.findViewById(R.id.content_img3_delete);
		
		contentParentLayouts[0] = parent.findViewById(R.id.content_img1_parent);
		contentParentLayouts[1] = parent.findViewById(R.id.content_img2_parent);
		contentParentLayouts[2] = parent.findViewById(R.id.content_img3_parent);
		
		// Three thumbnails per row.
		int imageSizePx = computeImageSize(3);
		
		for (int i = 0; i < contentImages.length; i++) {
			ImageView imageView = contentImages[i];
			// The existing layout params are changed in place with equal width and height, giving
			// square slots.
			LayoutParams params = contentImages[i].getLayoutParams();
			params.width = imageSizePx;
			params.height = imageSizePx;
			final int index = i;
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A slot counts as filled when its index is below the bitmap count; otherwise
					// it is the add slot and starts a pick.
					if (contentBitmaps.size() > index){//check the image
						String imagePath = imagePaths.get(index);
						if (!TextUtils.isEmpty(imagePath)) {
							Intent i = new Intent(getActivity(), ShowMultiplePicturesAct.class);
							// The extra key is spelled "iamgePath", the same key
							// AuthHeadPortraitFragment uses.
							i.putExtra("iamgePath", imagePath);
							startActivity(i);
						}
					}else{//pick one image,or take photo
						pickImage(index);
					}
				}
			});
			
			contentDeleteButtons[i].setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The guard makes a tap on a slot without an image do nothing. Removing shifts
					// later images left: deleting slot 0 of three moves slots 1 and 2 to 0 and 1
					// before refreshImages redraws them.
					if (index < contentBitmaps.size()) {
						contentBitmaps.remove(index);
						imagePaths.remove(index);
						refreshImages();
					}
				}
			});
		}
	}
	
	private int computeImageSize(int countPerRow) {
		float hMargin = ResourceCache.getDimension(R.dimen.general_edge_horizontal_margin);
		float marginBetween = ResourceCache.getDimension(R.dimen.general_content_left_margin_small);		
		
		// Screen width minus both edge margins and the gaps between images, split evenly. For
		// example, width 1080, margin 30 and gap 15 with 3 per row give (1080 - 60 - 30) / 3 = 330
		// px; the cast truncates any fraction.
		int imageSizePx = (int) ((AppConfig.screenWidth - hMargin * 2 - marginBetween * (countPerRow - 1)) / countPerRow);
		return imageSizePx;
	}

	private void pickImage(int index) {
		this.selectedIndex = index;
		// The picker result is delivered back to this fragment's onActivityResult.
		ActivityNavigator.openPickImage(this, false);
	}

	private void refreshImages() {
		AppLogger.debug(tag, "contentImageBitmaps.size() = " + contentBitmaps.size());
		for (int i = 0; i < contentImages.length; i++) {
			ImageView imageView = contentImages[i];
			// With one bitmap, slot 0 shows it with its delete button, slot 1 shows the add icon
			// without a delete button, and slot 2 is hidden. With three bitmaps there is no add
			// slot.
			if (i < contentBitmaps.size()) {//set the image
				imageView.setImageBitmap(contentBitmaps.get(i));
				contentDeleteButtons[i].setVisibility(View.VISIBLE);
				contentParentLayouts[i].setVisibility(View.VISIBLE);
			} else if (i == contentBitmaps.size()){//add image
				imageView.setImageResource(R.drawable.add_picture);
				contentDeleteButtons[i].setVisibility(View.GONE);
				contentParentLayouts[i].setVisibility(View.VISIBLE);
			}else{//gone 
				contentParentLayouts[i].setVisibility(View.GONE);
			}
		}
	}
	
	private void onNextClicked() {
		// Next is refused with a toast while no certificate path is present.
		if(UplusUtils.isCollectionEmpty(imagePaths)){
			showToast(getString(R.string.certificate_error_is_null));
			return;
		}
		// The cast throws ClassCastException if the host activity does not implement EventTracker.
		EventTracker tracker = (EventTracker) getActivity();
		tracker.trackEvent("fragment_action_certificate", null);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.see_exam_pic_1:
			AppLogger.debug(tag, "see_exam_pic_1 clicked");
			TipManager.getInstance().showImageTipPopup(seeExamPic1View.getRootView(), R.drawable.teahcer_qualification_exam);
			break;
		case R.id.see_exam_pic_2:
			AppLogger.debug(tag, "see_exam_pic_2 clicked");
			TipManager.getInstance().showImageTipPopup(seeExamPic2View.getRootView(), R.drawable.teacher_contract_exam);
			break;
		case R.id.go_next_btn:
			onNextClicked();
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
			// 10001 is the only request code handled; the picked path is read from the "imagePath"
			// extra.
			case 10001:
				String imagePath = data.getStringExtra("imagePath");
				onPictureChosen(imagePath, selectedIndex);
				break;
			default:
				break;
			}
			
		}
	}
	
	public void onPictureChosen(String pickOrTakePhotoPath, int index) {
		AppLogger.debug(tag, "onPickPictureComplete picturePath:" + pickOrTakePhotoPath);
		// An empty path or a failed decode leaves every slot as it was.
		if (!TextUtils.isEmpty(pickOrTakePhotoPath)) {
			Bitmap bmBitmap = BitmapUtils.decodeFile(pickOrTakePhotoPath);
			AppLogger.debug(tag, "onPickPictureComplete (bmBitmap != null):" + (bmBitmap != null));
			if (bmBitmap != null) {
				// Only the add slot, whose index equals the bitmap count, starts a pick for an
				// empty slot, so appending puts the image at the chosen index.
				if(contentBitmaps.size() > index){
					contentBitmaps.set(index, bmBitmap);
				} else {
					contentBitmaps.add(bmBitmap);
				}
				
				// Checked separately from contentBitmaps; an existing entry at the index is
				// overwritten, otherwise the path is appended.
				if(imagePaths.size() > index){
					imagePaths.set(index, pickOrTakePhotoPath);
				} else {
					imagePaths.add(pickOrTakePhotoPath);
				}
				refreshImages();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Map<String,Object> extra = new HashMap<String, Object>();
		// Reports type 2 to the host each time this fragment resumes.
		extra.put("fragment_extra_type", 2);
		EventTracker tracker = (EventTracker)getActivity();
		tracker.trackEvent("fragment_action_set_type", extra);
	}
}
