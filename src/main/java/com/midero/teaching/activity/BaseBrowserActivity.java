/*
 * Hosts a web page inside an activity. onCreate sets the layout, applies the shake option, finds
 * the views, builds the target URL from the launching Intent, installs the web clients and
 * settings, and then loads that URL. The page and native code talk through a JS interface
 * registered as "uplusInterface": callJs sends calls into the page, and onJsCallback is an empty
 * hook for subclasses. The accelerometer listener is attached only while the shake option is
 * enabled and the activity is resumed. A single boolean flag tracks it, so it is never registered
 * or unregistered twice. Subclasses can swap the layout through initLayout and rewrite the final
 * URL through processUrl.
 */
package com.midero.teaching.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.midero.JSInterface;
import com.midero.social.ShareHelper;
import com.midero.teaching.R;
import com.midero.uplus.entity.Option;
import com.midero.uplus.entity.ShareContent;
import com.midero.uplus.util.AppInfo;
import com.midero.uplus.util.Logger;
import com.midero.uplus.webview.BaseWebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 基础浏览器类，加载特定的地址
 */
public class BaseBrowserActivity extends BaseActivity implements
        View.OnClickListener {

    protected  BaseWebView webView;
    protected TextView titleView;
    /**
     * Starts as a default page and is replaced by the Intent's "URL" extra, then has the extra
     * query parameters appended; onCreate loads whatever it holds after parseIntent.
     */
    public  String shareUrl = "http://203.0.113.10:1025/teacherOnline/RedPacketSharePage/";

    /**
     * Read from the "EXTRA_PARAMS" Bundle extra only when still null; each entry becomes one query
     * parameter of shareUrl.
     */
    private Bundle extraParams;
    private View backView;

    String title = "";
    ShareContent shareContent;
    Option shareOption;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private JSInterface jsInterface = new JsBridge(this);
    private SensorManager sensorManager = null;
    private SensorEventListener sensorListener = null;

    TipView tipView;
    /**
     * Does nothing when the layout has no tip_content view, because tipView then stays null.
     */
    protected void showNetworkError() {
        if(tipView != null){
            tipView.showTip("NetWorkError");
        }
    }
    protected void initTipView(){
       // TipView is built only when the layout contains tip_content; any exception while building
       // it is printed and leaves tipView null.
       if(this.findViewById(R.id.tip_content) != null){
           try {
               tipView = new TipView(this,R.id.tip_content);
               tipView.setTipClickListener(new TipClickListener(this));
           }catch(Exception e){
               e.printStackTrace();
           }
       }
    }
    // 摇一摇开关
    Option shakeOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initLayout();

        shareOption = new Option();

        // shareOption is a fresh Option here, so whether the shake listener starts depends on that
        // Option's initial enabled state.
        updateShakeStatus(shareOption);
        initTipView();
        // initViews must run before parseIntent, which writes the title into titleView, and before
        // setupWebView, which calls methods on webView.
        initViews();
        parseIntent();

        setupWebView();
        // parseIntent 方法中处理 GET参数
        if(webView != null){
            loadUrlSafely(webView, shareUrl);
        }
    }

    /**
     * A null option is ignored and keeps the previous shakeOption; otherwise it becomes the
     * current option, and the listener is added or removed to match isEnabled().
     */
    protected void updateShakeStatus(Option opt) {
        Logger.info(tag, "updateBtnStatus opt = " + opt);
        if (opt != null) {
            shakeOption = opt;
            if (opt.isEnabled()) {
                registerShakeListener();
            } else {
                unregisterShakeListener();
            }
        }
    }

    protected void initLayout() {
        this.setContentView(R.layout.operation_action_activity);
    }

    protected void initViews() {
        backView = this.findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        webView = (BaseWebView) this.findViewById(R.id.webview);
        titleView = (TextView) this.findViewById(R.id.title);
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the listener that onPause removed, but only when the current shake option is
        // enabled.
        if (shakeOption != null && shakeOption.isEnabled()) {
            registerShakeListener();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor listening stops whenever the activity leaves the foreground.
        unregisterShakeListener();
    }

    private void showShareDialog() {
        // The ShareHelper is created on first use and reused after that; no dialog is shown while
        // shareContent is null.
        if(shareHelper == null){
            shareHelper = new ShareHelper("com.midero.share.operation");
        }
        Logger.debug(tag, "showShareDialog shareContent:" + shareContent);
        if (shareContent != null) {
            Bundle bundle = buildShareBundle(shareContent);
            shareHelper.showShareDialog(this, bundle);
        }
    }


    /**
     * The type is always stored. Title, content and link fields are filled only when the type is
     * 0, and that case puts the same target URL under both "targetUrl" and "wxTargetUrl". The
     * image parcelable is put for any type, even when it is null.
     */
    private Bundle buildShareBundle(ShareContent content) {
        Bundle mBundle = new Bundle();

        if (content != null) {
            int type = content.getType();
            mBundle.putInt("type", type);

            if (type == 0) {
                mBundle.putString("tittle", content.getTitle());
                mBundle.putString("content", content.getContent());
                String wxTargetUrl = content.getTargetUrl();
                mBundle.putString("targetUrl", wxTargetUrl);
                mBundle.putString("wxTargetUrl", wxTargetUrl);
                mBundle.putString("target_url_forQQ", content.getQqTargetUrl());
            }
            Parcelable imageParcel = content.getImage();
            mBundle.putParcelable("imageObj", imageParcel);
        }
        return mBundle;
    }

    private ShareHelper shareHelper;

    /**
     * 回调js获取分享的内容
     *
     */
    public void requestShareContent() {
        // Asks the page for its share content by calling the JS method "get_share_content" with no
        // arguments.
        callJs("get_share_content", null);
    }

    private void startShareThread(ShareContent content) {

        ShareThread shareThread = new ShareThread(this, content);
        shareThread.start();
    }

    /**
     * 初始化WebView
     */
    private void setupWebView() {
        // The clients are created first so they are installed before configureWebSettings runs and
        // before onCreate loads the URL.
        createWebClients();
        if (webViewClient != null) {
            webView.setWebViewClient(webViewClient);
        }
        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }
        configureWebSettings();
    }

    private void parseIntent() {
        Intent intent = this.getIntent();
        String intentUrl = intent.getStringExtra("URL");
        // An empty or missing "URL" extra keeps the current shareUrl.
        if (!TextUtils.isEmpty(intentUrl)) {
            shareUrl = intentUrl;
        }
        String intentTitle = intent.getStringExtra("TITLE");
        if (!TextUtils.isEmpty(intentTitle)) {
            title = intentTitle;
            titleView.setText(title);
        }
        if (extraParams == null) {
            extraParams = this.getIntent().getBundleExtra("EXTRA_PARAMS");
        }

        Logger.debug(tag, "url:" + shareUrl + ",extraParams.size():" + (extraParams != null ? extraParams.size() : "null") + ",title:" + (intentTitle != null ? intentTitle : "null"));
        // Each extra value is read with getString and form-encoded as UTF-8. The separator is "&"
        // if the URL already has a "?", and "?" otherwise. For example, a URL ending in "page?a=1"
        // with the extra b = "x y" becomes "page?a=1&b=x+y".
        if (extraParams != null && extraParams.size() > 0) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            for (String key : extraParams.keySet()) {
                String value = extraParams.getString(key);
                params.add(new BasicNameValuePair(key, value));
            }
            shareUrl += (shareUrl.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
        }
        // processUrl runs last, after the query has been appended, so an override sees the
        // complete URL.
        shareUrl = processUrl(shareUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {

        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            //CacheMode 的设置
            //LOAD_DEFAULT(默认):如果缓存可用有效则从缓存读取否则从网络下载
            //LOAD_CACHE_ELSE_NETWORK(缓存否则网络的):如果缓存可用则无论是否过期都使用缓存无则从网络下载
            //LOAD_NO_CACHE(不使用缓存):不使用缓存
            //LOAD_CACHE_ONLY(只使用缓存):只使用缓存
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webSettings.setJavaScriptEnabled(true);
            webSettings.setSavePassword(false);// 不保存密码
            webSettings.setSupportZoom(false);
            webSettings.setDatabaseEnabled(true);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            // 设置缩放，去掉放大缩小按钮
            webSettings.setBuiltInZoomControls(false);
            // This later call overrides the earlier setSupportZoom(false), so zooming stays
            // supported while the built-in zoom buttons stay hidden.
            webSettings.setSupportZoom(true);
            if (jsInterface != null) {
                // Page scripts reach the bridge through the global name "uplusInterface".
                webView.addJavascriptInterface(jsInterface, "uplusInterface");
            }
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webView.setBackgroundColor(getResources().getColor(R.color.white));
            webView.setDownloadListener(new DownloadHandler(this));

            String userAgent = webSettings.getUserAgentString();
            // The app marker and version name are appended after a space to the existing user
            // agent, or to an empty string if there is none.
            userAgent = (userAgent == null ? "" : userAgent) + " " + "HjlaoshiAndroid/" + AppInfo.getVersionName();
            webSettings.setUserAgentString(userAgent);
            Logger.debug(tag, "userAgent:" + userAgent);
        }
    }

    /**
     * Identity hook; a subclass can override it to rewrite the URL that parseIntent built.
     */
    protected String processUrl(String inputUrl) {
        return inputUrl;
    }

    private void createWebClients() {
        webViewClient = new BrowserWebViewClient(this);
        webChromeClient = new BrowserChromeClient(this);
    }

    private void loadUrlSafely(WebView webView, String url) {
        // Nothing is loaded when the WebView is null or the URL is empty.
        if (webView != null && !TextUtils.isEmpty(url)) {
            Logger.debug(tag, "load url : " + url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void finish() {
        if (webView != null) {
            // Stops any page load still in progress before the activity closes.
            webView.stopLoading();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is detached by clearing its parent's children and is then destroyed; any
            // exception here is printed and ignored.
            try {
                ((ViewGroup) webView.getParent()).removeAllViews();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void callJs(final String method, final Object arguments) {
        // Forwards to the JS interface's javaCallJs and does nothing if the layout had no WebView.
        if (webView != null && jsInterface != null) {
            jsInterface.javaCallJs(webView, method, arguments);
        }
    }

    /**
     * 响应JS传递过来的数据，由子类处理
     *
     * @param url
     *            js地址
     * @param param
     *            参数
     */
    protected void onJsCallback(String url, Object param) {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True between a registration and the next unregistration; it stops the listener from being
     * added or removed twice.
     */
    private boolean hasRegisiterShake = false;

    private void registerShakeListener() {
        Logger.info(tag, "registerShakeListener hasRegisiterShake:" + hasRegisiterShake);
        // Besides the flag, canRegisterShake() must also allow registration; the flag is set
        // before the sensor manager is created.
        if (!hasRegisiterShake && canRegisterShake()) {
            hasRegisiterShake = true;
            initSensor();
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterShakeListener() {
        Logger.info(tag, "unregisterShakeListener hasRegisiterShake:" + hasRegisiterShake);
        if (hasRegisiterShake) {
            hasRegisiterShake = false;
            initSensor();
            sensorManager.unregisterListener(sensorListener);
        }
    }

    private void initSensor() {
        // The manager and listener are created together on first use and are reused for every
        // later register and unregister.
        if (sensorManager == null) {
            sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
            sensorListener = new ShakeSensorListener(this);
        }
    }

    /**
     * Calls onShake for each accelerometer event in which at least one axis reading, taken as an
     * absolute value, is above the threshold. Each such event triggers onShake on its own, so
     * consecutive events over the threshold each call it.
     */
    public abstract class ShakeListener implements SensorEventListener {
        private float threshold = 17;

        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            float[] values = event.values;
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // For example, readings (3, 18, -9) trigger onShake because |18| > 17, while (-16,
                // 10, 5) do not.
                if ((Math.abs(values[0]) > threshold || Math.abs(values[1]) > threshold || Math.abs(values[2]) > threshold)) {
                    onShake();
                }
            }

        }

        public abstract void onShake();

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

}
