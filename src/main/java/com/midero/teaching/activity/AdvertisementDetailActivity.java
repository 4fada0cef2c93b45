/*
 * Shows one advertisement over a translucent theme. The links arrive as a serializable list in the
 * intent extra "delivery_param_ad_link_list", and only the first entry is used. Before any image
 * is bound, the image view is shrunk to fit the screen width. Binding reports the ad as viewed and
 * loads its image. Tapping the image opens the link's action URL, reports the click and finishes.
 * The close button and the back key both exit with no transition animation.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midero.teaching.R;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.model.LinkBean;
import com.midero.uplus.openactivity.OpenActivityUtils;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AdvertisementDetailActivity extends BaseActivity implements View.OnClickListener {

	private View closeView;
	private ImageView adImageView;
	private DisplayImageOptions displayOptions = UplusUtils.getAdImageOptions();
	private ArrayList<LinkBean> linkList;


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after BaseActivity.onCreate, so it replaces the theme set there; it has to precede
		// setContentView to affect the inflated layout.
		setTheme(R.style.Translucent);
		setContentView(R.layout.advertisement_detail_view);
		linkList=(ArrayList<LinkBean>) (getIntent().getSerializableExtra("delivery_param_ad_link_list"));
		initAdViews();
		bindAd();
	}


	private void initAdViews() {
		closeView = findViewById(R.id.close_tv);
		closeView.setOnClickListener(this);
		adImageView = (ImageView) findViewById(R.id.ad_image);
		adjustAdSize();
	}

	/**
	 * Works only on fixed pixel sizes from the layout params; MATCH_PARENT or WRAP_CONTENT are
	 * negative and never exceed the limit, so they are left alone.
	 */
	private void adjustAdSize() {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) adImageView.getLayoutParams();
		int adWidth = layoutParams.width;
		int adHeight = layoutParams.height;
		int marginLeft = layoutParams.leftMargin;
		int margintRight = layoutParams.rightMargin;
		int maxAdWidth = UplusUtils.getScreenWidth(this) - (marginLeft + margintRight);
		AppLogger.debug("adWidth:" + adWidth + ",adHeight:" + adHeight);
		if (adWidth > maxAdWidth) {
			AppLogger.info("adWidth > maxAdWidth,adWidth:" + adWidth + ",adHeight:" + adHeight);
			// Scales height by the same ratio as width, multiplying first to keep integer
			// precision: width 800, height 400, limit 600 gives height 400*600/800 = 300 and width
			// 600.
			adHeight = (adHeight * maxAdWidth) / adWidth;
			adWidth = maxAdWidth;
			adImageView.getLayoutParams().width = adWidth;
			adImageView.getLayoutParams().height = adHeight;
			AppLogger.info("adjustAdSize,adWidth:" + adWidth + ",adHeight:" + adHeight);
		}
	}

	/**
	 * 绑定广告
	 */
	private void bindAd() {
		// With no extra, nothing is bound and only the close button works; a non-null list must
		// hold at least one link.
		if (linkList != null) {
			final LinkBean link = linkList.get(0);
			reportAdShow(link);
			ImageLoader.getInstance().displayImage(link.getImageUrl(), adImageView, displayOptions);
			adImageView.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					OpenActivityUtils.openActivityFromUrl(AdvertisementDetailActivity.this, link.getActionUrl());
					reportAdClick(link);
					finish();
				}
			});
		}
	}

	private void reportAdClick(LinkBean ad) {
		OperationActionManager.getInstance().reportAdClick(1, ad.getLinkId());
	}

	private void reportAdShow(LinkBean ad) {
		OperationActionManager.getInstance().reportAdView(1, ad.getLinkId());
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public void onClick(View v) {
		switch(v.getId()) {
			case R.id.close_tv:
				onBackPressed();
				break;
		}
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the finishing activity leaves with no exit
		// animation.
		overridePendingTransition(0, 0);
	}

}
