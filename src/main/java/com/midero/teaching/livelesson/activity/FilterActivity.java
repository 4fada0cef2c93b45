/*
 * Lets the user pick a phase, a sort order and a teacher source for the live lesson list, and
 * stores the choice in the shared filter object held by LiveLessonManager. On creation the views
 * are looked up, the current filter is fetched with getOrCreateCurrentLesson, and each radio group
 * is checked to match its stored numeric code. Changing a selection writes nothing. Only the
 * confirm button maps the checked buttons back to codes, logs one statistics event per group,
 * hands the object back through setCurrentLesson and closes the screen. The back button calls
 * onBackPressed and skips these writes.
 */
package com.midero.teaching.livelesson.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.livelesson.LiveLessonManager;

public class FilterActivity extends BaseActivity implements View.OnClickListener {

    private RadioGroup phaseRg;
    private RadioGroup sortTypeRg;
    private RadioGroup teacherTypeRg;
    private TextView confirmTv;
    private ImageView backView;
    /**
     * Filter state shared with LiveLessonManager. It is read once when the screen opens and
     * written only when the confirm button is handled.
     */
    private LessonItemBean filterConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.lesson_filter_activity);
        initViews();
        loadFilterConfig();
        super.onCreate(savedInstanceState);
    }

    private void initViews() {
        phaseRg = (RadioGroup)findViewById(R.id.phase_rg);
        sortTypeRg = (RadioGroup)findViewById(R.id.sort_type_rg);
        teacherTypeRg = (RadioGroup)findViewById(R.id.teacher_type_rg);
        confirmTv = (TextView)findViewById(R.id.confirm_tv);
        backView = (ImageView)findViewById(R.id.back_view);
        confirmTv.setOnClickListener(this);
        backView.setOnClickListener(this);
    }

    private void loadFilterConfig() {
        filterConfig = LiveLessonManager.getInstance().getOrCreateCurrentLesson();
        // Must run after initViews, because checking radio buttons needs the groups already found
        // in the layout.
        checkFilterOptions();
    }

    private void checkFilterOptions() {
        // Codes 0, 140, 141 and 142 each check one phase button. Any other code checks nothing
        // here, so the group keeps whatever the layout checked.
        switch (filterConfig.getPhaseId()) {
            case 0:
                phaseRg.check(R.id.all);
                break;
            case 140:
                phaseRg.check(R.id.primary_rb);
                break;
            case 141:
                phaseRg.check(R.id.junior_rb);
                break;
            case 142:
                phaseRg.check(R.id.senior_rb);
                break;

            default:
                break;
        }
        // Codes 1 to 4 are restored. Any other value leaves the sort group as the layout set it.
        switch (filterConfig.getSortType()) {
            case 1:
                sortTypeRg.check(R.id.open_soon_rb);
                break;
            case 2:
                sortTypeRg.check(R.id.hot_lesson_rb);
                break;
            case 3:
                sortTypeRg.check(R.id.h_to_l_price_rb);
                break;
            case 4:
                sortTypeRg.check(R.id.l_to_h_price_rb);
                break;

            default:
                break;
        }
        switch (filterConfig.getLessonSource()) {
            case 1:
                teacherTypeRg.check(R.id.all_teacher_rb);
                break;
            case 2:
                teacherTypeRg.check(R.id.focused_teacher_rb);
                break;

            // Unknown sources fall back to the all-teachers button, so this group always has a
            // checked button. Confirming without touching it writes source 1.
            default:
                teacherTypeRg.check(R.id.all_teacher_rb);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;
            case R.id.confirm_tv:
                // Each group maps its checked button back to the same codes used when restoring,
                // and logs event 2302, 2304 or 2303 with the chosen label. If a group has nothing
                // checked, getCheckedRadioButtonId returns -1, which falls to default and leaves
                // the stored field untouched.
                switch (phaseRg.getCheckedRadioButtonId()) {
                    case R.id.all:
                        filterConfig.setPhaseId(0);
                        Statistics.getInstance().trackEvent(2302, "全部");
                        break;
                    case R.id.primary_rb:
                        filterConfig.setPhaseId(140);
                        Statistics.getInstance().trackEvent(2302, "小学");
                        break;
                    case R.id.junior_rb:
                        filterConfig.setPhaseId(141);
                        Statistics.getInstance().trackEvent(2302, "初中");
                        break;
                    case R.id.senior_rb:
                        filterConfig.setPhaseId(142);
                        Statistics.getInstance().trackEvent(2302, "高中");
                        break;

                    default:
                        break;
                }

                switch (teacherTypeRg.getCheckedRadioButtonId()) {
                    case R.id.all_teacher_rb:
                        filterConfig.setLessonSource(1);
                        Statistics.getInstance().trackEvent(2304, "全部老师");
                        break;
                    case R.id.focused_teacher_rb:
                        filterConfig.setLessonSource(2);
                        Statistics.getInstance().trackEvent(2304, "我关注的老师");
                        break;

                    default:
                        break;
                }

                switch (sortTypeRg.getCheckedRadioButtonId()) {
                    case R.id.latest_on_sale_rb:
                        filterConfig.setSortType(5);
                        Statistics.getInstance().trackEvent(2303, "最新上架");
                        break;
                    case R.id.open_soon_rb:
                        filterConfig.setSortType(1);
                        Statistics.getInstance().trackEvent(2303, "即将开课");
                        break;
                    case R.id.hot_lesson_rb:
                        filterConfig.setSortType(2);
                        Statistics.getInstance().trackEvent(2303, "热销课程");
                        break;
                    case R.id.h_to_l_price_rb:
                        filterConfig.setSortType(3);
                        Statistics.getInstance().trackEvent(2303, "价格从高到低");
                        break;
                    case R.id.l_to_h_price_rb:
                        filterConfig.setSortType(4);
                        Statistics.getInstance().trackEvent(2303, "价格从低到高");
                        break;

                    default:
                        break;
                }
                // The filter is stored in the manager before finish, so it is already there when
                // this screen closes.
                LiveLessonManager.getInstance().setCurrentLesson(filterConfig);
                finish();
                break;

            default:
                break;
        }
        // Every click, back and confirm included, is also passed to the base class onClick.
        super.onClick(v);
    }


}
