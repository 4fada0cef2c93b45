/*
 * Robolectric tests drive registration, QQ sign-up, phone binding, password reset, server settings
 * and the picker dialogs through the screens, as taps and typing do, using Screens to follow each
 * started activity and wait on asynchronous work. The static helpers chain into flows:
 * openRegister, then enterAccount, enterCode and enterStudent, and finally backOnLoginAndLoggedIn.
 * Each step is a fragment swapped into R.id.content, so a helper waits with awaitStep before it
 * types into that step. Results are checked in the session singletons, in the requests
 * BackendServer records and in the SMS codes AccountServices reports. The QQ identity set by
 * signInWithQq is set through a static call, and signOutOfQq clears it after each test.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.midero.stubs.AccountServices;
import com.midero.stubs.BackendServer;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.login.LoginManager;
import com.midero.manager.XmppManager;
import com.midero.uplus.fragment.SetAccountPwdFragment;
import com.midero.uplus.fragment.SetFirstAndLastNameFragment;
import com.midero.uplus.fragment.SetIdentityFragment;
import com.midero.uplus.fragment.SetGradeFragment;
import com.midero.uplus.fragment.SetNameFragment;
import com.midero.uplus.fragment.SetPhaseFragment;
import com.midero.uplus.fragment.SetVerifyFragment;
import com.midero.uplus.fragment.VerifyPhoneFragment;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.model.Area;
import com.midero.uplus.model.Grade;
import com.midero.uplus.model.Phase;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.widget.AreaPickerDialog;
import com.midero.uplus.widget.GradePickerDialog;
import com.midero.uplus.widget.SingleWheelDialog;
import com.midero.uplus.widget.wheel.WheelView;
import com.midero.uplus.session.UserInfoManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Registration, phone binding, password reset and server settings, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  /**
   * Clears the QQ identity after each test, so a later test's QQ sign-in is not answered with a
   * uid that an earlier test set.
   */
  @After public void signOutOfQq() {
    UMServiceFactory.setSignedInIdentity(SHARE_MEDIA.QQ, null, null);
  }

  /** Signs in with QQ from the login screen, the sign-in stand-in answering with this uid. */
  static LoginActivity signInWithQq(String uid) {
    // The token is fixed; only the uid varies. Here an unknown uid such as qq-openid-new leads to
    // CompleteUserInfoAct, while qq-openid-10101 leads straight to MainActivity.
    UMServiceFactory.setSignedInIdentity(SHARE_MEDIA.QQ, uid, "qq-access-token");
    LoginActivity login = LoginTest.openLoginScreen();
    tap(login, R.id.qq_login);
    // The sign-in answer is not ready right after the tap, so this polls until the login screen
    // has asked for its next activity; callers then follow that intent.
    Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    return login;
  }

  /** The name, phase and grade steps of a student. */
  static void enterStudent(FragmentActivity activity, String name, int phase, String grade) {
    // Without this wait the step's fields may not be in the layout yet, and findViewById would
    // return null.
    awaitStep(activity, SetNameFragment.class);
    type(activity, R.id.input_reallyname, name);
    tap(activity, R.id.next_step);
    awaitStep(activity, SetPhaseFragment.class);
    // phase is a view id such as R.id.junior or R.id.senior, tapped directly.
    tap(activity, phase);
    tap(activity, R.id.regist_done);
    awaitStep(activity, SetGradeFragment.class);
    // The grade is chosen by its label, such as "初二", so that label must be visible under
    // R.id.content or Screens.click fails with an AssertionError.
    Screens.click(activity.findViewById(R.id.content), grade);
    tap(activity, R.id.regist_done);
  }

  /**
   * The id must name an EditText in the activity's current layout; otherwise the cast fails or
   * findViewById returns null.
   */
  static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /**
   * performClick runs the listener at once; idle then runs what it posted to the main looper, such
   * as fragment transactions, whose commit is asynchronous.
   */
  static void tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    Screens.idle();
  }

  /** Waits for the step fragment of {@code type} to be the one shown in R.id.content. */
  static void awaitStep(final FragmentActivity activity, final Class<? extends Fragment> type) {
    // isInstance also accepts subclasses and is false for a null fragment, so the wait goes on
    // until the step is shown, up to the 15 s limit of Screens.await.
    Screens.await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content)));
  }

  /** Opens the register screen from the login screen's register button. */
  static RegisterActivity openRegister(LoginActivity login) {
    // The register button starts the register screen for a result.
    tap(login, R.id.login_register);
    Intent intent = shadowOf(login).peekNextStartedActivity();
    // Peeking leaves the intent queued, so Screens.follow can still take it and start the register
    // screen.
    assertEquals(101, shadowOf(login).peekNextStartedActivityForResult().requestCode);
    return (RegisterActivity) Screens.follow(login);
  }

  /** The identity, account and password steps, then the code the SMS gateway sent. */
  static void enterAccount(RegisterActivity register, int identity, String phone, String password) {
    // identity is the role's view id, R.id.student or R.id.teacher; regist_done confirms the role.
    tap(register, identity);
    tap(register, R.id.regist_done);
    awaitStep(register, SetAccountPwdFragment.class);
    type(register, R.id.input_un, phone);
    type(register, R.id.input_pd, password);
    // The tap toggles the agreement box. The accountStep test shows that an unchecked box is
    // refused with toast_protocol_str, so this tap must leave it checked.
    tap(register, R.id.check_img);
    tap(register, R.id.next_to_verfy);
    // By the verify step a code has been sent for the phone, and AccountServices.sentCode returns
    // it.
    awaitStep(register, SetVerifyFragment.class);
  }

  /**
   * Checking the code is asynchronous, so callers wait afterwards for a toast or the next step.
   */
  static void enterCode(FragmentActivity activity, String code) {
    type(activity, R.id.auth_code, code);
    tap(activity, R.id.next_step);
  }

  /** The login screen that the finished registration opens, and the main screen it logs in to. */
  static MainActivity backOnLoginAndLoggedIn(Activity from, String account, String password) {
    // Finishing registration starts the login screen and finishes the register screen. The login
    // screen arrives with the account and password filled in and logs in by itself, which is why
    // there is a second wait, for MainActivity.
    Screens.await(() -> shadowOf(from).peekNextStartedActivity() != null);
    assertTrue(from.isFinishing());
    LoginActivity login = (LoginActivity) Screens.follow(from);
    // The filled-in fields show which credentials the login screen received from registration.
    assertEquals(account, ((EditText) login.findViewById(R.id.input_username)).getText().toString());
    assertEquals(password, ((EditText) login.findViewById(R.id.input_sercet)).getText().toString());
    Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    return (MainActivity) Screens.follow(login);
  }

  /**
   * The asserts expect 141 and 163 for R.id.junior and "初二". The grade picker test gives the same
   * pair after one turn of each wheel.
   */
  @Test public void studentRegistersFromTheLoginScreenAndThatAccountLogsIn() {
    LoginActivity login = LoginTest.openLoginScreen();
    RegisterActivity register = openRegister(login);
    enterAccount(register, R.id.student, "13900000011", "abc123");
    enterCode(register, AccountServices.sentCode("13900000011"));
    enterStudent(register, "张小明", R.id.junior, "初二");

    // The return value is not used; the asserts read the singletons that the login filled instead.
    backOnLoginAndLoggedIn(register, "13900000011", "abc123");
    assertTrue(LoginManager.getInstance().isLoggedIn());
    assertTrue(XmppManager.getInstance().isConnected());
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    assertTrue(user.isStudent());
    assertEquals("张小明", user.getUserName());
    assertEquals(141, user.getStudyPhase());
    assertEquals(163, user.getGradeId());
  }

  /**
   * The e-mail path has no verify step: after next_to_verfy, enterStudent waits straight for
   * SetNameFragment.
   */
  @Test public void studentRegistersByEmailWithoutACodeAndThatAccountLogsIn() {
    RegisterActivity register = openRegister(LoginTest.openLoginScreen());
    tap(register, R.id.student);
    tap(register, R.id.regist_done);
    awaitStep(register, SetAccountPwdFragment.class);
    // email_register switches the account step to e-mail accounts; the accountStep test switches
    // back with phone_register.
    tap(register, R.id.email_register);
    type(register, R.id.input_un, "xiaohong@example.com");
    type(register, R.id.input_pd, "abc789");
    tap(register, R.id.check_img);
    tap(register, R.id.next_to_verfy);
    enterStudent(register, "李小红", R.id.junior, "初二");

    backOnLoginAndLoggedIn(register, "xiaohong@example.com", "abc789");
    assertEquals("李小红", UserInfoManager.getInstance().getUserInfo().getUserName());
    // Logged in as an e-mail account (type 0), not as a phone one.
    assertEquals(0, UserInfoManager.getInstance().getUserInfo().getAccountType());
    assertTrue(XmppManager.getInstance().isConnected());
  }

  /**
   * A teacher gets SetFirstAndLastNameFragment after the code instead of the name, phase and grade
   * steps.
   */
  @Test public void teacherRegistersWithFirstAndLastName() {
    RegisterActivity register = openRegister(LoginTest.openLoginScreen());
    enterAccount(register, R.id.teacher, "13900000012", "abc456");
    enterCode(register, AccountServices.sentCode("13900000012"));
    awaitStep(register, SetFirstAndLastNameFragment.class);
    type(register, R.id.last_name, "孙");
    type(register, R.id.first_name, "明");
    tap(register, R.id.next_step);

    backOnLoginAndLoggedIn(register, "13900000012", "abc456");
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    assertFalse(user.isStudent());
    // The user name is the last name followed by the first name: "孙" and "明" give "孙明".
    assertEquals("孙明", user.getUserName());
    assertEquals("孙", user.getLastName());
    assertTrue(XmppManager.getInstance().isConnected());
  }

  /**
   * An unknown QQ user begins at the identity step and has no account or password step, because
   * the QQ uid stands in for them, as getOpenId shows later.
   */
  @Test public void unknownQqAccountCompletesItsSignUpAndLogsIn() {
    LoginActivity login = signInWithQq("qq-openid-new");
    CompleteUserInfoAct complete = (CompleteUserInfoAct) Screens.follow(login);
    assertTrue(complete.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SetIdentityFragment);
    tap(complete, R.id.student);
    tap(complete, R.id.regist_done);
    enterStudent(complete, "周小红", R.id.senior, "高一");

    // CompleteUserInfoAct goes back to the login screen, which then starts MainActivity on its
    // own.
    Screens.await(() -> shadowOf(complete).peekNextStartedActivity() != null);
    LoginActivity back = (LoginActivity) Screens.follow(complete);
    Screens.await(() -> shadowOf(back).peekNextStartedActivity() != null);
    // getNextStartedActivity takes the intent off the queue, unlike peek, so it is not followed
    // and MainActivity is never launched here.
    assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    assertEquals("qq-openid-new", user.getOpenId());
    assertEquals("周小红", user.getUserName());
    // R.id.senior and "高一" are expected to give 142 and 220.
    assertEquals(142, user.getStudyPhase());
    assertEquals(220, user.getGradeId());
    assertTrue(XmppManager.getInstance().isConnected());
  }

  /**
   * A known QQ uid goes straight to MainActivity. The phone is then bound from the personal center
   * tab, through person_info and user_phone_layout.
   */
  @Test public void qqUserBindsAPhoneFromPersonalInfo() {
    LoginActivity login = signInWithQq("qq-openid-10101");
    MainActivity main = (MainActivity) Screens.follow(login);
    Activity settings = Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    tap(settings, R.id.person_info);
    PersonalInfoActivity personal = (PersonalInfoActivity) Screens.follow(settings);
    tap(personal, R.id.user_phone_layout);
    // The binding screen is started for a result with request code 5004.
    assertEquals(5004, shadowOf(personal).peekNextStartedActivityForResult().requestCode);
    // The request intent is kept because receiveResult needs it to match the result to this
    // request.
    Intent request = shadowOf(personal).peekNextStartedActivity();
    RegistPhoneActivity bind = (RegistPhoneActivity) Screens.follow(personal);

    type(bind, R.id.input_account, "13900000021");
    tap(bind, R.id.verify_btn_resend);
    // The resend tap sends the code in the background, so this waits until AccountServices has a
    // code for the phone.
    Screens.await(() -> AccountServices.sentCode("13900000021") != null);
    enterCode(bind, AccountServices.sentCode("13900000021"));
    // The binding screen finishes itself once the code is accepted.
    Screens.await(bind::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
    assertTrue(shadowOf(bind).getResultIntent().getBooleanExtra("bind_boolean", false));
    // Robolectric does not pass the finished screen's result back by itself, so it is handed to
    // PersonalInfoActivity here, as the system would do.
    shadowOf(personal).receiveResult(request, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
    Screens.idle();
    // The new phone must show on the personal info screen as well as in the session's user info.
    assertTrue(Screens.texts(personal.getWindow().getDecorView()).contains("13900000021"));
    assertEquals("13900000021", UserInfoManager.getInstance().getUserInfo().getPhoneNum());
  }

  /**
   * The seeded student's phone is already registered. The code check passes, but the final
   * register request is refused.
   */
  @Test public void wrongCodeIsRefusedWithTheServersMessageAndAnExistingPhoneAtRegister() throws Exception {
    RegisterActivity register = openRegister(LoginTest.openLoginScreen());
    enterAccount(register, R.id.student, LoginTest.STUDENT_PHONE, "abc123");
    String code = AccountServices.sentCode(LoginTest.STUDENT_PHONE);
    // Picks a code that surely differs from the real one: "111111" if the real one is "000000",
    // otherwise "000000".
    enterCode(register, code.equals("000000") ? "111111" : "000000");
    Screens.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
    // A wrong code keeps the user on the verify step.
    assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SetVerifyFragment);

    enterCode(register, code);
    // served() lists the names of handled requests in order. Its size now lets the subList below
    // see only this registration's requests.
    int before = BackendServer.get().served().size();
    enterStudent(register, "李同学", R.id.primary, "Grade 1");
    Screens.await(() -> "该账号已注册".equals(ShadowToast.getTextOfLatestToast()));
    // The register request did reach the backend and was refused there. The asserts below show the
    // screen neither finishes nor starts another.
    assertTrue(BackendServer.get().served().subList(before, BackendServer.get().served().size()).contains("user_register"));
    assertFalse(register.isFinishing());
    assertEquals(null, shadowOf(register).peekNextStartedActivity());
  }

  @Test public void forgottenPasswordIsResetByPhoneAndOnlyTheNewOneLogsIn() {
    LoginActivity login = LoginTest.openLoginScreen();
    // The forgotten-password button opens FindPwdPhoneActivity.
    tap(login, R.id.login_forgetpwd);
    FindPwdPhoneActivity find = (FindPwdPhoneActivity) Screens.follow(login);
    type(find, R.id.input_account, "13800000102");
    tap(find, R.id.verify_btn_resend);
    Screens.await(() -> AccountServices.sentCode("13800000102") != null);
    type(find, R.id.auth_code, AccountServices.sentCode("13800000102"));
    type(find, R.id.input_pd, "new102");
    tap(find, R.id.next_step);
    // The reset screen finishes on success and shows reset_pwd_success.
    Screens.await(find::isFinishing);
    assertEquals(find.getString(R.string.reset_pwd_success), ShadowToast.getTextOfLatestToast());

    // The old password "pwd102" must now be refused with a dialog, not a toast.
    LoginTest.enter(login, "13800000102", "pwd102");
    Screens.await(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing()
        && Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("账号或密码错误"));
    // Dismissing the dialog leaves nothing showing over the login screen before the second
    // attempt.
    Screens.latestDialog().dismiss();
    assertFalse(LoginManager.getInstance().isLoggedIn());
    LoginTest.enter(login, "13800000102", "new102");
    Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    assertTrue(XmppManager.getInstance().isConnected());
  }

  /** Types the three addresses on the server settings screen, opened by the login screen's debug button. */
  static void setServers(LoginActivity login, String http, String file, String xmpp) {
    // The debug button is visible here; the server settings test asserts that debug_ll is VISIBLE.
    tap(login, R.id.debug_settings_btn);
    DebugSettingsAct debug = (DebugSettingsAct) Screens.follow(login);
    // The fields open filled with the addresses in use, so the http field equals
    // AppConfig.serverUrl.
    assertEquals(AppConfig.serverUrl, ((EditText) debug.findViewById(R.id.http_text)).getText().toString());
    type(debug, R.id.http_text, http);
    type(debug, R.id.file_text, file);
    type(debug, R.id.xmpp_text, xmpp);
    tap(debug, R.id.sure_btn);
    // Confirming saves the three addresses and closes the screen at once, with no request.
    assertTrue(debug.isFinishing());
  }

  @Test public void serverAddressesTypedInDebugSettingsAreStoredAndUsedByTheNextLogIn() throws Exception {
    LoginActivity login = LoginTest.openLoginScreen();
    assertEquals(View.VISIBLE, login.findViewById(R.id.debug_ll).getVisibility());
    BackendServer server = BackendServer.get();
    String http = server.baseUrl().replace("127.0.0.1", "localhost");
    setServers(login, http, http + "/files", "127.0.0.2");
    AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    assertEquals(http, prefs.getServerUrl());
    assertEquals(http + "/files", prefs.getFileUrl());
    assertEquals("127.0.0.2", prefs.getXmppUrl());
    assertEquals(http + "/uplus/service", AppConfig.requestUrl);

    // The backend at the typed address answers; no XMPP server listens at the typed host. (The
    // account is the seeded QQ user's, which has an e-mail too and no other test logs in with.)
    int before = server.served().size();
    LoginTest.enter(login, "qquser@example.com", "111111");
    Screens.await(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing()
        && Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains(login.getString(R.string.xmpp_login_failed)));
    Screens.latestDialog().dismiss();
    assertTrue(server.served().subList(before, server.served().size()).contains("auth_userLogin"));
    assertFalse(XmppManager.getInstance().isConnected());

    // Setting xmpp back to localhost, with the file address equal to http, lets the next login
    // reach MainActivity.
    setServers(login, http, http, "localhost");
    LoginTest.enter(login, "qquser@example.com", "111111");
    Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    assertTrue(XmppManager.getInstance().isConnected());
  }

  /** Turns the wheel {@code rows} items on, as a user's tap on the row below the middle does. */
  static void turn(View dialogView, int wheelId, int rows) {
    WheelView wheel = (WheelView) dialogView.findViewById(wheelId);
    // The tap point is half the wheel's height plus 40 dp in pixels. For example, a 300 px tall
    // wheel at density 2 gives 150 + 80 = 230 px.
    float below = wheel.getHeight() / 2f + 40 * wheel.getResources().getDisplayMetrics().density;
    for (int i = 0; i < rows; i++) {
      long now = SystemClock.uptimeMillis();
      // A down and an up at the same point and time make one tap; per the method comment, each tap
      // moves the wheel one item.
      wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, below, 0));
      wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, below, 0));
    }
  }

  @Test public void pickerDialogsGiveTheValuesTheUserTurnedTo() {
    LoginActivity login = LoginTest.openLoginScreen();
    // The listeners are anonymous classes, so they write into this array instead of into locals.
    // Each dialog reuses both slots.
    final Object[] picked = new Object[2];

    GradePickerDialog grades = new GradePickerDialog(login);
    grades.setOnGradeSelectedListener(new GradePickerDialog.OnGradeSelectedListener() {
      @Override public void onSelected(Phase phase, Grade grade) {
        picked[0] = phase;
        picked[1] = grade;
      }

      @Override public void onCancel() {
      }
    });
    grades.show();
    View view = Screens.latestDialog().getWindow().getDecorView();
    // One turn on each wheel gives phase 141 and grade 163, the pair that R.id.junior and "初二"
    // give at registration.
    turn(view, R.id.wheel_view1, 1);
    turn(view, R.id.wheel_view2, 1);
    Screens.click(view, login.getString(R.string.sure_button_str));
    assertEquals(141, ((Phase) picked[0]).getPhaseId());
    assertEquals(163, ((Grade) picked[1]).getGradeId());

    AreaPickerDialog areas = new AreaPickerDialog(login);
    areas.setListener(new AreaPickerDialog.AreaSelectListener() {
      @Override public void onAreaSelected(Area province, Area city) {
        picked[0] = province;
        picked[1] = city;
      }
    });
    areas.show();
    view = Screens.latestDialog().getWindow().getDecorView();
    // Only the province wheel is turned, so the pick is the second province and that province's
    // first city.
    turn(view, R.id.wheel_view1, 1);
    // The area dialog confirms with btn_next_str, not sure_button_str.
    Screens.click(view, login.getString(R.string.btn_next_str));
    List<Area> provinces = DaoManager.getInstance().getAreaDao().queryAreasByParentId("0");
    assertEquals(provinces.get(1).getAreaId(), ((Area) picked[0]).getAreaId());
    // Cities are queried with the province's id as a string parent id, as provinces are with "0".
    List<Area> cities = DaoManager.getInstance().getAreaDao().queryAreasByParentId("" + provinces.get(1).getAreaId());
    assertEquals(cities.get(0).getAreaId(), ((Area) picked[1]).getAreaId());

    // The test confirms by clicking "OK", the third of these labels.
    SingleWheelDialog<String> single = new SingleWheelDialog<String>(login, new String[] {"Subject", "Cancel", "OK"},
        Arrays.asList("语文", "数学", "英语"));
    single.setOnSelectListener(new SingleWheelDialog.WheelSelectListener<String>() {
      @Override public void onItemSelected(String item) {
        picked[0] = item;
      }
    });
    single.show();
    view = Screens.latestDialog().getWindow().getDecorView();
    // Two turns from the first item reach index 2, "英语".
    turn(view, R.id.wheel_view, 2);
    Screens.click(view, "OK");
    assertEquals("英语", picked[0]);
  }

  /** Types the account step's fields and taps next; the toast shown, if any. */
  static String tryAccount(RegisterActivity register, String account, String password, boolean agree) {
    // The reset keeps an earlier try's toast from being returned; null means no toast was shown.
    ShadowToast.reset();
    type(register, R.id.input_un, account);
    type(register, R.id.input_pd, password);
    CompoundButton agreement = (CompoundButton) register.findViewById(R.id.check_img);
    // setChecked sets the box to a known state, unlike a tap, which would depend on earlier
    // toggles.
    agreement.setChecked(agree);
    tap(register, R.id.next_to_verfy);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test public void accountStepRefusesBadAccountsPasswordsAndNoAgreementBeforeAnyRequest() throws Exception {
    RegisterActivity register = openRegister(LoginTest.openLoginScreen());
    tap(register, R.id.regist_done);
    awaitStep(register, SetAccountPwdFragment.class);
    int before = BackendServer.get().served().size();
    // "12345" is not a valid account.
    assertEquals(register.getString(R.string.toakt_input_true_account), tryAccount(register, "12345", "abc123", true));
    // "abc12" has five characters and is refused as too short, while "abc123" with six passes.
    assertEquals(register.getString(R.string.toast_min_pwd), tryAccount(register, "13900000014", "abc12", true));
    // A space makes an otherwise long enough password invalid.
    assertEquals(register.getString(R.string.toast_pwd_format), tryAccount(register, "13900000014", "abc 123", true));
    assertEquals(register.getString(R.string.toast_protocol_str), tryAccount(register, "13900000014", "abc123", false));
    // A mobile number is no e-mail account: it would skip the code.
    tap(register, R.id.email_register);
    // In e-mail mode a mobile number is refused as an account, so it cannot skip the code.
    assertEquals(register.getString(R.string.toakt_input_true_account), tryAccount(register, "13900000014", "abc123", true));
    tap(register, R.id.phone_register);
    // None of the refusals sent a request or an SMS code.
    assertEquals(before, BackendServer.get().served().size());
    assertEquals(null, AccountServices.sentCode("13900000014"));

    tryAccount(register, "13900000014", "abc123", true);
    awaitStep(register, SetVerifyFragment.class);
    enterCode(register, AccountServices.sentCode("13900000014"));
    awaitStep(register, SetNameFragment.class);
    // "Li3" is refused because a student's name must be Chinese; the step stays on
    // SetNameFragment.
    type(register, R.id.input_reallyname, "Li3");
    tap(register, R.id.next_step);
    assertEquals(register.getString(R.string.student_name_chinese_tip), ShadowToast.getTextOfLatestToast());
    assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SetNameFragment);
    // Back goes to the previous step, the verify fragment, and keeps the register screen open.
    register.onBackPressed();
    Screens.idle();
    assertTrue("back returns to the previous step",
        register.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SetVerifyFragment);
  }

  /**
   * An unknown QQ teacher must verify a phone with VerifyPhoneFragment before giving names.
   */
  @Test public void unknownQqTeacherVerifiesAPhoneThenGivesNamesAndLogsIn() {
    LoginActivity login = signInWithQq("qq-openid-teacher");
    CompleteUserInfoAct complete = (CompleteUserInfoAct) Screens.follow(login);
    tap(complete, R.id.teacher);
    tap(complete, R.id.regist_done);
    awaitStep(complete, VerifyPhoneFragment.class);
    type(complete, R.id.input_account, "13900000015");
    tap(complete, R.id.verify_btn_resend);
    Screens.await(() -> AccountServices.sentCode("13900000015") != null);
    // Putting "x" before the real code makes a wrong code of the same origin.
    enterCode(complete, "x" + AccountServices.sentCode("13900000015"));
    Screens.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
    enterCode(complete, AccountServices.sentCode("13900000015"));
    awaitStep(complete, SetFirstAndLastNameFragment.class);
    type(complete, R.id.last_name, "吴");
    type(complete, R.id.first_name, "刚");
    tap(complete, R.id.next_step);

    Screens.await(() -> shadowOf(complete).peekNextStartedActivity() != null);
    LoginActivity back = (LoginActivity) Screens.follow(complete);
    Screens.await(() -> shadowOf(back).peekNextStartedActivity() != null);
    assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    assertFalse(user.isStudent());
    assertEquals("吴刚", user.getUserName());
    // The verified phone becomes the teacher's phone number.
    assertEquals("13900000015", user.getPhoneNum());
  }

  @Test public void bindingAndResetRefuseWrongCodesTakenPhonesAndUnknownAccounts() throws Exception {
    LoginActivity login = signInWithQq("qq-openid-10101");
    MainActivity main = (MainActivity) Screens.follow(login);
    Intent bindIntent = new Intent(main, RegistPhoneActivity.class);
    // The binding screen is launched directly, without going through personal info.
    RegistPhoneActivity bind = Screens.launch(RegistPhoneActivity.class, bindIntent);
    type(bind, R.id.input_account, "13900000022");
    tap(bind, R.id.verify_btn_resend);
    Screens.await(() -> AccountServices.sentCode("13900000022") != null);
    enterCode(bind, "x" + AccountServices.sentCode("13900000022"));
    Screens.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(bind.isFinishing());

    // The seeded teacher's phone is bound to another account, so the backend refuses it even with
    // the right code.
    type(bind, R.id.input_account, LoginTest.TEACHER_PHONE);
    tap(bind, R.id.verify_btn_resend);
    Screens.await(() -> AccountServices.sentCode(LoginTest.TEACHER_PHONE) != null);
    enterCode(bind, AccountServices.sentCode(LoginTest.TEACHER_PHONE));
    Screens.await(() -> "该手机号已绑定其他账号".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(bind.isFinishing());
    // After both refusals the QQ user still has no phone.
    assertEquals(null, UserInfoManager.getInstance().getUserInfo().getPhoneNum());

    FindPwdPhoneActivity find = Screens.launch(FindPwdPhoneActivity.class, new Intent(main, FindPwdPhoneActivity.class));
    type(find, R.id.input_account, "13900000099");
    tap(find, R.id.verify_btn_resend);
    // An unknown phone is refused before any code is sent, as the null sent code shows.
    Screens.await(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(null, AccountServices.sentCode("13900000099"));
  }
}
