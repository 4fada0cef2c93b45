/*
 * Drives the download and install of one app package and reports each change as an AppInfo event
 * on the default EventBus. download() starts a FileDownloadTask with the inner listener and sets
 * the status to DOWNLOAD_PROGRESS. The listener's success, failure and progress callbacks then
 * update status and progress and post events. pause() sets a flag and asks the task to stop, so
 * the failure callback that follows is reported as DOWNLOAD_PAUSE instead of DOWNLOAD_FAILED.
 * setAutoInstall makes the next success open the system installer. installIfValid checks whether a
 * file already on disk belongs to the expected package.
 */
package com.midero.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class AppDownloadTask {

    private static final String TAG     = AppDownloadTask.class.getSimpleName();

    /**
     * Application context shared by all instances; it starts the installer activity and provides
     * the PackageManager for archive checks.
     */
    private static Context      appContext = AppContext.getInstance();

    /**
     * Non-null only while a download runs; pause and both terminal callbacks clear it, and
     * isDownloading relies on that.
     */
    private FileDownloadTask    downloadTask;

    private AppTaskInfo         taskInfo;

    private AppStatus           status  = AppStatus.NOT_INSTALLED;

    /**
     * Fraction last posted in an event: 0f when a download starts and 1.0f on success; onProgress
     * compares new values against it.
     */
    private float               progress;

    /**
     * One-shot request, cleared by onSuccess before the installer is launched.
     */
    private boolean             autoInstall;

    /**
     * Lets onFailure tell a user pause from a real failure, since a cancelled download also ends
     * in onFailure.
     */
    private boolean             paused  = false;

    public AppDownloadTask(AppTaskInfo taskInfo) {
        super();
        this.taskInfo = taskInfo;
        AppLogger.info(TAG, "AppDownloadTask : " + taskInfo);
    }

    /**
     * Does nothing while a download is running. When the SD card is not ready it only shows a
     * toast and leaves the status unchanged.
     */
    public void download() {
        if (!isDownloading()) {
            if (!UplusUtils.isSdCardReady()) {
                UplusUtils.showCenterToast(ResourceCache.getString(R.string.hjls_sd_card_unavailable));
            } else {
                AppLogger.info(TAG, "downloadApp");
                paused = false;
                // A new task is created on every start because an AsyncTask instance can be
                // executed only once.
                downloadTask = new FileDownloadTask(listener);
                downloadTask.startDownload(taskInfo);
                status = AppStatus.DOWNLOAD_PROGRESS;
                progress = 0f;
                notifyStatusChanged();
            }
        }
    }

    /**
     * Only raises the cancel flag; the background loop stops at its next read, and onFailure later
     * posts DOWNLOAD_PAUSE.
     */
    public void pause() {
        if (isDownloading()) {
            paused = true;
            downloadTask.requestCancel();
            downloadTask = null;
        }
    }

    public void startInstall() {
        AppLogger.info(TAG, "startInstall");
        appContext.startActivity(createInstallIntent());
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because startInstall launches the activity from the
     * application context, not from an Activity.
     */
    public Intent createInstallIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(taskInfo.getStorageLocation())),
                "application/vnd.android.package-archive");
        return intent;
    }

    public boolean isDownloading() {
        return downloadTask != null && !downloadTask.isCancelled();
    }

    /**
     * 当前安装包是否可以安装
     */
    public boolean installIfValid() {
        boolean installed = false;
        if (taskInfo.getStorageLocation() != null) {
            File apkFile = new File(taskInfo.getStorageLocation());
            if (apkFile.exists() && apkFile.length() > 0) {
                installed = isApkValid(apkFile);
                if (!installed) {
                    apkFile.delete();
                }
            }
        }
        return installed;
    }

    private void notifyStatusChanged() {
        postStatusEvent(status, progress);
    }

    /**
     * Builds a fresh AppInfo for each event and tags it with this task's package name.
     */
    private void postStatusEvent(AppStatus status, float progress) {
        AppInfo hjlsAppInfo = new AppInfo();
        hjlsAppInfo.setStatus(status);
        hjlsAppInfo.setDownloadPercent(progress);
        hjlsAppInfo.setPackageName(taskInfo.getPackageName());
        EventBus.getDefault().post(hjlsAppInfo);
    }

    /**
     * AsyncTask delivers these callbacks on the main thread, so the fields they change are not
     * touched from the background thread.
     */
    private FileDownloadTask.DownloadListener listener = new FileDownloadTask.DownloadListener() {

                                               @Override
                                               public void onSuccess(TaskInfo taskInfo) {
                                                   AppLogger.info(TAG, "onSuccess autoInstall:" + autoInstall);
                                                   downloadTask = null;
                                                   status = AppStatus.DOWNLOAD_SUCCESS;
                                                   progress = 1.0f;

                                                   // The flag is reset before installing so that only
                                                   // the next success installs; the installer is opened
                                                   // before the success event is posted.
                                                   if (autoInstall) {
                                                       autoInstall = false;
                                                       startInstall();
                                                   }

                                                   notifyStatusChanged();
                                               }

                                               @Override
                                               public void onFailure(TaskInfo taskInfo) {
                                                   AppLogger.info(TAG, "onFailure");
                                                   downloadTask = null;
                                                   if (paused) {
                                                       status = AppStatus.DOWNLOAD_PAUSE;
                                                   } else {
                                                       status = AppStatus.DOWNLOAD_FAILED;
                                                   }
                                                   notifyStatusChanged();
                                               }

                                               @Override
                                               public void onProgress(TaskInfo taskInfo) {
                                                   float _progress = UplusUtils.calculateProgressRatio(
                                                           (float) taskInfo.getProgress(),
                                                           (float) taskInfo.getTotalSize());
                                                   // Throttles events to steps of at least 0.01. For
                                                   // example, with 0.25 last posted, 0.255 is skipped
                                                   // and 0.262 is posted and becomes the new baseline;
                                                   // a smaller value never replaces it.
                                                   if (_progress - progress >= 0.01f) {
                                                       progress = _progress;
                                                       notifyStatusChanged();
                                                   }
                                               }
                                           };

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    /**
     * getPackageArchiveInfo returns null when the file can't be parsed as a package, which counts
     * as invalid. Otherwise the archive is valid only when its package name equals the expected
     * one.
     */
    public boolean isApkValid(File apkFile) {
        boolean valid = false;
        PackageInfo packageInfo = appContext.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(),
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            AppLogger.info(TAG, "isApkValid packageInfo.versionName:" + packageInfo.versionName);
            valid = taskInfo.getPackageName().equals(packageInfo.packageName);
        }

        return valid;
    }

    public AppTaskInfo getTaskInfo() {
        return taskInfo;
    }

}
