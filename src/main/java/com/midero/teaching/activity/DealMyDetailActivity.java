/*
 * Shows the user's orders under one of four filters, each with its own list fragment in a shared
 * container. initFragment first puts the all-orders fragment in with replace. The title text opens
 * a popup of radio buttons. A new choice sets filterType, and the title and fragment are then
 * changed to match it. switchFragment builds each filtered fragment on first use and then only
 * shows or hides it, so each list keeps its state between switches. The title's checked state
 * follows whether the popup is open.
 */
package com.midero.teaching.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.midero.teaching.R;
import com.midero.uplus.fragment.DealMyDetailListFragment;

/**
 * 我的订单界面
 * 
 */
public class DealMyDetailActivity extends BaseActivity {
	private ImageView backView;
	private CheckedTextView titleText;
	/**
	 * -1 selects all orders; 0, 1 and 2 each have their own fragment field below, and the same
	 * values pick the title in updateTitle.
	 */
	private int filterType = -1;

	private PopupWindow popupWindow;
	
	/**
	 * Created on demand and then kept for the life of the activity, so each filter's list is built
	 * only once.
	 */
	private DealMyDetailListFragment allFragment;
	private DealMyDetailListFragment rechargeFragment;
	private DealMyDetailListFragment consumeFragment;
	private DealMyDetailListFragment dateCourseFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_my_detail_activity);
		initViews();
		initFragment();
	}

	private void initViews() {
		titleText = (CheckedTextView) findViewById(R.id.title_text);
		backView = (ImageView) findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		titleText.setOnClickListener(this);
	}
	
	private void initFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (allFragment == null) {
			allFragment = DealMyDetailListFragment.newInstance(filterType);
			allFragment.setListener(new DealMyDetailListFragment.DealMyDetailListener() {});
		}
		ft.replace(R.id.fragment_body, allFragment);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Any value other than 0, 1 or 2 falls through to the general my_order title, which covers the
	 * default -1.
	 */
	private void updateTitle(){
		if (filterType == 0) {
			titleText.setText(getString(R.string.card_order));
		} else if(filterType == 1){
			titleText.setText(getString(R.string.course_order));
		} else if(filterType == 2){
			titleText.setText(getString(R.string.date_course_order));
		}else{
			titleText.setText(getString(R.string.my_order));
		}
	}
	
	/**
	 * Each branch follows the same steps: create the target fragment if it is null, add it if it
	 * is not yet added or else show it, and hide every other fragment that is currently visible.
	 * All of this goes into one transaction, so the swap appears as a single change.
	 */
	private void switchFragment(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		//全部订单
		if(filterType == -1){
			if (allFragment == null) {
				allFragment = DealMyDetailListFragment.newInstance(filterType);
			}
			// The all-orders fragment is already added by initFragment, so for it this normally
			// takes the show path.
			if (!allFragment.isAdded()) {
				ft.add(R.id.fragment_body, allFragment);
			} else {
				ft.show(allFragment);
			}
			// isVisible is false for fragments that are null, never added or already hidden, so
			// only the one now on screen is hidden.
			if(rechargeFragment != null && rechargeFragment.isVisible()){
				ft.hide(rechargeFragment);
			}
			if(consumeFragment != null && consumeFragment.isVisible()){
				ft.hide(consumeFragment);
			}
			if(dateCourseFragment != null && dateCourseFragment.isVisible()){
				ft.hide(dateCourseFragment);
			}
		}else if (filterType == 0) {
			if (rechargeFragment == null) {
				rechargeFragment = DealMyDetailListFragment.newInstance(filterType);
			}
			if (!rechargeFragment.isAdded()) {
				ft.add(R.id.fragment_body, rechargeFragment);
			} else {
				ft.show(rechargeFragment);
			}
			if(allFragment != null && allFragment.isVisible()){
				ft.hide(allFragment);
			}
			if(consumeFragment != null && consumeFragment.isVisible()){
				ft.hide(consumeFragment);
			}
			if(dateCourseFragment != null && dateCourseFragment.isVisible()){
				ft.hide(dateCourseFragment);
			}
		} else if (filterType == 1) {
			if (consumeFragment == null) {
				consumeFragment = DealMyDetailListFragment.newInstance(filterType);
			}
			if (!consumeFragment.isAdded()) {
				ft.add(R.id.fragment_body, consumeFragment);
			} else {
				ft.show(consumeFragment);
			}
			if(rechargeFragment != null && rechargeFragment.isVisible()){
				ft.hide(rechargeFragment);
			}
			if(allFragment != null && allFragment.isVisible()){
				ft.hide(allFragment);
			}
			if(dateCourseFragment != null && dateCourseFragment.isVisible()){
				ft.hide(dateCourseFragment);
			}
		}else if(filterType == 2){
			if (dateCourseFragment == null) {
				dateCourseFragment = DealMyDetailListFragment.newInstance(filterType);
			}
			if (!dateCourseFragment.isAdded()) {
				ft.add(R.id.fragment_body, dateCourseFragment);
			} else {
				ft.show(dateCourseFragment);
			}
			if(allFragment != null && allFragment.isVisible()){
				ft.hide(allFragment);
			}
			if(consumeFragment != null && consumeFragment.isVisible()){
				ft.hide(consumeFragment);
			}
			if(rechargeFragment != null && rechargeFragment.isVisible()){
				ft.hide(rechargeFragment);
			}
		}
		// One commit covers both the show and the hides, so no frame shows two lists or none.
		ft.commitAllowingStateLoss();
	}
	
	private void showFilterPopup() {
		// The popup and its listeners are built only once. Later calls reuse the same window, so
		// the initial radio selection below is set only on the first opening.
		if (popupWindow == null) {
			View popView = getLayoutInflater().inflate(R.layout.deal_my_detail_popup_list_layout, null);
			popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			// A background drawable, here transparent, is what lets PopupWindow close on outside
			// touches and on back.
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			RadioGroup group = (RadioGroup) popView.findViewById(R.id.menu_group);
			if (this.filterType == 0) {
				group.check(R.id.consume_record);
			} else if(this.filterType == 1){
				group.check(R.id.recharge_record);
			}else if(this.filterType == 2){
				group.check(R.id.date_course_rb);
			}else{
				group.check(R.id.all_detail);
			}
			group.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.all_detail:
						filterType = -1;
						break;
					case R.id.consume_record:
						// Each case sets the filter; updateTitle and switchFragment below read it,
						// so it must be set before they run.
						filterType = 1;
						break;
					case R.id.recharge_record:
						filterType = 0;
						break;
					case R.id.date_course_rb:
						filterType = 2;
						break;
					}
					updateTitle();
					switchFragment();
					popupWindow.dismiss();
				}
			});
			
			// Dismisses on any tap, including a tap on the button that is already checked. That
			// tap fires no checked-change event, so without this listener the popup would stay
			// open.
			OnClickListener clickListener = new OnClickListener(){

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			};
			popView.setOnClickListener(clickListener);
			int[] ids = {R.id.all_detail, R.id.consume_record, R.id.recharge_record, R.id.date_course_rb};
			RadioButton[] buttons = new RadioButton[ids.length];
			for (int i = 0; i < ids.length; i++) {
				buttons[i] = (RadioButton) group.findViewById(ids[i]);
				buttons[i].setOnClickListener(clickListener);
			}
			// Clears the title's checked state however the popup closes, undoing the
			// setChecked(true) made when it is shown.
			popupWindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					titleText.setChecked(false);
				}
			});
		}
		// The negated dimension is passed as the vertical offset of showAsDropDown, pulling the
		// popup up by that many pixels over the bottom edge of the title.
		int xOff = -getResources().getDimensionPixelSize(R.dimen.popup_menu_arrow_up_off);
		popupWindow.showAsDropDown(titleText, 0, xOff );
		titleText.setChecked(true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.title_text:
		    	this.showFilterPopup();
                break;
		    case R.id.back_view:
		    	this.finish();
                break;
		}
		// The base class handler runs after the local cases, including after finish on back.
		super.onClick(v);
	}
}
