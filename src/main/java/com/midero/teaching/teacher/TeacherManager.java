/*
 * Holds teacher-related client state in one lazily created instance and issues the HTTP calls that
 * supply it. Each request method puts its arguments into a map, serializes it as JSON under
 * "param" together with a serviceId, attaches an anonymous JsonResponseParser, sends the request
 * through NetManager and returns it. The parsers read "_APP_RESULT_OPT_DATA" when the response
 * code is CODE_SUCESS and hand results back under "result" and other keys. The caches are filled
 * and read by callers through save/get and put/get pairs whose keys are built from the same
 * arguments, so a read hits only when it repeats the arguments of the write. Some parsers also
 * update the session UserInfo and post a ReserveLessonStub event when its new-reserve-user flag
 * changes.
 */
package com.midero.teaching.teacher;

import com.midero.teaching.R;
import com.midero.teaching.reservelesson.ReserveLessonStatus;
import com.midero.teaching.reservelesson.ReserveLessonStub;
import com.midero.teaching.student.TeacherFilter;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.MyFansTop;
import com.midero.uplus.model.TeachingHistoryDetailModle;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance; the private constructor keeps other code from creating a second
 * instance.
 */
public class TeacherManager {
    private static final String TAG = "TeacherManager";

    public static boolean debugMode = false;
    private static TeacherManager sInstance;

    private MyFansTop myFans;

    /**
     * Teaching history lists keyed by the scheme in saveTeachingHistory; the synchronizedMap
     * wrapper makes each single get or put synchronized on the map.
     */
    private Map<String, List<TeachingHistoryDetailModle>> teachingHistoryCache = Collections.synchronizedMap(new HashMap<String, List<TeachingHistoryDetailModle>>());

    /**
     * Copies dataLists into a new ArrayList so later adds or removes on the caller's list don't
     * change the cached one, though the items themselves are shared. Key choice: ifAll with
     * firstRTC uses "internshipDatalist", ifAll alone uses "allDatalist", otherwise startTime and
     * endTime are concatenated as text, e.g. 100 and 200 give "100200". startTime and endTime are
     * ignored when ifAll is true. A null dataLists throws in addAll.
     */
    public void saveTeachingHistory(final List<TeachingHistoryDetailModle> dataLists, boolean ifAll, boolean firstRTC, int startTime, int endTime) {
        final List<TeachingHistoryDetailModle> dataList = new ArrayList<TeachingHistoryDetailModle>();
        dataList.addAll(dataLists);
        AppLogger.debug(TAG, "保存list: ifAll :" + ifAll + " internship: " + firstRTC + dataList.toString());
        if (ifAll) {
            if (firstRTC) { //保存首次上课list
                teachingHistoryCache.put("internshipDatalist", dataList);
            } else {
                teachingHistoryCache.put("allDatalist", dataList);
            }

        } else {
            //自定义时间
            teachingHistoryCache.put(startTime + "" + endTime, dataList);
        }
    }

    /**
     * Must be called with the same arguments passed to saveTeachingHistory to reach the same key;
     * returns null when nothing was saved there, and returns the cached list itself, not a copy.
     */
    public List<TeachingHistoryDetailModle> getTeachingHistory(boolean ifAll, boolean firstRTC, int startTime, int endTime) {
        AppLogger.debug(TAG + "teachingHistoryTempMap", teachingHistoryCache.toString());
        List<TeachingHistoryDetailModle> tempData = null;
        if (ifAll) {
            if (firstRTC) {
                tempData = teachingHistoryCache.get("internshipDatalist");
            } else {
                tempData = teachingHistoryCache.get("allDatalist");
            }
        } else {
            tempData = teachingHistoryCache.get(startTime + "" + endTime);
        }
        return tempData;
    }

    /**
     * Summary data for the same history views, keyed like teachingHistoryCache but with its own
     * names and a "TopLayout" prefix on custom-range keys.
     */
    private Map<String, Object> topDataCache = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Same key selection as saveTeachingHistory, so a custom range of 100 to 200 is stored as
     * "TopLayout100200". topData is logged through toString, so it must be non-null. Unlike the
     * history lists, the object is stored as given without copying.
     */
    public void saveTopData(Object topData, boolean ifAll, boolean firstRTC, int startTime, int endTime) {
        AppLogger.debug(TAG, "保存汇总数据list:" + ifAll + topData.toString());
        if (ifAll) {
            if (firstRTC) { //保存首次上课list
                topDataCache.put("internshipTopDatalist", topData);
            } else {
                topDataCache.put("allTopLayoutDatalist", topData);
            }

        } else {
            //自定义时间
            topDataCache.put("TopLayout" + startTime + "" + endTime, topData);
        }
    }

