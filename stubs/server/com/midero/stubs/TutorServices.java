// Stand-in for the backend's services of the one-to-one tutoring call and its recording (TUTOR), working on the BackendServer's in-memory state.
// The calls themselves are set up by RtcBroker (the XMPP side), whose sessions give query_rtc the
// durations; ratings, reports, whiteboard photos and the teacher's uploaded recordings are kept here.
package com.midero.stubs;

import static com.midero.stubs.Services.caller;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TutorServices {
  static final int CODE_NOT_FOUND = 301;
  static final int CODE_NOT_ALLOWED = 302;
  /** The joined recording does not match its md5: the client makes its zip again. */
  static final int CODE_MD5_MISMATCH = 92;

  /** Ratings (evaluate_to) and reports (inform_student) by session id. */
  static final Map<String, Map<String, Object>> evaluations = Collections.synchronizedMap(new LinkedHashMap<>());
  static final Map<String, Map<String, Object>> reports = Collections.synchronizedMap(new LinkedHashMap<>());
  /** The recordings' bytes received so far, and the joined files, by session id. */
  static final Map<String, ByteArrayOutputStream> uploading = Collections.synchronizedMap(new LinkedHashMap<>());
  static final Map<String, byte[]> recordings = Collections.synchronizedMap(new LinkedHashMap<>());

  private TutorServices() {
  }

  static void register(BackendServer server) {
    evaluations.clear();
    reports.clear();
    uploading.clear();
    recordings.clear();
    RtcBroker.start(server);

    // The call's length in seconds, from connected to hung up, for either of its peers.
    server.on("query_rtc", params -> {
      RtcBroker.Session session = session(params.get("rtc_id"), caller(params));
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("duration", session.seconds());
      data.put("lesson_toatal_duration", session.seconds());
      data.put("has_course", false);
      return data;
    });

    // The student's stars and flowers for the call, once; the flowers go to the teacher.
    server.on("evaluate_to", params -> {
      String me = caller(params);
      RtcBroker.Session session = session(params.get("history_id"), me);
      if (!me.equals(session.student)) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "只有学生可以评价");
      }
      if (evaluations.containsKey(session.id)) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "已经评价过了");
      }
      Map<String, Object> evaluation = new LinkedHashMap<>();
      evaluation.put("evaluate", number(params.get("evaluate")));
      evaluation.put("flower_count", number(params.get("flower_count")));
      evaluations.put(session.id, evaluation);
      Map<String, Object> teacher = server.users.get(session.teacher);
      if (teacher != null) {
        teacher.put("total_flowers", number(teacher.get("total_flowers")) + number(params.get("flower_count")));
        teacher.put("month_flowers", number(teacher.get("month_flowers")) + number(params.get("flower_count")));
      }
      return null;
    });

    // The teacher's report of the student of a call, with its reason.
    server.on("inform_student", params -> {
      String me = caller(params);
      RtcBroker.Session session = session(params.get("rtc_id"), me);
      if (!me.equals(session.teacher)) {
        throw new BackendServer.Fault(CODE_NOT_ALLOWED, "只有老师可以举报");
      }
      Map<String, Object> report = new LinkedHashMap<>();
      report.put("student_id", session.student);
      report.put("reason", number(params.get("reason")));
      report.put("buss_type", number(params.get("buss_type")));
      reports.put(session.id, report);
      return null;
    });

    // A whiteboard photo of a call (business_id the session): kept on the file server, its path answered.
    server.on("upload_file", params -> {
      String me = caller(params);
      RtcBroker.Session session = session(params.get("business_id"), me);
      List<byte[]> files = server.uploads.get().get("_APP_REQUEST_FILE");
      if (files == null || files.isEmpty()) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "没有文件");
      }
      List<String> paths = new ArrayList<>();
      for (byte[] file : files) {
        String path = "/tutor/" + session.id + "/picture_" + System.nanoTime() + ".png";
        server.putFile(path, file);
        paths.add(path);
      }
      return paths;
    });

    // How much of a recording the server holds: status 0 none, 1 part, 10 all.
    server.on("upload_rtc_query", params -> {
      String id = recordingOf(params);
      Map<String, Object> data = new LinkedHashMap<>();
      if (recordings.containsKey(id)) {
        data.put("upload_status", 10);
        data.put("length", recordings.get(id).length);
      } else {
        ByteArrayOutputStream held = uploading.get(id);
        data.put("upload_status", held == null || held.size() == 0 ? 0 : 1);
        data.put("length", held == null ? 0 : held.size());
      }
      return data;
    });

    // One chunk of a recording at its offset; the last one joins them and checks the md5.
    server.on("upload_rtc", params -> {
      String id = recordingOf(params);
      List<byte[]> files = server.uploads.get().get("_APP_REQUEST_FILE");
      if (files == null || files.isEmpty()) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "没有文件");
      }
      long offset = number(params.get("offset"));
      long size = number(params.get("file_size"));
      Map<String, Object> data = new LinkedHashMap<>();
      ByteArrayOutputStream held = uploading.computeIfAbsent(id, k -> new ByteArrayOutputStream());
      synchronized (held) {
        if (offset == held.size()) {
          held.write(files.get(0), 0, files.get(0).length);
        }
        data.put("uploaded_length", held.size());
        if (held.size() < size) {
          data.put("upload_status", 1);
          return data;
        }
        byte[] joined = held.toByteArray();
        uploading.remove(id);
        if (joined.length != size || !md5(joined).equalsIgnoreCase(String.valueOf(params.get("md5")))) {
          throw new BackendServer.Fault(CODE_MD5_MISMATCH, "md5校验失败");
        }
        recordings.put(id, joined);
        server.putFile("/tutor/" + id + "/record.zip", joined);
        data.put("upload_status", 10);
        data.put("replayer_link", "/tutor/replay.html?rtc_id=" + id);
        return data;
      }
    });
  }

  /** The session of a call the caller took part in. */
  private static RtcBroker.Session session(Object id, String me) throws BackendServer.Fault {
    RtcBroker broker = RtcBroker.get();
    RtcBroker.Session session = broker == null ? null : broker.session(id == null ? null : String.valueOf(id));
    if (session == null) {
      throw new BackendServer.Fault(CODE_NOT_FOUND, "通话不存在");
    }
    if (!me.equals(session.student) && !me.equals(session.teacher)) {
      throw new BackendServer.Fault(CODE_NOT_ALLOWED, "不是这次通话的用户");
    }
    return session;
  }

  /** The session whose recording the caller, its teacher, uploads. */
  private static String recordingOf(Map<String, Object> params) throws BackendServer.Fault {
    String me = caller(params);
    RtcBroker.Session session = session(params.get("rtc_id"), me);
    if (!me.equals(session.teacher)) {
      throw new BackendServer.Fault(CODE_NOT_ALLOWED, "只有老师上传录制");
    }
    return session.id;
  }

  private static long number(Object value) {
    return value instanceof Number ? ((Number) value).longValue() : value instanceof String ? Long.parseLong((String) value) : 0;
  }

  private static String md5(byte[] content) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
