/*
 * Shows a swipeable list of teachers, one TeacherListFragment per subject, kept in step with a
 * horizontal row of subject radio buttons whose positions pair with the pager's pages. A
 * TeacherFilter holding a phase id and a teacher type drives the title, which subject pages exist
 * and the teacher subscription for the visible page. onResume compares the filter with a snapshot
 * to choose between refreshing one page and rebuilding through applyFilter. Sign-in status, weekly
 * sign-in points, operation banners, a promotion card and an advertisement are requested over the
 * network, and their popups are mostly posted with short delays on uiHandler. onPause dismisses
 * the popups and stops banner auto-scroll.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.student.StudentTeachingHistoryActivity;
import com.midero.teaching.teacher.TeacherListFragment;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.FlagUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.model.LinkBean;
import com.midero.uplus.model.OperationAction;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.SinginInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.widget.HeaderScrollView;
import com.midero.uplus.widget.SlideShowView;
import com.midero.uplus.widget.LoadingDialog;
import com.midero.uplus.widget.TitleListPopup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Clicks from the sign-in area, the balance text and the title all reach the onClick override.
 * onBackPressed forwards to getParent(), so the activity is expected to run as a child of another
 * activity.
 */
public class TeacherListActivity extends BaseActivity {
    /**
     * Log tag used only by the tab-position logging in findCheckPosition and animateToTab.
     */
    private static String posTagLog = "posTag";

    private RelativeLayout signInLayout;

    private SlideShowView slideShowView;

    private HeaderScrollView headerScrollView;

    private ImageView signInImage, startTwistImage;

    /**
     * showOtherSubjects is true unless the phase id is 140, and it decides whether the six extra
     * subject pages and radios exist. windowFocused turns true on the first focus gain and lets
     * onResume call checkOperations from then on. firstLoad forces the full applyFilter path on
     * the first refreshPagerData.
     */
    private boolean showOtherSubjects = true, windowFocused = false, firstLoad = true;
    /**
     * Keeps requestOperations from starting a second request while one is pending; only that
     * request's response callback clears it.
     */
    private boolean operationRequesting;
    /**
     * smallCardShowing and adShowing mirror whether each floating popup is up and are reset by the
     * dismiss listeners. hasAd comes from the ad response. hasReward is set when today_free_count
     * is above zero. rewardShown lets the twist animation play at most once per activity instance.
     * promotionEnabled gates showSmallCard.
     */
    private boolean smallCardShowing, adShowing, hasAd, hasReward, rewardShown, signedIn, promotionEnabled;
    /**
     * Filled from the week sign-in response, with a missing key read as 0; todayPoint plus
     * awardPoint is the gain shown in the dialog.
     */
    int weekSigninCount, totalPoint, awardPoint, todayPoint;


    /**
     * viewPager holds the subject pages. phaseViewPager belongs to the phase menu and stays null
     * until showPhaseMenu first builds it.
     */
    private ViewPager viewPager, phaseViewPager;

    /**
     * Replaced with a new adapter each time updateSubjectVisibility runs.
     */
    private ListFragmentPagerAdapter<Fragment> pagerAdapter;

    private HorizontalScrollView subjectScrollView;

    private RadioGroup subjectRadioGroup, phaseRadioGroup;

    /**
     * Index i here and index i in subjectRadios stand for the same subject; checkSubjectRadio and
     * findCheckPosition depend on that pairing.
     */
    private List<Fragment> fragments;
    /**
     * Three page views for the phase menu, inflated once when the menu is first built and then
     * reused by its adapter.
     */
    private List<View> phaseViews = new ArrayList<View>();

    private List<RadioButton> subjectRadios;

    /**
     * The pending tab-centring scroll; animateToTab removes it before posting a new one, so only
     * the latest selection is scrolled to.
     */
    private Runnable tabScrollTask;

    private TextView signInText, smallCardPriceText, balanceTextView;
    private PopupWindow smallCardPopup, adPopup, signInRewardPopup, balanceTipPopup;
    private TitleListPopup balanceMenu;

    /**
     * currentFilter is fetched from TeacherManager in initViews and onResume, and the phase menu
     * edits it in place. lastFilter is a copy taken in initViews and applyFilter, so
     * refreshPagerData can spot those edits.
     */
    private com.midero.teaching.student.TeacherFilter currentFilter, lastFilter;
    /**
     * At most one subscription is kept; subscribeTeacher cancels the previous one before storing
     * the new one.
     */
    private NetRequest teacherSubscription;
    private CheckedTextView titleText;

    private RadioButton allRadio, physicsRadio, chemistryRadio, biologicalRadio, historyRadio, geographyRadio, politicalRadio, juniorRadio, seniorRadio, primaryRadio;

    private List<OperationAction> operationActions;

    /**
     * Captured when the activity object is constructed; its account id is used for the sign-in
     * status request.
     */
    private UserInfo currentUser = UserInfoManager.getInstance().getUserInfo();

    /**
     * onResume counts up to 1 and then stops. Trace: the first resume finds 0 and raises it to 1
     * without posting. Every later resume finds 1 and posts promotionTask.
     */
    private int resumeCount = 0;
    /**
     * Bit flags from the promotion response, tested for bits 1 and 2 in handlePromotionPopup.
     */
    private int promotionPopupFlag;
    private String promotionVideoPath;
    /**
     * Null until an ad response with have_ad arrives, and cleared again whenever refreshPagerData
     * reloads the ad.
     */
    private ArrayList<LinkBean> adLinks;
    private AppPreferences prefsHelper;
    private Product promotionProduct;
    private List<Product> promotionProducts;

    /**
     * Created as a field, so it runs on the thread that builds the activity, which is the main
     * thread; it also carries the delayed runnables. The message codes are 0 to redraw the sign-in
     * state, 1 to play the twist animation, 4 to open the points page and 5 to request a week
     * sign-in.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateSignInImage();
                    break;
                case 1:
                    startTwistImage.setVisibility(View.VISIBLE);
                    // Alpha runs 1 to 0 over 1000 ms, repeated 8 times in reverse. That gives 9
                    // passes, about 9 s, and the ninth pass runs forward and ends at 0, which
                    // fillAfter keeps.
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(1000);
                    animation.setRepeatCount(8);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Restores the sign-in icon and text once the blinking ends, then
                            // removes the twist image from the layout.
                            updateSignInImage();
                            startTwistImage.setVisibility(View.GONE);
                        }
                    });
                    startTwistImage.startAnimation(animation);
                    break;
                case 3:
                    signInImage.setBackgroundResource(R.drawable.icon_nav_stars_on_02);
                    break;
                case 4:
                    // The reward tip is dismissed before the points page opens so it does not stay
                    // over the activity when the user returns.
                    if (signInRewardPopup != null) {
                        signInRewardPopup.dismiss();
                    }
                    Statistics.getInstance().trackEvent(2001, "学生首页");
                    Intent intent = new Intent(TeacherListActivity.this, PointsSigninActivity.class);
                    // The page address is handed to PointsSigninActivity under the "URL" extra.
                    String url = UrlHelper.getSpreadPointActivityUrl();
                    AppLogger.debug(TAG, "URL:" + url);
                    intent.putExtra("URL", url);
                    startActivity(intent);
                    break;
                case 5:
                    requestWeekSignin();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Kept as a field so dismissPopups can remove it from uiHandler if the balance tip has not
     * been shown yet.
     */
    private Runnable promotionTask = new Runnable() {
        @Override
        public void run() {
            // The returned popup is stored so dismissPopups can close it later.
            balanceTipPopup = TipManager.getInstance().showBalanceTipIfNeeded(balanceTextView);
        }
    };

