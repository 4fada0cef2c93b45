/*
 * Robolectric tests of how IndextActivity routes a launch. Each test prepares AppPreferences,
 * starts the activity through launcher(), then checks two things: which fragment fills
 * R.id.content, and which activity starts next. The prepared values are the first-install flag,
 * the stored app version and the stored version of the bundled database. A first launch, or a
 * stored app version unlike DeviceInfo.getVersionCode(), gets the welcome pages, whose last page
 * leads to LoginActivity; a repeat launch at the same version gets the splash and then
 * LoginActivity. The common resource database is unpacked when its stored version is not 1, and
 * the tests wait for it to become 1 before querying areas.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.fragment.FirstTipFragment;
import com.midero.uplus.fragment.SplashScreenFragment;
import com.midero.uplus.model.Area;
import com.midero.uplus.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  /**
   * Builds the intent the home screen sends for the app icon, with the class name set explicitly
   * so it always targets IndextActivity.
   */
  static Intent launcher() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setClassName(RuntimeEnvironment.getApplication(), IndextActivity.class.getName());
    return intent;
  }

  /** Marks the app as launched before at this version, so the splash shows instead of the tips. */
  static void launchedBefore() {
    AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    // Both values are needed: with only the flag cleared, a stored version unlike the current
    // version code still brings back the tips, as welcomePagesShowAgainAfterAnAppUpdate shows.
    prefs.setFirstInstall(false);
    prefs.setVersion(String.valueOf(DeviceInfo.getVersionCode()));
  }

  @Test public void firstLaunchUnzipsDatabaseShowsWelcomePagesAndLastPageOpensLogin() {
    final IndextActivity activity = Screens.launch(IndextActivity.class, launcher());
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FirstTipFragment);
    // Unpacking finishes after launch returns, so the area query below must wait until the stored
    // database version turns 1.
    Screens.await(() -> new AppPreferences(activity).getCommonResourceDbVersion() == 1);
    List<Area> provinces = DaoManager.getInstance().getAreaDao().queryAreasByParentId("0");
    // The bundled database holds three areas whose parent id is "0".
    assertEquals(3, provinces.size());

    ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
    assertEquals(3, pager.getAdapter().getCount());
    // No page before the last one shows a visible start button, so visibleStartButton returns null
    // here.
    assertNull("no start button before the last page", visibleStartButton(pager));
    // Index 2 is the last of the three pages; idle lets the pager attach it so its button can
    // show.
    pager.setCurrentItem(2);
    Screens.idle();
    View start = visibleStartButton(pager);
    assertNotNull(start);
    start.performClick();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // Handing over to login also finishes the launcher activity.
    assertTrue(activity.isFinishing());
  }

  @Test public void laterLaunchWithoutAccountShowsSplashThenLogin() {
    launchedBefore();
    // Taken before launch, so the 2 s minimum below counts from the start of the activity.
    long start = SystemClock.elapsedRealtime();
    final IndextActivity activity = Screens.launch(IndextActivity.class, launcher());
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SplashScreenFragment);

    Screens.awaitNextStarted(activity);
    assertTrue("splash stays at least 2 s", SystemClock.elapsedRealtime() - start >= 2000);
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // This plain handover carries no DATA_EXTRA_LOGIN_ERROR extra.
    assertFalse(next.hasExtra("DATA_EXTRA_LOGIN_ERROR"));
    assertTrue(activity.isFinishing());
  }

  @Test public void welcomePagesShowAgainAfterAnAppUpdate() {
    AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    prefs.setFirstInstall(false);
    // A stored version unlike the current version code makes the launch count as one after an
    // update.
    prefs.setVersion("0");
    IndextActivity activity = Screens.launch(IndextActivity.class, launcher());
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FirstTipFragment);
    // Showing the tips stores the current version code, so the next launch gets the splash.
    assertEquals(String.valueOf(DeviceInfo.getVersionCode()), prefs.getVersion());
  }

  @Test public void bundledDatabaseIsUnpackedAgainOnlyWhenItsStoredVersionIsNot1() throws IOException {
    launchedBefore();
    final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    File db = RuntimeEnvironment.getApplication().getDatabasePath("common_resources.db");
    db.getParentFile().mkdirs();
    // A marker file stands where the database lives; an unpack would overwrite "kept" with the
    // real database.
    Files.write(db.toPath(), "kept".getBytes("UTF-8"));
    prefs.setCommonResourceDbVersion(1);
    IndextActivity first = Screens.launch(IndextActivity.class, launcher());
    // Waiting for the handover to login gives startup time to finish before the file is read.
    Screens.awaitNextStarted(first);
    assertEquals("kept", new String(Files.readAllBytes(db.toPath()), "UTF-8"));

    // The first activity is destroyed so the second launch runs its startup from scratch.
    Screens.destroyAll();
    // A stored version of 0 triggers the unpack, which replaces the marker file and sets the
    // version back to 1.
    prefs.setCommonResourceDbVersion(0);
    Screens.launch(IndextActivity.class, launcher());
    Screens.await(() -> prefs.getCommonResourceDbVersion() == 1);
    assertEquals(3, DaoManager.getInstance().getAreaDao().queryAreasByParentId("0").size());
  }

  /**
   * Checks only the pages the pager currently keeps as children and returns the first visible
   * start button among them, or null when no attached page shows one.
   */
  private static View visibleStartButton(ViewGroup pager) {
    for (int i = 0; i < pager.getChildCount(); i++) {
      View button = pager.getChildAt(i).findViewById(R.id.start_btn);
      if (button != null && button.getVisibility() == View.VISIBLE) {
        return button;
      }
    }
    return null;
  }
}
