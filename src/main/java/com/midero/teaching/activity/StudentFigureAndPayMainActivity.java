/*
 * Shows a student's card-package balances split by study phase, with one pager page for each phase
 * the account can see and a title popup plus radio buttons for switching between them. onCreate
 * and onNewIntent run the same chain. They pick the starting phase from the intent or the user
 * profile, look up views, wire listeners, then load the card package list from the StudentManager
 * cache or from the network. When the list is shown, showCardPackages builds the sorted phaseList,
 * the shared index that links pager positions, radio buttons and popup items; when no cached list
 * exists, a single default fragment fills the screen while the query runs. onResume also fetches a
 * failed-order summary that drives a warning banner.
 */
package com.midero.teaching.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.event.TokenEvent;
import com.midero.uplus.fragment.DetailedCardPackageListFragment;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.FailureOrderSummary;
import com.midero.uplus.model.StudentCardPackageList;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.NoScrollViewPager;
import com.midero.uplus.widget.TitleListPopup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StudentFigureAndPayMainActivity extends BaseActivity {

	private ImageView backView;
	private TextView titleText, rightBtn;
	private RadioButton primaryBalanceRadio, juniorBalanceRadio,
			seniorBalanceRadio;
	private LinearLayout primaryBalanceLayout, juniorBalanceLayout,
			seniorBalanceLayout;
	private LinearLayout warnTipLayout;
	private TextView warnTipText, warnTipCloseText, singlePhaseText, buyCardText;
	private NoScrollViewPager viewPager;
	private ListFragmentPagerAdapter pagerAdapter;

	private String accountId;

	private UserInfo userInfo;

	private DetailedCardPackageListFragment primaryFragment;

	private DetailedCardPackageListFragment juniorFragment;

	private DetailedCardPackageListFragment seniorFragment;

	private DetailedCardPackageListFragment defaultFragment;

	private FrameLayout fragmentContent;

	private LinearLayout singlePhaseLayout, titleLayout;

	/**
	 * Set to true only by a "recharge_completed" TokenEvent; onResume sets it back to false.
	 */
	private boolean rechargeCompleted = false;
	/**
	 * Latest summary delivered to checkFailureOrder; it stays null until a response carries a
	 * "result" object.
	 */
	private FailureOrderSummary failureOrderSummary;

	private boolean isFirstLoad = true;

	/**
	 * Pager pages, rebuilt by setupFragments in the same order as phaseList, so a list index and a
	 * pager position are the same number.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Sorted phase codes with no duplicates. indexOf on this list turns a phase into a pager
	 * position, and gives -1 for a phase that is not present.
	 */
	private List<Integer> phaseList = new ArrayList<Integer>();
	/**
	 * Phase whose page and title should be shown. -1 means none chosen yet, and readers such as
	 * syncRadioSelection replace it with the profile's study phase.
	 */
	private int selectedPhase = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_figure_select_layout);
		// Registering lets onEventMainThread receive TokenEvents; onDestroy unregisters.
		EventBus.getDefault().register(this);
		// userInfo must be set before initSelectedPhase, which falls back to its study phase.
		userInfo = UserInfoManager.getInstance().getUserInfo();
		accountId = userInfo.getAccountId();
		initSelectedPhase();
		// Views must be bound before loadCardPackages and refreshTitle, because both write to
		// them.
		bindViews();
		bindListeners();
		loadCardPackages();
		refreshTitle();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// If dispatchNewIntent handles the intent, nothing else happens. Otherwise the new intent
		// replaces the old one, so initSelectedPhase reads its phase extra, and the screen is
		// rebuilt.
		if (dispatchNewIntent(intent)) {
			return;
		} else {
			setIntent(intent);
			initSelectedPhase();
			bindViews();
			bindListeners();
			loadCardPackages();
			refreshTitle();
		}
	}

	/**
	 * A missing "first_select_phase" extra yields the default -1, and any negative value falls
	 * back to the profile phase. For example, no extra and a profile phase of 141 give
	 * selectedPhase 141.
	 */
	private void initSelectedPhase() {
		selectedPhase = getIntent().getIntExtra("first_select_phase", -1);
		if (selectedPhase < 0) {
			selectedPhase = userInfo.getStudyPhase();
		}
		AppLogger.debug(TAG, "get setPhase firstSelectPhase : " + selectedPhase);
	}

	/**
	 * Only 140, 141 and 142 change the title; any other value leaves the previous text in place.
	 */
	private void setTitleForPhase(int phase) {
		switch (phase) {
		case 140:
			titleText.setText(ResourceCache.getString(R.string.primary_balance));
			break;
		case 141:
			titleText.setText(ResourceCache.getString(R.string.junior_balance));
			break;
		case 142:
			titleText.setText(ResourceCache.getString(R.string.senior_balance));
			break;
		}
	}

	private void refreshTitle() {
		setTitleForPhase(selectedPhase);
	}

	private void bindViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setClickable(true);
		rightBtn = (TextView) findViewById(R.id.general_right_btn);

		fragmentContent = (FrameLayout) findViewById(R.id.fragment_content);
		viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);

		primaryBalanceLayout = (LinearLayout) findViewById(R.id.primary_balance_btn_ll);
		juniorBalanceLayout = (LinearLayout) findViewById(R.id.junior_balance_btn_ll);
		seniorBalanceLayout = (LinearLayout) findViewById(R.id.senior_balance_btn_ll);

		primaryBalanceRadio = (RadioButton) findViewById(R.id.primary_balance_btn);
		juniorBalanceRadio = (RadioButton) findViewById(R.id.junior_balance_btn);
		seniorBalanceRadio = (RadioButton) findViewById(R.id.senior_balance_btn);
		singlePhaseLayout = (LinearLayout) findViewById(R.id.single_phase_layout);
		titleLayout = (LinearLayout) findViewById(R.id.tv_se_title);
		backView = (ImageView) findViewById(R.id.back_view);
		singlePhaseText = (TextView) findViewById(R.id.single_phase_text);
		buyCardText = (TextView) findViewById(R.id.to_buy_card);
		buyCardText.setOnClickListener(this);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(getString(R.string.detail));
		// A new popup is created on every bind, including from onNewIntent, so its item list
		// starts empty and showCardPackages fills it again.
		initPopup();
	}

	private void bindListeners() {
		backView.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		titleText.setOnClickListener(this);
		// Popup items are matched by display text against the same string resources that
		// showCardPackages uses to create them, so the two places must keep the same strings.
		filterPopup
				.setOnItemClickListener(new TitleListPopup.OnMenuItemClickListener() {

					@Override
					public void onMenuItemClick(TitleListPopup.MenuItem menuItem,
							int whichPopupMenuItem) {
						if (menuItem
								.getText()
								.equals(getString(R.string.primary_balance))) {
							selectedPhase = 140;
							// The other two radios are unchecked explicitly here, just as their
							// own check listeners do.
							juniorBalanceRadio.setChecked(false);
							seniorBalanceRadio.setChecked(false);
							switchPage(phaseList
									.indexOf(140));
						} else if (menuItem.getText().equals(
								getString(R.string.junior_balance))) {
							selectedPhase = 141;
							primaryBalanceRadio.setChecked(false);
							seniorBalanceRadio.setChecked(false);
							switchPage(phaseList
									.indexOf(141));
						} else if (menuItem.getText().equals(
								getString(R.string.senior_balance))) {
							selectedPhase = 142;
							juniorBalanceRadio.setChecked(false);
							primaryBalanceRadio.setChecked(false);
							switchPage(phaseList
									.indexOf(142));
						}
						// Runs after every item click, so a text that matches no branch re-applies
						// the title for the unchanged selectedPhase.
						refreshTitle();
					}
				});
	}

	/**
	 * The three banner views are looked up only on the first call, and the close listener is
	 * attached only once.
	 */
	private void updateWarnTip() {
		if (warnTipLayout == null) {
			warnTipLayout = (LinearLayout) findViewById(R.id.warn_tip_layout);
		}
		if (warnTipText == null) {
			warnTipText = (TextView) findViewById(R.id.warn_tip_text);
		}
		if (warnTipCloseText == null) {
			warnTipCloseText = (TextView) findViewById(R.id.warn_tip_close_text);
			warnTipCloseText.setOnClickListener(this);
		}
		// The banner is shown when the summary reports any failed, shut, waiting or in-process
		// order, with the summary's description as its text.
		if ((failureOrderSummary != null && (failureOrderSummary
				.getFailureCount() > 0 || failureOrderSummary.getShutCount() > 0 || failureOrderSummary
				.getWaitCount() > 0)) || failureOrderSummary.getProcess() > 0) {
			warnTipLayout.setVisibility(View.VISIBLE);
			warnTipText.setText(failureOrderSummary.getDes());
			// The close text reads "details", and clicking it in onClick hides the banner and
			// opens DealMyDetailActivity.
			warnTipCloseText.setText(this.getString(R.string.details));
		} else {
			warnTipLayout.setVisibility(View.GONE);
		}
	}

	private void checkFailureOrder() {
		AppLogger.debug(TAG, "Begin to check FailureOrderSummary");
		// The response code is not checked here, and a null "result" leaves the banner as it was.
		StudentManager.getInstance().getFailureOrderSummary(
				new OnResponseListener() {

					@Override
					public void onResponse(NetResponse response) {
						Object netData = response.getData("result");
						if (netData != null) {
							failureOrderSummary = (FailureOrderSummary) netData;
							updateWarnTip();
						}
					}
				});
	}

	private void loadCardPackages() {
		AppLogger.debug(TAG, "Begin to check cardPkgs");
		// A cached list is shown at once. Without one, the placeholder view appears and a query
		// for selectedPhase is sent, whose reply goes to cardPackageListener.
		StudentCardPackageList cardPkgList = StudentManager.getInstance()
				.getCardPackageList(selectedPhase);
		if (cardPkgList != null) {
			showCardPackages(cardPkgList);
		} else {
			showSingleView(selectedPhase);
			StudentManager.getInstance().queryCardsByPhase(
					1, 0, 0, selectedPhase,
					cardPackageListener);
		}
	}

	private void showCardPackages(StudentCardPackageList cardPkgList) {
		if (this.isFinishing()) {
			return;
		}
		if (cardPkgList != null) {
			AppLogger.debug(TAG, "cardPkgList get!");
			// The list is rebuilt from scratch. The profile phase is added first, then each phase
			// whose state flag equals 1; addPhase drops duplicates and sorts. Example: profile
			// phase 141, primary state 1, senior state 0 gives [140, 141], so page 0 is 140 and
			// page 1 is 141.
			phaseList.clear();
			addPhase(userInfo.getStudyPhase());
			if (cardPkgList.getPrimaryState() == 1) {
				addPhase(140);
			}
			if (cardPkgList.getJuniorState() == 1) {
				addPhase(141);
			}
			if (cardPkgList.getSeniorState() == 1) {
				addPhase(142);
			}
			if (phaseList.size() >= 1) {
				setupFragments(phaseList);
			} else {
				AppLogger.debug(TAG, "show single view");
			}
			if (filterPopup != null) {
				// Items are added only when the popup is empty, so a repeat call does not
				// duplicate entries, and their order follows the sorted phaseList.
				if (filterPopup.getItems().size() == 0) {
					for (int i = 0; i < phaseList.size(); i++) {
						switch (phaseList.get(i)) {
						case 140:
							filterPopup.addItem(filterPopup.new MenuItem(null,
									getString(R.string.primary_balance)));
							break;
						case 141:
							filterPopup.addItem(filterPopup.new MenuItem(null,
									getString(R.string.junior_balance)));
							break;
						case 142:
							filterPopup.addItem(filterPopup.new MenuItem(null,
									getString(R.string.senior_balance)));
							break;
						}
					}
				}
				// With exactly one item there is nothing to switch to, so the arrow is removed and
				// the title stops reacting to clicks.
				if (filterPopup.getItems() != null
						&& filterPopup.getItems().size() == 1) {
					titleText.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
					titleText.setClickable(false);
				} else {
					setTitleArrow(false);
					titleText.setClickable(true);
				}
			}

		}
	}

	private void addPhase(int phase) {
		if (!phaseList.contains(phase)) {
			phaseList.add(phase);
		}
		// Sorting after each insert keeps pages in ascending phase order, whatever order the
		// phases were added in.
		Collections.sort(phaseList);
	}

	@SuppressLint("NewApi")
	private void showSingleView(int phase) {
		titleText.setClickable(false);
		if (!isActivityDead()) {
			singlePhaseLayout.setVisibility(View.GONE);
			fragmentContent.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
			viewPager.setVisibility(View.GONE);
			if (phase == 0) {
				phase = userInfo.getStudyPhase();
			}
			switch (phase) {
			case 140:
				singlePhaseText.setText(ResourceCache
						.getString(R.string.primary_balance));
				break;
			case 141:
				singlePhaseText.setText(ResourceCache
						.getString(R.string.junior_balance));
				break;
			case 142:
				singlePhaseText.setText(ResourceCache
						.getString(R.string.senior_balance));
				break;
			default:
				singlePhaseText.setText(ResourceCache
						.getString(R.string.primary_balance));
				break;
			}
			// The default fragment is created once, for the profile's study phase; later calls ask
			// it to reload its local data instead. commitAllowingStateLoss avoids the exception
			// that commit throws once the activity state has been saved.
			if (defaultFragment == null) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();

				defaultFragment = DetailedCardPackageListFragment
						.newInstance(userInfo.getStudyPhase());
				transaction.replace(R.id.fragment_content, defaultFragment);
				transaction.commitAllowingStateLoss();
			} else {
				defaultFragment.loadLocalData();
			}
		}
	}

	@SuppressLint("NewApi")
	private void setupFragments(List<Integer> phaseList) {
		// All three radio layouts are hidden first, and each is shown again only if its phase is
		// in the list. The old adapter's fragments are removed so pages from an earlier list do
		// not stay attached.
		if (!isActivityDead()) {
			singlePhaseLayout.setVisibility(View.GONE);
			fragmentContent.setVisibility(View.GONE);
			titleLayout.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);

			primaryBalanceLayout.setVisibility(View.GONE);
			juniorBalanceLayout.setVisibility(View.GONE);
			seniorBalanceLayout.setVisibility(View.GONE);
			if (pagerAdapter != null) {
				pagerAdapter.removeAllFragments();
			}
			fragments = new ArrayList<Fragment>();
			for (int phase : phaseList) {
				switch (phase) {
				case 140:
					primaryBalanceLayout.setVisibility(View.VISIBLE);
					primaryFragment = DetailedCardPackageListFragment
							.newInstance(140);
					fragments.add(primaryFragment);
					break;
				case 141:
					juniorBalanceLayout.setVisibility(View.VISIBLE);
					juniorFragment = DetailedCardPackageListFragment
							.newInstance(141);
					fragments.add(juniorFragment);
					break;
				case 142:
					seniorBalanceLayout.setVisibility(View.VISIBLE);
					seniorFragment = DetailedCardPackageListFragment
							.newInstance(142);
					fragments.add(seniorFragment);
					break;
				}
			}
			setupPager();
		}
	}

	/**
	 * The order matters: listeners must be bound before syncRadioSelection, whose setChecked(true)
	 * relies on the listener to set selectedPhase and move the pager.
	 */
	private void setupPager() {
		initPagerAdapter();

		bindRadioListeners();
		syncRadioSelection();
	}

	private void initPagerAdapter() {
		AppLogger.debug(TAG, "mFragments size: " + fragments.size());
		pagerAdapter = new ListFragmentPagerAdapter<Fragment>(
				getSupportFragmentManager(), fragments);
		viewPager.setOffscreenPageLimit(0);
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * onCheckedChanged fires only on a real state change. So when the target radio is already
	 * checked, switchPage is called directly instead of relying on its listener.
	 */
	private void syncRadioSelection() {
		int tmpPhase = selectedPhase;
		AppLogger.debug(TAG, "get select phase:" + tmpPhase);
		if (tmpPhase == -1) {
			tmpPhase = userInfo.getStudyPhase();
		}
		switch (tmpPhase) {
		case 140:
			if (!primaryBalanceRadio.isChecked()) {
				primaryBalanceRadio.setChecked(true);
			} else {
				switchPage(phaseList.indexOf(140));
			}
			break;
		case 141:
			if (!juniorBalanceRadio.isChecked()) {
				juniorBalanceRadio.setChecked(true);
			} else {
				switchPage(phaseList.indexOf(141));
			}
			break;
		case 142:
			if (!seniorBalanceRadio.isChecked()) {
				seniorBalanceRadio.setChecked(true);
			} else {
				switchPage(phaseList.indexOf(142));
			}
			break;
		}
	}

	/**
	 * The argument is a pager position, usually phaseList.indexOf(phase). The call does nothing
	 * when the pager is already there, and it jumps without animation.
	 */
	protected void switchPage(int tag) {
		int curPosition = viewPager.getCurrentItem();
		if (curPosition != tag) {
			viewPager.setCurrentItem(tag, false);
			AppLogger.debug(TAG, "switchView tag = " + tag);
			AppLogger.debug(TAG, "switchView curPosition = " + curPosition);
		}
	}

	protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		// Maps the position back to a phase through phaseList. A position past the end gives 0,
		// and then nothing changes. Checking the radio fires its listener, and that listener's
		// switchPage returns early because the pager is already at the position.
		@Override
		public void onPageSelected(int position) {
			AppLogger.debug(TAG, "onPageSelected position = " + position);
			int phase = 0;
			if (phaseList.size() > position) {
				phase = phaseList.get(position);
			}
			switch (phase) {
			case 140:
				primaryBalanceRadio.setChecked(true);
				titleText.setText(getString(R.string.primary_balance));
				break;
			case 141:
				juniorBalanceRadio.setChecked(true);
				titleText.setText(getString(R.string.junior_balance));
				break;
			case 142:
				seniorBalanceRadio.setChecked(true);
				titleText.setText(getString(R.string.senior_balance));
				break;
			}
		}

	};

	/**
	 * Each listener acts only on becoming checked. When a listener unchecks the other radios,
	 * their listeners fire with false and do nothing, so the calls do not recurse.
	 */
	private void bindRadioListeners() {
		primaryBalanceRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							selectedPhase = 140;
							juniorBalanceRadio.setChecked(false);
							seniorBalanceRadio.setChecked(false);
							switchPage(phaseList
									.indexOf(140));
						}
					}
				});

		juniorBalanceRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							selectedPhase = 141;
							primaryBalanceRadio.setChecked(false);
							seniorBalanceRadio.setChecked(false);
							switchPage(phaseList
									.indexOf(141));
						}
					}
				});

		seniorBalanceRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							selectedPhase = 142;
							juniorBalanceRadio.setChecked(false);
							primaryBalanceRadio.setChecked(false);
							switchPage(phaseList
									.indexOf(142));
						}
					}
				});
	}

	/**
	 * The progress indicator is dismissed before the result is checked. On success, the list is
	 * cached under the profile's study phase and then shown. On failure, the toast uses the
	 * response description or the data_loaded_failed string. A successful response with no
	 * "result" changes nothing.
	 */
	private OnResponseListener cardPackageListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			dismissProgress();
			AppLogger.debug(TAG, "dismissProgressDialog");
			if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
				Object netData = response.getData("result");
				if (netData != null) {
					StudentCardPackageList cardPkgList = (StudentCardPackageList) netData;
					StudentManager.getInstance().setCardPackageList(
							userInfo.getStudyPhase(), cardPkgList);
					showCardPackages(cardPkgList);
				}
			} else {
				String toastMsg = NetResponse.getDesc(response,
						getString(R.string.data_loaded_failed));
				showToast(toastMsg);
			}
		}
	};

	/**
	 * super.onClick runs after every case, including ids this switch does not handle.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_txt:
			showPopup(v);
			break;
		case R.id.back_view:
			onBackPressed();
			break;
		case R.id.to_buy_card:
			ActivityNavigator.openPhaseRecharge(this, selectedPhase);
			break;
		case R.id.general_right_btn:
			Intent intent = new Intent();
			intent.setClass(StudentFigureAndPayMainActivity.this,
					DealDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.warn_tip_close_text:
			if (warnTipLayout != null) {
				warnTipLayout.setVisibility(View.GONE);
			}
			Intent wintent = new Intent();
			wintent.setClass(this, DealMyDetailActivity.class);
			startActivity(wintent);
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is only cleared here. The failed-order check runs on every resume, so the
		// banner updates after returning from a recharge or detail screen.
		if (rechargeCompleted) {
			rechargeCompleted = false;
		}
		checkFailureOrder();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The popup is dismissed and set to null so its window does not outlive the activity.
		EventBus.getDefault().unregister(this);
		if (filterPopup != null) {
			filterPopup.dismiss();
		}
		filterPopup = null;
	}

	/**
	 * greenrobot EventBus delivers to methods named onEventMainThread on the main thread. Only the
	 * "recharge_completed" token sets the flag.
	 */
	public void onEventMainThread(TokenEvent tokenEvent) {
		if (tokenEvent.getToken().equals("recharge_completed")) {
			AppLogger.debug(TAG, "Reveive the Recharge complete Event!");
			rechargeCompleted = true;
		}
	}

	private TitleListPopup filterPopup;

	/**
	 * The width comes from a dimension resource converted from px to dp. Dismissing the popup by
	 * any means turns the title arrow back down.
	 */
	private void initPopup() {
		filterPopup = new TitleListPopup(this, UplusUtils.pxToDp(this,
				this.getResources().getDimension(
						R.dimen.popupwindow_red_with)), ViewGroup.LayoutParams.WRAP_CONTENT);
		filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setTitleArrow(false);
			}
		});
	}

	/**
	 * The arrow points up while the popup is open, and the dismiss listener from initPopup turns
	 * it back down.
	 */
	private void showPopup(View v) {
		filterPopup.show(v);
		setTitleArrow(true);
	}

	private void setTitleArrow(boolean up) {
		if (up) {
			titleText.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(R.drawable.arrow_up),
					null);
		} else {
			titleText.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(R.drawable.arrow_bottom),
					null);
		}
	}

}
