package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The way in from the start on a phone of 360 x 740 dp, drawn with native graphics: every control
 * and text shown on the screens it passes has a size and lies on the screen, and the controls it
 * goes on by are reached by a touch at their centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

  @Test public void fromTheWelcomePagesThroughLoginToEachTab() {
    IndextActivity launch = Screens.launch(IndextActivity.class, LaunchTest.launcher());
    ViewPager pager = (ViewPager) launch.findViewById(R.id.viewpager);
    pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
    Screens.idle();
    checkShown(launch);
    touch(TeachersTest.findPage(pager).findViewById(R.id.start_btn));
    LoginActivity login = (LoginActivity) Screens.follow(launch);
    checkShown(login);

    touch(login.findViewById(R.id.login_register));
    checkShown(Screens.follow(login));
    touch(login.findViewById(R.id.login_forgetpwd));
    checkShown(Screens.follow(login));

    ((EditText) login.findViewById(R.id.input_username)).setText(LoginTest.STUDENT_PHONE);
    ((EditText) login.findViewById(R.id.input_sercet)).setText(LoginTest.STUDENT_PASSWORD);
    touch(login.findViewById(R.id.login_begin));
    Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    MainActivity main = (MainActivity) Screens.follow(login);
    for (String tab : new String[] {MainActivity.TAB_TEACHER_LIST, MainActivity.TAB_STUDENT_RESERVE_LESSON,
        MainActivity.TAB_LIVE_LESSON, MainActivity.TAB_KNOWLEDGE_SHARE, MainActivity.TAB_PERSONAL_CENTER}) {
      // Robolectric's TabHost lays each tab's indicator over the whole screen: its title must still show.
      View title = shadowOf(shadowOf(LoginTest.tabs(main)).getSpecByTag(tab)).getIndicatorAsView().findViewById(R.id.tab_title);
      assertTrue(tab + "'s title is 0 px", title.getWidth() > 0 && title.getHeight() > 0);
      Activity shown = Screens.openTab(main, tab);
      shown.onWindowFocusChanged(true);
      for (int i = 0; i < 20; i++) {
        Screens.advance(100);
        SystemClock.sleep(30);
      }
      checkShown(shown);
    }
  }

  /** A finger's tap at the centre of {@code view}, dispatched to its window from the top. */
  static void touch(View view) {
    View root = view.getRootView();
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float x = at[0] + view.getWidth() / 2f;
    float y = at[1] + view.getHeight() / 2f;
    View target = touchTarget(root, x, y);
    assertTrue(name(view) + " is not reached by a touch: " + name(target) + " takes it", isWithin(target, view));
    long now = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    Screens.idle();
  }

  /** The view that takes a touch at (x, y) of the window: the topmost clickable one there. */
  private static View touchTarget(View view, float x, float y) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    if (view.getVisibility() != View.VISIBLE
        || !new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()).contains((int) x, (int) y)) {
      return null;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = group.getChildCount() - 1; i >= 0; i--) {
        View target = touchTarget(group.getChildAt(i), x, y);
        if (target != null) {
          return target;
        }
      }
    }
    return view.isClickable() ? view : null;
  }

  private static boolean isWithin(View view, View ancestor) {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v == ancestor) {
        return true;
      }
    }
    return false;
  }

  /** Every shown control and text of the screen has a size, lies on the screen and is reached by a touch. */
  static void checkShown(Activity activity) {
    View root = activity.getWindow().getDecorView();
    List<String> faults = new ArrayList<String>();
    check(root, root, false, faults);
    assertEquals(activity.getClass().getSimpleName() + " on a 360 x 740 dp screen", new ArrayList<String>(), faults);
  }

  private static void check(View view, View root, boolean scrolled, List<String> faults) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
    // A list sizes its own rows, headers and footers: a footer folds to 0 px while nothing loads.
    if ((view.isClickable() || text) && !(view.getParent() instanceof AbsListView && view.getHeight() == 0)) {
      int[] at = new int[2];
      view.getLocationInWindow(at);
      if (view.getWidth() == 0 || view.getHeight() == 0) {
        faults.add(name(view) + " is 0 px");
      } else if (!scrolled && !new Rect(0, 0, root.getWidth(), root.getHeight()).contains(
          new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()))) {
        faults.add(name(view) + " is off the screen");
      } else if (view.isClickable() && !scrolled
          && !isWithin(touchTarget(root, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f), view)) {
        faults.add(name(view) + " is covered");
      }
    }
    if (view instanceof ViewGroup) {
      boolean inside = scrolled || view instanceof ScrollView || view instanceof HorizontalScrollView
          || view instanceof AbsListView || view instanceof ViewPager;
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        check(group.getChildAt(i), root, inside, faults);
      }
    }
  }

  private static String name(View view) {
    if (view == null) {
      return "nothing";
    }
    String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
    return view.getClass().getSimpleName() + id + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
  }
}
