// Stand-in for the backend's services of the knowledge share (KS), working on the BackendServer's in-memory state.
// Topics and comments are seeded from seed.json ("knowledge_share"); texts travel Base64-encoded
// (UTF-8) as the app sends and reads them, image paths are relative to the file URL given as
// image_prefix, and each topic's uploaded images are kept on the file server.
package com.midero.stubs;

import static com.midero.stubs.Services.caller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class KnowledgeShareServices {
  static final int CODE_NOT_FOUND = 202;
  static final int CODE_NOT_ALLOWED = 302;
  static final int CODE_EMPTY = 303;
  /** The subjects that have their own page in the hub; the page "other" (-1) holds the rest. */
  private static final int[] OWN_PAGES = { 103, 104, 100, 106, 107, 165, 265, 166, 105 };

  private KnowledgeShareServices() {
  }

  @SuppressWarnings("unchecked")
  static void register(final BackendServer server) {
    Map<String, Object> seeded = (Map<String, Object>) server.seed.get("knowledge_share");
    final List<Map<String, Object>> topics = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    final List<Map<String, Object>> comments = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    final List<Map<String, Object>> informs = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    long now = System.currentTimeMillis();
    if (seeded != null) {
      for (Map<String, Object> item : (List<Map<String, Object>>) seeded.get("topics")) {
        Map<String, Object> topic = new LinkedHashMap<>(item);
        // Seeded times are minutes before the server's start.
        topic.put("insert_time", now - number(topic.remove("minutes_ago")) * 60000L);
        topic.put("content", encode((String) topic.get("content")));
        topic.put("praised_by", new LinkedHashSet<Object>((List<Object>) topic.get("praised_by")));
        topic.put("collected_by", new LinkedHashSet<Object>((List<Object>) topic.get("collected_by")));
        topic.putIfAbsent("images", new ArrayList<String>());
        topic.putIfAbsent("knowledges", new ArrayList<Object>());
        topics.add(Collections.synchronizedMap(topic));
      }
      for (Map<String, Object> item : (List<Map<String, Object>>) seeded.get("comments")) {
        Map<String, Object> comment = new LinkedHashMap<>(item);
        comment.put("insert_time", now - number(comment.remove("minutes_ago")) * 60000L);
        comment.put("content", encode((String) comment.get("content")));
        comments.add(Collections.synchronizedMap(comment));
      }
    }

    // A page of topics of a subject (0: all, -1: the subjects without their own page) and
    // content type (0: all), or of one author (user_id); group 0 newest first with the topics on
    // top first, 10012 most praised, 10013 most commented, 10016 only authors the user follows,
    // 10014 only the user's favourites. message_id is the paging cursor of the page before.
    server.on("user_message_list", params -> {
      String me = caller(params);
      int subject = number(params.get("subject_id"));
      int type = number(params.get("type_id"));
      final int group = number(params.get("group_id"));
      Object author = params.get("user_id");
      List<Map<String, Object>> found = new ArrayList<>();
      synchronized (topics) {
        for (Map<String, Object> topic : topics) {
          boolean match = author != null && !"".equals(author) ? author.equals(topic.get("user_id"))
              : subject == 0 || (subject == -1 ? !ownPage(number(topic.get("subject_id")))
                  : subject == number(topic.get("subject_id")));
          match &= type == 0 || type == number(topic.get("type_id"));
          match &= group != 10016 || TeacherServices.follows(followed(), me, (String) topic.get("user_id"));
          match &= group != 10014 || ((Set<Object>) topic.get("collected_by")).contains(me);
          if (match) {
            found.add(topic);
          }
        }
      }
      Comparator<Map<String, Object>> newest = Comparator.comparingLong(t -> -((Number) t.get("insert_time")).longValue());
      if (group == 10012) {
        found.sort(Comparator.<Map<String, Object>>comparingInt(t -> -((Set<Object>) t.get("praised_by")).size()).thenComparing(newest));
      } else if (group == 10013) {
        found.sort(Comparator.<Map<String, Object>>comparingInt(t -> -replyCount(comments, t)).thenComparing(newest));
      } else if (group == 0 && (author == null || "".equals(author))) {
        found.sort(Comparator.<Map<String, Object>>comparingInt(t -> Boolean.TRUE.equals(t.get("on_top")) ? 0 : 1).thenComparing(newest));
      } else {
        found.sort(newest);
      }
      int start = params.get("message_id") == null || "".equals(params.get("message_id")) ? 0
          : number(params.get("message_id"));
      int limit = params.containsKey("limit") ? number(params.get("limit")) : 20;
      List<Object> page = new ArrayList<>();
      for (int i = start; i < found.size() && i < start + limit; i++) {
        page.add(item(server, comments, found.get(i), me));
      }
      Map<String, Object> reply = new LinkedHashMap<>();
      reply.put("image_prefix", server.baseUrl());
      reply.put("paginate_message_id", String.valueOf(start + page.size()));
      reply.put("user_message_list", page);
      return reply;
    });

    server.on("user_message_detail", params -> {
      String me = caller(params);
      Map<String, Object> topic = topic(topics, params.get("id"));
      if (Boolean.TRUE.equals(params.get("add_view_count"))) {
        topic.merge("view_count", 1, (a, b) -> ((Number) a).intValue() + 1);
      }
      return wrapped(server, comments, topic, me);
    });

    // A new topic of the user: the text (Base64), the subject, type, grade, knowledge points
    // (names Base64) and the images sent as file parts.
    server.on("user_message_add", params -> {
      String me = caller(params);
      String content = decode((String) params.get("content"));
      List<byte[]> images = server.uploads.get().get("_APP_REQUEST_FILE");
      if (content.trim().isEmpty() && (images == null || images.isEmpty())) {
        throw new BackendServer.Fault(CODE_EMPTY, "内容不能为空");
      }
      Map<String, Object> user = server.users.get(me);
      Map<String, Object> topic = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
      String id = "m" + System.nanoTime();
      topic.put("id", id);
      topic.put("user_id", me);
      topic.put("subject_id", number(params.get("subject_id")));
      topic.put("type_id", number(params.get("type_id")));
      topic.put("grade_id", number(params.get("grade_id")));
      topic.put("city_id", user.get("city_id"));
      topic.put("content", params.get("content"));
      List<Object> knowledges = new ArrayList<>();
      if (params.get("knowledge") instanceof List) {
        for (Map<String, Object> point : (List<Map<String, Object>>) params.get("knowledge")) {
          Map<String, Object> knowledge = new LinkedHashMap<>();
          knowledge.put("id", String.valueOf(point.get("id")));
          knowledge.put("name", decode((String) point.get("name")));
          knowledges.add(knowledge);
        }
      }
      topic.put("knowledges", knowledges);
      List<String> paths = new ArrayList<>();
      List<Object> sizes = new ArrayList<>();
      if (images != null) {
        for (byte[] image : images) {
          String path = "/knowledge_share/" + id + "/" + (paths.size() + 1) + ".png";
          server.putFile(path, image);
          paths.add(path);
          sizes.add(size(image));
        }
      }
      topic.put("images", paths);
      topic.put("view_image_sizes", sizes);
      topic.put("insert_time", System.currentTimeMillis());
      topic.put("view_count", 0);
      topic.put("praised_by", new LinkedHashSet<Object>());
      topic.put("collected_by", new LinkedHashSet<Object>());
      topics.add(topic);
      Map<String, Object> reply = item(server, comments, topic, me);
      reply.put("image_prefix", server.baseUrl());
      return reply;
    });

    // Only the author deletes a topic; its comments go with it.
    server.on("user_message_del", params -> {
      String me = caller(params);
      Map<String, Object> topic = topic(topics, params.get("id"));
      if (!me.equals(topic.get("user_id"))) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "只能删除自己的话题");
      }
      topics.remove(topic);
      comments.removeIf(c -> topic.get("id").equals(c.get("feed_id")));
      return null;
    });

    // opt_type 1 praises (or adds to the favourites), 2 takes it back.
    server.on("user_message_praise_opt", params -> {
      String me = caller(params);
      Map<String, Object> topic = topic(topics, params.get("id"));
      mark((Set<Object>) topic.get("praised_by"), me, number(params.get("opt_type")));
      return wrapped(server, comments, topic, me);
    });

    server.on("user_message_collect_opt", params -> {
      String me = caller(params);
      Map<String, Object> topic = topic(topics, params.get("id"));
      mark((Set<Object>) topic.get("collected_by"), me, number(params.get("opt_type")));
      return null;
    });

    // A topic's comments, newest first; paged by the insert time of the last one shown.
    server.on("user_message_comment_list", params -> {
      caller(params);
      Map<String, Object> topic = topic(topics, params.get("id"));
      long before = params.containsKey("timestamp") ? ((Number) params.get("timestamp")).longValue() : Long.MAX_VALUE;
      List<Map<String, Object>> found = new ArrayList<>();
      synchronized (comments) {
        for (Map<String, Object> comment : comments) {
          if (topic.get("id").equals(comment.get("feed_id")) && ((Number) comment.get("insert_time")).longValue() < before) {
            found.add(comment);
          }
        }
      }
      Map<String, Object> reply = new LinkedHashMap<>();
      reply.put("image_prefix", server.baseUrl());
      reply.put("comment_list", commentPage(server, topics, found, params));
      return reply;
    });

    // A comment on a topic (id: the topic's), or a reply to a comment (id: the comment's), told to
    // the one it answers by a new_comment push.
    server.on("user_message_comment_add", params -> {
      String me = caller(params);
      String content = decode((String) params.get("content"));
      if (content.trim().isEmpty()) {
        throw new BackendServer.Fault(CODE_EMPTY, "评论不能为空");
      }
      Map<String, Object> answered = find(comments, params.get("id"));
      Map<String, Object> topic = topic(topics, answered != null ? answered.get("feed_id") : params.get("id"));
      Map<String, Object> comment = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
      comment.put("id", "c" + System.nanoTime());
      comment.put("feed_id", topic.get("id"));
      comment.put("user_id", me);
      String to = answered != null ? (String) answered.get("user_id") : (String) topic.get("user_id");
      if (answered != null) {
        comment.put("comment_id", answered.get("id"));
        comment.put("to_user_id", to);
      }
      comment.put("content", params.get("content"));
      comment.put("insert_time", System.currentTimeMillis());
      comment.put("unread", !me.equals(to));
      comments.add(comment);
      if (!me.equals(to)) {
        MessageServices.addComment(server, to);
      }
      return null;
    });

    // The author of a comment, or of its topic, deletes it.
    server.on("user_comment_del", params -> {
      String me = caller(params);
      Map<String, Object> topic = topic(topics, params.get("id"));
      Map<String, Object> comment = find(comments, params.get("comment_id"));
      if (comment == null || !topic.get("id").equals(comment.get("feed_id"))) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "评论不存在");
      }
      if (!me.equals(comment.get("user_id")) && !me.equals(topic.get("user_id"))) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "只能删除自己的评论");
      }
      comments.remove(comment);
      return null;
    });

    // A report of a topic or comment, with its reason and text.
    server.on("user_message_inform_opt", params -> {
      String me = caller(params);
      if (find(topics, params.get("id")) == null && find(comments, params.get("id")) == null) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "内容不存在");
      }
      Map<String, Object> inform = new LinkedHashMap<>();
      inform.put("id", params.get("id"));
      inform.put("user_id", me);
      inform.put("inform_type", params.get("inform_type"));
      inform.put("inform_desc", decode((String) params.get("inform_desc")));
      informs.add(inform);
      return null;
    });

    // The comments answering the user that it has not read, newest first; listing them reads them.
    server.on("user_message_unread_comment_list", params -> {
      String me = caller(params);
      long before = params.containsKey("timestamp") ? ((Number) params.get("timestamp")).longValue() : Long.MAX_VALUE;
      List<Map<String, Object>> found = new ArrayList<>();
      synchronized (comments) {
        for (Map<String, Object> comment : comments) {
          Map<String, Object> topic = find(topics, comment.get("feed_id"));
          String to = comment.containsKey("to_user_id") ? (String) comment.get("to_user_id")
              : topic == null ? null : (String) topic.get("user_id");
          if (me.equals(to) && !me.equals(comment.get("user_id")) && Boolean.TRUE.equals(comment.get("unread"))
              && ((Number) comment.get("insert_time")).longValue() < before) {
            found.add(comment);
          }
        }
      }
      List<Object> page = commentPage(server, topics, found, params);
      if (!params.containsKey("timestamp")) {
        for (Map<String, Object> comment : found) {
          comment.put("unread", false);
        }
        server.unread.get(me).put("new_comment_count", 0);
      }
      Map<String, Object> reply = new LinkedHashMap<>();
      reply.put("image_prefix", server.baseUrl());
      reply.put("unread_comment_list", page);
      return reply;
    });
  }

  private static boolean ownPage(int subject) {
    for (int own : OWN_PAGES) {
      if (own == subject) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private static void mark(Set<Object> set, String me, int opt) {
    synchronized (set) {
      if (opt == 1) {
        set.add(me);
      } else {
        set.remove(me);
      }
    }
  }

  private static List<Map<String, Object>> followed() {
    return TeacherServices.follows == null ? new ArrayList<Map<String, Object>>() : TeacherServices.follows;
  }

  private static Map<String, Object> topic(List<Map<String, Object>> topics, Object id) throws BackendServer.Fault {
    Map<String, Object> topic = find(topics, id);
    if (topic == null) {
      throw new BackendServer.Fault(CODE_NOT_FOUND, "话题不存在");
    }
    return topic;
  }

  private static Map<String, Object> find(List<Map<String, Object>> items, Object id) {
    synchronized (items) {
      for (Map<String, Object> item : items) {
        if (item.get("id").equals(id)) {
          return item;
        }
      }
    }
    return null;
  }

  private static int replyCount(List<Map<String, Object>> comments, Map<String, Object> topic) {
    int count = 0;
    synchronized (comments) {
      for (Map<String, Object> comment : comments) {
        count += topic.get("id").equals(comment.get("feed_id")) ? 1 : 0;
      }
    }
    return count;
  }

  /** A topic as the app reads it: {message, user}. */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> item(BackendServer server, List<Map<String, Object>> comments,
      Map<String, Object> topic, String me) {
    Map<String, Object> message = new LinkedHashMap<>();
    for (String key : new String[] { "id", "insert_time", "content", "images", "view_image_sizes", "knowledges",
        "view_count", "type_id", "subject_id", "grade_id", "city_id", "on_top", "recommend_type" }) {
      if (topic.get(key) != null) {
        message.put(key, topic.get(key));
      }
    }
    Set<Object> praised = (Set<Object>) topic.get("praised_by");
    Set<Object> collected = (Set<Object>) topic.get("collected_by");
    List<String> logos = new ArrayList<>();
    synchronized (praised) {
      for (Object praiser : praised) {
        Map<String, Object> user = server.users.get(praiser);
        if (user != null && user.get("photo_path") != null) {
          logos.add((String) user.get("photo_path"));
        }
      }
      message.put("praise_count", praised.size());
      message.put("is_praised_by_me", praised.contains(me));
    }
    message.put("praise_user_logos", logos);
    message.put("collect_count", collected.size());
    message.put("is_my_favorite", collected.contains(me));
    message.put("reply_count", replyCount(comments, topic));
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("message", message);
    item.put("user", user(server, (String) topic.get("user_id"), me));
    return item;
  }

  private static Map<String, Object> wrapped(BackendServer server, List<Map<String, Object>> comments,
      Map<String, Object> topic, String me) {
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("image_prefix", server.baseUrl());
    reply.put("user_message", item(server, comments, topic, me));
    return reply;
  }

  /** A user as the knowledge share shows it, with the fans count and whether {@code me} follows. */
  private static Map<String, Object> user(BackendServer server, String id, String me) {
    Map<String, Object> record = server.users.get(id);
    Map<String, Object> user = new LinkedHashMap<>();
    user.put("user_id", id);
    if (record == null) {
      return user;
    }
    for (String key : new String[] { "photo_path", "nickname", "full_name", "last_name", "identity", "phase_id",
        "phase", "subject_id", "area", "city", "grade", "account_status" }) {
      if (record.get(key) != null) {
        user.put(key, record.get(key));
      }
    }
    int fans = 0;
    List<Map<String, Object>> follows = followed();
    synchronized (follows) {
      for (Map<String, Object> follow : follows) {
        fans += id.equals(follow.get("teacher_id")) ? 1 : 0;
      }
    }
    user.put("fans_count", fans);
    user.put("fans_me", TeacherServices.follows(follows, me, id));
    return user;
  }

  /** A page of comments, newest first, each as {comment, user}. */
  private static List<Object> commentPage(BackendServer server, List<Map<String, Object>> topics,
      List<Map<String, Object>> found, Map<String, Object> params) {
    found.sort(Comparator.comparingLong(c -> -((Number) c.get("insert_time")).longValue()));
    int limit = params.containsKey("limit") ? number(params.get("limit")) : 20;
    List<Object> page = new ArrayList<>();
    for (int i = 0; i < found.size() && i < limit; i++) {
      Map<String, Object> stored = found.get(i);
      Map<String, Object> topic = find(topics, stored.get("feed_id"));
      Map<String, Object> comment = new LinkedHashMap<>();
      for (String key : new String[] { "id", "feed_id", "comment_id", "insert_time", "content" }) {
        if (stored.get(key) != null) {
          comment.put(key, stored.get(key));
        }
      }
      Map<String, Object> author = server.users.get(stored.get("user_id"));
      if (author != null) {
        comment.put("grade_id", author.get("grade_id"));
        comment.put("city_id", author.get("city_id"));
      }
      if (stored.get("to_user_id") != null) {
        comment.put("to_user", user(server, (String) stored.get("to_user_id"), null));
      }
      comment.put("reply_to_topic_id", stored.get("feed_id"));
      comment.put("topic_del", topic == null);
      if (topic != null) {
        comment.put("reply_topic_owner", topic.get("user_id"));
        comment.put("original", decode((String) topic.get("content")));
      }
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("comment", comment);
      item.put("user", user(server, (String) stored.get("user_id"), null));
      page.add(item);
    }
    return page;
  }

  private static Map<String, Object> size(byte[] png) {
    Map<String, Object> size = new LinkedHashMap<>();
    // A PNG's width and height are the two big-endian ints after its signature and IHDR header.
    boolean isPng = png.length > 24 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
    size.put("width", isPng ? readInt(png, 16) : 0);
    size.put("height", isPng ? readInt(png, 20) : 0);
    return size;
  }

  private static int readInt(byte[] b, int at) {
    return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
  }

  private static String encode(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String decode(String text) {
    return text == null ? "" : new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
  }

  private static int number(Object value) {
    return value instanceof Number ? ((Number) value).intValue()
        : value instanceof String && !((String) value).isEmpty() ? Integer.parseInt((String) value) : 0;
  }
}
