/*
 * Application subclass that sets up process-wide services at startup and tears the session down on
 * logout or exit. onCreate stores static handles (application context, main thread ID, a
 * main-thread Handler), loads config and installs the crash handler in every process. Only the
 * main process initializes crash reporting, statistics, database context, WeChat registration, the
 * image loader, Smack, the network receiver and the idle/foreground listener. exitApp kills the
 * process after stopping messaging; logout keeps the process but resets every session manager so a
 * new login starts fresh. Other code reaches this object through getInstance, which relies on
 * sharedContext being set in onCreate.
 */
package com.midero.teaching.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.midero.NetworkChangeReceiver;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.auth.TeacherAuthManager;
import com.midero.teaching.knowledgeshare.KnowledgeShareManager;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.teaching.login.LoginManager;
import com.midero.teaching.message.ChatRoomManager;
import com.midero.teaching.messagecenter.MessageDataManager;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.teaching.tutor.TutorManager;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.event.RefreshEvent;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.push.NotificationFactory;
import com.midero.uplus.push.XmppService;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.stat.StatTrigger;
import com.midero.uplus.util.AppActivityManager;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.CrashHandler;
import com.midero.uplus.util.DeviceInfo;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.manager.XmppManager;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.SmackAndroid;

public class AppContext extends Application {
  /**
   * Set to the application context in onCreate; getInstance casts it back to AppContext.
   */
  public static Context sharedContext;
  private static int mainThreadId;
  /**
   * Created in onCreate, which runs on the main thread, so posts to it run on the main looper.
   */
  private static Handler mainHandler;
  private static final String TAG = AppContext.class.getSimpleName();

  @Override public void onCreate() {
    super.onCreate();
    mainThreadId = android.os.Process.myTid();
    mainHandler = new Handler();
    sharedContext = getApplicationContext();
    // Config and the crash handler are set up before the main-process check so every process of
    // the app gets them.
    AppConfig.load(this);
    installCrashHandler();
    // 仅在主进程中初始化
    if (UplusUtils.isMainProcess()) {
      ResourceCache.setResources(this.getResources());
      initBugly();
      UplusUtils.initScreen(AppContext.this);
      Statistics.getInstance().initStatistics(this);
      DaoManager.getInstance().setContext(this);
      // Installed only in the main process, like the rest of this block.
      com.squareup.leakcanary.LeakCanary.install(this);
      registerWeChat();
      StatTracker.setTrigger(StatTrigger.APP_START);
      initImageLoader();
      logBuildInfo();
      DeviceInfo.isOfficialBuild(this);
      SmackAndroid.init(this);
      registerNetworkReceiver();
      registerAppLifecycle();
      NotificationFactory.clearAllNotifications();
      AppLogger.info(TAG, "app context create over");
    }
  }

  public static int getMainThreadId() {
    return mainThreadId;
  }

