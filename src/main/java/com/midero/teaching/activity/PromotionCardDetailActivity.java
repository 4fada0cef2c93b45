/*
 * Shows a translucent pop-up that promotes a card product. It reads a video path and a serialized
 * product from the launching intent, then fills in the description, the current price and a
 * struck-through original price, and embeds a video player fragment. The buy button opens the
 * purchase screen with the same product and closes the pop-up. The close icon only closes it. Each
 * button records a statistics event first, and onResume only logs the player container's size
 * before and after layout and measurement.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.uplus.fragment.VideoPlayerFragment;
import com.midero.uplus.model.Product;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.NumberFormatUtils;

/**
 * 开卡推广界面
 */
public class PromotionCardDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView buyText;
	private View closeView;
	private TextView cardTipText;
	private TextView priceText;
	/**
	 * Comes from the "card_info" extra, and bindData reads it without a null check, so the
	 * launching intent has to supply it.
	 */
	private Product product;

	private View playerLayout;

	private TextView originalPriceText;

	private String videoPath;
	/**
	 * 是否为首次自动弹出
	 */
	private boolean autoPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the translucent style applies when the layout
		// is inflated.
		setTheme(R.style.Translucent);
		setContentView(R.layout.card_detail_view_pop);
		Intent intent = getIntent();
		videoPath = intent.getStringExtra("video_path");
		product = (Product) intent.getSerializableExtra("card_info");
		// Set true on every creation and not cleared anywhere in this class, so onClick records
		// the auto-popup label for the buy event.
		autoPopup = true;
		initViews();
		bindData();
	}

	private void initViews() {
		cardTipText = (TextView) findViewById(R.id.card_tip_tv);
		priceText = (TextView) findViewById(R.id.price_tv);
		buyText = (TextView) findViewById(R.id.to_buy_tv);
		closeView = findViewById(R.id.close_iv);
		playerLayout = findViewById(R.id.player_ll);
		originalPriceText = (TextView) findViewById(R.id.original_price);

		buyText.setOnClickListener(this);
		closeView.setOnClickListener(this);
	}

	private void bindData() {
		cardTipText.setText(product.getDescription());
		// Both prices are formatted to two decimals, but only the original price is wrapped in the
		// price_unit string resource.
		priceText.setText(NumberFormatUtils.formatTwoDecimals(product.getPrice()));
		originalPriceText.setText(getString(R.string.price_unit,
				NumberFormatUtils.formatTwoDecimals(product.getOriginalPrice())));
		// setFlags replaces all of the paint's flags with the strike-through flag alone, instead
		// of adding it to the existing ones.
		originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

		// The player goes into player_ll, the same container that onResume measures; the empty
		// second argument is passed as is.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.player_ll, VideoPlayerFragment.newInstance(videoPath, ""))
				.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the first layout pass getHeight and getWidth can be 0, and the layout-param
		// values may be MATCH_PARENT (-1) or WRAP_CONTENT (-2).
		int height = playerLayout.getHeight();
		int width = playerLayout.getWidth();
		ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
		int lpHeight = lp.height;
		int lpWidth = lp.width;
		AppLogger.debug(TAG, "before requestLayout : " + "height " + height + " width " + width
				+ "lpHeight " + lpHeight + " lpWidth " + lpWidth);
		// requestLayout only schedules a pass, so the measured size read right after it still
		// reflects the previous measure.
		playerLayout.requestLayout();
		int measuredHeight = playerLayout.getMeasuredHeight();
		int measuredWidth = playerLayout.getMeasuredWidth();
		AppLogger.debug(TAG, "after requestLayout : measuredHeight " + measuredHeight
				+ " measuredWidth " + measuredWidth);
		// A spec of 0 encodes UNSPECIFIED with size 0, so the values logged next are the
		// container's unconstrained size.
		playerLayout.measure(0, 0);
		measuredHeight = playerLayout.getMeasuredHeight();
		measuredWidth = playerLayout.getMeasuredWidth();
		AppLogger.debug(TAG, "after measure : measuredHeight " + measuredHeight
				+ " measuredWidth " + measuredWidth);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.to_buy_tv:
			if (autoPopup) {
				Statistics.getInstance().trackEvent(2502, "自动弹出后查看详情");
			} else {
				Statistics.getInstance().trackEvent(2502, "点击弹出后台查看详情");
			}
			Intent intent = new Intent(this, BuyCardActivity.class);
			intent.putExtra("serializable_product", product);
			startActivity(intent);
			// Closing right after startActivity leaves the buy screen on top, and the override
			// below skips the exit animation.
			onBackPressed();
			break;
		case R.id.close_iv:
			Statistics.getInstance().trackEvent(2501, "点击关闭新手体验卡");
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Resource ids of 0 turn off both the enter and the exit animation.
	    overridePendingTransition(0, 0);
	}
}
