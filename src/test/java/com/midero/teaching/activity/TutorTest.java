package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midero.stubs.RtcBroker;
import com.midero.teaching.R;
import com.midero.teaching.image.PickImageActivity;
import com.midero.teaching.Screens;
import com.midero.teaching.tutor.RtcIQProvider;
import com.midero.teaching.tutor.RtcIq;
import com.midero.teaching.tutor.TutorManager;
import com.midero.teaching.tutor.UploadTutorDataManager;
import com.midero.teaching.tutor.UploadTutorDataService;
import com.midero.teaching.tutor.canvas.CanvasView;
import com.midero.stubs.BackendServer;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.model.UpdateInfo;
import com.midero.uplus.util.AppActivityManager;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * The one-to-one tutoring call between a student and a teacher on the broker and backend
 * stand-ins, the app playing one side and the test the other over XMPP as that side's app would;
 * first one test a job, then the rules they rest on. Its accounts (孙老师 t31001, 钱同学 s31001)
 * are used by no other test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TutorTest.ShadowUploadTutorDataManager.class)
public class TutorTest {
  static final String TEACHER = "t31001@localhost";
  static final String TEACHER_PHONE = "13890000031";
  static final String TEACHER_PASSWORD = "654321";
  static final String STUDENT = "s31001@localhost";
  static final String STUDENT_PHONE = "13890000032";
  static final String STUDENT_PASSWORD = "123456";

  /** The other side's app: its XMPP connection (resource "Mobile"), what the broker relays to it and answers. */
  static final class Peer {
    final String jid;
    final XMPPConnection connection;
    final List<String> signals = new ArrayList<String>();
    final List<String> answers = new ArrayList<String>();
    final List<String> pushes = new ArrayList<String>();

    Peer(String jid, String password) throws Exception {
      this.jid = jid;
      // The rtc IQs parsed as the app parses them.
      ProviderManager.getInstance().addIQProvider("rtc", "ztmomo:iq:rtc", new RtcIQProvider());
      ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
      config.setSASLAuthenticationEnabled(false);
      config.setSendPresence(false);
      config.setReconnectionAllowed(false);
      connection = new XMPPConnection(config);
      connection.connect();
      connection.login(jid.substring(0, jid.indexOf('@')), password, "Mobile");
      connection.addPacketListener(new PacketListener() {
        @Override public void processPacket(Packet packet) {
          Message message = (Message) packet;
          String body = new String(Base64.getDecoder().decode(message.getBody()), StandardCharsets.UTF_8);
          synchronized (Peer.this) {
            (message.getType() == Message.Type.invisible ? signals : pushes).add(body);
          }
        }
      }, new PacketTypeFilter(Message.class));
      connection.addPacketListener(new PacketListener() {
        @Override public void processPacket(Packet packet) {
          synchronized (Peer.this) {
            answers.add(((IQ) packet).getChildElementXML());
          }
        }
      }, new PacketTypeFilter(RtcIq.class));
    }

    /** The teacher's app saying it takes calls (1) or not (0), answered by the broker. */
    void setPresence(boolean online) {
      RtcIq iq = new RtcIq();
      iq.setType(IQ.Type.SET);
      iq.setFrom(jid);
      iq.setTo("admin@localhost");
      iq.setPresenceType(online ? "1" : "0");
      int before = answered();
      connection.sendPacket(iq);
      Screens.await(() -> answered() > before);
    }

    /** The canvas and other midero pushes it received, decoded. */
    synchronized String pushText() {
      return String.join("\n", pushes);
    }

    synchronized int answered() {
      return answers.size();
    }

    /** A signal of this session to the other side, as TutorRtcSession.sendSignal sends it. */
    void send(String sessionId, String to, RtcIq iq) {
      iq.setId(sessionId);
      iq.setType(IQ.Type.SET);
      iq.setFrom(jid);
      iq.setTo(to);
      connection.sendPacket(iq);
    }

