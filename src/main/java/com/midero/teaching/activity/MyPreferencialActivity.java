/*
 * Shows the user's coupons in a fragment and links to the coupon usage history and to code
 * exchange. onCreate reads the signed-in user, wires the click listeners and places the coupon
 * list. onResume reads the user again, so the bind check in onExchangeClicked sees current data.
 * If no mobile is bound, exchange shows a toast and then, two seconds later, opens phone binding
 * for a result. An OK result with request code 5004 and a true bind_boolean then opens exchange.
 */
package com.midero.teaching.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.CouponListFragment;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.model.UserInfo;

/**
 * 优惠界面
 */
public class MyPreferencialActivity extends BaseActivity {
	
	/**
	 * Created on the first showCouponList call and reused after that.
	 */
	private CouponListFragment couponListFragment;
	private TextView titleText, historyText;
	private TextView rightButton;
	private ImageView backView;// 返回
	private LinearLayout rootLayout;
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_preferencial_act);
		userInfo = UserInfoManager.getInstance().getUserInfo();
		initViews();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		rightButton = (TextView) findViewById(R.id.general_right_btn);
		historyText = (TextView) findViewById(R.id.using_hitory_txt);
		backView = (ImageView) findViewById(R.id.back_view);
		rootLayout = (LinearLayout) findViewById(R.id.root_ll);
		backView.setOnClickListener(this);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
		historyText.setOnClickListener(this);
		rootLayout.setOnClickListener(this);

		titleText.setText(ResourceCache.getString(R.string.my_preferencial));
		rightButton.setText(ResourceCache.getString(R.string.exchange));
		showCouponList();
	}

	private void showCouponList() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (couponListFragment == null) {
			couponListFragment = CouponListFragment.newInstance(1, 1, false);
		}
		ft.replace(R.id.cards_and_coupons_framelayout, couponListFragment);
		// Lets the commit go through even after state is saved; the replacement may be lost if the
		// activity is restored.
		ft.commitAllowingStateLoss();
	}

	/** 打开优惠使用历史界面 */
	private void openUsedCouponsAndCards() {
		Intent intent = new Intent();
		intent.setClass(this, UsedCouponsAndCardsActivity.class);
		startActivity(intent);
	}

	/** 打开优惠码兑换界面 */
	private void openCodeExchange() {
		Intent intent = new Intent();
		intent.setClass(this, CodeExchangeActivity.class);
		// Extra "coupon_state" is always 1 from this screen.
		intent.putExtra("coupon_state", 1);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshStatus();
	}

	/**
	 * Re-reads the signed-in user, so a phone bound on another screen counts for the exchange
	 * button.
	 */
	private void refreshStatus() {
		// onResume runs again after a return from another activity, so userInfo reflects a binding
		// done elsewhere.
		userInfo = UserInfoManager.getInstance().getUserInfo();
	}

	private void onExchangeClicked() {
		if (userInfo.isBindMobile()) {
			openCodeExchange();
		} else {
			promptBindPhone();
		}
	}

	/** 提示并延时弹出手机号绑定对话框 */
	private void promptBindPhone() {
		showToast(getString(R.string.to_verify_tip));
		// Posted on the main looper, so the binding screen opens 2000 ms after the toast appears.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ActivityNavigator.openRegistPhoneForResult(MyPreferencialActivity.this, getString(R.string.verify_phone_number),
						getString(R.string.binding_phone_reason_for_pay));
			}
		}, 2000);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing data intent or absent bind_boolean (default false) leaves the screen
		// unchanged; only request 5004 is handled.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 5004) {
				if (data != null) {
					if (data.getBooleanExtra("bind_boolean", false)) {
						openCodeExchange();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The base class also handles the click first.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.general_right_btn:
			onExchangeClicked();
			break;
		case R.id.using_hitory_txt:
			openUsedCouponsAndCards();
			break;
		case R.id.root_ll:
			// Clicking the root makes it focusable and takes focus, pulling focus away from other
			// views.
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			break;
		default:
			break;
		}
	}

}
