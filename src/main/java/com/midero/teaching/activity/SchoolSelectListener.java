package com.midero.teaching.activity;

import com.midero.uplus.data.SchoolInfo;
import com.midero.uplus.widget.SchoolChooser;

/**
 * The teaching information page's school chooser: the picked school becomes the page's school.
 */
class SchoolSelectListener implements SchoolChooser.OnSchoolInfoSelectedListener {

	private final TeachingMsgActivity activity;

	SchoolSelectListener(TeachingMsgActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSchoolInfoSelected(SchoolInfo info) {
		activity.applySchool(info);
	}
}
