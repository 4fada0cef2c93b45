/*
 * Turns push extras, VIEW intents or URL strings into a Bundle of trimmed string parameters keyed
 * by "open_activity", then starts the matching screen. The extras path returns the extras directly
 * when they already name open_activity. Otherwise parsing goes through
 * getOpenActivityParamsFromUri, which accepts configured-scheme links carrying open_activity and
 * wraps plain http links as a "browser" target. openActivity checks the target against the current
 * user's role with isRightIdentityActivity, then builds an Intent in getOpenActivityIntent and
 * starts it. A null bundle, a rejected role or an unbuildable intent does nothing.
 */
package com.midero.uplus.openactivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.midero.teaching.activity.BuyCardActivity;
import com.midero.teaching.activity.MainActivity;
import com.midero.teaching.activity.MyPreferencialActivity;
import com.midero.teaching.activity.PhaseRechargeActivity;
import com.midero.teaching.activity.StudentFigureAndPayMainActivity;
import com.midero.teaching.activity.TeacherInfoActivity;
import com.midero.teaching.livelesson.activity.LessonDetailActivity;
import com.midero.teaching.messagecenter.activity.MessageChatDetailActivity;
import com.midero.teaching.reservelesson.activity.TeacherReserveLessonTimeSettingActivity;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import java.util.Set;

public class OpenActivityUtils {
	
	/**
	 * Only String extras are kept, with key and value trimmed; other types are dropped. If the
	 * copy names open_activity it is returned as is; otherwise an open_activity_url extra is
	 * parsed as a link. With neither of these, or with no extras, the result is null.
	 */
	public static Bundle getOpenActivityParamsFromIntent(Intent intent) {
		Bundle oldBundle = intent.getExtras();
		if(oldBundle != null && oldBundle.size() > 0) {
			Set<String> keys = oldBundle.keySet();
			Bundle newBundle = new Bundle();
			for(String key : keys) {
				Object valueObj = oldBundle.get(key);
				if(key != null && valueObj != null) {
					if(valueObj instanceof String) {
						String value = valueObj.toString();
						newBundle.putString(key.trim(), value.trim());
					}
				}
			}
			AppLogger.debug("OpenActivityUtils", "getUmengOpenActivityParams oldBundle:" + oldBundle + ",newBundle:" + newBundle);
			String type = newBundle.getString("open_activity");
			if(type != null) {
				return newBundle;
			}else {
				String openActivityUrl = newBundle.getString("open_activity_url");
				if(openActivityUrl != null) {
					return getOpenActivityParamsFromString(openActivityUrl);
				}
			}
		}
		return null;
	}
	
