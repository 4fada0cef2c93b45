/*
 * Uploads recorded session directories to the server in resumable 256 KB chunks, only over Wi-Fi.
 * uploadAllTutorDataSync lists session directories, putting the one interrupted last first. For
 * each, uploadTutorDataSingle asks the server how many bytes it holds, zips the directory into the
 * cache with an .md5 sidecar, and keeps sending chunks from the offset the server reports until it
 * answers status 10. Progress is posted as UpdateInfo events on the default EventBus. canUpload,
 * checked before each network step, halts work when the instance is destroyed or paused, Wi-Fi is
 * off, or the logged-in account changes; getInstance replaces the singleton when the account
 * differs.
 */
package com.midero.teaching.tutor;

import android.content.Context;
import android.content.Intent;

import com.midero.NetworkUtils;
import com.midero.teaching.activity.AppContext;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.model.UpdateInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.FileNameComparator;
import com.midero.uplus.util.FileUtils;
import com.midero.uplus.util.Md5Utils;
import com.midero.uplus.util.TimeTracker;
import com.midero.uplus.util.UplusUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class UploadTutorDataManager {
	/**
	 * Bound to the account in currentUser; getInstance destroys and replaces it when the logged-in
	 * account differs.
	 */
	private static UploadTutorDataManager instance;
	/**
	 * Progress of the chunk being sent; cleared when the server reports the file complete after a
	 * chunk upload.
	 */
	private UpdateInfo uploadInfo;
	/**
	 * Latest progress event; reset to null when a single session upload ends.
	 */
	private UpdateInfo progressInfo;
	private String logTag = "UploadTutorDataManager";
	/**
	 * Set by destroy; makes canUpload false so a loop still running on a replaced instance stops
	 * at its next check.
	 */
	private boolean destroyed;
	private boolean paused = false;
	/**
	 * Gives each instance its own log tag, e.g. the second one logs as "UploadTutorDataManager2".
	 */
	private static int instanceCount = 0;

	/**
	 * Outcome of the last full run: 1 while uploading, 2 when stopped early, 3 when nothing is
	 * left, 0 when sessions remain without a stop.
	 */
	private int uploadProgress = 0;
	/**
	 * Cleared by every full run; with uploadProgress 3 it makes isUploadIdentity skip starting the
	 * service.
	 */
	private boolean autoUpload = true;
	/**
	 * Account captured when the instance is built; static so isSameUser can compare it without an
	 * instance.
	 */
	private static UserInfo currentUser;
	private UploadTutorDataManager() {
		currentUser = UserInfoManager.getInstance().getUserInfo();
        instanceCount++;
        logTag = "UploadTutorDataManager"+instanceCount;
	}

	public synchronized static UploadTutorDataManager getInstance() {
		if (instance == null) {
			instance = new UploadTutorDataManager();
		}else if(!isSameUser()){
			instance.destroy();
			instance = new UploadTutorDataManager();
		}
		return instance;
	}
	private static boolean isSameUser() {
		UserInfo userInfo=UserInfoManager.getInstance().getUserInfo();
		// Compares account IDs; false when either user is null.
		boolean isSame=currentUser!=null&&userInfo!=null&&currentUser.getAccountId().equals(userInfo.getAccountId());
		if(!isSame){
			AppLogger.info("UploadTutorDataManager", "isSameUserInfo isSame:"+isSame);
		}
		return isSame;
	}
	public synchronized void destroy() {
		instance = null;
		destroyed = true;
		AppLogger.info(logTag, "destroy");
	}
 
	/***
	 * 同步上传全部直播数据
	 * @return 上传状态
	 */
	public int uploadAllTutorDataSync() {
		// Waits 15 to 30 seconds before starting.
		sleepRandom(30);
		int resultcode = 0;
		autoUpload=false;
		List<File> allTutorDataDirs = getUploadAllTutorData();
		List<File> unUploadList = null;
		if (!UplusUtils.isCollectionEmpty(allTutorDataDirs)) {
			// Working copy of sessions still pending; each session removed here once it is
			// uploaded.
			unUploadList = new ArrayList<File>(allTutorDataDirs);
			resultcode = 0;
			String updatedSessionId;
			AppPreferences preferences = new AppPreferences(
					AppContext.sharedContext);
			for (File file : allTutorDataDirs) {
				if (!canUpload()) {
					resultcode = 2;
					break;
				}
				uploadProgress = 1;
				updatedSessionId = file.getName();
				// Marks the session in progress so an interrupted run retries it first; cleared
				// only once the session is finished.
				preferences.setLastUploadSessionId(updatedSessionId);
				TimeTracker.startTiming("uploadTutorDataSingleFile " + updatedSessionId);
				int uploadResultCode;
				try {
					uploadResultCode = uploadTutorDataSingle(updatedSessionId);
				} catch (Exception e) {
					AppLogger.warn(logTag, "uploadTutorDataSingleFile Exception:"+e.getMessage());
					e.printStackTrace();
					uploadResultCode = 1;
				}
				AppLogger.info(logTag, "uploadTutorDataSingleFile sessionId:"
						+ updatedSessionId + ",uploadResultCode:" + uploadResultCode);
				// Codes 0 and 4 remove both the cache files and the session directory; 3 drops
				// only the cached zip and md5 so the next run rebuilds them; 2 ends the run; 1
				// keeps everything and moves on.
				if (uploadResultCode == 0 || uploadResultCode == 4) {
					preferences.setLastUploadSessionId(null);
					deleteUploadFiles(updatedSessionId);
					FileUtils.deleteRecursively(file);
					unUploadList.remove(file);
				} else if (uploadResultCode == 3) {
					deleteUploadFiles(updatedSessionId);
				}else if(uploadResultCode == 2){
					resultcode = 2;
					break;
				}
				TimeTracker.stopTiming("uploadTutorDataSingleFile " + updatedSessionId);
				// Waits 5 to 10 seconds between sessions.
				sleepRandom(10);
			}
		}
		 
		// A null list, when there were no directories at all, also counts as nothing left.
		if (UplusUtils.isCollectionEmpty(unUploadList)) {
			uploadProgress = 3;
		} else if (resultcode != 0) {
			uploadProgress = 2;
		} else {
			uploadProgress = 0;
		}
		// An empty UpdateInfo tells listeners the run has ended.
		postEvent(new UpdateInfo());
		AppLogger.info(logTag, "uploadAllTutorDataSync mUploadProgress:"
				+ uploadProgress);
		return uploadProgress;
	}

	/**
	 * 删除上传文件
	 * 
	 * @param sessionId
	 */
	public void deleteUploadFiles(String sessionId) {
		// Removes only the cached archive, its temp file and the md5 sidecar; the session
		// directory is untouched.
		FileUtils.deleteFile(UserDirHelper.getCacheFile(sessionId + ".zip"));
		FileUtils.deleteFile(UserDirHelper.getCacheFile(sessionId
				+ ".zip.temp"));
		FileUtils.deleteFile(UserDirHelper.getCacheFile(sessionId + ".md5"));
	}

	/**
	 * 获取直播数据zip文件
	 * 
	 * @param sessionId
	 * @return
	 */
	private File getZipFile(String sessionId) {
		File zipSessionDir = UserDirHelper.getCacheFile(sessionId + ".zip");
		// An existing non-empty zip is reused; otherwise all three cache files are deleted so no
		// stale md5 survives the rebuilt archive.
		if (!isFileValid(zipSessionDir)) {
			File md5File = UserDirHelper.getCacheFile(sessionId + ".md5");
			File zipTempFile = UserDirHelper.getCacheFile(sessionId
					+ ".zip.temp");
			FileUtils.deleteFile(md5File);
			FileUtils.deleteFile(zipSessionDir);
			FileUtils.deleteFile(zipTempFile);
			File tutorSubDir = UserDirHelper.getTutorSubDir(sessionId);
			AppLogger.debug(logTag, "getZipFile tutorDir:"
					+ tutorSubDir.getAbsolutePath());
			try {
				// Zipping into the temp name and renaming afterwards keeps a half-written archive
				// from ever carrying the .zip name; on failure the zip stays invalid, which
				// callers detect with isFileValid.
				FileUtils.zipDirectory(tutorSubDir, zipTempFile);
				zipTempFile.renameTo(zipSessionDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isFileValid(zipSessionDir)) {
			AppLogger.info(logTag, "getZipFile length:"
					+ zipSessionDir.length() + ",size:"
					+ FileUtils.formatFileSize(zipSessionDir.length()));
		}
		return zipSessionDir;
	}

	/**
	 * md5
	 * 
	 * @param sessionId
	 * @param zipFile
	 * @return
	 */
	private String getFileMd5(String sessionId, File zipFile) {
		String md5str = null;
		if (isFileValid(zipFile)) {
			File md5File = UserDirHelper.getCacheFile(sessionId + ".md5");
			// The cached hash is used when present; if it is missing or not 32 characters it is
			// recomputed, and saved only if the new one is valid.
			if (isFileValid(md5File)) {
				try {
					md5str = org.apache.commons.io.FileUtils.readFileToString(md5File);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!isValidMd5(md5str)) {
				try {
					TimeTracker.startTiming("md5 " + sessionId);
					md5str = Md5Utils.fileMd5(zipFile);
					if (isValidMd5(md5str)) {
						org.apache.commons.io.FileUtils.writeStringToFile(md5File, md5str);
					}
					TimeTracker.stopTiming("md5 " + sessionId);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		AppLogger.info(logTag, "getFileMd5 md5:" + md5str);
		// Null when the zip is invalid or hashing failed.
		return md5str;
	}

	/**
	 * 上传单个sessionid数据
	 * 
	 * @param sessionId
	 */
	private int uploadTutorDataSingle(String sessionId) {
		int resultCode = 0;
		/** 查询是否已经上传过了 */
		File zipFile = null;
		String md5 = null;
		NetResponse response = null;
		// When uploading is not allowed the response stays null and the loop ends with code 1.
		if (canUpload()) {
			response = queryPartTutorRecord(sessionId);
		}

		AppLogger.info(logTag, "queryPartTutorRecordSync response:" + response);
		long offset = 0;
		// Becomes true once a chunk was sent; from then on retries resend the chunk instead of
		// querying, and an end event is posted.
		boolean needNotify=false;
		// Starts at 1 and is reset after each chunk sent, so a network error is retried at most
		// twice in a row.
		int retryCount=1;
		while (true) {
			if (NetResponse.isSucess(response)) {
				// The query and upload parsers store the same two keys, so this branch handles
				// either response.
				int status = (Integer) response.getData("upload_status");
				offset = (Long) response.getData("upload_length");
				// Status 10 means the server holds the whole file.
				if (status == 10) {
					if(needNotify){
						progressInfo = new UpdateInfo();
						progressInfo.setRtcId(sessionId);
						progressInfo.setSize(zipFile.length());
						progressInfo.setProgress(offset);
						progressInfo.setState(status);
						postEvent(progressInfo);
						uploadInfo=null;
					}
					resultCode = 0;
					// ok不再上传
					break;
				} else {
					// Zip and md5 are built on the first incomplete status and reused for later
					// chunks.
					if (!isFileValid(zipFile)) {
						zipFile = getZipFile(sessionId);
						md5 = getFileMd5(sessionId, zipFile);
					}
					if (!isFileValid(zipFile) || !isValidMd5(md5)) {
						resultCode = 1;
						// md5文件错误,不能上传
						break;
					}
					long count = zipFile.length();
					// An offset outside 0 to size-1 means the server and local file disagree: a 1
					// 000 000-byte zip with a reported offset of 1 000 000 but no status 10 ends
					// with code 3.
					if (offset < 0 || offset >= count) {
						resultCode = 3;
						AppLogger.info(logTag,
								"qureyAndUpload length wrong, fileSize:"
										+ count + ",offset:" + offset);
						break;
					}
					if (canUpload()) {// 开始上传
						progressInfo = new UpdateInfo();
						progressInfo.setRtcId(sessionId);
						progressInfo.setSize(zipFile.length());
						progressInfo.setProgress(offset);
						progressInfo.setState(status);
						postEvent(progressInfo);
						uploadInfo=progressInfo;
						// The chunk's response drives the next pass, whose upload_length becomes
						// the next offset.
						response = uploadTutorData(sessionId, zipFile, offset,md5);
						needNotify=true;
						retryCount=1;
					} else {// 不符合状况停止上传
						resultCode = 2;
						break;
					}
				}
			} else if (response != null) {
				int code = response.getCode();
				if (code == NetResponse.CODE_NO_NET) {
					resultCode = 2;
					break;
				} else if (code == NetResponse.CODE_NET_ERROR) {
					AppLogger.info(logTag, "retryCount="+retryCount);
					// Each retry waits 5 to 10 seconds and repeats whichever request failed, query
					// or chunk.
					if (retryCount < 3) {
						retryCount++;
						sleepRandom(10);
						if (canUpload()) {
							if (!needNotify) {
								response = queryPartTutorRecord(sessionId);
							} else {
								response = uploadTutorData(sessionId, zipFile,
										offset, md5);
							}
						} else {
							// 不符合状况停止上传
							resultCode = 2;
							break;
						}
					} else {
						resultCode=2;
						break;
					}
				} else {
					// 本次上传失败
					resultCode = 1;
					// Code 91 maps to 4, which the caller treats like success and deletes the
					// local data.
					if (code == 91) {
						resultCode = 4;
					} else if (code == NetResponse.CODE_WRONG_PARAM) {
						resultCode = 3;
					}
					break;
				}
			} else {
				resultCode = 1;
				break;
			}
		}

		progressInfo = null;
		if(needNotify){
			postEvent(new UpdateInfo());
		}
		return resultCode;
	}

	/**
	 * 查询服务器的数据长度
	 * 
	 * @param sesssionId
	 * @return
	 */
	public NetResponse queryPartTutorRecord(String sesssionId) {
		// Query request: serviceId upload_rtc_query with rtc_id; the parser copies upload_status
		// and length from _APP_RESULT_OPT_DATA.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rtc_id", sesssionId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(params);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams requestParams = new RequestParams();
		requestParams.put("serviceId", "upload_rtc_query");
		requestParams.put("param", param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(requestParams);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject object, NetResponse response)
					throws JSONException {
				if (NetResponse.isSucess(response)) {
					JSONObject optObj = object
							.getJSONObject("_APP_RESULT_OPT_DATA");
					int status = optObj.optInt("upload_status");
					// optInt and optLong yield 0 when a key is absent.
					long length = optObj.optLong("length");
					response.putData("upload_status", status);
					response.putData("upload_length", length);
				}
				return response;
			}
		});
		return NetManager.getInstance().sendSync(request);
	}

	private void sleepRandom(int sleepTime ) {
		// Sleeps between half and all of sleepTime seconds: sleepRandom(10) waits 5000 to 10000
		// ms.
		double hs=sleepTime*1000/2;
		try {
			Thread.sleep((long)(hs+hs*Math.random()));
		} catch (InterruptedException e) {
			// An interrupt only ends the sleep early.
			e.printStackTrace();
		}
	}
	/**
	 * 上传直播数据
	 */
	public NetResponse uploadTutorData(String sessionId, File zipFile,
			long offset, String md5) {
		long count = zipFile.length();
		// Chunks are 262 144 bytes; the last is shorter: a 600 000-byte file at offset 524 288
		// sends 75 712 bytes.
		long curSize = 256*1024;
		if (count - offset <= curSize) {
			curSize = count - offset;
		}
		AppLogger.info(logTag, "uploadTutorDataSync count:" + count + ",offset:"
				+ offset + ",curSize:" + curSize);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rtc_id", sessionId);
		params.put("offset", offset);
		params.put("file_size", count);
		params.put("curr_size", curSize);
		params.put("md5", md5);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(params);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams requestParams = new RequestParams();
		requestParams.put("serviceId", "upload_rtc");
		requestParams.put("param", param);
		try {
			// Attaches only the slice from offset for curSize bytes.
			requestParams.put("_APP_REQUEST_FILE", zipFile, offset,
					curSize);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(requestParams);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject object, NetResponse response)
					throws JSONException {
				if (NetResponse.isSucess(response)) {
					JSONObject optObj = object
							.getJSONObject("_APP_RESULT_OPT_DATA");
					int status = optObj.optInt("upload_status", Integer.MIN_VALUE);
					long length = optObj.optLong("uploaded_length");
					// When the server omits upload_status it is derived from uploaded_length: 0
					// gives 0, less than the file gives 1, otherwise 10.
					if (status == Integer.MIN_VALUE) {
						if (length == 0) {
							status = 0;
						} else if (length < zipFile.length()) {
							status = 1;
						} else {
							status = 10;
						}
					}
					if(status==10){
						// On completion the replay link is kept under upload_url.
						String replayLink=optObj.optString("replayer_link");
						response.putData("upload_url", replayLink);
					}
					response.putData("upload_status", status);
					response.putData("upload_length", length);
				} else {
					AppLogger.info(logTag, "uploadTutorData response:"
							+ response);
				}
				return response;
			}
		});
		return NetManager.getInstance().sendSync(request);
	}

	/**
	 * 获取全部上传数据目录
	 */
	public List<File> getUploadAllTutorData() {
		// The session currently being recorded is never listed.
		TutorManager tutorManager=TutorManager.getInstance();
		String sessionId=tutorManager.getSessionId();
		List<File> files = new ArrayList<File>();
		File tutorDir = UserDirHelper.getTutorDir();
		File[] tutorChildFiles = tutorDir.listFiles();
		if (tutorChildFiles != null) {
			File lastDir = null;
			AppPreferences preferences = new AppPreferences(
					AppContext.sharedContext);
			String lastSessionId = preferences.getLastUploadSessionId();
			AppLogger.info(logTag,
					"getUploadAllTutorData lastUploadSessionId:"
							+ lastSessionId);
			for (File tutorChild : tutorChildFiles) {
				boolean delete = false;
				if (tutorChild.isDirectory()) {
					String fileName = tutorChild.getName();
					if (fileName != null&&!fileName.equals(sessionId)) {// 排除当前正在直播的sessionId
						// Empty directories and plain files in the tutor directory are deleted
						// rather than uploaded.
						if (UplusUtils.isArrayEmpty(tutorChild.list())) {
							delete = true;// 空文件夹
						} else if (fileName.equals(lastSessionId)) {
							lastDir = tutorChild;
						} else {
							files.add(tutorChild);
						}
					}
				} else {
					delete = true;// 非文件夹不需要
				}
				if (delete) {
					tutorChild.delete();
					AppLogger
							.info(logTag, "getUploadAllTutorData delete:" + tutorChild);
				}
			}
			if (files.size() > 0) {
				// Remaining sessions are ordered by FileNameComparator, then the interrupted
				// session is put in front.
				Collections.sort(files, new FileNameComparator());
			}
			if (lastDir != null) {
				files.add(0, lastDir);
			}
		}
		return files;
	}

	/**
	 * 专用于上传回放的md5
	 * 
	 * @param md5
	 * @return
	 */
	private boolean isValidMd5(String md5) {
		// Only null and length are checked, matching a 32-character hex MD5.
		return md5 != null && md5.length() == 32;
	}

	/**
	 * 有效文件 存在 并且大小大于0
	 * 
	 * @param file
	 * @return
	 */
	private boolean isFileValid(File file) {
		// Empty files count as invalid.
		return file != null && file.exists() && file.length() > 0;
	}
	/**
	 * 能否上传
	 * @return
	 */
	private boolean canUpload() {
		boolean canUpload = true;
		canUpload = canUpload && !destroyed;
		canUpload = canUpload && !paused;
		// Uploads run only over Wi-Fi.
		canUpload = canUpload && NetworkUtils.isWifiConnected();
		// Checked on every call so switching accounts mid-run stops the loop.
		canUpload=canUpload&&isSameUser();
		return canUpload;
	}
	/**
	 * 只有非学生用户才需要上传
	 * 
	 * @return
	 */
	public static boolean isUploadIdentity() {
		// Students never upload; other users are refused only when this account's last run left
		// nothing to upload and autoUpload has not been set again.
		boolean isUploadIdentity = false;
		UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
		if (userInfo != null) {
			if (!userInfo.isStudent()) {
				if (instance != null && instance.getUploadProgress() == 3
						&& !instance.isAutoUpload()&&isSameUser()) {
					isUploadIdentity = false;
				} else {
					isUploadIdentity = true;
				}
			}
		}
		AppLogger.info("UploadTutorDataManager", "isUploadIdentity :"
				+ isUploadIdentity);
		return isUploadIdentity;
	}

	public static void startUploadService(Context context) {
		AppLogger.debug("UploadTutorDataManager", "startUploadService");
		if (isUploadIdentity()) {
			Intent service = new Intent(context, UploadTutorDataService.class);
			context.startService(service);
		}
	}

	/**
	 * Takes effect at the next canUpload check, not mid-chunk.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public UpdateInfo getUploadInfo() {
		return uploadInfo;
	}

	public UpdateInfo getProgressInfo() {
		return progressInfo;
	}

	public int getUploadProgress() {
		return uploadProgress;
	}

	public void postEvent(Object event) {
		EventBus.getDefault().post(event);
	}

	public void setAutoUpload(boolean autoUpload) {
		this.autoUpload = autoUpload;
	}

	public boolean isAutoUpload() {
		return autoUpload;
	}
}
