/*
 * Rejects inserted text that contains characters outside the XML character ranges by putting the
 * field back to its text from before the change. beforeTextChanged snapshots the text, and
 * onTextChanged checks only the inserted span. ignoreChange keeps the watcher's own setText from
 * being snapshotted or checked, and the next onTextChanged clears it.
 */
package com.midero.uplus.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入框无效字符监听
 * 
 */

public class ValidCharTextWatcher implements TextWatcher {
	/**
	 * Snapshot taken before each change that is not ignored; it is restored when an insert fails
	 * the check.
	 */
	private String previousText;
	private boolean ignoreChange;
	private EditText editText;

	public ValidCharTextWatcher(Context context, EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (!ignoreChange) {
			previousText = s.toString();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!ignoreChange) {
			if (count > 0) {
				int startCount = start + count;
				// If the inserted range runs past the end of the text, the check is skipped and
				// the next change callback is ignored.
				if (s.length() <= startCount - 1) {
					ignoreChange = true;
				} else {
					String changeString = s.subSequence(start, start + count).toString();
					if (containsInvalidChars(changeString)) {
						ignoreChange = true;
						editText.setText(previousText);
						editText.invalidate();
						// The caret returns to where the rejected insert began. Example: inserting
						// a form feed (0xC) at position 3 restores the old text and leaves the
						// caret at 3.
						editText.setSelection(start);
					}
				}
			}
		} else {
			// Uses up the flag set above, so the callback caused by setText passes unchecked.
			ignoreChange = false;
		}
	}

	private boolean containsInvalidChars(String changeString) {
		if (!TextUtils.isEmpty(changeString)) {
			// Read by code point, so that a surrogate pair is judged as the one character it holds.
			for (int i = 0; i < changeString.length(); i = changeString.offsetByCodePoints(i, 1)) {
				if (!isValidXmlChar(changeString.codePointAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isValidXmlChar(int c) {
		// Accepts 0x0, tab, newline, carriage return, 0x20-0xD7FF, 0xE000-0xFFFD and
		// 0x10000-0x10FFFF. A lone surrogate (0xD800-0xDFFF) fails every test.
		return ((c == 0x0) || (c == 0x9) || (c == 0xA) || (c == 0xD) || ((c >= 0x20) && (c <= 0xD7FF)) || ((c >= 0xE000) && (c <= 0xFFFD)) || ((c >= 0x10000) && (c <= 0x10FFFF)));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
