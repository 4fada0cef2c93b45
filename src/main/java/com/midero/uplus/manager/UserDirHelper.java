/*
 * Builds, and mostly creates, the folders the app stores data in. These are a tree under external
 * storage, per-user folders named by the stored user id, app files and cache roots with an
 * internal fallback, and private event folders. Most getters call mkdirs before returning. Methods
 * that return a file inside a folder do not create the file, except the crash log, work log and
 * failedCommit files, which createNewFile makes empty. Storage state is checked again on each
 * call.
 */
package com.midero.uplus.manager;

import android.content.Context;
import android.os.Environment;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.FileUtils;
import com.midero.uplus.util.TimeFormatter;

import java.io.File;
import java.io.IOException;

/**
 * 用户本地存储目录构建
 */
public class UserDirHelper {
	/**
	 * Read once when the class is first loaded, so AppContext.sharedContext must already be set
	 * before any method here runs.
	 */
	private static Context context = AppContext.sharedContext;
	/**
	 * 获取app根目录
	 * 
	 * /LeXueYB/Teacher
	 * 
	 * @return
	 */

	public static File getTeacherDir() {
		// getExternalStoragePath ends with a separator, giving <external root>/LeXueYB/Teacher.
		// With no usable external storage the prefix is the separator alone, so the path starts at
		// the filesystem root.
		File dir = new File(getExternalStoragePath() + "LeXueYB/Teacher");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 获取当前用户在app根目录下的目录
	 * 
	 * /LeXueYB/Teacher/files/userID
	 * 
	 * @return
	 */

	private static File getUserDir() {
		// A new AppPreferences is made on each call, so the current user id is read each time and
		// a user switch moves later paths.
		AppPreferences pref = new AppPreferences(AppContext.sharedContext);
		String userID = pref.getUserId();
		// Result: <Teacher dir>/files/<userId>.
		File dir = new File(getTeacherFilesDir(), userID);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private static File getTeacherFilesDir() {
		File filesDir = new File(getTeacherDir(), "files");
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}
		return filesDir;
	}

	/**
	 * 获取app的存储目录
	 * 
	 * @return
	 */

	public static File getAppFilesDir() {
		File dir = new File(getFilesRootPath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 获取当前用户在app目录下的存储目录
	 * 
	 * @return
	 */

	private static File getUserAppFilesDir() {
		AppPreferences pref = new AppPreferences(AppContext.sharedContext);
		String userID = pref.getUserId();
		// Same per-user split, but under the app files root from getFilesRootPath.
		File dir = new File(getAppFilesDir(), userID);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 获取当前用户存储目录下的子目录
	 * 
	 * @param fileName
	 * @return
	 */

	public static File getUserFile(String fileName) {
		// fileName is created as a directory, not a file; getFeedbackFile and getSplashAdFile put
		// a file inside it.
		File dir = new File(getUserAppFilesDir(), fileName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 获取图片缓存目录
	 * 
	 * @return
	 */

	public static File getImageCacheDir() {
		return getCacheSubDir("imageCache");
	}

	/**
	 * 获取app的缓存目录
	 * 
	 * @param subDirName
	 * @return
	 */

	public static File getCacheSubDir(String subDirName) {
		File dir = new File(getCacheRootDir(), subDirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 获取意见反馈文件
	 * 
	 * @return
	 */

	public static File getFeedbackFile() {
		// Only the Feedback folder is created; feedback.json itself may not exist yet.
		return new File(getUserFile("Feedback"), "feedback.json");
	}
	/**
	 * 获取splash广告文件
	 * 
	 * @return
	 */
	public static File getSplashAdFile() {
		return new File(getUserFile("Advertisement"), "splash_screen_advertisement.json");
	}
	/**
	 * 获取异常日志存储目录
	 * 
	 * @return
	 */

	public static File getExceptionLogDir() {
		return getStorageSubDir("exceptionLog");
	}

	/**
	 * 获取crash日志存储文件
	 * 
	 * @return
	 * @throws IOException
	 */

	public static File getCrashLogFile() throws IOException {
		long now = ClockTimer.getClockMillis();
		// The name is the formatted timestamp plus ".cr.txt", so two crashes that format to the
		// same timestamp share one file.
		File file = new File(getExceptionLogDir(), TimeFormatter.getInstance().formatFileTimestamp(now) + ".cr" + ".txt");
		if (!file.exists()) {
			// createNewFile makes an empty file and may throw IOException, which propagates to the
			// caller.
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 获取工作日志目录
	 * 
	 * @return
	 */

	public static File getWorkLogDir() {
		return getStorageSubDir("workLog");
	}

	/**
	 * 获取工作日志文件
	 * 
	 * @return
	 */

	public static File getWorkLogFile() throws IOException {
		// The name comes from TimeFormatter.formatNow, so how often a new file starts follows that
		// format; an existing file with the same name is reused.
		File file = new File(getWorkLogDir(), TimeFormatter.getInstance().formatNow() + ".log" + ".txt");
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 获取存储子目录
	 * 
	 * @param subDirName
	 * @return
	 */

	public static File getStorageSubDir(String subDirName) {
		File dir;
		// With external storage mounted, the folder sits under the Teacher dir. Otherwise
		// Context.getDir returns a private app folder of that name.
		if (FileUtils.isExternalStorageMounted()) {
			dir = new File(getTeacherDir() + "/" + subDirName);
		} else {
			dir = context.getDir(subDirName, Context.MODE_PRIVATE);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 获取zego日志目录
	 * 
	 * @return
	 */

	public static File getZegoLogDir() {
		return getStorageSubDir("zegoLog");
	}

	/**
	 * 获取活动记录根目录
	 * 
	 * @return
	 */

	public static File getEventInfoDir() {
		// Always app-private, whatever the storage state.
		File file = AppContext.sharedContext.getDir("eventInfo", Context.MODE_PRIVATE);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取当前用户的活动记录目录
	 * 
	 * @return
	 */

	public static File getEventInfoUserDir() {
		AppPreferences pref = new AppPreferences(AppContext.sharedContext);
		// The folder name comes from a stored preference, not from the user id.
		String subDir = pref.getEventDirName();
		File file = new File(getEventInfoDir(), subDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 获取提交失败记录文件
	 * 
	 * @return
	 */

	public static File getFailedCommitFile() throws IOException {
		// failedCommit is created empty on first use.
		File file = new File(getEventInfoUserDir(), "failedCommit");
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 获取缓存根目录
	 * 
	 * @return
	 */

	public static File getCacheRootDir() {
		File dir = new File(getCacheRootPath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Only the cache root is created; the file is left to the caller.
	 */
	public static File getCacheFile(String fileName) {
		File dir = new File(getCacheRootDir(), fileName);
		return dir;
	}

	public static String getFilesRootPath() {
		File dir = null;
		// Falls back to internal files when external storage is not mounted or getExternalFilesDir
		// returns null, and logs the fallback.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
			dir = context.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = context.getFilesDir();
			AppLogger.info("UserDirHelper", "getFilePath " + dir);
		}
		return dir.getAbsolutePath();
	}

	public static String getCacheRootPath() {
		File dir = null;
		// Same choice as getFilesRootPath, but for the cache root.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
			AppLogger.info("UserDirHelper", "getCachePath " + dir);
		}
		return dir.getAbsolutePath();
	}
	

	/**
	 * 功 能: 获取外存路径 参 数: N/A 返 回:
	 * 
	 * @return 备 注: N/A
	 */

	public static String getExternalStoragePath() {
		String path = "";
		// "mounted" is the value of Environment.MEDIA_MOUNTED. When not mounted, an existing
		// external directory is still used; only when both tests fail is the result the separator
		// alone.
		if (Environment.getExternalStorageState().equals("mounted")) {
			path = Environment.getExternalStorageDirectory().getPath();
		} else {
			File extDir = Environment.getExternalStorageDirectory();
			if (extDir != null && extDir.exists()) {
				path = Environment.getExternalStorageDirectory().getPath();
			}
		}
		// The trailing separator lets callers append a relative name directly, as getTeacherDir
		// does.
		path += File.separator;
		return path;
	}

	public static File getTutorDir() {
		// Result: <Teacher dir>/files/<userId>/tutor.
		File dir = new File(getUserDir(), "tutor");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getTutorSubDir(String subDir) {
		File tutorDir = getTutorDir();
		File dir = new File(tutorDir, subDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getTutorFile(String subDir, String nameInTutorDir) {
		// Creates the tutor and subDir folders but not the file itself.
		File file = new File(getTutorSubDir(subDir), nameInTutorDir);
		return file;
	}

	/**
	 * 获取SD卡公共缓存地址 功 能: 参 数: N/A 返 回:
	 * 
	 * @return 备 注: N/A
	 */

	public static File getSdCacheDir() {
		// Returns null when external storage is not mounted, and does not create the folder.
		if (Environment.getExternalStorageState().equals("mounted")) {
			return new File(getTeacherDir() + "/cache");
		}
		return null;
	}

	public static File getHujiaoSaveDir() {
		if (Environment.getExternalStorageState().equals("mounted")) {
			return new File(getTeacherDir() + "/imageSave/hujiaolaoshi");
		}
		return null;
	}
}
