/*
 * Deletes stale files from the app's cache and log directories and removes directories listed as
 * obsolete. deleteExpiredFiles gives the image cache a one-hour age limit and the cache root and
 * three log directories a one-week limit, all through the recursive cleanFilesOlderThan.
 * deleteInvalidPaths builds a fixed list of InvalidPath entries and deletes each one that exists,
 * subject to a version-code check. One lazily created instance is handed out under a class-level
 * lock.
 */
package com.midero.uplus.util;

import com.midero.uplus.manager.UserDirHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class CacheCleaner {

	private static CacheCleaner instance;
	public static int appVersionCode = DeviceInfo.getVersionCode();

	private CacheCleaner() {
	}

	public static synchronized CacheCleaner getInstance() {
		if (instance == null) {
			instance = new CacheCleaner();
		}
		return instance;
	}

	public void deleteExpiredFiles() {
		File imgCacheDir = UserDirHelper.getImageCacheDir();
		File cacheDir = UserDirHelper.getCacheRootDir();
		File logDir = UserDirHelper.getWorkLogDir();
		File exceptionDir = UserDirHelper.getExceptionLogDir();
		File zegoLogDir = UserDirHelper.getZegoLogDir();
		cleanFilesOlderThanHour(imgCacheDir);
		cleanFilesOlderThanWeek(cacheDir);
		cleanFilesOlderThanWeek(logDir);
		cleanFilesOlderThanWeek(exceptionDir);
		cleanFilesOlderThanWeek(zegoLogDir);
	}

	private void cleanFilesOlderThanHour(File dir) {
		cleanFilesOlderThan(dir, 60 * 60L * 1000L);
	}

	private void cleanFilesOlderThanWeek(File dir) {
		cleanFilesOlderThan(dir, 7 * 24 * 60 * 60L * 1000L);
	}

	/**
	 * Files are chosen inside the FilenameFilter. A non-empty subdirectory is swept recursively
	 * while the parent is listed. Directories are never returned, so they are never deleted. A
	 * plain file is returned for deletion when it is at least expireMillis old, or when it is zero
	 * bytes and not a log file. A null listing, as for a missing directory, deletes nothing.
	 */
	private void cleanFilesOlderThan(File dir, final long expireMillis) {
		File[] files = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				boolean needDelete = false;
				File file = new File(dir.getAbsolutePath() + File.separatorChar
						+ filename);
				if (file.isDirectory()) {
					if (file.listFiles().length > 0) {
						cleanFilesOlderThan(file, expireMillis);
					}
				} else {
					needDelete = true;
				}
				if (needDelete) {
					// With the one-hour limit of 3,600,000 ms, a file modified 59 minutes ago is
					// kept unless it is empty, while one modified 61 minutes ago is deleted.
					boolean isExpired = (System.currentTimeMillis() - file
							.lastModified()) >= expireMillis;
					boolean isEmptyAndNotLogFile = (file.length() == 0)
							&& !AppLogger.isLogFile(file);
					if (isExpired || isEmptyAndNotLogFile) {
						return true;
					}
				}
				return false;
			}
		});
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
	// 删除无效的目录
	public void deleteInvalidPaths () {
		AppLogger.info("FileManager", "deleteInvalidPath");
		List<InvalidPath> invalidPaths = new ArrayList<InvalidPath> ();
		InvalidPath detectionPath = new InvalidPath (UserDirHelper.getExternalStoragePath() + "MideRo");
		InvalidPath op = new InvalidPath (UserDirHelper.getUserFile("tutor").getAbsolutePath());
		InvalidPath  highQualityDIr= new InvalidPath(UserDirHelper.getCacheSubDir("HighQualityImgDir").getAbsolutePath());
		invalidPaths.add(detectionPath);
		invalidPaths.add(op);
		invalidPaths.add(highQualityDIr);
		int curVersion = DeviceInfo.getVersionCode ();
		for (InvalidPath ipath : invalidPaths) {
			if (curVersion < detectionPath.startVersion || curVersion >= detectionPath.endVersion) {
				continue;
			}
			File dir = new File (ipath.path);
			if (dir != null && dir.exists()) {
				FileUtils.deleteRecursively(dir);
				AppLogger.info("FileManager", "deleteInvalidPath : " + ipath);
			}
		}
	}
	
	/**
	 * deleteInvalidPaths checks the current version code against a half-open range from
	 * startVersion up to endVersion. The defaults of 0 and Integer.MAX_VALUE span every
	 * non-negative code.
	 */
	public class InvalidPath {
		/**
		 * 无效目录对应的绝对路径
		 */
		private String path;
		/**
		 * 此path无效的开始版本
		 */
		private int startVersion = 0;
		/**
		 * 此path无效的结束版本
		 */
		private int endVersion = Integer.MAX_VALUE;
		public InvalidPath (String path) {
			this.path = path;
		}
		@Override
		public String toString() {
			return "InvalidPath [path=" + path + ", startVersion="
					+ startVersion + ", endVersion=" + endVersion + "]";
		}
		
	}
}
