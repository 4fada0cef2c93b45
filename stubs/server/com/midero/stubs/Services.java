// Stand-in for the backend's services: one handler for each serviceId that the built app sends,
// working on the BackendServer's in-memory state.
package com.midero.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Services {
  static final String UPDATE_PATH = "/client/hjlaoshi_update/";
  static final int CODE_LOGIN_FAILED = 201;
  static final int CODE_NO_USER = 202;
  /** Each id a record carries, the table of seed.json's "names" that names it, and the keys the name goes to. */
  private static final String[][] NAMED = { { "phase_id", "phases", "phase" }, { "grade_id", "grades", "grade" },
      { "subject_id", "subjects", "subject" }, { "city_id", "cities", "area", "city" } };
  /**
   * The names by id of phases, grades and subjects (as the app's pickers give them) and of cities
   * (as its bundled area table gives them), from seed.json's "names".
   */
  private static Map<String, Map<String, String>> names = new HashMap<>();

  private Services() {
  }

  @SuppressWarnings("unchecked")
  static void register(BackendServer server) {
    names = (Map<String, Map<String, String>>) server.seed.getOrDefault("names", new HashMap<>());
    Map<String, Object> update = (Map<String, Object>) server.seed.get("update");
    if (update != null) {
      publishUpdate(server, (String) update.get("name"), (String) update.get("versionName"),
          (Integer) update.get("versionCode"), (Integer) update.get("optionalVersionCode"),
          (Integer) update.get("forceVersionCode"), (String) update.get("title"), (List<String>) update.get("items"));
    }
    registerAccounts(server, (List<Map<String, Object>>) server.seed.get("users"));
    AccountServices.register(server);
    ProfileServices.register(server);
    CertServices.register(server);
    TeacherServices.register(server);
    MessageServices.register(server);
    BuyServices.register(server);
    TutorServices.register(server);
    LiveServices.register(server);
    ReserveServices.register(server);
    KnowledgeShareServices.register(server);
  }

  /**
   * Log-in and the user's record. Each seeded user holds its record as the app reads it (UserInfo's
   * JSON names) and, beside it, its password; the password is never answered.
   */
  @SuppressWarnings("unchecked")
  private static void registerAccounts(BackendServer server, List<Map<String, Object>> seeded) {
    final Map<String, Map<String, Object>> users = server.users;
    final Map<String, String> passwords = server.passwords;
    final Map<String, Map<String, Object>> unread = server.unread;
    users.clear();
    passwords.clear();
    unread.clear();
    for (Map<String, Object> user : seeded == null ? new ArrayList<Map<String, Object>>() : seeded) {
      Map<String, Object> record = new LinkedHashMap<>(user);
      String id = (String) record.get("user_id");
      passwords.put(id, (String) record.remove("password"));
      unread.put(id, new HashMap<String, Object>((Map<String, Object>) record.remove("unread")));
      users.put(id, named(record));
    }
    server.on("auth_userLogin", params -> {
      // The app's own log-in (types 0 and 1) names the account by phone or e-mail; the others by
      // the third party's id.
      boolean own = params.containsKey("account");
      Object account = own ? params.get("account") : params.get("third_party_id");
      for (Map<String, Object> user : users.values()) {
        boolean match = own ? account.equals(user.get("mobile_phone")) || account.equals(user.get("email"))
            : account != null && account.equals(user.get("open_id"));
        if (match) {
          if (!passwords.get(user.get("user_id")).equals(params.get("password"))) {
            throw new BackendServer.Fault(CODE_LOGIN_FAILED, "账号或密码错误");
          }
          return user;
        }
      }
      if (!own) {
        // A third-party account not signed up yet: the app then completes its sign-up.
        throw new BackendServer.Fault(CODE_NO_USER, "用户不存在");
      }
      throw new BackendServer.Fault(CODE_LOGIN_FAILED, "账号或密码错误");
    });
    server.on("user_info", params -> {
      Map<String, Object> user = users.get(params.get("user_id"));
      if (user == null) {
        throw new BackendServer.Fault(CODE_NO_USER, "用户不存在");
      }
      return user;
    });
  }

  /** Publishes the update XML that VersionManager reads, and the package file that it names. */
  static void publishUpdate(BackendServer server, String name, String versionName, int versionCode,
      int optionalVersionCode, int forceVersionCode, String title, List<String> items) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
    xml.append("  <Name>").append(name).append("</Name>\n");
    xml.append("  <VersionName>").append(versionName).append("</VersionName>\n");
    xml.append("  <VersionCode>").append(versionCode).append("</VersionCode>\n");
    xml.append("  <OptionalVersionCode>").append(optionalVersionCode).append("</OptionalVersionCode>\n");
    xml.append("  <ForceVersionCode>").append(forceVersionCode).append("</ForceVersionCode>\n");
    xml.append("  <Title>").append(title).append("</Title>\n");
    for (String item : items) {
      xml.append("  <Item>").append(item).append("</Item>\n");
    }
    xml.append("</update>\n");
    server.putFile(UPDATE_PATH + "uplus_update_android.xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    server.putFile(UPDATE_PATH + name, ("package " + name + " " + versionName).getBytes(StandardCharsets.UTF_8));
  }

  /** The record with the names of the phase, grade, subject and city ids it carries, from the names table. */
  static Map<String, Object> named(Map<String, Object> record) {
    for (String[] kind : NAMED) {
      Map<String, String> table = names.get(kind[1]);
      for (int i = 2; i < kind.length && record.containsKey(kind[0]); i++) {
        record.put(kind[i], table == null ? null : table.get(String.valueOf(record.get(kind[0]))));
      }
    }
    return record;
  }

  /** A number the app sends as a JSON number or a string; 0 when absent. */
  static int number(Object value) {
    return value instanceof Number ? ((Number) value).intValue() : value instanceof String ? Integer.parseInt((String) value) : 0;
  }

  /** A seeded list of records as mutable, thread-safe copies, so a reset gives the seed back. */
  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> copyList(Object seeded) {
    List<Map<String, Object>> copy = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    if (seeded != null) {
      for (Map<String, Object> item : (List<Map<String, Object>>) seeded) {
        copy.add(Collections.synchronizedMap(new LinkedHashMap<>(item)));
      }
    }
    return copy;
  }

  /** The caller's user id from the request's "common" part; refused when nobody is logged in. */
  @SuppressWarnings("unchecked")
  static String caller(Map<String, Object> params) throws BackendServer.Fault {
    Object common = params.get("common");
    String id = common instanceof Map ? (String) ((Map<String, Object>) common).get("user_id") : null;
    if (id == null || id.isEmpty()) {
      throw new BackendServer.Fault(302, "未登录");
    }
    return id;
  }

  /** Seeded records by key as mutable, thread-safe copies. */
  @SuppressWarnings("unchecked")
  static Map<String, Map<String, Object>> copyMap(Object seeded) {
    Map<String, Map<String, Object>> copy = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
    if (seeded != null) {
      for (Map.Entry<String, Object> entry : ((Map<String, Object>) seeded).entrySet()) {
        copy.put(entry.getKey(), Collections.synchronizedMap(new LinkedHashMap<>((Map<String, Object>) entry.getValue())));
      }
    }
    return copy;
  }
}
