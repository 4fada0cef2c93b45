/*
 * Reads and writes int values under arbitrary keys in the same "uplus_prefer" file that
 * AppPreferences uses, so a key chosen here can overwrite one of its values.
 */
package com.midero.uplus.data;

import android.content.Context;
import android.content.SharedPreferences;

public class IntPrefStore {
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private Context context;

	public IntPrefStore(Context ct) {
		context=ct;
		preferences = context.getSharedPreferences("uplus_prefer",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public int getInt(String name,int defaultValue) {
		return preferences.getInt(name, defaultValue);
	}

	public boolean putInt(String name, int result) {
		editor.putInt(name, result);
		// Returns the result of commit, true once the write has reached storage.
		return editor.commit();
	}
}
