/*
 * Records uncaught exceptions to a crash log file and then shuts the app down. uncaughtException
 * puts device, version and channel details, plus the stored account when present, in front of the
 * stack trace. It writes the result through saveCrashLog, flushes the app logger and calls exitApp
 * on the shared application context.
 */
package com.midero.uplus.util;

import android.os.Build;
import android.text.TextUtils;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.session.UserInfoManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String tag = CrashHandler.class.getSimpleName();
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * The previous default handler is captured when the object is built, so it must be constructed
	 * before it is installed as the default; otherwise it would capture itself.
	 */
	public CrashHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		AppLogger.error(tag, "crash uncaughtException(), ex: "+ex);
		// A non-null throwable is saved here and is never passed on to the previous handler; only
		// a null one is forwarded. Both paths then flush logs and exit.
		if (ex != null) {
			ex.printStackTrace();
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			ex.printStackTrace(writer);
			String crashStr = stringWriter.toString();
			StringBuilder prefixInfo = new StringBuilder();
			// Failures while collecting header fields are swallowed, so the stack trace is still
			// saved with whatever header lines were appended before the failure.
			try {
				String chanelId = UplusUtils.getChannelId();
				String chanelName = UplusUtils.getChannelName();
				String versionName = DeviceInfo.getCachedVersionName();
				int versionCode = DeviceInfo.getVersionCode();
				prefixInfo.append("fingerprint:" + Build.FINGERPRINT + "\n");
				prefixInfo.append("versionName:" + versionName + "\n");
				prefixInfo.append("versionCode:" + versionCode + "\n");
				prefixInfo.append("chanelId:" + chanelId + "\n");
				prefixInfo.append("chanelName:" + chanelName + "\n");
				
				String accountId = UserInfoManager.getInstance().getStoredAccount();
				if(!TextUtils.isEmpty(accountId)){
					prefixInfo.append("userId:"+ accountId + "\n");
				}
				
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			crashStr = prefixInfo.toString() + crashStr;
			saveCrashLog(crashStr);
			writer.close();
		} else {
			defaultHandler.uncaughtException(thread, ex);
		}
		AppLogger.flushLog("uncaughtException");
		AppLogger.error(tag, "uncaughtException(), killProcess, android.os.Process.myPid():" +  android.os.Process.myPid());
		
		AppContext app = (AppContext) AppContext.sharedContext;
		app.exitApp();
	}

	/**
	 * FileWriter opens the crash file without append, so each crash replaces the previous log;
	 * write errors are printed and ignored.
	 */
	private void saveCrashLog(String crashStr) {
		try {
			final File crashFile = UserDirHelper.getCrashLogFile();
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(
					crashFile));
			bufferedWriter.write(crashStr);
			bufferedWriter.flush();
			bufferedWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
