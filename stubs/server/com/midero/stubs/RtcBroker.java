// Stand-in for the app's tutoring-call broker, the server side of the `ztmomo:iq:rtc` IQs. Prosody
// (stubs/xmpp/mod_rtc_broker.lua) hands it each rtc IQ a client sends, as a message from the
// client's full JID whose id is the IQ's and whose body is the IQ's <rtc/> payload; the broker is
// a client of its own (the account "rtc", registered with prosodyctl). It answers the "prepared"
// request with a session id, voice_type 0 (WebRTC: the Zego path, voice_type 1, needs Zego's
// native libraries and is never offered) and an ICE server, or with an error and its sub-reason
// (1 unknown or no teacher, 2 teacher in a call, 4 teacher offline); keeps each teacher's presence
// (presence_type 1 or 0 in an IQ, answered as set_presence_response, stored as the user's
// presence_type); and relays the session's offers, answers, candidates, connected, disconnected
// and msg signals to the peer's resource "Mobile" as invisible messages whose body is the Base64
// of the <rtc/> XML. The sessions it keeps (who, when connected and ended) give query_rtc its
// durations. Each JVM (a test class, the start command) runs a backend of its own with its broker,
// and other JVMs may share the prosody at the same time: before a client of this JVM (the app's or
// a test's) sends its first rtc IQ on a stream, the broker claims that stream (its id) at prosody,
// which then hands the stream's IQs to this broker and no other.
package com.midero.stubs;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public final class RtcBroker {
  static final String NODE = "rtc";
  private static final String PASSWORD = "rtc-stand-in";
  static final String ICE_SERVER = "stun:127.0.0.1:3478";

  /** A call: its peers (bare JIDs), its reserved lesson and when it connected and ended (ms, 0 if not yet). */
  public static final class Session {
    public final String id;
    public final String student;
    public final String teacher;
    final String reserveLessonId;
    final long createdAt = System.currentTimeMillis();
    volatile long connectedAt;
    volatile long endedAt;

    Session(String id, String student, String teacher, String reserveLessonId) {
      this.id = id;
      this.student = student;
      this.teacher = teacher;
      this.reserveLessonId = reserveLessonId;
    }

    /** Whole seconds between connected and ended (or now), 0 if it never connected. */
    long seconds() {
      if (connectedAt == 0) {
        return 0;
      }
      return ((endedAt == 0 ? System.currentTimeMillis() : endedAt) - connectedAt) / 1000;
    }
  }

  private static RtcBroker instance;
  /** While true the broker reads no requests, as a server that is down (set by a test). */
  private static volatile boolean silent;
  private static final AtomicInteger nextId = new AtomicInteger(7001);
  /** The stream each client connection of this JVM had claimed for the broker, by connection. */
  private static final Map<Connection, String> claimed = Collections.synchronizedMap(new WeakHashMap<Connection, String>());
  private static boolean watching;

  private final BackendServer server;
  private final XMPPConnection connection;
  /** Teachers whose app said it takes calls (presence_type 1), by bare JID. */
  final Map<String, Boolean> present = new LinkedHashMap<>();
  final Map<String, Session> sessions = new LinkedHashMap<>();

  private RtcBroker(BackendServer server, XMPPConnection connection) {
    this.server = server;
    this.connection = connection;
  }

  /** The broker of this JVM, logged in at the first call; its presences and sessions start empty on each server reset. */
  static synchronized RtcBroker start(BackendServer server) {
    silent = false;
    if (instance != null && instance.connection.isAuthenticated()) {
      synchronized (instance) {
        instance.present.clear();
        instance.sessions.clear();
      }
      return instance;
    }
    try {
      String data = System.getenv("PROSODY_DATA") == null ? "/tmp/teaching-prosody" : System.getenv("PROSODY_DATA");
      Process register = new ProcessBuilder("prosodyctl", "--config", data + "/prosody.cfg.lua", "register",
          NODE, "localhost", PASSWORD).inheritIO().start();
      if (register.waitFor() != 0) {
        throw new IOException("prosodyctl could not register the broker account");
      }
      ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
      config.setSASLAuthenticationEnabled(false);
      config.setSendPresence(false);
      config.setReconnectionAllowed(false);
      XMPPConnection connection = new XMPPConnection(config);
      connection.connect();
      connection.login(NODE, PASSWORD, "broker-" + ProcessHandle.current().pid());
      RtcBroker broker = new RtcBroker(server, connection);
      connection.addPacketListener(new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
          broker.handle((Message) packet);
        }
      }, new PacketTypeFilter(Message.class));
      instance = broker;
      watchClients();
    } catch (IOException | XMPPException | InterruptedException e) {
      System.err.println("RtcBroker: not started: " + e);
    }
    return instance;
  }

  /** Each client connection of this JVM made from now on claims its stream for the broker before its first rtc IQ. */
  private static void watchClients() {
    if (watching) {
      return;
    }
    watching = true;
    final PacketFilter rtcIqs = packet -> packet instanceof IQ && String.valueOf(((IQ) packet).getChildElementXML()).contains("ztmomo:iq:rtc");
    Connection.addConnectionCreationListener(new ConnectionCreationListener() {
      @Override
      public void connectionCreated(final Connection client) {
        client.addPacketInterceptor(new PacketInterceptor() {
          @Override
          public void interceptPacket(Packet packet) {
            RtcBroker broker = instance;
            String stream = client.getConnectionID();
            if (broker != null && client != broker.connection && stream != null && !stream.equals(claimed.get(client))) {
              broker.claim(stream);
              claimed.put(client, stream);
            }
          }
        }, rtcIqs);
      }
    });
  }

  /** Asks prosody to hand the rtc IQs of the client stream {@code stream} to this broker; waits for its answer. */
  private void claim(final String stream) {
    IQ iq = new IQ() {
      @Override
      public String getChildElementXML() {
        return "<claim xmlns=\"urn:x-midero:rtc-broker\">" + stream + "</claim>";
      }
    };
    iq.setType(IQ.Type.SET);
    iq.setTo(connection.getServiceName());
    PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
    connection.sendPacket(iq);
    Packet reply = answer.nextResult(SmackConfiguration.getPacketReplyTimeout());
    answer.cancel();
    if (!(reply instanceof IQ) || ((IQ) reply).getType() != IQ.Type.RESULT) {
      System.err.println("RtcBroker: stream " + stream + " not claimed: " + (reply == null ? "no answer" : reply.toXML()));
    }
  }

  /** A broker that is down (true) answers nothing until it is up again (false). */
  public static void setSilent(boolean down) {
    silent = down;
  }

  static RtcBroker get() {
    return instance;
  }

  synchronized Session session(String id) {
    return id == null ? null : sessions.get(id);
  }

  private void handle(Message message) {
    String body = message.getBody();
    if (silent || body == null || message.getFrom() == null || !body.startsWith("<rtc")) {
      return;
    }
    try {
      Element rtc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
      handle(message.getFrom(), message.getPacketID(), body, rtc);
    } catch (Exception e) {
      System.err.println("RtcBroker: " + body + ": " + e);
    }
  }

  private synchronized void handle(String sender, String iqId, String body, Element rtc) {
    String from = text(rtc, "from");
    String to = text(rtc, "to");
    String sdpType = text(rtc, "sdp_type");
    String presenceType = text(rtc, "presence_type");
    String senderBare = sender.split("/")[0];
    if ("prepared".equalsIgnoreCase(sdpType)) {
      prepare(sender, iqId, senderBare, to, text(rtc, "reserved_tutor_id"));
    } else if (presenceType != null) {
      boolean online = "1".equals(presenceType);
      present.put(senderBare, online);
      Map<String, Object> user = server.users.get(senderBare);
      if (user != null) {
        user.put("presence_type", online ? 1 : 0);
      }
      reply(sender, iqId, "<from>" + senderBare + "</from><presence_type>" + presenceType + "</presence_type>");
    } else {
      Session session = session(text(rtc, "id"));
      if (session == null || !(senderBare.equals(session.student) || senderBare.equals(session.teacher))) {
        return;
      }
      String peer = senderBare.equals(session.student) ? session.teacher : session.student;
      if ("true".equals(text(rtc, "connected")) && session.connectedAt == 0) {
        session.connectedAt = System.currentTimeMillis();
      }
      if ("true".equals(text(rtc, "disconnected")) && session.endedAt == 0) {
        session.endedAt = System.currentTimeMillis();
      }
      String relayed = body;
      // A peer's hang-up reaches the other side as the server's reason 4 (the other side hung up).
      if ("true".equals(text(rtc, "disconnected")) && text(rtc, "reason") == null) {
        relayed = body.substring(0, body.lastIndexOf("</rtc>")) + "<reason>4</reason></rtc>";
      }
      if ("offer".equalsIgnoreCase(sdpType) && text(rtc, "ice_servers") == null) {
        relayed = body.substring(0, body.lastIndexOf("</rtc>")) + iceServers() + "</rtc>";
      }
      relay(peer, relayed);
    }
  }

  private void prepare(String sender, String iqId, String student, String teacher, String reserveLessonId) {
    Map<String, Object> user = teacher == null ? null : server.users.get(teacher);
    String error = null;
    if (user == null || !(user.get("identity") instanceof Number) || ((Number) user.get("identity")).intValue() != 1) {
      error = "1";
    } else if (!Boolean.TRUE.equals(present.get(teacher))) {
      error = "4";
    } else {
      for (Session session : sessions.values()) {
        if (session.endedAt == 0 && (teacher.equals(session.teacher) || teacher.equals(session.student))) {
          error = "2";
        }
      }
    }
    StringBuilder xml = new StringBuilder();
    xml.append("<from>").append(student).append("</from><to>").append(teacher).append("</to>");
    xml.append("<sdp_type>prepared</sdp_type>");
    if (error != null) {
      xml.append("<error>").append(error).append("</error><sub_reason>0</sub_reason>");
    } else {
      // Earlier calls that never ended are over once a new one is set up.
      for (Session session : sessions.values()) {
        if (session.endedAt == 0 && student.equals(session.student)) {
          session.endedAt = System.currentTimeMillis();
        }
      }
      Session session = new Session(String.valueOf(nextId.getAndIncrement()), student, teacher, reserveLessonId);
      sessions.put(session.id, session);
      xml.append("<id>").append(session.id).append("</id>").append(iceServers());
      xml.append("<force_relay>false</force_relay><voice_type>0</voice_type>");
    }
    reply(sender, iqId, xml.toString());
  }

  private static String iceServers() {
    return "<ice_servers><ice_server><url>" + ICE_SERVER + "</url></ice_server></ice_servers>";
  }

  private void reply(String to, String iqId, final String payload) {
    IQ iq = new IQ() {
      @Override
      public String getChildElementXML() {
        return "<rtc xmlns=\"ztmomo:iq:rtc\">" + payload + "</rtc>";
      }
    };
    iq.setType(IQ.Type.RESULT);
    iq.setPacketID(iqId);
    iq.setTo(to);
    connection.sendPacket(iq);
  }

  private void relay(String peer, String rtcXml) {
    Message message = new Message(peer + "/Mobile", Message.Type.invisible);
    message.setBody(Base64.getEncoder().encodeToString(rtcXml.getBytes(StandardCharsets.UTF_8)));
    connection.sendPacket(message);
  }

  private static String text(Element parent, String name) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && name.equalsIgnoreCase(((Element) node).getTagName())) {
        return node.getTextContent();
      }
    }
    return null;
  }
}
