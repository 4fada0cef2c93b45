/*
 * Sets up the Umeng push agent and keeps its alias and tags in step with the signed-in user.
 * initUmengPush configures and enables the agent. If the agent is already registered, it syncs
 * alias and tags at once, and the register callback repeats the sync after a registration. Both
 * syncs run on BackgroundExecutor, read the current UserInfo when they run, and do nothing when
 * the agent is unregistered or no user is present. Tags come from identity, study phase and, for
 * students only, grade.
 */
package com.midero.uplus.push;

import android.text.TextUtils;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BackgroundExecutor;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;

import java.util.ArrayList;
import java.util.List;

public class UmengPushManager {
	
	/**
	 * Called by the push SDK with the registration id, and triggers the same alias and tag sync as
	 * an already-registered start.
	 */
	private static IUmengRegisterCallback registerCallback = new IUmengRegisterCallback() {
		@Override
		public void onRegistered(String registrationId) {
			AppLogger.info("UmengPushAgent", "Umeng PushAgent onRegistered DeviceToken:" + registrationId);
			updateAlias();
			updateTags();
		}
	};
	
	/**
	 * Identity type 0 gives the student tag; any other value gives the teacher tag.
	 */
	private static String identityTag(UserInfo userInfo) {
		return userInfo.getIdentityType() == 0 ? "identity_student" : "identity_teacher";
	}
	
	/**
	 * Phase codes other than 140, 141 and 142 return null, which updateTags leaves out.
	 */
	private static String phaseTag(UserInfo userInfo) {
		String tag = null;
		int phase = userInfo.getStudyPhase();
		switch (phase) {
		case 140:
			tag = "phase_primary";
			break;
		case 141:
			tag = "phase_junior";
			break;
		case 142:
			tag = "phase_senior";
			break;
		}
		return tag;
	}
	
	/**
	 * Only identity type 0 gets a grade tag, and several ids share one tag: 10026, 162 and 220 all
	 * yield grade_one. Unknown ids return null.
	 */
	private static String gradeTag(UserInfo userInfo) {
		String tag = null;
		if (userInfo.getIdentityType() == 0) {
			int grade = userInfo.getGradeId();
			switch (grade) {
			case 10026:
			case 162:
			case 220:
				tag = "grade_one";
				break;
			case 10027:
			case 163:
			case 221:
				tag = "grade_two";
				break;
			case 10028:
			case 164:
			case 222:
				tag = "grade_three";
				break;
			case 115:
				tag = "grade_four";
				break;
			case 160:
				tag = "grade_five";
				break;
			case 161:
				tag = "grade_six";
				break;
			}
		}
		return tag;
	}
	
	public static void initUmengPush() {
		try {
			PushAgent pushAgent = PushAgent.getInstance(AppContext.sharedContext);
			// The key and secret are set in code only in debug builds, using the admin pair when
			// isAdminServer is true.
			if (AppConfig.DEBUG) {
				if (AppConfig.isAdminServer()) {
					pushAgent.setAppkeyAndSecret("YOUR_UMENG_APPKEY_ADMIN", "YOUR_UMENG_SECRET_ADMIN");
				} else {
					pushAgent.setAppkeyAndSecret("YOUR_UMENG_APPKEY", "YOUR_UMENG_SECRET");
				}
			}
			pushAgent.setDebugMode(AppConfig.DEBUG);
			pushAgent.onAppStart();
			pushAgent.setDisplayNotificationNumber(3);
			AppLogger.info("UmengPushAgent", "initUmengPush info : " + String.format("Umeng PushAgent enabled:%s  isRegistered:%s  DeviceToken:%s SdkVersion:%s",
					pushAgent.isEnabled(), pushAgent.isRegistered(), pushAgent.getRegistrationId(), "2.8.1"));
			AppLogger.info("UmengPushAgent", "Umeng PushAgent appKey : " + pushAgent.getMessageAppkey());
			// When already registered, alias and tags are synced immediately instead of waiting
			// only on the callback.
			if (pushAgent.isRegistered()) {
				updateAlias();
				updateTags();
			}
			pushAgent.enable(registerCallback);
		} catch (Exception e) {
			AppLogger.info("UmengPushAgent", "initUmengPush Exception:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void updateTags() {
		BackgroundExecutor.executeAsync(new Runnable() {

			@Override
			public void run() {
				PushAgent mPushAgent = PushAgent.getInstance(AppContext.sharedContext);
				UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
				try {
					if (mPushAgent.isRegistered()) {
						if (userInfo != null) {
							TagManager tagManager = mPushAgent.getTagManager();
							List<String> oldTagList = tagManager.list();
							AppLogger.info("UmengPushAgent", "updateTags oldTagList:" + oldTagList);
							List<String> newTagList = new ArrayList<String>();
							String identityTag = identityTag(userInfo);
							String phaseTag = phaseTag(userInfo);
							String gradeTag = gradeTag(userInfo);
							if (!TextUtils.isEmpty(identityTag)) {
								newTagList.add(identityTag);
							}
							if (!TextUtils.isEmpty(phaseTag)) {
								newTagList.add(phaseTag);
							}
							if (!TextUtils.isEmpty(gradeTag)) {
								newTagList.add(gradeTag);
							}
							// List equality depends on order, and the new list is always identity,
							// phase, grade. Example: old [identity_student, phase_primary] with a
							// new grade_one gives three entries, so the tags are reset and all
							// three are added.
							if (!newTagList.equals(oldTagList)) {
								AppLogger.info("UmengPushAgent", "updateTags newTagList:" + newTagList);
								// Clearing before adding drops tags left from a previous user,
								// phase or grade.
								tagManager.reset();
								tagManager.add(newTagList.toArray(new String[0]));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLogger.warn("UmengPushAgent", "updateTags Exception:" + e.getMessage());
				}
			}
		});
	}

	private static void updateAlias() {
		BackgroundExecutor.executeAsync(new Runnable(){

			@Override
			public void run() {
				PushAgent mPushAgent = PushAgent.getInstance(AppContext.sharedContext);
				UserInfoManager um = UserInfoManager.getInstance();
				UserInfo userInfo = um.getUserInfo();
				try {
					if (mPushAgent.isRegistered()) {
						if (userInfo != null) {
							String alias = userInfo.getUmengAlias();
							// A null or empty alias becomes ALIAS_INVALID, so addAlias always
							// receives a non-empty value of type umeng.
							if (TextUtils.isEmpty(alias)) {
								alias = "ALIAS_INVALID";
							}
							mPushAgent.addAlias(alias, "umeng");
							AppLogger.info("UmengPushAgent", "updateAlias alias:" + alias);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLogger.warn("UmengPushAgent", "updateAlias Exception:" + e.getMessage());
				}
			}});
	}
}
