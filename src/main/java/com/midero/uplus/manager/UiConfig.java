/*
 * Lazy singleton that exposes a mode number, read from the stored subject id when the instance is
 * built. loadMode is called only from the constructor, so later changes to the preference are not
 * reflected until release of the process.
 */
package com.midero.uplus.manager;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.data.AppPreferences;

public class UiConfig {
    private static UiConfig instance;
    private int cachedMode = -1;
    private int mode;
    private AppPreferences preferences = new AppPreferences(AppContext.sharedContext);

    private UiConfig() {
        loadMode();
    }

    private void loadMode() {
        mode = preferences.getSubjectId();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized UiConfig getInstance() {
        if (instance == null) {
            instance = new UiConfig();
        }
        return instance;
    }

    public int getMode() {
        return mode;
    }

}
