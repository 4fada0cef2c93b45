/*
 * Offers junior and senior grade buttons in two radio groups that behave as one selection, and
 * hands the chosen grade and phase to the host activity. bindGradeGroup labels each group's three
 * buttons and gives each a listener that clears the other group, records that group's phase, maps
 * the button id to a grade code with updateGrade and reports a stat event through
 * collectGradeData. Order matters: phase is set before updateGrade reads it, and both group fields
 * must be assigned before any button gets checked.
 */
package com.midero.uplus.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.midero.teaching.R;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.util.AppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Two three-button groups, junior (141) and senior (142), that act as one choice. Checking a
 * button in one group clears the other group. Both grade and phase are sent through trackEventById(2).
 */
public class SetPhaseAndGradeFragment extends BaseFragment {
    // 学段：141 初中，142 高中
    private int phase = 141;
    /**
     * Grade code set by updateGrade; the initial 163 is replaced as soon as a button's check
     * listener runs.
     */
    private int grade = 163;
    private RadioGroup juniorGroup;
    private RadioGroup seniorGroup;
    // 1 为手机账号
    private int accountType = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.set_phase_and_grade_fragment, container, false);
        initViews(contentView);
        return contentView;
    }

    private void initViews(View view) {
        // The junior group is bound before seniorGroup is assigned; this works because the
        // listeners read seniorGroup only when they fire, after both fields are set.
        juniorGroup = (RadioGroup) view.findViewById(R.id.grade_group_junior);
        bindGradeGroup(juniorGroup, 141);
        seniorGroup = (RadioGroup) view.findViewById(R.id.grade_group_senior);
        bindGradeGroup(seniorGroup, 142);
        // When this changes the check state, the junior first button's listener sets phase 141 and
        // grade 162 and clears the senior group, so tapping done without a choice sends those
        // values.
        juniorGroup.check(R.id.grade1);
        Button doneButton = (Button) view.findViewById(R.id.regist_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("ACTION_SET_GRADE_DONE_KEY_GRADE", grade);
                data.put("ACTION_SET_SECTION_NEXT_KEY_SECTION",phase);
                getHostActivity().trackEventById(2, data);
            }
        });
    }

    private void updateGrade(int radioId) {
        // Branches on the phase field, so the caller must set phase first; for example, grade2
        // gives 163 in the junior phase and 221 in the senior one.
        if (phase == 141) {
            switch (radioId) {
                case R.id.grade1:
                    grade = 162;
                    break;
                case R.id.grade2:
                    grade = 163;
                    break;
                case R.id.grade3:
                    grade = 164;
                    break;
            }
        } else {
            switch (radioId) {
                case R.id.grade1:
                    grade = 220;
                    break;
                case R.id.grade2:
                    grade = 221;
                    break;
                case R.id.grade3:
                    grade = 222;
                    break;
            }
        }
    }

    private boolean isPhoneAccount(){
        return accountType == 1;
    }

    private void collectGradeData(int radioId) {
        // Senior checks map to View.NO_ID, which matches no case, so stat events are sent only for
        // junior grades; the account type picks the phone or email event.
        switch (phase == 141 ? radioId : View.NO_ID) {
            case R.id.grade1:
                if (isPhoneAccount()) {
                    StatTracker.sendEvent("15", "click_register_phone_grade7", "");
                }else{
                    StatTracker.sendEvent("23", "click_register_email_grade7", "");
                }
                break;
            case R.id.grade2:
                if (isPhoneAccount()) {
                    StatTracker.sendEvent("16", "click_register_phone_grade8", "");
                } else {
                    StatTracker.sendEvent("24", "click_register_email_grade8", "");
                }
                break;
            case R.id.grade3:
                if (isPhoneAccount()) {
                    StatTracker.sendEvent("17", "click_register_phone_grade9", "");
                } else {
                    StatTracker.sendEvent("25", "click_register_email_grade9", "");
                }
                break;
        }
        // The debug lines run for both phases and log the grade that updateGrade has already set.
        AppLogger.debug(tag,"collectData gradeType:"+grade);
        AppLogger.debug(tag,"collectData isPhoneAccountType():"+isPhoneAccount());
    }

    private void bindGradeGroup(RadioGroup viewGroup, final int phase) {
        // Both groups use the same three ids, so buttons are looked up inside the given group; a
        // lookup from a shared parent could return the other group's button.
        int[] gradeReses = new int[]{R.id.grade1, R.id.grade2, R.id.grade3};
        RadioButton[] gradeViews = new RadioButton[gradeReses.length];
        Resources res = getActivity().getResources();
        String[] grades = null;
        // Each string array must hold at least three labels, one per button.
        if (phase == 141) {
            grades = res.getStringArray(R.array.junior_grade);
        } else {
            grades = res.getStringArray(R.array.senior_grade);
        }
        for (int i = 0; i < gradeReses.length; i++) {
            gradeViews[i] = (RadioButton) viewGroup.findViewById(gradeReses[i]);
            gradeViews[i].setText(grades[i]);
            gradeViews[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Clearing the other group fires unchecked events there, and the isChecked
                        // test ignores them.
                        if (phase == 141) {
                            seniorGroup.clearCheck();
                        } else {
                            juniorGroup.clearCheck();
                        }
                        // The captured parameter shadows the field, so the outer instance is named
                        // to store it; this must come before updateGrade, which branches on the
                        // field.
                        SetPhaseAndGradeFragment.this.phase = phase;
                        int radioId = buttonView.getId();
                        updateGrade(radioId);
                        collectGradeData(radioId);
                        AppLogger.debug(tag, "onCheckedChanged checkedId = " + radioId);
                    }

                }
            });
        }
    }
}
