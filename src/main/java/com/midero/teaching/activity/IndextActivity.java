/*
 * Entry screen that decides where a launch goes. If the intent carries open-activity params and
 * the user is logged in, it opens that target and finishes. If this is a plain start while another
 * app activity is tracked on top, it brings that activity back and finishes. Otherwise it shows a
 * fullscreen splash (or the first-tip screen after an install or update) and copies the bundled
 * database on a background thread. It then logs in with the saved account and posts navigation to
 * the main or login screen, keeping the splash up for at least 2 s. `pendingTask` and the
 * inherited `handler` hold the one queued navigation, which an ad click can fire at once.
 */
package com.midero.teaching.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.midero.NetworkUtils;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.login.LoginManager;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.FirstTipFragment;
import com.midero.uplus.fragment.SplashScreenFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.LinkBean;
import com.midero.uplus.openactivity.OpenActivityUtils;
import com.midero.uplus.update.VersionManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppActivityManager;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.DeviceInfo;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.TimeTracker;
import com.midero.uplus.util.ToastUtils;
import com.midero.uplus.util.UplusUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class IndextActivity extends BaseActivity implements SplashScreenFragment.AdClickListener {

    /**
     * The single navigation runnable currently queued on `handler`. `postDelayedTask` replaces it,
     * and `onAdClick` re-posts it with no delay.
     */
    private Runnable pendingTask;
    private SplashScreenFragment splashFragment;
    /**
     * Open-activity bundle read from the intent, or later from an ad link. While non-null, the
     * splash delay is 0. It is forwarded to the main or login screen.
     */
    private Bundle openParams;
    private AppPreferences appPrefs;
    /** 启动时，活动初始值时间，单位毫秒 */
    private long launchTime = SystemClock.elapsedRealtime();
    /** 由正常账号流程跳转，是否可展示广告 */
    private boolean normalStart;
    /**
     * Set by `checkFirstInstall`. When true, `FirstTipFragment` is shown and
     * `loginWithSavedAccount` returns without queuing any navigation.
     */
    private boolean showFirstTip = false;

    @Override
    protected void onCreate(Bundle bundle) {
        AppLogger.info(TAG, "onCreate intent:" + UplusUtils.describeIntent(getIntent()));
        AppLogger.info(TAG, "onCreate isLogined:" + LoginManager.getInstance().isLoggedIn());

        // Becomes true when another screen was started in place of this one; the activity then
        // finishes right after `super.onCreate` and sets up no content.
        boolean hasAppStarted = false;
        statSourceApp();

        Intent intent = getIntent();
        // Params are looked up in the intent extras first, then in the intent data.
        openParams = OpenActivityUtils.getOpenActivityParamsFromIntent(intent);
        if (openParams == null) {
            openParams = OpenActivityUtils.getOpenActivityParamsFromData(intent);
        }

        if (openParams != null) {
            AppLogger.debug("has mOpenActivityParams");
            normalStart = false;
            // When not logged in, the params are kept and the splash flow continues; they later
            // reach `LoginActivity` through an extra.
            if (LoginManager.getInstance().isLoggedIn()) {
                OpenActivityUtils.openActivity(this, openParams);
                hasAppStarted = true;
            }
        } else {
            // 正常启动
            AppLogger.debug("normal start");
            normalStart = true;

            // A tracked top activity means the app is already running, so that screen is resumed
            // instead of starting a new session.
            Activity topActivity = AppActivityManager.getInstance().getTopActivity();
            if (topActivity != null) {
                AppLogger.info(TAG, "onCreate topActivity:" + topActivity.getClass().getSimpleName());
                // For an activity hosted inside a parent activity, the parent's class is
                // relaunched so the whole container returns.
                Activity parentActivity = topActivity.getParent();
                if (parentActivity != null) {
                    AppLogger.info(TAG, "onCreate parentActivity:" + parentActivity.getClass().getSimpleName());
                    topActivity = parentActivity;
                }

                intent = new Intent(IndextActivity.this, topActivity.getClass());
                intent.setAction("com.midero.teaching.action.FROM_BACKGROUND");
                // `REORDER_TO_FRONT` brings the existing instance forward instead of creating a
                // second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                hasAppStarted = true;
            } else {
                AppLogger.debug("topActivity == null");
            }
        }

        // Every path, including the early-finish ones, calls `super.onCreate` before `finish`.
        super.onCreate(bundle);
        AppLogger.info(TAG, "onCreate hasAppStarted:" + hasAppStarted);

        if (hasAppStarted) {
            finish();
            return;
        }

        // `requestWindowFeature` must run before `setContentView`, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.index_activity_layout);
        initAppInfo();

        // `appPrefs` must exist before `checkFirstInstall`, which in turn must run before
        // `initSplashFragment` because it decides `showFirstTip`.
        appPrefs = new AppPreferences(this);
        checkFirstInstall();
        initSplashFragment();
        initDataFromThread();
        checkAppUpdate();

        StatTracker.flush();
    }

    /**
     * Runs on a background thread, so `loginWithSavedAccount` reaches the UI only through
     * `runOnUiThread` and the handler; login starts only after the database copy returns.
     */
    private void initDataFromThread() {
        BackgroundExecutor.executeAsync(new Runnable() {

            @Override
            public void run() {
                copyDbFile();
                AppLogger.info(TAG, "initDataFromThread over");
                onDataReady();
            }
        });
    }

    private void onDataReady() {
        loginWithSavedAccount();
    }

    private void initSplashFragment() {
        BaseFragment fragment;

        if (showFirstTip) {
            fragment = new FirstTipFragment();
        } else {
            splashFragment = new SplashScreenFragment();
            // Ads are enabled only for a normal start, not when launched with open-activity
            // params.
            splashFragment.setAdEnabled(normalStart);
            splashFragment.setAdClickListener(this);
            fragment = splashFragment;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content, fragment);
        ft.commit();
    }

    private void loginWithSavedAccount() {
        if (showFirstTip) {
            return;
        }

        Bundle bundle = LoginManager.getInstance().getSavedLoginExtras();

        // An empty bundle means no saved account, so the login screen follows after the remaining
        // splash time.
        if (!bundle.isEmpty()) {// 有账号，直接进主页面
            final long startTime = System.currentTimeMillis();// 记录开始登录时间

            OnResponseListener onResponseListener = new OnResponseListener() {

                @Override
                public void onResponse(NetResponse resp) {
                    if (NetResponse.isSucess(resp)) {// 登录成功
                        // On success, the main screen opens after the rest of the minimum splash
                        // time.
                        goToMainDelayed();
                    } else {// 登录失败
                        String desc = NetResponse.getDesc(resp, getString(R.string.login_failed));
                        // On failure, the login screen opens immediately, carrying the server's
                        // description or the default "login failed" text.
                        goToLogin(desc);
                    }
                }
            };

            String userName = bundle.getString("DATA_EXTRA_ACCOUNT");
            String pwd = bundle.getString("DATA_EXTRA_PWD");
            int accountType = bundle.getInt("DATA_EXTRA_ACCOUNT_TYPE");

            LoginManager.getInstance().loginWithXmpp(userName, pwd, accountType, onResponseListener);
            // This method runs on the background thread, so the loading indicator is switched on
            // via the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (splashFragment != null) {
                        splashFragment.setLoadingVisible(true);
                    }
                }
            });
        } else {
            // A null message makes `goToLogin` skip the error extra.
            goToLoginDelayed(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.flushLog("IndextActivity onDestroy");
    }

    private void goToLoginDelayed(final String message) {
        long delayTime = getSplashDelay();
        postDelayedTask(new Runnable() {
            @Override
            public void run() {
                goToLogin(message);
            }
        }, delayTime);
    }

    private void goToMainDelayed() {
        long delayTime = getSplashDelay();
        postDelayedTask(new Runnable() {
            @Override
            public void run() {
                ActivityNavigator.openMainActivity(IndextActivity.this, openParams);
                finish();
            }
        }, delayTime);
    }

    /**
     * The earlier runnable is removed before posting, so at most one navigation is ever queued.
     */
    private void postDelayedTask(Runnable task, long delayTime) {
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
        pendingTask = task;
        handler.postDelayed(task, delayTime);
    }

    /** 至少展示一定时长的启动页 */
    private long getSplashDelay() {
        // Example: 700 ms after `launchTime` the delay is 2000 − 700 = 1300 ms; after 2500 ms it
        // would be −500 and is clamped to 0. With `openParams` set, it stays 0.
        long delayTime = 0;
        if (openParams == null) {
            delayTime = 2000L - (SystemClock.elapsedRealtime() - launchTime);
            if (delayTime < 0) {
                delayTime = 0;
            }
        }
        AppLogger.info("getDelayTime:" + delayTime);
        return delayTime;
    }

    private void goToLogin(String errorMessage) {
        Intent intent = new Intent(this, LoginActivity.class);
        // The error extra is added only for a non-empty message. `openParams` is always forwarded,
        // possibly as null.
        if (!TextUtils.isEmpty(errorMessage)) {// 带错误信息重启login页
            intent.putExtra("DATA_EXTRA_LOGIN_ERROR", errorMessage);
        }
        intent.putExtra("com.midero.teaching.extra.OPEN_ACTIVITY_PARAMS", openParams);
        startActivity(intent);
        finish();
    }

    /**
     * The remote version check runs in the background. The UI step acts only for a logged-in user:
     * it shows the update prompt on whichever activity is then on top, and starts a download when
     * any update exists and Wi-Fi is connected.
     */
    private void checkAppUpdate() {
        BackgroundExecutor.executeAsync(new Runnable() {

            @Override
            public void run() {
                VersionManager.getInstance().checkRemoteVersion();
                ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Activity activity = AppActivityManager.getInstance().getTopActivity();
                        AppLogger.info(TAG, "getAppUpdateVersion topActivity:" + activity);
                        if (LoginManager.getInstance().isLoggedIn()) {
                            if (activity != null) {
                                VersionManager.getInstance().showUpdateIfNeeded(activity, false);
                            }
                            if (VersionManager.getInstance().hasAnyUpdate() && NetworkUtils.isWifiConnected()) {
                                VersionManager.getInstance().startDownload(false);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * On first install, the flag is cleared and a toast shows the app name. The version code is
     * stored as a string, and any mismatch with it (including none stored yet) counts as an
     * update. Either case sets `showFirstTip` and saves the current version.
     */
    private void checkFirstInstall() {
        boolean firstInstall = appPrefs.isFirstInstall();
        if (firstInstall) {
            appPrefs.setFirstInstall(false);
            ToastUtils.showToast(getString(R.string.app_name));
        }
        String versionNow = DeviceInfo.getVersionCode() + "";
        String versionPrefs = appPrefs.getVersion();
        boolean isUpdate = false;
        if (!versionNow.equals(versionPrefs)) {
            isUpdate = true;
        }
        if (firstInstall || isUpdate) {
            appPrefs.setVersion(versionNow);
            showFirstTip = true;
        }
        AppLogger.info(TAG, "firstInstall:" + firstInstall + ",isUpdate:" + isUpdate);
    }

    /**
     * The database is imported when the file is missing or when the stored resource-db version is
     * not 1. After `importDbFile` returns, the version is recorded as 1.
     */
    private void copyDbFile() {
        AppLogger.info(TAG, "copyDbFile start");
        TimeTracker.startTiming("copyDbFile");

        // Resolves the file path in the app's own database directory; the file itself may not
        // exist yet.
        File file = getDatabasePath("common_resources.db");
        boolean isNeedUnZip;
        AppPreferences preferences = new AppPreferences(this);
        if (file.exists()) {
            int curCommonResourceDbVersion = preferences.getCommonResourceDbVersion();
            AppLogger.info(TAG, "curCommonResourceDbVersion = " + curCommonResourceDbVersion);
            isNeedUnZip = (1 != curCommonResourceDbVersion);
        } else {
            isNeedUnZip = true;
        }
        if (isNeedUnZip) {
            importDbFile(file);
            // save db version status
            preferences.setCommonResourceDbVersion(1);
        }

        TimeTracker.stopTiming("copyDbFile");
        AppLogger.info(TAG, "copyDbFile over");
    }

    /**
     * Copies only the zip entry whose name equals the database file name, stopping at the first
     * match; with no match nothing is written. Errors are logged and the file is deleted so the next
     * launch imports it again, and the stream is closed in all cases.
     */
    private void importDbFile(File file) {
        AppLogger.info(TAG, "importDbFile " + file.getPath());

        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(getAssets().open("file/db.zip"));
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                if (file.getName().equals(fileName)) {
                    FileUtils.copyInputStreamToFile(zipInputStream, file);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.deleteQuietly(file);
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the value returned by `UplusUtils.initScreen` in the static `AppConfig` field so
     * other screens can read the status bar height.
     */
    private void initAppInfo() {
        AppConfig.statusBarHeight = UplusUtils.initScreen(this);
    }

    /**
     * Tracks event 1001 with label text and package name, e.g. label "Notes" and package
     * "org.sample.notes" give "Notes[org.sample.notes]". A missing label is looked up through
     * `PackageManager`. If it is still empty, only the log line is written.
     */
    private void statSourceApp() {
        Intent intent = getIntent();
        String packageName = intent.getStringExtra("source_app_package_name");
        String label = intent.getStringExtra("source_app_label");

        if (!TextUtils.isEmpty(packageName)) {
            if (TextUtils.isEmpty(label)) {
                // 没有label，去本地查询
                label = getAppLabel(packageName);
            }
            if (!TextUtils.isEmpty(label)) {
                label += "[" + packageName + "]";
                Statistics.getInstance().trackEvent(1001, label);
            }
            AppLogger.info(TAG, "statSourceApp label:" + label + ",package:" + packageName);
        }
    }

    /**
     * Returns null for an empty package name or when the lookup throws, for example when the
     * package is not installed.
     */
    private String getAppLabel(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager manager = getPackageManager();
                return (String) manager.getApplicationLabel(manager.getPackageInfo(packageName, 0).applicationInfo);
            } catch (Exception e) {
                AppLogger.info(TAG, "getAppInfo Exception:" + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void onAdClick(LinkBean linkBean) {
        if (linkBean != null) {
            openParams = OpenActivityUtils.getOpenActivityParamsFromString(linkBean.getActionUrl());
            if (pendingTask != null) {
                postDelayedTask(pendingTask, 0);
            }
        }
    }

}
