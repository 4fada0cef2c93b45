package com.midero.uplus.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: delete, touch, zip, save bitmaps, readable sizes.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";
	private static final int BUFFER_SIZE = 8192;

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean fileExists(String path) {
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	/** Deletes a file or an empty folder; true when it is gone afterwards. */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		boolean deleted = file.delete();
		if (!deleted) {
			AppLogger.warn(TAG, "deleteFile failed:" + file);
		}
		return deleted;
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		return deleteFile(file);
	}

	/** Creates the file when missing, else sets its modification time to now. */
	public static boolean touchFile(File file) {
		if (file == null) {
			return false;
		}
		try {
			if (!file.exists()) {
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				return file.createNewFile();
			}
			return file.setLastModified(System.currentTimeMillis());
		} catch (IOException e) {
			AppLogger.warn(TAG, "touchFile " + file + ":" + e.getMessage());
			return false;
		}
	}

	/** Writes the files, each under its own name, into a new zip file. */
	public static void zipFiles(File[] files, File zipFile) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			if (files != null) {
				for (File file : files) {
					if (file != null && file.isFile()) {
						addEntry(out, file, file.getName());
					}
				}
			}
		} finally {
			out.close();
		}
	}

	/** Writes the folder's files, with their paths below the folder, into a new zip file. */
	public static void zipDirectory(File dir, File zipFile) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			addDirectory(out, dir, "");
		} finally {
			out.close();
		}
	}

	private static void addDirectory(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addDirectory(out, child, name + "/");
			} else {
				addEntry(out, child, name);
			}
		}
	}

	private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		out.putNextEntry(entry);
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/** Compresses the bitmap into the file; false when it could not be written. */
	public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null || file == null) {
			return false;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			return bitmap.compress(format == null ? Bitmap.CompressFormat.JPEG : format, quality, out);
		} catch (IOException e) {
			AppLogger.warn(TAG, "saveBitmap " + file + ":" + e.getMessage());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					AppLogger.warn(TAG, "saveBitmap close:" + e.getMessage());
				}
			}
		}
	}

	/** A byte count for people: "512B", "1.5KB", "2.25MB", "1.1GB"; negative sizes give "0B". */
	public static String formatFileSize(long size) {
		if (size <= 0) {
			return "0B";
		}
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		}
		if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		}
		if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	public static String formatSize(long size) {
		return formatFileSize(size);
	}
}
