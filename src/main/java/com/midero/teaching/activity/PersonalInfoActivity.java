/*
 * Shows and edits the signed-in user's profile. Students get a nickname, avatar, grade, school and
 * parent contacts. Teachers get a two-part Chinese name, an introduction link and an auth status
 * line. onCreate loads the user from UserInfoManager, initViews picks the layout by identity type,
 * and fillUserInfo copies stored values into the widgets. Each edit is checked when it loses focus
 * and is reverted if invalid. Save runs validateInput, then hasChanges, which reloads the stored
 * record and copies in only the differing fields, then submitInfo; back runs hasChanges and asks
 * before discarding.
 */
package com.midero.teaching.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.auth.TeacherAuthManager;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.teaching.login.LoginManager;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.reservelesson.ReserveLessonStatus;
import com.midero.teaching.reservelesson.activity.ReserveLessonActivity;
import com.midero.teaching.student.TeacherFilter;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.data.SchoolInfo;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.Grade;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.TeacherAuthMsg;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.push.UmengPushManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.ByteLimitTextWatcher;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CircularImage;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.GradePickerDialog;
import com.midero.uplus.widget.LoadingDialog;
import com.midero.uplus.widget.SchoolChooser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * BaseActivity serves as the View.OnClickListener for every clickable view registered in
 * initViews, so all those clicks arrive in onClick below.
 */
public class PersonalInfoActivity extends BaseActivity {
	/**
	 * Session user as loaded by UserInfoManager; every change check and every revert to an old
	 * value compares against this object, not against the database copy.
	 */
	private UserInfo userInfo;
	/**
	 * Rebuilt from the user database on each hasChanges call; only changed fields are written into
	 * it, and it is what submitInfo sends and onPhaseChanged reads.
	 */
	private UserInfo editedUserInfo;
	private View backView;
	private View accountLayout;
	private View saveView;
	private View headLayout;

	private LinearLayout introduceLayout;
	private LinearLayout schoolChoiceLayout;
	private LinearLayout gradeChoiceLayout;
	private LinearLayout teacherNameLayout;
	private LinearLayout phoneLayout;
	private LinearLayout rootLayout;
	private LinearLayout parentMobileLayout;
	private LinearLayout parentEmailLayout;
	private EditText lastNameEdit;
	private EditText firstNameEdit;
	private TextView parentMsgText;

	private CircularImage headPhoto;
	private EditText usernameEdit;
	private ImageView girlImage;
	private ImageView boyImage;
	private TextView gradeText;
	private TextView schoolText;

	private TextView accountText;
	private TextView authStatusText;
	private TextView qqEdit;
	
	private EditText parentEmailEdit;
	private EditText parentMobileEdit;

	private TextView phoneText;
	private EditText mailEdit;
	private TextView titleText;

	private CommonDialog quitDialog;
	private LoadingDialog loadingDialog;
	private GradePickerDialog gradePicker;
	private SchoolChooser schoolPicker;

	/**
	 * Selected sex: 0 girl, 1 boy, -1 none chosen. Being static, the value is shared by all
	 * instances of this activity, and fillUserInfo resets it from the stored user on each
	 * creation.
	 */
	private static int sexFlag = -1;

	/**
	 * Last school chosen in the picker, kept even when some of its ids are -1; applySchoolChanges
	 * checks the city and school ids separately.
	 */
	public SchoolInfo selectedSchool;

	private TeacherAuthMsg authMsg;
	private final int finishRequestCode = 0x0111;
	/**
	 * Upper bound for UplusUtils.getWordCount of a student name, applied on focus loss, in
	 * validateInput and in hasChanges.
	 */
	private final int maxNameLength = 10;
	private int pickerState = 0;

	private final int modeNone = 0;
	private final int modeSelect = 1;
	private final int modeOther = 2;

	/**
	 * -1 means nothing chosen. initData seeds the grade id with the stored grade, so
	 * applySchoolChanges sees no change until the picker is used, while the phase stays -1 and is
	 * ignored by hasChanges.
	 */
	private int selectedGradeId = -1;
	private int selectedPhaseId = -1;

	private AppPreferences userIdHelper;

	private DisplayImageOptions headImageOptions = UplusUtils
			.getAvatarOptionsByRole();

