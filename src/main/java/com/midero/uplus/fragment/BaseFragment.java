/*
 * Base class for the app's support-library fragments. Each lifecycle callback logs under the
 * subclass's simple name, and resume and pause are reported to Statistics. onAttach caches the
 * host as a BaseActivity, and its application context as an AppContext, for subclasses to use;
 * detach and destroy clear only the activity. The progress and toast helpers do nothing unless the
 * fragment is currently added, so late callbacks are ignored. Activity results are logged and then
 * passed to the social SSO handler registered for that request code, if there is one.
 */
package com.midero.uplus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.midero.statistics.Statistics;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.activity.BaseActivity;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.LoadingDialog;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * {@link Fragment} 基类，统一管理对应的接口。
 */
public class BaseFragment extends Fragment {

    /**
     * 标识当前取页面；
     */
    protected final String tag = this.getClass().getSimpleName();

    /**
     * 依附的Activity
     */
    protected BaseActivity activity;

    /**
     * 整个应用程序上下文信息
     */
    protected AppContext appContext;

    /**
     * 加载中对话框
     */
    protected LoadingDialog loadingDialog;

    // 提供fragment对应路径获取处理的activity对象
    protected EventTracker getHostActivity() {
        return (EventTracker) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(tag, "onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debug(tag, "onResume");
        // Resume is reported after super and pause before super.onPause, so the tracked span lies
        // inside the visible period.
        Statistics.getInstance().onFragmentResume(this);
    }

    @Override
    public void onPause() {
        AppLogger.debug(tag, "onPause");
        Statistics.getInstance().onFragmentPause(this);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLogger.debug(tag, "onAttach");
        // The host must be a BaseActivity and its application context an AppContext, otherwise
        // attaching throws ClassCastException.
        this.activity = (BaseActivity) activity;
        this.appContext = (AppContext) this.activity.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLogger.debug(tag, "onDetach");
        // Only the activity is cleared; appContext keeps its value, so subclasses must not use
        // activity after detach.
        this.activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug(tag, "onDestroy");
        this.activity = null;
    }

    /**
     * 显示对话框
     *
     * @param message 需要在对话框当中显示的内容
     */
    protected void showProgress(String message) {
        showProgress(message, false);
    }

    /**
     * 显示对话框
     *
     * @param message    需要在对话框当中显示的内容
     * @param cancelable 是否可以取消显示
     */
    protected void showProgress(String message, boolean cancelable) {
        if (this.isAdded()) {
            // The dialog is created once, and its type comes from the first call's flag:
            // showProgress("a") then showProgress("b", true) keeps type 110 and only changes the
            // message.
            if (this.loadingDialog == null) {
                int type = cancelable ? 111
                        : 110;
                this.loadingDialog = new LoadingDialog(activity, type);
            }
            this.loadingDialog.setMessage(message);
            this.loadingDialog.show();
        }
    }

    /**
     * 隐藏对话框；
     */
    protected void dismissProgress() {
        if (this.isAdded() && this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * 显示提示信息
     *
     * @param message 需要显示的内容
     */
    protected void showToast(String message) {
        if (this.isAdded()) {
            UplusUtils.showCenterToast(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.info(tag, "onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
        AppLogger.debug(tag, "onActivityResult Intent:" + UplusUtils.describeIntent(data));
        // A non-null handler means the request code belongs to an SSO authorization, and that
        // handler then completes it; other results pass through untouched.
        final UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
