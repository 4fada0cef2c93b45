/*
 * A single-wheel CommonDialog for choosing one Phase from a list passed in. The wheel's change
 * listener keeps selectedPhase and the adapter's highlighted index in step with the wheel.
 * selectByValue moves both to the phase with a given id. Confirming passes selectedPhase to
 * OnPhaseSelectedListener and then dismisses, while cancel only dismisses.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midero.teaching.R;
import com.midero.uplus.model.Phase;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.widget.wheel.OnWheelChangedListener;
import com.midero.uplus.widget.wheel.WheelView;
import com.midero.uplus.widget.wheel.adapter.ListWheelAdapter;

import java.util.List;

public class PhaseSeasonPickerDialog extends CommonDialog {
	private List<Phase> phases;
	private WheelView wheel;
	private ListWheelAdapter<Phase> adapter;
	private Phase selectedPhase;
	private OnPhaseSelectedListener listener;
	
	private DialogListener dialogCallback = new DialogListener() {
		@Override
		public void onDismiss(Object object) {
		}
		
		@Override
		public void onConfirm(Object object) {
			if(listener != null){
				listener.onPhaseSelected(selectedPhase);
			}
			dismiss();
		}
		
		@Override
		public void onCancel(Object object) {
			dismiss();
		}
	};
	
	public PhaseSeasonPickerDialog(Context context, List<Phase> phases) {
		super(context, null, new String[]{context
				.getString(R.string.teaching_season),
				context.getString(R.string.cancel_button_str),
				context.getString(R.string.sure_button_str) }
		, 0);
		
		// Must be set before buildDialog, which reads the first entry. An empty list throws there.
		this.phases = phases;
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
		selectedPhase = phases.get(0);
		adapter = new ListWheelAdapter<Phase>(context, phases);
		wheel.setViewAdapter(adapter);
		wheel.dialogMode = true;
		wheel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheelView, int oldValue, int newValue) {
				selectedPhase = adapter.getItem(newValue);
				adapter.setSelectedIndex(newValue);
			}
		});
		wheel.setVisibleItems(5);
		wheel.setCurrentItem(0);
		
		this.setCustomView(view);
		this.setCallback(dialogCallback);
	}
	
	public void selectByValue(int value){
		// An id of 0 is treated as 141.
		if(value == 0) value = 141;
		// -1 means no match, and then neither the selection nor the wheel moves. For example, id
		// 141 found at position 2 sets index 2 and scrolls the wheel there.
		int index = -1;
		for(int i = 0 ; i < phases.size() ; i++){
			if(phases.get(i).getPhaseId() == value){
				index = i;
				break;
			}
		}
		AppLogger.debug("selectItemByValue", "Select value: " + value +" index: " + index);
		if(index != -1){
			// Set directly as well as through the wheel's change listener.
			selectedPhase = phases.get(index);
			wheel.setCurrentItem(index);
		}
	}
	
	public void setOnPhaseSelectedListener(OnPhaseSelectedListener listener){
		this.listener = listener;
	}
	
	public interface OnPhaseSelectedListener{
		public void onPhaseSelected(Phase phase);
	}
}
