/*
 * Caches child-view lookups by id in a SparseArray stored as the root view's tag, so repeated
 * finds on one root skip findViewById.
 */
package com.midero.uplus.widget;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findCachedView(int id, View rootView) {
		// The root's tag must be empty or already this cache. Any other tag object fails the cast.
		SparseArray<View> cachedViews = (SparseArray<View>) rootView.getTag();
		if (cachedViews == null) {
			cachedViews = new SparseArray<View>();
			rootView.setTag(cachedViews);
		}
		View result = cachedViews.get(id);
		// A null entry triggers a fresh lookup on every call.
		if (result == null) {
			result = rootView.findViewById(id);
			cachedViews.put(id, result);
		}
		return (T) result;
	}
}
