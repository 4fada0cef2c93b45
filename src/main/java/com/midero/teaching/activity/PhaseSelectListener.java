package com.midero.teaching.activity;

import com.midero.uplus.model.Phase;
import com.midero.uplus.widget.PhaseSeasonPickerDialog;

/**
 * The teaching information page's phase picker: the picked phase becomes the page's phase.
 */
class PhaseSelectListener implements PhaseSeasonPickerDialog.OnPhaseSelectedListener {

	private final TeachingMsgActivity activity;

	PhaseSelectListener(TeachingMsgActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPhaseSelected(Phase phase) {
		activity.selectedPhase = phase;
		activity.phaseText.setText(phase.getPhaseStr());
	}
}
