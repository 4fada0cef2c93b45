/*
 * Stores teacher authentication records in rows of teacher_auth_msg and reads one back by account,
 * using a database supplied by the caller. save flattens a TeacherAuthMsg into column values,
 * writing each check flag as a boolean and joining the certification paths with commas.
 * fillFromCursor reverses this, turning a flag true when its stored integer is above zero and
 * splitting the path text into a list that passes through UrlHelper.resolveUrls before it is
 * stored.
 */
package com.midero.uplus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.TeacherAuthMsg;
import com.midero.uplus.util.AppLogger;

import java.util.Arrays;
import java.util.List;

public class TeacherAuthDao {
    private static final String TAG = TeacherAuthDao.class.getSimpleName();
    private SQLiteDatabase database;

    public TeacherAuthDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Column names here and in fillFromCursor must match one for one; a column written here but
     * not read there is lost on a round trip.
     */
    private ContentValues toContentValues(TeacherAuthMsg teacherAuthMsg) {
        ContentValues values = new ContentValues();
        values.put("account", teacherAuthMsg.getAccount());
        values.put("auth_status", teacherAuthMsg.getAuthStatus());
        values.put("phase_id", teacherAuthMsg.getPhaseId());
        // ContentValues stores a Boolean in SQLite as the integer 1 or 0, which fillFromCursor
        // turns back into a flag with a greater-than-zero test.
        values.put("phase_id_check", teacherAuthMsg.isPhaseIdCheck());
        values.put("school_id", teacherAuthMsg.getSchoolId());
        values.put("school_id_check", teacherAuthMsg.isSchoolIdCheck());
        values.put("subject_id", teacherAuthMsg.getSubjectId());
        values.put("subject_id_check", teacherAuthMsg.isSubjectIdCheck());
        values.put("photo_path", teacherAuthMsg.getPhotoPath());
        values.put("photo_path_check", teacherAuthMsg.isPhotoPathCheck());
        // Stays null for a null or empty list, so both are saved as a null column.
        String certificationPathStr = null;
        List<String> certificationPathList = teacherAuthMsg.getCertificationPath();
        if (certificationPathList != null && certificationPathList.size() > 0) {
            // For example ["a.jpg","b.jpg"] becomes "a.jpg,b.jpg"; splitting on reading restores
            // the same list only when no single path contains a comma.
            certificationPathStr = TextUtils.join(",", certificationPathList);
        }
        AppLogger.debug(TAG, "toContentValues certificationPathStr:" + certificationPathStr);
        AppLogger.debug(TAG, "toContentValues certificationPathList:" + certificationPathList);
        values.put("certification_path", certificationPathStr);
        values.put("certification_path_check", teacherAuthMsg.isCertificationPathCheck());
        values.put("id_card_path", teacherAuthMsg.getIdCardPath());
        values.put("id_card_path_check", teacherAuthMsg.isIdCardPathCheck());
        values.put("work_year", teacherAuthMsg.getWorkYear());
        values.put("work_year_check", teacherAuthMsg.isWorkYearCheck());
        values.put("phase", teacherAuthMsg.getPhase());
        values.put("subject", teacherAuthMsg.getSubject());
        values.put("school", teacherAuthMsg.getSchool());
        values.put("reason", teacherAuthMsg.getReason());
        values.put("area_id", teacherAuthMsg.getAreaId());

        values.put("id_number", teacherAuthMsg.getIdNumer());
        values.put("id_number_check", teacherAuthMsg.isIdNumCheck());
        values.put("work_begin_year", teacherAuthMsg.getWorkBeginYear());
        values.put("info_check_status", teacherAuthMsg.getInfoCheckStatus());
        values.put("info_check_reason", teacherAuthMsg.getInfoCheckReason());
        values.put("internship", teacherAuthMsg.getInternship());
        values.put("internship_count", teacherAuthMsg.getInternshipCount());
        values.put("internship_duration", teacherAuthMsg.getInternshipDuration());
        values.put("exam_count", teacherAuthMsg.getExamCount());
        return values;
    }

    public void save(TeacherAuthMsg teacherAuthMsg) {
        ContentValues values = toContentValues(teacherAuthMsg);
        // replace inserts the row, or deletes and reinserts it when it collides on a unique key,
        // so a later save of a colliding record overwrites the earlier row instead of failing.
        database.replace("teacher_auth_msg", null, values);
    }

    public TeacherAuthMsg findByAccount(String account) {
        TeacherAuthMsg teacherAuthMsg = null;
        String sql = "SELECT * FROM teacher_auth_msg where account = ?";
        // The account is bound as an argument, so its text needs no escaping.
        Cursor cursor = database.rawQuery(sql, new String[]{account});
        if (null != cursor) {
            // Each matching row builds a new object, so when several rows match only the last is
            // returned; no match returns null.
            while (cursor.moveToNext()) {
                teacherAuthMsg = new TeacherAuthMsg();
                fillFromCursor(teacherAuthMsg, cursor);
            }
            cursor.close();
        }
        return teacherAuthMsg;
    }

