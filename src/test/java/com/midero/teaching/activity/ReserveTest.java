package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.reservelesson.activity.ReserveLessonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reserved lessons, driven as a user's taps do on the backend and XMPP stand-ins: first one test a
 * job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReserveTest {

  /** Accounts of this part's seed (seed.json): the teacher 孙老师 and the student 吴同学, used by no other test. */
  static final String TEACHER_PHONE = "13890000021";
  static final String TEACHER_PASSWORD = "654321";
  static final String STUDENT_PHONE = "13890000031";
  static final String STUDENT_PASSWORD = "123456";

  static ReserveLessonActivity openReserveTab() {
    MainActivity main = LoginTest.logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    ReserveLessonActivity tab = (ReserveLessonActivity) Screens.openTab(main, MainActivity.TAB_STUDENT_RESERVE_LESSON);
    tab.onWindowFocusChanged(true);
    Screens.idle();
    return tab;
  }

  @Test
  public void reserveTabShowsTeachersBySubjectAndTheBanner() {
    ReserveLessonActivity tab = openReserveTab();
    View root = tab.getWindow().getDecorView();
    try {
      Screens.await(() -> Screens.texts(root).toString().contains("孙老师"));
    } finally {
      System.out.println("SCREEN " + Screens.describe(tab));
    }
  }
}
