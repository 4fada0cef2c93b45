/*
 * Holds live-lesson state for the whole process: the current and selected lesson filters, lesson
 * lists cached by filter and account, and remaining gift counts per course. Each request method
 * wraps its parameters in a ParamEntity, serializes that to JSON under "param" next to a
 * "serviceId", attaches a parser that copies fields out of "_APP_RESULT_OPT_DATA" into the
 * NetResponse, and hands the request to NetManager. A one-second Timer sends ticks to the
 * registered TickListeners and stops itself once none are left. destroy drops the singleton, so
 * the next getInstance builds a fresh one.
 */
package com.midero.teaching.livelesson;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.midero.teaching.R;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveLessonManager {
	private static final String TAG = LiveLessonManager.class.getSimpleName();
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes; public and not final, so other code can
	 * change it.
	 */
	public static long REFRESH_INTERVAL_MS = 30 * 60 * 1000;
	private static LiveLessonManager instance;
	private LessonItemBean currentLesson;
	private LessonItemBean selectedLesson;//用户选择的课程
	/**
	 * Keyed by the string built in getLessonList and cacheLessonList; each single get or put is
	 * synchronized.
	 */
	private Map<String, List<LessonItemBean>> lessonListCache;
	/**
	 * Synchronized so the timer thread can copy it while other threads add or remove listeners.
	 */
	private List<TickListener> tickListeners;
	private Map<String, Integer> cachedCounts;
	/**
	 * Static, so shared by all instances, while timerRunning belongs to a single instance.
	 */
	private static Timer timer;// 计时器
	private static TimerTask timerTask;// 计时任务
	private boolean timerRunning;
	private boolean clapPending = false;
	/**
	 * Boxed; getLastUpdateTime unboxes it, so it must not be set to null.
	 */
	private Long lastUpdateTime = 0l;
	/**
	 * Remaining gift count per course id, filled by setFlowers, which requestGiftCount's parser
	 * also calls.
	 */
	private Map<String, Integer> flowerCounts = new HashMap<String, Integer>();
	private boolean scoreEnabled;
	private boolean loading = false;
	
	public boolean getLoading() {
    	return loading;
    }

    public void setLoading(boolean loading) {
    	this.loading = loading;
    }

	public static LiveLessonManager getInstance() {
		if (instance == null) {
			instance = new LiveLessonManager();
		}
		return instance;
	}

	public LiveLessonManager() {
		lessonListCache = Collections
				.synchronizedMap(new HashMap<String, List<LessonItemBean>>());
		tickListeners = Collections
				.synchronizedList(new ArrayList<LiveLessonManager.TickListener>());
		cachedCounts = Collections
				.synchronizedMap(new HashMap<String, Integer>());
	}

	/**
	 * Lazily builds the default filter: flag true, subject 0 (left out of the request), the user's
	 * study phase, lesson source 1 and sort type 5. Later calls return the same object, so
	 * changing it changes the shared filter.
	 */
	public LessonItemBean getOrCreateCurrentLesson() {
		if (currentLesson == null) {
			currentLesson = new LessonItemBean();
			currentLesson.setIfPublishedOrMyLesson(true);
			currentLesson.setSubjectId(0);
			currentLesson.setPhaseId(UserInfoManager.getInstance()
					.getStudyPhase());
			currentLesson
					.setLessonSource(1);
			currentLesson.setSortType(5);
		}
		return currentLesson;
	}

	public void setCurrentLesson(LessonItemBean old) {
		// Null is ignored, so once a current lesson is set only destroy clears it.
		if (old != null) {
			this.currentLesson = old;
		}
	}

	public void setSelectedLesson(LessonItemBean course) {
		selectedLesson = course;
	}

	public LessonItemBean getSelectedLesson() {
		return selectedLesson;
	}

	public List<LessonItemBean> getLessonList(LessonItemBean old) {
		// Fields are joined without separators; for example subject 0, phase 2, sort 5, flag true
		// and account "a" give "lessonlist_025truea". Lesson source and paging fields are not part
		// of the key. cacheLessonList must build the identical key.
		String key = "lessonlist_" + old.getSubjectId() + old.getPhaseId()
				+ old.getSortType() + old.getIfPublishedOrMyLesson()
				+ UserInfoManager.getInstance().getStoredAccount();
		return lessonListCache.get(key);
	}

	public void cacheLessonList(LessonItemBean old, List<LessonItemBean> result) {
		String key = "lessonlist_" + old.getSubjectId() + old.getPhaseId()
				+ old.getSortType() + old.getIfPublishedOrMyLesson()
				+ UserInfoManager.getInstance().getStoredAccount();
		// A second put with an equal key replaces the earlier list.
		lessonListCache.put(key, result);
	}
	
	public NetRequest requestLessonList(boolean ifMineOrPublished, int phaseId,
			int typeId, int perspectiveId, int sortType, int count,
			boolean ifNeedPagination, int paginateZone, String paginateId,
			OnResponseListener listener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", ifMineOrPublished ? 1 : 2);
		// Zero means no filter: phase, subject and teacher type are only sent when non-zero.
		if (phaseId != 0) {
			param.put("phase_id", phaseId);
		}
		if (typeId != 0) {
			param.put("subject_id", typeId);
		}
		if (perspectiveId != 0) {
			param.put("teacher_type", perspectiveId);
		}
		param.put("sort_by", sortType);
		// The cursor is only sent for follow-up pages; for a first page the paginateZone and
		// paginateId arguments are ignored.
		if (ifNeedPagination) {
			param.put("paginate_zone", paginateZone);
			param.put("paginate_id", paginateId);
		}
		param.put("count", count);

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(param);
		String json_param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "live_course_list");
		params.put("param", json_param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonobject, NetResponse netResponse) throws JSONException {
				// Data is parsed only on the success code; any other response passes through
				// without a "result" entry.
				if (netResponse.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject repData = jsonobject
							.getJSONObject("_APP_RESULT_OPT_DATA");
					String imagePrefix = repData.optString("image_prefix");
					// These locals hold the response's paging cursor and shadow the method's own
					// paginateZone and paginateId parameters.
					int paginateZone = (Integer) repData
							.opt("paginate_zone");
					netResponse.putData("paginate_zone", paginateZone);
					String paginateId = (String) repData
							.opt("paginate_id");
					netResponse.putData("paginate_id", paginateId);
					boolean hasMore = (Boolean) repData
							.opt("has_more");
					netResponse.putData("has_more", hasMore);
					JSONArray jsonLessonList = null;
					jsonLessonList = repData.optJSONArray("item_list");
					int itemCount = jsonLessonList.length();
					List<LessonItemBean> theResult = new ArrayList<LessonItemBean>();
					for (int i = 0; i < itemCount; i++) {
						// Each item is deserialized from its own JSON text, and its neim_channel
						// string is parsed separately into the PullStreamInfo attached below.
						LessonItemBean item = JsonUtils.fromJsonSafe(
								jsonLessonList.getString(i),
								LessonItemBean.class);
						PullStreamInfo pullStreamInfo = JsonUtils.fromJsonSafe(jsonLessonList.getJSONObject(i)
								.optString("neim_channel"),PullStreamInfo.class);
						// Items for which fromJsonSafe returns null are skipped, so the result can
						// be shorter than item_list.
						if(item!=null){
							// Every item carries the page's prefix, cursor and has_more, so
							// requestNextPage can continue from any item passed in as old.
							item.setImagePrefix(imagePrefix);
							item.setPaginateId(paginateId);
							item.setPaginateZone(paginateZone);
							item.setHasMore(hasMore);
							item.setLessonChannel(pullStreamInfo);
							theResult.add(item);
						}
					}
					netResponse.putData("result", theResult);
				}
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	public NetRequest requestLessons(OnResponseListener listener, LessonItemBean old, boolean ifLoadMore) {
		if (ifLoadMore) {
			return requestNextPage(listener, old);
		} else {
			return requestFirstPage(listener, old);
		}
	}

	/**
	 * Requests 20 items with the filter read from old, starting from the top of the list.
	 */
	private NetRequest requestFirstPage(OnResponseListener listener, LessonItemBean old) {
		return requestLessonList(old.getIfPublishedOrMyLesson(),
				old.getPhaseId(), old.getSubjectId(), old.getLessonSource(),
				old.getSortType(), 20, false, old.getPaginateZone(),
				old.getPaginateId(), listener);
	}

	private NetRequest requestNextPage(OnResponseListener listener, LessonItemBean old) {
		// Same as requestFirstPage except that pagination is on, so old's paginateZone and
		// paginateId continue where its page ended.
		return requestLessonList(old.getIfPublishedOrMyLesson(),
				old.getPhaseId(), old.getSubjectId(), old.getLessonSource(),
				old.getSortType(), 20, true, old.getPaginateZone(),
				old.getPaginateId(), listener);
	}

	public NetRequest requestLessonDetail(String courseId, OnResponseListener listener) {

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("id", courseId);

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(param);
		String json_param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "live_course_detail");
		params.put("param", json_param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonobject, NetResponse netResponse) throws JSONException {
				if (netResponse.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject repData = jsonobject
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// getString and getJSONObject throw JSONException when image_prefix or course
					// is absent, unlike the opt calls in the list parser.
					String imagePrefix = repData.getString("image_prefix");
					LessonItemBean lessonDetail = JsonUtils.fromJsonSafe(
							repData.getString("course"),
							LessonItemBean.class);
					PullStreamInfo pullStreamInfo = JsonUtils.fromJsonSafe(repData
							.getJSONObject("course").optString("neim_channel"),PullStreamInfo.class);
					lessonDetail.setLessonChannel(pullStreamInfo);
					lessonDetail.setImagePrefix(imagePrefix);
					netResponse.putData("lesson_detail", lessonDetail);
				}
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	public void submitFlowers(String courseId, int flowers, OnResponseListener listener) {

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("course_id", courseId);
		param.put("flowers", flowers);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(param);
		String json_param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "live_course_set_score");
		params.put("param", json_param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonobject, NetResponse netResponse) throws JSONException {
				// Nothing is extracted, so the listener gets the response as it was parsed
				// upstream; this method does not return the request.
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
	}

	public void requestFlowers(String courseId, OnResponseListener listener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("course_id", courseId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(param);
		String json_param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "live_course_get_score");
		params.put("param", json_param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonobject, NetResponse netResponse) throws JSONException {
				if (netResponse.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject repData = jsonobject
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// The count is only put into the response; unlike requestGiftCount, it is not
					// stored in flowerCounts.
					int flowers = repData.getInt("flowers");
					netResponse.putData("flowers", flowers);
				}
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
	}
	public void addClap(String courseId, OnResponseListener listener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("course_id", courseId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(param);
		String json_param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "live_course_add_clap");
		params.put("param", json_param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonobject, NetResponse netResponse) throws JSONException {
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);
		
	}

	public void requestGiftCount(final String courseId, OnResponseListener listener) {

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("course_id", courseId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(param);
		String json_param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "live_course_get_clap");
		params.put("param", json_param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonobject, NetResponse netResponse) throws JSONException {
				if (netResponse.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject repData = jsonobject
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// A missing remaining_clap reads as 0.
					int leftCount = repData.optInt("remaining_clap", 0);
					netResponse.putData("left_gift_count", leftCount);
					// Stored inside the parser, and setFlowers clamps it to at least 0.
					LiveLessonManager.this.setFlowers(courseId, leftCount);
					AppLogger.debug(TAG, "getGiftCount leftCount:" + leftCount);
				}
				return netResponse;
			}
		});
		NetManager.getInstance().send(request);

	}

	/**
	 * Clears the singleton and stops the timer, then nulls the list cache and the listener list.
	 * This instance must not be used afterwards, because addTickListener, getLessonList and
	 * cacheLessonList would dereference null. flowerCounts and the flags keep their values.
	 */
	public void destroy() {
		AppLogger.debug(TAG, "LiveLessonManager  : destroy()");
		instance = null;
		stopTimer();
		timerTask = null;
		currentLesson = null;
		lessonListCache = null;
		tickListeners = null;
	}

	/**
	 * Schedules one java.util.Timer that runs the task on its own thread right away and then every
	 * 1000 ms, so onTick never runs on the caller's thread. A second call while running does
	 * nothing.
	 */
	public void startTimer() {
		if (!timerRunning) {
			timerRunning = true;
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Read once into a local because destroy can null the field while the timer
					// keeps running.
					List<TickListener> listeners = tickListeners;
					if (listeners != null) {
						List<TickListener> snapshot;
						synchronized (listeners) {
							// Copied under the list's lock so listeners can add or remove
							// themselves during onTick without affecting this loop.
							snapshot = new ArrayList<TickListener>(listeners);
						}
						// With no listeners left the timer is cancelled, and the loop below does
						// nothing.
						if (snapshot.size() == 0) {
							stopTimer();
						}
						for (int i = 0; i < snapshot.size(); i++) {
							snapshot.get(i).onTick();
						}
					}
				}
			};
			timer = new Timer();
			timer.scheduleAtFixedRate(timerTask, 0, 1000);
		}
	}

	/**
	 * Resetting timerRunning lets a later startTimer schedule a new Timer; with no timer this does
	 * nothing.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timerRunning = false;
			timer = null;
		}
	}

	public void addTickListener(TickListener listener) {
		// A listener already present is not added again, so it gets one onTick per tick.
		if (!tickListeners.contains(listener)) {
			tickListeners.add(listener);
		}
	}

	public void removeTickListener(TickListener listener) {
		tickListeners.remove(listener);
	}

	public interface TickListener {
		public void onTick();
	}

	public boolean getScoreEnabled() {
		return scoreEnabled;
	}

	public void setScoreEnabled(boolean scoreEnabled) {
		this.scoreEnabled = scoreEnabled;
	}

	public boolean getClapPending() {
		return clapPending;
	}

	public void setClapPending(boolean clapPending) {
		this.clapPending = clapPending;
	}

	public void setLastUpdateTime(Long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	public int getFlowers(String courseId) {
		Integer result = flowerCounts.get(courseId);
		// -1 marks a course with no entry, distinct from a stored 0 because setFlowers never
		// stores negatives.
		if (result == null) {
			result = -1;
		}
		return result;
	}

	public void setFlowers(String courseId, int flowers) {
		int tempFlowers = flowers;
		// Negative counts are stored as 0; for example setFlowers("c", -3) makes getFlowers("c")
		// return 0.
		if (tempFlowers < 0) {
			tempFlowers = 0;
		}
		this.flowerCounts.put(courseId, tempFlowers);
	}
	
	/**
	 * If typeId has no subject icon, returns baseLayer plain and uncolored. Otherwise the tag icon
	 * (only when perspectiveId is non-zero) and the subject icon come before the text, with one "@
	 * " in the pattern per drawable in array order, and the whole result is colored blue.
	 */
	public static SpannableStringBuilder buildGiftText(Context context, String baseLayer,
			int typeId, int perspectiveId) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.clear();
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(ResourceCache.getColor(R.color.text_color_blue));
		Drawable subjectDrawable = ReserveLessonManager.getSubjectIcon(context, typeId);
		if (subjectDrawable == null) {
			sb.append(baseLayer);
		} else {
			// Only the subject icon gets its bounds here, set to its intrinsic size; the tag
			// drawable is used as ReserveLessonManager returns it.
			subjectDrawable.setBounds(0, 0, subjectDrawable.getIntrinsicWidth(), subjectDrawable.getIntrinsicHeight());
			SpannableStringBuilder subjectSpan;
			if (perspectiveId != 0) {
				Drawable tagDrawable = ReserveLessonManager.getTagDrawable(context, perspectiveId);
				subjectSpan = UplusUtils.addDrawableSpans("@ @ ", new Drawable[]{tagDrawable, subjectDrawable});
			} else {
				subjectSpan = UplusUtils.addDrawableSpans("@ ", new Drawable[]{subjectDrawable});
			}
			sb.append(subjectSpan);
			sb.append(baseLayer);
			sb.setSpan(colorSpan, 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}
}
