/*
 * Searches visible exam points whose text contains a term, optionally limited to one subject, and
 * returns the raw cursor.
 */
package com.midero.uplus.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ExamPointDao {
	protected final String simpleName = this.getClass().getSimpleName();
	private SQLiteDatabase database;

	public ExamPointDao(SQLiteDatabase database) {
		this.database = database;
	}

	public Cursor searchExamPoints(String term, int subjectId) {
		// The id is aliased to _id, the column name Android's CursorAdapter requires.
		String sql = "SELECT examPointId AS _id,examPoint FROM exampoint_point_info WHERE visible = 1 AND examPoint like ?";
		if (subjectId > 0) {
			sql += " AND subjectId = " + subjectId;
		}
		// The term is wrapped in % for a substring match. The caller owns the returned cursor and
		// must close it; a subjectId of 0 or less leaves out the subject filter.
		return database.rawQuery(sql, new String[]{"%" + term + "%"});
	}


}
