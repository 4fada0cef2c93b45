/*
 * Shows the details of one card package passed in the intent: card type background, state seal,
 * count, remaining time or balance, dates, order id and payment logo. The card is drawn straight
 * away from the intent data. Then the period record for its card id and order id is requested, and
 * its pay type, price and specification are copied into the same CardPackage before bindData draws
 * everything again. dataLoaded records whether that record arrived and gates the card back popup
 * opened by tapping the card.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.CardPackage;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CardBackPopup;

public class CardPackageDetailActivty extends BaseActivity {
	private TextView cardTypeText, quantityText, balanceText,
			cardTimeText, buyTimeText, activateTimeText, expiryTimeText, orderIdText, titleText,periodTypeText,payTypeTag,buyTimeTitle;
	private RelativeLayout cardLayout;
	private ImageView backView, sealImage,payWayLogo;
	private CardBackPopup sealPopup;
	private CardPackage cardPackage;
	/**
	 * Set only when the period record comes back with a result; it stays false on failure or on an
	 * empty result.
	 */
	private boolean dataLoaded = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_package_detail_layout);
		cardPackage = (CardPackage)getIntent().getSerializableExtra("key_card_package");
		initViews();
		// The card from the intent is shown at once. Then its period record (get_period_record) is
		// fetched to refresh pay type, price and specification. With no card extra, nothing is
		// bound or fetched.
		if(cardPackage != null) {
			bindData();
			loadDetail(cardPackage);
		}
	}
	
	
	private void loadDetail(CardPackage card) {
		showProgress(getString(R.string.custom_loading_str));
		// The request takes a list of card ids; here the list holds only this card's id.
		StudentManager.getInstance().getPeriodRecord(java.util.Collections.singletonList(card.getCardId()), card.getOrderId(), loadListener);
	}
	
	private void initViews() {
		cardTypeText = (TextView) findViewById(R.id.card_type_text);
		quantityText = (TextView) findViewById(R.id.quantity_text);
		balanceText = (TextView) findViewById(R.id.balance_text);
		cardTimeText = (TextView) findViewById(R.id.card_time_text);
		buyTimeText = (TextView) findViewById(R.id.buy_time_init_text);
		activateTimeText = (TextView) findViewById(R.id.activate_time_init_text);
		expiryTimeText = (TextView) findViewById(R.id.experied_time_init_text);
		orderIdText = (TextView) findViewById(R.id.recharge_order_init_text);
		titleText = (TextView) findViewById(R.id.title_txt);
		periodTypeText = (TextView) findViewById(R.id.period_type_txt);
		payTypeTag = (TextView) findViewById(R.id.pay_type_tag);
		buyTimeTitle = (TextView) findViewById(R.id.buy_time_title);
		sealImage = (ImageView) findViewById(R.id.seal_img);
		payWayLogo = (ImageView) findViewById(R.id.pay_way_logo);
		backView = (ImageView) findViewById(R.id.back_view);
		cardLayout = (RelativeLayout) findViewById(R.id.card_layout);
		titleText.setText(getString(R.string.detail_situation));
		backView.setOnClickListener(this);
		cardLayout.setOnClickListener(this);
	}
	
	private void updatePayTypeTag() {
		// Only pay type 4 shows the bracketed serial number tag and every other pay type hides it.
		// This matters because bindData runs again after the record may have changed the pay type.
		if(cardPackage.getPayType() == 4) {
			payTypeTag.setVisibility(View.VISIBLE);
			payTypeTag.setText(ResourceCache.getString(R.string.serial_num_exchange_with_bracket));
		} else {
			payTypeTag.setVisibility(View.GONE);
		}
		
	}
	
	private void bindData() {
		// Card types not listed keep the background they already have; type 5 also relabels the
		// purchase time row.
		switch (cardPackage.getCardType()) {
			case 1:
				cardLayout.setBackgroundResource(R.drawable.small_card_practise);
				break;
			case 2:
				cardLayout.setBackgroundResource(R.drawable.small_card_week);
				break;
			case 3:
				cardLayout.setBackgroundResource(R.drawable.small_card_month);
				break;
			case 4:
				cardLayout.setBackgroundResource(R.drawable.small_card_semeter);
				break;
			case 5:
				cardLayout.setBackgroundResource(R.drawable.small_card_free);
				buyTimeTitle.setText(getString(R.string.sent_present_time));
				break;
			case 8:
				cardLayout.setBackgroundResource(R.drawable.small_card_special_price);
				break;
		}
		// States 0, 1 and 4 show a seal image; any other state hides it.
		switch(cardPackage.getCardState()) {
			case 0:
				sealImage.setVisibility(View.VISIBLE);
				sealImage.setImageResource(R.drawable.seal_expiried);
				break;
			case 1:
				sealImage.setVisibility(View.VISIBLE);
				sealImage.setImageResource(R.drawable.seal_use_up);
				break;
			case 4:
				sealImage.setVisibility(View.VISIBLE);
				sealImage.setImageResource(R.drawable.seal_canceled);
				break;
			default:
				sealImage.setVisibility(View.GONE);
		}
	
		String cardTypeString = cardPackage.getProductName();
		cardTypeText.setText(cardTypeString);
		int count = cardPackage.getCount();
		String quantityString = String.format(getString(R.string.quantity_of_pieces), count);
		quantityText.setText(quantityString);
		String timeString = "";
		// For card types that UplusUtils.isMatchedStatus accepts, state 3 shows the period string
		// and other states show the residue followed by the day unit. All other types show the
		// balance formatted by TimeFormatter.formatClock.
		if(UplusUtils.isMatchedStatus(cardPackage.getCardType())) {
			if(cardPackage.getCardState() == 3){
				timeString = cardPackage.getPeriodStr();
			}else{
				timeString = cardPackage.getResidue() + getString(R.string.day);
			}
		} else {
			timeString = getBalanceText(cardPackage);
		}
		cardTimeText.setText(timeString);
		if(UplusUtils.isMatchedStatus(cardPackage.getCardType())) {
			periodTypeText.setText(cardPackage.getPeriodTypeName());
		} else {
			// Integer division truncates: a period of 2700 gives 45 minutes, and 90 gives 1.
			int minutes = cardPackage.getPeriod()/60;
			periodTypeText.setText(minutes + getString(R.string.minute));
		}
		String priceString = "";
		if(cardPackage.getCardType() == 5) {
			priceString = getString(R.string.price_with_cny_symbo, getString(R.string.free_pay));
		} else {
			priceString = getString(R.string.price_with_cny_symbo, TimeFormatter.formatDecimal(cardPackage.getPrice()));
		}
		long insertTime = cardPackage.getInsertTime();
		AppLogger.debug(TAG, "insertTime: " + insertTime);
		String insertString = TimeFormatter.getInstance()
				.formatDateTimeNoZone(insertTime);
		buyTimeText.setText(insertString);

		long activateTime = cardPackage.getActiveTime();
		AppLogger.debug(TAG, "activateTime: " + activateTime);
		String activateTimeString = "";
		// A time of zero or less means the card has not been activated, and the same not-activated
		// text is used below for an expiry time of zero or less.
		if (activateTime > 0) {
			activateTimeString = TimeFormatter.getInstance()
					.formatDateTimeNoZone(activateTime);
		} else {
			activateTimeString = getString(R.string.not_activate);
		}

		activateTimeText.setText(activateTimeString);
		long expiryTime = cardPackage.getExpiryTime();
		String expiryString = "";
		if (expiryTime > 0) {
			expiryString = TimeFormatter.getInstance().formatDateTimeNoZone(
					expiryTime);
		} else {
			expiryString = getString(R.string.not_activate);
		}
		expiryTimeText.setText(expiryString);
		String orderIdString = cardPackage.getOrderId();
		orderIdText.setText(orderIdString);
		// Pay types without a branch here leave the logo as it was, whether from the layout or
		// from an earlier bind.
		if (cardPackage.getPayType() == 5) {
			payWayLogo.setImageResource(R.drawable.free_small_logo);
		} else if (cardPackage.getPayType() == 1) {
			payWayLogo.setImageResource(R.drawable.alipay_logo_small);
		} else if (cardPackage.getPayType() == 2) {
			payWayLogo.setImageResource(R.drawable.wx_pay_small_logo);
		}else if(cardPackage.getPayType() == 6) {	//appstore
			payWayLogo.setImageResource(R.drawable.apple_pay_small_logo);
		}else if(cardPackage.getPayType() == 7) {//兑换码交易
			payWayLogo.setImageResource(R.drawable.coupon_exchanging_logo);
		}else if(cardPackage.getPayType() == 4){ //序列号兑换
			payWayLogo.setImageResource(R.drawable.serial_num_exchanging_logo);
		}else if(cardPackage.getPayType() == 13){
			payWayLogo.setImageResource(R.drawable.qqpay_logo_small);
		}
		updatePayTypeTag();
	}
 
	private String getBalanceText(CardPackage data) {
		String keNum = TimeFormatter.formatClock(null, data.getBalance());
		return keNum;
	}

	private OnResponseListener loadListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			dismissProgress();
			// On success with a result, only pay type, price and specification come from the
			// server, and other fields keep the intent values. Every path redraws, so the screen
			// still shows the intent data when the fetch fails.
			if (response != null
					&& NetResponse.CODE_SUCESS == response.getCode()) {
				Object object = response.getData("result");
				if (object != null) {
					dataLoaded = true;
					CardPackage orderPackage = (CardPackage)object;
					cardPackage.setPayType(orderPackage.getPayType());
					cardPackage.setPrice(orderPackage.getPrice());
					cardPackage.setSpecification(orderPackage.getSpecification());
					bindData();
				} else {
					bindData();
				}
			}else {
				// The server's description is shown if present, otherwise the generic load-failure
				// text.
				String desc = NetResponse.getDesc(response,
						getString(R.string.data_loaded_failed));
				showToast(desc);
				bindData();
			}
		}
	};
	
	private void onCardClick() {
		if(dataLoaded) {
			// The popup is built once, and only after the record has loaded, using the same
			// cardPackage object the listener updated.
			if(sealPopup == null) {
				sealPopup = new CardBackPopup(this, getWindow().getDecorView(), cardPackage);
			}
			sealPopup.show();
		}else {
			showToast(ResourceCache.getString(R.string.net_error_occur));
		}
	}




	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			onBackPressed();
			break;
		case R.id.card_layout:
			onCardClick();
			break;
		}
		super.onClick(v);
	}
}
