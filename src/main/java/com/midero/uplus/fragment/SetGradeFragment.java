/*
 * Shows up to six square grade buttons sized to fit three per row, labels them for the phase set
 * before the view is built, and keeps one of them checked at a time. Each check maps the button id
 * to a grade code for the current phase in selectGrade, and the done button hands that grade to
 * the host activity with action id 2. setPhase has to be called before onCreateView, because
 * initViews reads phase only once to pick the labels and to decide whether to hide the senior
 * group.
 */
package com.midero.uplus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.midero.teaching.R;
import com.midero.uplus.util.ResourceCache;

import java.util.HashMap;
import java.util.Map;

public class SetGradeFragment extends BaseFragment {
    // 学段：141 初中，142 高中，其他为小学
    private int phase = 141;
    /**
     * Holds the grade code last chosen by selectGrade; the initial 163 stands only until a check
     * event replaces it.
     */
    private int grade = 163;
    private int accountType = 1;
    private View seniorGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.set_grade_fragment, container, false);
        initViews(contentView);
        return contentView;
    }

    private void initViews(View view) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Side length is the screen width minus two edge margins and two gaps, split three ways;
        // for example, a width of 1080 with edge margin 30 and gap 15 gives (1080 - 60 - 30) / 3 =
        // 330 pixels.
        float size = dm.widthPixels - ResourceCache.getDimension(R.dimen.set_grade_button_edge_margin) * 2 - ResourceCache.getDimension(R.dimen.set_grade_button_margin) * 2;
        size /= 3f;
        // The cast drops the fraction, so three buttons plus their margins never add up to more
        // than the screen width.
        int targetEdge = (int) size;

        int[] gradeReses = new int[]{R.id.grade1, R.id.grade2, R.id.grade3, R.id.grade4, R.id.grade5,
                R.id.grade6};
        final RadioButton[] gradeViews = new RadioButton[gradeReses.length];
        for (int i = 0; i < gradeReses.length; i++) {
            gradeViews[i] = (RadioButton) view.findViewById(gradeReses[i]);
            // Each listener acts only on being checked and then unchecks every other button, which
            // keeps the selection exclusive across all six buttons; the false events this causes
            // are ignored.
            gradeViews[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        int id = buttonView.getId();
                        selectGrade(id);
                        for (int i = 0; i < gradeViews.length; i++) {
                            if (buttonView != gradeViews[i]) {
                                gradeViews[i].setChecked(false);
                            }
                        }
                    }
                }
            });
            // Width and height get the same value, which makes each button square.
            gradeViews[i].getLayoutParams().width = targetEdge;
            gradeViews[i].getLayoutParams().height = targetEdge;
        }
        seniorGroup = view.findViewById(R.id.grade_group_senior);

        // Only phases 141 and 142 relabel buttons, writing one label per array entry from the
        // first button on, so each array may hold at most six entries; any other phase keeps the
        // layout labels and leaves the senior group as the layout has it.
        Resources res = getActivity().getResources();
        if (phase == 141) {
            String[] grades = res.getStringArray(R.array.junior_grade);
            for (int i = 0; i < grades.length; i++) {
                gradeViews[i].setText(grades[i]);
            }
            seniorGroup.setVisibility(View.GONE);
        } else if (phase == 142) {
            String[] grades = res.getStringArray(R.array.senior_grade);
            for (int i = 0; i < grades.length; i++) {
                gradeViews[i].setText(grades[i]);
            }
            seniorGroup.setVisibility(View.GONE);
        }
        // When this changes the check state, the listener runs selectGrade and replaces the
        // default grade (phase 141 gives 162), and it clears the other buttons.
        gradeViews[0].setChecked(true);
        Button doneButton = (Button) view.findViewById(R.id.regist_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, Object> data = new HashMap<String, Object>();
                // grade is read at tap time, so it reflects the latest selection.
                data.put("ACTION_SET_GRADE_DONE_KEY_GRADE", grade);
                getHostActivity().trackEventById(2, data);
            }
        });
    }

    /**
     * Takes effect only before the view is created; a later call changes the mapping used by
     * selectGrade but not the labels already set.
     */
    public void setPhase(int phase) {
        this.phase = phase;
    }

    private void selectGrade(int radioId) {
        // For phases 141 and 142 only the first three buttons have codes, and checking buttons
        // four to six leaves grade at its previous value; for example, phase 142 with grade2
        // checked gives 221.
        if (phase == 142) {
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
        } else if (phase == 141) {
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
            // Any phase other than 141 or 142 uses this table, which gives each of the six buttons
            // its own code.
            switch (radioId) {
                case R.id.grade1:
                    grade = 10026;
                    break;
                case R.id.grade2:
                    grade = 10027;
                    break;
                case R.id.grade3:
                    grade = 10028;
                    break;
                case R.id.grade4:
                    grade = 115;
                    break;
                case R.id.grade5:
                    grade = 160;
                    break;
                case R.id.grade6:
                    grade = 161;
                    break;
            }
        }
    }

    public void setAccountType(int type) {
        accountType = type;
    }
}
