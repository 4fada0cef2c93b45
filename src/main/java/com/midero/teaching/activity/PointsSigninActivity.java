/*
 * Hosts a browser page for points sign-in and reacts to messages from the page's JavaScript. It
 * records whether the user signed in and the total points, and on back it posts them as a sticky
 * SinginInfo. It also sends the page the online state from NetStateEvent and the phone-binding
 * mask state. A phone-binding screen opened from a page request reports back through
 * onActivityResult.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.web.BaseBrowserActivity;
import com.midero.uplus.event.NetStateEvent;
import com.midero.uplus.model.SinginInfo;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class PointsSigninActivity extends BaseBrowserActivity implements View.OnClickListener {

	/**
	 * Stays -1 until the page sends a js_msg_total_points message.
	 */
	private int totalPoints = -1;
	private boolean hasSignedIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a sticky registration, the latest NetStateEvent is delivered at once, so the page
		// learns the current online state at startup.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.common_browser_activity);
	}

	@Override
	public void onBackPressed() {
		SinginInfo info = new SinginInfo();
		info.setIfhasSigninAction(hasSignedIn);
		info.setmTotalpoints(totalPoints);
		// Posted as sticky, so a subscriber that registers later still receives the last sign-in
		// result.
		EventBus.getDefault().postSticky(info);
		super.onBackPressed();
	}

	@Override
	protected void onJsMessage(String id, Object content) {
		AppLogger.debug(TAG, "id:"+id+"content:"+content);
		if ("js_msg_bind_phonenumber".equals(id)) {
			showShareDialog();
			// Passing true sends is_bind_DL_show = false to the page while the phone-binding
			// screen opens.
			postBindPhoneMask(true);
		} else if ("js_msg_already_signin".equals(id)) {
			hasSignedIn = true;
		} else if ("js_msg_total_points".equals(id)) {
			// The content must be a Map whose total_points value is an Integer; any other shape
			// throws during the cast or the unboxing.
			totalPoints = (Integer) ((Map) content).get("total_points");
		} else if("js_msg_getNetworkType".equals(id)){

		}
	}

	public void onEventMainThread(NetStateEvent evt){
		// A net type of -1 counts as offline; any other value counts as online.
		updateShareButton(evt.getNetType() != -1);
	}

	private void updateShareButton(boolean isOnline){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("is_online", isOnline);
		AppLogger.debug(TAG,  "发送网络状态:" +
				map);
		callJs("client_msg_isOnline", map);
	}

	private void postBindPhoneMask(boolean isBind) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The flag is inverted: a bound phone means the bind mask should not be shown.
		map.put("is_bind_DL_show", !isBind);
		AppLogger.debug(TAG,  "提醒用户绑定手机遮罩:" +
				map);
		callJs("client_msg_isBindDLShow", map);
	}

	private void showShareDialog() {
		ActivityNavigator.openRegistPhoneForResult(this, getString(R.string.verify_phone_number),getString(R.string.binding_phone_reason_for_signin));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 5004 whose bind_boolean extra is true updates the
		// page; all other results are ignored.
		if (5004 == requestCode && resultCode == RESULT_OK) {
			boolean isBind = data.getBooleanExtra("bind_boolean",false);
			if(isBind)
				postBindPhoneMask(isBind);
		}

	}

}
