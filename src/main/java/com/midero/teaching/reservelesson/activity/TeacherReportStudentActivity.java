/*
 * Lets a teacher report a student for a reserved lesson, whose info must arrive in the intent
 * under reportReserveLessonInfo. The radio button that matches the lesson's existing inform reason
 * is pre-checked. Submitting maps the checked button back to its reason code (4, 3 or -1) and
 * sends it through TutorManager.reportStudent. On the response, the screen sets
 * TeacherManager.debugMode to true on success or false on failure, then closes;
 * TeacherReserveLessonHistoryActivity reads that flag on resume to decide whether to refresh.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.midero.constants.Constants;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.teaching.tutor.TutorManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class TeacherReportStudentActivity extends BaseActivity {

    private ImageView backView;
    private Button reportDetailBtn, cancelBtn;

    private String reserveLessonId;
    private int informReason;

    private ReserveLessonInfo reserveLessonInfo;
    private RadioButton reason01Rb, reason02Rb, reason03Rb;

    private List<RadioButton> reasonButtons;

    /**
     * Reason code sent with the report; 0 means none is chosen and blocks submission.
     */
    private int selectedReason = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_report_student);

        initViews();
        initListeners();
    }

    public void initViews() {

        backView = (ImageView) findViewById(R.id.back_view);
        reportDetailBtn = (Button) findViewById(R.id.report_detail_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);


        reason01Rb = (RadioButton) findViewById(R.id.reason01_rb);
        reason02Rb = (RadioButton) findViewById(R.id.reason02_rb);
        reason03Rb = (RadioButton) findViewById(R.id.reason03_rb);

        reasonButtons = new ArrayList<RadioButton>();
        reasonButtons.add(reason01Rb);
        reasonButtons.add(reason02Rb);
        reasonButtons.add(reason03Rb);


        reserveLessonInfo = (ReserveLessonInfo) getIntent().getSerializableExtra(Constants.IntentExtras.reportReserveLessonInfo);

        // Lesson id sent with the report.
        reserveLessonId = reserveLessonInfo.getId();

        informReason = reserveLessonInfo.getInformReason();
        AppLogger.debug(TAG, "reserveLessonInfo:::" + reserveLessonInfo.toString());

        // Pre-checks the reason already recorded on the lesson, if it maps to one of the buttons.
        selectReason(informReason);

    }

    public void initListeners() {

        backView.setOnClickListener(this);
        reportDetailBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

    }


    /**
     * Maps reason codes 4, 3 and -1 to the three buttons, and any other code leaves all of them
     * unchecked; onClick holds the reverse mapping, so both must change together.
     */
    private void selectReason(int reason) {
        switch (reason) {
            case 4:
                reason01Rb.setChecked(true);
                break;
            case 3:
                reason02Rb.setChecked(true);
                break;
            case -1:
                reason03Rb.setChecked(true);
                break;

            default:
                break;
        }

    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.back_view:
                finish();
                break;
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.report_detail_btn:
                // Scans every button; if several were checked, the last one in list order decides.
                for (RadioButton reasonRb : reasonButtons) {
                    if (reasonRb.isChecked()) {
                        switch (reasonRb.getId()) {
                            case R.id.reason01_rb:
                                selectedReason = 4;
                                break;
                            case R.id.reason02_rb:
                                selectedReason = 3;
                                break;
                            case R.id.reason03_rb:
                                selectedReason = -1;
                                break;
                        }
                    }
                }

                // Stays 0 only when no button is checked and no earlier press set a reason.
                if (selectedReason == 0) {
                    showToast(getString(R.string.student_tutor_over_report_tip_selectreason));
                    return;
                }

                // Sends the report, then shows a progress dialog that the response handler
                // dismisses.
                submitReport();

                String reportingMsg = getResources().getString(R.string.student_tutor_over_reporting);
                showProgress(reportingMsg);

                break;

            default:
                break;
        }
    }

    private void submitReport() {
        TutorManager.reportStudent(reserveLessonId, selectedReason, 1, new OnResponseListener() {
            public void onResponse(NetResponse response) {
                // UI updates are skipped if the screen is already finishing.
                if (!isFinishing()) {
                    if (response.getCode() == NetResponse.CODE_SUCESS) {
                        showToast(NetResponse.getDesc(response, getString(R.string.report_sucess)));
                        // This flag tells the history screen to refresh on its next resume.
                        TeacherManager.debugMode = true;
                    } else {
                        showToast(NetResponse.getDesc(response, getString(R.string.report_fail)));
                        TeacherManager.debugMode = false;
                    }

                    AppLogger.debug(TAG, "feedback Desc:" + response.toString());

                    dismissProgress();
                    // The screen closes after either outcome.
                    finish();
                }
            }
        });
    }


}
