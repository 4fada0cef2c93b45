/*
 * Shows an activity page in the shared browser activity and adds three things. First, a share
 * button whose visibility follows the page's reported options. Second, a blackboard drawing
 * fragment that slides over the page. Third, a popup menu. The blackboard keeps its bitmap between
 * openings: hideBlackBoard stores the fragment's bitmap under boardIndex, and showBlackBoard hands
 * it to the next new fragment. Page URLs get the user id and the intent's activity id as one JSON
 * query parameter.
 */
package com.midero.teaching.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.web.BaseBrowserActivity;
import com.midero.teaching.web.MsgAvailableOpt;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UiUtil;
import com.midero.uplus.util.UrlParams;
import com.midero.uplus.widget.blackboard.BlackBoardFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 运营活动页
 */
public class OperationActionAct extends BaseBrowserActivity implements
		View.OnClickListener, BlackBoardFragment.OnCloseListener {

	private View shareButton;

	private ImageView menuAnchor;

	private View shareBorderView;

	private BlackBoardFragment blackBoardFragment;
	PopupWindow menuPopup;
	private ImageView scratchButton;

	/**
	 * Key into boardBitmaps. Nothing in this class changes it, so one drawing slot is kept.
	 */
	private int boardIndex = 0;

	private SparseArray<Bitmap> boardBitmaps = new SparseArray<Bitmap>();

	/**
	 * True from showBlackBoard until hideBlackBoard; lets the back key close the board instead of
	 * the page.
	 */
	private boolean boardShown = false;
	
	private String activityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the id is already present if the base onCreate calls
		// appendCommonParams.
		activityId = getIntent().getStringExtra("ACTIVITY_ID");
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.operation_action_activity);
	}

	@Override
	protected void initViews() {
		super.initViews();
		shareButton = (ImageView) findViewById(R.id.share_btn);
		shareButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Views are compared by reference; after showMenu runs, shareButton points at the menu's
		// share item.
		if (v == scratchButton) {
			StatTracker.sendEvent("167", "c_scratch", "");
			showBlackBoard();
		} else if (v == menuAnchor) {
			showMenu();
		} else if (v == shareButton) {
			requestShare();
		}
	}

	private void showBlackBoard() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		blackBoardFragment = new BlackBoardFragment();
		blackBoardFragment.setOnCloseListener(this);
		// Returns null when nothing was saved, so the first opening starts blank.
		blackBoardFragment.setBitmap(boardBitmaps.get(boardIndex, null));
		ft.setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
		ft.replace(R.id.draft_view, blackBoardFragment);
		// commitAllowingStateLoss lets the transaction go through even after the activity state
		// has been saved.
		ft.commitAllowingStateLoss();
		boardShown = true;
	}

	@Override
	public void hideBlackBoard() {
		if (blackBoardFragment != null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			ft.setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
			ft.remove(blackBoardFragment);
			// Saved before commit while the fragment is still reachable, so the next
			// showBlackBoard restores this drawing.
			boardBitmaps.put(boardIndex, blackBoardFragment.getBitmap());
			ft.commitAllowingStateLoss();
			boardShown = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) while the board is shown closes it and is
		// consumed. Held repeats, and presses with no board shown, go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& boardShown) {
			hideBlackBoard();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected String appendCommonParams(String url) {
		// Builds the user_id and activity_id pair as JSON with JsonUtils.toJsonSafe and appends it
		// under the single query key "parameter". Key order inside the JSON follows HashMap and is
		// not fixed.
		String userId = UserInfoManager.getInstance().getUserInfo().getAccountId();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", userId);
		paramMap.put("activity_id", activityId);
		AppLogger.debug(TAG,"addJsonParams paramMap:"+paramMap);
		String params = JsonUtils.toJsonSafe(paramMap);
		Map<String, String> pageParamMap = new HashMap<String, String>();
		pageParamMap.put("parameter", params);
		return UrlParams.appendQueryParams(url, pageParamMap);
	}

	@Override
	protected void updateButtons(MsgAvailableOpt state) {
		super.updateButtons(state);
		// A null state leaves the share button as it is.
		if(state != null) {
			updateShareButton(state.isShare());
		}
	}
	
	private void updateShareButton(boolean visible) {
		AppLogger.debug(TAG, "updateShareBtn:"+visible);
		if(shareButton != null) {
			if(visible) {
				shareButton.setVisibility(View.VISIBLE);
			} else {
				// Uses INVISIBLE rather than GONE, so the button keeps its place in the layout.
				shareButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	private void showMenu() {
		// The popup is built only on the first call and then reused. Building it also points
		// shareButton at the menu's share item, so later visibility updates and share clicks apply
		// to that item.
		if (menuPopup == null) {
			View menuView = getLayoutInflater().inflate(
					R.layout.operation_action_menu_layout, null);
			int popupWidth = getResources().getDimensionPixelSize(
					R.dimen.setting_pop_window_width);
			int popupHeight = LayoutParams.WRAP_CONTENT;
			menuPopup = new PopupWindow(menuView, popupWidth, popupHeight);
			UiUtil.setupPopupWindow(menuPopup);
			TextView shareItem = (TextView) menuView
					.findViewById(R.id.share_btn);
			shareItem.setOnClickListener(new ShareItemClickListener(this));
			shareButton = shareItem;
			shareBorderView = menuView.findViewById(R.id.border_view_share);
		}
		int x = getResources().getDimensionPixelSize(R.dimen.popup_menu_arrow_up_off);
		// The horizontal offset is the anchor width minus the popup width, which lines up the
		// popup's right edge with the anchor's; a 48 px anchor and 300 px popup give -252. The
		// arrow dimension is passed negated as the vertical offset, lifting the popup up.
		int y = menuAnchor.getWidth()-getResources().getDimensionPixelSize(R.dimen.setting_pop_window_width);
		menuPopup.showAsDropDown(menuAnchor, y, -x);
	}

}
