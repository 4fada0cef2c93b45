/*
 * Two linked wheels pick a phase and a grade inside a CommonDialog. When the phase changes, its
 * listener swaps the grade wheel between three grade lists keyed by phase id 140, 141 or 142 and
 * resets the grade to the first entry. The grade wheel's listener reads the current phase to find
 * which list its index belongs to. selectedPhase and selectedGrade hold the live choice. The
 * internal callback hands them to OnGradeSelectedListener on confirm, and reports onCancel for any
 * dismissal that did not follow a confirm.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.midero.teaching.R;
import com.midero.uplus.model.Grade;
import com.midero.uplus.model.Phase;
import com.midero.uplus.util.ChoiceOptions;
import com.midero.uplus.widget.wheel.OnWheelChangedListener;
import com.midero.uplus.widget.wheel.WheelView;
import com.midero.uplus.widget.wheel.adapter.ListWheelAdapter;

import java.util.List;

public class GradePickerDialog extends CommonDialog {
	private WheelView phaseWheel;
	private WheelView gradeWheel;
	private ListWheelAdapter<Phase> phaseAdapter;
	private ListWheelAdapter<Grade> gradeAdapter;
	private List<Phase> phases;
	private List<Grade> primaryGrades;
	private List<Grade> juniorGrades;
	private List<Grade> seniorGrades;
	private int phaseIndex = 0;
	private int gradeIndex = 0;
	private Phase selectedPhase;
	private Grade selectedGrade;
	/**
	 * Lets onDismiss report onCancel only when there was no confirm. It is reset on each dismiss,
	 * so a reused dialog reports cancels again.
	 */
	private boolean confirmed = false;
	private OnGradeSelectedListener listener;
	private DialogListener dialogCallback = new DialogListener() {
		@Override
		public void onDismiss(Object object) {
			if(listener != null && !confirmed){
				listener.onCancel();
			}
			confirmed = false;
		}
		
		@Override
		public void onConfirm(Object object) {
			// Set before dismiss(), so the onDismiss that follows skips onCancel.
			confirmed = true;
			if (listener != null) {
				listener.onSelected(selectedPhase, selectedGrade);
			}
			dismiss();
		}
		
		@Override
		public void onCancel(Object object) {
			dismiss();
		}
	};
	
	/**
	 * Passes no content view, a title and two button labels, with mode 0. The wheels are attached
	 * afterwards by buildDialog.
	 */
	public GradePickerDialog(Context context) {
		super(context, null,
				new String[] { "选择年级", context.getString(R.string.cancel_btn),
						context.getString(R.string.sure_button_str) },
				0);

		buildDialog();
	}
	
	/**
	 * Build custom dialog view
	 */
	private void buildDialog() {
		this.phases = ChoiceOptions.getPhases(context);
		this.primaryGrades = ChoiceOptions.getPrimaryGrades();
		this.juniorGrades = ChoiceOptions.getJuniorGrades();
		this.seniorGrades = ChoiceOptions.getSeniorGrades();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.double_wheel_dialog, null);
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		
		phaseWheel = (WheelView)layout.findViewById(R.id.wheel_view1);
		phaseAdapter = new ListWheelAdapter<Phase>(context, phases);
		phaseWheel.setViewAdapter(phaseAdapter);
		phaseWheel.setVisibleItems(2);
		phaseWheel.setCyclic(false);
		phaseWheel.setCurrentItem(phaseIndex);
		phaseAdapter.setSelectedIndex(phaseIndex);
		phaseWheel.dialogMode = true;
		phaseWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int old, int newValue) {
				phaseIndex = newValue;
				phaseAdapter.setSelectedIndex(phaseIndex);
				// the grade wheel follows the chosen phase id
				if(phases.get(newValue).getPhaseId() == 140){
					updateGradeWheel(gradeWheel, gradeAdapter,primaryGrades);
					// Assigned after updateGradeWheel, so the new list's first grade is what ends
					// up selected. A phase id other than 140, 141 or 142 leaves the grade wheel
					// and selectedGrade as they were.
					selectedGrade = primaryGrades.get(0);
				} else if(phases.get(newValue).getPhaseId() == 141){
					updateGradeWheel(gradeWheel, gradeAdapter,juniorGrades);
					selectedGrade = juniorGrades.get(0);
				} else if(phases.get(newValue).getPhaseId() == 142){
					updateGradeWheel(gradeWheel, gradeAdapter,seniorGrades);
					selectedGrade = seniorGrades.get(0);
				}
				// Updated last, so any grade-listener call made during updateGradeWheel still sees
				// the previous phase.
				selectedPhase = phases.get(phaseIndex);
			}
		});
		
		gradeWheel = (WheelView)layout.findViewById(R.id.wheel_view2);
		// The grade wheel starts on primaryGrades whatever the first phase is.
		gradeAdapter = new ListWheelAdapter<Grade>(context, primaryGrades);
		gradeWheel.setViewAdapter(gradeAdapter);
		gradeWheel.setVisibleItems(4);
		gradeWheel.setCyclic(false);
		gradeWheel.setCurrentItem(gradeIndex);
		gradeAdapter.setSelectedIndex(gradeIndex);
		gradeWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int old, int newValue) {
				gradeIndex = newValue;
				gradeAdapter.setSelectedIndex(gradeIndex);
				// selectedPhase is already set at the end of buildDialog, before any scrolling can
				// reach this listener.
				if(selectedPhase.getPhaseId() == 140){
					// gradeIndex indexes the list matching the current phase. For example, with
					// phase id 141 and index 2, the grade is juniorGrades.get(2).
					selectedGrade = primaryGrades.get(gradeIndex);
				} else if(selectedPhase.getPhaseId() == 141){
					selectedGrade = juniorGrades.get(gradeIndex);
				} else if(selectedPhase.getPhaseId() == 142){
					selectedGrade = seniorGrades.get(gradeIndex);
				}
			}
		});
		// The starting selection is the first phase and the first primary grade, matching both
		// wheels' starting positions.
		selectedPhase = phases.get(phaseIndex);
		selectedGrade = primaryGrades.get(gradeIndex);
		
		this.setCustomView(layout);
		this.setRightTextColor(context.getResources().getColor(R.color.app_green));
		this.setCallback(dialogCallback);
	}
	
	private void updateGradeWheel(WheelView wheel,ListWheelAdapter<Grade> wheelAdapter, List<Grade> grades){
		// Does nothing while either the wheel or its adapter is still null.
		if(wheel != null && wheelAdapter != null){
			// Detaching the adapter before setList and reattaching it makes the wheel rebuild from
			// the new list. The wheel then returns to item 0.
			wheel.setViewAdapter(null);
			wheelAdapter.setList(grades);
			wheel.setViewAdapter(wheelAdapter);
			wheel.setCurrentItem(0);
		}
	}
	
	public void setOnGradeSelectedListener(OnGradeSelectedListener listener){
		this.listener = listener;
	}
	
	public interface OnGradeSelectedListener{
		public void onSelected(Phase phase, Grade grade);
		public void onCancel();
	}
}
