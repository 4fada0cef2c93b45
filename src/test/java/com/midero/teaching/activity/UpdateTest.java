/*
 * Robolectric tests of the update check against the stub BackendServer: an optional update offered
 * when a logged-in user launches the app, a forced update on the login screen, and no dialog when
 * nothing newer is published. launchLoggedIn logs in, closes every screen and clears recorded
 * dialogs before launching IndextActivity, so later dialog checks see only this launch. Tests that
 * launch the splash finish with awaitRelaunchLogIn so its own log-in ends inside the same test.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.midero.stubs.BackendServer;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

  /** A launch while the user is logged in (the process kept its log-in, the screens were closed). */
  private static IndextActivity launchLoggedIn() {
    LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    // Closing the screens keeps the process's log-in, which the next assertion checks, so the
    // launch takes the logged-in path.
    Screens.destroyAll();
    // Clearing recorded dialogs stops a dialog from an earlier test being taken for this launch's
    // dialog.
    ShadowDialog.reset();
    assertTrue(LoginManager.getInstance().isLoggedIn());
    return Screens.launch(IndextActivity.class, LaunchTest.launcher());
  }

  /**
   * Lets the splash run on until the relaunch's own log-in has answered and the splash leaves for
   * the main screen: that session then ends with its test instead of kicking the next test's.
   */
  private static void awaitRelaunchLogIn(IndextActivity launch) {
    assertEquals(MainActivity.class.getName(), Screens.awaitNextStarted(launch).getComponent().getClassName());
  }

  private static List<String> dialogTexts() {
    // This assumes a dialog exists, so callers first wait until one is showing.
    Dialog dialog = Screens.latestDialog();
    return Screens.texts(dialog.getWindow().getDecorView());
  }

  @Test public void optionalUpdateAtLaunchDownloadsThePackageAndFiresTheInstall() throws IOException {
    BackendServer server = BackendServer.get();
    server.publishUpdate(2, 2, 0);
    IndextActivity launch = launchLoggedIn();
    // The update dialog appears only after the check answers, so the test waits for it before
    // reading its texts.
    Screens.await(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing());
    assertTrue(dialogTexts().contains("What is new"));
    assertTrue(dialogTexts().contains("Faster start"));

    // Pressing the dialog's OK button starts the package download.
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), launch.getString(R.string.force_upgrade_ok));
    Application app = RuntimeEnvironment.getApplication();
    // The install intent is started only once the download finishes, so the test waits until one
    // is queued.
    Screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    File apk = new File(install.getData().getPath());
    assertEquals("teaching.apk", apk.getName());
    // The file's bytes must match what the stub server serves, which shows the install points at
    // the downloaded package.
    assertEquals("package teaching.apk 2.0", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    assertTrue(server.served().contains("/client/hjlaoshi_update/teaching.apk"));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull("the download's notification", shadowOf(notifications).getNotification(212));
    awaitRelaunchLogIn(launch);
  }

  @Test public void forcedUpdateShowsTheForcedDialogOnTheLoginScreen() throws IOException {
    BackendServer.get().publishUpdate(2, 0, 2);
    LoginActivity login = LoginTest.openLoginScreen();
    Screens.await(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing());
    assertTrue(dialogTexts().contains(login.getString(R.string.force_update_info)));
    assertTrue(dialogTexts().contains(login.getString(R.string.force_upgrade_cancel)));
  }

  @Test public void sameVersionBringsNoDialog() throws IOException {
    BackendServer server = BackendServer.get();
    IndextActivity launch = launchLoggedIn();
    // The test waits until the update description has been served twice, so the check has answered
    // before it looks for a dialog.
    Screens.await(() -> server.served().stream().filter(p -> p.endsWith("uplus_update_android.xml")).count() == 2);
    // Moving the clock on 3000 ms gives any delayed dialog time to show before the assertion.
    Screens.advance(3000);
    assertTrue(Screens.latestDialog() == null || !Screens.latestDialog().isShowing());
    assertFalse(server.served().contains("/client/hjlaoshi_update/teaching.apk"));
    awaitRelaunchLogIn(launch);
  }
}
