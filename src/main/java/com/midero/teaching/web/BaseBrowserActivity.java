/*
 * Hosts a web page in an activity and runs a two-way message bridge between that page and native
 * code. onCreate sets the layout, finds the views, builds the start URL from intent extras plus a
 * JSON "parameter" query value, attaches web clients and settings, and then loads the URL. At each
 * page start the share button and shake listener are reset from a blank option set, and after the
 * load the page is asked for its own options through callJs. The page's answers arrive in
 * jsCallJava and drive the share button, the shake sensor, the back-press confirm dialog, toasts
 * and dialogs. Sharing is a round trip: the share button asks the page for content, and the reply
 * loads its image on a new thread, then posts back to open the share handler if the activity is
 * still resumed. Subclasses hook in through setContentLayout, onPostInitWeb, onJsMessage,
 * setTipListener and setCacheEnabled.
 */
package com.midero.teaching.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.JSInterface;
import com.midero.share.ShareHandler;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.TipFragmentManager;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapLoader;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.DeviceInfo;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.util.UrlParams;
import com.midero.uplus.webview.BaseWebView;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the click listener for the back view and the share button.
 */
public class BaseBrowserActivity extends BaseActivity implements OnClickListener {
    protected BaseWebView webView;
    protected TextView titleView;
    protected MsgAlertDialogContent exitAlertContent;// 后端控制所需要用到的与H5独有的页面控制相关字段（退出确认等）
    protected TipFragmentManager tipController;
    private View backView;

    //启动参数
    public String url = "http://203.0.113.10:1025/teacherOnline/RedPacketSharePage/";
    /**
     * Title from the TITLE extra; while it stays empty, onReceivedTitle shows each page's own
     * title instead.
     */
    private String title = "";

    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    /**
     * Read only when configureWebSettings runs: true selects LOAD_DEFAULT and false selects
     * LOAD_NO_CACHE, so setCacheEnabled must be called before that point, with onPostInitWeb as
     * the last chance.
     */
    private boolean cacheEnabled = false;
    /**
     * Bundle from the EXTRA_PARAMS extra; each entry is read as a string and appended to the start
     * URL as a query pair.
     */
    private Bundle extraParams;
    private View shareButton;
    /**
     * Last content the page answered with for sharing; shareWithImage fills in its bitmap before
     * showShareDialog reads it.
     */
    private ShareContent shareContent;
    /**
     * Created lazily on the first share and reused afterwards.
     */
    private ShareHandler shareDialog;

    /**
     * A fresh, all-false option set applied at every page start, so the share button is hidden and
     * shake is off until the page reports its own options.
     */
    private MsgAvailableOpt operations;//H5自定义字段（是否显示草稿本、分享按钮）
    /**
     * Options the page last reported; onResume uses its shake flag to register the sensor again
     * after a pause.
     */
    private MsgAvailableOpt currentOperations;//当前页面的自定义字段（是否显示草稿本、分享按钮）

    /**
     * Accelerometer listener that calls onShake whenever any single axis reading exceeds the
     * threshold in absolute value; events from other sensor types are ignored.
     */
    public abstract class ShakeDetector implements SensorEventListener {
        /**
         * In m/s²; resting gravity of about 9.8 on one axis stays below it, so only a hard jolt
         * triggers.
         */
        private float threshold = 17.0f;

        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            float[] values = event.values;

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // Example: values (0.4, 9.8, 18.2) trigger through the z axis, while (12, 12, 0)
                // does not, because each axis is compared alone and the axes are never combined.
                if ((Math.abs(values[0]) > threshold || Math.abs(values[1]) > threshold || Math.abs(values[2]) > threshold)) {
                    onShake();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        /**
         * Fired once for each qualifying sensor event, with no debounce between events.
         */
        public abstract void onShake();
    }

    /**
     * Optional replacement for tip content; when null, initTipView supplies a network-error retry
     * and leaves the no-data and loading tips untouched.
     */
    private TipFragmentManager.TipFragmentListener tipListener;

