/*
 * Shows the back of a product card as a full-screen popup that is built from a card package the
 * first time it is shown. The card type picks the top and bottom backgrounds and the description
 * colour, and the package supplies the name, the unit price and the description text. Tapping
 * anywhere on the content closes it.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.model.CardPackage;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;

public class CardBackPopup {

	private Context context;
	private View anchorView;
	private PopupWindow popupWindow;
	private RelativeLayout topLayout;
	private LinearLayout bottomLayout;
	private TextView typeText;
	private TextView priceText;
	private TextView descriptionText;
	private CardPackage cardPackage;

	public CardBackPopup(Context context, View anchor, CardPackage card) {
		this.cardPackage = card;
		this.context = context;
		this.anchorView = anchor;
	}

	/**
	 * The popup is built once and reused, so later calls show the same views and data even if the
	 * package's fields have changed.
	 */
	public void show() {
		if (popupWindow == null) {
			createPopup();
		}
		// The anchor only provides the window to attach to; with gravity top-left and zero
		// offsets, the full-size popup covers the screen from its corner.
		popupWindow.showAtLocation(anchorView, Gravity.LEFT | Gravity.TOP, 0, 0);
	}

	private void createPopup() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.card_pkg_detail_card_back_popup, null);
		topLayout = (RelativeLayout) contentView.findViewById(R.id.card_back_layout_top);
		bottomLayout = (LinearLayout) contentView.findViewById(R.id.card_back_layout_bottom);
		typeText = (TextView) contentView.findViewById(R.id.card_type_text);
		priceText = (TextView) contentView.findViewById(R.id.card_price_text);
		descriptionText = (TextView) contentView.findViewById(R.id.card_description_text);
		applyCardStyle();
		bindData();
		// The last argument makes the popup focusable, so it takes key input such as back while it
		// is open.
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		// A non-null background is what lets a PopupWindow react to the back key and to outside
		// touches; this drawable has no bitmap, so it draws nothing.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The whole content view is one click target, so any tap on the card back dismisses it.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * Types 1 to 5 and 8 each get their own top and bottom drawables; type 8 reuses the practice
	 * text colour, and any other type keeps the layout's own backgrounds and colours.
	 */
	private void applyCardStyle() {
		int cardType = cardPackage.getCardType();
		switch (cardType) {
		case 1:// 练习卡
			topLayout.setBackgroundResource(R.drawable.card_back_practise_top);
			bottomLayout.setBackgroundResource(R.drawable.card_back_practise_bottom);
			descriptionText.setTextColor(ResourceCache.getColor(R.color.practice_card_text_color));
			break;
		case 2:// 周卡
			topLayout.setBackgroundResource(R.drawable.card_back_week_top);
			bottomLayout.setBackgroundResource(R.drawable.card_back_week_bottom);
			descriptionText.setTextColor(ResourceCache.getColor(R.color.week_card_text_color));
			break;
		case 3:// 月卡
			topLayout.setBackgroundResource(R.drawable.card_back_month_top);
			bottomLayout.setBackgroundResource(R.drawable.card_back_month_bottom);
			descriptionText.setTextColor(ResourceCache.getColor(R.color.month_card_text_color));
			break;
		case 4:// 学期卡
			topLayout.setBackgroundResource(R.drawable.card_back_semeter_top);
			bottomLayout.setBackgroundResource(R.drawable.card_back_semeter_bottom);
			descriptionText.setTextColor(ResourceCache.getColor(R.color.semeter_card_text_color));
			break;
		case 5:// 免费卡
			topLayout.setBackgroundResource(R.drawable.card_back_free_top);
			bottomLayout.setBackgroundResource(R.drawable.card_back_free_bottom);
			descriptionText.setTextColor(ResourceCache.getColor(R.color.free_card_text_color));
			break;
		case 8:// 优惠卡
			topLayout.setBackgroundResource(R.drawable.card_back_special_price_top);
			bottomLayout.setBackgroundResource(R.drawable.card_back_special_price_bottom);
			descriptionText.setTextColor(ResourceCache.getColor(R.color.practice_card_text_color));
			break;
		default:
			break;
		}
	}

	private void bindData() {
		typeText.setText(cardPackage.getProductName());

		String periodStr = "";
		if (UplusUtils.isMatchedStatus(cardPackage.getCardType())) {
			periodStr = cardPackage.getPeriodTypeName();
		} else {
			// Period is divided by 60 with integer division, so 150 gives 2 in the minutes string.
			periodStr = String.format(ResourceCache.getString(R.string.input_minute), cardPackage.getPeriod() / 60);
		}
		// The unit price is formatted by TimeFormatter.formatDecimal and then placed into the
		// currency string resource.
		String priceStr = String.format(ResourceCache.getString(R.string.rmb_yuan),
				TimeFormatter.formatDecimal(cardPackage.getUnitPrice()));

		priceText.setText(priceStr);
		String cardDesStr = cardPackage.getSpecification();
		AppLogger.debug("DialogData", "cardDesStr: " + cardDesStr);
		descriptionText.setText(cardDesStr);
	}
}
