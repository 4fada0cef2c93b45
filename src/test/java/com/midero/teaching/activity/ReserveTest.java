/*
 * Drives the student's and the teacher's reserved-lesson screens under Robolectric. It clicks
 * views, follows each started activity through Screens and polls with Screens.await until
 * asynchronous replies land, then asserts on list rows, toasts, dialogs, intents, orders and sent
 * XMPP packets. Static helpers log in, open the tabs, read rows out of list adapters, open row
 * menus and walk the booking, refund, report and open-time flows, and the tests chain them.
 * Calendar days are given as offsets from today and turned into grid positions by dayPosition.
 * Several tests change server-side state, such as a refund or a purchase, and later steps in the
 * same test read that state back.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.reservelesson.ReserveTeacherListFragment;
import com.midero.teaching.reservelesson.activity.RefundActivity;
import com.midero.teaching.reservelesson.activity.RefundReasonActivity;
import com.midero.teaching.reservelesson.activity.ReserveLessonActivity;
import com.midero.teaching.reservelesson.activity.ReserveLessonPlayBackActivity;
import com.midero.teaching.reservelesson.activity.ReserveTimeSettingSucceedActivity;
import com.midero.teaching.reservelesson.activity.ReserveTutorActivity;
import com.midero.teaching.reservelesson.activity.StudentBuyReserveLessonActivity;
import com.midero.teaching.reservelesson.activity.StudentMyReserveLessonActivity;
import com.midero.teaching.reservelesson.activity.StudentReservePlayBackListActivity;
import com.midero.teaching.reservelesson.activity.TeacherReportStudentActivity;
import com.midero.teaching.reservelesson.activity.TeacherReserveLessonHistoryActivity;
import com.midero.teaching.reservelesson.activity.TeacherReserveLessonTimeSettingActivity;
import com.midero.teaching.reservelesson.activity.TeacherReserveTimeSettingResultListActivity;
import com.midero.teaching.tutor.RtcIq;
import com.midero.teaching.messagecenter.activity.MessageChatDetailActivity;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reserved lessons, driven as a user's taps do on the backend and XMPP stand-ins: first one test a
 * job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReserveTest {

  /**
   * Accounts that this class's tests use from the seed (seed.json, "reserve"): the teacher 孙老师 with open slots and
   * the student 吴同学 with lessons paid for (one to come, one going on, two past with playbacks);
   * used by no other test.
   */
  static final String TEACHER_PHONE = "13890000021";
  static final String TEACHER_PASSWORD = "654321";
  /**
   * Bare account id of the teacher, matched against the account ids in teacher lists; call packets
   * go to it with more after it, so checks on their recipient use startsWith.
   */
  static final String TEACHER = "t39101@localhost";
  static final String STUDENT_PHONE = "13890000041";
  static final String STUDENT_PASSWORD = "123456";

  /**
   * Logs in as the student and opens the student reserve tab. The tab's focus callback is invoked
   * by hand because Robolectric does not give the window focus, and Screens.idle runs before the
   * tab is returned.
   */
  static ReserveLessonActivity openReserveTab() {
    MainActivity main = LoginTest.logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    ReserveLessonActivity tab = (ReserveLessonActivity) Screens.openTab(main, MainActivity.TAB_STUDENT_RESERVE_LESSON);
    tab.onWindowFocusChanged(true);
    Screens.idle();
    return tab;
  }

  /** The list's own adapter (under the list view's header and footer). */
  static ListAdapter rows(ListView list) {
    // Positions in the wrapped adapter leave out the list view's headers and footers, so indices
    // from it line up with data items. A list with no header or footer returns its adapter as is,
    // which can be null; the loops that call this guard against that.
    ListAdapter adapter = list.getAdapter();
    return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
  }

  /** The teachers shown on the reserve tab's subject page in front. */
  static List<String> shownTeachers(ReserveLessonActivity tab) {
    // Only the pager page in front is read, so after a subject switch this reflects the new page
    // once its fragment has a view.
    ViewPager pager = (ViewPager) tab.findViewById(R.id.view_pager);
    View page = ((ReserveTeacherListFragment) ((com.midero.uplus.fragment.ListFragmentPagerAdapter<?>) pager.getAdapter())
        .getItem(pager.getCurrentItem())).getView();
    List<String> names = new ArrayList<String>();
    // A fragment not yet created has no view; the empty result lets Screens.await keep polling
    // instead of failing.
    if (page == null) {
      return names;
    }
    ListAdapter adapter = rows((ListView) page.findViewById(R.id.list_view));
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      // Rows that hold no UserInfo are skipped, so an index in the returned list equals an adapter
      // position only when every item is a UserInfo.
      if (adapter.getItem(i) instanceof UserInfo) {
        names.add(((UserInfo) adapter.getItem(i)).getAccountId());
      }
    }
    return names;
  }

  /** The lessons a list screen shows. */
  static List<ReserveLessonInfo> shownLessons(Activity screen, View root) {
    // Reads the list_view under root. A missing adapter yields an empty list, and only
    // ReserveLessonInfo items are kept, in adapter order.
    ListAdapter adapter = rows((ListView) root.findViewById(R.id.list_view));
    List<ReserveLessonInfo> lessons = new ArrayList<ReserveLessonInfo>();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof ReserveLessonInfo) {
        lessons.add((ReserveLessonInfo) adapter.getItem(i));
      }
    }
    return lessons;
  }

  /**
   * Keeps the input order, so comparing the result with a fixed list checks the order in which the
   * screen shows lessons.
   */
  static List<String> ids(List<ReserveLessonInfo> lessons) {
    List<String> ids = new ArrayList<String>();
    for (ReserveLessonInfo lesson : lessons) {
      ids.add(lesson.getId());
    }
    return ids;
  }

  /** The row of lesson {@code id} as the list draws it, its listeners bound. */
  static View row(View root, String id) {
    ListView list = (ListView) root.findViewById(R.id.list_view);
    ListAdapter adapter = rows(list);
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof ReserveLessonInfo && id.equals(((ReserveLessonInfo) adapter.getItem(i)).getId())) {
        // A null convertView makes the adapter build and bind a fresh row, listeners included, so
        // clicks on its children reach the same handlers as the row on screen.
        return adapter.getView(i, null, list);
      }
    }
    // Fails with every text under root, so the message shows what the list held; unlike the other
    // readers, this one does not guard against a null adapter.
    throw new AssertionError("no row of " + id + " in " + Screens.texts(root));
  }

  static StudentMyReserveLessonActivity openMyReservedLessons() {
    ReserveLessonActivity tab = openReserveTab();
    // The title's right button on the student tab leads to the list of the student's own reserved
    // lessons.
    tab.findViewById(R.id.title_right_rl).performClick();
    StudentMyReserveLessonActivity mine = (StudentMyReserveLessonActivity) Screens.follow(tab);
    View root = mine.getWindow().getDecorView();
    // The list has loaded only once lesson r1004 is present; callers can read rows right away.
    Screens.await(() -> ids(shownLessons(mine, root)).contains("r1004"));
    return mine;
  }

  /** Picks the item showing {@code text} of the popup menu that shows last. */
  static void pickMenuItem(String text) {
    // Takes the popup most recently shown in the application, so the caller must have just opened
    // the row's menu.
    com.midero.uplus.widget.TitleListPopup popup = (com.midero.uplus.widget.TitleListPopup)
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    ListView items = (ListView) popup.getContentView().findViewById(R.id.title_list);
    // Item i of the popup's list is shown at position i of title_list, so clicking that position
    // picks it; contentEquals compares the text whatever CharSequence type holds it.
    for (int i = 0; i < popup.getItems().size(); i++) {
      if (text.contentEquals(popup.getItems().get(i).getText())) {
        items.performItemClick(null, i, 0);
        Screens.idle();
        return;
      }
    }
    // Fails when no item shows text, for example when a row's menu offers no refund.
    throw new AssertionError("no menu item " + text);
  }

  @Test
  public void reserveTabShowsTeachersBySubjectThePhaseFilterAndTheBanner() {
    ReserveLessonActivity tab = openReserveTab();
    View root = tab.getWindow().getDecorView();
    Screens.await(() -> shownTeachers(tab).contains(TEACHER));
    // Banner text of the tab.
    assertTrue(Screens.texts(root).contains("预约一对一，先试听再付款"));

    // Switching the subject radio changes the page, and the teacher expected under the default
    // subject must be gone, so the lists are per subject.
    tab.findViewById(R.id.radio_english).performClick();
    Screens.idle();
    Screens.await(() -> shownTeachers(tab).contains("t29002@localhost"));
    assertFalse(shownTeachers(tab).contains(TEACHER));

    // The title opens the phase filter popup; the primary option is checked and then confirmed
    // through the button that shows the primary label.
    tab.findViewById(R.id.title_text).performClick();
    PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    menu.getContentView().findViewById(R.id.primary_rb).performClick();
    Screens.idle();
    Screens.click(menu.getContentView(), tab.getString(R.string.reserve_teacher_primary));
    // Under the primary phase a different teacher shows and the default teacher does not.
    Screens.await(() -> shownTeachers(tab).contains("t29005@localhost"));
    assertFalse(shownTeachers(tab).contains(TEACHER));
  }

  /** The position of the day {@code days} days from today in a month calendar the screens build. */
  static int dayPosition(int days) {
    // Adds days to today with Calendar.add, which rolls over month and year, then finds that
    // instant in the month grid. Equality is exact to the millisecond, so getToday and the grid
    // days must share the same time of day.
    java.util.Calendar day = com.midero.teaching.calendar.CalendarUtils.getToday();
    day.add(java.util.Calendar.DAY_OF_MONTH, days);
    List<com.midero.teaching.calendar.CalendarDay> month = com.midero.teaching.calendar.CalendarUtils.buildMonthDays();
    for (int i = 0; i < month.size(); i++) {
      if (month.get(i).getTime() == day.getTimeInMillis()) {
        return i;
      }
    }
    // Reached when the offset falls outside the grid buildMonthDays returns; for example, with
    // today near the end of a month, an offset of 7 can land past the grid.
    throw new AssertionError("no day " + days);
  }

  static void clickItem(View root, int grid, int position) {
    AdapterView<?> view = (AdapterView<?>) root.findViewById(grid);
    // The clicked view is passed as null, so only item-click handlers that do not use the view
    // work here.
    view.performItemClick(null, position, 0);
    Screens.idle();
  }

  /** A teacher's calendar of open slots, from the teacher's profile reached from the reserve tab. */
  static StudentBuyReserveLessonActivity openBooking(MainActivity main) {
    // Reuses the caller's logged-in MainActivity instead of logging in again, so a test can book
    // twice in one session.
    ReserveLessonActivity tab = (ReserveLessonActivity) Screens.openTab(main, MainActivity.TAB_STUDENT_RESERVE_LESSON);
    tab.onWindowFocusChanged(true);
    Screens.idle();
    Screens.await(() -> shownTeachers(tab).contains(TEACHER));
    ViewPager pager = (ViewPager) tab.findViewById(R.id.view_pager);
    ListView list = (ListView) ((com.midero.uplus.fragment.ListFragmentPagerAdapter<?>) pager.getAdapter())
        .getItem(pager.getCurrentItem()).getView().findViewById(R.id.list_view);
    // The teacher's index in shownTeachers is used as the adapter position, which holds only while
    // every item on the page is a UserInfo.
    rows(list).getView(shownTeachers(tab).indexOf(TEACHER), null, list).performClick();
    Activity profile = Screens.follow(tab);
    View button = profile.findViewById(R.id.buy_reserve_lesson_tv);
    // The buy button is clicked only once it becomes enabled.
    Screens.await(() -> button.isEnabled());
    button.performClick();
    StudentBuyReserveLessonActivity booking = (StudentBuyReserveLessonActivity) Screens.follow(profile);
    View root = booking.getWindow().getDecorView();
    // The calendar is ready to tap once its loading layout is hidden.
    Screens.await(() -> !root.findViewById(R.id.loading_layout).isShown());
    return booking;
  }

  /** The tutoring-call requests the app sends over its XMPP connection from now on. */
  static List<RtcIq> watchCallRequests() throws Exception {
    // Reads the private connection field of the XmppManager singleton by reflection, so this must
    // run after login has set it.
    Field field = XmppManager.class.getDeclaredField("connection");
    field.setAccessible(true);
    Connection connection = (Connection) field.get(XmppManager.getInstance());
    // The listener can run on the connection's sending thread while the test reads the list, hence
    // a copy-on-write list.
    final List<RtcIq> sent = new java.util.concurrent.CopyOnWriteArrayList<RtcIq>();
    // The filter passes only RtcIq packets, so the cast in the listener cannot fail; packets sent
    // before this call are not recorded.
    connection.addPacketSendingListener(packet -> sent.add((RtcIq) packet), packet -> packet instanceof RtcIq);
    return sent;
  }

  @Test
  public void myReservedLessonsEnterAtItsTimeCallsTheTeacherChatAndPlayBack() throws Exception {
    StudentMyReserveLessonActivity mine = openMyReservedLessons();
    View root = mine.getWindow().getDecorView();
    // Display order of the student's lessons, going on first, then to come, then past.
    assertEquals(java.util.Arrays.asList("r1005", "r1008", "r1004", "r1009", "r1006", "r1007"), ids(shownLessons(mine, root)));

    // Registered before the click so that the first call request is caught.
    List<RtcIq> calls = watchCallRequests();
    row(root, "r1005").findViewById(R.id.start_tutor).performClick();
    Screens.await(() -> !calls.isEmpty());
    // Entering the lesson going on sends one prepared request carrying its lesson id to the
    // lesson's teacher.
    assertEquals("prepared", calls.get(0).getSdpType());
    assertEquals("r1005", calls.get(0).getReserveLessonId());
    assertTrue(calls.get(0).getTo().startsWith(TEACHER));
    // Entering r1004 sends nothing; the count stays at the single request from r1005.
    row(root, "r1004").findViewById(R.id.start_tutor).performClick();
    Screens.idle();
    assertEquals(1, calls.size());

    row(root, "r1004").findViewById(R.id.to_teacher_info).performClick();
    Intent chat = shadowOf(mine).getNextStartedActivity();
    assertEquals(MessageChatDetailActivity.class.getName(), chat.getComponent().getClassName());
    // The teacher-info button opens the chat screen with the lesson's contact id.
    assertEquals("c3901", chat.getStringExtra("delivery_param_contact_id"));

    // A past row shows its lesson length, 45 minutes, between the class-time and end-up labels.
    assertTrue(Screens.texts(row(root, "r1007")).contains(mine.getString(R.string.class_time) + "：45分钟" + mine.getString(R.string.end_up)));
    // The same button on a past row with one playback opens the player directly on that lesson's
    // replay page.
    row(root, "r1007").findViewById(R.id.start_tutor).performClick();
    Intent play = shadowOf(mine).getNextStartedActivity();
    assertEquals(ReserveLessonPlayBackActivity.class.getName(), play.getComponent().getClassName());
    assertTrue(play.getStringExtra("URL").endsWith("/files/replay_r1007.html"));

    // A past lesson with more than one playback opens a list instead; here it has two, the first
    // lasting 25 minutes.
    row(root, "r1006").findViewById(R.id.start_tutor).performClick();
    StudentReservePlayBackListActivity playbacks = (StudentReservePlayBackListActivity) Screens.follow(mine);
    ListView list = (ListView) playbacks.findViewById(R.id.load_more_data_list_view);
    assertEquals(2, rows(list).getCount());
    assertTrue(Screens.texts(rows(list).getView(0, null, list)).contains("(00:25:00)"));
    // The second entry's button plays the second replay of r1006.
    rows(list).getView(1, null, list).findViewById(R.id.multi_fun_tv).performClick();
    ReserveLessonPlayBackActivity player = (ReserveLessonPlayBackActivity) Screens.follow(playbacks);
    assertTrue(player.getIntent().getStringExtra("URL").endsWith("/files/replay_r1006_2.html"));
  }

  /** The refund screen of lesson {@code id}, from its row's menu item {@code item} on my reserved lessons. */
  static RefundActivity openRefund(StudentMyReserveLessonActivity mine, String id, int item) {
    View root = mine.getWindow().getDecorView();
    // The arrow opens the row's popup menu; the item text decides whether the refund screen opens
    // to apply or to query.
    row(root, id).findViewById(R.id.arrow_iv).performClick();
    pickMenuItem(mine.getString(item));
    return (RefundActivity) Screens.follow(mine);
  }

  @Test
  public void refundWithAReasonIsSentAndShownAndWithoutOneRefused() throws Exception {
    StudentMyReserveLessonActivity mine = openMyReservedLessons();
    RefundActivity refund = openRefund(mine, "r1004", R.string.application_drawback);
    View root = refund.getWindow().getDecorView();

    // Kept so the assertion below shows that a submit with no reason brings up no new dialog, only
    // a toast.
    Dialog before = Screens.latestDialog();
    refund.findViewById(R.id.refund_bt).performClick();
    Screens.idle();
    assertEquals(refund.getString(R.string.select_refun_reason_tip), ShadowToast.getTextOfLatestToast());
    assertEquals(before, Screens.latestDialog());

    // The reason screen is started for a result. Robolectric does not hand results back by itself,
    // so receiveResult feeds its code and data to the refund screen.
    refund.findViewById(R.id.refund_reason_rl).performClick();
    RefundReasonActivity reasons = (RefundReasonActivity) Screens.follow(refund);
    reasons.findViewById(R.id.reason02_rb).performClick();
    reasons.findViewById(R.id.report_detail_btn).performClick();
    assertTrue(reasons.isFinishing());
    shadowOf(refund).receiveResult(shadowOf(refund).getNextStartedActivityForResult().intent,
        shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
    // The second reason reads as the time-conflict text, and for r1004 the refund is the full 60.0
    // yuan.
    assertEquals("时间冲突", ((android.widget.TextView) refund.findViewById(R.id.refund_reason_tv)).getText().toString());
    assertEquals("60.0" + refund.getString(R.string.yuan), ((android.widget.TextView) refund.findViewById(R.id.refund_sum_tv)).getText().toString());

    refund.findViewById(R.id.refund_bt).performClick();
    // With a reason chosen, submitting asks for confirmation first; continuing sends the refund
    // and the screen finishes on success.
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), refund.getString(R.string.continue_submit));
    Screens.await(() -> refund.isFinishing());
    assertEquals(refund.getString(R.string.submit_sucess), ShadowToast.getTextOfLatestToast());
    Intent back = shadowOf(refund).getNextStartedActivity();
    assertEquals(StudentMyReserveLessonActivity.class.getName(), back.getComponent().getClassName());

    // Relaunches the list with the intent the refund screen started, so the refreshed list is
    // read.
    StudentMyReserveLessonActivity again = (StudentMyReserveLessonActivity) Screens.launch(StudentMyReserveLessonActivity.class, back);
    View list = again.getWindow().getDecorView();
    // Waits until the list has reloaded: still six lessons, the fourth one now with refund status
    // 1.
    Screens.await(() -> shownLessons(again, list).size() == 6 && shownLessons(again, list).get(3).getRefundStatus() == 1);
    // The refunded r1004 now sorts after r1009 rather than before it, and its lesson state reads
    // 4.
    assertEquals(java.util.Arrays.asList("r1005", "r1008", "r1009", "r1004", "r1006", "r1007"), ids(shownLessons(again, list)));
    assertEquals(4, shownLessons(again, list).get(3).getLessonState());
    // The row's menu now offers a query instead of a refund application; the query screen shows
    // the checking status, the reason and the sum as a whole number of yuan.
    RefundActivity query = openRefund(again, "r1004", R.string.qurrey_refund);
    List<String> shown = Screens.texts(query.getWindow().getDecorView());
    assertTrue(shown.toString(), shown.contains(query.getString(R.string.refund_checking)));
    assertTrue(shown.toString(), shown.contains("时间冲突"));
    assertTrue(shown.toString(), shown.contains("60" + query.getString(R.string.yuan)));
  }

  /**
   * Logs in as the teacher and opens the teacher reserve tab; unlike the student tab, no focus
   * callback is invoked.
   */
  static ReserveTutorActivity openTeacherTab() {
    MainActivity main = LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    ReserveTutorActivity tab = (ReserveTutorActivity) Screens.openTab(main, MainActivity.TAB_TEACHER_RESERVE_LESSON);
    Screens.idle();
    return tab;
  }

  @Test
  public void teachersTabShowsMyCalendarMyReservedLessonsAndTheHistory() {
    ReserveTutorActivity tab = openTeacherTab();
    View root = tab.getWindow().getDecorView();
    // Both conditions are needed: the day grid filled in and the loading layout hidden.
    Screens.await(() -> ((AdapterView<?>) root.findViewById(R.id.calendar_day_layout)).getCount() > 0
        && !root.findViewById(R.id.loading_layout).isShown());
    // Six days from now the teacher has one slot, sold to the student; tapping it shows the buyer
    // in a popup, which is dismissed before going on.
    clickItem(root, R.id.calendar_day_layout, dayPosition(6));
    assertEquals(1, ((AdapterView<?>) root.findViewById(R.id.reserve_lesson_time_grid)).getCount());
    clickItem(root, R.id.reserve_lesson_time_grid, 0);
    PopupWindow student = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(Screens.texts(student.getContentView()).toString(), Screens.texts(student.getContentView()).contains("吴同学"));
    student.dismiss();

    // Switches the tab to its list of reserved lessons inside the same window, so root is read
    // again, and lessons to come or going on show but past r1006 does not.
    tab.findViewById(R.id.my_reserve_lesson_tv).performClick();
    Screens.idle();
    Screens.await(() -> root.findViewById(R.id.list_view) != null
        && ids(shownLessons(tab, root)).containsAll(java.util.Arrays.asList("r1005", "r1008", "r1009")));
    assertFalse(ids(shownLessons(tab, root)).contains("r1006"));
    assertEquals("吴同学", shownLessons(tab, root).get(0).getStudentShortInfo().getUserName());

    // The history screen lists only past lessons, so r1009, a lesson still to come, is absent.
    tab.findViewById(R.id.reserve_lesson_history_tv).performClick();
    TeacherReserveLessonHistoryActivity history = (TeacherReserveLessonHistoryActivity) Screens.follow(tab);
    View past = history.getWindow().getDecorView();
    Screens.await(() -> ids(shownLessons(history, past)).containsAll(java.util.Arrays.asList("r1006", "r1007")));
    assertFalse(ids(shownLessons(history, past)).contains("r1009"));
  }

  @Test
  public void reportingAStudentOfAPastLessonIsSentOnceWithAReason() {
    ReserveTutorActivity tab = openTeacherTab();
    // The list is opened first, as the history button is reached from it.
    tab.findViewById(R.id.my_reserve_lesson_tv).performClick();
    tab.findViewById(R.id.reserve_lesson_history_tv).performClick();
    TeacherReserveLessonHistoryActivity history = (TeacherReserveLessonHistoryActivity) Screens.follow(tab);
    View past = history.getWindow().getDecorView();
    Screens.await(() -> ids(shownLessons(history, past)).contains("r1007"));
    row(past, "r1007").findViewById(R.id.arrow_iv).performClick();
    pickMenuItem(history.getString(R.string.student_tutor_over_report));
    TeacherReportStudentActivity report = (TeacherReportStudentActivity) Screens.follow(history);

    // Without a reason the report is refused with a toast and the screen stays open.
    report.findViewById(R.id.report_detail_btn).performClick();
    assertEquals(report.getString(R.string.student_tutor_over_report_tip_selectreason), ShadowToast.getTextOfLatestToast());
    assertFalse(report.isFinishing());

    report.findViewById(R.id.reason02_rb).performClick();
    report.findViewById(R.id.report_detail_btn).performClick();
    Screens.await(() -> report.isFinishing());
    // The check only asserts that the last toast is not the failure text.
    assertFalse(report.getString(R.string.report_fail).equals(ShadowToast.getTextOfLatestToast()));

    // A fresh history screen is opened so that the row's menu is built again after the report.
    tab.findViewById(R.id.reserve_lesson_history_tv).performClick();
    TeacherReserveLessonHistoryActivity later = (TeacherReserveLessonHistoryActivity) Screens.follow(tab);
    View reported = later.getWindow().getDecorView();
    Screens.await(() -> ids(shownLessons(later, reported)).contains("r1007"));
    row(reported, "r1007").findViewById(R.id.arrow_iv).performClick();
    pickMenuItem(later.getString(R.string.student_tutor_over_report));
    TeacherReportStudentActivity again = (TeacherReportStudentActivity) Screens.follow(later);
    // A second report screen shows the reason already sent as checked, and submitting it again is
    // answered with the already-reported toast.
    assertTrue(((android.widget.RadioButton) again.findViewById(R.id.reason02_rb)).isChecked());
    again.findViewById(R.id.report_detail_btn).performClick();
    Screens.await(() -> again.isFinishing());
    assertEquals("已经举报过", ShadowToast.getTextOfLatestToast());
  }

  /** The open-times screen, from the teacher's tab, with day {@code days} from today picked. */
  static TeacherReserveLessonTimeSettingActivity openTimeSetting(ReserveTutorActivity tab, int days) {
    View root = tab.getWindow().getDecorView();
    // The setting button is clicked only after the tab's loading layout is hidden.
    Screens.await(() -> !root.findViewById(R.id.loading_layout).isShown());
    tab.findViewById(R.id.setting).performClick();
    TeacherReserveLessonTimeSettingActivity setting = (TeacherReserveLessonTimeSettingActivity) Screens.follow(tab);
    View screen = setting.getWindow().getDecorView();
    // Waits for the day grid before dayPosition picks a position in it.
    Screens.await(() -> ((AdapterView<?>) screen.findViewById(R.id.calendar_day_layout)).getCount() > 0);
    clickItem(screen, R.id.calendar_day_layout, dayPosition(days));
    return setting;
  }

  /** Publishes the picked slots from the result list; the screen that follows. */
  static Activity publish(TeacherReserveLessonTimeSettingActivity setting) {
    // The OK button leads to a list of the changed slots; publishing asks for confirmation.
    setting.findViewById(R.id.ok_btn).performClick();
    TeacherReserveTimeSettingResultListActivity results = (TeacherReserveTimeSettingResultListActivity) Screens.follow(setting);
    results.findViewById(R.id.update_and_publish_tv).performClick();
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), results.getString(R.string.affirm_publish));
    // Publishing answers asynchronously, so this waits until the result screen starts the next
    // activity and then follows it.
    Screens.await(() -> shadowOf(results).peekNextStartedActivity() != null);
    return Screens.follow(results);
  }

  @Test
  public void settingOpenTimesSavesThePickedSlotsAndGoesBackToTheMainScreen() {
    ReserveTutorActivity tab = openTeacherTab();
    TeacherReserveLessonTimeSettingActivity setting = openTimeSetting(tab, 4);
    View screen = setting.getWindow().getDecorView();
    // Four days from now the grid offers eight slots.
    assertEquals(8, ((AdapterView<?>) screen.findViewById(R.id.reserve_lesson_time_grid)).getCount());
    // Two taps on slots 6 and 0 make one change each way: the success screen counts one added and
    // one cancelled slot.
    clickItem(screen, R.id.reserve_lesson_time_grid, 6);
    clickItem(screen, R.id.reserve_lesson_time_grid, 0);

    ReserveTimeSettingSucceedActivity done = (ReserveTimeSettingSucceedActivity) publish(setting);
    assertEquals(1, done.getIntent().getIntExtra("add_count", -1));
    assertEquals(1, done.getIntent().getIntExtra("cancel_count", -1));
    // Done starts MainActivity and finishes the success screen.
    done.findViewById(R.id.done_tv).performClick();
    Intent main = shadowOf(done).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(done.isFinishing());

    View calendar = tab.getWindow().getDecorView();
    // The teacher's tab, still alive underneath, shows one open slot on that day.
    clickItem(calendar, R.id.calendar_day_layout, dayPosition(4));
    assertEquals(1, ((AdapterView<?>) calendar.findViewById(R.id.reserve_lesson_time_grid)).getCount());
  }

  @Test
  public void thePushOfOpenTimesOpensTheScreen() {
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    // A view intent whose open_activity query parameter names the time-setting screen, sent to the
    // entry activity as a push would be; the teacher is logged in first.
    Intent push = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("midero://teaching?open_activity=teacher_reserve_time_setting"));
    push.setClassName(org.robolectric.RuntimeEnvironment.getApplication(), IndextActivity.class.getName());
    Activity opened = Screens.follow(Screens.launch(IndextActivity.class, push));
    assertTrue(opened instanceof TeacherReserveLessonTimeSettingActivity);
    // The screen's month fetch answered, so its reply cannot reach the next test after log-out.
    Screens.await(() -> com.midero.teaching.reservelesson.ReserveLessonManager.getInstance()
        .hasCachedLessons(com.midero.uplus.session.UserInfoManager.getInstance().getUserInfo().getAccountId()));
  }

  @Test
  public void refundGivesAllOrTheStatedShareByTimeLeftAndReasonAndNoneOnceBegun() {
    StudentMyReserveLessonActivity mine = openMyReservedLessons();
    // The row of the lesson going on offers only the contact-customer item, so no refund can be
    // asked once it has begun.
    row(mine.getWindow().getDecorView(), "r1005").findViewById(R.id.arrow_iv).performClick();
    com.midero.uplus.widget.TitleListPopup menu = (com.midero.uplus.widget.TitleListPopup)
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertEquals(1, menu.getItems().size());
    assertEquals(mine.getString(R.string.contact_customer), menu.getItems().get(0).getText().toString());
    menu.dismiss();

    RefundActivity refund = openRefund(mine, "r1008", R.string.application_drawback);
    // Each pair is a reason button and the sum it must give for r1008. Reason 2 gives 30 here but
    // gave the full 60 for r1004, so the same reason pays a different share depending on the
    // lesson.
    for (int[] reason : new int[][] {{R.id.reason01_rb, 60}, {R.id.reason02_rb, 30}}) {
      // The same refund screen is reused; each pass replaces the reason chosen before.
      refund.findViewById(R.id.refund_reason_rl).performClick();
      RefundReasonActivity reasons = (RefundReasonActivity) Screens.follow(refund);
      reasons.findViewById(reason[0]).performClick();
      reasons.findViewById(R.id.report_detail_btn).performClick();
      shadowOf(refund).receiveResult(shadowOf(refund).getNextStartedActivityForResult().intent,
          shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
      assertEquals(reason[1] + ".0" + refund.getString(R.string.yuan),
          ((android.widget.TextView) refund.findViewById(R.id.refund_sum_tv)).getText().toString());
    }
  }

  @Test
  public void bookingRefusesSoldSlotsAndDaysWithoutOpenSlots() {
    StudentBuyReserveLessonActivity booking = openBooking(LoginTest.logIn(STUDENT_PHONE, STUDENT_PASSWORD));
    View root = booking.getWindow().getDecorView();
    // Six days from now slot 0 is already sold, so tapping it shows the sold toast.
    clickItem(root, R.id.calendar_day_layout, dayPosition(6));
    clickItem(root, R.id.reserve_lesson_time_grid, 0);
    assertEquals(booking.getString(R.string.student_buy_reserve_lesson_has_sold), ShadowToast.getTextOfLatestToast());
    // Seven days from now has no open slots, so tapping the day shows the no-open-time toast.
    clickItem(root, R.id.calendar_day_layout, dayPosition(7));
    assertEquals(booking.getString(R.string.student_buy_reserve_lesson_not_open_time), ShadowToast.getTextOfLatestToast());
    // With nothing picked, the OK button stays disabled.
    assertFalse(root.findViewById(R.id.ok_btn).isEnabled());
  }

  @Test
  public void openTimesRefuseSoldSlotsAndAskBeforeLeavingUnsavedPicks() {
    TeacherReserveLessonTimeSettingActivity setting = openTimeSetting(openTeacherTab(), 6);
    View screen = setting.getWindow().getDecorView();
    // Six days from now slot 4 is sold, so the teacher cannot change it.
    clickItem(screen, R.id.reserve_lesson_time_grid, 4);
    assertEquals(setting.getString(R.string.teacher_reserve_lesson_time_setting_lesson_sold_tip), ShadowToast.getTextOfLatestToast());

    // One unsaved pick makes back ask to save first, and the screen stays open until give-up is
    // chosen.
    clickItem(screen, R.id.reserve_lesson_time_grid, 0);
    setting.onBackPressed();
    Dialog ask = Screens.latestDialog();
    assertTrue(Screens.texts(ask.getWindow().getDecorView()).contains(setting.getString(R.string.alert_teacher_to_save_tip)));
    assertFalse(setting.isFinishing());
    Screens.click(ask.getWindow().getDecorView(), setting.getString(R.string.give_up));
    assertTrue(setting.isFinishing());
  }
  @Test
  public void bookingFromATeachersProfileTakesThePickedSlotsToCheckoutAndOncePaidTheyAreMine() {
    MainActivity main = LoginTest.logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    StudentBuyReserveLessonActivity booking = openBooking(main);
    View root = booking.getWindow().getDecorView();
    // Two days from now the teacher has two open slots; slot 1 there and slot 0 three days from
    // now are picked.
    clickItem(root, R.id.calendar_day_layout, dayPosition(2));
    assertEquals(2, ((AdapterView<?>) root.findViewById(R.id.reserve_lesson_time_grid)).getCount());
    clickItem(root, R.id.reserve_lesson_time_grid, 1);
    clickItem(root, R.id.calendar_day_layout, dayPosition(3));
    clickItem(root, R.id.reserve_lesson_time_grid, 0);
    // OK starts checkout with the picked slots as a serializable list of products, one per slot in
    // pick order, each of type 2 at 60 yuan.
    root.findViewById(R.id.ok_btn).performClick();
    @SuppressWarnings("unchecked")
    List<Product> products = (List<Product>) shadowOf(booking).peekNextStartedActivity().getSerializableExtra("serializable_product");
    List<String> picked = new ArrayList<String>();
    for (Product product : products) {
      picked.add(product.getProduct_id());
      assertEquals(2, product.getProductTpye());
      assertEquals(60f, product.getPrice(), 0.001f);
    }
    assertEquals(java.util.Arrays.asList("r1002", "r1003"), picked);
    Activity checkout = Screens.follow(booking);
    assertTrue(checkout instanceof BuyCardActivity);
    Screens.idle();
    // Paying moves both lessons to the student's list, and the slot picked two days from now then
    // shows as sold.
    BuyTest.payLessonCheckout(checkout);

    ReserveLessonActivity tab = (ReserveLessonActivity) Screens.openTab(main, MainActivity.TAB_STUDENT_RESERVE_LESSON);
    tab.findViewById(R.id.title_right_rl).performClick();
    StudentMyReserveLessonActivity mine = (StudentMyReserveLessonActivity) Screens.follow(tab);
    Screens.await(() -> ids(shownLessons(mine, mine.getWindow().getDecorView())).containsAll(java.util.Arrays.asList("r1002", "r1003")));

    StudentBuyReserveLessonActivity again = openBooking(main);
    View calendar = again.getWindow().getDecorView();
    clickItem(calendar, R.id.calendar_day_layout, dayPosition(2));
    clickItem(calendar, R.id.reserve_lesson_time_grid, 1);
    assertEquals(again.getString(R.string.student_buy_reserve_lesson_has_sold), ShadowToast.getTextOfLatestToast());
  }
  /** Picks the slots (day from today, slot of the day) on the calendar and goes to checkout. */
  static Activity checkout(StudentBuyReserveLessonActivity booking, int[][] slots) {
    // Each pair is a day offset and a slot position; the slot is clicked right after its day so
    // that it is picked from that day's grid.
    View root = booking.getWindow().getDecorView();
    for (int[] slot : slots) {
      clickItem(root, R.id.calendar_day_layout, dayPosition(slot[0]));
      clickItem(root, R.id.reserve_lesson_time_grid, slot[1]);
    }
    root.findViewById(R.id.ok_btn).performClick();
    Activity checkout = Screens.follow(booking);
    Screens.idle();
    return checkout;
  }

  @Test
  public void aSlotTakenSincePickedIsRefusedAtCheckoutAndTheRestPaid() {
    MainActivity main = LoginTest.logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    // Two checkouts held at once: the first has two slots, and the second shares one of them and
    // is paid first.
    Activity first = checkout(openBooking(main), new int[][] {{2, 1}, {3, 0}});
    Activity second = checkout(openBooking(main), new int[][] {{2, 1}});
    BuyTest.payLessonCheckout(second);
    // Last order id before the first checkout is paid; it must not change when payment is refused.
    String paid = com.midero.stubs.BuyServices.lastOrderId("s39101@localhost");

    View root = first.getWindow().getDecorView();
    // Paying the first checkout finds one of its slots taken, shows the conflict dialog counting
    // one lesson, and creates no order.
    root.findViewById(R.id.recharge_btn2).performClick();
    String conflict = first.getString(R.string.reserve_lesson_confilct_tips, 1);
    Screens.await(() -> Screens.latestDialog() != null && Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains(conflict));
    assertEquals(paid, com.midero.stubs.BuyServices.lastOrderId("s39101@localhost"));

    // The next Alipay result is set to paid, so the second attempt pays for the slot that is left:
    // one order for r1003 at 60 yuan with pay state 1.
    com.alipay.sdk.app.PayTask.setNextResult(BuyTest.ALIPAY_PAID);
    root.findViewById(R.id.recharge_btn2).performClick();
    Screens.await(() -> shadowOf(first).peekNextStartedActivity() != null);
    java.util.Map<String, Object> order = com.midero.stubs.BuyServices.order(com.midero.stubs.BuyServices.lastOrderId("s39101@localhost"));
    assertEquals("r1003", order.get("product_id"));
    assertEquals(60.0, ((Number) order.get("real_pay")).doubleValue(), 0.001);
    assertEquals(1, ((Number) order.get("pay_state")).intValue());
  }

  /**
   * Entering the lesson going on (r1005) with its teacher's app present, played by the test as
   * TutorTest plays it: the broker's answer opens the call screen, and the call connects.
   */
  @Test
  public void enteringALessonAtItsTimeOpensTheCallScreenAndTheCallConnects() throws Exception {
    // Clears EventBus's static default instance so that getDefault builds a fresh bus, and
    // subscribers left by earlier tests' screens are not reached.
    Field defaultBus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
    defaultBus.setAccessible(true);
    defaultBus.set(null, null);
    // A second client logged in as the teacher; it answers the call as the teacher's app would.
    TutorTest.Peer teacher = new TutorTest.Peer(TEACHER, TEACHER_PASSWORD);
    try {
      // The teacher is shown online before the student enters the lesson.
      teacher.setPresence(true);
      StudentMyReserveLessonActivity mine = openMyReservedLessons();
      // Microphone permission is granted before the click that starts the call.
      TutorTest.grantMicrophone();
      row(mine.getWindow().getDecorView(), "r1005").findViewById(R.id.start_tutor).performClick();
      Screens.await(() -> shadowOf(mine).peekNextStartedActivity() != null);
      StudentTutorActivity call = (StudentTutorActivity) Screens.follow(mine);
      TutorTest.closeRecordTip(call);
      // The student sends the offer from its own account id; the teacher acknowledges it, then
      // answers with a minimal audio SDP.
      RtcIq offer = teacher.await("offer");
      assertEquals("s39101@localhost", offer.getFrom());
      teacher.send(offer.getId(), offer.getFrom(), TutorTest.sdp("received_offer", null));
      teacher.send(offer.getId(), offer.getFrom(), TutorTest.sdp("ANSWER", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 RTP/AVP 111\r\n"));
      teacher.await("received_answer");
      // Candidates are sent with exchange set to true, after which the teacher side sees the call
      // as connected.
      RtcIq candidates = new RtcIq();
      candidates.setExchange("true");
      candidates.getCandidates().add(TutorTest.hostCandidate());
      teacher.send(offer.getId(), offer.getFrom(), candidates);
      teacher.await("connected");
      // The call is started with the offer's id as its session id, and the call screen stays open.
      Screens.await(() -> com.midero.teaching.tutor.TutorManager.getInstance().isStarted());
      assertEquals(offer.getId(), com.midero.teaching.tutor.TutorManager.getInstance().getSessionId());
      assertFalse(call.isFinishing());
    } finally {
      // Runs even when an assertion fails, closing the teacher's connection and releasing
      // TutorManager so later tests do not start with a live call.
      teacher.close();
      com.midero.teaching.tutor.TutorManager.getInstance().release();
    }
  }
}
