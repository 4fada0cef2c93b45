package com.midero.uplus.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The user's settings kept in the user database, one value a name (table "setting", made on first
 * use).
 */
public class SettingDao {
    private SQLiteDatabase database;

    public SettingDao(SQLiteDatabase database) {
        this.database = database;
        database.execSQL("CREATE TABLE IF NOT EXISTS setting (name TEXT PRIMARY KEY, value TEXT)");
    }

    /** When the promotions page was last opened (ms). */
    public void saveLastPromotionTime(long time) {
        ContentValues values = new ContentValues();
        values.put("name", "last_promotion_time");
        values.put("value", String.valueOf(time));
        database.insertWithOnConflict("setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
