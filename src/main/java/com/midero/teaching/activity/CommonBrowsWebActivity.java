/*
 * Browser screen on BaseBrowserActivity that supplies its own layout and turns caching on after
 * the base web setup in onPostInitWeb.
 */
package com.midero.teaching.activity;

import com.midero.teaching.R;
import com.midero.teaching.web.BaseBrowserActivity;

public class CommonBrowsWebActivity extends BaseBrowserActivity {

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.common_browser_activity);
	}
	
	@Override
	protected void onPostInitWeb() {
		super.onPostInitWeb();
		setCacheEnabled(true);
	}
}
