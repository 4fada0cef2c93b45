/*
 * Reads rows of the area table into Area objects, either the children of one parent or the rows
 * with chosen ids, from a database handed in by the caller. Both queries map the same seven
 * columns in the same way and return an empty list when no row matches or the cursor is null.
 */
package com.midero.uplus.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.midero.uplus.model.Area;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.List;

public class AreaDao {

    /**
     * Supplied by the caller; this class opens and closes only the cursors it creates, never the
     * database.
     */
    private SQLiteDatabase database;

    public AreaDao(SQLiteDatabase database) {
        this.database = database;
    }

    public List<Area> queryAreasByParentId(String parentId) {
        String sql = "SELECT * FROM area where parentId = ?";
        // The parent id is bound as a query argument rather than spliced into the SQL text.
        Cursor cursor = database.rawQuery(sql, new String[]{
                parentId});
        List<Area> resultList = new ArrayList<Area>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Area area = new Area();
                // Column indexes are looked up again for every row; getColumnIndex gives -1 for a
                // column the result lacks, and reading at -1 throws.
                area.setAreaId(cursor.getInt(cursor.getColumnIndex("areaId")));
                area.setAreaLevel(cursor.getInt(cursor
                        .getColumnIndex("areaLevel")));
                area.setAreaName(cursor.getString(cursor
                        .getColumnIndex("areaName")));
                area.setAreaNum(cursor.getString(cursor
                        .getColumnIndex("areaNum")));
                area.setAreaOrder(cursor.getInt(cursor
                        .getColumnIndex("areaOrder")));
                area.setParentId(cursor.getInt(cursor
                        .getColumnIndex("parentId")));
                area.setAreaPostcode(cursor.getString(cursor
                        .getColumnIndex("areaPostcode")));
                resultList.add(area);
            }
            // Closed once every row has been copied, so the returned list keeps no link to the
            // cursor.
            cursor.close();
        }
        return resultList;
    }

    public List<Area> queryAreasByIds(String[] areaIds) {
        // The ids are not bound as arguments: UplusUtils.joinQuotedStrings turns the array into
        // the text inside the IN list, which rawQuery then runs as written.
        String sql = "SELECT * FROM area where areaId in (" + UplusUtils.joinQuotedStrings(areaIds) + ") ";
        Cursor cursor = database.rawQuery(sql, null);
        List<Area> resultList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Area area = new Area();
                area.setAreaId(cursor.getInt(cursor.getColumnIndex("areaId")));
                area.setAreaLevel(cursor.getInt(cursor
                        .getColumnIndex("areaLevel")));
                area.setAreaName(cursor.getString(cursor
                        .getColumnIndex("areaName")));
                area.setAreaNum(cursor.getString(cursor
                        .getColumnIndex("areaNum")));
                area.setAreaOrder(cursor.getInt(cursor
                        .getColumnIndex("areaOrder")));
                area.setParentId(cursor.getInt(cursor
                        .getColumnIndex("parentId")));
                area.setAreaPostcode(cursor.getString(cursor
                        .getColumnIndex("areaPostcode")));
                resultList.add(area);
            }
            cursor.close();
        }
        return resultList;
    }

}
