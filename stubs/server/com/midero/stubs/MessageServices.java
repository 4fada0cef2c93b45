// Stand-in for the backend's services of the message center and its pushes (MSG), working on the
// BackendServer's in-memory state: the conversations between a student and a teacher (or the
// system) with their messages and unread counts, seeded from seed.json ("messages"). The backend
// pushes over XMPP as the real server does: it reaches prosody as a client of its own (the
// account "push", registered with prosodyctl) and sends each user a message of type "midero"
// whose body is the Base64 of {"headers":{"id":<kind>},"body":{...}}, to the resource "Mobile"
// that the app logs in with.
package com.midero.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps student–teacher conversations in a static map that register empties and refills from a
 * Jackson copy of the seed, closing the push connection too, then installs four handlers that take
 * the caller from common.user_id. Sending a message appends it with an insert_time above the
 * previous one, raises the receiver's unread count, re-sums that user's contact point into
 * server.unread and pushes the message. Several public helpers likewise raise counts in
 * server.unread before pushing. push wraps kind and body as JSON, Base64s it and sends it over one
 * lazily opened Smack connection, registering the push account with prosodyctl once; failures are
 * only printed.
 */
public final class MessageServices {
  static final int CODE_NOT_FOUND = 301;
  static final int CODE_NOT_ALLOWED = 302;
  /** The unread point of the message center's contacts. */
  static final String POINT_CONTACTS = "reserved_tutor_contact_count";
  private static final String PUSH_NODE = "push";
  private static final String PUSH_PASSWORD = "push-stand-in";
  private static final ObjectMapper mapper = new ObjectMapper();

  /** The conversations by contact id, in seed order. */
  private static final Map<String, Map<String, Object>> conversations = Collections.synchronizedMap(
      new LinkedHashMap<String, Map<String, Object>>());
  private static XMPPConnection pusher;
  private static boolean pushAccountRegistered;

  private MessageServices() {
  }

