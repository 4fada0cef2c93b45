/*
 * Runs the live tutoring screen for one session, for both student and teacher users. It reads
 * TutorParams from the launching intent, hosts a CanvasFragment for drawing and drives the session
 * through TutorManager. Progress arrives as XmppMessageEvent objects on the EventBus main-thread
 * handler: agree, connected, disconnected, draw frames, pending RTC messages and lesson cancel.
 * Each event updates the status bar, timers and toolbar. A session is real-time when no reserve
 * lesson id was given and a reserved lesson otherwise, and texts, page counts and hang-up flows
 * branch on that and on isStudent(). Delayed work is posted to the single uiHandler, and
 * stopTutor, guarded by tutorStopped, tears that work down once and decides whether to finish or
 * wait for the final tutoring time.
 */
package com.midero.teaching.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.midero.teaching.R;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.tutor.canvas.CanvasFragment;
import com.midero.teaching.tutor.canvas.CanvasClientInfo;
import com.midero.teaching.tutor.canvas.CanvasConfig;
import com.midero.teaching.tutor.canvas.CanvasHighlightStroke;
import com.midero.teaching.tutor.canvas.CanvasItem;
import com.midero.teaching.tutor.canvas.CanvasMarkerStroke;
import com.midero.teaching.tutor.canvas.CanvasPlainItem;
import com.midero.teaching.tutor.canvas.CanvasTextItem;
import com.midero.teaching.tutor.canvas.CanvasTool;
import com.midero.teaching.tutor.TutorManager;
import com.midero.teaching.tutor.TutorParams;
import com.midero.teaching.tutor.UploadTutorDataManager;
import com.midero.teaching.login.LoginManager;
import com.midero.teaching.api.PresentManager;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.statistics.Statistics;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.push.NotificationFactory;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * 辅导界面Activity
 */
public class StudentTutorActivity extends BaseActivity {

	/**
	 * Most of these dialogs are built on first use and reused afterwards. rechargeDialog and
	 * hangUpReserveDialog are the exceptions: they are rebuilt on every show, so their texts and
	 * callbacks always match the current state.
	 */
	private CommonDialog rechargeDialog, clearScreenDialog, hangUpConnectingDialog, reserveOverTeacherDialog, hangUpDialog, hangUpReserveDialog;
	/**
	 * noRecordDialog and needRecordDialog are dismissed in onDestroy. Once built they are
	 * non-cancelable and their key listeners consume every key, so back cannot close them.
	 */
	private ButtonDialog noRecordDialog, needRecordDialog, reserveOverDialog;
	private TextView vipText;
	private AppPreferences prefs;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Single image-only toast reused by showToast(Drawable). It is created on first use, and
	 * hideToastRunnable cancels it 300 ms after each show.
	 */
	private Toast toast;
	/**
	 * Status-point colours. blinkRunnable alternates them while connecting, onTutorConnected sets
	 * green and stopTutor sets red.
	 */
	private Drawable redDrawable, greenDrawable;

	private View canvasBgView;
	private ViewGroup toolBar;
	private ImageView headImg, statusPoint, tAddView;
	private TextView statusText;
	private Chronometer timer;
	private View closeBtn, phontographBtn;
	private ImageView hangBtn, scrollBtn, penBtn, eraserBtn, penDisplay, eraserDisplay;
	private TextView photograph_tip;

	/**
	 * Three pen colour choices in layout order pen_one to pen_three. onWindowFocusChanged clicks
	 * index 0 for students and index 1 for teachers to pick the starting pen.
	 */
	private ImageView[] penOptions = new ImageView[3];

	private View rightTip;
	private View photographContent;

	/**
	 * Created when the activity object is constructed, on the main thread, so runnables posted to
	 * it from the background init also run on the main thread.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Take-picture tip popup that TipManager returns when a student connects; the photograph
	 * handler dismisses it before picking a picture.
	 */
	private PopupWindow photoPopup;

	/**
	 * A null or empty reserveLessonId means real-time. Any non-empty id makes a reserved lesson,
	 * which raises the page count to 30, styles status text with a background and changes the
	 * hang-up flow.
	 */
	private boolean isRealTimeTutor() {
		return TextUtils.isEmpty(reserveLessonId);
	}

	/**
	 * Maps a tool to the icon flashed in the centre toast when the tool class changes. Student ids
	 * 100x and teacher ids 200x share colours; for example 2002 and 1002 both give the blue pen
	 * tip. A highlight id outside the switch leaves resId at -1, so null is returned, and
	 * showToast(Drawable) does nothing for null.
	 */
	private Drawable getToolDrawable(CanvasTool tool) {
		Drawable drawable = null;
		if (tool instanceof CanvasMarkerStroke) {
			drawable = ResourceCache.getCachedDrawable(R.drawable.teaching_tip_eraser);
		} else if (tool instanceof CanvasHighlightStroke) {
			int toolId = tool.getId();
			int resId = -1;
			switch (toolId) {
			case 1001:
			case 2001:
				resId = R.drawable.teaching_tip_pen_black;
				break;
			case 1002:
			case 2002:
				resId = R.drawable.teaching_tip_pen_blue;
				break;
			case 1003:
			case 2003:
				resId = R.drawable.teaching_tip_pen_red;
				break;
			}
			if (resId > 0) {
				drawable = ResourceCache.getCachedDrawable(resId);
			}
		} else if (tool instanceof CanvasTextItem) {
			drawable = ResourceCache.getCachedDrawable(R.drawable.teaching_tip_hand);
		}
		return drawable;
	}

	/**
	 * Drawing surface added in initCanvasFragment; every canvas operation in this activity is
	 * delegated to it.
	 */
	private CanvasFragment canvasFragment;

	private ImageView[] eraserOptions = new ImageView[2];
	/**
	 * Loaded from prefs in onCreate. While it is true, a teacher's eraser click opens the eraser
	 * menu, and the flag is then cleared both here and in prefs, so this happens only once per
	 * install.
	 */
	private boolean firstOpenEraserMenu = false;

	/**
	 * Called from onTutorConnected after TutorManager.startTutor. timerRunnable reschedules itself
	 * only while TutorManager reports started, so the start must come first or the timer ticks
	 * once and stops.
	 */
	public void startCanvasTimer() {
		canvasFragment.resetCanvas();
		uiHandler.post(timerRunnable);
	}

	/**
	 * Called from stopTutor only when the session had started. Removing timerRunnable ends the
	 * once-per-second timer refresh.
	 */
	public void stopCanvasTimer() {
		canvasFragment.undo();
		uiHandler.removeCallbacks(timerRunnable);
	}

	/**
	 * Marks the canvas dirty, then lets the fragment place the item on the page index captured
	 * when picking began, which need not be the page shown when the upload finishes.
	 */
	public CanvasItem addPictureToCanvas(CanvasItem item, int currentPageIdx) {
		canvasDirty = true;
		return canvasFragment.adjustItem(item, currentPageIdx);
	}

	/**
	 * The photograph handler treats a negative result as meaning there is no page free for a
	 * picture, and it shows a toast instead of opening the picker.
	 */
	public int getCurrentPageIndex() {
		return canvasFragment.getEmptyPageIndex();
	}

	/**
	 * Called by the eraser_two handler right after the confirmation dialog is shown, before the
	 * user answers; clearCurrentPage runs only on confirm.
	 */
	public void prepareClearScreen() {
		canvasFragment.prepareClearScreen();
	}

	public void clearCurrentPage() {
		canvasFragment.clearCurrentPage();
	}

	/**
	 * The pen and eraser menus both hide the selection highlight while open and restore it when
	 * closed, so each show must be paired with its hide to keep the highlight visible.
	 */
	private void showPenMenu() {
		penMenu.setVisibility(View.VISIBLE);
		toolSelectedBg.setVisibility(View.GONE);
	}

	private void hidePenMenu() {
		penMenu.setVisibility(View.GONE);
		toolSelectedBg.setVisibility(View.VISIBLE);
	}

	private boolean isPenMenuVisible() {
		return penMenu.getVisibility() == View.VISIBLE;
	}

	private void showEraserMenu() {
		eraserMenu.setVisibility(View.VISIBLE);
		toolSelectedBg.setVisibility(View.GONE);
	}

	private void hideEraserMenu() {
		eraserMenu.setVisibility(View.GONE);
		toolSelectedBg.setVisibility(View.VISIBLE);
	}

