/*
 * Drives the signed-in user's settings and personal-centre screen, as an activity hosted inside a
 * parent MainActivity. onCreate and initViews bind every view and choose the student or teacher
 * layout from userInfo. onResume reloads userInfo and refreshes the avatar, name, badges, auth
 * status, points and identity labels. Clicks open other screens, share the app, check for updates
 * or log out. Greenrobot EventBus handlers and Handler messages update fan counts, unread flags,
 * phase and subject while the screen is alive. studyPhase, currentSubject and headPortraitUrl
 * cache the last shown values, so refreshes only happen when the stored user data has changed.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.auth.TeacherAuthActivity;
import com.midero.teaching.login.ThirdPartyLogin;
import com.midero.teaching.messagecenter.MessageChatEvent;
import com.midero.teaching.messagecenter.activity.MessageContactListActivity;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.teacher.MyFansDetailActivity;
import com.midero.uplus.stat.StatEventIds;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.event.MyNewFansEvent;
import com.midero.uplus.event.ResetEvent;
import com.midero.uplus.event.SyncEvent;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.manager.UiConfig;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.manager.VagueHeadTask;
import com.midero.uplus.model.SinginInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.update.VersionManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.GroupTextviewIcon;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Takes clicks through BaseActivity's onClick (each view registers `this`), and Handler messages
 * through handleMessage. getParent() must be a MainActivity, because onBackPressed and
 * refreshCheckFlag delegate to it.
 */
public class SettingsAct extends BaseActivity{
    
    // 头像
    private View headLayout;
    private ImageView userPhoto;
    /**
     * Portrait URL of the last avatar that loaded successfully. It stays null until the first
     * success, so loadHeadImage keeps retrying on each onResume until one load completes.
     */
    private String headPortraitUrl;
    
    private TextView userNameText;
    private TextView userGradeText;
    private TextView rechargeOrIncomeText;
    private TextView rechargeText;
    private TextView teacherNewFlag;
    private TextView myFansText;
    private View personInfoLine;
    private TextView personInfoText;
    private RelativeLayout teacherAuthLayout;
    private ImageView teacherAuthedIcon;
    private ImageView idAuthedIcon;
    private TextView teacherAuthInfoText;
    private ImageView tAddView;
    // 首选活动
    private View prefExchangeBtn;
    private View prefActivitiesBtn;
    private ImageView newActivitiesTag;

    private RelativeLayout rechargeOrIncomeBtn;
    private View aboutLayout;
    private TextView feedbackText;
    private View checkLayout;
    private View shareLayout;
    private View feedbackNewFlag;
    private ImageView headBgImage;

    /**
     * Preferences wrapper, used only by logout to set the cancelled flag.
     */
    private AppPreferences sessionManager;
    private Button cancelAccountBtn;
    private RelativeLayout rechargeBtn;

    private ImageView phaseView;
    /**
     * Reassigned from UserInfoManager in onCreate, in onResume and after the personal-info screen
     * returns, so the shown data follows the manager's current object.
     */
    private UserInfo userInfo;

    private TextView prefExchangeText;
    private TextView pointsText;
    private LinearLayout pointsSigninLayout;
    
    private RelativeLayout myFansDetailLayout;
    
    private GroupTextviewIcon orderDetailView;
    private TextView fansNumText;
    private TextView newFansNumText;
    
    private TextView messageCenterText;
    private View messageCenterNewFlag;
    private View prefExchangeTag;
    
    /**
     * Constructor adds nothing beyond BaseActivity's own setup.
     */
    public SettingsAct() {
        super();
    }
    

    /**
     * Handler message code whose Bundle carries a phase-change result for handlePhaseResult.
     */
    private final int msgPhaseResult =273;
    /**
     * Request code for PersonalInfoActivity; onActivityResult reloads userInfo whenever this code
     * returns.
     */
    private final int requestPersonalInfo =274;


    /**
     * Last study phase this screen has seen, compared against UserInfoManager by checkPhaseChange
     * and written back to userInfo on a failed change.
     */
    private int studyPhase = 141;


    /**
     * Captured when the activity object is built; checkSubjectChange compares it with UiConfig's
     * current mode to detect a subject switch.
     */
    private int currentSubject = UiConfig.getInstance().getMode();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy. Sticky registration also delivers the last posted
        // event of each subscribed type on registering.
        EventBus.getDefault().registerSticky(this);

        setContentView(R.layout.setting);
        sessionManager = new AppPreferences(this);
        userInfo =UserInfoManager.getInstance().getUserInfo();
        // Seeds the cached phase so the first checkPhaseChange in onResume reports no change
        // unless the stored phase moved meanwhile.
        studyPhase = userInfo.getStudyPhase();
        initViews();
        showFansGuide();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Refreshes the identity labels, the grade/subject line and the student-only buttons together.
     * Called from onResume, after personal info returns and after a phase is applied.
     */
    private void refreshUserViews() {
        updateIdentityViews();
        updateSchoolOrSubject();
        updateStudentVisibility();
    }

