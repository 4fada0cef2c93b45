/*
 * Persists install-wide and per-user flags, counters and addresses in the private
 * SharedPreferences file "uplus_prefer". Most keys start with the value stored under "userId", so
 * each such getter or setter reads that id first, and after setUserId stores a new id they all see
 * a different set of values. Each setter writes through the one shared Editor and then calls
 * commit, so the value is on disk when the setter returns; the boolean that commit returns is
 * dropped. Each getter returns a fixed default when its key is absent.
 */
package com.midero.uplus.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.midero.uplus.model.UserInfo;

import java.util.UUID;

public class AppPreferences {
	private SharedPreferences preferences;
	/**
	 * One Editor, obtained in the constructor, serves every setter; each commit flushes whatever
	 * it holds.
	 */
	private SharedPreferences.Editor editor;
	private Context context;
	private static String firstKey = "first";
	private static String secondKey = "second";

	public AppPreferences(Context context) {
		this.preferences = context.getSharedPreferences("uplus_prefer",
				Context.MODE_PRIVATE);
		this.editor = this.preferences.edit();
		this.context = context;
	}

	/**
	 * The stored id becomes the prefix of the per-user keys below, so calling this switches which
	 * values those methods read and write.
	 */
	public void setUserId(String userId) {
		this.editor.putString("userId", userId);
		this.editor.commit();
	}

	public String getUserId() {
		// Returns the empty string when no id is stored, so per-user keys then consist of their
		// suffix alone, for example "_nickname", and are shared by every session that has no id.
		return this.preferences.getString("userId", "");
	}

	public void setCancelled(boolean result) {
		this.editor.putBoolean("iscancel", result);
		this.editor.commit();
	}

	public boolean isCancelled() {
		return this.preferences.getBoolean("iscancel", false);
	}

	public void setFirstInstall(boolean result) {
		this.editor.putBoolean("FirstInstall", result);
		this.editor.commit();
	}

	public boolean isFirstInstall() {
		// Defaults to true, so a fresh install with no key yet reports itself as the first
		// install.
		return this.preferences.getBoolean("FirstInstall", true);
	}

	public void setVersion(String version) {
		this.editor.putString("version", version);
		this.editor.commit();
	}

	public String getVersion() {
		return this.preferences.getString("version", null);
	}

	public void setFirstValue(String value) {
		this.editor.putString(firstKey, value);
		this.editor.commit();
	}

	public void setSecondValue(String value) {
		this.editor.putString(secondKey, value);
		this.editor.commit();
	}

	/**
	 * Both values fall back to the text "NO" rather than null when unset.
	 */
	public String getFirstValue() {
		return this.preferences.getString(firstKey, "NO");
	}

	public String getSecondValue() {
		return this.preferences.getString(secondKey, "NO");
	}

	public String getHeadPicUri() {
		// For user id "42" this reads the key "42_headPicUri" and returns null when it is absent.
		return this.preferences.getString(getUserId() + "_headPicUri", null);
	}

	/**
	 * A null userInfo makes this a no-op. The key is built from the account id, while getNickname
	 * builds its key from the stored user id, so the read finds this value only when the two ids
	 * are equal.
	 */
	public void setNickname(UserInfo userInfo, String nickname) {
		if (userInfo != null) {
			this.editor.putString(userInfo.getAccountId() + "_nickname",
					nickname);
			this.editor.commit();
		}
	}

	public String getNickname() {
		return this.preferences.getString(
				new StringBuilder(String.valueOf(getUserId())).append(
						"_nickname").toString(), null);
	}

	/**
	 * Returns the stored name, or else a new random UUID string that is not stored here, so each
	 * call made while the key is absent yields a different name.
	 */
	public String getEventDirName() {
		String dirName = this.preferences.getString("uplus_eventDirName", null);
		if (dirName == null) {
			return UUID.randomUUID().toString();
		}
		return dirName;
	}

	/*- - - - -------------common resource db version-------------- - - - -*/

	public int getCommonResourceDbVersion() {
		// Returns 0 when no version has been stored.
		return this.preferences.getInt("commonResourceDbVersion", 0);
	}

	public void setCommonResourceDbVersion(int val) {
		this.editor.putInt("commonResourceDbVersion", val).commit();
	}

