/*
 * Gives static access to the application context held by AppContext, plus small helpers built on
 * it.
 */
package com.midero.uplus.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.midero.teaching.activity.AppContext;

/**
 * @category 上下文工具类.
 */
public class ContextUtils {
    /**
     * 获取应用上下文
     */
    public static Context getAppContext() {
        return AppContext.getInstance();
    }

    /**
     * 获取应用资源.
     *
     * @return
     */
    public static Resources getAppResources() {
        return AppContext.getInstance().getResources();
    }


    /**
     * dp转换为px.
     *
     * @param dp
     * @return
     */
    public static int dpToPx(int dp) {
        // Adds 0.5 before truncating so the result rounds to the nearest pixel: density 1.5 and 3
        // dp give 4.5 + 0.5 = 5 px.
        return (int) (getAppResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public static View inflateView(int layoutResId) {
        Context context = getAppContext();
        // Inflated with the application context and no parent, so layout parameters on the root
        // are not applied until the view is added to a parent.
        View contentView = View.inflate(context, layoutResId, null);
        return contentView;
    }
}
