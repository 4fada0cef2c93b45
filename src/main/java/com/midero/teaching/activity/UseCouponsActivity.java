/*
 * Lets the user pick coupons for a purchase whose total price and products arrive as intent
 * extras. It shows a CouponListFragment configured with the total and the first product's type.
 * The fragment's empty or non-empty callback shows or hides the next button and tip. Confirming
 * finishes only when StudentManager holds products. The exchange button opens CodeExchangeActivity
 * at once when a mobile number is bound. Otherwise it shows progress, starts phone registration
 * after two seconds, and opens the exchange only if registration reports a bind.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.fragment.CouponListFragment;
import com.midero.uplus.model.Product;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用优惠券，需要配合总价格进入。
 */
public class UseCouponsActivity extends BaseActivity implements
		CouponListFragment.CouponStateListener {
	private CouponListFragment couponFragment;
	private LinearLayout rootLayout;
	private Button nextBtn;
	/**
	 * Stays 0 when the activity is started without extras.
	 */
	private float totalPrice;
	private TextView titleText;
	private ImageView backView;
	/**
	 * Taken from the first product only; stays 0 when the products extra is missing or empty.
	 */
	private int productType;
	private ArrayList<Product> products;
	private TextView rightBtn;
	private TextView tipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_coupons_act);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			totalPrice = bundle.getFloat("extra_total_price");
			products = (ArrayList<Product>) bundle.getSerializable("extra_products");
			if (products != null && products.size() > 0) {
				productType = products.get(0).getProductTpye();  
			}
			AppLogger.debug(TAG, "category:::" + productType + "mProducts:::"
					+ products);
		}
		initViews();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		tipText = (TextView)findViewById(R.id.use_coupon_tip_text);
		backView = (ImageView) findViewById(R.id.back_view);
		rootLayout = (LinearLayout) findViewById(R.id.root_ll);
		nextBtn = (Button) findViewById(R.id.go_next_btn);
		rightBtn = (TextView)findViewById(R.id.general_right_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
		rightBtn.setText(ResourceCache.getString(R.string.exchange));
		backView.setOnClickListener(this);
		rootLayout.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		titleText.setText(ResourceCache.getString(R.string.use_coupons));
		showCouponList();
	}

	private void showCouponList() {
		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction();
		if (couponFragment == null) {
			// Created once and reused on later calls; total and type are passed to the fragment as
			// read in onCreate.
			couponFragment = CouponListFragment.newInstance(
					0, 1, true, totalPrice,
					productType);
			couponFragment.setStateListener(this);
		}
		trans.replace(R.id.cards_and_coupons_framelayout, couponFragment);
		trans.commitAllowingStateLoss();
	}

	/**
	 * Checks StudentManager's product list, not this activity's products extra. A non-empty list
	 * finishes the activity; otherwise, or when the fragment is not added, a toast says no coupon
	 * is checked.
	 */
	private void confirmSelection() {
		if (couponFragment != null && couponFragment.isAdded()) {
			List<Product> products = StudentManager.getInstance()
					.getAllProducts();
			if (products != null && products.size() > 0) {
				finish();
			} else {
				showToast(getString(R.string.no_coupon_checked));
			}
		} else {
			showToast(getString(R.string.no_coupon_checked));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.go_next_btn:
			confirmSelection();
			break;
		case R.id.back_view:
			closeActivity();
			break;
		case R.id.root_ll:
			// Tapping the root makes it focusable and gives it focus, taking focus from other
			// views on screen.
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			break;
		case R.id.general_right_btn:
			checkBindAndExchange();
			break;
		}
	}

	private void openExchange(){
		Intent intent = new Intent();
		intent.setClass(this, CodeExchangeActivity.class);
		intent.putExtra("coupon_state", 0);
		startActivity(intent);
	}
	
	private void checkBindAndExchange() {
		if (UserInfoManager.getInstance().getUserInfo().isBindMobile()) {
			openExchange();
		} else {
			requestVerify();
		}
	}
	
	private void requestVerify() {
		// The progress shown here is dismissed in onResume, when the user comes back from
		// registration.
		showProgress(getString(R.string.to_verify_tip));
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(UseCouponsActivity.this,
						RegistPhoneActivity.class);
				// Request code 5004 is the one onActivityResult checks for.
				startActivityForResult(intent, 5004);
			}
		}, 2000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		dismissProgress();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The exchange opens only for RESULT_OK on request 5004 with a true "bind_boolean" extra;
		// a missing extra counts as false.
		if (resultCode == RESULT_OK && requestCode == 5004) {
			if (data != null) {
				boolean isRegisted = data.getBooleanExtra(
						"bind_boolean", false);
				if (isRegisted)
					openExchange();
			}
		}
	}
	
	private void closeActivity() {
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back key event closes the activity; repeats from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onContentChanged(boolean isempty) {
		// Called by the coupon fragment: an empty list hides the next button and tip, and a
		// non-empty list shows both.
		if (isempty) {
			nextBtn.setVisibility(View.GONE);
			tipText.setVisibility(View.GONE);
		} else {
			nextBtn.setVisibility(View.VISIBLE);
			tipText.setVisibility(View.VISIBLE);
		}
	}
}