	public String getBgType() {
		// Per-user background type, falling back to "day_mode" when absent.
		return this.preferences.getString(getUserId() + "_bgType", "day_mode");
	}

	/* -----------------BEGIN draft---------------- */

	public boolean isFirstToDraft() {
		// Defaults to true: the flag reads as set until setFirstToDraft(false) is stored for this
		// user.
		return this.preferences.getBoolean(getUserId() + "_firstToDraft", true);
	}

	public void setFirstToDraft(boolean result) {
		this.editor.putBoolean(getUserId() + "_firstToDraft", result).commit();
	}

	/* -----------------END draft---------------- */

	/*-- --------------BEGIN setting  ------------ --*/
	public int getSubjectId() {
		// Per-user subject id that falls back to 103 when none is stored.
		return this.preferences.getInt(getUserId() + "_subjectId",
				103);
	}

	/**
	 * The server, file and XMPP addresses are install-wide keys, not prefixed by the user id, and
	 * each falls back to a built-in default; the XMPP default has no scheme, unlike the other two.
	 */
	public String getServerUrl() {
		return this.preferences.getString("serverUrl",
				"http://192.168.0.231");
	}

	public void setServerUrl(String url) {
		this.editor.putString("serverUrl", url).commit();
	}

	public String getFileUrl() {
		return this.preferences.getString("fileUrl",
				"http://192.168.0.233");
	}

	public void setFileUrl(String url) {
		this.editor.putString("fileUrl", url).commit();
	}

	public String getXmppUrl() {
		return this.preferences.getString("xmppUrl",
				"192.168.0.231");
	}

	public void setXmppUrl(String url) {
		this.editor.putString("xmppUrl", url).commit();
	}

