/*
 * A single-wheel CommonDialog for picking one Subject. The wheel's change listener keeps
 * selectedSubject and the adapter's highlight on the wheel's current item. setSubjects swaps the
 * list and resets the wheel to its first entry, and selectByValue jumps to the subject with a
 * given id. Confirming hands selectedSubject to OnSubjectSelectedListener and then dismisses,
 * while cancel only dismisses.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midero.teaching.R;
import com.midero.uplus.model.Subject;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.widget.wheel.OnWheelChangedListener;
import com.midero.uplus.widget.wheel.WheelView;
import com.midero.uplus.widget.wheel.adapter.ListWheelAdapter;

import java.util.List;

public class SubjectPickerDialog extends CommonDialog {
	private List<Subject> subjects;
	private WheelView wheel;
	private ListWheelAdapter<Subject> adapter;
	private Subject selectedSubject;
	private OnSubjectSelectedListener listener;
	
	private DialogListener dialogCallback = new DialogListener() {
		@Override
		public void onDismiss(Object object) {
		}
		
		@Override
		public void onConfirm(Object object) {
			if(listener != null){
				listener.onSubjectSelected(selectedSubject);
			}
			dismiss();
		}
		
		@Override
		public void onCancel(Object object) {
			dismiss();
		}
	};
	
	public SubjectPickerDialog(Context context, List<Subject> subjects) {
		super(context, null, new String[]{context
				.getString(R.string.teaching_course),
				context.getString(R.string.cancel_button_str),
				context.getString(R.string.sure_button_str) }
		, 0);
		
		// Must be set before buildDialog, which reads subjects.get(0). An empty list throws there.
		this.subjects = subjects;
		buildDialog();
	}

	/**
	 * Build custom dialog view
	 */
	private void buildDialog() {

		View view = LayoutInflater.from(context).inflate(
				R.layout.single_wheel_view_layout, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		wheel = (WheelView) view.findViewById(R.id.wheel_view);
		selectedSubject = subjects.get(0);
		adapter = new ListWheelAdapter<Subject>(context, subjects);
		wheel.setViewAdapter(adapter);
		wheel.dialogMode = true;
		wheel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheelView, int oldValue, int newValue) {
				selectedSubject = adapter.getItem(newValue);
				adapter.setSelectedIndex(newValue);
			}
		});
		wheel.setVisibleItems(5);
		wheel.setCurrentItem(0);
		
		this.setCustomView(view);
		this.setCallback(dialogCallback);
	}
	
	public void setSubjects(List<Subject> subjects){
		// Later selectByValue calls search this new list.
		this.subjects = subjects;
		updateAdapter(this.subjects);
	}
	
	public void selectByValue(int value){
		// An id of 0 is treated as 103.
		if(value == 0) value = 103;
		// -1 means no match, leaving the selection and the wheel unchanged. For example, id 103 at
		// position 4 selects index 4.
		int index = -1;
		for(int i = 0 ; i < subjects.size() ; i++){
			if(subjects.get(i).getSubjectId() == value){
				index = i;
				break;
			}
		}
		AppLogger.debug("selectItemByValue", "Select value: " + value +" index: " + index);
		if(index != -1){
			selectedSubject = subjects.get(index);
			wheel.setCurrentItem(index);
		}
	}
	
	private void updateAdapter(List<Subject> list){
		if(wheel != null && adapter != null){
			// A null or empty list leaves selectedSubject null, and a confirm then reports null.
			selectedSubject = (list != null && !list.isEmpty()) ? list.get(0) : null;
			adapter.setList(list);
			// Detaching and reattaching the adapter makes the wheel redraw from the new list.
			wheel.setViewAdapter(null);
			wheel.setViewAdapter(adapter);
			wheel.setCurrentItem(0);
		}
	}
	
	public void setOnSubjectSelectedListener(OnSubjectSelectedListener listener){
		this.listener = listener;
	}
	
	public interface OnSubjectSelectedListener{
		public void onSubjectSelected(Subject subject);
	}
}
