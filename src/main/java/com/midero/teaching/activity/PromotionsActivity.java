/*
 * Shows the promotions page in the shared browser activity, titled with the
 * preferencial_activities string. Opening it clears PromotionManager's new-promotion flag and
 * saves the current clock time as the last promotion time. Every page URL gets the user id as a
 * JSON value under the "parameter" query key.
 */
package com.midero.teaching.activity;

import android.os.Bundle;

import com.midero.teaching.R;
import com.midero.teaching.web.BaseBrowserActivity;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.manager.PromotionManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UrlParams;

import java.util.HashMap;
import java.util.Map;

public class PromotionsActivity extends BaseBrowserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate on each opening, so the flag is cleared and the saved time is
		// the latest visit.
		PromotionManager.getInstance().hasNewPromotion = false;
		DaoManager.getInstance().getSettingDao().saveLastPromotionTime(ClockTimer.getClockMillis());
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.promotions_activity);
	}

	@Override
	protected void initViews() {
		super.initViews();
		titleView.setText(getString(R.string.preferencial_activities));
	}
	
	@Override
	protected String appendCommonParams(String url) {
		// Uses the same scheme as OperationActionAct but with user_id only; the JSON string from
		// JsonUtils.toJsonSafe is the only value under "parameter".
		String userId = UserInfoManager.getInstance().getUserInfo().getAccountId();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", userId);
		AppLogger.debug(TAG,"addJsonParams paramMap:"+paramMap);
		String params = JsonUtils.toJsonSafe(paramMap);
		Map<String, String> pageParamMap = new HashMap<String, String>();
		pageParamMap.put("parameter", params);
		return UrlParams.appendQueryParams(url, pageParamMap);
	}

}
