/*
 * Shows and edits a teacher's teaching years, phase, subject and school, then sends them for
 * authentication. onCreate reads the session UserInfo and builds the views. If the auth status is
 * 115 or 125, it relabels the save button, turns editing off and requests the stored auth message
 * with profileListener instead of filling the fields from UserInfo. Tapping a row opens a picker
 * created on first use, and its listener reports the choice back through selectedPhase,
 * selectedSubject or applySchool. Save calls hasChanges, which also parses teachingYears, and only
 * then submitAuth, which reads that value.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.auth.TeacherAuthManager;
import com.midero.uplus.util.ChoiceOptions;
import com.midero.uplus.data.SchoolInfo;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.School;
import com.midero.uplus.model.Subject;
import com.midero.uplus.model.TeacherAuthMsg;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.widget.PhaseSeasonPickerDialog;
import com.midero.uplus.widget.SchoolChooser;
import com.midero.uplus.widget.SubjectPickerDialog;

import java.util.List;

/**
 * 教师信息页面
 *
 */
public class TeachingMsgActivity extends BaseActivity {
    private ImageView backView;
    TextView phaseText;
    TextView courseText;
    private TextView schoolText;
    private TextView saveView;
    private LinearLayout phaseLayout;
    private LinearLayout courseLayout;
    private LinearLayout schoolLayout;
    /**
     * 任教学段Picker
     */
    private PhaseSeasonPickerDialog phasePicker;
    /**
     * 科目Picker
     */
    private SubjectPickerDialog subjectPicker;
    /**
     * 学校Picker
     */
    private SchoolChooser schoolPicker;
    /**
     * Phase options loaded once in initViews; the first entry is the default selection.
     */
    private List<Phase> phases;
    /**
     * Subject options, replaced each time the subject picker opens, according to selectedPhase.
     */
    private List<Subject> subjects;
    /**
     * 当前所选的学段
     */
    Phase selectedPhase;
    /**
     * 当前所选的学科
     */
    Subject selectedSubject;
    /**
     * 当前所选的学校
     */
    private School selectedSchool;
    
    /**
     * Set by hasChanges from yearEdit, and -1 when the field is empty. submitAuth reads it, so
     * hasChanges must run before submitAuth.
     */
    private int teachingYears;
    private EditText yearEdit;

    /**
     * Cleared in onCreate for auth status 115 or 125. While it is false, save does nothing and
     * loadProfile fetches from the server.
     */
    private boolean editable = true;

    /**
     * Session user read in onCreate; hasChanges compares the fields against its values.
     */
    UserInfo userInfo;
    /**
     * Stays null until it is set from outside this class; fillFromAuthMsg does nothing while it is
     * null.
     */
    TeacherAuthMsg authMsg;
    
