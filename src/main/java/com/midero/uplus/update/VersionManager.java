/*
 * Checks a remote XML manifest for newer builds and drives the in-app upgrade. fetchRemoteVersion
 * parses the manifest, checkRemoteVersion stores it and sets the unread badge, and the has*Update
 * methods compare its version codes with the installed one. showUpdateIfNeeded chooses between a
 * blocking forced-update dialog and a dismissible optional one, and confirming either leads to
 * startDownload, which reuses or replaces one AppDownloadTask. The singleton is registered with
 * EventBus, so AppInfo status events reach onEventMainThread and update a progress dialog or a
 * notification. The fetched manifest, the downloader, the progress dialog and the user-started
 * flag are shared state across these calls.
 */
package com.midero.uplus.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.midero.download.AppDownloadTask;
import com.midero.download.AppInfo;
import com.midero.download.AppStatus;
import com.midero.download.AppTaskInfo;
import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.activity.IndextActivity;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.push.NotificationFactory;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.util.AppActivityManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.DeviceInfo;
import com.midero.uplus.util.FileUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import de.greenrobot.event.EventBus;

public class VersionManager {

	private static final String TAG = "VersionManager";
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static VersionManager instance;

	/**
	 * Last successfully fetched manifest; a failed fetch keeps the earlier value, so this is null
	 * only until the first success.
	 */
	private RemoteVersionInfo remoteVersion;
	/**
	 * Reused while its task info matches the current manifest; prepareDownloader replaces it when
	 * the request differs.
	 */
	private AppDownloadTask downloadManager;
	private Context context;
	private boolean optionalDialogShown = false;
	/**
	 * Built only on the forced path; while non-null, progress goes to this dialog instead of the
	 * notification.
	 */
	private DownloadProgressDialog progressDialog;
	/**
	 * Makes only the first progress notification after a user start carry a ticker; reset to true
	 * each time the user starts or joins a download.
	 */
	private boolean firstProgressNotify = true;
	/**
	 * Raised when the user starts a download and never set back to false in this class; it routes
	 * download events to handleDownloadEvent.
	 */
	private boolean userTriggeredDownload = false;

