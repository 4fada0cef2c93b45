/*
 * Creates and migrates the app's SQLite store of two tables, user_account and teacher_auth_msg,
 * through Android's SQLiteOpenHelper. The helper opens the named database at schema version 3. On
 * a new file, onCreate builds both tables with every column at once. On an older file, onUpgrade
 * adds only the columns that file's version lacks. The CREATE statements and the ALTER steps must
 * stay in agreement, so that a fresh install and an upgraded install end with the same column
 * names.
 */
package com.midero.uplus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.midero.uplus.util.AppLogger;

public class UPlusDbHelper extends SQLiteOpenHelper {

    private String dbName;
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes the next open call onUpgrade
     * with the stored version, so each raise needs a matching oldVersion branch there.
     */
    private static int DATABASE_VERSION = 3;
    private Context context;

    /**
     * The superclass opens the file on the first getReadableDatabase or getWritableDatabase call.
     * The constructor itself only records the name and logs the version.
     */
    public UPlusDbHelper(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
        this.dbName = dbName;
        this.context = context;
        AppLogger.info("UPlusDbHelper", "DATABASE_VERSION:" + DATABASE_VERSION);

    }

    /**
     * Runs only when the file has no schema yet. Both tables get all version-3 columns directly,
     * so none of the ALTER steps apply to a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        createUserAccountTable(database);
        createTeacherAuthTable(database);
    }

    private void createUserAccountTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE user_account (accountId TEXT PRIMARY KEY ,account TEXT,accountType INTEGER, thirdPartyId TEXT,pwd TEXT, identityType INTEGER DEFAULT 0,userName TEXT, sex INTEGER default -1, headPortraitUrl TEXT, qq TEXT, phoneNum TEXT, eMail TEXT, phaseId INTEGER DEFAULT 141,phaseName TEXT, gradeId INTEGER, gradeName TEXT, schoolId INTEGER, schoolName TEXT, cityName TEXT, cityId TEXT, accountState INTEGER,createTime INTEGER,lastLoginTime INTEGER,loginTimes INTEGER,parentPhoneNum TEXT,parentEMail TEXT,lastName TEXT,teachingAge INTEGER,subjectId INTEGER,authStatus INTEGER,teachingFeature TEXT,trial INTEGER,internship INTEGER,internship_count INTEGER,info_check_reason TEXT,internship_duration INTEGER,exam_count INTEGER,auth_reason TEXT,info_check_status INTEGER );");
    }

    private void createTeacherAuthTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS teacher_auth_msg (account TEXT PRIMARY KEY , auth_status INTEGER, phase_id INTEGER, phase_id_check INTEGER, school_id INTEGER, school_id_check INTEGER, subject_id INTEGER, subject_id_check INTEGER, photo_path TEXT, photo_path_check INTEGER, certification_path TEXT, certification_path_check INTEGER, id_card_path TEXT, id_card_path_check INTEGER, id_number TEXT, id_number_check INTEGER, work_year INTEGER, work_year_check INTEGER, work_begin_year INTEGER, phase TEXT, subject TEXT, school TEXT, reason TEXT, area_id TEXT, info_check_status INTEGER,internship INTEGER,internship_count INTEGER,info_check_reason TEXT,internship_duration INTEGER,exam_count INTEGER );");
    }

    /**
     * Step from version 1 to 2 for teacher_auth_msg.
     */
    private void addAreaIdColumn(SQLiteDatabase database) {
        if (database != null) {
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN area_id INTEGER");
        }
    }

    /**
     * Step from version 2 to 3 for teacher_auth_msg. ALTER TABLE ADD COLUMN throws if the column
     * already exists, so these statements may run only on a file that lacks them. The oldVersion
     * checks in onUpgrade ensure that.
     */
    private void addTeacherAuthColumns(SQLiteDatabase database) {
        if (database != null) {
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN id_number TEXT");
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN id_number_check INTEGER");
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN work_begin_year INTEGER");
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN info_check_status INTEGER");
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN info_check_reason TEXT");
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN internship INTEGER");
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN internship_count INTEGER");
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN internship_duration INTEGER");
            database.execSQL("ALTER TABLE teacher_auth_msg ADD COLUMN exam_count INTEGER");
        }
    }

    /**
     * Step from version 2 to 3 for user_account. It adds the same columns that UserInfoDao writes
     * in toContentValues and reads in fillUserInfo.
     */
    private void addUserAccountColumns(SQLiteDatabase database) {
        if (database != null) {
            database.execSQL("ALTER TABLE user_account ADD COLUMN internship INTEGER");
            database.execSQL("ALTER TABLE user_account ADD COLUMN internship_count INTEGER");
            database.execSQL("ALTER TABLE user_account ADD COLUMN internship_duration INTEGER");
            database.execSQL("ALTER TABLE user_account ADD COLUMN exam_count INTEGER");
            database.execSQL("ALTER TABLE user_account ADD COLUMN info_check_status INTEGER");
            database.execSQL("ALTER TABLE user_account ADD COLUMN info_check_reason TEXT");
            database.execSQL("ALTER TABLE user_account ADD COLUMN auth_reason TEXT");
        }
    }

    /**
     * The branches are cumulative and ordered oldest first. For example, a file at version 1 gets
     * oldVersion 1, so both branches run: area_id is added first, then the version-3 columns. A
     * file at version 2 skips the first branch and runs only the second.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        AppLogger.info("UPlusDbHelper", "oldVersion:" + oldVersion + ",newVersion:" + newVersion);
        // Apply every schema step newer than the installed version
        if (oldVersion < 2) {
            addAreaIdColumn(database);
        }
        if (oldVersion < 3) {
            addTeacherAuthColumns(database);
            addUserAccountColumns(database);
        }
        // Stores newVersion in the file's user_version, so later opens see the current schema and
        // skip these steps.
        database.setVersion(newVersion);
    }

    /**
     * Returns the name passed to the constructor as given.
     */
    public String getDbName() {
        return dbName;
    }
}
