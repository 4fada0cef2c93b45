/*
 * Shows the details of one order, taken from a StudentDealHistory passed in the launching intent.
 * `populateData` fills the text rows, shows or hides rows based on the deal's fields, and builds a
 * status line from pay state and pay type. It also stores the class times and refund entries in
 * fields, which the two inner adapters read. `initViews` must run before `populateData`, because
 * populateData writes to every view it finds.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.constants.Constants;
import com.midero.teaching.R;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.OrderRefundInfo;
import com.midero.uplus.model.StudentDealHistory;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ContextUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.InnerListView;
import com.midero.uplus.widget.ViewFinder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailActivity extends BaseActivity {

	private ImageView backView;
	private TextView titleView; // 标题
	private TextView originalPriceView; // 原价
	private StudentDealHistory dealHistory;
	private ImageView headImage;
	private TextView rechargeMoneyView;// 充值金额
	private TextView payTimeView;// 支付时间
	private TextView buyProjectView;// 购买项目
	private TextView orderIdView; // 订单编号
	private TextView orderStatusView;// 订单状态
	private TextView promotionLimitView; // 优惠描述
	private TextView couponView; // 优惠券描述
	private RelativeLayout couponLayout;
	private TextView timeTitleView; // 时间描述提示
	private TextView projectTitleView; // 购买项目描述提示
	private InnerListView courseIntroList;
	private View promotionLayout;
	private InnerListView refundInfoList;
	private RelativeLayout payTimeLayout;
	private RelativeLayout payMoneyLayout;
	private LinearLayout refundInfoLayout;// 退款明细

	/**
	 * Set in populateData; RefundInfoAdapter indexes this field, and that adapter is only
	 * installed when the list is non-null and non-empty.
	 */
	private ArrayList<OrderRefundInfo> refundInfos;
	/**
	 * Starts empty but is replaced in populateData with the deal's own class time list, which
	 * ReserveTimeAdapter then reads.
	 */
	private List<String> classTimes = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		initViews();
		setListeners();
		// Must follow initViews; every view written to in populateData comes from there.
		populateData();
	}

	private void initViews() {
		backView = (ImageView) findViewById(R.id.back_view);
		titleView = (TextView) findViewById(R.id.tittle_text);
		originalPriceView = (TextView) findViewById(R.id.price_tv);
		headImage = (ImageView) findViewById(R.id.head_img);
		courseIntroList = (InnerListView) findViewById(R.id.course_intro_lv);
		projectTitleView = (TextView) findViewById(R.id.project_title);
		payMoneyLayout = (RelativeLayout) findViewById(R.id.pay_money_ll);
		timeTitleView = (TextView) findViewById(R.id.time_title);
		buyProjectView = (TextView) findViewById(R.id.buy_project);
		rechargeMoneyView = (TextView) findViewById(R.id.recharge_money);
		payTimeLayout = (RelativeLayout) findViewById(R.id.pay_time_ll);
		couponLayout = (RelativeLayout) findViewById(R.id.coupon_rl);
		payTimeView = (TextView) findViewById(R.id.pay_time);
		orderIdView = (TextView) findViewById(R.id.order_id);
		couponView = (TextView) findViewById(R.id.coupon_tv);
		promotionLimitView = (TextView) findViewById(R.id.promotion_limit_tv);
		promotionLayout = findViewById(R.id.promotion_ll);
		orderStatusView = (TextView) findViewById(R.id.order_status);
		refundInfoLayout = (LinearLayout) findViewById(R.id.refund_info_ll);
		refundInfoList = (InnerListView) findViewById(R.id.refund_info_lv);
	}

	private void setListeners() {
		backView.setOnClickListener(this);
	}

	private void populateData() {
		// The deal is read from the serializable extra under Constants.IntentExtras.dealHistory
		// and used without a null check, so the launching intent has to supply it.
		dealHistory = (StudentDealHistory) getIntent()
				.getSerializableExtra(
						Constants.IntentExtras.dealHistory);
		// Assigned before showReserveTimes runs further down, so that ReserveTimeAdapter counts
		// this deal's times.
		classTimes = dealHistory.getClassTime();
		AppLogger.debug(TAG, dealHistory.toString());
		ImageLoader.getInstance().displayImage(
				UrlHelper.resolveUrl(dealHistory.getPhoto()), headImage,
				UplusUtils.getAvatarOptionsByRole());
		// The raw coupon string gets a yuan suffix; whether the row is shown at all is decided
		// below by comparing that string with "0".
		couponView.setText(dealHistory.getCoupon() + getString(R.string.yuan));
		refundInfos = dealHistory.getRefundInfo();
		if (refundInfos != null && refundInfos.size() > 0) {
			refundInfoLayout.setVisibility(View.VISIBLE);
			showRefundInfos(dealHistory.getRefundInfo());
		} else {
			refundInfoLayout.setVisibility(View.GONE);
		}
		// Pay type 4 hides the paid-amount row and relabels the time row; the same value also
		// selects the exchange_* status strings in the switch below.
		if (dealHistory.getPayType() == 4) {
			payMoneyLayout.setVisibility(View.GONE);
			timeTitleView.setText(getString(R.string.change_time));
		} else {
			payMoneyLayout.setVisibility(View.VISIBLE);
			timeTitleView.setText(getString(R.string.payment_time));
		}
		// This is an exact string match, so only the literal "0" hides the coupon row; a value
		// such as "0.00" still shows it.
		if (!dealHistory.getCoupon().equals("0")) {
			couponLayout.setVisibility(View.VISIBLE);
		} else {
			couponLayout.setVisibility(View.GONE);
		}

		String projectDesc = "";
		if (UplusUtils.isMatchedStatus(dealHistory.getCardType())) {
			projectDesc = dealHistory.getPeriodStr();
		} else {
			projectDesc = toMinutes(dealHistory.getBalance())
					+ ResourceCache.getString(R.string.minute);
		}
		String title = null;
		// Product type 0 shows "phase—des" and hides the head image, type 1 shows des with reserve
		// times, and type 2 does the same but adds the promotion suffix when there is a privilege
		// price; any other type leaves the title null.
		if (dealHistory.getProductType() == 0) {
			title = dealHistory.getPhase() + "—" + dealHistory.getDes();
			headImage.setVisibility(View.GONE);
		} else if (dealHistory.getProductType() == 1) {
			title = dealHistory.getDes();
			showReserveTimes(dealHistory);
		} else if (dealHistory.getProductType() == 2) {
			title = dealHistory.getDes();
			if (dealHistory.getPrivilegePrice() != 0) {
				title += ResourceCache.getString(R.string.reserve_promotion);
			}
			showReserveTimes(dealHistory);
		}
		buyProjectView.setText(title);
		String realPay = "0";
		String originPrice = "0";
		// Both prices are formatted in one try block, so if formatting the original price throws,
		// the paid amount also stays "0". If only the second call throws, the original price shows
		// formatted and the paid amount shows "0" plus yuan.
		try {
			originPrice = TimeFormatter.formatDecimal(
					dealHistory.getOriginalPrice());
			realPay = TimeFormatter.formatDecimal(
					dealHistory.getRealPay());
		} catch (Exception e) {
			AppLogger.error("RechageDetailPopupWindow", e.toString());
		}
		String originPriceText = originPrice + ResourceCache.getString(R.string.yuan);
		String realPayText = realPay + ResourceCache.getString(R.string.yuan);
		rechargeMoneyView.setText(realPayText);
		originalPriceView.setText(originPriceText);
		// Any non-zero privilege price shows the promotion row with a leading minus, e.g. a price
		// formatting to 5 displays as "-5" plus yuan.
		if (dealHistory.getPrivilegePrice() != 0) {
			promotionLayout.setVisibility(View.VISIBLE);
			promotionLimitView.setText("-"
					+ TimeFormatter.formatDecimal(
							dealHistory.getPrivilegePrice())
					+ ResourceCache.getString(R.string.yuan));
		} else {
			promotionLayout.setVisibility(View.GONE);
		}

		if (dealHistory.getPayState() == 1) {
			payTimeLayout.setVisibility(View.VISIBLE);
		} else {
			payTimeLayout.setVisibility(View.GONE);
		}
		String payTime = "";
		// This check overrides the pay-state one above. The row is visible exactly when
		// getPayTime() is positive, and the text shown is getPayTime().
		if (dealHistory.getPayTime() > 0) {
			payTimeLayout.setVisibility(View.VISIBLE);
			payTime = TimeFormatter.getInstance().formatDateTimeNoZone(
					dealHistory.getPayTime());
			payTimeView.setText(payTime);
		} else {
			payTimeLayout.setVisibility(View.GONE);
		}

		// Concatenating with an empty string turns the order id into text whatever its numeric
		// type.
		String orderId = "" + dealHistory.getOrderId();
		orderIdView.setText(orderId);

		String statusText = "";
		String payType = "";
		// For a parent payment, the parent_pay label replaces the detailed pay-type name; the
		// success and failure status lines below then use it.
		if (dealHistory.getIsAnotherPay() == 1) {
			payType = ResourceCache.getString(R.string.parent_pay);
		} else {
			payType = UplusUtils.getPayTypeNameDetailed(
					dealHistory.getPayType(), dealHistory.hasCoupon());
		}
		// Pay states 2 and 21 to 25 share the failure branch, and any state not listed shows an
		// empty status.
		switch (dealHistory.getPayState()) {
		case 0:
			statusText = ResourceCache.getString(R.string.deal_not_pay);
			if (dealHistory.getIsAnotherPay() == 1) {
				statusText += "(" + ResourceCache.getString(R.string.parent_pay)
						+ ")";
			}
			break;
		// A successful deal always appends the pay-type label in parentheses, e.g. deal_success
		// followed by "(" + payType + ")".
		case 1:
			if (dealHistory.getPayType() == 4) {
				statusText = ResourceCache.getString(R.string.exchange_successed);
			} else{
				statusText = ResourceCache.getString(R.string.deal_success);
			}
			statusText += "(" + payType + ")";
			break;
		case 2:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			if (dealHistory.getPayType() == 4) {
				statusText = ResourceCache.getString(R.string.exchange_failed);
			} else{
				statusText = ResourceCache.getString(R.string.deal_failed);
			}
			// Pay type 0 gets no label appended to the failure text.
			if (dealHistory.getPayType() != 0) {
				statusText += "(" + payType + ")";
			}
			break;
		case 3:// 订单关闭
			statusText = ResourceCache.getString(R.string.order_closed);
			break;
		case 4:// 退款成功
			statusText = ResourceCache.getString(R.string.refunded);
			break;
		case 41:// 退款审批中
			statusText = ResourceCache.getString(R.string.refund_checking);
			break;
		case 11:// 正在处理
			statusText = ResourceCache.getString(R.string.deal_ing);
			break;
		default:
			statusText = "";
			break;
		}
		orderStatusView.setText(statusText);
	}

	/**
	 * Integer division truncates, e.g. a balance of 150 gives 2.
	 */
	private int toMinutes(int bolance) {
		return bolance / 60;
	}

	/**
	 * The header and adapter are added only when the deal has class times; otherwise the course
	 * list gets no adapter. The header is added before setAdapter, as ListView requires on older
	 * platform versions.
	 */
	public void showReserveTimes(StudentDealHistory info) {
		AppLogger.debug(TAG, "history:::" + info.toString());
		if (info.getClassTime() != null && info.getClassTime().size() > 0) {
			courseIntroList.addHeaderView(ContextUtils
					.inflateView(R.layout.order_detail_reserve_time_head));
			courseIntroList.setAdapter(new ReserveTimeAdapter());
		}
	}

	public void showRefundInfos(ArrayList<OrderRefundInfo> infos) {
		// The adapter reads the refundInfos field set in populateData, which holds the same list.
		refundInfoList.setAdapter(new RefundInfoAdapter());
	}

	public class ReserveTimeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The header view added in showReserveTimes is handled by ListView and is not counted
			// here.
			return classTimes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ContextUtils
						.inflateView(R.layout.order_reserve_time_list_item);
			}
			TextView timeTitle = (TextView) ViewFinder.findCachedView(
					R.id.course_title, convertView);
			TextView timeView = (TextView) ViewFinder.findCachedView(
					R.id.date_course_time_tv, convertView);
			View beaseLineView = ViewFinder.findCachedView(
					R.id.base_line_view, convertView);
			String time = classTimes.get(position);
			String[] times = null;
			String timeStr = "";
			String timeText = "";
			try {
				// If the time string is null, split throws NullPointerException, which is caught;
				// times stays null, so the row gets an empty time text.
				times = time.split(" ");
			} catch (Exception e) {
			}
			// The first space-separated part becomes the row title and the rest are joined with
			// tabs or newlines. For example, "Mon 9:00 10:00 11:00 12:00" gives the title "Mon"
			// and the text "9:00\t10:00\t11:00\n12:00\t".
			if (times != null && times.length > 0) {
				for (int i = 0; i < times.length; i++) {
					if (i == 0) {
						timeText = times[i];
						timeTitle.setText(timeText + "");
					} else {
						// every third part after the first starts a new line
						if (i >= 3 && i % 3 == 0 && i != times.length - 1) {
							timeStr += times[i] + "\n";
						} else {
							timeStr += times[i] + "\t";
						}
					}
				}
			}
			AppLogger.debug(TAG, "detailTimeStr:::" + timeStr);
			// The divider is hidden on the last row only, so no line appears below the final
			// entry.
			if (position == classTimes.size() - 1) {
				beaseLineView.setVisibility(View.GONE);
			} else {
				beaseLineView.setVisibility(View.VISIBLE);
			}
			timeView.setText(timeStr);
			return convertView;
		}

	}

	public class RefundInfoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Not null here, because populateData installs this adapter only for a non-empty
			// refund list.
			return refundInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ContextUtils
						.inflateView(R.layout.order_refund_info_list_item);
			}
			TextView timeView = (TextView) ViewFinder.findCachedView(
					R.id.refund_time, convertView);
			TextView moneView = (TextView) ViewFinder.findCachedView(
					R.id.refund_money, convertView);
			OrderRefundInfo refundInfo = refundInfos.get(position);
			timeView.setText(refundInfo.getItem());
			// Each row reads money + yuan + "(status)", with the item text in the time view.
			moneView.setText(refundInfo.getRefundMoney() + getString(R.string.yuan) + "("
					+ refundInfo.getRefundStatus() + ")");
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first; then the back view closes this screen.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		}
	}

}
