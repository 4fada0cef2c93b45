/*
 * Feeds a list of teacher `UserInfo` records into rows built from one of three layouts, chosen by
 * `mode`. Each row shows an avatar, name, subject, score, call count, tags and, in mode 2,
 * promotion prices. Click handlers are rebound on every `getView`: in mode 2 the row buys a
 * reserved lesson and the avatar opens teacher details. In the other modes the row opens teacher
 * details and the status view reports an item-click event, shows the free-listen dialog or a
 * toast, or starts a purchase. `mode`, `currentUser` and `xmppConnected` are shared across rows,
 * so call `setMode` or `refreshCurrentUser` before `notifyDataSetChanged` to make rebinding pick
 * up the change.
 */
package com.midero.teaching.teacher;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.manager.XmppManager;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.TeacherInfoActivity;
import com.midero.teaching.reservelesson.activity.StudentBuyReserveLessonActivity;
import com.midero.uplus.fragment.EventReporter;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.FreeListenDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherListAdapter2 extends BaseAdapter {
    private Context context;
    private List<UserInfo> users;
    private String ageText;
    private String teacherText;
    private EventReporter actionListener;
    /**
     * One image loader and one set of avatar display options serve every row.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = UplusUtils
            .getAvatarOptions(false);
    private UserInfo currentUser;
    private static final String TAG = TeacherListAdapter2.class.getSimpleName();
    private FreeListenDialog reserveDialog;
    private int lastMode = 0;
    /**
     * The values 0, 1 and 2 select the three row layouts in `getView`. The value also decides
     * which widgets are shown and which click handlers are bound.
     */
    private int mode = 0;
    /**
     * Snapshot taken at construction and refreshed in `notifyDataSetChanged`; while it is false,
     * every teacher's presence is treated as 0, which maps to the away icon.
     */
    public boolean xmppConnected = XmppManager.getInstance().isConnected();

    /**
     * The two strings are resolved once here, and the current user is read once; the list
     * reference is stored as given, so later edits to that list appear after
     * `notifyDataSetChanged`.
     */
    public TeacherListAdapter2(Context context, List<UserInfo> users) {
        this.context = context;
        this.users = users;
        ageText = context.getString(R.string.teaching_age);
        teacherText = context.getString(R.string.teacher);
        currentUser = UserInfoManager.getInstance().getUserInfo();
        setupViews();
        AppLogger.debug(TAG, "TeacherListAdapter " + "isXmppConnected:" + xmppConnected);
    }

    /**
     * Only the field is set; rows switch layout on their next `getView`, where a recycled row
     * whose holder has another `layoutMode` is re-inflated.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The free-listen tag and the status click branch both read `currentUser.getTrial()`, so call
     * this after the login user changes and before rebinding.
     */
    public void refreshCurrentUser() {
        currentUser = UserInfoManager.getInstance().getUserInfo();
    }

    private void setupViews() {

    }

    /**
     * A null list is allowed and makes `getCount` return 0.
     */
    public void setUsers(List<UserInfo> users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        if (users == null) {
            return 0;
        } else {
            return users.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order and not the teacher.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewCache = null;
        View targetView = null;
        final UserInfo userInfo = (UserInfo) getItem(position);
        // Rows are inflated fresh when there is nothing to recycle or when the recycled row was
        // inflated for another mode, because each mode uses a different layout and a different
        // set of holder fields.
        if (convertView == null || ((ViewHolder) convertView.getTag()).layoutMode != mode) {
            switch (mode) {
                case 0:
                    targetView = LayoutInflater.from(context).inflate(
                            R.layout.teacher_list_item_layout, null);
                    break;
                case 1:
                    targetView = LayoutInflater.from(context).inflate(
                            R.layout.teacher_list_item_reserve_layout, null);
                    break;
                case 2:
                    targetView = LayoutInflater.from(context).inflate(
                            R.layout.teacher_list_item_new_reserve_user_layout, null);
                    break;
            }
            // The holder gets the views common to all layouts; only the mode-2 layout has the
            // promotion views looked up below.
            viewCache = createViewHolder(targetView);
            viewCache.layoutMode = mode;
            if (mode == 2) {
                viewCache.promotionLayout = targetView.findViewById(R.id.promotion_ll);
                viewCache.noPromotionLayout = targetView.findViewById(R.id.no_promotion_ll);
                viewCache.promotionPriceText = (TextView) targetView.findViewById(R.id.promotion_price_tv);
                viewCache.originalPriceText = (TextView) targetView.findViewById(R.id.original_price_tv);
                viewCache.originalPrice2Text = (TextView) targetView.findViewById(R.id.original_price2_tv);
            }
            targetView.setTag(viewCache);
        } else {
            targetView = convertView;
            viewCache = (ViewHolder) targetView.getTag();
        }
        // Every bound property is set in both branches, because a recycled row may still show the
        // previous teacher's state.
        if (userInfo.getIfBeenFocus()) {
            viewCache.focusLogoText.setVisibility(View.VISIBLE);
        } else {
            viewCache.focusLogoText.setVisibility(View.GONE);
        }
        int reserveFlag = userInfo.getReserveTeacher();
        // The reserve logo appears only in mode 0, and only for teachers whose reserve flag equals
        // 1.
        if (mode == 0 && reserveFlag == 1) {
            viewCache.reserveLogo.setVisibility(View.VISIBLE);
        } else {
            viewCache.reserveLogo.setVisibility(View.GONE);
        }
        if (userInfo.isCustomerService()) {//客服显示客服logo
            viewCache.freeTagImage.setVisibility(View.VISIBLE);
            viewCache.freeTagImage.setImageDrawable(ResourceCache.getCachedDrawable(R.drawable.customer_service));
        } else {
            //体验课程现在客服不参与
            if (currentUser.getTrial() == 1 && userInfo.getExpStatus() == 1) {

                //当前用户当前老师关于当前用户为体验课
                viewCache.freeTagImage.setVisibility(View.VISIBLE);
                // The tag shows only when the current user's trial value is 1 and this teacher's
                // exp status is 1.
                viewCache
                        .freeTagImage
                        .setImageDrawable(ResourceCache
                                .getCachedDrawable(R.drawable.free_listen_tag));
            } else {
                // `INVISIBLE` keeps the tag's space in the layout, whereas `GONE` would remove it.
                viewCache.freeTagImage.setVisibility(View.INVISIBLE);
            }
        }
        // Customer-service rows show a fixed subject string and the full user name. Teacher rows
        // show stage name plus subject name, and last name plus the teacher suffix. The age text
        // and divider are hidden in both cases.
        if (userInfo.isCustomerService()) {
            viewCache.teachingAgeText.setVisibility(View.INVISIBLE);
            viewCache.subjectText.setText(ResourceCache.getString(R.string.customer_service_subject));
            viewCache.nameText.setText(userInfo.getUserName());
            viewCache.verticalDivider.setVisibility(View.GONE);
        } else {
            viewCache.verticalDivider.setVisibility(View.GONE);
            viewCache.teachingAgeText.setVisibility(View.INVISIBLE);
            String subject = UplusUtils.getSchoolStageName(userInfo
                    .getStudyPhase())
                    + UplusUtils.getSubjectName(userInfo
                    .getTeachingSubject());
            viewCache.subjectText.setText(subject);
            viewCache.nameText.setText(userInfo.getLastName() + teacherText);

        }

        imageLoader.displayImage(userInfo.getHeadPortraitUrl(),
                viewCache.headImage, displayOptions);
        // The score is formatted by `TeacherManager` before display.
        viewCache.flowerNumText.setText(TeacherManager.formatScore(userInfo
                .getScore()));
        // Example: 0 shows the call-teacher text, 99999 shows "99999" plus the call-count suffix,
        // and 123456 drops its last four digits and shows "12" plus the ten-thousand suffix.
        int callNum = userInfo.getTotalTutorStudent();
        if (callNum == 0) {
            viewCache.callNumText.setText(context.getResources().getString(
                    R.string.call_teacher_tv));
        } else {
            if (callNum >= 100000) { //如果呼叫次数大于等于十万，去掉后四位按万显示
                String callNumString = callNum + "";
                CharSequence subSequence;
                try {
                    subSequence = callNumString.subSequence(0,
                            callNumString.length() - 4);
                    callNumString = subSequence + context.getResources().getString(R.string.call_pass_wan_tv);
                    viewCache.callNumText.setText(callNumString);
                } catch (Exception e) {
                    viewCache.callNumText.setText(callNum + context.getResources().getString(R.string.call_number_tv));
                }
            } else {
                viewCache.callNumText.setText(callNum + context.getResources().getString(R.string.call_number_tv));
            }
        }

        // The call count is still formatted above, but modes 1 and 2 hide it.
        if (mode != 0) {
            viewCache.callNumText.setVisibility(View.GONE);
        }

        // The teaching-age string carries an "@" placeholder; for an age of 5, each "@" becomes
        // "5".
        String age = ageText.replace("@", userInfo.getTeachingAge() + "");
        viewCache.teachingAgeText.setText(age);
        int presence = userInfo.getPresenceType();
        if (!xmppConnected) {
            presence = 0;
        }
        int state;
        // Presence 1 or 3 maps to the idle selector and 2 to a busy icon, with a separate one for
        // customer service. Any other value, including the forced 0 when disconnected, maps to
        // away.
        if (presence == 3 || presence == 1) {
            //idle
            state = R.drawable.btn_teacher_status_idle_selector;
        } else if (presence == 2) {
            if (userInfo.isCustomerService()) {
                state = R.drawable.btn_customer_service_status_busy;
            } else {
                state = R.drawable.btn_teacher_status_busy;
            }
        } else {
            //none / away
            state = R.drawable.btn_teacher_status_away;
        }
        // Final copies let the anonymous listener capture the values computed for this bind.
        final int statusDrawable = state;
        final int finalPresence = presence;
        View.OnClickListener statusListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // `mode` is read from the field when the click happens, not when the row was
                // bound, so a mode change before the click changes the branch taken.
                if (mode == 0) {
                    if (finalPresence == 3 || finalPresence == 1) {
                        // A trial user tapping an idle teacher who has not got exp status 1 and is
                        // not customer service gets the free-listen dialog. Every other idle tap
                        // is reported to the listener with the teacher under the
                        // "GENEARAL_DATA_USER_INOF" key.
                        if (currentUser.getTrial() == 1 && userInfo.getExpStatus() != 1 && !userInfo.isCustomerService()) {
                            //当前用户为体验用户，并且老师为收费老师，则显示预约对话框
                            showReserveDialog(userInfo);

                        } else {
                            if (actionListener != null) {
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("GENEARAL_DATA_USER_INOF", userInfo);
                                actionListener.reportEvent(
                                        "GENEARAL_ACTION_ITEM_CLICK", params);
                            }
                        }

                    } else if (finalPresence == 2) {
                        showToast(ResourceCache
                                .getString(R.string.teacher_busy_click_tip));
                    } else {
                        showToast(ResourceCache
                                .getString(R.string.teacher_away_click_tip));
                    }
                } else {
                    Statistics.getInstance().trackEvent(
                            2402, "约课--约课教师列表");
                    startBuyReserveLesson(userInfo);
                }
            }
        };

        // The status background reflects presence only in mode 0; the other layouts keep whatever
        // their layout defines.
        if (mode == 0) {
            viewCache.statusText.setBackgroundDrawable(context.getResources()
                    .getDrawable(statusDrawable));
        }
        if (mode == 2) {
            // A promotion count of zero or less swaps in the no-promotion layout. Both price texts
            // are filled with the tutor salary either way, so whichever layout is visible shows
            // the current price.
            if (userInfo.getPromotionLessonCount() <= 0) {
                viewCache.promotionLayout.setVisibility(View.GONE);
                viewCache.noPromotionLayout.setVisibility(View.VISIBLE);
            } else {
                viewCache.promotionLayout.setVisibility(View.VISIBLE);
                viewCache.noPromotionLayout.setVisibility(View.GONE);
            }
            viewCache.promotionPriceText.setText(NumberFormatUtils.formatTwoDecimals(userInfo.getTutorSalary()));
            UplusUtils.setStrikePriceText(viewCache.originalPriceText, userInfo.getOriginalPrice(), R.string.reserve_lesson_original_price2);
            viewCache.originalPrice2Text.setText(NumberFormatUtils.formatTwoDecimals(userInfo.getTutorSalary()));

            // Listeners are set on every bind because recycled views still hold the previous row's
            // handlers, which capture the previous teacher.
            viewCache.headImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Statistics.getInstance().trackEvent(
                            2104, "约课--约课教师列表");
                    openTeacherInfo(userInfo);
                }
            });

            targetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.getInstance().trackEvent(
                            2402, "约课--约课教师列表");
                    startBuyReserveLesson(userInfo);
                }
            });
        } else {
            // In modes 0 and 1 the status view gets its own handler, while a tap elsewhere on the
            // row opens teacher details.
            viewCache.statusText.setOnClickListener(statusListener);
            targetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Statistics.getInstance().trackEvent(2104, "教师列表");
                    openTeacherInfo(userInfo);
                }
            });
        }
        return targetView;
    }

    /**
     * The whole `UserInfo` goes in the intent under "data_user_info", so it must be serializable
     * or parcelable for `putExtra` to accept it.
     */
    private void startBuyReserveLesson(UserInfo userInfo) {
        Intent intent = new Intent(context, StudentBuyReserveLessonActivity.class);
        intent.putExtra("data_user_info", userInfo);
        context.startActivity(intent);
    }

    /**
     * The dialog is built once with the school stage of the first teacher it is shown for. Later
     * calls reuse that same instance and stage, whichever teacher was tapped.
     */
    private void showReserveDialog(UserInfo userInfo) {
        if (reserveDialog == null) {
            int schoolStage = 140;
            if (userInfo != null) {
                schoolStage = userInfo.getStudyPhase();
            }
            reserveDialog = new FreeListenDialog(context, schoolStage);
        }
        reserveDialog.show();
    }

    /**
     * Caches a row's child views. `layoutMode` records the layout the row was inflated with, and
     * the promotion fields stay null outside mode 2.
     */
    class ViewHolder {
        private ImageView headImage;
        private TextView nameText;
        private TextView flowerNumText;
        private TextView subjectText;
        private TextView teachingAgeText;
        private TextView statusText;
        private ImageView freeTagImage;
        private TextView focusLogoText;
        private View verticalDivider;
        private TextView callNumText;
        private View reserveLogo;
        private View promotionLayout;
        private View noPromotionLayout;
        private TextView promotionPriceText;
        private TextView originalPriceText;
        private TextView originalPrice2Text;
        private int layoutMode;
    }

    /**
     * The same ids are looked up for every layout; `findViewById` returns null for any id the
     * inflated layout lacks.
     */
    private ViewHolder createViewHolder(View targetView) {
        ViewHolder viewCache;
        viewCache = new ViewHolder();
        viewCache.headImage = (ImageView) targetView.findViewById(R.id.head_img);
        viewCache.nameText = (TextView) targetView.findViewById(R.id.name_text);
        viewCache.flowerNumText = (TextView) targetView
                .findViewById(R.id.flower_num_text);
        viewCache.subjectText = (TextView) targetView.findViewById(R.id.subject_text);
        viewCache.teachingAgeText = (TextView) targetView
                .findViewById(R.id.teaching_age_text);
        viewCache.statusText = (TextView) targetView.findViewById(R.id.status);
        viewCache.freeTagImage = (ImageView) targetView
                .findViewById(R.id.free_tag_img);
        viewCache.focusLogoText = (TextView) targetView.findViewById(R.id.focus_logo_tv);
        viewCache.callNumText = (TextView) targetView.findViewById(R.id.call_num_text);
        viewCache.verticalDivider = targetView.findViewById(R.id.vertical_divider);
        viewCache.reserveLogo = targetView.findViewById(R.id.reserve_logo_tv);
        return viewCache;
    }

    public void setActionListener(EventReporter actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * `REORDER_TO_FRONT` brings an existing `TeacherInfoActivity` forward instead of stacking a
     * new one. The true update flag accompanies the teacher passed in.
     */
    private void openTeacherInfo(UserInfo user) {

        Intent intent = new Intent(context, TeacherInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DATA_USER_INFO", user);
        intent.putExtra("EXTRA_UPDATE_USER_INFO", true);
        context.startActivity(intent);
    }

    /**
     * The connection flag is re-read before rebinding, so presence icons and click branches follow
     * the current XMPP state.
     */
    @Override
    public void notifyDataSetChanged() {
        xmppConnected = XmppManager.getInstance().isConnected();
        AppLogger.debug(TAG, "notifyDataSetChanged " + "isXmppConnected:" + xmppConnected);
        super.notifyDataSetChanged();
    }

    /**
     * Every toast from this adapter goes through the centered-toast helper.
     */
    private void showToast(String msg) {
        UplusUtils.showCenterToast(msg);
    }
}