	/**
	 * Only ACTION_VIEW intents that carry data are considered; anything else returns null without
	 * looking at the URI.
	 */
	public static Bundle getOpenActivityParamsFromData(Intent intent) {
		if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			AppLogger.info("OpenActivityUtils", "getOpenActivityParamsFromData:" + UplusUtils.describeIntent(intent));
			return getOpenActivityParamsFromUri(intent.getData());
		}
		return null;
	} 
	
	public static Bundle getOpenActivityParamsFromString(String openActivityUrl) {
		if(!TextUtils.isEmpty(openActivityUrl)) {
			Uri openActivityUri = Uri.parse(openActivityUrl);
			return getOpenActivityParamsFromUri(openActivityUri);
		}
		return null;
	}
	
	/**
	 * Exceptions while reading the URI are logged and give null.
	 */
	public static Bundle getOpenActivityParamsFromUri(Uri uri) {
		AppLogger.debug("OpenActivityUtils", "getOpenActivityParamsFromUri uri:" + uri);
		if(uri != null) {
			try {
				if(OpenActivityConfig.urlScheme.equals(uri.getScheme()) && OpenActivityConfig.urlHost.equals(uri.getHost())) {
					Set<String> keys = uri.getQueryParameterNames();
					Bundle newBundle = new Bundle();
					
					for(String key : keys) {
						String value = uri.getQueryParameter(key);
						// getQueryParameter returns the first value, so a repeated key keeps only
						// its first occurrence.
						if(key != null && value != null) {
							newBundle.putString(key.trim(), value.trim());
						}
					}
					
					AppLogger.debug("OpenActivityUtils", "getOpenActivityParamsFromUri newBundle:" + newBundle);
					String openActivity = newBundle.getString("open_activity");
					if(openActivity != null) {
						return newBundle;
					}
				}else if(UplusUtils.isHttpUrl(uri.toString())) {
					Bundle newBundle = new Bundle();
					newBundle.putString("open_activity", "browser");
					newBundle.putString("url", uri.toString());
					AppLogger.info("OpenActivityUtils", "getOpenActivityParamsFromUri isHttpUrl");
					return newBundle;
				}
			}catch (Exception e) {
				e.printStackTrace();
				AppLogger.debug("OpenActivityUtils", "getOpenActivityParamsFromUri:" + e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Students may open every target except teacher_reserve_time_setting; other users may open
	 * only the five listed. A missing or empty open_activity is rejected for everyone. The bundle
	 * must be non-null, which openActivity checks first.
	 */
	public static boolean isRightIdentityActivity(Bundle bundle) {
		String openActivity = bundle.getString("open_activity");  
		if(!TextUtils.isEmpty(openActivity)) {
			boolean isRight = true;
			if(UplusUtils.isCurrentUserStudent()) {
				switch (openActivity) {
				case "teacher_reserve_time_setting":
					isRight = false;
					break;

				default:
					break;
				}
			}else {
				switch (openActivity) {
				case "browser":
				case "main":
				case "knowledge_share_detail":
				case "teacher_reserve_time_setting":
				case "message_center_chat_detail":
					isRight = true;
					break;
				default:
					isRight = false;
					break;
				}
			}
			if(!isRight) {
				AppLogger.warn("OpenActivityUtils", "isRightIdentityActivity false openActivity:"+ openActivity);
			}
			return isRight;
		}
		return false;
	}

	/**
	 * Known names map to fixed screens. Names that need an id (card_product_detail,
	 * live_lesson_detail, message_center_chat_detail, teacher_home_page) return null when id is
	 * empty, as does browser without a url. Unlisted names are treated as an activity class name.
	 */
	private static Intent getOpenActivityIntent(Activity context, Bundle params) {
		Intent openActivityIntent = null;
		String openActivity = params.getString("open_activity");  
		if(!TextUtils.isEmpty(openActivity)) {
			String url = params.getString("url");
			String id = params.getString("id");
			AppLogger.info("OpenActivityUtils", "getOpenActivityIntent openActivity:" + openActivity);
			switch (openActivity) {
			case "browser":
				if(!TextUtils.isEmpty(url)) {
					openActivityIntent = ActivityNavigator.buildWebPageIntent(context, url, null);
				}
				break;
			case "main":
				openActivityIntent = new Intent(context, MainActivity.class);
				break;
			case "my_coupon": {
				openActivityIntent = new Intent(context, MyPreferencialActivity.class);
				break;
			}
			case "my_card": {
				openActivityIntent = new Intent(context, StudentFigureAndPayMainActivity.class);
				break;
			}	
			case "card_product_list": {
				openActivityIntent = new Intent(context, PhaseRechargeActivity.class);
				break;
			}
			case "card_product_detail": {
				if(!TextUtils.isEmpty(id)) {
					openActivityIntent = new Intent(context, BuyCardActivity.class);
					openActivityIntent.putExtra("product_id", id);
				}
				break;
			} 
			case "live_lesson_detail": {
				if(!TextUtils.isEmpty(id)) {
					openActivityIntent = new Intent(context, LessonDetailActivity.class);
					openActivityIntent.putExtra("live_lesson_id", id);
				}
				break;
			}
			case "teacher_reserve_time_setting": {
				openActivityIntent = new Intent(context, TeacherReserveLessonTimeSettingActivity.class);
				break;
			}
			case "message_center_chat_detail": {
				if(!TextUtils.isEmpty(id)) {
					openActivityIntent = new Intent(context, MessageChatDetailActivity.class);
					openActivityIntent.putExtra("delivery_param_contact_id", id);
				}
				break;
			}
			case "teacher_home_page": {
				if(!TextUtils.isEmpty(id)) {
					openActivityIntent = new Intent(context, TeacherInfoActivity.class);
					String accountId = UserInfoManager.appendMailDomain(id);
					UserInfo userInfo = new UserInfo();
					userInfo.setAccountId(accountId);
					openActivityIntent.putExtra("DATA_USER_INFO", userInfo);
				}
				break;
			}
			default: {
				// The class name is resolved against the calling activity's package.
				// getActivityInfo throws for an unknown class, which leaves activityInfo null and
				// produces no intent.
				ComponentName componentName = new ComponentName(context, openActivity);
				ActivityInfo activityInfo = null;
				try {
					activityInfo = context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_INTENT_FILTERS);
					AppLogger.info("OpenActivityUtils", "activityInfo:" + activityInfo);
				} catch (Exception e) {
					AppLogger.warn("OpenActivityUtils","getOpenActivityIntent Exception:" + e.getMessage());
					e.printStackTrace();
				} 
				// Non-exported activities are refused even when they exist in the package.
				if(activityInfo != null && !activityInfo.exported) {
					AppLogger.warn("OpenActivityUtils", "getOpenActivityIntent activity not exported:" + openActivity);
					activityInfo = null;
				}
				if(activityInfo != null) {
					openActivityIntent = new Intent();
					openActivityIntent.setComponent(componentName);
					// Every link parameter, including open_activity itself, is passed through to
					// the target as an extra.
					openActivityIntent.putExtras(params);
				}
				break;
			}
			}
			if(openActivityIntent == null) {
				AppLogger.warn("OpenActivityUtils", "openActivityIntent is null");
			}
		}
		return openActivityIntent;
	}
	
	public static void openActivity(Activity context, Bundle params) {
		if(params != null && isRightIdentityActivity(params)) {
			Intent openActivityIntent = getOpenActivityIntent(context,params);
			if(openActivityIntent != null) {
				context.startActivity(openActivityIntent);
			}
		}
	}
	
	/**
	 * A null URL does nothing; an empty or unmatched one parses to null, which openActivity
	 * ignores.
	 */
	public static void openActivityFromUrl(Activity context, String openActivityUrl) {
		if(openActivityUrl != null) {
			Bundle params = getOpenActivityParamsFromString(openActivityUrl);
			openActivity(context, params);
		}
	}
}
