package com.midero.uplus.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.data.AppPreferences;

/**
 * Static settings of the running app (also called GlobalConfig). Not the same as
 * com.midero.uplus.data.AppConfig, which wraps the stored preferences: load(Context) copies the
 * stored server settings (file "uplus_prefer", keys serverUrl, fileUrl, xmppUrl) into the fields
 * here. DebugSettingsAct changes the fields directly and then calls refreshRequestUrl().
 */
public class AppConfig {

	/**
	 * Used only when no application context is known yet; load(Context) and the first class use
	 * after AppContext.sharedContext is set take the value from the app's FLAG_DEBUGGABLE.
	 */
	private static final boolean DEFAULT_DEBUG = false;

	/**
	 * True for a debuggable build. AppLogger copies it when that class loads, and
	 * DeviceInfo.isOfficialBuild skips the signature check while it is true.
	 */
	public static boolean DEBUG = readDebuggable(AppContext.sharedContext);

	/**
	 * Server presets that DebugSettingsAct offers; isAdminServer() compares with ADMIN_SERVER_URL.
	 */
	public static final String TEST_SERVER_URL = "http://test.sample-host.example";
	public static final String TEST_FTP_URL = "http://test-file.sample-host.example";
	public static final String TEST_HOST = "test-xmpp.sample-host.example";
	public static final String ADMIN_SERVER_URL = "http://www.sample-host.example";
	public static final String FTP_SERVER_URL = "http://file.sample-host.example";

	/**
	 * Path of the one service URL below serverUrl. Every request is a form POST of serviceId and
	 * param to serverUrl + this path.
	 */
	public static final String SERVICE_PATH = "/uplus/service";

	/** Base of the HTTP service (data key "serverUrl"). */
	public static String serverUrl = "http://192.168.0.231";
	/** Base of the file server: update XML, pages, relative image paths (data key "fileUrl"). */
	public static String ftpUrl = "http://192.168.0.233";
	/** Host name of the XMPP server, port 5222 (data key "xmppUrl"). */
	public static String xmppHost = "192.168.0.231";
	/** The URL every request is posted to; derived from serverUrl by refreshRequestUrl(). */
	public static String requestUrl = serverUrl + SERVICE_PATH;

	/**
	 * Screen metrics in pixels, set by UplusUtils.initScreen; statusBarHeight is initScreen's
	 * result, which IndextActivity stores.
	 */
	public static int statusBarHeight;
	public static int screenWidth;
	public static int screenHeight;
	/** Shorter and longer screen side; the tutoring canvas (landscape) sizes itself by them. */
	public static int sScreenWidth;
	public static int sScreenHeight;

	/**
	 * Reads the debuggable flag and the stored server settings of the given context into the
	 * static fields, then derives requestUrl. Called when the application starts.
	 */
	public static synchronized void load(Context context) {
		if (context == null) {
			return;
		}
		DEBUG = readDebuggable(context);
		AppPreferences preferences = new AppPreferences(context);
		serverUrl = preferences.getServerUrl();
		ftpUrl = preferences.getFileUrl();
		xmppHost = preferences.getXmppUrl();
		refreshRequestUrl();
	}

	public static void refreshRequestUrl() {
		String base = serverUrl == null ? "" : serverUrl;
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		requestUrl = base + SERVICE_PATH;
	}

	/**
	 * True when the HTTP service is the production (admin) server.
	 */
	public static boolean isAdminServer() {
		return ADMIN_SERVER_URL.equalsIgnoreCase(serverUrl);
	}

	private static boolean readDebuggable(Context context) {
		if (context == null) {
			return DEFAULT_DEBUG;
		}
		ApplicationInfo info = context.getApplicationInfo();
		if (info == null) {
			return DEFAULT_DEBUG;
		}
		return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
