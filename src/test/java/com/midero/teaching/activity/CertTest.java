/*
 * Drives the teacher-certification screens under Robolectric, from login through the
 * personal-centre tab to the screen its certification row opens. For an uncertified account that
 * is the four-step wizard (TeacherAuthActivity); for the refused and certified accounts it is the
 * info screen (CheckAuthMsgActivity). The helpers pair each click with Screens.idle so queued
 * main-thread work runs before the next assertion. The image picker is answered by handing a
 * result back through the host activity's shadow. Backend calls go to the stub server shared
 * through TeachersTest.server(), whose served() list of service ids lets tests wait on calls or
 * assert that a call never happened.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.auth.AuthModifyCertificateActivity;
import com.midero.teaching.auth.TeacherAuthActivity;
import com.midero.teaching.auth.TeacherAuthManager;
import com.midero.teaching.image.PickImageActivity;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;

/** Teacher certification: the wizard from the personal centre, and the certification info. */
@RunWith(RobolectricTestRunner.class)
public class CertTest {
  /** A teacher not certified yet (auth status 110). */
  static final String NEW_TEACHER_PHONE = "13800008001";
  static final String NEW_TEACHER_PASSWORD = "222222";
  /** A teacher whose certificate the check refused (auth status 100, info check status 20). */
  static final String REFUSED_TEACHER_PHONE = "13800008002";
  static final String REFUSED_TEACHER_PASSWORD = "333333";
  /** Valid ID numbers: a free one (check code X), and the one the certified teacher 13800000002 holds. */
  static final String FREE_ID_NUMBER = "11010119800101007X";
  /**
   * Plays two roles: it is the number the backend refuses in step one, and the number the
   * certified teacher's info screen is expected to show.
   */
  static final String TAKEN_ID_NUMBER = "440106198505052343";

  /** An 8 by 8 PNG. */
  static final byte[] PNG = Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGNI252FFTEMLQkAlQJiwWERkjYAAAAASUVORK5CYII=");

  /** The personal centre of the teacher who logs in. */
  static SettingsAct personalCentre(String phone, String password) {
    // The cast holds only if the personal-centre tab hosts a SettingsAct; any other activity there
    // makes this throw ClassCastException.
    MainActivity main = LoginTest.logIn(phone, password);
    return (SettingsAct) Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
  }

  /** Taps the personal centre's certification row and returns the screen it opens. */
  static Activity openCertification(SettingsAct settings) {
    // Screens.follow returns whatever activity the click started, and the class depends on the
    // account. In these tests an uncertified teacher gets TeacherAuthActivity and a refused or
    // certified one gets CheckAuthMsgActivity, so callers cast the result themselves.
    settings.findViewById(R.id.teacher_auth_layout_btn).performClick();
    return Screens.follow(settings);
  }

  /** A photo on the device, as the picker hands it back. */
  static File photo(String name) {
    // The file goes in the app's cache directory as name.png, and FileOutputStream truncates any
    // earlier file of that name. The IOException is rethrown unchecked so that callers need no
    // throws clause.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(PNG);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return file;
  }

