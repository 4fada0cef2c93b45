/*
 * Shows a consumption-detail list screen. onCreate sets the layout, initViews fills and wires the
 * title bar, and initFragment then places a DealDetailListFragment built for list type 2 in the
 * fragment_body container. A back-arrow click goes back, and a right-button click opens
 * UsedCardPackageAct.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.DealDetailListFragment;
import com.midero.uplus.util.ResourceCache;

/**
 * 消费明细界面
 * 
 */
public class DealDetailActivity extends BaseActivity {
	
	private ImageView backView;
	private CheckedTextView titleText;
	private TextView rightButton;
	/**
	 * Passed to DealDetailListFragment.newInstance and never changed here, so the list is always
	 * built with type 2.
	 */
	private int listType = 2;
	
	private DealDetailListFragment listFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_detail_activity);
		initViews();
		// Must follow setContentView, because the transaction targets the fragment_body container
		// from that layout.
		initFragment();
	}

	/**
	 * Finds the title bar views, sets their texts and routes their clicks to onClick.
	 */
	private void initViews() {
		titleText = (CheckedTextView) findViewById(R.id.title_text);
		backView = (ImageView) findViewById(R.id.back_view);
		rightButton = (TextView) findViewById(R.id.general_right_btn);
		rightButton.setText(ResourceCache.getString(R.string.card_used_history));
		titleText.setText(getString(R.string.consume_detail_tv));
		rightButton.setOnClickListener(this);
		backView.setOnClickListener(this);
		titleText.setOnClickListener(this);
	}
	
	/**
	 * 补充消费明细类表列表内容
	 */
	private void initFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The null check reuses one fragment instance if initFragment runs again; replace drops
		// whatever fragment was in fragment_body.
		if (listFragment == null) {
			listFragment = DealDetailListFragment.newInstance(listType);
			listFragment.setListener(new DealDetailListFragment.DealDetailListener() {
			});
		}
		ft.replace(R.id.fragment_body, listFragment);
		// Commits even after the activity state is saved, so this change can be lost if that state
		// is later restored.
		ft.commitAllowingStateLoss();
	}
	
	private void openUsedCardPackage(){
		startActivity(new Intent(this, UsedCardPackageAct.class));
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.back_view:
		    	this.onBackPressed();
                break;
		    case R.id.general_right_btn:
		    	openUsedCardPackage();
                break;
		}
		// Title-text clicks match no case above and reach only the base class handler.
		super.onClick(v);
	}
}
