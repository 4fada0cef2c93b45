/*
 * Wraps one Resources instance set through setResources, which must run before any getter, or the
 * getters fail on the null field. Colors and strings are kept in strong maps for the life of the
 * process, and a later setResources does not clear them. Drawables are held through weak
 * references that clear once nothing else holds the drawable, and the remaining lookups go
 * straight to Resources.
 */
package com.midero.uplus.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 资源缓存.
 */
public class ResourceCache {
    private static Map<Integer, Integer> colorCache = new HashMap<Integer, Integer>();
    private static Map<Integer, String> stringCache = new HashMap<Integer, String>();
    private static Map<Integer, WeakReference<Object>> drawableCache = new HashMap<Integer, WeakReference<Object>>();
    private static Map<Integer, String[]> stringArrayCache = new HashMap<Integer, String[]>();
    private static Resources resources;

    public static void setResources(Resources resources) {
        ResourceCache.resources = resources;
    }

    public static String[] getStringArray(int id) {
        // Read through on every call; string arrays are not cached.
        return resources.getStringArray(id);
    }

    public static int getColor(int id) {
        Integer color = colorCache.get(id);
        if(color == null) {
            color = resources.getColor(id);
            colorCache.put(id, color);
        }
        return color;
    }

    public static String getString(int id) {
        String str = stringCache.get(id);
        if(str == null) {
            str = resources.getString(id);
            stringCache.put(id, str);
        }
        return str;
    }

    public static Drawable getCachedDrawable(int id) {
        Drawable drawable = null;
        // Ids of 0 or below return null without touching Resources.
        if(id > 0) {
            Object cachedRef = getCachedReference(drawableCache, id);
            if(cachedRef != null) {
                drawable = (Drawable) cachedRef;
            } else {
                drawable = resources.getDrawable(id);
                // Every caller with the same id gets this one Drawable instance while it stays
                // reachable.
                putCachedReference(drawableCache, id, drawable);
            }
        }
        return drawable;
    }

    public static Drawable getDrawable(int id, boolean cached) {
        return resources.getDrawable(id);
    }

    private static Object getCachedReference(Map<Integer, WeakReference<Object>> cache, int id) {
        Object target = null;
        WeakReference<Object> ref = cache.get(id);
        if(ref != null) {
            // A cleared reference is removed on lookup and null is returned, so the caller reloads
            // the drawable and stores a fresh reference.
            target = ref.get();
            if(target == null)
                cache.remove(id);
        }
        return target;
    }

    private static void putCachedReference(Map<Integer, WeakReference<Object>> cache, int id, Object target) {
        WeakReference<Object> ref = new WeakReference<Object>(target);
        cache.put(id, ref);
    }

    public static float getDimension(int id) {
        return resources.getDimension(id);
    }
}
