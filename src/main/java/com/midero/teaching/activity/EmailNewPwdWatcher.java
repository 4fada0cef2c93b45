package com.midero.teaching.activity;

import android.text.Editable;

import com.midero.teaching.R;
import com.midero.uplus.util.SimpleTextWatcher;
import com.midero.uplus.util.UplusUtils;

/**
 * Warns when the new password reaches 16 characters, as the phone screens do; the text is not cut.
 */
class EmailNewPwdWatcher extends SimpleTextWatcher {
	private final FindPwdEmailActivity activity;

	EmailNewPwdWatcher(FindPwdEmailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() >= 16) {
			UplusUtils.showCenterToast(activity.getString(R.string.toast_max_pwd));
		}
	}
}
