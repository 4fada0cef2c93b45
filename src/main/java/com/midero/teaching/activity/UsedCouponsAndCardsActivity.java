/*
 * Shows a coupon history screen. initViews sets the title and back button, then places a
 * CouponListFragment created with arguments 1, 0 and false into the list container. The back
 * button finishes the activity.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.CouponListFragment;
import com.midero.uplus.util.ResourceCache;

public class UsedCouponsAndCardsActivity extends BaseActivity{
	private CouponListFragment couponFragment;
	private ImageView backView;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.used_coupons_and_cards_act);
		initViews();
	}
	
	private void initViews(){
		titleText = (TextView)findViewById(R.id.title_txt);
		backView = (ImageView)findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		titleText.setText(ResourceCache.getString(R.string.coupon_hisitory_title));
		showCouponList();
	}
	
	private void showCouponList(){
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		// Created only when absent, so repeated calls reuse one instance, and replace keeps a
		// single fragment in the container.
		if(couponFragment == null)
			couponFragment = CouponListFragment.newInstance(1, 0, false);
		trans.replace(R.id.cards_and_coupons_framelayout, couponFragment);
		trans.commitAllowingStateLoss();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:
			this.finish();
			break;

		default:
			break;
		}
	}

}
