/*
 * Shows one deal record as a full-screen popup whose wording, visible rows and status text depend
 * on the record's pay type, pay state and other getters. The first show() call inflates the layout
 * and caches its child views in initView, and every show() then runs bindData to fill them before
 * the window appears. The record and anchor are fixed at construction, so a given instance always
 * shows the same deal. Tapping the dark layer or the close button dismisses the popup.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.model.StudentDealHistory;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;

public class RechargeDetailPopup{

    private Context context;
    /**
     * The single record this popup displays; bindData re-reads its getters on every show.
     */
    private StudentDealHistory dealHistory;
    private TextView titleText;
    private TextView projectTitleText;
    private LinearLayout payMoneyLayout;
    private TextView timeTitleText;
    private ImageView closeButton;
    private TextView buyProjectText;
    private TextView rechargeMoneyText;
    private LinearLayout payTimeLayout;
    private LinearLayout cardBackLayout,blackLayout;
    private TextView payTimeText;
    private TextView orderIdText;
    private TextView orderStatusText;

    private PopupWindow popupWindow;
    private View anchorView;

	public RechargeDetailPopup(Context context, StudentDealHistory dealHistory,
                               View anchorView) {
        this.dealHistory = dealHistory;
        this.anchorView = anchorView;
        this.context = context;
	}

    /**
     * Builds the views only on the first call, then rebinds the record each time so the text
     * reflects the record's current values before the window appears at the top-left of the
     * anchor's window.
     */
    public void show(){
        if(popupWindow == null){
            initView();
        }
        bindData();
        popupWindow.showAtLocation(anchorView, Gravity.LEFT|Gravity.TOP, 0, 0);
    }

    @SuppressWarnings("deprecation")
	private void initView() {

        View view = LayoutInflater.from(context).inflate(R.layout.recharge_detail_popup, null);
        titleText = (TextView) view.findViewById(R.id.tittle_text);
        projectTitleText = (TextView) view.findViewById(R.id.project_title);
        payMoneyLayout = (LinearLayout) view.findViewById(R.id.pay_money_ll);
        timeTitleText = (TextView) view.findViewById(R.id.time_title);
        closeButton = (ImageView) view.findViewById(R.id.close_btn);
        buyProjectText = (TextView) view.findViewById(R.id.buy_project);
        rechargeMoneyText = (TextView) view.findViewById(R.id.recharge_money);
        payTimeLayout = (LinearLayout) view.findViewById(R.id.pay_time_ll);
        cardBackLayout = (LinearLayout)view.findViewById(R.id.card_back_layout_bottom);
        blackLayout = (LinearLayout) view.findViewById(R.id.black_layout);
        payTimeText = (TextView) view.findViewById(R.id.pay_time);
        orderIdText = (TextView) view.findViewById(R.id.order_id);
        orderStatusText = (TextView) view.findViewById(R.id.order_status);
        
        popupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        // A non-null background, even an empty bitmap, is what lets a PopupWindow react to the
        // back key and outside touches on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        blackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
        // An empty listener still makes the card clickable, so taps on it are consumed by the card
        // itself and do not dismiss the popup the way taps on the dark layer do.
        cardBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
	}

	private void bindData() {
        // Pay type 4 takes the exchange wording: a serial-number title, an exchange-time label and
        // no paid-amount row. Every other type gets the recharge wording and shows the amount row.
        if (dealHistory.getPayType() == 4) {
            titleText.setText(context.getString(R.string.recharge_detail_for_serial_num));
            payMoneyLayout.setVisibility(View.GONE);
            timeTitleText.setText(context.getString(R.string.exchange_time));
        } else {
            titleText.setText(context.getString(R.string.recharge_detail));
            payMoneyLayout.setVisibility(View.VISIBLE);
            timeTitleText.setText(context.getString(R.string.pay_time));
        }
        String matchStr = "";
        // Matched card types show the period text; other types show the balance through toMinutes,
        // so a balance of 150 becomes "2" plus the minute suffix. The description and this amount
        // are then joined with a dash.
        if(UplusUtils.isMatchedStatus(dealHistory.getCardType())){
            matchStr = dealHistory.getPeriodStr();
        }else {
	        matchStr = toMinutes(dealHistory.getBalance())+ ResourceCache.getString(R.string.minute);
		}
        String tip = dealHistory.getDes() + "—" + matchStr;
        buyProjectText.setText(tip);

        String dicountStr = "";
        // The discount note is appended only when a coupon value is present, so an empty or
        // missing coupon adds nothing after the currency suffix.
        if(!TextUtils.isEmpty(dealHistory.getCoupon())){
            dicountStr = context.getString(R.string.has_been_discounted, dealHistory.getCoupon());
        }

        String moneyStr = "0";
        // If converting or formatting the pay value throws, the error is logged and the amount
        // stays "0", so the row still reads "0" followed by the currency suffix.
        try {
            Float money = Float.valueOf(dealHistory.getPay());
            moneyStr = TimeFormatter.formatDecimal(money);
        } catch (Exception e) {
            AppLogger.error("RechageDetailPopupWindow"  ,e.toString());
        }

        moneyStr += ResourceCache.getString(R.string.yuan)+dicountStr;
        rechargeMoneyText.setText(moneyStr);

        // A pay time of zero or below is treated as absent, and the whole time row is hidden.
        if(dealHistory.getPayTime() > 0){
            payTimeLayout.setVisibility(View.VISIBLE);
            String time = TimeFormatter.getInstance().formatDateTimeNoZone(dealHistory.getPayTime());
            payTimeText.setText(time);
        }else{
            payTimeLayout.setVisibility(View.GONE);
        }

        String orderTip = "";
        // Concatenating with an empty string turns whatever getOrderId returns into text.
        orderTip += dealHistory.getOrderId() ;
        orderIdText.setText(orderTip);

        String paymentType = "";
        // Parent payment takes priority over the pay-type name in the status suffix.
        if(dealHistory.getIsAnotherPay() == 1){
            paymentType = ResourceCache.getString(R.string.parent_pay);
        }else{
            paymentType = UplusUtils.getPayTypeName(dealHistory.getPayType());
        }

        String statusTip = "";

        // Each listed state fills statusTip. Any state not listed leaves it empty, so the status
        // view shows nothing.
        switch (dealHistory.getPayState()) {

            case 1:
                if (dealHistory.getPayType() == 4) {
                    statusTip = ResourceCache.getString(R.string.exchange_successed);
                } else {
                    statusTip = ResourceCache.getString(R.string.deal_success);
                }

                statusTip += "(" + paymentType + ")";
                break;

            case 0:
                statusTip = ResourceCache.getString(R.string.deal_not_pay);
                if(dealHistory.getIsAnotherPay() == 1){
                    statusTip = statusTip +  "(" + ResourceCache.getString(R.string.parent_pay) + ")";
                }
                break;

            case 11:
                statusTip = ResourceCache.getString(R.string.deal_ing);
                break;

            case 3:
                statusTip = ResourceCache.getString(R.string.order_closed);
                break;

            // States 2 and 21 through 25 all show as a failure. The payment name is appended only
            // when the pay type is not 0.
            case 2:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                if (dealHistory.getPayType() == 4) {
                    statusTip = ResourceCache.getString(R.string.exchange_failed);
                } else {
                    statusTip = ResourceCache.getString(R.string.deal_failed);
                }

                if(dealHistory.getPayType() != 0){
                    statusTip += "(" + paymentType + ")";
                }
                break;
        }

        orderStatusText.setText(statusTip);
    }

    /**
     * Integer division truncates, so 150 gives 2 and 59 gives 0.
     */
    private int toMinutes(int lenth) {
        return lenth / 60;
    }
}
