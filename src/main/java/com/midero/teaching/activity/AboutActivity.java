/*
 * Shows the about screen with the app name, the version text, a website link and description text
 * that differs for teachers and students. onCreate reads the current user once, wires the back and
 * website views to onClick, and calls getVersionText. getVersionText also fills the app-name and
 * debug-URL views, so it must run after setContentView. The student check picks which group label
 * is visible and whether the teacher description strings replace the layout's text.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.DeviceInfo;
import com.midero.uplus.util.UplusUtils;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity {

	private View clickableBackView;
	private TextView titleText;
	private UserInfo userInfo;
	private TextView aboutDesText;
	private TextView aboutDes2Text;
	private View websiteView;
	private TextView versionNameText;
	private TextView studentGroupText;
	private TextView teacherGroupText;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Read once at creation; the student check below uses this snapshot, so later profile
		// changes are not reflected until the screen is reopened.
		userInfo = UserInfoManager.getInstance().getUserInfo();
		clickableBackView = findViewById(R.id.back_view);
		clickableBackView.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.about));
		websiteView = findViewById(R.id.ztmomo_url);
		aboutDesText = (TextView) findViewById(R.id.about_des);
		aboutDes2Text = (TextView) findViewById(R.id.about_des2);
		websiteView.setOnClickListener(this);
		versionNameText = (TextView) findViewById(R.id.version_name);
		String reportStr = getVersionText();
		versionNameText.setText(reportStr);
		teacherGroupText = (TextView)findViewById(R.id.teacher_group_text);
		studentGroupText = (TextView)findViewById(R.id.student_group_text);
		// Teachers get both description views rewritten; students keep whatever text the layout
		// defines and only the group labels switch.
		if (!userInfo.isStudent()) {
			aboutDesText.setText(getString(R.string.about_us_teacher_str));
			aboutDes2Text.setText(getString(R.string.about_us_teacher_str2));
			teacherGroupText.setVisibility(View.VISIBLE);
			studentGroupText.setVisibility(View.GONE);
		} else {
			teacherGroupText.setVisibility(View.GONE);
			studentGroupText.setVisibility(View.VISIBLE);
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns the cached version name with a "V" prefix. Non-debug builds drop the last dot
	 * segment, so "2.3.1" gives "V2.3". Debug builds append the debug label and show the server
	 * URL, so "2.3.1" gives "V2.3.1 " plus that label. An empty or null version name is returned
	 * unchanged, with no prefix and no change to the debug view's visibility.
	 */
	public String getVersionText() {
		TextView urlForDebug = (TextView) findViewById(R.id.url_for_debug);
		TextView appNameText = (TextView) findViewById(R.id.app_name_text);
		String appName = getString(R.string.app_name);
		appNameText.setText(appName);
		String versionName = DeviceInfo.getCachedVersionName();
		if (!TextUtils.isEmpty(versionName)) {
			if (AppConfig.DEBUG == false) {// 正式版或测试版
				// Relies on the version name containing a dot; the substring keeps everything
				// before the last one.
				int versionNameLastColon = versionName.lastIndexOf(".");
				versionName = versionName.substring(0, versionNameLastColon);
				urlForDebug.setVisibility(View.GONE);
			} else {// 开发版
				urlForDebug.setVisibility(View.VISIBLE);
				versionName += " " + getString(R.string.debug);
				urlForDebug.setText(AppConfig.serverUrl);
			}
			versionName = "V" + versionName;
		}
		return versionName;
	}

	@Override public void onClick(View v) {
		if (v == clickableBackView) {
			finish();
		} else if (v == websiteView) {
			// The channel ID goes into the query string so the site can tell which distribution
			// channel the visit came from.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example?channel_id=" + UplusUtils.getChannelId()));
			startActivity(intent);
		}
	}

}
