/*
 * Bridges a WebView page and native code in both directions. The page calls postWebpageMessage
 * through the JavaScript interface; the URL-encoded message is decoded, turned into a typed bean
 * for three known ids or into a map otherwise, and handed to jsCallJava on the handler's thread.
 * In the other direction, javaCallJs serializes an object to JSON, URL-encodes it and loads a
 * javascript: URL that calls JSNativeBridge.postNativeMessage(id, message) in the page. Both
 * directions share one Handler, so dispatch and WebView calls run on the thread that constructed
 * this object.
 */
package com.midero;

import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.midero.teaching.web.MsgAlertDialogContent;
import com.midero.teaching.web.MsgAvailableOpt;
import com.midero.teaching.web.ShareContent;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UplusUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class JSInterface {

    /**
     * Charset for the URLDecoder step on incoming messages and the URLEncoder step on outgoing
     * ones, so both sides must percent-encode in UTF-8.
     */
    public static final String CHARSET = "UTF-8";
    public static final String JS_MSG_BIND_PHONENUMBER = "js_msg_bind_phonenumber";

    public static final String CLIENT_MSG_ISONLINE = "client_msg_isOnline";

    public static final String JS_MSG_GETNETWORKTYPE = "js_msg_getNetworkType";
    public static final String CLIENT_MSG_SENDNETWORKTYPE = "client_msg_sendNetworkType";

    public static final String CLIENT_MSG_ISBINDDLSHOW = "client_msg_isBindDLShow";

    public static final String MSG_ID_COLLECT_PROBLEM = "collectProblem";              // 收录问题
    public static final String MSG_ID_UNCOLLECT_PROBLEM = "uncollectProblem";          // 取消收集问题
    public static final String MSG_ID_SHOW_COLLECT_PROBLEM_TIP = "showCollectProblemTip";// 显示收录题目提示
    public static final String MSG_ID_HIDE_COLLECT_PROBLEM_TIP = "hideCollectProblemTip";// 取消显示收录题目提示

    public static final String INTERFACE_NAME = "uplusInterface";
    public static final String CLIENT_MSG_PAGER_IS_IN_FRONT = "client_msg_pager_is_in_front";
    public static final String CLIENT_MSG_ALREADY_SHARE = "client_msg_already_share";
    public static final String JS_MSG_WEB_LOAD_FINISH = "js_msg_web_load_finish";

    public static final String JS_CALL_JAVA_SHOW_TIPS = "showAnalysisTips";
    public static final String LOAD_FINISH = "loadFinish";
    public static final String MARK_BLACK = "client_msg_completion_mark_blank_status";            //批改完空格
    public static final String FOCUS_BLACK = "client_msg_completion_focus_blank";             //聚焦空格
    public static final String SCROLL_TO_BLACK = "client_msg_completion_scroll_to_blank";        //滚动到空格
    public static final String JS_USER_CLICK_BLANK = "js_msg_completion_user_click_blank";         //点击空格
    public static final String THEME_CHANGED = "client_msg_style_mode";            // 模式切换
    public static final String JS_MSG_PRACTICE_KNOWLEDGE = "js_msg_practice_knowledge";


    public static final String JS_MSG_SHOWTIP = "js_msg_showTip";

    public static final String GET_SHARE_CONTENT = "get_share_content";
    public static final String ID_CLIENT_HIDE_DISCUSS_TIP = "client_msg_hide_discuss_tip";
    public static final String ID_CLIENT_SHOW_DISCUSS_TIP = "show_discuss_tip";
    public static final String JS_MSG_CONFIRM_ALERT_CLOSE_PAGE = "js_msg_close_page_confirm_alert";
    public static final String SEND_AVAILABLE_OPERATION_OF_CURRENT_PAGE = "send_available_operation_of_current_page";
    public static final String GET_AVAILABLE_OPERATION_OF_CURRENT_PAGE = "get_available_operation_of_current_page";

    public static final String MSG_CLIENT_SHAKE = "client_msg_shake";

    public static final String JS_MSG_CLOSE_PAGE = "js_msg_close_page";
    public static final String MSG_ID_SCROLL_TO_ANALYSIS = "scroll_to_analysis";

    public static final String JS_MSG_LONG_ANSWER_SHOW_ANALYSIS = "js_msg_longanswer_show_analysis";
    public static final String JS_MSG_TOTAL_POINTS = "js_msg_total_points";

    public static final String JS_MSG_SHOW_DIALOG = "js_msg_show_dialog";
    public static final String JS_MSG_ALREADY_SIGNIN = "js_msg_already_signin";

    public static final String MSG_ID_SHARE = "share";

    private static final String TAG = JSInterface.class.getSimpleName();

    /**
     * Bound to the Looper of the thread that runs the constructor, so every posted dispatch and
     * every loadUrl runs there; constructing this object on a thread without a Looper makes the
     * Handler constructor throw.
     */
    private Handler handler = new Handler();

    public JSInterface() {
    }

    /**
     * Js 回调java
     *
     * @param id js发来的消息id
     * @param message js发来的消息内容
     */
    @JavascriptInterface
    public void postWebpageMessage(final String id, String message) {
        AppLogger.info(TAG, "postWebpageMessage id = " + id);
        // A null or empty id drops the message with no dispatch at all.
        if (!TextUtils.isEmpty(id)) {

            Object object = null;
            // With an empty message nothing is decoded, and jsCallJava later receives a null
            // object along with that empty or null string.
            if (!TextUtils.isEmpty(message)) {
                try {
                    // If decoding throws the charset exception, message keeps its raw text and
                    // object stays null, but dispatch still happens.
                    message = URLDecoder.decode(message, CHARSET);
                    AppLogger.info(TAG, "postWebpageMessage content = " + message);

                    object = stringToObject(id, message);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Final copies let the anonymous Runnable capture the parsed object and the decoded
            // string.
            final Object messageObject = object;
            final String content = message;
            // JavascriptInterface methods are called on a WebView background thread, so dispatch
            // is posted to this object's handler thread instead of running here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    jsCallJava(id, messageObject, content);
                }
            });
        }
    }

    /**
     * 将消息内容中的json数据转换成相应的对象
     *
     * @param id      消息ID
     * @param message 接到的消息
     * @return null、接口中特殊接口的对应数据结构或者map
     */
    public Object stringToObject(String id, String message) {
        // bean first holds the target Class for a known id, then is replaced by the parsed result.
        Object bean = null;

        if (!TextUtils.isEmpty(message)) {
            // Example: id "share" selects ShareContent, so the JSON becomes a ShareContent through
            // JsonUtils; an id such as collectProblem matches none of the three and its JSON goes
            // to parseJsonToMap.
            if (MSG_ID_SHARE.equals(id)) {
                bean = ShareContent.class;
            } else if (SEND_AVAILABLE_OPERATION_OF_CURRENT_PAGE.equals(id)) {
                bean = MsgAvailableOpt.class;
            } else if (JS_MSG_CONFIRM_ALERT_CLOSE_PAGE.equals(id)) {
                bean = MsgAlertDialogContent.class;
            }

            if (bean != null) {
                bean = JsonUtils.fromJsonSafe(message, (Class<?>) bean);
            } else {
                bean = UplusUtils.parseJsonToMap(message);
            }
        }
        AppLogger.debug(TAG, "stringToObject : " + bean);
        return bean;
    }


    /**
     * js调用java分发，第二个参数表示字符串，除去接口指定的对象外的所有复杂数据结构都会解析成map
     *
     * @param id             js消息ID
     * @param messageContent 对应解析成的对象或者map
     * @param paramString    js发来的字符串
     */
    public void jsCallJava(String id, Object messageContent, String paramString) {
        // Logs the raw string beside the parsed object, then forwards only the object.
        AppLogger.info(TAG, "jsCallJava id = " + id + ", content = " + messageContent + ", contentStr = " + paramString);

        jsCallJava(id, messageContent);
    }

    /**
     * js调用java分发，除去接口指定的对象外的所有复杂数据结构都会解析成map
     *
     * @param id             js消息ID
     * @param messageContent 对应解析成的对象或者map，可能为null
     */
    public void jsCallJava(String id, Object messageContent) {
        // In this class the two-argument dispatch only logs; being public and non-final, it can be
        // overridden by a subclass to act on each id.
        AppLogger.info(TAG, "jsCallJava id = " + id + ", content = " + messageContent);
    }

    /**
     * java调用js，消息内容会转换成json字符串
     *
     * @param webView
     * @param id             js消息ID
     * @param messageContent 要发送的对象，null以null对待
     */
    public void javaCallJs(final WebView webView, final String id, Object messageContent) {
        AppLogger.info(TAG, "javaCallJs id = " + id + ", content = " + messageContent);
        // An empty id sends nothing; a null messageContent skips JSON serialization and leaves
        // contentString null.
        if (!TextUtils.isEmpty(id)) {
            String contentString = null;
            if (messageContent != null) {
                contentString = JsonUtils.toJsonSafe(messageContent);
            }

            // contentString is declared String, so this resolves to the private String overload
            // rather than calling this method again.
            javaCallJs(webView, id, contentString);
        }
    }

    /**
     * java调用js，消息字符串经URL编码后传给页面
     *
     * @param webView
     * @param id             js消息ID
     * @param javaCallJsMessage 要发送的字符串
     */
    private void javaCallJs(final WebView webView, final String id, String javaCallJsMessage) {
        AppLogger.info(TAG, "javaCallJs id = " + id + ", string param = " + javaCallJsMessage);
        try {
            // Encoding lets JSON sit inside the single-quoted JS argument: {"a":1} becomes
            // %7B%22a%22%3A1%7D and a quote becomes %27; null or empty strings are left unchanged.
            if (!TextUtils.isEmpty(javaCallJsMessage)) {
                javaCallJsMessage = URLEncoder.encode(javaCallJsMessage, CHARSET);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // String concatenation turns a null message into the text null, so the page receives
        // 'null' as a string argument.
        final String callStr = "javascript:JSNativeBridge.postNativeMessage('" + id + "','" + javaCallJsMessage + "')";

        AppLogger.info(TAG, "callStr = " + callStr);

        // The loadUrl call is posted to the handler thread; a null webView is skipped quietly, and
        // any exception from loadUrl is logged rather than thrown.
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (null != webView)
                        webView.loadUrl(callStr);

                } catch (Exception e) {
                    AppLogger.warn(TAG, "webView.loadUrl Exception:" + e);
                    e.printStackTrace();
                }
            }
        });
    }

}
