/*
 * Shows the income description page in a web view under a titled header, with a back control
 * handled by IncomeInstructBackClickListener.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.util.AppLogger;

public class IncomeInstructActivity extends BaseActivity
{

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		webView = (WebView) findViewById(R.id.agree);
		String url = UrlHelper.getIncomeDescriptionUrl();
		AppLogger.debug(TAG, "URL: " + url);
		// The default encoding applies only when the loaded page declares no charset of its own,
		// and it is set before loadUrl so the first load already uses it.
		webView.getSettings().setDefaultTextEncodingName("gbk");
		webView.loadUrl(url);
		backView = findViewById(R.id.back_view);
		((TextView) findViewById(R.id.tittle_text)).setText(getString(R.string.income_instruct));
		backView.setOnClickListener(new IncomeInstructBackClickListener(this));
	}

	View backView;
	WebView webView;
}
