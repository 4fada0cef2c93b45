/*
 * Holds the app's open SQLite connections and hands out DAOs bound to them. User data lives in a
 * database named after the stored user id and is reopened when that id changes; area and exam
 * point data come through two separate connections to the common resource file. setContext must be
 * called before any getter, because every database and the user id lookup use that context.
 */
package com.midero.uplus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.midero.uplus.util.AppLogger;

public class DaoManager {
    private static DaoManager INSTANCE;

    private SQLiteDatabase extraDatabase;
    private SQLiteDatabase userDatabase;
    private SQLiteOpenHelper userDbHelper;
    private SQLiteDatabase areaDatabase;
    private SQLiteDatabase examPointDatabase;

    static {
        // Built eagerly when the class loads, so getInstance never returns null.
        INSTANCE = new DaoManager();
    }

    public static synchronized DaoManager getInstance() {
        return INSTANCE;
    }

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public String getDbName() {
        AppPreferences appPreferences = new AppPreferences(context);
        return "db_" + appPreferences.getUserId();
    }

    public synchronized SQLiteDatabase getUserDatabase() {
        // The null test runs first, so the cast and name comparison happen only while a database
        // is open. With "db_42" open and the stored id now "43", getDbName gives "db_43", the
        // names differ and the database is reopened.
        boolean accountChange=userDatabase == null || !((UPlusDbHelper)userDbHelper).getDbName().equals(getDbName());
        if (accountChange) {
        	if(userDatabase==null){
        		AppLogger.info("DaoManager", "userDB = null");
        	}else{
        		AppLogger.info("DaoManager", "userDB name not equals");
        	}
            // The previous helper is closed before a new one replaces it, releasing the former
            // account's connection.
            if (userDbHelper != null) {
                userDbHelper.close();
            }
            userDbHelper = new UPlusDbHelper(context, getDbName());
            userDatabase = userDbHelper.getWritableDatabase();
        }
        return userDatabase;
    }

    private synchronized SQLiteDatabase getExamPointDatabase() {
        if (examPointDatabase == null) {
            // Each of these two getters lazily opens its own connection through a new
            // CommonResourceDbHelper, so exam point and area queries use separate handles to the
            // same file.
            examPointDatabase = new CommonResourceDbHelper(context).getWritableDatabase();
        }
        return examPointDatabase;
    }

    private synchronized SQLiteDatabase getAreaDatabase() {
        if (areaDatabase == null) {
            areaDatabase = new CommonResourceDbHelper(context).getWritableDatabase();
        }
        return areaDatabase;
    }

    /**
     * Leaves userDbHelper open; the next getUserDatabase sees the null field, closes that helper
     * and opens a fresh one.
     */
    public void closeUserDatabase() {
        if (null != userDatabase && userDatabase.isOpen()) {
            userDatabase.close();
            userDatabase = null;
        }
    }

    public void closeExamPointDatabase() {
        if (null != examPointDatabase && examPointDatabase.isOpen()) {
            examPointDatabase.close();
            examPointDatabase = null;
        }
    }

    public void closeAreaDatabase() {
        if (null != areaDatabase && areaDatabase.isOpen()) {
            areaDatabase.close();
            areaDatabase = null;
        }
    }

    public void closeExtraDatabase() {
        if (null != extraDatabase && extraDatabase.isOpen()) {
            extraDatabase.close();
            extraDatabase = null;
        }
    }

    /**
     * Each DAO getter builds a new DAO around the cached connection, so DAOs hold no state beyond
     * that handle.
     */
    public AreaDao getAreaDao(){
        return new AreaDao(getAreaDatabase());
    }
    
    public UserInfoDao getUserDatabaseDao() {
        return new UserInfoDao(getUserDatabase());
    }

    public TeacherAuthDao getTeacherAuthDao() {
        return new TeacherAuthDao(getUserDatabase());
    }

    public ExamPointDao getExamPointDao() {
        return new ExamPointDao(getExamPointDatabase());
    }

    public OperationActionDao getOperationActionDao() {
        return new OperationActionDao(getUserDatabase());
    }

    public SettingDao getSettingDao() {
        return new SettingDao(getUserDatabase());
    }

}
