package com.midero.teaching.activity;

import com.midero.uplus.model.Subject;
import com.midero.uplus.widget.SubjectPickerDialog;

/**
 * The teaching information page's subject picker: the picked subject becomes the page's subject.
 */
class SubjectSelectListener implements SubjectPickerDialog.OnSubjectSelectedListener {

	private final TeachingMsgActivity activity;

	SubjectSelectListener(TeachingMsgActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSubjectSelected(Subject subject) {
		activity.selectedSubject = subject;
		activity.courseText.setText(subject.getSubjectStr());
	}
}
