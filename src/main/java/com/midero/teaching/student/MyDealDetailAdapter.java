/*
 * Binds StudentDealHistory orders to a single row layout showing name, pay-state text, creation
 * date, amount and an image. Tapping a row opens OrderDetailActivity with that history as an
 * Intent extra. setDealHistories swaps the list and calls notifyDataSetChanged. The section header
 * is hidden on every row, and viewMode only toggles the visibility of its right-hand text.
 */
package com.midero.teaching.student;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.constants.Constants;
import com.midero.teaching.R;
import com.midero.teaching.activity.OrderDetailActivity;
import com.midero.uplus.model.StudentDealHistory;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ViewFinder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDealDetailAdapter extends BaseAdapter {
	
	
	/**
	 * Stored as given; null makes getCount return 0.
	 */
	private List<StudentDealHistory> dealHistories;
	private Activity activity;
    private int viewMode;
	private Map<String,Integer> sectionPositions =new HashMap<String,Integer>();
	private ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * getView uses defaultImageOptions for histories with card type -1 and altImageOptions for any
	 * other card type.
	 */
	private DisplayImageOptions defaultImageOptions = UplusUtils.getAvatarOptions(false);
	private DisplayImageOptions altImageOptions = UplusUtils.getRechargeImageOptions();
	public MyDealDetailAdapter(Activity activity,int viewMode, List<StudentDealHistory> dealHistories) {
		this.dealHistories = dealHistories;
		this.activity = activity;
		this.viewMode =viewMode;
	}
	

	public void setDealHistories(List<StudentDealHistory> dealHistories) {
		this.dealHistories = dealHistories;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return dealHistories == null ? 0 : dealHistories.size();
	}

	@Override
	public Object getItem(int position) {
		return dealHistories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.deal_my_detail_list_item, parent,false);			
		}
		
		LinearLayout sectionLayout = (LinearLayout) ViewFinder.findCachedView(R.id.section_layout, convertView);
		TextView sectionLeftText = (TextView)ViewFinder.findCachedView(R.id.section_left_text, convertView);
		TextView sectionRightText = (TextView)ViewFinder.findCachedView(R.id.section_right_text, convertView);
		TextView itemNameText = (TextView)ViewFinder.findCachedView(R.id.item_name_text, convertView);
		TextView teacherDesText = (TextView)ViewFinder.findCachedView(R.id.teacher_des_text, convertView);
		TextView balanceText = (TextView)ViewFinder.findCachedView(R.id.balance_text, convertView);
		TextView createTimeText = (TextView)ViewFinder.findCachedView(R.id.create_time_text, convertView);
		ImageView headImage = (ImageView) ViewFinder.findCachedView(R.id.head_img, convertView);
		TextView timePaymentTag = (TextView) ViewFinder.findCachedView(R.id.time_payment_tag, convertView);
		// Hidden on every bind, and nothing later in this method shows it again.
		sectionLayout.setVisibility(View.GONE);
		
		final StudentDealHistory history= (StudentDealHistory) getItem(position);
		// For a null item this block is skipped, so the row keeps the texts and image of the row
		// the recycled view last showed.
		if(history != null) {
			itemNameText.setText(history.getDes());
			// Starts empty so that a pay state with no case clears the text left by a recycled
			// row.
			String desStr ="";
			// Pay states 2 and 21 through 25 share the failure wording. In both the success and
			// the failure case, pay type 4 switches to the exchange wording.
			switch(history.getPayState()) {
			case 11:
				desStr =ResourceCache.getString(R.string.deal_ing);
				break;
			case 1:
				if(history.getPayType() ==4)
					desStr = ResourceCache.getString(R.string.exchange_successed);
				else
					desStr = ResourceCache.getString(R.string.deal_success);
				break;
			case 4:
				desStr = ResourceCache.getString(R.string.refunded);
				break;
			case 41:
				desStr = ResourceCache.getString(R.string.refund_checking);
				break;
			case 3:
				desStr = ResourceCache.getString(R.string.order_closed);
				break;
			case 0:
				desStr = ResourceCache.getString(R.string.deal_not_pay);
				if(history.getIsAnotherPay() ==1){
				}
				break;
			case 2:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				if(history.getPayType() ==4)
					desStr = ResourceCache.getString(R.string.exchange_failed);
				else
					desStr = ResourceCache.getString(R.string.deal_failed);
				if(history.getPayType() != 0){
				}
				break;
			}
			teacherDesText.setText(desStr);
			
			long createTime = history.getCreateTime();
			createTimeText.setText(TimeFormatter.getInstance().formatShortDate(createTime));
			// The amount is green for pay states 1, 4 and 41, and red for every other state,
			// including in-progress and unpaid.
			if(history.getPayState() == 1
					|| history.getPayState() == 4
					|| history.getPayState() == 41)
				balanceText.setTextColor(activity.getResources().getColor(R.color.block_color_green1));
			else 
				balanceText.setTextColor(activity.getResources().getColor(R.color.text_color_red));
			// The currency sign and two spaces are joined to getPay's value as is.
			balanceText.setText("¥  "+history.getPay());
			// Both branches resolve the photo through UrlHelper.resolveUrl and differ only in the
			// display options.
			if(history.getCardType() == -1){
				imageLoader.displayImage(
						UrlHelper.resolveUrl(history.getPhoto()),
						headImage, defaultImageOptions);
			}else{
				imageLoader.displayImage(
						UrlHelper.resolveUrl(history.getPhoto()),
						headImage, altImageOptions);
			}
			
		}
		
		if(this.viewMode ==0) 
			sectionRightText.setVisibility(View.VISIBLE);
		else 
			sectionRightText.setVisibility(View.GONE);
		
		// A new listener on each bind captures this row's history, replacing the one from the row
		// the view showed before. With a null history a tap does nothing.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(history != null){
					Intent intent = new Intent(activity,OrderDetailActivity.class);
					intent.putExtra(Constants.IntentExtras.dealHistory, history);
					activity.startActivity(intent);
				}
			}
		});
		
		
		return convertView;
	}
}
