/*
 * Builds the bottom row of the list, which shows a hint text and a loading indicator while more
 * items load. setState picks the hint and whether the indicator shows for each FooterState.
 * showFooter and hideFooter switch the inflated layout between a 62dp height and 0. The bottom
 * margin stored on that layout is read and written by the list to track how far the user has
 * pulled up past the end.
 */
package com.midero.uplus.widget.refreshlistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

public class KJListFooter extends LinearLayout {

	RelativeLayout contentLayout;
	private View loadingView;
	private TextView hintText;
	private String loadMoreText = getContext().getString(R.string.kjlistview_footer_tip_no_more_data);

	public static enum FooterState {
		STATE_NORMAL, STATE_READY, STATE_LOADING, STATE_NET_ERR;
	}

	private String tag = "KJListViewFooter";

	public KJListFooter(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		// The height starts at 0, so the footer takes no space until showFooter gives it a real
		// height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		contentLayout = (RelativeLayout) View.inflate(getContext(),
				R.layout.list_foot_kjlistview, null);

		loadingView = contentLayout.findViewById(R.id.load_more_loading_rl);
		hintText = (TextView) contentLayout
				.findViewById(R.id.pull_to_load_more_text);

		addView(contentLayout, lp);
	}

	public void setState(FooterState state) {
		// The indicator is hidden first, and only STATE_LOADING turns it back on.
		loadingView.setVisibility(View.GONE);
		switch (state) {
		case STATE_LOADING:
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.kjlistview_footer_tip_onloading);
			loadingView.setVisibility(View.VISIBLE);
			break;
		case STATE_NORMAL:
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.kjlistview_footer_tip_pull_loade_more);
			loadingView.setVisibility(View.GONE);
			break;
		case STATE_READY:
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.kjlistview_footer_tip_release_loading);
			loadingView.setVisibility(View.GONE);
			break;
		case STATE_NET_ERR:
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.kjlistview_footer_tip_net_err);
			loadingView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	public void setBottomMargin(int height) {
		// A negative value leaves the margin unchanged, so drags and scroll-backs can never store
		// a margin below 0.
		if (height < 0) {
			return;
		}
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
		// KJListView treats this margin as the pull-up distance. For example, moveFooter raises it
		// and compares it against 124 px, and computeScroll animates it back to 0.
		lp.bottomMargin = height;
		contentLayout.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * Sets the height to 0 and makes the layout INVISIBLE rather than GONE, so the row stays
	 * attached to the list but takes no space. It also turns the loading indicator off.
	 */
	public void hideFooter() {
		AppLogger.debug(tag, "hidfooter");
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
		lp.height = 0;
		loadingView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.INVISIBLE);
		contentLayout.setLayoutParams(lp);
	}

	public void showFooter() {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
		hintText.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		// The fixed 62dp is converted to pixels through UplusUtils.dpToPx, then written back
		// through setLayoutParams so the new height is applied.
		lp.height = UplusUtils.dpToPx(getContext(), 62.0F);
		contentLayout.setLayoutParams(lp);
	}

	public void setRefreshing(String text) {
		loadMoreText=text;
	}
}
