/*
 * Lets the user pick one of three refund reasons, numbered 1 to 3, and hands the number back to
 * the caller. The number from the launching intent pre-checks the matching radio button.
 * Confirming reads the checked button back into selectedReason, and both confirming and pressing
 * back finish with result code 1000 and the number in the refundInfo extra.
 */
package com.midero.teaching.reservelesson.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.midero.constants.Constants;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.uplus.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class RefundReasonActivity extends BaseActivity {
	private ImageView backView;
	private RadioButton firstReasonButton;
	private RadioButton secondReasonButton;
	private RadioButton thirdReasonButton;
	private List<RadioButton> reasonButtons;
	private Button submitButton;
	/**
	 * 0 means no reason; 1 to 3 correspond to the three radio buttons in order.
	 */
	private int selectedReason = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund_reason);
		initViews();
		setClickListeners();
		loadSelectedReason();
		initData() ;
	}

	public void initViews() {
		backView = (ImageView) findViewById(R.id.back_view);
		firstReasonButton = (RadioButton) findViewById(R.id.reason01_rb);
		secondReasonButton = (RadioButton) findViewById(R.id.reason02_rb);
		thirdReasonButton = (RadioButton) findViewById(R.id.reason03_rb);
		submitButton = (Button) findViewById(R.id.report_detail_btn);
		reasonButtons = new ArrayList<RadioButton>();
		reasonButtons.add(firstReasonButton);
		reasonButtons.add(secondReasonButton);
		reasonButtons.add(thirdReasonButton);
	}
	
	public void initData() {
		
	}
	
	public void setClickListeners() {
		backView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}
	
	public void loadSelectedReason() {
		// Unboxing needs the caller to supply the refundReason extra; a missing extra yields null
		// and throws here.
		selectedReason = (Integer) getIntent().getSerializableExtra(Constants.IntentExtras.refundReason);
		checkReasonButton(selectedReason);
		AppLogger.debug(TAG, "reason:::"+selectedReason);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch(view.getId()) {
			case R.id.back_view:
				returnResult();
				break;
			case R.id.report_detail_btn:
				confirmReason(); 
				break;
		}
	}
	
	private void checkReasonButton(int reason) {
		// Values outside 1 to 3, including 0, leave every button unchecked.
		switch (reason) {
		case 1:
			firstReasonButton.setChecked(true);
			break;
		case 2:
			secondReasonButton.setChecked(true);
			break;
		case 3:
			thirdReasonButton.setChecked(true);
			break;
		default :
		}
	}
	
	public void confirmReason() {
		// If several buttons are checked, the last one in list order wins; if none is,
		// selectedReason keeps the value received from the intent.
		for (RadioButton radioButton : reasonButtons) {
			if (radioButton.isChecked()) {
				switch (radioButton.getId()) {
				case R.id.reason01_rb:
					selectedReason = 1;
					break;
				case R.id.reason02_rb:
					selectedReason = 2;
					break;
				case R.id.reason03_rb:
					selectedReason = 3;
					break;
				}
			}
		}
		if (selectedReason == 0) {
			showToast(getString(R.string.select_refun_reason_tip));
		} else {
			returnResult();
		}
	}
	
	public void returnResult() {
		Intent intent=new Intent();
		intent.putExtra(Constants.IntentExtras.refundInfo, selectedReason);
		// RefundActivity checks for 1000; back presses use it too and return whatever
		// selectedReason holds at that moment.
		setResult(1000, intent);
		finish();
	}
}
