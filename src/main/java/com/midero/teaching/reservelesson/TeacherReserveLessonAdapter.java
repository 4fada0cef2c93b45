/*
 * Fills the teacher's list of reserved lessons: each row shows the student's avatar, name, grade
 * and city, the lesson's time range, a promotion tag, and a block whose look depends on the lesson
 * state (1 planned, 2 ready, 3 completed, 4 cancelled). Binding row 0 posts a delayed task that
 * asks TipManager for a chat tip anchored on that row's chat icon; the shared Handler, task,
 * anchor and tipPopup fields tie this to hidePopup, which cancels and dismisses it. Arrow clicks
 * reach the adapter's own onClick through a position tag and open a report menu, and taps on the
 * start text of a completed lesson open its playback.
 */
package com.midero.teaching.reservelesson;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.midero.constants.Constants;
import com.midero.NetworkUtils;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.reservelesson.activity.ReserveLessonPlayBackActivity;
import com.midero.teaching.reservelesson.activity.StudentReservePlayBackListActivity;
import com.midero.teaching.reservelesson.activity.TeacherReportStudentActivity;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.TitleListPopup;
import com.midero.uplus.widget.ViewFinder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;

/**
 * 约课列表adapter
 */
public class TeacherReserveLessonAdapter extends BaseAdapter implements
        View.OnClickListener {
    private List<ReserveLessonInfo> lessons;
    private Activity activity;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = UplusUtils.getAvatarOptions(false);

    /**
     * Rebuilt on every arrow click, so it only refers to the most recently opened report menu.
     */
    private TitleListPopup reportPopup;
    /**
     * Created with the adapter, so the tip task runs on the looper of the thread that built the
     * adapter.
     */
    private Handler handler = new Handler();
    /**
     * Last tip popup that TipManager returned; kept so hidePopup can dismiss it.
     */
    private PopupWindow tipPopup;
    private Runnable showPopupTask = new Runnable() {

        // Reads chatAnchorView when it runs, 800 ms after posting, so it anchors on whichever chat
        // icon row 0 bound most recently; TipManager decides whether anything is shown.
        @Override
        public void run() {
            PopupWindow pw = null;
            AppPreferences preferences = new AppPreferences(activity);
            if (chatAnchorView != null) {
                pw = TipManager.getInstance().showReserveChatTipIfNeeded(
                        chatAnchorView);
            }
            // A null result leaves any earlier popup in place, so hidePopup can still dismiss it.
            if (pw != null) {
                tipPopup = pw;
            }
        }
    };
    /**
     * Chat icon of row 0, set in getView and read by showPopupTask.
     */
    private View chatAnchorView;

    public TeacherReserveLessonAdapter(List<ReserveLessonInfo> lessons,
                                 Activity activity) {
        super();
        this.lessons = lessons;
        this.activity = activity;
    }

    public void setLessons(List<ReserveLessonInfo> lessons) {
        this.lessons = lessons;
    }

    @Override
    public int getCount() {
        // Calls size() directly, so lessons must not be null while the list is shown.
        return lessons.size();
    }

    @Override
    public Object getItem(int position) {
        return lessons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full; its views are fetched through
        // ViewFinder.findCachedView on each bind rather than through a holder.
        View itemView = null;
        if (convertView == null) {
            itemView = LayoutInflater.from(activity).inflate(
                    R.layout.teacher_my_reserve_lesson_list_item, parent, false);
        } else {
            itemView = convertView;
        }
        TextView tvStart = ViewFinder.findCachedView(R.id.start_tutor,
                itemView);
        TextView tvStudentInfo = ViewFinder.findCachedView(
                R.id.date_course_desc_tv, itemView);
        TextView tvDescTime = ViewFinder.findCachedView(R.id.other_desc_tv,
                itemView);
        TextView tvLessonTime = ViewFinder.findCachedView(
                R.id.date_course_time_tv, itemView);

        TextView tvSmallTip = ViewFinder.findCachedView(R.id.tip1_tv, itemView);

        TextView tvBottomTip = ViewFinder.findCachedView(R.id.tip2_tv,
                itemView);

        RatingBar rbFlowers = ViewFinder.findCachedView(R.id.flowers_rb,
                itemView);

        View storeRl = ViewFinder.findCachedView(R.id.tips_rl, itemView);

        ImageView ivArrow = ViewFinder.findCachedView(R.id.arrow_iv, itemView);
        ImageView imgHead = ViewFinder.findCachedView(R.id.head_img, itemView);

        //促销标记
        TextView promotionMothTv = ViewFinder.findCachedView(
                R.id.promotion_moth_tv, itemView);

        ImageView imgChat = ViewFinder.findCachedView(R.id.to_message_chat_iv,
                itemView);
        final ReserveLessonInfo lesson = lessons.get(position);

        // Each bind of row 0 posts another tip task 800 ms later; binding any other row hides the
        // tip, but only once a popup has been recorded, so a task posted before that still runs.
        if (position == 0) {
            chatAnchorView = imgChat;
            handler.postDelayed(showPopupTask, 800);
        } else {
            if (tipPopup != null) {
                hidePopup();
            }
        }
        imgChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Statistics.getInstance().trackEvent(2404,
                        "教师端——我的约课列表或约课历史");
                ActivityNavigator.openMessageChat((Context) activity,
                        lesson.getContactId());
            }
        });

        // The student info is used without a null check, so each lesson needs one.
        UserInfo studentShortInfo = lesson.getStudentShortInfo();
        imageLoader.displayImage(studentShortInfo.getHeadPortraitUrl(), imgHead,
                imageOptions);
        String grade = studentShortInfo.getGrade();
        // A null city is replaced with an empty string in the model itself, so the change stays
        // for later binds and the description never shows null for the city.
        if (studentShortInfo.getCity() == null) {
            studentShortInfo.setCity("");
        }
        tvStudentInfo.setText(studentShortInfo.getUserName());

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The description is grade, a tab, city and a trailing space.
        builder.append(grade + "\t" + studentShortInfo.getCity() + " ");
        // The promotion tag is shown or hidden on every bind so a recycled row keeps no tag from
        // another lesson.
        if (lesson.isPromotionLesson()) {
            //促销
            promotionMothTv.setVisibility(View.VISIBLE);
            promotionMothTv.setText(activity.getString(R.string.reserve_promotion_moth, lesson.getPromotionMoth()));
        } else {
            promotionMothTv.setVisibility(View.GONE);
        }
        tvDescTime.setText(builder);

        tvLessonTime.setText(UplusUtils.formatDateTimeRange(
                lesson.getBeginTime(), lesson.getEndTime()));
        // Defaults are reset before the switch because rows are recycled: tip area shown, rating
        // hidden, small tip gray on transparent and empty, bottom tip gone; only states 1 to 4
        // then set the arrow and the start text.
        storeRl.setVisibility(View.VISIBLE);
        rbFlowers.setVisibility(View.INVISIBLE);

        tvSmallTip
                .setTextColor(ResourceCache.getColor(R.color.text_color_gray4));
        tvSmallTip
                .setBackgroundColor(ResourceCache.getColor(R.color.transparent));
        tvSmallTip.setText("");
        tvBottomTip.setVisibility(View.GONE);
        switch (lesson.getLessonState()) {
            case 1:
                // 计划
                ivArrow.setVisibility(View.GONE);
                tvStart.setBackgroundColor(ResourceCache
                        .getColor(R.color.transparent));
                tvStart.setTextColor(ResourceCache
                        .getColor(R.color.text_color_gray4));
                tvStart.setCompoundDrawables(null, null, null, null);
                tvStart.setVisibility(View.INVISIBLE);
                tvSmallTip.setText("");
                // The countdown applies only before the lesson begins; once the begin time has
                // passed, the tip area stays visible with an empty tip.
                if (lesson.getBeginTime() > ClockTimer.getClockMillis()) {
                    long beginTime = lesson.getBeginTime();
                    // Example: a lesson 20 minutes away gives an offset of 1,200,000 ms, within
                    // the 1,800,000 ms half hour, so the badge and a countdown built from 1200
                    // seconds appear; 45 minutes away gives 2,700,000 ms and hides the tip area.
                    long offset = beginTime - ClockTimer.getClockMillis();
                    long openSnoonInfo = 1000 * 60 * 30;
                    if (offset > 0 && offset <= openSnoonInfo) {// 开课前半小时
                        // The millisecond difference is cast to int before dividing by 1000;
                        // within this half-hour branch it stays at or below 1,800,000, which fits
                        // an int.
                        String num = TimeFormatter.getInstance()
                                .formatHoursMinutesRounded(
                                        (int) (lesson.getBeginTime() - ClockTimer
                                                .getClockMillis()) / 1000);
                        tvSmallTip.setText(ResourceCache
                                .getString(R.string.lesson_coming));
                        tvSmallTip.setTextColor(ResourceCache
                                .getColor(R.color.white));
                        tvSmallTip
                                .setBackgroundDrawable(ResourceCache
                                        .getCachedDrawable(R.drawable.red_open_class_soon_bg));
                        tvBottomTip.setText(activity.getString(
                                R.string.lesson_list_count_down, num));
                        tvBottomTip.setTextColor(ResourceCache
                                .getColor(R.color.orange));
                        tvBottomTip.setVisibility(View.VISIBLE);
                    } else {
                        storeRl.setVisibility(View.GONE);
                    }
                }
                break;
            // The ready state shows only the red call tip; the start text is hidden.
            case 2:
                //准备上课
                ivArrow.setVisibility(View.GONE);
                tvStart.setVisibility(View.INVISIBLE);
                tvSmallTip.setTextColor(ResourceCache
                        .getColor(R.color.red_color2));
                tvSmallTip.setText(ResourceCache
                        .getString(R.string.lesson_ready_call_tip));
                break;
            // The completed state shows the flower rating and the arrow, and the start text
            // reflects playback: expired, not yet uploaded, or playable with a play icon.
            case 3:
                // 完成
                ivArrow.setVisibility(View.VISIBLE);
                tvStart.setVisibility(View.VISIBLE);
                tvStart.setText(ResourceCache.getString(R.string.lesson_over));
                tvStart.setTextColor(ResourceCache.getColor(R.color.text_color2));
                rbFlowers.setRating(lesson.getFlowerCount());
                rbFlowers.setVisibility(View.VISIBLE);
                if (!lesson.getOverdue()) {
                    if (lesson.getPlayBackList() == null
                            || lesson.getPlayBackList().size() <= 0) { // 未上传
                        tvStart.setBackgroundColor(ResourceCache
                                .getColor(R.color.transparent));
                        // Clearing the compound drawables removes a play icon that a recycled row
                        // may still carry.
                        tvStart.setCompoundDrawables(null, null, null, null);
                        tvStart.setTextColor(ResourceCache
                                .getColor(R.color.text_color_gray4));
                        tvStart.setText(ResourceCache
                                .getString(R.string.lesson_no_uploading));
                    } else {
                        tvStart.setBackgroundColor(ResourceCache
                                .getColor(R.color.transparent));
                        // A play icon and a green pressable text color mark the text as tappable;
                        // the matching tap is handled in the start-text listener below.
                        tvStart.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.selector_play_small, 0, 0, 0);
                        tvStart.setCompoundDrawablePadding(UplusUtils
                                .dpToPx(activity, 5));
                        tvStart.setTextColor(UplusUtils
                                .createTextColorStateList(activity
                                                .getResources().getColor(
                                                        R.color.app_green),
                                        activity.getResources().getColor(
                                                R.color.text_color1_press),
                                        activity.getResources().getColor(
                                                R.color.text_color1_press),
                                        activity.getResources()
                                                .getColor(
                                                        R.color.general_text_color_white_disable)));
                        tvStart.setText(ResourceCache
                                .getString(R.string.lesson_end));
                    }
                } else {// 课程回放过期
                    tvStart.setBackgroundColor(ResourceCache
                            .getColor(R.color.transparent));
                    tvStart.setCompoundDrawables(null, null, null, null);
                    tvStart.setTextColor(ResourceCache
                            .getColor(R.color.text_color_gray4));
                    tvStart.setText(ResourceCache
                            .getString(R.string.reserve_play_back_overdue));
                }
                break;
            // The cancelled state shows the cancel text and puts the lesson's cancel reason in the
            // small tip.
            case 4:
                ivArrow.setVisibility(View.VISIBLE);
                tvStart.setBackgroundColor(ResourceCache
                        .getColor(R.color.transparent));
                tvStart.setTextColor(ResourceCache
                        .getColor(R.color.text_color_gray4));
                tvStart.setCompoundDrawables(null, null, null, null);
                tvStart.setVisibility(View.VISIBLE);
                tvStart.setText(ResourceCache.getString(R.string.lesson_cancel));
                tvStart.setTextColor(ResourceCache
                        .getColor(R.color.text_color_gray4));
                tvSmallTip.setTextColor(ResourceCache
                        .getColor(R.color.text_color_gray4));
                tvSmallTip.setText(lesson.getCancelReason()); // 取消课程的原因
                break;
        }
        // onClick reads this position tag to find the lesson, so it must be reset on each bind.
        ivArrow.setTag(position);
        ivArrow.setOnClickListener(this);
        // Tapping chat hides any tip first, logs statistics event 2404, then opens a chat with the
        // lesson's contact id.
        imgChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tipPopup != null) {
                    hidePopup();
                }
                Statistics.getInstance().trackEvent(2404,
                        "教师端——我的约课列表或约课历史");
                ActivityNavigator.openMessageChat((Context) activity,
                        lesson.getContactId());
            }
        });
        // Only a completed lesson acts on a tap: if not expired, several playbacks open the
        // playback list, one opens the player for its URL, and an empty list does nothing; an
        // expired lesson shows a toast, and other states ignore the tap.
        tvStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.start_tutor:
                        switch (lesson.getLessonState()) {
                            case 3:
                                if (!lesson.getOverdue()) {
                                    if (!UplusUtils.isCollectionEmpty(lesson.getPlayBackList())) {
                                        if (lesson.getPlayBackList().size() > 1) {
                                            Intent intent = new Intent(activity, StudentReservePlayBackListActivity.class);
                                            // The whole playback list travels as an intent extra
                                            // under play_back_list.
                                            intent.putExtra("play_back_list", lesson.getPlayBackList());
                                            activity.startActivity(intent);
                                        } else {
                                            // Network type -1 is treated as no connection, so the
                                            // player is not opened and a toast explains why.
                                            if (NetworkUtils.getNetworkType(activity) != -1) {
                                                Intent intent = new Intent(activity, ReserveLessonPlayBackActivity.class);
                                                intent.putExtra("URL", lesson.getPlayBackList().get(0).getUrl());
                                                activity.startActivity(intent);
                                            } else {
                                                UplusUtils.showCenterToast(ResourceCache
                                                        .getString(R.string.net_disconnected_cant_play));
                                            }
                                        }
                                    }
                                    break;
                                } else {
                                    UplusUtils.showCenterToast(activity.getResources().getString(R.string.reserve_lesson_play_back_overdue));
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return itemView;
    }

    @Override
    public void onClick(View view) {
        // The position comes from the tag set in getView; a view without an Integer tag would
        // throw here.
        final int position = (Integer) view.getTag();
        lessons.get(position).getId();

        switch (view.getId()) {
            case R.id.arrow_iv:
                // The width comes from a dimension resource passed through UplusUtils.pxToDp.
                int popupWidth = UplusUtils.pxToDp(activity, activity
                        .getResources().getDimension(
                                R.dimen.popupwindow_red_with));

                // A new single-item menu is built per click; its listener is attached after show
                // and fires for that one item.
                reportPopup = new TitleListPopup(activity, popupWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                reportPopup.setDropDownMode(false);

                reportPopup.addItem(reportPopup.new MenuItem(null, ResourceCache
                        .getString(R.string.student_tutor_over_report)));

                reportPopup.show(view);
                reportPopup
                        .setOnItemClickListener(new TitleListPopup.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(TitleListPopup.MenuItem menuItem,
                                                     int index) {
                                Intent intent = new Intent(activity,
                                        TeacherReportStudentActivity.class);
                                // The lesson is cast to Serializable for the extra, so
                                // ReserveLessonInfo must implement it or the cast throws at click
                                // time.
                                intent.putExtra(
                                        Constants.IntentExtras.reportReserveLessonInfo,
                                        (Serializable) lessons.get(position));
                                activity.startActivity(intent);
                            }
                        });
                break;
        }
    }


    /**
     * Removes any pending tip task and dismisses the recorded popup; tipPopup keeps its reference
     * afterwards, so later binds of other rows call this again.
     */
    public void hidePopup() {
        handler.removeCallbacks(showPopupTask);
        if (tipPopup != null) {
            tipPopup.dismiss();
        }
    }
}
