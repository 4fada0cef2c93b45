/*
 * Marks one of three payment-way icons as chosen by giving it the chosen drawable and the other
 * two the normal one. The constructor applies the starting code at once, later selectPayWay calls
 * repaint, and resetIcons sets every icon back to normal.
 */
package com.midero.uplus.player;

import android.content.Context;
import android.widget.ImageView;

import com.midero.teaching.R;

import java.util.List;

public class PayWaySelector {

	private Context context;
	private List<ImageView> payWayIcons;
	private int payWay = 1;

	public PayWaySelector(Context context, List<ImageView> icons, int payWay) {
		this.context = context;
		payWayIcons = icons;
		selectPayWay(payWay);
	}

	/**
	 * Codes 1, 2 and 13 choose the icons at index 0, 1 and 2, so the list needs at least three; 7
	 * clears all; any other code is stored but leaves the icons as they are.
	 */
	public void selectPayWay(int payway) {
		this.payWay = payway;
		if(payway == 7) {
			resetIcons();
			return;
		}
		switch (this.payWay) {
		case 1:
			payWayIcons.get(0).setImageResource(
					R.drawable.icon_payway_choosed);
			payWayIcons.get(1).setImageResource(
					R.drawable.icon_payway_normal);
			payWayIcons.get(2).setImageResource(
					R.drawable.icon_payway_normal);
			break;

		case 2:
			payWayIcons.get(1).setImageResource(
					R.drawable.icon_payway_choosed);
			payWayIcons.get(0).setImageResource(
					R.drawable.icon_payway_normal);
			payWayIcons.get(2).setImageResource(
					R.drawable.icon_payway_normal);
			break;

		case 13:
			payWayIcons.get(2).setImageResource(
					R.drawable.icon_payway_choosed);
			payWayIcons.get(1).setImageResource(
					R.drawable.icon_payway_normal);
			payWayIcons.get(0).setImageResource(
					R.drawable.icon_payway_normal);
			break;
		}
	}

	public void resetIcons() {
		for (ImageView icon : payWayIcons) {
			icon.setImageResource(R.drawable.icon_payway_normal);
		}
	}

}
