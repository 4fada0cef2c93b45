/*
 * Maps the checked radio button in the group to an integer phase code and, when the done button is
 * clicked, reports that code to the host activity as event 1. The code is seeded from the group's
 * initial check in initViews and then kept current by the change listener, so the click handler
 * only reads the field.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.midero.teaching.R;

import java.util.HashMap;
import java.util.Map;

public class SetPhaseFragment extends BaseFragment {
    /**
     * Stays in effect when the group starts with nothing checked (getCheckedRadioButtonId returns
     * -1) or when a checked id is not one the switch matches.
     */
    private int selectedPhase = 140;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_phase_fragment, container, false);
        initViews(view);
        return view;
    }
    
    private void initViews(View rootView) {
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.group);
        int currentCheckedButton = radioGroup.getCheckedRadioButtonId();
        selectPhase(currentCheckedButton);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectPhase(checkedId);
                onPhaseChecked(checkedId);
            }
        });

        Button registDone = (Button) rootView.findViewById(R.id.regist_done);
        registDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("ACTION_SET_SECTION_NEXT_KEY_SECTION", selectedPhase);
                getHostActivity().trackEventById(1, parameters);
            }
        });
    }
    
    /**
     * Ids other than the three listed leave selectedPhase unchanged, so it keeps the last matched
     * value or the default.
     */
    private void selectPhase(int checkedId) {
        switch (checkedId) {
            case R.id.primary:
                selectedPhase = 140;
                break;
            case R.id.junior:
                selectedPhase = 141;
                break;
            case R.id.senior:
                selectedPhase = 142;
                break;
        }
    }
    
    private void onPhaseChecked(int checkId) {
    }
}
