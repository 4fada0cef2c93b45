// Stand-in for the backend's services of reserved lessons (RESERVE), working on the BackendServer's in-memory state.
// Seeded from seed.json's "reserve": the lesson length and the hours a teacher may open, the
// refund reasons and terms (the rules page at the file URL states them), the yellow banners, and
// the teachers' slots ("lessons": day from today in China time and hour, or minutes from now;
// price; a bought one with its buyer, already paid, its conversation with the teacher, and the
// playbacks of a past one). The playback pages are served by the file server.
package com.midero.stubs;

import static com.midero.stubs.Services.caller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class ReserveServices {
  static final int CODE_NOT_FOUND = 202;
  static final int CODE_NOT_ALLOWED = 302;
  private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+8");
  private static final long HOUR = 3600000L;

  private ReserveServices() {
  }

  @SuppressWarnings("unchecked")
  static void register(BackendServer server) {
    final Map<String, Map<String, Object>> users = server.users;
    final Map<String, Object> seed = (Map<String, Object>) server.seed.get("reserve");
    final int duration = number(seed.get("class_duration"));
    final List<Object> hours = (List<Object>) seed.get("openable_hours");
    final List<Map<String, Object>> reasons = (List<Map<String, Object>>) seed.get("refund_reasons");
    final Map<String, Object> terms = (Map<String, Object>) seed.get("refund_terms");
    final Map<String, Object> banners = (Map<String, Object>) seed.get("banners");
    final List<Map<String, Object>> lessons = new ArrayList<>();
    final Map<String, Map<String, Object>> informs = new LinkedHashMap<>();
    final String base = server.baseUrl();
    final long today = today();
    int next = 0;

    server.putFile((String) terms.get("page"), ("<html><body>" + terms.get("text") + "</body></html>").getBytes(StandardCharsets.UTF_8));
    for (Map<String, Object> seeded : (List<Map<String, Object>>) seed.get("lessons")) {
      Map<String, Object> lesson = new LinkedHashMap<>();
      long begin = seeded.containsKey("from_now_minutes")
          ? (System.currentTimeMillis() / 60000 + number(seeded.get("from_now_minutes"))) * 60000
          : today + number(seeded.get("day")) * 24 * HOUR + number(seeded.get("hour")) * HOUR;
      lesson.put("id", seeded.get("id"));
      lesson.put("teacher_account", seeded.get("teacher"));
      lesson.put("expected_begin_time", begin);
      lesson.put("expected_end_time", begin + duration * 60000L);
      lesson.put("price", seeded.get("price"));
      lesson.put("buy_status", 1);
      if (seeded.get("buyer") != null) {
        lesson.put("buy_status", 3);
        lesson.put("buyer_account", seeded.get("buyer"));
        lesson.put("pay_time", begin - 72 * HOUR);
        lesson.put("real_pay", seeded.get("price"));
        lesson.put("pay_type", seeded.get("pay_type"));
        lesson.put("refund_status", 0);
        lesson.put("contact_id", seeded.get("contact"));
        List<Map<String, Object>> playbacks = new ArrayList<>();
        for (Map<String, Object> playback : (List<Map<String, Object>>) seeded.getOrDefault("playbacks", new ArrayList<>())) {
          Map<String, Object> row = new LinkedHashMap<>(playback);
          server.putFile((String) playback.get("url"), ("<html><body>" + playback.get("url") + "</body></html>").getBytes(StandardCharsets.UTF_8));
          row.put("url", base + playback.get("url"));
          playbacks.add(row);
        }
        lesson.put("replayer_list", playbacks);
        lesson.put("real_tutor_duration", seeded.getOrDefault("real_tutor_duration", 0));
      }
      lessons.add(lesson);
      next = Math.max(next, Integer.parseInt(((String) seeded.get("id")).replaceAll("\\D", "")));
    }
    final int[] ids = {next};
    current = lessons;
    currentUsers = users;
    currentBanners = banners;

    // A teacher's slots beginning in [from_time, to_time], open and taken, by begin time; the
    // month fetch reads is_show_banner, the student's booking range show_banner and its price cut.
    server.on("reserved_tutor_list", params -> {
      String teacher = (String) params.get("user_id");
      long from = ((Number) params.get("from_time")).longValue();
      long to = ((Number) params.get("to_time")).longValue();
      List<Map<String, Object>> items = new ArrayList<>();
      synchronized (lessons) {
        for (Map<String, Object> lesson : lessons) {
          long begin = time(lesson, "expected_begin_time");
          if (teacher.equals(lesson.get("teacher_account")) && begin >= from && begin <= to && number(lesson.get("begin_end_status")) != 4) {
            items.add(view(users, lesson, reasons, terms));
          }
        }
      }
      items.sort(Comparator.comparingLong(l -> time(l, "expected_begin_time")));
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("items", items);
      data.put("conflicted_with_live_course", new ArrayList<>());
      data.put("class_duration", duration);
      data.put("openable_hours", hours);
      Map<String, Object> banner = (Map<String, Object>) banners.get("teacher_month");
      data.put("is_show_banner", banner.get("show_banner"));
      data.put("banner_text", banner.get("show_text"));
      banner = (Map<String, Object>) banners.get("student_range");
      data.put("show_banner", banner.get("show_banner"));
      data.put("show_text", banner.get("show_text"));
      data.put("privilege_price", banner.get("privilege_price"));
      return data;
    });

    // The calling teacher's slots: operate 1 opens one (refused where one begins at that time),
    // 0 closes one (refused where it is bought); each comes back in suc_list or err_list.
    server.on("save_tutor", params -> {
      String me = caller(params);
      List<Map<String, Object>> done = new ArrayList<>();
      List<Map<String, Object>> failed = new ArrayList<>();
      synchronized (lessons) {
        for (Map<String, Object> change : (List<Map<String, Object>>) params.getOrDefault("list", new ArrayList<>())) {
          long begin = ((Number) change.get("begin")).longValue();
          Map<String, Object> lesson = null;
          for (Map<String, Object> l : lessons) {
            if (me.equals(l.get("teacher_account")) && time(l, "expected_begin_time") / 60000 == begin / 60000
                && number(l.get("begin_end_status")) != 4) {
              lesson = l;
            }
          }
          Map<String, Object> row = new LinkedHashMap<>();
          row.put("id", lesson == null ? change.get("id") : lesson.get("id"));
          row.put("expected_begin_time", begin);
          row.put("expected_end_time", change.get("end"));
          row.put("operate", change.get("operate"));
          if (number(change.get("operate")) == 1) {
            if (lesson != null) {
              row.put("err_str", "该时段已开放");
              failed.add(row);
              continue;
            }
            lesson = new LinkedHashMap<>();
            lesson.put("id", "r" + (++ids[0]));
            lesson.put("teacher_account", me);
            lesson.put("expected_begin_time", begin);
            lesson.put("expected_end_time", begin + duration * 60000L);
            lesson.put("price", seed.get("price"));
            lesson.put("buy_status", 1);
            lessons.add(lesson);
            row.put("id", lesson.get("id"));
            done.add(row);
          } else if (lesson == null || number(lesson.get("buy_status")) != 1) {
            row.put("err_str", lesson == null ? "该时段未开放" : "该时段已被预约");
            failed.add(row);
          } else {
            lessons.remove(lesson);
            done.add(row);
          }
        }
      }
      Map<String, Object> banner = (Map<String, Object>) banners.get("teacher_month");
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("suc_list", done);
      data.put("err_list", failed);
      data.put("is_show_banner", banner.get("show_banner"));
      data.put("banner_text", banner.get("show_text"));
      return data;
    });

    // The calling student's bought lessons: zone 1 those to come (soonest first), 2 the past ones
    // (latest first); paginate_zone 0 starts with the coming ones and goes on to the past ones.
    server.on("reserved_tutor_student_mine", params -> {
      String me = caller(params);
      return mine(users, lessons, reasons, terms, params, "buyer_account", me, number(params.get("paginate_zone")));
    });
    server.on("reserved_tutor_teacher_mine", params -> {
      String me = caller(params);
      return mine(users, lessons, reasons, terms, params, "teacher_account", me, number(params.get("type")));
    });

    // A refund of the caller's lesson to come, for a reason of the list; the money by the terms
    // (all of it this many hours before, else the stated share); the lesson is then cancelled and
    // its slot open again.
    server.on("refund", params -> {
      String me = caller(params);
      Object reason = null;
      for (Map<String, Object> r : reasons) {
        if (number(r.get("index")) == number(params.get("refund_reason"))) {
          reason = r.get("des");
        }
      }
      if (reason == null) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "请选择退款原因");
      }
      synchronized (lessons) {
        Map<String, Object> lesson = find(lessons, (String) params.get("product_id"));
        if (lesson == null || !me.equals(lesson.get("buyer_account"))) {
          throw new BackendServer.Fault(CODE_NOT_FOUND, "订单不存在");
        }
        if (number(lesson.get("refund_status")) != 0 || time(lesson, "expected_begin_time") <= System.currentTimeMillis()) {
          throw new BackendServer.Fault(CODE_NOT_ALLOWED, "该课程不能退款");
        }
        lesson.put("refund_status", 1);
        lesson.put("refund_reason", reason);
        lesson.put("refund_money", refundMoney(lesson, terms));
        lesson.put("refund_time", System.currentTimeMillis());
        lesson.put("begin_end_status", 4);
        Map<String, Object> slot = new LinkedHashMap<>();
        for (String key : new String[] {"teacher_account", "expected_begin_time", "expected_end_time", "price"}) {
          slot.put(key, lesson.get(key));
        }
        slot.put("id", "r" + (++ids[0]));
        slot.put("buy_status", 1);
        lessons.add(slot);
      }
      return null;
    });

    // A teacher reports the student of one of the teacher's lessons (rtc_id) for a reason.
    final BackendServer.Handler callReport = server.handler("inform_student");
    server.on("inform_student", params -> {
      String me = caller(params);
      Map<String, Object> lesson;
      synchronized (lessons) {
        lesson = find(lessons, (String) params.get("rtc_id"));
      }
      if (lesson == null && callReport != null) {
        // Not a reserved lesson: the report after a tutoring call (TutorServices).
        return callReport.handle(params);
      }
      if (lesson == null || !me.equals(lesson.get("teacher_account"))) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "课程不存在");
      }
      if (informs.containsKey(lesson.get("id"))) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "已经举报过");
      }
      Map<String, Object> inform = new LinkedHashMap<>();
      inform.put("student", lesson.get("buyer_account"));
      inform.put("reason", params.get("reason"));
      inform.put("buss_type", params.get("buss_type"));
      informs.put((String) lesson.get("id"), inform);
      lesson.put("inform_reason", params.get("reason"));
      return null;
    });

    // The yellow banner of a business type (1: the reserve tab).
    server.on("get_yellow_banner", params -> {
      Map<String, Object> banner = (Map<String, Object>) banners.get(String.valueOf(number(params.get("buss_type"))));
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("show_banner", banner != null && Boolean.TRUE.equals(banner.get("show_banner")));
      data.put("show_text", banner == null ? "" : banner.get("show_text"));
      return data;
    });

    adjust(server, lessons);
  }

  private static Map<String, Object> mine(Map<String, Map<String, Object>> users, List<Map<String, Object>> lessons,
      List<Map<String, Object>> reasons, Map<String, Object> terms, Map<String, Object> params, String side, String me, int zone) {
    long now = System.currentTimeMillis();
    List<Map<String, Object>> coming = new ArrayList<>();
    List<Map<String, Object>> past = new ArrayList<>();
    synchronized (lessons) {
      for (Map<String, Object> lesson : lessons) {
        if (me.equals(lesson.get(side)) && number(lesson.get("buy_status")) == 3) {
          (time(lesson, "expected_end_time") > now && number(lesson.get("begin_end_status")) != 4 ? coming : past)
              .add(view(users, lesson, reasons, terms));
        }
      }
    }
    coming.sort(Comparator.comparingLong(l -> time(l, "expected_begin_time")));
    past.sort(Comparator.comparingLong((Map<String, Object> l) -> time(l, "expected_begin_time")).reversed());
    List<Map<String, Object>> all = new ArrayList<>();
    if (zone != 2) {
      all.addAll(coming);
    }
    if (zone != 1) {
      all.addAll(past);
    }
    int start = 0;
    Object after = params.get("paginate_id");
    for (int i = 0; after != null && i < all.size(); i++) {
      if (after.equals(all.get(i).get("id"))) {
        start = i + 1;
      }
    }
    int count = number(params.get("paginate_count"));
    int end = count > 0 ? Math.min(all.size(), start + count) : all.size();
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("items", new ArrayList<>(all.subList(Math.min(start, end), end)));
    data.put("paginate_zone", zone);
    data.put("paginate_id", end > 0 ? all.get(end - 1).get("id") : null);
    data.put("has_more", end < all.size());
    return data;
  }

  /** A lesson as the app reads it: both sides' records, its state now, and what a refund would give. */
  private static Map<String, Object> view(Map<String, Map<String, Object>> users, Map<String, Object> lesson,
      List<Map<String, Object>> reasons, Map<String, Object> terms) {
    Map<String, Object> row = new LinkedHashMap<>(lesson);
    long now = System.currentTimeMillis();
    row.put("teacher_short_info", person(users.get(lesson.get("teacher_account"))));
    if (lesson.get("buyer_account") != null) {
      row.put("buyer_short_info", person(users.get(lesson.get("buyer_account"))));
    }
    if (number(lesson.get("begin_end_status")) != 4) {
      row.put("begin_end_status", now < time(lesson, "expected_begin_time") ? 1 : now < time(lesson, "expected_end_time") ? 2 : 3);
    }
    if (number(lesson.get("buy_status")) == 3) {
      boolean refundable = number(lesson.get("refund_status")) == 0 && now < time(lesson, "expected_begin_time");
      row.put("refund_enter_type", refundable ? 1 : number(lesson.get("refund_status")) != 0 ? 2 : 0);
      if (refundable) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> reason : reasons) {
          Map<String, Object> r = new LinkedHashMap<>(reason);
          r.put("price", Boolean.TRUE.equals(reason.get("full")) ? ((Number) lesson.get("real_pay")).floatValue() : refundMoney(lesson, terms));
          list.add(r);
        }
        row.put("refund_reason_list", list);
        row.put("refund_money", refundMoney(lesson, terms));
      }
    }
    return row;
  }

  /** All that was paid when the lesson begins at least full_hours from now, else share_percent of it. */
  private static float refundMoney(Map<String, Object> lesson, Map<String, Object> terms) {
    float paid = ((Number) lesson.get("real_pay")).floatValue();
    if (time(lesson, "expected_begin_time") - System.currentTimeMillis() >= number(terms.get("full_hours")) * HOUR) {
      return paid;
    }
    return paid * number(terms.get("share_percent")) / 100;
  }

  private static Map<String, Object> person(Map<String, Object> user) {
    Map<String, Object> record = new LinkedHashMap<>();
    if (user != null) {
      record.putAll(user);
      record.remove("password");
      record.remove("unread");
    }
    return record;
  }

  private static Map<String, Object> find(List<Map<String, Object>> lessons, String id) {
    for (Map<String, Object> lesson : lessons) {
      if (lesson.get("id").equals(id)) {
        return lesson;
      }
    }
    return null;
  }

  private static long today() {
    Calendar calendar = Calendar.getInstance(CHINA);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  private static long time(Map<String, Object> lesson, String key) {
    return ((Number) lesson.get(key)).longValue();
  }

  private static int number(Object value) {
    return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString());
  }

  /** The slots, users and banners of the server last registered, for BUY's checkout (one server a JVM). */
  static final int CODE_NO_PROMOTION = 95;
  private static volatile List<Map<String, Object>> current;
  private static volatile Map<String, Map<String, Object>> currentUsers;
  private static volatile Map<String, Object> currentBanners;

  /** For BUY's checkout: each slot picked, success 1 while it is open and to come, else 0 with why. */
  static List<Map<String, Object>> check(List<Object> ids) {
    List<Map<String, Object>> checks = new ArrayList<>();
    synchronized (current) {
      for (Object id : ids) {
        Map<String, Object> lesson = find(current, String.valueOf(id));
        boolean open = lesson != null && number(lesson.get("buy_status")) == 1
            && time(lesson, "expected_begin_time") > System.currentTimeMillis();
        Map<String, Object> check = new LinkedHashMap<>();
        check.put("product_id", id);
        check.put("success", open ? 1 : 0);
        check.put("des", open ? "" : lesson == null ? "该时段未开放" : "该时段已被预约");
        checks.add(check);
      }
    }
    return checks;
  }

  /**
   * The open slots picked as one product of BUY's checkout: their prices summed, less the booking
   * discount of the student's banner when the app asks for it (refused while the banner is off),
   * and the student's conversation with the teacher.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> forSale(List<Object> ids, boolean privilege, String student) throws BackendServer.Fault {
    float sum = 0;
    String teacher = null;
    synchronized (current) {
      for (Object id : ids) {
        Map<String, Object> lesson = find(current, String.valueOf(id));
        sum += ((Number) lesson.get("price")).floatValue();
        teacher = (String) lesson.get("teacher_account");
      }
    }
    float price = sum;
    if (privilege) {
      Map<String, Object> banner = (Map<String, Object>) currentBanners.get("student_range");
      if (!Boolean.TRUE.equals(banner.get("show_banner"))) {
        throw new BackendServer.Fault(CODE_NO_PROMOTION, "报名优惠不可用");
      }
      price = Math.max(0, sum - Float.parseFloat(String.valueOf(banner.get("privilege_price"))));
    }
    Map<String, Object> teacherRecord = currentUsers.get(teacher);
    Map<String, Object> product = new LinkedHashMap<>();
    product.put("product_id", ids.get(0));
    product.put("product_name", (teacherRecord == null ? "" : teacherRecord.get("full_name") + " ") + "预约课");
    product.put("price", Math.round(price * 100) / 100f);
    product.put("original_price", sum);
    product.put("contact_id", MessageServices.contact(student, teacher));
    return product;
  }

  /** The order of BUY's checkout paid: its slots taken by the student, each paid its share. */
  static void reserved(List<Object> ids, String student, Map<String, Object> order) {
    synchronized (current) {
      for (Object id : ids) {
        Map<String, Object> lesson = find(current, String.valueOf(id));
        lesson.put("buy_status", 3);
        lesson.put("buyer_account", student);
        lesson.put("pay_time", System.currentTimeMillis());
        lesson.put("real_pay", ((Number) order.get("real_pay")).floatValue() / ids.size());
        lesson.put("pay_type", order.get("pay_type"));
        lesson.put("refund_status", 0);
        lesson.put("contact_id", order.get("contact_id"));
        lesson.put("replayer_list", new ArrayList<Map<String, Object>>());
        lesson.put("real_tutor_duration", 0);
      }
    }
  }

  // A teacher moves one of the teacher's reserved lessons to come (id) to a time to come
  // ("begin") of the teacher's that nobody has taken: the reservation keeps its id and buyer; an
  // open slot there takes the old time. status 1 moved; 0 (with des) that time is taken: choose again.
  private static void adjust(BackendServer server, List<Map<String, Object>> lessons) {
    server.on("adjust_tutor", params -> {
      String me = caller(params);
      long begin = ((Number) params.get("begin")).longValue();
      long now = System.currentTimeMillis();
      Map<String, Object> data = new LinkedHashMap<>();
      synchronized (lessons) {
        Map<String, Object> lesson = find(lessons, (String) params.get("id"));
        if (lesson == null || !me.equals(lesson.get("teacher_account")) || number(lesson.get("buy_status")) != 3) {
          throw new BackendServer.Fault(CODE_NOT_FOUND, "课程不存在");
        }
        if (number(lesson.get("begin_end_status")) == 4 || time(lesson, "expected_begin_time") <= now) {
          throw new BackendServer.Fault(CODE_NOT_ALLOWED, "该课程不能调整");
        }
        Map<String, Object> slot = null;
        for (Map<String, Object> l : lessons) {
          if (me.equals(l.get("teacher_account")) && time(l, "expected_begin_time") / 60000 == begin / 60000
              && number(l.get("begin_end_status")) != 4) {
            slot = l;
          }
        }
        if ((slot != null && number(slot.get("buy_status")) != 1) || begin <= now) {
          data.put("status", 0);
          data.put("des", begin <= now ? "该时段已过，请重新选择" : "该时段已被预约，请重新选择");
          return data;
        }
        long length = time(lesson, "expected_end_time") - time(lesson, "expected_begin_time");
        if (slot != null) {
          slot.put("expected_begin_time", lesson.get("expected_begin_time"));
          slot.put("expected_end_time", lesson.get("expected_end_time"));
        }
        lesson.put("expected_begin_time", begin);
        lesson.put("expected_end_time", begin + length);
      }
      data.put("status", 1);
      data.put("des", "");
      return data;
    });
  }
}
