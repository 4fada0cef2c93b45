/*
 * Fetches activity lists and ads from the server and keeps the activity lists in memory.
 * requestActions and requestAds each build a request from a serviceId plus a JSON param, attach a
 * parser, send it at once through NetManager and return the request as a handle. The actions
 * parser fills the two cached maps that the getters read, so those getters return null until a
 * successful response has been parsed. Splash-ad links are kept in one file through saveLinks,
 * loadLinks and deleteLinks.
 */
package com.midero.uplus.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.model.LinkBean;
import com.midero.uplus.model.OperationAction;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapLoader;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UplusUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationActionManager {
    private static OperationActionManager instance;
    /**
     * Results for location 1, keyed per account. The map is synchronized, but the lists stored in
     * it are not.
     */
    private Map<String, List<OperationAction>> actionsByKey = Collections.synchronizedMap(new HashMap<String, List<OperationAction>>());
    /**
     * Results for locations 2 to 4, keyed by location number and shared by all accounts.
     */
    private Map<Integer, List<OperationAction>> actionsByPhase = Collections.synchronizedMap(new HashMap<Integer, List<OperationAction>>());
    private Map<String, Boolean> loadedFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());

    private OperationActionManager() {

    }


    /**
     * Lazy singleton, synchronized so that two threads cannot each create an instance.
     */
    public static synchronized OperationActionManager getInstance() {
        if (instance == null) {
            instance = new OperationActionManager();
        }
        return instance;
    }


    /**
     * After release, the next getInstance builds a new manager with empty caches. Callers still
     * holding the old instance keep using its data.
     */
    public synchronized void release() {
        instance = null;
    }
    
    /**
     * Blocks the calling thread until the banner bitmap is loaded, once for each parsed action.
     */
    private void loadBannerImage(OperationAction oa) {
        oa.setBannerImg(BitmapLoader.loadBitmapSync(oa.getClientBanner()));
    }
    
    /**
     * Gives null until a location 1 request has succeeded while this account was current.
     */
    public List<OperationAction> getLocalActions() {
        String accountId = UserInfoManager.getInstance().getAccountIdString();
        return getActionsByKey(accountId);
    }
    
    public List<OperationAction> getActionsByKey(String key) {
        key = keyFor(key);
        return actionsByKey.get(key);
    }
    
    public List<OperationAction> getActionsByPhase(int phase) {
        return actionsByPhase.get(phase);
    }

    /**
     * Returns the id unchanged; the cache writes and reads both go through here so the key format
     * is defined in one place.
     */
    public static String keyFor(String accountId) {

        return accountId;

    }
    /**
     * Reads from the local database for the user's study phase, not from the in-memory caches.
     */
    public List<OperationAction> getActionsForStudyPhase() {
        UserInfoManager userInfoManager = UserInfoManager.getInstance();
        int studyPhase = userInfoManager.getUserInfo().getStudyPhase();
        DaoManager daoManager = DaoManager.getInstance();
        List<OperationAction> list = daoManager.getOperationActionDao().getFavorOperationActions(studyPhase);
        return list;
    }
    
    /**
     * The phase is sent as "location"; only values 1 to 4 are cached.
     */
    public NetRequest requestActions(OnResponseListener listener,final int phase) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("location", phase);
        ParamEntity params = new ParamEntity();
        params.setParamters(map);
        String param = UplusUtils.entityToJson(params);
        RequestParams requestParams = new RequestParams();
        requestParams.put("serviceId", "query_activity");
        requestParams.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(requestParams);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject json, NetResponse response) throws JSONException{
                // On failure nothing is cached and no "result" is put, so listeners must check the
                // response code.
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    // If the data array is missing, getJSONArray throws JSONException.
                    JSONArray array = json.getJSONArray("_APP_RESULT_OPT_DATA");
                    List<OperationAction> actions = new ArrayList<OperationAction>(array.length());
                    OperationAction oa = null;

                    for (int i = 0; i < array.length(); i++) {
                        // Entries for which fromJsonSafe gives null are skipped, so the list can
                        // be shorter than the array.
                        oa = JsonUtils.fromJsonSafe(array.getString(i), OperationAction.class);
                        if (oa != null) {
                            actions.add(oa);
                            // The banner is loaded before the action is cached, so cached actions
                            // already carry their bitmaps.
                            loadBannerImage(oa);
                            oa.setUpdateTime(ClockTimer.getClockMillis());
                        }
                    }
                    response.putData("result", actions);
                    
                    // The account is read when the response is parsed, not when the request was
                    // sent, so a user switch in between stores the list under the new account.
                    String accountId = UserInfoManager.getInstance().getAccountIdString();
                    String key = OperationActionManager.keyFor(accountId);
                    // For example, phase 1 goes to actionsByKey under the account key, and phase 3
                    // goes to actionsByPhase under 3. Any other phase is returned in "result" but
                    // not cached.
                    switch(phase){
                        case 1:
                            actionsByKey.put(key, actions);
                            break;
                        case 2:
                            actionsByPhase.put(2, actions);
                            break;
                        case 3:
                            actionsByPhase.put(3, actions);
                            break;
                        case 4:
                            actionsByPhase.put(4, actions);
                            break;    
                    }
                    
                    AppLogger.info(OperationActionManager.class.getSimpleName(), "actions:"+actions);
                } else {
                    // optString yields an empty string when the description is absent.
                    String desc = json.optString("_APP_RESULT_OPT_DESC");
                    AppLogger.info(OperationActionManager.class.getSimpleName(), "error:" + desc);
                }
                return response;
            }
        });

        NetManager.getInstance().send(request);
        return request;
    }

    public NetRequest requestAds(int adType,OnResponseListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ad_type", adType);
        ParamEntity params = new ParamEntity();
        params.setParamters(map);
        String param = UplusUtils.entityToJson(params);
        RequestParams requestParams = new RequestParams();
        requestParams.put("serviceId", "ad_get");
        requestParams.put("param", param);

        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(requestParams);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject json, NetResponse response) throws JSONException{
                if (response.getCode() == NetResponse.CODE_SUCESS) {
                    // Ads are expected under the data object's "items" array.
                    JSONArray items = json.getJSONObject("_APP_RESULT_OPT_DATA").getJSONArray("items");
                    int adCount = items.length();
                    List<LinkBean> links = new ArrayList<LinkBean>();
                    for(int i=0;i<adCount;i++){
                        LinkBean link = JsonUtils.fromJsonSafe(items.get(i).toString(), LinkBean.class);
                        if (link != null) {
                            links.add(link);
                        }
                    }
                    // "have_ad" is always set on success. For example, 3 items with one that does
                    // not parse give have_ad true and 2 links. On failure, neither key is set.
                    if(links.size()>0){
                        response.putData("have_ad", true);
                        response.putData("links", links);
                    }else{
                        response.putData("have_ad", false);
                    }
                }
                return response;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }
    
    /**
     * Sends the report and discards the answer: no listener is attached, and the parser returns
     * the response untouched.
     */
    public NetRequest reportAdClick(int adType, String adId){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ad_type", adType);
        map.put("ad_id", adId);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams("ad_click", map);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject response, NetResponse request)
                    throws JSONException {
                return request;
            }});
        NetManager.getInstance().send(request);
        return request;
    }
    
    /**
     * Same pattern as reportAdClick, under the "ad_view" service.
     */
    public NetRequest reportAdView(int adType, String adId){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ad_type", adType);
        map.put("ad_id", adId);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams("ad_view", map);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject response, NetResponse request)
                    throws JSONException {
                return request;
            }});
        NetManager.getInstance().send(request);
        return request;
    }
    
    /**
     * A failed write is only printed, so the caller is not told the file may be stale.
     */
    public void saveLinks(List<LinkBean> links){
        String json = JsonUtils.toJsonSafe(links);
        try {
            FileUtils.writeStringToFile(UserDirHelper.getSplashAdFile(), json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * commons-io forceDelete throws when the file does not exist; that case is printed and ignored
     * too.
     */
    public void deleteLinks(){
        try {
            FileUtils.forceDelete(UserDirHelper.getSplashAdFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Returns null when the file is absent or when JSON parsing throws.
     */
    public List<LinkBean> loadLinks(){
        String json="";
        File file = UserDirHelper.getSplashAdFile();
        if(file.exists()){
            try {
                json = FileUtils.readFileToString(file);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                return JsonUtils.fromJson(json, new TypeReference<List<LinkBean>>() {});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
