/*
 * Checks, under Robolectric, the rules the personal centre's screens apply before they act:
 * refused feedback, profile and introduction input, the teacher's verification labels, the coupon
 * dot raised by a pushed message, an unreadable avatar and an offline update check. Each test
 * opens its screen through the ProfileTest and LoginTest helpers, then drives views by clicks and
 * typed text and reads the toast, dialog or label that results. Most tests read the server's
 * request count before acting and again after Screens.idle(), so a refusal passes only if no
 * request went out. Within a test the steps share the screen and the UserInfoManager record, so
 * their order matters.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The rules, branches and error paths that the personal centre's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

  /**
   * Counts every request the server shared through TeachersTest has recorded so far. Callers
   * compare two readings, so only the difference matters.
   */
  static int requests() {
    return TeachersTest.server().served().size();
  }

  @Test public void feedbackRefusesAnEmptyATooLongTextAndAShortQqBeforeAnyRequest() {
    Activity center = ProfileTest.openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    center.findViewById(R.id.feedback).performClick();
    FeedbackActivity feedback = (FeedbackActivity) Screens.follow(center);
    // The two earlier records load asynchronously. Waiting for them keeps that load out of the
    // count taken next, and gives the size checks below a settled base of 2.
    Screens.await(() -> ProfileTest.feedbackTexts(feedback).size() == 2);
    int before = requests();
    EditText content = (EditText) feedback.findViewById(R.id.feedback_word2);
    // Three spaces count as empty, as the toast_feedback_null message below shows.
    content.setText("   ");
    feedback.findViewById(R.id.submit_btn).performClick();
    assertEquals(feedback.getString(R.string.toast_feedback_null), ShadowToast.getTextOfLatestToast());
    // new char[251] holds 251 NUL characters, each replaced by the same character. The resulting
    // 251-character text is refused with the length-limit message.
    content.setText(new String(new char[251]).replace('\0', '字'));
    feedback.findViewById(R.id.submit_btn).performClick();
    assertEquals(feedback.getString(R.string.feedback_content_limite), ShadowToast.getTextOfLatestToast());
    content.setText("声音不清楚");
    ((EditText) feedback.findViewById(R.id.qq_num_txt)).setText("1234");
    feedback.findViewById(R.id.submit_btn).performClick();
    assertEquals(feedback.getString(R.string.toast_reight_qq), ShadowToast.getTextOfLatestToast());
    // Drains queued work, so any request a refused submit had posted would show in the count.
    Screens.idle();
    assertEquals("nothing was sent", before, requests());
    // The list still holds only the two loaded records, so no refused submit added one.
    assertEquals(2, ProfileTest.feedbackTexts(feedback).size());

    // With a QQ number of five digits the text goes out with it, an emoji typed after it kept.
    content.append("\uD83D\uDE00");
    ((EditText) feedback.findViewById(R.id.qq_num_txt)).setText("12345");
    // This submit is accepted. The record is built as the text, the emoji, two spaces, then "QQ:"
    // and the number, as the assertion two lines down shows.
    feedback.findViewById(R.id.submit_btn).performClick();
    Screens.await(() -> ProfileTest.feedbackTexts(feedback).size() == 3);
    assertEquals("声音不清楚\uD83D\uDE00  QQ:12345", ProfileTest.feedbackTexts(feedback).get(2));
  }

  /**
   * Each refused save below leaves the request count unchanged. Leaving the screen afterwards
   * needs confirmation because an edit is pending.
   */
  @Test public void profileRefusesAnEmptyOrNonLetterNameSaysWhenNothingChangedAndAsksBeforeLeavingWithEdits() {
    Activity center = ProfileTest.openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    center.findViewById(R.id.person_info).performClick();
    PersonalInfoActivity info = (PersonalInfoActivity) Screens.follow(center);
    int before = requests();
    // Saving before any field is touched gives no_data_changed, not a request.
    info.findViewById(R.id.save).performClick();
    assertEquals(info.getString(R.string.no_data_changed), ShadowToast.getTextOfLatestToast());
    EditText name = (EditText) info.findViewById(R.id.input_username);
    name.setText("");
    info.findViewById(R.id.save).performClick();
    assertEquals(info.getString(R.string.username_isnull), ShadowToast.getTextOfLatestToast());
    // Latin letters and digits are refused with the tip asking for Chinese characters.
    name.setText("li123");
    info.findViewById(R.id.save).performClick();
    assertEquals(info.getString(R.string.student_name_chinese_tip), ShadowToast.getTextOfLatestToast());
    ((EditText) info.findViewById(R.id.user_qq_txt)).setText("123");
    name.setText("李小明");
    info.findViewById(R.id.save).performClick();
    assertEquals(info.getString(R.string.toast_reight_qq), ShadowToast.getTextOfLatestToast());
    assertEquals("", ProfileTest.text(info, R.id.user_qq_txt));
    Screens.idle();
    assertEquals("nothing was sent", before, requests());

    // Leaving with an unsaved edit asks first; cancelling stays, confirming leaves unsaved.
    info.onBackPressed();
    // The back press only shows a confirmation dialog. The activity keeps running until that
    // dialog is answered.
    Screens.idle();
    assertFalse(info.isFinishing());
    View dialog = Screens.latestDialog().getWindow().getDecorView();
    assertTrue(Screens.texts(dialog).contains(info.getString(R.string.confirm_quit_modify_info)));
    Screens.click(dialog, info.getString(R.string.cancel_button_str));
    assertFalse(info.isFinishing());
    info.onBackPressed();
    // Confirming leaves without saving, so the shared record still holds the name the account
    // logged in with.
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), info.getString(R.string.sure_button_str));
    assertTrue(info.isFinishing());
    assertEquals("李同学", UserInfoManager.getInstance().getUserInfo().getUserName());
  }

  @Test public void introductionRefusesAnEmptyOrUnchangedText() {
    Activity center = ProfileTest.openPersonalCentre(LoginTest.TEACHER_PHONE, LoginTest.TEACHER_PASSWORD);
    center.findViewById(R.id.person_info).performClick();
    PersonalInfoActivity info = (PersonalInfoActivity) Screens.follow(center);
    info.findViewById(R.id.introduce_ll).performClick();
    BriefIntroduceActivity intro = (BriefIntroduceActivity) Screens.follow(info);
    int before = requests();
    // An unchanged introduction gives no_data_changed and sends nothing.
    intro.findViewById(R.id.save).performClick();
    assertEquals(intro.getString(R.string.no_data_changed), ShadowToast.getTextOfLatestToast());
    ((EditText) intro.findViewById(R.id.brief_intro_edit)).setText("  ");
    intro.findViewById(R.id.save).performClick();
    assertEquals(intro.getString(R.string.brief_intro_is_null), ShadowToast.getTextOfLatestToast());
    Screens.idle();
    assertEquals(before, requests());
    assertFalse(intro.isFinishing());
  }

  @Test public void teachersAuthStateLabelFollowsTheCheckStatus() {
    Activity center = ProfileTest.openPersonalCentre(LoginTest.TEACHER_PHONE, LoginTest.TEACHER_PASSWORD);
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    // Each pair is a check status and the label resource it must show: 0 → auth_no, 10 and 40 →
    // authing, 20 and 50 → auth_failed, 30 → has_beean_authed.
    int[][] cases = {{0, R.string.auth_no}, {10, R.string.authing}, {40, R.string.authing}, {20, R.string.auth_failed},
        {50, R.string.auth_failed}, {30, R.string.has_beean_authed}};
    for (int[] state : cases) {
      user.setInfoCheckStatus(state[0]);
      // onResume is called by reflection, since it is protected. The labels are read after it, so
      // the screen must redraw from the changed record on resume.
      ReflectionHelpers.callInstanceMethod(center, "onResume");
      assertEquals("status " + state[0], center.getString(state[1]), ProfileTest.text(center, R.id.teacher_new_flag));
      // The verified icon shows exactly when the status is 30 or more, so for 40 and 50 it shows
      // next to "authing" and "auth_failed".
      assertEquals(state[0] >= 30, ProfileTest.visible(center, R.id.icon_teacher_authed));
    }
    // The check status is still 30 from the last case. An auth status of 90 switches the label to
    // auth_cancel regardless.
    user.setAuthStatus(90);
    ReflectionHelpers.callInstanceMethod(center, "onResume");
    assertEquals(center.getString(R.string.auth_cancel), ProfileTest.text(center, R.id.teacher_new_flag));
    // A teacher whose check has not passed shows no subject line.
    user.setInfoCheckStatus(10);
    ReflectionHelpers.callInstanceMethod(center, "onResume");
    // The subject line is hidden with INVISIBLE rather than GONE, so it still takes its space.
    assertEquals(View.INVISIBLE, center.findViewById(R.id.userGrade_txt).getVisibility());
  }

  @Test public void aCouponPushShowsItsDotInThePersonalCentreAndOnTheTab() throws Exception {
    MainActivity main = LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    Activity center = Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    // The badge is read from the indicator view of the personal-centre tab's spec.
    View tabBadge = shadowOf(shadowOf(LoginTest.tabs(main)).getSpecByTag(MainActivity.TAB_PERSONAL_CENTER))
        .getIndicatorAsView().findViewById(R.id.tab_badge);
    assertFalse(ProfileTest.visible(center, R.id.pref_exchange_tag));
    assertEquals(View.GONE, tabBadge.getVisibility());

    // A second XMPP client connects to the local server on port 5222 with SASL off, logs in as the
    // teacher account under the resource "backend", and pushes to the student's "Mobile" resource.
    ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
    config.setSASLAuthenticationEnabled(false);
    XMPPConnection backend = new XMPPConnection(config);
    backend.connect();
    try {
      backend.login("t20001", LoginTest.TEACHER_PASSWORD, "backend");
      Message push = new Message("s10001@localhost/Mobile", Message.Type.midero);
      String json = "{\"headers\":{\"id\":\"my_coupon\"},\"body\":{\"status\":1}}";
      // The body is the Base64 of the UTF-8 JSON, whose header id my_coupon and status 1 drive the
      // coupon dot.
      push.setBody(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
      backend.sendPacket(push);
      // The push arrives asynchronously, so the test waits for the centre's dot and then checks
      // the tab badge too.
      Screens.await(() -> ProfileTest.visible(center, R.id.pref_exchange_tag));
      assertEquals(View.VISIBLE, tabBadge.getVisibility());
    } finally {
      // Disconnecting in finally ends the extra client even when an assertion fails.
      backend.disconnect();
    }
  }

  @Test public void anAvatarThatCannotBeReadIsNotUploadedAndTheOldOneStays() {
    Activity center = ProfileTest.openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    center.findViewById(R.id.cover_user_photo).performClick();
    // The picker intent is taken from the queue so that it can be answered directly, without
    // starting the picker.
    Intent toPick = shadowOf(center).getNextStartedActivity();
    // The path names a file in the cache directory that is never created.
    Intent picked = new Intent().putExtra("imagePath", new File(center.getCacheDir(), "gone.jpg").getAbsolutePath());
    int before = requests();
    shadowOf(center).receiveResult(toPick, Activity.RESULT_OK, picked);
    Screens.idle();
    assertEquals(center.getString(R.string.submit_loading_error), ShadowToast.getTextOfLatestToast());
    assertEquals(before, requests());
    // The stored avatar path is the one the account had before the pick.
    assertEquals("/upload/avatar/s10001.png", UserInfoManager.getInstance().getUserInfo().getHeadPortraitUrl());
  }

  @Test public void checkingForAnUpdateOfflineSaysSoWithoutAsking() {
    Activity center = ProfileTest.openPersonalCentre(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    ConnectivityManager connectivity = (ConnectivityManager) center.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network means the device is offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    int before = requests();
    Screens.click(center.getWindow().getDecorView(), center.getString(R.string.profile_check_update));
    // The toast is checked before the looper is drained, so the offline message comes from the
    // click itself.
    assertEquals(center.getString(R.string.nonet_desc), ShadowToast.getTextOfLatestToast());
    Screens.idle();
    assertEquals(before, requests());
  }
}
