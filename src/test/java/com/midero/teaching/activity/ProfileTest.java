/*
 * Drives the personal centre and the screens it opens end to end under Robolectric, against the
 * local server reached through TeachersTest. A test clicks a view; Screens.follow starts the
 * activity the click asked for. Results travel back with receiveResult, from the innermost screen
 * outward. A change counts as kept once the server's served() list shows the request, or once
 * refreshUser reads the record back into the UserInfoManager singleton, whose record the labels
 * and later screens then show.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.image.CropImageActivity;
import com.midero.teaching.image.PickImageActivity;
import com.midero.teaching.login.LoginManager;
import com.midero.JSInterface;
import com.midero.manager.XmppManager;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.model.FeedbackRecord;
import com.midero.uplus.model.MultiplePicGroup;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.widget.wheel.WheelView;
import com.midero.uplus.session.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The static helpers below have package access and are also used by ProfileRulesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

  /** The personal centre, as a logged-in user opens its tab on the main screen. */
  static Activity openPersonalCentre(String phone, String password) {
    MainActivity main = LoginTest.logIn(phone, password);
    // Switching to the tab by its tag returns the activity hosted there.
    return Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
  }

  static boolean showsBitmap(ImageView view) {
    // Only a BitmapDrawable with a non-null bitmap counts as loaded. Any other drawable type, such
    // as a placeholder, reads as not yet shown.
    return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
  }

  /** The file the stand-in serves at {@code path}. */
  static byte[] fetch(String path) throws IOException {
    // The path is appended to the server's base URL and the whole body is read. A failing fetch
    // surfaces as an IOException from openStream or the read.
    try (InputStream in = new URL(TeachersTest.server().baseUrl() + path).openStream()) {
      return in.readAllBytes();
    }
  }

  static String text(Activity activity, int id) {
    // Works for EditText as well, since it extends TextView.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static boolean visible(Activity activity, int id) {
    // INVISIBLE and GONE both count as not visible.
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** Taps the view {@code id} and returns the class name of the screen it asked for. */
  static String opens(Activity activity, int id) {
    activity.findViewById(id).performClick();
    // Draining first lets a start posted by the click be recorded. getNextStartedActivity then
    // removes it, so each call sees only the start its own click made.
    Screens.idle();
    Intent next = shadowOf(activity).getNextStartedActivity();
    // Returns null when nothing was started, or when the intent names no component, as with an
    // implicit intent.
    return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
  }

  @Test public void studentPersonalCentreShowsAvatarOverBlurredHeaderNameSchoolPointsAndDotsAndEachRowOpensItsScreen() {
    Activity center = openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    // The blurred header is drawn asynchronously from the avatar, so its bitmap is awaited before
    // the other checks.
    Screens.await(() -> showsBitmap((ImageView) center.findViewById(R.id.head_img_bg)));
    assertTrue(showsBitmap((ImageView) center.findViewById(R.id.cover_user_photo)));
    assertEquals("李同学", text(center, R.id.userName_txt));
    assertEquals(center.getString(R.string.no_school_info1), text(center, R.id.userGrade_txt));
    assertEquals(center.getString(R.string.time_balance_and_recharge), text(center, R.id.recharge_or_income));
    // The points label carries a leading space before the number.
    assertEquals(" 0", text(center, R.id.points_tv));
    assertFalse(visible(center, R.id.teacher_auth_layout_btn));
    assertFalse(visible(center, R.id.my_fans_detail_rl));
    // Prints the state of each dot for the log without asserting it.
    System.out.println("DOTS coupon=" + visible(center, R.id.pref_exchange_tag) + " msg=" + visible(center, R.id.message_center_new_flag)
        + " feedback=" + visible(center, R.id.feedback_new_flag) + " act=" + visible(center, R.id.new_activities_tag) + " check=" + visible(center, R.id.check_new_new_falg));

    // LinkedHashMap keeps insertion order, so the rows are tapped in this order. A failure names
    // the resource entry of the row that opened the wrong screen.
    Map<Integer, Class<?>> rows = new LinkedHashMap<>();
    rows.put(R.id.head_ll, PersonalInfoActivity.class);
    rows.put(R.id.userName_txt, PersonalInfoActivity.class);
    rows.put(R.id.person_info, PersonalInfoActivity.class);
    rows.put(R.id.cover_user_photo, PickImageActivity.class);
    rows.put(R.id.recharge_btn, PhaseRechargeActivity.class);
    rows.put(R.id.points_signin_rl, PointsSigninActivity.class);
    rows.put(R.id.pref_exchange_btn, MyPreferencialActivity.class);
    rows.put(R.id.pref_activities_btn, CommonBrowsWebActivity.class);
    rows.put(R.id.gti_order_detail, DealMyDetailActivity.class);
    rows.put(R.id.message_center_tv, com.midero.teaching.messagecenter.activity.MessageContactListActivity.class);
    rows.put(R.id.feedback, FeedbackActivity.class);
    rows.put(R.id.about_lin, AboutActivity.class);
    for (Map.Entry<Integer, Class<?>> row : rows.entrySet()) {
      assertEquals(center.getResources().getResourceEntryName(row.getKey()), row.getValue().getName(), opens(center, row.getKey()));
    }
    center.findViewById(R.id.share_lin).performClick();
    Intent share = shadowOf(center).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // Sharing uses a plain ACTION_SEND whose text starts with the share_student string.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(center.getString(R.string.share_student)));
  }

  @Test public void teacherPersonalCentreShowsSubjectAndAuthStateAndItsRowsOpenTheirScreens() {
    Activity center = openPersonalCentre(LoginTest.TEACHER_PHONE, LoginTest.TEACHER_PASSWORD);
    Screens.await(() -> showsBitmap((ImageView) center.findViewById(R.id.head_img_bg)));
    assertEquals("王老师", text(center, R.id.userName_txt));
    System.out.println("TEACHER " + Screens.describe(center));
    assertEquals(center.getString(R.string.has_beean_authed), text(center, R.id.teacher_new_flag));
    assertTrue(visible(center, R.id.icon_teacher_authed));
    assertTrue(visible(center, R.id.icon_id_authed));
    assertEquals(center.getString(R.string.teacher_msg), text(center, R.id.person_info));
    assertEquals(center.getString(R.string.teaching_income), text(center, R.id.recharge_or_income));
    assertFalse(visible(center, R.id.points_signin_rl));
    assertFalse(visible(center, R.id.pref_exchange_btn));

    assertEquals(PersonalInfoActivity.class.getName(), opens(center, R.id.person_info));
    // opens returns null here because the teacher's header starts no activity.
    assertNull("a teacher's header opens nothing", opens(center, R.id.head_ll));
    // A teacher's avatar opens the picture viewer, where a student's opens the image picker.
    assertEquals(ShowMultiplePicturesAct.class.getName(), opens(center, R.id.cover_user_photo));
    assertEquals(CheckAuthMsgActivity.class.getName(), opens(center, R.id.teacher_auth_layout_btn));
    assertEquals(com.midero.teaching.teacher.MyFansDetailActivity.class.getName(), opens(center, R.id.my_fans_detail_rl));
  }

  @Test public void studentChangesAvatarFromGalleryCropsItAndTheNewOneShowsInThePersonalCentre() throws IOException {
    Activity center = openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    Screens.await(() -> showsBitmap((ImageView) center.findViewById(R.id.head_img_bg)));
    center.findViewById(R.id.cover_user_photo).performClick();
    // peek leaves the intent queued for Screens.follow to start, and keeps it to answer the centre
    // at the end of the chain.
    Intent toPick = shadowOf(center).peekNextStartedActivity();
    PickImageActivity pick = (PickImageActivity) Screens.follow(center);
    Screens.click(pick.getWindow().getDecorView(), pick.getString(R.string.profile_pick_gallery));
    // The gallery request is taken from the queue and answered below with a file URI instead.
    Intent gallery = shadowOf(pick).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    assertEquals("image/*", gallery.getType());

    File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
    // A 400×300 solid-colour bitmap is written as PNG to stand for the picked picture.
    Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    photo.eraseColor(0xff3366cc);
    try (FileOutputStream out = new FileOutputStream(picked)) {
      photo.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    Intent toCrop = shadowOf(pick).peekNextStartedActivity();
    assertEquals(CropImageActivity.class.getName(), toCrop.getComponent().getClassName());
    // The crop screen is asked for a width of 300.
    assertEquals(300, toCrop.getIntExtra("cropWidth", 0));
    CropImageActivity crop = (CropImageActivity) Screens.follow(pick);
    Screens.click(crop.getWindow().getDecorView(), crop.getString(R.string.profile_crop_ok));
    assertTrue(crop.isFinishing());
    Intent cropped = shadowOf(crop).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    // The crop result carries the path of the cropped file under "imagePath", and that file must
    // be non-empty.
    assertTrue(new File(cropped.getStringExtra("imagePath")).length() > 0);

    // Returning the crop result to the picker makes it finish with RESULT_OK, and its own result
    // then goes to the centre.
    shadowOf(pick).receiveResult(toCrop, Activity.RESULT_OK, cropped);
    assertTrue(pick.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
    shadowOf(center).receiveResult(toPick, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
    // The upload is asynchronous. The avatar path changing away from the old one marks its end.
    Screens.await(() -> !"/upload/avatar/s10001.png".equals(UserInfoManager.getInstance().getUserInfo().getHeadPortraitUrl()));
    String uploaded = UserInfoManager.getInstance().getUserInfo().getHeadPortraitUrl();
    Screens.await(() -> TeachersTest.server().served().contains(uploaded));
    // The bytes the server now serves at the new path must equal the cropped file byte for byte.
    assertArrayEquals(Files.readAllBytes(new File(cropped.getStringExtra("imagePath")).toPath()), fetch(uploaded));
  }

  /** Reads the user's record back from the server, as the app's refresh does. */
  static void refreshUser() {
    // A one-element array, because the callback cannot assign a captured local variable.
    final boolean[] refreshed = {false};
    LoginManager.getInstance().refreshUserInfo(new OnResponseListener() {
      @Override public void onResponse(NetResponse response) {
        // An unsuccessful response fails this assertion inside the callback.
        assertTrue(NetResponse.isSucess(response));
        refreshed[0] = true;
      }
    });
    Screens.await(() -> refreshed[0]);
  }

  static View dialogView(int id) {
    // Returns null when the showing dialog has no view with that id.
    return Screens.latestDialog().getWindow().getDecorView().findViewById(id);
  }

  /** Turns the wheel {@code id} of the showing dialog to the item {@code index}. */
  static void turn(int id, int index) {
    ((WheelView) dialogView(id)).setCurrentItem(index);
    // Draining lets listeners that react to the wheel change run before the next step.
    Screens.idle();
  }

  @Test public void studentEditsNameGradeAndSchoolSavesAndSeesThemAgainAfterARefresh() {
    Activity center = openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    center.findViewById(R.id.userName_txt).performClick();
    // The intent is peeked, not taken, so it can be answered with receiveResult after the screen
    // finishes.
    Intent toInfo = shadowOf(center).peekNextStartedActivity();
    PersonalInfoActivity info = (PersonalInfoActivity) Screens.follow(center);
    assertEquals("李同学", text(info, R.id.input_username));
    ((EditText) info.findViewById(R.id.input_username)).setText("李小明");

    info.findViewById(R.id.grade_choice_ll).performClick();
    Screens.idle();
    assertNotNull("the grade picker shows", dialogView(R.id.wheel_view2));
    // Indexes 1 and 2 of the two grade wheels. The grade they pick is read back from the label
    // instead of being fixed in the test.
    turn(R.id.wheel_view1, 1);
    turn(R.id.wheel_view2, 2);
    dialogView(R.id.right_button).performClick();
    Screens.idle();
    String grade = text(info, R.id.seven_grade);
    assertFalse(grade.isEmpty());

    info.findViewById(R.id.junior_choice_lin).performClick();
    Screens.idle();
    // The school row first asks for a province and city with two wheels.
    assertEquals(info.getString(R.string.choice_pro_city), ((TextView) dialogView(R.id.dialog_tittle_text)).getText().toString());
    turn(R.id.wheel_view1, 1);
    turn(R.id.wheel_view2, 0);
    dialogView(R.id.right_button).performClick();
    // Confirming the city fetches a school list and then shows a dialog with a single wheel.
    Screens.await(() -> Screens.latestDialog().isShowing() && dialogView(R.id.wheel_view) != null);
    assertTrue(TeachersTest.server().served().contains("get_school_list"));
    turn(R.id.wheel_view, 0);
    dialogView(R.id.right_button).performClick();
    Screens.idle();
    assertTrue(text(info, R.id.junior_pro_city_txt).endsWith("/上海市第一中学"));

    info.findViewById(R.id.save).performClick();
    Screens.await(() -> info.isFinishing());
    assertTrue(TeachersTest.server().served().contains("rtc_update_user_info"));
    // The result is RESULT_CANCELED with no data, yet the centre's line below still shows the
    // saved school followed by the grade, with no separator.
    shadowOf(center).receiveResult(toInfo, Activity.RESULT_CANCELED, null);
    assertEquals("上海市第一中学" + grade, text(center, R.id.userGrade_txt));

    // The server kept them: the user's record read back from it shows them.
    refreshUser();
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    assertEquals("李小明", user.getUserName());
    // 3101001 is the id the server returns for the school picked at index 0 of the list.
    assertEquals(3101001, user.getSchoolId());
    assertEquals("上海市第一中学", user.getSchoolName());
    assertEquals(grade, UplusUtils.getGradeName(user.getGradeId()));
    // Resuming stands in for coming back to the tab, so the name label is redrawn from the
    // refreshed record.
    ReflectionHelpers.callInstanceMethod(center, "onResume"); // back on the tab
    assertEquals("李小明", text(center, R.id.userName_txt));
    center.findViewById(R.id.person_info).performClick();
    PersonalInfoActivity again = (PersonalInfoActivity) Screens.follow(center);
    assertEquals("李小明", text(again, R.id.input_username));
    // The reopened screen shows city and school joined by a slash.
    assertEquals("上海市/上海市第一中学", text(again, R.id.junior_pro_city_txt));
    assertEquals(grade, text(again, R.id.seven_grade));
  }

  @Test public void teacherSavesAnIntroductionAndSeesItWhenOpeningItAgain() {
    Activity center = openPersonalCentre(LoginTest.TEACHER_PHONE, LoginTest.TEACHER_PASSWORD);
    center.findViewById(R.id.person_info).performClick();
    PersonalInfoActivity info = (PersonalInfoActivity) Screens.follow(center);
    // The introduction field is filled from get_teacher_check_info, so the test waits for that
    // request before opening it.
    Screens.await(() -> TeachersTest.server().served().contains("get_teacher_check_info"));
    info.findViewById(R.id.introduce_ll).performClick();
    BriefIntroduceActivity intro = (BriefIntroduceActivity) Screens.follow(info);
    assertEquals("十年初中数学教学经验", text(intro, R.id.brief_intro_edit));
    ((EditText) intro.findViewById(R.id.brief_intro_edit)).setText("擅长几何与函数");
    intro.findViewById(R.id.save).performClick();
    Screens.await(() -> intro.isFinishing());
    assertTrue(TeachersTest.server().served().contains("rtc_update_user_info"));

    info.findViewById(R.id.introduce_ll).performClick();
    BriefIntroduceActivity reopened = (BriefIntroduceActivity) Screens.follow(info);
    // The reopened screen already shows the new text before any refresh. The refresh below then
    // confirms the server stored it as teachingFeature.
    assertEquals("擅长几何与函数", text(reopened, R.id.brief_intro_edit));
    refreshUser();
    assertEquals("擅长几何与函数", UserInfoManager.getInstance().getUserInfo().getTeachingFeature());
  }

  /** The feedback records the screen's list shows, in order. */
  static List<String> feedbackTexts(FeedbackActivity feedback) {
    ListView list = (ListView) feedback.findViewById(R.id.feedback_server_lin);
    List<String> out = new ArrayList<>();
    // Adapter items of any other type are skipped, so only feedback records are collected, in list
    // order.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof FeedbackRecord) {
        out.add(((FeedbackRecord) item).getText());
      }
    }
    return out;
  }

  @Test public void feedbackListsEarlierRecordsAndSendsANewTextWithTheZippedLogs() throws IOException {
    Activity center = openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    // A work log that an earlier run of the app left on the device.
    Files.write(new File(UserDirHelper.getWorkLogDir(), "20261215093000.log.txt").toPath(),
        "09:30:00.000 INFO - a line of yesterday's work log\n".getBytes("UTF-8"));
    center.findViewById(R.id.feedback).performClick();
    FeedbackActivity feedback = (FeedbackActivity) Screens.follow(center);
    Screens.await(() -> feedbackTexts(feedback).size() == 2);
    assertEquals(Arrays.asList("老师的声音有时听不清", "已转给技术同事处理，谢谢反馈"), feedbackTexts(feedback));

    ((EditText) feedback.findViewById(R.id.feedback_word2)).setText("希望增加回放功能");
    feedback.findViewById(R.id.submit_btn).performClick();
    Screens.await(() -> feedbackTexts(feedback).size() == 3);
    assertEquals("希望增加回放功能", feedbackTexts(feedback).get(2));
    // The input field is cleared after a successful send.
    assertEquals("", text(feedback, R.id.feedback_word2));
    // The work logs went along, zipped; the stand-in keeps the archive by the record's id.
    ListView list = (ListView) feedback.findViewById(R.id.feedback_server_lin);
    FeedbackRecord sent = null;
    // The last FeedbackRecord in the list is the one just sent, because new records are appended
    // at the end.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i) instanceof FeedbackRecord) {
        sent = (FeedbackRecord) list.getAdapter().getItem(i);
      }
    }
    byte[] archive = fetch("/upload/feedback/" + sent.getId() + ".zip");
    // A ZIP archive begins with the bytes 'P' and 'K', so the fetched file must be a ZIP archive.
    assertEquals('P', archive[0]);
    assertEquals('K', archive[1]);
  }

  @Test public void aboutShowsTheVersionAndItsSiteLinkOpensTheSiteWithTheChannel() {
    Activity center = openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    center.findViewById(R.id.about_lin).performClick();
    AboutActivity about = (AboutActivity) Screens.follow(center);
    assertEquals(about.getString(R.string.app_name), text(about, R.id.app_name_text));
    assertTrue(text(about, R.id.version_name).startsWith("V1"));
    // For a student the student group line shows and the teacher group line is hidden.
    assertTrue(visible(about, R.id.student_group_text));
    assertFalse(visible(about, R.id.teacher_group_text));
    Screens.click(about.getWindow().getDecorView(), about.getString(R.string.profile_website));
    Intent site = shadowOf(about).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, site.getAction());
    // The site link carries the app's channel id as the channel_id query parameter.
    assertEquals(UplusUtils.getChannelId(), site.getData().getQueryParameter("channel_id"));
  }

  static boolean pageShowsBitmap(ShowMultiplePicturesAct viewer, int page) {
    ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
    for (int i = 0; i < pager.getChildCount(); i++) {
      ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.imageview);
      // True when the pager's current item is page and at least one attached child shows a loaded
      // bitmap.
      if (image != null && showsBitmap(image) && pager.getCurrentItem() == page) {
        return true;
      }
    }
    return false;
  }

  @Test public void pictureViewerShowsTheTeachersAvatarAndPagesThroughSeveralPictures() {
    Activity center = openPersonalCentre(LoginTest.TEACHER_PHONE, LoginTest.TEACHER_PASSWORD);
    center.findViewById(R.id.cover_user_photo).performClick();
    ShowMultiplePicturesAct avatar = (ShowMultiplePicturesAct) Screens.follow(center);
    // The avatar viewer holds a single page.
    assertEquals(1, ((ViewPager) avatar.findViewById(R.id.view_pager)).getAdapter().getCount());
    Screens.await(() -> pageShowsBitmap(avatar, 0));

    MultiplePicGroup group = new MultiplePicGroup();
    List<String> urls = new ArrayList<>();
    for (String path : Arrays.asList("/upload/pictures/p1.png", "/upload/pictures/p2.png", "/upload/pictures/p3.png")) {
      urls.add(TeachersTest.server().baseUrl() + path);
    }
    group.setUrls(urls);
    group.setCount(urls.size());
    // The viewer is given three picture URLs and told to start at index 1.
    group.setCurrentPosition(1);
    Intent several = new Intent(center, ShowMultiplePicturesAct.class).putExtra("multi_pic", group);
    ShowMultiplePicturesAct viewer = Screens.launch(ShowMultiplePicturesAct.class, several);
    ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
    assertEquals(3, pager.getAdapter().getCount());
    assertEquals(1, pager.getCurrentItem());
    Screens.await(() -> pageShowsBitmap(viewer, 1));
    pager.setCurrentItem(2);
    // The server having served p3.png shows that page 2 was fetched from it, not only drawn.
    Screens.await(() -> pageShowsBitmap(viewer, 2) && TeachersTest.server().served().contains("/upload/pictures/p3.png"));
  }

  static String bridge(String json) {
    try {
      // The page's bridge calls carry their JSON URL-encoded, and this encodes it the same way.
      // Every Java platform must support UTF-8, so the catch is not expected to run.
      return URLEncoder.encode(json, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test public void browserLoadsTheActivitiesPageWithTheUserAndActsOnThePagesBridgeCalls() throws IOException {
    Activity center = openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    center.findViewById(R.id.pref_activities_btn).performClick();
    CommonBrowsWebActivity browser = (CommonBrowsWebActivity) Screens.follow(center);
    WebView web = (WebView) browser.findViewById(R.id.webview);
    String loaded = shadowOf(web).getLastLoadedUrl();
    Uri url = Uri.parse(loaded);
    // The query string is cut off at the first '?' before the base page URL is compared.
    assertEquals(TeachersTest.server().baseUrl() + "/rtc/spread/activity.html", loaded.substring(0, loaded.indexOf('?')));
    // The "parameter" query value is JSON carrying the logged-in user's id.
    assertTrue(url.getQueryParameter("parameter").contains("\"user_id\":\"s10001@localhost\""));
    // The served page itself must mention uplusInterface, the name the bridge is registered under
    // below.
    assertTrue(new String(fetch(url.getPath()), "UTF-8").contains("uplusInterface"));

    JSInterface page = (JSInterface) shadowOf(web).getJavascriptInterface("uplusInterface");
    // js_msg_showTip shows its tip as a toast.
    page.postWebpageMessage("js_msg_showTip", bridge("{\"tip\":\"签到成功\"}"));
    Screens.idle();
    assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
    page.postWebpageMessage("js_msg_show_dialog", bridge("{\"tip\":\"活动已结束\"}"));
    Screens.idle();
    assertTrue(Screens.latestDialog().isShowing());
    assertTrue(Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("活动已结束"));
    // Pressing the confirm button closes the dialog that js_msg_show_dialog opened.
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), browser.getString(R.string.sure_button_str));
    assertFalse(Screens.latestDialog().isShowing());
    // The page's share goes to the share panel (its stand-in hands it to the system chooser).
    page.postWebpageMessage("share", bridge("{\"type\":0,\"title\":\"周末活动\",\"content\":\"一起来学习\","
        + "\"target_url\":\"" + TeachersTest.server().baseUrl() + "/rtc/spread/activity.html\",\"image_url\":\""
        + TeachersTest.server().baseUrl() + "/upload/pictures/p1.png\"}"));
    // The share panel works asynchronously, so the test waits for the chooser to be started.
    Screens.await(() -> shadowOf(browser).peekNextStartedActivity() != null);
    Intent chooser = shadowOf(browser).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("周末活动", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    // The shared text starts with the content followed by a space.
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("一起来学习 "));
    // js_msg_close_page takes an empty payload and finishes the browser.
    page.postWebpageMessage("js_msg_close_page", "");
    Screens.idle();
    assertTrue(browser.isFinishing());
  }

  @Test public void logOutFromThePersonalCentreShowsTheLoginScreenDisconnectsAndForgetsThePassword() {
    Activity center = openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    assertTrue(XmppManager.getInstance().isConnected());
    // Logging out finishes the centre and starts the login screen with auto-login off.
    Screens.click(center.getWindow().getDecorView(), center.getString(R.string.profile_log_out));
    assertTrue(center.isFinishing());
    Intent next = shadowOf(center).peekNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // The default is true, so a missing extra fails this check as well.
    assertFalse(next.getBooleanExtra("DATA_EXTRA_AUTO_LOGIN", true));
    assertFalse(LoginManager.getInstance().isLoggedIn());
    assertFalse(XmppManager.getInstance().isConnected());
    // The saved login extras are emptied, so the next login screen has no stored password.
    assertTrue(LoginManager.getInstance().getSavedLoginExtras().isEmpty());
    boolean broadcast = false;
    for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      // |= keeps the flag set once any broadcast with the logout action is seen.
      broadcast |= "com.midero.teaching.logout".equals(sent.getAction());
    }
    assertTrue(broadcast);
    LoginActivity login = (LoginActivity) Screens.follow(center);
    // input_sercet is the password field, which opens empty.
    assertEquals("", text(login, R.id.input_sercet));
  }

  @Test public void checkForUpdateFromThePersonalCentreOffersTheNewVersionOrSaysNoneIsNeeded() {
    Activity center = openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    // Clearing the recorded dialogs means latestDialog later refers to one the update check
    // opened.
    ShadowDialog.reset();
    Screens.click(center.getWindow().getDecorView(), center.getString(R.string.profile_check_update));
    Screens.await(() -> center.getString(R.string.not_need_update).equals(ShadowToast.getTextOfLatestToast()));
    // The check fetches this XML file from the server.
    assertTrue(TeachersTest.server().served().contains("/client/hjlaoshi_update/uplus_update_android.xml"));

    // Once the server publishes an update with publishUpdate, the same check shows a dialog whose
    // text includes the release notes checked below.
    TeachersTest.server().publishUpdate(2, 2, 0);
    Screens.click(center.getWindow().getDecorView(), center.getString(R.string.profile_check_update));
    Screens.await(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing()
        && Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("What is new"));
    assertTrue(Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("Faster start"));
  }
}