    /**
     * Handles a page change whether it comes from a swipe or from a radio tap: the page is forced
     * to refresh, the matching radio is checked, the tab strip is centred, the subscription is
     * renewed and the header scroll view is pointed at the new list.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            AppLogger.info(TAG, "selectedPosition : " + arg0);

            TeacherListFragment fragment = (TeacherListFragment) fragments.get(arg0);
            fragment.setNeedRefresh(true);
            fragment.refreshIfNeeded();
            // Checking the radio fires the radio group's listener, which calls setCurrentItem with
            // the index the pager is already on.
            checkSubjectRadio(arg0);
            animateToTab(arg0);
            subscribeTeacher(fragment);
            headerScrollView.setListViewHandler(fragment);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. findViews binds the views that initViews uses, initViews builds the
        // fragments, and the sticky registration comes last because a stored SinginInfo can be
        // delivered at once and needs signInImage.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.teacher_list_activity);
        prefsHelper = new AppPreferences(this);
        findViews();
        initViews();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the filter on every resume so changes made on other screens are compared
        // against lastFilter below.
        currentFilter = TeacherManager.getInstance().getStudentManager();
        if (TeacherManager.getInstance().getOnline()) {
            TeacherManager.getInstance().setOnline(false);
        }
        refreshPagerData();
        // Before the first window focus, onWindowFocusChanged runs checkOperations instead. Any
        // exception is printed and swallowed so the rest of onResume still runs.
        if (windowFocused) {
            try {
                checkOperations();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (slideShowView != null) {
            slideShowView.startAutoScroll();
        }
        // Resubscribes only when TeacherManager reports that the phase and subject of the visible
        // page have changed.
        subscribeCurrentTeacher();
        // Reads back the value handlePromotionPopup stores in StudentManager, so a promotion
        // response from an earlier visit still applies.
        promotionEnabled = StudentManager.getInstance().getFlagOne();
        // Delayed by 1 s; showSmallCard checks isActivityResumed when it runs and hides the card
        // if the activity is no longer resumed.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSmallCard();
            }
        }, 1000l);
        checkPromotionOnResume();
    }

    /**
     * Needs lastFilter to be set, which initViews does. It is also called from the phase menu
     * after the teacher type is set, which sends a changed filter through applyFilter.
     */
    private void refreshPagerData() {
        AppLogger.debug(TAG, "refreshPagerData: currFilter" + lastFilter.toString());
        // A flag in TeachingHelper can request an ad reload even when the filter has not changed.
        boolean changeAdv = TeachingHelper.getInstance().getFlag("refresh_view_position_teacher_list_advertisement");
        // A filter equal to the lastFilter snapshot only refreshes the visible page. A changed
        // filter, or the first load, goes through applyFilter, which takes a new
        // snapshot.
        if (!firstLoad && currentFilter.equals(lastFilter)) {
            AppLogger.debug(TAG, "refresh");
            TeacherListFragment fragment = (TeacherListFragment) fragments.get(viewPager.getCurrentItem());
            fragment.setNeedRefresh(true);
            fragment.refreshIfNeeded();
        } else {
            AppLogger.debug(TAG, "total refresh");
            firstLoad = false;
            // The ad state is reset because the full path below always requests the ad again.
            hasAd = false;
            applyFilter();
            changeAdv = true;
        }
        if (changeAdv) {
            // The flag is cleared so later resumes reuse the cached links. Until requestAd
            // answers, adLinks stays null and showAdIfNeeded does nothing.
            TeachingHelper.getInstance().setFlag("refresh_view_position_teacher_list_advertisement", false);
            adLinks = null;
            requestAd();
        } else {
            // With no reload, the cached ad is offered again 1 s later.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAdIfNeeded();
                }
            }, 1000l);
        }
    }

    private void checkPromotionOnResume() {
        // Only posts from the second resume on; see resumeCount.
        if (resumeCount == 1) {
            uiHandler.postDelayed(promotionTask, 1000);
        } else if (resumeCount < 1) {
            resumeCount++;
        }
    }

    /**
     * greenrobot EventBus delivers SinginInfo here on the main thread, including a sticky event
     * stored before registration. It only ever sets signedIn to true and never clears it.
     */
    public void onEventMainThread(SinginInfo singinInfo) {
        if (singinInfo.isIfhasSigninAction()) {
            signedIn = true;
            updateSignInImage();
            signInImage.setImageResource(R.drawable.icon_nav_stars_on_02);
        }
    }

    /**
     * The filter is read and copied before updateSubjectVisibility builds the fragments, and
     * fragments.get(0) only works after that build. lastFilter is a separate copy so that in-place
     * edits to currentFilter later show up as a difference.
     */
    private void initViews() {
        currentFilter = TeacherManager.getInstance().getStudentManager();
        lastFilter = new com.midero.teaching.student.TeacherFilter(currentFilter);
        updateTitle();
        // Phase 140 hides the six extra subjects; any other phase id shows them.
        showOtherSubjects = currentFilter.getPhaseId() != 140;
        updateSubjectVisibility();
        TeacherListFragment fragment = (TeacherListFragment) fragments.get(0);
        slideShowView = (SlideShowView) findViewById(R.id.operation_ssv);
        headerScrollView = (HeaderScrollView) findViewById(R.id.scroll_view);
        headerScrollView.setListViewHandler(fragment);
        // Sizes the pager to fill the scroll view below the subject row. Example: a scroll view
        // 1200 px high with a 96 px radio row gives a pager height of 1104. It only acts on a
        // positive height that actually changed, so the requestLayout call does not start a resize
        // loop.
        headerScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int h = bottom - top;
                if (h > 0 && h != (oldBottom - oldTop)) {
                    AppLogger.info(TAG, "onLayoutChange scrollView height:" + h);
                    AppLogger.info(TAG, "onLayoutChange subjectRadioGroup.getHeight():" + subjectRadioGroup.getHeight());
                    viewPager.getLayoutParams().height = h - subjectRadioGroup.getHeight();
                    viewPager.requestLayout();
                }
            }

        });
        // Both requests run once per activity creation; their callbacks update sign-in and
        // promotion state later.
        requestSignInStatus();
        requestPromotionInfo();

    }

    /**
     * The subject ids are added in the same order as the radios in findViews. There are 4 base
     * pages, 3 more under the YiKao customization and 6 more when showOtherSubjects is true, so 4
     * to 13 pages in total.
     */
    private void initPagerAdapter() {
        AppLogger.debug(TAG, "initPagerAdapter mHasShowOther:" +showOtherSubjects);
        fragments = new ArrayList<Fragment>();
        addFragment(0);
        addFragment(103);
        addFragment(104);
        addFragment(100);
        if (UplusUtils.isYiKaoCustomization()) {
            addFragment(173);
            addFragment(172);
            addFragment(10030);
        }
        if (showOtherSubjects) {
            addFragment(106);
            addFragment(107);
            addFragment(165);
            addFragment(265);
            addFragment(166);
            addFragment(105);
        }
        pagerAdapter = new ListFragmentPagerAdapter<Fragment>(
                getSupportFragmentManager(), fragments);
    }

    /**
     * Each page is a new TeacherListFragment bound to one subject id, which subscribeTeacher later
     * reads back.
     */
    private void addFragment(int subjectId) {
        TeacherListFragment fragment = TeacherListFragment.newInstance(subjectId);
        fragments.add(fragment);
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Up to two pages on each side of the current one stay alive in the pager.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(pageChangeListener);

        subjectRadios = new ArrayList<RadioButton>();
        allRadio = (RadioButton) findViewById(R.id.radio_all);
        RadioButton mathRadio = (RadioButton) findViewById(R.id.radio_math);
        RadioButton englishRadio = (RadioButton) findViewById(R.id.radio_english);
        RadioButton chineseRadio = (RadioButton) findViewById(R.id.radio_chinese);
        physicsRadio = (RadioButton) findViewById(R.id.radio_physics);
        chemistryRadio = (RadioButton) findViewById(R.id.radio_chemistry);
        biologicalRadio = (RadioButton) findViewById(R.id.radio_biological);
        historyRadio = (RadioButton) findViewById(R.id.radio_history);
        geographyRadio = (RadioButton) findViewById(R.id.radio_geography);
        politicalRadio = (RadioButton) findViewById(R.id.radio_political);
        startTwistImage = (ImageView) findViewById(R.id.start_twist_iv);
        startTwistImage.setVisibility(View.GONE);

        signInImage = (ImageView) findViewById(R.id.sign_in_iv);
        signInLayout = (RelativeLayout) findViewById(R.id.sign_in_rl);
        // Routed to the onClick override, as are the balance text and title clicks below.
        signInLayout.setOnClickListener(this);

        balanceTextView = (TextView) findViewById(R.id.balance_and_teaching_history_tv);
        balanceTextView.setOnClickListener(this);

        // This list order is the index contract with the fragments list; the YiKao branch below
        // inserts into it to keep that pairing.
        subjectRadios.add(allRadio);
        subjectRadios.add(mathRadio);
        subjectRadios.add(englishRadio);
        subjectRadios.add(chineseRadio);
        subjectRadios.add(physicsRadio);
        subjectRadios.add(chemistryRadio);
        subjectRadios.add(biologicalRadio);
        subjectRadios.add(historyRadio);
        subjectRadios.add(geographyRadio);
        subjectRadios.add(politicalRadio);

        RadioButton artRadio = (RadioButton) findViewById(R.id.radio_art);
        RadioButton musicRadio = (RadioButton) findViewById(R.id.radio_music);
        RadioButton calligraphyRadio = (RadioButton) findViewById(R.id.radio_calligraphy);

        subjectRadioGroup = (RadioGroup) findViewById(R.id.subject_radio_group);

        // Under YiKao the three radios are inserted at indices 4 to 6, matching the 173, 172 and
        // 10030 pages at those pager positions. Otherwise they are removed from the group
        // entirely, not just hidden, so they no longer count as its children, whose indices
        // animateToTab uses.
        if (UplusUtils.isYiKaoCustomization()) {
            artRadio.setVisibility(View.VISIBLE);
            musicRadio.setVisibility(View.VISIBLE);
            calligraphyRadio.setVisibility(View.VISIBLE);
            subjectRadios.add(4, artRadio);
            subjectRadios.add(5, musicRadio);
            subjectRadios.add(6, calligraphyRadio);
        } else {
            subjectRadioGroup.removeView(artRadio);
            subjectRadioGroup.removeView(musicRadio);
            subjectRadioGroup.removeView(calligraphyRadio);
            artRadio.setVisibility(View.GONE);
            musicRadio.setVisibility(View.GONE);
            calligraphyRadio.setVisibility(View.GONE);
        }

        signInText = (TextView) findViewById(R.id.sign_in_text);

        subjectRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id not found among the subject radios gives -1 and is ignored.
                int index = findCheckPosition(checkedId);
                if (index >= 0) {
                    viewPager.setCurrentItem(index);
                }
            }
        });
        subjectScrollView = (HorizontalScrollView) findViewById(R.id.subject_radio_layout);

        titleText = (CheckedTextView) findViewById(R.id.title_text);
        titleText.setOnClickListener(this);
    }

    /**
     * A successful response sets signedIn from "sigined", with false when it is missing, saves
     * total_point in StudentManager and sets hasReward when today_free_count is above 0. The first
     * time a reward is seen, message 1 plays the blinking animation. Otherwise the icon and text
     * are redrawn at once. On failure, the icon shows the current signedIn value, which is false
     * before any success.
     */
    private void requestSignInStatus() {
        StudentManager.getInstance().getUserPointInfo(currentUser.getAccountId(), new OnResponseListener() {
            @Override
            public void onResponse(NetResponse response) {
                if (response != null && NetResponse.isSucess(response)) {
                    signedIn = response.getData("sigined") != null ? (Boolean) response.getData("sigined") : false;
                    Object data = response.getData("today_free_count");
                    int point = (Integer) response.getData("total_point");
                    StudentManager.getInstance().setCurrentStep(point);
                    if (data != null) {
                        hasReward = (Integer) data > 0;
                    }
                    AppLogger.debug(TAG, "sigined:" + signedIn + " mIfHaveReward:" + hasReward);
                    updateSignInText();
                    if (!rewardShown && hasReward) {
                        rewardShown = true;
                        uiHandler.sendEmptyMessage(1);
                    } else {
                        uiHandler.sendEmptyMessage(0);
                        updateSignInImage();
                    }
                } else {
                    updateSignInImage();
                }
            }
        });
    }

    /**
     * INVISIBLE keeps the twist image's space in the layout while hiding it; the icon and label
     * then follow signedIn.
     */
    private void updateSignInImage() {
        startTwistImage.setVisibility(View.INVISIBLE);
        if (signedIn) {
            signInImage.setImageResource(R.drawable.icon_nav_stars_on_02);
            signInText.setText(R.string.has_signin);
        } else {
            signInImage.setImageResource(R.drawable.icon_nav_stars_off_02);
            signInText.setText(R.string.no_signin);
        }
    }

    private void updateSignInText() {
        if (signedIn) {
            signInText.setText(R.string.has_signin);
        } else {
            signInText.setText(R.string.no_signin);
        }
    }

    /**
     * clearAnimation stops any running blink before the image is removed from the layout; onPause
     * and a successful week sign-in both use this.
     */
    private void hideStartTwist() {
        startTwistImage.clearAnimation();
        startTwistImage.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the pager only when the phase moves into or out of 140, since only that boundary
     * changes which subject pages exist.
     */
    private void checkPhaseChange() {
        boolean showOther = currentFilter.getPhaseId() != 140;
        if (showOtherSubjects != showOther) {
            showOtherSubjects = showOther;
            updateSubjectVisibility();
        }
    }

    /**
     * The six extra radios are shown or hidden to match the pages, then the old adapter is asked
     * to drop its fragments before a new fragment list and adapter are built and set on the pager.
     */
    private void updateSubjectVisibility() {
        if (showOtherSubjects) {
            physicsRadio.setVisibility(View.VISIBLE);
            chemistryRadio.setVisibility(View.VISIBLE);
            biologicalRadio.setVisibility(View.VISIBLE);
            historyRadio.setVisibility(View.VISIBLE);
            geographyRadio.setVisibility(View.VISIBLE);
            politicalRadio.setVisibility(View.VISIBLE);
        } else {
            physicsRadio.setVisibility(View.GONE);
            chemistryRadio.setVisibility(View.GONE);
            biologicalRadio.setVisibility(View.GONE);
            historyRadio.setVisibility(View.GONE);
            geographyRadio.setVisibility(View.GONE);
            politicalRadio.setVisibility(View.GONE);
        }
        if (pagerAdapter != null) {
            pagerAdapter.removeAllFragments();
        }
        initPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * The position is a pager index, used directly as an index into subjectRadios.
     */
    private void checkSubjectRadio(int position) {
        RadioButton radio = subjectRadios.get(position);
        radio.setChecked(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissPhaseMenu();
        dismissPopups();
        hideSmallCard();
        if (signInRewardPopup != null && signInRewardPopup.isShowing()) {
            signInRewardPopup.dismiss();
        }
        slideShowView.stopAutoScroll();
        hideStartTwist();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_text:
                showPhaseMenu();
                break;
            // Not signed in yet: message 5 performs the week sign-in. Already signed in: message 4
            // opens the points page.
            case R.id.sign_in_rl:
                if (!signedIn) {
                    uiHandler.sendEmptyMessage(5);
                } else {
                    uiHandler.sendEmptyMessage(4);
                }
                break;
            case R.id.balance_and_teaching_history_tv:
                // Any pending or visible balance tip is removed first so it does not overlap the
                // balance menu.
                dismissPopups();
                showBalanceMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Removing the callback stops a balance tip that is still waiting on its 1 s delay; a tip
     * already shown is dismissed.
     */
    private void dismissPopups() {
        uiHandler.removeCallbacks(promotionTask);
        if(balanceTipPopup != null) {
            balanceTipPopup.dismiss();
        }
    }

    private void startPhaseRecharge() {
        Intent intent = new Intent();
        intent.setClass(this, PhaseRechargeActivity.class);
        // Passes the user's study phase so the recharge page opens on it.
        intent.putExtra("checked_phase", UserInfoManager.getInstance().getUserInfo().getStudyPhase());
        startActivity(intent);
    }

    private void startFigureAndPay() {
        Intent intent = new Intent(this, StudentFigureAndPayMainActivity.class);
        intent.putExtra("first_select_phase", UserInfoManager.getInstance().getUserInfo().getStudyPhase());
        startActivity(intent);
    }

    private void startTeachingHistory() {
        startActivity(new Intent(this, StudentTeachingHistoryActivity.class));
    }

    /**
     * Built once and reused. Item positions 0, 1 and 2 follow the order of the addItem calls and
     * open the pay page, phase recharge and teaching history in that order.
     */
    private void showBalanceMenu() {
        if (balanceMenu == null) {
            balanceMenu = new TitleListPopup(this, R.layout.balance_and_teaching_history_popup,
                    120, ViewGroup.LayoutParams.WRAP_CONTENT, 30, 16f, true, true, 5.0f);
            balanceMenu.addItem(balanceMenu.new MenuItem(null, getString(R.string.balance_tip)));
            balanceMenu.addItem(balanceMenu.new MenuItem(null, getString(R.string.recharge_tip)));
            balanceMenu.addItem(balanceMenu.new MenuItem(null, getString(R.string.student_teaching_history_tip)));

            balanceMenu.setDropDownMode(false);
            balanceMenu.setOnItemClickListener(new TitleListPopup.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(TitleListPopup.MenuItem item, int position) {
                    switch (position) {
                        case 0:
                            startFigureAndPay();
                            break;
                        case 1:
                            startPhaseRecharge();
                            break;
                        case 2:
                            startTeachingHistory();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        balanceMenu.show(balanceTextView);
    }

    /**
     * Unlike the page-change and refreshPagerData paths, this does not call setNeedRefresh(true),
     * so the result depends on the fragment's own flag.
     */
    private void refreshCurrentFragment() {
        TeacherListFragment fragment = (TeacherListFragment) fragments.get(viewPager.getCurrentItem());
        fragment.refreshIfNeeded();
    }

    /**
     * The menu is built on first use. Each of its three phase pages offers "all teachers" (type 0)
     * and "focused teachers" (type 1). A swipe checks the matching phase radio, and a radio check
     * writes the phase id into currentFilter and swipes to its page. The filter only reaches the
     * list when a teacher-type item is tapped and refreshPagerData runs.
     */
    private void showPhaseMenu() {
        if (phaseMenuPopup == null) {
            View content = getLayoutInflater().inflate(R.layout.teacher_list_phase_menu_layout, null);
            phaseMenuPopup = new PopupWindow(content,
                    ViewGroup.LayoutParams.MATCH_PARENT, UplusUtils.dpToPx(this, 140));
            phaseMenuPopup.setFocusable(true);
            phaseMenuPopup.setOutsideTouchable(true);
            // A background drawable is set, here fully transparent, so that the outside-touch
            // setting can dismiss the popup on taps outside it.
            phaseMenuPopup.setBackgroundDrawable(new ColorDrawable(0));
            phaseViewPager = (ViewPager) content.findViewById(R.id.teacher_type_vp);
            phaseRadioGroup = (RadioGroup) content.findViewById(R.id.phase_filter_rg);
            primaryRadio = (RadioButton) content.findViewById(R.id.primary_rb);
            juniorRadio = (RadioButton) content.findViewById(R.id.junior_rb);
            seniorRadio = (RadioButton) content.findViewById(R.id.senior_rb);

            //初始化view数组
            for (int i = 0; i < 3; i++) {
                View contentView = View.inflate(this, R.layout.teacher_list_filter_pager, null);
                phaseViews.add(contentView);
            }
            phaseViewPager.setAdapter(new PagerAdapter() {
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    return createPageView(container, position);
                }

                @Override
                public int getCount() {
                    return phaseViews.size();
                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    // The page key returned by instantiateItem is the view itself, so identity is
                    // enough.
                    return arg0 == arg1;
                }

                // Sets the per-phase label and click handlers each time the page is instantiated,
                // then adds the stored view to the container and returns it as the page key.
                public View createPageView(ViewGroup container, final int position) {
                    View view = phaseViews.get(position);
                    TextView teacherAll = (TextView) view.findViewById(R.id.teacher_all);
                    View focusedTeacher = view.findViewById(R.id.focused_teacher);
                    if (position == 0) {
                        teacherAll.setText(R.string.primary_all_teacher_type);
                    } else if (position == 1) {
                        teacherAll.setText(R.string.junior_all_teacher_type);
                    } else if (position == 2) {
                        teacherAll.setText(R.string.senior_all_teacher_type);
                    }
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()){
                                // Both items close the menu, set the type on the live filter and
                                // let refreshPagerData compare it with lastFilter. A change in
                                // type or phase goes through applyFilter; no change only refreshes
                                // the visible page.
                                case R.id.teacher_all:
                                    dismissPhaseMenu();
                                    currentFilter.setTeacherType(0);
                                    refreshPagerData();
                                    break;
                                case R.id.focused_teacher:
                                    dismissPhaseMenu();
                                    currentFilter.setTeacherType(1);
                                    refreshPagerData();
                                    break;
                            }
                        }
                    };
                    teacherAll.setOnClickListener(onClickListener);
                    focusedTeacher.setOnClickListener(onClickListener);
                    container.addView(phaseViews.get(position));
                    return phaseViews.get(position);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Only removes the view; it stays in phaseViews and is added back on the next
                    // instantiateItem.
                    container.removeView(phaseViews.get(position));
                }
            });
            phaseViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case 0:
                            primaryRadio.setChecked(true);
                            break;
                        case 1:
                            juniorRadio.setChecked(true);
                            break;
                        case 2:
                            seniorRadio.setChecked(true);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            phaseRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Phase ids 140, 141 and 142 pair with pages 0, 1 and 2. The phase is written
                    // into currentFilter straight away, before any teacher type is confirmed.
                    switch (checkedId) {
                        case R.id.primary_rb:
                            currentFilter.setPhaseId(140);
                            switchPhaseView(0);
                            break;
                        case R.id.junior_rb:
                            currentFilter.setPhaseId(141);
                            switchPhaseView(1);
                            break;
                        case R.id.senior_rb:
                            currentFilter.setPhaseId(142);
                            switchPhaseView(2);
                            break;


                        default:
                            break;
                    }
                }
            });
            // A tap on the menu's own background, outside its controls, closes the menu.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPhaseMenu();
                }
            });

            phaseMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Pairs with setChecked(true) below so the title's checked state tracks
                    // whether the menu is open.
                    titleText.setChecked(false);
                }
            });
        }
        // The negative offset lifts the popup by the arrow dimension so it sits closer to the
        // title.
        int yOff = -getResources().getDimensionPixelSize(R.dimen.popup_menu_arrow_up_off);
        // Syncs the radio and page with the filter each time the menu opens; an unknown phase
        // falls back to the first page. Checking a radio can also write that phase into
        // currentFilter through the radio listener.
        switch (currentFilter.getPhaseId()) {
            case 140:
                primaryRadio.setChecked(true);
                switchPhaseView(0);
                break;
            case 141:
                juniorRadio.setChecked(true);
                switchPhaseView(1);
                break;
            case 142:
                seniorRadio.setChecked(true);
                switchPhaseView(2);
                break;
            default:
                primaryRadio.setChecked(true);
                switchPhaseView(0);
                break;
        }
        phaseMenuPopup.showAsDropDown(titleText, 0, yOff);
        titleText.setChecked(true);

    }

    private void dismissPhaseMenu() {
        if (phaseMenuPopup != null) {
            phaseMenuPopup.dismiss();
        }
    }

    /**
     * Order of steps: update the title, take a new lastFilter snapshot, refresh the visible page,
     * check the all-subjects radio (which moves the pager to index 0 through the radio listener),
     * close the menu, subscribe, and finally rebuild the pager if the phase crossed 140.
     */
    public void applyFilter() {
        updateTitle();
        lastFilter = new com.midero.teaching.student.TeacherFilter(currentFilter);
        refreshCurrentFragment();
        allRadio.setChecked(true);
        dismissPhaseMenu();
        subscribeTeacher((TeacherListFragment) fragments.get(viewPager.getCurrentItem()));
        checkPhaseChange();
        AppLogger.debug(TAG, "phaseId:::" + currentFilter.getPhaseId());
    }

    /**
     * Animates the phase pager only when it is not already on the target page.
     */
    private  void switchPhaseView(int tag){
        int curPosition = phaseViewPager.getCurrentItem();
        if (curPosition != tag) {
            phaseViewPager.setCurrentItem(tag, true);
            AppLogger.debug(TAG, "switchView tag = " + tag);
            AppLogger.debug(TAG, "switchView curPosition = " + curPosition);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain runs checkOperations; after that, onResume runs it. Losing
        // focus stops banner auto-scroll.
        if (hasFocus) {
            if (!windowFocused) {
                windowFocused = true;
                checkOperations();
            }
        } else {
            slideShowView.stopAutoScroll();
        }
    }

    @Override
    public void onBackPressed() {
        this.getParent().onBackPressed();
    }

    /**
     * Linear search over the subject radios; it returns the matching pager index, or -1 when the
     * id is not a subject radio.
     */
    private int findCheckPosition(int checkId) {
        AppLogger.debug(posTagLog, "getCheckPosition checkId:" + checkId);
        for (int i = 0; i < subjectRadios.size(); i++) {
            if (checkId == subjectRadios.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Centres the selected tab in the strip: scrollPos = left - (stripWidth - tabWidth) / 2.
     * Example: a tab at left 600 that is 120 wide in a 720-wide strip gives 600 - 300 = 300. The
     * work is posted rather than run directly, so it executes on a later pass of the main message
     * queue.
     */
    private void animateToTab(final int position) {
        AppLogger.debug(posTagLog, "animateToTab position:" + position);
        final View tabView = subjectRadioGroup.getChildAt(position);
        if (tabScrollTask != null) {
            uiHandler.removeCallbacks(tabScrollTask);
        }
        tabScrollTask = new Runnable() {
            @Override
            public void run() {
                int scrollPos = tabView.getLeft() - (subjectScrollView.getWidth() - tabView.getWidth()) / 2;
                AppLogger.debug(posTagLog, "animateToTab mTabSelector:scrollPos:" + scrollPos + " tabView.getLeft():" + tabView.getLeft() + " subjectRadioLayout.getWidth() :" + subjectScrollView.getWidth() + " tabView.getWidth() :" + tabView.getWidth());
                subjectScrollView.smoothScrollTo(scrollPos, 0);
                tabScrollTask = null;
            }
        };
        uiHandler.post(tabScrollTask);
    }

    /**
     * For type 0 the title comes from a per-phase string, and an unknown phase leaves the previous
     * title in place. For type 1 the focused-teacher title gets a phase suffix, which is empty for
     * an unknown phase.
     */
    private void updateTitle() {
        String phaseStr = "";
        switch (currentFilter.getPhaseId()) {
            case 140:
                phaseStr = "(小学)";
                break;
            case 141:
                phaseStr = "(初中)";
                break;
            case 142:
                phaseStr = "(高中)";
                break;
            default:
                break;
        }
        AppLogger.debug(TAG, "phaseStr:::" + phaseStr);
        switch (currentFilter.getTeacherType()) {
            case 0:
                if (currentFilter.getPhaseId() == 140) {
                    titleText.setText(R.string.teacher_primary);
                } else if (currentFilter.getPhaseId() == 141) {
                    titleText.setText(R.string.teacher_junior);
                } else if (currentFilter.getPhaseId() == 142) {
                    titleText.setText(R.string.teacher_senior);
                }
                break;
            case 1:
                String result = getResources().getString(R.string.title_focused_teacher)+phaseStr;
                titleText.setText(result);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the previous subscription before subscribing to the fragment's subject in the
     * current phase, with no response listener.
     */
    public void subscribeTeacher(TeacherListFragment fragment) {
        if (teacherSubscription != null) {
            teacherSubscription.cancel();
        }
        teacherSubscription = TeacherManager.getInstance().subscribeTeacher(currentFilter.getPhaseId(), fragment.getSubjectId(), null);
        AppLogger.info(TAG, "subscribeTeacher " + currentFilter.getPhaseId() + ":" + fragment.getSubjectId());
    }

    private void subscribeCurrentTeacher() {
        // The position is checked against the fragment count before indexing, so a pager position
        // outside the list is skipped.
        int position = viewPager.getCurrentItem();
        if (position >= 0 && position < fragments.size()) {
            TeacherListFragment fragment = (TeacherListFragment) fragments.get(position);
            if (TeacherManager.getInstance().isSubscriptionChanged(currentFilter.getPhaseId(), fragment.getSubjectId())) {
                subscribeTeacher(fragment);
            }
        }
    }

    /**
     * Uses the locally stored actions. Banners are redrawn when the list differs from the last one
     * recorded, and a network request follows when there are no actions or any action needs an
     * update. operationActions itself is only updated in the request callback.
     */
    private void checkOperations() {
        AppLogger.info(TAG, "checkOperation");

        List<OperationAction> actions = OperationActionManager.getInstance()
                .getLocalActions();

        if (UplusUtils.isOperationActionsChanged(operationActions, actions)) {

            showBanners(actions);
        }
        if (actions == null || actions.size() == 0 || hasOperationUpdate(actions)) {
            // 加载新的操作
            requestOperations();
        }
    }

    /**
     * Returns true at the first action needing an update; an empty list gives false.
     */
    private boolean hasOperationUpdate(List<OperationAction> actions) {
        for (OperationAction action : actions) {
            if (action.needUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The per-action data goes into parallel lists, so a banner's click index also indexes
     * linkAddresses. With no actions, or a null first bitmap, the header collapses to height 0.
     */
    private void showBanners(final List<OperationAction> actions) {
        List<Bitmap> bannerImages = new ArrayList<Bitmap>();
        List<String> bannerUrls = new ArrayList<String>();
        final List<String> linkAddresses = new ArrayList<String>();
        List<String> activityIds = new ArrayList<String>();
        if (actions != null) {
            for (OperationAction action : actions) {
                bannerImages.add(action.getBannerImg());
                linkAddresses.add(action.getLinkAddress());
                bannerUrls.add(action.getClientBanner());
                activityIds.add(action.getActivityId());
            }

            if (bannerImages.size() == 0 || bannerImages.get(0) == null) {

                headerScrollView.setHeaderHeight(0);
                slideShowView.setVisibility(View.GONE);
            } else {
                slideShowView.setVisibility(View.VISIBLE);
                // Scales the first banner's aspect ratio to the width AppConfig.screenWidth.
                // Example: 720 * 300 / 1080 = 200. Multiplying before dividing keeps integer
                // precision.
                int height = AppConfig.screenWidth * bannerImages.get(0).getHeight()
                        / bannerImages.get(0).getWidth();

                slideShowView.getLayoutParams().height = height;

                slideShowView.setImageUrls(bannerUrls);
                slideShowView.startAutoScroll();
                slideShowView.setOnViewPagerItemClick(new SlideShowView.ItemClickListener() {

                    @Override
                    public void onItemClick(int index) {

                        if (actions != null) {
                            ActivityNavigator.openPlayBack(TeacherListActivity.this, linkAddresses.get(index));
                        }
                    }
                });
                // The header scroll view gets the same height as the banner area, so scrolling
                // accounts for it.
                headerScrollView.setHeaderHeight(height);
            }
        }

    }

    private void requestOperations() {
        AppLogger.debug(TAG, "getOperation");
        // Guarded by operationRequesting so overlapping calls collapse into one request.
        if (!operationRequesting) {
            operationRequesting = true;
            try {
                OnResponseListener listener = new OnResponseListener() {

                    @Override
                    public void onResponse(NetResponse result) {
                        // The guard is cleared before the success check, so a failed response also
                        // allows the next request.
                        operationRequesting = false;
                        if (NetResponse.isSucess(result)) {
                            List<OperationAction> actions = OperationActionManager
                                    .getInstance().getLocalActions();
                            // Banners are not redrawn once the activity is finishing; the new list
                            // is recorded so checkOperations can tell when it changes again.
                            if (UplusUtils.isOperationActionsChanged(operationActions, actions) && !isFinishing()) {
                                showBanners(actions);
                                operationActions = actions;
                            }
                        }
                    }
                };
                OperationActionManager.getInstance().requestActions(listener, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing values are read as 0. The dialog shows todayPoint + awardPoint, for example 5 + 10
     * gives "+ 15". With signAgainDay = 4 - weekSigninCount, a count of 4 gives the bonus message,
     * a count of 3 gives the message with the number 1 in red, and any other count gives the plain
     * success message plus the sign-in tip 800 ms later.
     */
    private void requestWeekSignin() {
        OnResponseListener listener = new OnResponseListener() {

            @Override
            public void onResponse(NetResponse result) {
                if (NetResponse.isSucess(result)) {
                    weekSigninCount = result.getData("week_signin_count") == null ? 0 : (Integer) result.getData("week_signin_count");
                    totalPoint = result.getData("total_point") == null ? 0 : (Integer) result.getData("total_point");
                    awardPoint = result.getData("award_point") == null ? 0 : (Integer) result.getData("award_point");
                    todayPoint = result.getData("point_number") == null ? 0 : (Integer) result.getData("point_number");
                    StudentManager.getInstance().setCurrentStep(totalPoint);
                    final LoadingDialog dialog = new LoadingDialog(TeacherListActivity.this, 113);
                    dialog.setTopDescription("+ " + (todayPoint + awardPoint));

                    AppLogger.debug(TAG, "currWeekSignin Count" + weekSigninCount);
                    AppLogger.debug(TAG, "currWeekSigin totalPoint" + totalPoint);
                    AppLogger.debug(TAG, "currWeekSigin awardPoint" + awardPoint);
                    AppLogger.debug(TAG, "currWeekSigin todayPoint" + todayPoint);

                    int signAgainDay = 4 - weekSigninCount;
                    if (signAgainDay == 0) {
                        dialog.setMessage(getString(R.string.get_addition));
                    } else if (signAgainDay == 1) {
                        String firstNum = getString(R.string.sign_again_start);
                        String secondNum = getString(R.string.sign_again_end);
                        String numMessage = firstNum + signAgainDay + secondNum;
                        // The red span covers one character at the first "1" in the composed
                        // message, which works because signAgainDay is exactly 1 in this branch.
                        int begindex = numMessage.indexOf("" + signAgainDay);
                        int endindex = begindex + 1;
                        SpannableStringBuilder formatToastMessage = new SpannableStringBuilder(numMessage);
                        formatToastMessage.setSpan(new ForegroundColorSpan(Color.RED), begindex, endindex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        dialog.setMessage(formatToastMessage);
                    } else {
                        dialog.setMessage(getString(R.string.sign_succeed));
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                signInRewardPopup = TipManager.getInstance().showSignInTipIfNeeded(signInLayout);
                            }
                        }, 800L);
                    }
                    dialog.show();

                    // The dialog closes itself after 1500 ms.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 1500);

                    // Ends any blinking and marks the user signed in locally, so the next tap on
                    // the sign-in area opens the points page instead of signing in again.
                    hideStartTwist();
                    signInImage.setImageResource(R.drawable.icon_nav_stars_on_02);
                    signedIn = true;
                    updateSignInImage();
                } else {
                    showToast(getResources().getString(R.string.sign_failure));
                }
            }
        };
        StudentManager.getInstance().getUserCheckPoint(listener);
    }

    /**
     * Turning the card on also brings back the ad float when an ad is loaded; turning it off hides
     * both popups.
     */
    public void onSmallCardToggle(boolean enabled) {
        if (enabled) {
            showSmallCard();
            if (hasAd) {
                showAdFloat(adLinks);
            }
        } else {
            hideSmallCard();
        }
    }

    /**
     * Each popup is only dismissed when its flag says it is up; the dismiss listeners then clear
     * those flags.
     */
    private void hideSmallCard() {
        AppLogger.debug(TAG, "CardView hideSmallCardView");
        if (smallCardPopup != null && smallCardShowing) {
            smallCardPopup.dismiss();
        }
        if (adPopup != null && adShowing) {
            adPopup.dismiss();
        }
    }

    /**
     * Does nothing unless promotion is enabled and products have arrived. The loop does not break,
     * so when several products match the user's study phase, the last one is used; with no match
     * the card is not shown.
     */
    private void showSmallCard() {
        if (!promotionEnabled || promotionProducts == null) {
            return;
        }
        promotionProduct = null;
        for (Product product : promotionProducts) {
            if (product.getPhase_id() == UserInfoManager.getInstance().getUserInfo().getStudyPhase()) {
                promotionProduct = product;
            }
        }
        if (promotionProduct == null) {
            return;
        }

        // The popup is built once; tapping it closes it and opens the promotion card page without
        // auto-pop.
        if (smallCardPopup == null) {
            View view = View.inflate(this, R.layout.small_card_view_pop, null);
            smallCardPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            smallCardPriceText = (TextView) view.findViewById(R.id.price);
            smallCardPopup.setAnimationStyle(R.style.small_card_view_pop_anim_style);
            smallCardPopup.setContentView(view);
            smallCardPopup.setTouchable(true);
            smallCardPopup.setOutsideTouchable(false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    smallCardPopup.dismiss();
                    openPromotionCard(false);
                }
            });
            smallCardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    smallCardShowing = false;
                }
            });
        }
        // Delayed posts can run after onPause, so the card only appears while the activity is
        // resumed, and it sits 2 dp from the right and 140 dp from the bottom.
        if (isActivityResumed()) {
            if (!smallCardShowing) {
                smallCardShowing = true;
                smallCardPriceText.setText(getString(R.string.price_unit, NumberFormatUtils.formatTwoDecimals(promotionProduct.getPrice())));
                smallCardPopup.showAtLocation(viewPager,
                        Gravity.RIGHT | Gravity.BOTTOM, UplusUtils.dpToPx(this, 2), UplusUtils.dpToPx(this, 140));
            }
        } else {
            hideSmallCard();
        }
    }

    /**
     * promotionProducts must already be loaded. It picks the same last-matching product as
     * showSmallCard and opens its detail page only when one matches, with no transition animation.
     */
    private void openPromotionCard(boolean autoPop) {
        Statistics.getInstance().trackEvent(2501, "弹出新手体验卡");
        promotionProduct = null;
        for (Product product : promotionProducts) {
            if (product.getPhase_id() == UserInfoManager.getInstance().getUserInfo().getStudyPhase()) {
                promotionProduct = product;
            }
        }
        if (promotionProduct != null) {
            Intent intent = new Intent(this, PromotionCardDetailActivity.class);
            intent.putExtra("video_path", promotionVideoPath);
            intent.putExtra("card_info", promotionProduct);
            intent.putExtra("if_auto_pop", autoPop);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * On success it stores the popup flags, video path and product list, then acts on the flags; a
     * failed response leaves the promotion state unchanged.
     */
    private void requestPromotionInfo() {
        StudentManager.getInstance().getPopupInfo(new OnResponseListener() {
            @Override
            public void onResponse(NetResponse response) {
                if (response != null && NetResponse.isSucess(response)) {
                    promotionPopupFlag = (Integer) response.getData("popup");
                    promotionVideoPath = (String) response.getData("video_path");
                    promotionProducts = (List<Product>) response.getData("card_info");
                    AppLogger.debug(TAG, "getPromotionInfo popup " + promotionPopupFlag +"video_path"+ promotionVideoPath +"card_infocard_info"+ promotionProducts);
                    handlePromotionPopup(promotionPopupFlag);
                }
            }
        });
    }

    /**
     * Flag bits: with 1 and 2 set (for example 3), promotion is enabled and the topic tip shows
     * after 800 ms. With only 1, promotion is disabled and the same tip shows. With only 2,
     * promotion is enabled and, depending on a preference, the card page auto-opens or the small
     * card appears. With neither bit, promotionEnabled keeps its value. The result is saved in
     * StudentManager for onResume.
     */
    private void handlePromotionPopup(int promotionPopupFlag) {
        if (FlagUtils.hasFlag(promotionPopupFlag, 2)
                && FlagUtils.hasFlag(promotionPopupFlag, 1)) {
            promotionEnabled = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AppPreferences(TeacherListActivity.this).setShowPromotion(true);
                    // popupDismissListener shows the small card once this tip is confirmed.
                    TipManager.getInstance().showTopicListTipIfNeeded(viewPager, popupDismissListener);
                }
            }, 800l);
        } else if (FlagUtils.hasFlag(promotionPopupFlag, 1)) {
            promotionEnabled = false;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AppPreferences(TeacherListActivity.this).setShowPromotion(true);
                    TipManager.getInstance().showTopicListTipIfNeeded(viewPager, popupDismissListener);
                }
            }, 800l);
        } else if (FlagUtils.hasFlag(promotionPopupFlag, 2)) {
            promotionEnabled = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (prefsHelper.isTutorOverFocusTeacherTip()) {
                        prefsHelper.setIfShowCardDetailAndPlayVideoAtFirst(false);
                        openPromotionCard(true);
                    } else {
                        showSmallCard();
                    }
                }
            }, 800l);
        }
        StudentManager.getInstance().setFlagOne(promotionEnabled);
    }

    private void requestAd() {
        OperationActionManager.getInstance().requestAds(1, new OnResponseListener() {
            @Override
            public void onResponse(NetResponse result) {
                if (NetResponse.isSucess(result)) {
                    // This local shadows the field, which is why the field is written through
                    // TeacherListActivity.this.
                    boolean hasAd = (Boolean) result.getData("have_ad");
                    if (hasAd) {
                        adLinks = (ArrayList<LinkBean>) result.getData("links");
                        TeacherListActivity.this.hasAd = true;
                        // The ad is offered 1 s after the links arrive; a failed response leaves
                        // hasAd as it was.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAdIfNeeded();
                            }
                        }, 1000l);
                    } else {
                        TeacherListActivity.this.hasAd = false;
                    }
                }
            }
        });
    }

    /**
     * Needs both loaded links and hasAd. The preference is keyed by the first link's id: when it
     * is set, the detail page opens directly; otherwise the floating block is shown.
     */
    private void showAdIfNeeded() {
        if (adLinks != null && hasAd) {
            boolean autoShowed = prefsHelper.hasAutoShowedAdvertisementStore(adLinks.get(0).getLinkId());
            if (autoShowed) {
                openAdDetail(adLinks);
            } else {
                showAdFloat(adLinks);
            }
        }
    }

    private void showAdFloat(final ArrayList<LinkBean> links) {
        if (links == null) {
            return;
        }
        // The float is built once and reused on later calls, at the same position as the small
        // card.
        if (adPopup == null) {
            View view = View.inflate(this, R.layout.advertisement_float_block_view, null);
            adPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adPopup.setAnimationStyle(R.style.small_card_view_pop_anim_style);
            adPopup.setContentView(view);
            adPopup.setTouchable(true);
            adPopup.setOutsideTouchable(false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adPopup.dismiss();
                    openAdDetail(links);
                }
            });
            adPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    adShowing = false;
                }
            });
        }
        // Like the small card, it only appears while the activity is resumed and not already
        // showing.
        if (isActivityResumed()) {
            if (!adShowing) {
                adShowing = true;
                adPopup.showAtLocation(viewPager,
                        Gravity.RIGHT | Gravity.BOTTOM, UplusUtils.dpToPx(this, 2), UplusUtils.dpToPx(this, 140));
            }
        }
    }

    /**
     * Returns without doing anything when no ad links are loaded. Otherwise it resets the
     * auto-show preference for the first link's id to false, then opens the detail page with the
     * given link list.
     */
    private void openAdDetail(ArrayList<LinkBean> links) {
        if (adLinks == null) {
            return;
        }
        new AppPreferences(this).setAutoShowedAdvertisementStore(adLinks.get(0).getLinkId(), false);
        Intent intent = new Intent(this, AdvertisementDetailActivity.class);
        intent.putExtra("delivery_param_ad_link_list", links);
        startActivity(intent);
    }

    /**
     * Created lazily by showPhaseMenu; dismissPhaseMenu tolerates null because onPause and
     * applyFilter can run before the menu exists.
     */
    private PopupWindow phaseMenuPopup;


    
    /**
     * Once a tip is confirmed, the small card is offered 200 ms later; showSmallCard still applies
     * its own promotion and resume checks.
     */
    private TipManager.TipActionListener popupDismissListener = new TipManager.TipActionListener() {
        @Override
        public void onConfirm() {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSmallCard();
                }
            }, 200l);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerSticky in onCreate so no further SinginInfo events reach this
        // activity after it is destroyed.
        EventBus.getDefault().unregister(this);
    }
    
}
