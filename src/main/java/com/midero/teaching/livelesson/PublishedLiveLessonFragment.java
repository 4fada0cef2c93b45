/*
 * Shows published live lessons as a tab strip of subject radio buttons linked to a ViewPager of
 * LessonListFragment pages, topped by a banner slideshow. Each page gets a template lesson built
 * from the current lesson plus its own subject id, and the radio group and pager keep each other
 * in step through a shared index. HeaderScrollView is always handed the visible page's list, and
 * its height change resizes the pager. On each resume the cached banner actions are shown if they
 * changed and fetched again if missing or stale. The banner's auto-scroll runs from onResume to
 * onPause.
 */
package com.midero.teaching.livelesson;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.midero.teaching.R;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.OperationAction;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.HeaderScrollView;
import com.midero.uplus.widget.SlideShowView;

import java.util.ArrayList;
import java.util.List;

public class PublishedLiveLessonFragment extends BaseFragment implements View.OnClickListener {

    private HorizontalScrollView subjectRadioLayout;
    private RadioGroup   subjectRadioGroup;
    private List<RadioButton> subjectRadioButtons;
    private ViewPager viewPager;
    /**
     * Fetched before initViews because addLessonFragment copies the phase, sort type and source
     * from it.
     */
    private LessonItemBean lessonTemplate;
    /**
     * Runs the tab-centring runnable on the thread that created the fragment.
     */
    private Handler handler=new Handler();
    private List<LessonListFragment> lessonFragments;
    private ListFragmentPagerAdapter<LessonListFragment> pagerAdapter;
    private HeaderScrollView headerScrollView;
    private SlideShowView operationSlideShow;
    /**
     * Stops a second banner request while one is in flight; the response callback clears it.
     */
    private boolean operationRequesting;
    /**
     * Set in onDetach so the next checkOperation redraws the banners even if the actions look
     * unchanged.
     */
    private boolean needRefresh;
    /**
     * Updated only in the network callback, so checkOperation compares the cached list against the
     * last one shown from a response.
     */
    private List<OperationAction> operationActions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.published_live_lesson_fragment,
                null);
        lessonTemplate = LiveLessonManager.getInstance().getOrCreateCurrentLesson();
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showSubjectLayout();
        // Banner errors are printed and swallowed so onResume still goes on to start auto-scroll.
        try {
            checkOperation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (operationSlideShow != null) {
            operationSlideShow.startAutoScroll();
        }
    }

    private void showSubjectLayout() {
        subjectRadioLayout.setVisibility(View.VISIBLE);
    }

    private List<LessonListFragment> initLessonFragments() {
        lessonFragments = new ArrayList<LessonListFragment>();
        // Page i uses subjectIds[i] and radio button i, so this order must match the buttons added
        // in initViews.
        int[] subjectIds = new int[] {
                0, 103, 104, 100, -1
        };

        for (int subjectId : subjectIds) {
            addLessonFragment(lessonFragments, subjectId);
        }
        return lessonFragments;

    }

    private ListFragmentPagerAdapter<LessonListFragment> initPagerAdapter() {
        // The fragments are built only once and reused by a later adapter.
        if (lessonFragments == null) {
            initLessonFragments();
        }
        // The pages are nested in this fragment, so they use the child fragment manager.
        pagerAdapter = new ListFragmentPagerAdapter<LessonListFragment>(getChildFragmentManager(),
                lessonFragments);
        return pagerAdapter;
    }

    private void setupViewPager() {
        ListFragmentPagerAdapter<LessonListFragment> adapter = initPagerAdapter();
        // ViewPager raises any limit below 1 to 1, so the pages next to the current one are still
        // kept.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(adapter);

    }

    private void addLessonFragment(List<LessonListFragment> lessonFragments, int subjectId) {
        // Each page gets its own template, so a page's subject never leaks into another.
        LessonItemBean template = new LessonItemBean();
        // 标示是已发布的课程Fragment，还是我的课程Fragment，而不是自己个人的
        template.setIfPublishedOrMyLesson(true);
        template.setPhaseId(lessonTemplate.getPhaseId());
        template.setSubjectId(subjectId);
        template.setSortType(lessonTemplate.getSortType());
        template.setLessonSource((lessonTemplate.getLessonSource()));
        LessonListFragment lessonListFragment = LessonListFragment.newInstance(template);
        lessonFragments.add(lessonListFragment);
    }

    private void initViews(ViewGroup viewRoot) {
        viewPager = (ViewPager) viewRoot.findViewById(R.id.view_pager);
        subjectRadioButtons = new ArrayList<RadioButton>();
        RadioButton radioAllPrimary = (RadioButton) viewRoot
                .findViewById(R.id.radio_all_primary);
        RadioButton radioMathPrimary = (RadioButton) viewRoot
                .findViewById(R.id.radio_math_primary);
        RadioButton radioEnglishPrimary = (RadioButton) viewRoot
                .findViewById(R.id.radio_english_primary);
        RadioButton radioChinesePrimary = (RadioButton) viewRoot
                .findViewById(R.id.radio_chinese_primary);
        RadioButton radioOtherPrimary = (RadioButton) viewRoot
                .findViewById(R.id.radio_other_primary);
        // List order must match the page order, because indexOfSubjectButton and onPageSelected
        // both rely on index i meaning the same tab.
        subjectRadioButtons.add(radioAllPrimary);
        subjectRadioButtons.add(radioMathPrimary);
        subjectRadioButtons.add(radioEnglishPrimary);
        subjectRadioButtons.add(radioChinesePrimary);
        subjectRadioButtons.add(radioOtherPrimary);

        subjectRadioGroup = (RadioGroup) viewRoot.findViewById(R.id.subject_radio_group_primary);
        // Checking a button moves the pager, and onPageSelected checks the matching button, so
        // either control keeps the other in step.
        subjectRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = indexOfSubjectButton(checkedId);
                if (index >= 0) {
                    viewPager.setCurrentItem(index);
                }
            }
        });
        // pageChangeListener is a field initialised when the fragment is built, so it is already
        // set when initViews runs.
        viewPager.setOnPageChangeListener(pageChangeListener);
        subjectRadioLayout = (HorizontalScrollView) viewRoot
                .findViewById(R.id.subject_radio_layout_primary);

        setupViewPager();
        // Has to come after setupViewPager, which builds lessonFragments; page 0 handles the
        // header scrolling until another page is selected.
        LessonListFragment lessonListFragment = lessonFragments.get(0);
        headerScrollView = (HeaderScrollView) viewRoot.findViewById(R.id.scroll_view);
        operationSlideShow = (SlideShowView) viewRoot
                .findViewById(R.id.operation_ssv);
        headerScrollView.setListViewHandler(lessonListFragment);
        headerScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                int newHeight = bottom - top;
                // Skips zero heights and unchanged heights, then sizes the pager to the space
                // under the tabs: a 1200px scroll view with 96px tabs gives 1104.
                if (newHeight > 0 && newHeight != oldBottom - oldTop) {
                    AppLogger.info(tag, "onLayoutChange scrollView height:" + newHeight);
                    AppLogger.info(tag, "onLayoutChange subjectRadioGroup.getHeight():"
                            + subjectRadioGroup.getHeight());
                    viewPager.getLayoutParams().height = newHeight - subjectRadioGroup.getHeight();
                    viewPager.requestLayout();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startAutoScroll in onResume so the slideshow does not scroll while the
        // fragment is paused.
        operationSlideShow.stopAutoScroll();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Returns -1 for an id not in the list, and the radio listener then leaves the pager alone.
     */
    private int indexOfSubjectButton(int subjectButtonId) {
        for (int i = 0; i < subjectRadioButtons.size(); i++) {
            int id = subjectRadioButtons.get(i).getId();
            if (subjectButtonId == id) {
                return i;
            }
        }
        return -1;
    }

    private Runnable scrollRunnable;

    // centres the selected subject tab inside the horizontal scroll layout
    private void scrollSubjectTab(int position) {
        final View targetButton = subjectRadioGroup.getChildAt(position);
        // A pending scroll is cancelled so only the latest selection is centred.
        if (scrollRunnable != null) {
            handler.removeCallbacks(scrollRunnable);
        }
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Geometry is read when the runnable runs, not when it is posted: a 120px button
                // at left 600 in a 720px layout gives 600 - 600/2 = 300, which puts the button's
                // centre at 360.
                int targetLeft = targetButton.getLeft();
                int widthSub = subjectRadioLayout.getWidth() - targetButton.getWidth();
                targetLeft = targetLeft - widthSub / 2;
                subjectRadioLayout.smoothScrollTo(targetLeft, 0);
                scrollRunnable = null;
            }
        };
        handler.post(scrollRunnable);

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int selectedPosition) {
            AppLogger.info(tag, "selectedPosition : " + selectedPosition);
            // The page reloads its lessons every time it is selected, and it also takes over the
            // header scrolling.
            LessonListFragment curFragment = lessonFragments.get(selectedPosition);
            subjectRadioButtons.get(selectedPosition).setChecked(true);
            curFragment.loadLessons();

            scrollSubjectTab(selectedPosition);
            headerScrollView.setListViewHandler(curFragment);

        }

    };

    // 每次进入界面或者回到界面都要去检查一下运营接口信息，以获取轮播图图片
    private void checkOperation() {
        AppLogger.info(tag, "checkOperation");
        // Phase 3 actions come from the manager's cache; they are redrawn when forced or changed,
        // then fetched when absent, empty or stale.
        List<OperationAction> actions = OperationActionManager.getInstance()
                .getActionsByPhase(3);
        if (needRefresh || UplusUtils.isOperationActionsChanged(operationActions, actions)) {
            needRefresh = false;
            showOperations(actions);
        }
        // The null and empty checks short-circuit before needsOperationUpdate, which would fail on
        // null.
        if (actions == null || actions.size() == 0 || needsOperationUpdate(actions)) {
            requestOperation();
        }
    }

    private boolean needsOperationUpdate(List<OperationAction> actions) {
        for (OperationAction action : actions) {
            if (action.needUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null actions change nothing; an empty list, or a null first bitmap, hides the slideshow and
     * collapses the header.
     */
    private void showOperations(final List<OperationAction> actions) {
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        final List<String> clientBanners = new ArrayList<String>();
        final List<String> urlList = new ArrayList<String>();
        final List<String> operationIds = new ArrayList<String>();
        if (actions != null) {
            for (OperationAction action : actions) {
                bitmaps.add(action.getBannerImg());
                urlList.add(action.getLinkAddress());
                clientBanners.add(action.getClientBanner());
                operationIds.add(action.getActivityId());
            }
            if (bitmaps.size() == 0 || (bitmaps.size() > 0 && bitmaps.get(0) == null)) {
                headerScrollView.setHeaderHeight(0);
                operationSlideShow.setVisibility(View.GONE);
                return;
            } else {
                operationSlideShow.setVisibility(View.VISIBLE);

                // Integer arithmetic on the first banner only. For example, screenWidth 720 with
                // a 640x200 bitmap gives 720 * 200 / 640 = 225.
                int targetHeight = AppConfig.screenWidth * bitmaps.get(0).getHeight()
                        / bitmaps.get(0).getWidth();
                // height follows the aspect ratio of the first banner
                operationSlideShow.getLayoutParams().height = targetHeight;
                operationSlideShow.setImageUrls(clientBanners);
                operationSlideShow.startAutoScroll();
                // All four lists are filled in the same order as actions, so click index i maps to
                // the link of action i.
                operationSlideShow.setOnViewPagerItemClick(new SlideShowView.ItemClickListener() {

                    @Override
                    public void onItemClick(int i) {
                        if (actions != null) {
                            ActivityNavigator.showMessage(getActivity(), urlList.get(i));
                        }
                    }
                });
                headerScrollView.setHeaderHeight(targetHeight);
            }
        }
    }

    private void requestOperation() {
        AppLogger.debug(tag, "getOperation");
        if (operationRequesting) {
            return;
        }
        operationRequesting = true;
        try {
            // 请求服务端给的运营接口数据
            OnResponseListener listener = new OnResponseListener() {
                @Override
                public void onResponse(NetResponse response) {
                    // The flag is cleared before the success check, so a failed response still
                    // allows the next request.
                    operationRequesting = false;
                    if (NetResponse.isSucess(response)) {
                        List<OperationAction> actions = OperationActionManager.getInstance()
                                .getActionsByPhase(3);
                        // isAdded blocks UI work after the fragment is detached, and
                        // operationActions is left as it was, so the change is seen again on the
                        // next check.
                        if (UplusUtils.isOperationActionsChanged(operationActions, actions)
                                && isAdded()) {
                            showOperations(actions);
                            operationActions = actions;
                        }
                    }
                }
            };
            OperationActionManager.getInstance().requestActions(listener, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Forces checkOperation to redraw the banners after the fragment is attached again.
        needRefresh = true;
    }
}
