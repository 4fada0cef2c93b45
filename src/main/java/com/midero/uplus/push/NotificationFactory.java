/*
 * Posts and cancels the app's status-bar notifications, chosen by an integer type code. Type 1006
 * goes straight to the NotificationManager under id 211. Any other type that maps to a message is
 * built into a Notification and handed to XmppService, which shows it as its foreground
 * notification under id 210. The static ongoingType remembers the last type built, so a later 1002
 * alerts only when it follows 1001 or 1003. Custom notifications use id 212 and are posted
 * directly, and clearNotifications cancels the fixed ids and resets ongoingType.
 */
package com.midero.uplus.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.activity.IndextActivity;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

public class  NotificationFactory {
	/**
	 * Read once when the class is initialized, so later changes to AppContext.sharedContext are
	 * not seen here.
	 */
	private static Context context = AppContext.sharedContext;
	/**
	 * Last type that buildNotification turned into a notification, or 0 after clearNotifications;
	 * only the 1002 branch of buildNotification reads it.
	 */
	private static int ongoingType = 0;
	private static Object lock = new Object();
	public static void sendNotification(int type) {
		sendNotificationWithIntent(type, null);
	}

	
	/**
	 * Type 1006 is posted directly under id 211, apart from the service's 210. Every other type is
	 * routed through XmppService. A non-null splashIntent becomes the tap target instead of
	 * IndextActivity.
	 */
	public static void sendNotificationWithIntent(int type,Intent splashIntent) {
		AppLogger.info("NotificationFactory", "sendNotification type:" + type);
		if (type == 1006) {
			Notification notification = buildNotification(type, null);
	        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId(type), notification);
		} else {
			startXmppService(type,splashIntent);
		}
	}

	/**
	 * A type with no message makes buildNotification return null, and then the service is not
	 * started at all.
	 */
	private static void startXmppService(int type, Intent splashIntent) {
		Notification notification = buildNotification(type, splashIntent);
		if (notification != null) {
			Intent intent = new Intent(context, XmppService.class);
			intent.putExtra("extra.xmppservice.notification", notification);
			context.startService(intent);
		}
	}

	public static void cancelNotification(int type) {
		AppLogger.info("NotificationFactory", "cancelNotification type:" + type);
		if (type == 1006) {
	        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId(type));
		} else {
			cancelNotificationService(type);
		}
		
	}

	/**
	 * For students, stopping the service removes its foreground notification, because onDestroy
	 * calls stopForeground(true). For teachers the service keeps running: while XMPP is connected,
	 * its notification is replaced by 1002 or 1003 depending on isAcceptProblem, and when
	 * disconnected nothing changes.
	 */
	private static void cancelNotificationService(int type) {
		if (UplusUtils.isCurrentUserStudent()) {
			Intent intent = new Intent(context, XmppService.class);
			context.stopService(intent);
		} else {
			if (XmppManager.getInstance().isConnected()) {
				int notificationType = TeacherManager.getInstance().isAcceptProblem() ? 1002 : 1003;
				sendNotification(notificationType);
			}
		}
	}
	
	/**
	 * Maps the type to a message, with 1001 and 1006 sharing the disconnected text. Any other type
	 * leaves tip null, so the method returns null without touching ongoingType.
	 */
	private static Notification buildNotification(int type,Intent splashIntent) {
		String tip = null;
		switch (type) {
		case 1003:
			tip = ResourceCache.getString(R.string.notification_not_accept_problem);
			break;
		case 1002:
			tip = ResourceCache.getString(R.string.notification_accept_problem);
			break;
		case 1004:
			tip = ResourceCache.getString(R.string.notification_call_teacher);
			break;
		case 1005:
			tip = ResourceCache.getString(R.string.notification_tutoring);
			break;
		case 1001:
		case 1006:
			tip = ResourceCache.getString(R.string.notification_disconnected_server);
			break;
		case 1101:
			tip = ResourceCache.getString(R.string.notification_live_lesson);
			break;
		case 1102:
			tip = ResourceCache.getString(R.string.notification_video_lesson);
			break;
		}
		Notification notification = null;
		if (tip != null) {
			Intent intent = splashIntent !=null? splashIntent:new Intent(context,IndextActivity.class);
			// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent has
			// its extras replaced by this intent's rather than a new one being created.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			boolean isHighLevel = false;
			AppLogger.debug("NotificationFactory", "getNotification mOngongType:" + ongoingType);
			// Example: ongoingType 1001 (disconnected) followed by 1002 gives an alert, while 1002
			// followed by another 1002 stays silent.
			if (type == 1002) {
				isHighLevel = (ongoingType == 1001 || ongoingType == 1003);
			} else {
				isHighLevel = shouldAlert(type);
			}
			// Updated before the notification is built, so the next call compares against this
			// type.
			ongoingType = type;
			NotificationCompat.Builder builder = createBuilder(context, ResourceCache.getString(R.string.app_name), tip, null);
			builder.setContentIntent(pendingIntent);
			notification = builder.build();
			// FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user.
			notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
			// Only alerting notifications get the default sound, vibration and lights, plus ticker
			// text.
			if (isHighLevel) {
				notification.defaults |= Notification.DEFAULT_ALL;
				notification.tickerText = tip;
			}
		}
		return notification;
	}
	
	/**
	 * Of the types that reach here, 1001, 1003 and 1004 alert; 1005, 1006, 1101 and 1102 stay
	 * silent.
	 */
	private static boolean shouldAlert(int notifyType) {
		return notifyType != 1005 && notifyType != 1006
				&&notifyType != 1101 && notifyType != 1102;
	}

	
	/**
	 * Only 1006 gets 211. All other types share 210, the same id XmppService passes to
	 * startForeground.
	 */
	private static int notificationId(int type) {
		switch (type) {
		case 1006:
			return 211;
		default:
			return 210;
		}
	}

	/**
	 * The app-name title set here is overridden by createBuilder.
	 */
	private static NotificationCompat.Builder createBaseBuilder(Context context) {
		return new NotificationCompat.Builder(context).setSmallIcon(R.drawable.umeng_push_notification_default_small_icon).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.umeng_push_notification_default_large_icon))
				.setContentTitle(context.getString(R.string.app_name));
	}

	private static NotificationCompat.Builder createBuilder(Context context, String titleStr, String contentStr, String tickerStr) {
		return createBaseBuilder(context).setContentTitle(titleStr).setContentText(contentStr).setTicker(tickerStr);
	}
	

	public static void clearAllNotifications() {
		clearNotifications(false);
	}
	/**
	 * 移除通知
	 * 
	 * @param except
	 *            如果 except 为 false 全部移除;
	 *            如果except 为true 则只移除常驻通知，保留自定义的通知
	 */
	public static void clearNotifications(boolean except) {
		if (context != null) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(210);
			notificationManager.cancel(211);
			if (!except) {
				notificationManager.cancel(212);
			}
		}
		// Reset even when context is null, so the first 1002 after a clear does not alert, since 0
		// is neither 1001 nor 1003.
		ongoingType = 0;
	}

	/**
	 * Uses the fixed id 212, so each call replaces the previous custom notification. Unlike the
	 * typed ones, it is not flagged ongoing and gets no alert defaults.
	 */
	public static void showCustomNotification(String title, String tips,String ticker,PendingIntent service) {
		NotificationCompat.Builder builder = NotificationFactory.createBuilder(context, title,tips,ticker);
		builder.setContentIntent(service);
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(212, notification);
	}
	
	public static void cancelCustomNotification() {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(212);
	}
}