    /**
     * Only hides views for non-students; it never makes them visible again, so student visibility
     * comes from the layout defaults.
     */
    private void updateStudentVisibility() {
        if (!userInfo.isStudent()) {
            orderDetailView.setVisibility(View.GONE);
            prefExchangeBtn.setVisibility(View.GONE);
            prefActivitiesBtn.setVisibility(View.GONE);
            rechargeOrIncomeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Identity type 0 gets the time-balance label. Any other type gets the teacher labels for both
     * the personal-info entry and the income button.
     */
    private void updateIdentityViews() {
        if (userInfo.getIdentityType() == 0) {
            showTimeBalanceLabel();
        } else {
            showTeacherLabels();
        }
    }

    private void showTimeBalanceLabel() {
        rechargeOrIncomeText.setText(getString(R.string.time_balance_and_recharge));
    }

    private void showTeacherLabels() {
        personInfoText.setText(getString(R.string.teacher_msg));
        rechargeOrIncomeText.setText(getString(R.string.teaching_income));
    }

    /**
     * Students see school plus grade, qualified teachers see phase plus subject, and other
     * teachers have the line made invisible.
     */
    private void updateSchoolOrSubject() {
        if (userInfo.isStudent()) {
            int grade = userInfo.getGradeId();
            String schoolName = userInfo.getSchoolName();
            // Maps a null school to an empty string so the single isEmpty check below covers both
            // cases.
            if (schoolName == null) {
                schoolName = "";
            }
            // The placeholder string must be at least 6 characters long for the span offsets below
            // to be valid.
            if (TextUtils.isEmpty(schoolName)) {
                String noSchoolInfo = getString(R.string.no_school_info1);
                SpannableStringBuilder builder = new SpannableStringBuilder(noSchoolInfo);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ResourceCache.getColor(R.color.text_color0));
                // Colours four characters ending two before the end of the string. For a
                // 20-character string the span covers indices 14 to 17; the last two characters
                // keep the default colour.
                builder.setSpan(colorSpan, noSchoolInfo.length() - 6, noSchoolInfo.length() - 2,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                userGradeText.setText(builder);
            } else {
                // Grade ids -1 and 0 both mean no grade to append, so only the school name is
                // shown.
                if (grade == -1 || grade == 0) {
                    userGradeText.setText(schoolName);
                } else {
                    userGradeText.setText(schoolName + UplusUtils.getGradeName(grade));
                }
            }
        } else {
            // Qualified teachers get white text for this line; the student branch keeps the
            // layout's own colour.
            if (userInfo.isQualifiedTeacher()) {
                userGradeText.setTextColor(ResourceCache.getColor(R.color.white));
                int subject = userInfo.getTeachingSubject();
                String phaseName = userInfo.getPhaseName();
                AppLogger.debug(TAG, "Teaching subject is :" + subject);
                // A subject of -1 or 0, or an empty phase name, falls back to the "no subject
                // chosen" text, since both parts are needed to build the label.
                if (subject == -1 || subject == 0
                        || TextUtils.isEmpty(phaseName)) {
                    userGradeText.setText(getString(R.string.no_subject_choice));
                } else {
                    userGradeText.setText(phaseName + UplusUtils.getSubjectName(subject));
                }
            } else {
                // Leaves the view's space in the layout, unlike GONE, so the header keeps its
                // height.
                userGradeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Builds the teacher auth-status badge. Students and any status not listed below end with the
     * badge hidden, because showAuthTag only becomes true in the handled branches.
     */
    private void updateAuthStatus() {
        boolean showAuthTag = false;

        // Checks the student role through UplusUtils rather than through the local userInfo.
        if (UplusUtils.isCurrentUserStudent()) {
                    showAuthTag = false;
        } else {
            // Auth status 90 (cancelled) takes priority over the info-check status.
            if (userInfo.getAuthStatus()==90) {
                // 取消验证
                teacherNewFlag.setText(getString(R.string.auth_cancel));
                teacherNewFlag.setTextColor(ResourceCache.getColor(R.color.text_color_red));
                showAuthTag = true;
            } else {
                // Check statuses 10 and 40 both show "authing", and 20 and 50 both show "failed".
                // Only "authed" (30) uses the neutral colour rather than red.
                switch (userInfo.getInfoCheckStatus()) {
                    case 0:
                        // 未认证
                        teacherNewFlag.setText(getString(R.string.auth_no));
                        teacherNewFlag.setTextColor(ResourceCache.getColor(R.color.text_color_red));
                        showAuthTag = true;
                        break;
                    case 10:
                    case 40:
                        // 认证中
                        teacherNewFlag.setText(getString(R.string.authing));
                        teacherNewFlag.setTextColor(ResourceCache.getColor(R.color.text_color_red));
                        showAuthTag = true;
                        break;
                    case 30:
                        // 已认证
                        teacherNewFlag.setText(getString(R.string.has_beean_authed));
                        teacherNewFlag.setTextColor(ResourceCache.getColor(R.color.text_color3));
                        showAuthTag = true;
                        break;
                    case 20:
                    case 50:
                        // 认证失败
                        teacherNewFlag.setText(getString(R.string.auth_failed));
                        teacherNewFlag.setTextColor(ResourceCache.getColor(R.color.text_color_red));
                        showAuthTag = true;
                        break;
                }
 
            }
        }
        // An unmatched status such as 60 leaves showAuthTag false and hides the badge, even if
        // earlier text is still set.
        if (showAuthTag) {
            teacherNewFlag.setVisibility(View.VISIBLE);
        } else {
            teacherNewFlag.setVisibility(View.GONE);
        }
     
    }

    /**
     * Shows the dot on the feedback entry while UnreadManager reports new feedback.
     */
    private void updateAvatarFlag() {

        boolean hasNewFeed = UnreadManager.getInstance().hasNewFeed();
        if (hasNewFeed) {
            feedbackNewFlag.setVisibility(View.VISIBLE);
        } else {
            feedbackNewFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the "new" tag on the activities button while UnreadManager reports a new activity.
     */
    private void updateNewActivitiesTag() {
        if (UnreadManager.getInstance().hasNewActivity()) {
            newActivitiesTag.setVisibility(View.VISIBLE);
        } else {
            newActivitiesTag.setVisibility(View.GONE);
        }
        
    }





    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery so the bus no longer holds this destroyed activity.
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * Binds every view and click listener, then applies the identity-specific layout. It must run
     * before any refresh method, since they all dereference these fields.
     */
    private void initViews(){
        orderDetailView = (GroupTextviewIcon)findViewById(R.id.gti_order_detail);
        orderDetailView.setOnClickListener(this);
        headLayout = findViewById(R.id.head_ll);
        headLayout.setOnClickListener(this);
        userPhoto = (ImageView) findViewById(R.id.cover_user_photo);
        userPhoto.setOnClickListener(this);
        
        userNameText = (TextView) findViewById(R.id.userName_txt);
        userGradeText = (TextView) findViewById(R.id.userGrade_txt);
        userNameText.setOnClickListener(this);
        userGradeText.setOnClickListener(this);
        
        teacherAuthLayout = (RelativeLayout) findViewById(R.id.teacher_auth_layout_btn);
        teacherAuthedIcon = (ImageView) findViewById(R.id.icon_teacher_authed);
        idAuthedIcon = (ImageView) findViewById(R.id.icon_id_authed);
        newActivitiesTag = (ImageView) findViewById(R.id.new_activities_tag);
        teacherAuthInfoText = (TextView) findViewById(R.id.teacher_auth_info);
        teacherNewFlag = (TextView) findViewById(R.id.teacher_new_flag);
        myFansText = (TextView) findViewById(R.id.my_fans_text);
        personInfoLine = findViewById(R.id.person_info_line_view);
        teacherAuthLayout.setOnClickListener(this);
        
        idAuthedIcon.setOnClickListener(this);
        teacherAuthedIcon.setOnClickListener(this);
        personInfoText = (TextView) findViewById(R.id.person_info);
        personInfoText.setOnClickListener(this);

        headBgImage = (ImageView) findViewById(R.id.head_img_bg);
        
        rechargeOrIncomeBtn = (RelativeLayout) findViewById(R.id.recharge_or_income_btn);
        rechargeOrIncomeBtn.setOnClickListener(this);
        rechargeBtn = (RelativeLayout) findViewById(R.id.recharge_btn);
        rechargeOrIncomeText = (TextView) findViewById(R.id.recharge_or_income);
        rechargeText = (TextView) findViewById(R.id.recharge);
        
        myFansDetailLayout = (RelativeLayout) findViewById(R.id.my_fans_detail_rl);
        myFansDetailLayout.setOnClickListener(this);
        rechargeBtn.setOnClickListener(this);
        prefExchangeText = (TextView) findViewById(R.id.pref_exchange_text);
        // 首选活动
        prefExchangeBtn = findViewById(R.id.pref_exchange_btn);
        prefExchangeBtn.setOnClickListener(this);
        prefActivitiesBtn = findViewById(R.id.pref_activities_btn);
        prefActivitiesBtn.setOnClickListener(this);
        checkLayout = findViewById(R.id.check_lin);
        checkLayout.setOnClickListener(this);
        // Hides the whole row containing the version-check entry, not just the inner layout, when
        // auto-checking is not allowed.
        if (!VersionManager.isAutoCheckAllowed()) {
            ((View) checkLayout.getParent()).setVisibility(View.GONE);
        }
        shareLayout = findViewById(R.id.share_lin);
        shareLayout.setOnClickListener(this);
        aboutLayout = findViewById(R.id.about_lin);
        aboutLayout.setOnClickListener(this);

        feedbackText = (TextView) findViewById(R.id.feedback);
        feedbackText.setOnClickListener(this);
        
        cancelAccountBtn = (Button) findViewById(R.id.cancle_account_btn);
        cancelAccountBtn.setOnClickListener(this);

        checkNewFlag = findViewById(R.id.check_new_new_falg);

        feedbackNewFlag = findViewById(R.id.feedback_new_flag);
        
        phaseView = (ImageView) findViewById(R.id.phase_view);
        phaseView.setOnClickListener(this);
        phaseView.setVisibility(View.GONE);
        
        pointsText = (TextView)findViewById(R.id.points_tv);

        tAddView = (ImageView) findViewById(R.id.t_add_view);

        pointsSigninLayout = (LinearLayout) findViewById(R.id.points_signin_rl);
        pointsSigninLayout.setOnClickListener(this);
        
        fansNumText = (TextView) findViewById(R.id.fans_num_text);
        newFansNumText = (TextView) findViewById(R.id.new_fans_num_text);
        messageCenterText = (TextView) findViewById(R.id.message_center_tv);
        messageCenterText.setOnClickListener(this);
        messageCenterNewFlag = findViewById(R.id.message_center_new_flag);
        prefExchangeTag = findViewById(R.id.pref_exchange_tag);

        // Initial fan counts come from UnreadManager; later changes arrive through
        // XmppMessageEvent and MyNewFansEvent.
        showFansCount(UnreadManager.getInstance().getFansCount());
        showNewFansCount(UnreadManager.getInstance().getMyNewFansCount());
        
        // Identity type 1 shows the teacher auth row and the add icon. System accounts of that
        // type also hide the fans row. Every other type gets the student layout with points
        // sign-in.
        if(userInfo.getIdentityType() == 1){
            teacherAuthLayout.setVisibility(View.VISIBLE);
            tAddView.setVisibility(View.VISIBLE);
            personInfoLine.setVisibility(View.GONE);
            if(userInfo.isSystem()){
                myFansDetailLayout.setVisibility(View.GONE);
            }else{
                myFansDetailLayout.setVisibility(View.VISIBLE);
            }
        }else{
            personInfoLine.setVisibility(View.VISIBLE);
            teacherAuthLayout.setVisibility(View.GONE);
            pointsSigninLayout.setVisibility(View.VISIBLE);
            myFansDetailLayout.setVisibility(View.GONE);
            tAddView.setVisibility(View.GONE);
        }

        // Placeholder avatar and blurred background stay until loadHeadImage succeeds and
        // showHeadBitmap replaces them.
        UplusUtils.setDefaultAvatar(userPhoto);
        headLayout.setBackgroundDrawable(ResourceCache.getCachedDrawable(R.drawable.default_vague_background));

        // Seeds the message-centre and coupon dots from UnreadManager's stored unread state.
        refreshMessageFlag();
        refreshCouponFlag();
    }

    /**
     * Counts of zero or below hide the badge. Positive counts are formatted by
     * formatNumberWithPlus with limit 2 and padded with a space on each side.
     */
    private void showNewFansCount(int newFansCount) {
        if (newFansCount > 0) {
            newFansNumText.setText(" " + UplusUtils.formatNumberWithPlus(newFansCount, 2) + " ");
            newFansNumText.setVisibility(View.VISIBLE);
        } else {
            newFansNumText.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppLogger.debug(TAG, "hasFocus:" + hasFocus);
    }
    
    /**
     * Teachers only. The tip is posted 200 ms later so it is shown after the fans row has been
     * laid out.
     */
    private void showFansGuide(){
        if(userInfo.getIdentityType() == 1){
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    TipManager.getInstance().showSettingMyFansTipIfNeeded(myFansDetailLayout);
                }
            },200);
        }
    }

    /**
     * Shows the student's points with a leading space and caps them at 99999. For example, 42
     * shows " 42" and 123456 shows " 99999+".
     */
    private void refreshPoints() {
        StudentManager studentManager = StudentManager.getInstance();
        int currentPoints = studentManager.getCurrentStep();
        if (currentPoints>99999) {
            pointsText.setText(" 99999+");
        }else{
            pointsText.setText(" "+  currentPoints);
        }
        
    }

    /**
     * Auth status 110 (rejected) reopens TeacherAuthActivity to resubmit; every other status opens
     * the read-only auth message screen.
     */
    private void onTeacherAuthClick() {
        AppLogger.debug(TAG, "AuthStatus = " + userInfo.getAuthStatus());
            if (userInfo.getAuthStatus() == 110) {
                // 被拒绝
                Intent authIntent = new Intent();
                authIntent.setClass(SettingsAct.this, TeacherAuthActivity.class);
                startActivity(authIntent);
            } else {
                openAuthMsg();
            }
    }

    private void openAuthMsg() {

                Intent authMsgIntent = new Intent();
                authMsgIntent.setClass(this, CheckAuthMsgActivity.class);
                startActivity(authMsgIntent);
    }


    /**
     * One shared Intent is created up front, and cases that only need a target class reuse it;
     * cases needing extras build their own.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.back_view:
                onBackPressed();
                break;
            // Passes the current study phase so the recharge screen opens with it selected.
            case R.id.recharge_btn:
                Intent intentTime = new Intent();
                intentTime.setClass(this, PhaseRechargeActivity.class);
                intentTime.putExtra("checked_phase", userInfo.getStudyPhase());
                startActivity(intentTime);
                break;
            // The header only reacts for students; teacher taps on it do nothing.
            case R.id.head_ll:
                if (userInfo.isStudent()) {
                    StatTracker.sendEvent("114", "click_setting_personal", "");
                    intent.setClass(this, PersonalInfoActivity.class);        
                    startActivity(intent);
                }
                break;

            // Opens the points sign-in page with its URL in the "URL" extra, using request code
            // 276, which onActivityResult has no case for.
            case R.id.points_signin_rl:
                Statistics.getInstance().trackEvent(2001, "个人中心");
                Intent signinIntent = new Intent(this,PointsSigninActivity.class);
                String url = UrlHelper.getSpreadPointActivityUrl();
                AppLogger.debug(TAG, "URL:"+url);
                signinIntent.putExtra("URL", url);
                startActivityForResult(signinIntent, 276);
                break;
            // Name and grade taps use requestPersonalInfo so the header refreshes when the student
            // returns.
            case R.id.userGrade_txt:
            case R.id.userName_txt:
                if (userInfo.isStudent()) {
                    intent.setClass(this, PersonalInfoActivity.class);
                    startActivityForResult(intent, requestPersonalInfo);
                }
                break;
            // Students pick a new avatar. Teachers view their portrait full-size, with the default
            // teacher drawable passed instead when the resolved URL is empty.
            case R.id.cover_user_photo:
                if (userInfo.isStudent()) {
                    openAvatarPage();
                    break;
                }else{
                    AppLogger.debug(TAG, "intent to check Big photo");
                    Intent showPicsIntent = new Intent(SettingsAct.this, ShowMultiplePicturesAct.class);
                    String avatarUrl = UrlHelper.resolveUrl(userInfo.getHeadPortraitUrl());
                    AppLogger.debug(TAG, "avatarUrl: "+ avatarUrl);
                    if(TextUtils.isEmpty(avatarUrl)){
                        showPicsIntent.putExtra("imageRes", R.drawable.ico_teacher_default);
                    }else{
                        showPicsIntent.putExtra("imageUrl", avatarUrl);
                    }
                    
                    startActivity(showPicsIntent);

                }

                break;
            case R.id.icon_teacher_authed:
                 showToast(getString(R.string.teacher_authed_tip));
                 break;
            case R.id.icon_id_authed:
                 showToast(getString(R.string.id_authed_tip));
                 break;
            case R.id.person_info:
                StatTracker.sendEvent("114", "click_setting_personal", "");
                intent.setClass(this, PersonalInfoActivity.class);
                startActivityForResult(intent, requestPersonalInfo);
                break;
            case R.id.teacher_auth_layout_btn:
                onTeacherAuthClick();
                break;

            // Opening the fans list clears the new-fans count, refreshes the local badge and posts
            // a MyNewFansEvent so other subscribers, including this activity, show zero new fans.
            case R.id.my_fans_detail_rl:{
                UnreadManager.getInstance().setMyNewFansCount(0);
                showNewFansCount(UnreadManager.getInstance().getMyNewFansCount());
                MyNewFansEvent myNewFansEvent = new MyNewFansEvent();
                myNewFansEvent.setNewFansNum(UnreadManager.getInstance().getMyNewFansCount());
                myNewFansEvent.setFansNum(UnreadManager.getInstance().getFansCount());
                EventBus.getDefault().post(myNewFansEvent);
                startActivity(new Intent(this , MyFansDetailActivity.class));
                break;
            }
            // Logs the click for everyone but only navigates for identity type 0.
            case R.id.recharge_or_income_btn:
                StatTracker.sendEvent("189", "c_my_sprint", "");
                if(userInfo.getIdentityType() == 0){
                    intent.setClass(this, StudentFigureAndPayMainActivity.class);
                    startActivity(intent);
                }
                
                break;

            case R.id.pref_exchange_btn:{
                openPreferenceExchange();
                break;
            }
            case R.id.pref_activities_btn:
                ActivityNavigator.resetAndOpenHomeUrl(this);
                break;
            case R.id.gti_order_detail:{//订单详情
                intent.setClass(this, DealMyDetailActivity.class);
                startActivity(intent);
                break;
            }
            // The statistics label differs for students and teachers; the target screen is the
            // same.
            case R.id.message_center_tv: {
                if (userInfo.isStudent()){
                    Statistics.getInstance().trackEvent(2405, "学生端");
                }else {
                    Statistics.getInstance().trackEvent(2405, "教师端");
                }
                Intent messageCenterIntent = new Intent(this, MessageContactListActivity.class);
                startActivity(messageCenterIntent);
                break;
            }
            case R.id.feedback:
                StatTracker.sendEvent("119", "click_setting_feedback", "");
                intent.setClass(this, FeedbackActivity.class);
                startActivity(intent);
                break;

            case R.id.share_lin:
                StatTracker.sendEvent("118", "c_set_share", "");
                shareApp();
                break;

            // The version check itself runs off the main thread; see checkVersion.
            case R.id.check_lin:
                StatTracker.sendEvent(StatEventIds.startEventId, "click_setting_check_version", "");
                checkVersion();

                break;
            case R.id.about_lin:
                StatTracker.sendEvent("121", "click_setting_about", "");
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);

                break;

            // Logs out immediately, without a confirmation step.
            case R.id.cancle_account_btn:
                StatTracker.sendEvent("122", "click_setting_logout", "");
                logout();

                break;
            default:
                break;
        }
    }


    /**
     * A missing Bundle, or a false "result" flag, rolls the phase back. Otherwise the "phaseType"
     * value, defaulting to 141 when absent, becomes the new phase.
     */
    private void handlePhaseResult(Bundle data){
        if (null == data) {
            restorePhaseOnFail();
        } else {
            boolean isPublish = data.getBoolean("result", false);
            int phaseType = data.getInt("phaseType", 141);
            if (isPublish) {
                applyPhase(phaseType);
            } else {
                restorePhaseOnFail();
            }
        }
    }
    
    /**
     * Writes the cached phase back into the shared userInfo, undoing any change made to it, and
     * tells the user the switch failed.
     */
    private void restorePhaseOnFail() {
        userInfo.setStudyPhase(studyPhase);
        showToast(getString(R.string.changed_phasetyoe_false));
    }

    /**
     * Updates the cache before posting the sync event, so a later checkPhaseChange sees the stored
     * phase as already known.
     */
    private void applyPhase(int phaseType) {
        studyPhase = phaseType;
        UserInfoManager.getInstance().postSyncEvent();
        refreshUserViews();
    }
    
    private void openAvatarPage() {
        ActivityNavigator.openPickImage(this);
    }

    /**
     * Back presses go to the hosting MainActivity, so this screen never finishes itself on back.
     */
    @Override
    public void onBackPressed() {
        getParent().onBackPressed();
    }

    /**
     * Shares a role-specific text plus a URL string built with the channel id through ACTION_SEND.
     * If no app can take the share, a toast is shown instead.
     */
    private void shareApp() {
        String text = null;
        if (userInfo.isStudent()) {// 学生
            text = getString(R.string.share_student);

        } else {
            text = getString(R.string.share_teacher);
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text + getString(R.string.share_frientds_url, UplusUtils.getChannelId()));

        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            showToast(getString(R.string.no_app_to_share));
        }
    }

    /**
     * requestPersonalInfo refreshes the header whatever the result code, so backing out of that
     * screen still reloads any saved changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.debug(TAG, "OUTSIDE RECEIVE THE ACTIVITYRESULT: " + requestCode + " " + resultCode + " " + data);
        if (requestCode == requestPersonalInfo) {
            userInfo = UserInfoManager.getInstance().getUserInfo();
            refreshUserViews();
        }
        // Every case below this point needs RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // For request 10001, the returned Intent must carry an "imagePath" extra, which is
            // uploaded as the new portrait.
            case 10001: {
                String imagePath = data.getStringExtra("imagePath");
                uploadHeadImage(imagePath);
            }
                break;
        }
    }

    /**
     * Every message first dismisses any progress dialog, then code 11 shows a "no market" toast
     * and msgPhaseResult applies or reverts a phase change.
     */
    @Override
    public void handleMessage(Message msg) {
        dismissProgress();
        AppLogger.debug(TAG, "handler dispache msg.what = " + msg.what);

        switch (msg.what) {
            case 11:
                showToast(getString(R.string.no_market));
                break;
            case msgPhaseResult: {
               handlePhaseResult(msg.getData());
            }
                break;
        }
    }

    /**
     * Returns early with a toast when offline or while a user download is already running.
     * Otherwise it shows a progress dialog and checks the remote version on a background thread.
     */
    private void checkVersion() {
        if (!NetworkUtils.isNetworkAvailable()) {
            showToast(getString(R.string.nonet_desc));
            return;
        }

        if (VersionManager.getInstance().isUserDownloadInProgress()) {
            showToast(ResourceCache.getString(R.string.downloading_app));
            return;
        }
        showProgress(getString(R.string.check_new_version));
        BackgroundExecutor.executeAsync(new Runnable() {

            @Override
            public void run() {
                VersionManager.getInstance().checkRemoteVersion();
                // The result UI has to run on the main thread, so the background task hands it
                // back through ThreadUtils.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        // No remote version means the check failed. With one, it shows the update
                        // prompt or an "up to date" toast, then refreshes the update dot.
                        if(!VersionManager.getInstance().hasRemoteVersion()){
                            showToast(getString(R.string.check_new_version_fail));
                        }else {
                            if (VersionManager.getInstance().hasAnyUpdate()){
                                VersionManager.getInstance().showUpdateIfNeeded(SettingsAct.this, true);
                            }else {
                                showToast(getString(R.string.not_need_update));
                            }
                            refreshCheckFlag();
                        }

                    } 
                });
            }
        });
    }



    /**
     * For non-students, info-check status 30 or higher shows both the ID and teacher auth icons;
     * lower statuses hide both. Students are left unchanged.
     */
    private void updateAuthBadges() {

        if (!userInfo.isStudent()) {
            if (userInfo.getInfoCheckStatus() >= 30) {// 验证成功
                    idAuthedIcon.setVisibility(View.VISIBLE);
                teacherAuthedIcon.setVisibility(View.VISIBLE);
            } else {
                idAuthedIcon.setVisibility(View.GONE);
                teacherAuthedIcon.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The null check lets this run even if UserInfoManager returned no user; the name is set
     * exactly as stored.
     */
    private void refreshUserName() {
        // 刷新用户名
        if(userInfo!=null){
            String userName = userInfo.getUserName();
            userNameText.setText(userName);
        }
    }
    
    /**
     * Runs on every return to the screen, so shared user data, unread flags and badges edited
     * elsewhere show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Takes the manager's current user object first, because every refresh below reads
        // userInfo.
        userInfo =UserInfoManager.getInstance().getUserInfo();
        loadHeadImage();
        refreshUserName();
        refreshCheckFlag();
        updateNewActivitiesTag();
        updateAuthStatus();
        updateAvatarFlag();
        // The returned flag is ignored here, since refreshUserViews below redraws the labels
        // anyway; the call only updates the cached phase.
        checkPhaseChange();
        checkSubjectChange();
        updateAuthBadges();
        // Teachers lose the recharge button. Other identities get it back along with the points
        // row and a fresh points value.
        if(userInfo.getIdentityType() == 1){
            teacherAuthLayout.setVisibility(View.VISIBLE);
            rechargeBtn.setVisibility(View.GONE);
        }else{
            rechargeBtn.setVisibility(View.VISIBLE);
            pointsSigninLayout.setVisibility(View.VISIBLE);
            refreshPoints();
        }
        refreshUserViews();

    }

    /**
     * Sign-in results overwrite the points text only when the total is positive, and without the
     * leading space that refreshPoints adds.
     */
    public void onEventMainThread(SinginInfo singinInfo) {
        int mTotalpoints = singinInfo.getmTotalpoints();
        boolean ifhasSigninAction = singinInfo.isIfhasSigninAction();
        if(mTotalpoints > 0){
            pointsText.setText(""+mTotalpoints);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Toggles the update dot from UnreadManager and asks the hosting MainActivity to refresh its
     * personal-centre badge, so the parent must be a MainActivity.
     */
    private void refreshCheckFlag() {
        boolean serverHasUpdate = UnreadManager.getInstance().hasUpdateAvailable();
        if (serverHasUpdate){
            checkNewFlag.setVisibility(View.VISIBLE);
        }else {
            checkNewFlag.setVisibility(View.GONE);
        }
        MainActivity mainActivity = (MainActivity) getParent();
        mainActivity.updatePersonalCenterBadge();
    }



    /**
     * Marks the session cancelled, closes the user database, broadcasts the logout action,
     * finishes this screen, clears account data and then opens LoginActivity.
     */
    private void logout() {
        sessionManager.setCancelled(true);
        DaoManager.getInstance().closeUserDatabase();
        sendLogoutBroadcast();
        finish();
        clearAccountData();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Auto-login is turned off so the login screen does not sign the same account straight
        // back in.
        intent.putExtra("DATA_EXTRA_AUTO_LOGIN", false);
        if (UplusUtils.isNotBinaryValue(userInfo.getAccountType())) {
            intent.putExtra("DATA_EXTRA_GET_HISTORY_ACCOUNT", false);
        }
        startActivity(intent);
    }

    /**
     * For account types where isNotBinaryValue holds, revokes the third-party OAuth grant before
     * the application-wide logout.
     */
    private void clearAccountData() {
        int accoutType = userInfo.getAccountType();
        if (UplusUtils.isNotBinaryValue(accoutType)) {
            new ThirdPartyLogin(this, accoutType).revokeOauth();
        }
        ((AppContext) getApplication()).logout();
    }

    /**
     * Any receiver registered for this action string learns that the user logged out.
     */
    private void sendLogoutBroadcast() {
        sendBroadcast(new Intent("com.midero.teaching.logout"));
    }


    /**
     * Loads the avatar only when no URL has loaded yet or the stored URL has changed, so repeated
     * onResume calls do not refetch the same image.
     */
    private void loadHeadImage() {
        AppLogger.info(TAG, "loadNewHeadFormUrl:" + userInfo.getHeadPortraitUrl());
        if (headPortraitUrl == null
                || (headPortraitUrl != null && !headPortraitUrl.equals(userInfo.getHeadPortraitUrl()))) {

            String iconUrl = UrlHelper.resolveUrl(userInfo.getHeadPortraitUrl());

            ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, android.view.View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, android.view.View view, FailReason reason) {
                    // On failure, restores the placeholders and leaves headPortraitUrl unchanged,
                    // so the next onResume tries again.
                    UplusUtils.setDefaultAvatar(userPhoto);
                    headLayout.setBackgroundDrawable(ResourceCache.getCachedDrawable(R.drawable.default_vague_background));

                }

                @Override
                public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                    AppLogger.debug(TAG, "Load COMPLETE!!!!");
                    // A completed load with a null bitmap counts as neither success nor failure.
                    if (loadedImage != null) {
                        showHeadBitmap(loadedImage);
                        // Records the URL read now from userInfo, which marks it as loaded for the
                        // next comparison in loadHeadImage.
                        headPortraitUrl = userInfo.getHeadPortraitUrl();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, android.view.View view) {

                }
            });
        }
    }


    /**
     * Shows the bitmap at once, then builds the blurred header background on a background thread;
     * the result comes back through bitmapHandler.
     */
    private void showHeadBitmap(Bitmap loadedImage) {
        if (loadedImage != null) {
            userPhoto.setImageBitmap(loadedImage);

            BackgroundExecutor.executeAsync(new VagueHeadTask(loadedImage, bitmapHandler));
        }
    }
    
    

    /**
     * A ResetEvent may follow a subject switch, so it rechecks the UI mode.
     */
    public void onEventMainThread(ResetEvent e) {
        AppLogger.info(TAG, "onEvent SubjectChangeEvent");
        checkSubjectChange();
    }

    /**
     * Redraws the grade/subject line only when UiConfig's mode differs from the cached one. For
     * example, a cached 1 and a current 2 stores 2 and refreshes, while an equal mode does
     * nothing.
     */
    private void checkSubjectChange() {
        int mode = UiConfig.getInstance().getMode();
        if(currentSubject != mode){
            currentSubject = mode;
            updateSchoolOrSubject();
        }
        
    }
    
    /**
     * Sync events only redraw the grade/subject line when the stored study phase moved.
     */
    public void onEventMainThread(SyncEvent e) {
        AppLogger.info(TAG, "onEvent PhaseChangeEvent");
        boolean phaseChanged = checkPhaseChange();
        if (phaseChanged) {
            updateSchoolOrSubject();
        }
    }
    
    /**
     * Only the "fans_count" and "my_coupon" ids matter here; other message events are only logged.
     */
    public void onEventMainThread(XmppMessageEvent event) {
        AppLogger.debug(TAG, "ID_FANS_COUNT"+ event);
        if("fans_count".equals(event.getId())){
            AppLogger.debug(TAG, "ID_FANS_COUNT"+ event);
            showFansCount(UnreadManager.getInstance().getFansCount());
            showNewFansCount(UnreadManager.getInstance().getMyNewFansCount());
        } else if ("my_coupon".equals(event.getId())) {
            refreshCouponFlag();
        }
        
    }

    /**
     * Uses the counts carried by the event rather than re-reading UnreadManager.
     */
    public void onEventMainThread(MyNewFansEvent myNewFansEvent) {
        showFansCount(myNewFansEvent.getFansNum());
        showNewFansCount(myNewFansEvent.getNewFansNum());
    }

    /**
     * Chat events with local states 0 and 2 refresh the message-centre dot; other states are
     * ignored.
     */
    public void onEventMainThread(MessageChatEvent event) {
        AppLogger.debug(TAG, "onEventMainThread : MessageChatEvent event: "+event);
        switch (event.getLocalState()){
            case 0:
                refreshMessageFlag();
                break;
            case 2:
                refreshMessageFlag();
                break;
        }
    }
    
    /**
     * Does nothing while the fans text view is still null, that is, before initViews has assigned
     * it.
     */
    private void showFansCount(int fansCount){
        if(fansNumText != null){
            fansNumText.setText(UplusUtils.formatCount(fansCount));
        }
    }

    /**
     * 是否更改了学段 
     * 
     * @return 更改过
     */
    private boolean checkPhaseChange() {
        // Always overwrites the cache, so a change is reported only once. With a cache of 1 and a
        // stored phase of 2, the first call returns true and the next returns false.
        int newStudyPhase = UserInfoManager.getInstance().getUserInfo().getStudyPhase();
        boolean phaseChanged = false;
        if (studyPhase != newStudyPhase) {
            phaseChanged = true;
        }
        studyPhase = newStudyPhase;
        return phaseChanged;
    }
    /**
     * Opens the preferential (coupon) screen through ActivityNavigator.
     */
    private void openPreferenceExchange() {
        ActivityNavigator.openMyPreferential(this);
    }


    /**
     * A progress dialog covers the upload; uploadListener dismisses it when the response arrives.
     */
    private void uploadHeadImage(String filePath) {
        showProgress(getString(R.string.uploading_three_points));
        UserInfoManager.getInstance().uploadHeadPortrait(new File(filePath), uploadListener);
    }

    /**
     * On success it calls loadHeadImage, which only fetches again if the stored portrait URL now
     * differs from the last one loaded.
     */
    private OnResponseListener uploadListener = new OnResponseListener() {

        @Override
        public void onResponse(NetResponse response) {
            dismissProgress();
            if (NetResponse.isSucess(response)) {
                loadHeadImage();
            } else {
                showToast(getString(R.string.submit_loading_error));
            }
        }
    };
    /**
     * Assigned in initViews and read by refreshCheckFlag.
     */
    private View checkNewFlag;
    /**
     * Created with the no-argument Handler constructor while the activity is built, so it runs on
     * the main thread where the views can be touched.
     */
    private Handler bitmapHandler = new Handler(){
        
        @Override
        public void dispatchMessage(Message msg) {
            // Expects the blurred Bitmap from VagueHeadTask in msg.obj.
            Bitmap hBitmap = (Bitmap)msg.obj;
            headBgImage.setImageBitmap(hBitmap);
            // Clears the default blurred background drawable so the new background image is not
            // drawn over it.
            headLayout.setBackgroundResource(0);
        }
    };

    /**
     * Unread category 12 drives the message-centre dot.
     */
    private void refreshMessageFlag() {
        boolean hasUnreadMessage = UnreadManager.getInstance().hasUnread(12);
        if (hasUnreadMessage){
            messageCenterNewFlag.setVisibility(View.VISIBLE);
        }else {
            messageCenterNewFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Unread category 13 drives the tag on the preferential exchange button.
     */
    private void refreshCouponFlag() {
        boolean hasUnreadCoupon = UnreadManager.getInstance().hasUnread(13);
        if (hasUnreadCoupon){
            prefExchangeTag.setVisibility(View.VISIBLE);
        }else {
            prefExchangeTag.setVisibility(View.GONE);
        }
    }
}
