/*
 * Binds StudentDealHistory entries to rows grouped under month headers. computeSectionPositions
 * maps each month to its first row. It runs in the constructor and in setDealHistories before
 * notifyDataSetChanged, so getView can decide whether to show a header with one map lookup.
 * getView then branches on the history type to pick the icon, description and amount. A tap on a
 * row whose type is not 2 or 3 opens a RechargeDetailPopup, and viewMode 2 alone shows the
 * header's right-hand total.
 */
package com.midero.teaching.student;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.model.StudentDealHistory;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.RechargeDetailPopup;
import com.midero.uplus.widget.ViewFinder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentDealDetailAdapter extends BaseAdapter {
	
	
	private List<StudentDealHistory> dealHistories;
	private Activity activity;
    private int viewMode;
	/**
	 * Maps each month to the position of its first row in the list. It is worked out whenever the
	 * list is set, so headers do not depend on which rows were bound before.
	 */
	private Map<String,Integer> sectionPositions =new HashMap<String,Integer>();
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private DisplayImageOptions imageOptions = UplusUtils.getAvatarOptions(false);
	public StudentDealDetailAdapter(Activity activity,int viewMode, List<StudentDealHistory> dealHistories) {
		this.dealHistories = dealHistories;
		this.activity = activity;
		this.viewMode =viewMode;
		computeSectionPositions();
	}
	

	public void setDealHistories(List<StudentDealHistory> dealHistories) {
		this.dealHistories = dealHistories;
		computeSectionPositions();
		this.notifyDataSetChanged();
	}

	/**
	 * Clears the map first so months from a replaced list do not linger. Null entries are skipped,
	 * and only the first index of each month is kept. Example: months A, A, null, B at positions 0
	 * to 3 give A→0 and B→3. Rows fall under the same month only when formatYearMonth returns
	 * equal strings.
	 */
	private void computeSectionPositions() {
		sectionPositions.clear();
		if (dealHistories == null) {
			return;
		}
		for (int i = 0; i < dealHistories.size(); i++) {
			StudentDealHistory history = dealHistories.get(i);
			if (history == null) {
				continue;
			}
			String month = TimeFormatter.getInstance().formatYearMonth(history.getCreateTime());
			if (!sectionPositions.containsKey(month)) {
				sectionPositions.put(month, i);
			}
		}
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
			convertView = LayoutInflater.from(activity).inflate(R.layout.deal_detail_list_item, parent,false);			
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
		
		// Set before the null check, so it applies on every bind, including rows whose item is
		// null.
		if(this.viewMode == 2) 
			sectionRightText.setVisibility(View.VISIBLE);
		else 
			sectionRightText.setVisibility(View.GONE);
		
		final StudentDealHistory history= (StudentDealHistory) getItem(position);
		// A null item skips this whole block, leaving the recycled view's earlier content and
		// listeners in place.
		if(history != null) {
			long createTime = history.getCreateTime();
			int cardType = history.getCardType();
			String createMonth = TimeFormatter.getInstance().formatYearMonth(createTime);
			// Every month of the list is in sectionPositions. A row shows the header only when its
			// position matches the stored one, and every other row of that month hides it. The
			// header total comes from this row's getTotalBalance.
			if(position == sectionPositions.get(createMonth)){
				sectionLayout.setVisibility(View.VISIBLE);
				sectionLeftText.setText(createMonth);
				// Math.abs drops the sign before formatting, so totals of -120 and 120 produce the
				// same text.
				int totalBalance =history.getTotalBalance();
				String balance = TimeFormatter.formatClock(null, Math.abs(totalBalance));
				sectionRightText.setText(totalBalance<0 ? ""+balance : ""+ balance);
			}else {
				sectionLayout.setVisibility(View.GONE);
			}
			
			// Reset before the switch because only type 2 can show the tag and only type 3 can
			// hide the amount. Without the reset, a recycled view would carry those states into
			// other rows.
			timePaymentTag.setVisibility(View.GONE);
			balanceText.setVisibility(View.VISIBLE);
			switch(history.getType()) {//1:充值，2:答疑，3:支出
			case 1://充值
				headImage.setImageResource(R.drawable.icon_recharge);
				teacherDesText.setText(history.getDes());
				// Pay state 1 gets a "+" prefix and the normal colour. Any other pay state shows
				// the bare amount in red.
				if(history.getPayState() == 1) {
					balanceText.setText("+"+TimeFormatter.formatClock(null, history.getBalance()));
					balanceText.setTextColor(activity.getResources().getColor(R.color.text_color1));
				} else {
					balanceText.setText(TimeFormatter.formatClock(null, history.getBalance()));
					balanceText.setTextColor(ResourceCache.getColor(R.color.text_color_red));					
				}
               // For cards passing isMatchedStatus, the period string replaces the amount, keeping
               // the colour chosen above.
               if(UplusUtils.isMatchedStatus(history.getCardType())){
					balanceText.setText(history.getPeriodStr());
				}
				break;
			case 2://答疑
				imageLoader.displayImage(
						UrlHelper.resolveUrl(history.getPhoto()),
						headImage, imageOptions);
				// Phase and subject are joined with no separator between them.
				teacherDesText.setText(history.getPhase()+history.getSubject());
				String balanceStr ="";
				balanceStr += TimeFormatter.formatClock(null, history.getBalance());
				// Card types 3, 4 and 6 add the bracketed time-payment tag next to the amount.
				if(cardType == 3 ||
						cardType == 4 ||
						cardType == 6){
					timePaymentTag.setVisibility(View.VISIBLE);
					timePaymentTag.setText("("+ResourceCache.getString(R.string.time_payment_accounts)+")");
				}
				balanceText.setText(balanceStr);
				balanceText.setTextColor(activity.getResources().getColor(R.color.text_color2));
				break;
			case 3://支出
				// Type 3 rows describe the expiry date taken from getTimeTo. For cards passing
				// isMatchedStatus the amount is hidden with INVISIBLE, which keeps its space in
				// the row.
				headImage.setImageResource(R.drawable.icon_minus_money);
				long timeTo = history.getTimeTo(); 
				String timeToStr = TimeFormatter.getInstance().formatShortDate(timeTo);
				teacherDesText.setText(activity.getString(R.string.expiry_to,timeToStr));
				balanceText.setText(""+TimeFormatter.formatClock(null, history.getBalance()));
				balanceText.setTextColor(activity.getResources().getColor(R.color.text_color_red));
				if(UplusUtils.isMatchedStatus(history.getCardType())){
					balanceText.setVisibility(View.INVISIBLE);
				}
				break;
			}
			
			// Title and date are set for every type, after the switch.
			itemNameText.setText(history.getTitle());
			createTimeText.setText(TimeFormatter.getInstance().formatShortDate(createTime));
			sectionLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppLogger.debug("StudentDealDetailListAdapter", "Section clicked");
				}
			});
			
			// The listener captures this row's history. Types 2 and 3 ignore taps, and every other
			// type opens the popup, passing the activity's decor view.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(history.getType() != 2 && history.getType() != 3) {
						RechargeDetailPopup popup = new RechargeDetailPopup(activity,history,activity.getWindow().getDecorView());
						popup.show();
					}
				}
			});
		}
		
		return convertView;
	}
}
