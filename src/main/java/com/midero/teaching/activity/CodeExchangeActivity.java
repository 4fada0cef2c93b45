/*
 * Shows a code exchange screen whose title and CodeExchangeFragment both depend on the
 * coupon_state extra, and closes on the back button.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.CodeExchangeFragment;
import com.midero.uplus.util.AppLogger;

/**
 * 兑换代码界面
 */
public class CodeExchangeActivity extends BaseActivity implements
		CodeExchangeFragment.ExchangeListener {
	private TextView titleText;
	private ImageView backView;
	private CodeExchangeFragment exchangeFragment;
	/**
	 * Stays 0 when the bundle or the extra is missing; 0 selects the coupon title and any other
	 * value the preferential one.
	 */
	private int couponState;
	private boolean ifBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_exchange_act);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			couponState = bundle.getInt("coupon_state", 0);
		}
		initViews();
		showExchangeFragment();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		backView = (ImageView) findViewById(R.id.back_view);
		if (couponState == 0) {
			titleText.setText(getString(R.string.exchange_coupons));
		} else {
			titleText.setText(getString(R.string.exchange_preferencial));
		}
		backView.setOnClickListener(this);
	}

	private void showExchangeFragment() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		if (exchangeFragment == null) {
			// The listener is set only when the fragment is first created, together with the state
			// it was built for.
			exchangeFragment = CodeExchangeFragment.newInstance(couponState);
			exchangeFragment.setExchangeListener(this);
		}
		transaction.replace(R.id.content, exchangeFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Finishes when the window regains focus only while ifBack is true; otherwise focus
		// changes have no effect here.
		if (hasFocus && ifBack) {
			AppLogger.debug(TAG, "onWindowFocusChanged hasfocus and ifBack = "
					+ ifBack);
			finish();
		}
	}
}
