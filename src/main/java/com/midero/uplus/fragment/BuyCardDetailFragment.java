/*
 * Runs a checkout screen for three product types: type 0 gets a card header, type 1 a
 * single-course header, and type 2 a list of reservation items. It builds the header, works out
 * totals from the count and any selected coupons, and submits an order through StudentManager. It
 * then sends the returned order to a QR-code activity, AlipayManager, WXPayManager or
 * QQPayManager, depending on the code URL and pay type the server sends back. The price fields
 * totalPrice, deductedPrice and realPrice are shared, and every recalculation rewrites them before
 * calling refreshPayButton, which also switches pay-way availability. While paying is set, clicks
 * are blocked. Final payment states go back to the server through recharge and reach the host
 * through PayActionListener.
 */
package com.midero.uplus.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midero.NetworkUtils;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.activity.ShowQRImgActivity;
import com.midero.teaching.activity.UseCouponsActivity;
import com.midero.teaching.payment.AlipayManager;
import com.midero.teaching.payment.PayResult;
import com.midero.teaching.payment.QQPayManager;
import com.midero.teaching.payment.WXPayManager;
import com.midero.teaching.reservelesson.activity.ReserveLessonActivity;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.data.AppConfig;
import com.midero.uplus.event.SessionEvent;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.ProductOrder;
import com.midero.uplus.model.ProductOrderState;
import com.midero.uplus.model.RechargeRule;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.player.PayWaySelector;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.Base64Coder;
import com.midero.uplus.util.ContextUtils;
import com.midero.uplus.util.HeadViewHelper;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.EllipsizingTextView;
import com.midero.uplus.widget.InnerListView;
import com.midero.uplus.widget.ViewFinder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The host must call setPayActionListener before a payment can finish, because notifyPaySuccess
 * and notifyPayFailed call the listener directly. onWxPayResult and onQqPayResult are public so
 * that code outside this class can pass wallet results in; if none arrives before the next
 * onResume, the payment is treated as cancelled.
 */
