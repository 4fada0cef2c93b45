/*
 * Shows a teacher's submitted certification data (photos, ID number, teaching start year, phase,
 * subject, school) and lets the user correct and resubmit it. onCreate shows the cached record
 * from TeacherAuthManager right away, then fetches a fresh one whose listener fills the screen
 * again through fillAuthMsg. Pickers and image screens write the user's choices into fields such
 * as photoPath, phaseId and schoolId, which start at sentinels (null, 0, -1). Before submitting or
 * leaving, hasChanges compares those fields against the cached record and resets every unchanged
 * one to its sentinel, so only edited values reach updateTeacherTeachingMsg.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.auth.AuthModifyCertificateActivity;
import com.midero.teaching.auth.TeacherAuthManager;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.data.SchoolInfo;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.School;
import com.midero.uplus.model.Subject;
import com.midero.uplus.model.TeacherAuthMsg;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.ChoiceOptions;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.SimpleTextWatcher;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.PhaseSeasonPickerDialog;
import com.midero.uplus.widget.SchoolChooser;
import com.midero.uplus.widget.SingleWheelDialog;
import com.midero.uplus.widget.SubjectPickerDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CheckAuthMsgActivity extends BaseActivity{
    private ImageView coverUserPhoto;
    private ImageView identityPic;
    private ImageView certificatePic;

    private LinearLayout phaseChoiceLayout;
    private LinearLayout teachingSchoolLayout;
    private LinearLayout courseChoiceLayout;
    private LinearLayout headLayout;
    private LinearLayout identityLayout;
    private LinearLayout certificateLayout;
    private LinearLayout warnTipLayout;
    private LinearLayout rootLayout;
    private TeacherAuthMsg authMsg;
    private TextView secPhaseText;
    private TextView secSchoolText;
    private TextView secCourseText;
    private TextView warnTipText;
    private TextView warnTipCloseText;
    private TextView saveButton;
    private ImageView backView;
    private EditText idNumberEdit;
    private View idNumberLayout;
    /**
     * Decided by fillAuthMsg from the info check status; while false, every editing entry point
     * shows a toast instead of opening its picker.
     */
    private boolean editable = true;
    private UserInfo userInfo;
    /**
     * Filled by applySchool from the school chooser; submission itself sends schoolId and areaId,
     * not this object.
     */
    private School school = new School();
    private Phase currentPhase;
    private Subject currentSubject;
    private int workBeginYear;
    /**
     * phaseId and subjectId stay 0 until the user picks a value; 0 means "unchanged" to hasChanges
     * and to the sync methods.
     */
    private int phaseId;
    private int subjectId;
    /**
     * -1 means no school was chosen this session, and areaId uses the same sentinel; hasChanges
     * resets either one to -1 when it matches the saved record.
     */
    private int schoolId = -1;
    private String photoPath;
    /**
     * Image paths chosen in this session; each stays null (or empty) until a pick succeeds, and
     * hasChanges nulls them again when they equal the saved paths.
     */
    private List<String> certificationPaths;
    private String idCardPath;
    private CommonDialog msgDialog;
    private List<Phase> phases;
    private List<Subject> subjects;
    private PhaseSeasonPickerDialog phasePicker;
    private SubjectPickerDialog subjectPicker;
    private SchoolChooser schoolPicker;
    /**
     * Remembers which row started the single-image pick, because the result in onActivityResult
     * carries only the path and onPickPictureComplete needs the row ID to choose the target view.
     */
    private int pickTargetViewId;
    private int areaId=-1;
    private String idNumber;
    private TextView headPicTitle,identityPicTitle,idNumberTitle,
            certificatePicTitle, workYearTitle, secPhaseTitle, secCourseTitle, secSchoolTitle;
    private TextView teachingYearsText;
    private LinearLayout yearsLayout;
    private View identityPicArrow,idNumberArrow,certificatePicArrow;

    private SingleWheelDialog<String> yearPicker;
    private int teachingYears;
    /**
     * Values offered by the teaching-start-year wheel; the picker preselects "2010" from this
     * list.
     */
    private List<String> yearOptions = TeacherAuthManager.getYearOptions();
    /*
    *   身份证号统一转为大写
    * */
    private TextWatcher idNumberWatcher = new SimpleTextWatcher() {
        // Calling setText inside the callback fires onTextChanged again, but on that second pass
        // the text is already upper case, so the branch is skipped and there is no loop. For
        // example, typing "11010x" becomes "11010X" with the cursor moved to the end. idNumber is
        // updated only through this watcher.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = s.toString().toUpperCase();
            if (!content.equals(s.toString())) {
                idNumberEdit.setText(content);
                idNumberEdit.setSelection(content.length());
            }
            idNumber = (content);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and initViews must finish before
        // fillAuthMsg writes into them.
        setContentView(R.layout.check_teacher_auth_layout);

        userInfo = UserInfoManager.getInstance().getUserInfo();
        initViews();
        authMsg = TeacherAuthManager.getInstance().getCurrentAuthMsg();
        if (authMsg != null) {
            // The cached record fills the screen at once; loadAuthMsg below still asks the server
            // and fills the screen again when the reply arrives.
            fillAuthMsg();
        }
        loadAuthMsg();
    }

    /*
    *
    *   初始化界面组件显示
    * */
    private void initViews() {
        // Must run first, because the end of this method reads phases.get(0) as the default phase
        // before any record is loaded.
        loadPhases();
        coverUserPhoto = (ImageView) findViewById(R.id.cover_user_photo);
        coverUserPhoto.setImageResource(R.drawable.ico_teacher_default);
        identityPic = (ImageView) findViewById(R.id.set_identity_pic);
        certificatePic = (ImageView) findViewById(R.id.set_certificate_pic);
        teachingYearsText = (TextView) findViewById(R.id.teaching_years_txt);

        phaseChoiceLayout = (LinearLayout) findViewById(R.id.phase_choice_lin);
        teachingSchoolLayout = (LinearLayout) findViewById(R.id.teaching_school_ll);
        warnTipLayout = (LinearLayout) findViewById(R.id.warn_tip_layout);
        courseChoiceLayout = (LinearLayout) findViewById(R.id.course_choice_lin);
        yearsLayout= (LinearLayout) findViewById(R.id.years_layout);
        secPhaseText = (TextView) findViewById(R.id.sec_phase_txt);
        secSchoolText = (TextView) findViewById(R.id.sec_school_txt);
        secCourseText = (TextView) findViewById(R.id.sec_course_txt);
        warnTipText = (TextView) findViewById(R.id.warn_tip_text);
        warnTipCloseText = (TextView) findViewById(R.id.warn_tip_close_text);

        headLayout = (LinearLayout) findViewById(R.id.head_ll);
        identityLayout = (LinearLayout) findViewById(R.id.identity_ll);
        certificateLayout = (LinearLayout) findViewById(R.id.certificate_ll);
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        saveButton = (TextView) findViewById(R.id.save);
        backView = (ImageView) findViewById(R.id.back_view);
        idNumberEdit = (EditText) findViewById(R.id.id_number_txt);
        // The watcher is attached here and detached only briefly in fillAuthMsg, so user typing
        // always updates idNumber.
        idNumberEdit.addTextChangedListener(idNumberWatcher);
        idNumberLayout = findViewById(R.id.id_number_layout);
        idNumberLayout.setOnClickListener(this);

        rootLayout.setOnClickListener(this);
        phaseChoiceLayout.setOnClickListener(this);
        teachingSchoolLayout.setOnClickListener(this);
        courseChoiceLayout.setOnClickListener(this);
        headLayout.setOnClickListener(this);
        identityLayout.setOnClickListener(this);
        certificateLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        backView.setOnClickListener(this);
        warnTipCloseText.setOnClickListener(this);
        coverUserPhoto.setOnClickListener(this);
        identityPic.setOnClickListener(this);
        certificatePic.setOnClickListener(this);
        yearsLayout.setOnClickListener(this);
        // Default phase until fillAuthMsg maps the record's phase ID; it decides which subject
        // list showSubjectPicker offers.
        currentPhase=phases.get(0);
        initTitles();

        certificatePicArrow=findViewById(R.id.set_certificate_pic_arrow);
        identityPicArrow=findViewById(R.id.set_identity_pic_arrow);
        idNumberArrow=findViewById(R.id.set_id_number_arrow);
    }

    private void initTitles() {
        headPicTitle = (TextView) findViewById(R.id.set_head_pic_title);
        identityPicTitle = (TextView) findViewById(R.id.set_identity_pic_title);
        idNumberTitle = (TextView) findViewById(R.id.set_id_number_title);
        certificatePicTitle = (TextView) findViewById(R.id.set_certificate_pic_title);
        workYearTitle = (TextView) findViewById(R.id.set_work_year_title);
        secPhaseTitle = (TextView) findViewById(R.id.sec_phase_title);
        secCourseTitle = (TextView) findViewById(R.id.sec_course_title);
        secSchoolTitle = (TextView) findViewById(R.id.sec_school_title);

    }


    /*
    *
    *   获取学段信息
    * */
    private void loadPhases() {
        phases = ChoiceOptions.getPhases(this);
    }

    /*
    *
    *   显示认证提示信息
    * */
    private void showReason() {
        String reasonStr = null;
        // An auth status of 90 takes priority: its reason is shown even if an info check reason
        // also exists. Otherwise the info check reason is used only for statuses 20 and 50. An
        // empty or null reason hides the banner.
        if (authMsg.getAuthStatus() == 90) {
            reasonStr = authMsg.getReason();
        } else if (authMsg.getInfoCheckStatus() == 20
                || authMsg.getInfoCheckStatus() == 50) {
            reasonStr = authMsg.getInfoCheckReason();
        }
        AppLogger.debug(TAG, "reasonStr is :" + reasonStr);
        if (!TextUtils.isEmpty(reasonStr)) {
            warnTipText.setText(reasonStr);
            warnTipLayout.setVisibility(View.VISIBLE);
        } else {
            warnTipLayout.setVisibility(View.GONE);
        }
    }

    private void hideWarnTip() {
        warnTipLayout.setVisibility(View.GONE);
    }
    /*
    *
    *   填充认证消息信息
    * */
    private void fillAuthMsg() {
        // Statuses 10 and 40 lock the form: the save button is disabled and relabelled, and the
        // click handlers refuse edits. Every other status, including unknown values, leaves it
        // editable.
        int infoStatus = authMsg.getInfoCheckStatus();
        if (infoStatus == 10 || infoStatus == 40) {
            editable = false;
        } else {
            editable = true;
        }

        if (authMsg.getAuthStatus() == 90
                || infoStatus == 20
                || infoStatus == 50) {
            showReason();
        } else {
            hideWarnTip();
        }

        if (editable) {
            saveButton.setText(getString(R.string.commit_auth_msg));
            saveButton.setClickable(true);
        } else {
            saveButton.setText(getString(R.string.authing));
            saveButton.setClickable(false);
        }

        // The ID number field accepts typing only when the number has not passed its check and the
        // form is editable; its arrow is hidden once the number has passed, even when the form is
        // locked.
        if (!authMsg.isIdNumCheck() && editable) {
            idNumberEdit.setEnabled(true);
        } else {
            idNumberEdit.setEnabled(false);
        }

        if(authMsg.isIdNumCheck()){
            idNumberArrow.setVisibility(View.INVISIBLE);
        }else {
            idNumberArrow.setVisibility(View.VISIBLE);
        }

        // A picture that has passed its check is shown at its own width, uncropped, with no arrow;
        // one still open to change gets the fixed small-rectangle width, cropped to fill, with an
        // arrow showing it can be tapped.
        int width=(int)ResourceCache.getDimension(R.dimen.general_small_rectangle_pic_width);
        if(authMsg.isIdCardPathCheck()){
            identityPicArrow.setVisibility(View.INVISIBLE);
            identityPic.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            identityPic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }else {
            identityPicArrow.setVisibility(View.VISIBLE);
            identityPic.getLayoutParams().width=width;
            identityPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(authMsg.isCertificationPathCheck()){
            certificatePicArrow.setVisibility(View.INVISIBLE);
            certificatePic.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            certificatePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }else {
            certificatePicArrow.setVisibility(View.VISIBLE);
            certificatePic.getLayoutParams().width=width;
            certificatePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        //加载封面，身份证，教师资格证
        loadCoverPhoto();
        loadIdCardPhoto();
        loadCertificatePhoto();
        secPhaseText.setText(authMsg.getPhase());
        // Maps phase IDs 140, 141 and 142 to the first three entries of phases by position, so the
        // order of ChoiceOptions.getPhases matters; any other ID keeps the previous currentPhase.
        if(authMsg.getPhaseId()==140){
            currentPhase=phases.get(0);
        }else if(authMsg.getPhaseId()==141){
            currentPhase=phases.get(1);
        }else if(authMsg.getPhaseId()==142){
            currentPhase=phases.get(2);
        }
        secCourseText.setText(authMsg.getSubject());
        secSchoolText.setText(authMsg.getSchool());

        // Runs the record's start year through the same path as a wheel pick, so workBeginYear is
        // set from the server value when it yields a positive year count, and hasChanges later
        // treats it as unchanged.
        setTeachingYear(""+authMsg.getWorkBeginYear());
        // The watcher is detached so that filling in the server's number does not write it into
        // idNumber; idNumber stays as it was (null on first load) until the user types, and
        // submitAuthMsg then skips format validation for it.
        idNumberEdit.removeTextChangedListener(idNumberWatcher);
        idNumberEdit.setText(authMsg.getIdNumer());
        idNumberEdit.addTextChangedListener(idNumberWatcher);

        updateCheckTints();
    }

    /**
     * Each field title gets the failure icon when its check has not passed, but only while the
     * form is editable, so a locked form shows no icons.
     */
    private void updateCheckTints() {
        setCheckTint(headPicTitle, authMsg.isPhotoPathCheck());
        setCheckTint(identityPicTitle, authMsg.isIdCardPathCheck());
        setCheckTint(idNumberTitle, authMsg.isIdNumCheck());
        setCheckTint(certificatePicTitle, authMsg.isCertificationPathCheck());
        setCheckTint(workYearTitle, authMsg.isWorkYearCheck());
        setCheckTint(secPhaseTitle, authMsg.isPhaseIdCheck());
        setCheckTint(secCourseTitle, authMsg.isSubjectIdCheck());
        setCheckTint(secSchoolTitle, authMsg.isSchoolIdCheck());
    }
    private void setCheckTint(TextView textView, boolean isPassed) {
        Drawable errorIcon = null;
        // setCompoundDrawables uses the drawable's own bounds, so they must be set here or the
        // icon would not show. Passing null clears an icon left by an earlier fill.
        if (editable && !isPassed) {
            errorIcon = ResourceCache
                    .getCachedDrawable(R.drawable.auth_info_failed_tip);
            errorIcon.setBounds(0, 0, errorIcon.getMinimumWidth(),
                    errorIcon.getMinimumHeight());
        }
        textView.setCompoundDrawables(null, null, errorIcon, null);
    }

    private void loadAuthMsg() {
        if (authMsg == null) {
            // The spinner appears only when nothing is cached; with a cached record the screen is
            // already filled, and the fetch refreshes it quietly.
            showProgress(getString(R.string.custom_loading_str));
        }
        TeacherAuthManager.getInstance().getTeacherAuthMsg(loadListener);
    }
    private OnResponseListener loadListener = new OnResponseListener() {
        @Override
        public void onResponse(NetResponse response) {
            dismissProgress();
            // Any reply other than a success code, including a null reply, shows the reply's
            // description or the generic load-failure text, and the fields already on screen are
            // kept.
            if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
                Object resultObj = response.getData("result");
                if (resultObj != null) {
                    authMsg = (TeacherAuthMsg) resultObj;
                    if (authMsg != null) {
                        fillAuthMsg();
                    }
                    AppLogger.debug(TAG, "onResponse authMsg:" + authMsg);
                }
            } else {
                String desc = NetResponse.getDesc(response,
                        getString(R.string.data_loaded_failed));
                showToast(desc);
            }
        }
    };
    private OnResponseListener commitListener = new OnResponseListener() {
        @Override
        public void onResponse(NetResponse response) {
            dismissProgress();
            // On success the screen closes straight away; on failure it stays open with the user's
            // edits still in place.
            if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
                showToast(getString(R.string.changed_success_wait_for_auth));
                finish();
            } else {
                String desc = NetResponse.getDesc(response,
                        getString(R.string.data_loaded_failed));
                showToast(desc);
            }
        }
    };
    /**
     * Loads the saved cover photo by resolved URL and sets it only if a bitmap arrives; on failure
     * or cancel the default teacher icon from initViews stays.
     */
    private void loadCoverPhoto() {
        String url = UrlHelper.resolveUrl(authMsg.getPhotoPath());
        ImageLoader.getInstance().loadImage(url,new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    coverUserPhoto.setImageBitmap(loadedImage);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }
    /**
     * Same pattern as loadCoverPhoto, for the saved ID card picture.
     */
    private void loadIdCardPhoto() {
        String url = UrlHelper.resolveUrl(authMsg.getIdCardPath());
        ImageLoader.getInstance().loadImage(url,new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    identityPic.setImageBitmap(loadedImage);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Only the first certificate path is shown; with no saved paths nothing is loaded and the view
     * keeps its layout image.
     */
    private void loadCertificatePhoto() {
        if(!UplusUtils.isCollectionEmpty(authMsg.getCertificationPath())){
            String urls = UrlHelper.resolveUrl(authMsg.getCertificationPath().get(0));
            ImageLoader.getInstance().loadImage(urls,new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        certificatePic.setImageBitmap(loadedImage);
                    }

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

    }

    /**
     * The dialog is built once and reused; choosing a phase clears the subject text, since the
     * subject list depends on the phase.
     */
    private void showPhasePicker() {
        if (phasePicker == null) {
            phasePicker = new PhaseSeasonPickerDialog(this, phases);
            phasePicker.setOnPhaseSelectedListener(new PhaseSeasonPickerDialog.OnPhaseSelectedListener() {
                @Override
                public void onPhaseSelected(Phase phase) {
                    AppLogger.debug(TAG, "select season: " + phase.getPhaseStr());
                    secPhaseText.setText(phase.getPhaseStr());
                    secCourseText.setText("");
                    currentPhase = phase;
                    phaseId=phase.getPhaseId();

                }
            });
        }
        // Brings the wheel to the current value each time it opens, as the reused dialog may show
        // an older selection.
        syncPhaseSelection();
        phasePicker.show();
    }

    private void syncPhaseSelection() {
        // Prefers the phase picked in this session, then the saved record's phase, and falls back
        // to 0 when neither is set.
        int currentId = 0;
        if (phaseId != 0) {
            currentId = phaseId;
        } else if (authMsg != null && authMsg.getPhaseId() > 0) {
            currentId = authMsg.getPhaseId();
        }
        if (phasePicker != null) {
            phasePicker.selectByValue(currentId);
        }
    }

    private void syncSubjectSelection() {
        // Same priority as syncPhaseSelection: session pick, then saved subject, then 0.
        int currentId = 0;
        if (subjectId != 0) {
            currentId = subjectId;
        } else if (authMsg != null && authMsg.getSubjectId() > 0) {
            currentId = authMsg.getSubjectId();
        }
        if (subjectPicker != null) {
            subjectPicker.selectByValue(currentId);
        }
    }
    private void showSubjectPicker() {
        if (subjects != null) {
            subjects.clear();
        }
        // The subject list depends on the current phase ID: 140 uses the three-subject list, 141
        // the full list and 142 the alternate full list. Any other ID leaves the previous list in
        // place.
        if(currentPhase.getPhaseId()==140){
            subjects=null;
            subjects = ChoiceOptions.getThreeSubjects(this);
        }else if(currentPhase.getPhaseId()==141){
            subjects=null;
            subjects = ChoiceOptions.getSubjectsFull(this);
        }else if(currentPhase.getPhaseId()==142){
            subjects=null;
            subjects = ChoiceOptions.getSubjectsFullAlt(this);
        }

        // Under this customization three extra subjects with IDs 173, 172 and 10030 are added to
        // the end of whichever list was chosen.
        if (UplusUtils.isYiKaoCustomization()) {
            Subject artSubject=new Subject();
            artSubject.setSubjectId(173);
            artSubject.setSubjectStr(getResources().getString(R.string.art));
            subjects.add(artSubject);

            Subject musicSubject=new Subject();
            musicSubject.setSubjectId(172);
            musicSubject.setSubjectStr(getResources().getString(R.string.music));
            subjects.add(musicSubject);
            Subject calligraphySubject=new Subject();
            calligraphySubject.setSubjectId(10030);
            calligraphySubject.setSubjectStr(getResources().getString(R.string.calligraphy));
            subjects.add(calligraphySubject);

        }
        // The dialog is built once; on later openings only its subject list is replaced, so a
        // phase change since the last opening is reflected.
        if (subjectPicker == null) {
            subjectPicker = new SubjectPickerDialog(this,
                    subjects);
            subjectPicker.setOnSubjectSelectedListener(new SubjectPickerDialog.OnSubjectSelectedListener() {
                @Override
                public void onSubjectSelected(Subject subject) {
                    secCourseText.setText(subject.getSubjectStr());
                    currentSubject=subject;
                    subjectId=subject.getSubjectId();

                }
            });
        } else {
            subjectPicker.setSubjects(subjects);
        }
        syncSubjectSelection();
        subjectPicker.show();
    }

    private void showSchoolPicker() {
        if(schoolPicker==null){
            schoolPicker=new SchoolChooser(this);
            schoolPicker.setListener(new SchoolChooser.OnSchoolInfoSelectedListener() {
                @Override
                public void onSchoolInfoSelected(SchoolInfo schoolInfo) {
                    // schoolId and areaId set here are what submission sends; the School object
                    // updated by applySchool feeds only the label.
                    applySchool(schoolInfo);
                    schoolId=schoolInfo.schoolId;
                    areaId=schoolInfo.cityId;
                }
            });
        }
        schoolPicker.show();
    }

    private void applySchool(SchoolInfo schoolInfo) {
        school.id = schoolInfo.schoolId;
        school.name = schoolInfo.schoolName;
        school.areaId = schoolInfo.cityId;
        String schoolText = schoolInfo.schoolName;
        secSchoolText.setText(schoolText);
    }

    private void openPhotoPicker(int targetViewId) {
        // Opens the image picker with false as the extra flag, while the cover photo row uses the
        // overload without it.
        ActivityNavigator.openPickImage(CheckAuthMsgActivity.this, false);
    }

    private void openPhotoPickerFull() {
        ActivityNavigator.openPickImage(CheckAuthMsgActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the previous picture and path stay.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A single picked image arrives under "imagePath" and goes to whichever row
                // pickTargetViewId recorded.
                case 10001:
                    String picturePath = data.getStringExtra("imagePath");
                    onPickPictureComplete(picturePath, pickTargetViewId);
                    break;
                // Result of openCertificateEditor. A list that is empty or equal to the one
                // already held is ignored, so the preview reloads only on a real change.
                case 1001:
                    ArrayList<String> paths = data.getStringArrayListExtra("extra_image_list");
                    if (!UplusUtils.isCollectionEmpty(paths) && !paths.equals(certificationPaths)) {
                        certificationPaths = paths;
                        loadSelectedPhotos();
                    }
                    break;
            }
        }
    }

    private void loadSelectedPhotos() {
        BackgroundExecutor.executeAsync(new Runnable() {
            @Override
            public void run() {
                if (!UplusUtils.isCollectionEmpty(certificationPaths)) {
                    String path = certificationPaths.get(0);
                    Bitmap selected;
                    if (TeacherAuthManager.isHttpUrl(path)) {
                        String url = UrlHelper.resolveUrl(path);
                        selected = ImageLoader.getInstance().loadImageSync(url);
                    } else {
                        selected = BitmapUtils.decodeMediumSampled(path);
                    }
                    if (selected != null) {
                        final Bitmap bitmap = selected;
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                certificatePic.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        });
    }

    private void submitAuthMsg() {
        // Checks run in order and stop at the first failure: empty teaching years, a "0" value,
        // empty subject, empty ID number field. Only then are the ID format and changes checked.
        if(teachingYearsText.getText()!=null && teachingYearsText.getText().toString().length()==0){
            showToast(getString(R.string.teaching_year_not_allow_empty));
        }else if(teachingYearsText.getText()!=null && teachingYearsText.getText().toString().equals("0")){
            showToast(getString(R.string.teaching_year_not_allow_zero));
        }else if(secCourseText.getText()!=null && secCourseText.getText().toString().length()==0){
            showToast(getString(R.string.teaching_subject_empty));
        }else if(idNumberEdit.getText().toString().length()==0){
            showToast(getString(R.string.id_number_error_is_null));
        }
        else if (idNumber != null){
            if (!UplusUtils.isValidIdCard(idNumber)) {
                showToast(getString(R.string.id_number_error_wrong_format));
            } else if (!hasChanges()) {
                showToast(getString(R.string.no_data_changed));
            } else {
                showProgress(getString(R.string.uploading));

                TeacherAuthManager.getInstance().updateTeacherTeachingMsg(schoolId, phaseId, subjectId, workBeginYear, photoPath, certificationPaths, idCardPath,idNumber,areaId, commitListener);
            }
        }else {
            if (!hasChanges()) {
                showToast(getString(R.string.no_data_changed));
            } else {
                showProgress(getString(R.string.uploading));

                TeacherAuthManager.getInstance().updateTeacherTeachingMsg(schoolId, phaseId, subjectId, workBeginYear, photoPath, certificationPaths, idCardPath,idNumber,areaId, commitListener);
            }
        }

    }

    private void showBigPhoto(String path, String url ,boolean cancelable) {
        AppLogger.debug(TAG,"intent to check Big photo");
        Intent intent=new Intent(this,ShowMultiplePicturesAct.class);
        // Prefers a local file that exists, then the remote URL, and otherwise shows the default
        // teacher icon.
        if(!TextUtils.isEmpty(path)&&new File(path)!=null&&new File(path).exists()){
            intent.putExtra("iamgePath",path);
        }else if(!TextUtils.isEmpty(url)){
            intent.putExtra("imageUrl",url);
        }else {
            intent.putExtra("imageRes",R.drawable.ico_teacher_default);
        }
        startActivity(intent);
    }

    private void showExitDialog() {
        // Built once and reused. Confirm submits (only while editable), cancel drops the edits and
        // closes the screen.
        if (msgDialog == null) {
            View confirmView = LayoutInflater.from(this).inflate(
                    R.layout.single_text_dialog, null);
            confirmView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            msgDialog = new CommonDialog(this,
                    confirmView, new String[] { getString(R.string.give_up_changes), getString(R.string.submmit_auth) },1);
            msgDialog.setCallback(new DialogListener() {

                @Override
                public void onDismiss(Object param) {

                }

                @Override
                public void onConfirm(Object param) {
                    msgDialog.dismiss();
                    if (editable) {
                        submitAuthMsg();
                    }
                }

                @Override
                public void onCancel(Object param) {
                    msgDialog.dismiss();
                    finish();
                }
            });
        }
        msgDialog.show();

        // Button colours and padding are applied after show() on every opening, not only when the
        // dialog is built.
        msgDialog.setLeftTextColor(getResources().getColor(R.color.text_color2));
        msgDialog.setRightTextColor(getResources().getColor(R.color.text_color2));
        msgDialog.onPaddingChanged(getResources().getColor(R.color.white));
        msgDialog.onMarginChanged(getResources().getColor(R.color.white));


    }

    /*
    *   与已保存的认证信息比较，未改动的字段会被重置
    * */
    private boolean hasChanges() {
        // The result starts true and is returned as is when no cached record exists. The photo
        // comparison then sets it to true or false, and every later comparison can only set it to
        // true. Each field equal to the saved value, or never set, is reset to its sentinel: null,
        // 0 or -1. For example, if phaseId is 141 and the saved phase is 141, phaseId becomes 0.
        boolean hasChanges = true;
        TeacherAuthMsg current = TeacherAuthManager.getInstance()
                .getCurrentAuthMsg();
        if (current != null) {
            if (!TextUtils.isEmpty(photoPath) && !photoPath.equals(current.getPhotoPath())) {
                hasChanges = true;
            } else {
                hasChanges = false;
                photoPath = null;
            }

            if (!TextUtils.isEmpty(idCardPath) && !idCardPath.equals(current.getIdCardPath())) {
                hasChanges = true;
            } else {
                idCardPath = null;
            }

            if (!UplusUtils.isCollectionEmpty(certificationPaths) && !certificationPaths.equals(current.getCertificationPath())) {
                hasChanges = true;
            } else {
                certificationPaths = null;
            }

            if (!TextUtils.isEmpty(idNumber) && !idNumber.equals(current.getIdNumer())){
                hasChanges = true;
            }else {
                idNumber = null;
            }

            if (workBeginYear != 0 && workBeginYear != current.getWorkBeginYear()) {
                hasChanges = true;
            }else {
                workBeginYear = 0;
            }

            if (phaseId != 0 && phaseId != current.getPhaseId()) {
                hasChanges = true;
            }else {
                phaseId = 0;
            }

            if (subjectId != 0 && subjectId != current.getSubjectId()) {
                hasChanges = true;
            }else {
                subjectId = 0;
            }

            if(schoolId!=-1&&schoolId!=current.getSchoolId()){
                hasChanges=true;
            }else {
                schoolId=-1;
            }

            if (areaId != -1 && areaId != current.getAreaId()) {
                hasChanges = true;
            }else {
                areaId = -1;
            }
        }
        return hasChanges;
    }
    @Override
    public void onClick(View v) {

        // Every editing entry point checks editable first and shows the same toast when the form
        // is locked.
        switch (v.getId()) {
            case R.id.teaching_years_txt:
            case R.id.years_layout:
                if (!editable) {
                    showToast(getString(R.string.can_not_change_msg_while_authing));
                } else {
                    showYearPicker();
                }
                break;
            case R.id.cover_user_photo:
                if (authMsg != null) {
                    // Shows the newly picked local photo if one exists, else the saved photo's
                    // URL.
                    showBigPhoto(photoPath, UrlHelper.resolveUrl(authMsg.getPhotoPath()),false);
                }
                break;
            case R.id.back_view:
                onBackPressed();
                break;
            case R.id.save:
                if (editable) {
                    submitAuthMsg();
                }
                break;
            case R.id.root_layout:
                // Making the root focusable and requesting focus draws focus away from the ID
                // number field when the user taps outside it.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                break;
            case R.id.head_ll:
                if (editable) {
                    pickTargetViewId = v.getId();
                    openPhotoPickerFull();
                } else {
                    showToast(getString(R.string.can_not_change_msg_while_authing));
                }
                break;
            case R.id.identity_ll:
                // The ID card row responds only while the card has not passed its check; once it
                // has passed, taps do nothing.
                if (authMsg != null && !authMsg.isIdCardPathCheck()) {
                    if (editable) {
                        pickTargetViewId = v.getId();
                        openPhotoPicker(v.getId());
                    } else {
                        showToast(getString(R.string.can_not_change_msg_while_authing));
                    }
                }
                break;
            case R.id.set_identity_pic:
                if (authMsg != null && !authMsg.isIdCardPathCheck()) {
                    showBigPhoto(idCardPath, UrlHelper.resolveUrl(authMsg.getIdCardPath()), true);
                }
                break;
            case R.id.id_number_layout:
                // Only gives feedback when the number is still open but the form is locked;
                // otherwise the EditText enabled state set in fillAuthMsg decides whether typing
                // works.
                if (authMsg != null && !authMsg.isIdNumCheck() && !editable){
                    showToast(getString(R.string.can_not_change_msg_while_authing));
                }
                break;
            case R.id.certificate_ll:
                if (authMsg != null && !authMsg.isCertificationPathCheck()) {
                    if (editable) {
                        openCertificateEditor();
                    } else {
                        showToast(getString(R.string.can_not_change_msg_while_authing));
                    }
                }
                break;
            case R.id.set_certificate_pic:
                // When editable, tapping the picture opens the editor like the row does; when
                // locked, it shows the first local path or the first saved certificate in full
                // size.
                if(authMsg!=null&&!authMsg.isCertificationPathCheck()) {
                    if (editable) {
                        openCertificateEditor();
                    } else {
                        showBigPhoto(!UplusUtils.isCollectionEmpty(certificationPaths) ? certificationPaths.get(0) : null,
                                UrlHelper.resolveUrl(!UplusUtils.isCollectionEmpty(authMsg.getCertificationPath()) ? authMsg.getCertificationPath().get(0) : null), true);
                    }
                }
                break;
            case R.id.phase_choice_lin:
                if (editable) {
                    showPhasePicker();
                } else {
                    showToast(getString(R.string.can_not_change_msg_while_authing));
                }
                break;
            case R.id.course_choice_lin:
                if (editable) {
                    showSubjectPicker();
                } else {
                    showToast(getString(R.string.can_not_change_msg_while_authing));
                }
                break;
            case R.id.teaching_school_ll:
                if(editable){
                    showSchoolPicker();
                }else {
                    showToast(getString(R.string.can_not_change_msg_while_authing));
                }
                break;
           case R.id.warn_tip_close_text:
                warnTipLayout.setVisibility(View.GONE);
                break;
        }
        // The base class handles the click after this switch, including for IDs not listed here.
        super.onClick(v);
    }

    private void openCertificateEditor() {
        Intent intent = new Intent(CheckAuthMsgActivity.this, AuthModifyCertificateActivity.class);
        // Locally chosen paths win over the saved ones, and either list is copied so the editor
        // cannot change the lists held here. An empty list is sent when neither exists, and the
        // result returns under request code 1001.
        ArrayList<String> paths = null;
        if (!UplusUtils.isCollectionEmpty(certificationPaths)) {
            paths = new ArrayList<String>(certificationPaths);
        } else if (!UplusUtils.isCollectionEmpty(authMsg.getCertificationPath())) {
            paths = new ArrayList<String>(authMsg.getCertificationPath());
        }
        intent.putStringArrayListExtra("extra_image_list", paths == null ? new ArrayList<String>() : paths);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onBackPressed() {
        // Any change found opens the exit dialog; otherwise the screen closes. hasChanges also
        // resets unchanged fields as it runs.
        if (hasChanges()) {
            showExitDialog();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DaoManager.getInstance().closeExtraDatabase();
    }

    /**
     * The head photo is decoded small and the ID card at medium sampling. A path is stored only
     * when decoding gives a bitmap, so a bad file changes neither the preview nor what is
     * submitted. Other view IDs and empty paths are ignored.
     */
    public void onPickPictureComplete(String path, int viewId) {
        AppLogger.info(TAG, "onPickPictureComplete picturePath:" + path);
        if (!TextUtils.isEmpty(path)) {
            switch (viewId) {
                case R.id.head_ll:
                    Bitmap bm = BitmapUtils.decodeSmall(path);
                    if (bm != null) {
                        coverUserPhoto.setImageBitmap(bm);
                        photoPath = path;
                    }
                    break;
                case R.id.identity_ll:
                    Bitmap b = BitmapUtils.decodeMediumSampled(path);
                    if (b != null) {
                        identityPic.setImageBitmap(b);
                        idCardPath = path;
                    }
                    break;
            }
        }
    }
    public void showYearPicker() {

        // Built once; the "2010" preselection happens only at creation, and later openings keep
        // the wheel where it was last left.
        if (yearPicker == null) {
            String[] topTexts=new String[]{
                    ResourceCache.getString(R.string.teaching_begin_year),
                    ResourceCache.getString(R.string.cancel_button_str),
                    ResourceCache.getString(R.string.sure_button_str)
            };
            yearPicker=new SingleWheelDialog<>(this,topTexts,yearOptions);

            yearPicker.selectItem("2010");
            yearPicker.setOnSelectListener(new SingleWheelDialog.WheelSelectListener<String>() {
                @Override
                public void onItemSelected(String value) {
                    AppLogger.info(TAG, "onSelect:" + value);
                    setTeachingYear(value);
                }
            });
        }
        yearPicker.show();

    }

    private void setTeachingYear(String value) {
        // The value is applied only when it gives a positive number of teaching years; otherwise
        // workBeginYear, teachingYears and the label stay unchanged. The label shows both the
        // start year and the computed count.
        int teachingYear = TeacherAuthManager.getTeachingYearsByBeginTime(value);
        if (teachingYear > 0) {
            workBeginYear = Integer.parseInt(value);
            teachingYears = teachingYear;
            teachingYearsText.setText(getString(R.string.teacher_auth_info_teaching_years_age, value, "" + teachingYear));
        }
    }


}