	/**
	 * Runs on every focus change, gained or lost, and hides the keyboard each time; the checks
	 * below act only on loss of focus. An empty field always passes here, and an invalid one is
	 * reset to the value held in userInfo with a toast, so a field never keeps bad input after
	 * focus leaves it.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 2); // 隐藏软件盘

			switch (v.getId()) {
			case R.id.input_username:
				if (!hasFocus) {
					String newUsername = usernameEdit.getText().toString();
					if (!TextUtils.isEmpty(newUsername)) {
						// Student names are measured with getWordCount against maxNameLength,
						// while the teacher name parts below use plain String length with a limit
						// of 2.
						long length = UplusUtils.getWordCount(newUsername);
						if (length > maxNameLength) {
							showToast(getString(R.string.toast_reight_account));
							usernameEdit.setText(userInfo.getUserName());
						}
					}
				}
				break;
			case R.id.input_teacher_lastname:
				if (!hasFocus) {
					String newUsername = lastNameEdit.getText().toString();
					if (!TextUtils.isEmpty(newUsername)) {
						if (newUsername.length() > 2) {
							showToast(getString(R.string.toast_reight_lastname_length));
							lastNameEdit.setText(userInfo.getLastName());
						}
					}
				}
				break;
			case R.id.input_teacher_name:
				if (!hasFocus) {
					String newUsername = firstNameEdit.getText().toString();
					if (!TextUtils.isEmpty(newUsername)) {
						if (newUsername.length() > 2) {
							showToast(getString(R.string.toast_reight_firstname_length));
							// Restores only the given-name part of the stored full name. Example:
							// stored name "王小明" with last name "王" gives index 1 and shows "小明".
							// An empty last name fails the index > 0 test, so the whole stored
							// name is shown instead.
							int index = userInfo.getLastName().length();
							if (index > 0
									&& userInfo.getUserName().indexOf(
											userInfo.getLastName()) != -1) {
								firstNameEdit.setText(userInfo.getUserName()
										.substring(index));
							} else {
								firstNameEdit.setText(userInfo.getUserName());
							}
						}
					}
				}
				break;
			case R.id.user_qq_txt:
				if (!hasFocus) {
					String qq = qqEdit.getText().toString();
					if (!TextUtils.isEmpty(qq)) {
						// QQ text shorter than 5 characters is rejected; any non-empty text of 5
						// or more passes here.
						if (qq.length() < 5) {
							showToast(getString(R.string.toast_reight_qq));
							qqEdit.setText(userInfo.getQq());
						}
					}
				}
				break;
			case R.id.user_mail_txt:
				if (!hasFocus) {
					String mail = mailEdit.getText().toString();
					if (!TextUtils.isEmpty(mail)) {
						// Email and parent contact fields use the UplusUtils validators, the same
						// ones validateInput and hasChanges apply at save time.
						if (!UplusUtils.isValidEmail(mail)) {
							showToast(getString(R.string.toast_reight_email));
							mailEdit.setText(userInfo.geteMail());
						}
					}
				}
				break;
			case R.id.parent_mobile_edt:
				if (!hasFocus) {
					String parentPhone = parentMobileEdit.getText().toString();
					if (!TextUtils.isEmpty(parentPhone)
							&& !UplusUtils.isValidMobile(parentPhone)) {
						showToast(getString(R.string.toast_reight_parent_phone));
						parentMobileEdit.setText(userInfo.getParentPhoneNum());
					}
				}
				break;
			case R.id.parent_email_edt:
				if (!hasFocus) {
					String parentEmail = parentEmailEdit.getText().toString();
					if (!TextUtils.isEmpty(parentEmail)
							&& !UplusUtils.isValidEmail(parentEmail)) {
						showToast(getString(R.string.toast_reight_parent_email));
						parentEmailEdit.setText(userInfo.getParentEMail());
					}
				}
				break;
			}
		}
	};
	/**
	 * Teacher-only callback requested by fillUserInfo. The status line changes only when the user
	 * has a head portrait URL and the auth message reports the photo path check as not passed.
	 * Auth status 115 or 125 then shows the in-progress text in blue, and 100 just makes the line
	 * visible with its layout text.
	 */
	private OnResponseListener authResponseListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			if (response != null && NetResponse.CODE_SUCESS == response.getCode()) {
				Object obj = response.getData("result");
				if (obj != null) {
					authMsg = (TeacherAuthMsg) obj;
					if (authMsg != null
							&& userInfo.getHeadPortraitUrl() != null
							&& userInfo.getHeadPortraitUrl().length() > 0
							&& !authMsg.isPhotoPathCheck()) {
						if (userInfo.getAuthStatus() == 115
								|| userInfo.getAuthStatus() == 125) {
							authStatusText.setVisibility(View.VISIBLE);
							authStatusText.setText(getString(R.string.authing));
							authStatusText.setTextColor(getResources()
									.getColor(R.color.text_color_blue));
						} else if (userInfo.getAuthStatus() == 100) {
							authStatusText.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run first because initViews reads userInfo for account and identity type,
		// and fillUserInfo writes into the views that initViews looks up.
		initData();
		setContentView(R.layout.person_info);
		initViews();
		fillUserInfo();
	}

	private void initViews() {

		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		backView = findViewById(R.id.back_view);
		saveView = findViewById(R.id.save);
		titleText = (TextView) this.findViewById(R.id.title_txt);
		titleText.setText(getString(R.string.info_title));

		headLayout = (View) findViewById(R.id.head_ll);
		accountLayout = (View) findViewById(R.id.account_ll);
		accountText = (TextView) findViewById(R.id.account_text);
		usernameEdit = (EditText) findViewById(R.id.input_username);
		girlImage = (ImageView) findViewById(R.id.girl_select);
		boyImage = (ImageView) findViewById(R.id.boy_select);
		gradeText = (TextView) findViewById(R.id.seven_grade);
		authStatusText = (TextView) findViewById(R.id.auth_type_txt);
		schoolChoiceLayout = (LinearLayout) findViewById(R.id.junior_choice_lin);
		schoolText = (TextView) findViewById(R.id.junior_pro_city_txt);
		qqEdit = (EditText) findViewById(R.id.user_qq_txt);
		phoneText = (TextView) findViewById(R.id.user_telnum_txt);
		mailEdit = (EditText) findViewById(R.id.user_mail_txt);
		parentMsgText = (TextView) findViewById(R.id.parent_msg_section);
		parentMobileLayout = (LinearLayout) findViewById(R.id.parent_mobile_layout);
		parentEmailLayout = (LinearLayout) findViewById(R.id.parent_email_layout);
		
		
		gradeChoiceLayout = (LinearLayout) findViewById(R.id.grade_choice_ll);
		introduceLayout = (LinearLayout) findViewById(R.id.introduce_ll);

		parentEmailEdit = (EditText) findViewById(R.id.parent_email_edt);
		parentMobileEdit = (EditText) findViewById(R.id.parent_mobile_edt);

		// for teacher
		teacherNameLayout = (LinearLayout) findViewById(R.id.teacher_name_edit_ll);
		lastNameEdit = (EditText) findViewById(R.id.input_teacher_lastname);
		firstNameEdit = (EditText) findViewById(R.id.input_teacher_name);

		// phone layout
		phoneLayout = (LinearLayout) findViewById(R.id.user_phone_layout);
		// Account type 1 hides the phone row, so bindPhone can't be reached for those accounts.
		if (userInfo.getAccountType() == 1) {
			phoneLayout.setVisibility(View.GONE);
		} else {
			phoneLayout.setVisibility(View.VISIBLE);
		}

		headPhoto = (CircularImage) findViewById(R.id.cover_user_photo);
		headPhoto.setImageResource(R.drawable.ico_student_default);

		phoneLayout.setOnClickListener(this);
		rootLayout.setOnClickListener(this);
		backView.setOnClickListener(this);

		usernameEdit.setOnFocusChangeListener(focusListener);
		girlImage.setOnClickListener(this);
		boyImage.setOnClickListener(this);
		schoolChoiceLayout.setOnClickListener(this);
		headLayout.setOnClickListener(this);
		headPhoto.setOnClickListener(this);
		accountLayout.setOnClickListener(this);
		saveView.setOnClickListener(this);
		gradeChoiceLayout.setOnClickListener(this);
		introduceLayout.setOnClickListener(this);

		qqEdit.setOnFocusChangeListener(focusListener);
		mailEdit.setOnFocusChangeListener(focusListener);
		parentEmailEdit.setOnFocusChangeListener(focusListener);
		parentMobileEdit.setOnFocusChangeListener(focusListener);

		lastNameEdit.setOnFocusChangeListener(focusListener);
		firstNameEdit.setOnFocusChangeListener(focusListener);

		// Identity type 1 selects the teacher layout: both name-part edits get a watcher with
		// limit 2, and the school, grade and avatar rows are hidden. Any other value gets the
		// student layout, with a limit of 10 on the nickname and the parent-contact rows shown.
		if (userInfo.getIdentityType() == 1) {
			// teacher
			ByteLimitTextWatcher.OverflowListener listener = new ByteLimitTextWatcher.OverflowListener() {

				@Override
				public void onOverflow() {
					showToast(getString(R.string.teacher_name_exceed_tip));

				}
			};
			lastNameEdit.addTextChangedListener(new ByteLimitTextWatcher(
					lastNameEdit, 2, listener));
			firstNameEdit.addTextChangedListener(new ByteLimitTextWatcher(
					firstNameEdit, 2, listener));

			schoolChoiceLayout.setVisibility(View.GONE);
			gradeChoiceLayout.setVisibility(View.GONE);
			introduceLayout.setVisibility(View.VISIBLE);
			titleText.setText(getString(R.string.teacher_msg));

			headLayout.setVisibility(View.GONE);
		} else {
			// student
			ByteLimitTextWatcher.OverflowListener listener = new ByteLimitTextWatcher.OverflowListener() {

				@Override
				public void onOverflow() {
					showToast(getString(R.string.student_name_exceed_tip));

				}
			};
			usernameEdit.addTextChangedListener(new ByteLimitTextWatcher(
					usernameEdit, 10, listener));

			parentMobileLayout.setVisibility(View.VISIBLE);
			parentEmailLayout.setVisibility(View.VISIBLE);
			parentMsgText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Opens the viewer with the resolved avatar URL, or with the default drawable when the URL
		// is empty, so exactly one of the two extras is set.
		case R.id.cover_user_photo:
			AppLogger.debug(TAG, "intent to check Big photo");
			Intent intent = new Intent(this, ShowMultiplePicturesAct.class);
			String headUrl = UrlHelper.resolveUrl(userInfo
					.getHeadPortraitUrl());
			if (TextUtils.isEmpty(headUrl)) {
				intent.putExtra("imageRes", R.drawable.ico_student_default);
			} else {
				intent.putExtra("imageUrl", headUrl);
			}
			startActivity(intent);
			break;

		case R.id.back_view:
			onBackPressed();
			break;

		case R.id.save:
			if (this.validateInput()) {
				saveInfo();
			}

			break;

		// Clicking the blank background makes the root layout take focus, which pulls it from the
		// current edit and so triggers focusListener's loss-of-focus check for that field.
		case R.id.root_layout:
			// move the focus away from the input fields
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			break;

		case R.id.head_ll:
			StatTracker.sendEvent("123", "click_setting_portrait", "");
			// Only identity type 0 can pick a new avatar; for teachers the row is also hidden in
			// initViews.
			if (userInfo.getIdentityType() == 0) {
				chooseAvatar();
			}
			break;

		case R.id.account_ll:
			onAccountClicked();
			break;

		case R.id.girl_select:
			// Only sexFlag and the images change here; hasChanges compares sexFlag with the stored
			// sex at save time.
			sexFlag = 0;
			girlImage.setBackgroundResource(R.drawable.girl_select);
			boyImage.setBackgroundResource(R.drawable.boy_unselect);
			break;

		case R.id.boy_select:
			sexFlag = 1;
			girlImage.setBackgroundResource(R.drawable.girl_unselect);
			boyImage.setBackgroundResource(R.drawable.boy_select);
			break;

		case R.id.grade_choice_ll:
			showGradePicker();
			break;

		case R.id.junior_choice_lin:
			StatTracker.sendEvent("124", "click_setting_school", "");
			showSchoolPicker();
			pickerState = modeNone;
			break;

		case R.id.introduce_ll:
			Intent intentIntroduce = new Intent();
			intentIntroduce.setClass(this, BriefIntroduceActivity.class);
			startActivity(intentIntroduce);
			break;

		case R.id.user_phone_layout:
			bindPhone();
			break;

		default:
			break;
		}
	}

	/**
	 * 选择头像
	 */
	private void chooseAvatar() {
		ActivityNavigator.openPickImage(this);
	}

	/**
	 * 绑定手机
	 */
	private void bindPhone() {
		// Picks the explanation text by role and passes it with the title to the phone-binding
		// screen.
		String reason = userInfo.isStudent() ? 
				getString(R.string.binding_phone_reason_for_student) :
				getString(R.string.binding_phone_reason_for_teacher);
		ActivityNavigator.openRegistPhoneForResult(this, 
				getString(R.string.bind_phone_num), reason);
	}

	private void saveInfo() {
		// Reached only after validateInput passes; when nothing differs from userInfo, the user
		// gets a toast and stays on the page.
		if (hasChanges()) {
			submitInfo();
		} else {
			showToast(getString(R.string.no_data_changed));
		}
	}

	private void showGradePicker() {
		// Created once and reused. A selection stores the grade and phase ids that
		// applySchoolChanges and hasChanges later compare with userInfo; cancel leaves them as
		// they were.
		if (gradePicker == null) {
			gradePicker = new GradePickerDialog(PersonalInfoActivity.this);
			gradePicker
					.setOnGradeSelectedListener(new GradePickerDialog.OnGradeSelectedListener() {

						@Override
						public void onSelected(Phase phase, Grade grade) {
							selectedGradeId = grade.getGradeId();
							gradeText.setText(grade.getGradeStr());
							selectedPhaseId = phase.getPhaseId();
						}

						@Override
						public void onCancel() {
							// do nothing
						}
					});
		}
		gradePicker.show();
	}

	private void showSchoolPicker() {
		// Created once and reused in the same way; a selection goes through setSchoolInfo.
		if (schoolPicker == null) {
			schoolPicker = new SchoolChooser(this);
			schoolPicker
					.setListener(new SchoolChooser.OnSchoolInfoSelectedListener() {
						@Override
						public void onSchoolInfoSelected(SchoolInfo schoolInfo) {
							setSchoolInfo(schoolInfo, schoolText);
						}
					});
		}
		schoolPicker.show();
	}

	private void onPhaseChanged() {
		// update phase id to current livelesson
		if (UplusUtils.isCurrentUserStudent()) {
			LessonItemBean lessonItem = LiveLessonManager.getInstance()
					.getOrCreateCurrentLesson();
			lessonItem.setPhaseId(editedUserInfo.getStudyPhase());
			LiveLessonManager.getInstance().setCurrentLesson(lessonItem);

			// update reserve lesson filter
			ReserveLessonStatus rlFilter = ReserveLessonManager.getInstance()
					.getFilter();
			rlFilter.setBuyState(editedUserInfo.getStudyPhase());
			ReserveLessonManager.getInstance().setFilter(rlFilter);

			// mark the reserve lesson page for refresh
			TeachingHelper.getInstance().setFlag(ReserveLessonActivity.class.getName(), true);

			// update teacher filter
			TeacherFilter teacherFilter = TeacherManager.getInstance()
					.getStudentManager();
			// Builds a new filter from the old one and stores the copy, rather than editing the
			// stored filter in place.
			TeacherFilter newTeacherFilter = new TeacherFilter(teacherFilter);
			newTeacherFilter.setPhaseId(editedUserInfo.getStudyPhase());
			TeacherManager.getInstance().setStudentManager(newTeacherFilter);
			// refresh teacher list stub
			TeachingHelper.getInstance().setFlag(
					"refresh_view_position_teacher_list_advertisement", true);

			// clear operation links when phase changed
			OperationActionManager.getInstance().deleteLinks();
		}
	}

	private void setSchoolInfo(SchoolInfo info, TextView schoolText) {
		AppLogger.debug(TAG, "setSchoolInfo : " + info);
		// The choice is always stored, but the label changes only when the province, city and
		// school ids are all set. Example: province "A", city "B", school "C" shows "AB/C". That
		// matches what fillUserInfo builds from the stored city name, which applySchoolChanges
		// saves as province plus city.
		selectedSchool = info;
		if (info != null && info.provinceId != -1 && info.cityId != -1
				&& info.schoolId != -1) {
			schoolText.setText(info.provinceName + info.cityName + "/"
					+ info.schoolName);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A RESULT_OK from finishRequestCode closes this page too.
		case finishRequestCode:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
			
		case 5004:
			if (resultCode == RESULT_OK) {
				// Replaces userInfo with the session copy and refreshes only the phone text; the
				// other widgets keep their current edits, and later change checks compare against
				// the reloaded object.
				reloadUserInfo();
			}
			break;
		
		case 10001:
			if (resultCode == RESULT_OK) {
				// The picked image arrives as "imagePath" and is uploaded at once, independent of
				// the save button.
				String path = data.getStringExtra("imagePath");
				uploadHeadImage(path);
			}
			break;
		}
	}
	
	private void reloadUserInfo() {
		userInfo = UserInfoManager.getInstance().getUserInfo();
		phoneText.setText(userInfo.getPhoneNum());
	}
	
	private void initData() {
		// The preferences supply the user id that hasChanges uses to load the database copy. When
		// userInfo is null, selectedGradeId stays -1.
		userIdHelper = new AppPreferences(this);
		userInfo = UserInfoManager.getInstance().getUserInfo();
		if (userInfo != null) {
			selectedGradeId = userInfo.getGradeId();
		}
	}

	private void fillUserInfo() {
		String userName = userInfo.getUserName();
		// Students get the nickname edit and the avatar. Teachers hide the nickname and split the
		// stored full name. Example: name "李华" with last name "李" puts "华" in the first-name edit.
		// A name that doesn't contain the last name goes there whole.
		if (userInfo.isStudent()) {
			loadHeadImage();
			usernameEdit.setText(userName);
		} else {
			usernameEdit.setVisibility(View.GONE);
			lastNameEdit.setText(userInfo.getLastName());
			if (!TextUtils.isEmpty(userName)) {
				int index = userInfo.getLastName().length();
				if (userName.indexOf(userInfo.getLastName()) == -1) {
					firstNameEdit.setText(userName);
				} else {
					firstNameEdit.setText(userName.substring(index));
				}
			}
			teacherNameLayout.setVisibility(View.VISIBLE);
		}

		showAccountName();

		qqEdit.setText(userInfo.getQq());
		phoneText.setText(userInfo.getPhoneNum());
		mailEdit.setText(userInfo.geteMail());

		// Stored 0 selects girl; every other value shows boy, and every stored value other than 0
		// and -1 sets sexFlag to 1.
		if (userInfo.getSex() == 0) {
			sexFlag = 0;
			girlImage.setBackgroundResource(R.drawable.girl_select);
			boyImage.setBackgroundResource(R.drawable.boy_unselect);
		} else {
			sexFlag = userInfo.getSex() == -1 ? -1 : 1;
			girlImage.setBackgroundResource(R.drawable.girl_unselect);
			boyImage.setBackgroundResource(R.drawable.boy_select);
		}

		if (!TextUtils.isEmpty(userInfo.getGrade())) {
			gradeText.setText(userInfo.getGrade());
		}

		// The school label reads "city/school" when a city name is stored, otherwise just the
		// school name.
		if (!TextUtils.isEmpty(userInfo.getSchoolName())) {
			String schoolDisplayName = userInfo.getSchoolName();
			if (!TextUtils.isEmpty(userInfo.getCityName())) {
				schoolDisplayName = userInfo.getCityName() + "/"
						+ userInfo.getSchoolName();
			}
			schoolText.setText(schoolDisplayName);
		}

		// Teachers fetch auth info asynchronously. Parent contacts are filled only for students,
		// and only when the stored value is non-empty.
		if (!userInfo.isStudent()) {
			// teacher, get auth message
			TeacherAuthManager.getInstance().getTeacherAuthMsg(
					authResponseListener);

		} else {
			String parentPhone = userInfo.getParentPhoneNum();
			if (!TextUtils.isEmpty(parentPhone)) {
				parentMobileEdit.setText(parentPhone);
			}
			String parentEmail = userInfo.getParentEMail();
			if (!TextUtils.isEmpty(parentEmail)) {
				parentEmailEdit.setText(parentEmail);
			}
		}
	}

	private void loadHeadImage() {
		AppLogger.info(TAG, "loadNewHeadFormUrl:"
				+ userInfo.getHeadPortraitUrl());
		// Uses the resolved portrait URL with the role-based avatar options; called on create for
		// students and again after a successful upload.
		String url = UrlHelper.resolveUrl(userInfo.getHeadPortraitUrl());
		ImageLoader.getInstance().displayImage(url, headPhoto,
				headImageOptions);
	}
	
	private void showAccountName() {
		if (userInfo != null) {
			accountText.setText(UplusUtils.getAccountDisplayName((userInfo)));
		}
	}
	
	/**
	 * 输入有效性校验
	 */
	private boolean validateInput() {

		// Stops at the first failing rule with one toast. A student's nickname must be non-empty,
		// within maxNameLength by word count, and only letters or Chinese. For teachers, each name
		// part must be one or two Chinese characters, and a part with other characters is cleared.
		if (userInfo.isStudent()) {
			String newUsername = usernameEdit.getText().toString();
			if (newUsername != null) {
				long length = UplusUtils.getWordCount(newUsername);
				if (length > maxNameLength) {
					showToast(getString(R.string.toast_reight_account));
					return false;
				}
			}
			if (newUsername.length() == 0) {
				showToast(getString(R.string.username_isnull));
				return false;
			}

			AppLogger.debug(TAG, "MatchChinese: "
					+ UplusUtils.isLetterOrChinese(newUsername));
			if (!UplusUtils.isLetterOrChinese(newUsername)) {
				showToast(getString(R.string.student_name_chinese_tip));
				return false;
			}
		} else {
			// teacher
			String firstUsername = lastNameEdit.getText().toString();
			if (firstUsername.length() > 2) {
				showToast(getString(R.string.toast_reight_lastname_length));
				return false;
			}

			if (firstUsername.length() == 0) {
				showToast(getString(R.string.username_isnull));
				return false;
			}

			if (!UplusUtils.isChineseOnly(firstUsername)) {
				showToast(getString(R.string.lastname_illegal));
				lastNameEdit.setText("");
				return false;
			}

			String lastUsername = firstNameEdit.getText().toString();
			if (lastUsername.length() > 2) {
				showToast(getString(R.string.toast_reight_firstname_length));
				return false;
			}

			if (lastUsername.length() == 0) {
				showToast(getString(R.string.username_isnull));
				return false;
			}

			if (!UplusUtils.isChineseOnly(lastUsername)) {
				showToast(getString(R.string.firstname_illegal));
				firstNameEdit.setText("");
				return false;
			}
		}

		// Checks shared by both roles: empty QQ, email and parent fields pass, and a bad value is
		// reset to the stored one before returning false. Example: QQ "1234" has length 4, fails,
		// and is replaced by userInfo's QQ.
		String qq = qqEdit.getText().toString();

		if (qq != null) {
			if (qq.length() > 0 && qq.length() < 5) {
				showToast(getString(R.string.toast_reight_qq));
				qqEdit.setText(userInfo.getQq());
				return false;
			}
		}
		String email = mailEdit.getText().toString();
		if (email != null) {
			if (email.length() > 0 && !UplusUtils.isValidEmail(email)) {
				showToast(getString(R.string.toast_reight_email));
				mailEdit.setText(userInfo.geteMail());
				return false;
			}
		}
		
		String parentPhone = parentMobileEdit.getText().toString();
		if (!TextUtils.isEmpty(parentPhone)) {
			if (parentPhone.length() > 0 && !UplusUtils.isValidMobile(parentPhone)) {
				showToast(getString(R.string.toast_reight_parent_phone));
				parentMobileEdit.setText(userInfo.getParentPhoneNum());
				return false;
			}
		}
		
		String parentEmail = parentEmailEdit.getText().toString();
		if (!TextUtils.isEmpty(parentEmail)) {
			if (parentEmailEdit.length() > 0 && !UplusUtils.isValidEmail(parentEmail)) {
				showToast(getString(R.string.toast_reight_parent_email));
				parentEmailEdit.setText(userInfo.getParentEMail());
				return false;
			}
		}

		return true;
	}

	/**
	 * Set by hasChanges and read in the submitInfo callback to decide on push tag updates and
	 * onPhaseChanged; both are cleared at the start of every hasChanges call.
	 */
	private boolean phaseChanged = false;
	private boolean gradeChanged = false;

	/**
	 * 比较是否有改变
	 */
	private boolean hasChanges() {
		// Loads the stored record for userIdHelper's user id into editedUserInfo and reports
		// whether any field differs from userInfo. A name, QQ, email or parent field left empty
		// never counts as a change. Values failing the same rules as validateInput are skipped,
		// not reported. Without a stored record, the result is false.
		boolean isChange = false;
		phaseChanged = false;
		gradeChanged = false;
		editedUserInfo = DaoManager.getInstance().getUserDatabaseDao()
				.getUserInfo(userIdHelper.getUserId());
		if (editedUserInfo != null) {

			AppLogger.debug(
					TAG,
					"createTime before save userInfo: "
							+ TimeFormatter.getInstance().formatShortDate(
									editedUserInfo.getCreateTime()));
			AppLogger.debug(TAG, "DATA BASE old userInfo: " + editedUserInfo);

			if (editedUserInfo.isStudent()) {
				// for student
				String username = usernameEdit.getText().toString();
				if (!TextUtils.isEmpty(username)
						&& !username.equals(userInfo.getUserName())) {
					long length = UplusUtils.getWordCount(username);
					if (length <= maxNameLength) {
						AppLogger.debug(TAG, "name changed!");
						editedUserInfo.setUserName(username);
						isChange = true;
					}
				}
			} else {
				// for teacher
				String lastname = lastNameEdit.getText().toString();
				String firstname = firstNameEdit.getText().toString();
				if (!TextUtils.isEmpty(lastname)
						&& !lastname.equals(userInfo.getLastName())
						&& lastname.length() <= 2) {
					AppLogger.debug(TAG, "lastname changed!");
					editedUserInfo.setLastName(lastname);
					isChange = true;
				}
				// The teacher's full name is last name plus first name. Example: "王" + "明" gives
				// "王明"; against a stored "王小明" it differs, so the user name becomes "王明". A new
				// last name with an unchanged first name also changes the full name here.
				if (!TextUtils.isEmpty(firstname)
						&& !(lastname + firstname).equals(userInfo
								.getUserName()) && firstname.length() <= 2) {
					AppLogger.debug(TAG, "name changed!");
					editedUserInfo.setUserName(lastname + firstname);
					isChange = true;
				}
			}
			AppLogger.debug(TAG, "SEX_FLAG = " + sexFlag);
			AppLogger.debug(TAG, "oldInfo.getSex() = " + userInfo.getSex());
			// A stored sex of -1 is overwritten only once the user picks girl or boy, even though
			// fillUserInfo shows it as boy.
			if (sexFlag != -1 && sexFlag != userInfo.getSex()) {
				AppLogger.debug(TAG, "sex changed!");
				editedUserInfo.setSex(sexFlag);
				isChange = true;
			}

			String qq = qqEdit.getText().toString();
			if (!TextUtils.isEmpty(qq) && qq.length() >= 5
					&& !qq.equals(userInfo.getQq())) {
				AppLogger.debug(TAG, "qq changed!");
				editedUserInfo.setQq(qq);
				isChange = true;
			}

			String email = mailEdit.getText().toString();
			if (!TextUtils.isEmpty(email)
					&& !email.equals(userInfo.geteMail())
					&& UplusUtils.isValidEmail(email)) {
				AppLogger.debug(TAG, "email changed!");
				editedUserInfo.seteMail(email);
				isChange = true;
			}
			
			if (applySchoolChanges()) {
				isChange = true;
			}
			
			String newParentNum = parentMobileEdit.getText().toString();
			AppLogger.debug(TAG, "newParentNum is:" + newParentNum);
			AppLogger.debug(TAG, "oldParentNum is:" + userInfo.getParentPhoneNum());
			
			if (!TextUtils.isEmpty(newParentNum)
					&& UplusUtils.isValidMobile(newParentNum)
					&& !newParentNum.equals(userInfo.getParentPhoneNum())) {
				AppLogger.debug(TAG, "parentNum changed!");
				editedUserInfo.setParentPhoneNum(newParentNum);
				isChange = true;
			}
			
			String newParentEmail = parentEmailEdit.getText().toString();
			if (!TextUtils.isEmpty(newParentEmail)
					&& !newParentEmail.equals(userInfo.getParentEMail())
					&& UplusUtils.isValidEmail(newParentEmail)) {
				AppLogger.debug(TAG, "parentEmail changed!");
				editedUserInfo.setParentEMail(newParentEmail);
				isChange = true;
			}
			
			// phase changed
			if (selectedPhaseId != -1 && selectedPhaseId != 0
					&& selectedPhaseId != userInfo.getStudyPhase()) {
				AppLogger
						.debug(TAG, "phase changed and newPhaseId is : " + selectedPhaseId);
				editedUserInfo.setStudyPhase(selectedPhaseId);
				phaseChanged = true;
				isChange = true;
			}
		}
		return isChange;
	}

	private boolean applySchoolChanges() {
		// Compares the picker choices with userInfo and writes the differences into
		// editedUserInfo. The grade counts whenever selectedGradeId differs, with its name taken
		// from UplusUtils.getGradeName. City and school are each skipped when their id is -1, and
		// the city name is saved as province plus city.
		boolean isChange = false;
		// grade
		if (selectedGradeId != userInfo.getGradeId()) {
			AppLogger.debug(TAG, "Grade changed!");
			editedUserInfo.setGradeId(selectedGradeId);
			editedUserInfo.setGrade(UplusUtils.getGradeName(selectedGradeId));
			gradeChanged = true;
			isChange = true;
		}
		// school
		AppLogger.info(TAG, "resetJuniorUserInfo schoolInfo:" + selectedSchool);
		if (selectedSchool != null) {
			// city
			if (selectedSchool.cityId != -1
					&& selectedSchool.cityId != userInfo.getCityId()) {
				AppLogger.debug(TAG, "City changed!");
				editedUserInfo.setCityId(selectedSchool.cityId);
				editedUserInfo.setCityName(selectedSchool.provinceName
						+ selectedSchool.cityName);
				isChange = true;
			}
			// school
			if (selectedSchool.schoolId != -1
					&& selectedSchool.schoolId != userInfo.getSchoolId()) {
				AppLogger.debug(TAG, "School changed!");
				editedUserInfo.setSchoolId(selectedSchool.schoolId);
				editedUserInfo.setSchoolName(selectedSchool.schoolName);
				isChange = true;
			}
		}
		return isChange;
	}

	private void submitInfo() {
		// Sends editedUserInfo behind a loading dialog that the callback hides in both outcomes.
		// On success finish() only schedules the close, so the push tag update and onPhaseChanged
		// still run in the same callback. Tags update for students with a new phase or grade. On
		// failure the server description is shown, falling back to a generic error.
		showLoading();
		LoginManager.getInstance().updateUserInfo(editedUserInfo,
				new OnResponseListener() {
					@Override
					public void onResponse(NetResponse netResponse) {
						hideLoading();
						if (NetResponse.isSucess(netResponse)) {
							showToast(getString(R.string.update_success));
							finish();
							if (UplusUtils.isCurrentUserStudent()
									&& (phaseChanged || gradeChanged)) {
								UmengPushManager.updateTags();
							}

							if (phaseChanged) {
								onPhaseChanged();
							}
						} else {
							showToast(NetResponse.getDesc(netResponse,
									getString(R.string.submit_loading_error)));
						}
					}
				});
	}

	private void showLoading() {
		// Created once and reused; hideLoading does nothing when the dialog isn't showing.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(
					PersonalInfoActivity.this,
					110);
			loadingDialog
					.setMessage(getString(R.string.submit_loading));
		}
		loadingDialog.show();
	}

	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through confirmExit instead of closing directly.
		confirmExit();

	}

