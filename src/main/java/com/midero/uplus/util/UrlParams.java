/*
 * Builds UTF-8 form-encoded query strings from a map and appends them to URLs.
 */
package com.midero.uplus.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class UrlParams {

	private static final String tag = UrlParams.class.getSimpleName();

	/**
	 * A null or empty map, as judged by isMapEmpty, yields an empty string; otherwise pair order
	 * follows the map's key iteration.
	 */
	public static String buildQueryString(Map<String, String> params) {
		String result = "";
		if (!UplusUtils.isMapEmpty(params)) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			Set<String> keys = params.keySet();
			for (String key : keys) {
				String value = params.get(key);
				NameValuePair nameValuePair = new BasicNameValuePair(key, value);
				pairs.add(nameValuePair);
			}
			result = URLEncodedUtils.format(pairs, HTTP.UTF_8);
		}
		return result;
	}

	/**
	 * Uses & when the URL already contains ?, and ? otherwise, so a/b?x=1 plus y=2 gives
	 * a/b?x=1&y=2. An empty URL or an empty query returns the URL unchanged.
	 */
	public static String appendQueryParams(String url, Map<String, String> params) {
		if (!TextUtils.isEmpty(url)) {
			String query = buildQueryString(params);
			if (!TextUtils.isEmpty(query)) {
				int questionPos = url.indexOf('?');
				if (questionPos < 0) {
					url = url + "?";
				} else {
					url = url + "&";
				}
				
				url = url + query;
			}
		}
		AppLogger.debug(tag, "getUrlWithParams url:" + url);
		return url;
	}
}
