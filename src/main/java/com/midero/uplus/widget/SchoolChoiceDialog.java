/*
 * Confirm/cancel dialog holding a five-row, non-cyclic wheel of schools and a search box that
 * narrows the list. Each keystroke runs searchWatcher, which rebuilds filteredSchools and passes
 * it to updateWheel. Wheel changes keep selectedSchool in step, and confirm hands selectedSchool
 * to the listener before dismissing. Dismissing clears the search text, which runs the watcher
 * with an empty string that every name contains, so the full list comes back for the next showing.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.midero.teaching.R;
import com.midero.uplus.model.School;
import com.midero.uplus.widget.wheel.OnWheelChangedListener;
import com.midero.uplus.widget.wheel.WheelView;
import com.midero.uplus.widget.wheel.adapter.ListWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class SchoolChoiceDialog extends CommonDialog {

	private View searchButton;
	private EditText searchText;
	private WheelView wheelView;
	private ListWheelAdapter<School> schoolAdapter;

	private School selectedSchool;
	private List<School> schools;
	private List<School> filteredSchools;

	private OnSchoolSelectedListener listener;

	/**
	 * schools must be assigned before buildDialog, because the adapter and the initial selection
	 * are both built from it.
	 */
	public SchoolChoiceDialog(Context context, List<School> schools) {
		super(context, null, new String[] {
				context.getString(R.string.cancel_button_str),
				context.getString(R.string.sure_button_str) }, 1);

		this.schools = schools;
		buildDialog();
	}

	/**
	 * Replaces the list that later searches filter and resets the wheel to its first entry.
	 */
	public void setSchools(List<School> schools) {
		this.schools = schools;
		updateWheel(this.schools);
	}
	
	public void setOnSchoolSelectedListener(OnSchoolSelectedListener l) {
		listener = l;
	}

	private void buildDialog() {
		
		View view = LayoutInflater.from(context).inflate(R.layout.school_choice_layout, null);
        searchButton = view.findViewById(R.id.search_button);
        searchText = (EditText) view.findViewById(R.id.search_text);
        searchText.addTextChangedListener(searchWatcher);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
    	wheelView.setCyclic(false);
    	wheelView.setVisibleItems(5);
    	schoolAdapter = new ListWheelAdapter<School>(context, schools);
        wheelView.setViewAdapter(schoolAdapter);
        wheelView.selectorEnabled = true;
        
        // The selection starts at the first school, or null for a null or empty list, so
        // confirming without scrolling reports the first entry.
        selectedSchool = schools == null || schools.isEmpty() ? null : schools.get(0);
        
        wheelView.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Reads the school from the adapter, so after a search it comes from the filtered
				// list rather than the full one.
				selectedSchool = (School) schoolAdapter.getItemAt(newValue);
	    		schoolAdapter.setCurrentIndex(newValue);
			}
		});

        setRightTextColor(context.getResources().getColor(R.color.app_green));
        setCustomView(view);
        searchButton.setOnClickListener(this);
        setCallback(dialogCallback);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == searchButton)
			;
	}

	// Filters the schools by the typed text; shows a placeholder entry when nothing matches
	private TextWatcher searchWatcher = new TextWatcher() {

		// Matching uses String.contains, so it is a case-sensitive substring test. The same
		// filteredSchools list is cleared and refilled on each change rather than reallocated.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (filteredSchools == null)
				filteredSchools = new ArrayList<School>();
			else
				filteredSchools.clear();

			for (School s1 : schools) {
				if (s1.name.contains(s))
					filteredSchools.add(s1);
			}
			if (filteredSchools.isEmpty()) {
				// The placeholder has id 0, and that is what the listener receives if it is
				// confirmed.
				School school = new School();
				school.id = 0;
				school.name = context.getString(R.string.other_school);
				filteredSchools.add(school);
			}

			updateWheel(filteredSchools);

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Returns without effect if called before buildDialog has created the wheel and adapter.
	 */
	private void updateWheel(List<School> schools) {
		if (wheelView == null || schoolAdapter == null)
			return;
		selectedSchool = schools == null || schools.isEmpty() ? null : schools.get(0);
		schoolAdapter.setItems(schools);
		// Clearing and re-setting the adapter makes the wheel take the new items. The position is
		// then reset to row 0 to match the selectedSchool chosen above.
		wheelView.setViewAdapter(null);
		wheelView.setViewAdapter(schoolAdapter);
		wheelView.setCurrentItem(0);
	}

	private DialogListener dialogCallback = new DialogListener() {

		@Override
		public void onConfirm(Object object) {
			// Without a listener, confirm only dismisses; the reported school can be null when the
			// list was empty.
			if (listener != null)
				listener.onSchoolSelected(selectedSchool);
			dismiss();
		}

		@Override
		public void onCancel(Object object) {
			dismiss();
		}

		@Override
		public void onDismiss(Object object) {
		    if (searchText != null)
		        searchText.setText("");
		}

	};

	public static interface OnSchoolSelectedListener {
		void onSchoolSelected(School school);
	}

}