    /**
     * Returns null for a key never saved; the value is typed Object, so the reader must know which
     * type was stored under that key.
     */
    public Object getTopData(boolean ifAll, boolean firstRTC, int startTime, int endTime) {
        AppLogger.debug(TAG + "historyTopDataTempMap", topDataCache.toString());
        Object tempData = null;
        if (ifAll) {
            if (firstRTC) {
                tempData = topDataCache.get("internshipTopDatalist");
            } else {
                tempData = topDataCache.get("allTopLayoutDatalist");
            }
        } else {
            tempData = topDataCache.get("TopLayout" + startTime + "" + endTime);
        }
        return tempData;
    }


    /**
     * Starts as a synchronized list; setFansList can replace it with any list the caller supplies.
     */
    private List<FanDetailItem> fansList = Collections.synchronizedList(new ArrayList<FanDetailItem>());

    private int unusedCount = Integer.MIN_VALUE;

    public void setMyFans(MyFansTop myFans) {
        this.myFans = myFans;
    }

    public MyFansTop getMyFans() {
        return myFans;
    }

    /**
     * Stores the reference as given; a null argument is turned into an empty list on the next
     * getFansList call.
     */
    public void setFansList(List<FanDetailItem> items) {
        fansList = items;
    }

    /**
     * Replaces a null list with a new empty ArrayList so callers receive a non-null list.
     */
    public List<FanDetailItem> getFansList() {
        if (fansList == null) {
            fansList = new ArrayList<FanDetailItem>();
        }
        return fansList;
    }


    /**
     * Synchronized on the class so concurrent first calls create only one instance; after
     * clearInstance the next call builds a fresh instance with empty caches.
     */
    public synchronized static TeacherManager getInstance() {
        if (sInstance == null) {
            sInstance = new TeacherManager();
        }
        return sInstance;
    }

    /**
     * Only drops the static reference; code still holding the old instance keeps using it and its
     * caches.
     */
    public synchronized void clearInstance() {
        sInstance = null;
    }

    /**
     * Built lazily by getStudentManager and replaceable through setStudentManager.
     */
    private TeacherFilter studentManager;

    /**
     * Starts myFans as an empty MyFansTop so getMyFans returns non-null until setMyFans stores
     * null.
     */
    private TeacherManager() {
        myFans = new MyFansTop();
    }

    /**
     * Starts true; read and written through isAcceptProblem and setAcceptProblem, both of which
     * log the value.
     */
    private boolean acceptProblem = true;

    /**
     * Shared by the filter keys from buildTeacherKey and the reserve keys from buildReserveKey.
     */
    private Map<String, List<UserInfo>> teacherListCache = Collections.synchronizedMap(new HashMap<String, List<UserInfo>>());


    private boolean allowed = true;
    private boolean online = true;

    /**
     * Income statistics keyed by teacher id, merged in by addPrimaryTeachers and
     * addSecondaryTeachers.
     */
    private Map<Integer, IncomeStatistics> primaryTeachers = Collections.synchronizedMap(new HashMap<Integer, IncomeStatistics>());
    private Map<Integer, IncomeStatistics> secondaryTeachers = Collections.synchronizedMap(new HashMap<Integer, IncomeStatistics>());

    /**
     * Start at Integer.MIN_VALUE so isSubscriptionChanged reports a change for any other ids
     * before the first subscribeTeacher call.
     */
    private int subscribedPhaseId = Integer.MIN_VALUE;
    private int subscribedSubjectId = Integer.MIN_VALUE;

    /**
     * Joins study phase, teaching subject and teacher type with underscores, e.g. phase 2, subject
     * 5 and type 0 give "2_5_0"; a null userInfo gives a null key.
     */
    public String buildTeacherKey(UserInfo userInfo) {
        String key = null;
        if (userInfo != null) {
            key = userInfo.getStudyPhase() + "_" + userInfo.getTeachingSubject() + "_" + userInfo.getTeacherType();
        }
        return key;
    }

    /**
     * Looks up the list stored by putTeacherList for the same phase, subject and type, returning
     * null when none is cached; a null userInfo maps to the null key, which HashMap permits.
     */
    public List<UserInfo> getTeacherList(UserInfo userInfo) {
        String key = buildTeacherKey(userInfo);
        List<UserInfo> list = teacherListCache.get(key);
        // 打印日志
        AppLogger.info(TAG, "getTeacherList " + key + ":" + UplusUtils.safeListSize(list));
        return list;
    }

