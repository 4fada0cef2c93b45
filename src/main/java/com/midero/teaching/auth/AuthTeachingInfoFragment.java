/*
 * Collects a teacher's teaching start year, phase, subject and school for one step of the
 * authorization wizard, and copies every pick into the shared TeacherAuthManager singleton. Phase,
 * subject, school and the year list are read from that singleton when the fragment is constructed,
 * so earlier picks reappear when this step is shown again. onCreateView wires the views, makes
 * sure a School object exists, then fills the texts. Each selector row builds its picker dialog
 * once and reuses it. The next button checks the texts and reports to the hosting activity, which
 * must implement EventTracker.
 */
package com.midero.teaching.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.data.SchoolInfo;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.School;
import com.midero.uplus.model.Subject;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ChoiceOptions;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.PhaseSeasonPickerDialog;
import com.midero.uplus.widget.SchoolChooser;
import com.midero.uplus.widget.SingleWheelDialog;
import com.midero.uplus.widget.SubjectPickerDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthTeachingInfoFragment extends BaseFragment implements View.OnClickListener {

	private RelativeLayout seasonSelectorLayout;
	private RelativeLayout courseSelectorLayout;
	private RelativeLayout schoolSelectorLayout;

	private PhaseSeasonPickerDialog seasonDialog;
	private SubjectPickerDialog subjectDialog;
	private SchoolChooser schoolDialog;

	private List<Phase> phaseList;
	private List<Subject> subjectList;

	private TextView seasonText;
	private TextView courseText;
	private TextView schoolText;

	private TextView teachingYearsEditText;
	private TextView teachingYearsAge;
	private Button goNextButton;

	/**
	 * Read once per fragment instance and null until the manager holds a value; refreshDisplay and
	 * the update*Selection methods allow for null.
	 */
	private Phase phase = TeacherAuthManager.getInstance().getPhase();
	private Subject subject = TeacherAuthManager.getInstance().getSubject();
	private School school = TeacherAuthManager.getInstance().getSchool();

	private SingleWheelDialog<String> yearDialog;
	private List<String> yearList = TeacherAuthManager.getYearOptions();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.auth_teaching_info_fragment,
				container, false);

		initViews(view);
		// Must run before any school pick, because onSchoolSelected writes into school without a
		// null check.
		ensureSchool();
		refreshDisplay();

		return view;
	}

	private void initViews(View view) {
		loadPhases();

		seasonSelectorLayout = (RelativeLayout) view
				.findViewById(R.id.season_selector_layout);
		courseSelectorLayout = (RelativeLayout) view
				.findViewById(R.id.course_selector_layout);
		schoolSelectorLayout = (RelativeLayout) view
				.findViewById(R.id.school_selector_layout);

		// The year row needs only a click listener, so it is kept local; onClick matches it by the
		// teaching_years_selector_layout id.
		View wordYearsSelectorLayout = (View) view
				.findViewById(R.id.teaching_years_selector_layout);
		teachingYearsAge = (TextView) view
				.findViewById(R.id.teaching_years_age);

		seasonText = (TextView) view.findViewById(R.id.season_text);
		courseText = (TextView) view.findViewById(R.id.course_text);
		schoolText = (TextView) view.findViewById(R.id.school_text);

		teachingYearsEditText = (TextView) view
				.findViewById(R.id.teaching_years_edit_text);
		goNextButton = (Button) view.findViewById(R.id.go_next_btn);

		seasonSelectorLayout.setOnClickListener(this);
		courseSelectorLayout.setOnClickListener(this);
		schoolSelectorLayout.setOnClickListener(this);
		goNextButton.setOnClickListener(this);
		wordYearsSelectorLayout.setOnClickListener(this);
	}

	private void ensureSchool() {
		if (school == null) {
			school = new School();
		}
	}

	private void refreshDisplay() {
		int beginYear = TeacherAuthManager.getInstance().getWorkBeginYear();
		// A begin year of 0 or below means none is chosen yet, and the age line is hidden as
		// INVISIBLE, which keeps its layout space. Example: a stored 2010 shows "2010" plus
		// teaching_years_age formatted with getTeachingYears(2010).
		if (beginYear > 0) {
			int age = TeacherAuthManager.getTeachingYears(beginYear);

			String beginYearStr = beginYear + "";
			teachingYearsEditText.setText(beginYearStr);
			teachingYearsAge.setText(getString(R.string.teaching_years_age,
					age));
			teachingYearsAge.setVisibility(View.VISIBLE);
		} else {
			teachingYearsAge.setVisibility(View.INVISIBLE);
		}

		if (phase != null) {
			seasonText.setText(phase.getPhaseStr());
		}

		if (subject != null) {
			courseText.setText(subject.getSubjectStr());
		}

		if (school != null) {
			schoolText.setText(school.name);
		}
	}

	private void loadPhases() {
		phaseList = ChoiceOptions.getPhases(getActivity());
	}

	private void showSeasonSelector() {
		if (seasonDialog == null) {
			// Built once with the phase list loaded in initViews; the listener stays attached for
			// every later opening.
			seasonDialog = new PhaseSeasonPickerDialog(getActivity(), phaseList);
			seasonDialog
					.setOnPhaseSelectedListener(new PhaseSeasonPickerDialog.OnPhaseSelectedListener() {

						@Override
						public void onPhaseSelected(Phase phase) {
							AppLogger.debug(tag,
									"select season: " + phase.getPhaseStr());
							seasonText.setText(phase.getPhaseStr());
							// Clearing the course text makes goToNextStep refuse to continue until
							// a subject is picked again, since the subject list depends on the
							// phase.
							courseText.setText("");
							AuthTeachingInfoFragment.this.phase = phase;
							TeacherAuthManager.getInstance().setPhase(
									AuthTeachingInfoFragment.this.phase);
						}
					});
		}
		// Runs on every opening so the wheel points at the current phase; with no phase, or an id
		// of 0, it selects value 0.
		updateSeasonSelection();
		seasonDialog.show();
	}

	private void updateSeasonSelection() {
		int phaseId = 0;
		if (phase != null && phase.getPhaseId() != 0) {
			phaseId = phase.getPhaseId();
		}

		if (seasonDialog != null) {
			seasonDialog.selectByValue(phaseId);
		}

	}

	private void showSubjectSelector() {
		if (subjectList != null) {
			subjectList.clear();
		}

		// Defaults to 141 when no phase is set or its id is not positive; ids 140, 141 and 142
		// each select their own list from ChoiceOptions.
		int phaseId = 141;
		if (phase != null && phase.getPhaseId() > 0) {
			phaseId = phase.getPhaseId();
		}

		if (phaseId == 140) {
			subjectList = null;
			subjectList = ChoiceOptions.getThreeSubjects(getActivity());
		} else if (phaseId == 141) {
			subjectList = null;
			subjectList = ChoiceOptions.getSubjectsFull(getActivity());
		} else if (phaseId == 142) {
			subjectList = null;
			subjectList = ChoiceOptions.getSubjectsFullAlt(getActivity());
		}
		
		// Under this customization, three extra subjects with ids 173, 172 and 10030 and the art,
		// music and calligraphy labels are appended to the fetched list on each opening.
		if(UplusUtils.isYiKaoCustomization()){
			Subject art = new Subject();
			art.setSubjectId(173);
			art.setSubjectStr(getResources().getString(R.string.art));
			subjectList.add(art);
			
			Subject music = new Subject();
			music.setSubjectId(172);
			music.setSubjectStr(getResources().getString(R.string.music));
			subjectList.add(music);
			
			Subject calligraphy = new Subject();
			calligraphy.setSubjectId(10030);
			calligraphy.setSubjectStr(getResources().getString(R.string.calligraphy));
			subjectList.add(calligraphy);
		}

		// The dialog and its listener are made once; later openings pass it the newly built list
		// through setSubjects, so it follows the current phase.
		if (subjectDialog == null) {
			subjectDialog = new SubjectPickerDialog(getActivity(), subjectList);
			subjectDialog
					.setOnSubjectSelectedListener(new SubjectPickerDialog.OnSubjectSelectedListener() {

						@Override
						public void onSubjectSelected(Subject subject) {
							courseText.setText(subject.getSubjectStr());
							AuthTeachingInfoFragment.this.subject = subject;
							TeacherAuthManager.getInstance().setSubject(
									AuthTeachingInfoFragment.this.subject);
						}
					});
		} else {
			subjectDialog.setSubjects(subjectList);
		}
		// Preselects the current subject by id, or value 0 when none is chosen.
		updateSubjectSelection();
		subjectDialog.show();
	}

	private void updateSubjectSelection() {
		int subjectId = 0;
		if (subject != null && subject.getSubjectId() != 0) {
			subjectId = subject.getSubjectId();
		}

		if (subjectDialog != null) {
			subjectDialog.selectByValue(subjectId);
		}
	}

	private void showSchoolSelector() {
		if (schoolDialog == null) {
			schoolDialog = new SchoolChooser(getActivity());
			schoolDialog
					.setListener(new SchoolChooser.OnSchoolInfoSelectedListener() {

						@Override
						public void onSchoolInfoSelected(SchoolInfo schoolInfo) {
							onSchoolSelected(schoolInfo);
						}

					});
		}
		schoolDialog.show();
	}

	/**
	 * Copies the chosen id, the name and the city id (stored as areaId) into the fragment's
	 * School, then stores that same object in the manager.
	 */
	private void onSchoolSelected(SchoolInfo schoolInfo) {
		school.id = schoolInfo.schoolId;
		school.name = schoolInfo.schoolName;
		school.areaId = schoolInfo.cityId;
		String shcoolName = schoolInfo.schoolName;
		schoolText.setText(shcoolName);
		TeacherAuthManager.getInstance().setSchool(school);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_next_btn:
			goToNextStep();
			break;
		case R.id.teaching_years_selector_layout:
			showYearSelector();
			break;
		case R.id.season_selector_layout:
			showSeasonSelector();
			break;
		case R.id.course_selector_layout:
			showSubjectSelector();
			break;
		case R.id.school_selector_layout:
			showSchoolSelector();
			break;
		}
	}

	public void showYearSelector() {
		if (null == yearDialog) {
			String[] titleArray = {
					ResourceCache.getString(R.string.teaching_begin_year),
					ResourceCache.getString(R.string.cancel_button_str),
					ResourceCache.getString(R.string.sure_button_str) };
			yearDialog = new SingleWheelDialog<String>(getActivity(),
					titleArray, yearList);
			// The 2010 preselection is applied only when the dialog is first built, not on later
			// openings.
			yearDialog.selectItem("2010");
			yearDialog
					.setOnSelectListener(new SingleWheelDialog.WheelSelectListener<String>() {

						@Override
						public void onItemSelected(String data) {
							AppLogger.info(tag, "onSelect:" + data);
							if (!TextUtils.isEmpty(data)) {
								// Both stay 0 if parsing or getTeachingYears throws, so a failed
								// parse fails the workYear>0 check below and changes nothing.
								int year = 0;
								int workYear = 0;
								try {
									year = Integer.parseInt(data);
									workYear = TeacherAuthManager
											.getTeachingYears(year);
								} catch (Exception e) {
									e.printStackTrace();
									AppLogger
											.warn(tag,
													"getTeacherYearByBiginTime Exception:"
															+ e.getMessage());
								}
								// Only a positive count of teaching years is accepted. The text,
								// the age line and both manager values (begin year and year count)
								// then update together, and a pick giving 0 leaves the earlier
								// choice on screen.
								if(workYear>0){									
									teachingYearsEditText.setText(data + "");
									teachingYearsAge.setText(getString(
											R.string.teaching_years_age,
											workYear));
									teachingYearsAge
											.setVisibility(View.VISIBLE);
									TeacherAuthManager.getInstance()
											.setWorkBeginYear(year);
									TeacherAuthManager.getInstance()
											.setWorkYears(workYear);
								}
							}
						}
					});
		}
		yearDialog.show();
	}

	private void goToNextStep() {
		// Fields are checked in a fixed order (begin year, phase, subject, school), and only the
		// first empty one is reported. The check reads the displayed texts, not the manager.
		String prompt = null;

		if (teachingYearsEditText.getText().length() == 0) {
			prompt = getString(R.string.teacher_info_null_work_begin_year);
		} else if (seasonText.getText().length() == 0) {
			prompt = getString(R.string.teacher_info_null_phase);
		} else if (courseText.getText().length() == 0) {
			prompt = getString(R.string.teacher_info_null_subject);
		} else if (schoolText.getText().length() == 0) {
			prompt = getString(R.string.teacher_info_null_school);
		}

		if (prompt != null) {
			showToast(prompt);
		} else {
			// A filled year text is not enough; the stored year count must also be positive. On
			// success the activity maps fragment_action_teaching_info to the head portrait step.
			if (TeacherAuthManager.getInstance().getWorkYears() > 0) {
				EventTracker eventTracker = ((EventTracker) getActivity());
				eventTracker.trackEvent(
						"fragment_action_teaching_info", null);
			} else {
				showToast(getString(R.string.teaching_year_not_allow_zero));
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume reports type 3. The activity stores it as the auth type and sets the title,
		// so back presses on this step fall to the default back-stack handling.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("fragment_extra_type", 3);
		EventTracker eventTracker = ((EventTracker) getActivity());
		eventTracker.trackEvent("fragment_action_set_type", data);
	}

}
