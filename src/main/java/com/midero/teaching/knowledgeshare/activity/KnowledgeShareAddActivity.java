/*
 * Screen for composing and submitting a knowledge-share topic. A topic holds text of up to 1000
 * words, up to three images, a content type, a subject, a grade, up to five exam points and a
 * visibility target. onCreate builds the views and listeners in initViews, then
 * restoreDefaultGrade checks the stored grade and the user's subject; the radio listeners fill
 * gradeId and subjectId and persist the grade per study phase. Exam points and picked images come
 * back through onActivityResult from the search and picker screens. submitTopic validates the
 * form, builds a KnowledgeShareTopic and hands it to KnowledgeShareManager, and
 * sendResponseListener finishes the screen on success.
 */
package com.midero.teaching.knowledgeshare.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.activity.ShowMultiplePicturesAct;
import com.midero.teaching.knowledgeshare.KnowledgeShareManager;
import com.midero.teaching.knowledgeshare.KnowledgeShareTopic;
import com.midero.teaching.knowledgeshare.ValueClickableSpan;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.model.ExamPointInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Send and add-point clicks are routed to the onClick override below, which first passes each
 * click to BaseActivity.
 */
public class KnowledgeShareAddActivity extends BaseActivity{

	private TextView contentText;
	private ScrollView scrollContent;
	private TextView contentLimitText;
	/**
	 * Three image slots: index i of contentImageViews, imageDeleteViews and imageParentViews
	 * belong to the same slot, and refreshImages decides which slots are shown.
	 */
	private ImageView[] contentImageViews = new ImageView[3];
	private View[] imageDeleteViews = new View[3];
	private View[] imageParentViews = new View[3];
	private TextView knowledgeText;
	private View knowledgeLayout;
	private View sendBtn;
	private RadioGroup contentTypeGroup;
	private View contentTypeLayout;
	private RadioGroup subjectRadioGroup;
	private RadioGroup gradeRadioGroupJunior;
	private HorizontalScrollView gradePrimaryLayout, gradeJuniorLayout;
	private HorizontalScrollView gradeSeniorLayout;
	private RadioGroup seniorGradeRadioGroup;
	private boolean initialized = false;
	/**
	 * Parallel lists: entry i of contentImageBitmaps is decoded from entry i of contentImagePaths.
	 * Both stay within the three slots, and deleting a slot removes the same index from both.
	 */
	private List<Bitmap> contentImageBitmaps = new ArrayList<Bitmap>(contentImageViews.length);
	private List<String> contentImagePaths = new ArrayList<String>(contentImageViews.length);
	/**
	 * Slot the image picker was opened for, kept until onActivityResult delivers the chosen path
	 * with request code 10001.
	 */
	private int pendingImageIndex;
	/**学科ID*/
	private int subjectId = -1;
	/**
	 * Set by the content type radio group. It stays -1 for the other option or when nothing is
	 * chosen, and is sent as is.
	 */
	private int contentType = -1;
	/**年级ID*/
	private int gradeId = 0;
	/**
	 * Exam points kept per subject id and created lazily by getExamPointList, so each subject has
	 * its own list and switching subject shows that subject's list.
	 */
	private Map<Integer, List<ExamPointInfo>> examPointMap = new HashMap<Integer, List<ExamPointInfo>>();
	private View addPointBtn;
	/**
	 * Reused by dispatchTouchEvent on every touch down to hold the content text's screen bounds.
	 */
	private Rect visibleRect = new Rect();
	private CheckedTextView visibleTargetTv;
	private View menuView;
	private LoadingDialog loadingDialog;
	TextView allVisibleTv;
	TextView onlyStudentVisibleTv;
	TextView onlyTeacherVisibleTv;
	private RadioButton gradeAllBtn;
	private View gradeTypeLayout;
	private View subjectTypeLayout;
	int defaultGrade;
	int studyPhase;
	/**
	 * Persists the last chosen grade per study phase. The grade listeners write it and
	 * restoreDefaultGrade reads it.
	 */
	private AppPreferences gradeStore;
	private CommonDialog confirmQuitDialog;
	private RadioButton radioDeselectAllPrimary;
	private RadioButton radioDeselectAllJunior;
	private RadioButton radioDeselectAllSenior;
	private RadioGroup primaryGradeRadioGroup;
	/**
	 * Only these ids count as real grade choices in isGradeRadioId. The deselect-all buttons that
	 * resetGradeRadios checks are left out, so their check events don't overwrite gradeId.
	 */
	private int[] gradeRadioIds = new int[]{R.id.radio_grade_one_primary,
								 R.id.radio_grade_two_primary,
								 R.id.radio_grade_three_primary,
								 R.id.radio_grade_four_primary,
								 R.id.radio_grade_five_primary,
								 R.id.radio_grade_six_primary,
								 R.id.radio_grade_all_primary,
								 R.id.radio_grade_one_junior,
								 R.id.radio_grade_two_junior,
								 R.id.radio_grade_three_junior,
								 R.id.radio_grade_all_junior,
								 R.id.radio_grade_one_senior,
								 R.id.radio_grade_two_senior,
								 R.id.radio_grade_three_senior,
								 R.id.radio_grade_all_senior};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledge_share_add_activity);
		// Shown while addTopic is pending and dismissed in sendResponseListener.
		loadingDialog = new LoadingDialog(this, 111);
		// initViews must run first. The check() calls in restoreDefaultGrade need the radio
		// groups found and their listeners attached, so that the restored selections set gradeId
		// and subjectId.
		initViews();
		restoreDefaultGrade();
	}
	
	/**
	 * Checks the radio for the grade stored under the user's study phase, then the radio for the
	 * user's teaching subject. Each check fires that group's listener, which sets gradeId or
	 * subjectId; a grade listener also writes the id back to gradeStore and deselects the other
	 * groups. A stored 0, which the all-grades button also writes, checks nothing, so gradeId
	 * keeps the value from initViews and configureGradeLayouts. An id with no matching case also
	 * checks nothing.
	 */
	private void restoreDefaultGrade() {
		gradeStore = new AppPreferences(getApplicationContext());
		UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
		studyPhase = userInfo.getStudyPhase();
		defaultGrade = gradeStore.getKnowledgeShareGradeId(studyPhase);
		int subjectID = userInfo.getTeachingSubject();
		if (defaultGrade != 0) {
			switch (defaultGrade) { 
			case 10026:
				primaryGradeRadioGroup.check(R.id.radio_grade_one_primary);
				break;
			case 10027:
				primaryGradeRadioGroup.check(R.id.radio_grade_two_primary);
				break;
			case 10028:
				primaryGradeRadioGroup.check(R.id.radio_grade_three_primary);
				break;
			case 115:
				primaryGradeRadioGroup.check(R.id.radio_grade_four_primary);
				break;
			case 160:
				primaryGradeRadioGroup.check(R.id.radio_grade_five_primary);
				break;
			case 161:
				primaryGradeRadioGroup.check(R.id.radio_grade_six_primary);
				break;
			case 331:
				gradeRadioGroupJunior.check(R.id.radio_grade_all_junior);
				break;
			case 162:
				gradeRadioGroupJunior.check(R.id.radio_grade_one_junior);
				break;
			case 163:
				gradeRadioGroupJunior.check(R.id.radio_grade_two_junior);
				break;
			case 164:
				gradeRadioGroupJunior.check(R.id.radio_grade_three_junior);
				break;
			case 10029:
				primaryGradeRadioGroup.check(R.id.radio_grade_all_primary);
				break;
			case 220:
				seniorGradeRadioGroup.check(R.id.radio_grade_one_senior);
				break;
			case 221:
				seniorGradeRadioGroup.check(R.id.radio_grade_two_senior);
				break;
			case 222:
				seniorGradeRadioGroup.check(R.id.radio_grade_three_senior);
				break;
			case 223:
				seniorGradeRadioGroup.check(R.id.radio_grade_all_senior);
				break;
			}
			
		}
		
		// These ids mirror the mapping in the subject listener, so checking the radio sets
		// subjectId back to the same id. For example, 103 checks radio_math, and the listener sets
		// subjectId to 103.
		switch (subjectID) {
		case -1:
			subjectRadioGroup.check(R.id.radio_other);
			break;
		case 100:
			subjectRadioGroup.check(R.id.radio_chinese);
			break;
		case 103:
			subjectRadioGroup.check(R.id.radio_math);
			break;
		case 104:
			subjectRadioGroup.check(R.id.radio_english);
			break;
		case 105:
			subjectRadioGroup.check(R.id.radio_political);
			break;
		case 106:
			subjectRadioGroup.check(R.id.radio_physics);
			break;
		case 107:
			subjectRadioGroup.check(R.id.radio_chemistry);
			break;
		case 165:
			subjectRadioGroup.check(R.id.radio_biological);
			break;
		case 166:
			subjectRadioGroup.check(R.id.radio_geography);
			break;
		case 265:
			subjectRadioGroup.check(R.id.radio_history);
			break;
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		ActivityNavigator.bindBackButton(this);
	}
	
	/**
	 * Finds every view, sizes the image slots and attaches all listeners. It also runs
	 * configureGradeLayouts near its end, so system users leave it with gradeId at -3.
	 */
	private void initViews() {
		int studyPhaseInt = UserInfoManager.getInstance().getStudyPhase();
		// The default grade for each study phase is the all-grades id of that phase's group: 331
		// for junior, 10029 for primary and 223 for senior, as the grade listeners map them. Any
		// other phase keeps 0.
		if (studyPhaseInt == 141) {
			gradeId = 331;
		} else if (studyPhaseInt == 140) {
			gradeId = 10029;
		}else if(studyPhaseInt == 142){
			gradeId = 223;
		}

		contentText = (TextView) findViewById(R.id.content_text);
		scrollContent = (ScrollView) findViewById(R.id.scroll_content);
		contentLimitText = (TextView) findViewById(R.id.content_limit_text);
		contentTypeLayout = findViewById(R.id.content_type_layout);
		subjectTypeLayout = findViewById(R.id.subject_type_layout);
		gradeTypeLayout = findViewById(R.id.grade_type_layout);
		contentImageViews[0] = (ImageView) findViewById(R.id.content_img1);
		contentImageViews[1] = (ImageView) findViewById(R.id.content_img2);
		contentImageViews[2] = (ImageView) findViewById(R.id.content_img3);
		imageDeleteViews[0] = findViewById(R.id.content_img1_delete);
		imageDeleteViews[1] = findViewById(R.id.content_img2_delete);
		imageDeleteViews[2] = findViewById(R.id.content_img3_delete);
		imageParentViews[0] = findViewById(R.id.content_img1_parent);
		imageParentViews[1] = findViewById(R.id.content_img2_parent);
		imageParentViews[2] = findViewById(R.id.content_img3_parent);
		// All three slots share one square size, computed for a row of three.
		int imageSize = computeImageSize(3);
		for (int i = 0; i < contentImageViews.length; i++) {
			final ImageView imageView = contentImageViews[i];
			imageView.getLayoutParams().width = imageSize;
			imageView.getLayoutParams().height = imageSize;
			// Copied to a final local so that each anonymous listener keeps its own slot index.
			final int index = i;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A filled slot opens the picture viewer with its path. The slot just past the
					// last image is the add placeholder and opens the picker instead.
					if (contentImageBitmaps.size() > index) {
						String imagepath = contentImagePaths.get(index);
						if (!TextUtils.isEmpty(imagepath)) {
							Intent intent = new Intent(KnowledgeShareAddActivity.this, ShowMultiplePicturesAct.class);
							intent.putExtra("iamgePath", imagepath);
							KnowledgeShareAddActivity.this.startActivity(intent);
						}
					} else {
						pickImage(index);
					}
				}
			});
			
			imageDeleteViews[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removing an index shifts later images down one slot. refreshImages then
					// redraws all three slots, so the add placeholder moves to the new end.
					if (index < contentImageBitmaps.size()) {
						contentImageBitmaps.remove(index);
						if (index < contentImagePaths.size()) {
							contentImagePaths.remove(index);
						}
						refreshImages();
					}
					
				}
			});
			
		}
		sendBtn = findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(this);
		addPointBtn = findViewById(R.id.add_point_btn);
		addPointBtn.setOnClickListener(this);
		knowledgeText = (TextView) findViewById(R.id.knowledge_text);
		// LinkMovementMethod lets the clickable spans built in refreshKnowledgeText respond to
		// taps.
		knowledgeText.setMovementMethod(LinkMovementMethod.getInstance());
		knowledgeLayout = findViewById(R.id.knowledge_layout);
		contentTypeGroup = (RadioGroup) findViewById(R.id.content_type_group);
		contentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId) {
				case R.id.content_type_classic_examples:
					contentType = 10003;
					break;
				case R.id.content_type_learning_methods:
					contentType = 10004;
					break;
				case R.id.content_type_knowledge_summary:
					contentType = 10005;
					break;
				case R.id.content_type_other:
					contentType = -1;
					break;

				default:
					break;
				}
				
			}
		});
		subjectRadioGroup = (RadioGroup) findViewById(R.id.subject_radio_group);
		// Only system users choose a subject. Other users keep the subject preselected in
		// restoreDefaultGrade.
		if (UserInfoManager.getInstance().getUserInfo().isSystem()) {
			subjectTypeLayout.setVisibility(View.VISIBLE);
		} else {
			subjectTypeLayout.setVisibility(View.GONE);
		}
		subjectRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId) {
				case R.id.radio_math:
					subjectId = 103;
					break;
				case R.id.radio_english:
					subjectId = 104;
					break;
				case R.id.radio_chinese:
					subjectId = 100;
					break;
				case R.id.radio_physics:
					subjectId = 106;
					break;
				case R.id.radio_chemistry:
					subjectId = 107;
					break;
				case R.id.radio_biological:
					subjectId = 165;
					break;
				case R.id.radio_history:
					subjectId = 265;
					break;
				case R.id.radio_geography:
					subjectId = 166;
					break;
				case R.id.radio_political:
					subjectId = 105;
					break;
				case R.id.radio_other:
					subjectId = -1;
					break;
				}
				// The knowledge layout is shown only for math or English, and only when
				// isMidSchool holds. System users decide that from gradeId through
				// UplusUtils.isInSpecialGradeList; other users decide it from a study phase above
				// 140.
				boolean isMidSchool = false;
				if (UserInfoManager.getInstance().getUserInfo().isSystem()) {
					isMidSchool = !UplusUtils.isInSpecialGradeList(gradeId);
				} else {
					if (UserInfoManager.getInstance().getStudyPhase() >  140) {
						isMidSchool = true;
					}
				}
				if (!(checkedId == R.id.radio_math || checkedId == R.id.radio_english) || !isMidSchool) {
					knowledgeLayout.setVisibility(View.GONE);
				} else {
					// getExamPointList already reads the new subjectId, so this empties the newly
					// chosen subject's list before showing the layout.
					getExamPointList().clear();
					refreshKnowledgeText();
					knowledgeLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		gradePrimaryLayout = (HorizontalScrollView) findViewById(R.id.grade_primary_radio_layout);
		gradeJuniorLayout = (HorizontalScrollView) findViewById(R.id.grade_junior_radio_layout);
		gradeSeniorLayout = (HorizontalScrollView) findViewById(R.id.grade_senior_radio_layout);
		primaryGradeRadioGroup = (RadioGroup) findViewById(R.id.primary_grade_radio_group);
		radioDeselectAllPrimary = (RadioButton) findViewById(R.id.radio_deselect_all_primary);
		radioDeselectAllJunior = (RadioButton) findViewById(R.id.radio_deselect_all_junior);
		radioDeselectAllSenior = (RadioButton) findViewById(R.id.radio_deselect_all_senior);
		gradeAllBtn = (RadioButton) findViewById(R.id.grade_all_btn);
		primaryGradeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Deselect buttons also fire this listener when resetGradeRadios checks them;
				// isGradeRadioId filters them out so gradeId is kept.
				RadioButton rb = (RadioButton) findViewById(checkedId);
				if (rb.isChecked() && isGradeRadioId(checkedId)) {
					switch (checkedId) {
					case R.id.radio_grade_one_primary:
						gradeId = 10026;
						break;
					case R.id.radio_grade_two_primary:
						gradeId = 10027;
						break;
					case R.id.radio_grade_three_primary:
						gradeId = 10028;
						break;
					case R.id.radio_grade_four_primary:
						gradeId = 115;
						break;
					case R.id.radio_grade_five_primary:
						gradeId = 160;
						break;
					case R.id.radio_grade_six_primary:
						gradeId = 161;
						break;
					case R.id.radio_grade_all_primary:
						gradeId = 10029;
						break;
					default:
						gradeId = 10029;
						break;
					}
					// The new grade is saved, the other groups are deselected, and then the
					// knowledge layout is hidden and the current subject's exam points are
					// emptied.
					gradeStore.setKnowledgeShareGradeId(studyPhase, gradeId);
					resetGradeRadios(140);
					clearKnowledgeSelection();
					AppLogger.debug(TAG, "primaryGradeRadioGroup involked gradeId = " + gradeId);
				}
			}
		});
		
		gradeRadioGroupJunior = (RadioGroup) findViewById(R.id.junior_grade_radio_group);
		gradeRadioGroupJunior.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) findViewById(checkedId);
				if (rb.isChecked() && isGradeRadioId(checkedId)) {
					// Called before gradeId is reassigned, since it tests the previous grade.
					// Points survive a move between junior grades, e.g. 162 to 163, but are
					// cleared when the previous grade was primary, senior, all (0) or the -3
					// placeholder.
					clearExamPointsOnGradeChange(gradeId, 141);
					switch (checkedId) {
					case R.id.radio_grade_all_junior:
						gradeId = 331;
						break;
					case R.id.radio_grade_one_junior:
						gradeId = 162;
						break;
					case R.id.radio_grade_two_junior:
						gradeId = 163;
						break;
					case R.id.radio_grade_three_junior:
						gradeId = 164;
						break;
					default:
						gradeId = 331;
						break;
					}
					gradeStore.setKnowledgeShareGradeId(studyPhase, gradeId);
					resetGradeRadios(141);
					AppLogger.debug(TAG, "juniorGradeRadioGroup involked gradeId = " + gradeId);
					// Only has an effect for system users; see updateKnowledgeVisibility.
					updateKnowledgeVisibility();
				}
			}
		});
		seniorGradeRadioGroup = (RadioGroup) findViewById(R.id.senior_grade_radio_group);
		seniorGradeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) findViewById(checkedId);
				if (rb.isChecked() && isGradeRadioId(checkedId)) {
					// Same rule as the junior group: the previous grade is tested before it is
					// overwritten, so points survive only a move between 220, 221, 222 and 223.
					clearExamPointsOnGradeChange(gradeId, 142);
					switch (checkedId) {
					case R.id.radio_grade_all_senior:
						gradeId = 223;
						break;
					case R.id.radio_grade_one_senior:
						gradeId = 220;
						break;
					case R.id.radio_grade_two_senior:
						gradeId = 221;
						break;
					case R.id.radio_grade_three_senior:
						gradeId = 222;
						break;
					default:
						gradeId = 223;
						break;
					}
					gradeStore.setKnowledgeShareGradeId(studyPhase, gradeId);
					resetGradeRadios(142);
					AppLogger.debug(TAG, "SeniorGradeRadioGroup involked gradeId = " + gradeId);
					updateKnowledgeVisibility();
				}
			}
		});
		
		// Choosing all grades stores 0 and deselects every group. The setChecked(false) calls in
		// resetGradeRadios land here with checked false and are ignored.
		gradeAllBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					resetGradeRadios(0);
					gradeId = 0;
					gradeStore.setKnowledgeShareGradeId(studyPhase, gradeId);
					AppLogger.debug(TAG, "allButton involked gradeId = " + gradeId);
					clearKnowledgeSelection();
				}
			}
		});
		
		
		
		visibleTargetTv = (CheckedTextView) findViewById(R.id.visible_target_tv);
		// Opening the visibility menu marks the target view checked; every path that closes the
		// menu through its listeners unchecks it.
		visibleTargetTv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				menuView.setVisibility(View.VISIBLE);
				visibleTargetTv.setChecked(true);
			}
		});
		initVisibleTargetMenu();
		refreshImages();
		// Runs after the phase defaults above because it overrides gradeId for system users.
		configureGradeLayouts();
		contentText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateContentLimit();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		// Shows the hint once for the starting text, since the watcher only fires on changes.
		updateContentLimit();

	}
	
	/**
	 * Linear scan over the fifteen grade radio ids. It returns false for the deselect buttons and
	 * for any other id.
	 */
	private boolean isGradeRadioId(int id) {
		boolean isGradeRadio = false;
		for (int radioId : gradeRadioIds) {
			if (radioId == id) {
				isGradeRadio = true;
				break;
			}
		}
		return isGradeRadio;
	}
	
	/**
	 * Keeps one grade selected across the three groups. It checks the deselect button of every
	 * group other than the given phase's own group and unchecks gradeAllBtn. For 0 it deselects
	 * all three groups and leaves gradeAllBtn as is; any other value does nothing.
	 */
	private void resetGradeRadios(int studyphase) {
		switch (studyphase) {
		case 0:
			primaryGradeRadioGroup.check(R.id.radio_deselect_all_primary);
			gradeRadioGroupJunior.check(R.id.radio_deselect_all_junior);
			seniorGradeRadioGroup.check(R.id.radio_deselect_all_senior);
			break;
		case 140:
			gradeRadioGroupJunior.check(R.id.radio_deselect_all_junior);
			seniorGradeRadioGroup.check(R.id.radio_deselect_all_senior);
			gradeAllBtn.setChecked(false);
			break;
		case 141:
			primaryGradeRadioGroup.check(R.id.radio_deselect_all_primary);
			seniorGradeRadioGroup.check(R.id.radio_deselect_all_senior);
			gradeAllBtn.setChecked(false);
			break;
		case 142:
			primaryGradeRadioGroup.check(R.id.radio_deselect_all_primary);
			gradeRadioGroupJunior.check(R.id.radio_deselect_all_junior);
			gradeAllBtn.setChecked(false);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Called only for non-system users in study phase 140. Math, English, Chinese and other remain
	 * in the group.
	 */
	private void removeScienceOptions() {
		RadioButton physics = (RadioButton) findViewById(R.id.radio_physics);
		RadioButton chemistry = (RadioButton) findViewById(R.id.radio_chemistry);
		RadioButton biology = (RadioButton) findViewById(R.id.radio_biological);
		RadioButton history = (RadioButton) findViewById(R.id.radio_history);
		RadioButton geography = (RadioButton) findViewById(R.id.radio_geography);
		RadioButton political = (RadioButton) findViewById(R.id.radio_political);
		subjectRadioGroup.removeView(physics);
		subjectRadioGroup.removeView(chemistry);
		subjectRadioGroup.removeView(biology);
		subjectRadioGroup.removeView(history);
		subjectRadioGroup.removeView(geography);
		subjectRadioGroup.removeView(political);
	}

	
	private void updateContentLimit()
	{
		// The 1000 limit matches the word count check in submitTopic.
		contentLimitText.setText(UplusUtils.getWordLimitHint(this, contentText.getText(), 1000L, 10L));
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId()) {
		case R.id.cancel_btn:
			onBackPressed();
			break;
		case R.id.send_btn:
			submitTopic();
			break;
		case R.id.add_point_btn:
			// At most five exam points per subject; a tap with five already chosen shows a tip
			// instead of opening the search.
			if (getExamPointList().size() < 5) {
				openSearchPoint();
			} else {
				showToast(getString(R.string.knowledge_share_add_knowledge_count_tip));
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Checks run in order: more than 1000 words, no text and no image, and for system users a
	 * grade still at -3. The first failure shows a toast and nothing is sent.
	 */
	private void submitTopic()
	{
		AppLogger.debug(TAG, "sendTopic");
		String content = contentText.getText().toString();
		if (UplusUtils.getWordCount(content) > 1000L) {
			showToast(getString(R.string.max_content_length, 1000L));
		} else if (UplusUtils.isTextEmpty(content) && UplusUtils.isCollectionEmpty(contentImageBitmaps)) {
			showToast(getString(R.string.knowledge_share_add_content_empty_tip));
		} else if (UserInfoManager.getInstance().getUserInfo().isSystem() && gradeId == -3) {
			showToast(getString(R.string.knowledge_share_add_choose_a_grade));
		} else {
			List<ExamPointInfo> examPoints = getExamPointList();
			// Ids and names are built as parallel lists in the same order as the exam point list.
			List<String> pointIds = new ArrayList<String>(examPoints.size());
			List<String> pointNames = new ArrayList<String>(examPoints.size());
			for (ExamPointInfo examPointInfo : examPoints) {
				pointIds.add(examPointInfo.getExamPointId());
				pointNames.add(examPointInfo.getExamPoint());
			}
			KnowledgeShareTopic addTopic = new KnowledgeShareTopic();
			addTopic.setSubjectId(subjectId);
			addTopic.setGradeId(gradeId);
			addTopic.setContentType(contentType);
			addTopic.setContentText(content);
			addTopic.setContentImageBitmaps(contentImageBitmaps);
			addTopic.setKnowledgeIds(pointIds);
			addTopic.setKnowledgeNames(pointNames);
			addTopic.setExtraIds(visibleTargets);
			loadingDialog.show();
			// Stays disabled until sendResponseListener runs, so further taps can't send the same
			// topic again while the request is pending.
			sendBtn.setEnabled(false);
			AppLogger.debug(TAG, "sendTopic " + addTopic);
			KnowledgeShareManager.getInstance().addTopic(sendResponseListener, addTopic);
		}
	}
	
	private OnResponseListener sendResponseListener = new OnResponseListener() {

		@Override
		public void onResponse(NetResponse response) {
			// Runs for both outcomes and re-enables sending. On failure the response's description
			// is shown, falling back to the generic failure string.
			loadingDialog.dismiss();
			sendBtn.setEnabled(true);
			if (NetResponse.isSucess(response)) {
				showToast(getString(R.string.knowledge_share_add_sucess));
				setResult(RESULT_OK);
				finish();
			} else {
				String error = NetResponse.getDesc(response, getString(R.string.knowledge_share_add_fail), true);
				showToast(error);
			}
		}
		
	};
	/**
	 * Starts as 0 and 1 from initVisibleTargetMenu and is sent as the topic's extra ids.
	 */
	private List<Integer> visibleTargets = new ArrayList<Integer>();
	/**
	 * The exam point the delete dialog acts on. The dialog's callback is created once and reads
	 * this field when confirmed.
	 */
	private ExamPointInfo selectedExamPoint = null;
	CommonDialog pointDialog;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled search or picker changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1025:
				ExamPointInfo pointInfo = (ExamPointInfo) data.getSerializableExtra("DATA_KEY_EXAM_POINT");
				AppLogger.debug(TAG, "onActivityResult pointInfo = " + pointInfo);
				List<ExamPointInfo> examPoints = getExamPointList();
				// Removing first keeps a point equal to the returned one from being listed twice,
				// and moves it to the end.
				examPoints.remove(pointInfo);
				examPoints.add(pointInfo);
				refreshKnowledgeText();
				scrollContent.fullScroll(View.FOCUS_DOWN);
				break;
			case 10001:
				// pendingImageIndex was stored by pickImage before the picker opened.
				addContentImage(data.getStringExtra("imagePath"),pendingImageIndex);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * System users see all three grade rows and the all-grades option. Other users see only the
	 * row for their study phase, and phase 140 also loses the subjects removed by
	 * removeScienceOptions. An unknown phase leaves the layout visibility unchanged.
	 */
	private void configureGradeLayouts() {
		if (UserInfoManager.getInstance().getUserInfo().isSystem()) {
			gradePrimaryLayout.setVisibility(View.VISIBLE);
			gradeJuniorLayout.setVisibility(View.VISIBLE);
			gradeSeniorLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.grade_all_divide_line).setVisibility(View.VISIBLE);
			findViewById(R.id.grade_all_layout).setVisibility(View.VISIBLE);
			// -3 forces system users to pick a grade before submitTopic accepts the topic.
			// restoreDefaultGrade runs after this and overrides it only if a non-zero grade was
			// stored.
			gradeId = -3;
		} else {
			int studyPhase = UserInfoManager.getInstance().getStudyPhase();
			if (studyPhase == 141) {
				gradePrimaryLayout.setVisibility(View.GONE);
				gradeJuniorLayout.setVisibility(View.VISIBLE);
				gradeSeniorLayout.setVisibility(View.GONE);
			} else if (studyPhase == 140) {
				gradePrimaryLayout.setVisibility(View.VISIBLE);
				gradeJuniorLayout.setVisibility(View.GONE);
				gradeSeniorLayout.setVisibility(View.GONE);
				removeScienceOptions();
			}else if (studyPhase == 142) {
				gradePrimaryLayout.setVisibility(View.GONE);
				gradeJuniorLayout.setVisibility(View.GONE);
				gradeSeniorLayout.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	// Clears the exam points when the previous grade is outside the newly selected study phase.
	private void clearExamPointsOnGradeChange(int gradeId, int gradeSelector) {
		// The primary group doesn't call this; it always clears the points through
		// clearKnowledgeSelection. Any other selector value does nothing.
		switch (gradeSelector) {
		case 141:
			if (gradeId == 162
					|| gradeId == 163
					|| gradeId == 164
					|| gradeId == 331) {
				return;
			} else {
				getExamPointList().clear();
			}
			break;
		case 142:
			if (gradeId == 223
					|| gradeId == 220
					|| gradeId == 221
					|| gradeId == 222) {
				return;
			} else {
				getExamPointList().clear();
			}
			break;
		}
	}
	
	/**
	 * Slots below the image count show their bitmap and delete button. The slot at the count shows
	 * the add placeholder, and later slots are hidden. With one image: slot 0 shows it, slot 1 is
	 * the placeholder, and slot 2 is hidden. With three images, no placeholder remains.
	 */
	private void refreshImages()
	{
		AppLogger.debug(TAG, "contentImageBitmaps.size() = " + contentImageBitmaps.size());
		for (int i = 0; i < contentImageViews.length; i++) {
			ImageView imageView = contentImageViews[i];
			if (i < contentImageBitmaps.size()) {
				imageView.setImageBitmap(contentImageBitmaps.get(i));
				imageDeleteViews[i].setVisibility(View.VISIBLE);
				imageParentViews[i].setVisibility(View.VISIBLE);
			} else if (i == contentImageBitmaps.size()){
				imageView.setImageResource(R.drawable.add_picture);
				imageDeleteViews[i].setVisibility(View.GONE);
				imageParentViews[i].setVisibility(View.VISIBLE);
			} else {
				imageParentViews[i].setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Splits the screen width, minus both edge margins and the gaps between images, evenly across
	 * imageCount. For example, width 1080, margin 30 and gap 15 give (1080 - 60 - 30) / 3 = 330
	 * pixels.
	 */
	private int computeImageSize(int imageCount)
	{
		float horizontalMargin = getResources().getDimension(R.dimen.general_edge_horizontal_margin);
		float imageInterval = getResources().getDimension(R.dimen.general_content_left_margin_small);
		int imageSize = (int)((AppConfig.screenWidth - horizontalMargin * 2 - imageInterval * (imageCount - 1)) / imageCount);
		return imageSize;
	}


	/**
	 * Passes the subject and the current exam point list. The cast holds because getExamPointList
	 * only ever stores ArrayList instances. The chosen point returns with request code 1025.
	 */
	private void openSearchPoint()
	{
		Intent intent = new Intent(this, KnowledgeShareSearchPointActivity.class);
		intent.putExtra("DATA_KEY_SUBJECT_ID", subjectId);
		intent.putExtra("DATA_KEY_EXAM_POINT_LIST", (ArrayList<ExamPointInfo>) getExamPointList());
		startActivityForResult(intent, 1025);
	}


	/**
	 * Builds one click listener per point, in list order, and lets
	 * KnowledgeShareManager.buildExamPointText combine the names and listeners into the text
	 * shown. Tapping a point opens a delete confirmation for it.
	 */
	private void refreshKnowledgeText()
	{
		List<ExamPointInfo> items = getExamPointList();
		List<String> texts = new ArrayList<String>(items.size());
		List<ValueClickableSpan.OnSpanClickListener<ExamPointInfo>> listeners = new ArrayList<ValueClickableSpan.OnSpanClickListener<ExamPointInfo>>();
		for (ExamPointInfo examPointInfo : items) {
			texts.add(examPointInfo.getExamPoint());
			listeners.add(new ValueClickableSpan.OnSpanClickListener<ExamPointInfo>() {
				@Override
				public void onSpanClick(View v, final ExamPointInfo data)
				{
					AppLogger.debug(TAG, "refreshKnowledgeText onClick data:" + data);
					selectedExamPoint = data;
					String text = getString(R.string.teacher_tutor_over_back)+getString(R.string.delete) +UplusUtils.getDoubleSpace()+ "#"+selectedExamPoint.getExamPoint() + "# ?";
					// The dialog is built once and reused; later taps only replace its text.
					// Confirm removes selectedExamPoint from the current subject's list and
					// rebuilds the text.
					if (pointDialog == null) {
						TextView textView = UplusUtils.createLeftTextView(text, KnowledgeShareAddActivity.this);
						pointDialog = new CommonDialog(KnowledgeShareAddActivity.this,
								textView, new String[] { getString(R.string.cancel_btn), getString(R.string.delete) }, 1);
						pointDialog.setRightTextColor(getResources().getColor(R.color.red));
						pointDialog.setCallback(new DialogListener() {

							@Override
							public void onConfirm(Object ex) {
								getExamPointList().remove(selectedExamPoint);
								refreshKnowledgeText();
								pointDialog.dismiss();
							}

							@Override
							public void onDismiss(Object ex) {

							}

							@Override
							public void onCancel(Object ex) {

								pointDialog.dismiss();
							}
						});
					} else {
						pointDialog.setCustomText(text);
					}
					pointDialog.show();
				}
			});
		}
		knowledgeText.setText(KnowledgeShareManager.getInstance().buildExamPointText(items, listeners));
		
	}


	/**
	 * Returns the live list for the current subjectId, creating and storing an empty one on first
	 * use, so callers' changes persist in examPointMap.
	 */
	private List<ExamPointInfo> getExamPointList()
	{
		List<ExamPointInfo> items = examPointMap.get(subjectId);
		if (items == null) {
			items = new ArrayList<ExamPointInfo>();
			examPointMap.put(subjectId, items);
		}
		return items;
	}


	private void initVisibleTargetMenu()
	{
		menuView = findViewById(R.id.menu_view);
		menuView.setVisibility(View.GONE);
		allVisibleTv = (TextView) findViewById(R.id.all_visiable);
		onlyStudentVisibleTv = (TextView) findViewById(R.id.only_student_visiable);
		onlyTeacherVisibleTv = (TextView) findViewById(R.id.only_teacher_visiable);
		// Both targets are selected by default, matching the all option below.
		visibleTargets.add(0);
		visibleTargets.add(1);
		View.OnClickListener visibleTargetOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each option replaces the whole target list: all gives 0 and 1, student only
				// gives 0, teacher only gives 1. It then highlights only that option.
				switch (v.getId()) {
				case R.id.all_visiable:
					visibleTargets.clear();
					visibleTargets.add(0);
					visibleTargets.add(1);
					resetVisibleTargetColors();
					allVisibleTv.setTextColor(getResources().getColor(R.color.app_green));
					visibleTargetTv.setText(R.string.all_visiable);
					break;
				case R.id.only_student_visiable:
					visibleTargets.clear();
					visibleTargets.add(0);
					resetVisibleTargetColors();
					onlyStudentVisibleTv.setTextColor(getResources().getColor(R.color.app_green));
					visibleTargetTv.setText(R.string.only_student_visiable);
					break;
				case R.id.only_teacher_visiable:
					visibleTargets.clear();
					visibleTargets.add(1);
					resetVisibleTargetColors();
					onlyTeacherVisibleTv.setTextColor(getResources().getColor(R.color.app_green));
					visibleTargetTv.setText(R.string.only_teacher_visiable);
					break;

				default:
					break;
				}
				menuView.setVisibility(View.GONE);
				visibleTargetTv.setChecked(false);
			}
		};
		allVisibleTv.setOnClickListener(visibleTargetOnClickListener);
		onlyStudentVisibleTv.setOnClickListener(visibleTargetOnClickListener);
		onlyTeacherVisibleTv.setOnClickListener(visibleTargetOnClickListener);

		// Tapping the menu's own area closes it without changing the targets.
		menuView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				menuView.setVisibility(View.GONE);
				visibleTargetTv.setChecked(false);
			}
		});
	}


	private void resetVisibleTargetColors()
	{
		allVisibleTv.setTextColor(getResources().getColor(R.color.text_color2));
		onlyStudentVisibleTv.setTextColor(getResources().getColor(R.color.text_color2));
		onlyTeacherVisibleTv.setTextColor(getResources().getColor(R.color.text_color2));
	}

	
	@Override
	public void onBackPressed()
	{
		// An open visibility menu closes first. An empty form (no text and no image) leaves at
		// once; otherwise a quit confirmation is shown.
		if (menuView.getVisibility() == View.VISIBLE) {
			menuView.setVisibility(View.GONE);
		} 
		else if (UplusUtils.isTextEmpty(contentText.getText().toString()) && UplusUtils.isCollectionEmpty(contentImageBitmaps)) {
				super.onBackPressed();
		}else {
			// Created once and reused; confirm finishes the screen and discards the draft.
			if(confirmQuitDialog == null){
				TextView textView = UplusUtils.createLeftTextView(getString(R.string.confirm_quit_add_share), KnowledgeShareAddActivity.this);
				confirmQuitDialog = new CommonDialog(KnowledgeShareAddActivity.this,textView,new String[]{getString(R.string.cancel_button_str),
						getString(R.string.sure_button_str)},1);
				confirmQuitDialog .setCallback(new DialogListener() {
					
					@Override
					public void onDismiss(Object ex) {
						
					}
					
					@Override
					public void onConfirm(Object ex) {
						finish();
							
					}
					
					@Override
					public void onCancel(Object ex) {
						if(confirmQuitDialog!=null){
							confirmQuitDialog.dismiss();
						}
					}
				});
			}
			if(confirmQuitDialog!=null){
				confirmQuitDialog.show();
			}
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Asks TipManager for its tip on each focus gain, once the layouts it anchors to are on
		// screen.
		if (hasFocus) {
			TipManager.getInstance().showAddTypeTipIfNeeded(contentTypeLayout, gradeTypeLayout, subjectTypeLayout);
		}
	}

	/**
	 * Left empty so the base class doesn't hide the keyboard; dispatchTouchEvent does that only
	 * for touches outside the content text.
	 */
	@Override
	protected void hideKeyboardOnTouch() {
		// disable hide logic here.
	}
	
	/**
	 * The index is saved before the picker opens because the result arrives later in
	 * onActivityResult.
	 */
	private void pickImage(int index) {
		pendingImageIndex = index;
		ActivityNavigator.openPickImage(this,false);
	}
	
	/**
	 * Decodes the picked file; an empty path or a failed decode changes nothing. An index within
	 * the list replaces that slot and otherwise appends. Since only the slot at the list's end
	 * opens the picker, appending is the case the UI takes.
	 */
	public void addContentImage(String picturePath, int imageIndex)
	{
		AppLogger.debug(TAG, "onPickPictureComplete picturePath:" + picturePath);
		if (!TextUtils.isEmpty(picturePath)) {
			Bitmap bmBitmap = BitmapUtils.decodeFile(picturePath);
			AppLogger.debug(TAG, "onPickPictureComplete (bmBitmap != null):" + (bmBitmap != null));
			if (bmBitmap != null) {
				if (contentImageBitmaps.size() > imageIndex) {
					contentImageBitmaps.set(imageIndex, bmBitmap);
				} else {
					contentImageBitmaps.add(bmBitmap);
				}
				if (contentImagePaths.size() > imageIndex) {
					contentImagePaths.set(imageIndex, picturePath);
				} else {
					contentImagePaths.add(picturePath);
				}
				refreshImages();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only touch down is tested, and the event is always passed on, so views still receive it
		// after the keyboard is hidden.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			float x = ev.getRawX();
			float y = ev.getRawY();
			contentText.getGlobalVisibleRect(visibleRect);
			if (!visibleRect.contains((int) x, (int) y)) {
				hideKeyboard();
				AppLogger.debug(TAG, "ACTION_DOWN contains xy");
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * Acts only for system users: it shows the knowledge layout for subjects 103 and 104, which
	 * the subject listener maps to math and English, and hides it otherwise. Other users'
	 * visibility is set by the subject listener alone.
	 */
	private void updateKnowledgeVisibility() {
		if (UserInfoManager.getInstance().getUserInfo().isSystem()) {
			if (subjectId == 103 || subjectId == 104) {
				knowledgeLayout.setVisibility(View.VISIBLE);
				refreshKnowledgeText();
			} else {
				knowledgeLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Hides the knowledge layout and empties only the current subject's exam points.
	 */
	private void clearKnowledgeSelection() {
		knowledgeLayout.setVisibility(View.GONE);
		getExamPointList().clear();
	}
}
