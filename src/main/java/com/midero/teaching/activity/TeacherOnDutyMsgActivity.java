/*
 * Shows the on-duty guide screen. It has a back arrow, a play button that opens the
 * teaching-records viewer depending on the network type, and four text entries that each open a
 * web page with its own URL and title. The activity is the click listener for every view, so
 * onClick routes all clicks. For play, -1 shows a no-network toast, 1 opens the viewer at once, 3
 * or 4 first shows a warning dialog whose continue button opens it, and any other value does
 * nothing.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

/**
 * 教师值班模块
 * */
public class TeacherOnDutyMsgActivity extends BaseActivity {
	private ImageView playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_on_duty_msg_layout);
		initViews();
		initPlayButton();
	}

	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.title_txt);
		ImageView backView = (ImageView) findViewById(R.id.back_view);
		TextView instructionTextView = (TextView) findViewById(R.id.teacher_income_instruction);
		TextView progressTextView = (TextView) findViewById(R.id.teacher_auth_progress);
		TextView requestTextView = (TextView) findViewById(R.id.teaching_request_and_comment_system);
		TextView qaTextView = (TextView) findViewById(R.id.general_qa_for_teacher);
		titleView.setText(ResourceCache.getString(R.string.on_duty_guide));
		// Passing this works because the activity is a View.OnClickListener; each click lands in
		// onClick below.
		backView.setOnClickListener(this);
		instructionTextView.setOnClickListener(this);
		progressTextView.setOnClickListener(this);
		qaTextView.setOnClickListener(this);
		requestTextView.setOnClickListener(this);
	}

	private void initPlayButton() {
		playButton = (ImageView) findViewById(R.id.play_btn);
		playButton.setOnClickListener(this);
	}

	private void openRecordsViewer() {
		// The network is checked again because this is also reached from the dialog's confirm
		// button, some time after the first check.
		final int nettype = NetworkUtils.getNetworkType(TeacherOnDutyMsgActivity.this);
		if (nettype == -1) {// 没有网络
			showToast(ResourceCache.getString(R.string.nonet_desc));
		} else {
			Intent intent = new Intent();
			intent.setClass(this, TeachingRecordsViewerActivity.class);
			startActivity(intent);
		}
	}

	private CommonDialog wifiWarningDialog;

	private void showWifiWarning() {
		// The dialog and its callback are built on first use and reused for later plays.
		if (wifiWarningDialog == null) {
			TextView msgView = UplusUtils.createLeftTextView(getString(R.string.no_wifi_warning), TeacherOnDutyMsgActivity.this);
			String[] btnTexts = {getString(R.string.cancel_button_str),getString(R.string.continue_to_play)};
			wifiWarningDialog = new CommonDialog(this,msgView,btnTexts,1);
			wifiWarningDialog.setCallback(new DialogListener() {

				@Override
				public void onDismiss(Object data) {
				}

				@Override
				public void onConfirm(Object data) {
					// The dialog is dismissed before the viewer opens; a network loss found by the
					// recheck shows a toast instead.
					if (wifiWarningDialog != null)
						wifiWarningDialog.dismiss();
					openRecordsViewer();
				}

				@Override
				public void onCancel(Object data) {
					if (wifiWarningDialog != null)
						wifiWarningDialog.dismiss();
				}
			});
		}
		if (wifiWarningDialog != null)
			wifiWarningDialog.show();
	}

	private void openSectionById(int sectionId) {
		// Only the four entry ids are handled; any other id does nothing.
		switch (sectionId) {
			case R.id.teacher_auth_progress:
				openWebPage(UrlHelper.getTeacherAuthProgressUrl(),ResourceCache.getString(R.string.teacher_auth_progress_text));
				break;
			case R.id.teaching_request_and_comment_system:
				openWebPage(UrlHelper.getTeachingRequestUrl(), ResourceCache.getString(R.string.teaching_requestions_and_comment_system));
				break;
			case R.id.teacher_income_instruction:
				openWebPage(UrlHelper.getIncomeDescriptionUrl(), ResourceCache.getString(R.string.teacher_income_instruction));
				break;
			case R.id.general_qa_for_teacher:
				openWebPage(UrlHelper.getCommonProblemUrl(), ResourceCache.getString(R.string.general_qa_for_teacher));
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, then this screen's own ids are dispatched.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back_view:
				finish();
				break;
			case R.id.play_btn:
				final int nettype = NetworkUtils.getNetworkType(TeacherOnDutyMsgActivity.this);
				// Network types other than -1, 1, 3 and 4 fall through with no action.
				switch (nettype) {
					case -1:// 没有网络
						showToast(ResourceCache.getString(R.string.nonet_desc));
						break;
					case 1:
						openRecordsViewer();
						break;
					case 3:
					case 4:
						showWifiWarning();
						break;
				}
				break;
			case R.id.teacher_auth_progress:
			case R.id.teaching_request_and_comment_system:
			case R.id.teacher_income_instruction:
			case R.id.general_qa_for_teacher:
				openSectionById(v.getId());
				break;
		}
	}
	public void openWebPage(String url, String title) {
		ActivityNavigator.openWebPage(this,url,title);
	}
}
