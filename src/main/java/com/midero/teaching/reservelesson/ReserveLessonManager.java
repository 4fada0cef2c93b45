/*
 * Keeps the signed-in user's tutoring-lesson state and builds the lesson requests this screen
 * sends. Each request is an HTTP call named by a "serviceId" with a JSON "param" body, plus a
 * parser that fills the NetResponse before the listener runs. One shared instance holds
 * per-account lesson lists, the lesson length, openable hours, banner state and whether the user
 * is near a live reserved lesson. fetchLessonsInRange writes those fields from server replies, and
 * updateLessonState and refreshInLessonTime read them back. Static helpers filter lessons by day
 * and set bit flags on CalendarDay objects for the calendar view; release drops the instance, so
 * the next getInstance starts with empty caches.
 */
package com.midero.teaching.reservelesson;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.view.View;

import com.fasterxml.jackson.core.type.TypeReference;
import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.teaching.calendar.CalendarDay;
import com.midero.teaching.calendar.CalendarUtils;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.ReserveLessonInfos;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.Throttler;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveLessonManager {
    /**
     * Public and created lazily by getInstance; release sets it back to null.
     */
    public static ReserveLessonManager instance;

    private static final String TAG = ReserveLessonManager.class.getSimpleName();

    private boolean pending = false;
    public boolean reserveEnabled = false;
    /**
     * Public, so callers can set it directly; getFilter fills it with defaults only while it is
     * null.
     */
    public ReserveLessonStatus filter;
    /**
     * Written from is_show_banner by the month fetch and by saveLessons, never by the plain range
     * fetch.
     */
    private boolean showBanner;

    /**
     * Lesson lists keyed by buildCacheKey, e.g. "student_3" or "teacher_-1"; -1 is the buy state
     * used by the default getters and setters.
     */
    private Map<String, List<ReserveLessonInfo>> lessonsByKey = new HashMap<String, List<ReserveLessonInfo>>();
    /**
     * Gates refreshLessonsThrottled with a 60,000 ms (one minute) window; release cancels it.
     */
    private Throttler refreshThrottle = new Throttler(1000L * 60);

    /**
     * Null until a reply carries a parseable "openable_hours" list; a later value that fails to
     * parse leaves the previous list in place.
     */
    private List<Integer> openableHours;

    /**
     * True while the current time lies inside the widened window of a cached lesson in state 2;
     * only refreshInLessonTime changes it.
     */
    private boolean inLessonTime = false;
    /**
     * Last fetched lesson list per account id, holding up to five accounts; storing a sixth evicts
     * the least recently used one.
     */
    private LruCache<String, List<ReserveLessonInfo>> recentLessonsCache = new LruCache<String, List<ReserveLessonInfo>>(5);

    /**
     * Stays 0 until a reply reports a positive "class_duration".
     */
    private int lessonDuration = 0;
    private String bannerText = "";

    /**
     * Creates the instance on first call and again after release; no locking is used.
     */
    public static ReserveLessonManager getInstance() {
        if (instance == null) {
            instance = new ReserveLessonManager();
        }
        return instance;
    }

    public boolean getReserveEnabled() {
        return reserveEnabled;
    }

    public void setReserveEnabled(boolean reserveEnabled) {
        this.reserveEnabled = reserveEnabled;
    }

    public boolean getPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Builds the default filter on first use: buy state from the user's study phase, operate 2,
     * state 0. Calling setFilter(null) makes the next call rebuild it.
     */
    public ReserveLessonStatus getFilter() {
        if (filter == null) {
            filter = new ReserveLessonStatus();
            filter.setBuyState(UserInfoManager.getInstance().getStudyPhase());
            filter.setLessonOperate(2);
            filter.setState(0);
        }
        return filter;
    }

    public void setFilter(ReserveLessonStatus f) {
        this.filter = f;
    }

    /**
     * The role prefix is read at call time, so student and teacher lists never share a key:
     * buyState 2 gives "student_2" or "teacher_2".
     */
    private String buildCacheKey(int buyState) {
        StringBuilder sb = new StringBuilder();
        if (UplusUtils.isCurrentUserStudent()) sb.append("student");
        else sb.append("teacher");
        sb.append("_");
        sb.append(buyState);
        return sb.toString();
    }

    /**
     * Never returns null: a missing entry is created empty and stored, so items added to the
     * returned list stay in the map.
     */
    public List<ReserveLessonInfo> getLessonsOf(int buyState) {
        String key = buildCacheKey(buyState);
        List<ReserveLessonInfo> curLessons = lessonsByKey.get(key);
        if (curLessons == null) {
            curLessons = new ArrayList<ReserveLessonInfo>();
            lessonsByKey.put(key, curLessons);
        }
        return curLessons;
    }

    /**
     * Replaces the entry under the key; the passed list object itself is stored, so later edits to
     * it show through getLessonsOf.
     */
    public void setLessons(List<ReserveLessonInfo> curLessons, int buyState) {
        String key = buildCacheKey(buyState);
        lessonsByKey.put(key, curLessons);
    }

    public List<ReserveLessonInfo> getDefaultLessons() {
        return getLessonsOf(-1);
    }

    public void setDefaultLessons(List<ReserveLessonInfo> curLessons) {
        setLessons(curLessons, -1);
    }


    /**
     * Fetches one page of the student's reserved lessons; mode, start and count go out as
     * paginate_zone, paginate_id and paginate_count.
     */
    public NetRequest fetchStudentReservedLessons(int mode, String start, int count, OnResponseListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("paginate_zone", mode);
        map.put("paginate_id", start);
        map.put("paginate_count", count);
        ParamEntity param = new ParamEntity();
        param.setParamters(map);
        // ParamEntity wraps the map and is serialized to JSON, sent as the "param" field next to
        // serviceId.
        String json = UplusUtils.entityToJson(param);
        RequestParams p = new RequestParams();
        p.put("serviceId", "reserved_tutor_student_mine");
        p.put("param", json);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(p);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObj,
                                     NetResponse response) throws JSONException {
                AppLogger.debug(TAG, response.toString());
                // Only a success code is parsed; any other response reaches the listener without a
                // "result" entry.
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    ReserveLessonInfos infos = null;
                    JSONObject data = jsonObj.getJSONObject("_APP_RESULT_OPT_DATA");
                    // The whole data object becomes a single ReserveLessonInfos stored under
                    // "result".
                    infos = JsonUtils.fromJsonSafe(data.toString(), ReserveLessonInfos.class);
                    response.putData("result", infos);
                }
                return response;
            }
        });
        // The request is handed to NetManager before being returned, so the caller gets a handle
        // to one already sent.
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Same request shape as the student fetch, but mode is sent as "type" and the service id names
     * the teacher list.
     */
    public NetRequest fetchTeacherReservedLessons(int mode, String start, int count, OnResponseListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", mode);
        map.put("paginate_id", start);
        map.put("paginate_count", count);
        ParamEntity param = new ParamEntity();
        param.setParamters(map);
        String json = UplusUtils.entityToJson(param);
        RequestParams p = new RequestParams();
        p.put("serviceId", "reserved_tutor_teacher_mine");
        p.put("param", json);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(p);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObj,
                                     NetResponse response) throws JSONException {
                AppLogger.debug(TAG, response.toString());
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    ReserveLessonInfos infos = null;
                    JSONObject data = jsonObj.getJSONObject("_APP_RESULT_OPT_DATA");
                    infos = JsonUtils.fromJsonSafe(data.toString(), ReserveLessonInfos.class);
                    response.putData("result", infos);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Sends product id, product type and reason to the refund service.
     */
    public NetRequest requestRefund(String productId, int productType, int refundReason, OnResponseListener listener) {
        AppLogger.debug(TAG, "refund info:" + "productId:" + productId + "productType:" + productType + "refundReason:" + refundReason);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("product_id", productId);
        map.put("product_type", productType);
        map.put("refund_reason", refundReason);

        ParamEntity param = new ParamEntity();
        param.setParamters(map);
        String json = UplusUtils.entityToJson(param);
        RequestParams p = new RequestParams();
        p.put("serviceId", "refund");
        p.put("param", json);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(p);
        request.setOnResponseListener(listener);
        // The parser only logs, so the listener gets the response code with nothing added under
        // any data key.
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObj,
                                     NetResponse response) throws JSONException {
                AppLogger.debug(TAG, "refund info:" + response.toString());
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Clears the shared instance and cancels the throttler; code still holding this object keeps
     * using it, while getInstance will hand out a new one.
     */
    public void release() {
        instance = null;
        refreshThrottle.cancel();
    }

    /**
     * 延迟叠加刷新请求
     */
    public void refreshLessonsThrottled(final OnResponseListener listener) {
        // Each submit hands the throttler a task that runs fetchMonthLessons with this call's
        // listener.
        refreshThrottle.submit(new Runnable() {

            @Override
            public void run() {
                fetchMonthLessons(listener);
            }

        });
    }

    /**
     * Changes the state of one cached lesson of the current account, found by id, then recomputes
     * inLessonTime, since that depends on lesson state 2.
     */
    public void updateLessonState(String lessonId, int lessonState) {
        String accountId = UserInfoManager.getInstance().getUserInfo().getAccountId();
        List<ReserveLessonInfo> list = recentLessonsCache.get(accountId);
        // A missing or empty cache returns early, so inLessonTime is not recomputed in that case.
        if (UplusUtils.isCollectionEmpty(list))
            return;
        for (ReserveLessonInfo lesson : list) {
            // Only the first lesson with a matching id is updated.
            if (lesson.getId().equals(lessonId)) {
                lesson.setLessonState(lessonState);
                AppLogger.info(TAG, "updateReserveLessonStatus lessonId:" + lessonId + ",lessonState:" + lessonState);
                break;
            }
        }
        refreshInLessonTime();
    }

    public boolean getInLessonTime() {
        return inLessonTime;
    }

    /**
     * Sets inLessonTime when now falls between two minutes before begin and two minutes after end
     * of a lesson in state 2. Example: begin 10:00 and end 10:30 give 9:58 up to but not including
     * 10:32, so at 10:31 the flag is true and at 10:32 it is false.
     */
    private boolean refreshInLessonTime() {
        String accountId = UserInfoManager.getInstance().getUserInfo().getAccountId();
        List<ReserveLessonInfo> list = ReserveLessonManager.getInstance().getCachedLessons(accountId);
        boolean in = false;
        if (list != null) {
            long clockTimeMillis = ReserveLessonManager.getCurrentTime();
            for (ReserveLessonInfo info : list) {
                long startTime = info.getBeginTime() - (long) (2 * 60 * 1000);
                long endTime = info.getEndTime() + (long) (2 * 60 * 1000);

                // Stopping at the first lesson whose window has not opened presumes the list is in
                // ascending begin order; lessons after it are not looked at.
                if (clockTimeMillis < startTime) {
                    break;
                } else if (info.getLessonState() == 2) {
                    if (clockTimeMillis >= startTime && clockTimeMillis < endTime) {
                        in = true;
                        break;
                    }
                }
            }
        }
        // The state is compared first so that syncPresence runs once per transition,
        // not on each refresh.
        if (inLessonTime != in) {
            inLessonTime = in;
            // Presence is synced only on the change from true to false, not when a lesson window
            // opens.
            if (!inLessonTime) {
                XmppManager.getInstance().syncPresence();
            }
        }
        AppLogger.info(TAG, "checkTeacherReserveLessonTime mIsReserveLessonTime:" + inLessonTime);
        return in;
    }

    /**
     * Fetches a fixed window around today for the current account as the month fetch, which also
     * updates banner state and inLessonTime.
     */
    public NetRequest fetchMonthLessons(OnResponseListener listener) {
        String accountId = UserInfoManager.getInstance().getUserInfo().getAccountId();

        Calendar fromCal = CalendarUtils.getToday();
        // Starting one day before today, the later add of 31 days reaches 30 days after today,
        // with Calendar carrying the overflow into later months.
        fromCal.add(Calendar.DAY_OF_MONTH, -1);
        long fromTime = fromCal.getTimeInMillis();

        fromCal.add(Calendar.DAY_OF_MONTH, 31);
        // Subtracting 1 ms keeps the end boundary itself out, so the range covers exactly 31 days.
        long toTime = fromCal.getTimeInMillis() - 1;

        return fetchLessonsInRange(accountId, fromTime, toTime, true, listener);
    }

    /**
     * Same fetch with justCurrentMonth false: the reply yields show_banner, show_text and
     * privilege_price in the response but leaves the manager's banner and inLessonTime untouched.
     */
    public NetRequest fetchLessonsBetween(final String accountId, final long fromTime, final long toTime, final OnResponseListener listener) {
        return fetchLessonsInRange(accountId, fromTime, toTime, false, listener);
    }

    /**
     * Requests the lessons of accountId between fromTime and toTime in ms, stores them in
     * recentLessonsCache under that account, and updates lessonDuration and openableHours.
     */
    public NetRequest fetchLessonsInRange(final String accountId, final long fromTime, final long toTime, final boolean justCurrentMonth, final OnResponseListener listener) {
        AppLogger.debug(TAG, "fromTime:" + TimeFormatter.getInstance().formatDateTime(fromTime));
        AppLogger.debug(TAG, "toTime:" + TimeFormatter.getInstance().formatDateTime(toTime));

        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("user_id", accountId);
        parameterMap.put("from_time", fromTime);
        parameterMap.put("to_time", toTime);
        ParamEntity param = new ParamEntity();
        param.setParamters(parameterMap);
        String paramJson = UplusUtils.entityToJson(param);
        RequestParams params = new RequestParams();
        params.put("serviceId", "reserved_tutor_list");
        params.put("param", paramJson);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObj,
                                     NetResponse response) throws JSONException {
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    JSONObject content = jsonObj.getJSONObject("_APP_RESULT_OPT_DATA");
                    JSONArray array = content.getJSONArray("items");
                    int len = array.length();
                    List<ReserveLessonInfo> lessons = new ArrayList<ReserveLessonInfo>(len);
                    // Ids the server lists as clashing with a live course, parsed from a string
                    // field of the data object.
                    List<String> conflictWithLiveLessonIds = JsonUtils.fromJsonSafe(content.optString("conflicted_with_live_course"), new TypeReference<List<String>>() {});
                    AppLogger.debug(TAG, "getReserveLessonTeahcerTime conflictWithLiveLessonIds:" + conflictWithLiveLessonIds);
                    for (int i = 0; i < len; i++) {
                        // Items that fail to parse are dropped, so lessons may end up shorter than
                        // len.
                        ReserveLessonInfo lesson = JsonUtils.fromJsonSafe(array.getString(i), ReserveLessonInfo.class);
                        if (lesson != null) {
                            // When the conflict list is absent or empty, each lesson keeps the
                            // conflict flag it was parsed with.
                            if (conflictWithLiveLessonIds != null && !conflictWithLiveLessonIds.isEmpty()) {
                                int index = conflictWithLiveLessonIds.indexOf(lesson.getId());
                                // A matched id is removed so it marks only one lesson; ids [a, b]
                                // against lessons a, c, b give true, false, true and leave the id
                                // list empty.
                                if (index >= 0) {
                                    lesson.setConflictWithLiveLesson(true);
                                    conflictWithLiveLessonIds.remove(index);
                                } else {
                                    lesson.setConflictWithLiveLesson(false);
                                }
                            }
                            lessons.add(lesson);
                        }
                    }
                    response.putData("result", lessons);
                    AppLogger.debug(TAG, "getReserveLessonTeahcerTime:" + lessons);
                    // optInt gives 0 for a missing field, which keeps the previous duration.
                    int openableHoursLen = content.optInt("class_duration");
                    if (openableHoursLen > 0) {
                        lessonDuration = openableHoursLen;
                    }
                    String openableHoursString = content.optString("openable_hours");
                    AppLogger.debug(TAG, "getReserveLessonTeahcerTime lessonDuring:" + openableHoursLen);
                    if (openableHoursString != null) {
                        List<Integer> openableHoursList = JsonUtils.fromJsonSafe(openableHoursString, new TypeReference<List<Integer>>() {});
                        AppLogger.debug(TAG, "getReserveLessonTeahcerTime openableHours:" + openableHoursList);
                        if (openableHoursList != null)
                            openableHours = openableHoursList;
                    }
                    // Stored before refreshInLessonTime below, which reads this cache; the reverse
                    // order would test the old list.
                    putCachedLessons(accountId, lessons);

                    //是否显示banner，banner的文案
                    if (justCurrentMonth) {
                        // Only the month fetch recomputes inLessonTime and writes the shared
                        // banner fields, and it reads the keys is_show_banner and banner_text.
                        refreshInLessonTime();
                        boolean isShowBanner = content.optBoolean("is_show_banner");
                        String bannerText = content.optString("banner_text");
                        response.putData("is_show_banner", isShowBanner);
                        response.putData("banner_text", bannerText);
                        setShowBanner(isShowBanner);
                        setBannerText(bannerText);
                    } else {
                        // Range fetches read different keys and put them only into the response.
                        boolean isShowBanner = content.optBoolean("show_banner");
                        String bannerText = content.optString("show_text");
                        String priceStr = content.optString("privilege_price");
                        // A blank price gives 0; any other text goes through Float.parseFloat.
                        float privilegePrice = UplusUtils.isStringBlank(priceStr) ? 0 : Float.parseFloat(priceStr);
                        response.putData("show_banner", isShowBanner);
                        response.putData("show_text", bannerText);
                        response.putData("privilege_price", privilegePrice);
                    }
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Sends id, begin, end and operate for each lesson to the save service; a null or empty list
     * sends no "list" key at all.
     */
    public NetRequest saveLessons(List<ReserveLessonInfo> operateLessons, OnResponseListener listener) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        if (!UplusUtils.isCollectionEmpty(operateLessons)) {
            List<Map<String, Object>> relationLesson = new ArrayList<Map<String, Object>>();
            for (ReserveLessonInfo info : operateLessons) {
                Map<String, Object> lesson = new HashMap<String, Object>(3);
                lesson.put("id", info.getId());
                lesson.put("begin", info.getBeginTime());
                lesson.put("end", info.getEndTime());
                lesson.put("operate", info.getLessonOperate());
                relationLesson.add(lesson);
            }
            parameterMap.put("list", relationLesson);
        }
        ParamEntity param = new ParamEntity();
        param.setParamters(parameterMap);
        String paramJson = UplusUtils.entityToJson(param);
        RequestParams params = new RequestParams();
        params.put("serviceId", "save_tutor");
        params.put("param", paramJson);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObj,
                                     NetResponse response) throws JSONException {
                AppLogger.debug(TAG, "setReserveLessonTeahcerTime:" + response);
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    JSONObject content = jsonObj.getJSONObject("_APP_RESULT_OPT_DATA");

                    // suc_list and err_list must both be present: getJSONArray throws
                    // JSONException if either is missing.
                    JSONArray sucArray = content.getJSONArray("suc_list");
                    int sucLen = sucArray.length();
                    List<ReserveLessonInfo> sucList = new ArrayList<ReserveLessonInfo>(sucLen);
                    for (int i = 0; i < sucLen; i++) {
                        // Entries that fail to parse are left out of the success list, as they are
                        // for the error list below.
                        ReserveLessonInfo lesson = JsonUtils.fromJsonSafe(sucArray.getString(i), ReserveLessonInfo.class);
                        if (lesson != null) {
                            sucList.add(lesson);
                        }
                    }

                    JSONArray errArray = content.getJSONArray("err_list");
                    int errLen = errArray.length();
                    List<ReserveLessonInfo> errList = new ArrayList<ReserveLessonInfo>(errLen);
                    for (int i = 0; i < errLen; i++) {
                        ReserveLessonInfo lesson = JsonUtils.fromJsonSafe(errArray.getString(i), ReserveLessonInfo.class);
                        if (lesson != null) {
                            errList.add(lesson);
                        }
                    }

                    AppLogger.debug(TAG, "setReserveLessonTeahcerTime successList:" + sucList);
                    AppLogger.debug(TAG, "setReserveLessonTeahcerTime errorList:" + errList);

                    response.putData("lesson_operate_sucess_list", sucList);
                    response.putData("lesson_operate_error_list", errList);

                    //是否显示banner，banner的文案
                    boolean isShowBanner = content.optBoolean("is_show_banner");
                    // Like the month fetch, a save reply updates the shared banner fields as well
                    // as the response.
                    String bannerText = content.optString("banner_text");
                    response.putData("is_show_banner", isShowBanner);
                    response.putData("banner_text", bannerText);
                    setShowBanner(isShowBanner);
                    setBannerText(bannerText);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * True only when recentLessonsCache holds a list for the current account; an empty list still
     * counts.
     */
    public boolean hasCurrentUserCache() {
        String accountId = UserInfoManager.getInstance().getUserInfo().getAccountId();
        return hasCachedLessons(accountId);
    }

    public boolean hasCachedLessons(String accountId) {
        return recentLessonsCache.get(accountId) != null;
    }

    /**
     * Returns null when the account was never fetched or has been evicted; each lookup also marks
     * the entry as recently used.
     */
    public List<ReserveLessonInfo> getCachedLessons(String accountId) {
        return recentLessonsCache.get(accountId);
    }

    public void putCachedLessons(String accountId, List<ReserveLessonInfo> lessons) {
        recentLessonsCache.put(accountId, lessons);
    }

    public int getLessonDuration() {
        return lessonDuration;
    }

    public List<Integer> getOpenableHours() {
        return openableHours;
    }

    /**
     * Compares the begin times of two lessons to the minute.
     */
    public static boolean isSameLesson(ReserveLessonInfo lesson1, ReserveLessonInfo lesson2) {
        return CalendarUtils.isSameMinute(lesson1.getBeginTime(), lesson2.getBeginTime());
    }

    /**
     * Returns the position of the first lesson that begins in the same minute as item, or -1; ids
     * are not compared.
     */
    public static int indexOfSameLesson(List<ReserveLessonInfo> lessons, ReserveLessonInfo item) {
        int index = -1;
        for (int i = 0; i < lessons.size(); i++) {
            ReserveLessonInfo info = lessons.get(i);
            if (isSameLesson(info, item)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Removes only the first lesson sharing item's begin minute and reports whether one was
     * removed.
     */
    public static boolean removeSameLesson(List<ReserveLessonInfo> lessons, ReserveLessonInfo item) {
        Iterator<ReserveLessonInfo> iter = lessons.iterator();
        while (iter.hasNext()) {
            ReserveLessonInfo info = iter.next();
            if (isSameLesson(item, info)) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    public static void sortLessons(List<ReserveLessonInfo> lessons) {
        // Sorts in place, in the order ReserveLessonInfoComparator defines.
        Collections.sort(lessons, new ReserveLessonInfoComparator());
    }

    /**
     * True when begin lies in [time, time + 24 h). With time at midnight, a lesson at 23:59 counts
     * and one at the next midnight does not; time is used as given, not rounded to a day start.
     */
    public static boolean isOnDay(ReserveLessonInfo info, long time) {
        boolean yes = false;
        if (info.getBeginTime() >= time && info.getBeginTime() < time + 86400000L) {
            yes = true;
        }
        return yes;
    }

    /**
     * Returns copies of the not-yet-begun lessons on the given day; copies carry id, times, price,
     * buy state, student info and conflict flag, so edits to them don't reach the source list.
     */
    public static List<ReserveLessonInfo> getLessonsOfDay(List<ReserveLessonInfo> list, CalendarDay day) {
        List<ReserveLessonInfo> dayLessons = new ArrayList<ReserveLessonInfo>();
        // Days whose type lacks bit 8 get an empty list without any lesson being looked at.
        if ((day.getDayType() & 8) <= 0) {
            return dayLessons;
        }
        if (UplusUtils.isCollectionEmpty(list)) {
            return dayLessons;
        }

        for (ReserveLessonInfo info : list) {
            // Stopping at the first lesson on or after the next day presumes ascending begin
            // order.
            if (info.getBeginTime() >= day.getTime() + 86400000L) {
                break;
            }
            // Lessons whose begin time has already passed on the shared clock are left out.
            if (isOnDay(info, day.getTime()) && info.getBeginTime() > ReserveLessonManager.getCurrentTime()) {
                ReserveLessonInfo copy = new ReserveLessonInfo();
                dayLessons.add(copy);

                copy.setId(info.getId());
                copy.setBeginTime(info.getBeginTime());
                copy.setEndTime(info.getEndTime());
                copy.setPrice(info.getPrice());
                copy.setBuyState(info.getBuyState());
                copy.setStudentShortInfo(info.getStudentShortInfo());
                copy.setConflictWithLiveLesson(info.isConflictWithLiveLesson());
            }
        }
        return dayLessons;
    }

    public static CalendarDay findDefaultDay(List<CalendarDay> days) {
        return findDay(days, 0);
    }

    /**
     * With dayTime above 0 it looks for an exact time match; with 0 or less it takes the first day
     * whose type has bit 2. Returns null when nothing matches or days is empty.
     */
    public static CalendarDay findDay(List<CalendarDay> days, long dayTime) {
        CalendarDay foundDay = null;
        for (CalendarDay day : days) {
            if (dayTime > 0) {
                if (day.getTime() == dayTime) {
                    foundDay = day;
                    break;
                }
            } else {
                if ((day.getDayType() & 2) > 0) {
                    foundDay = day;
                    break;
                }
            }
        }
        return foundDay;
    }

    /**
     * Sets bit 4 on the day with selDay's time and clears it on every other day; a null selDay
     * leaves all types as they were.
     */
    public static void markSelectedDay(List<CalendarDay> days, CalendarDay selDay) {
        if (selDay != null) {
            for (int i = 0; i < days.size(); i++) {
                CalendarDay day = days.get(i);
                if (day.getTime() == selDay.getTime()) {
                    day.setDayType(day.getDayType() | 4);
                } else {
                    day.setDayType(day.getDayType() & ~4);
                }
            }
        }
    }

    /**
     * For each day, sets flag when at least one counted lesson begins on it and clears it
     * otherwise; with showOld false only lessons not yet begun count. Null lessons leaves every
     * day untouched, while an empty list clears flag everywhere.
     */
    public static void markDaysWithLessons(List<CalendarDay> days, List<ReserveLessonInfo> lessons, int flag, boolean showOld) {
        if (lessons != null) {
            for (CalendarDay day : days) {
                boolean shouldAddFlag = false;
                for (ReserveLessonInfo info : lessons) {
                    if (showOld || info.getBeginTime() > ReserveLessonManager.getCurrentTime()) {
                        // The loop stops at the first lesson on this day, so shouldAddFlag ends
                        // true exactly when one was found.
                        shouldAddFlag = isOnDay(info, day.getTime());
                        if (shouldAddFlag) {
                            break;
                        }
                    }
                }

                if (shouldAddFlag) {
                    day.setDayType(day.getDayType() | flag);
                } else {
                    day.setDayType(day.getDayType() & ~flag);
                }
            }
        }
    }

    /**
     * Clears bit 0x10 on each day, then sets it again on days holding a future lesson with buy
     * state 3; null days or list leaves the flags as they were.
     */
    public static void markDaysWithPurchasedLessons(List<CalendarDay> days, List<ReserveLessonInfo> list) {
        if (days == null || list == null) {
            return;
        }

        for (CalendarDay day : days) {
            // 先清除标识
            day.setDayType(day.getDayType() & ~0x10);
            for (int i = 0; i < list.size(); i++) {
                ReserveLessonInfo lesson = list.get(i);
                if (lesson.getBeginTime() >= day.getTime() && lesson.getBeginTime() < day.getTime() + 86400000L) {

                    if (lesson.getBeginTime() > ReserveLessonManager.getCurrentTime() && lesson.getBuyState() == 3) {
                        // 找到符合条件的记录，添加标记并结束
                        day.setDayType(day.getDayType() | 0x10);
                        break;
                    }
                }
            }
        }
    }

    /**
     * True for operate 1, or for an opened lesson with buy state 1 and operate -1.
     */
    public static boolean isLessonActionable(ReserveLessonInfo info) {
        return info.getLessonOperate() == 1 ||
                (info.isHasOpen() && info.getBuyState() == 1
                        && info.getLessonOperate() == -1);
    }

    /**
     * Every past-or-future check in this class reads time through this one method.
     */
    public static long getCurrentTime() {
        return ClockTimer.getClockMillis();
    }

    /**
     * Height is the number of five-hour rows times the item dimension; 12 hours gives 3 rows, 0
     * hours a height of 0.
     */
    public static void setTimeItemHeight(View timeView, int usefulHours) {
        int rows = ceilDiv(usefulHours, 5);
        int itemHeight = (int) (rows * ResourceCache.getDimension(R.dimen.reserve_lesson_time_item_height));
        timeView.getLayoutParams().height = itemHeight;
    }

    // 向上取整，如:5/3 = 2
    public static int ceilDiv(int a, int b) {
        // A negative a has a negative remainder, so it rounds toward zero instead; b of 0 throws
        // ArithmeticException.
        int div = a / b;
        if (a % b > 0) {
            div += 1;
        }
        return div;
    }

    /**
     * True only for the values 2, 11 and 111.
     */
    public static boolean isSpecialLessonType(int lessonType) {
        return lessonType == 2
                || lessonType == 11
                || lessonType == 111;
    }

    public boolean getShowBanner() {
        return showBanner;
    }

    public void setShowBanner(boolean banner) {
        this.showBanner = banner;
    }

    public String getBannerText() {
        return bannerText;
    }

    public void setBannerText(String tips) {
        this.bannerText = tips;
    }

    /**
     * @Title: getTagDrawable
     * @Description: 获取特殊课程标签图标
     * @param context
     * @param type（1、组合课，2、连听课，3、特惠课，其他为无标签课）
     */
    public static Drawable getTagDrawable(Context context, int type) {
        // Types outside the three listed return null, so callers must check before drawing.
        Drawable drawable = null;
        switch (type) {
            case 1:
                drawable = context.getResources().getDrawable(R.drawable.lesson_tag_combo);
                break;
            case 2:
                drawable = context.getResources().getDrawable(R.drawable.lesson_tag_serial);
                break;
            case 3:
                drawable = context.getResources().getDrawable(R.drawable.lesson_tag_special);
                break;
            default:
                break;
        }
        return drawable;
    }

    /**
     * @Title: getSubjectIcon
     * @Description: 获取课程科目图标
     * @param context
     * @param type 科目类型ID
     */
    public static Drawable getSubjectIcon(Context context, int type) {
        // Maps nine subject ids to icons; any other id returns null.
        Drawable drawable = null;
        switch (type) {
            case 100:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_chinese);
                break;
            case 106:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_physics);
                break;
            case 103:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_math);
                break;
            case 104:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_english);
                break;
            case 265:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_history);
                break;
            case 105:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_political);
                break;
            case 107:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_chemistry);
                break;
            case 165:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_biology);
                break;
            case 166:
                drawable = context.getResources().getDrawable(R.drawable.icon_lesson_geography);
                break;
            default:
                break;
        }
        return drawable;
    }

    /**
     * Moves the reserved lesson reserveId to the open slot beginning at newBeginTime. The reply
     * carries "status" (1 moved, 0 the slot can't be had: choose again) and its "des".
     */
    public NetRequest adjustReserve(String reserveId, long newBeginTime, OnResponseListener listener) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("id", reserveId);
        parameterMap.put("begin", newBeginTime);
        ParamEntity param = new ParamEntity();
        param.setParamters(parameterMap);
        String paramJson = UplusUtils.entityToJson(param);
        RequestParams params = new RequestParams();
        params.put("serviceId", "adjust_tutor");
        params.put("param", paramJson);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObj,
                                     NetResponse response) throws JSONException {
                AppLogger.debug(TAG, "adjustReserve:" + response);
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    // optInt turns a missing status into 0, the same value as an unavailable slot.
                    JSONObject content = jsonObj.getJSONObject("_APP_RESULT_OPT_DATA");
                    response.putData("status", content.optInt("status"));
                    response.putData("des", content.optString("des"));
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

}
