/*
 * Common base for the app's activities, hooking each one into shared app services through its
 * lifecycle. onCreate applies the theme and keep-screen-on setting and registers the activity with
 * AppActivityManager; onDestroy unregisters it. onResume and onPause toggle the resumed flag,
 * notify statistics, set or clear the foreground activity and register or unregister the update
 * receiver. It also provides a lazily built loading dialog, keyboard hiding on touch, SSO result
 * forwarding and a version-independent isActivityDead check. Subclasses customize behavior by
 * overriding handleMessage, onClick, shouldSetTheme, shouldKeepScreenOn and hideKeyboardOnTouch.
 */
package com.midero.teaching.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.midero.statistics.Statistics;
import com.midero.uplus.manager.ThemeManager;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.util.AppActivityManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.LoadingDialog;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
  /**
   * Uses the runtime subclass name, so log lines identify the concrete screen.
   */
  public final String TAG = getClass().getSimpleName();
  /**
   * Holds the activity weakly so queued messages don't keep a finished activity alive. Messages
   * arriving after it is collected are dropped. Subclasses handle messages by overriding
   * handleMessage.
   */
  protected Handler handler = new WeakHandler(this);
  /**
   * Built on first showProgress and reused afterwards.
   */
  private LoadingDialog progressDialog;

  private boolean resumed;

  /**
   * Fallback for isActivityDead on platforms without Activity.isDestroyed.
   */
  private boolean destroyed = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLogger.info(TAG, "onCreate taskId : " + getTaskId());
    // Applied before subclasses call setContentView, so the theme affects their layouts.
    if (shouldSetTheme()) {
      setTheme(ThemeManager.getInstance().getThemeResId());
    }
    // Called from the base onCreate, so a subclass override of shouldKeepScreenOn runs before the
    // subclass's own onCreate body has set any fields.
    applyKeepScreenOn();
    AppActivityManager.getInstance().addActivity(this);
  }

  @Override protected void onStart() {
    super.onStart();
    AppLogger.debug(TAG, "onStart");
    StatTracker.onAppStart();
  }

  @Override protected void onStop() {
    super.onStop();
    AppLogger.debug(TAG, "onStop");
    StatTracker.onAppStop();
  }

  @Override protected void onResume() {
    super.onResume();
    AppLogger.info(TAG, "onResume");
    resumed = true;
    Statistics.getInstance().onActivityResume(this);
    StatTracker.init(this);
    // Marks this activity as the foreground one; onPause clears it to null.
    AppActivityManager.getInstance().setBaseActivity(this);
    // Registered on every resume and unregistered on every pause so it only receives broadcasts
    // while in the foreground.
    registerUpdateReceiver();
  }

  @Override protected void onPause() {
    super.onPause();
    AppLogger.info(TAG, "onPause");
    resumed = false;
    Statistics.getInstance().onActivityPause(this);
    StatTracker.bindContext(this);
    AppActivityManager.getInstance().setBaseActivity(null);
    if (updateReceiver != null) {
      // Unregistering a receiver that is not registered throws IllegalArgumentException; the catch
      // keeps onPause from crashing in that case.
      try {
        unregisterReceiver(updateReceiver);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  @Override protected void onDestroy() {
    AppLogger.info(TAG, "onDestroy");
    destroyed = true;
    AppActivityManager.getInstance().removeActivity(this);
    // Dismissed before super.onDestroy so the dialog's window does not outlive the activity.
    dismissProgress();
    super.onDestroy();
  }

  protected void handleMessage(Message msg) {
  }

  /**
   * Static so it holds no implicit reference to the outer activity. The default Handler
   * constructor binds it to the looper of the thread that constructs the activity.
   */
  private static class WeakHandler extends Handler {

    private WeakReference<BaseActivity> activityRef;

    public WeakHandler(BaseActivity activity) {
      activityRef = new WeakReference<BaseActivity>(activity);
    }

    @Override public void handleMessage(Message msg) {
      BaseActivity activity = activityRef.get();
      if (activity != null) {
        activity.handleMessage(msg);
      }
    }
  }

  @Override public void onClick(View v) {
  }

  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

    }
  };

  /**
   * Listens for the force-update and optional-update actions while the activity is resumed.
   */
  private void registerUpdateReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.midero.uplus.forceupdate");
    filter.addAction("com.midero.uplus.optionalupdate");
    registerReceiver(updateReceiver, filter);
  }


  protected void showProgress(String message, boolean cancelable) {
    if (progressDialog == null) {
      // The style is fixed when the dialog is first built; later calls with a different cancelable
      // value reuse the first dialog and its style.
      int style = cancelable ? 111 : 110;
      progressDialog = new LoadingDialog(this, style);
    }
    progressDialog.setMessage(message);
    progressDialog.show();
  }

  protected void showProgress(String message) {
    showProgress(message, false);
  }

  protected void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  protected void showToast(String mes) {
    UplusUtils.showCenterToast(mes);
  }

  public boolean isActivityResumed() {
    return resumed;
  }

  public void openActivity(Class<?> clazz) {
    openActivity(this, clazz);
  }

  public void openActivity(Context context, Class<?> clazz) {
    startActivity(new Intent(context, clazz));
  }

  /**
   * 第三方登陆分享授权结果回调
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    AppLogger.info(TAG, "onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
    AppLogger.debug(TAG, "onActivityResult Intent:" + UplusUtils.describeIntent(data));
    // Only SSO flows registered under this request code get the result; other results pass through
    // after logging.
    UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(
            requestCode);
    if (ssoHandler != null) {
      ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }
  }

  /**
   * 子类若覆盖此方法并返回false，则代表此activity不使用系统主题
   */
  public boolean shouldSetTheme() {
    return true;
  }

  /**
   * 统一处理点击界面非EditText的区域，输入框失去焦点
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      hideKeyboardOnTouch();
    }
    return super.onTouchEvent(event);
  }

  /**
   * 坚听到Touch事件时自动隐藏键盘
   */
  protected void hideKeyboardOnTouch() {
    hideKeyboard();
  }

  public void hideKeyboard() {
    // Before the decor view exists or is attached to a window there is no token, so the keyboard
    // is not touched.
    View view = getWindow().peekDecorView();
    if (view != null && view.getWindowToken() != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  protected void removeAllFragments() {
    FragmentManager fm = getSupportFragmentManager();
    List<Fragment> fragments = fm.getFragments();
    AppLogger.info(TAG, "removeAllFragments fragments.size()=" + UplusUtils.safeListSize(fragments));
    if (!UplusUtils.isCollectionEmpty(fragments)) {
      FragmentTransaction fragmentTransaction = fm.beginTransaction();
      for (Fragment fragment : fragments) {
        fragmentTransaction.remove(fragment);
      }
      // Allows state loss so the removal can run even after onSaveInstanceState.
      fragmentTransaction.commitAllowingStateLoss();
    }
  }

  protected void setKeepScreenOn(boolean isKeepScreenOn) {
    Activity activity = this;
    // A child activity inside an activity group has no window of its own to flag, so the parent's
    // window is used.
    if (isChild()) {
      activity = this.getParent();
    }
    if (isKeepScreenOn) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * 子类可根据实际需求重写此方法
   */
  protected boolean shouldKeepScreenOn() {
    // By default the screen stays on for any user who is not a student.
    return !UplusUtils.isCurrentUserStudent();
  }

  protected void applyKeepScreenOn() {
    boolean isKeepScreenOn = shouldKeepScreenOn();
    AppLogger.info(TAG, "isKeepScreenOn = " + isKeepScreenOn);
    setKeepScreenOn(isKeepScreenOn);
  }

  /**
   * 判断intent是否为从后台返回的intent
   */
  protected boolean dispatchNewIntent(Intent intent) {
    // Recognizes only the FROM_BACKGROUND action; onNewIntent does not call this, so subclasses
    // must call it themselves.
    boolean dispatched = false;
    String action = intent.getAction();
    if ("com.midero.teaching.action.FROM_BACKGROUND".equals(action)) {
      dispatched = true;
      AppLogger.info(TAG, "dispatchNewIntent intent:" + UplusUtils.describeIntent(intent));
    }
    return dispatched;
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    AppLogger.debug(TAG, "onNewIntent intent:" + UplusUtils.describeIntent(intent));
  }

  /**
   * {@link Activity#isDestroyed()} available on Android 4.2+ only.
   */
  protected boolean isActivityDead() {
    // True when the activity is destroyed or finishing; on API 17+ the platform flag is used,
    // otherwise the flag set in onDestroy.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : destroyed) || isFinishing();
  }

	
}
