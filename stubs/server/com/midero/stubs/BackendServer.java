// Stand-in for the app's HTTP backend and its file server, for the tests and the start command.
// Every request of the app is a POST to one URL with form fields serviceId and param (JSON:
// {"headers":{"paramters":{...,"common":{...}}}}); replies carry _APP_RESULT_OPT_CODE (110 =
// success), _APP_RESULT_OPT_DESC, _APP_RESULT_OPT_DATA and _APP_RESULT_COUNT. GET requests are
// answered from the file store (update XML, APK, pages). State is kept in memory, seeded from
// seed.json beside this file.
package com.midero.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
  public static final int CODE_SUCCESS = 110;

  /** Answers one serviceId; returns the data, or throws Fault for an error reply. */
  public interface Handler {
    Object handle(Map<String, Object> params) throws Fault;
  }

  public static class Fault extends Exception {
    final int code;

    public Fault(int code, String desc) {
      super(desc);
      this.code = code;
    }
  }

  private static BackendServer shared;

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer http;
  private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
  final Map<String, Object> seed;
  /** The accounts' records as the app reads them (UserInfo's JSON names), by user id. */
  final Map<String, Map<String, Object>> users = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
  /** Each account's password, by user id; never answered. */
  final Map<String, String> passwords = new ConcurrentHashMap<>();
  /** Each account's unread counts by business point, by user id. */
  final Map<String, Map<String, Object>> unread = new ConcurrentHashMap<>();
  /** The file parts of the multipart request being answered (part name to contents, in order). */
  final ThreadLocal<Map<String, List<byte[]>>> uploads = new ThreadLocal<>();

  private BackendServer() throws IOException {
    InputStream in = BackendServer.class.getResourceAsStream("seed.json");
    @SuppressWarnings("unchecked")
    Map<String, Object> data = in == null ? new HashMap<String, Object>() : mapper.readValue(in, Map.class);
    seed = data;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", this::serve);
    http.start();
    Services.register(this);
  }

  /**
   * The one server of this JVM, started on a free loopback port at the first call, with the XMPP
   * stand-in (stubs/xmpp/up.sh: prosody on 127.0.0.1:5222, its accounts the seeded users).
   */
  public static synchronized BackendServer get() throws IOException {
    if (shared == null) {
      try {
        Process xmpp = new ProcessBuilder("bash", "stubs/xmpp/up.sh").inheritIO().start();
        if (xmpp.waitFor() != 0) {
          throw new IOException("the XMPP stand-in did not start");
        }
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      shared = new BackendServer();
    }
    return shared;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /** Back to the seeded state: the files and services' records as seed.json gives them. */
  public void reset() {
    files.clear();
    handlers.clear();
    served.clear();
    Services.register(this);
  }

  /** Publishes an update XML with these version codes, for the seeded package. */
  @SuppressWarnings("unchecked")
  public void publishUpdate(int versionCode, int optionalVersionCode, int forceVersionCode) {
    Map<String, Object> update = (Map<String, Object>) seed.get("update");
    Services.publishUpdate(this, (String) update.get("name"), versionCode + ".0", versionCode, optionalVersionCode,
        forceVersionCode, (String) update.get("title"), (List<String>) update.get("items"));
  }

  public void on(String serviceId, Handler handler) {
    handlers.put(serviceId, handler);
  }

  /** The handler registered so far for {@code serviceId}, or null. */
  Handler handler(String serviceId) {
    return handlers.get(serviceId);
  }

  public void putFile(String path, byte[] content) {
    files.put(path, content);
  }

  /** Paths of the GET requests and serviceIds of the POST requests answered, in order. */
  public List<String> served() {
    return served;
  }

  private void serve(HttpExchange exchange) throws IOException {
    try {
      if ("GET".equals(exchange.getRequestMethod())) {
        String path = exchange.getRequestURI().getPath();
        served.add(path);
        byte[] content = files.get(path);
        send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
        return;
      }
      Map<String, List<byte[]>> parts = new LinkedHashMap<>();
      Map<String, String> form = parseForm(exchange, parts);
      uploads.set(parts);
      String serviceId = form.get("serviceId");
      served.add(serviceId);
      send(exchange, 200, mapper.writeValueAsBytes(answer(serviceId, form.get("param"))));
    } catch (RuntimeException e) {
      e.printStackTrace();
      send(exchange, 500, new byte[0]);
    }
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> answer(String serviceId, String param) throws IOException {
    Map<String, Object> reply = new LinkedHashMap<>();
    Handler handler = serviceId == null ? null : handlers.get(serviceId);
    if (handler == null) {
      System.err.println("BackendServer: no handler for serviceId " + serviceId);
      reply.put("_APP_RESULT_OPT_CODE", 404);
      reply.put("_APP_RESULT_OPT_DESC", "unknown service " + serviceId);
      return reply;
    }
    Map<String, Object> params = new HashMap<>();
    if (param != null && !param.isEmpty()) {
      Map<String, Object> entity = mapper.readValue(param, Map.class);
      Object headers = entity.get("headers");
      if (headers instanceof Map && ((Map<String, Object>) headers).get("paramters") instanceof Map) {
        params = (Map<String, Object>) ((Map<String, Object>) headers).get("paramters");
      }
    }
    try {
      Object data = handler.handle(params);
      reply.put("_APP_RESULT_OPT_CODE", CODE_SUCCESS);
      reply.put("_APP_RESULT_OPT_DESC", "success");
      if (data != null) {
        reply.put("_APP_RESULT_OPT_DATA", data);
        if (data instanceof List) {
          reply.put("_APP_RESULT_COUNT", ((List<?>) data).size());
        }
      }
    } catch (Fault fault) {
      reply.put("_APP_RESULT_OPT_CODE", fault.code);
      reply.put("_APP_RESULT_OPT_DESC", fault.getMessage());
    }
    return reply;
  }

  /** Form fields of a url-encoded body, or the text parts of a multipart one (its file parts go to {@code files}). */
  private static Map<String, String> parseForm(HttpExchange exchange, Map<String, List<byte[]>> files) throws IOException {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
    Map<String, String> form = new HashMap<>();
    if (type != null && type.startsWith("multipart/")) {
      // The boundary parameter may be followed by others (charset).
      String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
      for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
        int split = part.indexOf("\r\n\r\n");
        int nameAt = part.indexOf("name=\"");
        if (split < 0 || nameAt < 0) {
          continue;
        }
        String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
        String value = part.substring(split + 4, part.lastIndexOf("\r\n"));
        if (part.substring(0, split).contains("filename=")) {
          files.computeIfAbsent(name, k -> new ArrayList<byte[]>()).add(value.getBytes(StandardCharsets.ISO_8859_1));
          continue;
        }
        form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
      }
      return form;
    }
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static void send(HttpExchange exchange, int status, byte[] content) throws IOException {
    exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
    OutputStream out = exchange.getResponseBody();
    out.write(content);
    out.close();
  }
}
