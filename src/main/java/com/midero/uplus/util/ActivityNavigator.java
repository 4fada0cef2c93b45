/*
 * Launches the app's screens from anywhere in the code: each method builds an explicit Intent for
 * one target activity, puts extras under the string keys that screen reads, and starts it from the
 * given Activity, Fragment or Context. Overloads with fewer arguments fill in defaults and
 * delegate to the fuller version. The build...Intent methods return the Intent without starting
 * it, so the caller can start it itself. Some methods first change shared preference or singleton
 * state so the target screen sees it when it starts. The picker and phone-registration launches
 * expect a result back under a fixed request code.
 */
package com.midero.uplus.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.CommonBrowsWebActivity;
import com.midero.teaching.activity.LoginActivity;
import com.midero.teaching.activity.MainActivity;
import com.midero.teaching.activity.MyPreferencialActivity;
import com.midero.teaching.activity.PhaseRechargeActivity;
import com.midero.teaching.activity.RegistPhoneActivity;
import com.midero.teaching.activity.ShowMultiplePicturesAct;
import com.midero.teaching.activity.ShowRechargeStatusActivity;
import com.midero.teaching.activity.StudentFigureAndPayMainActivity;
import com.midero.teaching.activity.TeacherInfoActivity;
import com.midero.teaching.image.PickImageActivity;
import com.midero.teaching.messagecenter.activity.MessageChatDetailActivity;
import com.midero.teaching.reservelesson.activity.ReserveLessonPlayBackActivity;
import com.midero.teaching.reservelesson.activity.StudentMyReserveLessonActivity;
import com.midero.teaching.reservelesson.activity.TeacherReserveLessonModifyTimeActivity;
import com.midero.teaching.reservelesson.activity.TeacherReserveLessonTimeSettingActivity;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.uplus.data.AppConfig;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.ProductOrder;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.openactivity.OpenActivityUtils;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;

/**
 * @category 活动导航中心.
 */
public class ActivityNavigator {


    private static final String TAG = ActivityNavigator.class.getSimpleName();