	private VersionManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Synchronized so two threads cannot create two instances and register both with EventBus;
	 * registration is what delivers AppInfo events to onEventMainThread.
	 */
	public static synchronized VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager(AppContext.getInstance());
			EventBus.getDefault().register(instance);
		}
		return instance;
	}

	/**
	 * Blocking HTTP fetch and parse of the update manifest, so it belongs off the main thread;
	 * returns null on any failure, including a non-numeric version code.
	 */
	private RemoteVersionInfo fetchRemoteVersion() {
		InputStream in = null;
		HttpURLConnection httpConn = null;
		RemoteVersionInfo vinfo = null;
		try {
			URL url = new URL(UrlHelper.getUpdateXmlUrl());
			AppLogger.info(TAG, "getRemoteAppVersion:" + url);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(15 * 1000);
			httpConn.setReadTimeout(15 * 1000);
			in = httpConn.getInputStream();
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser pullParser = pullParserFactory.newPullParser();
			pullParser.setInput(in, "UTF-8");
			// The first next() moves past START_DOCUMENT, so the loop starts on the first real
			// event.
			int eventType = pullParser.next();
			vinfo = new RemoteVersionInfo();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// Only start tags are read; unknown tags are skipped. Each Item appends one entry
				// to fixInfo in document order, while the other tags overwrite.
				// <VersionCode>42</VersionCode> sets 42, but "4.2" throws and the whole result
				// becomes null below.
				case XmlPullParser.START_TAG:
					String element = pullParser.getName();
					if ("Name".equals(element)) {
						vinfo.setAppName(pullParser.nextText());
					} else if ("VersionName".equals(element)) {
						vinfo.setVersionName(pullParser.nextText());
					} else if ("VersionCode".equals(element)) {
						vinfo.setVersionCode(Integer.parseInt(pullParser
								.nextText()));
					} else if ("OptionalVersionCode".equals(element)) {
						vinfo.setOptionalVersionCode(Integer
								.parseInt(pullParser.nextText()));
					} else if ("ForceVersionCode".equals(element)) {
						vinfo.setForceVersionCode(Integer.parseInt(pullParser
								.nextText()));
					} else if ("Item".equals(element)) {
						vinfo.addFixInfo(pullParser.nextText());
					} else if ("Title".equals(element)) {
						vinfo.setTitle(pullParser.nextText());
					}
					break;
				}
				eventType = pullParser.next();
			}
		} catch (Exception e) {
			// Any failure reports a stat event and drops the partly filled object, so callers
			// never see a half-parsed manifest.
			StatTracker.onEvent("21 " + e.toString());
			vinfo = null;
			AppLogger.warn(TAG, "getRemoteAppVersion Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpConn != null)
				try {
					httpConn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		AppLogger.info(TAG, "getRemoteAppVersion: " + vinfo);
		return vinfo;
	}

	public void checkRemoteVersion() {
		// Keeps the previous manifest when this fetch fails, so the badge reflects the last known
		// good data.
		RemoteVersionInfo ret = fetchRemoteVersion();
		if (ret != null) {
			remoteVersion = ret;
		}
		boolean showTips = hasAnyUpdate();
		UnreadManager.getInstance().setUpdateAvailable(showTips);
	}

	public boolean hasRemoteVersion() {
		return remoteVersion != null;
	}

	public RemoteVersionInfo getRemoteVersion() {
		return remoteVersion;
	}

	public boolean hasNewVersion() {
		if (isVersionCheckEnabled() == false) {
			return false;
		}
		// An installed code of -1 is treated as unknown and never reports an update; for example
		// installed 40 and remote 42 gives true.
		int currentVersionCode = DeviceInfo.getVersionCode();
		if (currentVersionCode != -1 && remoteVersion != null
				&& remoteVersion.getVersionCode() > currentVersionCode) {
			return true;
		}
		return false;
	}

	/**
	 * 强制更新
	 */
	public boolean hasForceUpdate() {
		// Always enabled, so forced updates still apply on channels where the other checks are
		// switched off.
		if (isForceVersionCheckEnabled() == false) {
			return false;
		}
		int currentVersionCode = DeviceInfo.getVersionCode();
		if (currentVersionCode != -1 && remoteVersion != null
				&& remoteVersion.getForceVersionCode() > currentVersionCode) {
			return true;
		}
		return false;
	}
	
	/**
	 * 可选更新
	 */
	public boolean hasOptionalUpdate() {
		if (isOptionalVersionCheckEnabled() == false) {
			return false;
		}
		int currentVersionCode = DeviceInfo.getVersionCode();
		// Compares OptionalVersionCode, not VersionCode: installed 40 with optional 41 and force
		// 38 is an optional update but not a forced one.
		if (currentVersionCode != -1 && remoteVersion != null
				&& remoteVersion.getOptionalVersionCode() > currentVersionCode) {
			return true;
		}
		return false;
	}

	public boolean hasAnyUpdate() {
		return hasNewVersion() || hasOptionalUpdate() || hasForceUpdate();
	}

	/**
	 * Forced-update dialog: cancel quits the app, keys are swallowed and outside touches are
	 * ignored, so the user must upgrade or leave. downloadError switches the text to the retry
	 * wording.
	 */
	public void showUpdateDialog(final Activity activity, boolean downloadError) {
		CommonDialog dialog;
		if (downloadError == false) {
			TextView tx = UplusUtils.createLeftTextView(
					ResourceCache.getString(R.string.force_update_info),
					activity);
			dialog = new CommonDialog(activity, tx, new String[] {
					ResourceCache.getString(R.string.force_upgrade_cancel),
					ResourceCache.getString(R.string.force_upgrade_ok) },
					1);
		} else {
			View contentView = LayoutInflater.from(activity).inflate(
					R.layout.dialog_upgrade_content, null);
			TextView title = (TextView) contentView.findViewById(R.id.title);
			TextView content = (TextView) contentView
					.findViewById(R.id.content);
			title.setText(ResourceCache
					.getString(R.string.upgrade_download_failed_titile));
			content.setText(ResourceCache
					.getString(R.string.upgrade_download_failed_content));
			dialog = new CommonDialog(
					activity,
					contentView,
					new String[] {
							ResourceCache
									.getString(R.string.force_upgrade_cancel),
							ResourceCache.getString(R.string.download_retry) },
					1);
		}

		dialog.setCallback(new DialogListener() {

			@Override
			public void onConfirm(Object object) {
				// Unlike the optional dialog, this one is not dismissed on confirm, so it stays up
				// while the download proceeds.
				startUpgradeFromDialog(activity);
			}

			@Override
			public void onDismiss(Object object) {
			}

			@Override
			public void onCancel(Object object) {
				((CommonDialog) object).dismiss();
				AppContext.getInstance().exitApp();
			}
		});
		// Returning true consumes every key, including back, so the dialog cannot be dismissed
		// that way.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		dialog.setCancelOnTouchOutside(false);
		dialog.show();
		dialog.setLeftTextColor(ResourceCache.getColor(R.color.text_color_red));
		dialog.setRightTextColor(ResourceCache.getColor(R.color.text_color0));
	}

	public void showOptionalUpdateDialog(final Activity activity,
			boolean downloadError) {
		// Without a manifest there is nothing to describe, so nothing is shown.
		if (remoteVersion == null) {
			return;
		}
		AppLogger.info(TAG, "showOptionalUpdateDialog");
		optionalDialogShown = true;
		CommonDialog dialog;
		String title = remoteVersion.getTitle();
		if (TextUtils.isEmpty(title)) {
			// Falls back to a formatted title from the version name, e.g. "2.3" becomes "V2.3" in
			// the format string.
			title = activity.getString(R.string.upgrade_title, "V"
					+ remoteVersion.getVersionName());
		}
		String subtitle = "";
		// Joins the Item entries with newlines, e.g. ["a", "b"] gives "a\nb" with no trailing
		// newline.
		if (UplusUtils.isCollectionEmpty(remoteVersion.getFixInfo()) == false) {
			List<String> list = remoteVersion.getFixInfo();
			boolean first = true;
			for(int i =0;i<list.size();i++){
				if(first == false){
					subtitle+="\n";
				}
				subtitle+=list.get(i);
				first = false;
			}
		}
		
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.dialog_upgrade_content, null);
		TextView tx_title = (TextView) contentView.findViewById(R.id.title);
		TextView tx_content = (TextView) contentView
				.findViewById(R.id.content);

		if (downloadError == false) {
			tx_title.setText(title);
			if(TextUtils.isEmpty(subtitle)){
				// Hides the body when there are no items, so the dialog shows only the title.
				tx_content.setVisibility(View.GONE);
			}else{
				tx_content.setText(subtitle);
			}
			dialog = new CommonDialog(activity ,contentView, new String[] {
					ResourceCache.getString(R.string.cancel_btn),
					ResourceCache.getString(R.string.force_upgrade_ok) },
					1);
		} else {
			tx_title.setText(ResourceCache
					.getString(R.string.upgrade_download_failed_titile));
			tx_content.setText(ResourceCache
					.getString(R.string.upgrade_download_failed_content));
			dialog = new CommonDialog(activity ,contentView, new String[] {
					ResourceCache.getString(R.string.cancel_btn),
					ResourceCache.getString(R.string.download_retry) },
					1);
		}

		dialog.setCallback(new DialogListener() {

			@Override
			public void onConfirm(Object object) {
				((CommonDialog) object).dismiss();
				startUpgradeFromDialog(activity);
			}

			@Override
			public void onDismiss(Object object) {
			}

			@Override
			public void onCancel(Object object) {
				((CommonDialog) object).dismiss();
			}
		});
		dialog.show();
		dialog.setLeftTextColor(ResourceCache.getColor(R.color.text_color2));
		dialog.setRightTextColor(ResourceCache.getColor(R.color.text_color0));
	}

	public void showUpdateIfNeeded(Activity activity,
			boolean optionalDialogShownBefore) {
		// A finishing activity cannot host a dialog, so nothing is shown then.
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Forced wins over optional. The optional dialog also appears when only VersionCode is
		// newer, but only if the caller says it was shown before.
		if (hasForceUpdate()) {
			showUpdateDialog(activity, false);
		} else if (hasOptionalUpdate()
				|| (hasNewVersion() && optionalDialogShownBefore)) {
			showOptionalUpdateDialog(activity, false);
		}
	}

	/**
	 * Needs a non-null manifest, since createDownloadRequest reads it. Equal task info keeps the
	 * running task; a different one pauses the old task before it is replaced.
	 */
	private void prepareDownloader() {
		AppTaskInfo taskInfo = createDownloadRequest();
		if (downloadManager == null) {
			downloadManager = new AppDownloadTask(taskInfo);
		} else if (taskInfo.equals(downloadManager.getTaskInfo()) == false) {
			downloadManager.pause();
			downloadManager = new AppDownloadTask(taskInfo);
		}
	}

	private void startUpgradeFromDialog(Activity activity) {
		if (isDownloadBlocked() == false) {
			prepareDownloader();
			// Only the forced path shows the progress dialog, and only when installIfValid reports
			// no usable file.
			if (hasForceUpdate() && downloadManager.installIfValid() == false) {
				showDownloadProgressDialog(activity,
						activity.getString(R.string.downloading_app));
			}
		}
		// Called even when downloads are blocked, so that startDownload can send the user to the
		// market.
		startDownload(true);
	}

	/**
	 * Blocked channels open the market for user requests only. Otherwise a valid file is installed
	 * on user request, a running download is joined, or a new download starts; background calls
	 * stay silent.
	 */
	public void startDownload(boolean upgradeFromUser) {
		AppLogger.info(TAG, "startDownload upgradeFromUser:" + upgradeFromUser);
		if (isDownloadBlocked()) {
			if (upgradeFromUser) {
				openAppMarket();
			}
			return;
		}

		prepareDownloader();

		if (downloadManager.installIfValid()) {
			FileUtils.touchFile(new File(downloadManager.getTaskInfo().getStorageLocation()));
			if (upgradeFromUser) {
				downloadManager.startInstall();
			}
		} else if (downloadManager.isDownloading()) {
			if (upgradeFromUser) {
				// A repeat user tap while the download runs only shows a toast instead of
				// resetting progress.
				if (userTriggeredDownload) {
					UplusUtils
							.showCenterToast(ResourceCache.getString(R.string.downloading_app));
				} else {
					firstProgressNotify = true;
					downloadManager.setAutoInstall(upgradeFromUser);
					showDownloadProgress(0);
				}
			}
		} else {
			if (upgradeFromUser) {
				firstProgressNotify = true;
				downloadManager.setAutoInstall(upgradeFromUser);
				showDownloadProgress(0);
			}
			// Background starts (upgradeFromUser false) download without UI; their events go to
			// the non-user branch of onEventMainThread.
			downloadManager.download();
		}

		if (upgradeFromUser) {
			userTriggeredDownload = upgradeFromUser;
		}

	}

	/**
	 * The manifest Name is both the file name and the last URL segment; the storage path may be
	 * null when no usable location exists.
	 */
	private AppTaskInfo createDownloadRequest() {
		AppTaskInfo task = new AppTaskInfo();
		task.setFileName(remoteVersion.getAppName());
		task.setDownloadUrl(UrlHelper.getUpdateBaseUrl() + remoteVersion.getAppName());
		task.setStorageLocation(getDownloadFilePath(remoteVersion.getAppName()));
		task.setPackageName(context.getPackageName());
		return task;
	}

	/**
	 * Returns null when the SD card is not ready, no cache directory exists, the name is null, or
	 * the name resolves outside the directory, e.g. "../x.apk".
	 */
	private String getDownloadFilePath(String fileName) {
		String path = null;
		if (UplusUtils.isSdCardReady()) {
			File storageDir = context.getExternalCacheDir();
			if (storageDir == null) {
				storageDir = UserDirHelper.getSdCacheDir();
			}
			if (storageDir != null && fileName != null
					&& isInsideDir(storageDir, new File(storageDir, fileName))) {
				path = storageDir.getAbsolutePath() + "/" + fileName;
			}
		}
		return path;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// Canonical paths resolve ".." and symbolic links before comparing.
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The added separator stops a sibling match: with base "/cache", "/cache2/a.apk" must
			// not pass the prefix check.
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			AppLogger.warn(TAG, "isInsideDir Exception:" + e.getMessage());
			return false;
		}
	}

	private void showDownloadProgressDialog(Activity activity, String title) {
		AppLogger.info(TAG, "showDownloadProgressDialog " + activity);
		AppLogger.info(TAG, "showDownloadProgressDialog " + progressDialog);
		// Built once and reused until dismissProgressDialog clears it; its single button quits the
		// app, as on the forced dialog.
		if (progressDialog == null) {
			View contentView = LayoutInflater.from(activity).inflate(
					R.layout.dialog_download_progress, null);
			final TextView contentText = (TextView) contentView
					.findViewById(R.id.content);
			progressDialog = new DownloadProgressDialog(activity, contentView,
					new String[] { ResourceCache
							.getString(R.string.cancel_upgrade_progress) },
					1) {
				@Override
				public void updateProgress(float percent) {
					// Shows the fraction as a percentage in the dialog body.
					contentText.setText(formatPercent(percent));
				}
			};
			progressDialog.setListener(new DialogListener() {
				@Override
				public void onDismiss(Object object) {
				}

				@Override
				public void onConfirm(Object object) {
				}

				@Override
				public void onCancel(Object object) {
					((DownloadProgressDialog) object).dismiss();
					AppContext.getInstance().exitApp();
				}
			});
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}

	private void showDownloadProgress(float percent) {
		// Uses the dialog when one exists, otherwise the notification. A percent of 0 leaves the
		// placeholder empty; 0.42 inserts "（42%）".
		if (progressDialog != null) {
			progressDialog.updateProgress(percent);
		} else {
			String content;
			if (UplusUtils.isDoubleEqual(percent, 0)) {
				content = context.getString(
						R.string.notification_upgrade_progress_content, "");
			} else {
				String percentStr = formatPercent(percent);
				content = context.getString(
						R.string.notification_upgrade_progress_content,
						"（" + percentStr + "）");
			}

			String ticker = null;
			if (firstProgressNotify) {
				firstProgressNotify = false;
				ticker = content;
			}
			// Tapping the progress notification opens IndextActivity.
			Intent intent = new Intent(context, IndextActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationFactory.showCustomNotification(
					ResourceCache
							.getString(R.string.notification_upgrade_progress_title),
					content, ticker, contentIntent);
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field sends later progress to the notification and makes the next
			// dialog be built fresh.
			progressDialog = null;
		}

	}

	public void onEventMainThread(AppInfo appInfo) {
		// Download events for other packages share the bus, so only this app's own package is
		// handled.
		if (context.getPackageName().equals(appInfo.getPackageName()) == false) {
			return;
		}
		AppLogger.debug(TAG, "onEventMainThread " + appInfo);

		if (userTriggeredDownload) {
			handleDownloadEvent(appInfo);
		} else if (appInfo.getStatus() == AppStatus.DOWNLOAD_SUCCESS
				&& hasOptionalUpdate() && !hasForceUpdate()) {
			Activity activity = AppActivityManager.getInstance().getTopActivity();
			if (activity != null) {
				showUpdateIfNeeded(activity, false);
			}
		}
	}

	private void handleDownloadEvent(final AppInfo appInfo) {
		AppStatus status = appInfo.getStatus();
		if (status == AppStatus.DOWNLOAD_PROGRESS) {
			float percent = appInfo.getDownloadPercent();
			// The endpoints are skipped: 0 is shown when the download starts and completion
			// arrives as DOWNLOAD_SUCCESS.
			if (percent > 0 && percent < 1) {
				showDownloadProgress(percent);
			}
		} else if (status == AppStatus.DOWNLOAD_FAILED) {
			dismissProgressDialog();
			NotificationFactory.cancelCustomNotification();

			Activity activity = AppActivityManager.getInstance()
					.getTopActivity();
			if (activity != null) {
				// A failed download reopens the matching dialog in retry mode, so confirming
				// starts the download again.
				if (hasForceUpdate()) {
					showUpdateDialog(activity, true);
				} else if (hasOptionalUpdate() || hasNewVersion()) {
					showOptionalUpdateDialog(activity, true);
				}
			}
		} else if (status == AppStatus.DOWNLOAD_PAUSE) {
			dismissProgressDialog();
			NotificationFactory.cancelCustomNotification();
		} else if (status == AppStatus.DOWNLOAD_SUCCESS) {
			dismissProgressDialog();
			// Tapping the success notification launches the install intent; the content text
			// doubles as the ticker.
			Intent i = downloadManager.createInstallIntent();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					i, PendingIntent.FLAG_UPDATE_CURRENT);
			String content = ResourceCache
					.getString(R.string.notification_upgrade_download_sucess_content);
			NotificationFactory
					.showCustomNotification(
							ResourceCache
									.getString(R.string.notification_upgrade_download_sucess_title),
							content, content, contentIntent);
		}
	}

	public String formatPercent(double d) {
		// The "#%" pattern multiplies by 100 and rounds to a whole percent: 0.42 gives "42%",
		// 0.999 gives "100%".
		DecimalFormat df = new DecimalFormat("#%");
		return df.format(d);
	}

	public boolean isUserDownloadInProgress() {
		// True only while a download started by the user is running.
		return downloadManager != null && downloadManager.isDownloading()
				&& userTriggeredDownload;
	}

	public static boolean isAutoCheckAllowed() {
		if (UplusUtils.isBeiDouChannel()) {
			return false; // disable version check for beidou channel
		}
		return true;
	}

	private static boolean isVersionCheckEnabled() {
		if (UplusUtils.isBeiDouChannel()) {
			return false; // disable version check for beidou channel
		}
		return true;
	}

	private static boolean isOptionalVersionCheckEnabled() {
		if (UplusUtils.isBeiDouChannel()) {
			return false; // disable version check for beidou channel
		}
		return true;
	}

	/**
	 * No channel exemption applies to forced updates.
	 */
	private static boolean isForceVersionCheckEnabled() {
		return true;
	}

	/**
	 * startDownload treats a blocked channel as a redirect to the app market for user requests.
	 */
	private static boolean isDownloadBlocked() {
		if (UplusUtils.isBbkChannel()) {
			return true; // disable downloading for bbk channel
		}
		return false;
	}

	/**
	 * jump to appmarket to get newly version
	 */
	private void openAppMarket() {
		// Starts the market only when some activity resolves the market URI, otherwise shows a
		// toast. NEW_TASK is required because the context here is not an activity. Failures are
		// only logged.
		Uri uri = Uri.parse("market://details?id="
				+ context.getApplicationContext().getPackageName());
		AppLogger.debug("TAG", "toAppMarket:" + uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			PackageManager manager = context.getPackageManager();
			List<ResolveInfo> infos = manager.queryIntentActivities(intent,
					0);
			if (infos.size() > 0) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				UplusUtils.showCenterToast(ResourceCache
						.getString(R.string.no_market));
			}
		} catch (Exception e) {
			AppLogger.warn(TAG, "toAppMarket Exception:" + e.getMessage());
		}
	}

}
