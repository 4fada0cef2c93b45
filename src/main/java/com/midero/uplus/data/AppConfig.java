/*
 * Gives the app one shared access point to stored settings: the single instance wraps an
 * AppPreferences built on the shared application context and forwards the server, file and XMPP
 * address getters and setters to it.
 */
package com.midero.uplus.data;

import android.content.Context;

import com.midero.teaching.activity.AppContext;

public class AppConfig {

	private Context context;
	private AppPreferences preferences;
	private IntPrefStore intPreferences;

	private static AppConfig INSTANCE;

	private AppConfig() {
		// The context is read from AppContext.sharedContext, so that field must be set before the
		// first getInstance call builds the instance.
		context = AppContext.sharedContext;
		// 初始化参数
		preferences = new AppPreferences(context);
		intPreferences=new IntPrefStore(context);
	}

	public static synchronized AppConfig getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AppConfig();
		}
		return INSTANCE;
	}

	public AppPreferences getPreferences() {
		return preferences;
	}
	
	public synchronized void reset() {
		INSTANCE=null;
	}
	
	public String getServerUrl(){
		return preferences.getServerUrl();
	}
	
	public void setServerUrl(String url){
		preferences.setServerUrl(url);
	}
	
	public String getFileUrl(){
		return preferences.getFileUrl();
	}
	
	public void setFileUrl(String url){
		preferences.setFileUrl(url);
	}
	
	public String getXmppUrl(){
		return preferences.getXmppUrl();
	}
	
	public void setXmppUrl(String url){
		preferences.setXmppUrl(url);
	}
	
}