    /**
     * Dispatches page messages by method name; any name not matched below reaches onJsMessage for
     * subclasses.
     */
    private JSInterface jsInterface = new JSInterface() {
        @Override
        public void jsCallJava(String methodName, Object content) {
            AppLogger.info(TAG, "jsCallJava id = " + methodName + ", content = " + content);
            if ("share".equals(methodName)) {
                // Content of another type is dropped here without reaching onJsMessage, because
                // the name alone already matched this branch.
                if (content != null && content instanceof ShareContent) {
                    shareContent = (ShareContent) content;
                    shareWithImage(shareContent);
                }
            } else if ("send_available_operation_of_current_page".equals(methodName)) {//接收当前页面的自定义字段（是否显示草稿本、分享按钮）
                if (content != null && content instanceof MsgAvailableOpt) {
                    MsgAvailableOpt newOperations = (MsgAvailableOpt) content;
                    // Kept so onResume can restore the shake listener; updateButtons applies the
                    // share and shake flags right away.
                    currentOperations = newOperations;
                    updateButtons(newOperations);
                }
            } else if ("js_msg_close_page".equals(methodName)) {//关闭当前webview
                // Goes through onBackPressed, so an active exit-confirm alert still appears before
                // the page closes.
                onBackPressed();
            } else if ("js_msg_close_page_confirm_alert".equals(methodName) && (content instanceof MsgAlertDialogContent)) {//退出确认框
                // Only stored here; onBackPressed consults it later, and nothing is shown now.
                exitAlertContent = (MsgAlertDialogContent) content;
                AppLogger.debug(TAG, "mMsgExitAlertDialogContent:" + exitAlertContent);
            }else if ("js_msg_showTip".equals(methodName)) {// 页面要求弹出Tip
                // Expects a Map carrying a tip string; when the tip key is absent, nothing is
                // shown.
                String tip = (String) ((Map) content).get("tip");
                if(tip!=null){
                    showToast(tip);
                }
            }else if ("js_msg_show_dialog".equals(methodName)) {// 页面要求弹出Dialog
                final String tip = (String) ((Map) content).get("tip");
                if(tip!=null){
                    // Any dialog still open from an earlier message is dismissed, so only the
                    // newest one shows.
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                    tipDialog = null;
                    if(tipDialog == null) {
                        // Built with the confirm label and an empty second label.
                        tipDialog = new ButtonDialog(BaseBrowserActivity.this, UplusUtils.createLeftTextView(tip, BaseBrowserActivity.this),
                                new String[]{getResources().getString(R.string.sure_button_str), ""}, 1);
                        tipDialog.setListener(new DialogListener() {
                            @Override
                            public void onCancel(Object params) {
                                // Closes the dialog; the confirm and dismiss callbacks do nothing.
                                tipDialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Object params) {
                            }

                            @Override
                            public void onDismiss(Object params) {

                            }
                        });
                    }
                    tipDialog.show();
                }
            }else {
                // Hook for subclasses; the base version ignores the message.
                onJsMessage(methodName, content);
            }
        }
    };
    private ButtonDialog tipDialog;

    /**
     * Does nothing when initTipView found no tip area or failed to build the manager.
     */
    protected void showNetworkError() {
        if (tipController != null) {
            tipController.showTip("NetWorkError");
        }
    }

