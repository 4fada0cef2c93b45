/*
 * Builds and sends the feedback HTTP requests: fetching the feedback list, submitting feedback
 * with zipped log files, and uploading zipped crash logs, each built from NetRequestFactory and
 * handed to NetManager.send. Each request carries a JsonResponseParser that runs when the response
 * arrives; it fills the NetResponse data and removes temporary zips and, on success, the uploaded
 * source files. Fetched records for start time 0 are cached as JSON in the feedback file, which
 * getFeedbackRecords reads back. Log selection is size-capped: Zego-directory logs are gathered
 * first, and the work-log budget shrinks by the bytes they took.
 */
package com.midero.uplus.player;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.httpservice.ClientInfo;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.util.FileNameComparator;
import com.midero.uplus.util.FileUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.model.Feedback;
import com.midero.uplus.model.FeedbackRecord;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackManager {
    private static final String TAG = FeedbackManager.class.getSimpleName();

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private FeedbackManager() {
    }

    private static FeedbackManager instance;


    /**
     * Creates the instance lazily on first call; synchronized so two threads calling it
     * concurrently cannot each build one.
     */
    public static synchronized FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    /**
     * Requests records starting at startTime, at most limit of them, under service id
     * rtc_get_feed_back; the returned request has already been handed to NetManager.send, and the
     * listener receives a NetResponse whose "result" entry is the parsed list.
     */
    public NetRequest fetchFeedbackList(final long startTime, int limit, OnResponseListener listener) {
        Map<String, Object> content = new HashMap<>();
        content.put("stime", startTime);//起始时间
        content.put("limit", limit);//每页获取多少
        ParamEntity paramEntity = new ParamEntity();
        paramEntity.setParamters(content);
        String param = UplusUtils.entityToJson(paramEntity);
        RequestParams params = new RequestParams();
        params.put("serviceId", "rtc_get_feed_back");
        params.put("param", param);
        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObject, NetResponse netResponse) throws JSONException {
                if (NetResponse.isSucess(netResponse)) {
                    // getJSONObject and getJSONArray throw JSONException when the data object or
                    // its list is missing, and that exception leaves parse.
                    JSONObject data = jsonObject.getJSONObject("_APP_RESULT_OPT_DATA");
                    // FeedbackRecord
                    JSONArray recordArrayStr = data.getJSONArray("list");
                    List<FeedbackRecord> list = new ArrayList<>();
                    for (int i = 0, len = recordArrayStr.length(); i < len; i++) {
                        String recordJson = recordArrayStr.getString(i);

                        // A record that comes back null is skipped, so the list can be shorter
                        // than the server array.
                        FeedbackRecord record = JsonUtils.fromJsonSafe(recordJson, FeedbackRecord.class);
                        if (record != null) {
                            // Inserting at index 0 reverses the server order: server items A, B, C
                            // become the list C, B, A.
                            list.add(0, record);
                        }
                    }
                    netResponse.putData("result", list);
                    // Only a fetch with startTime 0 overwrites the cached feedback file; fetches
                    // with any other start time leave the file as it was.
                    if (startTime == 0) {
                        saveFeedbackToFile(list);
                    }
                }
                return netResponse;
            }
        });
        NetManager.getInstance().send(request);
        return request;
    }

    /**
     * Submits the text with type "10", the from code, the business id and client info under
     * service id rtc_add_feed_back, attaching a zip of recent log files when one could be built.
     * The response's "commit_record" entry holds the parsed FeedbackRecord on success.
     */
    public NetRequest commitFeedback(String content, int from, String bussId, OnResponseListener listener) {
        Map<String, Object> map = new HashMap<>();

        map.put("text", content);
        map.put("type", "10");
        map.put("from", from);
        map.put("buss_id", bussId);
        map.put("client_info", new ClientInfo());

        ParamEntity paramEntity = new ParamEntity();
        paramEntity.setParamters(map);
        AppLogger.debug(TAG, "buss_id:" + bussId + ",from:" + from);
        String param = UplusUtils.entityToJson(paramEntity);
        RequestParams params = new RequestParams();
        params.put("serviceId", "rtc_add_feed_back");
        params.put("param", param);

        // The zip goes in the cache directory, named after the current formatted time.
        File zipFile = UserDirHelper.getCacheFile(TimeFormatter.getInstance().formatNow() + ".zip");
        AppLogger.info(TAG, "startUploadFile zipFile:" + zipFile.getAbsolutePath());

        boolean attached = false;

        // 日志文件（列表）
        List<File> logFiles = null;
        // Any exception while collecting or zipping is caught here, leaving attached false so the
        // feedback is still sent, only without a file.
        try {
            logFiles = collectWorkLogs();
            if (!UplusUtils.isCollectionEmpty(logFiles)) {
                FileUtils.zipFiles(logFiles.toArray(new File[]{}), zipFile);
                // The file parameter is added only when the zip really exists after zipping.
                if (zipFile.exists()) {
                    params.put("_APP_REQUEST_FILE", zipFile);
                    attached = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.warn(TAG, "commitFeedback Exception:" + e.getMessage());
        }


        NetRequest request = NetRequestFactory.getHttpNetRequest();
        request.setParams(params);
        request.setOnResponseListener(listener);

        // attached and logFiles are reassigned above, so final copies are needed for the anonymous
        // parser to read them.
        final boolean isAttached = attached;
        final List<File> finalLogFiles = logFiles;
        request.setResponseParseListener(new JsonResponseParser() {
            @Override
            public NetResponse parse(JSONObject jsonObject, NetResponse netResponse) throws JSONException {
                AppLogger.info(TAG, "commitFeedback response : " + netResponse);

                if (NetResponse.isSucess(netResponse)) {
                    String recordStr = jsonObject.getString("_APP_RESULT_OPT_DATA");
                    FeedbackRecord r = null;
                    if (recordStr != null) {
                        r = JsonUtils.fromJsonSafe(recordStr, FeedbackRecord.class);
                    }
                    AppLogger.debug(TAG, "FeedbackRecord record:" + r);
                    netResponse.putData("commit_record", r);
                }

                // The zip is deleted on every response once attached; the collected log files are
                // deleted only when the request succeeded, and any file for which
                // AppLogger.isLogFile returns true is kept and only logged. Errors here are logged
                // so parse still returns the response.
                try {
                    if (isAttached) {
                        FileUtils.deleteFile(zipFile);
                    }

                    if (NetResponse.isSucess(netResponse) && isAttached) {
                        // 日志文件
                        for (File file : finalLogFiles) {
                            if (!AppLogger.isLogFile(file)) {
                                FileUtils.deleteFile(file);
                            } else {
                                AppLogger.info(TAG, "deleteFile LogUtil.isCurrentWorkLogFile : " + file);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.warn(TAG, "commitFeedback Exception:" + e.getMessage());
                }

                return netResponse;
            }
        });

        NetManager.getInstance().send(request);

        return request;
    }

    /**
     * 5 << 20 is 5 * 1,048,576 = 5,242,880 bytes, the overall budget for collected logs.
     */
    private static final long MAX_FILE_LIMIT = (5 << 20);// 5MB
    /**
     * 3 << 20 is 3,145,728 bytes, the cap for logs from the Zego log directory.
     */
    private static final long MAX_ZEGO_FILE_LIMIT = (3 << 20);// 3MB

    private static List<File> collectWorkLogs() {
        // Called before any file is listed, so the sizes measured below are taken after the flush.
        AppLogger.flushLog(TAG + " commitFeedback");

        List<File> results = new ArrayList<File>();

        // zegoRemain is the byte total of the Zego logs taken; the work-log budget is max(5 MB -
        // zegoRemain, 2 MB), so 1 MB of Zego logs leaves 4 MB, while 3.5 MB (the last file may
        // overshoot the 3 MB cap) leaves 1.5 MB, raised to the 2 << 20 = 2,097,152 byte floor.
        long zegoRemain = 0;
        // 即构日志
        File zegoDir = UserDirHelper.getZegoLogDir();
        // Only the first entry listed is used, and it is treated as a directory; File.listFiles
        // gives no order guarantee, and if that entry is a plain file its own listing is null and
        // nothing is gathered from it.
        File[] files = zegoDir.listFiles();
        if (files != null && files.length > 0) {
            zegoRemain = collectLogFiles(files[0], MAX_ZEGO_FILE_LIMIT
                    , results);
        }

        // 作业日志
        long remain = collectLogFiles(UserDirHelper.getWorkLogDir()
                , Math.max(MAX_FILE_LIMIT - zegoRemain, 2 << 20), results);
        // Totals can exceed the caps, since collectLogFiles keeps the file that crosses its limit.
        AppLogger.info(TAG, "totalSize:" + FileUtils.formatFileSize((zegoRemain + remain))
                + ",zegoLogSize:" + FileUtils.formatFileSize(zegoRemain)
                + ",workLogSize:" + FileUtils.formatFileSize(remain));
        AppLogger.info(TAG, "getWorkLog result:" + results);
        return results;
    }

    /**
     * 日志目录中收集文件，返回已收集文件的总大小
     */
    private static long collectLogFiles(File dir, double limit, List<File> results) {
        // Appends to the caller's list without clearing it. Each file is added before the limit
        // check, so the total can pass limit by one file: with limit 3 MB and two files of 2 MB
        // each, both are added and 4 MB is returned.
        long remain = 0;

        // Empty files are excluded; File.length also gives 0 for an entry that no longer exists.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir.getAbsolutePath() + File.separatorChar + name);
                long len = file.length();
                return len > 0;
            }
        });
        // listFiles returns null when dir is not a directory or cannot be read, so this path
        // returns 0 and adds nothing.
        if (files == null || files.length == 0) {
            AppLogger.info(TAG, "getWorkLog no file");
            return remain;
        }

        // Sorting makes the selection follow FileNameComparator order rather than the unspecified
        // listing order.
        Arrays.sort(files, new FileNameComparator());
        for (File file : files) {
            long len = file.length();
            remain += len;
            results.add(file);
            if (remain >= limit) {
                break;
            }
        }
        return remain;
    }

    /**
     * Matches any name that contains ".cr.txt", not only names ending with it.
     */
    private static boolean isCrashLogFile(String logFile) {
        return logFile.contains(".cr.txt");
    }

    /**
     * Returns null rather than an empty list when no non-empty crash file exists; a found set
     * comes back as a fixed-size list from Arrays.asList.
     */
    private static List<File> collectCrashLogs() {
        File dir = UserDirHelper.getExceptionLogDir();
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean ok = isCrashLogFile(name);
                if (ok) {
                    File file = new File(dir.getAbsolutePath() + File.separatorChar + name);
                    long len = file.length();
                    return len > 0;
                }
                return false;
            }
        });

        List<File> results = null;
        if (!UplusUtils.isArrayEmpty(files)) {
            results = Arrays.asList(files);
        }
        AppLogger.info(TAG, "getCrashLog result:" + results);

        return results;
    }

    /**
     * Zips all non-empty crash logs and uploads them with type 21 under service id
     * upload_crash_log, with no response listener set. Returns null unless the request was built,
     * that is when there are no crash logs, the zip was not created, or an exception came before
     * the build.
     */
    public NetRequest reportCrashLog() {
        Map<String, Object> content = new HashMap<>();
        content.put("client_info", new ClientInfo());
        content.put("type", 21);
        ParamEntity paramEntity = new ParamEntity();
        paramEntity.setParamters(content);
        String param = UplusUtils.entityToJson(paramEntity);
        RequestParams params = new RequestParams();
        params.put("serviceId", "upload_crash_log");
        params.put("param", param);

        NetRequest request = null;
        String formatNow = TimeFormatter.getInstance().formatNow();
        try {
            List<File> crashLogs = collectCrashLogs();
            if (!UplusUtils.isCollectionEmpty(crashLogs)) {
                File zipFile = UserDirHelper.getCacheFile(formatNow + ".zip");
                AppLogger.debug(TAG, "start reportCrashLog zipFile:" + zipFile.getAbsolutePath());
                FileUtils.zipFiles(crashLogs.toArray(new File[]{}), zipFile);
                if (zipFile.exists()) {
                    params.put("_APP_REQUEST_FILE", zipFile);
                    request = NetRequestFactory.getHttpNetRequest();
                    request.setParams(params);

                    // crashLogs and zipFile are never reassigned, so the parser captures them
                    // directly; the zip is deleted on every response, the crash files only on
                    // success.
                    request.setResponseParseListener(new JsonResponseParser() {
                        @Override
                        public NetResponse parse(JSONObject jsonObject, NetResponse netResponse) throws JSONException {
                            AppLogger.info(TAG, "uploadCrashLog response : " + netResponse);

                            try {
                                FileUtils.deleteFile(zipFile);
                                if (NetResponse.isSucess(netResponse)) {
                                    for (File file : crashLogs) {
                                        FileUtils.deleteFile(file);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLogger.warn(TAG, "uploadCrashLog Exception:" + e.getMessage());
                            }

                            return netResponse;
                        }
                    });

                    NetManager.getInstance().send(request);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.warn(TAG, "uploadCrashLog Exception:" + e.getMessage());
        }

        return request;
    }

    private Feedback parseFeedback(String jsonStr) throws IOException {
        // Uses the shared Jackson mapper; readValue throws IOException on malformed JSON or JSON
        // that does not map onto Feedback.
        return JsonUtils.getMapper().readValue(jsonStr, Feedback.class);
    }

    public String toJson(Feedback feedback) throws JsonProcessingException {
        return JsonUtils.getMapper().writeValueAsString(feedback);
    }

    /**
     * Wraps the list in a Feedback and overwrites the feedback file with its JSON using the
     * platform default charset; a JsonProcessingException from toJson is an IOException, so it is
     * caught and logged too.
     */
    private void saveFeedbackToFile(List<FeedbackRecord> record) {
        if (record == null) return;

        try {
            Feedback fb = new Feedback();
            fb.setRecord(record);
            String jsonStr = toJson(fb);
            File targetFile = UserDirHelper.getFeedbackFile();
            org.apache.commons.io.FileUtils.writeStringToFile(targetFile, jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.warn(TAG, "saveFeedbackToFile IOException:" + e);
        }
    }

    /**
     * Returns null when reading fails, for example when the file does not exist yet, since
     * readFileToString throws IOException then.
     */
    private String readFeedbackJson() {
        String result = null;
        File targetFile = UserDirHelper.getFeedbackFile();
        try {
            result = org.apache.commons.io.FileUtils.readFileToString(targetFile);

        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.warn(TAG, "getJsonStr IOException:" + e);
        }

        return result;
    }

    /**
     * Never returns null: a missing file, a parse failure or a null record list each yield a new
     * empty list. Records come back in their saved order, which is the reversed order built in
     * fetchFeedbackList.
     */
    public List<FeedbackRecord> getFeedbackRecords() {
        String jsonStr = readFeedbackJson();
        Feedback fb = null;
        if (jsonStr != null) {
            try {
                fb = parseFeedback(jsonStr);
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.warn(TAG, "getFeedbackListFromFile IOException:" + e);
            }
        }

        List<FeedbackRecord> resultList = (fb == null) ? null : fb.getRecord();

        return (resultList == null) ? new ArrayList<FeedbackRecord>() : resultList;
    }

}