  @SuppressWarnings("unchecked")
  static void register(final BackendServer server) {
    Map<String, Object> seed = (Map<String, Object>) server.seed.get("messages");
    conversations.clear();
    closePusher();
    if (seed != null) {
      for (Map<String, Object> conversation : (List<Map<String, Object>>) seed.get("conversations")) {
        Map<String, Object> copy = mapper.convertValue(conversation, Map.class);
        conversations.put((String) copy.get("contact_id"), copy);
      }
    }

    server.on("get_contacts_list", params -> {
      String userId = userId(params);
      List<Map<String, Object>> mine = new ArrayList<>();
      synchronized (conversations) {
        for (Map<String, Object> conversation : conversations.values()) {
          if (isMember(conversation, userId)) {
            mine.add(contactItem(server, conversation, userId));
          }
        }
      }
      mine.sort((a, b) -> Long.compare(((Number) b.get("last_msn_time")).longValue(),
          ((Number) a.get("last_msn_time")).longValue()));
      int position = number(params.get("position"), 0);
      int limit = number(params.get("limit"), 50);
      int end = Math.min(mine.size(), position + limit);
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("has_more", end < mine.size());
      data.put("list", position < end ? mine.subList(position, end) : new ArrayList<>());
      return data;
    });

    server.on("get_chat_list", params -> {
      String userId = userId(params);
      Map<String, Object> conversation = memberConversation(params.get("item_id"), userId);
      long tail = number(params.get("tail_msn_time"), 0L);
      int limit = number(params.get("limit"), 20);
      List<Map<String, Object>> older = new ArrayList<>();
      synchronized (conversation) {
        for (Map<String, Object> message : messages(conversation)) {
          if (tail <= 0 || ((Number) message.get("insert_time")).longValue() < tail) {
            older.add(message);
          }
        }
      }
      int from = Math.max(0, older.size() - limit);
      List<Map<String, Object>> list = new ArrayList<>();
      for (int i = older.size() - 1; i >= from; i--) {
        list.add(messageItem(conversation, older.get(i), true));
      }
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("has_more", from > 0);
      data.put("title", other(server, conversation, userId).get("full_name"));
      Map<String, Object> system = system(conversation);
      if (system != null) {
        data.put("system_info", system);
      } else {
        data.put("teacher_info", server.users.get(conversation.get("teacher_id")));
      }
      data.put("student_info", server.users.get(conversation.get("student_id")));
      data.put("list", list);
      return data;
    });

    server.on("save_chat_msn", params -> {
      String userId = userId(params);
      Map<String, Object> conversation = memberConversation(params.get("item_id"), userId);
      if (system(conversation) != null) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "系统消息不能回复");
      }
      String text = (String) params.get("text");
      if (text == null || text.trim().isEmpty()) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "消息不能为空");
      }
      String receiver = userId.equals(conversation.get("student_id")) ? (String) conversation.get("teacher_id")
          : (String) conversation.get("student_id");
      Map<String, Object> message = new LinkedHashMap<>();
      message.put("sender_id", userId);
      message.put("text", text);
      synchronized (conversation) {
        List<Map<String, Object>> messages = messages(conversation);
        long last = messages.isEmpty() ? 0 : ((Number) messages.get(messages.size() - 1).get("insert_time")).longValue();
        message.put("insert_time", Math.max(System.currentTimeMillis(), last + 1));
        messages.add(message);
        unreadOf(conversation).merge(receiver, 1, (a, b) -> ((Number) a).intValue() + 1);
      }
      syncContactPoint(server, receiver);
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("id", conversation.get("contact_id"));
      body.put("status", 1);
      body.put("text", messageItem(conversation, message, false));
      push(receiver, "reserved_tutor_contacts", body);
      return messageItem(conversation, message, true);
    });

    // Marks read: with an item id only that contact's messages, else all of the point.
    server.on("set_buss_point_read", params -> {
      String userId = userId(params);
      Map<String, Object> counts = server.unread.get(userId);
      if (counts == null) {
        throw new BackendServer.Fault(Services.CODE_NO_USER, "用户不存在");
      }
      Object itemId = params.get("item_id");
      for (Object point : (List<?>) params.get("buss_points")) {
        if (POINT_CONTACTS.equals(point)) {
          synchronized (conversations) {
            for (Map<String, Object> conversation : conversations.values()) {
              if (isMember(conversation, userId) && (itemId == null || itemId.equals(conversation.get("contact_id")))) {
                unreadOf(conversation).put(userId, 0);
              }
            }
          }
          syncContactPoint(server, userId);
        } else {
          counts.put((String) point, 0);
        }
      }
      return counts;
    });
  }

  /** The student follows the teacher through the app's own request (student_fan_teacher), which pushes fans_count. */
  public static void addFan(BackendServer server, String studentId, String teacherId) throws BackendServer.Fault {
    Map<String, Object> params = new HashMap<>();
    params.put("common", Collections.singletonMap("user_id", studentId));
    params.put("teacher_id", teacherId);
    params.put("type", 1);
    server.handler("student_fan_teacher").handle(params);
  }

  /** The user got a coupon: the count of new coupons goes up, pushed as my_coupon. */
  public static void giveCoupon(BackendServer server, String userId) {
    Map<String, Object> counts = server.unread.get(userId);
    counts.merge("my_coupon", 1, (a, b) -> ((Number) a).intValue() + 1);
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("status", number(counts.get("my_coupon"), 0));
    push(userId, "my_coupon", body);
  }

  /** A live lesson of the user changed its status, pushed as live_course_tip. */
  public static void changeLiveLesson(String userId, String lessonId, int status) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("id", lessonId);
    body.put("status", status);
    push(userId, "live_course_tip", body);
  }

  /**
   * A reserved lesson of the user changed its status, pushed as reserve_tutor_status; a teacher's
   * new (2) or changed (11) reservation counts as unread.
   */
  public static void changeReservedLesson(BackendServer server, String userId, String lessonId, int status) {
    if ((status == 2 || status == 11) && number(server.users.get(userId).get("identity"), 0) == 1) {
      server.unread.get(userId).merge("reserved_tutor_unread_count", 1, (a, b) -> ((Number) a).intValue() + 1);
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("id", lessonId);
    body.put("status", status);
    push(userId, "reserve_tutor_status", body);
  }

  /** Someone commented on the user's knowledge points, pushed as new_comment. */
  public static void addComment(BackendServer server, String userId) {
    Map<String, Object> counts = server.unread.get(userId);
    counts.merge("new_comment_count", 1, (a, b) -> ((Number) a).intValue() + 1);
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("count", number(counts.get("new_comment_count"), 0));
    push(userId, "new_comment", body);
  }

  /** Users the user follows posted messages, pushed as new_message_count. */
  public static void addFollowedMessages(BackendServer server, String userId, int count) {
    Map<String, Object> counts = server.unread.get(userId);
    counts.merge("new_message_count", count, (a, b) -> ((Number) a).intValue() + ((Number) b).intValue());
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("message_count", number(counts.get("new_message_count"), 0));
    push(userId, "new_message_count", body);
  }

  /** The user's right to a first reserved lesson changed, pushed as is_tutor_privilege_user. */
  public static void setTutorPrivilege(BackendServer server, String userId, boolean privileged) {
    server.users.get(userId).put("is_new_reserve_user", privileged);
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("id", userId);
    body.put("is_tutor_privilege_user", privileged);
    push(userId, "is_tutor_privilege_user", body);
  }

  /** Sends the user the backend's push of this kind over XMPP. */
  static synchronized void push(String userId, String kind, Map<String, Object> body) {
    try {
      Map<String, Object> headers = new LinkedHashMap<>();
      headers.put("id", kind);
      Map<String, Object> entity = new LinkedHashMap<>();
      entity.put("headers", headers);
      entity.put("body", body);
      String json = mapper.writeValueAsString(entity);
      Message message = new Message(userId + "/Mobile", Message.Type.midero);
      message.setBody(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
      pusher().sendPacket(message);
    } catch (IOException | XMPPException | InterruptedException e) {
      System.err.println("MessageServices: push " + kind + " to " + userId + " failed: " + e);
    }
  }

  private static XMPPConnection pusher() throws IOException, XMPPException, InterruptedException {
    if (pusher != null && pusher.isAuthenticated()) {
      return pusher;
    }
    if (!pushAccountRegistered) {
      String data = System.getenv("PROSODY_DATA") == null ? "/tmp/teaching-prosody" : System.getenv("PROSODY_DATA");
      Process register = new ProcessBuilder("prosodyctl", "--config", data + "/prosody.cfg.lua", "register",
          PUSH_NODE, "localhost", PUSH_PASSWORD).inheritIO().start();
      if (register.waitFor() != 0) {
        throw new IOException("prosodyctl could not register the push account");
      }
      pushAccountRegistered = true;
    }
    ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
    config.setSASLAuthenticationEnabled(false);
    config.setSendPresence(false);
    config.setReconnectionAllowed(false);
    XMPPConnection connection = new XMPPConnection(config);
    connection.connect();
    // One resource a JVM, so the backends of tests running side by side do not displace each other.
    connection.login(PUSH_NODE, PUSH_PASSWORD, "backend-" + ProcessHandle.current().pid());
    pusher = connection;
    return pusher;
  }

  /** The push connection is made again at the next push, after the server's reset. */
  private static synchronized void closePusher() {
    if (pusher != null) {
      pusher.disconnect();
      pusher = null;
    }
  }

  /** The contact point of the user: the sum of the user's unread messages. */
  private static void syncContactPoint(BackendServer server, String userId) {
    Map<String, Object> counts = server.unread.get(userId);
    if (counts == null) {
      return;
    }
    int sum = 0;
    synchronized (conversations) {
      for (Map<String, Object> conversation : conversations.values()) {
        if (isMember(conversation, userId)) {
          sum += number(unreadOf(conversation).get(userId), 0);
        }
      }
    }
    counts.put(POINT_CONTACTS, sum);
  }

  /** The conversation of a student and a teacher (made, empty, when they have none yet): its contact id. */
  static String contact(String studentId, String teacherId) {
    synchronized (conversations) {
      for (Map<String, Object> conversation : conversations.values()) {
        if (studentId.equals(conversation.get("student_id")) && teacherId.equals(conversation.get("teacher_id"))) {
          return (String) conversation.get("contact_id");
        }
      }
      Map<String, Object> conversation = new LinkedHashMap<>();
      String contactId = "c-" + studentId.split("@")[0] + "-" + teacherId.split("@")[0];
      conversation.put("contact_id", contactId);
      conversation.put("contact_type", 1);
      conversation.put("student_id", studentId);
      conversation.put("teacher_id", teacherId);
      Map<String, Object> unread = new LinkedHashMap<>();
      unread.put(studentId, 0);
      unread.put(teacherId, 0);
      conversation.put("unread", unread);
      conversation.put("messages", new ArrayList<Map<String, Object>>());
      conversations.put(contactId, conversation);
      return contactId;
    }
  }

  /** A row of the contact list as the user sees it: the other side, the last message, the unread count. */
  private static Map<String, Object> contactItem(BackendServer server, Map<String, Object> conversation, String userId) {
    Map<String, Object> other = other(server, conversation, userId);
    List<Map<String, Object>> messages = messages(conversation);
    Map<String, Object> last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("contact_id", conversation.get("contact_id"));
    item.put("contact_type", conversation.get("contact_type"));
    item.put("user_id", other.get("user_id"));
    item.put("contact_account", other.get("user_id"));
    item.put("contact_name", other.get("full_name"));
    item.put("contact_photo", other.get("photo_path"));
    for (String key : new String[] { "phase", "subject", "grade", "city" }) {
      item.put(key, other.get(key));
    }
    item.put("unread_count", number(unreadOf(conversation).get(userId), 0));
    item.put("last_msn_text", last == null ? null : last.get("text"));
    item.put("last_msn_time", last == null ? 0L : last.get("insert_time"));
    return item;
  }

  /** A message as the app reads it; the chat list and the sender's reply carry the text in Base64. */
  private static Map<String, Object> messageItem(Map<String, Object> conversation, Map<String, Object> message,
      boolean encoded) {
    String sender = (String) message.get("sender_id");
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("insert_time", message.get("insert_time"));
    String text = (String) message.get("text");
    item.put("text", encoded ? Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) : text);
    item.put("sender_identity", sender.equals(conversation.get("student_id")) ? 0
        : sender.equals(conversation.get("teacher_id")) ? 1 : 2);
    item.put("sender_account", sender);
    item.put("receiver_account", sender.equals(conversation.get("student_id")) ? conversation.get("teacher_id")
        : conversation.get("student_id"));
    item.put("link_text", message.get("link_text"));
    item.put("link", message.get("link"));
    return item;
  }

  private static Map<String, Object> memberConversation(Object contactId, String userId) throws BackendServer.Fault {
    Map<String, Object> conversation = contactId == null ? null : conversations.get(contactId);
    if (conversation == null || !isMember(conversation, userId)) {
      throw new BackendServer.Fault(CODE_NOT_FOUND, "会话不存在");
    }
    return conversation;
  }

  private static boolean isMember(Map<String, Object> conversation, String userId) {
    return userId != null && (userId.equals(conversation.get("student_id")) || userId.equals(conversation.get("teacher_id")));
  }

  /** The other side of the conversation: the system, the teacher or the student. */
  private static Map<String, Object> other(BackendServer server, Map<String, Object> conversation, String userId) {
    Map<String, Object> system = system(conversation);
    if (system != null) {
      return system;
    }
    Object otherId = userId.equals(conversation.get("student_id")) ? conversation.get("teacher_id")
        : conversation.get("student_id");
    return server.users.get(otherId);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> system(Map<String, Object> conversation) {
    return (Map<String, Object>) conversation.get("system");
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> messages(Map<String, Object> conversation) {
    return (List<Map<String, Object>>) conversation.get("messages");
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> unreadOf(Map<String, Object> conversation) {
    return (Map<String, Object>) conversation.get("unread");
  }

  @SuppressWarnings("unchecked")
  private static String userId(Map<String, Object> params) {
    Object common = params.get("common");
    return common instanceof Map ? (String) ((Map<String, Object>) common).get("user_id") : null;
  }

  private static int number(Object value, int fallback) {
    return value instanceof Number ? ((Number) value).intValue() : fallback;
  }

  private static long number(Object value, long fallback) {
    return value instanceof Number ? ((Number) value).longValue() : fallback;
  }
}