    /**
     * Returns the list previously cached under that key, or null, as Map.put does.
     */
    public List<UserInfo> putTeacherList(UserInfo userInfo, List<UserInfo> list) {
        String key = buildTeacherKey(userInfo);
        AppLogger.info(TAG, "putTeacherList " + key + ":" + UplusUtils.safeListSize(list));
        return teacherListCache.put(key, list);
    }

    /**
     * Joins lesson operate, buy state, state and refund status with underscores and appends the
     * playback count with no separator, e.g. 1, 0, 2, 0 and 3 give "1_0_2_03".
     */
    public String buildReserveKey(ReserveLessonStatus reserveLesson) {
        String key = null;
        if (reserveLesson != null) {
            key = reserveLesson.getLessonOperate() + "_" + reserveLesson.getBuyState() + "_" + reserveLesson.getState() + "_" + reserveLesson.getRefundStatus() + reserveLesson.getPlayBackCount();
        }
        return key;
    }

    /**
     * Reads the list stored by putReserveTeacherList for the same status values; null when nothing
     * is cached.
     */
    public List<UserInfo> getReserveTeacherList(ReserveLessonStatus reserveLesson) {
        String key = buildReserveKey(reserveLesson);
        List<UserInfo> list = teacherListCache.get(key);
        // 打印日志
        AppLogger.info(TAG, "getReserveTeacherList " + key + ":" + UplusUtils.safeListSize(list));
        return list;
    }

    /**
     * Returns the replaced list or null, like putTeacherList.
     */
    public List<UserInfo> putReserveTeacherList(ReserveLessonStatus reserveLesson, List<UserInfo> list) {
        String key = buildReserveKey(reserveLesson);
        AppLogger.info(TAG, "putReserveTeacherList " + key + ":" + UplusUtils.safeListSize(list));
        return teacherListCache.put(key, list);
    }

    /**
     * Shortcut for the first page, start position 0.
     */
    public NetRequest requestTeacherList(UserInfo userInfo, OnResponseListener listener) {
        return requestTeacherListPaged(userInfo, listener, 0);
    }