    /**
     * Copies every column that toContentValues writes from the cursor's current row into the given
     * object; the caller must already have moved the cursor onto a row.
     */
    private void fillFromCursor(TeacherAuthMsg teacherAuthMsg, Cursor cursor) {
        teacherAuthMsg.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        teacherAuthMsg.setAuthStatus(cursor.getInt(cursor.getColumnIndex("auth_status")));
        teacherAuthMsg.setPhaseId(cursor.getInt(cursor.getColumnIndex("phase_id")));
        teacherAuthMsg.setPhaseIdCheck(cursor.getInt(cursor.getColumnIndex("phase_id_check")) > 0);
        teacherAuthMsg.setSchoolId(cursor.getInt(cursor.getColumnIndex("school_id")));
        teacherAuthMsg.setSchoolIdCheck(cursor.getInt(cursor.getColumnIndex("school_id_check")) > 0);
        teacherAuthMsg.setSubjectId(cursor.getInt(cursor.getColumnIndex("subject_id")));
        teacherAuthMsg.setSubjectIdCheck(cursor.getInt(cursor.getColumnIndex("subject_id_check")) > 0);
        teacherAuthMsg.setPhotoPath(cursor.getString(cursor.getColumnIndex("photo_path")));
        teacherAuthMsg.setPhotoPathCheck(cursor.getInt(cursor.getColumnIndex("photo_path_check")) > 0);

        String certificationPathStr = cursor.getString(cursor.getColumnIndex("certification_path"));
        // A null or empty string skips the list, so the certification path keeps whatever a new
        // TeacherAuthMsg starts with.
        if (!TextUtils.isEmpty(certificationPathStr)) {
            // Arrays.asList gives a fixed-size list backed by the split array: entries can be
            // replaced in place, but adding or removing throws.
            List<String> certificationPathList = Arrays.asList(TextUtils.split(certificationPathStr, ","));
            AppLogger.debug(TAG, "loadMsg certificationPathList0:" + certificationPathList);
            // The list is handed to resolveUrls before it is stored, so any change made to its
            // entries there is what the object ends up holding.
            UrlHelper.resolveUrls(certificationPathList);
            teacherAuthMsg.setCertificationPath(certificationPathList);
            AppLogger.debug(TAG, "loadMsg certificationPathList:" + certificationPathList);
        }
        AppLogger.debug(TAG, "loadMsg certificationPathStr:" + certificationPathStr);
        // Each check flag is true for any stored integer above zero, so 1 reads as true and 0 as
        // false.
        teacherAuthMsg.setCertificationPathCheck(cursor.getInt(cursor.getColumnIndex("certification_path_check")) > 0);
        teacherAuthMsg.setIdCardPath(cursor.getString(cursor.getColumnIndex("id_card_path")));
        teacherAuthMsg.setIdCardPathCheck(cursor.getInt(cursor.getColumnIndex("id_card_path_check")) > 0);
        teacherAuthMsg.setWorkYear(cursor.getInt(cursor.getColumnIndex("work_year")));
        teacherAuthMsg.setWorkYearCheck(cursor.getInt(cursor.getColumnIndex("work_year_check")) > 0);

        teacherAuthMsg.setPhase(cursor.getString(cursor.getColumnIndex("phase")));
        teacherAuthMsg.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
        teacherAuthMsg.setSchool(cursor.getString(cursor.getColumnIndex("school")));
        teacherAuthMsg.setReason(cursor.getString(cursor.getColumnIndex("reason")));

        teacherAuthMsg.setAreaId(cursor.getInt(cursor.getColumnIndex("area_id")));

        teacherAuthMsg.setIdNumer(cursor.getString(cursor.getColumnIndex("id_number")));
        teacherAuthMsg.setIdNumCheck(cursor.getInt(cursor.getColumnIndex("id_number_check")) > 0);
        teacherAuthMsg.setWorkBeginYear(cursor.getInt(cursor.getColumnIndex("work_begin_year")));
        teacherAuthMsg.setInfoCheckStatus(cursor.getInt(cursor.getColumnIndex("info_check_status")));
        teacherAuthMsg.setInfoCheckReason(cursor.getString(cursor.getColumnIndex("info_check_reason")));

        teacherAuthMsg.setInternship(cursor.getInt(cursor.getColumnIndex("internship")));
        teacherAuthMsg.setInternshipCount(cursor.getInt(cursor.getColumnIndex("internship_count")));
        teacherAuthMsg.setInternshipDuration(cursor.getInt(cursor.getColumnIndex("internship_duration")));
        teacherAuthMsg.setExamCount(cursor.getInt(cursor.getColumnIndex("exam_count")));
    }
}
