/*
 * Binds a list of LessonItemBean objects to list rows, using one of two row layouts chosen by the
 * lessonType string passed at construction. getView builds or reuses a LessonViewHolder, then
 * fills it in one of two ways. The published path shows price, buyer and seat counts and sold-out,
 * free, bought or status labels. Any other type takes the my-lesson path, which shows a status or
 * countdown label and one multi-purpose button that can open the classroom or the playback screen.
 * Row taps, and the moment a lesson reaches its start time, are passed out through the optional
 * EventReporter set by setListener. The list can be swapped with or without a notify.
 */
package com.midero.teaching.livelesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.livelesson.activity.LiveLessonClassRoomActivity;
import com.midero.teaching.livelesson.activity.LiveLessonPlayBackActivity;
import com.midero.uplus.fragment.EventReporter;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.widget.EllipsizingTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveLessonAdapter extends BaseAdapter
{
    /**
     * Compared against lessonType; any value other than publishedLessonType selects the my-lesson
     * layout and binding path.
     */
    public static String myLessonType = "my_lesson_type";
    public static String publishedLessonType = "published_lesson_type";

    private final String logTag = LiveLessonAdapter.class.getName();
    
    /**
     * May be null, in which case getCount reports 0; no copy is made, so the caller's list is read
     * directly.
     */
    private List<LessonItemBean> lessons;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = UplusUtils.getAvatarOptions(false);
    private Context context;
    private EventReporter listener;
    /**
     * Fixed for the adapter's life and checked on every bind. Views inflated for one type hold
     * only that type's holder fields, so the adapter must not be shared between the two list
     * kinds.
     */
    private String lessonType;

    public LiveLessonAdapter(Context context, List<LessonItemBean> lessons, String lessonType)
    {
        super();
        this.lessons = lessons;
        this.context = context;
        this.lessonType = lessonType;
    }

    @Override
    public int getCount()
    {
        // Null is treated as empty so the list can be shown before data arrives.
        return (lessons == null) ? 0 : lessons.size();
    }

    /**
     * No bounds or null check: a position outside the list, or a null list, makes the List call
     * throw.
     */
    public LessonItemBean getLesson(int position)
    {
        return lessons.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        return getLesson(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change when setLessons replaces or reorders the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // Standard holder reuse: a new view is inflated and its children looked up once, then kept
        // in the tag. Recycled views come back through getTag with whatever state the previous
        // lesson left on them.
        LessonViewHolder viewHolder = null;
        if (view == null)
        {
            viewHolder = new LessonViewHolder();
            if (LiveLessonAdapter.publishedLessonType.equals(lessonType))
            {
                view = View.inflate(context, R.layout.lesson_list_item_published_lesson_layout, null);
            }
            else
            {
                view = View.inflate(context, R.layout.lesson_list_item_my_lesson_layout, null);
            }
            viewHolder.lessonNameTv = (EllipsizingTextView) view.findViewById(R.id.lesson_name_tv);
            viewHolder.lessonNameTv.setMaxLines(2);
            viewHolder.lessonNameTv.setEllipsizesStr("");
            viewHolder.dayDescTv = (TextView) view.findViewById(R.id.day_desc_tv);
            viewHolder.durTimeTv = (TextView) view.findViewById(R.id.dur_time_tv);
            viewHolder.headImg = (ImageView) view.findViewById(R.id.head_img);
            viewHolder.teacherDescTv = (TextView) view.findViewById(R.id.teacher_des_text);
            viewHolder.focusLogoView = view.findViewById(R.id.focus_logo_tv);

            // Only the fields for the current lessonType are looked up; the other type's holder
            // fields stay null.
            if (LiveLessonAdapter.publishedLessonType.equals(lessonType))
            {
                viewHolder.rmbTv = (TextView) view.findViewById(R.id.rmb_tv);
                viewHolder.priceOrInfoTipTv = (TextView) view.findViewById(R.id.price_or_infor_tip_tv);
                viewHolder.buyNumTv = (TextView) view.findViewById(R.id.buy_num_tv);
                viewHolder.planNumTv = (TextView) view.findViewById(R.id.plan_num_tv);
                viewHolder.onShowView = view.findViewById(R.id.on_show);
            }
            else
            {
                viewHolder.lessonStatusOrLeftTv = (TextView) view.findViewById(R.id.lesson_status_or_left_tv);
                viewHolder.openSoonTv = (TextView) view.findViewById(R.id.open_soon_tv);
                viewHolder.multiFunTv = (TextView) view.findViewById(R.id.multi_fun_tv);
            }
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (LessonViewHolder) view.getTag();
        }

        final LessonItemBean lesson = getLesson(position);

        // The published list gets formatTimeRange with its flag set, while the my-lesson list uses
        // formatTimeRangeSimple on the same start and end times.
        if (LiveLessonAdapter.publishedLessonType.equals(lessonType))
        {
            viewHolder.dayDescTv.setText(UplusUtils.formatTimeRange(lesson.getStartTime(), lesson.getEndTime(), true));
        }
        else
        {
            viewHolder.dayDescTv.setText(UplusUtils.formatTimeRangeSimple(lesson.getStartTime(), lesson.getEndTime()));
        }

        viewHolder.durTimeTv.setText(context.getString(R.string.lesson_dur, lesson.getTotalTime()));
        UserInfo user = lesson.getTeacherInfo();
        // The avatar, teacher name and focus marker are written only when teacher info is present.
        if(user!=null){
            imageLoader.displayImage(user.getHeadPortraitUrl(), viewHolder.headImg, displayOptions);
            // The display name is the teacher's last name followed by the teacher string resource.
            viewHolder.teacherDescTv.setText(user.getLastName() + context.getString(R.string.teacher));
            if (user.getIfBeenFocus())
            {
                viewHolder.focusLogoView.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.focusLogoView.setVisibility(View.GONE);
            }
        }

        // Published binding runs in layers, and later steps overwrite earlier ones. Counts come
        // first, then sold-out or free, then bought, and finally the status switch. Status 3
        // therefore wins over everything above it.
        if (LiveLessonAdapter.publishedLessonType.equals(lessonType))
        {
            viewHolder.lessonNameTv.setText(LiveLessonManager.buildGiftText(context, lesson.getLessonName(), lesson.getSubjectId(), lesson.getCourseCategory()));
            viewHolder.priceOrInfoTipTv.setText(NumberFormatUtils.formatTwoDecimals(lesson.getPrice()));
            
            // Both count labels are made visible first because a recycled row may have hidden
            // them; the checks below then hide each one again as needed.
            viewHolder.buyNumTv.setVisibility(View.VISIBLE);
            viewHolder.planNumTv.setVisibility(View.VISIBLE);
            // A zero or negative count hides the label. For example, payNum 12 shows the pay_num
            // string filled with "12".
            if(lesson.getPayNum()<=0){
                viewHolder.buyNumTv.setVisibility(View.GONE);
            }else{
                viewHolder.buyNumTv.setVisibility(View.VISIBLE);
                viewHolder.buyNumTv.setText(context.getString(R.string.pay_num, ""+lesson.getPayNum()));
            }
            
            if(lesson.getSits()<=0){
                viewHolder.planNumTv.setVisibility(View.GONE);
            }else{
                viewHolder.planNumTv.setVisibility(View.VISIBLE);
                viewHolder.planNumTv.setText(context.getString(R.string.limit_num, "" + lesson.getSits()));
            }

            // Size 22 and orange are restored on every bind because the sold-out, free, bought and
            // status-3 branches shrink the label to 17 and recolour it on reused views.
            viewHolder.priceOrInfoTipTv.setTextSize(22);
            viewHolder.priceOrInfoTipTv.setTextColor(context.getResources().getColor(R.color.orange));
            if(lesson.isSoldOut()){
                viewHolder.buyNumTv.setVisibility(View.GONE);
                viewHolder.planNumTv.setVisibility(View.GONE);
                viewHolder.priceOrInfoTipTv.setText(context.getString(R.string.sold_out));
                viewHolder.priceOrInfoTipTv.setTextColor(context.getResources().getColor(R.color.orange));
                viewHolder.priceOrInfoTipTv.setTextSize(17);
                viewHolder.rmbTv.setVisibility(View.GONE);
            }else{
                // Only reached when not sold out. A price of 0 or less replaces the formatted
                // number with the free_lesson text and hides the currency label.
                if(lesson.getPrice()<=0){
                    viewHolder.priceOrInfoTipTv.setText(context.getString(R.string.free_lesson));
                    viewHolder.priceOrInfoTipTv.setTextColor(context.getResources().getColor(R.color.orange));
                    viewHolder.priceOrInfoTipTv.setTextSize(17);
                    viewHolder.rmbTv.setVisibility(View.GONE);
                }else{
                    viewHolder.rmbTv.setVisibility(View.VISIBLE);
                }
            }
            // Checked after sold-out and price, so a bought lesson always shows has_buy in gray
            // even if it is also sold out or free.
            if(lesson.hasBought()){
                viewHolder.buyNumTv.setVisibility(View.GONE);
                viewHolder.planNumTv.setVisibility(View.GONE);
                viewHolder.priceOrInfoTipTv.setText(context.getString(R.string.has_buy));
                viewHolder.priceOrInfoTipTv.setTextColor(context.getResources().getColor(R.color.text_color_gray4));
                viewHolder.priceOrInfoTipTv.setTextSize(17);
                viewHolder.rmbTv.setVisibility(View.GONE);
            }
            // Each case sets the name's right margin explicitly, 20dp for status 2 and 0
            // otherwise, so a recycled row never keeps another row's margin. The cast assumes the
            // name view sits inside a LinearLayout; any other parent makes it throw
            // ClassCastException.
            switch (lesson.getLessonStatus())
            {
                case 2:
                {
                    viewHolder.onShowView.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) viewHolder.lessonNameTv.getLayoutParams();
                    lp1.rightMargin = UplusUtils.dpToPx(context, 20);
                    viewHolder.lessonNameTv.setLayoutParams(lp1);
                }
                    break;
                case 3:
                {
                    // Status 3 hides the counts and currency again and replaces the price with
                    // class_over. It runs last, so it also overrides the has_buy text.
                    viewHolder.buyNumTv.setVisibility(View.GONE);
                    viewHolder.planNumTv.setVisibility(View.GONE);
                    viewHolder.onShowView.setVisibility(View.GONE);
                    
                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) viewHolder.lessonNameTv.getLayoutParams();
                    lp1.rightMargin = UplusUtils.dpToPx(context, 0);
                    viewHolder.lessonNameTv.setLayoutParams(lp1);
                    
                    viewHolder.priceOrInfoTipTv.setText(context.getString(R.string.class_over));
                    viewHolder.priceOrInfoTipTv.setTextSize(17);
                    viewHolder.priceOrInfoTipTv.setTextColor(context.getResources().getColor(R.color.text_color_gray4));
                    viewHolder.rmbTv.setVisibility(View.GONE);
                }
                    break;
                default:
                {
                    viewHolder.onShowView.setVisibility(View.GONE);
                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) viewHolder.lessonNameTv.getLayoutParams();
                    lp1.rightMargin = UplusUtils.dpToPx(context, 0);
                    viewHolder.lessonNameTv.setLayoutParams(lp1);
                }
                    break;
            }
        }
        else
        {
            // The button starts hidden on every bind; only the join or replay branch below shows
            // it again.
            viewHolder.multiFunTv.setVisibility(View.GONE);
            viewHolder.lessonNameTv.setText(lesson.getLessonName());
            // For status 1 the label depends on time left until start, measured with ClockTimer
            // rather than the system clock.
            if(lesson.getLessonStatus() == 1){
                long currTime = ClockTimer.getClockMillis();
                long left = lesson.getStartTime() - currTime;
                boolean toRefreshList = false;
                // A countdown appears only when the start lies ahead but within
                // REFRESH_INTERVAL_MS. For example, left = 90,000 ms gives leftSec 90, which
                // formatHoursMinutes renders into the lesson_list_count_down text.
                if (left > 0 && left < LiveLessonManager.REFRESH_INTERVAL_MS)
                {
                    viewHolder.openSoonTv.setVisibility(View.VISIBLE);
                    int leftSec = (int) left / 1000;
                    String leftStr = TimeFormatter.getInstance().formatHoursMinutes(leftSec);
                    viewHolder.lessonStatusOrLeftTv.setText(context.getString(R.string.lesson_list_count_down, leftStr));
                    viewHolder.lessonStatusOrLeftTv.setTextColor(context.getResources().getColor(R.color.orange));
                }
                else
                {
                    // Within one second either side of the start time the row shows on_show and
                    // asks for a reload. Any other time, including a start already more than a
                    // second past while status is still 1, shows not_start in black.
                    if(Math.abs(left)<1000){
                        // the lesson is starting right now, so the list has to be reloaded
                        toRefreshList = true;
                        viewHolder.openSoonTv.setVisibility(View.GONE);
                        viewHolder.lessonStatusOrLeftTv.setText(context.getString(R.string.on_show));
                        viewHolder.lessonStatusOrLeftTv.setTextColor(context.getResources().getColor(R.color.red_color2));
                    }else{
                        viewHolder.openSoonTv.setVisibility(View.GONE);
                        viewHolder.lessonStatusOrLeftTv.setText(context.getString(R.string.not_start));
                        viewHolder.lessonStatusOrLeftTv.setTextColor(context.getResources().getColor(R.color.black));
                    }
                }
                // The reload request is only sent from inside getView. It depends on this row
                // being rebound during that one-second window, and nothing is sent when no
                // listener is set.
                if(toRefreshList && listener!=null){
                    listener.reportEvent("action_lesson_list_to_refresh", null);
                }
            }else{
                viewHolder.openSoonTv.setVisibility(View.GONE);
                // Status 2 shows on_show in red and status 3 shows class_over in gray. Any other
                // status leaves the label text and colour from the previous bind of this view.
                switch (lesson.getLessonStatus())
                {
                    case 2:
                    {
                        viewHolder.lessonStatusOrLeftTv.setText(context.getString(R.string.on_show));
                        viewHolder.lessonStatusOrLeftTv.setTextColor(context.getResources().getColor(R.color.red_color2));
                    }
                        break;

                    case 3:
                    {
                        viewHolder.lessonStatusOrLeftTv.setText(context.getString(R.string.class_over));
                        viewHolder.lessonStatusOrLeftTv.setTextColor(context.getResources().getColor(R.color.text_color_gray4));
                    }
                        break;
                    default:
                        break;
                }
            }
            
            // Join button: the lesson must be ready, not cancelled, and not at status 3.
            if (lesson.isReady() && (!lesson.isLessonCancelled()) && lesson.getLessonStatus() != 3)
            {
                viewHolder.multiFunTv.setVisibility(View.VISIBLE);
                // The play icon and transparent background from the replay branch are cleared
                // here, because either branch may have styled this recycled button before.
                viewHolder.multiFunTv.setCompoundDrawables(null, null, null, null);
                viewHolder.multiFunTv.setTextColor(ResourceCache.getColor(R.color.white));
                viewHolder.multiFunTv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_btn_bg));
                viewHolder.multiFunTv.setText(context.getResources().getString(R.string.join_in));
                viewHolder.multiFunTv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The same three conditions are checked again at tap time on the captured
                        // lesson object, in case its fields changed after the row was bound.
                        if (lesson.isReady() && (!lesson.isLessonCancelled()) && lesson.getLessonStatus() != 3)
                        {
                            int type = NetworkUtils.getNetworkType(context);
                            // A network type of -1 shows a toast and does not open the classroom.
                            if (type == -1)
                            {
                                UplusUtils.showCenterToast(context.getResources().getString(R.string.no_net_work_cant_enter));
                            }
                            else
                            {
                                // The lesson is stored in the LiveLessonManager singleton and also
                                // passed as a Serializable extra under "curr_lesson" before the
                                // classroom activity starts.
                                LiveLessonManager.getInstance().setSelectedLesson(lesson);
                                Intent i = new Intent(context, LiveLessonClassRoomActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("curr_lesson", lesson);
                                i.putExtras(bundle);
                                context.startActivity(i);
                                Statistics.getInstance().trackEvent(2308, "直播课--我的课程列表");
                            }
                        }
                    }
                });
            }
            else
            {
                // Replay button: it is shown only when the lesson is not cancelled, its status is
                // 3 and its upload status is 3; every other combination hides it.
                if (lesson.isLessonCancelled() || lesson.getLessonStatus() != 3 || lesson.getUploadStatus() != 3)
                {
                    viewHolder.multiFunTv.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.multiFunTv.setVisibility(View.VISIBLE);
                    viewHolder.multiFunTv.setBackgroundColor(ResourceCache.getColor(R.color.transparent));
                    viewHolder.multiFunTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_play_small, 0, 0, 0);
                    viewHolder.multiFunTv.setCompoundDrawablePadding(UplusUtils.dpToPx(context, 5));
                    // The text colour is a state list built from four colours passed in order to
                    // createTextColorStateList, so the label changes colour in its pressed and
                    // disabled states.
                    viewHolder.multiFunTv.setTextColor(UplusUtils.createTextColorStateList(context.getResources().getColor(R.color.app_green),
                            context.getResources().getColor(R.color.text_color1_press),
                            context.getResources().getColor(R.color.text_color1_press),
                            context.getResources().getColor(R.color.general_text_color_white_disable)));
                    viewHolder.multiFunTv.setText(context.getResources().getString(R.string.lesson_end));
                    viewHolder.multiFunTv.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // Unlike the join handler, this handler does not check the lesson's
                            // conditions again at tap time. It gates only on the network type
                            // before opening playback with the same "curr_lesson" extra.
                            int type = NetworkUtils.getNetworkType(context);
                            if (type == -1)
                            {
                                UplusUtils.showCenterToast(context.getResources().getString(R.string.net_disconnected_cant_play));
                            }
                            else
                            {
                                Intent i = new Intent(context, LiveLessonPlayBackActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("curr_lesson", lesson);
                                i.putExtras(bundle);
                                context.startActivity(i);
                                Statistics.getInstance().trackEvent(2309, "直播课--我的课程列表");
                            }
                        }
                    });
                }
            }
        }

        // A new row click listener is set on every bind so it captures the current lesson. It
        // wraps the lesson in a map under "lesson", and the tap does nothing if no listener has
        // been set.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Map<String, Object> condition = new HashMap<String, Object>();
                condition.put("lesson", lesson);
                if(listener!=null){
                    listener.reportEvent("action_lesson_list_to_lesson_detail", condition);
                }
            }
        });
        return view;
    }

    /**
     * Adds no members; all view fields come from BaseLessonViewHolder.
     */
    private class LessonViewHolder extends BaseLessonViewHolder
    {
    }

    /**
     * Replaces the list by reference and redraws at once.
     */
    public void setLessons(List<LessonItemBean> lessons)
    {
        this.lessons = lessons;
        this.notifyDataSetChanged();
    }

    public void setListener(EventReporter listener)
    {
        this.listener = listener;
    }

    /**
     * Swaps the list without notifying, so the caller must call notifyDataSetChanged before the
     * list view next lays out. Until then, getCount and the rows already on screen can disagree.
     */
    public void setLessonsWithoutNotify(List<LessonItemBean> lessonItemBeans)
    {
        this.lessons = lessonItemBeans;
    }
}
