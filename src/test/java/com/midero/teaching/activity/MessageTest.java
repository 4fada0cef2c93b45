package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.manager.XmppManager;
import com.midero.stubs.BackendServer;
import com.midero.stubs.MessageServices;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.messagecenter.activity.MessageChatDetailActivity;
import com.midero.teaching.messagecenter.activity.MessageContactListActivity;
import com.midero.uplus.push.XmppService;
import com.midero.uplus.session.UnreadManager;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The message center's screens subscribe to EventBus with anonymous objects, whose public methods
 * ART lets EventBus call and the JVM does not; Robolectric makes the classes it instruments public,
 * as ART would let them be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
  static final String STUDENT = "s10001@localhost";
  static final String TEACHER = "t20001@localhost";
  static final String CONTACT = "c1001";

  /**
   * Each test starts with a new default EventBus, as a new process would: Robolectric drops the main
   * looper's messages after a test, which can leave the old bus's main-thread poster waiting for a
   * message that never comes, so that no onEventMainThread subscriber would be called again.
   */
  @Before public void freshEventBus() throws Exception {
    Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
    defaultBus.setAccessible(true);
    defaultBus.set(null, null);
  }

  /** The message center, reached as a user does: personal centre tab, then its message-center entry. */
  static MessageContactListActivity openMessageCenter(MainActivity main) {
    Activity settings = Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    settings.findViewById(R.id.message_center_tv).performClick();
    return (MessageContactListActivity) Screens.follow(settings);
  }

  static ListView list(Activity activity) {
    return (ListView) activity.findViewById(R.id.list_view);
  }

  /** Waits until the list shows {@code text} in one of its rows. */
  static void awaitRow(Activity activity, String text) {
    Screens.await(() -> rowShows(activity, text));
  }

  /** Whether the list, laid out on a screen, shows {@code text} in one of its rows. */
  static boolean rowShows(Activity activity, String text) {
    ListView list = list(activity);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return Screens.texts(list).contains(text);
  }

  /**
   * Waits (up to 60 s) for the XMPP server's side to do its work (a push of the backend, a
   * reconnection after Smack's delay of 5 to 15 s): the tests running side by side share it.
   */
  static void awaitXmpp(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("XMPP work not done in time");
      }
      Screens.idle();
      Thread.sleep(20);
    }
  }

  /** Taps the contact list's row that shows {@code text}. */
  static MessageChatDetailActivity openChat(MessageContactListActivity contacts, String text) {
    awaitRow(contacts, text);
    ListView list = list(contacts);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (Screens.texts(list.getChildAt(i)).contains(text)) {
        int position = list.getFirstVisiblePosition() + i;
        list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
        return (MessageChatDetailActivity) Screens.follow(contacts);
      }
    }
    throw new AssertionError("no row shows " + text);
  }

  @Test public void contactListShowsEachContactWithItsLastMessageAndUnreadCount() {
    MainActivity main = LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    MessageContactListActivity contacts = openMessageCenter(main);
    awaitRow(contacts, "记得带上练习册。");
    List<String> rows = Screens.texts(list(contacts));
    // The teacher (phase, subject and name), the last message, its unread count; then the system.
    int teacher = rows.indexOf("JuniorMath王老师");
    assertTrue(rows.toString(), teacher >= 0);
    assertEquals("记得带上练习册。", rows.get(teacher + 1));
    assertEquals("2", rows.get(teacher + 3));
    assertTrue(rows.indexOf("系统消息") > teacher);
    assertTrue(rows.contains("欢迎使用，预约老师后可在这里和老师联系。"));
  }

  @Test public void chatLoadsHistorySendsAMessageTheBackendStoresAndBackMarksTheContactRead() throws Exception {
    MainActivity main = LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    MessageChatDetailActivity chat = openChat(openMessageCenter(main), "JuniorMath王老师");
    awaitRow(chat, "记得带上练习册。");
    List<String> history = Screens.texts(list(chat));
    assertTrue(history.toString(), history.indexOf("王老师好，周三的课能提前吗？") < history.indexOf("可以，提前到下午三点。"));
    assertEquals("王老师", ((TextView) chat.findViewById(R.id.title_txt)).getText().toString());

    BackendServer server = BackendServer.get();
    EditText input = (EditText) chat.findViewById(R.id.chat_input_et);
    input.setText("   ");
    chat.findViewById(R.id.send_btn).performClick();
    Screens.idle();
    assertEquals(chat.getString(R.string.chat_input_send_msg_failed_empty), ShadowToast.getTextOfLatestToast());
    assertFalse(server.served().contains("save_chat_msn"));

    input.setText("好的，周三见！");
    chat.findViewById(R.id.send_btn).performClick();
    awaitRow(chat, "好的，周三见！");
    assertEquals("", input.getText().toString());

    chat.onBackPressed();
    Screens.await(() -> server.served().contains("set_buss_point_read"));
    // Opened again, the message center shows the message as the contact's last, and no unread count.
    MessageContactListActivity contacts = openMessageCenter(main);
    awaitRow(contacts, "好的，周三见！");
    List<String> rows = Screens.texts(list(contacts));
    int teacher = rows.indexOf("JuniorMath王老师");
    assertEquals("好的，周三见！", rows.get(teacher + 1));
    assertEquals("系统消息", rows.get(teacher + 3));
  }

  @Test public void theSystemsConversationTakesNoReplyAndItsLinkOpensItsPage() {
    MainActivity main = LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    MessageChatDetailActivity chat = openChat(openMessageCenter(main), "系统消息");
    awaitRow(chat, "去预约");
    assertEquals("系统消息", ((TextView) chat.findViewById(R.id.title_txt)).getText().toString());
    assertEquals(View.GONE, chat.findViewById(R.id.chat_input_layout).getVisibility());
    assertEquals(View.GONE, chat.findViewById(R.id.to_teacher_info).getVisibility());

    Screens.click(list(chat), "去预约");
    assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void aMessageFromTheTeacherShowsAtOnceInTheOpenChat() throws Exception {
    MainActivity main = LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    MessageChatDetailActivity chat = openChat(openMessageCenter(main), "JuniorMath王老师");
    awaitRow(chat, "记得带上练习册。");
    int served = BackendServer.get().served().size();

    teacherSends("三点见，别迟到。");
    awaitXmpp(() -> rowShows(chat, "三点见，别迟到。"));
    // Shown from the push itself: the chat asked the backend for nothing more.
    assertFalse(BackendServer.get().served().subList(served, BackendServer.get().served().size()).contains("get_chat_list"));
    assertEquals(View.GONE, chat.findViewById(R.id.chat_message_has_new_tip).getVisibility());
  }

  @Test public void aMessageWhileTheAppIsElsewhereRaisesTheUnreadMarksAndItsLinkOpensTheChat() throws Exception {
    MainActivity main = LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    Activity settings = Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    View badge = badge(main, MainActivity.TAB_PERSONAL_CENTER);
    assertEquals(View.GONE, badge.getVisibility());
    assertEquals(View.GONE, settings.findViewById(R.id.message_center_new_flag).getVisibility());

    teacherSends("三点见，别迟到。");
    awaitXmpp(() -> badge.getVisibility() == View.VISIBLE);
    assertEquals(1, UnreadManager.getInstance().getMessageCenterUnreadCount());
    assertEquals(View.VISIBLE, settings.findViewById(R.id.message_center_new_flag).getVisibility());

    // The link of the message's notification opens its chat, where the message shows.
    Intent link = new Intent(Intent.ACTION_VIEW,
        Uri.parse("midero://teaching?open_activity=message_center_chat_detail&id=" + CONTACT));
    link.setClassName(RuntimeEnvironment.getApplication(), IndextActivity.class.getName());
    MessageChatDetailActivity chat = (MessageChatDetailActivity) Screens.follow(Screens.launch(IndextActivity.class, link));
    awaitRow(chat, "三点见，别迟到。");

    // Back from the chat marks the contact read: the marks go once the personal centre shows again.
    chat.onBackPressed();
    Screens.await(() -> !UnreadManager.getInstance().hasUnread(12));
    Activity again = Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    assertEquals(View.GONE, again.findViewById(R.id.message_center_new_flag).getVisibility());
    // The reply also brought the student's unseen coupon, which keeps the tab's badge.
    assertEquals(View.VISIBLE, again.findViewById(R.id.pref_exchange_tag).getVisibility());
    assertEquals(View.VISIBLE, badge.getVisibility());
  }

  @Test public void backendPushesSetTheCouponDotAndTheLiveAndReserveTabBadges() throws Exception {
    MainActivity main = LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    Activity settings = Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    View couponDot = settings.findViewById(R.id.pref_exchange_tag);
    assertEquals(View.GONE, couponDot.getVisibility());
    assertEquals(View.GONE, badge(main, MainActivity.TAB_LIVE_LESSON).getVisibility());
    assertEquals(View.GONE, badge(main, MainActivity.TAB_STUDENT_RESERVE_LESSON).getVisibility());
    BackendServer server = BackendServer.get();

    MessageServices.giveCoupon(server, STUDENT);
    awaitXmpp(() -> couponDot.getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, badge(main, MainActivity.TAB_PERSONAL_CENTER).getVisibility());

    MessageServices.changeLiveLesson(STUDENT, "L3001", 6);
    awaitXmpp(() -> badge(main, MainActivity.TAB_LIVE_LESSON).getVisibility() == View.VISIBLE);

    MessageServices.changeReservedLesson(server, STUDENT, "R4001", 2);
    awaitXmpp(() -> badge(main, MainActivity.TAB_STUDENT_RESERVE_LESSON).getVisibility() == View.VISIBLE);
  }

  @Test public void aTeachersNewFanShowsInTheCountsAndOnlyReservationAndLiveStatesThatCountSetTips() throws Exception {
    MainActivity main = LoginTest.logIn(LoginTest.TEACHER_PHONE, LoginTest.TEACHER_PASSWORD);
    Activity settings = Screens.openTab(main, MainActivity.TAB_PERSONAL_CENTER);
    TextView fans = (TextView) settings.findViewById(R.id.fans_num_text);
    TextView newFans = (TextView) settings.findViewById(R.id.new_fans_num_text);
    BackendServer server = BackendServer.get();

    // Pushes arrive in order: once the fan shows, the states before it have been handled.
    MessageServices.changeReservedLesson(server, TEACHER, "R4002", 3);
    MessageServices.changeLiveLesson(TEACHER, "L3002", 5);
    MessageServices.addFan(server, STUDENT, TEACHER);
    awaitXmpp(() -> "3".equals(fans.getText().toString()));
    assertEquals(View.VISIBLE, newFans.getVisibility());
    assertEquals("2", newFans.getText().toString().trim());
    assertEquals(View.VISIBLE, badge(main, MainActivity.TAB_PERSONAL_CENTER).getVisibility());
    assertFalse(UnreadManager.getInstance().hasUnread(11));
    assertFalse(UnreadManager.getInstance().getLiveCourseTip());

    // A new or changed reservation is the teacher's tip, not the student's tab badge.
    MessageServices.changeReservedLesson(server, TEACHER, "R4002", 11);
    awaitXmpp(() -> UnreadManager.getInstance().hasUnread(11));
    assertFalse(UnreadManager.getInstance().hasReserveCourseTip());
  }

  @Test public void aTeacherLosingTheConnectionIsToldAndKeptInTheForegroundUntilLogOut() throws Exception {
    LoginTest.logIn(LoginTest.TEACHER_PHONE, LoginTest.TEACHER_PASSWORD);
    Application app = RuntimeEnvironment.getApplication();
    dropConnection();
    awaitXmpp(() -> app.getString(R.string.disconnected_server).equals(ShadowToast.getTextOfLatestToast()));
    // The keep-alive service starts in the foreground with the ongoing "disconnected" notification.
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(XmppService.class.getName(), start.getComponent().getClassName());
    XmppService service = Robolectric.buildService(XmppService.class, start).create().startCommand(0, 1).get();
    Notification ongoing = shadowOf(service).getLastForegroundNotification();
    assertEquals(app.getString(R.string.notification_disconnected_server),
        shadowOf(ongoing).getContentText().toString());
    assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    // Smack reconnects by itself; the service then shows the teacher's status (taking calls) instead.
    awaitXmpp(() -> app.getString(R.string.reconnected_server).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(XmppManager.getInstance().isConnected());
    service.onStartCommand(lastStartedService(app), 0, 2);
    assertEquals(app.getString(R.string.notification_accept_problem),
        shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

    AppContext.getInstance().logout();
    assertEquals(XmppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void aStudentLosingTheConnectionGetsAPlainNotificationThatTheReconnectionTakesAway() throws Exception {
    LoginTest.logIn(LoginTest.STUDENT_PHONE, LoginTest.STUDENT_PASSWORD);
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    dropConnection();
    awaitXmpp(() -> shadowOf(notifications).getNotification(211) != null);
    assertEquals(app.getString(R.string.notification_disconnected_server),
        shadowOf(shadowOf(notifications).getNotification(211)).getContentText().toString());
    assertNull("no keep-alive service for a student", shadowOf(app).getNextStartedService());

    awaitXmpp(() -> shadowOf(notifications).getNotification(211) == null);
    assertEquals(app.getString(R.string.reconnected_server), ShadowToast.getTextOfLatestToast());
  }

  static Intent lastStartedService(Application app) {
    Intent last = null;
    for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
      last = next;
    }
    return last;
  }

  /** The network drops the app's XMPP connection: its socket closes under it. */
  static void dropConnection() throws Exception {
    Field connection = XmppManager.class.getDeclaredField("connection");
    connection.setAccessible(true);
    Object xmpp = connection.get(XmppManager.getInstance());
    Field socket = XMPPConnection.class.getDeclaredField("socket");
    socket.setAccessible(true);
    ((Socket) socket.get(xmpp)).close();
  }

  static View badge(MainActivity main, String tab) {
    return shadowOf(shadowOf(LoginTest.tabs(main)).getSpecByTag(tab)).getIndicatorAsView().findViewById(R.id.tab_badge);
  }

  /** The teacher's app sends a message in the conversation, as the teacher's send button does. */
  static void teacherSends(String text) throws IOException {
    String param = "{\"headers\":{\"paramters\":{\"buss_type\":1,\"item_id\":\"" + CONTACT + "\",\"text\":\"" + text
        + "\",\"common\":{\"user_id\":\"" + TEACHER + "\"}}}}";
    HttpURLConnection http = (HttpURLConnection) new URL(BackendServer.get().baseUrl()).openConnection();
    http.setRequestMethod("POST");
    http.setDoOutput(true);
    http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = http.getOutputStream()) {
      out.write(("serviceId=save_chat_msn&param=" + URLEncoder.encode(param, "UTF-8")).getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = http.getInputStream()) {
      String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(reply, reply.contains("\"_APP_RESULT_OPT_CODE\":110"));
    }
  }
}
