/*
 * Robolectric tests that drive the app's log-in paths the way a user does: through the launch
 * screen, the login screen and the main screen, against the backend stub and the XMPP server on
 * localhost:5222. The static helpers openLoginScreen, enter, logIn and tabs carry a test from a
 * later launch to a logged-in MainActivity, and MessageTest reuses them. The helpers await each
 * screen's start before following it, since log-in runs a backend request and an XMPP connection
 * before the next screen opens. saveAccount writes a saved account straight to preferences and the
 * user database, so launch tests can begin already holding one.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TabHost;

import com.midero.manager.XmppManager;
import com.midero.stubs.BackendServer;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.login.LoginManager;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  /**
   * Accounts the backend stub accepts; logging in with STUDENT_PHONE yields the account id
   * s10001@localhost, which later tests save and reuse.
   */
  static final String STUDENT_PHONE = "13800000001";
  static final String STUDENT_PASSWORD = "123456";
  static final String TEACHER_PHONE = "13800000002";
  static final String TEACHER_PASSWORD = "654321";

  /** The login screen, reached as a user does: a later launch with no saved account. */
  static LoginActivity openLoginScreen() {
    // Runs before the launch so that IndextActivity sees a later launch; with no saved account it
    // then starts LoginActivity, which follow returns once awaitNextStarted has seen that start.
    LaunchTest.launchedBefore();
    IndextActivity launch = Screens.launch(IndextActivity.class, LaunchTest.launcher());
    Screens.awaitNextStarted(launch);
    return (LoginActivity) Screens.follow(launch);
  }

  /**
   * Fills both fields and taps the button, but waits for nothing, so each caller awaits the toast,
   * dialog or next started activity itself.
   */
  static void enter(LoginActivity login, String account, String password) {
    ((EditText) login.findViewById(R.id.input_username)).setText(account);
    ((EditText) login.findViewById(R.id.input_sercet)).setText(password);
    login.findViewById(R.id.login_begin).performClick();
  }

  /** Logs in through the login screen and returns the main screen that opens. */
  static MainActivity logIn(String account, String password) {
    LoginActivity login = openLoginScreen();
    enter(login, account, password);
    // peek leaves the started intent in place, so Screens.follow can still read it to return the
    // main screen.
    Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    return (MainActivity) Screens.follow(login);
  }

  /**
   * The tab specs are read by tag, which lets the tests check which tabs each role gets.
   */
  static TabHost tabs(MainActivity main) {
    return (TabHost) main.findViewById(android.R.id.tabhost);
  }

  @Test public void studentLogsInWithPhoneAndPasswordAndReachesMainScreenOnXmpp() {
    MainActivity main = logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    assertTrue(LoginManager.getInstance().isLoggedIn());
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    assertEquals("s10001@localhost", user.getAccountId());
    assertTrue(user.isStudent());
    assertTrue(XmppManager.getInstance().isConnected());
    // A student gets the teacher list and the student reservation tab but not the teacher
    // reservation tab; teacherLogsInAndGetsTeacherTabs checks the reverse.
    assertNotNull(shadowOf(tabs(main)).getSpecByTag(MainActivity.TAB_TEACHER_LIST));
    assertNotNull(shadowOf(tabs(main)).getSpecByTag(MainActivity.TAB_STUDENT_RESERVE_LESSON));
    assertNull(shadowOf(tabs(main)).getSpecByTag(MainActivity.TAB_TEACHER_RESERVE_LESSON));
  }

  @Test public void wrongPasswordShowsServerErrorAndEmptyAccountIsRefusedBeforeAnyRequest() {
    LoginActivity login = openLoginScreen();
    BackendServer server = currentServer();
    // served() lists the service ids the stub has answered, so comparing its size before and after
    // shows whether any request went out.
    int before = server.served().size();
    enter(login, "", STUDENT_PASSWORD);
    // Runs the looper so that the refusal's toast is posted before it is read.
    Screens.idle();
    assertEquals(login.getString(R.string.toakt_input_account), ShadowToast.getTextOfLatestToast());
    assertEquals("no request for an empty account", before, server.served().size());

    enter(login, STUDENT_PHONE, "wrong");
    // The error must come from the server's reply: the test waits both for auth_userLogin to be
    // served and for a dialog showing that message.
    Screens.await(() -> server.served().contains("auth_userLogin") && Screens.latestDialog() != null
        && Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("账号或密码错误"));
    assertNull(shadowOf(login).peekNextStartedActivity());
    assertFalse(login.isFinishing());
    assertFalse(LoginManager.getInstance().isLoggedIn());
  }

  @Test public void teacherLogsInAndGetsTeacherTabs() {
    MainActivity main = logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    assertFalse(UserInfoManager.getInstance().getUserInfo().isStudent());
    assertTrue(XmppManager.getInstance().isConnected());
    assertNotNull(shadowOf(tabs(main)).getSpecByTag(MainActivity.TAB_TEACHER_RESERVE_LESSON));
    assertNull(shadowOf(tabs(main)).getSpecByTag(MainActivity.TAB_TEACHER_LIST));
  }

  @Test public void nextLaunchWithSavedAccountLogsInAndGoesStraightToMainScreen() {
    saveAccount("s10001@localhost", STUDENT_PHONE, STUDENT_PASSWORD);
    try (Cursor row = DaoManager.getInstance().getUserDatabase().rawQuery(
        "SELECT pwd FROM user_account WHERE accountId = ?", new String[] {"s10001@localhost"})) {
      assertTrue(row.moveToFirst());
      // ISO-8859-1 maps each byte to one char, so if the decoded bytes held the password's ASCII
      // bytes unchanged they would show as a substring.
      String stored = new String(Base64.decode(row.getString(0), Base64.NO_WRAP), StandardCharsets.ISO_8859_1);
      assertFalse("the saved password is sealed, not encoded", stored.contains(STUDENT_PASSWORD));
    }
    LaunchTest.launchedBefore();
    IndextActivity launch = Screens.launch(IndextActivity.class, LaunchTest.launcher());
    Screens.awaitNextStarted(launch);
    // get, unlike peek, takes the intent off the queue.
    Intent next = shadowOf(launch).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(LoginManager.getInstance().isLoggedIn());
    assertTrue(XmppManager.getInstance().isConnected());
  }

  @Test public void loggedInElsewhereShowsKickedOutDialogAndReturnsToLogin() throws Exception {
    MainActivity main = logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    // A second client logs the same user in with resource "Mobile", with SASL turned off, while
    // the app's session is still open; the app is expected to answer with a dialog.
    ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
    config.setSASLAuthenticationEnabled(false);
    XMPPConnection elsewhere = new XMPPConnection(config);
    elsewhere.connect();
    try {
      elsewhere.login("s10001", STUDENT_PASSWORD, "Mobile");
      Screens.await(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing());
      Dialog kicked = Screens.latestDialog();
      // Taps the dialog's button labelled with the i_know string.
      Screens.click(kicked.getWindow().getDecorView(), main.getString(R.string.i_know));
      Intent next = shadowOf(main).getNextStartedActivity();
      assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
      assertFalse(LoginManager.getInstance().isLoggedIn());
    } finally {
      // Runs even when an assertion fails, so the second session does not stay open on the shared
      // server.
      elsewhere.disconnect();
    }
  }

  @Test public void deepLinkWithSavedAccountReachesMainScreenWhichOpensTheTarget() {
    saveAccount("s10001@localhost", STUDENT_PHONE, STUDENT_PASSWORD);
    LaunchTest.launchedBefore();
    // The link is aimed explicitly at IndextActivity; its query names the target screen and
    // carries from=push.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("midero://teaching?open_activity=main&from=push"));
    link.setClassName(RuntimeEnvironment.getApplication(), IndextActivity.class.getName());
    IndextActivity launch = Screens.launch(IndextActivity.class, link);
    Screens.await(() -> shadowOf(launch).peekNextStartedActivity() != null);
    Intent toMain = shadowOf(launch).peekNextStartedActivity();
    // Only the from parameter is checked; it must reach MainActivity in this bundle extra.
    Bundle params = toMain.getBundleExtra("com.midero.teaching.extra.OPEN_ACTIVITY_PARAMS");
    assertNotNull(params);
    assertEquals("push", params.getString("from"));
    Activity main = Screens.follow(launch);
    // MainActivity then starts the link's target, here another MainActivity.
    Intent target = shadowOf(main).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
  }

  @Test public void savedAccountWithAChangedPasswordGoesToLoginAtOnceWithTheServersMessage() {
    saveAccount("s10001@localhost", STUDENT_PHONE, "old-password");
    LaunchTest.launchedBefore();
    // The 2000 ms bound checks that a refused saved log-in goes to the login screen without first
    // waiting out a splash delay.
    long start = SystemClock.elapsedRealtime();
    IndextActivity launch = Screens.launch(IndextActivity.class, LaunchTest.launcher());
    Screens.await(() -> shadowOf(launch).peekNextStartedActivity() != null);
    assertTrue("no splash delay on a failed log-in", SystemClock.elapsedRealtime() - start < 2000);
    Intent next = shadowOf(launch).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // The login screen receives the server's own message in this extra.
    assertEquals("账号或密码错误", next.getStringExtra("DATA_EXTRA_LOGIN_ERROR"));
    assertFalse(LoginManager.getInstance().isLoggedIn());
  }

  @Test public void afterLogOutTheNextLaunchGoesToTheLoginScreen() {
    logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    AppContext.getInstance().logout();
    // Once logout has run, every screen is destroyed, so the next launch starts a process-like
    // fresh task rather than resuming one.
    Screens.destroyAll();
    assertTrue(LoginManager.getInstance().getSavedLoginExtras().isEmpty());
    assertFalse(XmppManager.getInstance().isConnected());
    // No launchedBefore call is needed here, because logIn already made one in this test.
    IndextActivity launch = Screens.launch(IndextActivity.class, LaunchTest.launcher());
    Intent next = Screens.awaitNextStarted(launch);
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test public void deepLinkWhileLoggedInOpensTheTargetAtOnce() {
    logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("midero://teaching?open_activity=main"));
    link.setClassName(RuntimeEnvironment.getApplication(), IndextActivity.class.getName());
    IndextActivity launch = Screens.launch(IndextActivity.class, link);
    // Finishes during creation and places no fragment in R.id.content, so no launch screen is
    // shown before MainActivity.
    assertTrue(launch.isFinishing());
    Intent next = shadowOf(launch).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertNull(launch.getSupportFragmentManager().findFragmentById(R.id.content));
  }

  @Test public void launchWhileTheAppRunsBringsItsTopScreenBackToFront() {
    logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    IndextActivity launch = Screens.launch(IndextActivity.class, LaunchTest.launcher());
    assertTrue(launch.isFinishing());
    Intent back = shadowOf(launch).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    // This action together with REORDER_TO_FRONT brings the running MainActivity forward instead
    // of creating a new one.
    assertEquals("com.midero.teaching.action.FROM_BACKGROUND", back.getAction());
    assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
  }

  /**
   * The preference's user id and the database row together make the next launch find a saved
   * account.
   */
  private static void saveAccount(String accountId, String phone, String password) {
    UserInfo user = new UserInfo();
    user.setAccountId(accountId);
    user.setAccount(phone);
    user.setPwd(password);
    user.setAccountType(1);
    new AppPreferences(RuntimeEnvironment.getApplication()).setUserId(accountId);
    DaoManager.getInstance().getUserDatabaseDao().replaceUserInfo(user);
  }

  /**
   * BackendServer.get throws the checked IOException; wrapping it lets callers use the server
   * without declaring throws.
   */
  private static BackendServer currentServer() {
    try {
      return BackendServer.get();
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
