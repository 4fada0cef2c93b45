package com.midero.teaching.activity;

import com.midero.teaching.R;
import com.midero.uplus.util.SimpleTextWatcher;
import com.midero.uplus.util.UplusUtils;

/**
 * Warns when the e-mail address reaches 40 characters, as the register screen does.
 */
class EmailInputWatcher extends SimpleTextWatcher {
	private final FindPwdEmailActivity activity;

	EmailInputWatcher(FindPwdEmailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() >= 40) {
			UplusUtils.showCenterToast(activity.getString(R.string.right_email));
		}
	}
}
