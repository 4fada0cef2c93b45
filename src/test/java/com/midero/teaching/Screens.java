package com.midero.teaching;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives the app's screens as a user's taps do: launches, waits, reads what is shown. */
public final class Screens {
  private Screens() {
  }

  private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

  public static <T extends Activity> T launch(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    launched.add(controller);
    idle();
    return controller.get();
  }

  /**
   * Starts the main screen's tab {@code tag} as its TabHost does on a device: the tab's own intent
   * run as {@code main}'s child, so that getParent() is the main screen. Robolectric's TabHost
   * shadow starts no tab activity itself.
   */
  public static Activity openTab(Activity main, String tag) {
    TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
    Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
    try {
      @SuppressWarnings("unchecked")
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(
          (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
      shadowOf(controller.get()).setParent(main);
      controller.setup();
      launched.add(controller);
      idle();
      return controller.get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Destroys every activity launched so far, as the system does when it reclaims them; the process stays. */
  public static void destroyAll() {
    for (ActivityController<?> controller : launched) {
      Activity activity = controller.get();
      if (activity.getApplication() == RuntimeEnvironment.getApplication() && !activity.isDestroyed()) {
        controller.pause().stop().destroy();
      }
    }
    launched.clear();
    idle();
  }

  /** Starts the activity that {@code from} asked for, as the system would. */
  public static Activity follow(Activity from) {
    Intent next = shadowOf(from).getNextStartedActivity();
    if (next == null) {
      return null;
    }
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
      return launch(type, next);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Recreates a screen that launch or follow started, as a rotation does, and returns the new one. */
  public static Activity recreate(Activity activity) {
    ActivityController<?> controller = controllerOf(activity);
    controller.recreate();
    idle();
    return controller.get();
  }

  /** Closes a screen that launch or follow started, as leaving it does; nothing queued on the main looper runs. */
  public static void close(Activity activity) {
    controllerOf(activity).pause().stop().destroy();
  }

  private static ActivityController<?> controllerOf(Activity activity) {
    for (ActivityController<?> controller : launched) {
      if (controller.get() == activity) {
        return controller;
      }
    }
    throw new IllegalArgumentException("not started here: " + activity);
  }

  /** Runs what is due on the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the main looper's clock run on by {@code millis}, running what falls due. */
  public static void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Waits (up to 15 s) for background work to make {@code condition} true, idling the main looper. */
  public static void await(Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + 15000;
    try {
      while (!condition.call()) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("condition not met in time");
        }
        idle();
        Thread.sleep(20);
      }
    } catch (RuntimeException | AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Lets time run (splash delays included) until {@code from} starts another activity; that intent. */
  public static Intent awaitNextStarted(final Activity from) {
    await(() -> {
      advance(100);
      return shadowOf(from).peekNextStartedActivity() != null;
    });
    return shadowOf(from).peekNextStartedActivity();
  }

  public static Dialog latestDialog() {
    return ShadowDialog.getLatestDialog();
  }

  /** The texts of the visible text views under {@code view}, in layout order. */
  public static List<String> texts(View view) {
    List<String> out = new ArrayList<String>();
    collect(view, out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) {
        out.add(text.toString());
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), out);
      }
    }
  }

  /** Clicks the visible view under {@code root} that shows {@code text}. */
  public static void click(View root, String text) {
    View view = find(root, text);
    if (view == null) {
      throw new AssertionError("nothing shows \"" + text + "\" in " + texts(root));
    }
    view.performClick();
    idle();
  }

  private static View find(View view, String text) {
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public static String describe(Activity activity) {
    return activity.getClass().getSimpleName() + " " + texts(activity.getWindow().getDecorView());
  }
}
