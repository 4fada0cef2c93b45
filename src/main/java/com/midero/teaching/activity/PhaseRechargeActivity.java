/*
 * Shows the card purchase list for one study phase, chosen from an intent extra or else from the
 * user's study phase. The title shows the phase name with an arrow and opens a phase popup.
 * BuyCardsListFragment is put in place once OperationActionManager has actions for phase 2, either
 * immediately or after a request returns. The activity is subscribed to EventBus from onCreate to
 * onDestroy, finishing on "finish_activity" and refreshing the card list when product data
 * changes.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.constants.Constants;
import com.midero.teaching.R;
import com.midero.uplus.event.SessionEvent;
import com.midero.uplus.event.ValueEvent;
import com.midero.uplus.fragment.BuyCardsListFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.TitleListPopup;

import de.greenrobot.event.EventBus;

public class PhaseRechargeActivity extends BaseActivity {

	private TextView titleView;
	private ImageView backView;

	/**
	 * The default 140 is always overwritten by initPhase before use.
	 */
	private int selectedPhase = 140;
	private FrameLayout contentFrame;
	private BuyCardsListFragment cardsFragment;
	private TitleListPopup popupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phase_recharge_layout);
		// Registered before anything is posted to this screen, and unregistered in onDestroy, so
		// event handlers never run after destruction.
		EventBus.getDefault().register(this);
		// Must come before initViews, which chooses the title text from selectedPhase.
		initPhase();
		initViews();
		// If actions for 2 are already cached, the fragment is shown at once. Otherwise it is
		// shown from the request callback, which only checks that the activity is not finishing
		// and does not inspect the response.
		if(OperationActionManager.getInstance().getActionsByPhase(2) != null)
			showCardsFragment();
		else
			OperationActionManager.getInstance().requestActions(new OnResponseListener(){

				@Override
				public void onResponse(NetResponse response) {
					if(!isFinishing())
						showCardsFragment();
				}}, 2);
	}

	private void initPhase() {
		// Any negative value, including the default -1 when the extra is absent, falls back to the
		// logged-in user's study phase.
		selectedPhase = getIntent().getIntExtra("checked_phase",
				-1);
		if (selectedPhase < 0)
			selectedPhase = UserInfoManager.getInstance().getUserInfo()
					.getStudyPhase();
		AppLogger.debug(TAG, "get setPhase currentChoosePhase : "
				+ selectedPhase);
	}
	
	private void initViews() {
		contentFrame = (FrameLayout)findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title_txt);
		backView = (ImageView)findViewById(R.id.back_view);
		
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_bottom), null);
		titleView.setOnClickListener(this);
		backView.setOnClickListener(this);
		
		// Phases 140, 141 and 142 map to the primary, junior and senior titles; any other value
		// leaves the title as set by the layout.
		switch (selectedPhase) {
		case 140:
			titleView.setText(getString(R.string.primary_pay));
			break;
		case 141:
			titleView.setText(getString(R.string.junior_pay));

			break;
		case 142:
			titleView.setText(getString(R.string.senior_pay));
			break;
		}
		// The popup width is the dimen value converted by UplusUtils.pxToDp, and its three entries
		// are added in the same order as the phases in the switch above.
		popupWindow = new TitleListPopup(this, 
				UplusUtils.pxToDp(this,
						getResources().getDimension(R.dimen.popupwindow_red_with)),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.addItem(popupWindow.new MenuItem(null,
				getString(R.string.primary_pay)));
		popupWindow.addItem(popupWindow.new MenuItem(null,
				getString(R.string.junior_pay)));
		popupWindow.addItem(popupWindow.new MenuItem(null,
				getString(R.string.senior_pay)));
	}
	
	private void showCardsFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The fragment is created with the phase the first time through; later calls reuse that
		// instance.
		if(cardsFragment == null)
			cardsFragment =  BuyCardsListFragment.newInstance(selectedPhase);
		transaction.replace(R.id.content, cardsFragment);
		// Allows the commit even after state has been saved, as can happen when the network
		// callback arrives late; the transaction may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}
	
	
	public TitleListPopup getTitlePopup() {
		return popupWindow;
	}

	public TextView getTitleView() {
		return titleView;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_txt:
			popupWindow.show(v);
			break;
		case R.id.back_view:
			// With a non-zero card phase and an attached fragment, this opens
			// StudentFigureAndPayMainActivity with that phase and posts "finish_activity". The
			// activity receives that event itself through onEventMainThread and finishes.
			int cardPhase = getIntent().getIntExtra(Constants.IntentExtras.cardPhaseId, 0);
			if (cardPhase != 0 && cardsFragment != null && cardsFragment.isAdded()) {
				Intent intent = new Intent(this,
						StudentFigureAndPayMainActivity.class);
				intent.putExtra("first_select_phase", cardPhase);
				startActivity(intent);
				EventBus.getDefault().post(new ValueEvent("finish_activity"));
			} else {
				onBackPressed();
			}
			break;
		}
		// Runs after the local handling for every click, including the title and back views.
		super.onClick(v);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	public void onEventMainThread(ValueEvent eventModel) {
		if (eventModel.getValue().equals("finish_activity")) {
			finish();
		}
	}
	
	public void onEventMainThread(SessionEvent evt) {
		// The list is refetched only while the fragment is attached, since fetchCardList belongs
		// to the fragment.
		if(evt.getSessionId().equals("product_data_changed") && cardsFragment != null && cardsFragment.isAdded()){
			cardsFragment.fetchCardList();
		}
	}
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The arrow is re-chosen on every focus change: up while the popup is showing, down
		// otherwise.
		if (popupWindow != null && popupWindow.isShowing()) {
			titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_up), null);
		} else {
			titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_bottom), null);
		}
	}
}
