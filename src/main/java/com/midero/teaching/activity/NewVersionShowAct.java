/*
 * Shows the remote version's change notes and downloads its APK with resume support. The update
 * button prepares a notification and runs DownloadApkTask. The task reads the file size, requests
 * only the bytes the local file lacks, appends them, and reports progress into the notification
 * and the button text. When it finishes, the APK must carry this app's package name and signatures
 * before the installer is opened. The static downloading flag makes the back button and the back
 * key ask for confirmation during a download. Confirming clears keepDownloading, which stops the
 * copy loop.
 */
package com.midero.teaching.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.download.TaskInfo;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.update.RemoteVersionInfo;
import com.midero.uplus.update.VersionManager;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class NewVersionShowAct extends BaseActivity implements DialogListener {
	private ListView versionListView;
	private List<String> versionList;
	VersionListAdapter versionAdapter;
	private TextView updateButton,versionText,titleText;
	private View backView;
	/**
	 * Static, so it is visible across instances; set at the start of doInBackground and cleared in
	 * its finally block.
	 */
	public static boolean downloading = false;
	private CommonDialog confirmDialog;
	private NotificationManager notificationManager;
	private RemoteViews notificationView;
	private Notification notification;

	/**
	 * Volatile because onConfirm writes it on the UI thread while the worker loop reads it.
	 */
	volatile boolean keepDownloading = true;

	/**
	 * Starts at -1 so that a first reading of 0% is still greater and updates the notification.
	 */
	int downloadPercent = -1;

	DownloadApkTask downloadTask;

	private TaskInfo downloadTarget;
	private RemoteVersionInfo updateInfo;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.update_software);
		this.updateInfo = VersionManager.getInstance().getRemoteVersion();
		// With no remote version info the screen closes at once and none of the views are set up.
		if (this.updateInfo == null) {
			this.finish();
		} else {
			this.titleText = (TextView) findViewById(R.id.tittle_text);
			titleText.setText(this.getString(R.string.update_software));
			this.backView = findViewById(R.id.back_view);
			backView.setOnClickListener(backClickListener);
			this.versionText = (TextView) findViewById(R.id.version_show);
			this.versionText.setText("(V" + this.updateInfo.getVersionName() + ")");
			this.versionAdapter = new VersionListAdapter(NewVersionShowAct.this,
					this.updateInfo.getFixInfo());
			this.versionListView = (ListView) findViewById(R.id.verion_info_list);
			versionListView.setDividerHeight(0);
			versionListView.setAdapter(this.versionAdapter);
			versionListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
						}
					});
			this.updateButton = (TextView) findViewById(R.id.update_software_btn);
			this.updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					initNotification();
					downloadTask = new DownloadApkTask();
					// doInBackground builds its own TaskInfo into downloadTarget rather than
					// reading this argument.
					downloadTask.execute(NewVersionShowAct.this.buildDownloadInfo());
				}
			});
		}
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			confirmExit();
		}
	};

	final void initNotification() {
		this.notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		this.notificationView = new RemoteViews(this.getPackageName(),
				R.layout.update_notification_layout);
	}

	final void confirmExit() {
 
		if (downloading) {
			// The dialog is built on first use and reused after that.
			if (confirmDialog == null) {
				confirmDialog = new CommonDialog(
						this,
						UplusUtils.createLeftTextView(this
								.getString(R.string.exist_downloading),this),
						new String[] {
								this.getString(R.string.cancel_button_str),
								this.getString(R.string.sure_button_str) },
						1);
				confirmDialog.setCallback(this);
			}
			if (confirmDialog != null) {
				confirmDialog.show();
			}
		} else {
			this.finish();
		}
	}

	public class VersionListAdapter extends ArrayAdapter<String> {
		private Context context;

		public VersionListAdapter(Context context, List<String> elements) {
			super(context, 0, elements);
			this.context = context;
			// Stores the list in the outer versionList field, which getView reads by position.
			versionList = elements;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.update_software_list_item, null);
			}
			LinearLayout backgroundView = (LinearLayout) convertView
					.findViewById(R.id.version_info_lin);
			TextView gradeView = (TextView) convertView
					.findViewById(R.id.grade_text);
			gradeView.setText(versionList.get(position));
			// Rows alternate backgrounds: even positions use ground_color and odd ones use
			// chapter_item_bg.
			if (position % 2 == 0) {
				backgroundView.setBackgroundColor(getResources().getColor(
						R.color.ground_color));
			} else {
				backgroundView.setBackgroundColor(getResources().getColor(
						R.color.chapter_item_bg));
			}
			return convertView;
		}
	}

	class DownloadApkTask extends AsyncTask<TaskInfo, File, Integer> {

		File apkFile = null;

		@Override
		protected Integer doInBackground(TaskInfo... params) {
			Integer result;

			InputStream httpInputStream = null;
			RandomAccessFile apkOutputStream = null;

			// Result codes: 0 means complete or already full, 1 means stopped through
			// keepDownloading, and 2 means an exception.
			result = 0;
			downloading = true;
			downloadTarget = buildDownloadInfo();
			apkFile = new File(downloadTarget.getStorageLocation());
			// A failed createNewFile is only printed; the steps below still run.
			if (!apkFile.exists()) {
				try {
					apkFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			try {

				fetchContentLength(downloadTarget);
				// Resume example: with 500 of 2,000 bytes on disk it requests "bytes=500-" and
				// seeks to 500 before appending. If the file is already full, nothing is fetched
				// and the result stays 0. A content length of -1 also makes this check false.
				if (apkFile.length() < downloadTarget.getTotalSize()) {

					HttpURLConnection httpConnection = (HttpURLConnection) new URL(
							downloadTarget.getDownloadUrl()).openConnection();
					httpConnection.setRequestProperty("RANGE", "bytes="
							+ (apkFile.length()) + "-");
					httpConnection.setConnectTimeout(10000);
					httpInputStream = httpConnection.getInputStream();

					apkOutputStream = new RandomAccessFile(apkFile, "rw");
					apkOutputStream.seek(apkFile.length());
					int bytesCount = -1;
					byte[] readBuffer = new byte[1024];
					while ((bytesCount = httpInputStream.read(readBuffer)) != -1) {
						// Checked after each read but before the write, so the chunk just read is
						// not written when stopping.
						if (!keepDownloading) {
							result = 1;
							break;
						}

						apkOutputStream.write(readBuffer, 0, bytesCount);
						// Passes the file itself, and onProgressUpdate reads its current length.
						this.publishProgress(apkFile);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			} finally {
				try {
					if (httpInputStream != null) {
						httpInputStream.close();
					}
					if (apkOutputStream != null) {
						apkOutputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared in finally so every exit path resets it before onPostExecute runs.
				downloading = false;
			}
			return result;
		}

		private void fetchContentLength(TaskInfo downloadTarget)
				throws IOException {
			URL fileUrl = new URL(downloadTarget.getDownloadUrl());
			HttpURLConnection connection = (HttpURLConnection) fileUrl
					.openConnection();
			connection.setConnectTimeout(10 * 1000);
			// A separate connection is used only to learn the total size, which the range check
			// and the progress math rely on.
			downloadTarget.setTotalSize(connection.getContentLength());
			connection.disconnect();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a complete download is checked; a mismatch deletes the file and counts as
			// failure 2, so the failure toast appears.
			if (result == 0 && !isSignedAsThisApp(apkFile)) {
				apkFile.delete();
				result = 2;
			}
			if (result == 0) {
				startActivity(buildInstallIntent());
			} else if (result == 2) {
				UplusUtils.showCenterToast(getString(R.string.download_apk_failed));
			}
			refreshUpdateButton();
			// 272 is the same notification id that updateNotification posts under.
			notificationManager.cancel(272);
			if (confirmDialog != null) {
				confirmDialog.dismiss();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(File... values) {
			// Example: 1,500,000 of 3,000,000 bytes gives 0.5, rounded to 50; the notification
			// changes only when the rounded percent rises.
			double percent = (double) values[0].length() / downloadTarget
					.getTotalSize();
			int percentInt = (int) Math.round(percent * 100);
			if (percentInt > downloadPercent) {
				downloadPercent = percentInt;
				updateNotification(downloadPercent);
			}
			super.onProgressUpdate(values);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is intercepted only while a download runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && downloading) {
			this.confirmExit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	final private void updateNotification(int progress) {
		this.refreshUpdateButton();
		PendingIntent contentIntent;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.icon = R.drawable.ic_launcher;
		notificationView.setTextViewText(R.id.notificationTitle,
				this.getString(R.string.update_notification_title));
		notificationView.setCharSequence(R.id.notificationPercent, "setText",
				progress + "%");
		notificationView.setProgressBar(R.id.notificationProgress, 100,
				progress, false);
		PendingIntent.getActivity(this, 0, buildInstallIntent(), 0);
		// Below 100% tapping the notification reopens this screen; at 100% it opens the installer
		// for the downloaded file.
		if (progress < 100) {
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(
					NewVersionShowAct.this, NewVersionShowAct.class), 0);
		} else {
			contentIntent = PendingIntent.getActivity(this, 0,
					buildInstallIntent(), 0);
		}
		notification.contentIntent = contentIntent;
		notification.contentView = notificationView;
		notificationManager.notify(272, notification);
	}

	final private void refreshUpdateButton() {
		// During a download the button shows the last percent and stays disabled.
		if (NewVersionShowAct.downloading) {
			this.updateButton.setText(this
					.getString(R.string.downloading_file)
					+ "(" + this.downloadPercent + "%)");
			this.updateButton.setEnabled(false);
		} else {
			this.updateButton.setText(this.getString(R.string.update_now));
			this.updateButton.setEnabled(true);
		}
	}

	private TaskInfo buildDownloadInfo() {
		TaskInfo ret = new TaskInfo();
		ret.setFileName(updateInfo.getAppName());
		ret.setDownloadUrl(UrlHelper.getUpdateBaseUrl()
				+ updateInfo.getAppName());
		// The file is saved in the SD cache directory under the last path segment of the app name.
		ret.setStorageLocation(UserDirHelper.getSdCacheDir() + "/"
				+ new File(ret.getFileName()).getName());
		return ret;
	}

	private boolean isSignedAsThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(
				apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// The archive must parse, carry signatures and declare this app's own package name.
		if (archiveInfo == null || archiveInfo.signatures == null
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element, in order.
			return Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private Intent buildInstallIntent() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(this.downloadTarget.getStorageLocation())),
				"application/vnd.android.package-archive");
		return intent;
	}

	private void dismissDialog() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
	}

	@Override
	public void onCancel(Object tag) {
		this.dismissDialog();
	}

	@Override
	public void onConfirm(Object tag) {
		// Acts only during a download: the flag makes the loop stop after its next read, and the
		// task still runs its finally block after the activity finishes.
		if (downloading && downloadTask != null) {
			keepDownloading = false;
			this.dismissDialog();
			this.refreshUpdateButton();
			finish();
		}
	}

	@Override
	public void onDismiss(Object tag) {
	}
}