  /**
   * Loading, empty-URI and failure states all show the same default avatar. Disk cache is 50 MB
   * (50*1024*1024 bytes). The weak memory cache lets bitmaps be collected under pressure, and
   * denying multiple sizes keeps one decoded size per URI in memory.
   */
  private void initImageLoader() {
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.ico_teacher_default)
            .showImageOnFail(R.drawable.ico_teacher_default)
            .showImageOnLoading(R.drawable.ico_teacher_default)
            .build();
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(sharedContext)
            .denyCacheImageMultipleSizesInMemory()
            .diskCacheSize(50 * 1024 * 1024)
            .defaultDisplayImageOptions(options)
            .memoryCache(new WeakMemoryCache())
            .build();
    ImageLoader.getInstance().init(config);
  }

  private void installCrashHandler() {
    Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Installs a CrashHandler only when the current default is not already one, so repeated calls
    // don't stack handlers.
    if (!(defaultHandler instanceof CrashHandler)) {
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }
  }

  private void registerWeChat() {
    IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
    api.registerApp("YOUR_WECHAT_APP_ID");
  }

  /**
   * Flushes logs, stops the XMPP service, clears notifications, logs out of XMPP and finishes all
   * activities before killing its own process; killProcess must stay last because nothing after it
   * runs.
   */
  public void exitApp() {
    AppLogger.flushLog("exitApp");
    stopService(new Intent(AppContext.this, XmppService.class));
    NotificationFactory.clearAllNotifications();
    XmppManager.getInstance().logout();
    AppActivityManager.getInstance().finishAllActivities();
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Ends the session while keeping the process alive. Messaging is stopped and activities are
   * finished before the managers are reset, so no screen keeps using state that is being cleared.
   * Sticky EventBus events are removed so the next session does not receive the previous user's
   * events.
   */
  public void logout() {
    AppLogger.flushLog("loginOut");
    stopService(new Intent(this, XmppService.class));
    NotificationFactory.clearNotifications(true);
    LoginManager.getInstance().reset();
    XmppManager.getInstance().logout();
    XmppManager.getInstance().release();
    AppActivityManager.getInstance().finishAllActivities();
    TutorManager.getInstance().release();
    OperationActionManager.getInstance().release();
    UserInfoManager.getInstance().logout();
    com.midero.uplus.data.AppConfig.getInstance().reset();
    TipManager.getInstance().release();
    KnowledgeShareManager.release();
    TeacherManager.getInstance().clearInstance();
    TeacherAuthManager.getInstance().reset();
    StudentManager.getInstance().release();
    EventBus.clearCaches();
    EventBus.getDefault().removeAllStickyEvents();
    UnreadManager.getInstance().reset();
    LiveLessonManager.getInstance().destroy();
    ChatRoomManager.getInstance().resetInstance();
    ReserveLessonManager.getInstance().release();
    MessageDataManager.getInstance().clearInstance();
    TeachingHelper.getInstance().resetInstance();
  }

  /**
   * onTimeout is logged as a return to foreground and posts a RefreshEvent for subscribers to
   * reload data. onTimeoutElapsed logs the background time in idle periods. The log is flushed
   * only when the elapsed time equals exactly ten idle periods, so a value that skips that exact
   * point never triggers the flush.
   */
  private void registerAppLifecycle() {
    AppActivityManager.getInstance().setTimeoutListener(
            new AppActivityManager.TimeoutListener() {

              @Override public void onTimeout() {
                AppLogger.info(TAG, "onForeground()");
                RefreshEvent refreshTask = new RefreshEvent();
                EventBus.getDefault().post(refreshTask);
              }

              @Override public void onTimeoutElapsed(long elapsedTime) {
                AppLogger.info(TAG, "onBackground() " + elapsedTime / AppActivityManager.IDLE_PERIOD_MS);
                if (elapsedTime == AppActivityManager.IDLE_PERIOD_MS * 10L) {
                  AppLogger.flushLog(TAG);
                }
              }

            }
    );
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    AppLogger.info(TAG, "onLowMemory");
  }

  @Override public void onTerminate() {
    super.onTerminate();
    AppLogger.info(TAG, "onTerminate");
  }

  @Override public void onTrimMemory(final int level) {
    super.onTrimMemory(level);
    AppLogger.info(TAG, "onTrimMemory level=" + level);
  }

  private void logBuildInfo() {
    String channelId = UplusUtils.getChannelId();
    String channelName = UplusUtils.getChannelName();
    String verName = DeviceInfo.getCachedVersionName();
    int verCode = DeviceInfo.getVersionCode();
    AppLogger.info(TAG, "fingerprint:" + Build.FINGERPRINT);
    AppLogger.info(TAG, "versionName:" + verName);
    AppLogger.info(TAG, "versionCode:" + verCode);
    AppLogger.info(TAG, "channelId:" + channelId);
    AppLogger.info(TAG, "channelName:" + channelName);
    AppLogger.info(TAG, "codeRevision:" + DeviceInfo.getProductId());
    // Logs true when the class's runtime simple name is no longer "UplusUtils", i.e. class names
    // were renamed at build time.
    AppLogger.info(TAG, "proguard:" + !"UplusUtils".equals(UplusUtils.class.getSimpleName()));
    AppLogger.info(TAG, "Build.CPU_ABI:" + Build.CPU_ABI);
    AppLogger.info(TAG, "Build.CPU_ABI2:" + Build.CPU_ABI2);
  }

  private void registerNetworkReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    // Connectivity changes are delivered to NetworkChangeReceiver for as long as this registration
    // stays in place.
    registerReceiver(networkChangeReceiver, filter);
  }

  /**
   * Returns null if called before onCreate has set sharedContext.
   */
  public static AppContext getInstance() {
    return (AppContext) sharedContext;
  }

  private void initBugly(){
    AppLogger.info("initBugly");
    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
    strategy.setAppChannel(UplusUtils.getChannelName());
    // The debug flag picks both the crash-report app ID and whether the SDK logs verbosely; the
    // channel name is attached to every report.
    if(AppConfig.DEBUG){
      CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_DEBUG_APP_ID", true, strategy);
    }else{
      CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }
  }
}
