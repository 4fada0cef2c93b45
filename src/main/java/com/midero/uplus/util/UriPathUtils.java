/*
 * Turns a content or file URI into a filesystem path, or null when none can be found.
 * getPathFromUri chooses a branch by whether the URI is a document URI and by its authority.
 * Storage ids are joined to the external storage root. Download ids are used directly as a path or
 * looked up by number. Media ids choose the image, video or audio table. Table lookups go through
 * queryDataColumn, which reads the DATA column of the first row and returns null on no row or any
 * exception.
 */
package com.midero.uplus.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File paths of document URIs (the picker's storage, downloads and media providers).
 */
public class UriPathUtils {

	private static final String TAG = "UriPathUtils";

	/** The file path the URI stands for, or null when it has none. */
	public static String getPathFromUri(Context context, Uri uri) {
		if (context == null || uri == null) {
			return null;
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String authority = uri.getAuthority();
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.externalstorage.documents".equals(authority)) {
				String[] split = docId.split(":");
				// For an id such as "primary:Pictures/a.jpg", the part after the colon is appended
				// to the storage root; ids for any other volume give null.
				if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return null;
			}
			if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id carries the path after its four-character prefix, so
				// "raw:/storage/x.pdf" gives "/storage/x.pdf".
				if (docId.startsWith("raw:")) {
					return docId.substring(4);
				}
				// Any other download id must be numeric; otherwise parseLong throws and null is
				// returned.
				try {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return queryDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					AppLogger.warn(TAG, "getPathFromUri download id:" + docId);
					return null;
				}
			}
			if ("com.android.providers.media.documents".equals(authority)) {
				String[] split = docId.split(":");
				if (split.length < 2) {
					return null;
				}
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					return null;
				}
				// The second part of the id is the row _id, so "image:42" queries the images table
				// for row 42.
				return queryDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return queryDataColumn(context, uri, null, null);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String column = MediaStore.MediaColumns.DATA;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(column));
			}
		} catch (Exception e) {
			AppLogger.warn(TAG, "queryDataColumn " + uri + ":" + e.getMessage());
		} finally {
			// The finally block closes the cursor even when a value is returned from inside the
			// try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
