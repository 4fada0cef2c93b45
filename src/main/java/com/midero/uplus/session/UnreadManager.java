package com.midero.uplus.session;

import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unread counts and "new" flags of the signed-in user, filled by XMPP pushes and cleared when the
 * user looks at the content. Business points ("buss points") are the server's names for these
 * counts; marking one read is reported with set_buss_point_read, whose answer carries the counts
 * that are still unread.
 */
public class UnreadManager {

	private static final String TAG = "UnreadManager";

	/** Unread type of the live-lesson tip (my lessons). */
	private static final int TYPE_LIVE_COURSE = 8;
	/** Unread type of the teacher's new reservations. */
	private static final int TYPE_TEACHER_RESERVE = 11;
	/** Unread type of the message center (reserved-lesson contacts). */
	private static final int TYPE_MESSAGE_CENTER = 12;
	/** Unread type of new coupons. */
	private static final int TYPE_COUPON = 13;

	/** Buss point of the message center's contacts. */
	private static final String POINT_CONTACTS = "reserved_tutor_contact_count";
	/** Buss point of the teacher's new reservations. */
	private static final String POINT_TEACHER_RESERVE = "reserved_tutor_unread_count";
	/** Buss point of new coupons. */
	private static final String POINT_COUPON = "my_coupon";

	private static UnreadManager instance;

	private int myNewFansCount;
	/** Number of fans (followers) of the user. */
	private int fansCount;
	private int newFocusUserMessageCount;
	private int newCommentCount;
	/** New operation activities not yet seen. */
	private boolean newActivity;
	/** New answers to the user's feedback. */
	private boolean newFeed;
	/** A newer app version is available. */
	private boolean updateAvailable;
	private boolean liveCourseTip;
	/** A student's reserved lesson changed. */
	private boolean reserveCourseTip;
	/** A teacher got a new or changed reservation. */
	private boolean teacherReserveTip;
	/** Unread messages of the message center. */
	private int messageCenterUnreadCount;
	/** New coupons. */
	private int newCouponCount;

	public static synchronized UnreadManager getInstance() {
		if (instance == null) {
			instance = new UnreadManager();
		}
		return instance;
	}

	public synchronized int getMyNewFansCount() {
		return myNewFansCount;
	}

	public synchronized void setMyNewFansCount(int myNewFansCount) {
		this.myNewFansCount = myNewFansCount;
	}

	public synchronized int getFansCount() {
		return fansCount;
	}

	public synchronized void setFansCount(int fansCount) {
		this.fansCount = fansCount;
	}

	public synchronized void setNewFocusUserMessageCount(int newFocusUserMessageCount) {
		this.newFocusUserMessageCount = newFocusUserMessageCount;
	}

	public synchronized void setNewCommentCount(int newCommentCount) {
		this.newCommentCount = newCommentCount;
	}

	public synchronized void setNewActivity(boolean newActivity) {
		this.newActivity = newActivity;
	}

	public synchronized boolean hasNewActivity() {
		return newActivity;
	}

	public synchronized void setNewFeed(boolean newFeed) {
		this.newFeed = newFeed;
	}

	public synchronized boolean hasNewFeed() {
		return newFeed;
	}

	public synchronized void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}

	public synchronized boolean hasUpdateAvailable() {
		return updateAvailable;
	}

	public synchronized void setLiveCourseTip(boolean liveCourseTip) {
		this.liveCourseTip = liveCourseTip;
	}

	public synchronized boolean getLiveCourseTip() {
		return liveCourseTip;
	}

	public synchronized void setReserveCourseTip(boolean reserveCourseTip) {
		this.reserveCourseTip = reserveCourseTip;
	}

	public synchronized boolean hasReserveCourseTip() {
		return reserveCourseTip;
	}

	public synchronized void setTeacherReserveTip(boolean teacherReserveTip) {
		this.teacherReserveTip = teacherReserveTip;
	}

	public synchronized void setMessageCenterUnreadCount(int messageCenterUnreadCount) {
		this.messageCenterUnreadCount = messageCenterUnreadCount;
	}

	public synchronized int getMessageCenterUnreadCount() {
		return messageCenterUnreadCount;
	}

	public synchronized void setNewCouponCount(int newCouponCount) {
		this.newCouponCount = newCouponCount;
	}

	/**
	 * Whether something of the given type is unread: 8 live-lesson tip, 11 teacher's new
	 * reservations, 12 message center, 13 new coupons; false for any other type.
	 */
	public synchronized boolean hasUnread(int type) {
		switch (type) {
		case TYPE_LIVE_COURSE:
			return liveCourseTip;
		case TYPE_TEACHER_RESERVE:
			return teacherReserveTip;
		case TYPE_MESSAGE_CENTER:
			return messageCenterUnreadCount > 0;
		case TYPE_COUPON:
			return newCouponCount > 0;
		default:
			return false;
		}
	}

	/**
	 * Marks one item of a buss point read, e.g. the messages of one contact.
	 */
	public NetRequest setBussPointRead(String bussPoint, String itemId, OnResponseListener listener) {
		List<String> points = new ArrayList<String>();
		points.add(bussPoint);
		return sendPointRead(points, itemId, listener);
	}

	/**
	 * Marks everything of a buss point read.
	 */
	public NetRequest setBussPointReadByType(String bussPoint, OnResponseListener listener) {
		List<String> points = new ArrayList<String>();
		points.add(bussPoint);
		return sendPointRead(points, null, listener);
	}

	/**
	 * Marks everything of each given buss point read.
	 */
	public NetRequest setBussPointReadByList(List<String> bussPoints, OnResponseListener listener) {
		return sendPointRead(new ArrayList<String>(bussPoints), null, listener);
	}

	private NetRequest sendPointRead(List<String> points, String itemId, OnResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("buss_points", points);
		if (itemId != null) {
			params.put("item_id", itemId);
		}
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams("set_buss_point_read", params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
				if (NetResponse.isSucess(response)) {
					JSONObject counts = json.optJSONObject("_APP_RESULT_OPT_DATA");
					if (counts != null) {
						applyCounts(counts);
					}
				}
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	/**
	 * Takes the unread counts the server reports per buss point; points it leaves out keep their
	 * local value.
	 */
	private synchronized void applyCounts(JSONObject counts) {
		AppLogger.debug(TAG, "applyCounts:" + counts);
		if (counts.has(POINT_CONTACTS)) {
			messageCenterUnreadCount = counts.optInt(POINT_CONTACTS);
		}
		if (counts.has(POINT_TEACHER_RESERVE)) {
			teacherReserveTip = counts.optInt(POINT_TEACHER_RESERVE) > 0;
		}
		if (counts.has(POINT_COUPON)) {
			newCouponCount = counts.optInt(POINT_COUPON);
		}
	}

	/**
	 * Clears every count and flag (logout).
	 */
	public synchronized void reset() {
		myNewFansCount = 0;
		fansCount = 0;
		newFocusUserMessageCount = 0;
		newCommentCount = 0;
		newActivity = false;
		newFeed = false;
		updateAvailable = false;
		liveCourseTip = false;
		reserveCourseTip = false;
		teacherReserveTip = false;
		messageCenterUnreadCount = 0;
		newCouponCount = 0;
	}
}