    /** Waits for the relayed signal that {@code kind} picks (sdp_type, "connected", "disconnected" or "candidates"). */
    RtcIq await(String kind) {
      RtcIq[] found = new RtcIq[1];
      Screens.await(() -> {
        found[0] = find(kind);
        return found[0] != null;
      });
      return found[0];
    }

    synchronized RtcIq find(String kind) throws Exception {
      String body = raw(kind);
      return body == null ? null : new RtcIQProvider().parseRtc(body);
    }

    /** The XML of the first relayed signal that {@code kind} picks, or null. */
    synchronized String raw(String kind) throws Exception {
      for (String body : signals) {
        RtcIq rtc = new RtcIQProvider().parseRtc(body);
        if (kind.equalsIgnoreCase(rtc.getSdpType()) || ("connected".equals(kind) && body.contains("<connected>true"))
            || ("disconnected".equals(kind) && body.contains("<disconnected>true"))
            || ("candidates".equals(kind) && !rtc.getCandidates().isEmpty())) {
          return body;
        }
      }
      return null;
    }

    /** The student's app asking the broker for a call to {@code teacher}: the broker's answer. */
    RtcIq prepare(String teacher) throws Exception {
      int before = answered();
      RtcIq iq = new RtcIq();
      iq.setType(IQ.Type.SET);
      iq.setFrom(jid);
      iq.setTo(teacher);
      iq.setSdpType("prepared");
      connection.sendPacket(iq);
      Screens.await(() -> answered() > before);
      synchronized (this) {
        return new RtcIQProvider().parseRtc(answers.get(before));
      }
    }

    void close() {
      connection.disconnect();
    }
  }

  private final List<Peer> peers = new ArrayList<Peer>();

  @Before public void freshEventBus() throws Exception {
    Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
    defaultBus.setAccessible(true);
    defaultBus.set(null, null);
  }

  @After public void closePeers() {
    for (Peer peer : peers) {
      peer.close();
    }
    TutorManager.getInstance().release();
  }

  Peer peer(String jid, String password) throws Exception {
    Peer peer = new Peer(jid, password);
    peers.add(peer);
    return peer;
  }

  /** The student's profile page of 孙老师, as a student comes to it: the teacher list, then the teacher's row. */
  static TeacherInfoActivity openTeacherProfile() {
    TeacherListActivity list = TeachersTest.openTeacherListAs(STUDENT_PHONE, STUDENT_PASSWORD);
    Screens.await(() -> TeachersTest.shownTeachers(list).stream().anyMatch(t -> TEACHER.equals(t.getAccountId())));
    TeachersTest.tapRow(TeachersTest.currentListView(list), "孙 teacher");
    TeacherInfoActivity profile = (TeacherInfoActivity) Screens.follow(list);
    Screens.await(() -> TeachersTest.servedCount("simple_user_info") >= 1 && profile.findViewById(R.id.status).hasOnClickListeners());
    return profile;
  }

  /** The student taps call on the teacher's profile; the call screen the broker's answer opens. */
  static StudentTutorActivity call(TeacherInfoActivity profile) {
    profile.findViewById(R.id.status).performClick();
    Screens.await(() -> shadowOf(profile).peekNextStartedActivity() != null);
    return (StudentTutorActivity) Screens.follow(profile);
  }

