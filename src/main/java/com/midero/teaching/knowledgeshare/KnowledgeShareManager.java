/*
 * A single shared instance builds the knowledge-share server requests and parses their JSON
 * replies into topic and comment objects. The requests cover listing, detail, posting, deleting,
 * commenting, praising, collecting and reporting. Each public request method fills a parameter map
 * under a service id, attaches the caller's listener and an anonymous parser, sends the request
 * through NetManager and returns it so the caller can keep a handle. Parsers decode text with
 * Base64Coder and prepend the reply's image_prefix to relative image paths, then fill city names
 * from the local area table and grade names. The instance also keeps screen state (filter, sort,
 * subject page, a comment list) and a topic-list cache keyed by study phase; getInstance
 * subscribes it to EventBus so a SyncEvent refreshes that phase, and release unsubscribes it.
 */
package com.midero.teaching.knowledgeshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.event.SyncEvent;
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
import com.midero.uplus.util.Base64Coder;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.model.Area;
import com.midero.uplus.model.ExamPointInfo;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeShareManager {

	private static final String TAG = KnowledgeShareManager.class.getSimpleName();
	
	/**
	 * Created lazily by getInstance and cleared by release; both are synchronized on the class, so
	 * creation and registration happen once per instance.
	 */
	private static KnowledgeShareManager instance = null;
	
	/**
	 * Taken once at construction and used only to read the string-array resources below.
	 */
	private Context context = AppContext.sharedContext;
	/**
	 * Loaded on first use by getContentTypeName and indexed through the switch there, not by the
	 * raw type code.
	 */
	private String[] contentTypeNames;
	/**
	 * Loaded on first use by getCategoryName; positions come from its switch, not from the
	 * category code itself.
	 */
	private String[] categoryNames;
	private int filterType = 0;
	private int sortOrder = 0;
	/**
	 * Default phase used when no user info exists at construction; it forms the first part of
	 * every cache key.
	 */
	private int studyPhase = 141;
	/**
	 * The wrapper serialises single get and put calls; a null key, produced when buildCacheKey
	 * gets a null param, is accepted by the backing HashMap.
	 */
	private Map<String, List<KnowledgeShareTopic>> topicCache = Collections.synchronizedMap(new HashMap<String, List<KnowledgeShareTopic>>());

	/**
	 * Reads the user's study phase only when user info is present, otherwise the default above
	 * stays.
	 */
	private KnowledgeShareManager() {
		if (UserInfoManager.getInstance().getUserInfo() != null) {
			studyPhase = UserInfoManager.getInstance().getUserInfo().getStudyPhase();
		}
	}

	/**
	 * Registration follows construction so onEventMainThread receives SyncEvent from the first
	 * call on; after release, the next call creates and registers a new instance.
	 */
	public static synchronized KnowledgeShareManager getInstance() {
		if (instance == null) {
			instance = new KnowledgeShareManager();
			// 用于得到学段变化的通知
			EventBus.getDefault().register(instance);
		}

		return instance;
	}

	/**
	 * Unregisters before dropping the reference so EventBus keeps no subscriber; the cache and
	 * screen state of the old instance are lost.
	 */
	public static synchronized void release() {
		if (instance != null) {
			EventBus.getDefault().unregister(instance);
		}
		instance = null;
	}

	/**
	 * Same request as reloadMessages: both delegate with direction 1.
	 */
	public NetRequest loadMessages(OnResponseListener lis,
			final KnowledgeShareTopic param) {
		return loadMessagePage(lis, param, 1);
	}

	public NetRequest reloadMessages(OnResponseListener lis,
			final KnowledgeShareTopic param) {
		return loadMessagePage(lis, param, 1);
	}

	/**
	 * The filter topic supplies every request field, and message_id is read from its label. Parsed
	 * topics get the reply's paginate_message_id as their label, so a topic taken from one reply
	 * can be passed back here as the filter for the next page.
	 */
	public NetRequest loadMessagePage(OnResponseListener lis,
			final KnowledgeShareTopic param, int direction) {

		Map<String, Object> request = new HashMap<String, Object>();
		request.put("type_id", param.getContentType());
		request.put("group_id", param.getCategoryType());
		request.put("subject_id", param.getSubjectId());
		request.put("message_id", param.getLabel());
		request.put("user_id", param.getSummary());
		// A zero or negative insert time omits the timestamp, so the server receives no time
		// anchor for the page.
		if (param.getInsertTime() > 0) {
			request.put("timestamp", param.getInsertTime());
		}
		request.put("direction", direction);
		// Page size is fixed at 20 items per request.
		request.put("limit", 20);
		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_list", request);
		req.setOnResponseListener(lis);
		req.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				// On a failed response nothing is parsed and no "result" entry is added; the
				// listener gets only the status.
				if (NetResponse.isSucess(response)) {
					JSONObject dataObj = jsonObj
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// optString yields an empty string when the key is absent, and parseMessage
					// then looks for a prefix inside each item.
					String prefix = dataObj.optString("image_prefix");
					String paginateId = dataObj
							.optString("paginate_message_id");
					JSONArray arr = dataObj.getJSONArray("user_message_list");
					int count = arr.length();
					List<KnowledgeShareTopic> list = new ArrayList<KnowledgeShareTopic>(
							count);
					for (int i = 0; i < count; i++) {
						JSONObject json = arr.getJSONObject(i);
						KnowledgeShareTopic msg = parseMessage(json, prefix);
						// parseMessage returns null when an item lacks its message or user object,
						// and such items are dropped from the list.
						if (msg != null) {
							msg.setLabel(paginateId);
							// Each item takes the category of the request filter, not a value from
							// the reply.
							msg.setCategoryType(param.getCategoryType());
							list.add(msg);
						}
					}

					// Resolves all city names of the page with one database query rather than one
					// per topic.
					fillAreaNames(list);
					response.putData("result", list);
				}

				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	/**
	 * Pairs ids and names by position, so the names list must have at least as many entries as the
	 * ids list; each name is encoded, ids are sent as they are.
	 */
	private List<Map<String, String>> buildKnowledgeParams(
			KnowledgeShareTopic msg) {
		List<Map<String, String>> knowledges = new ArrayList<Map<String, String>>();

		for (int i = 0; i < msg.getKnowledgeIds().size(); i++) {
			Map<String, String> knowledge = new HashMap<String, String>();

			knowledge.put("id", msg.getKnowledgeIds().get(i));
			knowledge.put("name", Base64Coder.encode(msg.getKnowledgeNames()
					.get(i)));
			knowledges.add(knowledge);
		}

		return knowledges;
	}

	/**
	 * The only request here that can carry files: content images travel with the parameters in one
	 * request.
	 */
	public NetRequest addTopic(final OnResponseListener lis,
			final KnowledgeShareTopic msg) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("subject_id", msg.getSubjectId());

		// The knowledge list is sent only when ids exist, which also keeps buildKnowledgeParams
		// from reading a null list.
		if (!UplusUtils.isCollectionEmpty(msg.getKnowledgeIds())) {
			params.put("knowledge", buildKnowledgeParams(msg));
		}

		// An empty content is replaced on the caller's own topic object before encoding, so the
		// caller sees the change.
		if (UplusUtils.isTextEmpty(msg.getContentText())) {
			msg.setContentText("");
		}

		params.put("content", Base64Coder.encode(msg.getContentText()));
		params.put("type_id", msg.getContentType());
		params.put("grade_id", msg.getGradeId());
		List<Integer> cls = msg.getExtraIds();
		// Visibility ids are sent only when at least one is given; otherwise the key is left out
		// of the request.
		if (cls != null && cls.size() > 0) {
			params.put("customer_visible", cls);
		}

		// Builds RequestParams directly instead of using setParams(serviceId, map), so the service
		// id is added by hand and file streams can be attached.
		RequestParams rp = NetRequest.mapToRequestParams(params);
		rp.put("serviceId", "user_message_add");

		final List<Bitmap> bms = msg.getContentImageBitmaps();
		if (!UplusUtils.isCollectionEmpty(bms)) {
			List<InputStream> ins = new ArrayList<InputStream>();
			// One stream per bitmap, in list order, all sent under the single _APP_REQUEST_FILE
			// key.
			for (Bitmap bm : bms) {
				InputStream in = BitmapUtils.toInputStream(bm);
				ins.add(in);
			}
			rp.put("_APP_REQUEST_FILE", ins);
		}

		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams(rp);
		req.setOnResponseListener(lis);
		req.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				if (NetResponse.isSucess(response)) {
					JSONObject dataObj = jsonObj
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// No prefix is passed, so parseMessage reads image_prefix from the returned
					// data object itself.
					KnowledgeShareTopic m = parseMessage(dataObj);
					fillAreaName(m);
					response.putData("result", m);
					AppLogger.debug(TAG, "addKnowledgeShareTopic topic:" + m);
				}

				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	/**
	 * The parser adds nothing to the response; the listener learns only whether the delete
	 * succeeded.
	 */
	public NetRequest deleteMessage(OnResponseListener lis,
			KnowledgeShareTopic msg) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("id", msg.getTopicId());
		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_del", request);
		req.setOnResponseListener(lis);

		req.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	public NetRequest loadMessageDetail(OnResponseListener lis, String id,
			boolean addViewCount) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("id", id);
		// The flag is passed through so the caller decides whether this load counts as a view.
		request.put("add_view_count", addViewCount);
		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_detail", request);
		req.setOnResponseListener(lis);
		req.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				if (NetResponse.isSucess(response)) {
					JSONObject dataObj = jsonObj
							.getJSONObject("_APP_RESULT_OPT_DATA");
					String prefix = dataObj.optString("image_prefix");
					JSONObject json = dataObj.getJSONObject("user_message");
					// The reply holds one topic under user_message, parsed with the prefix from
					// the surrounding data object.
					KnowledgeShareTopic m = parseMessage(json, prefix);
					fillAreaName(m);
					response.putData("result", m);
				}

				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	private KnowledgeShareTopic parseMessage(JSONObject dataObj) {
		return parseMessage(dataObj, null);
	}

	/**
	 * Needs both a "message" and a "user" object; if either is missing the exception is caught and
	 * null is returned, while a failure after mapping returns the partly filled topic.
	 */
	private KnowledgeShareTopic parseMessage(JSONObject dataObj, String prefix) {
		KnowledgeShareTopic msg = null;
		try {
			String json = dataObj.getJSONObject("message").toString();
			String userJson = dataObj.getJSONObject("user").toString();

			msg = JsonUtils.fromJsonSafe(json, KnowledgeShareTopic.class);

			String content = msg.getContentText();
			// Content arrives encoded and is replaced by its decoded text on the topic.
			content = Base64Coder.decode(content);
			msg.setContentText(content);

			UserInfoMini user = JsonUtils.fromJson(userJson,
					UserInfoMini.class);
			msg.setUserInfo(user);

			// A prefix from the caller wins; only when it is empty is the item's own image_prefix
			// used.
			if (TextUtils.isEmpty(prefix)) {
				prefix = dataObj.optString("image_prefix");
			}

			// Only non-empty paths are prefixed: with prefix "P/" and photo "u/1.png" the photo
			// becomes "P/u/1.png", while an empty photo stays empty.
			if (!TextUtils.isEmpty(prefix)) {
				if (!TextUtils.isEmpty(user.getPhotoPath())) {
					user.setPhotoPath(prefix + user.getPhotoPath());
				}

				// Image and praise-logo lists are rewritten in place through set, so the topic's
				// own lists hold the full paths.
				List<String> images = msg.getContentImages();
				if (!UplusUtils.isCollectionEmpty(images)) {

					for (int i = 0; i < images.size(); i++) {
						if (!TextUtils.isEmpty(images.get(i))) {
							images.set(i, prefix + images.get(i));
						}
					}
				}

				List<String> logos = msg.getPraiseUserLogos();
				if (!UplusUtils.isCollectionEmpty(logos)) {
					for (int i = 0; i < logos.size(); i++) {
						if (!TextUtils.isEmpty(logos.get(i))) {
							logos.set(i, prefix + logos.get(i));
						}
					}
				}
			}

			// The knowledges array is read again from the raw message JSON and split into parallel
			// id and name lists. Id and name are cast to String, so a non-string value throws, is
			// caught below and leaves both lists as the mapper set them.
			JSONObject jsonObject = new JSONObject(json);
			JSONArray knowLedges = jsonObject.optJSONArray("knowledges");
			if (knowLedges != null && knowLedges.length() > 0) {
				List<String> listId = new ArrayList<String>();
				List<String> listName = new ArrayList<String>();
				for (int i = 0; i < knowLedges.length(); i++) {
					JSONObject js = (JSONObject) knowLedges.get(i);
					String id = (String) js.get("id");
					String name = (String) js.get("name");
					listId.add(id);
					listName.add(name);
				}

				msg.setKnowledgeIds(listId);
				msg.setKnowledgeNames(listName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}

	/**
	 * Only the "comment" object is required; a missing "user" leaves an empty UserInfoMini instead
	 * of failing, and any failure returns whatever comment was built so far.
	 */
	private KnowledgeShareComment parseComment(JSONObject json, String prefix) {
		KnowledgeShareComment c = null;

		try {
			String cjson = json.getJSONObject("comment").toString();
			JSONObject ujson = json.optJSONObject("user");
			UserInfoMini user = new UserInfoMini();
			if (ujson != null) {
				user = JsonUtils.fromJson(ujson.toString(), UserInfoMini.class);
			}

			c = JsonUtils.fromJson(cjson, KnowledgeShareComment.class);
			String content = c.getContentText();
			content = Base64Coder.decode(content);
			c.setContentText(content);
			c.setUserInfo(user);

			if (TextUtils.isEmpty(prefix)) {
				prefix = json.optString("image_prefix");
			}

			if (!TextUtils.isEmpty(prefix)) {
				if (!TextUtils.isEmpty(user.getPhotoPath())) {
					user.setPhotoPath(prefix + user.getPhotoPath());
				}

				// The reply-target user's photo gets the same prefix as the author's photo, if it
				// has one.
				UserInfoMini toUserInfo = c.getToUserInfo();
				if (toUserInfo != null) {
					if (!TextUtils.isEmpty(toUserInfo.getPhotoPath())) {
						toUserInfo.setPhotoPath(prefix
								+ toUserInfo.getPhotoPath());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * isNew requests the list with no time anchor. Otherwise the topic's last comment time is sent
	 * with direction 1: a last time of 1500 sends timestamp 1500 and direction 1. A last time of 0
	 * behaves like isNew.
	 */
	public NetRequest loadComments(OnResponseListener lis,
			KnowledgeShareTopic msg, boolean isNew) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("id", msg.getTopicId());
		long timestamp;
		AppLogger.debug(TAG, "getCommentList isNew : " + isNew);
		if (isNew) {
			timestamp = 0;
		} else {
			timestamp = msg.getLastCommentTime();
		}

		if (timestamp > 0) {
			request.put("timestamp", timestamp);
			request.put("direction", 1);
		}
		AppLogger.debug(TAG, "getCommentList getCommentEarliestTime = " + timestamp);
		request.put("limit", 20);
		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_comment_list", request);
		req.setOnResponseListener(lis);
		req.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				// Compares the code directly instead of calling isSucess; only on that code is the
				// comment list parsed and stored.
				if (response.getCode() == NetResponse.CODE_SUCESS) {
					String msgId = (String) response.getData("content");
					JSONObject dataObj = jsonObj
							.getJSONObject("_APP_RESULT_OPT_DATA");
					String prefix = dataObj.optString("image_prefix");
					JSONArray json = dataObj.getJSONArray("comment_list");
					int count = json.length();
					List<KnowledgeShareComment> list = new ArrayList<KnowledgeShareComment>(
							count);
					for (int i = 0; i < count; i++) {
						JSONObject j = json.getJSONObject(i);
						KnowledgeShareComment c = parseComment(j, prefix);
						if (c != null) {
							list.add(c);
						}
					}

					// Fills city and grade names for the whole list with one area query.
					fillCommentAreas(list);

					AppLogger.debug(TAG, "commentList:" + list);
					response.putData("result", list);
				}

				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	/**
	 * A non-empty comment id makes this a reply to that comment; otherwise the topic id is used.
	 * Example: comment id "" and topic id "t1" send id "t1".
	 */
	public NetRequest addComment(final OnResponseListener lis,
			KnowledgeShareComment comment) {
		String messageId = comment.getCommentId();
		messageId = TextUtils.isEmpty(messageId) ? comment.getTopicId()
				: messageId;
		String content = Base64Coder.encode(comment
				.getContentText());
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("id", messageId);
		request.put("content", content);
		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_comment_add", request);
		req.setOnResponseListener(lis);

		req.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	public NetRequest praiseMessage(OnResponseListener lis,
			KnowledgeShareTopic msg, boolean praise) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("id", msg.getTopicId());
		// Sends 1 to praise and 2 to withdraw; the reply carries the topic with its updated praise
		// data under "result".
		request.put("opt_type", praise ? 1 : 2);
		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_praise_opt", request);
		req.setOnResponseListener(lis);
		req.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				if (NetResponse.isSucess(response)) {
					JSONObject dataObj = jsonObj
							.getJSONObject("_APP_RESULT_OPT_DATA");
					String prefix = dataObj.optString("image_prefix");
					JSONObject json = dataObj.getJSONObject("user_message");
					KnowledgeShareTopic m = parseMessage(json, prefix);
					fillAreaName(m);
					response.putData("result", m);
				}

				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	public NetRequest collectMessage(OnResponseListener lis,
			KnowledgeShareTopic msg, boolean add) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("id", msg.getTopicId());
		// Same 1/2 convention as praise: 1 adds the collection, 2 removes it; no result is parsed.
		request.put("opt_type", add ? 1 : 2);
		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_collect_opt", request);
		req.setOnResponseListener(lis);

		req.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	public NetRequest informMessage(OnResponseListener lis,
			KnowledgeShareInform inform) {
		Map<String, Object> request = new HashMap<String, Object>();
		// One id field serves both topics and comments; the description is encoded like other free
		// text.
		request.put("id", inform.getTopicOrCommentId());
		request.put("inform_type", inform.getInformReason());
		request.put("inform_desc",
				Base64Coder.encode(inform.getDesc()));
		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_inform_opt", request);
		req.setOnResponseListener(lis);

		req.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	/**
	 * Same paging rule as loadComments: a positive timestamp adds timestamp and direction 1,
	 * otherwise the first page is asked for.
	 */
	public NetRequest loadUnreadComments(OnResponseListener lis, long timestamp) {
		Map<String, Object> request = new HashMap<String, Object>();
		if (timestamp > 0) {
			request.put("timestamp", timestamp);
			request.put("direction", 1);
		}
		AppLogger.debug(TAG, "getCommentList getCommentEarliestTime = " + timestamp);
		request.put("limit", 20);

		NetRequest req = NetRequestFactory.getHttpNetRequest();
		req.setParams("user_message_unread_comment_list", request);
		req.setOnResponseListener(lis);
		req.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				if (NetResponse.isSucess(response)) {
					JSONObject dataObj = jsonObj
							.getJSONObject("_APP_RESULT_OPT_DATA");
					String prefix = dataObj.optString("image_prefix");
					// Comments come from unread_comment_list, parsed with the shared prefix and
					// given area and grade names.
					JSONArray json = dataObj.getJSONArray("unread_comment_list");
					int count = json.length();
					List<KnowledgeShareComment> list = new ArrayList<KnowledgeShareComment>(
							count);
					for (int i = 0; i < count; i++) {
						JSONObject j = json.getJSONObject(i);
						KnowledgeShareComment c = parseComment(j, prefix);
						if (c != null) {
							list.add(c);
						}
					}

					fillCommentAreas(list);

					response.putData("result", list);
				}

				return response;
			}
		});
		NetManager.getInstance().send(req);
		return req;
	}

	private void loadContentTypeNames() {
		contentTypeNames = context.getResources().getStringArray(
				R.array.knowledge_share_content_type);
	}

	/**
	 * Maps server type codes to array positions: 10003 to 1, 10004 to 2, 10005 to 3 and -1 to 4.
	 * Position 0 is never chosen here, and unknown codes or positions past the array end give an
	 * empty string.
	 */
	public String getContentTypeName(int type) {
		String str = "";
		if (contentTypeNames == null) {
			loadContentTypeNames();
		}
		int index = -1;
		switch (type) {
		case 10003:
			index = 1;
			break;
		case 10004:
			index = 2;
			break;
		case 10005:
			index = 3;
			break;
		case -1:
			index = 4;
			break;
		}

		if (index >= 0 && index < contentTypeNames.length) {
			str = contentTypeNames[index];
		}
		return str;
	}

	/**
	 * Returns a color resource id, not a color value; 10004 and any unlisted code get the default
	 * resource.
	 */
	public int getContentTypeColor(int type) {
		int color = R.color.knowledge_share_content_type_text_bg_goode;

		switch (type) {
		case 10003:
			color = R.color.knowledge_share_content_type_text_bg_experience;
			break;
		case 10005:
			color = R.color.knowledge_share_content_type_text_bg_note;
			break;
		case -1:
			color = R.color.knowledge_share_content_type_text_bg_ask_problem;
			break;
		}
		return color;
	}

	private void loadCategoryNames() {
		categoryNames = context.getResources().getStringArray(
				R.array.knowledge_share_cateory_type);
	}

	/**
	 * Unlike getContentTypeName, an unknown code gives null. Example: 10016 maps to position 3 and
	 * 0 to position 0.
	 */
	public String getCategoryName(int type) {
		String str = null;
		if (categoryNames == null) {
			loadCategoryNames();
		}
		int index = -1;
		switch (type) {
		case 0:
			index = 0;
			break;
		case 10014:
			index = 4;
			break;
		case 10016:
			index = 3;
			break;
		case 10012:
			index = 1;
			break;
		case 10013:
			index = 2;
			break;
		}

		if (index >= 0 && index < categoryNames.length) {
			str = categoryNames[index];
		}

		return str;
	}

	/**
	 * Each point becomes "#name#", separated by two spaces, with a clickable span over it. For
	 * points A and B the text is "#A#  #B#", with spans 0–3 and 5–8. The listener list is read by
	 * the same index, so it needs at least as many entries as points.
	 */
	public CharSequence buildExamPointText(List<ExamPointInfo> list,
			List<ValueClickableSpan.OnSpanClickListener<ExamPointInfo>> lis) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		String spaceText = "  ";
		String wellText = "#";
		if (!UplusUtils.isCollectionEmpty(list)) {
			for (int i = 0; i < list.size(); i++) {
				ExamPointInfo p = list.get(i);

				if (i != 0) {
					sb.append(spaceText);
				}
				int start = sb.length();
				sb.append(wellText);
				sb.append(p.getExamPoint());
				sb.append(wellText);
				int end = sb.length();
				sb.setSpan(new ValueClickableSpan<ExamPointInfo>(p, lis.get(i)),
						start, end, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}

		return sb;
	}

	/**
	 * 构建知识点内容
	 */
	public CharSequence buildKnowledgeText(KnowledgeShareTopic topic) {
		return buildTagText(topic.getKnowledgeNames());
	}

	/**
	 * 构建知识点内容
	 */
	private CharSequence buildTagText(List<String> list) {
		// Same "#name#" format as buildExamPointText but with no spans: ["x","y"] gives "#x#
		// #y#", and a null or empty list gives empty text.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		String spaceText = "  ";
		String wellText = "#";
		if (!UplusUtils.isCollectionEmpty(list)) {
			for (int i = 0; i < list.size(); i++) {
				if (i != 0) {
					sb.append(spaceText);
				}

				sb.append(wellText);
				sb.append(list.get(i));
				sb.append(wellText);
			}
		}

		return sb;
	}

	public int getFilterType() {
		return filterType;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Position of the subject page last shown in the knowledge-share hub, 0 for all subjects.
	 * Kept for the life of the instance, like the filter and the sort order.
	 */
	private int subjectId = 0;

	public int getSubjectId() {
		return subjectId;
	}

	/**
	 * Only stored here; nothing in this class reads it except getSubjectId.
	 */
	public void saveSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	/**
	 * Runs on the main thread for every SyncEvent. Unlike the constructor it reads user info
	 * without a null check, so it expects a logged-in user. A new phase changes every cache key,
	 * so lists cached under the old phase are no longer found but stay in the map.
	 */
	public void onEventMainThread(SyncEvent event) {
		AppLogger.info(TAG, "onEvent PhaseChangeEvent");
		studyPhase = UserInfoManager.getInstance().getUserInfo().getStudyPhase();
	}

	private String buildCacheKey(KnowledgeShareTopic param) {
		// Joins phase, subject, content type and category with underscores. Example: 141, 3, 10003
		// and 10012 give "141_3_10003_10012".
		return param != null ? studyPhase + "_" + param.getSubjectId() + "_" + param.getContentType() + "_" + param.getCategoryType()
				: null;
	}

	public List<KnowledgeShareTopic> getCachedTopics(KnowledgeShareTopic param) {
		String id = buildCacheKey(param);
		return topicCache.get(id);
	}

	public List<KnowledgeShareTopic> putCachedTopics(KnowledgeShareTopic param,
			List<KnowledgeShareTopic> topics) {
		String id = buildCacheKey(param);
		// Returns the list previously stored under the same key, or null if there was none.
		return topicCache.put(id, topics);
	}

	/**
	 * Holder set and read by callers; the load methods here never fill it.
	 */
	private List<KnowledgeShareComment> comments;

	public List<KnowledgeShareComment> getComments() {
		return comments;
	}

	public void setComments(List<KnowledgeShareComment> comments) {
		this.comments = comments;
	}

	/**
	 * Collects distinct city ids as strings for one database query, then maps names back by
	 * integer id. Topics whose city is not in the table get a null city name, and every topic's
	 * grade name is set from its grade id.
	 */
	private void fillAreaNames(List<KnowledgeShareTopic> topics) {
		if (!UplusUtils.isCollectionEmpty(topics)) {
			Set<String> areaIds = new HashSet<String>();
			Map<Integer, String> idNames = new HashMap<Integer, String>();
			for (KnowledgeShareTopic t : topics) {
				if (t != null) {
					areaIds.add("" + t.getCityId());
				}
			}

			String[] ids = areaIds.toArray(new String[] {});
			List<Area> list = DaoManager.getInstance().getAreaDao()
					.queryAreasByIds(ids);
			for (Area a : list) {
				idNames.put(a.getAreaId(), a.getAreaName());
			}

			for (int i = 0; i < topics.size(); i++) {
				KnowledgeShareTopic o = topics.get(i);
				o.setCityName(idNames.get(o.getCityId()));
				o.setGradeName(UplusUtils.getGradeName(o.getGradeId()));
			}
		}
	}

	/**
	 * Wraps a single topic in a one-element list so detail and add replies share the batch lookup;
	 * a null topic is skipped.
	 */
	private void fillAreaName(KnowledgeShareTopic o) {
		if (o != null) {
			List<KnowledgeShareTopic> list = new ArrayList<KnowledgeShareTopic>(1);
			list.add(o);

			fillAreaNames(list);
		}
	}

	/**
	 * Same lookup as fillAreaNames, applied to comments: distinct city ids, one query, names
	 * matched by integer id.
	 */
	private void fillCommentAreas(List<KnowledgeShareComment> list) {
		if (!UplusUtils.isCollectionEmpty(list)) {
			Set<String> areaIds = new HashSet<String>();
			for (KnowledgeShareComment c : list) {
				if (c != null) {
					areaIds.add("" + c.getCityId());
				}
			}

			Map<Integer, String> idNames = new HashMap<Integer, String>();
			String[] ids = areaIds.toArray(new String[] {});
			List<Area> areas = DaoManager.getInstance().getAreaDao()
					.queryAreasByIds(ids);
			for (Area a : areas) {
				idNames.put(a.getAreaId(), a.getAreaName());
			}

			for (int i = 0; i < list.size(); i++) {
				KnowledgeShareComment c = list.get(i);
				c.setCityName(idNames.get(c.getCityId()));
				c.setGradeName(UplusUtils.getGradeName(c.getGradeId()));
			}
		}
	}
	
	
	/**
	 * Builds the request by hand: the id map goes into a ParamEntity, is serialised to JSON under
	 * "param", and the service id is set beside it. The parser leaves the response unchanged, so
	 * the listener sees only the status.
	 */
	public NetRequest deleteComment(String messageId, String commentId,
			OnResponseListener lis) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("id", messageId);
		paramMap.put("comment_id", commentId);
		ParamEntity entity = new ParamEntity();
		entity.setParamters(paramMap);
		String json = UplusUtils.entityToJson(entity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "user_comment_del");
		params.put("param", json);

		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(lis);
		request.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject jsonObj, NetResponse response)
					throws JSONException {
				if (response.getCode() == NetResponse.CODE_SUCESS) {

				}
				return response;
			}
		});

		NetManager.getInstance().send(request);
		return request;
	}
}