	private boolean isEraserMenuVisible() {
		return eraserMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * Set when a picture is added to the canvas.
	 */
	private boolean canvasDirty = false;

	/**
	 * agreedToTutor selects the timeout text in stopTutor. tutorStopped makes stopTutor run at
	 * most once and stops later dialogs, init and the volume check from acting after the session
	 * ended.
	 */
	private boolean agreedToTutor = false, tutorStopped = false;

	/**
	 * Captured at construction. isStudent() reads this local user, while userInfo is the remote
	 * party of the session.
	 */
	private UserInfo currentUser = UserInfoManager.getInstance().getCurrentUser();
	private int currentToolId;

	/**
	 * Set from ID_TUTOR_CONNECTED and null before that. Its tutor version gates clear-screen,
	 * which needs version 3 or higher, and the teacher's photograph button, which is refused at
	 * version 1. When it is null, both checks are skipped.
	 */
	private CanvasClientInfo remoteClientInfo;

	/**
	 * Cleared by removeTutorCallbacks so that a blinkRunnable already running stops rescheduling
	 * itself.
	 */
	private boolean makePoint = true;

	/**
	 * Last highlight-stroke id chosen. A pen_btn click selects it again when another tool is
	 * active.
	 */
	private int selectedPenId;
	/**
	 * Reused by dispatchTouchEvent so that each touch does not allocate a new Rect.
	 */
	private Rect visibleRect = new Rect();

	/**
	 * Page captured in pickPicture and read back in onActivityResult, because the picker result
	 * carries no page.
	 */
	private int pickPicturePage;
	/**
	 * Pages with a picture pick or upload in progress. add does not check for duplicates, and
	 * List.remove(Object) drops only the first match, so each add must be balanced by exactly one
	 * remove.
	 */
	private List<Integer> uploadPicturePageList = new ArrayList<Integer>();

	/**
	 * Mirrors whether uploadPicturePageList is non-empty. Only a change of this value sends the
	 * teaching flag to the remote side.
	 */
	private boolean uploadingPicture = false;

	/**
	 * statusType is the type of the status text shown now: 1 and 2 are warnings, -1 is plain.
	 * statusMessage is the last plain text, restored when no pending message applies.
	 */
	private int statusType;
	private String statusMessage;

	/**
	 * Set when pending RTC messages contain key 2. It lets the teacher reach the summary screen
	 * and changes which hang-up dialog button ends a reserved lesson.
	 */
	private boolean reserveOver = false;

	/**
	 * hasCourse, course and fromThisTeacher are filled by fetchTutorTime and forwarded to the
	 * student summary screen.
	 */
	private TutorParams tutorParams;
	private boolean hasCourse;
	private LessonItemBean course;
	private boolean fromThisTeacher;

	private String sessionId;
	private UserInfo userInfo;
	/**
	 * Session identity from TutorParams. onNewIntent compares sessionId to detect a different
	 * session, and fetchTutorTime queries with it.
	 */
	private String reserveLessonId;

	/**
	 * tutorTime and lessonTotalTime start at -1, meaning not yet known. fetchTutorTime retries
	 * while tutorTime stays negative, and the summary screens receive whatever value is held when
	 * they open.
	 */
	private long startTime = -1;
	private long tutorTime = -1;
	private long lessonTotalTime = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new AppPreferences(this);
		setContentView(R.layout.student_teaching_activity);

		// Reads session identity from the launching intent. When the extra is absent, sessionId
		// and reserveLessonId stay null and the session counts as real-time.
		tutorParams = (TutorParams) getIntent().getSerializableExtra("DATA_TUTOR_PARMAS");
		if (tutorParams != null) {
			userInfo = tutorParams.getRemoteUserInfo();
			sessionId = tutorParams.getSessionId();
			reserveLessonId = tutorParams.getReserveLessonId();
		}

		AppLogger.info(TAG, "onCreate sessionId:" + sessionId);
		AppLogger.info(TAG, "onCreate mReserveLessonId:" + reserveLessonId);
		// Image options depend on whether the remote user is a student; a missing userInfo is
		// treated as not a student.
		displayOptions = UplusUtils.createDisplayOptions(userInfo != null ? userInfo.isStudent() : false);

		// The fragment is added before the views are looked up, and EventBus registration comes
		// after initViews, so event handlers always find the views assigned.
		initCanvasFragment();
		initViews();
		EventBus.getDefault().register(this);

		// Readiness is read before init applies this activity's params. When the manager is not
		// ready the activity finishes at once, and onDestroy still runs stopTutor(true, 0) because
		// tutorStopped is false.
		boolean tutorValid = TutorManager.getInstance().isReady();
		TutorManager.getInstance().init(tutorParams);

		if (!tutorValid) {
			AppLogger.error(TAG, "onCreate tutor isValid false");
			finish();
		} else {
			// Only the teacher side records call audio, into the file TutorManager supplies;
			// students turn recording off.
			if (!isStudent()) {
				WebRtcAudioUtils.setRecordToFile(true);
				WebRtcAudioUtils.setRecordFile(TutorManager.getInstance().getAudioFile());
			} else {
				WebRtcAudioUtils.setRecordToFile(false);
			}

			// Canvas page count: 20 for real-time sessions and 30 for reserved lessons.
			if (isRealTimeTutor()) {
				CanvasConfig.setPageCount(20);
			} else {
				CanvasConfig.setPageCount(30);
			}

			showConnectingStatus();

			// On the first launch with the tip enabled, the need-record dialog is shown once, and
			// initialization starts only from that dialog's cancel callback. Otherwise
			// initialization is scheduled at once.
			if (prefs.isShowRecordPermissionTip()) {
				prefs.setShowRecordPermissionTip(false);
				showNeedRecordPermissionDialog();
			} else {
				scheduleInitTutor();
			}
			// 60-second connect deadline. Unless removeTutorCallbacks runs first, on connect or on
			// stop, hangUpRunnable ends the session with reason 1002 for students or 1003 for
			// teachers.
			uiHandler.postDelayed(hangUpRunnable, 60000);
			firstOpenEraserMenu = prefs.isFirstOpenEraserMenu();
			// Notification 1005 carries this intent and is cancelled again in stopTutor.
			NotificationFactory.sendNotificationWithIntent(1005, getIntent());
		}
	}

	private void enableTutorMode() {
		TipManager.getInstance().setEnabled(true);
	}

