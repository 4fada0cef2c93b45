package com.midero.teaching;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.midero.teaching.activity.IndextActivity;
import com.midero.teaching.activity.LoginActivity;
import com.midero.teaching.activity.MainActivity;
import com.midero.teaching.activity.TeacherListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): the app from the manifest's launcher under Robolectric, with the
 * stand-ins up, printing each screen it reaches: the launch screen, the login screen, where it logs
 * in as the seeded student, the main screen with its tabs, the teacher-list tab and the ad it pops
 * up. Not a test: surefire runs it only when asked (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  /** The seeded student (stubs/server/com/midero/stubs/seed.json). */
  static final String STUDENT_PHONE = "13800000001";
  static final String STUDENT_PASSWORD = "123456";

  @Test public void start() {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    IndextActivity launch = Screens.launch(IndextActivity.class, launcher);
    ViewPager pages = (ViewPager) launch.findViewById(R.id.viewpager);
    View start = null;
    for (int page = 0; pages != null && page < pages.getAdapter().getCount(); page++) {
      pages.setCurrentItem(page, false);
      Screens.idle();
      View shown = shownPage(pages);
      System.out.println("== IndextActivity: welcome page " + (page + 1) + " of " + pages.getAdapter().getCount());
      System.out.println("   " + Screens.texts(shown));
      start = shown.findViewById(R.id.start_btn);
    }
    if (start != null) {
      start.performClick();
    } else {
      print(launch, "splash");
    }
    Screens.awaitNextStarted(launch);
    Activity screen = Screens.follow(launch);
    print(screen, null);
    if (!(screen instanceof LoginActivity)) {
      return;
    }
    // On past the login screen: the seeded student's phone and password in its fields.
    LoginActivity login = (LoginActivity) screen;
    ((EditText) login.findViewById(R.id.input_username)).setText(STUDENT_PHONE);
    ((EditText) login.findViewById(R.id.input_sercet)).setText(STUDENT_PASSWORD);
    System.out.println("== LoginActivity: logging in as " + STUDENT_PHONE);
    login.findViewById(R.id.login_begin).performClick();
    Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    Activity main = Screens.follow(login);
    print(main, "its tabs");
    TeacherListActivity teachers = (TeacherListActivity) Screens.openTab(main, MainActivity.TAB_TEACHER_LIST);
    // The tab's window gains focus once drawn; the list, banner and ad then load.
    teachers.onWindowFocusChanged(true);
    for (int i = 0; i < 30; i++) {
      Screens.advance(100);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    print(teachers, "tab " + MainActivity.TAB_TEACHER_LIST);
    Activity ad = Screens.follow(teachers);
    if (ad != null) {
      print(ad, "the ad it pops up");
    }
  }

  /** The page the pager shows: the child at its scroll position. */
  private static View shownPage(ViewPager pager) {
    for (int i = 0; i < pager.getChildCount(); i++) {
      if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
        return pager.getChildAt(i);
      }
    }
    return pager;
  }

  private static void print(Activity activity, String what) {
    System.out.println("== " + activity.getClass().getSimpleName() + (what == null ? "" : ": " + what));
    System.out.println("   " + Screens.texts(activity.getWindow().getDecorView()));
  }
}
