/*
 * Lets the user report a topic or a comment. The KnowledgeShareInform to report arrives as an
 * intent extra, or from saved state after the activity is recreated. initViews sets the title, the
 * radio labels and a listener that maps each radio id to a numeric reason code, all chosen by the
 * inform's type. The OK button writes the current reasonCode into the inform and sends it through
 * KnowledgeShareManager. The response listener then either toasts success and finishes, or shows
 * the server's description or a fallback text.
 */
package com.midero.teaching.knowledgeshare.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.knowledgeshare.KnowledgeShareInform;
import com.midero.teaching.knowledgeshare.KnowledgeShareManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.widget.LoadingDialog;
import com.midero.uplus.widget.RadioButtonWithTextCenter;

public class KnowledgeShareInformActivity extends BaseActivity {
	/**
	 * Must be loaded before initViews, which switches on its inform type; it is written back into
	 * saved state so recreation keeps the same target.
	 */
	private KnowledgeShareInform inform;
	/**
	 * Shared between the radio listener, which overwrites it on each selection, and submitInform,
	 * which reads it. initViews gives it a per-type default, so submitting without touching the
	 * group still sends a code.
	 */
	private int reasonCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledge_share_inform_activity);
		// Runs before initViews because initViews dereferences inform to pick the layout texts and
		// reason mapping.
		loadInform(savedInstanceState);
		progressDialog = new LoadingDialog(this, 111);
		initViews();
	}

	private void loadInform(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			inform = (KnowledgeShareInform) savedInstanceState
					.getSerializable("KnowledgeShareInform");
		} else {
			inform = (KnowledgeShareInform) getIntent().getSerializableExtra(
					"KnowledgeShareInform");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same key as the intent extra, so loadInform can read either source with one
		// name.
		outState.putSerializable("KnowledgeShareInform", inform);
		super.onSaveInstanceState(outState);
	}

	private View backView, okButton, cancelButton;
	private RadioGroup typeGroup;

	private void initViews() {
		okButton = findViewById(R.id.ok_btn);
		okButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.cancel_btn);
		backView = findViewById(R.id.back_view);
		TextView titleText = (TextView) findViewById(R.id.title_tv);
		RadioButtonWithTextCenter radioButton = (RadioButtonWithTextCenter) findViewById(R.id.inform_type_study_unrealated);
		RadioButtonWithTextCenter radioButton2 = (RadioButtonWithTextCenter) findViewById(R.id.inform_type_content_err);
		RadioButtonWithTextCenter radioButton3 = (RadioButtonWithTextCenter) findViewById(R.id.inform_type_content_others);
		backView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		typeGroup = (RadioGroup) findViewById(R.id.inform_type_group);

		// Any other type gets no listener and keeps the layout's labels, so reasonCode stays 0 for
		// it.
		switch (inform.getInformType()) {
		case REPORT_TOPIC_TYPE: {
			// The default equals the code the first radio option maps to below, so the sent code
			// matches that option even if the group is never changed.
			reasonCode = 10007;
			titleText.setText(getResources().getString(R.string.inform_reason));
			typeGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							switch (checkedId) {
							case R.id.inform_type_study_unrealated:
								// 10007,"与学习无关"
								reasonCode = 10007;
								break;
							case R.id.inform_type_content_err:
								// 10001,"信息错误"
								reasonCode = 10001;
								break;
							case R.id.inform_type_content_others:
								// 10015,"其他"
								reasonCode = 10015;
								break;
							}
						}
					});
			break;
		}
		case REPORT_COMMENT_TYPE: {
			// Comment reports reuse the same three radio ids with different labels. The first
			// option maps to 10017, matching this default, and the second to 10018.
			reasonCode = 10017;
			titleText.setText(getResources().getString(
					R.string.comment_inform_reason));
			radioButton.setText(getString(R.string.inform_type_one_text));
			radioButton2.setText(getString(R.string.inform_type_two_text));
			radioButton3.setText(getString(R.string.inform_type_three_text));
			typeGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							switch (checkedId) {
							case R.id.inform_type_study_unrealated:
								reasonCode = 10017;
								break;
							case R.id.inform_type_content_err:
								reasonCode = 10018;
								break;
							case R.id.inform_type_content_others:
								// 10015,"其他"
								reasonCode = 10015;
								break;
							}
						}
					});
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ok_btn: {
			submitInform();
			break;
		}
		case R.id.cancel_btn:
		case R.id.back_view: {
			onBackPressed();
			break;
		}
		}
	}

	private void submitInform() {
		// The button stays disabled until the response arrives, so a second tap cannot send the
		// same report twice.
		okButton.setEnabled(false);
		progressDialog.show();
		// The reason is stamped at submit time, so the most recent radio selection wins.
		inform.setInformReason(reasonCode);
		KnowledgeShareManager.getInstance().informMessage(responseListener,
				inform);
		AppLogger.debug(TAG, "sendInform inform:" + inform);
	}

	/**
	 * Both outcomes re-enable the button and dismiss the dialog; only success closes the screen.
	 */
	private OnResponseListener responseListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			okButton.setEnabled(true);
			progressDialog.dismiss();
			if (NetResponse.isSucess(response)) {
				showToast(getString(R.string.inform_tip_sucess));
				finish();
			} else {
				// Prefers the description carried in the response and falls back to the generic
				// failure string.
				String tip = NetResponse.getDesc(response,
						getString(R.string.knowledge_share_opt_topic_failed));
				showToast(tip);
			}
		}
	};
	private LoadingDialog progressDialog;
}
