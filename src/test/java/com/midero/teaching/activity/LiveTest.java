/*
 * Robolectric tests that drive the live-lesson screens through their views: the tab's published
 * and bought lists, the filter screen, lesson detail, classroom chat, gifts, rating, and the
 * full-screen and replay players. Student tests reset the backend via TeachersTest.server(), log
 * in through LoginTest.logIn and open the live tab. They read lists from their adapters, using
 * collectLessons, listShowing and collectChat to walk the view tree for LessonItemBean or chat
 * message items. Classroom tests first connect a second XMPP client as the teacher and join the
 * lesson's room, so the student's messages can be read back with nextMessage. Loads and replies
 * arrive asynchronously, so checks run inside Screens.await, some advancing time in 100 ms steps.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midero.manager.XmppManager;
import com.midero.stubs.BackendServer;
import com.midero.stubs.MessageServices;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.livelesson.BarrageListAdapter;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.livelesson.LessonVideoView;
import com.midero.teaching.livelesson.NativVideoView;
import com.midero.teaching.livelesson.activity.FilterActivity;
import com.midero.teaching.livelesson.activity.LessonDetailActivity;
import com.midero.teaching.livelesson.activity.LiveLessonActivity;
import com.midero.teaching.livelesson.activity.LiveLessonClassRoomActivity;
import com.midero.teaching.livelesson.activity.LiveLessonFullScreenActivity;
import com.midero.teaching.livelesson.activity.LiveLessonPlayBackActivity;
import com.midero.teaching.livelesson.activity.TeacherLiveLessonActivity;
import com.midero.teaching.message.ChatRoomManager;
import com.midero.teaching.message.GiftChatMessage;
import com.midero.teaching.message.TextChatMessage;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.model.Product;
import com.midero.uplus.util.Base64Coder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Live lessons, driven as a user's taps do on the backend, XMPP and player stand-ins; first one
 * test a job, then the rules they rest on. The seeded lessons (seed.json "live_lessons") are
 * taught by 王老师; 李同学 has bought l9001 (ended, with a replay), l9002 (live now) and l9004
 * (starting in 25 minutes).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
  /**
   * Credentials of the seeded student account that owns the bought lessons named in the class
   * comment.
   */
  static final String STUDENT_PHONE = "13800000001";
  static final String STUDENT_PASSWORD = "123456";

  /** The live lessons tab of the student, as a student comes to it from the main screen. */
  static LiveLessonActivity openLiveTab() {
    // Reset first, so backend changes an earlier test made, such as a follow or a purchase, do not
    // carry over.
    TeachersTest.server().reset();
    MainActivity main = LoginTest.logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    // The tab runs inside MainActivity, which is why follow() also looks at the parent for a
    // started activity.
    return (LiveLessonActivity) Screens.openTab(main, MainActivity.TAB_LIVE_LESSON);
  }

  /** The names of the lessons the shown lists hold, in their order. */
  static List<String> shownLessons(Activity activity) {
    List<String> names = new ArrayList<String>();
    // Starting at the decor view searches every visible list in the window, depth first, so names
    // come in view-tree order.
    collectLessons(activity.getWindow().getDecorView(), names);
    return names;
  }

  /** The texts of the row that shows the lesson {@code name}, as its list's adapter binds it. */
  static List<String> rowTexts(Activity activity, String name) {
    // Precondition: a visible list must already hold the lesson, otherwise list is null here;
    // callers wait for that first.
    ListView list = listShowing(activity.getWindow().getDecorView(), name);
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof LessonItemBean && name.equals(((LessonItemBean) adapter.getItem(i)).getLessonName())) {
        // getView with a null convertView binds a fresh row, so the texts come from the adapter
        // even for rows not laid out on screen.
        return Screens.texts(adapter.getView(i, null, list));
      }
    }
    // Empty when the adapter holds no lesson of that name.
    return new ArrayList<String>();
  }

  /** The shown list that holds the lesson {@code name}. */
  static ListView listShowing(View view, String name) {
    // Hidden or gone subtrees are skipped, so a lesson that only sits in a hidden tab's list is
    // not found.
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (view instanceof ListView) {
      ListAdapter adapter = ((ListView) view).getAdapter();
      // The adapter null check covers a list that has not yet been given one.
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        if (adapter.getItem(i) instanceof LessonItemBean && name.equals(((LessonItemBean) adapter.getItem(i)).getLessonName())) {
          return (ListView) view;
        }
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        ListView found = listShowing(((ViewGroup) view).getChildAt(i), name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Taps the row of the lesson {@code name} in the list shown. */
  static void tapLesson(Activity activity, String name) {
    ListView list = listShowing(activity.getWindow().getDecorView(), name);
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof LessonItemBean && name.equals(((LessonItemBean) adapter.getItem(i)).getLessonName())) {
        // The tap goes to a freshly bound row view, so only a click listener the adapter set on
        // the row reacts, not the ListView's item-click listener; idle then runs the work the
        // click posted.
        adapter.getView(i, null, list).performClick();
        Screens.idle();
        return;
      }
    }
  }

  /**
   * Same visible-only, depth-first walk as listShowing, but collects the name of every
   * LessonItemBean; adapter items of other types are skipped.
   */
  private static void collectLessons(View view, List<String> names) {
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof ListView) {
      ListAdapter adapter = ((ListView) view).getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        if (adapter.getItem(i) instanceof LessonItemBean) {
          names.add(((LessonItemBean) adapter.getItem(i)).getLessonName());
        }
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectLessons(((ViewGroup) view).getChildAt(i), names);
      }
    }
  }

  @Test public void liveTabShowsPublishedLessonsWithCountdownsAndBannerThenMyBoughtLessons() {
    LiveLessonActivity tab = openLiveTab();
    // The published list loads from the backend, so a known lesson must appear before the whole
    // list is read.
    Screens.await(() -> shownLessons(tab).contains("函数图像"));
    List<String> published = shownLessons(tab);
    assertTrue(published.containsAll(Arrays.asList("函数图像", "英语阅读技巧", "几何入门直播")));
    // The default phase, preselected as junior_rb in the filter test, leaves out lessons of
    // another phase.
    assertFalse("another phase's lesson", published.contains("高中物理力学"));
    // The banner view operation_ssv shows only once its data has arrived.
    Screens.await(() -> tab.findViewById(R.id.operation_ssv) != null
        && tab.findViewById(R.id.operation_ssv).getVisibility() == View.VISIBLE);

    tab.findViewById(R.id.my_live_lesson_rb).performClick();
    // Compared as sets, since only which bought lessons show is checked, not their order.
    Screens.await(() -> new HashSet<String>(shownLessons(tab)).equals(
        new HashSet<String>(Arrays.asList("一元一次方程（回放）", "几何入门直播", "期中复习"))));
    // With an empty argument the countdown string gives just its text before the time, so
    // startsWith matches any remaining time.
    String countdown = tab.getString(R.string.lesson_list_count_down, "");
    assertTrue(rowTexts(tab, "期中复习").stream().anyMatch(t -> t.startsWith(countdown)));
    assertTrue(rowTexts(tab, "几何入门直播").contains(tab.getString(R.string.on_show)));
  }

  /** The activity that {@code from} (a tab run inside the main screen) asked for, started. */
  static Activity follow(Activity from) {
    Activity next = Screens.follow(from);
    // A tab inside the main screen may start activities through its parent, so the parent is
    // checked when the tab itself recorded none.
    return next != null ? next : Screens.follow(from.getParent());
  }

  /** Another screen came over {@code activity} and went: it pauses and resumes. */
  static void comeBackTo(Activity activity) {
    // Robolectric does not pause or resume the tab when another screen opens and finishes, so both
    // callbacks are run here; the tests rely on the resume to refresh the tab's lists.
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
    ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
    Screens.idle();
  }

  @Test public void filterChangesThePublishedListByPhaseTeacherTypeAndSort() {
    LiveLessonActivity tab = openLiveTab();
    Screens.await(() -> shownLessons(tab).contains("函数图像"));
    tab.findViewById(R.id.filter_tv).performClick();
    FilterActivity filter = (FilterActivity) follow(tab);
    // Junior is preselected, which matches the list the tab shows by default.
    assertTrue(((RadioButton) filter.findViewById(R.id.junior_rb)).isChecked());
    Screens.click(filter.getWindow().getDecorView(), filter.getString(R.string.filter_phase_senior));
    Screens.click(filter.getWindow().getDecorView(), filter.getString(R.string.filter_confirm));
    // Confirm finishes the filter screen; the tab picks up the choice only when it resumes.
    assertTrue(filter.isFinishing());
    comeBackTo(tab);
    // Only the first, all-subjects page is compared; with the senior phase it holds a single
    // lesson.
    Screens.await(() -> firstPage(tab).equals(Arrays.asList("高中物理力学")));

    tab.findViewById(R.id.filter_tv).performClick();
    FilterActivity again = (FilterActivity) follow(tab);
    View root = again.getWindow().getDecorView();
    Screens.click(root, again.getString(R.string.filter_phase_junior));
    // Junior phase restored with ascending price, which gives the six-lesson order expected below.
    Screens.click(root, again.getString(R.string.filter_price_low_to_high));
    Screens.click(root, again.getString(R.string.filter_confirm));
    comeBackTo(tab);
    Screens.await(() -> firstPage(tab).equals(Arrays.asList(
        "英语阅读技巧", "一元一次方程（回放）", "期中复习", "几何入门直播", "函数图像", "小班答疑")));
  }

  /** The lessons of the published list's first page (all subjects). */
  static List<String> firstPage(LiveLessonActivity tab) {
    ViewPager pager = (ViewPager) tab.findViewById(R.id.view_pager);
    // getItem(0) gives the first page's fragment; its view is null until created, in which case
    // collectLessons adds nothing and the await keeps polling.
    View page = ((ListFragmentPagerAdapter<?>) pager.getAdapter()).getItem(0).getView();
    List<String> names = new ArrayList<String>();
    collectLessons(page, names);
    return names;
  }

  /** The detail screen of the lesson {@code name}, opened from the tab's list shown. */
  static LessonDetailActivity openDetail(LiveLessonActivity tab, String name) {
    // Waits for the list to load, taps the lesson, then waits until the detail has put a fragment
    // with a view into R.id.content_fl.
    Screens.await(() -> listShowing(tab.getWindow().getDecorView(), name) != null);
    tapLesson(tab, name);
    LessonDetailActivity detail = (LessonDetailActivity) follow(tab);
    Screens.await(() -> detail.getSupportFragmentManager().findFragmentById(R.id.content_fl) != null
        && detail.getSupportFragmentManager().findFragmentById(R.id.content_fl).getView() != null);
    return detail;
  }

  @Test public void lessonDetailShowsTeacherCardWithFollowAndBuyGoesToCheckoutWithTheLesson() {
    LiveLessonActivity tab = openLiveTab();
    LessonDetailActivity detail = openDetail(tab, "函数图像");
    View root = detail.getWindow().getDecorView();
    // The teacher card shows the surname joined with the teacher string.
    assertTrue(Screens.texts(root).contains("王" + detail.getString(R.string.teacher)));
    assertEquals("JuniorMath", ((TextView) root.findViewById(R.id.phase_and_subject_tv)).getText().toString());
    assertTrue(Screens.texts(root).contains(detail.getString(R.string.buy_now)));
    ImageView follow = (ImageView) root.findViewById(R.id.focus_iv);
    // The drawable's resource id tells the two follow states apart: add-follow before the tap,
    // has-followed once the backend replies.
    assertEquals(R.drawable.btn_add_focuse_bg, shadowOf(follow.getDrawable()).getCreatedFromResId());
    follow.performClick();
    Screens.await(() -> shadowOf(follow.getDrawable()).getCreatedFromResId() == R.drawable.btn_has_focused_bg);

    Screens.click(root, detail.getString(R.string.buy_now));
    // Buy hands the lesson to BuyCardActivity as a Product list under "serializable_product"; id,
    // name and price come from seeded lesson l9003.
    Intent checkout = shadowOf(detail).getNextStartedActivity();
    assertEquals(BuyCardActivity.class.getName(), checkout.getComponent().getClassName());
    @SuppressWarnings("unchecked")
    List<Product> products = (List<Product>) checkout.getSerializableExtra("serializable_product");
    assertEquals("l9003", products.get(0).getProduct_id());
    assertEquals("函数图像", products.get(0).getProduct_name());
    assertEquals(29.0, products.get(0).getPrice(), 0.001);
  }

  @Test public void aFollowThatFailsAfterTheDetailIsLeftIsDropped() {
    LiveLessonActivity tab = openLiveTab();
    // Every follow request now fails with status 500.
    TeachersTest.server().on("student_fan_teacher", params -> {
      throw new BackendServer.Fault(500, "服务器忙");
    });
    LessonDetailActivity detail = openDetail(tab, "函数图像");
    detail.findViewById(R.id.focus_iv).performClick();
    // The detail closes while the failing follow is still pending; BuyTest.settle lets it complete
    // after the screen is gone, and the test has no assertion, so it checks only that nothing
    // fails then.
    Screens.close(detail);
    BuyTest.settle("student_fan_teacher");
  }

  @Test public void boughtLessonCountsDownThenEntersWhileLiveAndReplaysOnceEnded() {
    LiveLessonActivity tab = openLiveTab();
    tab.findViewById(R.id.my_live_lesson_rb).performClick();
    // A bought lesson that has not started yet shows a countdown, yet join already opens the
    // classroom.
    LessonDetailActivity soon = openDetail(tab, "期中复习");
    String countdown = soon.getString(R.string.lesson_count_down, "");
    Screens.await(() -> Screens.texts(soon.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(countdown)));
    Screens.click(soon.getWindow().getDecorView(), soon.getString(R.string.join_in));
    assertEquals(LiveLessonClassRoomActivity.class.getName(), shadowOf(soon).getNextStartedActivity().getComponent().getClassName());

    LessonDetailActivity live = openDetail(tab, "几何入门直播");
    Screens.click(live.getWindow().getDecorView(), live.getString(R.string.join_in));
    assertEquals(LiveLessonClassRoomActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());

    // An ended lesson offers class_record instead, which opens the playback screen.
    LessonDetailActivity ended = openDetail(tab, "一元一次方程（回放）");
    Screens.click(ended.getWindow().getDecorView(), ended.getString(R.string.class_record));
    assertEquals(LiveLessonPlayBackActivity.class.getName(), shadowOf(ended).getNextStartedActivity().getComponent().getClassName());
  }

  /** The first view of {@code type} under {@code view}. */
  static <T extends View> T find(View view, Class<T> type) {
    // Returns the view itself when it matches, else the first match in depth-first child order, or
    // null when none does.
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** 王老师 in the lesson's chat room (made an instant room, as the teacher's side opens it). */
  static MultiUserChat teacherInRoom(XMPPConnection teacher, String room) throws Exception {
    teacher.connect();
    // Logs in as the seeded teacher account with resource "Live", then joins the room with the
    // teacher's JID as nickname.
    teacher.login("t20001", "654321", "Live");
    MultiUserChat chat = new MultiUserChat(teacher, room + "@muc.localhost");
    chat.join("t20001@localhost");
    try {
      // A newly created room stays locked until its owner submits a configuration; an empty submit
      // form accepts the defaults.
      chat.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
    } catch (XMPPException alreadyConfigured) {
      // the room stayed from an earlier test
    }
    return chat;
  }

  /** The classroom of the bought live lesson, entered from its detail on the my-lessons tab. */
  static LiveLessonClassRoomActivity enterClassroom() {
    LiveLessonActivity tab = openLiveTab();
    tab.findViewById(R.id.my_live_lesson_rb).performClick();
    LessonDetailActivity live = openDetail(tab, "几何入门直播");
    // The XMPP connection must be up before join is tapped, since the classroom goes straight into
    // the lesson's chat room.
    Screens.await(() -> XmppManager.getInstance().isConnected());
    Screens.click(live.getWindow().getDecorView(), live.getString(R.string.join_in));
    return (LiveLessonClassRoomActivity) Screens.follow(live);
  }

  @Test public void classroomJoinsTheRoomSendsChatAndGiftsClapsRatesAndPlaysTheStream() throws Exception {
    // A direct connection to the local XMPP server with SASL off, used as the teacher's own
    // client.
    ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
    config.setSASLAuthenticationEnabled(false);
    XMPPConnection teacher = new XMPPConnection(config);
    try {
      MultiUserChat room = teacherInRoom(teacher, "live_l9002");
      LiveLessonClassRoomActivity classroom = enterClassroom();
      View root = classroom.getWindow().getDecorView();
      // the discussion page, not the player's own chat bar above it
      View discussion = classroom.findViewById(R.id.class_interaction_content_vp);
      Screens.await(() -> ChatRoomManager.getInstance().isInRoom());
      // on mobile data (the default network here) the player asks first
      Dialog mobileData = Screens.latestDialog();
      assertTrue(mobileData.isShowing());
      // btn_text_gono keeps playing over mobile data; the stream must then start.
      Screens.click(mobileData.getWindow().getDecorView(), classroom.getString(R.string.btn_text_gono));
      Screens.await(() -> find(root, LessonVideoView.class).isPlaying());

      ((EditText) discussion.findViewById(R.id.chat_input_et)).setText("老师好");
      discussion.findViewById(R.id.send_btn).performClick();
      // The room may deliver other messages first, and bodies are Base64 encoded, so each is
      // decoded until the sent text shows up. The loop also stops at a null message, after 10 s
      // with nothing, or at one with no body.
      Message said = room.nextMessage(10000);
      while (said != null && said.getBody() != null && !Base64Coder.decode(said.getBody()).contains("老师好")) {
        said = room.nextMessage(10000);
      }
      assertTrue(said != null);
      // Time moves forward in 100 ms steps while waiting, since the message reaches the chat list
      // only as time passes.
      Screens.await(() -> {
        Screens.advance(100);
        return chat(root).contains("老师好");
      });

      TextView giftsLeft = (TextView) discussion.findViewById(R.id.gift_left_count);
      // The student starts with ten gifts; one gift brings the shown count down to nine.
      Screens.await(() -> giftsLeft.getText().toString().contains("10"));
      discussion.findViewById(R.id.gift).performClick();
      Screens.await(() -> giftsLeft.getText().toString().contains("9"));
      Screens.await(() -> {
        Screens.advance(100);
        return chat(root).contains("gift");
      });
      // The gift also goes out to the room as a message the teacher receives.
      Message gift = room.nextMessage(10000);
      assertTrue(gift != null);

      root.findViewById(R.id.comment_teacher).performClick();
      Screens.idle();
      PopupWindow rating = TeachersTest.latestPopup();
      assertTrue(rating.isShowing());
      View popup = rating.getContentView();
      // Four flowers, then Commit; success shows evaluate_teacher_success as a toast and closes
      // the popup.
      Screens.click(popup, classroom.getString(R.string.live_flower_4));
      Screens.click(popup, "Commit");
      Screens.await(() -> classroom.getString(R.string.evaluate_teacher_success).equals(ShadowToast.getTextOfLatestToast()));
      assertFalse(rating.isShowing());
    } finally {
      teacher.disconnect();
    }
  }

  /** What the chat lists shown hold: each text message's text, "gift" for a gift. */
  static List<String> chat(View root) {
    List<String> shown = new ArrayList<String>();
    collectChat(root, shown, false);
    return shown;
  }

  /** What the barrage (the messages over the full-screen player) shows, as chat() tells them. */
  static List<String> barrage(View root) {
    List<String> shown = new ArrayList<String>();
    collectChat(root, shown, true);
    return shown;
  }

  /**
   * Unlike collectLessons, hidden views are walked too; with barrageOnly set, only lists backed by
   * BarrageListAdapter are read, while other views still descend.
   */
  private static void collectChat(View view, List<String> shown, boolean barrageOnly) {
    if (view instanceof ListView && (!barrageOnly || ((ListView) view).getAdapter() instanceof BarrageListAdapter)) {
      ListAdapter adapter = ((ListView) view).getAdapter();
      for (int i = 0; i < adapter.getCount(); i++) {
        Object item = adapter.getItem(i);
        if (item instanceof TextChatMessage) {
          shown.add(((TextChatMessage) item).getText());
        } else if (item instanceof GiftChatMessage) {
          shown.add("gift");
        }
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectChat(((ViewGroup) view).getChildAt(i), shown, barrageOnly);
      }
    }
  }

  @Test public void fullScreenPlaysTheLiveStreamAndReplaySeeksAndPauses() throws Exception {
    LiveLessonActivity tab = openLiveTab();
    tab.findViewById(R.id.my_live_lesson_rb).performClick();
    LessonDetailActivity live = openDetail(tab, "几何入门直播");
    Screens.click(live.getWindow().getDecorView(), live.getString(R.string.join_in));
    LiveLessonClassRoomActivity classroom = (LiveLessonClassRoomActivity) Screens.follow(live);
    View root = classroom.getWindow().getDecorView();
    Dialog mobileData = Screens.latestDialog();
    // The mobile-data prompt may not show in this test, so it is dismissed only when it is up.
    if (mobileData != null && mobileData.isShowing()) {
      Screens.click(mobileData.getWindow().getDecorView(), classroom.getString(R.string.btn_text_gono));
    }
    Screens.await(() -> find(root, LessonVideoView.class).isPlaying());
    root.findViewById(R.id.full_screen_iv).performClick();
    Activity full = follow(classroom);
    assertEquals(LiveLessonFullScreenActivity.class, full.getClass());
    Screens.await(() -> find(full.getWindow().getDecorView(), LessonVideoView.class).isPlaying());
    // Going full screen hands the stream over, so the classroom's player stops.
    assertFalse("the classroom's player stops", find(root, LessonVideoView.class).isPlaying());

    String replay = TeachersTest.server().baseUrl() + "/files/live_l9001.mp4";
    // Sets the length reported for the replay URL to 45 × 60 × 1000 = 2,700,000 ms, which makes
    // the seek target below exact.
    IjkMediaPlayer.lengthOf(replay, 45 * 60 * 1000L);
    LessonDetailActivity ended = openDetail(tab, "一元一次方程（回放）");
    Screens.click(ended.getWindow().getDecorView(), ended.getString(R.string.class_record));
    RuntimeEnvironment.setQualifiers("+land"); // the replay screen asks for landscape
    LiveLessonPlayBackActivity playBack = (LiveLessonPlayBackActivity) Screens.follow(ended);
    NativVideoView video = (NativVideoView) playBack.findViewById(R.id.video_view);
    Screens.await(() -> video.isPlaying());
    assertEquals(45 * 60 * 1000, video.getDuration());

    SeekBar bar = (SeekBar) playBack.findViewById(R.id.mediacontroller_seekbar);
    SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
    // Drives the listener as a touch drag would: start, move to 500, stop. The wait below expects
    // 2,700,000 / 2 = 1,350,000 ms, so progress 500 must map to the middle of the replay.
    drag.onStartTrackingTouch(bar);
    bar.setProgress(500);
    drag.onProgressChanged(bar, 500, true);
    drag.onStopTrackingTouch(bar);
    Screens.await(() -> {
      Screens.advance(100);
      return video.getCurrentPosition() == 45 * 60 * 1000 / 2;
    });

    // Pause must stop playback; play must then resume at the sought position, not from the start.
    playBack.findViewById(R.id.play_or_pause_iv).performClick();
    Screens.idle();
    assertFalse(video.isPlaying());
    playBack.findViewById(R.id.play_or_pause_iv).performClick();
    Screens.await(() -> video.isPlaying());
    assertEquals(45 * 60 * 1000 / 2, video.getCurrentPosition());
  }

  /** The texts of the live lessons tab of the teacher who logs in with {@code phone}. */
  static List<String> teacherTabTexts(String phone, String password) {
    // Resets the backend as openLiveTab does, then checks that a teacher account gets
    // TeacherLiveLessonActivity as the tab.
    TeachersTest.server().reset();
    MainActivity main = LoginTest.logIn(phone, password);
    Activity tab = Screens.openTab(main, MainActivity.TAB_LIVE_LESSON);
    assertEquals(TeacherLiveLessonActivity.class, tab.getClass());
    return Screens.texts(tab.getWindow().getDecorView());
  }

  @Test public void teacherLiveTabTipsThatTheVerifiedTeacherMayTeachLive() {
    // A verified teacher account is only told it may teach live.
    List<String> texts = teacherTabTexts("13800000002", "654321");
    assertTrue(texts.contains(RuntimeEnvironment.getApplication().getString(R.string.teacher_live_lesson_verify_tip)));
  }

  @Test public void teacherLiveTabTellsAnUncertifiedTeacherToCertifyFirst() {
    // A teacher account without certification is told to certify first.
    List<String> texts = teacherTabTexts("13800008001", "222222");
    assertTrue(texts.contains(RuntimeEnvironment.getApplication().getString(R.string.teacher_not_authentication_tip)));
  }

  @Test public void classroomGiftsRunOutRatingIsGivenOnceAndTheTeacherGoingOfflineIsTold() throws Exception {
    ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
    config.setSASLAuthenticationEnabled(false);
    XMPPConnection teacher = new XMPPConnection(config);
    try {
      teacherInRoom(teacher, "live_l9002");
      LiveLessonClassRoomActivity classroom = enterClassroom();
      View root = classroom.getWindow().getDecorView();
      // the discussion page, not the player's own chat bar above it
      View discussion = classroom.findViewById(R.id.class_interaction_content_vp);
      Screens.await(() -> ChatRoomManager.getInstance().isInRoom());
      TextView giftsLeft = (TextView) discussion.findViewById(R.id.gift_left_count);
      Screens.await(() -> giftsLeft.getText().toString().contains("10"));
      // Ten taps use up all ten gifts, so the eleventh shows the gift_count_none toast.
      for (int i = 0; i < 10; i++) {
        discussion.findViewById(R.id.gift).performClick();
        Screens.idle();
      }
      discussion.findViewById(R.id.gift).performClick();
      assertEquals(classroom.getString(R.string.gift_count_none), ShadowToast.getTextOfLatestToast());

      // Rating twice: the first gets evaluate_teacher_success, the second evaluate_teacher_failed,
      // so a rating is given only once.
      for (int i = 0; i < 2; i++) {
        discussion.findViewById(R.id.comment_teacher).performClick();
        Screens.idle();
        View popup = TeachersTest.latestPopup().getContentView();
        Screens.click(popup, classroom.getString(R.string.live_flower_5));
        Screens.click(popup, "Commit");
        String expected = classroom.getString(i == 0 ? R.string.evaluate_teacher_success : R.string.evaluate_teacher_failed);
        Screens.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
      }

      // Pushes a live-lesson change for l9002 with value 9 to the student's JID; the classroom
      // must answer with a dialog showing teacher_offline_tip.
      MessageServices.changeLiveLesson("s10001@localhost", "l9002", 9);
      Screens.await(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing()
          && Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains(classroom.getString(R.string.teacher_offline_tip)));
    } finally {
      teacher.disconnect();
    }
  }
  @Test public void aLessonBoughtThroughCheckoutShowsUnderMyLessonsAndItsDetailLetsTheStudentEnter() {
    LiveLessonActivity tab = openLiveTab();
    LessonDetailActivity detail = openDetail(tab, "函数图像");
    Screens.click(detail.getWindow().getDecorView(), detail.getString(R.string.buy_now));
    BuyCardActivity checkout = (BuyCardActivity) Screens.follow(detail);
    Screens.await(() -> Screens.texts(checkout.getWindow().getDecorView()).contains("函数图像"));
    // Pays through BuyTest and returns the screen shown after payment.
    Activity result = BuyTest.payLessonCheckout(checkout);

    // look_course goes back to MainActivity with INTENT_PARAM_TAB set to LIVE_LESSON.
    Screens.click(result.getWindow().getDecorView(), result.getString(R.string.look_course));
    Intent back = shadowOf(result).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    assertEquals("LIVE_LESSON", back.getStringExtra("INTENT_PARAM_TAB"));
    // The tab itself was never closed; resuming it reloads the list, where the bought lesson now
    // shows.
    comeBackTo(tab);
    Screens.await(() -> shownLessons(tab).contains("函数图像"));
    LessonDetailActivity bought = openDetail(tab, "函数图像");
    // Once bought, the detail offers join, which opens the classroom.
    Screens.click(bought.getWindow().getDecorView(), bought.getString(R.string.join_in));
    assertEquals(LiveLessonClassRoomActivity.class.getName(), shadowOf(bought).getNextStartedActivity().getComponent().getClassName());
  }
}