  /** The image picker that {@code host} opened hands back {@code picture}. */
  static void pick(Activity host, File picture) {
    // This call takes the queued start-for-result request off the shadow, so a second pick needs a
    // second start. It returns null when the host started nothing for a result, which the message
    // below reports.
    ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
    assertNotNull("the picker was opened", request);
    assertEquals(PickImageActivity.class.getName(), request.intent.getComponent().getClassName());
    // Robolectric does not deliver results on its own, so RESULT_OK and an "imagePath" extra are
    // fed to the host's onActivityResult with the original request intent, which carries the
    // request code back.
    shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK,
        new Intent().putExtra("imagePath", picture.getPath()));
    Screens.idle();
  }

  /**
   * Idling after the click matters: without it, handlers the click posts might not have run when
   * the caller asserts.
   */
  static void tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    Screens.idle();
  }

  /** Confirms the dialog on top (its right button). */
  static void confirmDialog() {
    // latestDialog can return a dialog that has already been dismissed, so the isShowing check
    // stops the test from confirming a stale one.
    Dialog dialog = Screens.latestDialog();
    assertTrue(dialog.isShowing());
    dialog.findViewById(R.id.right_button).performClick();
    Screens.idle();
  }

  /**
   * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id is
   * not in the activity's layout.
   */
  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static void awaitServed(String serviceId, int times) {
    // The count is cumulative over everything the shared server has served. For example, times 2
    // for "auth_userLogin" is met by the initial login plus one more login.
    Screens.await(() -> Collections.frequency(TeachersTest.server().served(), serviceId) >= times);
    Screens.idle();
  }

  /** Step one of the wizard: the ID photo and number, sent to the ID-number check. */
  static void enterIdentity(TeacherAuthActivity auth, String number) {
    // Each call taps upload and picks a fresh photo before typing the number. It returns without
    // waiting for the backend's answer, so callers await the step title or a toast.
    tap(auth, R.id.upload_img);
    pick(auth, photo("id_card"));
    ((EditText) auth.findViewById(R.id.identity_number)).setText(number);
    tap(auth, R.id.go_next_btn);
  }

  @Test public void newTeacherCertifiesFromPersonalCentreAndThenShowsPending() {
    MainActivity main = LoginTest.logIn(NEW_TEACHER_PHONE, NEW_TEACHER_PASSWORD);
    SettingsAct settings = (SettingsAct) Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    // An uncertified teacher's flag holds the "auth_no" text.
    assertTrue(Screens.texts(settings.findViewById(R.id.teacher_new_flag)).contains(settings.getString(R.string.auth_no)));
    TeacherAuthActivity auth = (TeacherAuthActivity) openCertification(settings);
    // The title is a format string taking the step number, so the steps are told apart by
    // comparing it with step 1, 2, 3 or 4.
    assertEquals(auth.getString(R.string.teacher_qualification_auth, 1), text(auth, R.id.title_txt));

    // Leaving at step one asks first; staying keeps the wizard.
    auth.onBackPressed();
    Screens.idle();
    assertTrue(Screens.texts(Screens.latestDialog().getWindow().getDecorView())
        .contains(auth.getString(R.string.auth_exit_confirm_dialog_content)));
    Screens.latestDialog().findViewById(R.id.left_button).performClick();
    Screens.idle();
    assertFalse(auth.isFinishing());

    // 1: ID photo and number, checked by the backend.
    enterIdentity(auth, FREE_ID_NUMBER.toLowerCase());
    // The ID check is a backend round trip, so the move to step 2 is awaited rather than asserted
    // straight away.
    Screens.await(() -> auth.getString(R.string.teacher_qualification_auth, 2).equals(text(auth, R.id.title_txt)));

    // 2: one to three certificate photos.
    tap(auth, R.id.content_img1);
    pick(auth, photo("certificate1"));
    tap(auth, R.id.content_img2);
    pick(auth, photo("certificate2"));
    // With two certificate slots filled, the third slot is shown.
    assertEquals(View.VISIBLE, auth.findViewById(R.id.content_img3_parent).getVisibility());
    tap(auth, R.id.go_next_btn);
    assertEquals(auth.getString(R.string.teacher_qualification_auth, 3), text(auth, R.id.title_txt));

    // 3: begin year, phase, subject and school (area, then the backend's schools of that area).
    tap(auth, R.id.teaching_years_selector_layout);
    // Each selector opens a picker dialog, and confirming it unchanged keeps the preselected
    // value, which the assertions pin to "2010", junior and maths.
    confirmDialog();
    assertEquals("2010", text(auth, R.id.teaching_years_edit_text));
    tap(auth, R.id.season_selector_layout);
    confirmDialog();
    assertEquals(auth.getString(R.string.junior), text(auth, R.id.season_text));
    tap(auth, R.id.course_selector_layout);
    confirmDialog();
    assertEquals(auth.getString(R.string.math), text(auth, R.id.course_text));
    tap(auth, R.id.school_selector_layout);
    // The area dialog is captured before it is confirmed so the await below can tell the later
    // school dialog, built from the get_school_list reply, apart from it.
    Dialog areas = Screens.latestDialog();
    confirmDialog();
    awaitServed("get_school_list", 1);
    Screens.await(() -> Screens.latestDialog() != areas && Screens.latestDialog().isShowing()
        && Screens.latestDialog().findViewById(R.id.right_button) != null);
    confirmDialog();
    assertEquals("北京市第一中学", text(auth, R.id.school_text));
    tap(auth, R.id.go_next_btn);
    assertEquals(auth.getString(R.string.teacher_qualification_auth, 4), text(auth, R.id.title_txt));

    // 4: the avatar, then the upload and the success page.
    tap(auth, R.id.upload_img);
    pick(auth, photo("avatar"));
    tap(auth, R.id.go_next_btn);
    // Submission waits for the "teacher_authentication" call and then for the success page's done
    // button. The activity's result is already RESULT_OK before done is tapped.
    awaitServed("teacher_authentication", 1);
    Screens.await(() -> auth.findViewById(R.id.done_btn) != null);
    assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    tap(auth, R.id.done_btn);
    assertTrue(auth.isFinishing());

    // The upload logs in again; the personal centre then shows the pending state.
    awaitServed("auth_userLogin", 2);
    // The stored user changes only when that login's user info is saved, so the test waits for its
    // teaching subject to become 103 before reading the other fields.
    Screens.await(() -> UserInfoManager.getInstance().getUserInfo().getTeachingSubject() == 103);
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    assertEquals(115, user.getAuthStatus());
    assertEquals(10, user.getInfoCheckStatus());
    assertEquals("北京市第一中学", user.getSchoolName());
    // The tab is opened again so the flag is read from the updated user.
    settings = (SettingsAct) Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    assertEquals(settings.getString(R.string.authing), text(settings, R.id.teacher_new_flag));

    // The row now opens what the backend stored, read-only while it is checked.
    CheckAuthMsgActivity info = (CheckAuthMsgActivity) openCertification(settings);
    // The info screen loads what the backend stored, so its fields are awaited.
    Screens.await(() -> FREE_ID_NUMBER.equals(text(info, R.id.id_number_txt)));
    assertEquals("北京市第一中学", text(info, R.id.sec_school_txt));
    assertEquals(info.getString(R.string.authing), text(info, R.id.save));
    // While the check is under way, the id number field is disabled.
    assertFalse(info.findViewById(R.id.id_number_txt).isEnabled());
  }

  @Test public void idNumberTheBackendRefusesStopsTheWizardAtStepOneWithItsMessage() {
    SettingsAct settings = personalCentre(NEW_TEACHER_PHONE, NEW_TEACHER_PASSWORD);
    TeacherAuthActivity auth = (TeacherAuthActivity) openCertification(settings);
    enterIdentity(auth, TAKEN_ID_NUMBER);
    Screens.await(() -> "该身份证号已被其他账号使用".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    assertEquals(auth.getString(R.string.teacher_qualification_auth, 1), text(auth, R.id.title_txt));
    assertNotNull(auth.findViewById(R.id.identity_number));
  }

  @Test public void refusedCertificateIsChangedAndResubmittedThenTheFormIsReadOnly() {
    MainActivity main = LoginTest.logIn(REFUSED_TEACHER_PHONE, REFUSED_TEACHER_PASSWORD);
    SettingsAct settings = (SettingsAct) Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    assertEquals(settings.getString(R.string.auth_failed), text(settings, R.id.teacher_new_flag));
    CheckAuthMsgActivity info = (CheckAuthMsgActivity) openCertification(settings);
    // The refused teacher's info loads from the backend; the id number appearing is taken as the
    // sign that loading is done.
    Screens.await(() -> "310101199003033453".equals(text(info, R.id.id_number_txt)));

    // Each field's mark: only the refused certificate is marked; the reason is shown.
    assertNotNull(((TextView) info.findViewById(R.id.set_certificate_pic_title)).getCompoundDrawables()[2]);
    for (int passed : new int[] { R.id.set_head_pic_title, R.id.set_identity_pic_title, R.id.set_id_number_title,
        R.id.set_work_year_title, R.id.sec_phase_title, R.id.sec_course_title, R.id.sec_school_title }) {
      assertNull(((TextView) info.findViewById(passed)).getCompoundDrawables()[2]);
    }
    assertEquals(View.VISIBLE, info.findViewById(R.id.warn_tip_layout).getVisibility());
    assertEquals("资格证书照片不清晰", text(info, R.id.warn_tip_text));
    assertEquals(info.getString(R.string.commit_auth_msg), text(info, R.id.save));

    // The certificate editor: the refused photo is replaced by a new one.
    tap(info, R.id.certificate_ll);
    // Tapping the certificate row opens AuthModifyCertificateActivity, which is asserted on the
    // next line.
    Activity editor = Screens.follow(info);
    assertEquals(AuthModifyCertificateActivity.class, editor.getClass());
    // The delete button appears only once the stored certificate photo has loaded into slot one.
    Screens.await(() -> editor.findViewById(R.id.content_img1_delete).getVisibility() == View.VISIBLE);
    tap(editor, R.id.content_img1_delete);
    tap(editor, R.id.content_img1);
    pick(editor, photo("new_certificate"));
    tap(editor, R.id.go_next_btn);
    assertTrue(editor.isFinishing());
    // The editor finishes with a result that Robolectric does not pass on, so info's queued
    // request is taken and the editor's code and intent are handed back by hand.
    ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
    shadowOf(info).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    Screens.idle();

    // Resubmitted: only the changed field goes to the backend, and the check starts again.
    tap(info, R.id.save);
    // Saving finishes the screen and shows the toast before the login that refreshes the user is
    // counted.
    Screens.await(info::isFinishing);
    assertEquals(info.getString(R.string.changed_success_wait_for_auth), ShadowToast.getTextOfLatestToast());
    awaitServed("auth_userLogin", 2);
    // The info check status is awaited because the re-login stores the user asynchronously.
    Screens.await(() -> UserInfoManager.getInstance().getUserInfo().getInfoCheckStatus() == 10);
    assertEquals(115, UserInfoManager.getInstance().getUserInfo().getAuthStatus());

    // Opened again, the form is read-only while the check is under way.
    settings = (SettingsAct) Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    assertEquals(settings.getString(R.string.authing), text(settings, R.id.teacher_new_flag));
    CheckAuthMsgActivity again = (CheckAuthMsgActivity) openCertification(settings);
    Screens.await(() -> again.getString(R.string.authing).equals(text(again, R.id.save)));
    assertEquals(View.GONE, again.findViewById(R.id.warn_tip_layout).getVisibility());
    assertFalse(again.findViewById(R.id.id_number_txt).isEnabled());
    // Robolectric records activity starts across screens, so the queue is emptied here; the final
    // assertNull then sees only what the row taps below start.
    while (shadowOf(again).getNextStartedActivity() != null) {
      // The screens started before this one.
    }
    for (int row : new int[] { R.id.phase_choice_lin, R.id.course_choice_lin, R.id.teaching_school_ll, R.id.head_ll,
        R.id.certificate_ll, R.id.years_layout }) {
      // The toast is reset before each tap so each assertion reads that tap's toast and not one
      // left over from the previous row.
      ShadowToast.reset();
      tap(again, row);
      assertEquals(again.getString(R.string.can_not_change_msg_while_authing), ShadowToast.getTextOfLatestToast());
    }
    assertNull(shadowOf(again).getNextStartedActivity());
  }

  @Test public void wizardStepsHoldBackMissingInputAndBackReturnsAStep() {
    SettingsAct settings = personalCentre(NEW_TEACHER_PHONE, NEW_TEACHER_PASSWORD);
    TeacherAuthActivity auth = (TeacherAuthActivity) openCertification(settings);
    // The count is taken here so the test can later prove that the two malformed numbers sent no
    // request.
    int requests = TeachersTest.server().served().size();

    // Step one checks the number's form itself before asking the backend.
    enterIdentity(auth, "");
    assertEquals(auth.getString(R.string.id_number_error_is_null), ShadowToast.getTextOfLatestToast());
    // FREE_ID_NUMBER has 18 characters, and taking the first 17 plus "1" swaps the check code X
    // for 1, so the number has the right length but fails the format check.
    enterIdentity(auth, FREE_ID_NUMBER.substring(0, 17) + "1");
    assertEquals(auth.getString(R.string.id_number_error_wrong_format), ShadowToast.getTextOfLatestToast());
    assertEquals(requests, TeachersTest.server().served().size());
    // Only the well-formed number reaches the backend, and its reply moves the wizard to step 2.
    enterIdentity(auth, FREE_ID_NUMBER);
    Screens.await(() -> auth.getString(R.string.teacher_qualification_auth, 2).equals(text(auth, R.id.title_txt)));

    // Step two needs a certificate, takes three at most, and a deleted one leaves its slot.
    tap(auth, R.id.go_next_btn);
    // Step two with no photo shows the missing-certificate toast.
    assertEquals(auth.getString(R.string.certificate_error_is_null), ShadowToast.getTextOfLatestToast());
    int[] slots = { R.id.content_img1, R.id.content_img2, R.id.content_img3 };
    // Picks into all three slots in turn, as certificate0 to certificate2.
    for (int i = 0; i < slots.length; i++) {
      tap(auth, slots[i]);
      pick(auth, photo("certificate" + i));
    }
    assertEquals(View.VISIBLE, auth.findViewById(R.id.content_img3_delete).getVisibility());
    // After slot one is deleted, the two remaining photos move up: slot two still has a delete
    // button and slot three does not.
    tap(auth, R.id.content_img1_delete);
    assertEquals(View.GONE, auth.findViewById(R.id.content_img3_delete).getVisibility());
    assertEquals(View.VISIBLE, auth.findViewById(R.id.content_img2_delete).getVisibility());
    tap(auth, R.id.go_next_btn);
    assertEquals(auth.getString(R.string.teacher_qualification_auth, 3), text(auth, R.id.title_txt));

    // Step three names the first thing missing.
    tap(auth, R.id.go_next_btn);
    // The missing fields are reported in order: first the begin year, then, once a year is chosen,
    // the phase.
    assertEquals(auth.getString(R.string.teacher_info_null_work_begin_year), ShadowToast.getTextOfLatestToast());
    tap(auth, R.id.teaching_years_selector_layout);
    confirmDialog();
    tap(auth, R.id.go_next_btn);
    assertEquals(auth.getString(R.string.teacher_info_null_phase), ShadowToast.getTextOfLatestToast());

    // Back from a later step returns to the one before, without asking.
    auth.onBackPressed();
    Screens.idle();
    assertEquals(auth.getString(R.string.teacher_qualification_auth, 2), text(auth, R.id.title_txt));
    assertFalse(auth.isFinishing());
    assertFalse("teacher_authentication was not sent", TeachersTest.server().served().contains("teacher_authentication"));

    // A rotation keeps the step and what the steps before it took.
    Activity rotated = Screens.recreate(auth);
    assertEquals(auth.getString(R.string.teacher_qualification_auth, 2), text(rotated, R.id.title_txt));
    assertEquals(FREE_ID_NUMBER, TeacherAuthManager.getInstance().getAuthModel().getIdentityNumber());
  }

  @Test public void leavingAtStepOneConfirmedClosesTheWizardUncertified() {
    SettingsAct settings = personalCentre(NEW_TEACHER_PHONE, NEW_TEACHER_PASSWORD);
    TeacherAuthActivity auth = (TeacherAuthActivity) openCertification(settings);
    // The back view at step one shows the same confirmation, and its right button confirms
    // leaving.
    tap(auth, R.id.back_view);
    confirmDialog();
    assertTrue(auth.isFinishing());
    // The status stays 110, the value the constants give for an uncertified teacher.
    assertEquals(110, UserInfoManager.getInstance().getUserInfo().getAuthStatus());
    assertFalse(TeachersTest.server().served().contains("teacher_authentication"));
  }

  @Test public void certificationInfoSendsNothingUnchangedAndAsksBeforeDroppingChanges() {
    SettingsAct settings = personalCentre(REFUSED_TEACHER_PHONE, REFUSED_TEACHER_PASSWORD);
    CheckAuthMsgActivity info = (CheckAuthMsgActivity) openCertification(settings);
    Screens.await(() -> "310101199003033453".equals(text(info, R.id.id_number_txt)));
    // Saving with nothing changed shows "no_data_changed" and leaves the screen open.
    tap(info, R.id.save);
    assertEquals(info.getString(R.string.no_data_changed), ShadowToast.getTextOfLatestToast());
    assertFalse(info.isFinishing());

    // A new begin year is a change: leaving asks, and giving up sends nothing.
    tap(info, R.id.years_layout);
    // Confirming the year picker counts as a change, so back now asks before leaving.
    confirmDialog();
    info.onBackPressed();
    Screens.idle();
    Dialog ask = Screens.latestDialog();
    assertTrue(ask.isShowing());
    assertTrue(Screens.texts(ask.getWindow().getDecorView()).contains(info.getString(R.string.give_up_changes)));
    // In this dialog the left button gives up the change and closes the screen, whereas in the
    // wizard's exit dialog the left button stays.
    ask.findViewById(R.id.left_button).performClick();
    Screens.idle();
    assertTrue(info.isFinishing());
    // Giving up sends no "rtc_teacher_auth_info" call.
    assertFalse(TeachersTest.server().served().contains("rtc_teacher_auth_info"));
  }

  @Test public void certifiedTeachersInfoShowsEveryFieldPassedAndNoReason() {
    SettingsAct settings = personalCentre(LoginTest.TEACHER_PHONE, LoginTest.TEACHER_PASSWORD);
    assertEquals(settings.getString(R.string.has_beean_authed), text(settings, R.id.teacher_new_flag));
    CheckAuthMsgActivity info = (CheckAuthMsgActivity) openCertification(settings);
    // The certified teacher is the one holding TAKEN_ID_NUMBER, and the await lasts until the
    // backend's data has loaded.
    Screens.await(() -> TAKEN_ID_NUMBER.equals(text(info, R.id.id_number_txt)));
    assertEquals("广州市第一中学", text(info, R.id.sec_school_txt));
    assertEquals(View.GONE, info.findViewById(R.id.warn_tip_layout).getVisibility());
    // Every title, the certificate included, has no right-hand mark, and no reason is shown.
    for (int title : new int[] { R.id.set_head_pic_title, R.id.set_identity_pic_title, R.id.set_id_number_title,
        R.id.set_certificate_pic_title, R.id.set_work_year_title, R.id.sec_phase_title, R.id.sec_course_title,
        R.id.sec_school_title }) {
      assertNull(((TextView) info.findViewById(title)).getCompoundDrawables()[2]);
    }
    assertFalse(info.findViewById(R.id.id_number_txt).isEnabled());
  }
}
