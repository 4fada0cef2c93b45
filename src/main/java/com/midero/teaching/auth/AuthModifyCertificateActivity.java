/*
 * Hosts AuthModifyCertificateFragment so the user can edit a list of certificate image paths, then
 * returns the edited list as the activity result. The list arrives in the "extra_image_list"
 * intent extra and is handed to the fragment. A copy of it is kept so a back press can tell
 * whether anything changed. The fragment reports its outcome by calling trackEvent here. An ok
 * action returns the list with RESULT_OK, and a cancel action simply finishes. Leaving with
 * changes shows a dialog that either saves the list or discards it.
 */
package com.midero.teaching.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import java.util.ArrayList;
import java.util.Map;

public class AuthModifyCertificateActivity extends BaseActivity implements
		EventTracker {

	private TextView titleText;
	private ImageView backView;

	private AuthModifyCertificateFragment certificateFragment;
	private ArrayList<String> imageList;
	/**
	 * This copy is taken before the fragment can edit the list, so onBackPressed has an unchanged
	 * baseline to compare against.
	 */
	private ArrayList<String> originalImageList;

	private CommonDialog exitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_layout_with_title);
		imageList = getIntent().getStringArrayListExtra("extra_image_list");
		// With no extra, originalImageList stays null, and onBackPressed then finishes without
		// prompting.
		if(imageList != null){
			originalImageList = new ArrayList<String>(imageList);
		}
		AppLogger.debug(TAG, "imageUrList:" + imageList);

		initViews();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.modify_certificate_title);

		backView = (ImageView) findViewById(R.id.back_view);
		backView.setOnClickListener(this);

		showCertificateFragment();
	}

	private void showCertificateFragment() {
		// The fragment is created only once. switchFragment skips the transaction if the fragment
		// is already added.
		if (certificateFragment == null) {
			certificateFragment = AuthModifyCertificateFragment
					.newInstance(imageList);
		}
		boolean addBackStack = false;
		switchFragment(certificateFragment, addBackStack);
	}

	private void switchFragment(Fragment fragment, boolean addBackStak) {
		if (!fragment.isAdded()) {
			FragmentTransaction ftransaction = getSupportFragmentManager()
					.beginTransaction();
			ftransaction.replace(R.id.fragment_body, fragment);
			if (addBackStak) {
				ftransaction.addToBackStack(null);
			}
			// commitAllowingStateLoss does not throw when the activity state has already been
			// saved, at the risk of the transaction being lost.
			ftransaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.back_view:
			onBackPressed();
			break;
		default:
			break;
		}

	}

	@Override
	public void trackEventById(int eventId, Map<String, Object> params) {

	}

	@Override
	public void trackEvent(String action, Map<String, Object> params) {
		AppLogger.info(TAG, "onFragmentCallback action:" + action);
		if ("fragment_action_certificate_ok".equals(action)) {
			AppLogger.debug(TAG, "onFragmentCallback params:" + params);
			Intent intent = new Intent();
			// The list the fragment put under "extra_image_list" becomes the result extra under
			// the same key.
			intent.putStringArrayListExtra("extra_image_list",
					(ArrayList<String>) params.get("extra_image_list"));
			setResult(RESULT_OK, intent);
			finish();
		} else if ("fragment_action_certificate_cancel".equals(action)) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Without a baseline list or a fragment there is nothing to compare, so the activity exits
		// directly.
		if(originalImageList == null || certificateFragment == null){
			finish();
			return;
		}
		// ArrayList.equals compares elements in order. For example, ["a","b"] against ["b","a"]
		// counts as changed and shows the dialog.
		if(originalImageList.equals(certificateFragment.getImagePaths())){
			finish();
			return;
		}
		showExitDialog();
	}
	
	private void showExitDialog(){
		if(exitDialog == null){
			// Button labels are listed cancel first, then ok.
			final String[] btnTexts = {
					getString(
							R.string.modify_certificate_exit_confirm_dialog_btn_cancel),
							getString(
									R.string.modify_certificate_exit_confirm_dialog_btn_ok)
			};
			exitDialog = new CommonDialog(
					this,
					UplusUtils.createLeftTextView(
							getString(R.string.modify_certificate_exit_confirm_dialog_content), this),
					btnTexts, 1);
			exitDialog.setCallback(new DialogListener() {

				@Override
				public void onDismiss(Object result) {
					
				}

				@Override
				public void onConfirm(Object result) {
					// Confirm saves only a non-empty list. If the list is empty, a toast is shown
					// and the activity stays open, though the dialog is still dismissed.
					if(certificateFragment != null && !UplusUtils.isCollectionEmpty(certificateFragment.getImagePaths())){
						Intent data = new Intent();
						data.putStringArrayListExtra("extra_image_list",
								certificateFragment.getImagePaths());
						setResult(RESULT_OK, data);
						finish();
					} else {
						showToast(getString(R.string.certificate_error_is_null));
					}
					exitDialog.dismiss();
				}

				@Override
				public void onCancel(Object result) {
					// Cancel discards the edits by finishing without setting a result.
					exitDialog.dismiss();
					finish();
				}

			});
		}
		exitDialog.show();
	}
}
