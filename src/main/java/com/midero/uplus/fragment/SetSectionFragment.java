/*
 * Lets the user pick one of two sections in a radio group and keeps the choice in sectionId as 141
 * or 142. The next button hands that id to the host activity. The group's initial check and each
 * later change both go through updateSection.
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

/**
 * Select junior or senior section
 * 
 *
 */
public class SetSectionFragment extends BaseFragment {
    /**
     * Defaults to 141 and keeps its last value when the checked id matches neither button.
     */
    int sectionId = 141;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_section_fragment, container,
                false);
        bindViews(view);
        return view;
    }

    private void bindViews(View root) {
        RadioGroup sectionGroup = (RadioGroup) root
                .findViewById(R.id.section_group);
        // Synced from the layout's checked button before the listener is set. With no button
        // checked the id is -1 and the default stays.
        updateSection(sectionGroup.getCheckedRadioButtonId());
        sectionGroup.setOnCheckedChangeListener(new SectionCheckListener(this));
        ((Button) root.findViewById(R.id.next_step)).setOnClickListener(new NextStepClickListener(this));
    }

	/**
	 * 根据所选的按钮Id, 更新当前学段Id
	 * 
	 * @param checkedId
	 */
	private void updateSection(int checkedId) {
		switch (checkedId) {
		case R.id.junior:
			sectionId = 141;
			break;

		case R.id.senior:
			sectionId = 142;
			break;

		}
	}

    /**
     * The static nested listeners hold the fragment explicitly and read or write its sectionId.
     */
    private static class SectionCheckListener implements RadioGroup.OnCheckedChangeListener {
        private final SetSectionFragment fragment;

        SectionCheckListener(SetSectionFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            fragment.updateSection(checkedId);
        }
    }

    /** Passes the section on to the host as the phase step does (action 1). */
    private static class NextStepClickListener implements View.OnClickListener {
        private final SetSectionFragment fragment;

        NextStepClickListener(SetSectionFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("ACTION_SET_SECTION_NEXT_KEY_SECTION", fragment.sectionId);
            fragment.getHostActivity().trackEventById(1, data);
        }
    }
}
