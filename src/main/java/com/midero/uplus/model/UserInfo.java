package com.midero.uplus.model;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 用户信息：学生、老师、客服和系统账号共用。
 * The stored fields are the user_account columns of UserInfoDao; the rest come from the server's
 * user JSON (login, teacher lists, chat senders, tutor offers). Unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The saved password's keystore key, cipher and IV length (see getEncryptPwd). */
	private static final String PWD_KEY_ALIAS = "uplus_pwd";
	private static final String PWD_CIPHER = "AES/GCM/NoPadding";
	private static final int PWD_IV_LENGTH = 12;

	/** 身份类型 */
	public static interface IdentityType {
		/** 学生 */
		int STUDENT = 0;
		/** 老师（客服和系统账号也是老师身份，另有标志） */
		int TEACHER = 1;
	}

	/** 默认学段（初中，与 user_account.phaseId 的默认值相同） */
	public static final int DEFAULT_STUDY_PHASE = 141;

	/** trial：试用用户 */
	public static final int TRIAL_YES = 1;
	/** trial：已充值 */
	public static final int TRIAL_PAID = 2;

	/** auth_status：认证通过 */
	public static final int AUTH_STATUS_PASSED = 120;
	/** auth_status：认证通过后重新认证中 */
	public static final int AUTH_STATUS_PASSED_REAUTHING = 125;

	/** 账号id */
	@JsonProperty("user_id")
	private String accountId;

	/** 登录账号 */
	@JsonProperty("account")
	private String account;

	/** 账号类型 */
	@JsonProperty("account_type")
	private int accountType;

	/** 第三方账号id */
	@JsonProperty("open_id")
	private String openId;

	/** 密码，只在本地保存，不随用户信息发出 */
	@JsonIgnore
	private String pwd;

	/** 身份类型，取值见 IdentityType */
	@JsonProperty("identity")
	private int identityType;

	/** 全名 */
	@JsonProperty("full_name")
	private String userName;

	/** 性别，-1 为未设置 */
	@JsonProperty("sex")
	private int sex = -1;

	/** 头像 */
	@JsonProperty("photo_path")
	private String headPortraitUrl;

	@JsonProperty("qq")
	private String qq;

	@JsonProperty("mobile_phone")
	private String phoneNum;

	@JsonProperty("email")
	private String eMail;

	/** 学段 */
	@JsonProperty("phase_id")
	private int studyPhase = DEFAULT_STUDY_PHASE;

	@JsonProperty("phase")
	private String phaseName;

	@JsonProperty("grade_id")
	private int gradeId;

	@JsonProperty("grade")
	private String grade;

	@JsonProperty("school_id")
	private int schoolId;

	@JsonProperty("school_name")
	private String schoolName;

	@JsonProperty("city_id")
	private int cityId;

	/** 所在地区（城市名） */
	@JsonProperty("area")
	private String cityName;

	/** 城市信息，用于列表中的地区显示 */
	@JsonProperty("city")
	private String city;

	/** 账号状态 */
	@JsonProperty("account_status")
	private int accountState;

	@JsonProperty("create_time")
	private long createTime;

	@JsonProperty("last_login_time")
	private long lastLoginTime;

	@JsonProperty("login_times")
	private int loginTimes;

	@JsonProperty("parent_phone")
	private String parentPhoneNum;

	@JsonProperty("parent_email")
	private String parentEMail;

	/** 姓 */
	@JsonProperty("last_name")
	private String lastName;

	/** 教龄 */
	@JsonProperty("work_year")
	private int teachingAge;

	/** 认证状态 */
	@JsonProperty("auth_status")
	private int authStatus;

	/** 主要教授的科目 */
	@JsonProperty("subject_id")
	private int teachingSubject;

	/** 教学特色 */
	@JsonProperty("teaching_feature")
	private String teachingFeature;

	@JsonProperty("trial")
	private int trial;

	@JsonProperty("internship")
	private int internship;

	@JsonProperty("internship_count")
	private int internshipCount;

	@JsonProperty("internship_duration")
	private int internshipDuration;

	/** 认证时的考试次数 */
	@JsonProperty("exam_count")
	private int examCount;

	@JsonProperty("info_check_status")
	private int infoCheckStatus;

	@JsonProperty("info_check_reason")
	private String infoCheckReason;

	@JsonProperty("auth_reason")
	private String authReason;

	/** 是否为客服(1为是) */
	@JsonProperty("customer_service")
	private int customerServiceFlag;

	/** 系统账号 */
	@JsonProperty("is_system")
	private boolean system;

	/** 老师类型，也是老师列表的筛选条件 */
	@JsonProperty("teacher_type")
	private int teacherType;

	/** 在线状态：1、3 空闲，2 忙碌，其它离开 */
	@JsonProperty("presence_type")
	private int presenceType = 3;

	/** 粉丝数 */
	@JsonProperty("fans_count")
	private long fansNum;

	/** 当前用户是否已关注 */
	@JsonProperty("if_been_focus")
	private boolean ifBeenFocus;

	/** 好评分 */
	@JsonProperty("score")
	private float score;

	/** 免费试听老师(1为是) */
	@JsonProperty("exp_status")
	private int expStatus;

	/** 本月辅导时长 */
	@JsonProperty("month_duration")
	private long monthTutorTime;

	/** 总辅导时长 */
	@JsonProperty("total_duration")
	private long totalTutorTime;

	/** 本月收获鲜花数 */
	@JsonProperty("month_flowers")
	private int monthFlowers;

	/** 鲜花总数 */
	@JsonProperty("total_flowers")
	private int totalFlowers;

	/** 本月辅导学生 */
	@JsonProperty("month_student")
	private int monthTutorStudent;

	/** 辅导学生总数 */
	@JsonProperty("total_student")
	private int totalTutorStudent;

	/** 预约课时长 */
	@JsonProperty("tutor_duration")
	private int tutoruration;

	/** 预约课价格 */
	@JsonProperty("tutor_salary")
	private float tutorSalary;

	/** 预约课原价 */
	@JsonProperty("original_price")
	private float originalPrice;

	/** 是否开放预约(1为是) */
	@JsonProperty("reserve_teacher")
	private int reserveTeacher;

	/** 剩余的促销课数 */
	@JsonProperty("promotion_lesson_count")
	private int promotionLessonCount;

	/** 预约课新用户 */
	@JsonProperty("is_new_reserve_user")
	private boolean newReserveUser;

	/** 直播课语音审核是否通过(1为是) */
	@JsonProperty("if_live_lesson_verify")
	private int ifLiveLessonVerify;

	/** 推送别名 */
	@JsonProperty("umeng_alias")
	private String umengAlias;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * The password as kept in the local database: sealed with AES-GCM under a key that the Android
	 * Keystore holds, its IV first, in Base64. Null when unset or when it can't be sealed (no keystore
	 * key before API 23), so the database never holds a password that reads back without the key.
	 */
	@JsonIgnore
	public String getEncryptPwd() {
		if (pwd == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(PWD_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, pwdKey());
			byte[] iv = cipher.getIV();
			byte[] sealed = cipher.doFinal(pwd.getBytes("UTF-8"));
			byte[] stored = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, stored, 0, iv.length);
			System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reverses getEncryptPwd. A value that the keystore key doesn't open leaves the password null.
	 */
	@JsonIgnore
	public void setEncryptPwd(String encryptPwd) {
		if (encryptPwd == null) {
			this.pwd = null;
			return;
		}
		try {
			byte[] stored = Base64.decode(encryptPwd, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(PWD_CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, pwdKey(), new GCMParameterSpec(128, stored, 0, PWD_IV_LENGTH));
			this.pwd = new String(cipher.doFinal(stored, PWD_IV_LENGTH, stored.length - PWD_IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			this.pwd = null;
		}
	}

	/** The Android Keystore's AES key for the saved password, made on first use. */
	private static SecretKey pwdKey() throws GeneralSecurityException, IOException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			throw new GeneralSecurityException("no keystore AES key before API 23");
		}
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (keyStore.containsAlias(PWD_KEY_ALIAS)) {
			return (SecretKey) keyStore.getKey(PWD_KEY_ALIAS, null);
		}
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(PWD_KEY_ALIAS,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
		return generator.generateKey();
	}

	public int getIdentityType() {
		return identityType;
	}

	public void setIdentityType(int identityType) {
		this.identityType = identityType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getHeadPortraitUrl() {
		return headPortraitUrl;
	}

	public void setHeadPortraitUrl(String headPortraitUrl) {
		this.headPortraitUrl = headPortraitUrl;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String geteMail() {
		return eMail;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	public int getStudyPhase() {
		return studyPhase;
	}

	public void setStudyPhase(int studyPhase) {
		this.studyPhase = studyPhase;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public void setPhaseName(String phaseName) {
		this.phaseName = phaseName;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getAccountState() {
		return accountState;
	}

	public void setAccountState(int accountState) {
		this.accountState = accountState;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public int getLoginTimes() {
		return loginTimes;
	}

	public void setLoginTimes(int loginTimes) {
		this.loginTimes = loginTimes;
	}

	public String getParentPhoneNum() {
		return parentPhoneNum;
	}

	public void setParentPhoneNum(String parentPhoneNum) {
		this.parentPhoneNum = parentPhoneNum;
	}

	public String getParentEMail() {
		return parentEMail;
	}

	public void setParentEMail(String parentEMail) {
		this.parentEMail = parentEMail;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public int getTeachingAge() {
		return teachingAge;
	}

	public void setTeachingAge(int teachingAge) {
		this.teachingAge = teachingAge;
	}

	public int getAuthStatus() {
		return authStatus;
	}

	public void setAuthStatus(int authStatus) {
		this.authStatus = authStatus;
	}

	public int getTeachingSubject() {
		return teachingSubject;
	}

	public void setTeachingSubject(int teachingSubject) {
		this.teachingSubject = teachingSubject;
	}

	public String getTeachingFeature() {
		return teachingFeature;
	}

	public void setTeachingFeature(String teachingFeature) {
		this.teachingFeature = teachingFeature;
	}

	public int getTrial() {
		return trial;
	}

	public void setTrial(int trial) {
		this.trial = trial;
	}

	public int getInternship() {
		return internship;
	}

	public void setInternship(int internship) {
		this.internship = internship;
	}

	public int getInternshipCount() {
		return internshipCount;
	}

	public void setInternshipCount(int internshipCount) {
		this.internshipCount = internshipCount;
	}

	public int getInternshipDuration() {
		return internshipDuration;
	}

	public void setInternshipDuration(int internshipDuration) {
		this.internshipDuration = internshipDuration;
	}

	public int getExamCount() {
		return examCount;
	}

	public void setExamCount(int examCount) {
		this.examCount = examCount;
	}

	public int getInfoCheckStatus() {
		return infoCheckStatus;
	}

	public void setInfoCheckStatus(int infoCheckStatus) {
		this.infoCheckStatus = infoCheckStatus;
	}

	public String getInfoCheckReason() {
		return infoCheckReason;
	}

	public void setInfoCheckReason(String infoCheckReason) {
		this.infoCheckReason = infoCheckReason;
	}

	public String getAuthReason() {
		return authReason;
	}

	public void setAuthReason(String authReason) {
		this.authReason = authReason;
	}

	public boolean isSystem() {
		return system;
	}

	public int getTeacherType() {
		return teacherType;
	}

	public void setTeacherType(int teacherType) {
		this.teacherType = teacherType;
	}

	public int getPresenceType() {
		return presenceType;
	}

	public void setPresenceType(int presenceType) {
		this.presenceType = presenceType;
	}

	public long getFansNum() {
		return fansNum;
	}

	public void setFansNum(long fansNum) {
		this.fansNum = fansNum;
	}

	public boolean getIfBeenFocus() {
		return ifBeenFocus;
	}

	public void setIfBeenFocus(boolean ifBeenFocus) {
		this.ifBeenFocus = ifBeenFocus;
	}

	public float getScore() {
		return score;
	}

	public int getExpStatus() {
		return expStatus;
	}

	public long getMonthTutorTime() {
		return monthTutorTime;
	}

	public void setMonthTutorTime(long monthTutorTime) {
		this.monthTutorTime = monthTutorTime;
	}

	public long getTotalTutorTime() {
		return totalTutorTime;
	}

	public void setTotalTutorTime(long totalTutorTime) {
		this.totalTutorTime = totalTutorTime;
	}

	public int getMonthFlowers() {
		return monthFlowers;
	}

	public void setMonthFlowers(int monthFlowers) {
		this.monthFlowers = monthFlowers;
	}

	public int getTotalFlowers() {
		return totalFlowers;
	}

	public void setTotalFlowers(int totalFlowers) {
		this.totalFlowers = totalFlowers;
	}

	public int getMonthTutorStudent() {
		return monthTutorStudent;
	}

	public void setMonthTutorStudent(int monthTutorStudent) {
		this.monthTutorStudent = monthTutorStudent;
	}

	public int getTotalTutorStudent() {
		return totalTutorStudent;
	}

	public void setTotalTutorStudent(int totalTutorStudent) {
		this.totalTutorStudent = totalTutorStudent;
	}

	public int getTutoruration() {
		return tutoruration;
	}

	public float getTutorSalary() {
		return tutorSalary;
	}

	public float getOriginalPrice() {
		return originalPrice;
	}

	public int getReserveTeacher() {
		return reserveTeacher;
	}

	public int getPromotionLessonCount() {
		return promotionLessonCount;
	}

	public boolean isNewReserveUser() {
		return newReserveUser;
	}

	public void setNewReserveUser(boolean newReserveUser) {
		this.newReserveUser = newReserveUser;
	}

	/**
	 * Named like a boolean accessor but returns the int flag; 1 means the voice check passed.
	 */
	public int isIfLiveLessonVerify() {
		return ifLiveLessonVerify;
	}

	public String getUmengAlias() {
		return umengAlias;
	}

	@JsonIgnore
	public boolean isStudent() {
		return identityType == IdentityType.STUDENT;
	}

	/** 是否为客服：customer_service 为 1 */
	@JsonIgnore
	public boolean isCustomerService() {
		return customerServiceFlag == 1;
	}

	/** 已绑定手机号 */
	@JsonIgnore
	public boolean isBindMobile() {
		return phoneNum != null && phoneNum.trim().length() > 0;
	}

	/** 试用学生：trial 为 1 */
	@JsonIgnore
	public boolean isTrialStudent() {
		return isStudent() && trial == TRIAL_YES;
	}

	/** 已充值（VIP）：trial 为 2，充值成功后写入 */
	@JsonIgnore
	public boolean isPayCard() {
		return trial == TRIAL_PAID;
	}

	/** 资料审核通过的老师：info_check_status 30 及以上（30 通过，40/50 为通过后的再次审核） */
	@JsonIgnore
	public boolean isQualifiedTeacher() {
		return identityType == IdentityType.TEACHER && infoCheckStatus >= 30;
	}

	/** 正式老师：认证已通过（auth_status 120，或通过后重新认证中的 125），且不在实习期 */
	@JsonIgnore
	public boolean isFormalTeacher() {
		return identityType == IdentityType.TEACHER
				&& (authStatus == AUTH_STATUS_PASSED || authStatus == AUTH_STATUS_PASSED_REAUTHING)
				&& internship != 1;
	}

	@Override
	public String toString() {
		return "UserInfo [accountId=" + accountId + ", account=" + account + ", accountType=" + accountType
				+ ", identityType=" + identityType + ", userName=" + userName + ", lastName=" + lastName
				+ ", studyPhase=" + studyPhase + ", gradeId=" + gradeId + ", teachingSubject=" + teachingSubject
				+ ", authStatus=" + authStatus + ", infoCheckStatus=" + infoCheckStatus + ", trial=" + trial
				+ ", internship=" + internship + ", presenceType=" + presenceType + ", headPortraitUrl="
				+ headPortraitUrl + "]";
	}
}
