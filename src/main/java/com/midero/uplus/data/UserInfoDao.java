/*
 * Reads and writes one row per account in the user_account table, keyed by accountId, through an
 * SQLiteDatabase supplied by the caller. Whole profiles go in through replaceUserInfo, which turns
 * a UserInfo into column values with toContentValues. They come back through getUserInfo, which
 * rebuilds a UserInfo with fillUserInfo. The single-column update methods only change a row that
 * already exists. The trial value has its own getter and setter, which share the instance lock.
 */
package com.midero.uplus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.midero.uplus.util.AppLogger;
import com.midero.uplus.model.UserInfo;

public class UserInfoDao {

    /**
     * This class neither opens nor closes the database; the caller owns its lifetime.
     */
    private SQLiteDatabase db;

    public UserInfoDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Maps each UserInfo getter to its column. Several names differ between model and table:
     * openId to thirdPartyId, encryptPwd to pwd, studyPhase to phaseId, grade to gradeName, and
     * teachingSubject to subjectId. fillUserInfo must use the same pairs in reverse, or a field
     * comes back in the wrong place.
     */
    private ContentValues toContentValues(UserInfo userInfo) {
        ContentValues values = new ContentValues();
        values.put("accountId", userInfo.getAccountId());
        values.put("account", userInfo.getAccount());
        values.put("accountType", userInfo.getAccountType());
        values.put("thirdPartyId", userInfo.getOpenId());
        values.put("pwd", userInfo.getEncryptPwd());
        values.put("identityType", userInfo.getIdentityType());
        values.put("userName", userInfo.getUserName());
        values.put("sex", userInfo.getSex());
        values.put("headPortraitUrl", userInfo.getHeadPortraitUrl());
        values.put("qq", userInfo.getQq());
        values.put("phoneNum", userInfo.getPhoneNum());
        values.put("eMail", userInfo.geteMail());
        values.put("phaseId", userInfo.getStudyPhase());
        values.put("phaseName", userInfo.getPhaseName());
        values.put("gradeId", userInfo.getGradeId());
        values.put("gradeName", userInfo.getGrade());
        values.put("schoolId", userInfo.getSchoolId());
        values.put("schoolName", userInfo.getSchoolName());
        values.put("cityId", userInfo.getCityId());
        values.put("cityName", userInfo.getCityName());
        values.put("accountState", userInfo.getAccountState());
        values.put("createTime", userInfo.getCreateTime());
        values.put("lastLoginTime", userInfo.getLastLoginTime());
        values.put("loginTimes", userInfo.getLoginTimes());
        values.put("parentPhoneNum", userInfo.getParentPhoneNum());
        values.put("parentEMail", userInfo.getParentEMail());
        values.put("lastName", userInfo.getLastName());
        values.put("teachingAge", userInfo.getTeachingAge());
        values.put("authStatus", userInfo.getAuthStatus());
        values.put("subjectId", userInfo.getTeachingSubject());
        values.put("teachingFeature", userInfo.getTeachingFeature());
        values.put("trial", userInfo.getTrial());
        values.put("internship", userInfo.getInternship());
        values.put("internship_count", userInfo.getInternshipCount());
        values.put("internship_duration", userInfo.getInternshipDuration());
        values.put("exam_count", userInfo.getExamCount());
        values.put("info_check_status", userInfo.getInfoCheckStatus());
        values.put("info_check_reason", userInfo.getInfoCheckReason());
        values.put("auth_reason", userInfo.getAuthReason());
        return values;
    }

    /**
     * replace runs INSERT OR REPLACE. Because accountId is the primary key, an existing row with
     * the same id is deleted and the new row inserted, so every column is rewritten from userInfo,
     * null fields included. An unseen id adds a new row. The row id that replace returns is not
     * used.
     */
    public void replaceUserInfo(UserInfo userInfo) {
        AppLogger.debug("UserInfoDao", "replaceUserInfo:" + userInfo);
        ContentValues values = toContentValues(userInfo);
        db.replace("user_account", null, values);
    }