	/**
	 * A new intent without params, or one with the same session id, is ignored. A different
	 * session finishes this activity, whose onDestroy stops the current tutor, and restarts it
	 * with the new intent, with animations suppressed on both sides.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (dispatchNewIntent(intent)) {
			return;
		}
		TutorParams newTutorParams = (TutorParams) intent.getSerializableExtra("DATA_TUTOR_PARMAS");
		AppLogger.info(TAG, "onNewIntent tutorParams:" + newTutorParams);
		if (newTutorParams == null || newTutorParams.getSessionId() == null || newTutorParams.getSessionId().equals(sessionId)) {
			return;
		} else {
			finish();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so their windows do not stay attached to a destroyed activity.
		if (noRecordDialog != null) {
			noRecordDialog.dismiss();
		}
		if (needRecordDialog != null) {
			needRecordDialog.dismiss();
		}
		// Covers exits that never went through stopTutor, using reason 0. removeTutorCallbacks
		// then clears the pending connect-phase runnables.
		if (!tutorStopped) {
			AppLogger.error(TAG, "onDestroy tutor not stoped");
			stopTutor(true, 0);
		}
		EventBus.getDefault().unregister(this);
		removeTutorCallbacks();
	}

	private void initViews() {
		Resources resources = getResources();
		redDrawable = new ColorDrawable(resources.getColor(R.color.red));
		greenDrawable = new ColorDrawable(resources.getColor(R.color.green));

		toolBar = (ViewGroup) findViewById(R.id.tool_bar);

		hangBtn = (ImageView) findViewById(R.id.hang_btn);
		hangBtn.setOnClickListener(this);

		closeBtn = findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(this);

		phontographBtn = findViewById(R.id.photograph_btn);
		scrollBtn = (ImageView) findViewById(R.id.scroll_btn);
		penBtn = (ImageView) findViewById(R.id.pen_btn);
		penDisplay = (ImageView) findViewById(R.id.pen_display);
		eraserBtn = (ImageView) findViewById(R.id.eraser_btn);
		eraserDisplay = (ImageView) findViewById(R.id.eraser_display);
		scrollBtn.setOnClickListener(this);
		phontographBtn.setOnClickListener(this);
		penBtn.setOnClickListener(this);
		eraserBtn.setOnClickListener(this);
		penDisplay.setOnClickListener(this);
		eraserDisplay.setOnClickListener(this);

		photographContent = findViewById(R.id.photograph_content);
		photograph_tip = (TextView) findViewById(R.id.photograph_tip);
		if (isRealTimeTutor()) {
			photograph_tip.setText(R.string.photograph_tip_real_time);
		} else {
			photograph_tip.setText(R.string.photograph_tip_reserve);
		}

		// rightTip is the same view as photograph_tip, so tapping the tip text goes through the
		// photograph branch of onClick.
		rightTip = findViewById(R.id.photograph_tip);
		rightTip.setOnClickListener(this);

		headImg = (ImageView) findViewById(R.id.head_img);
		statusPoint = (ImageView) findViewById(R.id.status_point);
		statusText = (TextView) findViewById(R.id.status);
		tAddView = (ImageView) findViewById(R.id.t_add_view);
		vipText = (TextView) findViewById(R.id.vip_tv);
		// The extra badge is shown only when the remote user's identity type is 1.
		if (userInfo.getIdentityType() == 1) {
			tAddView.setVisibility(View.VISIBLE);
		} else {
			tAddView.setVisibility(View.GONE);
		}
		imageLoader.displayImage(userInfo.getHeadPortraitUrl(), headImg, displayOptions);

		timer = (Chronometer) findViewById(R.id.time);

		penOptions[0] = (ImageView) findViewById(R.id.pen_one);
		penOptions[1] = (ImageView) findViewById(R.id.pen_two);
		penOptions[2] = (ImageView) findViewById(R.id.pen_three);

		eraserOptions[0] = (ImageView) findViewById(R.id.eraser_one);
		eraserOptions[1] = (ImageView) findViewById(R.id.eraser_two);

		for (ImageView view : eraserOptions) {
			view.setOnClickListener(this);
		}

		canvasBgView = findViewById(R.id.canvas_bg_view);

		toolSelectedBg = findViewById(R.id.tool_selected_bg);

		penMenu = findViewById(R.id.pen_menu);

		for (ImageView view : penOptions) {
			view.setOnClickListener(this);
		}

		eraserMenu = findViewById(R.id.eraser_menu);

		View isFirstOpenEraserMenuTip = findViewById(R.id.eraser_menu_tip);

		// Teachers never see the photograph prompt. Their VIP label is shown only in real-time
		// sessions, with text and background chosen by the remote user's pay-card flag. Students
		// hide the eraser tip and the VIP label.
		if (!isStudent()) {
			photographContent.setVisibility(View.GONE);
			if (isRealTimeTutor()) {
				vipText.setVisibility(View.VISIBLE);
			} else {
				vipText.setVisibility(View.GONE);
			}
			if (userInfo.isPayCard()) {
				vipText.setText(R.string.vip_tip);
				vipText.setBackgroundResource(R.drawable.icon_vip_bg);
			} else {
				vipText.setText(R.string.not_vip_tip);
				vipText.setBackgroundResource(R.drawable.icon_not_vip_bg);
			}
		} else {
			isFirstOpenEraserMenuTip.setVisibility(View.GONE);
			vipText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId = v.getId();
		switch (viewId) {
		// The close button becomes visible after a stop. If the session had connected, it opens
		// the role's summary screen; otherwise it only finishes.
		case R.id.close_btn:
			if (tutorConnected) {
				if (isStudent()) {
					goToStudentOver();
				} else {
					goToTeacherOver();
				}
			} else {
				finish();
			}
			break;
		// The hang-up button picks its confirmation by role and session kind. A teacher in a
		// reserved lesson only gets a tip until reserveOver is set.
		case R.id.hang_btn:
			if (isStudent()) {
				if (isRealTimeTutor()) {
					showHangUpDialog();
				} else {
					showHangUpReserveDialog();
				}
			} else {
				if (isRealTimeTutor()) {
					showHangUpConnectingDialog();
				} else {
					showReserveTeacherTip();
				}
			}

			break;
		case R.id.scroll_btn:
			moveSelectionTo(v);
			selectToolById(viewId);
			break;
		// When another tool is active, the first tap switches back to the last pen. A tap while a
		// pen is already active opens the colour menu instead.
		case R.id.pen_btn:
			AppLogger.debug(TAG, "pen_btn click");
			if (!isPenMenuVisible()) {
				if (currentTool instanceof CanvasHighlightStroke) {
					showPenMenu();
				} else {
					moveSelectionTo(v);
					selectTool(selectedPenId);
				}
			}
			break;
		case R.id.pen_display:
			hidePenMenu();
			break;
		// Choosing a colour closes the menu, moves the highlight onto the pen button's container
		// and selects the role-specific pen id.
		case R.id.pen_one:
		case R.id.pen_two:
		case R.id.pen_three:
			hidePenMenu();
			moveSelectionTo(penBtn);
			selectToolById(viewId);
			break;
		// Students always switch straight to eraser tool 3001. Teachers get the eraser menu on the
		// very first use or when an eraser-type tool is already active; otherwise they switch to
		// 3001.
		case R.id.eraser_btn:
			AppLogger.debug(TAG, "eraser_btn click");
			if (isStudent()) {
				moveSelectionTo(v);
				selectToolById(viewId);
			} else {
				if (!isEraserMenuVisible()) {
					// 首次打开或当前已是橡皮类工具时，弹出橡皮菜单
					if (firstOpenEraserMenu || currentTool instanceof CanvasMarkerStroke || currentTool instanceof CanvasPlainItem) {
						// Cleared in memory and in prefs before the menu opens, so later clicks
						// follow the normal rule.
						if (firstOpenEraserMenu) {
							firstOpenEraserMenu = false;
							prefs.setFirstOpenEraserMenu(false);
							AppLogger.debug(TAG, "setIsFirstOpenEraserMenu");
						}
						showEraserMenu();
					} else {
						moveSelectionTo(v);
						selectToolById(viewId);
					}
				}
			}
			break;
		case R.id.eraser_display:
			hideEraserMenu();
			break;
		case R.id.eraser_one:
			hideEraserMenu();
			moveSelectionTo(eraserBtn);
			selectToolById(viewId);
			break;
		// Clear-screen needs remote tutor version 3 or higher; with older versions a toast is
		// shown and nothing else happens.
		case R.id.eraser_two:
			hideEraserMenu();
			if (remoteClientInfo != null && remoteClientInfo.getTutorVersion() < 3) {
				UplusUtils.showCenterToast(ResourceCache.getString(R.string.clear_screen_tip_to_low_version_tip));
				return;
			}
			showClearScreenDialog();
			prepareClearScreen();
			break;
		// Teachers are refused when the remote tutor version is exactly 1. Both the tip text and
		// the button open the picker on the first empty page.
		case R.id.photograph_tip:
		case R.id.photograph_btn:// 照相
			if (!isStudent()) {
				if (remoteClientInfo != null && remoteClientInfo.getTutorVersion() == 1) {
					UplusUtils.showCenterToast(ResourceCache.getString(R.string.teacher_photograph_tip_to_low_version_tip));
					return;
				}
			}

			if (photoPopup != null) {
				photoPopup.dismiss();
			}

			int currentPageIndex = getCurrentPageIndex();
			if (currentPageIndex < 0) {
				UplusUtils.showCenterToast(ResourceCache.getString(R.string.no_empty_picture_page_tip));
			} else {
				pickPicture(currentPageIndex);
				// A separate AppPreferences instance writes takePicture false once the picker has
				// been launched.
				AppPreferences prefs = new AppPreferences(this);
				prefs.setTakePicture(false);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Centres toolSelectedBg over the given view, using the container of the pen or eraser button
	 * instead of the button itself. For example, a container at left 100 with width 80 and a
	 * highlight of width 60 gives a leftMargin of 100 + 40 - 30 = 110. Sizes are zero before
	 * layout, which is why the first call comes from onWindowFocusChanged.
	 */
	private void moveSelectionTo(View v) {
		if (v == penBtn) {
			v = (View) penBtn.getParent();
		} else if (v == eraserBtn) {
			v = (View) eraserBtn.getParent();
		}
		int leftMargin = v.getLeft() + v.getWidth() / 2 - toolSelectedBg.getWidth() / 2;
		int topMargin = v.getTop() + v.getHeight() / 2 - toolSelectedBg.getHeight() / 2;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolSelectedBg.getLayoutParams();
		params.leftMargin = leftMargin;
		params.topMargin = topMargin;
		toolSelectedBg.requestLayout();
	}

