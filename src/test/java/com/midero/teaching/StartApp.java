package com.midero.teaching;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.midero.teaching.activity.IndextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): the app from the manifest's launcher under Robolectric, with the
 * stand-ins up, printing each screen it reaches. Not a test: surefire runs it only when asked
 * (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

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