    /**
     * Does nothing when either argument is null or empty, so this method cannot clear a URL. When
     * no row has this accountId, the update changes nothing.
     */
    public void updateHeadPortraitUrl(String accountId, String headPortraitUrl) {
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(headPortraitUrl)) {
            ContentValues values = new ContentValues();
            values.put("headPortraitUrl", headPortraitUrl);
            db.update("user_account", values, "accountId = ?", new String[]{accountId});
        }
    }

    /**
     * Same guard as updateHeadPortraitUrl: a null or empty id or number skips the write.
     */
    public void updatePhoneNum(String accountId, String phoneNum) {
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(phoneNum)) {
            ContentValues values = new ContentValues();
            values.put("phoneNum", phoneNum);
            db.update("user_account", values, "accountId = ?", new String[]{accountId});
        }
    }

    /**
     * A trial of 0 is refused and only logged; any other value, negative included, is written. The
     * method is synchronized on this DAO together with getTrial, so the two do not interleave on
     * the same instance. Writes through replaceUserInfo or update are not covered by this lock.
     */
    public synchronized void updateTrial(String accountId, int trial) {
        if (trial == 0) {
            AppLogger.debug("UserInfoDao", "User Trial is not allow to set 0!");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("trial", trial);
        db.update("user_account", values, "accountId = ?", new String[]{accountId});
    }

    /**
     * Writes the given columns into the stored row of accountId (the settings screens change the
     * account and its type this way); no row is created.
     */
    public void update(ContentValues values, String accountId) {
        // Only the columns present in values change; all others keep their stored values. Keys in
        // values must be table column names, such as "account" or "accountType", not UserInfo
        // field names.
        db.update("user_account", values, "accountId = ?", new String[]{accountId});
    }

    /**
     * Removes the stored row of accountId (an account deleted from the settings screens).
     */
    public void deleteUser(String accountId) {
        // Deletes at most one row, since accountId is the primary key.
        db.delete("user_account", "accountId = ?", new String[]{accountId});
    }

    /**
     * Returns null when no row matches or the cursor is null. The loop keeps the last row read,
     * but the primary key on accountId allows at most one match.
     */
    public UserInfo getUserInfo(String accountId) {
        Cursor cursor = db.rawQuery("SELECT * FROM user_account where accountId = ?", new String[]{accountId});
        UserInfo userInfo = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                userInfo = new UserInfo();
                fillUserInfo(userInfo, cursor);
            }
            cursor.close();
        }
        AppLogger.debug("UserInfoDao", "getUserInfo id:" + accountId + ",userInfo:" + userInfo);
        return userInfo;
    }

    /**
     * Returns 0 when no row matches, which is the same value that updateTrial refuses to store.
     */
    public synchronized int getTrial(String accountId) {
        Cursor cursor = db.rawQuery("SELECT trial FROM user_account where accountId = ?", new String[]{accountId});
        int trial = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                trial = cursor.getInt(0);
            }
            cursor.close();
        }
        return trial;
    }

    /**
     * Reads each column by name through getColumnIndex, so the column order of SELECT * does not
     * matter. A name absent from the table yields index -1. cityId is stored as TEXT and read back
     * with getInt, so it comes back as a number.
     */
    private void fillUserInfo(UserInfo userInfo, Cursor cursor) {
        userInfo.setAccountId(cursor.getString(cursor.getColumnIndex("accountId")));
        userInfo.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        userInfo.setAccountType(cursor.getInt(cursor.getColumnIndex("accountType")));
        userInfo.setOpenId(cursor.getString(cursor.getColumnIndex("thirdPartyId")));
        userInfo.setEncryptPwd(cursor.getString(cursor.getColumnIndex("pwd")));
        userInfo.setIdentityType(cursor.getInt(cursor.getColumnIndex("identityType")));
        userInfo.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
        userInfo.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
        userInfo.setHeadPortraitUrl(cursor.getString(cursor.getColumnIndex("headPortraitUrl")));
        userInfo.setQq(cursor.getString(cursor.getColumnIndex("qq")));
        userInfo.setPhoneNum(cursor.getString(cursor.getColumnIndex("phoneNum")));
        userInfo.seteMail(cursor.getString(cursor.getColumnIndex("eMail")));
        userInfo.setStudyPhase(cursor.getInt(cursor.getColumnIndex("phaseId")));
        userInfo.setPhaseName(cursor.getString(cursor.getColumnIndex("phaseName")));
        userInfo.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeId")));
        userInfo.setGrade(cursor.getString(cursor.getColumnIndex("gradeName")));
        userInfo.setSchoolId(cursor.getInt(cursor.getColumnIndex("schoolId")));
        userInfo.setSchoolName(cursor.getString(cursor.getColumnIndex("schoolName")));
        userInfo.setCityId(cursor.getInt(cursor.getColumnIndex("cityId")));
        userInfo.setCityName(cursor.getString(cursor.getColumnIndex("cityName")));
        userInfo.setAccountState(cursor.getInt(cursor.getColumnIndex("accountState")));
        userInfo.setCreateTime(cursor.getInt(cursor.getColumnIndex("createTime")));
        userInfo.setLastLoginTime(cursor.getInt(cursor.getColumnIndex("lastLoginTime")));
        userInfo.setLoginTimes(cursor.getInt(cursor.getColumnIndex("loginTimes")));
        userInfo.setParentPhoneNum(cursor.getString(cursor.getColumnIndex("parentPhoneNum")));
        userInfo.setParentEMail(cursor.getString(cursor.getColumnIndex("parentEMail")));
        userInfo.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
        userInfo.setTeachingAge(cursor.getInt(cursor.getColumnIndex("teachingAge")));
        userInfo.setTeachingSubject(cursor.getInt(cursor.getColumnIndex("subjectId")));
        userInfo.setAuthStatus(cursor.getInt(cursor.getColumnIndex("authStatus")));
        userInfo.setTeachingFeature(cursor.getString(cursor.getColumnIndex("teachingFeature")));
        // This is the same column that getTrial reads and updateTrial writes.
        userInfo.setTrial(cursor.getInt(cursor.getColumnIndex("trial")));
        userInfo.setInternship(cursor.getInt(cursor.getColumnIndex("internship")));
        userInfo.setInternshipCount(cursor.getInt(cursor.getColumnIndex("internship_count")));
        userInfo.setInternshipDuration(cursor.getInt(cursor.getColumnIndex("internship_duration")));
        userInfo.setExamCount(cursor.getInt(cursor.getColumnIndex("exam_count")));
        userInfo.setInfoCheckStatus(cursor.getInt(cursor.getColumnIndex("info_check_status")));
        userInfo.setInfoCheckReason(cursor.getString(cursor.getColumnIndex("info_check_reason")));
        userInfo.setAuthReason(cursor.getString(cursor.getColumnIndex("auth_reason")));
    }

}
