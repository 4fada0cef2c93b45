// Stand-in for the backend's services of teacher certification (CERT), working on the BackendServer's in-memory state:
// the ID-number check, the certification upload (multipart: avatar, ID card, certificates), the school list, each
// teacher's check record (per-field pass or fail and the reason) and its changes, and the pages and training video of
// the duty guide served from the file URL. Check records are seeded from seed.json ("teacher_checks").
package com.midero.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class CertServices {
  static final int CODE_ID_CARD_INVALID = 301;
  static final int CODE_ID_CARD_TAKEN = 302;
  static final int CODE_MISSING_FILE = 303;
  static final int CODE_NO_CHECK_INFO = 304;
  static final int CODE_CHECKING = 305;
  static final int CODE_NO_USER = 202;

  /** Fields whose pass or fail the check record keeps, each beside its "_check" flag. */
  private static final String[] CHECKED_FIELDS = { "phase_id", "school_id", "subject_id", "photo_path",
      "certification_path", "id_card_num", "id_card_path", "work_year" };

  private static final Pattern ID_CARD = Pattern.compile("\\d{15}|\\d{17}[\\dXx]");
  private static final int[] ID_CARD_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
  private static final String ID_CARD_CHECK_CODES = "10X98765432";

  /** Paths under the file URL of the duty guide's pages, the exam page and the training video. */
  static final String[] GUIDE_PAGES = { "/hjlaoshi/teacher-auth-progress.html",
      "/hjlaoshi/teaching-request-and-comment-sys.html", "/hjlaoshi/income-description.html",
      "/hjlaoshi/common-problem.html", "/rtc/spread/pretest/locate.html" };
  static final String TRAINING_VIDEO = "/hjlaoshi/training-video.mp4";

  private CertServices() {
  }

  @SuppressWarnings("unchecked")
  static void register(final BackendServer server) {
    final Map<String, Map<String, Object>> checks = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
    Map<String, Object> seeded = (Map<String, Object>) server.seed.get("teacher_checks");
    if (seeded != null) {
      for (Map.Entry<String, Object> entry : seeded.entrySet()) {
        Map<String, Object> record = Services.named(new LinkedHashMap<>((Map<String, Object>) entry.getValue()));
        record.put("certification_path", new ArrayList<Object>((List<Object>) record.get("certification_path")));
        checks.put(entry.getKey(), record);
        // The seeded records' images, so that the app's image loads find them.
        server.putFile((String) record.get("photo_path"), png(0x90, 0xCA, 0xF9));
        server.putFile((String) record.get("id_card_path"), png(0xFF, 0xE0, 0x82));
        for (Object path : (List<Object>) record.get("certification_path")) {
          server.putFile((String) path, png(0xA5, 0xD6, 0xA7));
        }
      }
    }
    for (String page : GUIDE_PAGES) {
      server.putFile(page, ("<html><body><h1>" + page.substring(page.lastIndexOf('/') + 1) + "</h1></body></html>")
          .getBytes(StandardCharsets.UTF_8));
    }
    server.putFile(TRAINING_VIDEO, "training video".getBytes(StandardCharsets.UTF_8));

    server.on("check_id_card", params -> {
      checkIdCard(checks, userId(server, params), (String) params.get("id_card_number"));
      return null;
    });

    // A new application: the files and fields are stored as the check record, every field pending,
    // and the account's certification becomes pending (auth status 115, info check status 10).
    server.on("teacher_authentication", params -> {
      String userId = userId(server, params);
      Map<String, List<byte[]>> files = server.uploads.get();
      List<byte[]> certificates = files.get("certification");
      if (!files.containsKey("avatar") || !files.containsKey("id_card") || certificates == null
          || certificates.isEmpty() || certificates.size() > 3) {
        throw new BackendServer.Fault(CODE_MISSING_FILE, "请上传头像、身份证和1至3张资格证书");
      }
      String number = (String) params.get("id_card_num");
      checkIdCard(checks, userId, number);
      Map<String, Object> record = new LinkedHashMap<>();
      record.put("account", server.users.get(userId).get("account"));
      record.put("auth_status", 115);
      record.put("audit_status", 10);
      for (String key : new String[] { "phase_id", "phase", "subject_id", "subject", "school_id", "school",
          "area_id", "start_year", "work_year" }) {
        if (params.containsKey(key)) {
          record.put(key, params.get(key));
        }
      }
      record.put("id_card_num", number.toUpperCase());
      storeFiles(server, userId, record, files);
      for (String field : CHECKED_FIELDS) {
        record.put(field + "_check", false);
      }
      checks.put(userId, record);
      Map<String, Object> user = server.users.get(userId);
      user.put("auth_status", 115);
      user.put("info_check_status", 10);
      copyToUser(record, user);
      return null;
    });

    server.on("get_teacher_check_info", params -> {
      Map<String, Object> record = checks.get(userId(server, params));
      if (record == null) {
        throw new BackendServer.Fault(CODE_NO_CHECK_INFO, "没有认证信息");
      }
      return record;
    });

    // Changes to a check record: only the fields sent change, each going back to pending; the record
    // and the account then wait for a new check (auth status 100 becomes 115; info check status
    // below 30 becomes 10, else 40). No change is taken while a check is under way.
    server.on("rtc_teacher_auth_info", params -> {
      String userId = userId(server, params);
      Map<String, Object> record = checks.get(userId);
      if (record == null) {
        throw new BackendServer.Fault(CODE_NO_CHECK_INFO, "没有认证信息");
      }
      int audit = ((Number) record.get("audit_status")).intValue();
      if (audit == 10 || audit == 40) {
        throw new BackendServer.Fault(CODE_CHECKING, "认证信息审核中，不能修改");
      }
      if (params.containsKey("id_card_num")) {
        checkIdCard(checks, userId, (String) params.get("id_card_num"));
        record.put("id_card_num", ((String) params.get("id_card_num")).toUpperCase());
        record.put("id_card_num_check", false);
      }
      for (String key : new String[] { "phase_id", "subject_id", "school_id" }) {
        if (params.containsKey(key)) {
          record.put(key, params.get(key));
          record.put(key + "_check", false);
        }
      }
      if (params.containsKey("area_id")) {
        record.put("area_id", params.get("area_id"));
      }
      if (params.containsKey("start_year")) {
        record.put("start_year", params.get("start_year"));
        record.put("work_year_check", false);
      }
      Map<String, List<byte[]>> files = server.uploads.get();
      storeFiles(server, userId, record, files);
      if (files.containsKey("avatar")) {
        record.put("photo_path_check", false);
      }
      if (files.containsKey("id_card")) {
        record.put("id_card_path_check", false);
      }
      if (files.containsKey("certification")) {
        record.put("certification_path_check", false);
      }
      if (((Number) record.get("auth_status")).intValue() == 100) {
        record.put("auth_status", 115);
      }
      record.put("audit_status", audit < 30 ? 10 : 40);
      record.remove("audit_reason");
      Map<String, Object> user = server.users.get(userId);
      user.put("auth_status", record.get("auth_status"));
      user.put("info_check_status", record.get("audit_status"));
      user.remove("info_check_reason");
      copyToUser(record, user);
      return null;
    });
  }

  @SuppressWarnings("unchecked")
  private static String userId(BackendServer server, Map<String, Object> params) throws BackendServer.Fault {
    Object common = params.get("common");
    Object id = common instanceof Map ? ((Map<String, Object>) common).get("user_id") : null;
    if (id == null || !server.users.containsKey(id)) {
      throw new BackendServer.Fault(CODE_NO_USER, "用户不存在");
    }
    return (String) id;
  }

  /** The number's form (15 digits, or 17 and a check code), and that no other account's record holds it. */
  private static void checkIdCard(Map<String, Map<String, Object>> checks, String userId, String number)
      throws BackendServer.Fault {
    if (number == null || !ID_CARD.matcher(number).matches() || !checkCodeMatches(number)) {
      throw new BackendServer.Fault(CODE_ID_CARD_INVALID, "身份证号格式不正确");
    }
    synchronized (checks) {
      for (Map.Entry<String, Map<String, Object>> entry : checks.entrySet()) {
        if (!entry.getKey().equals(userId) && number.equalsIgnoreCase((String) entry.getValue().get("id_card_num"))) {
          throw new BackendServer.Fault(CODE_ID_CARD_TAKEN, "该身份证号已被其他账号使用");
        }
      }
    }
  }

  private static boolean checkCodeMatches(String number) {
    if (number.length() == 15) {
      return true;
    }
    int sum = 0;
    for (int i = 0; i < 17; i++) {
      sum += (number.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
    }
    return Character.toUpperCase(number.charAt(17)) == ID_CARD_CHECK_CODES.charAt(sum % 11);
  }

  /** Keeps the uploaded files on the file server, their paths on the record. */
  private static void storeFiles(BackendServer server, String userId, Map<String, Object> record,
      Map<String, List<byte[]>> files) {
    String dir = "/upload/" + userId.substring(0, userId.indexOf('@')) + "/" + System.nanoTime() + "/";
    if (files.containsKey("avatar")) {
      server.putFile(dir + "avatar.jpg", files.get("avatar").get(0));
      record.put("photo_path", dir + "avatar.jpg");
    }
    if (files.containsKey("id_card")) {
      server.putFile(dir + "id_card.jpg", files.get("id_card").get(0));
      record.put("id_card_path", dir + "id_card.jpg");
    }
    if (files.containsKey("certification")) {
      List<String> paths = new ArrayList<>();
      for (byte[] certificate : files.get("certification")) {
        String path = dir + "certification_" + (paths.size() + 1) + ".jpg";
        server.putFile(path, certificate);
        paths.add(path);
      }
      record.put("certification_path", paths);
    }
  }

  /** The check record's names follow its ids; the account's record shows the teaching fields of its check record. */
  private static void copyToUser(Map<String, Object> record, Map<String, Object> user) {
    Services.named(record);
    for (String key : new String[] { "phase_id", "subject_id", "school_id", "work_year", "photo_path" }) {
      if (record.containsKey(key)) {
        user.put(key, record.get(key));
      }
    }
    if (record.containsKey("school")) {
      user.put("school_name", record.get("school"));
    }
    Services.named(user);
  }

  /** An 8 by 8 PNG of one colour. */
  static byte[] png(int r, int g, int b) {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < 8; y++) {
      raw.write(0);
      for (int x = 0; x < 8; x++) {
        raw.write(r);
        raw.write(g);
        raw.write(b);
      }
    }
    Deflater deflater = new Deflater();
    deflater.setInput(raw.toByteArray());
    deflater.finish();
    byte[] buffer = new byte[1024];
    int length = deflater.deflate(buffer);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
    chunk(out, "IHDR", new byte[] { 0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0 });
    byte[] idat = new byte[length];
    System.arraycopy(buffer, 0, idat, 0, length);
    chunk(out, "IDAT", idat);
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
    byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
    writeInt(out, data.length);
    out.write(typeBytes, 0, 4);
    out.write(data, 0, data.length);
    CRC32 crc = new CRC32();
    crc.update(typeBytes);
    crc.update(data);
    writeInt(out, (int) crc.getValue());
  }

  private static void writeInt(ByteArrayOutputStream out, int value) {
    out.write(value >>> 24);
    out.write(value >>> 16);
    out.write(value >>> 8);
    out.write(value);
  }
}