    /**
     * Both listeners are created with a reference to this activity: one for the profile request,
     * one for the submit request.
     */
    private OnResponseListener profileListener = new ProfileLoadListener(this);
    private OnResponseListener submitListener = new AuthSubmitListener(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teaching_msg_activity);
        userInfo = UserInfoManager.getInstance().getUserInfo();
        initViews();
        // Status 115 or 125 locks the page. This check runs after initViews because it uses
        // saveView.
        if (userInfo.getAuthStatus() == 115
                || userInfo.getAuthStatus() == 125) {
            saveView.setText(getString(R.string.authing));
            editable = false;
            showToast(getString(R.string.can_not_change_msg_while_authing));
        }
        // Runs after editable is decided, since it chooses the data source from it.
        loadProfile();
    }

    private void loadProfile() {
        // 如果不能编辑(正在认证)信息,  则从服务器中加载当前信息
        if (editable) {
            fillFromUserInfo();
        } else {
            showProgress(getString(R.string.custom_loading_str));
            TeacherAuthManager.getInstance().getTeacherAuthMsg(profileListener);
        }
    }

    /**
     * Each field is set only when UserInfo has a value; a teaching age of -1 or an empty name
     * keeps the layout's text.
     */
    private void fillFromUserInfo() {
        if (userInfo.getTeachingAge() != -1) {
            yearEdit.setText("" + userInfo.getTeachingAge());
        }
        if (!TextUtils.isEmpty(userInfo.getPhaseName())) {
            phaseText.setText(userInfo.getPhaseName());
        }
        if (!TextUtils.isEmpty(userInfo.getSchoolName())) {
            schoolText.setText(userInfo.getSchoolName());
        }
        // The subject is shown by name, derived from the stored teaching subject, and hasChanges
        // compares against the same derived name.
        String subjects = UplusUtils.getSubjectName(userInfo.getTeachingSubject());
        if (!TextUtils.isEmpty(subjects)) {
            courseText.setText(subjects);
        }
    }

    /**
     * Same rules as fillFromUserInfo: a work year of -1 or an empty string leaves that field as it
     * is.
     */
    final void fillFromAuthMsg() {
        if (authMsg != null) {
            if (authMsg.getWorkYear() != -1) {
                yearEdit.setText("" + authMsg.getWorkYear());
            }
            if (!TextUtils.isEmpty(authMsg.getPhase())) {
                phaseText.setText(authMsg.getPhase());
            }
            if (!TextUtils.isEmpty(authMsg.getSchool())) {
                schoolText.setText(authMsg.getSchool());
            }
            if (!TextUtils.isEmpty(authMsg.getSubject())) {
                courseText.setText(authMsg.getSubject());
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Phases must be loaded first because the first phase becomes the default selection. An
        // empty list makes phases.get(0) throw IndexOutOfBoundsException.
        loadPhases();
        selectedPhase = phases.get(0);
        phaseLayout = (LinearLayout) findViewById(R.id.teaching_phase_ll);
        courseLayout = (LinearLayout) findViewById(R.id.teaching_course_ll);
        schoolLayout = (LinearLayout) findViewById(R.id.teaching_school_ll);
        phaseText = (TextView) findViewById(R.id.phase_txt);
        courseText = (TextView) findViewById(R.id.course_txt);
        schoolText = (TextView) findViewById(R.id.school_txt);
        yearEdit = (EditText) findViewById(R.id.teaching_year_txt);
        saveView = (TextView) findViewById(R.id.save);
        backView = (ImageView) findViewById(R.id.back_view);
        // All five clicks go to this activity's onClick.
        phaseLayout.setOnClickListener(this);
        courseLayout.setOnClickListener(this);
        schoolLayout.setOnClickListener(this);
        backView.setOnClickListener(this);
        saveView.setOnClickListener(this);
    }

    /**
     * 加载所有学段
     */
    private void loadPhases() {
        // 加载学段数据
        phases = ChoiceOptions.getPhases(this);
    }

    /**
     * Display phase list
     */
    private void showPhasePicker() {
        // The dialog and its listener are made once and reused on later taps.
        if (phasePicker == null) {
            phasePicker = new PhaseSeasonPickerDialog(this, phases);
            phasePicker.setOnPhaseSelectedListener(new PhaseSelectListener(this));
        }
        phasePicker.show();
    }

    private void showSubjectPicker() {
        if (subjects != null) {
            subjects.clear();
        }
        // 按所选学段加载可选科目
        if (selectedPhase.getPhaseId() == 140) {
            subjects = null;
            subjects = ChoiceOptions.getThreeSubjects(this);
        } else {
            subjects = null;
            subjects = ChoiceOptions.getSubjectsFull(this);
        }
        // The first opening builds the dialog with the list; later openings hand it the freshly
        // loaded list through setSubjects.
        if (subjectPicker == null) {
            subjectPicker = new SubjectPickerDialog(this, subjects);
            subjectPicker.setOnSubjectSelectedListener(new SubjectSelectListener(this));
        } else {
            subjectPicker.setSubjects(subjects);
        }
        subjectPicker.show();
    }

    private void showSchoolPicker() {
        if (schoolPicker == null) {
            schoolPicker = new SchoolChooser(this);
            schoolPicker.setListener(new SchoolSelectListener(this));
        }
        schoolPicker.show();
    }

    /**
     * Copies the chooser's school id, name and city id into one School object, created on first
     * use and overwritten afterwards, then shows the name.
     */
    void applySchool(SchoolInfo selectedSchool) {
        if (this.selectedSchool == null) {
            this.selectedSchool = new School();
        }
        this.selectedSchool.id = selectedSchool.schoolId;
        this.selectedSchool.name = selectedSchool.schoolName;
        this.selectedSchool.areaId = selectedSchool.cityId;
        String schoolName = selectedSchool.schoolName;
        schoolText.setText(schoolName);
    }
    
    /**
     * Returns true when any field holds a value that differs from UserInfo. Example: yearEdit "5"
     * with a stored age of 3 gives teachingYears 5 and true, while an empty yearEdit gives -1,
     * which never counts. Each text field counts only when it is non-empty and unequal to the
     * stored name. Text that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    private boolean hasChanges() {
        boolean isDirty = false;
        teachingYears = (yearEdit.getText().toString().length() > 0) ? Integer
                .parseInt(yearEdit.getText().toString()) : -1;
        isDirty = (teachingYears != -1 && teachingYears != userInfo
                .getTeachingAge());
        isDirty = isDirty
                || (phaseText.getText().toString().length() > 0 && !phaseText
                        .getText().toString()
                        .equals(userInfo.getPhaseName()));
        // Compared as a name, matching what fillFromUserInfo shows.
        String subjectIds = UplusUtils.getSubjectName(userInfo
                .getTeachingSubject());
        isDirty = isDirty || (courseText.getText().toString().length() > 0
                && !courseText.getText().toString().equals(subjectIds));
        isDirty = isDirty
                || (schoolText.getText().toString().length() > 0 && !schoolText
                        .getText().toString()
                        .equals(userInfo.getSchoolName()));
        return isDirty;
    }
    
    /**
     * do submit teacher info
     */
    private void submitAuth() {
        // Unpicked values are sent as the defaults that leave them out of the request: school and
        // area become -1, subject 0, and phase 0 unless the shown phase is the selected one (the
        // first phase is selected before any pick, for the subject list).
        showProgress(getString(R.string.uploading));
        int schId = selectedSchool != null
                ? selectedSchool.id.intValue()
                : -1;
        int phaseId = selectedPhase != null
                && selectedPhase.getPhaseStr().equals(phaseText.getText().toString())
                ? selectedPhase.getPhaseId() : 0;
        int subjectId = selectedSubject != null ? selectedSubject.getSubjectId() : 0;
        int areaId = selectedSchool != null ? selectedSchool.areaId : -1;
        // An empty years field, which hasChanges leaves as -1, is sent as 0.
        if (teachingYears == -1) {
            teachingYears = 0;
        }
        // The four null arguments are passed as they are; the outcome arrives in submitListener.
        TeacherAuthManager.getInstance().updateTeacherTeachingMsg(
                schId,
                phaseId,
                subjectId,
                teachingYears,
                null,
                null,
                null,
                null,
                areaId,
                submitListener);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.teaching_phase_ll: // 任教学段
                showPhasePicker();
                break;

            case R.id.teaching_course_ll: // 任教科目
                showSubjectPicker();
                break;

            case R.id.teaching_school_ll: // 任教学校
                showSchoolPicker();
                break;

            case R.id.back_view: // back
                onBackPressed();
                break;

            // While editable is false, the tap only logs. With no changed field, a toast is shown
            // and nothing is sent.
            case R.id.save:
                AppLogger.debug(TAG, "CanUpdate = " + editable);
                if (editable) {
                    if (hasChanges()) {
                        String years = yearEdit.getText().toString();
                        int yearInt = years.length() > 0 ? Integer.parseInt(years) : -1;
                        submitAuth();
                    } else {
                        showToast(getString(R.string.msg_not_allow_empty));
                    }
                }
                break;
        }
        // Called after the switch so BaseActivity also handles every click.
        super.onClick(v);
    }
}