	/**
	 * Confirm closes without saving; cancel only dismisses the dialog.
	 */
	private DialogListener dialogListener = new DialogListener() {
		@Override
		public void onConfirm(Object object) {
			PersonalInfoActivity.this.finish();
		}

		@Override
		public void onCancel(Object object) {
			hideQuitDialog();
		}

		@Override
		public void onDismiss(Object object) {

		}
	};

	private void confirmExit() {
		// Runs hasChanges, so it also rebuilds editedUserInfo and the flags. With no differences
		// the page closes at once. Otherwise a quit dialog, built once with cancel and confirm
		// buttons, asks first.
		if (hasChanges()) {
			if (quitDialog == null) {
				TextView tv = UplusUtils.createLeftTextView(
						getString(R.string.confirm_quit_modify_info),
						PersonalInfoActivity.this);
				quitDialog = new CommonDialog(PersonalInfoActivity.this, tv,
						new String[] { getString(R.string.cancel_button_str),
								getString(R.string.sure_button_str), },
						1);
				quitDialog.setCallback(dialogListener);
			}
			if (quitDialog != null) {
				quitDialog.show();
			}
		} else {
			finish();
		}

	}

	private void hideQuitDialog() {
		if (quitDialog != null) {
			quitDialog.dismiss();
		}
	}

	private void onAccountClicked() {
	}

	@Override
	protected void onDestroy() {
		// Dismisses the quit dialog before the activity goes away, so it doesn't stay attached to
		// a destroyed window.
		hideQuitDialog();
		super.onDestroy();
	}
	
	private OnResponseListener uploadListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			// Closes the progress shown by uploadHeadImage. On success loadHeadImage re-reads the
			// URL from userInfo, so the new picture appears only if that object now holds it. On
			// failure the server description or a generic error is shown.
			dismissProgress();
			if (NetResponse.isSucess(response)) {
				// if success, load the new head image from server
				loadHeadImage();
			} else {
				showToast(NetResponse.getDesc(response,
						getString(R.string.submit_loading_error)));
			}
		}
	};
	
	private void uploadHeadImage(String path) {
		// Starts the upload as soon as an image is picked; the result goes to uploadListener and
		// leaves editedUserInfo untouched.
		showProgress(getString(R.string.uploading_three_points));
		UserInfoManager.getInstance().uploadHeadPortrait(new File(path), 
				uploadListener);
	}
}