public class BuyCardDetailFragment extends BaseFragment implements
View.OnClickListener {
	// 页面格局
	private ViewGroup rootLayout;
	private LinearLayout detailLayout;
	private TextView minusText;
	private TextView countText;
	private TextView plusText;
	private TextView discountText;
	private TextView totalPriceText;
	private TextView needToPayPriceText;
	private Button rechargeButton;
	private Button rechargeButton2;
	private Button anotherPayButton;
	private LinearLayout ticketsChoiceLayout;
	private TextView hasPrefixText;
	private TextView couponsPrefixText;
	private TextView originalPriceText;
	private TextView couponsPostfixText;
	
	private LinearLayout alipayLayout;
	private LinearLayout wechatLayout;
	private LinearLayout qqLayout;
	private ImageView alipayStateImage;
	private ImageView wechatStateImage;
	private ImageView qqStateImage;
	private TextView alipayText;
	private TextView wechatText;
	private TextView qqText;
	private TextView zeroPriceDescText;
	private FrameLayout headContainer;
	
	// Header for Practice Card
	private LinearLayout buyCardLayout;
	private RelativeLayout cardTopLayout;
	private LinearLayout cardBottomLayout;
	private TextView cardTypeText;
	private TextView cardPriceText;
	private TextView cardDescText;
	private TextView rechargeAccountText;
	
	//小班课head
	private LinearLayout buyCourseLayout;
	private EllipsizingTextView lessonNameText;
	
	private TextView durTimeText;
	private TextView dayDescText;
	private TextView priceText;
	private ImageView headImage;
	private TextView teacherDescText;
	
	//一对一的head
	private LinearLayout oneToOneLayout;
	
	//报名一对一信息
	private ArrayList<Product> products;

	private TextView promotionPriceText;
	private View promotionLayout;
	
	private InnerListView courseIntroList;
	/**
	 * Filled only by checkReserveLesson. Until then these two lists are null, and
	 * getSuccessProducts and getFailedProducts return null.
	 */
	ArrayList<Product> successProducts;
	ArrayList<Product> failedProducts;
	View rootView;

	private CheckBox showMoreCheckBox;
	private View checkLine;
	//报名成功数据
	private  int reserveSuccessCount = 0;;
	private ReserveCourseAdapter adapter;

	// 页面变量
	private RechargeRule rechargeRule; // 折扣券规则
	/**
	 * Working count for the edit dialog. It is copied into count only when the dialog is
	 * confirmed; cancelling resets it from count.
	 */
	int editCount;
	/**
	 * Price before coupons: count times unit price, or for type 2 the sum of successful items
	 * minus the promotion.
	 */
	private float totalPrice;
	private float originalTotalPrice;

	private List<Product> couponProducts;
	private Product product;
	private UserInfo userInfo;
	/**
	 * Sum of the selected coupon prices. refreshDeduction resets it to 0 when no coupon is
	 * selected.
	 */
	private float deductedPrice;

	/**
	 * Amount actually charged: totalPrice minus deductedPrice, floored at 0. It is sent to the
	 * server as a formatted string and decides whether pay ways can be chosen.
	 */
	private float realPrice;

	// 对话框
	private ButtonDialog confirmDialog;
	private CommonDialog clearCouponsDialog;
	private ButtonDialog iknowDialog;

	// 支付控制
	private boolean wxPayInvoked = false;
	private boolean wxResultReceived = false;
	private boolean qqPayInvoked = false;
	private boolean qqResultReceived = false;
	/**
	 * False while realPrice is 0, so changePayWay ignores taps on the pay-way rows.
	 */
	private boolean payWayEnabled = true;
	/**
	 * initViews overwrites this with the last successful pay type from preferences; onClick sets
	 * 1, 2 or 13.
	 */
	private int payWay = 1;
	private PayWaySelector payWayController;
	/**
	 * True from the start of a payment until a result or server response clears it. onClick
	 * returns at once while it is set, and onResume shows the progress dialog again.
	 */
	private boolean paying = false;

	/**
	 * The plus and minus buttons keep this between 1 and 100, but the edit dialog can set it to 0,
	 * which disables the pay button.
	 */
	private int count = 1;

	// 下单参数
	private int continueFlag;
	private int productType;
	private String productId;
	private ArrayList<String> productIds;
	private int submitCount;

	/**
	 * The last order from the server. recharge reads its id, and the pay methods read its payment
	 * parameters.
	 */
	private ProductOrder order;
	private PayActionListener payActionListener;
	/**
	 * Both promotion values come from the arguments and apply to type 2 only: the limit is
	 * subtracted from the total and shown as an orange tip.
	 */
	private boolean ifReservePromotion;
	private float reservePromotionLimit;

	public interface PayActionListener {
		/**
		 * 当支付成功/支付失败
		 * 
		 * @param action
		 *            0-支付成功，1-支付失败
		 * @param productOrder
		 * 
		 */
		public void onPayAction(int action, int count, Product product,
				ProductOrder productOrder);
	};

	/**
	 * The keys written here must match the ones onCreate reads. The Bundle size argument is only a
	 * capacity hint, so three entries still fit.
	 */
	public static final BuyCardDetailFragment newInstance(
			ArrayList<Product> sProducts, boolean ifReservePromotion, float reservePromotionLimit) {
		BuyCardDetailFragment fragment = new BuyCardDetailFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("extra_product", sProducts);
		bundle.putBoolean("if_reserve_promotion", ifReservePromotion);
		bundle.putFloat("if_reserve_promotion_limit", reservePromotionLimit);
		fragment.setArguments(bundle);
		return fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first product decides the header layout and the pricing path for the whole screen.
		// initViews and refreshPrice use product without a null check, so callers pass a non-empty
		// list.
		products = (ArrayList<Product>) getArguments().getSerializable(
				"extra_product");
		ifReservePromotion = getArguments().getBoolean("if_reserve_promotion");
		reservePromotionLimit = getArguments().getFloat("if_reserve_promotion_limit");
		AppLogger.debug(tag, "mproduct:::" + products.toString());
		if (products != null && products.size() > 0) {
			product = products.get(0);
			AppLogger.debug(tag, "mProducts:" + products.toString());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: refreshPrice writes into the views initViews finds, and click listeners
		// are attached only once the views exist. Coupon deduction is applied later, in onResume.
		rootView = inflater.inflate(R.layout.buy_card_detail_fragment,
				container, false);

		initViews(rootView);
		refreshPrice();
		bindClickListeners();
		return rootView;
	}

	private void initViews(View view) {

		rootLayout = (ViewGroup) view.findViewById(R.id.buy_card_detail_Rl);
		detailLayout = (LinearLayout) view.findViewById(R.id.ll_buy_card_detail);
		minusText = (TextView) view.findViewById(R.id.minus_text);
		countText = (TextView) view.findViewById(R.id.count_edit);
		plusText = (TextView) view.findViewById(R.id.plus_text);
		discountText = (TextView) view.findViewById(R.id.discount_textview);
		totalPriceText = (TextView) view.findViewById(R.id.total_price_text);
		needToPayPriceText = (TextView) view
				.findViewById(R.id.need_to_pay_price_text);
		rechargeButton = (Button) view.findViewById(R.id.recharge_btn);
		rechargeButton2 = (Button) view.findViewById(R.id.recharge_btn2);
		anotherPayButton = (Button) view.findViewById(R.id.another_pay_btn);
		ticketsChoiceLayout = (LinearLayout) view
				.findViewById(R.id.tickets_choice_ll);
		hasPrefixText = (TextView) view.findViewById(R.id.has_prefix);
		couponsPrefixText = (TextView) view.findViewById(R.id.coupons_prefix);
		couponsPostfixText = (TextView) view
				.findViewById(R.id.coupons_postfix);
		originalPriceText = (TextView) view
				.findViewById(R.id.original_price_text);
		alipayStateImage = (ImageView) view.findViewById(R.id.alipay_state);
		wechatStateImage = (ImageView) view.findViewById(R.id.wechat_state);
		qqStateImage = (ImageView) view.findViewById(R.id.qq_state);
		alipayLayout = (LinearLayout) view
				.findViewById(R.id.payway_alipay_layout);
		wechatLayout = (LinearLayout) view
				.findViewById(R.id.payway_wechat_layout);
		qqLayout = (LinearLayout) view.findViewById(R.id.payway_qq_layout);
		alipayText = (TextView) view.findViewById(R.id.payway_alipay);
		wechatText = (TextView) view.findViewById(R.id.payway_wechat);
		qqText = (TextView) view.findViewById(R.id.payway_qq);
		zeroPriceDescText = (TextView) view
				.findViewById(R.id.zero_price_description);
		// Read before initPayWayController, which takes payWay as its initial selection.
		payWay = AppConfig.getInstance().getPreferences().getSuccessedPayType();
		
		promotionLayout = view.findViewById(R.id.promotion_ll);
		promotionLayout.setVisibility(View.GONE);
		promotionPriceText = (TextView) view.findViewById(R.id.promotion_price_text);
		
		initPayWayController();

		// If the container already has a child, HeadViewHelper adjusts it before a new header is
		// added.
		headContainer = (FrameLayout) view.findViewById(R.id.fl_head);
		if(headContainer.getChildCount()>0){
			HeadViewHelper.adjust(headContainer.getChildAt(0));
		}
		// Each product type inflates its own header into headContainer. Only type 0 shows
		// detailLayout with the count controls and other payment options.
		if (product.getProductTpye() == 1) {
			// 隐藏其它支付方式
			detailLayout.setVisibility(View.GONE);
			// 购买单次课
			buyCourseLayout=(LinearLayout)ContextUtils.inflateView(R.layout.layout_pay_buycourse);
			lessonNameText = (EllipsizingTextView) buyCourseLayout.findViewById(R.id.lesson_name_tv);
			dayDescText = (TextView) buyCourseLayout.findViewById(R.id.day_desc_tv);
			durTimeText = (TextView) buyCourseLayout.findViewById(R.id.dur_time_tv);
			headImage = (ImageView) buyCourseLayout.findViewById(R.id.head_img);
			priceText = (TextView) buyCourseLayout.findViewById(R.id.rmb_tv);
			teacherDescText = (TextView) buyCourseLayout.findViewById(R.id.teacher_des_text);
			headContainer.addView(buyCourseLayout);
			lessonNameText.setText(product.getProduct_name());
			dayDescText.setText(product.getDescription());
			teacherDescText.setText(product.getSpecification());
			
			priceText.setText(NumberFormatUtils.formatTwoDecimals(product.getPrice()));
			
			ImageLoader.getInstance().displayImage(product.getImg_path(), headImage, UplusUtils.getAvatarOptionsByRole());
			
		} else if (product.getProductTpye() == 0) {
			// 显示其它支付方式
			detailLayout.setVisibility(View.VISIBLE);
			// 购买练习卡
			buyCardLayout=(LinearLayout)ContextUtils.inflateView(R.layout.layout_pay_buycard);
			cardTopLayout=(RelativeLayout)buyCardLayout.findViewById(R.id.card_back_layout_top);
			cardBottomLayout=(LinearLayout)buyCardLayout.findViewById(R.id.card_back_layout_bottom);
			
			cardTypeText = (TextView) buyCardLayout.findViewById(R.id.card_type_text);
			cardPriceText = (TextView) buyCardLayout.findViewById(R.id.card_price_text);
			cardDescText = (TextView) buyCardLayout.findViewById(R.id.card_description_text);
			rechargeAccountText = (TextView) buyCardLayout.findViewById(R.id.recharge_account_text);
			headContainer.addView(buyCardLayout);
			cardTypeText.setText(product.getProduct_name());
			String priceStr = String.format(getString(R.string.rmb_yuan),
					TimeFormatter.formatDecimal(product.getPrice()));
			cardPriceText.setText(priceStr);
			
			String specification = product.getSpecification();
			cardDescText.setText(specification);
			updateCardBackground();
			
		}else if(product.getProductTpye() == 2){
			//隐藏其它支付方式
			detailLayout.setVisibility(View.GONE);
			//购买一对一
			if (oneToOneLayout != null) {
				headContainer.removeView(oneToOneLayout);
			}
			oneToOneLayout=(LinearLayout)ContextUtils.inflateView(R.layout.layout_pay_onetoone);
			ImageView headImg = (ImageView) oneToOneLayout.findViewById(R.id.head_img);
			TextView teacherDescTv = (TextView) oneToOneLayout.findViewById(R.id.teacher_des_tv);
			TextView courseNumbersTv = (TextView) oneToOneLayout.findViewById(R.id.course_numbers_tv);
			TextView coursePriceSumTv = (TextView) oneToOneLayout.findViewById(R.id.course_price_sum_tv);
			courseIntroList = (InnerListView) oneToOneLayout.findViewById(R.id.course_intro_lv);
			showMoreCheckBox = (CheckBox) oneToOneLayout.findViewById(R.id.show_more);
			checkLine = oneToOneLayout.findViewById(R.id.check_line);
			ImageLoader.getInstance().displayImage(product.getImg_path(), headImg, UplusUtils.getAvatarOptionsByRole());
			
			teacherDescTv.setText(products.get(0).getProduct_name());
			// Only successful items count. For example, items priced 50, 80 and 30 with the second
			// one failed give coursePrice 80 and reserveSuccessCount 2.
			float coursePrice = 0;
			reserveSuccessCount = 0;//初始化成功报名的数量
			 for(int i = 0;i<products.size();i++){
				 if(products.get(i).getOrderSucess()==1){
					 coursePrice+=products.get(i).getPrice();
					 reserveSuccessCount++;
				 }
			 }
			 
			 if(ifReservePromotion){
				 promotionLayout.setVisibility(View.VISIBLE);
				 promotionPriceText.setText("-" + NumberFormatUtils.formatTwoDecimals(reservePromotionLimit));
			 } else {
				 promotionLayout.setVisibility(View.GONE);
			 }
			 
			 // With every reservation successful the box starts checked, which the adapter reads
			 // as showing only the first two rows. Any failure leaves it unchecked, so failed rows
			 // are listed too.
			 if( reserveSuccessCount == products.size()){
				 showMoreCheckBox.setChecked(true); 
			 }else{
				 showMoreCheckBox.setChecked(false); 
			 }
			 // The summary line is the success count followed by the promotion tip, with an orange
			 // span covering the whole tip.
			 SpannableStringBuilder builder = new SpannableStringBuilder();
			 builder.append(getString(R.string.reserve_lesson_sum_tv, reserveSuccessCount));//报名成功数
			 if (ifReservePromotion) {// 减免优惠
				 String promotionTip = getResources().getString(R.string.reserve_lesson_promotion_tip, NumberFormatUtils.formatTwoDecimals(reservePromotionLimit));
				 SpannableStringBuilder blackSpannable = new SpannableStringBuilder(promotionTip);
				 blackSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.little_orange)),
						0, promotionTip.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				 builder.append(blackSpannable);
			 }
			 courseNumbersTv.setText(builder);
			 coursePriceSumTv.setText(TimeFormatter.formatDecimal(coursePrice));
			 // Making the inner list unfocusable keeps it from taking focus when it is laid out
			 // inside the header.
			 courseIntroList.setFocusable(false);
			 adapter = new ReserveCourseAdapter();
			 courseIntroList.setAdapter(adapter);
			 headContainer.addView(oneToOneLayout);
		}
		
	}

	/**
	 * Also reloads userInfo, which checkBindThenPay later reads to decide whether phone
	 * verification is needed.
	 */
	private void refreshPrice(){
		userInfo = UserInfoManager.getInstance().getUserInfo();

		countText.setText("" + count);
		// 重新设置总价和实际价格
		if(product.getProductTpye() == 2){
			// Type 2 sums the successful items, subtracts the promotion, floors at 0 and rounds
			// half-up to two decimals. For example, 80 + 30 with a limit of 20 gives 90.00, and a
			// limit of 150 gives 0.
			totalPrice = 0;
			originalTotalPrice = 0;
			for(int i=0;i<products.size();i++){
				 if(products.get(i).getOrderSucess()==1){
					 totalPrice+=products.get(i).getPrice();
					 originalTotalPrice = originalTotalPrice + products.get(i).getOriginalPrice();
				 }
			}
			if(ifReservePromotion) {//小班课报名优惠
				totalPrice = totalPrice - reservePromotionLimit;
				if(totalPrice <= 0) {
					totalPrice = 0;
				}
			}
			totalPrice = new BigDecimal(totalPrice).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		}else{
			// Other types multiply the unit price by count. This path does no rounding; the
			// count-change methods round to cents.
			totalPrice = product.getPrice()*count;
			originalTotalPrice = product.getOriginalPrice() * count;
		}
		realPrice = totalPrice;
		// A privilege value of 1 shows the struck-through original total next to the current
		// total.
		if (product.getPrivilege() == 1) {
			originalPriceText.setVisibility(View.VISIBLE);
			UplusUtils.setStrikePriceText(originalPriceText, originalTotalPrice, R.string.original_price_tv);
			totalPriceText.setText(TimeFormatter.formatDecimal(totalPrice));
		} else {
			originalPriceText.setVisibility(View.INVISIBLE);
			totalPriceText.setText(TimeFormatter.formatDecimal(totalPrice));
		}
		

		// 刷新各种价格
		refreshPayButton();
		// refreshPayButton has already replaced the realPrice set above with the coupon-adjusted
		// amount; this line only updates the discount label.
		discountText.setText(String.format(getString(R.string.original_price),
				TimeFormatter.formatDecimal(totalPrice)));

	}

	private void bindClickListeners() {
		rootLayout.setOnClickListener(this);
		alipayLayout.setOnClickListener(this);
		wechatLayout.setOnClickListener(this);
		qqLayout.setOnClickListener(this);
		countText.setOnClickListener(this);
		minusText.setOnClickListener(this);
		plusText.setOnClickListener(this);
		rechargeButton.setOnClickListener(this);
		rechargeButton2.setOnClickListener(this);
		anotherPayButton.setOnClickListener(this);
		ticketsChoiceLayout.setOnClickListener(this);

	}

	// 初始化支付方式选择控制器
	private void initPayWayController() {
		// The three state images go in alipay, wechat, qq order, with the current payWay as the
		// initial selection.
		List<ImageView> list = new ArrayList<ImageView>();
		list.add(alipayStateImage);
		list.add(wechatStateImage);
		list.add(qqStateImage);
		payWayController = new PayWaySelector(getActivity(), list, payWay);
	}

	// 刷新支付按钮状态
	private void refreshPayButton() {

		AppLogger.debug(tag, "totalPrice:" + totalPrice);
		AppLogger.debug(tag, "deductedPrice:" + deductedPrice);

		// Coupons cannot push the charge below zero. For example, a total of 30 with coupons worth
		// 50 gives realPrice 0, and the button reads zero yuan with the confirm label.
		realPrice = (totalPrice - deductedPrice) < 0 ? 0 : (totalPrice - deductedPrice);
		String priceStr = TimeFormatter.formatDecimal(totalPrice - deductedPrice < 0 ? 0 : (totalPrice - deductedPrice));
		needToPayPriceText.setText(priceStr);

		// 总价格为0时，显示0元确认支付
		if (totalPrice - deductedPrice <= 0) {
			rechargeButton.setText("0" + ResourceCache.getString(R.string.yuan)
					+ "  " + ResourceCache.getString(R.string.confirm_paying));
			// 数量为0时禁止支付
			if (count == 0) {
				rechargeButton.setEnabled(false);
				rechargeButton.setAlpha(0.5f);
			} else {
				rechargeButton.setAlpha(1f);
				rechargeButton.setEnabled(true);
			}
			if(product.getProductTpye() == 2 && reserveSuccessCount ==0){
				rechargeButton.setEnabled(false);
				rechargeButton.setAlpha(0.5f);
			}
		} else {
			rechargeButton.setAlpha(1f);
			rechargeButton.setEnabled(true);
			rechargeButton.setText(priceStr
					+ ResourceCache.getString(R.string.yuan)
					+ "  "
					+ ResourceCache.getString(R.string.confirm_paying));
		}
		// 根据实际支付价格刷新支付方式可用性
		refreshPayWayIcons();
	}

	// 根据实际支付价格刷新支付方式可用性
	private void refreshPayWayIcons() {
		// A free order has nothing to charge through a wallet, so the pay ways are greyed out and
		// the zero-price note is shown.
		if (realPrice > 0)
			showPayWayEnabled();
		else
			showPayWayDisabled();
	}

	// 根据类型和时间段刷新卡片背景
	private void updateCardBackground() {
		// Card type 8 also greys the plus text, because increaseCount refuses to go above one of
		// that card.
		int cardType = product.getCard_type();
		switch (cardType) {
		case 1: // 练习卡
			cardTopLayout.setBackgroundResource(R.drawable.card_back_practise_top);	
			cardBottomLayout.setBackgroundResource(R.drawable.card_back_practise_bottom);	
			cardDescText.setTextColor(getResources().getColor(R.color.practice_card_text_color));
			break;
		case 2: // 周卡
			cardTopLayout.setBackgroundResource(R.drawable.card_back_week_top);	
			cardBottomLayout.setBackgroundResource(R.drawable.card_back_week_bottom);
			cardDescText.setTextColor(getResources().getColor(R.color.week_card_text_color));
			break;
		case 3: // 月卡
			cardTopLayout.setBackgroundResource(R.drawable.card_back_month_top);	
			cardBottomLayout.setBackgroundResource(R.drawable.card_back_month_bottom);
			cardDescText.setTextColor(getResources().getColor(R.color.month_card_text_color));
			break;
		case 4: // 学期卡
			cardTopLayout.setBackgroundResource(R.drawable.card_back_semeter_top);	
			cardBottomLayout.setBackgroundResource(R.drawable.card_back_semeter_bottom);
			cardDescText.setTextColor(getResources().getColor(R.color.semeter_card_text_color));
			break;
		case 8://特惠体验卡
			cardTopLayout.setBackgroundResource(R.drawable.card_back_special_price_top);
			cardBottomLayout.setBackgroundResource(R.drawable.card_back_special_price_bottom);
			cardDescText.setTextColor(getResources().getColor(R.color.practice_card_text_color));
			plusText.setTextColor(ResourceCache.getColor(R.color.text_color4));
			break;
		}
	}

	// 确认总价是否满足折扣券的使用条件
	private void checkCouponsTotal() {
		// Each selected coupon product carries a minimum total in getTotalPrice. The first coupon
		// whose minimum is above the current totalPrice clears the whole shared selection, not
		// just that coupon, and refreshDeduction recomputes the prices. For example, a coupon
		// needing 100 is dropped when the total falls to 90. The loop breaks right after clear()
		// so it stops iterating the list it just emptied.
		List<Product> allProducts = StudentManager.getInstance().getAllProducts();
		if (allProducts != null && allProducts.size() > 0) {
			for (Product product : allProducts) {
				boolean hit = totalPrice < product.getTotalPrice();
				// 折扣券不满足，需要把折扣券清空，同时重置所有价格信息
				if (hit) {
					showToast(ResourceCache.getString(R.string.coupons_total_price_not_satisfied_reset));
					allProducts.clear();
					refreshDeduction();
					break;
				}
			}
		}
	}

	// 按编辑后的数量重新计算价格
	private void recalcPriceWithCount() {
		//特殊体验卡
		if (product.getCard_type() == 8 && count>1) {
			count = 1;
			editCount = 1;
			countText.setText("1");
			showToast(ResourceCache.getString(R.string.special_card_limit_str));
		}
		// 计算出总价和实际价格
		totalPrice = count * product.getPrice();
		totalPrice = (float) (Math.round(totalPrice * 100)) / 100;

		originalTotalPrice = count * product.getOriginalPrice();
		originalTotalPrice = (float) (Math.round(originalTotalPrice * 100)) / 100;

		// 确认折扣券是否满足使用条件
		checkCouponsTotal();

		// 刷新界面
		realPrice = totalPrice;
		discountText.setText(String.format(getString(R.string.original_price),
				TimeFormatter.formatDecimal(totalPrice)));
		totalPriceText.setText(TimeFormatter.formatDecimal(totalPrice));
		originalPriceText.setText(getString(R.string.original_price_tv,
				TimeFormatter.formatDecimal(originalTotalPrice)));
		refreshPayButton();

		count = editCount;
		countText.setText("" + count);
	}

	// 减少课程数量，重新计算价格
	private void decreaseCount() {
		// Never goes below 1. A lower total can fail a coupon's minimum, so checkCouponsTotal runs
		// before the labels are refreshed.
		if (count > 1) {
			count--;
			countText.setText("" + count);

			// 计算出总价和实际价格
			totalPrice = count * product.getPrice();
			totalPrice = (float) (Math.round(totalPrice * 100)) / 100;

			originalTotalPrice = count * product.getOriginalPrice();
			originalTotalPrice = (float) (Math.round(originalTotalPrice * 100)) / 100;
			
			// 确认折扣券是否满足使用条件
			checkCouponsTotal();

			// 刷新界面
			realPrice = totalPrice;
			discountText.setText(String.format(getString(R.string.original_price),
					TimeFormatter.formatDecimal(totalPrice)));
			totalPriceText.setText(TimeFormatter.formatDecimal(totalPrice));
			originalPriceText.setText(getString(R.string.original_price_tv,
					TimeFormatter.formatDecimal(originalTotalPrice)));
			refreshPayButton();
		}
	}

	// 增加课程数量，重新计算价格
	private void increaseCount() {
		// Card type 8 stops at one with a toast, and other cards stop at 100. Raising the total
		// cannot break a coupon's minimum, so no coupon check is needed here.
		if (product.getCard_type() ==8 && count>=1) {
				showToast(ResourceCache.getString(R.string.special_card_limit_str));
		}else if (count < 100) {
			count++;
			countText.setText("" + count);

			// 计算出总价和实际价格
			totalPrice = count * product.getPrice();
			totalPrice = (float) (Math.round(totalPrice * 100)) / 100;

			originalTotalPrice = count * product.getOriginalPrice();
			originalTotalPrice = (float) (Math.round(originalTotalPrice * 100)) / 100;

			// 刷新界面
			realPrice = totalPrice;
			totalPriceText.setText(TimeFormatter.formatDecimal(totalPrice));
			originalPriceText.setText(getString(R.string.original_price_tv,
					TimeFormatter.formatDecimal(originalTotalPrice)));
			refreshPayButton();

			discountText.setText(String.format(
					getString(R.string.original_price),
					TimeFormatter.formatDecimal(totalPrice)));
		} else {
			showToast(getString(R.string.buy_count_out_of_limit));
		}
	}

	// 提交订单
	private void submitOrder(int payWay, boolean ignoreCoupons) {
		// 检查微信是否安装
		if (!ignoreCoupons && payWay == 2
				&& realPrice > 0) {
			if (!WXPayManager.getInstance().isWeixinInstalled(getActivity())) {
				paying = false;
				showToast(ResourceCache
						.getString(R.string.uninstall_mms));
				return;
			}
			if (!WXPayManager.getInstance().isWxAppSupportApi(getActivity())) {
				paying = false;
				showToast(ResourceCache
						.getString(R.string.wx_version));
				return;
			}
		}
		// 提交支付请求
		
		//报名参数构造
		productIds = new ArrayList<String>();
		// The order carries the ids of successful items only, so for type 2 failed reservations
		// are left out of the submission.
		for(int i = 0;i<products.size();i++){
			 if(products.get(i).getOrderSucess()==1){
				 productId = products.get(i).getProduct_id();
				 productIds.add(productId);
			 }
		}
		
		productType = product.getProductTpye();
		submitCount = count;
		showProgress(getActivity().getString(R.string.order_creating));

		AppLogger.debug(tag, "get the realPrice:" + realPrice);
		AppLogger.debug(tag, "get the Product:" + product.toString());
		
		// The amount is sent as formatted realPrice text. getProductIds adds the selected coupon
		// ids or null, and orderListener handles the reply.
		StudentManager.getInstance().recharge(productType, continueFlag, productIds, submitCount,
				TimeFormatter.formatDecimal(realPrice), payWay, getProductIds() , ignoreCoupons,ifReservePromotion,
				orderListener);
	}
	
	//确认是否去下单
	protected void showContinuePayDialog(String descStr) {
		// Confirming sets continueFlag to 1 and submits again, with the last recorded anotherPay
		// value as the ignoreCoupons flag.
		final CommonDialog dialog = new CommonDialog(activity,
				UplusUtils.createLeftTextView(descStr, activity),
				new String[] { getString(R.string.cancel_btn),
				getString(R.string.continue_pay) },
				1);

		dialog.setCallback(new DialogListener() {

			@Override
			public void onConfirm(Object data) {
				dialog.dismiss();
				continueFlag = 1;
				submitOrder(payWay, anotherPay);
			}

			@Override
			public void onCancel(Object data) {
				dialog.dismiss();
			}

			@Override
			public void onDismiss(Object data) {

			}

		});

		dialog.show();
	}
	
	//构造已选折扣券的id列表，用于下单
	private List<String> getProductIds() {
		// Returns null rather than an empty list when no coupon is selected.
		List<String> ids = null;
		if (couponProducts != null && couponProducts.size() > 0) {
			ids = new ArrayList<String>();
			for (Product p : couponProducts) {
				ids.add(p.getProduct_id());
			}
		}
		return ids;
	}

	// 载入折扣券规则
	private void loadRechargeRule() {
		// Asks how many coupons apply to this product type. rechargeRuleListener stores the rule
		// and refreshes the coupon row.
		AppLogger.debug(tag, "productTpye:::" + product.getProductTpye());
		StudentManager.getInstance().getCouponCount(
				product.getProductTpye(),
				rechargeRuleListener);
		
	}

	// 刷新折扣券优惠后的价格状态显示
	@SuppressLint("ResourceAsColor")
	private void refreshDeduction() {
		// Re-reads the selection list that StudentManager shares, so coupons picked in
		// UseCouponsActivity appear here when the fragment resumes. With a selection the row shows
		// the deducted amount; without one it shows how many coupons are available, using larger
		// text for whichever number matters.
		deductedPrice = 0;
		couponProducts = StudentManager.getInstance()
				.getAllProducts();
		if (couponProducts != null && couponProducts.size() > 0) {
			// 已成功使用折扣券
			hasPrefixText.setText("");
			deductedPrice = sumCouponPrice();
			couponsPrefixText.setText(getString(R.string.deducted));
			couponsPostfixText.setVisibility(View.VISIBLE);
			couponsPostfixText.setText(String.format(
					getString(R.string.rmb_yuan),
					TimeFormatter.formatDecimal(deductedPrice)));
			couponsPrefixText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ResourceCache
					.getDimension(R.dimen.general_text_size_middle));
			couponsPostfixText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ResourceCache.getDimension(R.dimen.general_text_size_big));
			applyTextColor(R.color.text_color2);
		} else {
			// 未使用折扣券，显示可用数量
			int couponCnt = (rechargeRule == null ? 0 : rechargeRule
					.getConponCount());
			hasPrefixText.setText(ResourceCache.getString(R.string.has));
			couponsPrefixText.setText("" + couponCnt);
			couponsPostfixText.setText(ResourceCache
					.getString(R.string.pieces_can_use));
			couponsPostfixText.setVisibility(View.VISIBLE);
			couponsPrefixText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ResourceCache.getDimension(R.dimen.general_text_size_big));
			couponsPostfixText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ResourceCache
					.getDimension(R.dimen.general_text_size_middle));
			applyTextColor(R.color.text_color3);
		}
		// 刷新支付价格状态
		refreshPayButton();
	}

	// 将折扣券文字设定为固定颜色
	private void applyTextColor(int colorId) {
		hasPrefixText.setTextColor(ResourceCache.getColor(colorId));
		couponsPrefixText.setTextColor(ResourceCache.getColor(colorId));
		couponsPostfixText.setTextColor(ResourceCache.getColor(colorId));
	}

	// 统计折扣券抵扣金额总和
	private float sumCouponPrice() {
		// Rounds the float sum to cents; for example, 5.1f + 3.2f ≈ 8.299999 becomes 8.3. It is
		// only called when couponProducts is non-empty.
		float sum = 0;
		for (Product p : couponProducts) {
			sum += p.getPrice();
		}
		if (sum != 0) {
			sum = (float) (Math.round(sum * 100)) / 100;
		}
		return sum;
	}

	@Override
	public void onResume() {
		// Order: drop any stale progress dialog, show it again if a payment is still running,
		// settle wallet payments that got no result, apply the current coupon selection, then
		// reload the coupon rule, whose response refreshes the coupon row again.
		super.onResume();
		dismissProgress();

		// 支付中状态恢复
		if (paying && isAdded()) {
			showProgress(ResourceCache.getString(R.string.recharging));
		}

		checkWxPayResult();
		checkQqPayResult();
		refreshDeduction();
		loadRechargeRule();

	}

	// 从微信返回后检查是否完成支付流程，如果微信没有给出回调，则认为取消交易
	private void checkWxPayResult() {
		// A WeChat payment started without a result before this resume counts as cancelled and is
		// reported as "-2", the same code onWxPayResult treats as a cancel. ifOperate is false, so
		// the listener is not notified. Both flags are cleared, so only the first resume after a
		// launch is checked.
		AppLogger.debug(tag, "isWxPayInvoked: " + wxPayInvoked
				+ " isWxResultReceived: " + wxResultReceived);
		if (wxPayInvoked && !wxResultReceived) {
			showToast(getString(R.string.recharge_cancel));
			recharge("-2", false);
		}
		wxResultReceived = false;
		wxPayInvoked = false;
	}

	/**
	 * Same check for QQ payments, reported with "-1", which onQqPayResult also treats as a cancel.
	 */
	private void checkQqPayResult() {
		AppLogger.debug(tag, "isQQPayInvoked: " + qqPayInvoked
				+ " isQQResultReceived: " + qqResultReceived);
		if (qqPayInvoked && !qqResultReceived) {
			showToast(getString(R.string.recharge_cancel));
			recharge("-1", false);
		}
		qqResultReceived = false;
		qqPayInvoked = false;
	}

	// 获取折扣券规则
	private OnResponseListener rechargeRuleListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			dismissProgress();
			if (response != null && (NetResponse.CODE_SUCESS == response.getCode())) {
				Object data = response.getData("result");
				if (data != null) {
					rechargeRule = (RechargeRule) data;
					if (isAdded())
						refreshDeduction();
				}
			} else {
				if (isAdded()) {
					String errorMsg = NetResponse.getDesc(response,
							getString(R.string.data_loaded_failed));
					showToast(errorMsg);
				}
			}
		}
	};

	// 提交订单，返回订单详情
	private OnResponseListener orderListener = new OnResponseListener() {
		// When the order has no check list, a code URL longer than two characters sends the user
		// to the QR screen. Otherwise the returned pay type picks the wallet: types 1, 2 and 13
		// open their SDKs. Pay type 7 with real_pay 0 reports "9000", the status payHandler treats
		// as success, without opening any wallet. A non-null check list carries per-item
		// reservation results. Error codes lead to a price-refresh dialog, a continue-anyway
		// dialog, a reservation-failed dialog or a toast.
		@Override
		public void onResponse(NetResponse response) {
			dismissProgress();
			if (response != null && (NetResponse.CODE_SUCESS == response.getCode())) {
				Object data = response.getData("result");
				if (data != null) {
					if (isAdded()) {
						order = (ProductOrder) data;
						if(order!= null && order.getCheckList() == null){
							// 创建订单成功，二维码支付和第三方支付
							String qrstr = order.getCodeUrl();
							if (!TextUtils.isEmpty(qrstr)
									&& qrstr.length() > 2) {
								// 清空已选折扣券
								StudentManager.getInstance().getAllProducts().clear();
								// 二维码支付
								openQrCode();
							} else {
								// 第三方支付，例如微信、支付宝
								if (order.getPayType() == 7) {
									if (order.getReal_pay() == 0) {
										recharge("9000", true);
									} else {
										showToast(ResourceCache
												.getString(R.string.error_code_91));
									}
								} else if (order.getPayType() == 1) {
									payByAlipay();
								} else if (order.getPayType() == 2) {
									payByWechat();
								} else if (order.getPayType() == 13) {
									payByQq();
								}
							}
						} else if(order!= null && order.getCheckList() != null){
							checkReserveLesson(order.getCheckList());
						}
					}
				}
			} else if (response != null && (NetResponse.CODE_PRICE_CALCULATE_ERROR == response.getCode())) {
				showConfirmDialog(NetResponse.getDesc(response, ResourceCache.getString(R.string.price_calculate_error)));
			}else if(response != null && NetResponse.CODE_COURSE_CONFLICT_ERROR == response.getCode()) {
				// 提交小班课报名，存在时间冲突,继续下单
				showContinuePayDialog(NetResponse.getDesc(response,
						ResourceCache
								.getString(R.string.tips_time_conflict)));
			}else if(response != null && NetResponse.CODE_RESERVE_PREFERENTIAL_NO == response.getCode()) {
				// 提交小班课报名，报名优惠不可用
				showReserveFailDialog(NetResponse.getDesc(response,
						ResourceCache
								.getString(R.string.tips_reserve_no_promotion)));
			}
			
				else {
					String errorMsg = NetResponse.getDesc(response,
							ResourceCache
									.getString(R.string.order_failed));
					showToast(errorMsg);
			}
		}
	};

	
	/**
	 * Copies each server state onto the product with the same id, then reorders the list so
	 * successful items come first and failed ones after. Items with any other state are left out.
	 * For example, A ok, B failed, C ok becomes A, C, B, and the adapter puts its second header at
	 * position 2. Coupons are then cleared and the header, price and coupon row are rebuilt from
	 * the new list.
	 */
	public void checkReserveLesson( List<ProductOrderState> listProductOrderState){
		AppLogger.debug("checkReserveLesson","mProducts===before" + products.toString());
		//给小班课赋值
		for(int i=0; i<products.size();i++){
			for(int j=0;j<listProductOrderState.size();j++){
				if(products.get(i).getProduct_id().equals(listProductOrderState.get(j).getProductId())){
					products.get(i).setOrderSucess(listProductOrderState.get(j).getSuccess());
					products.get(i).setOrderFailDes(listProductOrderState.get(j).getDes());
				}
		   }
		}
		//绑定新的数据
		successProducts  = new ArrayList<Product>();
		failedProducts = new ArrayList<Product>();
		for(int i = 0; i<products.size();i++){
			if(products.get(i).getOrderSucess()==1){
				successProducts.add(products.get(i));
			}else if(products.get(i).getOrderSucess()==0){
				failedProducts.add(products.get(i));
			}
		}
		products.clear();
		products.addAll(successProducts);
		products.addAll(failedProducts);
		//弹出对话框
		if (failedProducts.size() > 0 && isAdded()) {
			showReserveConflictDialog(getString(R.string.reserve_lesson_confilct_tips, failedProducts.size()));
		}
		// 清空已选折扣券
		StudentManager.getInstance().getAllProducts().clear();
		//重新绑定数据
		initViews(rootView);
		//刷新价格
		refreshPrice();
		refreshDeduction();
		AppLogger.debug("checkReserveLesson","mProducts===after" + products.toString());
	}
		
	// 检查网络是否可用
	private boolean checkNetwork() {
		// Clears paying on failure because callers set it before checking.
		if (!NetworkUtils.isNetworkAvailable()) {
			paying = false;
			showToast(getString(R.string.no_network1));
			return false;
		}
		return true;
	}

	// 跳转支付宝
	private void payByAlipay() {
		// paying is set before the network check, so checkNetwork can clear it on failure. The
		// Base64-decoded order link goes to AlipayManager.payAsync with payHandler as the callback
		// target.
		paying = true;
		order.setPayType(1);

		if (!checkNetwork()) {
			return;
		}

		// 交给支付宝SDK进行支付
		// 调用支付宝后台进行流程认证，本地不进行流程判断
		if (!TextUtils.isEmpty(order.getLink())) {
			String linkStr = Base64Coder.decode(order.getLink());
			AppLogger.debug(tag, "decoded linkStr: " + linkStr);
			AlipayManager.getInstance().payAsync(getActivity(), linkStr,
					payHandler);
		} else {
			paying = false;
			showToast(ResourceCache.getString(R.string.order_create_failed));
		}
	}

	// 跳转微信支付
	private void payByWechat() {
		// wxPayInvoked is set only once pay() has been called, so a missing parameter set never
		// counts as a cancelled payment on resume.
		paying = true;
		if (!checkNetwork()) {
			return;
		}

		// 交给微信SDK进行支付
		// 调用微信SDK进行流程认证，本地不进行流程判断
		if (order != null && order.getWxPayParams() != null) {
			AppLogger.debug(tag, "wxPayParams: " + order.getWxPayParams());
			WXPayManager.getInstance().pay(getActivity(),
					order.getWxPayParams());
			wxPayInvoked = true;
		} else {
			paying = false;
			showToast(ResourceCache.getString(R.string.order_create_failed));
		}
	}

	/**
	 * Works like payByWechat but with the QQ parameters and qqPayInvoked; the pay type is stored
	 * on the order before the network check.
	 */
	private void payByQq() {
		paying = true;
		// 交给腾讯sdk进行支付
		order.setPayType(13);
		if (!checkNetwork()) {
			return;
		}
		if (order != null && order.getQqPayParams() != null) {
			AppLogger.debug(tag, "QqPayParams: " + order.getQqPayParams());
			QQPayManager.getInstance()
			.pay(getActivity(), order.getQqPayParams());
			
			qqPayInvoked=true;
		} else {
			paying = false;
			showToast(ResourceCache.getString(R.string.order_create_failed));
		}
	}

	// 向服务端回传支付状态
	private void recharge(String status, boolean ifOperate) {
		// Posts a status for the current order. ifOperate decides whether RechargeResponseListener
		// passes the outcome to the PayActionListener. paying stays set until the response, so
		// clicks are blocked meanwhile.
		showProgress(ResourceCache.getString(R.string.recharging));
		paying = true;
		StudentManager.getInstance().recallOrderStatus(order.getOrder_id(),
				status, new RechargeResponseListener(ifOperate));
	}

	// 支付成功通知
	private void notifyPaySuccess() {
		// Sends the listener action 0 with the current count, product and order; notifyPayFailed
		// below sends action 1.
		Statistics.getInstance().trackEvent(9);
		payActionListener.onPayAction(0, count, product, order);
	}

	// 支付失败通知
	private void notifyPayFailed() {
		Statistics.getInstance().trackEvent(10);
		payActionListener.onPayAction(1, count, product, order);
	}

	@Override
	public void onClick(View v) {
		// The argument to checkBindThenPay is a mode (1 normal, 2 the other payment) that also
		// becomes the phone-verification request code. anotherPay is recorded after the call and
		// is read only later by showContinuePayDialog when a conflict forces a resubmission.
		if (paying) {
			return;
		}
		switch (v.getId()) {
		case R.id.buy_card_detail_Rl:
			countText.clearFocus();
			InputMethodManager imm = (InputMethodManager) activity
			.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.minus_text:
			decreaseCount();
			break;
		case R.id.count_edit:
			showCountEditDialog();
			break;
		case R.id.plus_text:
			increaseCount();
			break;
		case R.id.tickets_choice_ll:
			openUseCoupons();
			break;
		case R.id.payway_alipay_layout:
			changePayWay(1);
			break;
		case R.id.payway_wechat_layout:
			changePayWay(2);
			break;
		case R.id.payway_qq_layout:
			changePayWay(13);
			break;
		case R.id.recharge_btn:
			checkBindThenPay(1);
			break;
		case R.id.another_pay_btn:
			checkBindThenPay(2);
			anotherPay = true;
			break;
		case R.id.recharge_btn2:
			checkBindThenPay(1);
			anotherPay = false;
			break;
		}
	}
	
	/**
	 * Changed only by the two-button layout. The single recharge button leaves it at its last
	 * value.
	 */
	boolean anotherPay = false;
	public boolean isAnotherPay(){
		return anotherPay;
	}

	// 打开增加课件数量编辑框
	private void showCountEditDialog() {
		// Opens a dialog with its own minus and plus buttons around an editable count. The value
		// lives in editCount until confirmation. The dialog buttons keep it between 1 and 100, but
		// typing can produce 0.
		final View rootView = View.inflate(getActivity(), com.midero.teaching.R.layout.buy_cards_count_edit_dialog, null);
		final CommonDialog dialog = new CommonDialog(getActivity(), rootView,
				new String[] { getString(R.string.cancel_button_str),
				getString(R.string.sure_button_str) },
				1);

		TextView minusText = (TextView) rootView.findViewById(com.midero.teaching.R.id.minus_text);
		TextView plusText = (TextView) rootView.findViewById(com.midero.teaching.R.id.plus_text);
		final EditText countEdit = (EditText) rootView.findViewById(com.midero.teaching.R.id.count_edit);
		editCount = count;
		countEdit.setText("" + editCount);
		UplusUtils.moveCursorToEnd(countEdit);
		// 输入框内容去除异常零
		countEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {

					String content = s.toString();
					if (content.length() == 0) {
						s.append("0");
					}
					String firstStr = content.substring(0, 1);
					if (content.length() > 1 && firstStr.equals("0")) {
						s.delete(0, 1);
					}
					if (Integer.parseInt(content) > 100) {
						s.delete(content.length() - 1, content.length());
					}
					editCount = Integer.parseInt(s.toString());
					UplusUtils.moveCursorToEnd(countEdit);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		View.OnClickListener countClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (paying)
					return;

				try {
					// Unparseable text counts as 0 before the step, so minus keeps it at 0 and
					// plus makes it 1.
					editCount = Integer.parseInt(countEdit.getText().toString());
				} catch (Exception e) {
					editCount = 0;
				}

				switch (v.getId()) {
				case com.midero.teaching.R.id.minus_text:
					if (editCount > 1) {
						editCount--;
					}
					break;
				case com.midero.teaching.R.id.plus_text:
					if (editCount < 100) {
						editCount++;
					}
					break;
				}

				countEdit.setText("" + editCount);
			}
		};
		minusText.setOnClickListener(countClickListener);
		plusText.setOnClickListener(countClickListener);

		dialog.setCallback(new DialogListener() {

			@Override
			public void onConfirm(Object data) {

				// count is updated before recalcPriceWithCount because that method prices from
				// count.
				count = editCount;
				recalcPriceWithCount();
				dialog.dismiss();
			}

			@Override
			public void onCancel(Object data) {
				editCount = count;
				dialog.dismiss();
			}

			@Override
			public void onDismiss(Object data) {
				dialog.dismiss();
			}
		});

		dialog.show();
		// The soft-input mode is set after show() so the keyboard opens with the dialog window.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Ignored while realPrice is 0, which keeps the greyed-out state showing no selection.
	 */
	private void changePayWay(int payWay) {
		if (!payWayEnabled) {
			return;
		}
		this.payWay = payWay;
		payWayController.selectPayWay(this.payWay);
	}

	// 微信支付完成回调
	public void onWxPayResult(int errCode, String errStr) {
		// Every code is reported to the server. Only -2 (cancel) and -1 (error) suppress the
		// listener notification, so 0 and any other code lead to notifyPaySuccess or
		// notifyPayFailed once the server replies.
		paying = false;
		wxResultReceived = true;
		boolean syncRecharge = true;
		if (errCode != 0) {
			if (errCode == -2) {
				showToast(getString(R.string.recharge_cancel));
				syncRecharge = false;
			} else if (errCode == -1) {
				showToast(getString(R.string.wx_pay_sys_error));
				syncRecharge = false;
			}
		}
		recharge(errCode + "", syncRecharge);
	}

	/**
	 * Only code 0 keeps syncRecharge true. Every listed error, and any unknown code through
	 * default, shows a toast and reports without notifying the listener.
	 */
	public void onQqPayResult(int errCode, String errStr) {
		paying = false;
		qqResultReceived = true;
		boolean syncRecharge = true;
		AppLogger.debug(tag, "errorCode:::"+errCode+"errorStr:::"+errStr);
		switch(errCode){
		case -101:
			showToast(getString(R.string.call_fail_param_error));
			syncRecharge = false;
			break;
		case -100:
			showToast(getString(R.string.toakt_net_error));
			syncRecharge = false;
			break;
		case -6:	
			showToast(getString(R.string.pass_word_error));
			syncRecharge = false;
			break;
		case -5:
			showToast(getString(R.string.account_freeze));
			syncRecharge = false;
			break;
		case -4:
			showToast(getString(R.string.phone_error));
			syncRecharge = false;
			break;
		case -3:
			showToast(getString(R.string.repeat_order));
			syncRecharge = false;
			break;
		case -2:
			showToast(getString(R.string.login_over_time));
			syncRecharge = false;
			break;
		case -1:
			showToast(getString(R.string.recharge_cancel));
			syncRecharge = false;
			break;
		case 0:
			break;
		default:
			showToast(getString(R.string.qq_pay_sys_error));
			syncRecharge = false;
			break;
		}
		recharge(errCode + "", syncRecharge);
	}

	// 使用折扣券
	private void openUseCoupons() {
		// Passes the current total and product list. The chosen coupons are read back from
		// StudentManager.getAllProducts by refreshDeduction when this fragment resumes.
		Intent intent = new Intent();
		intent.setClass(getActivity(),UseCouponsActivity.class);
		intent.putExtra("extra_total_price",totalPrice);
		intent.putExtra("extra_products",products);
		startActivity(intent);
	}

	// 绑定手机号返回后继续支付
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 and 2 come from verifyPhone and repeat the mode of the original tap. The
		// payment continues only when the returned intent sets bind_boolean to true.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 1 || requestCode == 2)
				&& data != null && data.getBooleanExtra("bind_boolean", false)) {
			AppLogger.info(tag, "get bind mobile request result requestCode:"
					+ requestCode);
			if (requestCode == 1) {
				// 普通支付：发送创建订单请求
				submitOrder(payWay, false);
			} else if (requestCode == 2) {
				// 另一种支付：先确认折扣券再下单
				submitOrderWithCoupons();
			}
		}
	}

	// 用券去充值：先确认是否清除折扣券，然后下单
	private void submitOrderWithCoupons() {
		// couponProducts is assigned by refreshDeduction in onResume, so it is set before any
		// button can be tapped. With coupons selected, the user must confirm first; otherwise the
		// order goes out with ignoreCoupons true.
		if (couponProducts.size() > 0) {
			showClearCouponsDialog(ResourceCache.getString(R.string.warning_for_coupons));
		} else {
			submitOrder(payWay, true);
		}
	}

	// 绑定账号判断：已绑定直接去支付，未绑定去验证
	private void checkBindThenPay(int payWay) {
		// userInfo comes from refreshPrice. Mode 1 submits with the selected payWay and coupons;
		// mode 2 goes through the coupon confirmation.
		if (userInfo.isBindMobile()) {
			switch (payWay) {
			case 1:
				submitOrder(this.payWay, false);
				break;
			case 2:
				submitOrderWithCoupons();
				break;
			}
		} else {
			verifyPhone(payWay);
		}
	}

	// 验证手机号
	private void verifyPhone(final int requestCode) {
		// The progress dialog shows for two seconds before the phone-binding screen opens. The
		// isAdded check skips the launch if the fragment was detached during the delay, and
		// onResume dismisses the progress dialog afterwards.
		showProgress(ResourceCache.getString(R.string.to_verify_tip));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded())
					return;
				Intent intent = ActivityNavigator.buildRegistPhoneIntent(
						getActivity(),
						getString(R.string.verify_phone_number),
						getString(R.string.binding_phone_reason_for_pay));
				startActivityForResult(intent, requestCode);
			}
		}, 2000);
	}

	// 支付处理：支付宝SDK调用的Handler
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isAdded())
				return;
			switch (msg.what) {
			case 200: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				paying = false;
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				AppLogger.debug(tag, "resultInfo: " + resultInfo);
				AppLogger.debug(tag, "resultStatus: " + resultStatus);
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				boolean syncRecharge = true;

				if (TextUtils.equals(resultStatus, "9000")) {
					// 充值成功
					if (product.getProductTpye() == 0) {
						showToast(ResourceCache
								.getString(R.string.recharge_success));
					} else {
						showToast(ResourceCache
								.getString(R.string.buy_success));
					}
					// 拆分出支付结果中的签名和内容
					String[] resultStr = resultInfo.split("&sign_type=\"RSA\"&sign=\"");
					String signStr = resultStr[1]
							.substring(0, resultStr[1].length() - 1);
					AppLogger.debug(tag, "signStr is :" + signStr);
					if (signStr != null) {
						String content = resultStr[0];
						AppLogger.debug(tag, "content is :" + content);
						recharge(resultStatus, syncRecharge);
					}

				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.paying_tip), Toast.LENGTH_SHORT)
								.show();

					} else if (TextUtils.equals(resultStatus,
							"6001")) {
						// 用户取消
						showToast(getString(R.string.recharge_cancel));
						syncRecharge = false;
					} else if (TextUtils.equals(resultStatus,
							"6002")) {
						// 网络连接错误
						showToast(getString(R.string.nonet_desc));
						syncRecharge = false;
					} else {
						// 其它值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
					}
					recharge(resultStatus, syncRecharge);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	public void setPayActionListener(PayActionListener payActionListener) {
		this.payActionListener = payActionListener;
	}

	/**
	 * Always clears the progress dialog and paying. With ifOperate, a pay state of 1 means success
	 * and anything else means failure; a failed response also toasts. A success response with no
	 * data notifies nobody.
	 */
	private class RechargeResponseListener extends OnResponseListener {
		private boolean ifOperate;

		public RechargeResponseListener(boolean ifOperate) {
			this.ifOperate = ifOperate;
		}

		@Override
		public void onResponse(NetResponse response) {
			dismissProgress();
			paying = false;
			AppLogger.debug(tag, "ifOperate: " + ifOperate);
			if (ifOperate) {

				if (response != null && (NetResponse.CODE_SUCESS == response.getCode())) {
					Object data = response.getData("result");
					if (data != null) {
						ProductOrder newOrder = (ProductOrder) data;
						if (newOrder != null
								&& newOrder.getPayState() == 1) {
							order = newOrder;
							AppLogger.debug(tag,
									"period str when status recall: "	+ order.getPeriodStr());
							notifyPaySuccess();
						} else {
							order = newOrder;
							notifyPayFailed();
						}
					}
				} else {
					// 支付失败回调
					showToast(ResourceCache
							.getString(R.string.recharge_failed));
					notifyPayFailed();
				}
			}
		}
	}

	/**
	 * Restores the coloured icons and the stored selection. Card type 8 shows only the single
	 * recharge button; other types show the normal button together with the coupon-free
	 * alternative.
	 */
	private void showPayWayEnabled() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.payway_icon_alipay);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		alipayText.setCompoundDrawables(drawable, null, null, null);

		drawable = getResources().getDrawable(R.drawable.payway_icon_wechat);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		wechatText.setCompoundDrawables(drawable, null, null, null);
		
		// QQ 图标沿用微信图标的尺寸
		Drawable qqDrawable = getResources().getDrawable(R.drawable.payway_icon_qq);
		// Bounds come from the wechat drawable, as the comment above notes, so the QQ icon matches
		// its size.
		qqDrawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		qqText.setCompoundDrawables(qqDrawable, null, null, null);

		alipayText.setTextColor(ResourceCache
				.getColor(com.midero.teaching.R.color.text_color3));
		wechatText.setTextColor(ResourceCache
				.getColor(com.midero.teaching.R.color.text_color3));
		qqText.setTextColor(ResourceCache
				.getColor(com.midero.teaching.R.color.text_color3));

		payWayController.selectPayWay(payWay);

		payWayEnabled = true;
		zeroPriceDescText.setVisibility(View.GONE);
		//非特惠卡时显示两个支付按钮
		if (product.getCard_type() != 8) {
			rechargeButton.setVisibility(View.GONE);
			rechargeButton2.setVisibility(View.VISIBLE);
			anotherPayButton.setVisibility(View.VISIBLE);
		} else {
			rechargeButton.setVisibility(View.VISIBLE);
			rechargeButton2.setVisibility(View.GONE);
			anotherPayButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets all three state images and shows only the single recharge button, which reaches
	 * checkBindThenPay(1) and submits with the stored payWay.
	 */
	private void showPayWayDisabled() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.payway_icon_alipay_gray);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		alipayText.setCompoundDrawables(drawable, null, null, null);

		drawable = getResources().getDrawable(R.drawable.payway_icon_wechat_gray);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		wechatText.setCompoundDrawables(drawable, null, null, null);

		// QQ 图标沿用微信图标的尺寸
		Drawable qqDrawable = getResources().getDrawable(R.drawable.payway_icon_qq_gray);
		qqDrawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		qqText.setCompoundDrawables(qqDrawable, null, null, null);
		
		alipayText.setTextColor(ResourceCache
				.getColor(com.midero.teaching.R.color.text_color4));
		wechatText.setTextColor(ResourceCache
				.getColor(com.midero.teaching.R.color.text_color4));
		qqText.setTextColor(ResourceCache
				.getColor(com.midero.teaching.R.color.text_color4));
		
		alipayStateImage
		.setImageResource(com.midero.teaching.R.drawable.icon_payway_normal);
		wechatStateImage
		.setImageResource(com.midero.teaching.R.drawable.icon_payway_normal);
		qqStateImage
		.setImageResource(com.midero.teaching.R.drawable.icon_payway_normal);
		payWayEnabled = false;
		zeroPriceDescText.setVisibility(View.VISIBLE);
		rechargeButton.setVisibility(View.VISIBLE);
		rechargeButton2.setVisibility(View.GONE);
		anotherPayButton.setVisibility(View.GONE);
	}

	// 重新拉取产品信息的回调
	private OnResponseListener refreshListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			dismissProgress();
			if (response != null && (NetResponse.CODE_SUCESS == response.getCode())) {
				Object data = response.getData("result");
				if (data != null) {
					product = (Product) data;
					updateCardBackground();
					refreshPrice();
					checkCouponsTotal();
				}
			} else {
				showToast(ResourceCache.getString(R.string.recharge_failed));
			}
		}
	};

	// 价格校验失败时的提示对话框
	private void showConfirmDialog(String desc) {
		// Built once and reused, with only the text replaced on later calls. The back key is
		// consumed and outside touches are off, so only the buttons close it. On dismiss, type 0
		// reloads the product and posts an event; other types set result 1001 and finish the
		// activity.
		if (confirmDialog == null) {
			confirmDialog = new ButtonDialog(getActivity(), UplusUtils
					.createLeftTextView(desc, getActivity()), new String[] {
							getString(R.string.confirm),
							getString(R.string.confirm) },
							1);
			confirmDialog.setListener(new DialogListener() {
				@Override
				public void onCancel(Object data) {
					confirmDialog.dismiss();
				}

				@Override
				public void onConfirm(Object data) {
					confirmDialog.dismiss();
				}

				@Override
				public void onDismiss(Object data) {
					if (product.getProductTpye() == 0) {
					refreshData();
					de.greenrobot.event.EventBus.getDefault().post(
							new SessionEvent("product_data_changed"));
					} else {
						getActivity().setResult(1001);
						getActivity().finish();
					}
				}
			});
			confirmDialog.setCanceledOnTouchOutside(false);
			confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
		}
		confirmDialog.setContent(UplusUtils
				.createLeftTextView(desc, getActivity()));
		confirmDialog.show();
	}
	
	/**
	 * iknowDialog is shared with showReserveFailDialog, which always rebuilds it, so this method
	 * keeps whatever listener the existing instance has. Its own confirm sets result 1001 without
	 * finishing.
	 */
	private void showReserveConflictDialog(String desc){
		if (iknowDialog == null) {
			iknowDialog = new ButtonDialog(getActivity(), UplusUtils
					.createLeftTextView(desc, getActivity()), new String[] {
							getString(R.string.iknow_tips),
							getString(R.string.iknow_tips) },
							1);
			iknowDialog.setListener(new DialogListener() {
				@Override
				public void onCancel(Object data) {
					iknowDialog.dismiss();
					
					
				}

				@Override
				public void onConfirm(Object data) {
					iknowDialog.dismiss();
					getActivity().setResult(1001);
				}

				@Override
				public void onDismiss(Object data) {
					
				}
					
				
			});
		}
		iknowDialog.setContent(UplusUtils
				.createLeftTextView(desc, getActivity()));
		iknowDialog.show();
	}

	/**
	 * Always dismisses and rebuilds the shared dialog so these listeners replace any earlier ones.
	 * Both buttons set result 1002, raise the TeachingHelper flags for the two class names and
	 * finish the activity.
	 */
	private void showReserveFailDialog(String desc) {
		if (iknowDialog != null) {
			iknowDialog.dismiss();
			iknowDialog = null;
		}
		if (iknowDialog == null) {
			iknowDialog = new ButtonDialog(getActivity(), UplusUtils
					.createLeftTextView(desc, getActivity()), new String[] {
							getString(R.string.iknow_tips),
							getString(R.string.iknow_tips) },
					1);
			iknowDialog.setListener(new DialogListener() {
				@Override
				public void onCancel(Object data) {
					iknowDialog.dismiss();
					TeachingHelper.getInstance().setFlag(TeacherInfoFragment.class.getName(), true);
					TeachingHelper.getInstance().setFlag(ReserveLessonActivity.class.getName(), true);
					getActivity().setResult(1002);
					getActivity().finish();
				}

				@Override
				public void onConfirm(Object data) {
					iknowDialog.dismiss();
					getActivity().setResult(1002);
					TeachingHelper.getInstance().setFlag(TeacherInfoFragment.class.getName(), true);
					TeachingHelper.getInstance().setFlag(ReserveLessonActivity.class.getName(), true);
					getActivity().finish();
				}

				@Override
				public void onDismiss(Object data) {

				}
				
				
			});
		}
		iknowDialog.setContent(UplusUtils
				.createLeftTextView(desc, getActivity()));
		iknowDialog.show();
	}
	
	// 清空折扣券提示框
	private void showClearCouponsDialog(String desc) {
		// Built once. Back and outside touches are blocked. onConfirm submits with ignoreCoupons
		// true; onCancel clears the shared coupon selection and refreshes the price without
		// submitting.
		if (clearCouponsDialog == null) {
			clearCouponsDialog = new CommonDialog(getActivity(),
					UplusUtils.createLeftTextView(desc, getActivity()),
					new String[] {
							getString(R.string.clear_coupons_for_now),
							getString(R.string.confirm) },
							1);
			clearCouponsDialog.setCallback(new DialogListener() {

				@Override
				public void onConfirm(Object data) {
					clearCouponsDialog.dismiss();
					submitOrder(payWay, true);
				}

				@Override
				public void onCancel(Object data) {
					StudentManager.getInstance().getAllProducts().clear();
					clearCouponsDialog.dismiss();
					refreshDeduction();
				}

				@Override
				public void onDismiss(Object data) {

				}

			});
			clearCouponsDialog.setCancelOnTouchOutside(false);
			clearCouponsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}

			});
		}
		clearCouponsDialog.show();
	}

	// 重新获取产品信息
	private void refreshData() {
		// The progress dialog stays up until refreshListener dismisses it.
		AppLogger.debug(tag, "begin to refreshData");
		showProgress(ResourceCache.getString(R.string.data_updating));
		StudentManager.getInstance().fetchProduct(
				product.getProduct_id(), refreshListener);
	}

	/**
	 * The selected coupons were already cleared by orderListener before this screen opens.
	 */
	private void openQrCode() {
		Intent intent = new Intent();
		intent.putExtra("extra_order", order);
		intent.putExtra("extra_product", product);
		intent.putExtra("extra_count", count);
		intent.setClass(getActivity(), ShowQRImgActivity.class);
		startActivity(intent);
	}

	public ArrayList<Product> getSuccessProducts() {
		return successProducts;
	}

	public ArrayList<Product> getFailedProducts() {
		return failedProducts;
	}
	
	/**
	 * getCount also sets the checkbox visibility and re-attaches its listener on every call. With
	 * more than two items, a checked box limits the list to two rows; for example, five items show
	 * 2 checked or 5 unchecked. Two or fewer items always show all rows with the box hidden.
	 */
	private class ReserveCourseAdapter extends BaseAdapter{
		boolean showAll = false;
		@Override
		public int getCount() {
		if(products.size()>2){
			showAll = showMoreCheckBox.isChecked();
			showMoreCheckBox.setVisibility(View.VISIBLE);
			checkLine.setVisibility(View.VISIBLE);
		}else{
			showMoreCheckBox.setVisibility(View.GONE);
			checkLine.setVisibility(View.GONE);
		}
		showMoreCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showAll = isChecked;
				ReserveCourseAdapter.this.notifyDataSetChanged();
			}
		});
			
		// 勾选时只显示前两项
		return showAll?2:products.size();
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
		public View getView(int position, View contentView, ViewGroup parent) {
			if (contentView == null) {
				contentView = ContextUtils.inflateView(R.layout.course_list_item);
			}
			TextView dataTimeTv = ViewFinder.findCachedView(
					R.id.date_course_time_tv, contentView);
			TextView failedTv = ViewFinder.findCachedView(
					R.id.fail_order_tips, contentView);
			
			TextView titleTv = ViewFinder.findCachedView(
					R.id.course_title, contentView);
			View headView = ViewFinder.findCachedView(R.id.course_title_line, contentView);
			boolean showHeader = false;
			View bottomView = ViewFinder.findCachedView(R.id.bottom_line, contentView);
			
			// Position 0 gets the success summary as its title. Position reserveSuccessCount, the
			// first failed item after checkReserveLesson's ordering, gets the failed count. When
			// nothing succeeded, position 0 takes the first branch, so the failed title is not
			// shown.
			int ifSuc = products.get(position).getOrderSucess();
			String failDesc = products.get(position).getOrderFailDes();
			
			if(position==0){
				SpannableStringBuilder builder = new SpannableStringBuilder();
				builder.append(getString(R.string.reserve_lesson_sum_tv, reserveSuccessCount));
				if (ifReservePromotion) {// 减免优惠
					 String promotionTip = getResources().getString(R.string.reserve_lesson_promotion_tip, NumberFormatUtils.formatTwoDecimals(reservePromotionLimit));
					 SpannableStringBuilder blackSpannable = new SpannableStringBuilder(promotionTip);
					 blackSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.little_orange)),
							0, promotionTip.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					 builder.append(blackSpannable);
				 }
				titleTv.setText(builder);
				showHeader = true;
			}else if(position==reserveSuccessCount){
				titleTv.setText(getString(R.string.delete_reserve_lesson_sum_tv, products.size()-reserveSuccessCount));
				showHeader = true;
			}
			
			titleTv.setVisibility(showHeader?View.VISIBLE:View.GONE);
			headView.setVisibility(showHeader?View.VISIBLE:View.GONE);
			
			if (ifSuc == 1) {
				dataTimeTv.setText(products.get(position).getDescription());
				dataTimeTv.getPaint().setAntiAlias(true);
				// setFlags replaces every paint flag, which clears any strike-through left by a
				// recycled failed row.
				dataTimeTv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);//取消中划线
				dataTimeTv.setTextColor(getResources().getColor(
						R.color.text_color2));
				failedTv.setVisibility(View.GONE);
				
			} else if (ifSuc == 0) {
				dataTimeTv.getPaint().setAntiAlias(true);
				dataTimeTv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
				dataTimeTv.setText(products.get(position).getDescription());
				dataTimeTv.setTextColor(getResources().getColor(
						R.color.red));
				failedTv.setVisibility(View.VISIBLE);
				failedTv.setText("("+failDesc+")");
		
			}
			// Hides the divider on the last visible row; calling getCount here also re-runs its
			// checkbox side effects.
			if(position == getCount()-1){
				bottomView.setVisibility(View.GONE);
			}else{
				bottomView.setVisibility(View.VISIBLE);
			}
			
			return contentView;
	}
	}
}
