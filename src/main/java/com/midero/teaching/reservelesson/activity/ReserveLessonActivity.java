package com.midero.teaching.reservelesson.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.reservelesson.ReserveLessonStatus;
import com.midero.teaching.reservelesson.ReserveLessonStub;
import com.midero.teaching.reservelesson.ReserveTeacherListFragment;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.model.OperationAction;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.HeaderScrollView;
import com.midero.uplus.widget.SlideShowView;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class ReserveLessonActivity extends BaseActivity {
    private static String POS_TAG_KEY = "posTag";

    private ViewPager viewPager;

    private CheckedTextView titleText;

    private RelativeLayout titleRightLayout;

    private RadioGroup subjectRadioGroup;

    private HorizontalScrollView subjectScrollView;

    private List<Fragment> fragments;

    private ListFragmentPagerAdapter<Fragment> pagerAdapter;

    private RadioButton allRadio;

    private RadioButton physicsRadio;

    private RadioButton chemistryRadio;

    private RadioButton biologyRadio;

    private RadioButton historyRadio;

    private RadioButton geographyRadio;

    private RadioButton politicalRadio;

    /** 小学、初高中 筛选器的View */
    private ViewPager phaseViewPager;

    private RadioGroup phaseRadioGroup;

    private RadioButton primaryRadio, juniorRadio, seniorRadio;

    private List<View> filterPages = new ArrayList<View>();

    private PopupWindow phaseMenu;// 初高中筛选的menu

    private boolean resumed = false;

    private TextView newUserWarnTip;

    private List<RadioButton> tabRadios;

    private Runnable scrollToTabRunnable;

    private boolean showOtherSubjects = true;

    private List<OperationAction> operationActions;
    private boolean operationLoading;

    private SlideShowView slideShowView;
    private HeaderScrollView headerScrollView;

    private View redPointView;

    private AppPreferences activityHelper;

    private int lastPhaseId;

    private int lastTeacherType = 2;

    private int lastFocusFlag;

    private boolean newUserIdentity;

    private boolean dataDirty = true;

    private ReserveLessonStatus reserveFilter = ReserveLessonManager.getInstance().getFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_lesson_activity);
        activityHelper = new AppPreferences(this);
        initViews();
        initEvents();
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Read on every resume so that a flag raised while this screen was in the background still
        // forces a full reload in refreshPagerData.
        newUserIdentity = TeachingHelper.getInstance().getFlag(ReserveLessonActivity.class.getName());
        boolean needRefresh = ReserveLessonManager.getInstance().getReserveEnabled();
        // The manager flag is cleared before the reset so the phase filter is reset to the user's
        // study phase only once per raise.
        if (needRefresh) {
            ReserveLessonManager.getInstance().setReserveEnabled(false);
            resetPhaseFilter();
        } else {
            refreshPagerData();
        }
        // onResume has just set resumed, so this always runs here; the flag is what keeps
        // onWindowFocusChanged from running checkOperation again right after.
        if (resumed) {
            try {
                checkOperation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (slideShowView != null) {
            slideShowView.startAutoScroll();
        }

        boolean selectTeacher = ReserveLessonManager.getInstance().getPending();
        // Cleared before the click so that coming back to this screen does not open the
        // reserved-lesson list again.
        if (selectTeacher) {
            ReserveLessonManager.getInstance().setPending(false);
            titleRightLayout.performClick();
        }

        updateRedPoint();
    }

    /**
     * Puts the filter back to the user's phase, lessonOperate 2 and refundStatus 0; any value that
     * differs from the last applied one makes refreshPagerData reload every page.
     */
    private void resetPhaseFilter() {
        reserveFilter.setBuyState(UserInfoManager.getInstance().getStudyPhase());
        reserveFilter.setLessonOperate(2);
        reserveFilter.setRefundStatus(0);
        refreshPagerData();
    }

    @SuppressWarnings("static-access")
    public void onEventMainThread(XmppMessageEvent event) {
        AppLogger.debug(TAG, "onEventMainThread event " + event);
        switch (event.getId()) {
            case "reserve_course_tip":
                // The cast unboxes an Integer, so a missing or non-Integer lesson_status throws
                // here.
                int lessonStatus = (int) event.getContentValue("lesson_status");
                if (lessonStatus == 2 || lessonStatus == 11 || lessonStatus == 111) {
                    updateRedPoint();
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(ReserveLessonStub stub) {
        AppLogger.debug(TAG, "onEventMainThread NewReserveUserIdentityChangeEvent " + stub);
        // The flag is stored before refreshing so that, if this screen is not resumed, onResume
        // picks it up and refreshPagerData does the reload then.
        TeachingHelper.getInstance().setFlag(ReserveLessonActivity.class.getName(), true);
        newUserIdentity = TeachingHelper.getInstance().getFlag(ReserveLessonActivity.class.getName());
        if (isResumed()) {
            refreshPagerData();
        }
    }

    private void updateRedPoint() {
        if (UnreadManager.getInstance().hasReserveCourseTip()) {
            redPointView.setVisibility(View.VISIBLE);
        } else {
            redPointView.setVisibility(View.GONE);
        }
    }

    private void initEvents() {
    }

    /**
     * Rebuilds the page list from scratch; the 4 pages are always there and the 6 extra ones only
     * when showOtherSubjects is set, so the count matches the visible tabs (4 or 10).
     */
    private void initPagerAdapter() {
        AppLogger.debug(TAG, "initPagerAdapter mHasShowOther:" + showOtherSubjects);
        fragments = new ArrayList<Fragment>();
        // one page per subject tab, in the same order as the tabs
        addFragment(0);
        addFragment(103);
        addFragment(104);
        addFragment(100);

        if (showOtherSubjects) {
            addFragment(106);
            addFragment(107);
            addFragment(165);
            addFragment(265);
            addFragment(166);
            addFragment(105);
        }

        pagerAdapter = new ListFragmentPagerAdapter<Fragment>(getSupportFragmentManager(), fragments);
    }

    private void addFragment(int subjectId) {
        ReserveTeacherListFragment fragment = ReserveTeacherListFragment.newInstance(subjectId);
        fragments.add(fragment);
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps two subject pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(pageChangeListener);

        tabRadios = new ArrayList<RadioButton>();
        allRadio = (RadioButton) findViewById(R.id.radio_all);
        RadioButton mathRadio = (RadioButton) findViewById(R.id.radio_math);
        RadioButton englishRadio = (RadioButton) findViewById(R.id.radio_english);
        RadioButton chineseRadio = (RadioButton) findViewById(R.id.radio_chinese);
        physicsRadio = (RadioButton) findViewById(R.id.radio_physics);
        chemistryRadio = (RadioButton) findViewById(R.id.radio_chemistry);
        biologyRadio = (RadioButton) findViewById(R.id.radio_biological);
        historyRadio = (RadioButton) findViewById(R.id.radio_history);
        geographyRadio = (RadioButton) findViewById(R.id.radio_geography);
        politicalRadio = (RadioButton) findViewById(R.id.radio_political);
        newUserWarnTip = (TextView) findViewById(R.id.new_reserve_user_warn_tip_tv);

        // The order of this list is the pager order: findTabIndex and checkTab use its index as
        // the page position.
        tabRadios.add(allRadio);
        tabRadios.add(mathRadio);
        tabRadios.add(englishRadio);
        tabRadios.add(chineseRadio);
        tabRadios.add(physicsRadio);
        tabRadios.add(chemistryRadio);
        tabRadios.add(biologyRadio);
        tabRadios.add(historyRadio);
        tabRadios.add(geographyRadio);
        tabRadios.add(politicalRadio);

        subjectRadioGroup = (RadioGroup) findViewById(R.id.subject_radio_group);
        subjectRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hidden tabs cannot be checked, so the index never points past the 4 pages left
                // when the extra subjects are gone; -1 for an unknown id is ignored.
                int index = findTabIndex(checkedId);
                if (index >= 0) {
                    viewPager.setCurrentItem(index);
                }
            }
        });
        subjectScrollView = (HorizontalScrollView) findViewById(R.id.subject_radio_layout);

        titleRightLayout = (RelativeLayout) findViewById(R.id.title_right_rl);
        titleRightLayout.setOnClickListener(this);

        titleText = (CheckedTextView) findViewById(R.id.title_text);
        titleText.setOnClickListener(this);
        redPointView = findViewById(R.id.red_point_iv);

        updateTitle();

        // 140 is the primary school phase, which has no extra subjects
        showOtherSubjects = reserveFilter.getBuyState() != 140;
        refreshPagerTabs();

        ReserveTeacherListFragment defaultFragment = (ReserveTeacherListFragment) fragments.get(0);
        slideShowView = (SlideShowView) findViewById(R.id.operation_ssv);
        headerScrollView = (HeaderScrollView) findViewById(R.id.scroll_view);
        headerScrollView.setListViewHandler(defaultFragment);
        headerScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                int height = bottom - top;
                // Only reacts to a real height change, so setting the pager height does not repeat
                // on every layout pass.
                if (height > 0 && height != oldBottom - oldTop) {
                    AppLogger.info(TAG, "onLayoutChange scrollView height:" + height);
                    AppLogger.info(TAG, "onLayoutChange subjectRadioGroup.getHeight():"
                            + subjectRadioGroup.getHeight());
                    // The pager fills what is left of the scroll view under the subject tabs, e.g.
                    // 1200 px minus 96 px of tabs gives 1104 px.
                    viewPager.getLayoutParams().height = height
                            - subjectRadioGroup.getHeight();
                    viewPager.requestLayout();
                }
            }
        });
    }

    /**
     * Only the primary/other switch changes the set of pages; going from 141 to 142 keeps the same
     * fragments.
     */
    private void checkPhaseChanged() {
        boolean nextIsOther = reserveFilter.getBuyState() != 140;
        if (showOtherSubjects != nextIsOther) {
            showOtherSubjects = nextIsOther;
            refreshPagerTabs();
            headerScrollView.setListViewHandler(
                    (ReserveTeacherListFragment) fragments.get(viewPager.getCurrentItem()));
        }
    }

    private void refreshPagerTabs() {
        if (showOtherSubjects) {
            physicsRadio.setVisibility(View.VISIBLE);
            chemistryRadio.setVisibility(View.VISIBLE);
            biologyRadio.setVisibility(View.VISIBLE);
            historyRadio.setVisibility(View.VISIBLE);
            geographyRadio.setVisibility(View.VISIBLE);
            politicalRadio.setVisibility(View.VISIBLE);
        } else {
            physicsRadio.setVisibility(View.GONE);
            chemistryRadio.setVisibility(View.GONE);
            biologyRadio.setVisibility(View.GONE);
            historyRadio.setVisibility(View.GONE);
            geographyRadio.setVisibility(View.GONE);
            politicalRadio.setVisibility(View.GONE);
        }

        // Old fragments are removed before a new adapter is built so the fragment manager does not
        // keep the previous pages.
        if (pagerAdapter != null) {
            pagerAdapter.removeAllFragments();
        }
        initPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    private void checkTab(int index) {
        tabRadios.get(index).setChecked(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that a window focus gain before the next onResume runs checkOperation.
        resumed = false;
        dismissPhaseMenu();
        slideShowView.stopAutoScroll();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_text:
                showPhaseMenu();
                break;

            case R.id.title_right_rl:
                ActivityNavigator.openStudentMyReserveLesson(ReserveLessonActivity.this);
                break;

            default:
                break;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            AppLogger.info(TAG, "selectedPosition : " + position);
            // checkTab fires the tab listener, which selects this same page again; checking an
            // already checked radio and selecting the current page do not fire again, so the two
            // listeners stop there.
            ReserveTeacherListFragment fragment = (ReserveTeacherListFragment) fragments.get(position);
            fragment.onFragmentShow();
            checkTab(position);
            animateToTab(position);
            // The header scroll view is handed the list that is now visible.
            headerScrollView.setListViewHandler(fragment);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Every page is flagged, but only the current one gets onFragmentShow now; the others get it
     * from onPageSelected when they are shown.
     */
    private void refreshAllFragments() {
        for (Fragment frg : fragments) {
            ((ReserveTeacherListFragment) frg).setNeedRefresh(true);
        }
        ((ReserveTeacherListFragment) fragments.get(viewPager.getCurrentItem())).onFragmentShow();
    }

    private void showPhaseMenu() {
        // The popup and its three pages are built once and reused on every later show.
        if (phaseMenu == null) {
            View view = getLayoutInflater().inflate(R.layout.teacher_list_phase_menu_layout, null);
            phaseMenu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, UplusUtils.dpToPx(this, 140.0F));
            phaseMenu.setFocusable(true);
            // Focusable, outside-touchable and a transparent background together let a touch
            // outside the popup close it.
            phaseMenu.setOutsideTouchable(true);
            phaseMenu.setBackgroundDrawable(new ColorDrawable(0));

            phaseViewPager = (ViewPager) view.findViewById(R.id.teacher_type_vp);
            phaseRadioGroup = (RadioGroup) view.findViewById(R.id.phase_filter_rg);
            primaryRadio = (RadioButton) view.findViewById(R.id.primary_rb);
            juniorRadio = (RadioButton) view.findViewById(R.id.junior_rb);
            seniorRadio = (RadioButton) view.findViewById(R.id.senior_rb);

            // Page 0 is primary, 1 junior, 2 senior; the same order is used by the radios and by
            // switchPhaseView.
            for (int i = 0; i < 3; i++) {
                filterPages.add(View.inflate(this, R.layout.reserve_teacher_list_filter_pager, null));
            }

            phaseViewPager.setAdapter(new PagerAdapter() {
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    return createPage(container, position);
                }

                @Override
                public int getCount() {
                    return filterPages.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                public View createPage(ViewGroup container, int position) {
                    // The same three views are reused, so instantiateItem adds the stored view and
                    // destroyItem removes it again.
                    View pagerView = filterPages.get(position);
                    TextView allLecturer = (TextView) pagerView.findViewById(R.id.teacher_all);
                    View focusedLecturer = pagerView.findViewById(R.id.focused_teacher);
                    if (position == 0) {
                        allLecturer.setText(R.string.reserve_teacher_primary);
                    } else if (position == 1) {
                        allLecturer.setText(R.string.reserve_teacher_junior);
                    } else if (position == 2) {
                        allLecturer.setText(R.string.reserve_teacher_senior);
                    }

                    lastTeacherType = 2;
                    View.OnClickListener filterClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.teacher_all:
                                    dismissPhaseMenu();
                                    // refundStatus 0 lists all teachers and 1 only followed ones;
                                    // the change differs from lastFocusFlag, so refreshPagerData
                                    // reloads everything.
                                    reserveFilter.setRefundStatus(0);
                                    refreshPagerData();
                                    break;

                                case R.id.focused_teacher:
                                    Statistics.getInstance().trackEvent(2408, "我关注的老师");
                                    dismissPhaseMenu();
                                    reserveFilter.setRefundStatus(1);
                                    refreshPagerData();
                                    break;

                                default:
                                    break;
                            }
                        }
                    };
                    allLecturer.setOnClickListener(filterClickListener);
                    focusedLecturer.setOnClickListener(filterClickListener);
                    container.addView(filterPages.get(position));
                    return filterPages.get(position);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView(filterPages.get(position));
                }
            });

            phaseViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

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
                public void onPageScrollStateChanged(int state) {
                }
            });

            // phase ids: 140 primary, 141 junior, 142 senior
            phaseRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The phase is written into the filter at once, but pages reload only on the
                    // next refreshPagerData, e.g. after a teacher entry is tapped.
                    switch (checkedId) {
                        case R.id.primary_rb:
                            reserveFilter.setBuyState(140);
                            switchPhaseView(0);
                            break;
                        case R.id.junior_rb:
                            reserveFilter.setBuyState(141);
                            switchPhaseView(1);
                            break;
                        case R.id.senior_rb:
                            reserveFilter.setBuyState(142);
                            switchPhaseView(2);
                            break;

                        default:
                            break;
                    }

                }
            });

            // A tap on the popup's own background area closes the menu.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPhaseMenu();

                }
            });

            phaseMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Undoes the checked title state that showPhaseMenu sets when showing.
                    titleText.setChecked(false);
                }
            });
        }
        // Negative so the popup is drawn up by the arrow offset, over the title's lower edge.
        int yOffset = -getResources().getDimensionPixelSize(R.dimen.popup_menu_arrow_up_off);

        // Syncs the radios and page with the current filter before showing; an unknown phase shows
        // the first page with no radio changed.
        if (reserveFilter.getBuyState() == 140) {
            primaryRadio.setChecked(true);
            switchPhaseView(0);
        } else if (reserveFilter.getBuyState() == 141) {
            juniorRadio.setChecked(true);
            switchPhaseView(1);
        } else if (reserveFilter.getBuyState() == 142) {
            seniorRadio.setChecked(true);
            switchPhaseView(2);
        } else {
            switchPhaseView(0);
        }

        phaseMenu.showAsDropDown(titleText, 0, yOffset);
        titleText.setChecked(true);
    }

    private void dismissPhaseMenu() {
        if (phaseMenu != null) {
            phaseMenu.dismiss();
        }
    }

    private void refreshPagerData() {
        // A full reload happens on first use, for a new-user flag, or when phase, lessonOperate or
        // refundStatus differ from what was last applied; otherwise only the current page is shown
        // again.
        if (newUserIdentity || dataDirty || lastPhaseId != reserveFilter.getBuyState()
                || lastTeacherType != reserveFilter.getLessonOperate()
                || lastFocusFlag != reserveFilter.getRefundStatus()) {
            AppLogger.debug("refreshPagerData all data");
            // The banner text is fetched only on first load or for the new-user flag, not on
            // filter changes.
            if (newUserIdentity || dataDirty) {
                loadBannerText();
            }
            dataDirty = false;
            newUserIdentity = false;
            // Cleared so that the next onResume does not reload again for the same flag.
            TeachingHelper.getInstance().setFlag(ReserveLessonActivity.class.getName(), false);
            applyFilter();
        } else {
            AppLogger.debug("refreshPagerData frg");
            ReserveTeacherListFragment currentFragment = (ReserveTeacherListFragment) fragments.get(viewPager
                    .getCurrentItem());
            currentFragment.onFragmentShow();
        }
    }

    private void loadBannerText() {
        TeachingHelper.getInstance().getYellowBanner(1, null,
                new OnResponseListener() {
                    @Override
                    public void onResponse(NetResponse response) {
                        if (NetResponse.isSucess(response)) {
                            boolean showBanner = (boolean) response.getData("show_banner");
                            String showText = (String) response.getData("show_text");
                            if (showBanner) {
                                newUserWarnTip.setText(showText);
                                newUserWarnTip.setVisibility(View.VISIBLE);
                            } else {
                                newUserWarnTip.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    public void applyFilter() {
        updateTitle();
        // The filter is stored in the manager before pages are refreshed, and checkPhaseChanged
        // may swap the fragment list before refreshAllFragments walks it.
        ReserveLessonManager.getInstance().setFilter(reserveFilter);
        checkPhaseChanged();
        refreshAllFragments();
        // Checking the first tab moves the pager back to page 0 through the tab listener.
        allRadio.setChecked(true);
        dismissPhaseMenu();
        // Recorded last, so a following refreshPagerData with the same filter takes the light
        // path.
        lastPhaseId = reserveFilter.getBuyState();
        lastFocusFlag = reserveFilter.getRefundStatus();
        lastTeacherType = reserveFilter.getLessonOperate();
        AppLogger.debug(TAG, "phaseId:::" + reserveFilter.getBuyState());
    }

    private void switchPhaseView(int position) {
        int nowPosition = phaseViewPager.getCurrentItem();
        // Skipping the current page ends the loop between the phase pager listener and the phase
        // radio listener.
        if (nowPosition != position) {
            boolean smoothScroll = true;
            phaseViewPager.setCurrentItem(position, smoothScroll);
            AppLogger.debug(TAG, "switchView tag = " + position);
            AppLogger.debug(TAG, "switchView curPosition = " + nowPosition);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs checkOperation only if focus returns after onPause without a new onResume.
            if (!resumed) {
                resumed = true;
                checkOperation();
            }
        } else {
            // Auto scroll is started again by onResume or showOperationBanner.
            slideShowView.stopAutoScroll();
        }
    }

    // back presses are handled by the hosting parent activity
    @Override
    public void onBackPressed() {
        // The activity must be hosted inside a parent; getParent() is null otherwise.
        this.getParent().onBackPressed();
    }

    private int findTabIndex(int id) {
        int size = tabRadios.size();
        for (int i = 0; i < size; i++) {
            if (id == tabRadios.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    private void animateToTab(final int position) {
        AppLogger.debug(POS_TAG_KEY, "animateToTab position:" + position);
        // Relies on the radio group's children being in the same order as the pages.
        final View tabView = subjectRadioGroup.getChildAt(position);
        // Only the latest selection scrolls; an older pending scroll is dropped.
        if (scrollToTabRunnable != null) {
            handler.removeCallbacks(scrollToTabRunnable);
        }
        scrollToTabRunnable = new Runnable() {
            @Override
            public void run() {
                // Centres the tab: left 400, scroll width 720 and tab width 120 give 400 - (720 -
                // 120) / 2 = 100.
                final int scrollPos = tabView.getLeft() - (subjectScrollView.getWidth() - tabView.getWidth()) / 2;
                AppLogger.debug(POS_TAG_KEY, "animateToTab mTabSelector:scrollPos:" + scrollPos
                        + " tabView.getLeft():" + tabView.getLeft() + " subjectRadioLayout.getWidth() :"
                        + subjectScrollView.getWidth() + " tabView.getWidth() :" + tabView.getWidth());
                subjectScrollView.smoothScrollTo(scrollPos, 0);
                scrollToTabRunnable = null;
            }
        };
        // Posted so the scroll uses positions measured after layout.
        handler.post(scrollToTabRunnable);
    }

    private void updateTitle() {
        String phaseStr = "";
        if (reserveFilter.getBuyState() == 140) {
            phaseStr = "(小学)";
        } else if (reserveFilter.getBuyState() == 141) {
            phaseStr = "(初中)";
        } else if (reserveFilter.getBuyState() == 142) {
            phaseStr = "(高中)";
        }
        // Followed-teacher mode adds the phase as a suffix, e.g. phase 141 gives the
        // followed-teacher title plus "(初中)".
        if (reserveFilter.getRefundStatus() == 1) {
            String titleStr = getResources().getString(R.string.title_focused_teacher) + phaseStr;
            titleText.setText(titleStr);
            AppLogger.debug(TAG, "title focus phaseStr:::" + phaseStr);
        } else {
            // Any other phase value leaves the title as it was.
            switch (reserveFilter.getBuyState()) {
                case 140:
                    titleText.setText(R.string.reserve_teacher_primary);
                    break;
                case 141:
                    titleText.setText(R.string.reserve_teacher_junior);
                    break;
                case 142:
                    titleText.setText(R.string.reserve_teacher_senior);
                    break;
            }
        }

    }

    private void checkOperation() {
        AppLogger.info(TAG, "checkOperation");
        List<OperationAction> actions = OperationActionManager.getInstance().getActionsByPhase(4);
        // The banner is redrawn only when the cached actions differ from the stored ones.
        if (UplusUtils.isOperationActionsChanged(operationActions, actions)) {
            showOperationBanner(actions);
        }
        // Fetches when nothing is cached yet or any cached action reports it needs updating.
        if (actions == null || actions.size() == 0 || needOperationUpdate(actions)) {
            fetchOperation();
        }
    }

    private boolean needOperationUpdate(List<OperationAction> actions) {
        boolean result = false;
        for (OperationAction action : actions) {
            if (action.needUpdate()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void showOperationBanner(final List<OperationAction> actions) {
        List<Bitmap> imageList = new ArrayList<Bitmap>();
        final List<String> srcList = new ArrayList<String>();
        final List<String> urlList = new ArrayList<String>();
        final List<String> activityIds = new ArrayList<String>();
        // A null list changes nothing; an empty list or a missing first image hides the banner and
        // collapses the header.
        if (actions != null) {
            for (OperationAction action : actions) {
                imageList.add(action.getBannerImg());
                urlList.add(action.getLinkAddress());
                srcList.add(action.getClientBanner());
                activityIds.add(action.getActivityId());
            }
            if (imageList.size() == 0 || imageList.get(0) == null) {
                headerScrollView.setHeaderHeight(0);
                slideShowView.setVisibility(View.GONE);
            } else {
                slideShowView.setVisibility(View.VISIBLE);
                // Only the first image sets the height, scaled by its ratio, e.g. screenWidth
                // 1080 with a 720x240 image gives 1080 * 240 / 720 = 360; multiplying first keeps
                // integer precision.
                int slideShowViewHeight = AppConfig.screenWidth * imageList.get(0).getHeight()
                        / imageList.get(0).getWidth();
                slideShowView.getLayoutParams().height = slideShowViewHeight;
                slideShowView.setImageUrls(srcList);
                slideShowView.startAutoScroll();
                slideShowView.setOnViewPagerItemClick(new SlideShowView.ItemClickListener() {
                    @Override
                    public void onItemClick(int pos) {
                        if (actions != null) {
                            ActivityNavigator.showMessage(ReserveLessonActivity.this, urlList.get(pos));
                        }
                    }
                });
                // The header height follows the slide show so the scroll view offsets the list by
                // the same amount.
                headerScrollView.setHeaderHeight(slideShowViewHeight);
            }
        }
    }

    private void fetchOperation() {
        AppLogger.debug(TAG, "getOperation");
        // Only one request at a time; the flag is cleared when the response comes back, whether it
        // succeeded or not.
        if (!operationLoading) {
            operationLoading = true;
            OnResponseListener responseListener = null;
            try {
                responseListener = new OnResponseListener() {
                    @Override
                    public void onResponse(NetResponse response) {
                        operationLoading = false;
                        if (NetResponse.isSucess(response)) {
                            // Actions are read back from the manager after the response, and views
                            // are not touched once the activity is finishing.
                            List<OperationAction> actions = OperationActionManager.getInstance().getActionsByPhase(4);
                            if (UplusUtils.isOperationActionsChanged(operationActions, actions) && !isFinishing()) {
                                showOperationBanner(actions);
                                operationActions = actions;
                            }
                        }
                    }
                };
                OperationActionManager.getInstance().requestActions(responseListener, 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
