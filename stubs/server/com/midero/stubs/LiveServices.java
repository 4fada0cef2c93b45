// Stand-in for the backend's services of live lessons (LIVE), working on the BackendServer's in-memory state.
// Seeded from seed.json's "live_lessons": each lesson with its teacher, phase, subject, price, seats,
// start (begin_in_min minutes from the server's start) and length in minutes, its stream state
// ("status": 7 streaming, 8 ended by the teacher), its replay ("upload_status" 3, "videos"), its
// chat room and "buyers" (the students who have bought it; BUY's checkout adds to them through
// bought()). Whether a lesson is before (1), during (2) or after (3) its time is worked out from
// the clock at each answer. Each student has "claps_per_student" claps (gifts) a lesson and
// rates it once with 1 to 5 flowers.
package com.midero.stubs;

import static com.midero.stubs.Services.caller;
import static com.midero.stubs.Services.number;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LiveServices {
  static final int CODE_NOT_FOUND = 202;
  static final int CODE_NOT_ALLOWED = 302;
  private static final int DEFAULT_CLAPS = 10;

  /** The lessons of the server last registered (there is one server a JVM). */
  private static volatile List<Map<String, Object>> current;

  private LiveServices() {
  }

  @SuppressWarnings("unchecked")
  static void register(BackendServer server) {
    final Map<String, Map<String, Object>> users = server.users;
    final List<Map<String, Object>> lessons = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    final Map<String, Map<String, Integer>> claps = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Integer>>());
    final Map<String, Map<String, Integer>> scores = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Integer>>());
    final int clapsPerStudent = server.seed.get("claps_per_student") instanceof Number
        ? ((Number) server.seed.get("claps_per_student")).intValue() : DEFAULT_CLAPS;
    final String base = server.baseUrl();
    long now = System.currentTimeMillis();
    Object seeded = server.seed.get("live_lessons");
    for (Map<String, Object> item : seeded == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) seeded) {
      Map<String, Object> lesson = Collections.synchronizedMap(new LinkedHashMap<>(item));
      long begin = now + number(lesson.remove("begin_in_min")) * 60000L;
      lesson.put("pre_begin_time", begin);
      lesson.put("pre_end_time", begin + number(lesson.get("length")) * 60000L);
      lesson.put("on_sale_time", now + number(lesson.get("on_sale_in_min")) * 60000L);
      lesson.remove("on_sale_in_min");
      lesson.put("buyers", Collections.synchronizedList(new ArrayList<>((List<String>) lesson.getOrDefault("buyers", new ArrayList<String>()))));
      List<String> videos = new ArrayList<>();
      for (String video : (List<String>) lesson.getOrDefault("videos", new ArrayList<String>())) {
        server.putFile(video, new byte[0]);
        videos.add(base + video);
      }
      lesson.put("videos", videos);
      lessons.add(lesson);
    }
    current = lessons;

    // type 1: the published lessons (phase, subject, teacher_type 2 = followed teachers only);
    // type 2: the caller's bought lessons. sort_by 1 starting soonest, 2 most bought, 3 dearest,
    // 4 cheapest, else newest on sale; a page of count rows after the lesson paginate_id.
    server.on("live_course_list", params -> {
      String me = caller(params);
      boolean mine = number(params.get("type")) == 2;
      int phase = number(params.get("phase_id"));
      int subject = number(params.get("subject_id"));
      boolean followedOnly = number(params.get("teacher_type")) == 2;
      List<Map<String, Object>> found = new ArrayList<>();
      synchronized (lessons) {
        for (Map<String, Object> lesson : lessons) {
          if (mine ? !((List<String>) lesson.get("buyers")).contains(me)
              : phase != 0 && number(lesson.get("phase_id")) != phase
                  || subject != 0 && number(lesson.get("subject_id")) != subject
                  || followedOnly && !TeacherServices.follows(TeacherServices.follows, me, (String) lesson.get("teacher_id"))) {
            continue;
          }
          found.add(lesson);
        }
      }
      Comparator<Map<String, Object>> order;
      switch (mine ? 1 : number(params.get("sort_by"))) {
        case 1:
          order = Comparator.comparingLong(l -> longNumber(l.get("pre_begin_time")));
          break;
        case 2:
          order = Comparator.comparingInt(l -> -((List<?>) l.get("buyers")).size());
          break;
        case 3:
          order = Comparator.comparingDouble(l -> -((Number) l.get("price")).doubleValue());
          break;
        case 4:
          order = Comparator.comparingDouble(l -> ((Number) l.get("price")).doubleValue());
          break;
        default:
          order = Comparator.comparingLong(l -> -longNumber(l.get("on_sale_time")));
          break;
      }
      found.sort(order);
      int start = 0;
      Object after = params.get("paginate_id");
      if (after != null) {
        for (int i = 0; i < found.size(); i++) {
          if (after.equals(found.get(i).get("id"))) {
            start = i + 1;
          }
        }
      }
      int count = number(params.get("count")) <= 0 ? found.size() : number(params.get("count"));
      List<Map<String, Object>> items = new ArrayList<>();
      for (Map<String, Object> lesson : found.subList(Math.min(start, found.size()), Math.min(found.size(), start + count))) {
        items.add(course(lesson, users, me));
      }
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("image_prefix", base);
      data.put("paginate_zone", mine ? 2 : 1);
      data.put("paginate_id", items.isEmpty() ? (after == null ? "" : after) : items.get(items.size() - 1).get("id"));
      data.put("has_more", start + items.size() < found.size());
      data.put("item_list", items);
      return data;
    });

    server.on("live_course_detail", params -> {
      String me = caller(params);
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("image_prefix", base);
      data.put("course", course(lesson(lessons, params.get("id")), users, me));
      return data;
    });

    // A clap (gift) of a buyer during the lesson: one of the caller's claps, added to the lesson's.
    server.on("live_course_add_clap", params -> {
      String me = caller(params);
      Map<String, Object> lesson = bought(lessons, params.get("course_id"), me);
      synchronized (claps) {
        Map<String, Integer> used = claps.computeIfAbsent((String) lesson.get("id"), k -> new LinkedHashMap<>());
        int spent = used.getOrDefault(me, 0);
        if (spent >= clapsPerStudent) {
          throw new BackendServer.Fault(CODE_NOT_ALLOWED, "礼物已送完");
        }
        used.put(me, spent + 1);
        lesson.put("clap_count", number(lesson.get("clap_count")) + 1);
      }
      return null;
    });

    server.on("live_course_get_clap", params -> {
      String me = caller(params);
      Map<String, Object> lesson = bought(lessons, params.get("course_id"), me);
      Map<String, Object> data = new LinkedHashMap<>();
      synchronized (claps) {
        Map<String, Integer> used = claps.get(lesson.get("id"));
        data.put("remaining_clap", clapsPerStudent - (used == null ? 0 : used.getOrDefault(me, 0)));
      }
      data.put("clap_count", number(lesson.get("clap_count")));
      return data;
    });

    // The caller's rating of the lesson in flowers (0: not rated yet).
    server.on("live_course_get_score", params -> {
      String me = caller(params);
      Map<String, Object> lesson = bought(lessons, params.get("course_id"), me);
      Map<String, Integer> given = scores.get(lesson.get("id"));
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("flowers", given == null ? 0 : given.getOrDefault(me, 0));
      return data;
    });

    server.on("live_course_set_score", params -> {
      String me = caller(params);
      Map<String, Object> lesson = bought(lessons, params.get("course_id"), me);
      int flowers = number(params.get("flowers"));
      if (flowers < 1 || flowers > 5) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "评分无效");
      }
      synchronized (scores) {
        Map<String, Integer> given = scores.computeIfAbsent((String) lesson.get("id"), k -> new LinkedHashMap<>());
        if (given.containsKey(me)) {
          throw new BackendServer.Fault(CODE_NOT_ALLOWED, "已评分");
        }
        given.put(me, flowers);
      }
      return null;
    });
  }

  /** The lesson bought by the student, as BUY's checkout records a paid order. */
  @SuppressWarnings("unchecked")
  static void bought(String lessonId, String studentId) throws BackendServer.Fault {
    List<String> buyers = (List<String>) lesson(current, lessonId).get("buyers");
    synchronized (buyers) {
      if (!buyers.contains(studentId)) {
        buyers.add(studentId);
      }
    }
  }

  /** The lesson as a product of BUY's checkout, refused when the student has it or its seats are gone. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> forSale(Object lessonId, String studentId) throws BackendServer.Fault {
    Map<String, Object> lesson = lesson(current, lessonId);
    List<String> buyers = (List<String>) lesson.get("buyers");
    if (buyers.contains(studentId)) {
      throw new BackendServer.Fault(CODE_NOT_ALLOWED, "已购买该课程");
    }
    int seats = number(lesson.get("limit_student_count"));
    if (seats > 0 && buyers.size() >= seats) {
      throw new BackendServer.Fault(CODE_NOT_ALLOWED, "名额已满");
    }
    Map<String, Object> product = new LinkedHashMap<>();
    product.put("product_id", lesson.get("id"));
    product.put("product_name", lesson.get("name"));
    product.put("price", lesson.get("price"));
    product.put("original_price", lesson.get("price"));
    return product;
  }

  /** The lesson as the app reads it (LessonItemBean's JSON names), seen by the caller now. */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> course(Map<String, Object> lesson, Map<String, Map<String, Object>> users, String me) {
    Map<String, Object> course = new LinkedHashMap<>(lesson);
    List<String> buyers = (List<String>) course.remove("buyers");
    Map<String, Object> teacher = users.get(course.remove("teacher_id"));
    course.put("teacher", teacher == null ? null : TeacherServices.teacher(teacher, TeacherServices.follows, me));
    long now = System.currentTimeMillis();
    long begin = longNumber(course.get("pre_begin_time"));
    long end = longNumber(course.get("pre_end_time"));
    course.put("show_status", now < begin ? 1 : now < end ? 2 : 3);
    course.put("has_bought", buyers.contains(me));
    course.put("student_count_show", buyers.size());
    int seats = number(course.get("limit_student_count"));
    course.put("is_sold_out", seats > 0 && buyers.size() >= seats);
    return course;
  }

  private static Map<String, Object> lesson(List<Map<String, Object>> lessons, Object id) throws BackendServer.Fault {
    if (lessons != null) {
      synchronized (lessons) {
        for (Map<String, Object> lesson : lessons) {
          if (lesson.get("id").equals(id)) {
            return lesson;
          }
        }
      }
    }
    throw new BackendServer.Fault(CODE_NOT_FOUND, "课程不存在");
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> bought(List<Map<String, Object>> lessons, Object id, String me) throws BackendServer.Fault {
    Map<String, Object> lesson = lesson(lessons, id);
    if (!((List<String>) lesson.get("buyers")).contains(me)) {
      throw new BackendServer.Fault(CODE_NOT_ALLOWED, "未购买该课程");
    }
    return lesson;
  }

  private static long longNumber(Object value) {
    return value instanceof Number ? ((Number) value).longValue() : 0L;
  }
}