	/**
	 *
	 *
	 * @description: 知识分享列表tip
	 * @param result
	 * @returns: void
	 */
	public void setShowKnowledgeShareTopicListTip(boolean result) {
		// The key keeps the spelling "_showKnoledgeShareTopicListTip", and
		// isShowKnowledgeShareTopicListTip reads the same text; the two must change together or
		// saved flags stop being found.
		this.editor.putBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"_showKnoledgeShareTopicListTip").toString(), result)
				.commit();
	}

	//是否拍照

	public boolean isTakePicture() {
		// This key has no underscore after the id, so user id "42" gives "42take_picture".
		return this.preferences.getBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"take_picture").toString(), true);
	}

	public void setTakePicture(boolean result) {
		this.editor.putBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"take_picture").toString(), result).commit();
	}

	/**
	 *
	 *
	 * @description: 教学资料tip
	 * @param result
	 * @returns: void
	 */
	public void setTeachingInfoTip(boolean result) {
		// The setter and getter both use the suffix "_teaching_infoy_tip" exactly as written; keep
		// them identical.
		this.editor.putBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"_teaching_infoy_tip").toString(), result).commit();
	}

	public boolean isTeachingInfoTip() {
		return this.preferences.getBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"_teaching_infoy_tip").toString(), true);
	}

	/**
	 *
	 *
	 * @description: 主面板教学记录tip
	 * @param result
	 * @returns: void
	 */
	public void setMainTeachingHistoryTip(boolean result) {
		this.editor.putBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"_main_teaching_history_tip").toString(), result)
				.commit();
	}

	public boolean isMainTeachingHistoryTip() {
		return this.preferences.getBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"_main_teaching_history_tip").toString(), true);
	}

	/**
	 * Defaults to false, unlike the tip flags here, and the suffix "has_show_promition" is
	 * appended with no underscore.
	 */
	public boolean hasShowPromotion(){
		return this.preferences.getBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"has_show_promition").toString(), false);
	}

	public void setShowPromotion(boolean result){
		this.editor.putBoolean(
				new StringBuilder(String.valueOf(getUserId())).append(
						"has_show_promition").toString(), result).commit();
	}

	/**
	 *
	 *
	 * @description: 知识分享列表引导
	 * @returns: boolean
	 */
	public boolean isShowKnowledgeShareTopicListTip() {
		return this.preferences.getBoolean(
				getUserId() + "_showKnoledgeShareTopicListTip", true);
	}

	/**
	 *
	 *
	 * @description: 知识分享列表添加按钮引导
	 * @param result
	 * @returns: void
	 */
	public void setShowKnowledgeShareTopicListAddBtnTip(boolean result) {
		this.editor.putBoolean(
				getUserId() + "_showKnoledgeShareTopicListAddBtnTip", result)
				.commit();
	}

	public boolean isShowKnowledgeShareTopicListAddBtnTip() {
		return this.preferences.getBoolean(
				getUserId() + "_showKnoledgeShareTopicListAddBtnTip", true);
	}

	/**
	 *
	 *
	 * @description: 知识分享发起引导
	 * @param result
	 * @returns: void
	 */
	public void setShowKnowledgeShareAddTypeTip(boolean result) {
		this.editor.putBoolean(
				getUserId() + "_showKnoledgeShareAddTypeTip", result).commit();
	}

	public boolean isShowKnowledgeShareAddTypeTip() {
		return this.preferences.getBoolean(
				getUserId() + "_showKnoledgeShareAddTypeTip", true);
	}

	/**
	 *
	 *
	 * @description: 录音权限
	 * @param result
	 * @returns: void
	 */
	public void setShowRecordPermissionTip(boolean result) {
		// An install-wide key with no user prefix, so this flag is shared by every account on the
		// device.
		this.editor.putBoolean(
				"showRecordPemissionTip", result).commit();
	}

	public boolean isShowRecordPermissionTip() {
		return this.preferences.getBoolean(
				"showRecordPemissionTip", true);
	}

	/**
	 * This and the three warn-tip getters below return -1 when the key is absent for the current
	 * user, so a stored -1 cannot be told apart from no value.
	 */
	public int getLastAuthStatus() {
		return this.preferences.getInt(
				getUserId() + "_warn_tip_last_auth_status", -1);
	}

	public void setLastAuthStatus(int lastAuthStatus) {
		this.editor.putInt(
				getUserId() + "_warn_tip_last_auth_status", lastAuthStatus).commit();
	}

	public int getLastAuthInfoCheckStatus() {
		return this.preferences.getInt(
				getUserId() + "_warn_tip_last_auth_info_check_status", -1);
	}

	public void setLastAuthInfoCheckStatus(int lastAuthInfoCheckStatus) {
		this.editor.putInt(
				getUserId() + "_warn_tip_last_auth_info_check_status", lastAuthInfoCheckStatus).commit();
	}

	public int getLastInternshipCount() {
		return this.preferences.getInt(
				getUserId() + "_warn_tip_last_internship_count", -1);
	}

	public void setLastInternshipCount(int lastInternshipCount) {
		this.editor.putInt(
				getUserId() + "_warn_tip_last_internship_count", lastInternshipCount).commit();
	}

	public int getLastInternshipStatus() {
		return this.preferences.getInt(
				getUserId() + "_warn_tip_last_internship_status", -1);
	}

	public void setLastInternshipStatus(int lastInternshipStatus) {
		this.editor.putInt(
				getUserId() + "_warn_tip_last_internship_status", lastInternshipStatus).commit();
	}

	public long getReadActivitiesTime() {
		// Returns 0 when no read time has been stored for this user.
		return this.preferences.getLong(
				getUserId() + "_read_activities_time", 0);
	}

	public void setReadActivitiesTime(long lastReadActivitiesTime) {
		this.editor.putLong(
				getUserId() + "_read_activities_time", lastReadActivitiesTime).commit();
	}

	public int getSuccessedPayType() {
		// Falls back to 1 when no pay type has been stored.
		return this.preferences.getInt(
				getUserId() + "_successed_pay_type", 1);
	}

	public void setSuccessedPayType(int successedPayType) {
		this.editor.putInt(
				getUserId() + "_successed_pay_type", successedPayType).commit();
	}

	public String getLastUploadSessionId() {
		// Returns null when this user has no stored session id.
		return this.preferences.getString(
				getUserId() + "_last_upload_session_id", null);
	}

	public void setLastUploadSessionId(String sessionId) {
		this.editor.putString(
				getUserId() + "_last_upload_session_id", sessionId).commit();
	}

	/**
	 * The subject id is appended to the user id with no separator: user id "12" and subject 3 give
	 * the key "123_knowledge_share_gradeid". The getter builds the same key and returns 0 when it
	 * is absent.
	 */
	public void setKnowledgeShareGradeId(int subjectId, int gradeId) {
		this.editor.putInt(
				getUserId() + subjectId + "_knowledge_share_gradeid", gradeId).commit();
	}

	public int getKnowledgeShareGradeId(int subjectId) {
		return this.preferences.getInt(
				getUserId() + subjectId + "_knowledge_share_gradeid", 0);
	}
    /**
     * Per-user int that reads as 0 until a version number is stored.
     */
    public int getDeleteInvalidVersion() {
        return this.preferences.getInt(
                getUserId() + "_deleteInvalidVersion", 0);
    }

    public void setDeleteInvalidVersion(int versionNumber) {
        this.editor.putInt(
                getUserId() + "_deleteInvalidVersion", versionNumber).commit();
    }

	public boolean isTutorOverFocusTeacherTip() {
		return this.preferences.getBoolean(
				getUserId() + "_tutor_over_focus_teacher_tip", true);
	}

	public void setTutorOverFocusTeacherTip(boolean result) {
		this.editor.putBoolean(
				getUserId() + "_tutor_over_focus_teacher_tip", result)
				.commit();
	}
	/**
	 * Keyed by the version text alone, not by user, so each version string has one count shared by
	 * all accounts; a version with no entry reads as 0.
	 */
	public void setUpgradeAutoDownloadFailedCount(String version,int count) {
		this.editor.putInt("upgrade_auto_download_failed_count_"+version,count).commit();
	}
	public int getUpgradeAutoDownloadFailedCount(String version) {
		return this.preferences.getInt("upgrade_auto_download_failed_count_"+version, 0);
	}
	public boolean isFirstOpenEraserMenu() {
		// The suffix follows the id with no underscore, for example "42is_first_open_eraser_menu";
		// absent keys read as true.
		return this.preferences.getBoolean(getUserId()+"is_first_open_eraser_menu", true);
	}
	public void setFirstOpenEraserMenu(boolean result) {
		this.editor.putBoolean(getUserId()+"is_first_open_eraser_menu", result).commit();
    }
	public void setSigninTip(boolean result) {
		this.editor.putBoolean(getUserId() + "_signin_tip", result).commit();
	}
	public boolean isSigninTip() {
		return this.preferences.getBoolean(getUserId() + "_signin_tip",true);
	}
	
	/**
	 * This flag and the two below also default to true and append their suffix to the id with no
	 * underscore.
	 */
	public boolean isIfShowCardDetailAndPlayVideoAtFirst() {
		return this.preferences.getBoolean(getUserId() + "if_show_card_detail_and_play_video_at_first",true);
	}
	public void setIfShowCardDetailAndPlayVideoAtFirst(boolean result) {
		this.editor.putBoolean(getUserId() + "if_show_card_detail_and_play_video_at_first",result).commit();
	}
	
	
	public void setIfShowBalanceAndTeachingHistory(boolean result) {
		this.editor.putBoolean(getUserId() + "if_show_balance_and_teaching_history",result).commit();
	}
	public boolean isIfShowBalanceAndTeachingHistory() {
		return this.preferences.getBoolean(getUserId() + "if_show_balance_and_teaching_history",true);
	}
	public void setIfShowReserveToMessageChat(boolean result) {
		this.editor.putBoolean(getUserId() + "if_show_reserve_to_message_chat",result).commit();
	}
	public boolean isIfShowReserveToMessageChat() {
		return this.preferences.getBoolean(getUserId() + "if_show_reserve_to_message_chat",true);
	}
	
	/**
	 * The key is the user id, fixed text, then the code: user "42" and code "A" give
	 * "42has_auto_showed_advertisement_storeA". An absent key reads as true.
	 */
	public boolean hasAutoShowedAdvertisementStore(String code) {
		return this.preferences.getBoolean(getUserId() + "has_auto_showed_advertisement_store"+code, true);
    }
	public void setAutoShowedAdvertisementStore(String code,boolean result) {
		this.editor.putBoolean(getUserId() + "has_auto_showed_advertisement_store"+code,result).commit();
	}
}
