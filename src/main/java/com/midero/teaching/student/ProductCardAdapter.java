/*
 * Builds one card row per Product for a list widget, from a list the adapter holds by reference
 * and never copies. getView inflates the card layout only when no recycled row is passed in, then
 * refills every row on each call. It picks a background bitmap and the special-price tag's
 * visibility from the card type. It then writes the product name, either a period label or a
 * minute count, an optional description and the prices. Recycled rows keep their earlier state, so
 * each card-type, description and privilege branch sets the visibility it controls both ways.
 */
package com.midero.teaching.student;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.model.Product;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ViewFinder;

import java.util.List;

public class ProductCardAdapter extends BaseAdapter {

	/**
	 * 相关产品
	 */
	private List<Product> products;

	/**
	 * 上下文
	 */
	private Context context;

	/**
	 * 构造
	 * 
	 * @param context
	 * @param products
	 */
	public ProductCardAdapter(Context context, List<Product> products) {
		this.products = products;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list gives 0 rows, so the widget never calls getView or getItem for it.
		return products == null ? 0 : products.size();
	}

	@Override
	public Object getItem(int position) {
		// Assumes position is in range; the widget only asks for positions below getCount.
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow order rather than product identity.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflated with attachToRoot false: the parent supplies layout params, but the widget
		// attaches the returned view itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.card_list_item, parent, false);
		}
		final ImageView ivCardImage = (ImageView) ViewFinder.findCachedView(R.id.bg_card_iv, convertView);
		final TextView tvCardTypeText = (TextView) ViewFinder.findCachedView(R.id.card_type_text, convertView);
		final TextView tvCardBalance = (TextView) ViewFinder.findCachedView(R.id.card_balance, convertView);
		final TextView tvCardPriceText = (TextView) ViewFinder.findCachedView(R.id.card_price_text, convertView);
		final TextView tvExpiryText = (TextView) ViewFinder.findCachedView(R.id.expiry_text, convertView);
		final TextView teSchoolStage = (TextView) ViewFinder.findCachedView(R.id.teaching_phase, convertView);
		final TextView tvBuyCount = (TextView) ViewFinder.findCachedView(R.id.buy_count_text, convertView);
		final TextView tvOriginalPrice = (TextView) ViewFinder.findCachedView(R.id.original_price, convertView);
		final TextView tvPrivilegePrice = (TextView) ViewFinder.findCachedView(R.id.privilege_price, convertView);
		final ImageView ivSpecialPrice = (ImageView) ViewFinder.findCachedView(R.id.special_price_tag, convertView);

		Product product = (Product) getItem(position);
		// The product's order count fills the format argument of the buy-count string.
		tvBuyCount.setText(context.getString(R.string.buy_count_str, product.getOrderCount()));

		// Card types 1 to 5 and 8 each get their own drawable, and any other value, for example 6,
		// falls to the default practice image that type 1 also uses. Only type 8 shows the
		// special-price tag. A bitmap is decoded on every getView call.
		switch (product.getCard_type()) {
		case 1:
			Bitmap bitmap_cat1 = UplusUtils.decodeBitmapFromRaw(context, R.drawable.card_big_practice);
			ivCardImage.setImageBitmap(bitmap_cat1);
			ivSpecialPrice.setVisibility(View.GONE);
			break;
		case 2:
			Bitmap bitmap_cat2 = UplusUtils.decodeBitmapFromRaw(context, R.drawable.card_big_week);
			ivCardImage.setImageBitmap(bitmap_cat2);
			ivSpecialPrice.setVisibility(View.GONE);

			break;
		case 3:
			Bitmap bitmap_cat3 = UplusUtils.decodeBitmapFromRaw(context, R.drawable.card_big_month);
			ivCardImage.setImageBitmap(bitmap_cat3);
			ivSpecialPrice.setVisibility(View.GONE);

			break;
		case 4:
			Bitmap bitmap_cat4 = UplusUtils.decodeBitmapFromRaw(context, R.drawable.card_big_semeter);
			ivCardImage.setImageBitmap(bitmap_cat4);
			ivSpecialPrice.setVisibility(View.GONE);

			break;
		case 5:
			Bitmap bitmap_cat5 = UplusUtils.decodeBitmapFromRaw(context, R.drawable.card_big_free);
			ivCardImage.setImageBitmap(bitmap_cat5);
			ivSpecialPrice.setVisibility(View.GONE);
			break;
		case 8:
			Bitmap bitmap_cat = UplusUtils.decodeBitmapFromRaw(context, R.drawable.card_big_special_price);
			ivCardImage.setImageBitmap(bitmap_cat);
			ivSpecialPrice.setVisibility(View.VISIBLE);
			break;
		default: {
			Bitmap bitmap_cat6 = UplusUtils.decodeBitmapFromRaw(context, R.drawable.card_big_practice);
			ivCardImage.setImageBitmap(bitmap_cat6);
			ivSpecialPrice.setVisibility(View.GONE);
			break;
		}
		}
		tvCardTypeText.setText(product.getProduct_name());

		// The card type decides the balance text: matched types show the period type name, and the
		// others show the period converted to minutes.
		if (UplusUtils.isMatchedStatus(product.getCard_type())) {
			String teachingPeriodStr = product.getPeriodTypeName();
			tvCardBalance.setText(teachingPeriodStr);
		} else {
			int minutes = toMinutes(product.getPeriod());
			tvCardBalance.setText(String.format(context.getString(R.string.input_minute), minutes + ""));
		}

		// Only a null description hides the line; an empty string still leaves it visible.
		if (product.getDescription() != null) {
			tvExpiryText.setText(product.getDescription());
			tvExpiryText.setVisibility(View.VISIBLE);
		} else {
			tvExpiryText.setVisibility(View.GONE);
		}
		// The price is formatted twice: a two-decimal string for the privilege price view, and
		// TimeFormatter's decimal format inside the currency string.
		float price = product.getPrice();
		String discount_price = NumberFormatUtils.formatTwoDecimals(price);
		tvCardPriceText.setText(String.format(context.getString(R.string.cny_yuan),
				TimeFormatter.formatDecimal(price)));
		
		// A privilege value of 1 shows the renew label and the struck-through original price. Any
		// other value shows the buy label and hides the original price. Both branches put the same
		// two-decimal price in the privilege view.
		if (product.getPrivilege() == 1) {
			teSchoolStage.setText(context.getResources().getString(R.string.renew));

			tvPrivilegePrice.setText(discount_price);
			tvOriginalPrice.setVisibility(View.VISIBLE);

			UplusUtils.setStrikePriceText(tvOriginalPrice, product.getOriginalPrice(), R.string.original_price_tv);

		} else {
			teSchoolStage.setText(context.getResources().getString(R.string.buy));
			tvPrivilegePrice.setText(discount_price);
			tvOriginalPrice.setVisibility(View.GONE);

		}

		return convertView;
	}

	/**
	 * Integer division truncates, so 59 gives 0, 119 gives 1 and 150 gives 2.
	 */
	private int toMinutes(int length) {
		return length / 60;
	}
}
