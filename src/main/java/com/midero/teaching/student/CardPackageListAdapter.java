/*
 * Binds a list of CardPackage objects to a ListView, choosing one of four row layouts for each
 * position. getItemViewType picks the layout from the item's card state and, at position 0, from
 * the next item's state too. getView inflates a layout only when no recycled view is passed, then
 * hands the row to one of three bind methods. findBackUpPositions has to run whenever the list is
 * replaced, as the constructor and setCardPackages do, because bindSmallCard reads the two indices
 * it stores to place section headers. A recycled view keeps whatever the previous bind set, which
 * is why the bind methods set visibility and colours in both arms of their conditions.
 */
package com.midero.teaching.student;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.model.CardPackage;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ViewFinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CardPackageListAdapter extends BaseAdapter {
	/**
	 * The reference is stored as given, not copied. Null counts as an empty list in getCount.
	 */
	private List<CardPackage> cardPackages;
	/**
	 * Only a large-card bind while the list holds exactly one item recomputes this flag. Otherwise
	 * it keeps its last value.
	 */
	private boolean balanceOk = true;
	private Context context;
	private int listMode;
	public void setListMode(int listMode) {
		this.listMode = listMode;
	}

	/**
	 * Index of the first item in card state 3 for which UplusUtils.isMatchedStatus is false, or -1
	 * when there is none. bindSmallCard puts the back-up time header above this row.
	 */
	private int backUpTimePosition;
	/**
	 * Index of the first item in card state 3 for which isMatchedStatus is true, or -1. That row
	 * gets the back-up limit header.
	 */
	private int backUpLimitPosition;

	/**
	 * Scans the list once and keeps only the first match of each kind. Example: states [2, 3, 3,
	 * 3], where only item 1 passes isMatchedStatus, give backUpLimitPosition 1 and
	 * backUpTimePosition 2, and item 3 changes nothing. With a null list both fields keep their
	 * earlier values, but getCount then returns 0, so no row reads them.
	 */
	private void findBackUpPositions(){
		if(cardPackages !=null){
			// Reset before the scan so that indices from a replaced list cannot survive when the
			// new list has no such item.
			backUpTimePosition =-1;
			backUpLimitPosition =-1;
			boolean isLimitCard;
			for(int i=0;i<cardPackages.size();i++){
				if(cardPackages.get(i).getCardState() == 3){
					isLimitCard = UplusUtils.isMatchedStatus(cardPackages.get(i).getCardType());
					if(backUpLimitPosition ==-1 && isLimitCard){
						backUpLimitPosition =i;
						AppLogger.debug("CardPackageListAdapter","find backUpLimitCardPostion: "+ backUpLimitPosition);
					}
					if(backUpTimePosition ==-1 && !isLimitCard){
						backUpTimePosition =i;
						AppLogger.debug("CardPackageListAdapter","find backUpTimeCardPosition: "+ backUpTimePosition);
					}
				}
			}
		}
	}

	public CardPackageListAdapter(Context context,List<CardPackage> cardPackages) {
		super();
		this.cardPackages = cardPackages;
		this.context = context;
		findBackUpPositions();
	}

	/**
	 * Recomputes the header indices before notifyDataSetChanged, so the rebinds that follow
	 * already see positions that match the new list.
	 */
	public void setCardPackages(List<CardPackage> cardPackages) {
		this.cardPackages = cardPackages;
		findBackUpPositions();
		this.notifyDataSetChanged();
	}
	
	private static final int TYPE_LARGE_ACTIVATED =0;
	private static final int TYPE_LARGE_UNACTIVATED =1;
	private static final int TYPE_LARGE_UNIQUE =2;
	private static final int TYPE_SMALL = 3;
	/**
	 * Has to equal the number of TYPE_ constants (0 to 3). The list recycles a view only within
	 * its own view type, and getView relies on that when it reuses convertView without checking
	 * its layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only a card in state 2 gets a large layout. Position 0 becomes TYPE_LARGE_ACTIVATED when
		// item 1 is also in state 2, and TYPE_LARGE_UNIQUE otherwise; state-2 items after position
		// 0 become TYPE_LARGE_UNACTIVATED. Examples: states [2, 2, 3] give ACTIVATED, UNACTIVATED,
		// SMALL; states [2, 3] give UNIQUE, SMALL; a single state-2 item reaches UNIQUE through
		// the final return.
		CardPackage cp = (CardPackage) getItem(position);
		int cardState = cp.getCardState();
		if(cardState == 2){
			if(position >0)
				return TYPE_LARGE_UNACTIVATED;
			// Bounds check before looking at the next item; without it a one-item list would read
			// past the end.
			if(getCount() >position+1){
				CardPackage cp1 =(CardPackage) getItem(position+1);
				if(cp1.getCardState() == 2)
					return TYPE_LARGE_ACTIVATED;
				else 
					return TYPE_LARGE_UNIQUE;
			}
			return TYPE_LARGE_UNIQUE;
		}
		else {
			return TYPE_SMALL;
		}
	}
	
	@Override
	public int getCount() {
		return cardPackages == null ? 0 : cardPackages.size();
	}

	@Override
	public Object getItem(int position) {
		return cardPackages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids move when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(convertView==null){
			if(type == TYPE_LARGE_ACTIVATED) {
	    		convertView = LayoutInflater.from(context).inflate(R.layout.card_package_activate_first, parent, false);
	        }else if(type == TYPE_LARGE_UNACTIVATED) {
	    		convertView = LayoutInflater.from(context).inflate(R.layout.card_package_activate_second, parent, false);
	        }else if(type == TYPE_LARGE_UNIQUE) {
	    		convertView = LayoutInflater.from(context).inflate(R.layout.card_package_unique, parent, false);
	        }else {
		    	convertView = LayoutInflater.from(context).inflate(R.layout.small_card_list_view_item, parent, false);
			}
		}
		
		CardPackage cp = (CardPackage) getItem(position);
        // ACTIVATED and UNIQUE inflate different layouts but share bindActivateCard, so both
        // layouts have to provide every view id that method looks up.
        if (type == TYPE_LARGE_ACTIVATED) {
        	bindActivateCard(convertView, position, cp, type);
        }else if (type == TYPE_LARGE_UNACTIVATED) {
        	bindUsingCard(convertView, position, cp);
        }else if (type == TYPE_LARGE_UNIQUE) {
        	bindActivateCard(convertView, position, cp, type);
        }else {
        	bindSmallCard(convertView, position, cp);
        }
        return convertView;
	}
	
	/**
	 * Fills a large card. For cards passing isMatchedStatus, the main figure is the expiry date
	 * and the secondary line is today's remaining amount, shown only for card type 4. For other
	 * cards, the main figure is the balance and the secondary line is the expiry date. Warnings
	 * are computed only when the list holds exactly one item.
	 */
	private void bindActivateCard(View convertView, int position, CardPackage cp, int type){
    	TextView usingCardText = (TextView) ViewFinder.findCachedView(R.id.using_card_txt, convertView);
    	TextView titleText = (TextView) ViewFinder.findCachedView(R.id.center_text_title, convertView);
    	TextView remainedTimeText = (TextView) ViewFinder.findCachedView(R.id.remained_time_text, convertView);
    	TextView balanceAccountText = (TextView) ViewFinder.findCachedView(R.id.balance_account, convertView);
    	TextView balanceWarningText = (TextView) ViewFinder.findCachedView(R.id.balance_not_enough_warning, convertView);
    	ImageView cardStateImage = (ImageView) ViewFinder.findCachedView(R.id.card_state_iv, convertView);
    	// Made visible first because the zero-balance branch below hides it, and the same view may
    	// later show a different card.
    	cardStateImage.setVisibility(View.VISIBLE);
        
        usingCardText.setText(cp.getProductName());

		int cardType=cp.getCardType();
		// SimpleDateFormat without a time zone formats in the device's default zone.
		String expiryTimeText=(new SimpleDateFormat("yyyy-MM-dd")).format(new Date(cp.getExpiryTime()));
		if(UplusUtils.isMatchedStatus(cardType)) {
			titleText.setText(context.getString(R.string.expired_to_title));
			remainedTimeText.setText(expiryTimeText);
			balanceAccountText.setText(context.getString(R.string.today_remain, formatBalance(cp.getTodatBalance())));
			if(cardType == 4) {
				balanceAccountText.setVisibility(View.VISIBLE);
			} else {
				balanceAccountText.setVisibility(View.GONE);					
			}
		} else {
			balanceAccountText.setVisibility(View.VISIBLE);

			titleText.setText(context.getString(R.string.remained_balance));
			remainedTimeText.setText(formatBalance(cp.getBalance()));
			balanceAccountText.setText(context.getString(R.string.expiry_to, expiryTimeText));
		}


		boolean isWarning = false;
		if(getCount()==1) {
			if(UplusUtils.isMatchedStatus(cardType)) {
		   		// Matched cards warn when expiry is less than 3 days away for period type 1, or
		   		// less than 5 days for any other period type. An expiry already passed also warns,
		   		// since the difference is negative. Example: an expiry 4 days ahead warns for
		   		// period type 2 but not for period type 1.
		   		if(cp.getPeriodType()==1) {
		   			isWarning = isWithinDays(cp.getExpiryTime(), 3);
		   		} else {
					isWarning =isWithinDays(cp.getExpiryTime(), 5);
		   		}
			} else {
				// Other cards warn when the balance is below 300, so 299 warns and 300 does not.
				isWarning = cp.getBalance()<300;
			}
			balanceOk=!isWarning;
			if(isWarning) {
				remainedTimeText.setTextColor(ResourceCache.getColor(R.color.text_color_red));
				balanceWarningText.setVisibility(View.VISIBLE);
				
				// When both balance and period are zero, the pay-now text is shown and the state
				// image and secondary line are hidden. INVISIBLE keeps their space, so the row
				// layout does not shift.
				if(cp.getBalance()==0 && cp.getPeriod()==0) {
					balanceWarningText.setText(ResourceCache.getString(R.string.no_balance_left_please_pay));
					cardStateImage.setVisibility(View.INVISIBLE);
					balanceAccountText.setVisibility(View.INVISIBLE);
				} else {
					balanceWarningText.setText(ResourceCache.getString(R.string.balance_not_enough_please_pay));
				}
				
			} else {
				remainedTimeText.setTextColor(ResourceCache.getColor(R.color.text_color2));
				balanceWarningText.setVisibility(View.GONE);
			}
		} else {
			// With two or more items there is never a computed warning: the main figure keeps the
			// normal colour and the warning line is hidden.
			remainedTimeText.setTextColor(ResourceCache.getColor(R.color.text_color2));
			balanceWarningText.setVisibility(View.GONE);
		}
		// Card type 4 with nothing left today turns the secondary line red, whatever the list
		// size.
		if(cardType == 4 && cp.getTodatBalance()==0) {
			balanceAccountText.setTextColor(ResourceCache.getColor(R.color.text_color_red));
		} else {
			balanceAccountText.setTextColor(ResourceCache.getColor(R.color.text_color2));				
		}
		// The model's warnTip reuses the warning line only when no computed warning is showing,
		// overriding the GONE set above. In lists of more than one item this is the only way the
		// line appears.
		if(!isWarning && cp.getWarnTip() != null) {
			balanceWarningText.setVisibility(View.VISIBLE);
			balanceWarningText.setText(cp.getWarnTip());
		}
	}
	
	/**
	 * Fills the compact large layout used for state-2 cards after position 0. It shows the product
	 * name and one remaining line: today's amount for cards passing isMatchedStatus, otherwise the
	 * total balance. Card type 4 with zero left today is shown in red.
	 */
	private void bindUsingCard(View convertView, int position, CardPackage cp){
    	TextView usingCardText = (TextView) ViewFinder.findCachedView(R.id.using_card_txt, convertView);
    	TextView remainedText = (TextView) ViewFinder.findCachedView(R.id.remained_text, convertView);
        
        usingCardText.setText(cp.getProductName());
		int cardType = cp.getCardType();
    	if(UplusUtils.isMatchedStatus(cardType)) {
    		remainedText.setText(context.getString(R.string.today_remain,formatBalance(cp.getTodatBalance())));
		} else {
			remainedText.setText(context.getString(R.string.remained_balance_with_params, formatBalance(cp.getBalance())));
		}
    	
    	if(cardType == 4 && cp.getTodatBalance()==0) {
			remainedText.setTextColor(ResourceCache.getColor(R.color.text_color_red));
		} else {
			remainedText.setTextColor(ResourceCache.getColor(R.color.text_color2));				
		}
	}
	
	/**
	 * Fills a small row: an optional exchange tag, an optional section header, a background chosen
	 * by state and card type, quantity, period, a balance or deadline figure, and a bottom line
	 * showing either the buy time or the expiry date.
	 */
	private void bindSmallCard(View convertView, int position, CardPackage cp){
    	LinearLayout sectionLayout = (LinearLayout) ViewFinder.findCachedView(R.id.section_layout, convertView);
    	TextView sectionText = (TextView) ViewFinder.findCachedView(R.id.section_text, convertView);
    	RelativeLayout cardLayout =(RelativeLayout) ViewFinder.findCachedView(R.id.card_layout, convertView);
    	TextView cardTypeText =(TextView) ViewFinder.findCachedView(R.id.card_type_text, convertView);
    	TextView quantityText =(TextView) ViewFinder.findCachedView(R.id.quantity_text, convertView);
    	TextView balanceText =(TextView) ViewFinder.findCachedView(R.id.balance_text, convertView);
    	TextView periodTypeText = (TextView) ViewFinder.findCachedView(R.id.period_type_txt, convertView);
    	TextView cardTimeText =(TextView) ViewFinder.findCachedView(R.id.card_time_text, convertView);
    	TextView expiryText =(TextView) ViewFinder.findCachedView(R.id.expiry_text, convertView);
		TextView payTypeTag =(TextView) ViewFinder.findCachedView(R.id.pay_type_tag, convertView);
    	
		
		int cardState =cp.getCardState();
		int cardType =cp.getCardType();

		// Pay type 4 and recharge type 1 both show the same bracketed exchange tag.
		if(cp.getPayType() == 4 || cp.getRechargeType() == 1) {
			payTypeTag.setVisibility(View.VISIBLE);
			payTypeTag.setText(ResourceCache.getString(R.string.serial_num_exchange_with_bracket));
		} else {
			payTypeTag.setVisibility(View.GONE);
		}
		
		// Header precedence: a position-0 row in state 2 or 3 always takes the in-use header, even
		// when it is also a back-up index. Example: states [3, 3] with neither item passing
		// isMatchedStatus give backUpTimePosition 0, so row 0 shows in-use and row 1 shows no
		// header.
		if(position == 0 && (cardState == 2 ||cardState ==3)) {
			sectionLayout.setVisibility(View.VISIBLE);
			sectionText.setText(context.getString(R.string.section_in_use));
		}else if(position ==backUpTimePosition && cardState==3) {
			sectionLayout.setVisibility(View.VISIBLE);
			sectionText.setText(context.getString(R.string.section_back_up_time));
		}else if(position ==backUpLimitPosition && cardState==3) {
			sectionLayout.setVisibility(View.VISIBLE);
			sectionText.setText(context.getString(R.string.section_back_up_limit));
		}else {
			sectionLayout.setVisibility(View.GONE);
		}
		
		// States 0, 1 and 4 use the used-up background whatever the card type. Card types 1, 6 and
		// 7 share one drawable.
		if (cardState == 1 || cardState == 0 || cardState ==4) {
			cardLayout.setBackgroundResource(R.drawable.small_card_use_up);
		} else {
			switch (cardType) {
			case 1:
				cardLayout.setBackgroundResource(R.drawable.small_card_practise);
				break;
			case 2:
				cardLayout.setBackgroundResource(R.drawable.small_card_week);
				break;
			case 3:
				cardLayout.setBackgroundResource(R.drawable.small_card_month);
				break;
			case 4:
				cardLayout.setBackgroundResource(R.drawable.small_card_semeter);
				break;
			case 5:
				cardLayout.setBackgroundResource(R.drawable.small_card_free);
				break;
			case 6:
				cardLayout.setBackgroundResource(R.drawable.small_card_practise);
				break;
			case 7:
				cardLayout.setBackgroundResource(R.drawable.small_card_practise);
				break;
			case 8:
				cardLayout.setBackgroundResource(R.drawable.small_card_special_price);
				break;
			}
		}
		cardTypeText.setText(cp.getProductName());
		int cardCount =cp.getCount();

		quantityText.setText(String.format(context.getString(R.string.quantity_of_pieces),
				cardCount));
		// 显示到期日期
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date expiryTime = null;

		// Made visible up front because states 0, 1 and 4 below hide it, and the view may be
		// recycled from a row in one of those states.
		cardTimeText.setVisibility(View.VISIBLE);

		// Cards passing isMatchedStatus show the period type name. Other cards show the period
		// divided by 60 with integer division, so 5400 gives 90 and 59 gives 0.
		if (UplusUtils.isMatchedStatus(cardType))
			periodTypeText.setText(cp.getPeriodTypeName());
		else
			periodTypeText.setText(context.getString(R.string.input_minute, cp.getPeriod() / 60));


		// States 1, 0 and 4 show only a status text and hide the deadline figure. State 1 keeps
		// the input colour, while states 0 and 4 are red.
		if (cardState == 1) {
			balanceText.setText(context.getString(R.string.run_out_of_balance));
			balanceText.setTextColor(context.getResources().getColor(R.color.general_text_color_input));

			cardTimeText.setVisibility(View.INVISIBLE);
		} else if (cardState ==0) {
			balanceText.setText(context.getString(R.string.run_out_of_expiry));
			balanceText.setTextColor(context.getResources().getColor(R.color.text_color_red));
			cardTimeText.setVisibility(View.INVISIBLE);
		}  else if (cardState ==4) {
			balanceText.setText(context.getString(R.string.card_canceled));
			balanceText.setTextColor(context.getResources().getColor(R.color.text_color_red));
			cardTimeText.setVisibility(View.INVISIBLE);
		} else if (UplusUtils.isMatchedStatus(cardType)) {
			// For cards passing isMatchedStatus, state 3 shows the period string under the balance
			// label. Any other state relabels the field as expiry and shows the expiry date.
			String deadlineText = null;
			balanceText.setTextColor(context.getResources().getColor(R.color.general_text_color_input));
			balanceText.setText(context.getString(R.string.balance));

			if(cardState != 3) {
				AppLogger.debug("CardPackageListAdapter", "ACTIVATED!!!");
				cardTimeText.setTextColor(context.getResources().getColor(R.color.text_color2));
				balanceText.setText(context.getString(R.string.expiry));
				expiryTime = new Date(cp.getExpiryTime());
				deadlineText = dateFormat.format(expiryTime);
			} else {
				
				AppLogger.debug("CardPackageListAdapter", "NOT ACTIVATED!!!");
				cardTimeText.setTextColor(context.getResources().getColor(R.color.text_color2));
				deadlineText = cp.getPeriodStr();
			}
			cardTimeText.setText(deadlineText);
		} else  {
			// 其它类型的卡
			String deadlineText = null;
			balanceText.setTextColor(context.getResources().getColor(R.color.general_text_color_input));
			// Any remaining card shows its formatted balance under the balance label.
			deadlineText = formatBalance(cp.getBalance());
			cardTimeText.setTextColor(context.getResources().getColor(R.color.general_text_color_input));	
			balanceText.setText(context.getString(R.string.balance));
			cardTimeText.setText(deadlineText);
		}
		
		// Hidden for matched cards in state 2, because the branch above already shows their expiry
		// date as the main figure.
		if(UplusUtils.isMatchedStatus(cardType)
				&& cp.getCardState()==2) {
			expiryText.setVisibility(View.GONE);
		} else {
			expiryText.setVisibility(View.VISIBLE);
		}
		
		// State 3 shows the purchase time from getInsertTime. isCardExpired returns false for
		// every input, so the formatted date is always used rather than the today text.
		if(cp.getCardState()==3) {
			Date buyTime = new Date(cp.getInsertTime());
			String buyTimeText;
			if(isCardExpired(cp.getInsertTime()))
				buyTimeText = context.getString(R.string.buy_time,context.getString(R.string.today));
			else
				buyTimeText =context.getString(R.string.buy_time,dateFormat.format(buyTime));
			expiryText.setText(buyTimeText);
			expiryText.setTextColor(context.getResources().getColor(R.color.text_color3));
		} else {
			expiryTime = new Date(cp.getExpiryTime());
			String expiryTimeText=context.getString(R.string.expiry_to,dateFormat.format(expiryTime));
			expiryText.setText(expiryTimeText);

			// Turns red when expiry is less than 30 days ahead or already past.
			if(isWithinDays(cp.getExpiryTime(), 30))
				expiryText.setTextColor(context.getResources().getColor(R.color.text_color_red));
			else
				expiryText.setTextColor(context.getResources().getColor(
						R.color.text_color3));
		}
		/***
		 * 设置点击事件
		 */

		sectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
			});
		
	}
	
	/**
	 * Every amount in this adapter goes through TimeFormatter.formatClock with a null first
	 * argument.
	 */
	private String formatBalance(int balance){
		return TimeFormatter.formatClock(null, balance);
	}
	
    /**
     * Subtracts now from the timestamp and compares the result with the given number of days in
     * milliseconds, so any past timestamp returns true. Because days is a long, the product stays
     * in long arithmetic: 30 days gives 2,592,000,000, which would overflow an int.
     */
    private boolean isWithinDays(long timestamp, long days) {
    	return timestamp - System.currentTimeMillis()<days*24*60*60*1000;
    }
    
    private boolean isCardExpired(long createTime){
    	return false;
    }
}
