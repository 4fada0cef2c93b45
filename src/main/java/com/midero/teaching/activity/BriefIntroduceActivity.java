/*
 * Lets a teacher edit the teaching-feature text ("brief introduction") of their profile, capped at
 * 500 characters. The field is prefilled from the current user's stored value. Save trims the
 * input, rejects empty or unchanged text, and otherwise uploads it through TeacherManager, closing
 * the screen on success. Back, either the view or the key, asks for confirmation only when unsaved
 * changes exist. All change checks compare trimmed input with the trimmed stored value.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.InputLengthLimiter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

/**
 * 个人简介
 */
public class BriefIntroduceActivity extends BaseActivity {

	private EditText introEdit;
	private TextView saveView;
	private UserInfo userInfo;
	private ImageView backView;
	private CommonDialog quitDialog;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brief_introduce_activity);
		userInfo = UserInfoManager.getInstance().getUserInfo();
		initIntroViews();
		loadIntro();
	}

	private void initIntroViews() {
		introEdit = (EditText) findViewById(R.id.brief_intro_edit);
		saveView = (TextView) findViewById(R.id.save);
		backView = (ImageView) findViewById(R.id.back_view);
		saveView.setOnClickListener(this);
		backView.setOnClickListener(this);
		// When input would exceed 500 characters, the limiter is given the brief_intro_limit
		// message to show.
		InputLengthLimiter.limitInputLength(introEdit, 500, getString(R.string.brief_intro_limit));
	}

	private void loadIntro() {
		String intro = userInfo.getTeachingFeature();
		// A null or empty stored value leaves the field with the layout's empty text.
		if (intro != null && intro.length() > 0) {
			introEdit.setText(intro);
		}
	}

	private boolean isChanged(String modifiedTeachingFeature) {
		String currentTeachingFeature = savedIntro();
		// A null stored value counts as "", and both sides are trimmed before comparing: stored
		// "abc " and input "abc" count as unchanged.
		if (modifiedTeachingFeature != null && !modifiedTeachingFeature.equals(currentTeachingFeature)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断用户基本信息是否存在未提交的修改
	 */
	private boolean hasChanges() {
		return isChanged(currentInput());
	}

	private String savedIntro() {
		return userInfo.getTeachingFeature() == null ? "" : userInfo.getTeachingFeature().trim();
	}

	private String currentInput() {
		return introEdit.getText().toString().trim();
	}

	@Override public void onClick(View v) {
		switch(v.getId()) {
			case R.id.save:
				// 更新个人简介信息
				String intro = currentInput();
				// Input made only of spaces trims to length 0 and is rejected here.
				if (intro.length() == 0) {
					showToast(getString(R.string.brief_intro_is_null));
				} else if (!isChanged(intro)) {
					showToast(getString(R.string.no_data_changed));
				} else {
					// The progress dialog is dismissed by responseListener whatever the outcome.
					showProgress(getString(R.string.uploading));
					TeacherManager.getInstance().updateTeachingFeature(intro, responseListener);
				}
				break;
			case R.id.back_view:
				confirmQuit();
				break;
		}
		// The base onClick does nothing, so this call has no effect today.
		super.onClick(v);
	}

	@Override public void onBackPressed() {
		// Does not call super, so the activity closes only through confirmQuit's finish calls.
		confirmQuit();
	};

	private void confirmQuit() {
		if (hasChanges()) {
			if (quitDialog == null) {
				String message = getString(R.string.confirm_quit_modify_info);
				TextView textView = UplusUtils.createLeftTextView(message, BriefIntroduceActivity.this);
				String[] itemTitles = new String[]{getString(R.string.cancel_button_str), getString(R.string.sure_button_str)};
				// Built once and reused on later back presses.
				quitDialog = new CommonDialog(BriefIntroduceActivity.this, textView, itemTitles, 1);
				quitDialog.setCallback(new DialogListener() {

					@Override public void onCancel(Object param) {
						quitDialog.dismiss();
					}

					// Confirming quits without saving, discarding the edited text.
					@Override public void onConfirm(Object param) {
						finish();
					}

					@Override public void onDismiss(Object param) {
					}
				});
			}
			if (quitDialog != null) {
				quitDialog.show();
			}
		} else {
			finish();
		}
	}

	private OnResponseListener responseListener = new OnResponseListener() {

		@Override public void onResponse(NetResponse response) {
			dismissProgress();
			// Success requires a non-null response whose code equals CODE_SUCESS; anything else
			// shows the server description or the load-failed fallback and keeps the screen open.
			if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
				showToast(getString(R.string.update_success));
				finish();
			} else {
				String desc = NetResponse.getDesc(response, getString(R.string.data_loaded_failed));
				showToast(desc);
			}
		};
	};

	@Override protected void onDestroy() {
        super.onDestroy();
        releaseViews();
    }

	private void releaseViews() {
		introEdit = null;
		saveView = null;
		userInfo = null;
		backView = null;
		quitDialog = null;
		// Only requests a collection; the runtime may ignore it.
		System.gc();
	}

}
