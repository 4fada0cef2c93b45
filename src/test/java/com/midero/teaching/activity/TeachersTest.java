package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.stubs.BackendServer;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.student.StudentTeachingHistoryActivity;
import com.midero.teaching.teacher.MyFansDetailActivity;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.model.TeachingHistoryDetailModle;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.util.Base64Coder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The teacher list, a teacher's profile, fans, teaching and answer histories and points, driven
 * as a user's taps do on the backend and XMPP stand-ins; first one test a job, then the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TeachersTest {

  /**
   * Accounts that this class's tests use from the seed (seed.json): the teacher 张老师, the student 郑同学 and the fan
   * 周同学 (who also sends the server's pushes); none of them is used by other tests.
   */
  static final String TEACHER_PHONE = "13890000003";
  /**
   * The teacher password also serves openTeachingHistory, which logs in any teacher phone with it.
   */
  static final String TEACHER_PASSWORD = "654321";
  static final String STUDENT_PHONE = "13890000013";
  static final String STUDENT_PASSWORD = "123456";
  /**
   * FAN_NODE is the XMPP user that pushFansCount logs in as; FAN_PASSWORD is also the password
   * openTeacherListAs is given for the other seeded students.
   */
  static final String FAN_NODE = "s19001";
  static final String FAN_PASSWORD = "123456";

  /**
   * Wraps the checked IOException of BackendServer.get in an unchecked exception, so lambdas
   * passed to Screens.await and helpers without throws clauses can call it.
   */
  static BackendServer server() {
    try {
      // If the server cannot be had, the test fails here rather than at a later request.
      return BackendServer.get();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The student's home tab, as a student comes to it: logged in, the teacher list in front. Its
   * window then gains focus, as on a device once the tab is drawn.
   */
  static TeacherListActivity openTeacherList() {
    MainActivity main = LoginTest.logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    TeacherListActivity list = (TeacherListActivity) Screens.openTab(main, MainActivity.TAB_TEACHER_LIST);
    // Focus is handed to the tab's activity by hand; what the list does on gaining focus runs only
    // after this call.
    list.onWindowFocusChanged(true);
    // Runs the tasks posted by the tab start and the focus change before the caller looks at
    // views.
    Screens.idle();
    return list;
  }

  /** The teachers that the list page in front shows. */
  static List<UserInfo> shownTeachers(TeacherListActivity list) {
    ViewPager pager = (ViewPager) list.findViewById(R.id.view_pager);
    // The fragment for the pager's current index comes from the adapter; its view is null until
    // the fragment has built it.
    View page = ((ListFragmentPagerAdapter<?>) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    List<UserInfo> shown = new ArrayList<UserInfo>();
    // No view yet counts as no teachers shown, so awaitShown keeps polling instead of failing.
    if (page == null) {
      return shown;
    }
    // The adapter is null until the list is first set up; items of any type other than UserInfo
    // are skipped.
    ListAdapter adapter = ((ListView) page.findViewById(R.id.list_view)).getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof UserInfo) {
        shown.add((UserInfo) adapter.getItem(i));
      }
    }
    return shown;
  }

  /** The seeded teachers this test knows, in the order the page shows them (others seeded elsewhere left out). */
  static List<String> shownSeeded(TeacherListActivity list) {
    List<String> ids = new ArrayList<String>();
    for (UserInfo teacher : shownTeachers(list)) {
      // Keeps ids starting with t29 plus the one exact t20001 id, in page order: a page showing
      // [other, t29001, t20001] gives [t29001, t20001].
      if (teacher.getAccountId().startsWith("t29") || teacher.getAccountId().equals("t20001@localhost")) {
        ids.add(teacher.getAccountId());
      }
    }
    return ids;
  }

  static void awaitShown(TeacherListActivity list, List<String> expected) {
    // Equality is on the ordered list, so a missing, extra or reordered seeded teacher keeps the
    // wait going.
    Screens.await(() -> expected.equals(shownSeeded(list)));
  }

  static int servedCount(String serviceId) {
    int count = 0;
    // Walks a copy of the served log, so requests logged while counting do not change the list
    // being walked; a service never served gives 0.
    for (String served : new ArrayList<String>(server().served())) {
      count += serviceId.equals(served) ? 1 : 0;
    }
    return count;
  }

  /** A finger pulling the list down from its top and letting go. */
  static void pullDown(View listView) {
    // Event times are offset by the y value, so the drag spans 500 ms and 450 px straight down at
    // x 100.
    long now = android.os.SystemClock.uptimeMillis();
    listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
    // Nine moves at y 60, 110, ..., 460 follow a down at y 10, then an up at 460.
    for (int y = 60; y <= 460; y += 50) {
      listView.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
    }
    listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 460, 0));
    // Idles so the refresh the pull starts is sent before the caller waits on it.
    Screens.idle();
  }

  static View currentListView(TeacherListActivity list) {
    // Unlike shownTeachers there is no null check: the current page's view must already exist when
    // this is called.
    ViewPager pager = (ViewPager) list.findViewById(R.id.view_pager);
    return ((ListFragmentPagerAdapter<?>) pager.getAdapter()).getItem(pager.getCurrentItem()).getView()
        .findViewById(R.id.list_view);
  }

  static PopupWindow latestPopup() {
    // Robolectric's application shadow keeps the most recent popup window, so this must be read
    // after the tap that opened the popup.
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  @Test public void studentHomeListsTeachersBySubjectAndFilterWithBannerAndAdPopup() {
    TeacherListActivity list = openTeacherList();
    // The decor view is searched by Screens.texts and Screens.click so that text anywhere on the
    // screen counts.
    View root = list.getWindow().getDecorView();
    // All subjects of the student's phase (junior), those who can take a call first, by score.
    awaitShown(list, Arrays.asList("t29001@localhost", "t29002@localhost", "t20001@localhost", "t29003@localhost"));
    // These texts come from the seeded teacher's row: name, subject, score and call count.
    assertTrue(Screens.texts(root).containsAll(Arrays.asList("张 teacher", "JuniorMath", "Score 4.8", "230 calls")));

    // The banner: the operation activities of the home page, one page each.
    View banner = list.findViewById(R.id.operation_ssv);
    // The banner is shown only once its operation activities have loaded and its pager is built.
    Screens.await(() -> banner.getVisibility() == View.VISIBLE && banner.findViewById(R.id.viewPager) != null);
    // One dot per banner page, so two dots means two operation activities.
    assertEquals(2, ((android.view.ViewGroup) banner.findViewById(R.id.dotLayout)).getChildCount());

    // The ad fetched with the list pops up a second later; its tap opens its link and reports
    // the click.
    Screens.advance(1100);
    // The ad page is the activity the list started after the advance of 1100 ms.
    Activity detail = Screens.follow(list);
    assertTrue(detail instanceof AdvertisementDetailActivity);
    // Showing the ad page reports a view exactly once.
    Screens.await(() -> servedCount("ad_view") == 1);
    detail.findViewById(R.id.ad_image).performClick();
    // Tapping the ad image starts the browser page with the ad's link in its extras and finishes
    // the ad page.
    Intent opened = shadowOf(detail).getNextStartedActivity();
    assertEquals(CommonBrowsWebActivity.class.getName(), opened.getComponent().getClassName());
    // The extras are checked as text, so the link may sit under any key.
    assertTrue(String.valueOf(opened.getExtras()).contains(server().baseUrl() + "/pages/ad1.html"));
    assertTrue(detail.isFinishing());
    Screens.await(() -> servedCount("ad_click") == 1);

    // A subject tab shows that subject's teachers only.
    Screens.click(root, "Math");
    // The subject tab narrows the junior list to the two math teachers, keeping their order.
    awaitShown(list, Arrays.asList("t29001@localhost", "t20001@localhost"));
    for (UserInfo teacher : shownTeachers(list)) {
      // Each teacher shown carries the math subject code that the seed gives them.
      assertEquals(103, teacher.getTeachingSubject());
    }

    // Pulling the list down asks the server again.
    int asked = servedCount("teacher_list");
    pullDown(currentListView(list));
    Screens.await(() -> servedCount("teacher_list") == asked + 1);
    // The refreshed page still shows the same two teachers in the same order.
    awaitShown(list, Arrays.asList("t29001@localhost", "t20001@localhost"));

    // The filter under the title: senior school teachers, all subjects again.
    list.findViewById(R.id.title_text).performClick();
    Screens.idle();
    // The filter popup opened by the title tap is the latest popup.
    View menu = latestPopup().getContentView();
    Screens.click(menu, "Senior");
    // Choosing the phase page first, then its all-teachers item, switches the list to senior
    // teachers of every subject.
    Screens.click(menu, list.getString(R.string.senior_all_teacher_type));
    awaitShown(list, Arrays.asList("t29004@localhost"));
    for (UserInfo teacher : shownTeachers(list)) {
      // Each teacher shown carries the senior study phase code of the seed.
      assertEquals(142, teacher.getStudyPhase());
    }
    // The title switches to the senior label once the filter is applied.
    assertEquals(list.getString(R.string.teacher_senior), ((TextView) list.findViewById(R.id.title_text)).getText().toString());
  }

  /** A tap on the row of {@code list} that shows {@code text}. */
  static void tapRow(View list, String text) {
    // Only rows laid out as children are searched, so a row scrolled out of view is not found.
    ListView rows = (ListView) list;
    for (int i = 0; i < rows.getChildCount(); i++) {
      if (Screens.texts(rows.getChildAt(i)).contains(text)) {
        // The first row whose texts include the text gets performClick on its own view; pickRow
        // instead goes through the list's item click.
        rows.getChildAt(i).performClick();
        Screens.idle();
        return;
      }
    }
    // The error lists every text of the list, to show what was there instead.
    throw new AssertionError("no row shows " + text + " in " + Screens.texts(rows));
  }

  /** The drawable resource a view's background was made from. */
  static int backgroundRes(View view) {
    // Reads the resource id Robolectric recorded when the drawable was created, which tells the
    // follow button's two states apart.
    return shadowOf(view.getBackground()).getCreatedFromResId();
  }

  @Test public void teacherProfileFromListShowsTeacherAndFollowChangesFans() {
    TeacherListActivity list = openTeacherList();
    awaitShown(list, Arrays.asList("t29001@localhost", "t29002@localhost", "t20001@localhost", "t29003@localhost"));
    tapRow(currentListView(list), "张 teacher");
    TeacherInfoActivity profile = (TeacherInfoActivity) Screens.follow(list);
    View page = profile.getWindow().getDecorView();
    TextView fans = (TextView) profile.findViewById(R.id.fans_num_text);
    // Waits for both the profile request and the fan count it fills in, since the text could be
    // stale before the call.
    Screens.await(() -> servedCount("simple_user_info") == 1 && "Fans: 2".equals(fans.getText().toString()));
    assertEquals("张 teacher", ((TextView) profile.findViewById(R.id.name_text)).getText().toString());
    assertEquals("JuniorMath", ((TextView) profile.findViewById(R.id.subject_text)).getText().toString());
    assertTrue(Screens.texts(page).toString(), ((TextView) profile.findViewById(R.id.good_response_text)).getText().toString().contains("4.8"));
    View follow = profile.findViewById(R.id.focus_tv);
    // Not followed yet: the button has the add-follow background.
    assertEquals(R.drawable.btn_add_focuse_bg, backgroundRes(follow));

    // Follow: the stand-in counts the student among the teacher's fans.
    follow.performClick();
    // Following raises the count by one and turns the button to the followed background.
    Screens.await(() -> "Fans: 3".equals(fans.getText().toString()));
    assertEquals(R.drawable.btn_has_focused_bg, backgroundRes(follow));

    // Unfollow asks first; the count goes back.
    follow.performClick();
    // Unfollowing first shows a confirm dialog; only OK sends the request.
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), "OK");
    Screens.await(() -> "Fans: 2".equals(fans.getText().toString()));
    assertEquals(R.drawable.btn_add_focuse_bg, backgroundRes(follow));
    // One follow and one unfollow call, so two in all.
    assertEquals(2, servedCount("student_fan_teacher"));
  }

  /** What the server pushes a teacher over XMPP when a student follows: the fans and new fans. */
  static void pushFansCount(String teacher, int fans, int newFans) throws Exception {
    // SASL is turned off before connecting, so login uses the plain credentials of the fan node.
    ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
    config.setSASLAuthenticationEnabled(false);
    XMPPConnection server = new XMPPConnection(config);
    server.connect();
    try {
      // Logs in with the resource Push, which keeps this connection apart from the app's own
      // session.
      server.login(FAN_NODE, FAN_PASSWORD, "Push");
      // Sent to the teacher's full address with the custom message type the app listens for.
      Message push = new Message(teacher, Message.Type.midero);
      // The body is the JSON headers and body, Base64 encoded, with fans_count as the message id
      // and the two counts.
      push.setBody(Base64Coder.encode("{\"headers\":{\"id\":\"fans_count\"},\"body\":{\"fans_count\":" + fans
          + ",\"new_count\":" + newFans + "}}"));
      server.sendPacket(push);
      // Waits until the app's unread manager holds the new count, so the push has arrived before
      // the finally block disconnects.
      Screens.await(() -> UnreadManager.getInstance().getMyNewFansCount() == newFans);
    } finally {
      // Disconnecting in finally ends the extra XMPP session even when the wait fails.
      server.disconnect();
    }
  }

  /**
   * The row index is a child index among laid-out rows, not an adapter position.
   */
  static List<String> rowTexts(ListView rows, int row) {
    return Screens.texts(rows.getChildAt(row));
  }

  static boolean markedNew(ListView rows, int row) {
    // A new fan's row has a plain colour background on its info layout equal to light_yellow; any
    // other drawable reads as not new.
    View info = rows.getChildAt(row).findViewById(R.id.studentinfo_rl);
    return info.getBackground() instanceof ColorDrawable && ((ColorDrawable) info.getBackground()).getColor()
        == info.getResources().getColor(R.color.light_yellow);
  }

  @Test public void myFansFromPersonalCentreListsFansAndResetsNewFansCount() throws Exception {
    MainActivity main = LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    Activity centre = Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    TextView badge = (TextView) centre.findViewById(R.id.new_fans_num_text);
    // Two fans, one of them new, pushed to the teacher's Mobile session, so the badge must show.
    pushFansCount("t29001@localhost/Mobile", 2, 1);
    Screens.await(() -> badge.getVisibility() == View.VISIBLE);
    assertEquals("JuniorMath", ((TextView) centre.findViewById(R.id.userGrade_txt)).getText().toString());

    centre.findViewById(R.id.my_fans_detail_rl).performClick();
    // The badge hides at the tap itself, before the fans page is followed.
    assertEquals(View.GONE, badge.getVisibility());
    MyFansDetailActivity fans = (MyFansDetailActivity) Screens.follow(centre);
    ListView rows = (ListView) fans.findViewById(R.id.load_more_data_list_view);
    // More than two children must be laid out, so rows 1 and 2 both exist for the checks below.
    Screens.await(() -> servedCount("fans_list") == 1 && "My fans: 2".equals(
        ((TextView) fans.findViewById(R.id.fans_num_text)).getText().toString()) && rows.getChildCount() > 2);
    // Newest first: the new fan stands out.
    assertTrue(rowTexts(rows, 1).toString(), rowTexts(rows, 1).contains("吴同学"));
    // Row 1 holds the newest fan and is marked new; row 2, an older fan, is not.
    assertTrue(markedNew(rows, 1));
    assertTrue(rowTexts(rows, 2).contains("周同学"));
    assertTrue(!markedNew(rows, 2));
    // Opening the fans page reset the unread new-fan count to 0.
    assertEquals(0, UnreadManager.getInstance().getMyNewFansCount());

    // Seen once, no fan is new on the next visit.
    fans.onBackPressed();
    centre.findViewById(R.id.my_fans_detail_rl).performClick();
    MyFansDetailActivity again = (MyFansDetailActivity) Screens.follow(centre);
    ListView rowsAgain = (ListView) again.findViewById(R.id.load_more_data_list_view);
    // The second visit fetches again and row 1 is no longer marked, since the fans were seen once.
    Screens.await(() -> servedCount("fans_list") == 2 && rowsAgain.getChildCount() > 2 && !markedNew(rowsAgain, 1));
  }

  static List<String> totals(Activity history) {
    List<String> shown = new ArrayList<String>();
    // Order of the totals: good praise, bad praise, times, time spent, flowers, all compared as
    // shown text.
    for (int id : new int[] {R.id.nice_praise_tv, R.id.bad_praise_tv, R.id.times_tv, R.id.costs_tv, R.id.flower_tv}) {
      shown.add(((TextView) history.findViewById(id)).getText().toString());
    }
    return shown;
  }

  /** The names on the records a history list holds, in order. */
  static List<String> names(ListView records) {
    List<String> names = new ArrayList<String>();
    ListAdapter adapter = records.getAdapter();
    // Reads the adapter, not the laid-out rows, so records beyond the screen count too; the
    // adapter may still be null.
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof TeachingHistoryDetailModle) {
        names.add(((TeachingHistoryDetailModle) adapter.getItem(i)).getFullName());
      }
    }
    return names;
  }

  /** A tap on the row of a list in a popup (the month picker) that shows {@code text}. */
  static void pickRow(ListView rows, String text) {
    for (int i = 0; i < rows.getChildCount(); i++) {
      if (Screens.texts(rows.getChildAt(i)).contains(text)) {
        // Passes the adapter position, the first visible position plus the child index, so the
        // list's item-click listener runs: first visible 3 and child 2 give position 5.
        rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, i);
        Screens.idle();
        return;
      }
    }
    throw new AssertionError("no row shows " + text + " in " + Screens.texts(rows));
  }

  /**
   * Nothing in the app starts the teacher's teaching history (its tab is a plain shell): it is
   * opened here as the screen it is, by a logged-in teacher.
   */
  @Test public void teachingHistoryShowsChosenMonthWithPraiseTimeAndFlowerTotals() {
    // The device's clock shows today's date (the month picker lists the months up to now).
    android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    // The teacher is logged in first; the history screen is then launched directly, since no tap
    // in the app leads to it.
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    TeachingHistoryDetailActivity history = Screens.launch(TeachingHistoryDetailActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), TeachingHistoryDetailActivity.class));
    ListView records = (ListView) history.findViewById(R.id.load_more_data_list_view);
    // All months (outside the internship): good and bad praise, answers, time, flowers.
    Screens.await(() -> totals(history).equals(Arrays.asList("2", "1", "3", "00:40:00", "3")));
    // Records arrive in the order of the seeded answers across all months.
    Screens.await(() -> Arrays.asList("周同学", "郑同学", "吴同学").equals(names(records)));

    history.findViewById(R.id.moth_text).performClick();
    Screens.idle();
    // The month picker is a list inside the popup opened by the month text.
    ListView months = (ListView) latestPopup().getContentView().findViewById(R.id.moth_lv);
    // The list holds the all-months entry, the months up to now and the internship record, so it
    // depends on the clock set above.
    assertTrue(Screens.texts(months).toString(), Screens.texts(months).containsAll(Arrays.asList(history.getString(R.string.all_moth_data),
        "2026年12月", "2026年11月", "2026年10月", history.getString(R.string.internship_record))));
    pickRow(months, "2026年12月");
    // Choosing a month reloads the totals for that month only: two answers, twenty minutes, one
    // flower.
    Screens.await(() -> totals(history).equals(Arrays.asList("1", "1", "2", "00:20:00", "1")));
    assertEquals("2026年12月", ((TextView) history.findViewById(R.id.moth_text)).getText().toString());
    // That month keeps only the two records made in it.
    Screens.await(() -> Arrays.asList("周同学", "郑同学").equals(names(records)));
  }

  /** The teacher list's menu (top right) and its item {@code item}. */
  static void openMenuItem(TeacherListActivity list, String item) {
    // The top-right view opens a popup whose title list holds the menu items; pickRow taps one of
    // them by its text.
    list.findViewById(R.id.balance_and_teaching_history_tv).performClick();
    Screens.idle();
    ListView menu = (ListView) latestPopup().getContentView().findViewById(R.id.title_list);
    pickRow(menu, item);
  }

  @Test public void answerHistoryFromListMenuShowsRecordsBySubject() {
    TeacherListActivity list = openTeacherList();
    openMenuItem(list, "Answer history");
    Activity history = Screens.follow(list);
    // The menu's answer history item opens the student's history screen.
    assertTrue(history instanceof StudentTeachingHistoryActivity);
    ListView records = (ListView) history.findViewById(R.id.load_more_data_list_view);
    TextView count = (TextView) history.findViewById(R.id.total_count_tv);
    // Waits for the count text and the records together, since they are filled by the same load.
    Screens.await(() -> "2 answers".equals(count.getText().toString()) && names(records).size() == 2);
    assertEquals(Arrays.asList("陈老师", "张老师"), names(records));

    history.findViewById(R.id.subject_select_tv).performClick();
    Screens.idle();
    // The subject popup narrows the records to math answers only.
    Screens.click(latestPopup().getContentView(), "Math");
    Screens.await(() -> "1 answers".equals(count.getText().toString()) && names(records).size() == 1);
    assertEquals(Arrays.asList("张老师"), names(records));
    // The subject chosen replaces the selector's text.
    assertEquals("Math", ((TextView) history.findViewById(R.id.subject_select_tv)).getText().toString());
  }

  @Test public void pointsCheckInFromListAddsTodaysPointsShownInPersonalCentre() {
    TeacherListActivity list = openTeacherList();
    TextView signIn = (TextView) list.findViewById(R.id.sign_in_text);
    // The points request must be served and the button must read Sign in before the tap.
    Screens.await(() -> servedCount("user_point_info") == 1 && "Sign in".equals(signIn.getText().toString()));

    // The tap checks in; the button turns to Signed in once the server answers.
    list.findViewById(R.id.sign_in_rl).performClick();
    Screens.await(() -> "Signed in".equals(signIn.getText().toString()));
    // Today's points; the third sign-in of the week is one short of the bonus.
    List<String> shown = Screens.texts(Screens.latestDialog().getWindow().getDecorView());
    // The dialog shows today's points, and one more sign-in needed for the bonus.
    assertTrue(shown.toString(), shown.contains("+ 5"));
    assertTrue(shown.toString(), shown.contains(list.getString(R.string.sign_again_start) + 1 + list.getString(R.string.sign_again_end)));

    // The tab's activity is hosted by the main activity, its parent, through which the personal
    // centre tab is opened.
    Activity centre = Screens.openTab((Activity) list.getParent(), MainActivity.TAB_PERSONAL_CENTER);
    // The centre shows the points total with the new points included, with a leading space.
    assertEquals(" 125", ((TextView) centre.findViewById(R.id.points_tv)).getText().toString());

    // Signed in, the same place opens the points page.
    list.findViewById(R.id.sign_in_rl).performClick();
    Screens.idle();
    Intent page = shadowOf(list).getNextStartedActivity();
    assertEquals(PointsSigninActivity.class.getName(), page.getComponent().getClassName());
    // Only the first tap called the check-in service.
    assertEquals(1, servedCount("user_check_point"));
  }

  // The rules the jobs rest on.

  static TeacherListActivity openTeacherListAs(String phone, String password) {
    // Same steps as openTeacherList, for any account and password.
    MainActivity main = LoginTest.logIn(phone, password);
    TeacherListActivity list = (TeacherListActivity) Screens.openTab(main, MainActivity.TAB_TEACHER_LIST);
    list.onWindowFocusChanged(true);
    Screens.idle();
    return list;
  }

  /** The filter under the title: the page of {@code phase} and its item {@code item}. */
  static void filter(TeacherListActivity list, String phase, String item) {
    // The title opens the filter popup; the phase text picks its page before the item is clicked.
    list.findViewById(R.id.title_text).performClick();
    Screens.idle();
    View menu = latestPopup().getContentView();
    Screens.click(menu, phase);
    ViewPager pages = (ViewPager) menu.findViewById(R.id.teacher_type_vp);
    // The item is looked for only in the page in view, so an item with the same text on another
    // phase's page is not clicked.
    Screens.click(findPage(pages), item);
  }

  /** The page the phase pager shows. */
  static View findPage(ViewPager pages) {
    for (int i = 0; i < pages.getChildCount(); i++) {
      // The page in view is the child whose left edge equals the pager's scroll: pages 1080 px
      // wide and a scroll of 1080 pick the child at left 1080.
      if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
        return pages.getChildAt(i);
      }
    }
    // If no child lines up, the pager itself is returned, so the caller searches every page.
    return pages;
  }

  @Test public void followedFilterShowsOnlyTheTeachersTheStudentFollows() {
    // This student follows two of the seeded teachers.
    TeacherListActivity list = openTeacherListAs("13890000011", FAN_PASSWORD);
    awaitShown(list, Arrays.asList("t29001@localhost", "t29002@localhost", "t20001@localhost", "t29003@localhost"));
    filter(list, "Junior", "Followed teachers");
    awaitShown(list, Arrays.asList("t29001@localhost", "t20001@localhost"));
    // The title shows the followed filter with its phase.
    assertEquals("Followed teachers(初中)", ((TextView) list.findViewById(R.id.title_text)).getText().toString());
    for (UserInfo teacher : shownTeachers(list)) {
      // Each teacher shown has the followed flag set.
      assertTrue(teacher.getIfBeenFocus());
    }
    assertTrue(Screens.texts(currentListView(list)).contains("Followed"));

    // The junior all-teachers item brings back the full list in its first order.
    filter(list, "Junior", list.getString(R.string.junior_all_teacher_type));
    awaitShown(list, Arrays.asList("t29001@localhost", "t29002@localhost", "t20001@localhost", "t29003@localhost"));
  }

  @Test public void studentFollowingNoTeacherGetsTheNoFollowedTip() {
    TeacherListActivity list = openTeacherList();
    awaitShown(list, Arrays.asList("t29001@localhost", "t29002@localhost", "t20001@localhost", "t29003@localhost"));
    filter(list, "Junior", "Followed teachers");
    // With no teacher followed, the page holds no teachers and shows the tip instead.
    Screens.await(() -> shownTeachers(list).isEmpty()
        && Screens.texts(currentListView(list)).contains("You follow no teacher yet"));
  }

  @Test public void listFailureShowsErrorTipWithoutTeachersAndAToastOverShownOnes() {
    // Every teacher_list request fails with status 500 and the server's message until reset.
    server().on("teacher_list", params -> {
      throw new BackendServer.Fault(500, "服务器忙");
    });
    TeacherListActivity list = openTeacherList();
    Screens.await(() -> Screens.texts(currentListView(list)).contains("The teachers could not be loaded"));
    // With no teachers shown yet, the failure shows a tip in the list rather than a toast.
    assertTrue(shownTeachers(list).isEmpty());

    // The server back: a pull shows the teachers.
    server().reset();
    pullDown(currentListView(list));
    awaitShown(list, Arrays.asList("t29001@localhost", "t29002@localhost", "t20001@localhost", "t29003@localhost"));

    // Failing again, the teachers stay and the server's word shows.
    server().on("teacher_list", params -> {
      throw new BackendServer.Fault(500, "服务器忙");
    });
    pullDown(currentListView(list));
    // A failure after teachers are shown is a toast carrying the server's message.
    Screens.await(() -> "服务器忙".equals(ShadowToast.getTextOfLatestToast()));
    // The teachers loaded before stay, in the same order.
    assertEquals(Arrays.asList("t29001@localhost", "t29002@localhost", "t20001@localhost", "t29003@localhost"), shownSeeded(list));
  }

  /** The window on screen (popups included) whose content shows just {@code texts}. */
  static View shownWindow(List<String> texts) {
    WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
    // Walks every root view the window manager holds, popups included.
    for (String name : windows.getViewRootNames()) {
      View root = windows.getRootView(name);
      // The window's full text list must equal texts exactly, so a window showing anything more is
      // not matched; detached roots are skipped.
      if (root != null && root.isAttachedToWindow() && texts.equals(Screens.texts(root))) {
        return root;
      }
    }
    return null;
  }

  static View findText(View view, String text) {
    // Depth-first, returning the first TextView whose whole text equals the string; contentEquals
    // accepts any CharSequence text.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test public void adOpensByItselfOnlyOnceThenFloatsUntilTapped() {
    TeacherListActivity list = openTeacherList();
    // The ad is fetched with the list; the wait makes sure it is in before time is advanced.
    Screens.await(() -> servedCount("ad_get") == 1);
    Screens.advance(1100);
    AdvertisementDetailActivity detail = (AdvertisementDetailActivity) Screens.follow(list);
    Instrumentation system = ShadowInstrumentation.getInstrumentation();
    // The list is paused by hand, as when the ad page covers it, so the resume below brings it
    // back.
    system.callActivityOnPause(list);
    // Closed without a tap: no click is reported; back on the list the ad floats.
    detail.findViewById(R.id.close_tv).performClick();
    assertTrue(detail.isFinishing());
    // Back on the list, the ad floats after the same 1100 ms instead of opening its page again.
    system.callActivityOnResume(list);
    Screens.advance(1100);
    // The ad floats in its own window (a tip about the balance may float beside it).
    View ad = shownWindow(Arrays.asList("Ad"));
    assertNotNull(ad);
    // No page was started by itself the second time.
    assertNull(shadowOf(list).peekNextStartedActivity());
    findText(ad, "Ad").performClick();
    Screens.idle();
    // Tapping the floating ad closes its window and opens the ad page.
    assertNull(shownWindow(Arrays.asList("Ad")));
    assertTrue(Screens.follow(list) instanceof AdvertisementDetailActivity);
    // The click count stays 0, since neither visit tapped the ad image.
    assertEquals(0, servedCount("ad_click"));
  }

  @Test public void fourthCheckInOfTheWeekAddsTheBonus() {
    // This student's sign-in is the fourth of the week, which earns the bonus.
    TeacherListActivity list = openTeacherListAs("13890000011", FAN_PASSWORD);
    TextView signIn = (TextView) list.findViewById(R.id.sign_in_text);
    Screens.await(() -> servedCount("user_point_info") == 1 && "Sign in".equals(signIn.getText().toString()));
    list.findViewById(R.id.sign_in_rl).performClick();
    Screens.await(() -> "Signed in".equals(signIn.getText().toString()));
    List<String> shown = Screens.texts(Screens.latestDialog().getWindow().getDecorView());
    // The dialog shows the larger points and the bonus text.
    assertTrue(shown.toString(), shown.containsAll(Arrays.asList("+ 15", list.getString(R.string.get_addition))));
    // The student manager's step holds the new points total after check-in.
    assertEquals(315, StudentManager.getInstance().getCurrentStep());
  }

  static TeachingHistoryDetailActivity openTeachingHistory(String phone) {
    // The device clock is set to now, so the month picker lists months up to today.
    android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    LoginTest.logIn(phone, TEACHER_PASSWORD);
    return Screens.launch(TeachingHistoryDetailActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), TeachingHistoryDetailActivity.class));
  }

  @Test public void internshipRecordHoldsOnlyTheInternshipAnswers() {
    TeachingHistoryDetailActivity history = openTeachingHistory(TEACHER_PHONE);
    ListView records = (ListView) history.findViewById(R.id.load_more_data_list_view);
    // The unfiltered totals load first; the internship is then picked from the month popup.
    Screens.await(() -> totals(history).equals(Arrays.asList("2", "1", "3", "00:40:00", "3")));
    history.findViewById(R.id.moth_text).performClick();
    Screens.idle();
    pickRow((ListView) latestPopup().getContentView().findViewById(R.id.moth_lv), history.getString(R.string.internship_record));
    // The internship totals count only its one answer: no bad praise, ten minutes, one flower.
    Screens.await(() -> totals(history).equals(Arrays.asList("1", "0", "1", "00:10:00", "1")));
    Screens.await(() -> Arrays.asList("周同学").equals(names(records)));
    // The month text shows the internship label once it is picked.
    assertEquals(history.getString(R.string.internship_record), ((TextView) history.findViewById(R.id.moth_text)).getText().toString());
  }

  @Test public void teacherWithoutAnswersGetsNoTotals() {
    TeachingHistoryDetailActivity history = openTeachingHistory("13890000007");
    // For a teacher with no answers, the totals block is hidden once the history request is
    // served.
    Screens.await(() -> servedCount("reply_history") == 1 && history.findViewById(R.id.top_layout).getVisibility() == View.GONE);
    assertTrue(names((ListView) history.findViewById(R.id.load_more_data_list_view)).isEmpty());
  }

  @Test public void trialStudentCallingATeacherOutsideTheFreeListeningIsOfferedARecharge() {
    // A trial student, whose calls outside the free listening prompt a recharge.
    TeacherListActivity list = openTeacherListAs("13890000012", FAN_PASSWORD);
    awaitShown(list, Arrays.asList("t29001@localhost", "t29002@localhost", "t20001@localhost", "t29003@localhost"));
    ListView rows = (ListView) currentListView(list);
    View call = null;
    for (int i = 0; i < rows.getChildCount(); i++) {
      if (Screens.texts(rows.getChildAt(i)).contains("张 teacher")) {
        // The row's status view is the tap that starts a call; the last matching row is taken.
        call = rows.getChildAt(i).findViewById(R.id.status);
      }
    }
    call.performClick();
    Screens.idle();
    View dialog = Screens.latestDialog().getWindow().getDecorView();
    // The dialog tells that only free listening can be called.
    assertTrue(Screens.texts(dialog).contains(list.getString(R.string.can_only_call_free_listen)));
    Screens.click(dialog, list.getString(R.string.recharge_now));
    Intent recharge = shadowOf(list).getNextStartedActivity();
    // The recharge button starts the phase recharge page.
    assertEquals(PhaseRechargeActivity.class.getName(), recharge.getComponent().getClassName());
    // The recharge page gets the phase to preselect as an int extra; 0 would mean it is missing.
    assertEquals(141, recharge.getIntExtra("checked_phase", 0));
  }
}
