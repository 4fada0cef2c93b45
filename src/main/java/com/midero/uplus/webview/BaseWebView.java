/*
 * WebView subclass whose three constructors all apply one fixed setup. The setup turns JavaScript
 * on, turns zoom and wide viewport off, disables caching and blocks cross access from file URLs on
 * API 16 and later. It also routes page console messages to AppLogger. The setup is skipped inside
 * the layout editor.
 */
package com.midero.uplus.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.midero.uplus.util.AppLogger;

public class BaseWebView extends WebView {
	protected final String tag = getClass().getSimpleName();
	public BaseWebView(Context context) {
		super(context);
		initWebView();
	}

	public BaseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}

	public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWebView();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// In layout previews isInEditMode is true, so the preview gets a plain WebView.
		if (!isInEditMode()) {
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(true);
			// A scale of 100 percent, with zoom and wide viewport turned off, lays pages out at
			// the view's own width.
			setInitialScale(100);
			WebSettings webSettings = super.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(false);
			webSettings.setUseWideViewPort(false);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			// Both setters exist only from API 16, which explains the version check and
			// @TargetApi.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webSettings.setAllowUniversalAccessFromFileURLs(false);
				webSettings.setAllowFileAccessFromFileURLs(false);
			}
			// LOAD_NO_CACHE makes every load fetch from the network.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
			setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					super.onConsoleMessage(cm);
					AppLogger.debug("MyWebView", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
					// Returning false leaves the WebView's default console handling in place; the
					// log tag is the fixed MyWebView, not the tag field.
					return false;
				}
			});
		}
	}

}
