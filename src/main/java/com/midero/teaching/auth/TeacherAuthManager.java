/*
 * Collects a teacher's verification form in one lazily created shared instance and exchanges it
 * with the backend. Setters fill a TeacherAuthModel, which the caller later passes to
 * uploadTeacherAuthMsg. updateTeacherTeachingMsg sends later edits. Each request method puts its
 * fields in a map, serializes it to JSON under "param" next to a "serviceId", attaches images as
 * input streams, and sends it through NetManager with a parser that runs on the response. On
 * success the parsers patch cached status codes and trigger getTeacherAuthMsg or autoLogin to
 * refresh them. The fetched TeacherAuthMsg is kept in authMsg and in the DAO, and
 * getCurrentAuthMsg falls back to the DAO.
 */
package com.midero.teaching.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.midero.teaching.login.LoginManager;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.School;
import com.midero.uplus.model.Subject;
import com.midero.uplus.model.TeacherAuthModel;
import com.midero.uplus.model.TeacherAuthMsg;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.TimeUtils;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherAuthManager {

	private final static String TAG = TeacherAuthManager.class.getSimpleName();
	/**
	 * Cleared by reset, so the next getInstance call builds a new manager with an empty form
	 * model.
	 */
	private static TeacherAuthManager instance;

	/**
	 * Last verification record, set by a successful getTeacherAuthMsg response or loaded from the
	 * DAO in getCurrentAuthMsg; null until one of those happens.
	 */
	private TeacherAuthMsg authMsg;
	/**
	 * Form data gathered step by step through the setters below.
	 */
	private TeacherAuthModel authModel = new TeacherAuthModel();
	private List<Bitmap> certificateBitmaps = new ArrayList<Bitmap>();

	/**
	 * Synchronized so that two threads calling this at the same time cannot each create an
	 * instance.
	 */
	public synchronized static TeacherAuthManager getInstance() {
		if (instance == null)
			instance = new TeacherAuthManager();
		return instance;
	}

	/**
	 * Only drops the shared reference; callers still holding this object keep its model and
	 * authMsg.
	 */
	public void reset() {
		instance = null;
		recycleCertificateBitmaps();
	}

	/**
	 * Creates the list on first use and stores it in the model, so the caller never gets null for
	 * an unset model.
	 */
	public List<String> getCertificatePaths() {
		List<String> certificatePaths = authModel.getCertificatePaths();
		if (certificatePaths == null) {
			certificatePaths = new ArrayList<String>();
			authModel.setCertificatePaths(certificatePaths);
		}
		return certificatePaths;
	}

	public TeacherAuthModel getAuthModel() {
		return authModel;
	}

	public Phase getPhase() {
		return authModel.getPhase();
	}

	public void setPhase(Phase phase) {
		authModel.setPhase(phase);
	}

	public Subject getSubject() {
		return authModel.getSubject();
	}

	public void setSubject(Subject subject) {
		authModel.setSubject(subject);
	}

	public School getSchool() {
		return authModel.getSchool();
	}

	public void setSchool(School school) {
		this.authModel.setSchool(school);
	}

	public int getWorkYears() {
		return authModel.getWorkYears();
	}

	public void setWorkYears(int years) {
		this.authModel.setWorkYears(years);
	}

	public void setIdentityPath(String identityCardPath) {
		this.authModel.setIdentityPath(identityCardPath);
	}

	public void setAvatarPath(String avatarPath) {
		this.authModel.setAvatarPath(avatarPath);
	}

	public void setIdentityNumber(String identityNumber) {
		this.authModel.setIdentityNumber(identityNumber);
	}

	public int getWorkBeginYear() {
		return this.authModel.getWorkBeginYear();
	}

	public void setWorkBeginYear(int year) {
		this.authModel.setWorkBeginYear(year);
	}

	/**
	 * The card type is fixed at 1. The parser only logs the response, so the listener receives it
	 * unchanged.
	 */
	public void checkIdCard(String identityNumber, OnResponseListener listener) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		final int IDENTITY_CODE = 1;
		paramMap.put("id_card_type", IDENTITY_CODE);
		paramMap.put("id_card_number", identityNumber);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams requestParams = new RequestParams();
		requestParams.put("serviceId", "check_id_card");
		requestParams.put("param", param);

		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(requestParams);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject jsonObject,
					NetResponse netResponse) throws JSONException {
				AppLogger.debug(TAG, "checkIdCard response:" + netResponse);
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
	}

	/**
	 * Lists years newest first, down to 1980 inclusive, as strings. If the calendar year is below
	 * 2010, the list starts at 2010, giving 2010 − 1980 + 1 = 31 entries.
	 */
	public static List<String> getYearOptions() {
		List<String> yearOptions = new ArrayList<String>();
		final int MIN_YEAR = 1980;
		final int TEACHER_AUTH_FUNC_MIN_YEAR = 2010;
		Calendar calendar = TimeUtils.getChinaCalendar();
		int currentYear = calendar.get(Calendar.YEAR);
		if (currentYear < TEACHER_AUTH_FUNC_MIN_YEAR) {
			currentYear = TEACHER_AUTH_FUNC_MIN_YEAR;
		}
		for (int year = currentYear; year >= MIN_YEAR; year--) {
			yearOptions.add(year + "");
		}
		return yearOptions;
	}

	/**
	 * Counts both the start year and the current year, so a start year equal to the current year
	 * gives 1. A future start year gives 0 or a negative number.
	 */
	public static int getTeachingYears(int startYear) {
		Calendar calendar = TimeUtils.getChinaCalendar();
		int currentYear = calendar.get(Calendar.YEAR);
		return currentYear - startYear + 1;
	}

	/**
	 * Returns 0 for a null, empty or non-numeric string. The parse failure is logged, not thrown.
	 */
	public static int getTeachingYearsByBeginTime(String beginTime) {
		int teachingYears = 0;
		if (!TextUtils.isEmpty(beginTime)) {
			try {
				teachingYears = getTeachingYears(Integer.parseInt(beginTime));
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.warn(TAG, "getTeacherYearByBiginTime Exception:"
						+ e.getMessage());
			}
		}
		return teachingYears;
	}

	/**
	 * The scheme comparison is exact and case-sensitive, so "https" and "HTTP" URLs return false
	 * and take the local-file path.
	 */
	public static boolean isHttpUrl(String urlString) {
		if (TextUtils.isEmpty(urlString)) {
			return false;
		}
		Uri uri = Uri.parse(urlString);
		String scheme = uri.getScheme();
		return "http".equals(scheme);
	}

	/**
	 * Sentinels leave a field out of the request. A schoolId or areaId of -1, or a phaseId,
	 * subjectId or startYear of 0, is omitted, as is an empty certNumber. A null avatarPath or
	 * idCardPath sends no image. The response parser runs the status updates below only when the
	 * code is CODE_SUCESS.
	 */
	public NetRequest updateTeacherTeachingMsg(int schoolId, int phaseId,
			int subjectId, int startYear, String avatarPath,
			List<String> certificatePaths, String idCardPath,
			String certNumber, int areaId, OnResponseListener listener) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		if (schoolId != -1) {
			paramMap.put("school_id", schoolId);
		}
		if (phaseId != 0) {
			paramMap.put("phase_id", phaseId);
		}
		if (subjectId != 0) {
			paramMap.put("subject_id", subjectId);
		}
		if (startYear != 0) {
			paramMap.put("start_year", startYear);
		}
		if (areaId != -1) {
			paramMap.put("area_id", areaId);
		}
		if (!TextUtils.isEmpty(certNumber)) {
			paramMap.put("id_card_num", certNumber);
		}
		ParamEntity entity = new ParamEntity();
		entity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(entity);

		RequestParams params = new RequestParams();
		params.put("serviceId", "rtc_teacher_auth_info");
		params.put("param", param);

		if (avatarPath != null) {
			// The avatar is decoded with the small decoder, and the ID card below with the medium
			// sampled one.
			Bitmap bitmap = BitmapUtils.decodeSmall(avatarPath);
			InputStream inputStream = BitmapUtils.toInputStream(bitmap);
			params.put("avatar", inputStream);
		}

		// A null or empty certificate list sends no "certification" part at all.
		if (!UplusUtils.isCollectionEmpty(certificatePaths)) {
			List<InputStream> certificateInputStreams = new ArrayList<InputStream>();
			Bitmap certificateBitmap;
			for (String certificatePath : certificatePaths) {
				// Remote certificates are loaded through the image loader, local ones decoded from file
				if (isHttpUrl(certificatePath)) {
					// loadImageSync blocks the calling thread until the remote image is loaded, so
					// the method is slow when certificates are remote.
					certificateBitmap = ImageLoader.getInstance().loadImageSync(UrlHelper.resolveUrl(certificatePath));
				} else {
					certificateBitmap = BitmapUtils.decodeFile(certificatePath);
				}
				certificateInputStreams.add(BitmapUtils.toInputStream(certificateBitmap));
			}
			AppLogger.debug(TAG, "certificatePath inputStreams:" + certificateInputStreams);
			params.put("certification", certificateInputStreams);
		}

		if (idCardPath != null) {
			Bitmap bitmap = BitmapUtils.decodeMediumSampled(idCardPath);
			InputStream inputStream = BitmapUtils.toInputStream(bitmap);
			params.put("id_card", inputStream);
		}

		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonObject,
					NetResponse netResponse) throws JSONException {
				AppLogger.debug(TAG, "updateTeacherTeachingMsg response: "
						+ netResponse);
				// On success the local state is advanced without waiting for a refetch. An auth
				// status of 100 becomes 115. An info check status below 30 becomes 10, otherwise
				// it becomes 40; for example 35 becomes 40.
				if (netResponse.getCode() == NetResponse.CODE_SUCESS) {
					final UserInfo userInfo = UserInfoManager.getInstance()
							.getUserInfo();
					if (userInfo != null) {
						if (userInfo.getAuthStatus() == 100) {
							userInfo.setAuthStatus(115);
						}
						if (userInfo.getInfoCheckStatus() < 30)
							userInfo.setInfoCheckStatus(10);
						else
							userInfo.setInfoCheckStatus(40);
					}
					// The local variable shadows the field, so the outer instance's field is read
					// explicitly.
					TeacherAuthMsg authMsg = TeacherAuthManager.this.authMsg;
					if (authMsg != null) {
						if (authMsg.getAuthStatus() == 100) {
							authMsg.setAuthStatus(115);
						}
						if (authMsg.getInfoCheckStatus() < 30)
							authMsg.setInfoCheckStatus(10);
						else
							authMsg.setInfoCheckStatus(40);
					}
					// Refetches the record with no listener, so its parser overwrites authMsg and
					// the DAO copy with server data. autoLogin then refreshes the session.
					getTeacherAuthMsg(null);
					LoginManager.getInstance().autoLogin(null);
				}
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	/**
	 * Sends an empty parameter map. On success the record is read from "_APP_RESULT_OPT_DATA" and
	 * handed to the listener under "result", which may be null if fromJsonSafe returns null.
	 */
	public NetRequest getTeacherAuthMsg(OnResponseListener listener) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams requestParams = new RequestParams();
		requestParams.put("serviceId", "get_teacher_check_info");
		requestParams.put("param", param);

		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(requestParams);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonObject,
					NetResponse netResponse) throws JSONException {
				AppLogger.debug(TAG, "getTeacherAuthMsg response: "
						+ netResponse);
				if (netResponse.getCode() == NetResponse.CODE_SUCESS) {
					// getJSONObject throws JSONException if the key is missing or not an object,
					// so no later step in this parser runs.
					String optDataStr = jsonObject.getJSONObject(
							"_APP_RESULT_OPT_DATA").toString();
					TeacherAuthMsg authMsg = JsonUtils.fromJsonSafe(optDataStr,
							TeacherAuthMsg.class);
					if (authMsg != null) {
						UrlHelper.resolveUrls(authMsg.getCertificationPath());
						TeacherAuthManager.this.authMsg = authMsg;
						UserInfo userInfo = UserInfoManager.getInstance()
								.getUserInfo();

						// Re-login to refresh the user state when it differs from the fetched one
						if (!isSameAuthState(userInfo, authMsg)) {
							LoginManager.getInstance().autoLogin(null);
						}
						DaoManager.getInstance().getTeacherAuthDao()
								.save(authMsg);
					}
					AppLogger.debug(TAG, "authMsg:" + authMsg);
					netResponse.putData("result", authMsg);
				}
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	/**
	 * Expects subject, phase and school to be set, and expects a non-null certificate list.
	 * Otherwise the getter calls throw NullPointerException before anything is sent. The parameter
	 * shadows the field, so any model can be sent.
	 */
	public NetRequest uploadTeacherAuthMsg(TeacherAuthModel authModel,
			OnResponseListener listener) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("subject_id", authModel.getSubject().getSubjectId());
		paramMap.put("subject", authModel.getSubject().getSubjectStr());
		paramMap.put("phase_id", authModel.getPhase().getPhaseId());
		paramMap.put("phase", authModel.getPhase().getPhaseStr());
		paramMap.put("school_id", authModel.getSchool().id);
		paramMap.put("school", authModel.getSchool().name);
		paramMap.put("work_year", authModel.getWorkYears());
		paramMap.put("start_year", authModel.getWorkBeginYear());
		// An areaId of -1 on the school omits "area_id", matching the sentinel used in
		// updateTeacherTeachingMsg.
		if (authModel.getSchool().areaId != -1) {
			paramMap.put("area_id", authModel.getSchool().areaId);
		}
		paramMap.put("id_card_num", authModel.getIdentityNumber());

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);

		RequestParams requestParams = new RequestParams();
		requestParams.put("serviceId", "teacher_authentication");
		requestParams.put("param", param);
		// Avatar and ID card are always attached here, unlike in updateTeacherTeachingMsg, which
		// skips null paths.
		Bitmap bitmap = BitmapUtils.decodeSmall(authModel.getAvatarPath());
		Bitmap idBitmap = BitmapUtils.decodeMediumSampled(
				authModel.getIdentityPath());

		requestParams.put("avatar", BitmapUtils.toInputStream(bitmap));
		requestParams.put("id_card", BitmapUtils.toInputStream(idBitmap));

		List<InputStream> certificateStreams = new ArrayList<InputStream>();
		// Every certificate path is decoded as a local file here. updateTeacherTeachingMsg also
		// accepts http URLs.
		for (String certificatePath : authModel.getCertificatePaths()) {
			Bitmap certificateBitmap = BitmapUtils
					.decodeMediumSampled(certificatePath);
			certificateStreams.add(BitmapUtils.toInputStream(certificateBitmap));
		}
		requestParams.put("certification", certificateStreams);

		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(requestParams);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonObject,
					NetResponse netResponse) throws JSONException {
				AppLogger.debug(TAG, "uploadTeahcherAuthMsg response: "
						+ netResponse);
				if (netResponse.getCode() == NetResponse.CODE_SUCESS) {
					UserInfoManager userInfoManager = UserInfoManager
							.getInstance();
					UserInfo userInfo = userInfoManager.getUserInfo();
					if (userInfo != null) {
						// Only an auth status of 110 is moved to 115 with the info check status
						// reset to 10. Other statuses wait for autoLogin to refresh them.
						if (userInfo.getAuthStatus() == 110) {
							userInfo.setAuthStatus(115);
							userInfo.setInfoCheckStatus(10);
						}
					}
					LoginManager.getInstance().autoLogin(null);
				}
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	/**
	 * Loads from the DAO by the current account only while authMsg is null, so after one hit later
	 * calls return the cached object. It stays null when there is no logged-in user or no stored
	 * record, and the next call queries again.
	 */
	public TeacherAuthMsg getCurrentAuthMsg() {
		if (authMsg == null) {
			UserInfoManager userInfoManager = UserInfoManager.getInstance();
			UserInfo userInfo = userInfoManager.getUserInfo();
			if (userInfo != null) {
				this.authMsg = DaoManager.getInstance().getTeacherAuthDao()
						.findByAccount(userInfo.getAccount());
				AppLogger.debug(TAG, "getCurrentAuthMsg mAuthMsg:" + authMsg);
			}
		}
		return authMsg;
	}

	public void recycleCertificateBitmaps() {
		BitmapUtils.recycleAll(certificateBitmaps);
	}

	/**
	 * Treats missing data as matching. For example, a null user means getTeacherAuthMsg does not
	 * trigger autoLogin.
	 */
	public static boolean isSameAuthState(UserInfo userInfo,
			TeacherAuthMsg authMsg) {
		if (userInfo == null || authMsg == null) {
			return true;
		}
		return userInfo.getAuthStatus() == authMsg.getAuthStatus()
				&& userInfo.getInternship() == authMsg.getInternship()
				&& userInfo.getInfoCheckStatus() == authMsg.getInfoCheckStatus();
	}
}
