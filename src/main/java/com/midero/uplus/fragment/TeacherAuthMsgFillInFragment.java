/*
 * Collects teaching years, phase, subject and school for teacher authentication, then passes them
 * to an AuthInfoListener. Each selector row opens a picker dialog that is built on first use and
 * reused. The subject list is rebuilt from the selected phase each time its picker opens. The
 * listener receives step (3, 202) while the view is being created, and step (4, 200) just before
 * the filled data when the next button passes validation.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.data.SchoolInfo;
import com.midero.uplus.util.DataRepository;
import com.midero.uplus.util.EditTextLimiter;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.School;
import com.midero.uplus.model.Subject;
import com.midero.uplus.widget.PhasePickerDialog;
import com.midero.uplus.widget.SchoolPickerDialog;
import com.midero.uplus.widget.SubjectPickerDialog;

import java.util.List;

public class TeacherAuthMsgFillInFragment extends BaseFragment implements View.OnClickListener {

    public void onStatusChanged(int oldStatus, int newStatus) {
    }

    /**
     * Step and status pairs come only from this fragment: (3, 202) when the view is created and
     * (4, 200) when the form is submitted.
     */
    public interface AuthInfoListener {
        void onAuthInfoFilled(int year, Phase phase, Subject sub, School school);
        void onStepChanged(int step, int status);
    }

    /**
     * Must be set before onCreateView runs, or the step-3 notification sent from initViews is
     * skipped.
     */
    public void setListener(AuthInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.teacher_auth_msg_fill_in_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // Phases must be loaded first because the default selection below indexes into the list.
        loadPhases();
        if (listener != null) {
            listener.onStepChanged(3, 202);
        }
        // The default is the second phase, so phases needs at least two entries. It also means
        // showSubjectPicker has a phase to read even if the phase picker was never opened.
        selectedPhase = phases.get(1);
        seasonSelectorLayout = (RelativeLayout) view.findViewById(R.id.season_selector_layout);
        courseSelectorLayout = (RelativeLayout) view.findViewById(R.id.course_selector_layout);
        schoolSelectorLayout = (RelativeLayout) view.findViewById(R.id.school_selector_layout);
        seasonText = (TextView) view.findViewById(R.id.season_text);
        courseText = (TextView) view.findViewById(R.id.course_text);
        schoolText = (TextView) view.findViewById(R.id.school_text);
        teachingYearsEdit = (EditText) view.findViewById(R.id.teaching_years_edit_text);
        goNextButton = (Button) view.findViewById(R.id.go_next_btn);

        seasonSelectorLayout.setOnClickListener(this);
        courseSelectorLayout.setOnClickListener(this);
        schoolSelectorLayout.setOnClickListener(this);
        goNextButton.setOnClickListener(this);
        EditTextLimiter.limitLength(teachingYearsEdit, getActivity(), 2, getString(R.string.teaching_year_out_of_limit));
    }

    private void loadPhases() {
        phases = DataRepository.getPhases(getActivity());
    }

    private void showPhasePicker() {
        // Built once and reused; the select listener gets a reference to this fragment.
        if (phasePicker == null) {
            phasePicker = new PhasePickerDialog(getActivity(), phases);
            phasePicker.setOnSelectListener(new PhaseSelectListener(this));
        }
        // The highlighted id is refreshed from selectedPhase every time, so the dialog reflects
        // the latest selection rather than the one from its first showing.
        updatePhaseSelection();
        phasePicker.showPicker();
    }

    private void updatePhaseSelection() {
        // 0 means no selection, and is also used when the selected phase itself has id 0.
        int selectedPhaseId = 0;

        if (selectedPhase != null && selectedPhase.getPhaseId() != 0) {
            selectedPhaseId = selectedPhase.getPhaseId();
        }

        if (phasePicker != null) {
            phasePicker.setSelectedId(selectedPhaseId);
        }
    }

    private void showSubjectPicker() {
        // The previous list is emptied before a new one is fetched. For a phase id other than 140,
        // 141 or 142, no new list is loaded and the picker receives that emptied list.
        if (subjects != null) {
            subjects.clear();
        }

        // For example, phase 141 loads the second-phase subject list and passes it to the dialog
        // through setData.
        if (selectedPhase.getPhaseId() == 140) {
            subjects = null;
            subjects = DataRepository.getFirstPhaseSubjects(getActivity());
        } else if (selectedPhase.getPhaseId() == 141) {
            subjects = null;
            subjects = DataRepository.getSecondPhaseSubjects(getActivity());
        } else if (selectedPhase.getPhaseId() == 142) {
            subjects = null;
            subjects = DataRepository.getThirdPhaseSubjects(getActivity());
        }

        // On the first call the list goes to the constructor; later calls swap it in with setData,
        // so one dialog serves every phase.
        if (subjectPicker == null) {
            subjectPicker = new SubjectPickerDialog(getActivity(), subjects);
            subjectPicker.setOnSelectListener(new SubjectSelectListener(this));
        } else {
            subjectPicker.setData(subjects);
        }

        updateSubjectSelection();
        subjectPicker.showPicker();
    }

    /**
     * Same rule as updatePhaseSelection: no subject, or a subject with id 0, gives 0.
     */
    private void updateSubjectSelection() {
        int selectedSubjectId = 0;

        if (selectedSubject != null && selectedSubject.getSubjectId() != 0) {
            selectedSubjectId = selectedSubject.getSubjectId();
        }

        if (subjectPicker != null) {
            subjectPicker.setSelectedId(selectedSubjectId);
        }
    }

    private void showSchoolPicker() {
        if (schoolPicker == null) {
            schoolPicker = new SchoolPickerDialog(getActivity());
            schoolPicker.setOnSelectListener(new SchoolSelectListener(this));
        }
        schoolPicker.showPicker();
    }

    /**
     * Fields are copied into the existing selectedSchool object rather than replacing it, so a
     * School already handed to onAuthInfoFilled sees the change.
     */
    private void applySchool(SchoolInfo s) {
        selectedSchool.id = s.id;
        selectedSchool.name = s.name;
        selectedSchool.areaId = s.areaId;
        String content = s.name;
        schoolText.setText(content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.season_selector_layout:
            showPhasePicker();
            break;
        case R.id.course_selector_layout:
            showSubjectPicker();
            break;
        case R.id.school_selector_layout:
            showSchoolPicker();
            break;
        case R.id.go_next_btn:
            // Text made only of zeros is rejected here.
            if (teachingYearsEdit.getText() != null && teachingYearsEdit.getText().toString().matches("0+")) {
                showToast(getString(R.string.teaching_year_not_allow_zero));
            } else if (teachingYearsEdit.getText().toString().length() > 0
                    && seasonText.getText().toString().length() > 0 && courseText.getText().toString().length() > 0
                    && schoolText.getText().toString().length() > 0) {
                // Reached only when all four fields have text and the years text is not all zeros;
                // for example, "07" parses to 7.
                int teachingYear = Integer.parseInt(teachingYearsEdit.getText().toString());
                if (listener != null) {
                    // The step change is reported before the data, and neither happens without a
                    // listener.
                    listener.onStepChanged(4, 200);
                    listener.onAuthInfoFilled(teachingYear, selectedPhase, selectedSubject, selectedSchool);
                }
            } else {
                // Shown when any of the four texts is empty, including the case where the teaching
                // years field is blank.
                showToast(getString(R.string.msg_not_allow_empty));
            }
            break;
        }
    }

    private RelativeLayout seasonSelectorLayout;
    private RelativeLayout courseSelectorLayout;
    private RelativeLayout schoolSelectorLayout;
    /**
     * Package-private, unlike the neighbouring views, so other classes in this package can reach
     * them directly.
     */
    TextView seasonText;
    TextView courseText;
    private TextView schoolText;
    private EditText teachingYearsEdit;
    private Button goNextButton;

    private PhasePickerDialog phasePicker;
    private SubjectPickerDialog subjectPicker;
    private SchoolPickerDialog schoolPicker;

    private AuthInfoListener listener;

    private List<Phase> phases;
    private List<Subject> subjects;

    /**
     * Created with the fragment and never replaced, so applySchool can write into it without a
     * null check; its fields stay at their defaults until a school is applied.
     */
    private School selectedSchool = new School();
    Phase selectedPhase;
    Subject selectedSubject;

}
