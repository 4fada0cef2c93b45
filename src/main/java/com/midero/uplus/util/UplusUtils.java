package com.midero.uplus.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.knowledgeshare.UserInfoMini;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.model.Grade;
import com.midero.uplus.model.OperationAction;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.Subject;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: collections and text checks, unit conversion, toasts
 * and dialog text views, the names of phases, subjects, grades, pay types and lesson states,
 * date ranges, image loader options, channel and process information.
 */
public class UplusUtils {

	private static final String TAG = "UplusUtils";

	/** Manifest meta-data holding the channel id, e.g. "001". */
	private static final String META_CHANNEL_ID = "UMENG_CHANNEL";
	/** Manifest meta-data holding the channel name, e.g. "official". */
	private static final String META_CHANNEL_NAME = "CHANNEL_NAME";
	private static final String DEFAULT_CHANNEL_ID = "001";
	private static final String DEFAULT_CHANNEL_NAME = "official";
	/** Channel names (compared ignoring case) that switch features on or off. */
	private static final String CHANNEL_BEIDOU = "beidou";
	private static final String CHANNEL_BBK = "bbk";
	private static final String CHANNEL_YIKAO = "yikao";

	/** Query parameter that asks the file server for the display-size copy of an image. */
	private static final String VIEW_SUFFIX = "view=1";

