/*
 * Coordinates one tutoring call on top of a voice session object, picking between two session
 * singletons by voice type, and on the non-student side records the call's whiteboard data and
 * call info to files. Control runs from an offer signal or init() through startTutor() to
 * stopTutor(), moving status from 20 to 30 to 40, or to 10 while a call screen is being shown.
 * Canvas file work is posted as Runnables to one writer Handler, so open, chunk and close steps
 * run one after another on that handler in the order posted. The class also wraps several HTTP
 * service calls (image upload, evaluation, call info query, student report) and maps numeric
 * reasons to display strings.
 */
package com.midero.teaching.tutor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.midero.manager.XmppManager;
import com.midero.message.MessageEntity;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.activity.StudentTutorActivity;
import com.midero.teaching.activity.TeacherAnswerCallActivity;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.tutor.canvas.CanvasConfig;
import com.midero.teaching.tutor.canvas.CanvasItem;
import com.midero.teaching.tutor.canvas.CanvasJsonUtils;
import com.midero.teaching.tutor.canvas.CanvasSettings;
import com.midero.teaching.tutor.canvas.CanvasUtils;
import com.midero.teaching.tutor.canvas.TutorDataInfo;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.push.NotificationFactory;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppActivityManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.FileWriterHandler;
import com.midero.uplus.util.JsonTypeRef;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.RingPlayer;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.DeviceInfo;
import com.midero.uplus.util.UplusUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class TutorManager {
	/**
	 * Created lazily by getInstance(); release() sets it back to null, so the next getInstance()
	 * builds a manager with default state, including fresh canvas flags.
	 */
	private static TutorManager instance;
	// 状态: 10 就绪, 20 初始化, 30 进行中, 40 已结束
	private int status = 20;
	private String sessionId;
	/**
	 * Pending canvas text that is flushed to canvasFile once it reaches 3250 chars or on close; it
	 * is created by initCanvasWriter together with handler, so it is null until the first canvas
	 * schedule call.
	 */
	private StringBuffer canvasBuffer;
	/**
	 * Target of canvas writes; it is null before openCanvasFile and after closeCanvasFile, and
	 * writeCanvasData drops data while it is null.
	 */
	private File canvasFile;
	/**
	 * The same tool set serializes items in exportCanvasData and reads them back in
	 * parseCanvasData.
	 */
	private CanvasSettings canvasContext = CanvasUtils.createToolSet();
	private long lastEventTime = -1;
	/**
	 * Set in startTutor from the elapsed-realtime clock; while it is 0, getElapsedTime returns 0.
	 */
	private long startTime;
	private long stopTime;
	/**
	 * Written to data_info.json by saveDataInfo at both start and stop, so the second write
	 * overwrites the first with the latest values.
	 */
	private TutorDataInfo dataInfo = new TutorDataInfo();
	private Handler handler;
	private TutorParams tutorParams;
	private String accountId;
	/**
	 * A value of 1 makes getTutor pick TutorRoomManager, and any other value picks RtcConnection;
	 * applyEngineType keeps it equal to the params' voice type.
	 */
	private int engineType = 0;
	/**
	 * Flipped by the first non-empty chunk so that later chunks get a leading comma.
	 */
	private boolean isFirstCanvasChunk = true;
	private TutorRtcSession tutorEngine;
	/**
	 * canvasOpened and canvasClosed are one-shot; once closed, this instance never opens the
	 * canvas file again.
	 */
	private boolean canvasOpened = false;
	private boolean canvasClosed = false;
	/**
	 * Guards the one-time creation of handler and canvasBuffer in initCanvasWriter.
	 */
	private Object lock = new Object();

	private TutorManager() {
	}

	public static synchronized TutorManager getInstance() {
		if (instance == null) {
			instance = new TutorManager();
		}
		return instance;
	}

	/**
	 * Drops the static reference before releasing the session, so callers that already hold this
	 * object keep its fields, while the next getInstance() returns a new manager.
	 */
	public synchronized void release() {
		instance = null;
		if (tutorEngine != null) {
			tutorEngine.release();
			tutorEngine = null;
		}
	}

	/**
	 * Returns the cached session or picks one by engineType. After clearTutor, or after
	 * applyEngineType changes the type, the next call picks the session again.
	 */
	public TutorRtcSession getTutor() {
		if (tutorEngine == null) {
			synchronized (this) {
				if(engineType == 1){
				    tutorEngine = TutorRoomManager.getInstance();
                }else
				    tutorEngine = RtcConnection.getInstance();
			}
		}
		return tutorEngine;
	}

	/**
	 * Only forgets the reference; unlike release(), it does not call release() on the session.
	 */
	public void clearTutor() {
		if (tutorEngine != null) {
			synchronized (this) {
				tutorEngine = null;
			}
		}
	}

	/**
	 * An offer builds fresh params from the signal, selects the engine, initializes it and shows
	 * the teacher answer screen. Then every signal, including that offer, is forwarded to the
	 * current session if one exists. It returns false on every path.
	 */
	public static boolean handleSignal(RtcIq rtcIq) {
		// 老师端收到OFFER
		String type = rtcIq.getSdpType();
		if ("offer".equalsIgnoreCase(type)) {
			AppLogger.info("TutorManager", "老师端收到OFFER");
			UserInfo remoteUserInfo = JsonUtils.fromJsonSafe(rtcIq.getUserInfo(), UserInfo.class);
			TutorParams tutorParams = new TutorParams();
			tutorParams.setRemoteUserInfo(remoteUserInfo);
			tutorParams.setLocalUserInfo(UserInfoManager.getInstance().getUserInfo());
			tutorParams.setSessionId(rtcIq.getId());
			tutorParams.setReserveLessonId(rtcIq.getReserveLessonId());
			tutorParams.setVoiceType(rtcIq.getVoiceType());
			tutorParams.setIceServers(rtcIq.getIceServers());
			tutorParams.setForceRelay(rtcIq.getForceRelay());
            tutorParams.setZegoId(rtcIq.getZegoId());
			// Must run before getTutor() so that the session matching the offer's voice type is
			// chosen.
			getInstance().applyEngineType(tutorParams);
			getInstance().getTutor().init(tutorParams);
			getInstance().startTeacherActivity(tutorParams);
		}

		// After release() the static is null, so signals other than an offer are not forwarded.
		if (instance != null) {
			if (instance.tutorEngine != null) {
				instance.tutorEngine.handleRtcMessage(rtcIq);
			}
		}

		return false;
	}

	/**
	 * Resets status to 20 and checks the engine inputs. Voice type 1 needs zegoId > 0, and type 0
	 * needs at least one ICE server; either failure throws RuntimeException. Since applyEngineType
	 * first turns -1 into 0, params without a type are checked as type 0. Any other type passes
	 * unchecked.
	 */
	public void init(TutorParams params) {
		AppLogger.debug("TutorManager", "init tutorParams:" + params);
		this.tutorParams = params;
		this.sessionId = params.getSessionId();
		// accountId is where uploadCanvasData sends canvas messages.
		accountId = params.getRemoteUserInfo().getAccountId();
		status = 20;

		applyEngineType(params);
		if (params.getVoiceType() == 1) {
		    if(params.getZegoId() <= 0){
                AppLogger.error("TutorManager", "ZEGO init parmas illegal");
                throw new RuntimeException("ZEGO init parmas illegal");
            }
        } else if(params.getVoiceType() == 0) {
            if (UplusUtils.isCollectionEmpty(params.getIceServers())) {
                AppLogger.error("TutorManager", "WEBRTC init parmas illegal");
            throw new RuntimeException("WEBRTC init parmas illegal");
            }
        }
		// 仅学生端在此初始化
		if (params.getLocalUserInfo().isStudent()) {
			getTutor().init(params);
		}
	}

	private void applyEngineType(TutorParams tutorParams) {
		// Example: cached RtcConnection with engineType 0 and params voiceType 1: engineType
		// becomes 1, the cache is cleared, and the next getTutor() returns TutorRoomManager's
		// instance. A voiceType of -1 is first rewritten to 0 on the params object itself.
		if(tutorParams.getVoiceType() == -1){
			tutorParams.setVoiceType(0);
		}
		if (engineType != tutorParams.getVoiceType()) {
			engineType = tutorParams.getVoiceType();
			clearTutor();
		}
	}

	/**
	 * Acts only from status 20; a repeated call, or a call while status is 10, does nothing.
	 * startTime is set last, so canvas items exported before this point get time 0.
	 */
	public void startTutor() {
		if (status == 20) {
			AppLogger.debug("TutorManager", "startTutor");
			status = 30;
			// The open Runnable is queued before any chunk can be queued, so on the writer handler
			// the header precedes all chunks.
			scheduleCanvasOpen();
			fillDataInfo();
			saveDataInfo(dataInfo);
			startTime = getElapsedRealtime();
			AppLogger.debug("TutorManager", "startTime:" + startTime);
			AppLogger.debug("TutorManager", "startTime:" + TimeFormatter.getInstance().formatDateTime(startTime));
		}
	}

	private void fillDataInfo() {
		dataInfo.setTotalPageCount(CanvasConfig.getPageCount());
		if (this.tutorParams != null) {
			dataInfo.setTutorId(this.tutorParams.getSessionId());
			dataInfo.setReserveLessonId(this.tutorParams.getReserveLessonId());
		}
	}

	/**
	 * The state change and file saving happen only from status 30, but disconnect(reason) runs in
	 * every status. fromRemote is used only in the log line.
	 */
	public void stopTutor(boolean fromRemote, int reason) {
		AppLogger.debug("TutorManager", "stopTutor initiative=" + fromRemote);
		if (status == 30) {
			status = 40;
			// The close Runnable uses canvasFile, which openCanvasFile already resolved, so
			// clearing sessionId below does not affect it.
			scheduleCanvasClose();
			stopTime = getElapsedRealtime();
			AppLogger.debug("TutorManager", "stopTime:" + stopTime);
			AppLogger.debug("TutorManager", "stopTime:" + TimeFormatter.getInstance().formatDateTime(stopTime));
			saveDataInfo(dataInfo);
			// Cleared only after saveDataInfo, because that call builds the file path from
			// sessionId; getAudioFile after this point resolves a file for a null session.
			sessionId = null;
			accountId = null;
		}

		getTutor().disconnect(reason);
	}

	public static void logEvent(String eventId, String params) {
		logEventWithDetail(eventId, params, null);
	}

	/**
	 * Forwards to the session's static sendPrepared; logEvent passes a null detail.
	 */
	public static void logEventWithDetail(String eventId, String params, String detail) {
		TutorRtcSession.sendPrepared(eventId, params, detail);
	}

	public boolean isStarted() {
		return status == 30;
	}

	public boolean isReady() {
		return status == 10;
	}

	/**
	 * Status 10 marks a call screen shown but not started; destroyIfReady acts only in that state,
	 * and startTutor ignores it.
	 */
	public void setReady() {
		status = 10;
	}

	/**
	 * Releases the manager only for a call that was shown but never started; the teacher side also
	 * clears the call notification and stops the ring.
	 */
	public void destroyIfReady() {
		if (isReady()) {
			if (!UplusUtils.isCurrentUserStudent()) {
				dismissCallNotice(true);
			}
			release();
		}
	}

	/**
	 * Canvas file work happens only on the non-student side. initCanvasWriter must run before
	 * handler.post, because handler stays null until then.
	 */
	private void scheduleCanvasOpen() {
		if (isOnline()) {
			initCanvasWriter();
			handler.post(new Runnable() {
				@Override
				public void run() {
					openCanvasFile();
				}
			});
		}
	}

	/**
	 * Runs on the writer handler. The header goes into the buffer and usually stays there until
	 * 3250 chars collect or the forced write in closeCanvasFile.
	 */
	private void openCanvasFile() {
		if (!canvasOpened) {
			canvasFile = UserDirHelper.getTutorFile(sessionId, "canvas_data.json");
			AppLogger.debug("TutorManager", "canvasFile:" + canvasFile.getPath());
			appendCanvasData(CanvasJsonUtils.getDataHeader(canvasContext));
			canvasOpened = true;
		}
	}

	private void scheduleCanvasClose() {
		if (isOnline()) {
			initCanvasWriter();
			handler.post(new Runnable() {
				@Override
				public void run() {
					closeCanvasFile();
				}
			});
		}
	}

	/**
	 * The forced write flushes the header, chunks and footer still held in the buffer.
	 */
	private void closeCanvasFile() {
		if (!canvasClosed) {
			writeCanvasData(CanvasJsonUtils.getDataFooter(), true);
			canvasFile = null;
			canvasClosed = true;
		}
	}

	private void appendCanvasData(String data) {
		writeCanvasData(data, false);
	}

	/**
	 * Empty data and writes without an open file are ignored. Example: with 3000 chars buffered,
	 * appending 300 makes 3300 >= 3250, so the buffer is appended to the file and cleared. On
	 * IOException the buffer is kept, so its text goes out with the next flush.
	 */
	private void writeCanvasData(String data, boolean force) {
		if (TextUtils.isEmpty(data)) {
			return;
		}
		if (canvasFile == null) {
			return;
		}

		canvasBuffer.append(data);
		if (force || canvasBuffer.length() >= 3250) {
			try {
				FileUtils.writeStringToFile(canvasFile, canvasBuffer.toString(), true);
				canvasBuffer.setLength(0);
			} catch (IOException e) {
				e.printStackTrace();
				AppLogger.warn("TutorManager", "writeCanvasDataToFile : " + e.getMessage());
			}
		}
	}

	/**
	 * Stamps each item with the time since startTutor (0 before start) and serializes the list.
	 * toJson also fills the map's "canvas_data_content" entry, which is queued as a file chunk,
	 * while the full JSON is returned to the caller.
	 */
	public String exportCanvasData(List<CanvasItem> items) {
		Map<String, String> map = new HashMap<String, String>();
		if (items != null) {
			for (CanvasItem canvasItem : items) {
				canvasItem.setTime(getInstance().getElapsedTime());
			}
		}
		String ret = CanvasJsonUtils.toJson(items, canvasContext, map);
		scheduleCanvasChunk(map.get("canvas_data_content"));
		return ret;
	}

	/**
	 * Same as exportCanvasData, and it also sends the JSON to the remote account.
	 */
	public String saveCanvasData(List<CanvasItem> items) {
		String ret = exportCanvasData(items);
		uploadCanvasData(ret);
		return ret;
	}

	public List<CanvasItem> parseCanvasData(String jsonData) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The map that fromJson fills is discarded; only the items are returned.
		List<CanvasItem> ret = CanvasJsonUtils.fromJson(jsonData, canvasContext, map);
		return ret;
	}

	/**
	 * The chunk is kept only while the file is open and not yet closed. Because open, chunk and
	 * close share one handler, a chunk posted after scheduleCanvasClose is dropped.
	 */
	private void scheduleCanvasChunk(final String content) {
		if (isOnline()) {
			initCanvasWriter();
			handler.post(new Runnable() {
				@Override
				public void run() {
					String data = withSeparator(content);
					if (canvasOpened && !canvasClosed) {
						appendCanvasData(data);
					}
				}
			});
		}
	}

	/**
	 * The first non-empty chunk is left as is and later ones get a leading comma, so the chunks
	 * form a comma-separated list between header and footer. Null or empty data is returned
	 * unchanged and does not use up the first-chunk flag.
	 */
	private String withSeparator(String data) {
		if (!TextUtils.isEmpty(data)) {
			if (isFirstCanvasChunk) {
				data = "" + data;
				isFirstCanvasChunk = false;
			} else {
				data = "," + data;
			}
		}
		return data;
	}

	public void onEventMainThread(XmppMessageEvent event) {
		if ("canvas_data".equals(event.getId()) && !TextUtils.isEmpty(event.getContent())) {
		}
	}

	public void pauseTutor() {
		getTutor().offer();
	}

	public void resumeTutor() {
		getTutor().answer();
	}

	/**
	 * Parses the JSON back into plain lists and maps (CanvasItem would be written again through its
	 * getters) so the message body holds the items as they were written rather than a string. It
	 * goes to accountId, which is null after stopTutor.
	 */
	private void uploadCanvasData(String canvasData) {
		MessageEntity message = new MessageEntity("canvas_data");
		List<Object> items = JsonUtils.fromJsonSafe(canvasData, new JsonTypeRef<List<Object>>() {});
		message.setBodyValue("canvas_data", items);
		String json = message.toJson();
		XmppManager.getInstance().sendEncodedMessage(accountId, json);
	}

	public CanvasSettings getCanvasContext() {
		return canvasContext;
	}

	/**
	 * Example: start at 10000 ms and now 12500 ms gives 2500; before startTutor it returns 0.
	 */
	public long getElapsedTime() {
		return startTime > 0 ? getElapsedRealtime() - startTime : 0;
	}

	public long getElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Sets status 10 and the calling flag right away, then on the main thread opens the answer
	 * screen over the top activity if there is one. The notification with id 1004, which
	 * dismissCallNotice cancels, is posted with the same intent, and the ring is started whether
	 * or not a top activity exists.
	 */
	public void startTeacherActivity(final TutorParams params) {
		setReady();
		TeacherCallState.getInstance().setCalling(true);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Statistics.getInstance().trackEvent(16);
				Intent intent = new Intent(AppContext.sharedContext, TeacherAnswerCallActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("DATA_TUTOR_PARMAS", params);

				Activity lastActivity = AppActivityManager.getInstance().getTopActivity();
				if (null != lastActivity) {
					lastActivity.startActivity(intent);
				}
				
				NotificationFactory.sendNotificationWithIntent(1004, intent);
				RingPlayer.getInstance().startRing();
			}
		});
	}

	/**
	 * Status becomes 10 even when there is no top activity and nothing is launched; the student
	 * side posts no notification or ring.
	 */
	public void startStudentActivity(final TutorParams params) {
		setReady();
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Activity lastActivity = AppActivityManager.getInstance().getTopActivity();
				if (null != lastActivity) {
					Intent intent = new Intent(lastActivity, StudentTutorActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("DATA_TUTOR_PARMAS", params);
					lastActivity.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Sends the bitmap as the request's file stream with business_type 2; on success the
	 * response's "result" data holds the returned URLs.
	 */
	public NetRequest uploadImage(final String businessId, Bitmap bitmap, OnResponseListener listener) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("business_id", businessId);
		paramMap.put("business_type", 2);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "upload_file");
		params.put("param", param);
		params.put("_APP_REQUEST_FILE", BitmapUtils.toInputStream(bitmap));
		NetRequest request = sendRequest(params, listener);
		return request;
	}

	private NetRequest sendRequest(RequestParams params, OnResponseListener listener) {
		NetRequest newRequest = NetRequestFactory.getHttpNetRequest();
		newRequest.setParams(params);
		newRequest.setOnResponseListener(listener);
		newRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject allResultObj, NetResponse response) throws JSONException {
				// On success, reads the string under _APP_RESULT_OPT_DATA as a list of URLs and
				// resolves each one in place. Other codes return the response without "result"; a
				// missing key throws JSONException out of parse.
				if (response.getCode() == NetResponse.CODE_SUCESS) {
					String result = allResultObj.getString("_APP_RESULT_OPT_DATA");
					List<String> urls = JsonUtils.fromJsonSafe(result, new JsonTypeRef<List<String>>());
					if (!UplusUtils.isCollectionEmpty(urls)) {
						for (int i = 0; i < urls.size(); i++) {
							urls.set(i, UrlHelper.resolveUrl(urls.get(i)));
						}
					}
					response.putData("result", urls);
				}
				return response;
			}
		});
		NetManager.getInstance().send(newRequest);
		return newRequest;
	}

	public void postEvent(String action, String data) {
		XmppMessageEvent event = new XmppMessageEvent(action, data);
		EventBus.getDefault().post(event);
	}

	/**
	 * The parser returns the response unchanged, so the listener gets only the code and fields
	 * that NetResponse already holds.
	 */
	public void evaluateTutor(String id, int evaluate, int flowerCount, OnResponseListener listener) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("history_id", id);
		paramMap.put("evaluate", evaluate);
		paramMap.put("flower_count", flowerCount);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "evaluate_to");
		params.put("param", param);
		NetRequest newRequest = NetRequestFactory.getHttpNetRequest();
		newRequest.setParams(params);
		newRequest.setOnResponseListener(listener);
		newRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject allResultObj, NetResponse response) throws JSONException {
				return response;
			}
		});
		NetManager.getInstance().send(newRequest);
	}

	/**
	 * Only on the non-student side. It overwrites the file (append false) in the session
	 * directory; empty JSON is skipped, and IO errors are only printed.
	 */
	private void saveDataInfo(TutorDataInfo dataInfo) {
		if (isOnline()) {
			File dataInfoFile = UserDirHelper.getTutorFile(sessionId, "data_info.json");
			AppLogger.debug("TutorManager", "saveDataInfo:" + dataInfoFile.getPath());
			AppLogger.debug("TutorManager", "saveDataInfo dataInfo:" + dataInfo);
			String json = JsonUtils.toJsonSafe(dataInfo);
			if (!TextUtils.isEmpty(json)) {
				try {
					FileUtils.writeStringToFile(dataInfoFile, json, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The list reaches the file only on the next saveDataInfo, which runs at stop.
	 */
	public void setDataInfoList(List<String> picList) {
		this.dataInfo.setPictureUrls(picList);
	}

	/**
	 * Codes 1 to 11 describe remote or server-side hang-ups, and codes from 1000 describe local
	 * causes; any other code gives the unknown text.
	 */
	public static final String getDisconnectReason(int reasonError) {
		switch (reasonError) {
		case 1:
			return "对方掉线,与服务器断开连接";
		case 2:
			return "服务端挂断-余额不足";
		case 3:
			return "服务端挂断-系统维护";
		case 4:
			return "对方挂断";
		case 11:
			return "服务端挂断-老师下节课时间到了";
		case 1000:
			return "自己掉线,与服务器断开连接";
		case 1001:
			return "自己挂断";
		case 1002:
			return "学生呼叫超时,学生端程序挂断";
		case 1003:
			return "老师等待超时,老师端程序挂断";
		case 1004:
			return "语音连接断开";
		case 1005:
			return "没有录音权限挂断";
		case 1006:
			return "语音连接建立失败";
		default:
			return "未知";
		}
	}

	/**
	 * 查询通话信息
	 * 
	 * @param rtcId
	 *            字符串 rtcId,
	 * @param listener
	 */
	public static void queryRtcInfo(String rtcId, OnResponseListener listener) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("rtc_id", rtcId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "query_rtc");
		params.put("param", param);
		NetRequest newRequest = NetRequestFactory.getHttpNetRequest();
		newRequest.setParams(params);
		newRequest.setOnResponseListener(listener);
		newRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject allResultObj, NetResponse response) throws JSONException {
				if (response.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject opt = allResultObj.getJSONObject("_APP_RESULT_OPT_DATA");
					long duration = opt.optLong("duration", -1);
					long dataLessonTotalTime = opt.optLong("lesson_toatal_duration", -1);
					LessonItemBean lessonItemBean = null;
					boolean hasCourse = opt.optBoolean("has_course");
					boolean fromThisTeacher = false;
					if (hasCourse) {
						// When has_course is true, a missing course object makes getJSONObject
						// throw JSONException out of parse.
						JSONObject lessonObject = opt.getJSONObject("course");
						if (lessonObject != null) {
							lessonItemBean = JsonUtils.fromJsonSafe(lessonObject.toString(), LessonItemBean.class);
						}
						fromThisTeacher = opt.optBoolean("from_this_teacher");
					}
					// The server sends seconds; positive values become milliseconds, for example
					// 90 becomes 90000. Missing values stay at -1 and zero stays 0.
					if (duration > 0) {
						duration = duration * 1000;
					}
					if (dataLessonTotalTime > 0) {
						dataLessonTotalTime = dataLessonTotalTime * 1000;
					}
					AppLogger.info("TutorManager", "getTutorInfo duration:" + duration + ",lessonTotalDuration:" + dataLessonTotalTime
							+ "has_course:" + hasCourse);
					// course and from_this_teacher are present in the response only when
					// has_course is true.
					response.putData("result", duration);
					response.putData("data_lesson_total_time", dataLessonTotalTime);
					response.putData("has_course", hasCourse);
					if (hasCourse) {
						response.putData("course", lessonItemBean);
						response.putData("from_this_teacher", fromThisTeacher);
					}
				}
				return response;
			}
		});
		NetManager.getInstance().send(newRequest);
	}

	public static String recommendCourseIdKey = "recommend_course_id";
	public static String recommendCourseNameKey = "recommend_course_name";
	public static String recommendHasCourseKey = "recommend_has_course";
	public static String recommendFromThisTeacherKey = "recommend_from_this_teacher";
	public static String recommendCourseKey = "recommend_course";

	/**
	 * 学生异常信息上报
	 * 
	 * @param rtcId
	 *            字符串 本次通话的rtc id,
	 * @param reason
	 *            整数 反馈原因
	 * @param bussType
	 *            整数 业务类型
	 */
	public static void reportStudent(String rtcId, int reason, int bussType, OnResponseListener listener) {
		AppLogger.debug("TutorManager", "reportinfo:rtc_id:" + rtcId + "      reason:" + reason + "   buss_type:" + bussType);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("rtc_id", rtcId);
		paramMap.put("reason", reason);
		paramMap.put("buss_type", bussType);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "inform_student");
		params.put("param", param);
		NetRequest newRequest = NetRequestFactory.getHttpNetRequest();
		newRequest.setParams(params);
		newRequest.setOnResponseListener(listener);
		newRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject allResultObj, NetResponse response) throws JSONException {
				AppLogger.debug("TutorManager", "reportinfo:" + response.toString());
				if (response.getCode() == NetResponse.CODE_SUCESS) {
				}
				return response;
			}
		});
		NetManager.getInstance().send(newRequest);
	}

	/**
	 * The path follows the current sessionId, so it must be called before stopTutor clears it.
	 */
	public File getAudioFile() {
		File audioFile = UserDirHelper.getTutorFile(sessionId, "audio.mp3");
		AppLogger.debug("TutorManager", "audioFile:" + audioFile.getPath());
		return audioFile;
	}

	/**
	 * 
	 * 获取呼叫失败信息
	 * 
	 * @param reason
	 * @return
	 */
	public static String getCallFailReason(int reason) {
		// callType 1 selects the general table in getCallFailMessage.
		return getCallFailMessage(reason, 1);
	}

	/**
	 * 
	 * 获取错误信息
	 * 
	 * @param reason
	 * @param callType
	 * @return
	 */
	public static String getCallFailMessage(int reason, int callType) {
		// callType 2 uses the reserved-lesson messages, where reasons 2 and 4 share the
		// teacher-offline text; every other callType uses the general table. Unlisted reasons fall
		// to each table's default string.
		String result;
		if (callType == 2) {
			// 预约课程的提示
			switch (reason) {
			case 1:
				result = ResourceCache.getString(R.string.call_fail_param_error);
				break;
			case 2:
			case 4:
				result = ResourceCache.getString(R.string.call_fail_reserve_teacher_off_line);
				break;
			case 16:
				result = ResourceCache.getString(R.string.call_fail_reserve_lesson_end);
				break;
			case 17:
				result = ResourceCache.getString(R.string.call_fail_reserve_lesson_cancel);
				break;
			default:
				result = ResourceCache.getString(R.string.call_fail_reserve_default);
				break;
			}
		} else {
			// 其他呼叫的提示
			switch (reason) {
			case 0:
				result = ResourceCache.getString(R.string.call_fail_no_time);
				break;
			case 1:
				result = ResourceCache.getString(R.string.call_fail_param_error);
				break;
			case 2:
				result = ResourceCache.getString(R.string.call_fail_teacher_busy);
				break;
			case 3:
				result = ResourceCache.getString(R.string.call_fail_teacher_no_auth);
				break;
			case 4:
				result = ResourceCache.getString(R.string.call_fail_teacher_off_line);
				break;
			default:
				result = ResourceCache.getString(R.string.call_fail_default);
				break;
			}
		}
		return result;
	}

	/**
	 * Always cancels notification 1004; the ring is stopped only when hide is true.
	 */
	public void dismissCallNotice(final boolean hide) {
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				NotificationFactory.cancelNotification(1004);
				if (hide) {
					RingPlayer.getInstance().stopRing();
				}
			}
		});
	}

	/**
	 * The inner check lets only one caller create the pair, so canvasBuffer is non-null whenever
	 * handler is.
	 */
	private void initCanvasWriter() {
		if (handler == null) {
			synchronized (lock) {
				if (handler == null) {
					canvasBuffer = new StringBuffer(3250);
					handler = FileWriterHandler.getHandler();
				}
			}
		}
	}

	/**
	 * True on the non-student side; it gates all canvas and data-info file work.
	 */
	private boolean isOnline() {
		return !UplusUtils.isCurrentUserStudent();
	}

	public void sendTeachingFlag(boolean uploadingPicture) {
		getTutor().sendTeachingFlag(uploadingPicture);
	}

	public Map<Integer, String> getPendingMessages() {
		return getTutor().getMessages();
	}

	public String getRemoteAccountId() {
		return accountId;
	}

	/**
	 * Returns true only when RECORD_AUDIO is granted and a 44100 Hz mono 16-bit recorder actually
	 * enters the recording state. The recorder is stopped and released after the probe, and any
	 * exception leaves the result false.
	 */
	public static boolean isMicAvailable() {
		boolean isCalled = false;
		try {
			// 检测麦克风是否被占用
			if (!DeviceInfo.hasPermission(AppContext.sharedContext, Manifest.permission.RECORD_AUDIO)) {
				AppLogger.info("TutorManager", "have no " + Manifest.permission.RECORD_AUDIO);
				isCalled = false;
			} else {
				int channelConfig = AudioFormat.CHANNEL_IN_MONO;
				int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				int frequency = 44100;
				int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfig, audioFormat);
				AudioRecord audioRecord = null;
				int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				try {
					audioRecord = new AudioRecord(audioSource, frequency, channelConfig, audioFormat, bufferSize);
					AppLogger.info("TutorManager", "VOICE_COMMUNICATION audioRecord.getState():" + audioRecord.getState());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// If the voice-communication source fails to construct or initialize, the recorder
				// is released and the plain MIC source is tried.
				if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					if (audioRecord != null) {
						audioRecord.release();
						audioRecord = null;
					}
					 audioSource=MediaRecorder.AudioSource.MIC;
				        audioRecord = new AudioRecord(audioSource, frequency,channelConfig, audioFormat, bufferSize);

					AppLogger.info("TutorManager", "MIC audioRecord.getState():" + audioRecord.getState());
				}

				if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					isCalled = false;
					if (audioRecord != null) {
						audioRecord.release();
					}
				} else {
					// The source that worked is handed to WebRtcAudioUtils before recording
					// starts, so the call records from the same source.
					WebRtcAudioUtils.setAudioSource(audioSource);
					audioRecord.startRecording();
					isCalled = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
					AppLogger.info("TutorManager", "audioRecord.getRecordingState():" + audioRecord.getRecordingState());
					audioRecord.stop();
					audioRecord.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCalled;
	}

	/**
	 * False before any init, because tutorParams is null until then.
	 */
	public boolean isInstantLesson() {
		return tutorParams != null && tutorParams.isInstant();
	}
}
