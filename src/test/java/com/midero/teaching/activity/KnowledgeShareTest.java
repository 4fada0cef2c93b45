/*
 * Drives the knowledge-share screens under Robolectric through a logged-in user's taps: the hub
 * tab with its subject pages and sort popup, a teacher's posts, a topic's detail, posting,
 * reporting, deleting and the unread replies. Lists are read through the adapter of the hub's
 * current ViewPager page and matched by topic id, and loading waits use Screens.await. Results
 * between screens are passed back by hand with returnResult, using the start intent that was
 * peeked before Screens.follow took the activity. Backend calls are counted through
 * TeachersTest.servedCount, and pushes are injected with MessageServices.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.stubs.MessageServices;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.knowledgeshare.KnowledgeShareComment;
import com.midero.teaching.knowledgeshare.KnowledgeShareTopic;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareAddActivity;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareInformActivity;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareMessagesAct;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareReplyCommentAct;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareSearchPointActivity;
import com.midero.teaching.knowledgeshare.activity.KnowledgeShareTopicDetailActivity;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The knowledge share: the hub tab, a teacher's posts, a topic's detail, posting, reporting and
 * the replies to the user, driven as a user's taps do on the backend and XMPP stand-ins; first one
 * test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeShareTest {

  /**
   * Accounts that this class's tests use from the seed (seed.json): the teacher 何老师, author of the topics k15001,
   * k15002 and k15004, and the student 钱同学, author of k15003; none of them is used by other tests.
   */
  static final String TEACHER_PHONE = "13815000001";
  static final String TEACHER_PASSWORD = "654321";
  static final String STUDENT = "s15001@localhost";
  static final String STUDENT_PHONE = "13815000011";
  static final String STUDENT_PASSWORD = "123456";

  /** The knowledge-share tab, as a user comes to it: logged in, the tab in front. */
  static KnowledgeShareTopicListActivity openHub(String phone, String password) {
    // The cast assumes the knowledge-share tab hosts a KnowledgeShareTopicListActivity.
    MainActivity main = LoginTest.logIn(phone, password);
    KnowledgeShareTopicListActivity hub = (KnowledgeShareTopicListActivity) Screens.openTab(main,
        MainActivity.TAB_KNOWLEDGE_SHARE);
    Screens.advance(100);
    return hub;
  }

  static ListView listOf(Fragment page) {
    // Returns null while the fragment has no view yet, and the helpers below treat a null list as
    // showing nothing.
    return page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.list_view);
  }

  static Fragment currentPage(ViewPager pager) {
    // Asks the adapter for the fragment at the pager's current index; the cast holds only for a
    // ListFragmentPagerAdapter.
    return ((ListFragmentPagerAdapter<?>) pager.getAdapter()).getItem(pager.getCurrentItem());
  }

  /** The ids of the topics the list shows, in order. */
  static List<String> shown(ListView list) {
    List<String> shown = new ArrayList<String>();
    // If the list or its adapter is missing, the result is an empty list rather than an exception,
    // so awaitShown can keep polling until the page is ready.
    ListAdapter adapter = list == null ? null : list.getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      // Non-topic items in the adapter are skipped.
      if (adapter.getItem(i) instanceof KnowledgeShareTopic) {
        shown.add(((KnowledgeShareTopic) adapter.getItem(i)).getTopicId());
      }
    }
    return shown;
  }

  static List<String> shown(KnowledgeShareTopicListActivity hub) {
    return shown(listOf(currentPage(hub.viewPager)));
  }

  static void awaitShown(KnowledgeShareTopicListActivity hub, String... ids) {
    try {
      // Calling it with no ids awaits an empty list.
      Screens.await(() -> Arrays.asList(ids).equals(shown(hub)));
    } catch (AssertionError e) {
      // On a timeout the error is rethrown with the last list shown, and the original error is
      // kept as the cause.
      throw new AssertionError("shown " + shown(hub), e);
    }
  }

  /** The row of the list that shows the topic {@code id}. */
  static View row(ListView list, String id) {
    // First pass: any matching topic that is off screen is scrolled to with setSelection, because
    // only laid-out rows exist as children.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof KnowledgeShareTopic && id.equals(((KnowledgeShareTopic) item).getTopicId())
          && (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition())) {
        // Scrolled to, as a finger does.
        list.setSelection(i);
        Screens.idle();
      }
    }
    for (int i = 0; i < list.getChildCount(); i++) {
      // Child i sits at adapter position firstVisible + i; for example, with first visible
      // position 3, child 0 is item 3.
      int position = list.getFirstVisiblePosition() + i;
      Object item = list.getAdapter().getItem(position);
      if (item instanceof KnowledgeShareTopic && id.equals(((KnowledgeShareTopic) item).getTopicId())) {
        return list.getChildAt(i);
      }
    }
    // The message includes the child count and height, since a list with no height has no rows to
    // return.
    throw new AssertionError("no row shows " + id + " in " + shown(list) + " " + list.getChildCount() + " " + list.getHeight());
  }

  static KnowledgeShareTopic topic(ListView list, String id) {
    // Returns the adapter's model object rather than the row view, so state such as isPraised can
    // be checked after a tap.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof KnowledgeShareTopic && id.equals(((KnowledgeShareTopic) item).getTopicId())) {
        return (KnowledgeShareTopic) item;
      }
    }
    throw new AssertionError("no topic " + id + " in " + shown(list));
  }

  static PopupWindow latestPopup() {
    // Robolectric's application shadow records the most recently shown PopupWindow.
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  static int served(String serviceId) {
    return TeachersTest.servedCount(serviceId);
  }

  @Test public void hubShowsTopicsBySubjectSortedAsThePopupSaysWithTheUnreadBadge() throws Exception {
    KnowledgeShareTopicListActivity hub = openHub(STUDENT_PHONE, STUDENT_PASSWORD);
    View root = hub.getWindow().getDecorView();
    // All subjects, newest first.
    awaitShown(hub, "k15004", "k15003", "k15002", "k15001");
    assertEquals("全部", hub.titleText.getText().toString());
    TextView badge = (TextView) hub.findViewById(R.id.unread_count);
    assertEquals(View.GONE, badge.getVisibility());

    // The maths page.
    Screens.click(root, "数学");
    assertEquals(1, hub.viewPager.getCurrentItem());
    awaitShown(hub, "k15002", "k15001");

    // The popup's "most praised" order.
    hub.findViewById(R.id.radio_all).performClick();
    Screens.idle();
    assertEquals(0, hub.viewPager.getCurrentItem());
    hub.titleText.performClick();
    assertTrue(hub.menuPopup.isShowing());
    assertTrue(hub.titleText.isChecked());
    // Choosing "最多赞" closes the popup, renames the title and reorders the list by praise.
    Screens.click(hub.menuPopup.getContentView(), "最多赞");
    assertFalse(hub.menuPopup.isShowing());
    assertEquals("最多赞", hub.titleText.getText().toString());
    awaitShown(hub, "k15001", "k15004", "k15003", "k15002");

    // A comment on the student's topic: the backend's push shows on the badge.
    MessageServices.addComment(TeachersTest.server(), STUDENT);
    Screens.await(() -> badge.getVisibility() == View.VISIBLE);
    assertEquals("1", badge.getText().toString());
  }

  @Test public void teachersPostsTakePraiseAndFavouriteAndOpenTheReportOfAPost() {
    MainActivity main = LoginTest.logIn(STUDENT_PHONE, STUDENT_PASSWORD);
    TeacherListActivity list = (TeacherListActivity) Screens.openTab(main, MainActivity.TAB_TEACHER_LIST);
    // The teacher list loads asynchronously, so the teacher with account t15001 is awaited before
    // its row is tapped.
    Screens.await(() -> TeachersTest.shownTeachers(list).stream().anyMatch(t -> "t15001@localhost".equals(t.getAccountId())));
    TeachersTest.tapRow(TeachersTest.currentListView(list), "何 teacher");
    TeacherInfoActivity profile = (TeacherInfoActivity) Screens.follow(list);
    // The share tab is pager page 1, which lists that teacher's three posts, newest first.
    Screens.click(profile.getWindow().getDecorView(), profile.getString(R.string.teacher_share_tab));
    ViewPager pager = (ViewPager) profile.findViewById(R.id.viewPager);
    assertEquals(1, pager.getCurrentItem());
    Fragment posts = currentPage(pager);
    Screens.await(() -> Arrays.asList("k15004", "k15002", "k15001").equals(shown(listOf(posts))));
    ListView rows = listOf(posts);

    // Praise: the count goes up with the server's.
    CheckBox praise = (CheckBox) row(rows, "k15002").findViewById(R.id.praise_btn);
    assertEquals("0", praise.getText().toString());
    praise.performClick();
    // Both the checked state and the count are awaited, since they change only after the server
    // replies.
    Screens.await(() -> praise.isChecked() && "1".equals(praise.getText().toString()));
    assertTrue(topic(rows, "k15002").isPraised());

    // Favourite.
    CheckBox favour = (CheckBox) row(rows, "k15002").findViewById(R.id.favor_btn);
    favour.performClick();
    Screens.await(() -> favour.isChecked() && "1".equals(favour.getText().toString()));
    // A successful favourite also shows the success toast.
    assertEquals(profile.getString(R.string.knowledge_share_favor_sucess), ShadowToast.getTextOfLatestToast());

    // Another's post: its menu reports it.
    row(rows, "k15002").findViewById(R.id.pull_btn).performClick();
    PopupWindow menu = latestPopup();
    assertTrue(menu.isShowing());
    assertEquals(View.GONE, menu.getContentView().findViewById(R.id.ok_btn).getVisibility());
    menu.getContentView().findViewById(R.id.report_btn).performClick();
    Activity inform = Screens.follow(profile);
    assertTrue(inform instanceof KnowledgeShareInformActivity);
    assertEquals(profile.getString(R.string.inform_reason),
        ((TextView) inform.findViewById(R.id.title_tv)).getText().toString());
  }

  /** A topic's detail, as a user comes to it: the hub's row tapped. */
  static KnowledgeShareTopicDetailActivity openDetail(KnowledgeShareTopicListActivity hub, String id) {
    // The row is taken from the hub's current page; tapping it starts the detail screen.
    ListView rows = listOf(currentPage(hub.viewPager));
    row(rows, id).performClick();
    Screens.idle();
    return (KnowledgeShareTopicDetailActivity) Screens.follow(hub);
  }

  /** The texts of the comments the detail lists, in order. */
  static List<String> commentTexts(Activity detail) {
    // Header rows in the adapter are skipped, so only comment items are listed.
    ListAdapter adapter = ((ListView) detail.findViewById(R.id.comments_list_view)).getAdapter();
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof KnowledgeShareComment) {
        texts.add(((KnowledgeShareComment) adapter.getItem(i)).getContentText());
      }
    }
    return texts;
  }

  /** The comment row (after the topic's header) that shows {@code text}. */
  static View commentRow(Activity detail, String text) {
    ListView list = (ListView) detail.findViewById(R.id.comments_list_view);
    // Scrolls so the comment is on screen. If the text is not there, indexOf gives -1, the
    // selection lands on a header and the search below throws.
    list.setSelection(list.getHeaderViewsCount() + commentTexts(detail).indexOf(text));
    Screens.idle();
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      // Children at adapter positions below the header count are headers, so they are skipped even
      // if they contain the text.
      if (list.getFirstVisiblePosition() + i >= list.getHeaderViewsCount() && Screens.texts(child).contains(text)) {
        return child;
      }
    }
    throw new AssertionError("no comment shows " + text + " in " + commentTexts(detail));
  }

  @Test public void topicDetailShowsCommentsTakesAndDeletesACommentPraiseFavouriteAndFollowsTheAuthor() {
    KnowledgeShareTopicListActivity hub = openHub(STUDENT_PHONE, STUDENT_PASSWORD);
    awaitShown(hub, "k15004", "k15003", "k15002", "k15001");
    KnowledgeShareTopicDetailActivity detail = openDetail(hub, "k15001");
    // The comments, newest first, under the topic.
    Screens.await(() -> Arrays.asList("判别式小于零呢？", "谢谢老师").equals(commentTexts(detail)));
    assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("一元二次方程先看判别式"));

    // A comment on the topic, told to its author.
    detail.findViewById(R.id.reply_btn).performClick();
    ((TextView) detail.findViewById(R.id.edittext)).setText("懂了");
    // The submit button is looked up inside the message edit layout, which the reply button shows.
    detail.findViewById(R.id.msg_edit_layout).findViewById(R.id.submit_btn).performClick();
    // The new comment goes to the top, and the input is cleared after sending.
    Screens.await(() -> Arrays.asList("懂了", "判别式小于零呢？", "谢谢老师").equals(commentTexts(detail)));
    assertEquals("", ((TextView) detail.findViewById(R.id.edittext)).getText().toString());
    // The topic reloaded with the comment rebinds the header (praise included): awaited, so it
    // does not land after the taps below.
    TextView count = (TextView) detail.findViewById(R.id.discuss_count_text);
    Screens.await(() -> "3".equals(count.getText().toString()));

    // Deleted again: a long press on one's own comment, its menu, the dialog.
    View own = commentRow(detail, "懂了");
    ListView list = (ListView) detail.findViewById(R.id.comments_list_view);
    // The list's long-click listener is called directly with the row's adapter position, standing
    // in for a long press.
    list.getOnItemLongClickListener().onItemLongClick(list, own, list.getPositionForView(own), 0);
    PopupWindow menu = latestPopup();
    // On one's own comment the menu hides report; its ok button opens the delete dialog, confirmed
    // by its "delete" text.
    assertEquals(View.GONE, menu.getContentView().findViewById(R.id.report_btn).getVisibility());
    menu.getContentView().findViewById(R.id.ok_btn).performClick();
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), detail.getString(R.string.delete));
    // The list and the comment count are awaited together, since both change after the server
    // deletes.
    Screens.await(() -> Arrays.asList("判别式小于零呢？", "谢谢老师").equals(commentTexts(detail)) && "2".equals(count.getText().toString()));

    // Praise taken back (the student had praised it), then favourite.
    CheckBox praise = (CheckBox) detail.findViewById(R.id.praise_btn);
    // The seed has this student already praising the topic, so the tap takes the praise back.
    // Waiting on isEnabled as well as the check state means the server's reply has come in.
    assertTrue(praise.isChecked());
    praise.performClick();
    Screens.await(() -> !praise.isChecked() && praise.isEnabled());
    CheckBox favour = (CheckBox) detail.findViewById(R.id.favor_btn);
    favour.performClick();
    Screens.await(() -> favour.isChecked() && favour.isEnabled());

    // Follow the author from the topic's menu.
    detail.findViewById(R.id.pull_btn).performClick();
    PopupWindow authorMenu = latestPopup();
    TextView follow = (TextView) authorMenu.getContentView().findViewById(R.id.focus_tv);
    // The menu offers to follow the author; afterwards it reads "has_focused" and the follow mark
    // appears.
    assertEquals(detail.getString(R.string.add_focus_him), follow.getText().toString());
    follow.performClick();
    Screens.await(() -> detail.getString(R.string.has_focused).equals(follow.getText().toString()));
    Screens.await(() -> detail.findViewById(R.id.focus_logo_tv).getVisibility() == View.VISIBLE);

    // Back in the list, the topic shows what the server now holds.
    assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(served("user_message_comment_add"), served("user_comment_del"),
        served("student_fan_teacher")));
  }

  /** What {@code from} set as its result handed back to {@code to}, which started it. */
  static void returnResult(Activity from, Activity to, android.content.Intent started) {
    // The result is delivered with the intent `to` used to start `from`, so callers must peek that
    // intent before Screens.follow takes the activity.
    assertTrue(from.isFinishing());
    shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    Screens.idle();
  }

  @Test public void postingATopicWithAKnowledgePointFoundInTheBundledTableAndAnImageShowsItInTheList() throws Exception {
    KnowledgeShareTopicListActivity hub = openHub(TEACHER_PHONE, TEACHER_PASSWORD);
    awaitShown(hub, "k15004", "k15003", "k15002", "k15001");
    Screens.click(hub.getWindow().getDecorView(), "发表");
    // peekNextStartedActivity leaves the intent queued, so Screens.follow still gets it and
    // returnResult can reuse it.
    android.content.Intent toAdd = shadowOf(hub).peekNextStartedActivity();
    KnowledgeShareAddActivity add = (KnowledgeShareAddActivity) Screens.follow(hub);
    ((TextView) add.findViewById(R.id.content_text)).setText("配方法解方程");

    // A knowledge point, searched in the bundled exam-point table (the teacher's subject only).
    assertEquals(View.VISIBLE, add.findViewById(R.id.knowledge_layout).getVisibility());
    add.findViewById(R.id.add_point_btn).performClick();
    android.content.Intent toSearch = shadowOf(add).peekNextStartedActivity();
    KnowledgeShareSearchPointActivity search = (KnowledgeShareSearchPointActivity) Screens.follow(add);
    ((TextView) search.findViewById(R.id.search_view)).setText("方程");
    Screens.idle();
    ListView points = (ListView) search.findViewById(R.id.point_list_view);
    assertEquals(1, points.getAdapter().getCount());
    assertEquals(Arrays.asList("一元二次方程"), Screens.texts(points));
    points.performItemClick(points.getChildAt(0), 0, 0);
    returnResult(search, add, toSearch);
    // The chosen point is shown wrapped in # marks.
    assertEquals("#一元二次方程#", ((TextView) add.findViewById(R.id.knowledge_text)).getText().toString());

    // An image from the picker.
    add.findViewById(R.id.content_img1).performClick();
    // The picker is answered the same way as in the certification wizard.
    CertTest.pick(add, CertTest.photo("ks_topic"));

    add.findViewById(R.id.send_btn).performClick();
    Screens.await(() -> add.isFinishing());
    assertEquals(add.getString(R.string.knowledge_share_add_sucess), ShadowToast.getTextOfLatestToast());
    returnResult(add, hub, toAdd);
    // The four seed topics plus the new one make five, and the newest is first.
    Screens.await(() -> shown(hub).size() == 5);
    KnowledgeShareTopic posted = topic(listOf(currentPage(hub.viewPager)), shown(hub).get(0));
    assertEquals("配方法解方程", posted.getContentText());
    assertEquals(Arrays.asList("一元二次方程"), posted.getKnowledgeNames());
    // The posted topic takes subject 103 and keeps the single picked image.
    assertEquals(103, posted.getSubjectId());
    assertEquals(1, posted.getContentImages().size());
    // The image is served from the file URL.
    try (java.io.InputStream in = new java.net.URL(posted.getContentImages().get(0)).openStream()) {
      assertTrue(in.read() >= 0);
    }
  }

  @Test public void anEmptyTopicIsRefusedBeforeAnyRequest() {
    KnowledgeShareTopicListActivity hub = openHub(TEACHER_PHONE, TEACHER_PASSWORD);
    Screens.click(hub.getWindow().getDecorView(), "发表");
    KnowledgeShareAddActivity add = (KnowledgeShareAddActivity) Screens.follow(hub);
    ((TextView) add.findViewById(R.id.content_text)).setText("   ");
    add.findViewById(R.id.send_btn).performClick();
    Screens.idle();
    assertEquals(add.getString(R.string.knowledge_share_add_content_empty_tip), ShadowToast.getTextOfLatestToast());
    assertFalse(add.isFinishing());
    // The refusal happens before any "user_message_add" request is made.
    assertEquals(0, served("user_message_add"));
  }

  @Test public void repliesToMeListTheUnreadCommentsAndAReplyIsSent() {
    KnowledgeShareTopicListActivity hub = openHub(STUDENT_PHONE, STUDENT_PASSWORD);
    Screens.click(hub.getWindow().getDecorView(), "消息");
    KnowledgeShareMessagesAct messages = (KnowledgeShareMessagesAct) Screens.follow(hub);
    ListView list = (ListView) messages.findViewById(R.id.comments_list_view);
    // Opening the screen lists the one unread comment with a single request.
    Screens.await(() -> commentTexts(messages).equals(Arrays.asList("表示过去到现在")));
    assertEquals(1, served("user_message_unread_comment_list"));

    // The teacher's comment (the teacher's city and phase with its time): its menu, then the reply.
    int position = list.getHeaderViewsCount();
    assertTrue(Screens.texts(list.getChildAt(position - list.getFirstVisiblePosition())).stream().anyMatch(t -> t.startsWith("北京市Junior")));
    // A tap shows the comment's menu with report and reply.
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    assertEquals(View.VISIBLE, messages.findViewById(R.id.menu_view).getVisibility());
    assertEquals(View.VISIBLE, messages.findViewById(R.id.report_btn).getVisibility());
    messages.findViewById(R.id.reply_btn).performClick();
    // Turned before the reply is typed, the screen keeps the comment that it answers.
    KnowledgeShareReplyCommentAct reply = (KnowledgeShareReplyCommentAct) Screens.recreate(Screens.follow(messages));
    ((TextView) reply.findViewById(R.id.edit_text)).setText("明白了");
    reply.findViewById(R.id.send_btn).performClick();
    Screens.await(() -> reply.isFinishing());
    assertEquals(reply.getString(R.string.knowledge_share_add_comment_sucess), ShadowToast.getTextOfLatestToast());
    assertEquals(1, served("user_message_comment_add"));

    // Read once listed: pulled again, the list is empty.
    list.setSelection(0);
    messages.onBackPressed();
    Screens.idle();
    KnowledgeShareTopicListActivity again = hub;
    Screens.click(again.getWindow().getDecorView(), "消息");
    KnowledgeShareMessagesAct next = (KnowledgeShareMessagesAct) Screens.follow(again);
    // Opening the screen again makes a second unread-list request, which returns nothing now that
    // the comment has been read.
    Screens.await(() -> served("user_message_unread_comment_list") == 2);
    Screens.idle();
    assertEquals(0, commentTexts(next).size());
  }

  @Test public void reportingATopicSendsThePickedReason() {
    KnowledgeShareTopicListActivity hub = openHub(STUDENT_PHONE, STUDENT_PASSWORD);
    awaitShown(hub, "k15004", "k15003", "k15002", "k15001");
    row(listOf(currentPage(hub.viewPager)), "k15002").findViewById(R.id.pull_btn).performClick();
    latestPopup().getContentView().findViewById(R.id.report_btn).performClick();
    KnowledgeShareInformActivity inform = (KnowledgeShareInformActivity) Screens.follow(hub);
    // Tapping the reason's text checks its radio button, and ok sends the report once.
    Screens.click(inform.getWindow().getDecorView(), "信息错误");
    assertTrue(((android.widget.RadioButton) inform.findViewById(R.id.inform_type_content_err)).isChecked());
    inform.findViewById(R.id.ok_btn).performClick();
    Screens.await(() -> inform.isFinishing());
    assertEquals(inform.getString(R.string.inform_tip_sucess), ShadowToast.getTextOfLatestToast());
    assertEquals(1, served("user_message_inform_opt"));
  }

  @Test public void theAuthorDeletesOwnTopicFromTheListAfterConfirming() {
    KnowledgeShareTopicListActivity hub = openHub(STUDENT_PHONE, STUDENT_PASSWORD);
    awaitShown(hub, "k15004", "k15003", "k15002", "k15001");
    // For the author's own topic the menu shows the delete button, and the confirmed dialog
    // removes k15003 from the list.
    row(listOf(currentPage(hub.viewPager)), "k15003").findViewById(R.id.pull_btn).performClick();
    View menu = latestPopup().getContentView();
    assertEquals(View.VISIBLE, menu.findViewById(R.id.ok_btn).getVisibility());
    menu.findViewById(R.id.ok_btn).performClick();
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), hub.getString(R.string.delete));
    awaitShown(hub, "k15004", "k15002", "k15001");
    assertEquals(hub.getString(R.string.knowledge_share_delete_topic_sucess), ShadowToast.getTextOfLatestToast());
    assertEquals(1, served("user_message_del"));
  }

  @Test public void followedAndFavouriteFiltersShowOnlyTheirTopicsOrTheirEmptyTips() {
    KnowledgeShareTopicListActivity hub = openHub(STUDENT_PHONE, STUDENT_PASSWORD);
    awaitShown(hub, "k15004", "k15003", "k15002", "k15001");
    // Following nobody: the followed filter is empty and says so.
    hub.titleText.performClick();
    // Choosing "关注" filters to followed authors; this student follows nobody, so the page is empty
    // and shows its tip.
    Screens.click(hub.menuPopup.getContentView(), "关注");
    awaitShown(hub);
    View page = currentPage(hub.viewPager).getView();
    Screens.await(() -> Screens.texts(page).contains(hub.getString(R.string.knowledge_sharee_topic_list_no_content_focused_tip1)));
    // The student's favourites: only the one topic it collected.
    hub.titleText.performClick();
    // Choosing "收藏" filters to favourites, which for this student is only k15003.
    Screens.click(hub.menuPopup.getContentView(), "收藏");
    awaitShown(hub, "k15003");
  }
}
