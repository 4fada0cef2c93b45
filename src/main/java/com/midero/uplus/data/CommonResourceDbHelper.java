/*
 * Opens the shared "common_resources.db" file at schema version 1; onCreate creates no tables and
 * onUpgrade only logs the old and new version numbers, so this helper never alters the schema.
 */
package com.midero.uplus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.midero.uplus.util.AppLogger;

public class CommonResourceDbHelper extends SQLiteOpenHelper {
    private static final String TAG = CommonResourceDbHelper.class.getSimpleName();

    public CommonResourceDbHelper(Context context) {
        super(context, "common_resources.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        AppLogger.info(TAG, "onUpgrade oldVersion = " + oldVersion + ",newVersion = "
                + newVersion);

    }

}
