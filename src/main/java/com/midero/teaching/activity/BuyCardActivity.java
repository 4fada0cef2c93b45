/*
 * Hosts the purchase of one or more products. The products come from the launching intent or,
 * failing that, are fetched by id, and a single BuyCardDetailFragment is placed to do the choosing
 * and paying. The fragment calls back through onPayAction to open the recharge status screen. Pay
 * results and finish requests arrive as EventBus events, which this activity forwards to the
 * fragment or acts on. In every path that sets them, product is the first entry of productList,
 * and its type decides the title and the back behaviour. Registration in onCreate is paired with
 * unregistration in onDestroy.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.event.PayResultEvent;
import com.midero.uplus.event.QqPayResultEvent;
import com.midero.uplus.event.ValueEvent;
import com.midero.uplus.fragment.BuyCardDetailFragment;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.ProductOrder;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 购买课时卡的入口界面，前面的选择在当前界面的fragment里面进行
 */
public class BuyCardActivity extends BaseActivity implements BuyCardDetailFragment.PayActionListener {
	private ImageView backView;
	private TextView titleText;
	private BuyCardDetailFragment detailFragment;
	private Product product;
	private ArrayList<Product> productList;
	/**
	 * The promotion flag and limit are read from the intent and handed unchanged to the detail
	 * fragment when it is created.
	 */
	private boolean ifReservePromotion;
	private float reservePromotionLimit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_card_layout);
		// 注册到事件总线
		EventBus.getDefault().register(this);
		initViews();
		// The product extra may be a list or a single Product; either way it ends up as
		// productList, with product as its first entry.
		Serializable producsExtra = getIntent().getSerializableExtra("serializable_product");
		ifReservePromotion = getIntent().getBooleanExtra("if_reserve_promotion", false);
		reservePromotionLimit = getIntent().getFloatExtra("if_reserve_promotion_limit", 0);
		if (producsExtra == null) {
			String productId = getIntent().getStringExtra("product_id");
			// Without a serialized product or a non-empty product_id there is nothing to sell, so
			// startup fails at once.
			if(TextUtils.isEmpty(productId)) {
				throw new RuntimeException("BuyCardActivity should delivery at least one product at Constant.SERIALIZABLE_PRODUCT extra param");
			}
			// The fragment is only placed once the fetch answers, from productLoadListener.
			loadData(productId);
		} else {
			if (producsExtra instanceof List) {
				ArrayList<Product> pList = (ArrayList<Product>) producsExtra;
				productList = pList;
				product = productList.get(0);
			} else if (producsExtra instanceof Product) {
				productList = new ArrayList<Product>();
				productList.add((Product) producsExtra);
				product = productList.get(0);
			}
			refreshView();
		}
	}

	private void initViews() {
		backView = (ImageView) findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(getString(R.string.time_recharge));

	}

	private void refreshView() {
		// Type 0 gets the time recharge title and every other type gets the pay TV title.
		if (product.getProductTpye() == 0) {
			titleText.setText(getString(R.string.time_recharge));
		} else {
			titleText.setText(getString(R.string.pay_tv));
		}
		// The fragment is skipped once the activity is finishing, since a late network answer can
		// still reach this method.
		if (!isFinishing()) {
			// 创建一个fragment的事务
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The fragment is created once and reused, so a second refresh replaces the content
			// with the same instance and keeps the list given at creation.
			if (detailFragment == null) {
				detailFragment = BuyCardDetailFragment.newInstance(productList, ifReservePromotion, reservePromotionLimit);
			}
			detailFragment.setPayActionListener(this);
			transaction.replace(R.id.content, detailFragment);
			// Allowing state loss lets a commit made after the state has been saved, such as one
			// from a network callback, go through instead of throwing.
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_view:
				handleBack();
				break;
		}
		super.onClick(v);
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	private void handleBack() {
		if (detailFragment != null && detailFragment.isAdded()) {
			if (product != null && product.getProductTpye() == 2) {// 有未成功的产品时，把已成功的产品带回上一页
				ArrayList<Product> sucessProducts = detailFragment.getSuccessProducts();
				ArrayList<Product> failedProducts = detailFragment.getFailedProducts();
				// Result code 1000 hands back the successful products only when at least one
				// product failed; with no failures the caller gets RESULT_CANCELED.
				if (failedProducts != null && failedProducts.size() > 0) {
					Intent intent = new Intent();
					intent.putExtra("serializable_sucess_product_back", sucessProducts);
					setResult(1000, intent);
				} else {
					setResult(RESULT_CANCELED);
				}
			}
		}
		// While the fragment is shown and isAnotherPay reports false, leaving needs confirmation;
		// otherwise the screen closes at once, keeping any result set above.
		if (detailFragment != null && detailFragment.isAdded() && !detailFragment.isAnotherPay()) {
			showCancelDialog(getString(R.string.tips_cancel_order));
		} else {
			finish();
		}
	}

	protected void showCancelDialog(String msg) {
		final CommonDialog dialog = new CommonDialog(this, UplusUtils.createLeftTextView(msg, this), new String[] { getString(R.string.cancel_order), getString(R.string.continue_pay) },
				1);
		dialog.setCallback(new DialogListener() {

			@Override
			public void onDismiss(Object returnObject) {
			}

			@Override
			public void onConfirm(Object returnObject) {
				// Confirming only closes the dialog, so the user stays on the payment screen.
				dialog.dismiss();
			}

			@Override
			public void onCancel(Object callbackObject) {
				// Cancelling the order closes the dialog and also finishes the activity.
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onPayAction(int payActionType, int payWay, Product productt, ProductOrder productOrder) {
		AppLogger.debug(TAG, "productOrder period str before jump to rechargeStatus: " + productOrder.getPeriodStr());
		ActivityNavigator.openRechargeStatus(this, payActionType, payWay, productt, productOrder);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		// Empties the product collection kept by StudentManager once this screen is destroyed.
		StudentManager.getInstance().getAllProducts().clear();
	}

	/**
	 * EventBus calls this on the main thread. finish_activity closes this screen, and
	 * continue_recharge_condition opens PhaseRechargeActivity with the user's study phase before
	 * closing.
	 */
	public void onEventMainThread(ValueEvent event) {
		if (event.getValue().equals("finish_activity")) {
			finish();
		}else if(event.getValue().equals("continue_recharge_condition")){
			Intent intent = new Intent();
			intent.setClass(BuyCardActivity.this, PhaseRechargeActivity.class);
			intent.putExtra("checked_phase", UserInfoManager.getInstance().getUserInfo().getStudyPhase());
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Pay results are only forwarded while the detail fragment is attached; an event that arrives
	 * with no fragment is dropped.
	 */
	public void onEventMainThread(PayResultEvent event) {
		if (event.getAction().equals("get_wx_pay_result")) {
			if (detailFragment != null && detailFragment.isAdded()) {
				AppLogger.debug(TAG, "BuyCardActivity received the wxpay event: "  + event.getResultCode());
				detailFragment.onWxPayResult(event.getResultCode(), event.getResultInfo());
			}
		}
	}
	
	/**
	 * Uses the same forwarding rule as the pay result handler above, but for QqPayResultEvent.
	 */
	public void onEventMainThread(QqPayResultEvent event){
		if(event.getAction().equals("get_qq_pay_result")){
			if(detailFragment != null && detailFragment.isAdded()){
				AppLogger.debug(TAG,"BuyCardActivity received the wxpay event: " + event.getResultInfo());
				detailFragment.onQqPayResult(event.getResultCode(), event.getResultInfo());
			}
		}
	}
	
	private OnResponseListener productLoadListener = new OnResponseListener() {

		@Override
		public void onResponse(NetResponse response) {
			dismissProgress();
			// A successful answer with a null product leaves the screen unchanged once the
			// progress closes. A failed answer shows the error tip in the content area.
			if (NetResponse.isSucess(response)) {
				Product product = (Product)response.getData("result");
				if (product != null) {
					productList = new ArrayList<Product>();
					productList.add(product);
					BuyCardActivity.this.product = product;
					refreshView();
				} 
			} else {
				showError();
			}
		}

	};

	private void loadData(String productId) {
		AppLogger.info(TAG, "begin to refreshData productId:" + productId);
		showProgress(ResourceCache.getString(R.string.product_data_loading));
		StudentManager.getInstance().fetchProduct(productId, productLoadListener);
	}

	private TipFragment tipFragment;
	
	private void showError() {
		showTipFragment();
	}

	private void showTipFragment() {
		if (tipFragment == null) {
			tipFragment = new TipFragment();
			tipFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
			tipFragment.setUpText(getString(R.string.open_activity_data_loading_failed));
		}
		showFragment(tipFragment);
	}

	private void showFragment(Fragment fragment) {
		// Does nothing if the fragment is already added, so repeated errors do not stack
		// transactions.
		if (fragment != null && !fragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content, fragment);
			transaction.commitAllowingStateLoss();
		}
	}
}