	private static final String DOUBLE_SPACE = "  ";

	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	private static final Pattern ASCII_ALNUM_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");
	private static final Pattern CHINESE_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5]+$");
	private static final Pattern LETTER_OR_CHINESE_PATTERN = Pattern
			.compile("^[A-Za-z\\u4e00-\\u9fa5]+$");
	private static final Pattern ID_CARD_PATTERN = Pattern
			.compile("^(\\d{15}|\\d{17}[\\dXx])$");
	private static final int[] ID_CARD_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final char[] ID_CARD_CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	private static String channelId;
	private static String channelName;

	private static DisplayImageOptions studentAvatarOptions;
	private static DisplayImageOptions teacherAvatarOptions;
	private static DisplayImageOptions defaultImageOptions;
	private static DisplayImageOptions noDefaultImageOptions;
	private static DisplayImageOptions rgb565ImageOptions;
	private static DisplayImageOptions contentImageOptions;

	private UplusUtils() {
	}

	// ------------------------------------------------------------------ collections and text

	public static boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isMapEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static <T> boolean isArrayEmpty(T[] array) {
		return array == null || array.length == 0;
	}

	/** Size of the collection, 0 for null. */
	public static int safeListSize(Collection<?> collection) {
		return collection == null ? 0 : collection.size();
	}

	/** The element at index, or null when the list is null or the index is out of range. */
	public static <T> T getItemSafely(List<T> list, int index) {
		if (list == null || index < 0 || index >= list.size()) {
			return null;
		}
		return list.get(index);
	}

	/** True for null, "" and text made only of white space. */
	public static boolean isTextEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isStringBlank(String text) {
		return isTextEmpty(text);
	}

	public static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	public static String getDoubleSpace() {
		return DOUBLE_SPACE;
	}

	/**
	 * Keeps the first maxLength characters and appends "..." when the text is longer; null gives
	 * "".
	 */
	public static String truncateString(String text, int maxLength) {
		if (text == null) {
			return "";
		}
		if (maxLength < 0 || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + "...";
	}

	/**
	 * Counts a character outside ASCII as one word and an ASCII character as half a word, rounded
	 * to the nearest whole number: "ab" is 1, "张三" is 2, "张a" is 2.
	 */
	public static long getWordCount(CharSequence text) {
		if (text == null) {
			return 0;
		}
		double count = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > 0 && c < 127) {
				count += 0.5;
			} else {
				count += 1;
			}
		}
		return Math.round(count);
	}

	/**
	 * Hint for an input limited to maxCount words: empty while more than threshold words are left,
	 * then the words left, and the words over the limit once it is passed.
	 */
	public static CharSequence getWordLimitHint(Context context, CharSequence text, long maxCount, long threshold) {
		long remaining = maxCount - getWordCount(text);
		if (remaining < 0) {
			return context.getString(R.string.word_limit_exceeded, -remaining);
		}
		if (remaining <= threshold) {
			return context.getString(R.string.word_limit_remaining, remaining);
		}
		return "";
	}

	public static boolean isValidMobile(String mobile) {
		return mobile != null && MOBILE_PATTERN.matcher(mobile.trim()).matches();
	}

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/** Letters and digits of ASCII only, at least one character. */
	public static boolean isAsciiAlphanumeric(String text) {
		return text != null && ASCII_ALNUM_PATTERN.matcher(text).matches();
	}

	/** Passwords: ASCII letters and digits only. */
	public static boolean isAlphanumeric(String text) {
		return isAsciiAlphanumeric(text);
	}

	public static boolean isChineseOnly(String text) {
		return text != null && CHINESE_PATTERN.matcher(text).matches();
	}

	public static boolean isLetterOrChinese(CharSequence text) {
		return text != null && LETTER_OR_CHINESE_PATTERN.matcher(text).matches();
	}

	/**
	 * A 15-digit number, or 17 digits and a check character that matches the ISO 7064 checksum
	 * of the first 17.
	 */
	public static boolean isValidIdCard(String number) {
		if (number == null || !ID_CARD_PATTERN.matcher(number).matches()) {
			return false;
		}
		if (number.length() == 15) {
			return true;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (number.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
		}
		return Character.toUpperCase(number.charAt(17)) == ID_CARD_CHECK_CODES[sum % 11];
	}

	/** Account types 0 (e-mail) and 1 (phone) are own accounts; any other value is a third party. */
	public static boolean isNotBinaryValue(int value) {
		return value != 0 && value != 1;
	}

	public static int safeParseInt(String text) {
		if (TextUtils.isEmpty(text)) {
			return 0;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			AppLogger.warn(TAG, "safeParseInt " + text);
			return 0;
		}
	}

	public static boolean isDoubleEqual(double a, double b) {
		return Math.abs(a - b) < 1e-6;
	}

	/** done / total, between 0 and 1; 0 when total is not positive. */
	public static float calculateProgressRatio(float done, float total) {
		if (total <= 0) {
			return 0f;
		}
		float ratio = done / total;
		if (ratio < 0) {
			return 0f;
		}
		return ratio > 1 ? 1f : ratio;
	}

	/** Counts of ten thousand and more are shown in 万 with one decimal: 12345 gives "1.2万". */
	public static String formatCount(long count) {
		if (count < 10000) {
			return String.valueOf(count);
		}
		return NumberFormatUtils.formatOneDecimal(count / 10000f) + "万";
	}

	/** A count that needs more than maxDigits digits shows as all nines and "+": 120, 2 gives "99+". */
	public static String formatNumberWithPlus(int count, int maxDigits) {
		int limit = (int) Math.pow(10, maxDigits) - 1;
		if (count > limit) {
			return limit + "+";
		}
		return String.valueOf(count);
	}

	/** 'a','b','c' for the ids a, b and c, quotes inside an id doubled. */
	public static String joinQuotedStrings(String[] values) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				String value = values[i] == null ? "" : values[i].replace("'", "''");
				sb.append('\'').append(value).append('\'');
			}
		}
		return sb.toString();
	}

	public static boolean isHttpUrl(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** The display-size variant of an image URL. */
	public static String appendViewSuffix(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + VIEW_SUFFIX;
	}

	// ------------------------------------------------------------------ JSON and responses

	/** The object as JSON text (Jackson), null when it cannot be written. */
	public static String entityToJson(Object entity) {
		return JsonUtils.toJsonSafe(entity);
	}

	public static Map<String, Object> parseJsonToMap(String json) {
		return JsonUtils.fromJsonSafe(json, new TypeReference<Map<String, Object>>() {
		});
	}

	/**
	 * Strips the response envelope: when the text is a JSON object with a "body" field, that
	 * field (an object as its JSON text), otherwise the whole text.
	 */
	public static String getBodyContent(String result) {
		if (TextUtils.isEmpty(result)) {
			return result;
		}
		String text = result.trim();
		if (text.startsWith("{")) {
			try {
				JSONObject envelope = new JSONObject(text);
				if (envelope.has("body") && !envelope.isNull("body")) {
					Object body = envelope.get("body");
					return body.toString();
				}
			} catch (Exception e) {
				AppLogger.warn(TAG, "getBodyContent " + e.getMessage());
			}
		}
		return result;
	}

	public static boolean isResponseSuccess(NetResponse response) {
		return NetResponse.isSucess(response);
	}

	/** True when the cached actions differ from the shown ones in count, order or content. */
	public static boolean isOperationActionsChanged(List<OperationAction> oldActions, List<OperationAction> newActions) {
		int oldSize = safeListSize(oldActions);
		int newSize = safeListSize(newActions);
		if (oldSize != newSize) {
			return true;
		}
		for (int i = 0; i < newSize; i++) {
			OperationAction a = oldActions.get(i);
			OperationAction b = newActions.get(i);
			if (a == b) {
				continue;
			}
			if (a == null || b == null) {
				return true;
			}
			if (!TextUtils.equals(a.getActivityId(), b.getActivityId())
					|| !TextUtils.equals(a.getClientBanner(), b.getClientBanner())
					|| !TextUtils.equals(a.getLinkAddress(), b.getLinkAddress())
					|| a.getUpdateTime() != b.getUpdateTime()
					|| a.getBannerImg() != b.getBannerImg()) {
				return true;
			}
		}
		return false;
	}

	public static String describeIntent(Intent intent) {
		if (intent == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("Intent{");
		sb.append("action=").append(intent.getAction());
		sb.append(", data=").append(intent.getDataString());
		sb.append(", component=").append(
				intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
		sb.append(", flags=0x").append(Integer.toHexString(intent.getFlags()));
		Set<String> categories = intent.getCategories();
		if (categories != null) {
			sb.append(", categories=").append(categories);
		}
		sb.append(", extras=").append(describeBundle(intent.getExtras()));
		sb.append('}');
		return sb.toString();
	}

	private static String describeBundle(Bundle bundle) {
		if (bundle == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("{");
		Iterator<String> keys = bundle.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value;
			try {
				value = bundle.get(key);
			} catch (Exception e) {
				value = "?";
			}
			sb.append(key).append('=');
			if (value instanceof Bundle) {
				sb.append(describeBundle((Bundle) value));
			} else {
				sb.append(value);
			}
			if (keys.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.append('}').toString();
	}

	/** Runs the task on the thread pool, so several tasks run side by side; returns the task. */
	@SafeVarargs
	public static <P, T extends AsyncTask<P, ?, ?>> T executeAsyncTask(T task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return task;
	}

	// ------------------------------------------------------------------ user

	private static UserInfo currentUser() {
		return UserInfoManager.getInstance().getUserInfo();
	}

	/** False while nobody is logged in. */
	public static boolean isCurrentUserStudent() {
		UserInfo userInfo = currentUser();
		return userInfo != null && userInfo.isStudent();
	}

	/** Identity type of the logged-in user (0 student, 1 teacher), 0 while nobody is logged in. */
	public static int getCurrentIdentityType() {
		UserInfo userInfo = currentUser();
		return userInfo == null ? 0 : userInfo.getIdentityType();
	}

	/** The account as the user knows it: phone or e-mail, the user name for third-party accounts. */
	public static String getAccountDisplayName(UserInfo userInfo) {
		if (userInfo == null) {
			return "";
		}
		if (isNotBinaryValue(userInfo.getAccountType())) {
			return nullToEmpty(userInfo.getUserName());
		}
		if (!TextUtils.isEmpty(userInfo.getAccount())) {
			return userInfo.getAccount();
		}
		String account = userInfo.getAccountType() == 1 ? userInfo.getPhoneNum() : userInfo.geteMail();
		return nullToEmpty(account);
	}

	/** The short author record of a knowledge-share item as a UserInfo for the teacher page. */
	public static UserInfo convertToUserInfo(UserInfoMini info) {
		if (info == null) {
			return null;
		}
		UserInfo userInfo = new UserInfo();
		userInfo.setAccountId(info.getUserId());
		userInfo.setHeadPortraitUrl(info.getPhotoPath());
		userInfo.setPhaseName(info.getPhase());
		userInfo.setLastName(info.getLastName());
		userInfo.setUserName(info.getFullName());
		userInfo.setIdentityType(info.getIdentity());
		userInfo.setStudyPhase(info.getStudyPhase());
		userInfo.setCityName(info.getArea());
		userInfo.setCity(info.getCity());
		userInfo.setGrade(info.getGrade());
		userInfo.setAccountState(info.getAccountStatus());
		userInfo.setTeachingSubject(info.getSubjectId());
		userInfo.setTeachingAge(info.getWorkYear());
		userInfo.setTeachingFeature(info.getTeachingFeature());
		userInfo.setTotalFlowers(info.getTotalFlowers());
		userInfo.setMonthFlowers(info.getMonthFlowers());
		userInfo.setTotalTutorStudent(info.getTotalStudent());
		userInfo.setMonthTutorStudent(info.getMonthStudent());
		userInfo.setTotalTutorTime(info.getTotalDuration());
		userInfo.setMonthTutorTime(info.getMonthDuration());
		userInfo.setPresenceType(info.getPresenceType());
		userInfo.setFansNum(info.getFansCount());
		userInfo.setIfBeenFocus(info.isFansMe());
		return userInfo;
	}

	// ------------------------------------------------------------------ names

	/** Name of study phase 140, 141 or 142; "" for any other value. */
	public static String getSchoolStageName(int phaseId) {
		for (Phase phase : ChoiceOptions.getPhases(AppContext.sharedContext)) {
			if (phase.getPhaseId() == phaseId) {
				return phase.getPhaseStr();
			}
		}
		return "";
	}

	public static String getStudyPhaseName(int phaseId) {
		return getSchoolStageName(phaseId);
	}

	/** Name of a subject id of the subject pickers; "" for an unknown id. */
	public static String getSubjectName(int subjectId) {
		for (Subject subject : ChoiceOptions.getSubjectsFull(AppContext.sharedContext)) {
			if (subject.getSubjectId() == subjectId) {
				return subject.getSubjectStr();
			}
		}
		switch (subjectId) {
		case 173:
			return ResourceCache.getString(R.string.art);
		case 172:
			return ResourceCache.getString(R.string.music);
		case 10030:
			return ResourceCache.getString(R.string.calligraphy);
		default:
			return "";
		}
	}

	private static List<Grade> getAllGrades() {
		List<Grade> grades = new ArrayList<Grade>();
		grades.addAll(ChoiceOptions.getPrimaryGrades());
		grades.addAll(ChoiceOptions.getJuniorGrades());
		grades.addAll(ChoiceOptions.getSeniorGrades());
		return grades;
	}

	/** Name of a grade id of the grade pickers; "" for an unknown id. */
	public static String getGradeName(int gradeId) {
		for (Grade grade : getAllGrades()) {
			if (grade.getGradeId() == gradeId) {
				return grade.getGradeStr();
			}
		}
		return "";
	}

	/** True for the primary-school grades, the ones that are not mid-school. */
	public static boolean isInSpecialGradeList(int gradeId) {
		for (Grade grade : ChoiceOptions.getPrimaryGrades()) {
			if (grade.getGradeId() == gradeId) {
				return true;
			}
		}
		return false;
	}

	/** Card types 2 (week), 3 (month) and 4 (semester) run for a period instead of by minutes. */
	public static boolean isMatchedStatus(int cardType) {
		return cardType == 2 || cardType == 3 || cardType == 4;
	}

	/** Reserved-lesson states: 1 not started, 2 in class, 3 over, 4 cancelled. */
	public static String getLessonStatusName(int lessonState) {
		switch (lessonState) {
		case 1:
			return ResourceCache.getString(R.string.not_start);
		case 2:
			return ResourceCache.getString(R.string.class_on_show);
		case 3:
			return ResourceCache.getString(R.string.lesson_over);
		case 4:
			return ResourceCache.getString(R.string.lesson_cancel);
		default:
			return "";
		}
	}

	/**
	 * Pay types: 1 Alipay, 2 WeChat, 4 serial number, 5 free, 6 App Store, 7 exchange code, 13 QQ
	 * wallet; "" for any other value.
	 */
	public static String getPayTypeName(int payType) {
		switch (payType) {
		case 1:
			return ResourceCache.getString(R.string.alipay);
		case 2:
			return ResourceCache.getString(R.string.wechat);
		case 4:
			return ResourceCache.getString(R.string.pay_type_serial_num);
		case 5:
			return ResourceCache.getString(R.string.free_pay);
		case 6:
			return ResourceCache.getString(R.string.pay_type_apple);
		case 7:
			return ResourceCache.getString(R.string.pay_type_exchange_code);
		case 13:
			return ResourceCache.getString(R.string.qq_qullet_pay);
		default:
			return "";
		}
	}

	/** The pay type name, followed by the coupon when one was used. */
	public static String getPayTypeNameDetailed(int payType, boolean hasCoupon) {
		String name = getPayTypeName(payType);
		if (!hasCoupon) {
			return name;
		}
		return AppContext.sharedContext.getString(R.string.pay_with_coupon, name);
	}

	public static String getPayTypeDes(int payType, boolean hasCoupon) {
		return getPayTypeNameDetailed(payType, hasCoupon);
	}

	// ------------------------------------------------------------------ dates

	private static String format(String pattern, long timeMillis) {
		return new SimpleDateFormat(pattern, Locale.CHINESE).format(new Date(timeMillis));
	}

	private static boolean isSameDay(long a, long b) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(a);
		Calendar cb = Calendar.getInstance();
		cb.setTimeInMillis(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	private static boolean isSameYear(long a, long b) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(a);
		Calendar cb = Calendar.getInstance();
		cb.setTimeInMillis(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
	}

	private static long now() {
		return ClockTimer.getClockMillis();
	}

	private static String formatRange(String datePattern, long begin, long end) {
		String start = format(datePattern + " HH:mm", begin);
		if (isSameDay(begin, end)) {
			return start + "-" + format("HH:mm", end);
		}
		return start + "-" + format(datePattern + " HH:mm", end);
	}

	/** "5月3日 周五 14:00-15:00" with the weekday, "5月3日 14:00-15:00" without. */
	public static String formatTimeRange(long begin, long end, boolean showWeekday) {
		return formatRange(showWeekday ? "M月d日 EE" : "M月d日", begin, end);
	}

	public static String formatTimeRangeSimple(long begin, long end) {
		return formatTimeRange(begin, end, false);
	}

	/** As formatTimeRange, with the year: "2016年5月3日 14:00-15:00". */
	public static String formatDateTimeRange(long begin, long end, boolean showWeekday) {
		return formatRange(showWeekday ? "yyyy年M月d日 EE" : "yyyy年M月d日", begin, end);
	}

	public static String formatDateTimeRange(long begin, long end) {
		return formatDateTimeRange(begin, end, false);
	}

	/** "2016-05-03 14:00-15:00". */
	public static String formatLessonTime(long begin, long end) {
		return formatRange("yyyy-MM-dd", begin, end);
	}

	public static String formatPayTime(long timeMillis) {
		return format("yyyy-MM-dd HH:mm", timeMillis);
	}

	public static String formatRefundTime(long timeMillis) {
		return format("yyyy-MM-dd HH:mm", timeMillis);
	}

	/** Chat headers: "14:05" today, "昨天 14:05", "5月3日 14:05" this year, else with the year. */
	public static String formatSmartDate(long timeMillis) {
		long now = now();
		if (isSameDay(timeMillis, now)) {
			return format("HH:mm", timeMillis);
		}
		if (isSameDay(timeMillis, now - 24 * 3600 * 1000L)) {
			return "昨天 " + format("HH:mm", timeMillis);
		}
		if (isSameYear(timeMillis, now)) {
			return format("M月d日 HH:mm", timeMillis);
		}
		return format("yyyy年M月d日 HH:mm", timeMillis);
	}

	/** Contact rows: "14:05" today, "昨天", "5-3" this year, else "15-05-03". */
	public static String formatSmartDateShort(long timeMillis) {
		long now = now();
		if (isSameDay(timeMillis, now)) {
			return format("HH:mm", timeMillis);
		}
		if (isSameDay(timeMillis, now - 24 * 3600 * 1000L)) {
			return "昨天";
		}
		if (isSameYear(timeMillis, now)) {
			return format("M-d", timeMillis);
		}
		return format("yy-MM-dd", timeMillis);
	}

	/** History rows: "今天 14:05", "昨天 14:05", else "5月3日 14:05" (with the year in other years). */
	public static String formatSmartDateTime(long timeMillis) {
		long now = now();
		if (isSameDay(timeMillis, now)) {
			return "今天 " + format("HH:mm", timeMillis);
		}
		if (isSameDay(timeMillis, now - 24 * 3600 * 1000L)) {
			return "昨天 " + format("HH:mm", timeMillis);
		}
		if (isSameYear(timeMillis, now)) {
			return format("M月d日 HH:mm", timeMillis);
		}
		return format("yyyy年M月d日 HH:mm", timeMillis);
	}

	/**
	 * Time since the given moment in seconds: "刚刚" under a minute, then minutes, hours, "昨天",
	 * and the date from the second day on.
	 */
	public static String formatRelativeTime(long timeSeconds) {
		long timeMillis = timeSeconds * 1000L;
		long now = now();
		long diff = (now - timeMillis) / 1000L;
		if (diff < 60) {
			return "刚刚";
		}
		if (diff < 3600) {
			return (diff / 60) + "分钟前";
		}
		if (isSameDay(timeMillis, now)) {
			return (diff / 3600) + "小时前";
		}
		if (isSameDay(timeMillis, now - 24 * 3600 * 1000L)) {
			return "昨天";
		}
		if (isSameYear(timeMillis, now)) {
			return format("M月d日", timeMillis);
		}
		return format("yyyy年M月d日", timeMillis);
	}

	/** A duration in seconds: "1小时5分钟", "25分钟", "40秒". */
	public static String formatDuration(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		if (hours > 0) {
			return minutes > 0 ? hours + "小时" + minutes + "分钟" : hours + "小时";
		}
		if (minutes > 0) {
			return minutes + "分钟";
		}
		return seconds + "秒";
	}

	// ------------------------------------------------------------------ screen and units

	public static Resources getAppResources() {
		return AppContext.sharedContext.getResources();
	}

	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dip2px(Context context, float dp) {
		return dpToPx(context, dp);
	}

	public static int pxToDp(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Stores the screen size in AppConfig (screenWidth the width, screenHeight the height,
	 * sScreenWidth and sScreenHeight the short and the long side) and
	 * returns the status bar height in pixels.
	 */
	public static int initScreen(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		AppConfig.screenWidth = width;
		AppConfig.screenHeight = height;
		AppConfig.sScreenWidth = Math.min(width, height);
		AppConfig.sScreenHeight = Math.max(width, height);
		int statusBarHeight = 0;
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(resId);
		}
		if (statusBarHeight <= 0) {
			statusBarHeight = dpToPx(context, 25);
		}
		AppLogger.info(TAG, "initScreen " + width + "x" + height + ", statusBar:" + statusBarHeight);
		return statusBarHeight;
	}

	// ------------------------------------------------------------------ views

	private static TextView createDialogTextView(String text, Context context, int gravity) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setGravity(gravity);
		textView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setLineSpacing(0, 1.2f);
		int h = dpToPx(context, 20);
		int v = dpToPx(context, 15);
		textView.setPadding(h, v, h, v);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return textView;
	}

	/** Dialog body text, left aligned. */
	public static TextView createLeftTextView(String text, Context context) {
		return createDialogTextView(text, context, Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	/** Dialog body text, centred. */
	public static TextView createCenterTextView(String text, Context context) {
		return createDialogTextView(text, context, Gravity.CENTER);
	}

	public static TextView formatDialogMessage(String text, Context context) {
		return createLeftTextView(text, context);
	}

	/** Enables or disables the view and, for a group, every view inside it. */
	public static void setViewEnabled(View view, boolean enabled) {
		if (view == null) {
			return;
		}
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewEnabled(group.getChildAt(i), enabled);
			}
		}
	}

	/** Lets a tap anywhere on the view's parent reach the view. */
	public static void delegateClickToParent(final View view) {
		if (view == null || !(view.getParent() instanceof View)) {
			return;
		}
		final View parent = (View) view.getParent();
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect(0, 0, parent.getWidth(), parent.getHeight());
				parent.setTouchDelegate(new TouchDelegate(bounds, view));
			}
		});
	}

	public static void moveCursorToEnd(EditText editText) {
		if (editText == null) {
			return;
		}
		Editable text = editText.getText();
		editText.setSelection(text == null ? 0 : text.length());
	}

	/** True when the event lies outside the view's area on screen (or the view is not shown). */
	public static boolean isTouchOutside(View view, MotionEvent event) {
		if (view == null || event == null || view.getVisibility() != View.VISIBLE) {
			return true;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = event.getRawX();
		float y = event.getRawY();
		return x < location[0] || x > location[0] + view.getWidth()
				|| y < location[1] || y > location[1] + view.getHeight();
	}

	/** Hides the soft keyboard shown for the view; true when it was shown. */
	public static boolean hideSoftInput(Context context, View view) {
		if (context == null || view == null) {
			return false;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void toggleSoftInput(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/** Puts the current user's default head (student or teacher) into the image view. */
	public static void setDefaultAvatar(ImageView imageView) {
		if (imageView != null) {
			imageView.setImageResource(isCurrentUserStudent() ? R.drawable.ico_student_default
					: R.drawable.ico_teacher_default);
		}
	}

	/** Price text from the format resource, struck through: 12.5 gives e.g. "原价12.5". */
	public static void setStrikePriceText(TextView textView, float price, int formatResId) {
		if (textView == null) {
			return;
		}
		textView.setText(textView.getContext().getString(formatResId, TimeFormatter.formatDecimal(price)));
		textView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	/** Text colours for the normal, pressed, focused and disabled states. */
	public static ColorStateList createTextColorStateList(int normal, int pressed, int focused, int disabled) {
		int[][] states = new int[][] {
				{ android.R.attr.state_pressed, android.R.attr.state_enabled },
				{ android.R.attr.state_enabled, android.R.attr.state_focused },
				{ android.R.attr.state_enabled },
				{ android.R.attr.state_focused },
				{ -android.R.attr.state_enabled },
				{} };
		int[] colors = new int[] { pressed, focused, normal, focused, disabled, normal };
		return new ColorStateList(states, colors);
	}

	/**
	 * The text with each "@" replaced, in order, by the next drawable as an image; an "@" without
	 * a drawable left stays text. A drawable without bounds gets its intrinsic size.
	 */
	public static SpannableStringBuilder addDrawableSpans(String text, Drawable[] drawables) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		if (drawables == null) {
			return builder;
		}
		int index = 0;
		for (int i = 0; i < builder.length() && index < drawables.length; i++) {
			if (builder.charAt(i) != '@') {
				continue;
			}
			Drawable drawable = drawables[index++];
			if (drawable == null) {
				continue;
			}
			if (drawable.getBounds().isEmpty()) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), i, i + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	public static Bitmap decodeBitmapFromRaw(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	// ------------------------------------------------------------------ toasts

	private static void showToast(final String message, final int duration, final boolean large) {
		if (TextUtils.isEmpty(message) || AppContext.sharedContext == null) {
			return;
		}
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Context context = AppContext.sharedContext;
				Toast toast;
				if (large) {
					toast = new Toast(context);
					TextView textView = new TextView(context);
					textView.setText(message);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					textView.setTextColor(Color.WHITE);
					textView.setBackgroundDrawable(new ColorDrawable(0xcc000000));
					int padding = dpToPx(context, 16);
					textView.setPadding(padding, padding, padding, padding);
					toast.setView(textView);
					toast.setDuration(duration);
				} else {
					toast = Toast.makeText(context, message, duration);
				}
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public static void showCenterToast(String message) {
		showToast(message, Toast.LENGTH_SHORT, false);
	}

	public static void showCenterLongToast(String message) {
		showToast(message, Toast.LENGTH_LONG, false);
	}

	public static void showCenterLargeToast(String message) {
		showToast(message, Toast.LENGTH_LONG, true);
	}

	// ------------------------------------------------------------------ image loader options

	private static DisplayImageOptions buildOptions(int defaultResId, Bitmap.Config config) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(config);
		if (defaultResId != 0) {
			builder.showImageOnLoading(defaultResId)
					.showImageForEmptyUri(defaultResId)
					.showImageOnFail(defaultResId);
		}
		return builder.build();
	}

	/** Head images with the student or the teacher default head while loading and on failure. */
	public static synchronized DisplayImageOptions getAvatarOptions(boolean isStudent) {
		if (isStudent) {
			if (studentAvatarOptions == null) {
				studentAvatarOptions = buildOptions(R.drawable.ico_student_default, Bitmap.Config.RGB_565);
			}
			return studentAvatarOptions;
		}
		if (teacherAvatarOptions == null) {
			teacherAvatarOptions = buildOptions(R.drawable.ico_teacher_default, Bitmap.Config.RGB_565);
		}
		return teacherAvatarOptions;
	}

	public static DisplayImageOptions getDisplayImageOptions(boolean isStudent) {
		return getAvatarOptions(isStudent);
	}

	public static DisplayImageOptions createDisplayOptions(boolean isStudent) {
		return getAvatarOptions(isStudent);
	}

	/** Heads of the other side: teachers for a student, students for a teacher. */
	public static DisplayImageOptions getAvatarOptionsByRole() {
		return getAvatarOptions(!isCurrentUserStudent());
	}

	public static synchronized DisplayImageOptions getDefaultImageOptions() {
		if (defaultImageOptions == null) {
			defaultImageOptions = buildOptions(R.drawable.ico_teacher_default, Bitmap.Config.ARGB_8888);
		}
		return defaultImageOptions;
	}

	/** No placeholder: the view keeps what it shows until the image arrives. */
	public static synchronized DisplayImageOptions getNoDefaultImageOptions() {
		if (noDefaultImageOptions == null) {
			noDefaultImageOptions = buildOptions(0, Bitmap.Config.ARGB_8888);
		}
		return noDefaultImageOptions;
	}

	public static DisplayImageOptions getAdImageOptions() {
		return getNoDefaultImageOptions();
	}

	public static DisplayImageOptions getRechargeImageOptions() {
		return getNoDefaultImageOptions();
	}

	/** Banners: no placeholder, decoded as RGB_565 to halve the memory. */
	public static synchronized DisplayImageOptions getRgb565ImageOptions() {
		if (rgb565ImageOptions == null) {
			rgb565ImageOptions = buildOptions(0, Bitmap.Config.RGB_565);
		}
		return rgb565ImageOptions;
	}

	/** Content pictures: a light grey box while loading. */
	public static synchronized DisplayImageOptions getKnowledgeShareImageOptions() {
		if (contentImageOptions == null) {
			Drawable placeholder = new ColorDrawable(0xffeeeeee);
			contentImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.showImageOnLoading(placeholder)
					.showImageForEmptyUri(placeholder)
					.showImageOnFail(placeholder)
					.build();
		}
		return contentImageOptions;
	}

	// ------------------------------------------------------------------ device, process, channel

	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Mounted and writable. */
	public static boolean isSdCardReady() {
		if (!isSdCardMounted()) {
			return false;
		}
		java.io.File dir = Environment.getExternalStorageDirectory();
		return dir != null && dir.canWrite();
	}

	/** True while one of the app's activities is resumed. */
	public static boolean isAppInForeground() {
		return AppActivityManager.getInstance().getBaseActivity() != null;
	}

	/** True in the app's main process, whose name is the package name. */
	public static boolean isMainProcess() {
		Context context = AppContext.sharedContext;
		if (context == null) {
			return true;
		}
		String processName = getCurrentProcessName(context);
		AppLogger.info(TAG, "isMainProcess processName:" + processName);
		return TextUtils.isEmpty(processName) || processName.equals(context.getPackageName());
	}

	private static String getCurrentProcessName(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String name = Application.getProcessName();
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes != null) {
				int pid = Process.myPid();
				for (ActivityManager.RunningAppProcessInfo info : processes) {
					if (info.pid == pid) {
						return info.processName;
					}
				}
			}
		}
		return null;
	}

	private static String readMetaData(String key) {
		Context context = AppContext.sharedContext;
		if (context == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null) {
				return null;
			}
			Object value = info.metaData.get(key);
			if (value instanceof Integer) {
				// aapt stores a digits-only value such as "002" as the number 2.
				return String.format(Locale.US, "%03d", (Integer) value);
			}
			return value == null ? null : value.toString();
		} catch (Exception e) {
			AppLogger.warn(TAG, "readMetaData " + key + ":" + e.getMessage());
			return null;
		}
	}

	/** The channel id from the manifest meta-data UMENG_CHANNEL, "001" when absent. */
	public static synchronized String getChannelId() {
		if (channelId == null) {
			String value = readMetaData(META_CHANNEL_ID);
			if (TextUtils.isEmpty(value)) {
				if (AppContext.sharedContext == null) {
					return DEFAULT_CHANNEL_ID;
				}
				value = DEFAULT_CHANNEL_ID;
			}
			channelId = value;
		}
		return channelId;
	}

	/** The channel name from the manifest meta-data CHANNEL_NAME, "official" when absent. */
	public static synchronized String getChannelName() {
		if (channelName == null) {
			String value = readMetaData(META_CHANNEL_NAME);
			if (TextUtils.isEmpty(value)) {
				if (AppContext.sharedContext == null) {
					return DEFAULT_CHANNEL_NAME;
				}
				value = DEFAULT_CHANNEL_NAME;
			}
			channelName = value;
		}
		return channelName;
	}

	public static boolean isBeiDouChannel() {
		return CHANNEL_BEIDOU.equalsIgnoreCase(getChannelName());
	}

	public static boolean isBbkChannel() {
		return CHANNEL_BBK.equalsIgnoreCase(getChannelName());
	}

	/** The YiKao edition adds art, music and calligraphy teachers. */
	public static boolean isYiKaoCustomization() {
		return CHANNEL_YIKAO.equalsIgnoreCase(getChannelName());
	}
}
