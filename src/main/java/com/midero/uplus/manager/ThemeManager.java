/*
 * Chooses the activity theme style from the stored background type, which the constructor reads
 * once. The Holder class creates the single instance the first time getInstance is called, relying
 * on class initialization, so later preference changes are not seen by it.
 */
package com.midero.uplus.manager;

import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.uplus.data.AppPreferences;

public class ThemeManager {
    private String themeMode = "day_mode";
    private AppPreferences preferences = new AppPreferences(AppContext.sharedContext);

    private ThemeManager() {
        themeMode = preferences.getBgType();
    }

    public static ThemeManager getInstance() {
        return Holder.instance;
    }

    /**
     * Any value other than "night_mode", null included, gives DayTheme.
     */
    public int getThemeResId() {
        int resId = 0;
        if ("day_mode".equals(themeMode)) {
            resId = R.style.DayTheme;
        } else if ("night_mode".equals(themeMode)) {
            resId = R.style.NightTheme;
        } else {
            resId = R.style.DayTheme;
        }
        return resId;
    }

    private static class Holder {
        public static ThemeManager instance = new ThemeManager();
    }
}