    /**
     * 分页获取老师列表
     */
    public NetRequest requestTeacherListPaged(UserInfo userInfo, OnResponseListener listener, int pageIndex) {
        // userInfo must be non-null because its getters fill the map.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subject_id", userInfo.getTeachingSubject());
        map.put("phase_id", userInfo.getStudyPhase());
        map.put("buss_type", userInfo.getTeacherType()); //老师类型
        // Page size is fixed at 20 and pageIndex is passed to start_position unchanged.
        map.put("limit", 20);
        map.put("start_position", pageIndex);
        map.put("is_attended", 0); // every teacher, on each page as on the first

        AppLogger.debug(TAG, "getTeacherListAsync phaseId:" + userInfo.getStudyPhase() + ",subjectId:" + userInfo.getTeachingSubject());

        ParamEntity req = new ParamEntity();
        req.setParamters(map);

        String param = UplusUtils.entityToJson(req);

        RequestParams params = new RequestParams();
        params.put("serviceId", "teacher_list");
        params.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {

            @Override
            public NetResponse parse(JSONObject rootJsonObject, NetResponse response)
                    throws JSONException {
                // Only a successful response gets a "result" entry; for other codes the response
                // passes through without it, so the listener has to check the code before reading
                // the list.
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    JSONArray array = rootJsonObject
                            .getJSONArray("_APP_RESULT_OPT_DATA");
                    int len = array.length();
                    List<UserInfo> list = new ArrayList<UserInfo>();
                    for (int i = 0; i < len; i++) {
                        String jsonItem = array.getString(i);
                        // Entries for which fromJsonSafe returns null are skipped instead of
                        // failing the page, so the list can be shorter than the array.
                        UserInfo item = JsonUtils.fromJsonSafe(jsonItem, UserInfo.class);
                        if (item != null) {
                            // Each kept teacher has fixHeadPortrait applied before it goes into
                            // the result.
                            UrlHelper.fixHeadPortrait(item);
                            list.add(item);
                        }
                    }
                    response.putData("result", list);
                }
                return response;
            }
        });
        // Sent immediately; the returned object is the same request handed to NetManager.
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Uses the same teacher_list service as requestTeacherListPaged but fills subject_id,
     * phase_id, buss_type and is_attended from the reserve status fields, with pageIndex as
     * start_position and a limit of 20.
     */
    public NetRequest requestReserveTeacherList(ReserveLessonStatus reserveLesson, OnResponseListener listener, int pageIndex) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subject_id", reserveLesson.getState());
        map.put("phase_id", reserveLesson.getBuyState());
        map.put("buss_type", reserveLesson.getLessonOperate());
        map.put("limit", 20);
        map.put("start_position", pageIndex);
        map.put("is_attended", reserveLesson.getRefundStatus());

        AppLogger.debug(TAG, "getReserveTeacherList phaseId:" + reserveLesson.getBuyState() + ",subjectId:" + reserveLesson.getState());

        ParamEntity req = new ParamEntity();
        req.setParamters(map);

        String param = UplusUtils.entityToJson(req);

        RequestParams params = new RequestParams();
        params.put("serviceId", "teacher_list");
        params.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {

            @Override
            public NetResponse parse(JSONObject rootJsonObject, NetResponse response)
                    throws JSONException {
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    JSONArray array = rootJsonObject
                            .getJSONArray("_APP_RESULT_OPT_DATA");
                    int len = array.length();
                    List<UserInfo> list = new ArrayList<UserInfo>();
                    for (int i = 0; i < len; i++) {
                        String jsonItem = array.getString(i);
                        UserInfo item = JsonUtils.fromJsonSafe(jsonItem, UserInfo.class);
                        if(item != null) {
                            UrlHelper.fixHeadPortrait(item);
                            list.add(item);
                        }
                    }
                    // The new-reserve-user flag is taken from the first teacher entry only; an
                    // empty page leaves the session flag untouched.
                    if (list.size() != 0) {
                        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
                        boolean isNewReserveUser = list.get(0).isNewReserveUser();
                        // The event is posted only when the flag changes, so repeated pages
                        // carrying the same value don't notify subscribers again.
                        if (isNewReserveUser != userInfo.isNewReserveUser()) {
                            userInfo.setNewReserveUser(isNewReserveUser);
                            /**
                             * 同步学生新人状态
                             */
                            EventBus.getDefault().post(new ReserveLessonStub());

                        }
                    }


                    response.putData("result", list);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }
    /**
     * Fetches one user's profile through simple_user_info, passing the map straight to setParams
     * instead of wrapping it in a ParamEntity.
     */
    public NetRequest requestSimpleUserInfo(String teacherId, OnResponseListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("other_user_id", teacherId);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams("simple_user_info", map);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {

            @Override
            public NetResponse parse(JSONObject rootJsonObject, NetResponse response)
                    throws JSONException {
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    // The data here is one JSON object, read as a string and parsed into a single
                    // UserInfo.
                    String opt = rootJsonObject.getString("_APP_RESULT_OPT_DATA");
                    UserInfo item = JsonUtils.fromJsonSafe(opt, UserInfo.class);
                    // Applies the same rule as requestReserveTeacherList: the session user's
                    // new-reserve-user flag is set from the fetched profile and ReserveLessonStub
                    // is posted when the value differs.
                    boolean isNewReserveUser = item.isNewReserveUser();
                    UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
                    if (isNewReserveUser!=userInfo.isNewReserveUser()){
                        userInfo.setNewReserveUser(isNewReserveUser);
                        EventBus.getDefault().post(new ReserveLessonStub());
                    }
                    response.putData("result", item);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * The value is final so the parser below can copy it into the session user after the
     * rtc_update_user_info call.
     */
    public NetRequest updateTeachingFeature(final String teacherFeature, OnResponseListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("teacher_feature", teacherFeature);

        ParamEntity req = new ParamEntity();
        req.setParamters(map);

        String param = UplusUtils.entityToJson(req);

        RequestParams params = new RequestParams();
        params.put("serviceId", "rtc_update_user_info");
        params.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {

            @Override
            public NetResponse parse(JSONObject rootJsonObject, NetResponse response)
                    throws JSONException {
                // Writes teacherFeature into the session UserInfo when one exists, so local
                // readers see the new value.
                UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
                if (userInfo != null) {
                    userInfo.setTeachingFeature(teacherFeature);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * putAll replaces any statistics already stored under the same teacher id.
     */
    public void addPrimaryTeachers(Map<Integer, IncomeStatistics> teachers) {
        primaryTeachers.putAll(teachers);
    }

    public void addSecondaryTeachers(Map<Integer, IncomeStatistics> teachers) {
        secondaryTeachers.putAll(teachers);
    }

    /**
     * Returns null when no statistics were added for that id; the int is boxed to match the
     * Integer key.
     */
    public IncomeStatistics getSecondaryTeacher(int teacherId) {
        return secondaryTeachers.get(teacherId);
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean getOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * The four ints go into phase_id, grade_id, subject_id and identity for the online_count
     * service.
     */
    public NetRequest requestOnlineCount(int phaseId, int gradeId, int subjectId, int type, OnResponseListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("phase_id", phaseId);
        map.put("grade_id", gradeId);
        map.put("subject_id", subjectId);
        map.put("identity", type);

        ParamEntity req = new ParamEntity();
        req.setParamters(map);

        String param = UplusUtils.entityToJson(req);

        RequestParams params = new RequestParams();
        params.put("serviceId", "online_count");
        params.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {

            @Override
            public NetResponse parse(JSONObject rootJsonObject, NetResponse response)
                    throws JSONException {
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    // The data is a bare integer, delivered under "result" as an Integer.
                    int count = rootJsonObject.getInt("_APP_RESULT_OPT_DATA");
                    AppLogger.debug(TAG, "onlineCount:" + count);
                    response.putData("result", count);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Passes zero for phase, grade, subject and type.
     */
    public NetRequest requestOnlineCountDefault(OnResponseListener listener) {
        return requestOnlineCount(0, 0, 0, 0, listener);
    }

    /**
     * The phase and subject are recorded before sending, so isSubscriptionChanged compares against
     * the last requested pair whether or not the server accepted it.
     */
    public NetRequest subscribeTeacher(final int phaseId, final int subjectId, OnResponseListener listener) {
        AppLogger.debug(TAG, "subscribeTeacher " + phaseId + ":" + subjectId);
        subscribedPhaseId = phaseId;
        subscribedSubjectId = subjectId;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("phase_id", phaseId);
        map.put("subject_id", subjectId);
        ParamEntity req = new ParamEntity();
        req.setParamters(map);
        String param = UplusUtils.entityToJson(req);

        RequestParams params = new RequestParams();
        params.put("serviceId", "set_student_group");
        params.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            // Only logs the outcome; nothing is added to the response data.
            @Override
            public NetResponse parse(JSONObject rootJsonObject, NetResponse response)
                    throws JSONException {
                // 不做具体数据响应的处理，只记录结果
                AppLogger.info(TAG, "subscribeTeacher phaseId:" + phaseId + ",subjectId:" + subjectId + ",isSucess:" + NetResponse.isSucess(response));

                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * True when either id differs from the last subscribeTeacher call, e.g. after subscribing to 2
     * and 5, a call with 2 and 6 returns true.
     */
    public boolean isSubscriptionChanged(int phaseId, int subjectId) {
        return (phaseId != subscribedPhaseId || subjectId != subscribedSubjectId);
    }

    public boolean isAcceptProblem() {
        AppLogger.debug(TAG, "isAcceptProblem " + acceptProblem);
        return acceptProblem;
    }

    public void setAcceptProblem(boolean acceptProblem) {
        AppLogger.debug(TAG, "setAcceptProblem " + acceptProblem);
        this.acceptProblem = acceptProblem;
    }


    /**
     * A null timeDuration leaves time_range out of the request; firstRTC is sent as internship 1
     * or 0.
     */
    public NetRequest requestReplyHistory(String timeDuration, boolean firstRTC, int startPosition, int count, OnResponseListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (timeDuration != null) {
            map.put("time_range", timeDuration);
        }
        map.put("start_position", startPosition);
        map.put("limit", count);

        if (firstRTC) {
            map.put("internship", 1);
        } else {
            map.put("internship", 0);
        }

        ParamEntity req = new ParamEntity();
        req.setParamters(map);

        String param = UplusUtils.entityToJson(req);

        RequestParams params = new RequestParams();
        params.put("serviceId", "reply_history");
        params.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {

            @Override
            public NetResponse parse(JSONObject rootJsonObject, NetResponse response)
                    throws JSONException {
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    JSONObject object = rootJsonObject
                            .getJSONObject("_APP_RESULT_OPT_DATA");

                    // getInt and getString throw JSONException when a key is missing, which ends
                    // the parse; first_internship uses optInt and falls back to 0.
                    int hasMore = object.getInt("hasMore");

                    response.putData("nice_praise", object.getInt("nice_praise"));
                    response.putData("bad_praise", object.getInt("bad_praise"));
                    response.putData("person_time", object.getInt("person_time"));
                    response.putData("costs", object.getInt("costs"));
                    response.putData("flowers", object.getInt("flowers"));
                    response.putData("time_range", object.getString("time_range"));
                    response.putData("first_internship", object.optInt("first_internship"));

                    // first_rtc_time is read inside its own try so a missing or non-numeric value
                    // leaves timestamp at 0 instead of failing the parse.
                    long  timestamp = 0;
                    try{
                        timestamp=object.getLong("first_rtc_time");
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    response.putData("first_rtc_time", timestamp);


                    JSONArray array = object
                            .getJSONArray("list");
                    int len = array.length();
                    List<TeachingHistoryDetailModle> list = new ArrayList<TeachingHistoryDetailModle>();
                    for (int i = 0; i < len; i++) {
                        String jsonItem = array.getString(i);
                        TeachingHistoryDetailModle item = JsonUtils.fromJsonSafe(jsonItem, TeachingHistoryDetailModle.class);
                        if (item != null) {
                            // The page's hasMore value is copied onto each item so the list itself
                            // carries the paging state.
                            item.setHasMore(hasMore);
                            list.add(item);
                        }
                    }
                    response.putData("result", list);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * timestamp is sent as time_stamp and position as count.
     */
    public NetRequest requestFansList(long timestamp, int position, OnResponseListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("time_stamp", timestamp);
        map.put("count", position);

        ParamEntity req = new ParamEntity();
        req.setParamters(map);

        String param = UplusUtils.entityToJson(req);

        RequestParams params = new RequestParams();
        params.put("serviceId", "fans_list");
        params.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {

            @Override
            public NetResponse parse(JSONObject rootJsonObject, NetResponse response)
                    throws JSONException {
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    JSONObject object = rootJsonObject
                            .getJSONObject("_APP_RESULT_OPT_DATA");
                    AppLogger.debug(TAG, rootJsonObject.toString());
                    // These reads use opt getters, so a missing key yields false, 0 or a default
                    // string instead of an exception.
                    response.putData("hasMore", object.optBoolean("has_next"));
                    // Both counts are read as int and widened to long; fans_count is returned
                    // under "fans_num".
                    long fansCount=object.optInt("fans_count");
                    long newFansNum=object.optInt("new_fans_count");
                    response.putData("fans_num", fansCount);//粉丝人数
                    response.putData("image_prefix", object.optString("image_prefix"));

                    JSONArray array = object.optJSONArray("fans");
                    AppLogger.debug(TAG, "queryDealDetail OPT DATA: " + array.toString());
                    int len = array.length();
                    List<FanDetailItem> list = new ArrayList<FanDetailItem>();
                    for (int i = 0; i < len; i++) {
                        String jsonItem = array.getString(i);
                        FanDetailItem item = JsonUtils.fromJsonSafe(jsonItem, FanDetailItem.class);
                        if (item != null) {
                            list.add(item);
                        }
                    }
                    AppLogger.debug(TAG, "粉丝列表 fansList:" + list);

                    response.putData("result", list);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Uses isDoubleEqual instead of == to test for zero; a zero score gives the evaluate_score_no
     * text, any other score the evaluate_score_high text followed by
     * NumberFormatUtils.formatOneDecimal(score), e.g. 4.5 gives that prefix plus the one-decimal
     * form of 4.5.
     */
    public static String formatScore(float score) {
        String rets;
        if (UplusUtils.isDoubleEqual(score, 0.0)) {
            rets = ResourceCache.getString(R.string.evaluate_score_no);
        } else {
            rets = ResourceCache.getString(R.string.evaluate_score_high) + NumberFormatUtils.formatOneDecimal(score);
        }
        return rets;
    }

    /**
     * Built on first call with the session user's study phase and teacher type 0; later calls
     * return that filter or whatever setStudentManager stored.
     */
    public TeacherFilter getStudentManager() {
        if (studentManager == null) {
            studentManager = new TeacherFilter();
            studentManager.setPhaseId(UserInfoManager.getInstance().getStudyPhase());
            studentManager.setTeacherType(0);
        }
        return studentManager;
    }

    /**
     * A null argument is ignored, so an existing filter is never cleared here.
     */
    public void setStudentManager(TeacherFilter studentManager) {
        if (studentManager != null) {
            this.studentManager = studentManager;
        }
    }

}