    /**
     * Needs the activity's current layout to contain a view with id back_view; otherwise
     * findViewById returns null and setting the listener throws. A click then behaves exactly like
     * the system back key, so any onBackPressed override in the activity still runs.
     */
    public static void bindBackButton(final Activity activity) {
        View root = activity.findViewById(R.id.back_view);
        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }

        });
    }

    
    /**
     * The url extra is always set, even when null. The thumbnail extra is added only when
     * non-empty, so the viewer sees it as absent rather than as an empty string.
     */
    public static void openImageViewer(Context context, Bitmap bitmap, String url, String thumbUrl) {
        Intent intent = new Intent(context, ShowMultiplePicturesAct.class);
        intent.putExtra("imageUrl", url);
        if (!TextUtils.isEmpty(thumbUrl)) {
            intent.putExtra("imageThumbUrl", thumbUrl);
        }
        context.startActivity(intent);
    }


    public static void openImageViewer(Context context, String url, String thumbUrl) {
        openImageViewer(context, null, url, thumbUrl);
    }
    
    /**
     * Resets the cancelled flag in preferences to false before the launch. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing MainActivity in the task to the front and finishes the activities above
     * it, rather than stacking a second copy. The whole data bundle, which may be null, travels as
     * one nested extra.
     */
    public static void openMainActivity(final Activity activity, Bundle data) {
        new AppPreferences(activity).setCancelled(false);

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.midero.teaching.extra.OPEN_ACTIVITY_PARAMS", data);
        activity.startActivity(intent);
    }

    /**
     * CLEAR_TOP likewise clears screens above an existing LoginActivity; autoLogin is passed as a
     * boolean extra for the login screen to read.
     */
    public static void openLoginActivity(Activity activity, boolean autoLogin) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("DATA_EXTRA_AUTO_LOGIN", autoLogin);
        activity.startActivity(intent);
    }


    /**
     * Asks the picker for a 300 by 300 crop. The result comes back to this activity's
     * onActivityResult with request code 10001, which the caller must match there.
     */
    public static void openPickImage(Activity activity) {
        Intent intent = new Intent(activity, PickImageActivity.class);
        intent.putExtra("crop", true);
        intent.putExtra("cropWidth", 300);
        intent.putExtra("cropHeight", 300);
        activity.startActivityForResult(intent, 10001);
    }

    /**
     * Sends the same request as the Activity version, but starts it through the fragment, so the
     * result is delivered to the fragment's onActivityResult. The fragment must be attached,
     * because getActivity supplies the Context for the intent.
     */
    public static void openPickImage(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), PickImageActivity.class);
        intent.putExtra("crop", true);
        intent.putExtra("cropWidth", 300);
        intent.putExtra("cropHeight", 300);
        fragment.startActivityForResult(intent, 10001);
    }


    public static void openPickImage(Activity activity, boolean isSquare) {
        openPickImage(activity, isSquare, null);
    }

    /**
     * Here isSquare only switches cropping on or off and no crop size is sent, so the picker gets
     * no size extras. A null title is stored as a null extra.
     */
    public static void openPickImage(Activity activity, boolean isSquare, String title) {
        Intent intent = new Intent(activity, PickImageActivity.class);
        intent.putExtra("crop", isSquare);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, 10001);
    }

    /**
     * Fragment variant with no title extra; the result again arrives in the fragment under request
     * code 10001.
     */
    public static void openPickImage(Fragment fragment, boolean isSquare) {
        Intent intent = new Intent(fragment.getActivity(), PickImageActivity.class);
        intent.putExtra("crop", isSquare);
        fragment.startActivityForResult(intent, 10001);
    }

    public static void openRegistPhoneForResult(Activity activity, String title, String reason) {
        // The result returns to this activity under request code 5004.
        activity.startActivityForResult(buildRegistPhoneIntent(activity, title, reason), 5004);
    }

    /**
     * Kept apart from the launch so callers can start the same screen another way, for example
     * with a different request code.
     */
    public static Intent buildRegistPhoneIntent(Activity activity, String title, String reason) {
        Intent intent = new Intent();
        intent.setClass(activity, RegistPhoneActivity.class);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_reason", reason);
        return intent;
    }

    public static void openMyPreferential(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MyPreferencialActivity.class);
        activity.startActivity(intent);
    }

    
    /**
     * The preselected phase comes from the logged-in user's study phase, so UserInfoManager must
     * already hold user info. A phase of 0 means no preselection in the overload below.
     */
    public static void openStudentFigureAndPay(Context context) {
        int defaultPhaseId = UserInfoManager.getInstance().getUserInfo().getStudyPhase();
        openStudentFigureAndPay(context, defaultPhaseId);
    }

    
    public static void openStudentFigureAndPay(Context context, int firstSelectPhaseId) {
        Intent intent = new Intent();
        intent.setClass(context, StudentFigureAndPayMainActivity.class);
        // Treats 0 as no choice: the extra is left out rather than sent as 0.
        if(firstSelectPhaseId!=0){
            intent.putExtra("first_select_phase", firstSelectPhaseId);
        }
        context.startActivity(intent);
    }

    
    public static void openStudentMyReserveLesson(Activity activity) {
        Intent intent = new Intent(activity, StudentMyReserveLessonActivity.class);
        activity.startActivity(intent);
    }


    /**
     * Marks a reservation as pending in ReserveLessonManager before switching MainActivity to the
     * reserve-lesson tab, so the tab can see that state when it is shown. setFlags replaces any
     * earlier flags on the intent, leaving only CLEAR_TOP.
     */
    public static void openReserveLessonTab(Activity activity) {
        ReserveLessonManager.getInstance().setPending(true);
        Intent i = new Intent(activity, MainActivity.class);
        i.putExtra("INTENT_PARAM_TAB", "tab_student_reserve_lesson");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }


    /**
     * Does the same tab switch as openReserveLessonTab, but turns on the reserve-enabled state in
     * ReserveLessonManager instead of the pending one.
     */
    public static void openReserveLessonTabAndEnable(Activity activity) {
        ReserveLessonManager.getInstance().setReserveEnabled(true);
        Intent i = new Intent(activity, MainActivity.class);
        i.putExtra("INTENT_PARAM_TAB", "tab_student_reserve_lesson");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }


    public static void openWebPage(Activity activity, String url) {
        openWebPage(activity, url, null);
    }

    public static void openWebPage(Activity activity, String url, String title) {
        activity.startActivity(buildWebPageIntent(activity, url, title));
    }

    /**
     * Returns the intent unstarted so callers can launch it themselves; a null title is passed on
     * as a null TITLE extra.
     */
    public static Intent buildWebPageIntent(Activity activity, String url, String title) {
        Intent intent = new Intent();
        intent.setClass(activity, CommonBrowsWebActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("TITLE", title);
        return intent;
    }

    
    /**
     * Opens the activity page and then marks activities as read. startActivity only queues the
     * launch, so this runs before the page appears. The unread flag is cleared and the read time
     * is taken from ClockTimer, which follows any setClockMillis calibration instead of the raw
     * device clock.
     */
    public static void resetAndOpenHomeUrl(Activity activity) {
        String url = UrlHelper.getSpreadActivityUrl();
        openWebPage(activity, url, null);
        UnreadManager.getInstance().setNewActivity(false);
        AppConfig.getInstance().getPreferences().setReadActivitiesTime(ClockTimer.getClockMillis());
    }

    public static void showMessage(Activity activity, String callBackUrl) {
        // How the URL is routed to a screen is left entirely to OpenActivityUtils.
        OpenActivityUtils.openActivityFromUrl(activity, callBackUrl);
    }

    
    public static void openTeacherTimeSettingDefault(Activity activity) {
        Intent intent = new Intent(activity, TeacherReserveLessonTimeSettingActivity.class);
        intent.putExtra("SELECT_TIME", 0);
        activity.startActivity(intent);
    }

    
    public static void openTeacherTimeSetting(Activity activity, long selectTime) {
        Intent intent = new Intent(activity, TeacherReserveLessonTimeSettingActivity.class);
        intent.putExtra("SELECT_TIME", selectTime);
        activity.startActivity(intent);

    }

    
    public static void openPhaseRecharge(Context context, int phaseToCheck) {
        Intent intent = new Intent();
        intent.setClass(context, PhaseRechargeActivity.class);
        intent.putExtra("checked_phase", phaseToCheck);
        context.startActivity(intent);
    }

    
    /**
     * The phase argument is stored under the key status and count under quantity. Both model
     * objects go into the bundle as Serializable extras.
     */
    public static void openRechargeStatus(Context context, int phase, int count, Product product,
                                          ProductOrder productOrder) {
        Intent intent = new Intent();
        intent.setClass(context, ShowRechargeStatusActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("status", phase);
        bundle.putInt("quantity", count);
        bundle.putSerializable("product", product);
        bundle.putSerializable("product_order", productOrder);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    
    /**
     * The teacher screen receives a UserInfo holding only the account id, with
     * EXTRA_UPDATE_USER_INFO set to true.
     */
    public static void openTeacherInfo(Context context, String accountId, boolean isFromSession) {
        UserInfo info = new UserInfo();
        info.setAccountId(accountId);
        openTeacherInfo(context, info, isFromSession, true);
    }

    
    public static void openTeacherInfo(Context context, UserInfo info, boolean isFromSession, boolean isNeedUpdate) {
        Intent intent = new Intent(context, TeacherInfoActivity.class);
        intent.putExtra("DATA_USER_INFO", info);
        intent.putExtra("flag_can_jump_to_info", isFromSession);
        intent.putExtra("EXTRA_UPDATE_USER_INFO", isNeedUpdate);
        context.startActivity(intent);
    }

    
    public static void openMessageChat(Context context, String accId) {
        // Defaults to not returning to the student's reserved-lesson list.
        openMessageChat(context, accId, false);
    }

    /**
     * 打开聊天页面
     *
     * @param context
     * @param accId
     * @param isReturnToMyReserveLesson
     */
    public static void openMessageChat(Context context, String accId, boolean isReturnToMyReserveLesson) {
        Intent intent = new Intent(context, MessageChatDetailActivity.class);
        intent.putExtra("delivery_param_contact_id", accId);
        intent.putExtra("delivery_param_if_return_to_my_reserve_lesson", isReturnToMyReserveLesson);
        context.startActivity(intent);
    }

    
    public static void openPlayBack(Context context, String url) {
        Intent intent = new Intent(context, ReserveLessonPlayBackActivity.class);
        // The playback screen reads the address under the key URL, the same key name the web page
        // screen uses.
        intent.putExtra("URL", url);
        context.startActivity(intent);
    }

    /**
     * The teacher picks another time for a reserved lesson (the adjust screens).
     */
    public static void openReserveLesson(Activity activity, ReserveLessonInfo originalLesson) {
        Intent intent = new Intent(activity, TeacherReserveLessonModifyTimeActivity.class);
        // The lesson being rescheduled goes in whole under original_lesson.
        intent.putExtra("original_lesson", originalLesson);
        activity.startActivity(intent);
    }
}
