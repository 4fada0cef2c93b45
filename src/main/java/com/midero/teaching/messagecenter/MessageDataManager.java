/*
 * Singleton that builds and sends server requests for the contact list, a contact's chat messages
 * and sending a chat message, and keeps an in-memory cache of those lists. Each request wraps its
 * parameters in a ParamEntity, serializes it to JSON under "param" next to a "serviceId", sends it
 * at once through NetManager and returns the request. The attached parser reads the
 * "_APP_RESULT_OPT_DATA" object only when the response code is success and stores typed values
 * under keys such as "has_more", "result" and "send_msg" for the listener to read. Cache keys
 * include the account id read when the singleton is built.
 */
package com.midero.teaching.messagecenter;

import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.Base64Coder;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDataManager{
    private static final String TAG = MessageDataManager.class.getName();

    private static MessageDataManager instance;
    /**
     * Wrapped as a synchronized map so each get and put is atomic.
     */
    private Map<String, List<MessageItemBean>> cache = Collections.synchronizedMap(new HashMap<String, List<MessageItemBean>>());

    /**
     * Read once, when the singleton is built; clearInstance drops the singleton, so the next
     * getInstance reads the stored account again.
     */
    private String userId = UserInfoManager.getInstance().getStoredAccount();

    /**
     * Created on the first call and reused until clearInstance.
     */
    public static MessageDataManager getInstance() {
        if (instance == null) {
            instance = new MessageDataManager();
        }
        return instance;
    }

    /**
     * position is the offset into the server's contact list and limit the page size; the contact
     * list fragment passes its loaded count and 50.
     */
    public NetRequest requestContactList(int position, int limit, OnResponseListener l) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("position", position);
        params.put("limit", limit);

        ParamEntity entity = new ParamEntity();
        entity.setParamters(params);
        String jsonParam = UplusUtils.entityToJson(entity);
        RequestParams requestParams = new RequestParams();
        requestParams.put("serviceId", "get_contacts_list");
        requestParams.put("param", jsonParam);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(requestParams);
        request.setOnResponseListener(l);
        request.setResponseParseListener(new JsonResponseParser() {

            @Override
            public NetResponse parse(JSONObject jsonObj, NetResponse response) throws JSONException {
                // On any other code no data is added, and the listener sees only the response
                // code.
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    // getJSONObject throws JSONException when the key is absent, which leaves this
                    // parse method.
                    JSONObject result = jsonObj.getJSONObject("_APP_RESULT_OPT_DATA");
                    AppLogger.debug(TAG, jsonObj.toString());
                    response.putData("has_more", result.optBoolean("has_more"));
                    JSONArray array = result.optJSONArray("list");
                    int count = array.length();
                    List<MessageItemBean> list = new ArrayList<MessageItemBean>();
                    MessageItemBean info = null;
                    for (int i = 0; i < count; i++) {
                        // Entries that parse to null are skipped, so the list can be shorter than
                        // the JSON array.
                        info = JsonUtils.fromJsonSafe(array.getString(i), MessageItemBean.class);
                        if (info != null) {
                            list.add(info);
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

    public NetRequest requestChatList(String itemId, long tailMsnTime, int limit, OnResponseListener l) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tail_msn_time", tailMsnTime);
        params.put("item_id", itemId);
        params.put("limit", limit);

        ParamEntity entity = new ParamEntity();
        entity.setParamters(params);
        String jsonParam = UplusUtils.entityToJson(entity);
        RequestParams requestParams = new RequestParams();
        requestParams.put("serviceId", "get_chat_list");
        requestParams.put("param", jsonParam);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(requestParams);
        request.setOnResponseListener(l);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObj, NetResponse response) throws JSONException {

                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    JSONObject result = jsonObj.getJSONObject("_APP_RESULT_OPT_DATA");
                    AppLogger.debug(TAG, jsonObj.toString());
                    // has_more is stored on the response and also copied onto every parsed
                    // message.
                    boolean hasMore = result.optBoolean("has_more");
                    response.putData("has_more", hasMore);
                    response.putData("title", result.optString("title"));
                    // 解析系统消息发起人信息
                    UserInfo sysInfo = null;
                    if (result.optJSONObject("system_info")!= null) {
                        sysInfo = JsonUtils.fromJsonSafe(result.optJSONObject("system_info").toString(), UserInfo.class);
                        response.putData("system_info", sysInfo);
                    }
                   // 解析老师详情
                    UserInfo teacherInfo = null;
                    if (result.optJSONObject("teacher_info") != null) {
                        teacherInfo = JsonUtils.fromJsonSafe(result.optJSONObject("teacher_info").toString(), UserInfo.class);
                        response.putData("teacher_info", teacherInfo);
                    }
                    // 解析学生详情
                    UserInfo studentInfo = null;
                    if (result.optJSONObject("student_info")!= null) {
                        studentInfo = JsonUtils.fromJsonSafe(result.optJSONObject("student_info").toString(), UserInfo.class);
                        response.putData("student_info", studentInfo);
                    }
                    JSONArray array = result.optJSONArray("list");
                    int count = array.length();
                    List<MessageItemBean> list = new ArrayList<MessageItemBean>();
                    MessageItemBean info = null;
                    // Inserting each message at index 0 reverses the server order: array [m1, m2,
                    // m3] becomes list [m3, m2, m1].
                    for (int i = 0; i < count; i++) {
                        info = JsonUtils.fromJsonSafe(array.getString(i), MessageItemBean.class);
                        if (info != null) {
                            // Each message gets the teacher's account id and photo and the
                            // student's photo when those objects were present in the answer.
                            if (teacherInfo != null) {
                                info.setTeacherAccountId(teacherInfo.getAccountId());
                                info.setTeacherPhoto(teacherInfo.getHeadPortraitUrl());
                            }
                            if (studentInfo != null) {
                                info.setStudentPhoto(studentInfo.getHeadPortraitUrl());
                            }
                            if (sysInfo != null) {
                                info.setStudentAccountId(sysInfo.getHeadPortraitUrl());
                            }
                            // Message text arrives Base64-encoded and is decoded before it reaches
                            // the listener.
                            info.setText(Base64Coder.decodeString(info.getText()));
                            info.setHasMore(hasMore);
                            // newest messages come first, so insert at the head
                            list.add(0, info);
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
     * The same request as sendChatMessage with buss type 1.
     */
    public NetRequest saveChatMessage(String itemId, String msg, OnResponseListener l) {
        return sendChatMessage(1, itemId, msg, l);
    }

    public NetRequest sendChatMessage(int bussType, String itemId, String msg, OnResponseListener l) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("buss_type", bussType);
        params.put("item_id", itemId);
        params.put("text", msg);

        ParamEntity entity = new ParamEntity();
        entity.setParamters(params);
        String jsonParam = UplusUtils.entityToJson(entity);
        RequestParams requestParams = new RequestParams();
        requestParams.put("serviceId", "save_chat_msn");
        requestParams.put("param", jsonParam);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(requestParams);
        request.setOnResponseListener(l);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObj, NetResponse response) throws JSONException {
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    JSONObject result = jsonObj.getJSONObject("_APP_RESULT_OPT_DATA");
                    // The result object is itself one message; its text is Base64-decoded and the
                    // message is stored under "send_msg".
                    MessageItemBean item = JsonUtils.fromJsonSafe(result.toString(), MessageItemBean.class);
                    item.setText(Base64Coder.decodeString(item.getText()));
                    response.putData("send_msg", item);
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Drops the singleton, and with it the cache and the account id it was built with.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Never returns null; when nothing is cached it returns a new empty list that is not stored,
     * so changes to it are kept only after cacheContactList.
     */
    public List<MessageItemBean> getCachedContactList() {
        List<MessageItemBean>  list = cache.get("contact_list_" + userId);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Stores the list by reference, replacing any earlier list for this account.
     */
    public void cacheContactList(List<MessageItemBean>  list) {
        cache.put("contact_list_" + userId, list);
    }

    /**
     * The key joins account id and contact id, so account "u1" and contact "c9" give
     * "message_list_u1_c9".
     */
    public void cacheMessageList(String contactId, List<MessageItemBean>  list) {
        cache.put("message_list_" + userId + "_" + contactId, list);
    }

    /**
     * As with the contact list, a missing entry yields a new empty list that is not stored.
     */
    public List<MessageItemBean> getCachedMessageList(String contactId) {
        List<MessageItemBean>  list = cache.get("message_list_" + userId + "_" + contactId);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

}
