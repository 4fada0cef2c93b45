/*
 * Sends log calls to Logcat and to a rolling log4j file, tagging each with the caller's simple
 * class name when no tag is given. All level methods go through log, which assembles the message
 * and applies the debug gate. logAtLevel then maps the priority, and writeLog appends the line to
 * the file. File output exists only if the static block created appLogger, and flushLog forces
 * pending output out.
 */
package com.midero.uplus.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.midero.uplus.manager.UserDirHelper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class AppLogger {
	private static boolean DEBUG_ENABLED=AppConfig.DEBUG;
	private static final String TAG=AppLogger.class.getSimpleName();
	private static final Logger rootLogger = Logger.getRootLogger();
	/**
	 * Strips an anonymous-class suffix like "$1" so that such callers are tagged with their
	 * enclosing class.
	 */
	private final static Pattern CLASS_SUFFIX_PATTERN = Pattern
			.compile("\\$\\d+$");
	private static File logFile;
	private static RollingFileAppender fileAppender;
	private static Logger appLogger;

	static {
		PatternLayout layout = new PatternLayout("%d{HH:mm:ss.SSS} %p - %m%n");
		try {
			// On IOException appLogger stays null, and writeLog and flushLog then write nothing.
			logFile = UserDirHelper.getWorkLogFile();
			fileAppender = new RollingFileAppender(layout, logFile.toString());
			fileAppender.setMaxBackupIndex(2);
			fileAppender.setMaximumFileSize(1024 * 512);
			fileAppender.setImmediateFlush(false);
			fileAppender.setBufferedIO(true);
			fileAppender.setBufferSize(1024 * 8);
			fileAppender.setAppend(true);
			rootLogger.addAppender(fileAppender);
			Level level = Level.DEBUG;
			rootLogger.setLevel(level);
			appLogger = Logger.getLogger("UplusLogger");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int debug(String msg) {
		return debug(null, msg, null);
	}
	
	public static int debug(String tag, String msg) {
		return debug(tag, msg, null);
	}
	

	public static int debug(String tag, String msg, Throwable tr) {
		return log(Log.DEBUG, tag, msg, tr);
	}

	public static int info(String msg) {
		return info(null, msg, null);
	}

	public static int info(String tag, String msg) {
		return info(tag, msg, null);
	}

	public static int info(String tag, String msg, Throwable tr) {
		return log(Log.INFO, tag, msg, tr);
	}

	public static int warn(String msg) {
		return warn(null, msg, null);
	}

	public static int warn(String tag, String msg) {
		return warn(tag, msg, null);
	}

	public static int warn(String tag, String msg, Throwable tr) {
		return log(Log.WARN, tag, msg, tr);
	}

	public static int error(String tag, String msg) {
		return error(tag, msg, null);
	}

	public static int error(String tag, String msg, Throwable tr) {
		return log(Log.ERROR, tag, msg, tr);
	}

	/**
	 * Returns Log.println's result only in debug mode, otherwise -1. Without debug, messages below
	 * INFO are dropped.
	 */
	private static int log(int priority, String tag, String msg, Throwable tr) {
		if(!DEBUG_ENABLED&&priority<Log.INFO){
			return -1;
		}
		int r = -1;
		if (null == tag) {
			tag = callerClassName();
		}
		// An empty msg is replaced by the throwable's stack trace, and a non-empty one gets the
		// trace appended after a newline. A null msg with no throwable becomes "".
		if (msg == null || msg.length() == 0) {
			if (tr != null) {
				msg = Log.getStackTraceString(tr);
			}
		} else {
			if (tr != null) {
				msg += "\n" + Log.getStackTraceString(tr);
			}
		}
		if (msg == null) {
			msg = "";
		}
		if(!DEBUG_ENABLED){
			//为了减少log打印量,非开发调试则只打印info等级以上的日志
			if(priority>=Log.INFO){
				logAtLevel(priority, tag, msg);
			}
			return r;
		}
		r = Log.println(priority, tag, msg);
		logAtLevel(priority, tag, msg);
		return r;
	}

	private static void logAtLevel(int priority, String tag, String msg) {
		Level level = null;
		switch (priority) {
		case Log.VERBOSE:
		case Log.DEBUG:
			level = Level.DEBUG;
			break;
		case Log.ERROR:
			level = Level.ERROR;
			break;
		case Log.INFO:
			level = Level.INFO;
			break;
		case Log.WARN:
			level = Level.WARN;
			break;
		default:
			throw new IllegalArgumentException("level is " + priority);
		}

		writeLog(level, tag, msg);
	}

	private static synchronized void writeLog(Level level, String tag, String msg) {
		if (appLogger == null) {
			return;
		}
		// Setting the root level to the message's own level means the root threshold never filters
		// this line.
		rootLogger.setLevel(level);
		fileAppender.setImmediateFlush(false);
		String logmsg = tag + " - " + msg;
		appLogger.log(level, logmsg);
	}

	/**
	 * Logging one INFO line with immediate flush on writes out pending appender output. The next
	 * writeLog turns deferred flushing back on.
	 */
	public static synchronized void flushLog(String why) {
		if (appLogger == null) {
			return;
		}
		fileAppender.setImmediateFlush(true);
		rootLogger.setLevel(Level.INFO);
		Log.d(TAG, why + " - flushLog");
		appLogger.info(why + " - ####flush log####");
	}

	/**
	 * 判断是否是作业的日志文件
	 */
	public static boolean isLogFile(File file) {
		// Containment also matches rolled backups, whose path is the log path plus a suffix such
		// as ".1".
		return null != logFile && null != file
				&& file.getPath().contains(logFile.getPath());
	}

	private static String callerClassName() {
		StackTraceElement[] stackTraceElements = (new Throwable())
				.getStackTrace();
		// Frames 0–3 are this method, log, the three-argument overload and the shorter overload
		// that called it. Index 4 is therefore whoever called a one- or two-argument method.
		if (stackTraceElements.length < 5) {
			throw new IllegalStateException(
					"Synthetic stacktrace didn't have enough elements: are you using proguard?");
		}
		String className = stackTraceElements[4].getClassName();

		final Matcher m = CLASS_SUFFIX_PATTERN.matcher(className);
		if (m.find()) {
			className = m.replaceAll("");
		}
		// For example, "com.x.Foo$2" becomes "com.x.Foo" and then "Foo".
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
