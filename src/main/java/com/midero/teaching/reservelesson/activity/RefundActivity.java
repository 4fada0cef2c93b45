/*
 * Shows a booked lesson's refund screen in one of two modes, chosen by the lesson's refund entry
 * type: applying for a refund, or viewing an existing refund's status. onCreate must read the
 * ReserveLessonInfo from the launching intent before showRefundInfo fills the views from it.
 * Tapping the reason row opens RefundReasonActivity, and its result updates selectedReasonIndex
 * and the shown reason and amount. Submitting needs a nonzero index and a dialog step before
 * ReserveLessonManager sends the request and the screen either returns to the lesson list or shows
 * the failure text.
 */
package com.midero.teaching.reservelesson.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.constants.Constants;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.model.RefundInfo;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RefundActivity extends BaseActivity {
	
	private String logTag = "RefundActivity";
	private int refundMode = 1;
	private final int initialFlag = 1;
	private TextView titleView;
	private ImageView backView;
	private Button refundButton;
	private TextView introduceView;
	private RelativeLayout refundReasonLayout;
	
	private ImageView headImage;
	private TextView teacherDesView;
	private TextView timeDesView;
	private TextView lessonPriceView;
	private TextView payPriceView;
	private TextView payTimeView;
	/**退款原因*/
	private TextView refundReasonView;
	private TextView refundSumView;
	
	private TextView refundAccountView;
	private TextView refundTimeView;
	private RelativeLayout refundStateLayout;
	private View refundStateDivider;
	private TextView refundStateView;
	
	/**
	 * Set from the intent extra in loadLessonFromIntent; every view-filling and click path
	 * dereferences it, so it must be set before showRefundInfo runs.
	 */
	private ReserveLessonInfo lessonInfo;
	/**
	 * Cached when the reason row is clicked, so onActivityResult looks up the returned index in
	 * the same list that was sent out.
	 */
	ArrayList<RefundInfo> refundReasonList;
	/**
	 * 0 means no reason chosen yet, and submitRefund refuses to go on while it stays 0; it is also
	 * passed to RefundReasonActivity so the earlier choice is pre-checked there.
	 */
	int selectedReasonIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund);
		initViews();
		setClickListeners();

		// Must come before showRefundInfo, which reads lessonInfo without a null check.
		loadLessonFromIntent();
		showRefundInfo();
	}
	
	public void initViews() {
		titleView = (TextView) findViewById(R.id.title_txt);
		backView = (ImageView) findViewById(R.id.back_view);
		refundButton = (Button) findViewById(R.id.refund_bt);
		introduceView = (TextView) findViewById(R.id.refun_introduce_tv);
		refundReasonLayout = (RelativeLayout) findViewById(R.id.refund_reason_rl);
		
		headImage = (ImageView) findViewById(R.id.head_img);
		teacherDesView = (TextView) findViewById(R.id.teacher_des_tv);
		timeDesView = (TextView) findViewById(R.id.time_des_tv);
		lessonPriceView = (TextView) findViewById(R.id.lesson_price);
		payPriceView = (TextView) findViewById(R.id.pay_price);
		payTimeView = (TextView) findViewById(R.id.pay_time);
		refundReasonView = (TextView) findViewById(R.id.refund_reason_tv);
		refundSumView = (TextView) findViewById(R.id.refund_sum_tv);
		
		refundAccountView = (TextView) findViewById(R.id.refund_account_tv);
		refundTimeView = (TextView) findViewById(R.id.refund_time_tv);
		refundStateLayout = (RelativeLayout) findViewById(R.id.refund_state_rl);
		refundStateDivider = (View) findViewById(R.id.refund_state_view);
		refundStateView = (TextView) findViewById(R.id.refund_state_tv);
	}
	
	public void showRefundInfo() {
		// Entry type 1 is the apply screen with a submit button; 2 is the read-only query screen
		// showing the stored status, reason and amount. Any other value runs neither branch and
		// leaves the layout's default visibility.
		switch(lessonInfo.getRefundEnterType()) {
		case 1:
			refundMode = 1;
			titleView.setText(getString(R.string.application_refund));
			refundStateLayout.setVisibility(View.GONE);
			refundStateDivider.setVisibility(View.GONE);
			refundButton.setVisibility(View.VISIBLE);
			break;
		case 2:
			refundMode = 2;
			titleView.setText(getString(R.string.qurrey_refund));
			refundStateLayout.setVisibility(View.VISIBLE);
			refundStateDivider.setVisibility(View.VISIBLE);
			String refundStatusText = getRefundStatusText(lessonInfo.getRefundStatus());
			refundStateView.setText(refundStatusText);
			refundButton.setVisibility(View.GONE);
			refundReasonView.setText(lessonInfo.getRefundReason());
			// A disabled view does not deliver clicks, so the reason row cannot open the picker in
			// query mode.
			refundReasonLayout.setEnabled(false);
			refundSumView.setText(NumberFormatUtils.formatTwoDecimals(lessonInfo.getRefunMoney()) + getString(R.string.yuan));
			break;
		}
		
		ImageLoader.getInstance().displayImage(lessonInfo.getTeacherShortInfo().getHeadPortraitUrl(), headImage, UplusUtils.getAvatarOptions(false));
		UserInfo teacherInfo = lessonInfo.getTeacherShortInfo();
		String teacherPhase = UplusUtils.getStudyPhaseName(teacherInfo.getStudyPhase());
		String teacherSubject = UplusUtils.getSubjectName(lessonInfo.getTeacherShortInfo().getTeachingSubject());
		String teacherDes = teacherInfo.getLastName()+ getString(R.string.teacher) + " "
				+ teacherPhase+teacherSubject + " " + getString(R.string.p2p_reserve);
		if (lessonInfo.isPromotionLesson()) {
			teacherDes = teacherDes+getString(R.string.reserve_promotion);
		}
		teacherDesView.setText(teacherDes);
		timeDesView.setText(UplusUtils.formatLessonTime(lessonInfo.getBeginTime(), lessonInfo.getEndTime()));
		lessonPriceView.setText(lessonInfo.getRefunMoney() + getString(R.string.yuan));
		payPriceView.setText(NumberFormatUtils.formatTwoDecimals(lessonInfo.getRealPay()) + getString(R.string.yuan)+"("
				+UplusUtils.getPayTypeDes(lessonInfo.getPayType(),lessonInfo.hasCoupon()) + ")");
		payTimeView.setText(UplusUtils.formatPayTime(lessonInfo.getPayTime()));
		refundAccountView.setText(getString(R.string.account_back));
		// A refund time of 0 is treated as not set, and the time view keeps whatever text the
		// layout gives it.
		if (lessonInfo.getRefundTime() != 0) {
			refundTimeView.setText(UplusUtils.formatRefundTime(lessonInfo.getRefundTime()));
		}
	}
	
	public void setClickListeners() {
		backView.setOnClickListener(this);
		refundButton.setOnClickListener(this);
		introduceView.setOnClickListener(this);
		refundReasonLayout.setOnClickListener(this);
	}
	
	public void loadLessonFromIntent() {
		Intent intent = getIntent();
		
		// getSerializableExtra returns null when the extra is absent, and the toString call below
		// would then throw.
		lessonInfo = (ReserveLessonInfo) intent.getSerializableExtra(Constants.IntentExtras.reserveLessonInfo);
		AppLogger.debug(logTag, lessonInfo.toString());
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch(view.getId()) {
			case R.id.back_view:
				finish();
				break;
			case R.id.refund_reason_rl:
				// The list goes out together with the current index; request code 1 is the one
				// onActivityResult matches on.
				refundReasonList = (ArrayList<RefundInfo>) lessonInfo.getRefundReasonList();
				Intent intent = new Intent(this, RefundReasonActivity.class);
				intent.putExtra(Constants.IntentExtras.refundInfo, refundReasonList);
				intent.putExtra(Constants.IntentExtras.refundReason, selectedReasonIndex);
				startActivityForResult(intent, 1);
				break;
			case R.id.refund_bt:
				submitRefund();
				break;
			case R.id.refun_introduce_tv:
				ActivityNavigator.openWebPage(
						RefundActivity.this,
						UrlHelper.getRefundRulesUrl());
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 1:
			// 1000 is the result code RefundReasonActivity sets in returnResult, both after
			// confirming and after pressing back.
			if (resultCode == 1000) {
				selectedReasonIndex = (Integer) data.getSerializableExtra(Constants.IntentExtras.refundInfo);
				// Entries are matched by their own getIndex value, not by list position: a
				// returned 2 picks the entry whose getIndex() is 2 wherever it sits. If none
				// matches, the index is still stored but the reason and amount views keep their
				// old text.
				for (int i = 0; i < refundReasonList.size(); i++) {
					if (refundReasonList.get(i).getIndex() == selectedReasonIndex) {
						refundReasonView.setText(refundReasonList.get(i).getDes());
						refundSumView.setText(refundReasonList.get(i).getPrice() + getString(R.string.yuan));
						AppLogger.debug(logTag, "getPrice:::"+refundReasonList.get(i).getPrice());
					}
				}
			}
			break;
		}
	}
	
	protected void showConfirmDialog(String hint) {
		CommonDialog dialog = new CommonDialog(this, UplusUtils.formatDialogMessage(hint, this),
				new String[] { getString(R.string.continue_submit),
						getString(R.string.cancel_button_str) }, 1);
		// Only onCancel submits the refund; onConfirm just closes the dialog. Which of the two
		// buttons fires which callback is decided inside CommonDialog.
		dialog.setCallback(new DialogListener() {
			@Override
			public void onConfirm(Object data) {
				dialog.dismiss();
			}
			
			@Override
			public void onDismiss(Object data) {}
			@Override
			public void onCancel(Object data) {
				dialog.dismiss();
				showProgress(getString(R.string.refund_tips));
				// Sends the lesson id, the fixed value 2 and the chosen reason index; the progress
				// indicator stays up until onResponse dismisses it.
				ReserveLessonManager.getInstance().requestRefund(lessonInfo.getId(), 2, selectedReasonIndex, new OnResponseListener() {
					
					@Override
					public void onResponse(NetResponse response) {
						dismissProgress();
						// 110: request succeeded
						if (response.getCode() == NetResponse.CODE_SUCESS) {
							showToast(getString(R.string.submit_sucess));
							Intent intent = new Intent(RefundActivity.this, StudentMyReserveLessonActivity.class);
							// CLEAR_TOP removes any activities above an existing
							// StudentMyReserveLessonActivity in the task, and finish() also takes
							// this screen away.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else {
							// Shows the description NetResponse.getDesc gives for the response,
							// passing the refund-failed string as its default.
							showToast(NetResponse.getDesc(response,getString(R.string.refund_fail)));
						}
					}
				});
			}
		});
		dialog.show();
	}

	
	public void submitRefund() {
		// A zero index means no reason has come back from RefundReasonActivity, so the user gets a
		// prompt to pick one instead of the dialog.
		if (selectedReasonIndex == 0 ) {
			showToast(getString(R.string.select_refun_reason_tip));
		} else {
			showConfirmDialog(getString(R.string.refund_submit_tips));
		}
		
	}
	
	/**
	 * 获取退款状态的文本描述
	 */
	public String getRefundStatusText(int status) {
		// Status 0 maps to not refunded, 1 to checking, 2 to succeeded and 3 to failed; any other
		// status yields an empty string, so the status row shows blank.
		String des = "";
		switch (status) {
		case 0:
			des = getString(R.string.refund_not);
			break;
		case 1:
			des = getString(R.string.refund_checking);
			break;
		case 2:
			des = getString(R.string.refund_sucess);
			break;
		case 3:
			des = getString(R.string.refund_fail);
			break;
		default :
		}
		return des;
	}
}