	private void initCanvasFragment() {
		canvasFragment = new CanvasFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_content, canvasFragment);
		// commitAllowingStateLoss does not throw if state was already saved. The commit is
		// asynchronous, so the fragment's view may not exist yet when initViews runs.
		ft.commitAllowingStateLoss();
	}

	private CanvasTool currentTool;

	/**
	 * Looks the tool up in TutorManager's canvas context. The icon toast flashes only when both
	 * the new and the current tool exist and their classes differ, so changing pen colour does not
	 * flash.
	 */
	public void selectTool(int toolId) {
		CanvasTool tool = TutorManager.getInstance().getCanvasContext().getTool(Integer.valueOf(toolId));
		if (tool != null && currentTool != null) {
			if (!tool.getClass().equals(currentTool.getClass())) {
				showToast(getToolDrawable(tool));
			}
		}
		// Highlight strokes record selectedPenId and recolour the pen button and the menu display;
		// marker strokes set the eraser icons. Other tool classes change no icon.
		if (tool instanceof CanvasHighlightStroke) {
			int colorId = -1;
			selectedPenId = toolId;
			switch (toolId) {
			case 1001:
			case 2001:
				colorId = R.drawable.pen_black_selector;
				break;
			case 1002:
			case 2002:
				colorId = R.drawable.pen_blue_selector;
				break;
			case 1003:
			case 2003:
				colorId = R.drawable.pen_red_selector;
				break;
			}
			if (colorId > 0) {
				Drawable drawable = ResourceCache.getCachedDrawable(colorId);
				penBtn.setImageDrawable(drawable);
				penDisplay.setImageDrawable(drawable);
			}
		} else if (tool instanceof CanvasMarkerStroke) {
			Drawable drawable = ResourceCache.getCachedDrawable(R.drawable.teaching_eraser_selector);
			eraserBtn.setImageDrawable(drawable);
			eraserDisplay.setImageDrawable(drawable);
		}
		// An id the context does not know sets currentTool to null, yet the id is still passed on
		// to the fragment.
		currentTool = tool;
		currentToolId = toolId;
		canvasFragment.setToolType(toolId);
	}

	/**
	 * Maps button ids to tool ids: students use 1001 to 1003 and teachers use 2001 to 2003,
	 * eraser_one and eraser_btn both map to 3001, and scroll maps to 3011. Any other id is
	 * ignored.
	 */
	public void selectToolById(int id) {
		switch (id) {
		case R.id.scroll_btn:
			selectTool(3011);
			break;
		case R.id.pen_one:
			if (isStudent()) {
				selectTool(1001);
			} else {
				selectTool(2001);
			}
			break;
		case R.id.pen_two:
			if (isStudent()) {
				selectTool(1002);
			} else {
				selectTool(2002);
			}
			break;
		case R.id.pen_three:
			if (isStudent()) {
				selectTool(1003);
			} else {
				selectTool(2003);
			}
			break;
		case R.id.eraser_one:
			selectTool(3001);
			break;
		case R.id.eraser_btn:
			selectTool(3001);
			break;
		default:
			break;
		}
	}

	/**
	 * isSuccess only means that an upload was started. In that case the page stays in the pending
	 * list until the response callback removes it. Any earlier failure, such as an empty path, a
	 * stopped tutor or a bitmap that fails to decode, removes the page at once.
	 */
	private void uploadPicture(String path, final int currentPageIndex) {
		AppLogger.info(TAG, "onPickPictureComplete picturePath:" + path);
		boolean isSuccess = false;
		if (!TextUtils.isEmpty(path) && !tutorStopped) {
			final Bitmap bitMap = BitmapUtils.decodeMedium(path);
			boolean isNotNull = bitMap != null;
			AppLogger.info(TAG, "onPickPictureComplete (bmBitmap != null):" + isNotNull);
			if (isNotNull) {
				isSuccess = true;
				showToast(ResourceCache.getString(R.string.picture_uploading));
				// The bitmap decoded here is kept by the callback and placed on the canvas
				// together with the returned URL.
				TutorManager.getInstance().uploadImage(TutorManager.getInstance().getSessionId(), bitMap, new OnResponseListener() {

					@Override
					public void onResponse(NetResponse response) {
						// The pending page is cleared first, whatever the result, so the teaching
						// flag always drops when the response arrives.
						notifyUploadPicture(currentPageIndex, false);
						boolean success = false;
						if (NetResponse.isSucess(response)) {
							// Only the first URL in the result list is used. An empty list or an
							// empty URL counts as a failure and produces the failure toast.
							List<String> urls = (List<String>) response.getData("result");
							if (!UplusUtils.isCollectionEmpty(urls)) {
								String url = urls.get(0);
								if (!TextUtils.isEmpty(url)) {
									success = true;
									showToast(getString(R.string.picture_uploaded_sucess));
									CanvasItem canvasItem = new CanvasItem();
									canvasItem.setBitmap(bitMap);
									canvasItem.setUrl(url);
									photographContent.setVisibility(View.GONE);
									addPictureToCanvas(canvasItem, currentPageIndex);
								}
							}
						}
						if (!success) {
							showToast(getString(R.string.picture_uploaded_failed));
							String desc = NetResponse.getDesc(response, ResourceCache.getString(R.string.picture_uploaded_failed));
							AppLogger.error(TAG, "uploadPicture failed desc: " + desc);
						}
					}
				});
			}
		}
		// The failure toast is suppressed after a stop, but the page is always removed from the
		// pending list.
		if (!isSuccess) {
			if (!tutorStopped) {
				showToast(getString(R.string.picture_select_failed));
			}
			notifyUploadPicture(currentPageIndex, false);
		}
	}

	/**
	 * Records the page for onActivityResult, opens the picker and marks the page as pending, so
	 * the remote side sees the flag during picking as well as during the upload.
	 */
	private void pickPicture(int currentPageIndex) {
		pickPicturePage = currentPageIndex;
		ActivityNavigator.openPickImage(this, true, getString(R.string.tutor_pick_image_title));
		notifyUploadPicture(currentPageIndex, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only request code 10001 is handled. A result other than OK clears the pending page
		// captured in pickPicture.
		if (requestCode == 10001) {
			if (resultCode == RESULT_OK) {
				final String path = intent.getStringExtra("imagePath");
				uploadPicture(path, pickPicturePage);
			} else {
				// 插图动作取消
				notifyUploadPicture(pickPicturePage, false);
			}
		}
	}

	/**
	 * Adds or removes one page entry and sends the teaching flag only when the list changes
	 * between empty and non-empty. For example, picking page 3 gives [3] and sends true. Adding
	 * page 5 gives [3, 5] and sends nothing. Removing 3 and then 5 sends false only at the end.
	 */
	private void notifyUploadPicture(int currentPageIndex, boolean isUpload) {
		Integer page = Integer.valueOf(currentPageIndex);
		if (isUpload) {
			uploadPicturePageList.add(page);
		} else {
			uploadPicturePageList.remove(page);
		}
		AppLogger.debug(TAG, "notifyUploadPicture mUploadPicturePageList:" + uploadPicturePageList);
		boolean _uploadingPicture = !uploadPicturePageList.isEmpty();
		AppLogger.debug(TAG, "notifyUploadPicture mUploadingPicture:" + uploadingPicture);
		if (uploadingPicture != _uploadingPicture) {
			uploadingPicture = _uploadingPicture;
			TutorManager.getInstance().sendTeachingFlag(uploadingPicture);
		}
	}

	public boolean isStudent() {
		return currentUser.isStudent();
	}

	/**
	 * greenrobot EventBus calls onEventMainThread on the main thread, so every branch here may
	 * touch views directly.
	 */
	public void onEventMainThread(XmppMessageEvent event) {
		String action = event.getId();
		// Agreement cancels the no-answer tip and shows the connecting text, unless the connected
		// event already arrived.
		if ("ID_AGREE_TUTOR".equals(action)) {
			AppLogger.info(TAG, "ID_AGREE_TUTOR");
			agreedToTutor = true;
			cancelNoAnswerTip();
			if (!tutorConnected) {
				showConnectingTeacher();
			} else {
				AppLogger.error(TAG, "ID_AGREE_TUTOR hasConnected:" + tutorConnected);
			}
		} else if ("ID_TUTOR_CONNECTED".equals(action)) {
			AppLogger.info(TAG, "ID_TUTOR_CONNECTED");
			tutorConnected = true;
			showToast(getString(R.string.tutor_start_tip));
			remoteClientInfo = (CanvasClientInfo) event.getContentValue("DATA_CLIENT_INFO");
			AppLogger.debug(TAG, "remoteClientInfo:" + remoteClientInfo);
			onTutorConnected();
			scheduleVolumeCheck();
		} else if ("ID_TUTOR_DISCONNECTED".equals(action)) {
			int reasonType = (Integer) event.getContentValue("DATA_DISCONNECTED_REASON_TYPE");
			Object object = event.getContentValue("DATA_DISCONNECTED_REMOTE_REASON_TYPE");
			int remoteReasonType = 0;
			if (object != null) {
				remoteReasonType = (Integer) object;
			}
			object = event.getContentValue("DATA_DISCONNECTED_INITIATIVE");
			boolean initiative = true;
			if (object != null) {
				initiative = (Boolean) object;
			}
			AppLogger.info(TAG, "ID_TUTOR_DISCONNECTED initiative:" + initiative + ",reasonType:" + reasonType + ",remoteReasonType:" + remoteReasonType);

			if (!tutorStopped) {
				stopTutor(initiative, reasonType, remoteReasonType);
				if (isStudent() && reasonType == 2 && userInfo != null) {
					// For a student with reason 2, the sub-reason is also read as a required
					// Integer and chooses the text of the recharge dialog.
					int subReasonType = (Integer) event.getContentValue("DATA_DISCONNECTED_SUB_REASON_TYPE");
					showBalanceDialog(userInfo.getStudyPhase(), subReasonType);
				}
			}
		} else if ("ID_CANVAS_DRAW_FRAME".equals(action)) {
			if (!isFinishing()) {
				long tempTime = TutorManager.getInstance().getElapsedTime();
				timer.setText(TimeFormatter.getInstance().formatDurationMillis(tempTime));
			}
		} else if ("ID_NO_RECORD_PERMISSION".equals(action)) {
			// 没有录音权限
			AppLogger.info(TAG, "ID_NO_RECORD_PERMISSION");
			showNoRecordPermissionDialog(false);
		} else if ("ID_MSG".equals(action)) {
			AppLogger.debug(TAG, "ID_MSG event:" + event);
			handleRtcMessage();

		} else if ("reserve_course_tip".equals(action)) {
			String lessonId = (String) event.getContentValue("lesson_id");
			int lessonStatus = (Integer) event.getContentValue("lesson_status");
			// The session stops with reason 1011 only when the event's lesson id equals this
			// reserved lesson and its status is 4.
			if (reserveLessonId != null && reserveLessonId.equals(lessonId) && lessonStatus == 4) {
				AppLogger.info(TAG, "reserve_course_tip lesson cancel");
				stopTutor(true, 1011);
			}
		}
	}

	/**
	 * Takes the highest-priority key from TutorManager's pending messages. Key 2 sets reserveOver
	 * even before the session starts; the status changes only once it has started.
	 */
	private void handleRtcMessage() {
		Map<Integer, String> rtcMsgs = TutorManager.getInstance().getPendingMessages();
		int msgId = getMsgType(rtcMsgs);
		if (msgId == 2) {
			reserveOver = true;
		}
		if (TutorManager.getInstance().isStarted()) { // 开始辅导
			AppLogger.info(TAG, "showRtcMsg:" + rtcMsgs + ",msgType:" + msgId);
			// Key 2 is removed from the map. Students see it as a warning line and teachers get
			// the reserve-over dialog.
			if (msgId == 2) {
				rtcMsgs.remove(Integer.valueOf(msgId));
				if (isStudent()) {
					updateStatus(msgId, ResourceCache.getString(R.string.reserve_over_student_tip));
				} else {
					showReserveOverDialog(false);
				}
			} else if (msgId == 1) {
				String msg = rtcMsgs.remove(Integer.valueOf(msgId));
				updateStatus(msgId, msg);
			} else if (msgId == 1001) {
				if (!isStatusWarning(statusType)) {
					updateStatus(msgId, ResourceCache.getString(R.string.msg_picture_remote_uploading));
				}
			} else {
				setStatusText(statusMessage);
			}
		}
	}

	/**
	 * Priority is 2, then 1, then 1001, and -2 when none is present. For example, {1: a, 1001: b}
	 * gives 1.
	 */
	private int getMsgType(Map<Integer, String> rtcMsgs) {
		int msgType = -2;
		if (rtcMsgs.containsKey(2)) {
			msgType = 2;
		} else if (rtcMsgs.containsKey(1)) {
			msgType = 1;
		} else if (rtcMsgs.containsKey(1001)) {
			msgType = 1001;
		}
		return msgType;
	}

	private boolean isStatusWarning(int type) {
		return type == 1 || type == 2;
	}

	/**
	 * Back follows the close button once it is visible, after a stop; otherwise it runs the
	 * hang-up flow.
	 */
	@Override
	public void onBackPressed() {
		if (closeBtn.getVisibility() == View.VISIBLE) {
			closeBtn.performClick();
		} else {
			hangBtn.performClick();
		}
	}

	/**
	 * Stores the text as the plain status to restore later and shows it with type -1.
	 */
	private void setStatusText(String statusText) {
		statusMessage = statusText;
		updateStatus(-1, statusText);
	}

	/**
	 * An empty message leaves the text and statusType unchanged, yet a warning type still re-arms
	 * the reset. Warnings use no background and the warning colour, and are cleared 7000 ms later
	 * by resetStatusRunnable. Plain text is unstyled for real-time sessions and white on a
	 * background for reserved lessons.
	 */
	private void updateStatus(int msgType, String msg) {
		boolean isWarning = isStatusWarning(msgType);
		if (!TextUtils.isEmpty(msg)) {
			statusType = msgType;
			statusText.setText(msg);
			if (isWarning) {
				statusText.setBackgroundResource(0);
				statusText.setTextColor(ResourceCache.getColor(R.color.text_color_tutor_warning));
			} else {
				if (isRealTimeTutor()) {
					statusText.setBackgroundResource(0);
					statusText.setTextColor(ResourceCache.getColor(R.color.text_color2));
				} else {
					statusText.setBackgroundDrawable(ResourceCache.getCachedDrawable(R.drawable.tutor_status_reserve_bg));
					statusText.setTextColor(ResourceCache.getColor(R.color.white));
				}
			}
		}
		if (isWarning) {
			uiHandler.removeCallbacks(resetStatusRunnable);
			uiHandler.postDelayed(resetStatusRunnable, 7000);
		}
	}

	/**
	 * REORDER_TO_FRONT brings an existing summary activity forward. tutorTime may still be -1 if
	 * fetchTutorTime has not finished.
	 */
	private void goToStudentOver() {
		Intent intent = new Intent(this, StudentTutorOverActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("DATA_USER_INFO", userInfo);
		intent.putExtra("DATA_SESSION_ID", sessionId);
		intent.putExtra("DATA_TUTOR_TIME", tutorTime);
		intent.putExtra("DATA_RESERVE_LESSON_ID", reserveLessonId);
		intent.putExtra(TutorManager.recommendCourseKey, course);
		intent.putExtra(TutorManager.recommendHasCourseKey, hasCourse);
		intent.putExtra(TutorManager.recommendFromThisTeacherKey, fromThisTeacher);
		startActivity(intent);
		finish();
	}

	private void goToTeacherOver() {
		// Teachers in a reserved lesson get the summary only after reserveOver; otherwise the
		// activity just finishes.
		if (isRealTimeTutor() || reserveOver) {
			Intent intent = new Intent(this, TeacherTutorOverActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("DATA_USER_INFO", userInfo);
			intent.putExtra("DATA_SESSION_ID", sessionId);
			intent.putExtra("DATA_TUTOR_TIME", tutorTime);
			intent.putExtra("data_lesson_total_time", lessonTotalTime);
			intent.putExtra("DATA_RESERVE_LESSON_ID", reserveLessonId);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Built once. Its onCancel callback stops with reason 1001 and onConfirm only dismisses. The
	 * text and right button are refreshed on each show, depending on whether tutoring has started.
	 */
	private void showHangUpDialog() {
		if (hangUpDialog == null) {
			TextView textView = UplusUtils.createLeftTextView(getString(R.string.hang_up_dialog_student_tutor), this);
			hangUpDialog = new CommonDialog(this, textView, new String[] { getString(R.string.hang_up_dialog_ok), getString(R.string.hang_up_dialog_cancel_tutor) }, 1);
			hangUpDialog.setCallback(new DialogListener() {

				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onCancel(Object param) {
					hangUpDialog.dismiss();
					stopTutor(true, 1001);
				}

				@Override
				public void onConfirm(Object param) {
					hangUpDialog.dismiss();
				}
			});
		}
		if (TutorManager.getInstance().isStarted()) {
			hangUpDialog.setCustomText(getString(R.string.hang_up_dialog_student_tutor));
			hangUpDialog.setRightText(getString(R.string.hang_up_dialog_cancel_tutor));
		} else {
			hangUpDialog.setCustomText(getString(R.string.hang_up_dialog_student));
			hangUpDialog.setRightText(getString(R.string.hang_up_dialog_cancel));
		}
		hangUpDialog.show();
	}

	/**
	 * Teacher counterpart for real-time sessions, with the same callbacks. It shows the
	 * connecting-teacher text until tutoring starts.
	 */
	private void showHangUpConnectingDialog() {
		if (hangUpConnectingDialog == null) {
			TextView textView = UplusUtils.createLeftTextView(getString(R.string.hang_up_dialog_student_tutor), this);
			hangUpConnectingDialog = new CommonDialog(this, textView, new String[] { getString(R.string.hang_up_dialog_ok), getString(R.string.hang_up_dialog_cancel_tutor) }, 1);

			hangUpConnectingDialog.setCallback(new DialogListener() {

				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onCancel(Object param) {
					hangUpConnectingDialog.dismiss();
					stopTutor(true, 1001);
				}

				@Override
				public void onConfirm(Object param) {
					hangUpConnectingDialog.dismiss();
				}
			});
		}
		if (TutorManager.getInstance().isStarted()) {
			hangUpConnectingDialog.setCustomText(getString(R.string.hang_up_dialog_student_tutor));
			hangUpConnectingDialog.setRightText(getString(R.string.hang_up_dialog_cancel_tutor));
		} else {
			hangUpConnectingDialog.setCustomText(getString(R.string.hang_up_dialog_connecting_teacher_content));
			hangUpConnectingDialog.setRightText(getString(R.string.hang_up_dialog_connecting_teacher_cancel));
		}
		hangUpConnectingDialog.show();
	}

	private void showHangUpReserveDialog() {
		// Rebuilt on each call because reserveOver swaps which callback ends the session: after
		// the lesson is over onConfirm stops it, and before that onCancel stops it.
		if (reserveOver) {
			TextView textView = UplusUtils.createLeftTextView(getString(R.string.hang_up_reserve_over_teacher_dialog_content), this);
			hangUpReserveDialog = new CommonDialog(this, textView, new String[] { getString(R.string.cancel_button_str), getString(R.string.sure_button_str) }, 1);
			hangUpReserveDialog.setCallback(new DialogListener() {

				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onCancel(Object param) {
					hangUpReserveDialog.dismiss();
				}

				@Override
				public void onConfirm(Object param) {
					hangUpReserveDialog.dismiss();
					stopTutor(true, 1001);
				}
			});
		} else {
			TextView textView = UplusUtils.createLeftTextView(getString(R.string.hang_up_reserve_not_over_student_dialog_content), this);
			hangUpReserveDialog = new CommonDialog(this, textView, new String[] { getString(R.string.hang_up_dialog_ok), getString(R.string.hang_up_dialog_cancel_tutor) }, 1);
			hangUpReserveDialog.setCallback(new DialogListener() {

				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onCancel(Object param) {
					hangUpReserveDialog.dismiss();
					stopTutor(true, 1001);
				}

				@Override
				public void onConfirm(Object param) {
					hangUpReserveDialog.dismiss();
				}
			});
		}

		hangUpReserveDialog.show();
	}

	/**
	 * Before the reserved lesson is over, the teacher only gets a toast. After it, the dialog's
	 * onConfirm stops with reason 1001.
	 */
	private void showReserveTeacherTip() {
		if (!reserveOver) {
			showToast(getString(R.string.hang_up_reserve_not_over_teacher_tip));
		} else {
			if (reserveOverTeacherDialog == null) {
				TextView textView = UplusUtils.createLeftTextView(getString(R.string.hang_up_reserve_over_teacher_dialog_content), this);
				reserveOverTeacherDialog = new CommonDialog(this, textView, new String[] { getString(R.string.cancel_button_str), getString(R.string.sure_button_str) }, 1);
				reserveOverTeacherDialog.setCallback(new DialogListener() {

					@Override
					public void onDismiss(Object param) {
					}

					@Override
					public void onCancel(Object param) {
						reserveOverTeacherDialog.dismiss();
					}

					@Override
					public void onConfirm(Object param) {
						reserveOverTeacherDialog.dismiss();
						stopTutor(true, 1001);
					}
				});
			}
			reserveOverTeacherDialog.show();
		}
	}

	/**
	 * removeTutorCallbacks runs first. It cancels the 60-second deadline, the no-answer tip and
	 * the blink, and clears makePoint so the blink cannot overwrite the green point set next.
	 */
	private void onTutorConnected() {
		if (isStudent()) {
			photoPopup = TipManager.getInstance().showTakePictureTipIfNeeded(phontographBtn);
		}
		removeTutorCallbacks();
		statusPoint.setImageDrawable(greenDrawable);
		if (!isStudent()) {
			// Teachers are marked allowed and students are marked online in TeacherManager.
			TeacherManager.getInstance().setAllowed(true);
		} else {
			TeacherManager.getInstance().setOnline(true);
		}

		// Must come before startCanvasTimer so that timerRunnable sees the started state and keeps
		// rescheduling.
		TutorManager.getInstance().startTutor();
		setToolBarEnabled(true);
		startCanvasTimer();
		photographContent.setVisibility(View.GONE);
		timer.setVisibility(View.VISIBLE);
		if (isStudent()) {
			Statistics.getInstance().trackEvent(12);
		} else {
			Statistics.getInstance().trackEvent(17);
		}

		showConnectedInfo();

		// Messages that arrived before the connection are evaluated 1 second later through
		// resetStatusRunnable.
		if (!UplusUtils.isMapEmpty(TutorManager.getInstance().getPendingMessages())) {
			uiHandler.postDelayed(resetStatusRunnable, 1000);
		}
	}

	/**
	 * Set by the default branch of showStopStatus. fetchTutorTime then replaces the placeholder
	 * time with the real duration.
	 */
	private boolean showTimeUpTip = false;

	/**
	 * Remote reason defaults to 0.
	 */
	private void stopTutor(boolean initiative, int reasonType) {
		stopTutor(initiative, reasonType, 0);
	}

	/**
	 * The last flag defaults to true. Passing false keeps the activity open when stopping before a
	 * connection.
	 */
	private void stopTutor(boolean initiative, int reasonType, int remoteReasonType) {
		stopTutor(initiative, reasonType, remoteReasonType, true);
	}

	private void stopTutor(boolean initiative, int reasonType, int remoteReasonType, boolean shouldShowToast) {
		// tutorStopped is set before any other work, so re-entrant calls from events, runnables or
		// onDestroy return at once.
		if (tutorStopped) {
			return;
		}
		tutorStopped = true;
		String reasonDesc = TutorManager.getDisconnectReason(reasonType);
		AppLogger.info(TAG, "stopTutor reasonType:" + reasonType + ",remoteReasonType:" + remoteReasonType + ",reasonDesc:" + reasonDesc + ",initiative:" + initiative);
		removeTutorCallbacks();

		statusPoint.setImageDrawable(redDrawable);
		showStopStatus(reasonType);

		setToolBarEnabled(false);
		timer.setVisibility(View.GONE);
		closeBtn.setVisibility(View.VISIBLE);
		// When tutoring had started, statistics and the toast depend on the reason: 1001 gives the
		// self-hang-up text, 4 with remote reason 1001 gives the remote-hang-up text, and anything
		// else gives the exception text.
		if (TutorManager.getInstance().isStarted()) { // 开始辅导
			// isStudent() returns currentUser.isStudent(). The statistics event ids
			// differ by that result and by whether the user hung up (1001).
			if (isStudent()) {
				// Trial students get their user info refreshed.
				if (currentUser.isTrialStudent()) {
					cancelTutorRequest();
				}
				if (reasonType == 1001) {
					Statistics.getInstance().trackEvent(14);
				} else {
					Statistics.getInstance().trackEvent(15, reasonDesc);
				}
			} else {
				if (reasonType == 1001) {
					Statistics.getInstance().trackEvent(19);
				} else {
					Statistics.getInstance().trackEvent(20, reasonDesc);
				}
			}
			String message = null;
			if (reasonType == 1001) {
				message = getString(R.string.tutor_over_toast_self_hang_up);
			} else if (reasonType == 4 && remoteReasonType == 1001) {
				message = getString(R.string.tutor_over_toast_remote_hang_up);
			} else {
				message = getString(R.string.tutor_over_toast_exception);
			}
			showToast(message);
			stopCanvasTimer();
		} else {
			// Before a start, reason 1 wins first. Otherwise local codes are used when initiative
			// is true and remote codes when it is false. Unmatched codes keep the generic text.
			// For example, initiative true, reason 1002, real-time and not agreed gives
			// student_hang_up_time_out.
			String message = getString(R.string.tutor_disconnected_other);
			if (reasonType == 1) {
				message = getString(R.string.tutor_over_tip_who_remote) + getString(R.string.tutor_over_tip_connecting_droped);
			} else if (initiative) {
				switch (reasonType) {
				case 1000:
					message = getString(R.string.tutor_over_tip_connecting_droped);
					break;
				case 1002:
					if (isRealTimeTutor()) {
						if (agreedToTutor) {
							message = getString(R.string.hang_up_connect_time_out);
						} else {
							message = getString(R.string.student_hang_up_time_out);
						}
					} else {
						message = getString(R.string.student_hang_up_time_out_reserve);
					}
					break;
				case 1003:
					message = getString(R.string.hang_up_connect_time_out);
					break;
				case 1006:
					if (isStudent()) {
						message = getString(R.string.student_hang_up_connect_failed);
					} else {
						message = getString(R.string.teacher_hang_up_connect_failed);
					}
					break;
				case 1011:
					message = getString(R.string.tutor_over_tip_reserve_lesson_cancel);
					break;
				}
			} else {
				if (remoteReasonType != 0) {
					switch (remoteReasonType) {
					case 1001:
						message = getString(R.string.tutor_disconnected_remote_hang_up);
						break;
					case 1002:
						message = getString(R.string.hang_up_connect_time_out);
						break;
					case 1003:
						message = getString(R.string.hang_up_connect_time_out);
						break;
					case 1006:
						if (isStudent()) {
							message = getString(R.string.student_hang_up_connect_failed);
						} else {
							message = getString(R.string.teacher_hang_up_connect_failed);
						}
						break;
					case 1005:
						message = getString(R.string.tutor_over_tip_remote_has_no_record_permission);
						break;
					case 1011:
						message = getString(R.string.tutor_over_tip_reserve_lesson_cancel);
						break;
					}
				}
			}
			// The message is always non-empty here, since it starts from the generic text.
			if (!TextUtils.isEmpty(message)) {
				UplusUtils.showCenterLongToast(message);
			}

			boolean isStudent = isStudent();

			if (isStudent) {
				Statistics.getInstance().trackEvent(13, reasonDesc);
			} else {
				Statistics.getInstance().trackEvent(18, reasonDesc);
			}
		}

		// Both branches end the manager session and release it.
		TutorManager.getInstance().stopTutor(initiative, reasonType);

		TutorManager.getInstance().release();
		// Teachers start the upload service, with auto upload enabled only if the session had
		// connected.
		if (!isStudent()) {
			UploadTutorDataManager.getInstance().setAutoUpload(tutorConnected);
			UploadTutorDataManager.getInstance().setPaused(false);
			UploadTutorDataManager.startUploadService(this);
		}

		// A connected session stays open and fetches the final time after 1 second. An unconnected
		// one finishes, unless the last flag is false.
		if (tutorConnected) {
			scheduleFetchTutorTime();
		} else {
			if (shouldShowToast) {
				finish();
			}
		}
		NotificationFactory.cancelNotification(1005);

		// Connected students also query the present for this session.
		if (tutorConnected && isStudent()) {
			PresentManager.getInstance().queryPresent(sessionId, null);
		}
	}

	/**
	 * Refreshes the user info with no listener.
	 */
	private void cancelTutorRequest() {
		LoginManager.getInstance().refreshUserInfo((OnResponseListener) null);
	}

	/**
	 * Resets statusType to -1 so that a pending 1001 message may show again, then evaluates the
	 * pending messages again.
	 */
	private Runnable resetStatusRunnable = new Runnable() {

		@Override
		public void run() {
			statusType = -1;
			handleRtcMessage();
		}
	};

	private void setToolBarEnabled(boolean enabled) {
		AppLogger.info(TAG, "setToolBarEnable " + enabled);
		UplusUtils.setViewEnabled(toolBar, enabled);
	}

	private boolean windowInitialized = false;

	/**
	 * Runs once, on the first focus, when the views are measured, which the margin calculations
	 * below need.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !windowInitialized) {
			windowInitialized = true;
			setToolBarEnabled(false);
			// The toolbar stays disabled until a connection, but the hang-up button is enabled
			// again unless the session already stopped.
			if (!tutorStopped) {
				UplusUtils.setViewEnabled(hangBtn, true);
			}
			adjustPenMenuPosition();
			adjustEraserMenuPosition();
			hidePenMenu();

			// The click goes through the pen_one or pen_two handler, which closes the menu, moves
			// the highlight and selects the role's pen.
			if (isStudent()) {
				penOptions[0].performClick();
			} else {
				penOptions[1].performClick();
			}
			canvasBgView.setVisibility(View.GONE);
		}
	}

	/**
	 * Centres a menu of pen_menu_size vertically on the pen button's container. For example, a top
	 * of 200, a height of 100 and a menu size of 120 give a topMargin of 200 + 50 - 60 = 190.
	 */
	private void adjustPenMenuPosition() {
		View parent = (View) penBtn.getParent();
		Resources resources = getResources();
		int menuSize = (int) resources.getDimension(R.dimen.pen_menu_size);
		int topMargin = parent.getTop() + parent.getHeight() / 2 - menuSize / 2;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) penMenu.getLayoutParams();
		params.topMargin = topMargin;
	}

	/**
	 * The same vertical centring, for the eraser menu on the eraser button's container.
	 */
	private void adjustEraserMenuPosition() {
		View parent = (View) eraserBtn.getParent();
		Resources resources = getResources();
		int menuSize = (int) resources.getDimension(R.dimen.pen_menu_size);
		int topMargin = parent.getTop() + parent.getHeight() / 2 - menuSize / 2;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) eraserMenu.getLayoutParams();
		params.topMargin = topMargin;
	}

	private Runnable hideToastRunnable = new Runnable() {

		@Override
		public void run() {
			if (toast != null) {
				toast.cancel();
			}
		}
	};

	/**
	 * Reuses one toast built with the application context. A repeat show cancels the pending hide,
	 * so quick tool switches keep it up, and each show hides after 300 ms. Exceptions are printed
	 * and swallowed.
	 */
	private void showToast(Drawable drawable) {
		try {
			if (drawable != null) {
				if (toast != null) {
					uiHandler.removeCallbacks(hideToastRunnable);
				} else {
					toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					ImageView iv = createToastView();
					toast.setView(iv);
				}

				if (drawable != null) {
					ImageView iv = (ImageView) toast.getView();
					iv.setImageDrawable(drawable);
					toast.show();
					uiHandler.postDelayed(hideToastRunnable, 300);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ImageView createToastView() {
		ImageView iv = new ImageView(this);
		iv.setBackgroundResource(R.drawable.toast_background);
		int padding = getResources().getDimensionPixelOffset(R.dimen.view_padding_left_or_right_size);
		iv.setPadding(padding, padding, padding, padding);
		return iv;
	}

	private View toolSelectedBg;
	private View penMenu, eraserMenu;

	/**
	 * On ACTION_DOWN outside the open menu, the menu is closed. The pen menu is checked before the
	 * eraser menu. The event is still passed on, so the tap also reaches the view underneath.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (isPenMenuVisible()) {
				float x = ev.getRawX();
				float y = ev.getRawY();
				AppLogger.debug(TAG, "ACTION_DOWN");
				penMenu.getGlobalVisibleRect(visibleRect);
				AppLogger.debug(TAG, "setPenMenuPosition mVisibleRect:" + visibleRect);
				if (!visibleRect.contains((int) x, (int) y)) {
					AppLogger.debug(TAG, "ACTION_DOWN not contains xy");
					hidePenMenu();
				}
			} else if (isEraserMenuVisible()) {
				float x = ev.getRawX();
				float y = ev.getRawY();
				AppLogger.debug(TAG, "ACTION_DOWN");
				eraserMenu.getGlobalVisibleRect(visibleRect);
				AppLogger.debug(TAG, "setEraserMenuPosition mVisibleRect:" + visibleRect);
				if (!visibleRect.contains((int) x, (int) y)) {
					AppLogger.debug(TAG, "ACTION_DOWN not contains xy");
					hideEraserMenu();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Every text toast in this activity is shown as a large centred toast.
	 */
	@Override
	protected void showToast(String message) {
		UplusUtils.showCenterLargeToast(message);
	}

	/**
	 * Cancels the connect-phase work: the no-answer tip, the blink and the 60-second deadline.
	 * Clearing makePoint stops a blink that is already running. timerRunnable and
	 * resetStatusRunnable are not touched here.
	 */
	private void removeTutorCallbacks() {
		noAnswerTip = false;
		uiHandler.removeCallbacks(noAnswerTipRunnable);
		makePoint = false;
		// 断开链接则停止
		uiHandler.removeCallbacks(blinkRunnable);
		uiHandler.removeCallbacks(hangUpRunnable);
	}

	private Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			if (!isFinishing()) {
				long tempTime = TutorManager.getInstance().getElapsedTime();
				timer.setText(TimeFormatter.getInstance().formatDurationMillis(tempTime));
				if (TutorManager.getInstance().isStarted()) { // 开始辅导
					// The loop repeats once per second only while started and not finishing;
					// otherwise it ends after this tick.
					uiHandler.postDelayed(timerRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Stays true until agreement or teardown. Real-time students get the runnable posted 30
	 * seconds after init.
	 */
	private boolean noAnswerTip = true;

	private void cancelNoAnswerTip() {
		noAnswerTip = false;
		uiHandler.removeCallbacks(noAnswerTipRunnable);
	}

	private Runnable noAnswerTipRunnable = new Runnable() {

		@Override
		public void run() {
			AppLogger.info(TAG, "mNoAnserTipRunnable mNoAnserTip = " + noAnswerTip);
			if (noAnswerTip) {
				showToast(getString(R.string.tutor_no_people_answer_tip));
			}
		}
	};
	/**
	 * Posted with a 60-second delay in onCreate. It uses reason 1002 for students and 1003 for
	 * teachers.
	 */
	private Runnable hangUpRunnable = new Runnable() {

		@Override
		public void run() {
			AppLogger.info(TAG, "mHangUpRunnable run");
			if (isStudent()) {
				stopTutor(true, 1002);
			} else {
				stopTutor(true, 1003);
			}
		}
	};

	/**
	 * Each tick increments mCount and shows green for odd counts and red for even ones: the first
	 * run shows green and the second red. It repeats every 500 ms while makePoint is true.
	 */
	private Runnable blinkRunnable = new Runnable() {

		@Override
		public void run() {
			mCount++;
			int changeVisibility = mCount % 2;
			if (makePoint) {
				if (changeVisibility == 0) {
					statusPoint.setImageDrawable(redDrawable);
				} else {
					statusPoint.setImageDrawable(greenDrawable);
				}
				uiHandler.postDelayed(blinkRunnable, 500);
			}
		}
	};

	private int mCount = 0;

	/**
	 * With a start of 1 and a limit of 2, a negative time gets at most one retry, 5 seconds later.
	 */
	private int retryCount = 1;
	private int maxRetry = 2;

	private void fetchTutorTime() {
		if (isFinishing()) {
			return;
		}
		TutorManager.queryRtcInfo(sessionId, new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				// The response may arrive after finishing, so it is ignored then.
				if (isFinishing()) {
					return;
				}
				if (NetResponse.isSucess(response)) {
					Object time = response.getData("result");
					if (time != null) {
						tutorTime = (Long) time;
					}
					// The total time and has_course are cast and unboxed as required values.
					// course and fromThisTeacher are read only when has_course is true.
					lessonTotalTime = (Long) response.getData("data_lesson_total_time");
					hasCourse = (Boolean) response.getData("has_course");
					if (hasCourse) {
						course = (LessonItemBean) response.getData("course");
						fromThisTeacher = (Boolean) response.getData("from_this_teacher");
					}
				}
				// A known time replaces the placeholder stop status when showTimeUpTip was set. An
				// unknown time schedules the single retry.
				if (tutorTime >= 0) {
					if (showTimeUpTip) {
						String str = TimeFormatter.getInstance().formatDurationMillis(tutorTime);
						String stautsText = getString(R.string.tutor_over_tip) + UplusUtils.getDoubleSpace() + str;
						setStatusText(stautsText);
					}
				} else {
					if (retryCount < maxRetry) {
						retryCount++;
						uiHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								fetchTutorTime();
							}
						}, 5000);
					}
				}
			}
		});
	}

	/**
	 * Called from stopTutor for connected sessions. It waits 1 second before the first query.
	 */
	private void scheduleFetchTutorTime() {
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				fetchTutorTime();
			}
		}, 1000);
	}

	/**
	 * Returns an empty string instead of null or empty, for name concatenation.
	 */
	private String getUserLastName() {
		String lastName = userInfo.getLastName();
		if (TextUtils.isEmpty(lastName)) {
			lastName = "";
		}
		return lastName;
	}

	/**
	 * With closeTutor true, from init, the session stops with reason 1005 and the last flag false,
	 * so the activity stays open for the dialog, and its onCancel then finishes. With false, from
	 * the event, it only informs the user. The guard is checked before that stop, so the dialog
	 * still shows.
	 */
	private void showNoRecordPermissionDialog(final boolean closeTutor) {
		if (tutorStopped || isFinishing()) {
			return;
		}
		if (closeTutor) {
			stopTutor(true, 1005, 0, false);
		}
		// Built once; both buttons carry the same text.
		if (noRecordDialog == null) {
			TextView textView = UplusUtils.createLeftTextView(getString(R.string.no_record_permission_tip), this);
			noRecordDialog = new ButtonDialog(this, textView, new String[] { getString(R.string.i_know), getString(R.string.i_know) }, 1);
			noRecordDialog.setListener(new DialogListener() {

				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onCancel(Object param) {
					noRecordDialog.dismiss();
					if (closeTutor) {
						finish();
					}
				}

				@Override
				public void onConfirm(Object param) {
					noRecordDialog.dismiss();
				}
			});
			noRecordDialog.setCancelable(false);
			noRecordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});
		}
		noRecordDialog.show();
	}

	/**
	 * Only the onCancel callback schedules initialization; onConfirm just dismisses.
	 */
	private void showNeedRecordPermissionDialog() {
		if (needRecordDialog == null) {
			TextView textView = UplusUtils.createLeftTextView(getString(R.string.need_record_permission_tip), this);
			needRecordDialog = new ButtonDialog(this, textView, new String[] { getString(R.string.i_know), getString(R.string.i_know) }, 1);
			needRecordDialog.setListener(new DialogListener() {

				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onCancel(Object param) {
					needRecordDialog.dismiss();
					scheduleInitTutor();
				}

				@Override
				public void onConfirm(Object param) {
					needRecordDialog.dismiss();
				}
			});
			needRecordDialog.setCancelable(false);
			needRecordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});
		}
		needRecordDialog.show();
	}

	private void initTutorInternal() {
		// This runs on the BackgroundExecutor thread. The dialog is posted to uiHandler, which was
		// created on the main thread when the activity was constructed, so the UI work happens
		// there.
		boolean hasPermission = TutorManager.isMicAvailable();
		AppLogger.info(TAG, "hasRecordPermission:" + hasPermission);
		AppLogger.info(TAG, "initTutorInternal isStoped:" + tutorStopped);
		// Skipped if a stop happened while this ran. Students pause and, in real-time sessions,
		// get the no-answer tip after 30 seconds; teachers resume. The blink starts after 300 ms.
		if (!tutorStopped) {
			if (hasPermission) {
				if (isStudent()) {
					TutorManager.getInstance().pauseTutor();
					if (isRealTimeTutor()) {
						uiHandler.postDelayed(noAnswerTipRunnable, 30000);
					}
				} else {
					TutorManager.getInstance().resumeTutor();
				}
				uiHandler.postDelayed(blinkRunnable, 300);
			} else {
				// Without the microphone, the dialog opens on the main thread and ends the
				// session.
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						showNoRecordPermissionDialog(true);
					}
				});
			}
		}
	}

	/**
	 * Runs initTutorInternal through BackgroundExecutor instead of the main thread.
	 */
	private void scheduleInitTutor() {
		BackgroundExecutor.executeAsync(new Runnable() {

			@Override
			public void run() {
				initTutorInternal();
			}
		});
	}

	/**
	 * Runs 3 seconds after connect, unless the tutor has stopped by then.
	 */
	private void scheduleVolumeCheck() {
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!tutorStopped) {
					checkVolume();
				}
			}
		}, 3000);
	}

	private void checkVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int current = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		AppLogger.info(TAG, "max : " + max + ", current : " + current);
		// A zero maximum skips the check, which also avoids dividing by zero. For example, max 5
		// and current 1 give 0.2, which is low enough for the tip.
		if (max > 0) {
			if (1.0f * current / max <= 0.2f) {
				showToast(getString(R.string.volume_is_low_tip));
			}
			// A muted voice-call stream is raised to 1, with no UI flag.
			if (current == 0) {
				int newCurrent = 1;
				AppLogger.info(TAG, "newCurrent : " + newCurrent);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newCurrent, 0);
			}
		}
	}

	@Override
	protected boolean shouldKeepScreenOn() {
		return true;
	}

	/**
	 * Sub-reason 1 selects the no-balance-today text and any other value the no-tutor-time text.
	 * Either is prefixed by the stage name when one exists. Confirm opens recharge for that stage.
	 */
	private void showBalanceDialog(final int stage, int reason) {
		String phaseName = UplusUtils.getSchoolStageName(stage);
		String str;
		if (reason == 1) {
			str = this.getString(R.string.tip_no_balance_today);
		} else {
			str = this.getString(R.string.no_tutor_time_tip);
		}
		String temp = "";
		if (!TextUtils.isEmpty(phaseName)) {
			temp = phaseName + str;
		} else {
			temp = str;
		}
		TextView textView = UplusUtils.createLeftTextView(temp, this);
		String arrayStr[] = new String[] { this.getString(R.string.cancel_btn), this.getString(R.string.recharge_now) };

		rechargeDialog = new CommonDialog(this, textView, arrayStr, 1);

		rechargeDialog.setCallback(new DialogListener() {

			@Override
			public void onCancel(Object param) {
				rechargeDialog.dismiss();
			}

			@Override
			public void onConfirm(Object param) {
				rechargeDialog.dismiss();
				ActivityNavigator.openPhaseRecharge(StudentTutorActivity.this, stage);
			}

			@Override
			public void onDismiss(Object param) {
			}
		});
		rechargeDialog.show();
	}

	/**
	 * Built once. Only onConfirm clears the current page.
	 */
	private void showClearScreenDialog() {
		if (clearScreenDialog == null) {
			TextView textView = UplusUtils.createLeftTextView(getString(R.string.clear_screen_confirm_dialog_content), this);
			clearScreenDialog = new CommonDialog(this, textView, new String[] { getString(R.string.cancel_btn), getString(R.string.clear_screen_confirm_ok) }, 1);
			clearScreenDialog.setCallback(new DialogListener() {

				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onCancel(Object param) {
					clearScreenDialog.dismiss();
				}

				@Override
				public void onConfirm(Object param) {
					clearScreenDialog.dismiss();
					clearCurrentPage();
				}
			});
		}
		clearScreenDialog.show();
	}

	/**
	 * Returns without showing after a stop or while finishing. Both callbacks only dismiss the
	 * dialog.
	 */
	private void showReserveOverDialog(final boolean force) {
		if (tutorStopped || isFinishing()) {
			return;
		}
		if (reserveOverDialog == null) {
			TextView textView = UplusUtils.createLeftTextView(getString(R.string.reserve_over_teacher_dialog_content), this);
			reserveOverDialog = new ButtonDialog(this, textView, new String[] { getString(R.string.i_know), getString(R.string.i_know) }, 1);
			reserveOverDialog.setListener(new DialogListener() {

				@Override
				public void onDismiss(Object param) {
				}

				@Override
				public void onCancel(Object param) {
					reserveOverDialog.dismiss();

				}

				@Override
				public void onConfirm(Object param) {
					reserveOverDialog.dismiss();
				}
			});
		}
		reserveOverDialog.show();
	}

	/**
	 * Set only by ID_TUTOR_CONNECTED. It decides the close behaviour, auto upload and whether the
	 * final time is fetched.
	 */
	private boolean tutorConnected = false;

	/**
	 * Reserved lessons get a fixed prefix string before the status text.
	 */
	private String prefixReserveStatus(String msg) {
		if (!isRealTimeTutor()) {
			msg = ResourceCache.getString(R.string.tutor_status_reserve_lesson) + msg;
		}
		return msg;
	}

	/**
	 * The first '@' in the template is replaced by the remote name. For students, customer-service
	 * accounts use the full user name and others use last name plus the teacher word. Students
	 * also enable TipManager first.
	 */
	private void showConnectingStatus() {
		String msg;
		if (isStudent()) {
			enableTutorMode();
			msg = getString(R.string.is_calling_teacher);
			String str = "";
			if (userInfo.isCustomerService()) {
				str = userInfo.getUserName();
			} else {
				str = getUserLastName() + getString(R.string.teacher);
			}
			if (TextUtils.isEmpty(str)) {
				str = "";
			}
			msg = msg.replaceFirst("@", str);
		} else {
			msg = getString(R.string.is_connecting_student);
			String userName = userInfo.getUserName();
			if (TextUtils.isEmpty(userName)) {
				userName = "";
			}
			msg = msg.replaceFirst("@", userName);
		}
		setStatusText(prefixReserveStatus(msg));
	}

	/**
	 * Same name rule as for students in showConnectingStatus, shown after agreement while still
	 * not connected.
	 */
	private void showConnectingTeacher() {
		String msg = getString(R.string.is_connecting_teacher);
		String str = "";
		if (userInfo.isCustomerService()) {
			str = userInfo.getUserName();
		} else {
			str = getUserLastName() + getString(R.string.teacher);
		}
		msg = msg.replaceFirst("@", str);
		setStatusText(prefixReserveStatus(msg));
	}

	private void showConnectedInfo() {
		String localized = "";
		// Students see "[stage+subject，]name+text". The stage and subject part is added only when
		// their concatenation is non-empty.
		if (isStudent()) {
			localized = getString(R.string.has_connected_teacher);
			String name = "";

			if (userInfo.isCustomerService()) {
				name = userInfo.getUserName();
			} else {
				name = getUserLastName() + getString(R.string.teacher);
			}
			localized = name + localized;
			String phaseName = UplusUtils.getSchoolStageName(userInfo.getStudyPhase());
			String subjectName = UplusUtils.getSubjectName(userInfo.getTeachingSubject());
			phaseName += subjectName;
			if (!TextUtils.isEmpty(phaseName)) {
				localized = phaseName + "，" + localized;
			}

		} else {
			// Teachers see the text, then grade and user name, each joined with a double space and
			// left out when empty.
			localized = getString(R.string.has_connected_student);
			String subText = userInfo.getGrade();
			if (TextUtils.isEmpty(subText)) {
				subText = "";
			} else {
				subText = UplusUtils.getDoubleSpace() + subText;
			}
			localized += subText;

			subText = userInfo.getUserName();
			if (TextUtils.isEmpty(subText)) {
				subText = "";
			} else {
				subText = UplusUtils.getDoubleSpace() + subText;
			}
			localized += subText;
		}
		setStatusText(prefixReserveStatus(localized));
	}

	private void showStopStatus(int reasonType) {
		boolean isStudent = isStudent();
		String localized;

		// Reasons 1, 1000 and 1004 use the dropped-connection texts by role, and 1 adds the remote
		// prefix. 2 uses the no-time texts by role, 3 server maintenance and 11 the next-lesson
		// text.
		switch (reasonType) {
		case 1:
		case 1000:
		case 1004:
			String temp = "";
			if (reasonType == 1) {
				temp = getString(R.string.tutor_over_tip_who_remote);
			}
			if (isStudent) {
				temp += getString(R.string.tutor_over_tip_droped_student);
			} else {
				temp += getString(R.string.tutor_over_tip_droped_teacher);
			}
			localized = temp;
			break;
		case 2:
			if (isStudent) {
				localized = getString(R.string.tutor_over_tip_no_time_student);
			} else {
				localized = getString(R.string.tutor_over_tip_no_time_teacher);
			}
			break;
		case 3:
			localized = getString(R.string.tutor_over_tip_server_maintenance);
			break;
		case 11:
			localized = getString(R.string.tutor_over_tip_next_reserve_lesson_start);
			break;
		// Any other reason shows the over tip with a default time and sets showTimeUpTip, so a
		// later fetchTutorTime result replaces it.
		default:
			localized = getString(R.string.tutor_over_tip) + UplusUtils.getDoubleSpace() + getString(R.string.default_time_value);
			showTimeUpTip = true;
			break;
		}
		setStatusText(localized);
	}
}