    /**
     * Builds the tip manager only when the layout has a tip_content container; an exception while
     * building leaves tipController null, which turns off network-error tips.
     */
    protected void initTipView() {
        if (findViewById(R.id.tip_content) != null) {
            try {
                tipController = new TipFragmentManager(this, R.id.tip_content);
                tipController.setListener(new TipFragmentManager.TipFragmentListener() {
                    @Override
                    public void onNetErrorTip(TipFragment fragment) {
                        // A listener set through setTipListener takes over completely and replaces
                        // the default retry screen.
                        if (tipListener != null) {
                            tipListener.onNetErrorTip(fragment);
                        } else {
                            fragment.setDownTextVisibility(View.VISIBLE);
                            fragment.setUpText(getString(R.string.singin_points_net_err));
                            fragment.setDownText(getString(R.string.re_try_net));
                            fragment.setDownClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (webView != null) {
                                        // Retries the current value of url, which
                                        // shouldOverrideUrlLoading updates on each http or https
                                        // navigation, and shows the WebView again after
                                        // onReceivedError hid it.
                                        loadUrl(webView, url);
                                        webView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onNoDataTip(TipFragment fragment) {
                        if (tipListener != null) {
                            tipListener.onNoDataTip(fragment);
                        }
                    }

                    @Override
                    public void onLoadingTip(TipFragment fragment) {
                        if (tipListener != null) {
                            tipListener.onLoadingTip(fragment);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read at each tip callback, so it can be set or replaced at any time after initTipView.
     */
    public void setTipListener(TipFragmentManager.TipFragmentListener listener) {
        this.tipListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any page starts, because onPageStarted passes it to updateButtons.
        operations = new MsgAvailableOpt();
        setContentLayout();

        // Order matters: the tip view comes before the first load so network errors can show,
        // views come before loadIntentUrl because it writes the title into titleView, and
        // initWebView comes before loadUrl so the clients, settings and JS bridge are in place for
        // the first page.
        initTipView();
        initViews();
        loadIntentUrl();
        initWebView();

        if (webView != null) {
            loadUrl(webView, url);
        }
    }

    /**
     * 设置页面布局
     */
    protected void setContentLayout() {
        // Subclasses may swap the layout, but it must still provide the ids that initViews looks
        // up.
        setContentView(R.layout.common_browser_activity);
    }


    /**
     * back_view and share_btn get listeners without null checks, so a layout lacking either fails
     * here; webview and title are cast to BaseWebView and TextView.
     */
    protected void initViews() {
        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        webView = (BaseWebView) findViewById(R.id.webview);
        titleView = (TextView) findViewById(R.id.title);
        shareButton = (ImageView) findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;
            case R.id.share_btn:
                requestShare();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers shake again only when the page last asked for it; onPause removes it each
        // time.
        if (currentOperations != null && currentOperations.isShake()) {
            registerShakeListener();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterShakeListener();
    }

    /**
     * Opens the share handler with a bundle built from shareContent; when there is no content yet,
     * it only creates the handler.
     */
    private void showShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareHandler("com.midero.share.operation");
        }
        AppLogger.debug(TAG, "showShareDialog shareContent:" + shareContent);
        if (shareContent != null) {
            Bundle args = buildShareBundle(shareContent);
            shareDialog.share(this, args);
        }
    }

    /**
     * Type and image go in for any content, but title, text and target URLs only for type 0, where
     * one target URL fills both targetUrl and wxTargetUrl; null content gives an empty bundle.
     */
    private Bundle buildShareBundle(ShareContent content) {
        Bundle args = new Bundle();
        if (content != null) {
            int type = content.getType();
            args.putInt("type", type);
            if (type == 0) {
                args.putString("tittle", content.getTitle());
                args.putString("content", content.getContent());
                String targetUrl = content.getTargetUrl();
                args.putString("targetUrl", targetUrl);
                args.putString("wxTargetUrl", targetUrl);
                args.putString("target_url_forQQ", content.getTargetUrlForQQ());
            }

            args.putParcelable("imageObj", content.getShareImg());
        }

        return args;
    }

    /**
     * Starts the share round trip: the page answers with a share message, which jsCallJava hands
     * to shareWithImage.
     */
    public void requestShare() {
        callJs("get_share_content", null);
    }

    /**
     * Loads the image on a new thread and then posts back through handler to open the dialog, so
     * the caller returns at once.
     */
    private void shareWithImage(final ShareContent shareContent) {
        new Thread() {
            @Override
            public void run() {
                if (shareContent != null) {
                    String imageUrl = shareContent.getImageUrl();
                    Bitmap bitmap = BitmapLoader.loadBitmapSync(imageUrl);
                    // The bitmap is stored on the content object, and buildShareBundle later puts
                    // it under imageObj.
                    shareContent.setShareImg(bitmap);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A share reply that completes after the user has left the page opens
                            // nothing.
                            if (isActivityResumed()) {
                                showShareDialog();
                            }
                        }
                    });
                }
            }
        }.start();
    }


    // 配置web相关信息
    private void initWebView() {
        // Builds both clients before they are attached below.
        createWebClients();

        if (null != webViewClient) {
            webView.setWebViewClient(webViewClient);
        }

        if (null != webChromeClient) {
            webView.setWebChromeClient(webChromeClient);
        }

        // Runs before configureWebSettings, so a subclass that calls setCacheEnabled here still
        // changes the cache mode.
        onPostInitWeb();
        configureWebSettings();
    }

    /**
     * Builds the final start URL in steps: the intent URL or the default, then the EXTRA_PARAMS
     * pairs, then the common JSON parameter, and finally a prefix check that only warns.
     */
    private void loadIntentUrl() {
        Intent intent = getIntent();
        String uString = intent.getStringExtra("URL");
        if (!TextUtils.isEmpty(uString)) {
            url = uString;
        }

        // 判断标题是否为空,若为空则采用默认标题
        String title = intent.getStringExtra("TITLE");
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            // An empty or absent TITLE leaves room for page-supplied titles; setting the text
            // needs titleView from initViews.
            titleView.setText(this.title);
        }
        // Read only once; a bundle already present is kept.
        if (extraParams == null) {
            extraParams = getIntent().getBundleExtra("EXTRA_PARAMS");
        }
        AppLogger.debug(
                TAG,
                "url:"
                        + url
                        + ",extraParams.size():"
                        + (extraParams != null ? extraParams.size() : "null")
                        + ",title:" + (title != null ? title : "null"));

        // Example: url page?id=3 with the extra b="x y" becomes page?id=3&b=x+y; when the URL has
        // no question mark, the separator is ? instead.
        if (extraParams != null && extraParams.size() > 0) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            Set<String> keys = extraParams.keySet();
            for (String key : keys) {
                String value = extraParams.getString(key);
                params.add(new BasicNameValuePair(key, value));
            }

            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
        }
        // Always adds the JSON parameter value, even when no extras were given.
        url = appendCommonParams(url);

        // Only warns, plus a toast in debug builds; the URL still loads.
        checkUrlValid(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        if (null == webView) {
            return;
        }
        WebSettings webSettings = webView.getSettings();

        AppLogger.info(TAG, "initWebViewSetting mCacheMode:" + cacheEnabled);
        if (cacheEnabled) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        webSettings.setJavaScriptEnabled(true);


        // 如果访问的页面中有Javascript，则webview必须设置支持Javascript
        // 不保存密码
        webSettings.setSavePassword(false);
        // 设置是否支持缩放
        webSettings.setSupportZoom(false);

        // 设置是否支持数据数据库存储
        webSettings.setDatabaseEnabled(true);

        // 设置是否带保存表格数据
        webSettings.setSaveFormData(false);

        // 不保存密码
        webSettings.setSavePassword(false);

        // 不使用内置缩放控件
        webSettings.setBuiltInZoomControls(false);

        // 设置是否支持缩放
        webSettings.setSupportZoom(true);


        if (jsInterface != null) {
            // Pages reach jsInterface through the global name uplusInterface, which needs the
            // JavaScript enabled above.
            webView.addJavascriptInterface(jsInterface, "uplusInterface");
        }



        // 自适应屏幕
        webSettings.setUseWideViewPort(true);
        // Together with the wide viewport, this starts pages zoomed out to fit the screen width.
        webSettings.setLoadWithOverviewMode(true);

        // 设置背景色
        webView.setBackgroundColor(getResources().getColor(R.color.white));

        // 设置文件下载
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                AppLogger.info(TAG, "download file : " + url);
                // Downloads are not handled inside the WebView; the URL goes to whichever app
                // accepts a view intent.
                openExternalUrl(url);
            }
        });

        String useragent = webSettings.getUserAgentString();
        String useragent_base = useragent == null ? "" : useragent;
        final String HJLAOSHI = "HjlaoshiAndroid";

        String version = DeviceInfo.getCachedVersionName();
        // The result is the base agent, a space, the fixed app token, a slash and the cached
        // version name; a null base yields a string that starts with that space.
        String userAgent = new StringBuilder(useragent_base).append(" ").append(HJLAOSHI)
                .append("/").append(version).toString();
        webSettings.setUserAgentString(userAgent);
        AppLogger.debug(TAG, "userAgent:" + userAgent);
    }

    /**
     * Opens the URL in another app through a view intent; a failure, such as no app being able to
     * handle it, is logged and otherwise ignored.
     */
    private void openExternalUrl(String url) {
        AppLogger.info(TAG, "startActivity : " + url);
        try {
            // 创建隐式Intent
            Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent); // 启动Activity
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createWebClients() {
        webViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLogger.debug(TAG, "onPageStarted");
                // Resets share and shake to the blank defaults for each new page, before the page
                // can report its own options.
                updateButtons(operations);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The page's answer comes back as send_available_operation_of_current_page in
                // jsCallJava, which completes the option exchange.
                AppLogger.debug(TAG, "onPageFinished");

                //获取当前页面的自定义字段（是否显示草稿本、分享按钮）
                callJs("get_available_operation_of_current_page", null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                AppLogger.error(TAG, "onReceivedError,url : " + failingUrl + " , errorCode : "
                        + errorCode + " , description : " + description);
                // Loads the bundled error page, hides the WebView and shows the network tip, whose
                // retry reloads url.
                webView.loadUrl("file:///android_asset/static-net-err-pager.html");
                webView.setVisibility(View.GONE);
                showNetworkError();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true for navigations handled here, so the WebView does not load them
                // itself; only an exception returns false.
                boolean isOverriden = true;
                try {
                    AppLogger.debug(
                            TAG,
                            "shouldOverrideUrlLoading,copyBackForwardList.size="
                                    + view.copyBackForwardList().getSize()
                                    + ", url:" + url);
                    // Empty and blank URLs are swallowed: nothing loads, yet true is still
                    // returned.
                    if (TextUtils.isEmpty(url) || "about:blank;".equals(url) || "about:blank".equals(url)) {
                        AppLogger.warn(TAG, "detect the url is illegal , url : "
                                + url);
                    } else if (url.startsWith("http://")
                            || url.startsWith("https://")) {
                        // Stored so that a network-error retry reloads this page rather than the
                        // start URL.
                        BaseBrowserActivity.this.url = url;
                        loadUrl(view, BaseBrowserActivity.this.url);
                    } else {
                        // Any other scheme, such as tel: or mailto:, leaves the app through a view
                        // intent.
                        openExternalUrl(url);
                    }
                } catch (Exception e) {
                    isOverriden = false;
                    e.printStackTrace();
                }
                return isOverriden;
            }

        };

        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view,
                                        String title) {
                AppLogger.debug(TAG, "onReceivedTitle = " + title);
                super.onReceivedTitle(view, title);
                // A non-empty intent title always takes precedence over page titles.
                if (TextUtils.isEmpty(BaseBrowserActivity.this.title)) {
                    titleView.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        };
    }

    /**
     * Ignores a null view or an empty URL.
     */
    protected void loadUrl(WebView webview, String url) {
        if (null != webview && !TextUtils.isEmpty(url)) {
            AppLogger.debug(TAG, "load url : " + url);
            webview.loadUrl(url);
        }
    }

    /**
     * A URL passes when it starts with either AppConfig prefix; an empty URL is not checked at
     * all.
     */
    private void checkUrlValid(String url) {
        if (!TextUtils.isEmpty(url)
                && ((!url.startsWith(AppConfig.ftpUrl)) && (!url.startsWith(AppConfig.serverUrl)))) {
            AppLogger.warn(TAG, "checkUrlValid url not match server");
            if (AppConfig.DEBUG) {
                showToast(ResourceCache.getString(R.string.url_not_match_server));
            }
        }
    }

    @Override
    public void finish() {
        // Stops any load in progress before the activity goes away.
        if (null != webView) {
            webView.stopLoading();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Clears the WebView's parent container, then the WebView's own children, before
            // destroy; any exception, including a null parent, is logged and skipped.
            try {
                ((ViewGroup) webView.getParent()).removeAllViews();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a named message to the page through the bridge; skipped without notice when there is
     * no WebView.
     */
    protected void callJs(String methodName, Object params) {
        if (null != webView && jsInterface != null) {
            jsInterface.javaCallJs(webView, methodName, params);
        }
    }

    /**
     * Receives every page message that jsCallJava does not handle; empty in the base class.
     */
    protected void onJsMessage(String methodName, Object params) {

    }

    @Override
    public void onBackPressed() {
        // Back is intercepted only while the page has sent an active alert; otherwise normal back
        // handling runs.
        if (exitAlertContent != null
                && exitAlertContent.isConfirmAlertActive()) {// 如果后端将is_active_confirm_alert（详情请看MsgAlertDialogContent类）设为true，则需要弹出退出确认框
            showExitConfirm(exitAlertContent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 给url添加用户id和时间戳参数
     *
     * @param url 原始url
     * @return 添加参数后的url
     */
    protected String appendCommonParams(String url) {

        // Builds a map with user_id when user info exists and a coarse timestamp, JSON-encodes it,
        // and appends it as the single query value named parameter.
        Map<String, String> paramMap = new HashMap<String, String>();
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        if (userInfo != null) {
            paramMap.put("user_id", userInfo.getAccountId());
        } else {
            AppLogger.warn(TAG, "UserInfo == null");
        }

        // Seconds are divided into time buckets of 60 in debug builds and 1800 otherwise. Example:
        // 3600 seconds gives 60 in debug and 2 in release, so the value changes once a minute or
        // once per half hour.
        paramMap.put("timestamp", "" + (AppConfig.DEBUG ? ClockTimer.getClockSeconds() / 60 : ClockTimer.getClockSeconds() / 1800));

        AppLogger.info(TAG, "addJsonParams paramMap:" + paramMap);
        String parames = JsonUtils.toJsonSafe(paramMap);
        Map<String, String> params = new HashMap<String, String>();
        params.put("parameter", parames);

        url = UrlParams.appendQueryParams(url, params);
        return url;
    }

    /**
     * Null options change nothing; otherwise share visibility follows isShare, and shake is
     * registered or removed to match isShake.
     */
    protected void updateButtons(MsgAvailableOpt opt) {
        AppLogger.info(TAG, "updateBtnStatus opt = " + opt);
        if (opt != null) {
            updateShareButton(opt.isShare());
            if (opt.isShake()) {
                registerShakeListener();
            } else {
                unregisterShakeListener();
            }
        }
    }

    private void updateShareButton(boolean isShow) {
        AppLogger.info(TAG, "updateShareBtn:" + isShow);
        if (null != shareButton) {
            if (isShow) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, so surrounding views do not
                // shift.
                shareButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Both are created together by initSensor on the first register or unregister.
     */
    private SensorManager sensorManager = null;
    private SensorEventListener shakeListener = null;
    /**
     * Prevents registering the same listener twice and unregistering when nothing is registered.
     */
    private boolean shakeRegistered = false;

    /**
     * 注册摇一摇监听
     */
    private void registerShakeListener() {
        AppLogger.info(TAG, "registerShakeListener hasRegisiterShake:" + shakeRegistered);
        // Shake requests that arrive while the activity is not resumed are dropped here; onResume
        // picks them up again from currentOperations.
        if (!shakeRegistered && isActivityResumed()) {
            shakeRegistered = true;
            initSensor();
            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * 注销摇一摇监听
     */
    private void unregisterShakeListener() {
        AppLogger.info(TAG, "unregisterShakeListener hasRegisiterShake:" + shakeRegistered);
        if (shakeRegistered) {
            shakeRegistered = false;
            initSensor();
            sensorManager.unregisterListener(shakeListener);
        }
    }


    /**
     * Creates the manager and the shake listener only once; each shake sends client_msg_shake to
     * the page.
     */
    private void initSensor() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            shakeListener = new ShakeDetector() {
                @Override
                public void onShake() {
                    AppLogger.info(TAG, "shake");
                    callJs("client_msg_shake", null);
                }
            };
        }
    }

    /**
     * Hook for subclasses, run after the clients are attached and before the settings are applied.
     */
    protected void onPostInitWeb() {

    }

    /**
     * Takes effect only when called before configureWebSettings.
     */
    protected void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    // 处理退出确认框
    private void showExitConfirm(MsgAlertDialogContent alertContent) {
        // Shows the page-supplied text and button labels; onConfirm only closes the dialog and
        // keeps the page, while onCancel closes it and finishes the activity.
        final CommonDialog dia = new CommonDialog(this, UplusUtils.createLeftTextView(alertContent.getContentText(), this), new String[]{
                alertContent.getOkBtnText(), alertContent.getCancelBtnText()},
                1);
        dia.setCallback(new DialogListener() {

            @Override
            public void onDismiss(Object params) {
            }

            @Override
            public void onConfirm(Object params) {
                dia.dismiss();
            }

            @Override
            public void onCancel(Object params) {// 点击确认按钮，关闭退出确认框，返回上一页
                dia.dismiss();
                finish();
            }
        });
        dia.show();
    }
}
