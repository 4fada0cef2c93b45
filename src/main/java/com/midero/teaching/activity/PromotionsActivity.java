package com.midero.teaching.activity;

import android.os.Bundle;

import com.midero.teaching.R;
import com.midero.teaching.web.BaseBrowserActivity;
import com.midero.uplus.db.DbManager;
import com.midero.uplus.manager.AccountCenter;
import com.midero.uplus.manager.PromotionManager;
import com.midero.uplus.util.JsonUtil;
import com.midero.uplus.util.LogUtil;
import com.midero.uplus.util.TimeUtil;
import com.midero.uplus.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;

public class PromotionsActivity extends BaseBrowserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opening the page marks promotions as seen. The flag is cleared and the current time is
		// saved as the last promotion time.
		PromotionManager.getInstance().hasNewPromotion = false;
		DbManager.getInstance().getSettingDao().saveLastPromotionTime(TimeUtil.currentTime());
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.promotions_activity);
	}

	@Override
	protected void initViews() {
		super.initViews();
		titleView.setText(getString(R.string.preferencial_activities));
	}
	
	@Override
	protected String addJsonParams(String url) {
		// This needs a current account. It uses the same parameter shape as OperationActionAct
		// without activity_id, e.g. parameter={"user_id":"u1"}.
		String userId = AccountCenter.getInstance().getCurrentAccount().getAccountId();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", userId);
		LogUtil.d(TAG,"addJsonParams paramMap:"+paramMap);
		String params = JsonUtil.toJson(paramMap);
		Map<String, String> pageParamMap = new HashMap<String, String>();
		pageParamMap.put("parameter", params);
		return UrlUtil.appendParams(url, pageParamMap);
	}

}
