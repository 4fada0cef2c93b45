// Stand-in for the backend's services of the teacher list, profiles, fans and teaching history (TEACHERS), working on the BackendServer's in-memory state.
// Seeded from seed.json: the teachers among "users", "follows" (student follows teacher), "points"
// (sign-in points of each student), "popups", "activities" (banners), "ads" and "replies" (the
// tutoring records, one per answered question). Banner and ad images and the ad's page are served
// by the file server.
package com.midero.stubs;

import static com.midero.stubs.Services.copyMap;
import static com.midero.stubs.Services.caller;
import static com.midero.stubs.Services.number;
import static com.midero.stubs.Services.copyList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

final class TeacherServices {
  static final int CODE_NOT_FOUND = 202;
  static final int CODE_ALREADY_SIGNED = 301;
  static final int CODE_NOT_ALLOWED = 302;
  private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+8");

  /**
   * The follows of the server last registered (one server a JVM), for LiveServices' followed
   * teachers' lessons and the knowledge share's authors (KnowledgeShareServices).
   */
  static volatile List<Map<String, Object>> follows;

  private TeacherServices() {
  }

  @SuppressWarnings("unchecked")
  static void register(BackendServer server) {
    final Map<String, Map<String, Object>> users = server.users;
    final List<Map<String, Object>> follows = copyList(server.seed.get("follows"));
    TeacherServices.follows = follows;
    final List<Map<String, Object>> activities = copyList(server.seed.get("activities"));
    final List<Map<String, Object>> ads = copyList(server.seed.get("ads"));
    final List<Map<String, Object>> replies = copyList(server.seed.get("replies"));
    final Map<String, Map<String, Object>> points = copyMap(server.seed.get("points"));
    final Map<String, Map<String, Object>> popups = copyMap(server.seed.get("popups"));
    final Map<String, Map<String, Object>> groups = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
    final String base = server.baseUrl();

    for (Map<String, Object> action : activities) {
      server.putFile((String) action.get("banner"), png(720, 240, new Color(0x90CAF9)));
    }
    for (Map<String, Object> ad : ads) {
      server.putFile((String) ad.get("image_url"), png(600, 800, new Color(0xFFE082)));
      String page = (String) ad.get("action_url");
      if (page.startsWith("/")) {
        server.putFile(page, ("<html><body>" + ad.get("ad_id") + "</body></html>").getBytes(StandardCharsets.UTF_8));
      }
      ad.put("views", 0);
      ad.put("clicks", 0);
    }

    // Teachers of a phase and subject (0: all), or only those the user follows (buss_type 1);
    // the ones who can take a call first, then by score; a page of limit rows from start_position.
    server.on("teacher_list", params -> {
      String me = caller(params);
      int phase = number(params.get("phase_id"));
      int subject = number(params.get("subject_id"));
      boolean followedOnly = number(params.get("buss_type")) == 1;
      List<Map<String, Object>> all;
      synchronized (users) {
        all = new ArrayList<>(users.values());
      }
      List<Map<String, Object>> found = new ArrayList<>();
      for (Map<String, Object> user : all) {
        if (number(user.get("identity")) != 1 || phase != 0 && number(user.get("phase_id")) != phase
            || subject != 0 && number(user.get("subject_id")) != subject
            || followedOnly && !follows(follows, me, (String) user.get("user_id"))) {
          continue;
        }
        found.add(teacher(user, follows, me));
      }
      found.sort(Comparator.comparingInt((Map<String, Object> t) -> available(number(t.get("presence_type"))) ? 0 : 1)
          .thenComparing((Map<String, Object> t) -> -((Number) t.getOrDefault("score", 0)).doubleValue()));
      return page(found, number(params.get("start_position")), number(params.get("limit")));
    });

    server.on("simple_user_info", params -> {
      Map<String, Object> user = users.get(params.get("other_user_id"));
      if (user == null) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "用户不存在");
      }
      return teacher(user, follows, caller(params));
    });

    // type 1 follows, 2 unfollows; the teacher's record with its new fans count. A new follow pushes
    // the teacher's fans and new fans counts (fans_count).
    server.on("student_fan_teacher", params -> {
      String me = caller(params);
      String teacherId = (String) params.get("teacher_id");
      Map<String, Object> user = users.get(teacherId);
      if (user == null || number(user.get("identity")) != 1) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "老师不存在");
      }
      boolean added = false;
      synchronized (follows) {
        if (number(params.get("type")) == 1) {
          if (!follows(follows, me, teacherId)) {
            Map<String, Object> follow = new LinkedHashMap<>();
            follow.put("student_id", me);
            follow.put("teacher_id", teacherId);
            follow.put("insert_time", System.currentTimeMillis());
            follow.put("is_new", 1);
            follow.put("flower_count", 0);
            follow.put("cost", 0);
            added = follows.add(follow);
          }
        } else {
          follows.removeIf(f -> me.equals(f.get("student_id")) && teacherId.equals(f.get("teacher_id")));
        }
      }
      if (added) {
        pushFans(follows, teacherId);
      }
      Map<String, Object> reply = new LinkedHashMap<>();
      reply.put("teacher", teacher(user, follows, me));
      return reply;
    });

    // The phase and subject whose teachers' state changes the user is sent.
    server.on("set_student_group", params -> {
      Map<String, Object> group = new LinkedHashMap<>();
      group.put("phase_id", params.get("phase_id"));
      group.put("subject_id", params.get("subject_id"));
      groups.put(caller(params), group);
      return null;
    });

    // The calling teacher's fans, newest first, those followed before time_stamp (0: from the
    // newest), count rows; the first page marks them seen, so the new-fans count goes back to 0.
    server.on("fans_list", params -> {
      String me = caller(params);
      long before = ((Number) params.getOrDefault("time_stamp", 0)).longValue();
      int count = number(params.get("count"));
      List<Map<String, Object>> mine = new ArrayList<>();
      int newFans = 0;
      synchronized (follows) {
        for (Map<String, Object> follow : follows) {
          if (me.equals(follow.get("teacher_id"))) {
            mine.add(follow);
            newFans += number(follow.get("is_new"));
          }
        }
        mine.sort(Comparator.comparingLong((Map<String, Object> f) -> ((Number) f.get("insert_time")).longValue()).reversed());
        List<Map<String, Object>> fans = new ArrayList<>();
        for (Map<String, Object> follow : mine) {
          if (before == 0 || ((Number) follow.get("insert_time")).longValue() < before) {
            fans.add(fan(users.get(follow.get("student_id")), follow));
          }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("has_next", fans.size() > count);
        reply.put("fans_count", mine.size());
        reply.put("new_fans_count", newFans);
        reply.put("image_prefix", base);
        reply.put("fans", new ArrayList<>(fans.subList(0, Math.min(count, fans.size()))));
        if (before == 0) {
          for (Map<String, Object> follow : mine) {
            follow.put("is_new", 0);
          }
        }
        return reply;
      }
    });

    // The calling teacher's records, newest first, with the totals of the whole selection: those of
    // the internship (internship 1) or the others, of a month ("2026-12"; absent: all months).
    server.on("reply_history", params -> {
      String me = caller(params);
      String range = (String) params.get("time_range");
      boolean internship = number(params.get("internship")) == 1;
      List<Map<String, Object>> mine = new ArrayList<>();
      long first = 0;
      int firstInternship = 0;
      for (Map<String, Object> reply : replies) {
        if (!me.equals(reply.get("teacher_id"))) {
          continue;
        }
        long time = ((Number) reply.get("create_time")).longValue();
        if (first == 0 || time < first) {
          first = time;
          firstInternship = number(reply.get("internship"));
        }
        if (internship != (number(reply.get("internship")) == 1) || range != null && !range.equals(yearMonth(time))) {
          continue;
        }
        mine.add(reply);
      }
      mine.sort(Comparator.comparingLong((Map<String, Object> r) -> ((Number) r.get("create_time")).longValue()).reversed());
      int nice = 0;
      int bad = 0;
      int costs = 0;
      int flowers = 0;
      for (Map<String, Object> reply : mine) {
        nice += number(reply.get("praise")) == 1 ? 1 : 0;
        bad += number(reply.get("praise")) == 2 ? 1 : 0;
        costs += number(reply.get("cost"));
        flowers += number(reply.get("flower"));
      }
      int start = number(params.get("start_position"));
      List<Map<String, Object>> rows = new ArrayList<>();
      for (Map<String, Object> reply : page(mine, start, number(params.get("limit")))) {
        Map<String, Object> row = record(reply, users.get(reply.get("quizzer_id")));
        row.put("day_total_cost", total(mine, reply, false));
        row.put("month_total_cost", total(mine, reply, true));
        rows.add(row);
      }
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("hasMore", start + rows.size() < mine.size() ? 1 : 0);
      data.put("nice_praise", nice);
      data.put("bad_praise", bad);
      data.put("person_time", mine.size());
      data.put("costs", costs);
      data.put("flowers", flowers);
      data.put("time_range", range);
      data.put("first_internship", firstInternship);
      data.put("first_rtc_time", first);
      data.put("list", rows);
      return data;
    });

    // The calling student's answered questions of a subject (absent: all), newest first.
    server.on("quizzer_history", params -> {
      String me = caller(params);
      int subject = number(params.get("subject_id"));
      List<Map<String, Object>> mine = new ArrayList<>();
      for (Map<String, Object> reply : replies) {
        if (me.equals(reply.get("quizzer_id")) && (subject == 0 || subject == number(reply.get("subject_id")))) {
          mine.add(reply);
        }
      }
      mine.sort(Comparator.comparingLong((Map<String, Object> r) -> ((Number) r.get("create_time")).longValue()).reversed());
      int start = number(params.get("start_position"));
      List<Map<String, Object>> rows = new ArrayList<>();
      for (Map<String, Object> reply : page(mine, start, number(params.get("limit")))) {
        Map<String, Object> row = record(reply, users.get(reply.get("teacher_id")));
        row.put("month_total_cost", total(mine, reply, true));
        rows.add(row);
      }
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("has_more", start + rows.size() < mine.size());
      data.put("total_count", mine.size());
      data.put("client_subject_id", subject);
      data.put("list", rows);
      return data;
    });

    server.on("user_point_info", params -> {
      Map<String, Object> mine = pointsOf(points, caller(params));
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("sigined", mine.get("signed_today"));
      data.put("today_free_count", mine.get("today_free_count"));
      data.put("total_point", mine.get("total_point"));
      return data;
    });

    // Today's sign-in: its points, and the award on the fourth sign-in of the week.
    server.on("user_check_point", params -> {
      Map<String, Object> mine = pointsOf(points, caller(params));
      synchronized (mine) {
        if (Boolean.TRUE.equals(mine.get("signed_today"))) {
          throw new BackendServer.Fault(CODE_ALREADY_SIGNED, "今天已签到");
        }
        int week = number(mine.get("week_signin_count")) + 1;
        int point = number(mine.get("point_per_signin"));
        int award = week == 4 ? number(mine.get("award_point")) : 0;
        mine.put("signed_today", true);
        mine.put("week_signin_count", week);
        mine.put("total_point", number(mine.get("total_point")) + point + award);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("week_signin_count", week);
        data.put("total_point", mine.get("total_point"));
        data.put("award_point", award);
        data.put("point_number", point);
        return data;
      }
    });

    server.on("popup_info", params -> {
      Map<String, Object> mine = popups.get(caller(params));
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("popup", mine == null ? 0 : mine.get("popup"));
      data.put("video_path", mine == null ? "" : mine.get("video_path"));
      data.put("card_info", mine == null ? new ArrayList<>() : mine.get("card_info"));
      return data;
    });

    server.on("query_activity", params -> {
      int location = number(params.get("location"));
      List<Map<String, Object>> found = new ArrayList<>();
      for (Map<String, Object> action : activities) {
        if (number(action.get("location")) == location) {
          Map<String, Object> row = new LinkedHashMap<>(action);
          row.remove("location");
          row.put("banner", base + action.get("banner"));
          found.add(row);
        }
      }
      return found;
    });

    server.on("ad_get", params -> {
      int type = number(params.get("ad_type"));
      List<Map<String, Object>> items = new ArrayList<>();
      for (Map<String, Object> ad : ads) {
        if (number(ad.get("ad_type")) == type) {
          Map<String, Object> item = new LinkedHashMap<>();
          item.put("ad_id", ad.get("ad_id"));
          item.put("image_url", base + ad.get("image_url"));
          String action = (String) ad.get("action_url");
          item.put("action_url", action.startsWith("/") ? base + action : action);
          items.add(item);
        }
      }
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("items", items);
      return data;
    });
    server.on("ad_view", params -> count(ads, params, "views"));
    server.on("ad_click", params -> count(ads, params, "clicks"));
  }

  /** The ad's views or clicks, counted up. */
  private static Object count(List<Map<String, Object>> ads, Map<String, Object> params, String what) throws BackendServer.Fault {
    for (Map<String, Object> ad : ads) {
      if (ad.get("ad_id").equals(params.get("ad_id")) && number(ad.get("ad_type")) == number(params.get("ad_type"))) {
        synchronized (ad) {
          ad.put(what, number(ad.get(what)) + 1);
        }
        return null;
      }
    }
    throw new BackendServer.Fault(CODE_NOT_FOUND, "广告不存在");
  }

  /** The teacher's fans and new fans counts, pushed as fans_count. */
  private static void pushFans(List<Map<String, Object>> follows, String teacher) {
    int fans = 0;
    int newFans = 0;
    synchronized (follows) {
      for (Map<String, Object> follow : follows) {
        if (teacher.equals(follow.get("teacher_id"))) {
          fans++;
          newFans += number(follow.get("is_new"));
        }
      }
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("new_count", newFans);
    body.put("fans_count", fans);
    MessageServices.push(teacher, "fans_count", body);
  }

  static boolean follows(List<Map<String, Object>> follows, String student, String teacher) {
    synchronized (follows) {
      for (Map<String, Object> follow : follows) {
        if (follow.get("student_id").equals(student) && follow.get("teacher_id").equals(teacher)) {
          return true;
        }
      }
    }
    return false;
  }

  /** A teacher's record as the app reads it, with the fans count and whether {@code viewer} follows. */
  static Map<String, Object> teacher(Map<String, Object> user, List<Map<String, Object>> follows, String viewer) {
    Map<String, Object> record = new LinkedHashMap<>(user);
    int fans = 0;
    synchronized (follows) {
      for (Map<String, Object> follow : follows) {
        fans += user.get("user_id").equals(follow.get("teacher_id")) ? 1 : 0;
      }
    }
    record.put("fans_count", fans);
    record.put("if_been_focus", follows(follows, viewer, (String) user.get("user_id")));
    return record;
  }

  private static Map<String, Object> fan(Map<String, Object> student, Map<String, Object> follow) {
    Map<String, Object> fan = new LinkedHashMap<>();
    for (String key : new String[] {"photo_path", "grade", "sex", "full_name", "area", "city"}) {
      if (student != null && student.containsKey(key)) {
        fan.put(key, student.get(key));
      }
    }
    fan.put("insert_time", follow.get("insert_time"));
    fan.put("flower_count", follow.get("flower_count"));
    fan.put("cost", follow.get("cost"));
    fan.put("is_new", follow.get("is_new"));
    return fan;
  }

  /**
   * A tutoring record as the app reads it, with the other side's ({@code who}) name and picture;
   * a field the record holds itself (the student's grade then) comes first; the grade's name from its id.
   */
  private static Map<String, Object> record(Map<String, Object> reply, Map<String, Object> who) {
    Map<String, Object> row = new LinkedHashMap<>();
    for (String key : new String[] {"rtc_id", "quizzer_id", "create_time", "flower", "praise", "cost", "title", "internship"}) {
      row.put(key, reply.get(key));
    }
    row.put("user_id", reply.get("teacher_id"));
    row.put("teacher_account", reply.get("teacher_id"));
    for (String key : new String[] {"photo_path", "sex", "full_name", "area", "grade_id", "grade"}) {
      if (reply.containsKey(key)) {
        row.put(key, reply.get(key));
      } else if (who != null && who.containsKey(key)) {
        row.put(key, who.get(key));
      }
    }
    return Services.named(row);
  }

  /** The sum of the costs of the records on the day (or in the month) of {@code of}. */
  private static int total(List<Map<String, Object>> records, Map<String, Object> of, boolean month) {
    String key = day(((Number) of.get("create_time")).longValue(), month);
    int sum = 0;
    for (Map<String, Object> record : records) {
      if (key.equals(day(((Number) record.get("create_time")).longValue(), month))) {
        sum += number(record.get("cost"));
      }
    }
    return sum;
  }

  private static String day(long time, boolean monthOnly) {
    Calendar calendar = Calendar.getInstance(CHINA);
    calendar.setTimeInMillis(time);
    return yearMonth(time) + (monthOnly ? "" : "-" + calendar.get(Calendar.DAY_OF_MONTH));
  }

  /** The month as the app names it: year, dash, month without a leading zero. */
  private static String yearMonth(long time) {
    Calendar calendar = Calendar.getInstance(CHINA);
    calendar.setTimeInMillis(time);
    return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
  }

  private static Map<String, Object> pointsOf(Map<String, Map<String, Object>> points, String user) {
    synchronized (points) {
      Map<String, Object> mine = points.get(user);
      if (mine == null) {
        mine = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
        mine.put("total_point", 0);
        mine.put("week_signin_count", 0);
        mine.put("signed_today", false);
        mine.put("today_free_count", 0);
        mine.put("point_per_signin", 5);
        mine.put("award_point", 10);
        points.put(user, mine);
      }
      return mine;
    }
  }

  private static <T> List<T> page(List<T> all, int start, int limit) {
    if (start >= all.size()) {
      return new ArrayList<>();
    }
    return new ArrayList<>(all.subList(start, Math.min(all.size(), start + (limit <= 0 ? all.size() : limit))));
  }

  private static boolean available(int presence) {
    return presence == 1 || presence == 3;
  }

  /** A plain one-colour PNG of this size. */
  private static byte[] png(int width, int height, Color color) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(color);
    graphics.fillRect(0, 0, width, height);
    graphics.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }
}
