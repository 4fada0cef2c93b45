/*
 * Lets a user view and edit the HTTP, file and XMPP server addresses. loadSettings fills three
 * text fields from the current static AppConfig values. Three buttons refill the fields with
 * preset addresses without saving them. The sure button trims the fields, stores them in both
 * configuration holders, rebuilds the request URLs, reconnects XMPP and closes the screen.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;

/**
 * 服务器设置界面
 */
public class DebugSettingsAct extends BaseActivity {
	private View testButton;
	private View testButton1;
	private View serverButton;
	private View sureButton;
	private EditText httpText;
	private EditText fileText;
	private EditText xmppText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_settings_layout);
		initViews();
		loadSettings();
	}

	/**
	 * Finds the buttons and text fields and routes the button clicks to onClick.
	 */
	private void initViews() {
		testButton = findViewById(R.id.test_btn);
		testButton.setOnClickListener(this);
		testButton1 = findViewById(R.id.test_btn1);
		testButton1.setOnClickListener(this);
		serverButton = findViewById(R.id.server_btn);
		serverButton.setOnClickListener(this);
		sureButton = findViewById(R.id.sure_btn);
		sureButton.setOnClickListener(this);
		
		httpText = (EditText) findViewById(R.id.http_text);
		fileText = (EditText) findViewById(R.id.file_text);
		xmppText = (EditText) findViewById(R.id.xmpp_text);
	}
	
	/**
	 * Starts editing from the addresses in use now, so pressing sure without changes writes the
	 * same values back.
	 */
	private void loadSettings(){
			httpText.setText(AppConfig.serverUrl);
			fileText.setText(AppConfig.ftpUrl);
			xmppText.setText(AppConfig.xmppHost);
	}
	
	@Override
	public void onClick(View v) {
		// Here the base class handling runs before the button checks.
		super.onClick(v);
		// Buttons are matched by reference to the fields set in initViews rather than by view id.
		if(v == testButton){
			fillTestServer();
		}else if(v == testButton1){
			fillDefaultServer();
		}else if(v == serverButton){
			fillProdServer();
		}else if(v == sureButton){
			// The values are only trimmed, not checked; an empty field is stored as an empty
			// string.
			String httpUrl = httpText.getText().toString().trim();
			String fileUrl = fileText.getText().toString().trim();
			String xmmpUrl = xmppText.getText().toString().trim(); 
			com.midero.uplus.data.AppConfig.getInstance().setServerUrl(httpUrl);
			com.midero.uplus.data.AppConfig.getInstance().setFileUrl(fileUrl);
			com.midero.uplus.data.AppConfig.getInstance().setXmppUrl(xmmpUrl);
			
			// Applied both to the stored data.AppConfig settings and to the static AppConfig
			// fields, then refreshRequestUrl and the XMPP reconnect are called with the new values
			// in place.
			AppConfig.serverUrl = httpUrl;
			AppConfig.ftpUrl = fileUrl;
			AppLogger.debug(TAG, "get the FILE_URL after setValue: " + AppConfig.ftpUrl);
			AppConfig.xmppHost = xmmpUrl;
			AppConfig.refreshRequestUrl();
			XmppManager.getInstance().reconnect();
			finish();
		}
	}
	
	/**
	 * Fills the fields only; nothing is applied until the sure button is pressed.
	 */
	private void fillTestServer() {
		String httpUrl = "http://192.168.0.231";
		String fileUrl = "http://192.168.0.233";
		String xmppHost = "192.168.0.231";
		
		httpText.setText(httpUrl);
		fileText.setText(fileUrl);
		xmppText.setText(xmppHost);
	}
	
	
	/**
	 * Takes the preset test values from AppConfig constants; like the other fill methods, it only
	 * changes the text fields.
	 */
	private void fillDefaultServer(){
		httpText.setText(AppConfig.TEST_SERVER_URL);
		fileText.setText(AppConfig.TEST_FTP_URL);
		xmppText.setText(AppConfig.TEST_HOST);
	}
	
	/**
	 * The HTTP and file addresses come from AppConfig constants, and the XMPP host is a literal;
	 * it fills the fields only.
	 */
	private void fillProdServer() {
		String httpUrl = AppConfig.ADMIN_SERVER_URL;
		String fileUrl = AppConfig.FTP_SERVER_URL;
		String xmppHost = "xmpp.sample-host.example";
		
		httpText.setText(httpUrl);
		fileText.setText(fileUrl);
		xmppText.setText(xmppHost);
	}
	
}
