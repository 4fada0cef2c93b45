/*
 * Shows a web page in the common browser layout and reacts to its pretest result script message.
 * The locally cached user's exam count goes up by one, and an automatic login starts with no
 * response listener.
 */
package com.midero.teaching.auth;

import com.midero.teaching.R;
import com.midero.teaching.login.LoginManager;
import com.midero.teaching.web.BaseBrowserActivity;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;

public class TeacherAuthExamActivity extends BaseBrowserActivity{
	

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.common_browser_activity);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(exitAlertContent!=null){
			boolean exitAlertShowing = exitAlertContent.isConfirmAlertActive();
			if(!exitAlertShowing){
				
			}
		}
	}

	@Override
	protected void onJsMessage(String jsAction, Object data) {
		super.onJsMessage(jsAction, data);
		if("js_msg_pretest_result".equals(jsAction)){
			UserInfo locateUserInfo = UserInfoManager.getInstance().getUserInfo();
			if(locateUserInfo!=null){
				locateUserInfo.setExamCount(locateUserInfo.getExamCount()+1);;
			}
			// Runs even when no cached user exists, so the login follows every pretest result
			// message.
			LoginManager.getInstance().autoLogin((OnResponseListener)null);
		}
	}
	
}