  /** The microphone allowed, as the user does in the system's dialog. */
  static void grantMicrophone() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /** The first call's tip on the microphone's use, read and closed. */
  static void closeRecordTip(Activity screen) {
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), screen.getString(R.string.i_know));
  }

  /** A student's call from 孙老师's profile, answered by the teacher's side that {@code teacher} plays, connected. */
  static StudentTutorActivity connectedCall(Peer teacher) throws Exception {
    teacher.setPresence(true);
    TeacherInfoActivity profile = openTeacherProfile();
    grantMicrophone();
    StudentTutorActivity screen = call(profile);
    closeRecordTip(screen);
    RtcIq offer = teacher.await("offer");
    // The teacher's app acknowledges, answers and hands over its candidate.
    teacher.send(offer.getId(), STUDENT, sdp("received_offer", null));
    teacher.send(offer.getId(), STUDENT, sdp("ANSWER", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 RTP/AVP 111\r\n"));
    teacher.await("received_answer");
    RtcIq candidates = new RtcIq();
    candidates.setExchange("true");
    candidates.getCandidates().add(hostCandidate());
    teacher.send(offer.getId(), STUDENT, candidates);
    teacher.await("connected");
    Screens.await(() -> TutorManager.getInstance().isStarted());
    return screen;
  }

  @Test public void studentCallsTeacherFromProfileAndTheCallConnects() throws Exception {
    Peer teacher = peer(TEACHER, TEACHER_PASSWORD);
    StudentTutorActivity screen = connectedCall(teacher);
    RtcIq offer = teacher.await("offer");
    assertEquals(STUDENT, offer.getFrom());
    assertTrue(offer.getSdpDesc().startsWith("v=0"));
    assertTrue(offer.getUserInfo().contains("钱同学"));
    assertTrue(teacher.raw("connected").contains("<direction>1</direction>"));
    assertTrue(teacher.await("candidates").getCandidates().get(0).getContent().contains("typ host"));
    assertEquals(offer.getId(), TutorManager.getInstance().getSessionId());
    assertTrue(!screen.isFinishing());
  }

  @Test public void studentHangsUpThenRatesAndFollowsTheTeacherOnTheOverScreen() throws Exception {
    Peer teacher = peer(TEACHER, TEACHER_PASSWORD);
    StudentTutorActivity screen = connectedCall(teacher);
    Thread.sleep(1100);

    screen.findViewById(R.id.hang_btn).performClick();
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), screen.getString(R.string.hang_up_dialog_ok));
    assertTrue(teacher.await("disconnected").getDisconnectedReasonType().equals("1001"));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.close_btn).getVisibility());
    screen.findViewById(R.id.close_btn).performClick();
    StudentTutorOverActivity over = (StudentTutorOverActivity) Screens.follow(screen);
    TextView time = (TextView) over.findViewById(R.id.time);
    // The call lasted a second or a little more, as the broker timed it.
    Screens.await(() -> time.getText().toString().matches(".*00:00:0[1-3]"));

    // Follow the teacher from here.
    View follow = over.findViewById(R.id.focus_tv);
    follow.performClick();
    Screens.await(() -> TeachersTest.servedCount("student_fan_teacher") == 1 && follow.isClickable());
    assertEquals(R.drawable.btn_has_focused_bg, TeachersTest.backgroundRes(follow));

    // Three flowers and "good", sent with evaluate_to; the screen closes without a failure.
    int toasts = ShadowToast.shownToastCount();
    over.findViewById(R.id.flower2).performClick();
    over.findViewById(R.id.sure_btn).performClick();
    Screens.await(() -> over.isFinishing());
    assertEquals(1, TeachersTest.servedCount("evaluate_to"));
    assertEquals(toasts, ShadowToast.shownToastCount());
  }

  /** The student's side calling: the broker's session id once the logged-in teacher's app is present. */
  static String callTeacher(Peer student) throws Exception {
    String[] id = new String[1];
    Screens.await(() -> {
      RtcIq answer = student.prepare(TEACHER);
      id[0] = answer.getId();
      return id[0] != null;
    });
    return id[0];
  }

  /** The student's app's offer, with the student as UserInfo writes it. */
  static void sendOffer(Peer student, String sessionId) {
    RtcIq offer = sdp("OFFER", "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 RTP/AVP 111\r\n");
    offer.setUserInfo("{\"user_id\":\"" + STUDENT + "\",\"identity\":0,\"full_name\":\"钱同学\",\"grade\":\"初二\",\"area\":\"北京市\"}");
    offer.setClientInfo("{}");
    offer.setVoiceType(0);
    student.send(sessionId, TEACHER, offer);
  }

  /** The incoming-call screen the teacher's app opened from its top screen. */
  static TeacherAnswerCallActivity ringing() {
    Activity[] top = new Activity[1];
    Screens.await(() -> {
      top[0] = AppActivityManager.getInstance().getTopActivity();
      return top[0] != null && shadowOf(top[0]).peekNextStartedActivity() != null;
    });
    return (TeacherAnswerCallActivity) Screens.follow(top[0]);
  }

  static RtcIq.Candidate hostCandidate() {
    RtcIq.Candidate candidate = new RtcIq.Candidate();
    candidate.setSdpMid("audio");
    candidate.setSdpMLineIndex(0);
    candidate.setContent("candidate:1 1 udp 2122260223 127.0.0.1 51000 typ host generation 0");
    return candidate;
  }

  /** The teacher's app logged in, answering the call of the student that {@code student} plays, connected. */
  static StudentTutorActivity teacherInCall(Peer student, String sessionId) throws Exception {
    sendOffer(student, sessionId);
    TeacherAnswerCallActivity ringing = ringing();
    ringing.findViewById(R.id.answer_btn).performClick();
    Screens.await(() -> shadowOf(ringing).peekNextStartedActivity() != null);
    StudentTutorActivity screen = (StudentTutorActivity) Screens.follow(ringing);
    closeRecordTip(screen);
    student.await("answer");
    RtcIq candidates = new RtcIq();
    candidates.setExchange("true");
    candidates.getCandidates().add(hostCandidate());
    student.send(sessionId, TEACHER, candidates);
    student.await("connected");
    Screens.await(() -> TutorManager.getInstance().isStarted());
    return screen;
  }

  @Test public void teacherAnswersAnIncomingCallShowingTheStudent() throws Exception {
    grantMicrophone();
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    Peer student = peer(STUDENT, STUDENT_PASSWORD);
    String sessionId = callTeacher(student);
    sendOffer(student, sessionId);

    TeacherAnswerCallActivity ringing = ringing();
    assertTrue(student.await("received_offer") != null);
    assertEquals("钱同学", ((TextView) ringing.findViewById(R.id.name_text)).getText().toString());
    assertEquals("北京市  初二", ((TextView) ringing.findViewById(R.id.grade_text)).getText().toString());
    assertEquals(ringing.getString(R.string.have_call_real_time), ((TextView) ringing.findViewById(R.id.title_text)).getText().toString());

    // Answer: the call screen in teacher mode sends the answer; the student's candidate connects it.
    ringing.findViewById(R.id.answer_btn).performClick();
    assertTrue(ringing.isFinishing());
    Screens.await(() -> shadowOf(ringing).peekNextStartedActivity() != null);
    StudentTutorActivity screen = (StudentTutorActivity) Screens.follow(ringing);
    closeRecordTip(screen);
    RtcIq answer = student.await("answer");
    assertEquals(TEACHER, answer.getFrom());
    assertTrue(answer.getSdpDesc().startsWith("v=0"));
    RtcIq candidates = new RtcIq();
    candidates.setExchange("true");
    candidates.getCandidates().add(hostCandidate());
    student.send(sessionId, TEACHER, candidates);
    student.await("connected");
    assertTrue(student.raw("connected").contains("<direction>0</direction>"));
    Screens.await(() -> TutorManager.getInstance().isStarted());
  }

  @Test public void studentHangsUpAndTheTeacherSeesTheOverScreenReportsAndHasTheRecording() throws Exception {
    grantMicrophone();
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    Peer student = peer(STUDENT, STUDENT_PASSWORD);
    String sessionId = callTeacher(student);
    StudentTutorActivity screen = teacherInCall(student, sessionId);
    Thread.sleep(1100);

    RtcIq hangUp = new RtcIq();
    hangUp.setDisconnected("true");
    hangUp.setDirection("1");
    hangUp.setDisconnectedReasonType("1001");
    student.send(sessionId, TEACHER, hangUp);
    Screens.await(() -> screen.findViewById(R.id.close_btn).getVisibility() == View.VISIBLE);

    // The recording of the call is under its session folder.
    File folder = UserDirHelper.getTutorFile(sessionId, "data_info.json").getParentFile();
    Screens.await(() -> new File(folder, "canvas_data.json").length() > 0);
    assertTrue(FileUtils.readFileToString(new File(folder, "data_info.json"), "UTF-8").contains(sessionId));
    assertTrue(new File(folder, "audio.mp3").exists());

    screen.findViewById(R.id.close_btn).performClick();
    TeacherTutorOverActivity over = (TeacherTutorOverActivity) Screens.follow(screen);
    TextView time = (TextView) over.findViewById(R.id.time);
    Screens.await(() -> time.getText().toString().matches("00:00:0[1-3]"));

    // Report the student: the first reason, sent with inform_student, handed back to the over screen.
    over.findViewById(R.id.report_btn).performClick();
    Intent reportIntent = shadowOf(over).peekNextStartedActivity();
    TeacherTutorOverReportActivity report = (TeacherTutorOverReportActivity) Screens.follow(over);
    ((RadioButton) report.findViewById(R.id.reason01_rb)).setChecked(true);
    report.findViewById(R.id.report_detail_btn).performClick();
    Screens.await(() -> report.isFinishing());
    assertEquals(1, TeachersTest.servedCount("inform_student"));
    assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
    assertEquals(1, shadowOf(report).getResultIntent().getIntExtra("reason", 0));
    shadowOf(over).receiveResult(reportIntent, Activity.RESULT_OK, shadowOf(report).getResultIntent());
  }

  /**
   * The upload's own waits (sleepRandom: half to all of the given seconds, before a pass and after
   * each session) counted on Robolectric's clock, which the test moves on, instead of real time.
   */
  @Implements(UploadTutorDataManager.class)
  public static class ShadowUploadTutorDataManager {
    /** How many waits have begun, so that the test moves the clock on once one has. */
    static final AtomicInteger waits = new AtomicInteger();

    @Implementation
    protected void sleepRandom(int sleepTime) throws InterruptedException {
      waits.incrementAndGet();
      double half = sleepTime * 1000 / 2;
      long until = SystemClock.uptimeMillis() + (long) (half + half * Math.random());
      while (SystemClock.uptimeMillis() < until) {
        Thread.sleep(10);
      }
    }
  }

  /** The device on Wi-Fi. */
  static void onWifi() {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** The entries of a zip file, by name. */
  static Map<String, byte[]> unzip(byte[] zip) throws Exception {
    Map<String, byte[]> entries = new HashMap<String, byte[]>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        entries.put(entry.getName().substring(entry.getName().lastIndexOf('/') + 1), in.readAllBytes());
      }
    }
    return entries;
  }

  @Test public void teachersRecordingIsUploadedInChunksOnWifiAfterTheCall() throws Exception {
    grantMicrophone();
    onWifi();
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    Peer student = peer(STUDENT, STUDENT_PASSWORD);
    String sessionId = callTeacher(student);
    teacherInCall(student, sessionId);
    // What the microphone took down during the call (the voice engine's stand-in takes down no sound).
    byte[] sound = new byte[600 * 1024];
    new Random(7).nextBytes(sound);
    FileUtils.writeByteArrayToFile(TutorManager.getInstance().getAudioFile(), sound);
    List<UpdateInfo> progress = new CopyOnWriteArrayList<UpdateInfo>();
    EventBus.getDefault().register(new Object() {
      @SuppressWarnings("unused")
      public void onEvent(UpdateInfo info) {
        progress.add(info);
      }
    });

    // The student hangs up: the teacher's app starts its upload service, which waits 15 to 30 s.
    RtcIq hangUp = new RtcIq();
    hangUp.setDisconnected("true");
    hangUp.setDirection("1");
    hangUp.setDisconnectedReasonType("1001");
    student.send(sessionId, TEACHER, hangUp);
    Application app = RuntimeEnvironment.getApplication();
    Intent[] start = new Intent[1];
    Screens.await(() -> {
      for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
        start[0] = UploadTutorDataService.class.getName().equals(next.getComponent().getClassName()) ? next : start[0];
      }
      return start[0] != null;
    });
    int waits = ShadowUploadTutorDataManager.waits.get();
    UploadTutorDataService service = Robolectric.buildService(UploadTutorDataService.class, start[0]).create().startCommand(0, 1).get();
    Screens.await(() -> ShadowUploadTutorDataManager.waits.get() == waits + 1);
    Screens.advance(14000);
    Thread.sleep(500);
    assertEquals(0, TeachersTest.servedCount("upload_rtc_query"));
    Screens.advance(16000);

    // Three chunks of 256 KiB at most, each announced with the bytes the server holds; then all of it.
    Screens.await(() -> progress.stream().anyMatch(info -> info.getState() == 10));
    assertEquals(1, TeachersTest.servedCount("upload_rtc_query"));
    assertEquals(3, TeachersTest.servedCount("upload_rtc"));
    assertEquals(sessionId, progress.get(0).getRtcId());
    assertEquals(Arrays.asList(0L, 262144L, 524288L, progress.get(0).getSize()),
        Arrays.asList(progress.get(0).getProgress(), progress.get(1).getProgress(), progress.get(2).getProgress(),
            progress.get(3).getProgress()));
    // The backend holds the joined zip, whose md5 it checked: the call's recording as written.
    byte[] held;
    try (InputStream in = new URL(BackendServer.get().baseUrl() + "/tutor/" + sessionId + "/record.zip").openStream()) {
      held = in.readAllBytes();
    }
    assertEquals(progress.get(0).getSize(), held.length);
    Map<String, byte[]> files = unzip(held);
    assertTrue(Arrays.equals(sound, files.get("audio.mp3")));
    assertTrue(new String(files.get("data_info.json"), StandardCharsets.UTF_8).contains(sessionId));
    assertTrue(files.containsKey("canvas_data.json"));

    // After its pause between sessions the pass ends with nothing left: the local copy is gone and the service stops.
    Screens.await(() -> ShadowUploadTutorDataManager.waits.get() == waits + 2);
    Screens.advance(10000);
    Screens.await(() -> shadowOf(service).isStoppedBySelf());
    assertTrue(!new File(UserDirHelper.getTutorDir(), sessionId).exists());
  }

  /** A student's stroke as the student's app sends it to the teacher: a canvas_data push of one pen item. */
  static void sendStroke(Peer student) {
    String json = "{\"headers\":{\"id\":\"canvas_data\"},\"body\":{\"canvas_data\":[{\"type\":1001,\"time\":0,"
        + "\"width\":0.01,\"identity\":0,\"points\":[{\"x\":0.1,\"y\":0.1},{\"x\":0.2,\"y\":0.15},{\"x\":0.3,\"y\":0.2}]}]}}";
    Message message = new Message(TEACHER, Message.Type.midero);
    message.setBody(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    student.connection.sendPacket(message);
  }

  /** A finger drawing across the canvas. */
  static void drawStroke(View canvas) {
    long now = android.os.SystemClock.uptimeMillis();
    canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
    for (int i = 1; i <= 5; i++) {
      canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 40 + i * 20, 40 + i * 10, 0));
    }
    canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 140, 90, 0));
    Screens.idle();
  }

  @Test public void whiteboardStrokesCrossBetweenTheSidesAndPagesTurn() throws Exception {
    grantMicrophone();
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    Peer student = peer(STUDENT, STUDENT_PASSWORD);
    String sessionId = callTeacher(student);
    StudentTutorActivity screen = teacherInCall(student, sessionId);

    // The teacher draws: the stroke reaches the student's app over XMPP.
    drawStroke(screen.findViewById(R.id.black_view));
    Screens.await(() -> student.pushText().contains("canvas_data"));
    assertTrue(student.pushText(), student.pushText().contains("\"points\""));

    // A page turn moves the board to its second page, on both sides (the scroll item, 3011).
    CanvasView board = (CanvasView) screen.findViewById(R.id.black_view);
    assertEquals("1/20", ((TextView) screen.findViewById(R.id.page_indicator)).getText().toString());
    screen.findViewById(R.id.page_arrow_down).performClick();
    assertEquals(1, board.getCurrentPage());
    Screens.await(() -> student.pushText().contains("\"type\":3011"));

    // The student's stroke is drawn on the teacher's side, which records it with the call.
    sendStroke(student);
    File canvasFile = new File(UserDirHelper.getTutorFile(sessionId, "data_info.json").getParentFile(), "canvas_data.json");
    Thread.sleep(1000);
    Screens.idle();
    RtcIq hangUp = new RtcIq();
    hangUp.setDisconnected("true");
    hangUp.setDirection("1");
    hangUp.setDisconnectedReasonType("1001");
    student.send(sessionId, TEACHER, hangUp);
    Screens.await(() -> canvasFile.length() > 0 && FileUtils.readFileToString(canvasFile, "UTF-8").contains("1001"));
  }

  @Test public void aPhotoAddedToTheWhiteboardShowsOnBothSides() throws Exception {
    grantMicrophone();
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    Peer student = peer(STUDENT, STUDENT_PASSWORD);
    String sessionId = callTeacher(student);
    StudentTutorActivity screen = teacherInCall(student, sessionId);
    assertEquals(0, screen.getCurrentPageIndex());

    // The teacher taps the camera button and picks a photo of the device.
    screen.findViewById(R.id.photograph_btn).performClick();
    Intent pick = shadowOf(screen).getNextStartedActivity();
    assertEquals(PickImageActivity.class.getName(), pick.getComponent().getClassName());
    File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
    shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("imagePath", photo.getPath()));

    // Uploaded with upload_file, it fills the first free page of the board and reaches the student
    // as a picture item whose address the student's app loads it from.
    Screens.await(() -> student.pushText().contains("\"type\":3021"));
    assertEquals(1, TeachersTest.servedCount("upload_file"));
    assertEquals(1, screen.getCurrentPageIndex());
    Matcher url = Pattern.compile("\"url\":\"([^\"]+)\"").matcher(student.pushText());
    assertTrue(student.pushText(), url.find());
    try (InputStream in = new URL(url.group(1).replace("\\/", "/")).openStream()) {
      assertTrue(in.readAllBytes().length > 0);
    }
  }

  @Test public void theReplayScreenPlaysARecordedCanvasFileWithThePensToHand() throws Exception {
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    // A call's whiteboard as the teacher's app records it (canvas_data.json): a stroke on the first page, then another.
    File canvasFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "canvas_data.json");
    FileUtils.writeStringToFile(canvasFile, "[{\"type\":2001,\"time\":0,\"width\":0.01,\"identity\":1,"
        + "\"points\":[{\"x\":0.1,\"y\":0.1},{\"x\":0.3,\"y\":0.2}]},{\"type\":1002,\"time\":500,\"width\":0.01,"
        + "\"identity\":0,\"points\":[{\"x\":0.2,\"y\":0.3},{\"x\":0.4,\"y\":0.3}]}]", "UTF-8");
    // Shown, its window gets the focus, as on a device: the replay starts, its items due on the board's clock.
    TutorPlayerActivity player = Robolectric.buildActivity(TutorPlayerActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), TutorPlayerActivity.class).putExtra("canvas_file", canvasFile.getPath()))
        .setup().windowFocusChanged(true).get();
    CanvasView board = (CanvasView) player.findViewById(R.id.black_view);
    Screens.advance(1000);
    Thread.sleep(200);
    // Outside a call the board takes none of them (CanvasView.receiveCanvasData draws only while a
    // call is on): the first page is still free for a photo.
    assertEquals(0, board.getEmptyPicturePage());

    // The teacher's first pen is the starting tool; the eraser and the other pens are picked by their buttons.
    assertEquals(2001, board.getType());
    player.findViewById(R.id.eraser_btn).performClick();
    assertEquals(3001, board.getType());
    player.findViewById(R.id.pen_three).performClick();
    assertEquals(2003, board.getType());

    // Without a file to play, the screen closes at once.
    TutorPlayerActivity nothing = Screens.launch(TutorPlayerActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), TutorPlayerActivity.class));
    assertTrue(nothing.isFinishing());
  }

  @Test public void studentHangingUpWhileItRingsClosesTheIncomingCallScreen() throws Exception {
    LoginTest.logIn(TEACHER_PHONE, TEACHER_PASSWORD);
    Peer student = peer(STUDENT, STUDENT_PASSWORD);
    String sessionId = callTeacher(student);
    sendOffer(student, sessionId);
    TeacherAnswerCallActivity ringing = ringing();

    RtcIq hangUp = new RtcIq();
    hangUp.setDisconnected("true");
    hangUp.setDirection("1");
    hangUp.setDisconnectedReasonType("1001");
    hangUp.setReason("4");
    student.send(sessionId, TEACHER, hangUp);
    Screens.await(() -> ringing.isFinishing());
    assertEquals(ringing.getString(R.string.tutor_disconnected_remote_hang_up), ShadowToast.getTextOfLatestToast());
    assertTrue(!TutorManager.getInstance().isReady());
  }

  @Test public void callToATeacherWhoIsOfflineShowsTheOfflineText() {
    TeacherInfoActivity profile = openTeacherProfile();
    profile.findViewById(R.id.status).performClick();
    Screens.await(() -> profile.getString(R.string.call_fail_teacher_off_line).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(shadowOf(profile).peekNextStartedActivity() == null);
  }

  @Test public void callToATeacherInACallIsRefusedAsBusy() throws Exception {
    Peer teacher = peer(TEACHER, TEACHER_PASSWORD);
    teacher.setPresence(true);
    Peer other = peer("s19001@localhost", "123456");
    assertTrue(other.prepare(TEACHER).getId() != null);
    TeacherInfoActivity profile = openTeacherProfile();
    profile.findViewById(R.id.status).performClick();
    Screens.await(() -> profile.getString(R.string.call_fail_teacher_busy).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test public void callNotAnsweredWithinTenSecondsShowsTheTimeoutText() throws Exception {
    Peer teacher = peer(TEACHER, TEACHER_PASSWORD);
    teacher.setPresence(true);
    TeacherInfoActivity profile = openTeacherProfile();
    RtcBroker.setSilent(true);
    int toasts = ShadowToast.shownToastCount();
    profile.findViewById(R.id.status).performClick();
    Screens.advance(9000);
    assertEquals(toasts, ShadowToast.shownToastCount());
    Screens.advance(1000);
    assertEquals(TutorManager.getCallFailReason(1000), ShadowToast.getTextOfLatestToast());
    assertEquals(profile.getString(R.string.call_fail_default), ShadowToast.getTextOfLatestToast());
  }

  static RtcIq sdp(String type, String description) {
    RtcIq iq = new RtcIq();
    iq.setSdpType(type);
    iq.setSdpDesc(description);
    return iq;
  }
}
