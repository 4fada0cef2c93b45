/*
 * Loads the operation actions saved as favourites for one phase from the user database, most
 * recent favour time first, turning each row into an OperationAction through fromCursor.
 */
package com.midero.uplus.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.midero.uplus.model.OperationAction;
import com.midero.uplus.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class OperationActionDao {
    private static final String TAG = OperationActionDao.class.getSimpleName();
    private SQLiteDatabase database;

    public OperationActionDao(SQLiteDatabase database) {
        this.database = database;
    }

    public List<OperationAction> getFavorOperationActions(int phaseId) {
        // The phase id is passed as text for the "phase_id = ?" selection.
        String[] selectionArgs = {phaseId + ""};
        Cursor cursor = database.query("operation_action", null, "phase_id = ?", selectionArgs, null, null, "favor_time DESC ");
        // The row count presizes the list, which holds exactly that many entries after the loop.
        int count = cursor.getCount();
        List<OperationAction> actions = new ArrayList<OperationAction>(count);
        while(cursor.moveToNext()){
            actions.add(fromCursor(cursor));
        }
        cursor.close();
        AppLogger.debug(TAG, "getFavorOperationAction actions:" + actions);
        return actions;
    }

    /**
     * Reads four columns from whatever row the cursor is on; the caller positions the cursor and
     * keeps ownership of it.
     */
    public static OperationAction fromCursor(Cursor cursor){
        OperationAction operationAction = new OperationAction();
        operationAction.setActivityId(cursor.getString(cursor.getColumnIndex("activity_id")));
        operationAction.setActivityName(cursor.getString(cursor.getColumnIndex("activity_name")));
        operationAction.setClientBanner(cursor.getString(cursor.getColumnIndex("client_banner")));
        operationAction.setLinkAddress(cursor.getString(cursor.getColumnIndex("link_address")));
        return operationAction;
    }
}
