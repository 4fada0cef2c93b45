/*
 * Scheme and host, read once from string resources at class initialisation, that a deep-link URI
 * must match.
 */
package com.midero.uplus.openactivity;

import com.midero.teaching.R;
import com.midero.uplus.util.ResourceCache;

public class OpenActivityConfig {
	
	public static final String urlScheme = ResourceCache.getString(R.string.open_activity_url_scheme);
	public static final String urlHost = ResourceCache.getString(R.string.open_activity_url_host);
}
