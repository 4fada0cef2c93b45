/*
 * Shows the registration agreement: a WebView loads a bundled HTML asset, the title comes from a
 * string resource, and the back view finishes the activity.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.midero.teaching.R;

public class RegisterAgreementActivity extends BaseActivity {
	WebView webView;
	View backView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		 webView =  (WebView) findViewById(R.id.agree);
		 // GBK becomes the default decoding, which is used when the page declares no charset of
		 // its own.
		 webView.getSettings().setDefaultTextEncodingName("gbk");
		 webView.loadUrl("file:///android_asset/agreements.html");
		 backView = findViewById(R.id.back_view);
		 ((TextView)findViewById(R.id.tittle_text)).setText(getString(R.string.agree_str));
		 backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
