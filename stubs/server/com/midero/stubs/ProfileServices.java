// Stand-in for the backend's services of the personal centre, profile, feedback and pictures (PROFILE), working on the BackendServer's in-memory state.
// The schools, the earlier feedback records, the pictures and the web pages come from seed.json
// ("schools", "profiles", "feedback", "pictures", "pages"); uploaded avatars are served from the file URL.
package com.midero.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ProfileServices {
  static final String AVATAR_PATH = "/upload/avatar/";
  static final String FEEDBACK_LOG_PATH = "/upload/feedback/";
  static final int CODE_BAD_PARAM = 203;
  /** What rtc_update_user_info may change, by the name the app sends (and the record keeps). */
  private static final String[] EDITABLE = {"full_name", "last_name", "sex", "qq", "email", "parent_phone",
      "parent_email", "phase_id", "grade_id", "city_id", "school_id"};

  private ProfileServices() {
  }

  @SuppressWarnings("unchecked")
  static void register(final BackendServer server) {
    final Map<String, Object> seed = server.seed;
    final List<Map<String, Object>> schools = seed.get("schools") == null ? new ArrayList<Map<String, Object>>()
        : (List<Map<String, Object>>) seed.get("schools");
    // Each user's feedback records, oldest first.
    final Map<String, List<Map<String, Object>>> feedback = new ConcurrentHashMap<>();
    Map<String, List<Map<String, Object>>> seededFeedback = (Map<String, List<Map<String, Object>>>) seed.get("feedback");
    if (seededFeedback != null) {
      for (Map.Entry<String, List<Map<String, Object>>> entry : seededFeedback.entrySet()) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> record : entry.getValue()) {
          records.add(new LinkedHashMap<>(record));
        }
        feedback.put(entry.getKey(), records);
      }
    }
    Map<String, String> pages = (Map<String, String>) seed.get("pages");
    if (pages != null) {
      for (Map.Entry<String, String> page : pages.entrySet()) {
        server.putFile(page.getKey(), page.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
    List<String> pictures = (List<String>) seed.get("pictures");
    if (pictures != null) {
      for (String picture : pictures) {
        server.putFile(picture, png(picture.hashCode()));
      }
    }

    // The personal-centre part of the seeded users' records (avatar, introduction).
    Map<String, Map<String, Object>> profiles = (Map<String, Map<String, Object>>) seed.get("profiles");
    if (profiles != null) {
      for (Map.Entry<String, Map<String, Object>> profile : profiles.entrySet()) {
        if (server.users.get(profile.getKey()) != null) {
          server.users.get(profile.getKey()).putAll(profile.getValue());
        }
      }
    }

    server.on("get_school_list", params -> {
      Object areaId = params.get("area_id");
      Object orgType = params.get("org_type");
      List<Map<String, Object>> found = new ArrayList<>();
      for (Map<String, Object> school : schools) {
        if (school.get("area_id").equals(areaId) && (orgType == null || orgType.equals(school.get("org_type")))) {
          found.add(school);
        }
      }
      return found;
    });

    server.on("rtc_update_user_info", params -> {
      Map<String, Object> user = user(server, params);
      for (String key : EDITABLE) {
        if (params.containsKey(key)) {
          user.put(key, params.get(key));
        }
      }
      if (params.containsKey("school_id")) {
        for (Map<String, Object> school : schools) {
          if (school.get("school_id").equals(params.get("school_id"))) {
            user.put("school_name", school.get("school_name"));
          }
        }
      }
      if (params.containsKey("teacher_feature")) {
        user.put("teaching_feature", params.get("teacher_feature"));
      }
      return Services.named(user);
    });

    server.on("rtc_upload_avatar", params -> {
      Map<String, Object> user = user(server, params);
      byte[] image = upload(server);
      if (image == null || image.length == 0) {
        throw new BackendServer.Fault(CODE_BAD_PARAM, "没有图片");
      }
      String path = AVATAR_PATH + ((String) user.get("user_id")).replace("@", "_") + "-" + System.nanoTime() + ".jpg";
      server.putFile(path, image);
      user.put("photo_path", path);
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("photo_path", path);
      return data;
    });

    server.on("rtc_get_feed_back", params -> {
      String userId = userId(params);
      List<Map<String, Object>> records = feedback.get(userId);
      long before = params.get("stime") == null ? 0 : ((Number) params.get("stime")).longValue();
      int limit = params.get("limit") == null ? 20 : ((Number) params.get("limit")).intValue();
      // Newest first, those before stime when it is given.
      List<Map<String, Object>> page = new ArrayList<>();
      if (records != null) {
        for (int i = records.size() - 1; i >= 0 && page.size() < limit; i--) {
          Map<String, Object> record = records.get(i);
          if (before == 0 || ((Number) record.get("insert_time")).longValue() < before) {
            page.add(record);
          }
        }
      }
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("list", page);
      return data;
    });

    server.on("rtc_add_feed_back", params -> {
      Map<String, Object> user = user(server, params);
      String text = (String) params.get("text");
      if (text == null || text.trim().isEmpty()) {
        throw new BackendServer.Fault(CODE_BAD_PARAM, "内容为空");
      }
      List<Map<String, Object>> records = feedback.computeIfAbsent((String) user.get("user_id"),
          id -> new ArrayList<Map<String, Object>>());
      Map<String, Object> record = new LinkedHashMap<>();
      record.put("id", "fb" + System.nanoTime());
      record.put("text", text);
      record.put("type", params.get("type"));
      record.put("identity", user.get("identity"));
      record.put("insert_time", System.currentTimeMillis());
      byte[] logs = upload(server);
      if (logs != null) {
        String path = FEEDBACK_LOG_PATH + record.get("id") + ".zip";
        server.putFile(path, logs);
        record.put("log_path", path);
      }
      records.add(record);
      return record;
    });
  }

  /** A small one-colour PNG, its colour drawn from {@code seed}. */
  static byte[] png(int seed) {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 48; y++) {
        image.setRGB(x, y, seed & 0xffffff);
      }
    }
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    try {
      javax.imageio.ImageIO.write(image, "png", out);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  @SuppressWarnings("unchecked")
  static String userId(Map<String, Object> params) {
    Object common = params.get("common");
    return common instanceof Map ? (String) ((Map<String, Object>) common).get("user_id") : null;
  }

  /** The record of the user the request names (user_id, else the common part's). */
  static Map<String, Object> user(BackendServer server, Map<String, Object> params) throws BackendServer.Fault {
    Object id = params.get("user_id") != null ? params.get("user_id") : userId(params);
    Map<String, Object> user = id == null ? null : server.users.get(id);
    if (user == null) {
      throw new BackendServer.Fault(Services.CODE_NO_USER, "用户不存在");
    }
    return user;
  }

  /** The file the app sends as its request's _APP_REQUEST_FILE part, or null. */
  private static byte[] upload(BackendServer server) {
    java.util.List<byte[]> files = server.uploads.get().get("_APP_REQUEST_FILE");
    return files == null ? null : files.get(0);
  }
}
