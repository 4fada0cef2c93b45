// Stand-in for the backend's services of registration, phone binding and password reset (ACCOUNT), working on the BackendServer's in-memory state.
// It also stands for the SMS gateway: a verification code "sent" to a phone is written to this
// stand-in's log (standard output), where a user of the start command reads it; tests ask sentCode.
// Accounts registered here, and passwords reset here, are set in the XMPP stand-in too (prosodyctl);
// account changes and deletions of the older settings screens stay on this backend.
package com.midero.stubs;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServices {
  static final int CODE_BAD_AUTH_CODE = 210;
  static final int CODE_ACCOUNT_EXISTS = 211;
  /** The password a completed third-party sign-up gets; the app logs it in with this one. */
  static final String THIRD_PARTY_PASSWORD = "111111";

  /** The last code sent to each account for each use (code_type), by account + "/" + code_type. */
  private static final Map<String, String> codes = new ConcurrentHashMap<>();
  private static final SecureRandom random = new SecureRandom();

  private AccountServices() {
  }

  /** The last verification code the SMS gateway sent to {@code account} for any use, or null. */
  public static String sentCode(String account) {
    return codes.get(account);
  }

  static void register(BackendServer server) {
    final Map<String, Map<String, Object>> users = server.users;
    final Map<String, String> passwords = server.passwords;
    codes.clear();
    registerAccountChanges(server);
    // code_type: 0 registration, 1 password reset, 2 a phone checked during a third-party sign-up,
    // 6 binding a phone to the logged-in account.
    server.on("send_auth_code", params -> {
      String account = (String) params.get("account");
      int type = toInt(params.get("code_type"));
      if (account == null || account.isEmpty()) {
        throw new BackendServer.Fault(CODE_BAD_AUTH_CODE, "手机号不能为空");
      }
      if (type == 1 && findByAccount(users, account) == null) {
        throw new BackendServer.Fault(Services.CODE_NO_USER, "用户不存在");
      }
      String code = String.format("%06d", random.nextInt(1000000));
      codes.put(account + "/" + type, code);
      codes.put(account, code);
      System.out.println("SMS gateway stand-in: to " + account + ": verification code " + code);
      return null;
    });
    server.on("check_auth_code", params -> {
      checkCode((String) params.get("account"), toInt(params.get("code_type")), params.get("code_value"));
      return null;
    });
    server.on("user_register", params -> {
      int accountType = toInt(params.get("account_type"));
      boolean thirdParty = accountType > 1;
      String account = (String) params.get(thirdParty ? "third_party_id" : "account");
      String phone = (String) params.get("mobile_phone");
      if (account == null || account.isEmpty()) {
        throw new BackendServer.Fault(CODE_ACCOUNT_EXISTS, "账号不能为空");
      }
      if (accountType == 1) {
        checkCode(account, 0, params.get("auth_code"));
      } else if (thirdParty && phone != null) {
        checkCode(phone, 2, params.get("auth_code"));
      }
      for (Map<String, Object> user : users.values()) {
        if (thirdParty ? account.equals(user.get("open_id"))
            : account.equals(user.get("mobile_phone")) || account.equals(user.get("email"))) {
          throw new BackendServer.Fault(CODE_ACCOUNT_EXISTS, "该账号已注册");
        }
        if (phone != null && phone.equals(user.get("mobile_phone"))) {
          throw new BackendServer.Fault(CODE_ACCOUNT_EXISTS, "该手机号已注册");
        }
      }
      int identity = toInt(params.get("identity"));
      Map<String, Object> user = new LinkedHashMap<>();
      user.put("user_id", newUserId(users, identity == 0 ? "s" : "t"));
      user.put("identity", identity);
      user.put("full_name", params.get("full_name"));
      if (thirdParty) {
        user.put("open_id", account);
        user.put("account_type", accountType);
      }
      if (accountType == 1) {
        user.put("mobile_phone", account);
      } else if (phone != null) {
        user.put("mobile_phone", phone);
      }
      if (accountType == 0) {
        user.put("email", account);
      }
      if (params.containsKey("sex")) {
        user.put("sex", params.get("sex"));
      }
      if (identity == 0) {
        user.put("phase_id", params.get("phase_id"));
        user.put("grade_id", params.get("grade_id"));
      } else {
        user.put("last_name", params.get("last_name"));
      }
      user.put("account_status", 1);
      String password = thirdParty ? THIRD_PARTY_PASSWORD : (String) params.get("password");
      String id = (String) user.get("user_id");
      registerXmpp(id, password);
      passwords.put(id, password);
      server.unread.put(id, new HashMap<String, Object>());
      users.put(id, Services.named(user));
      codes.remove(account + "/0");
      return user;
    });
    server.on("binding_phone", params -> {
      Map<String, Object> user = currentUser(users, params);
      String phone = (String) params.get("mobile_phone");
      checkCode(phone, 6, params.get("auth_code"));
      Map<String, Object> owner = findByAccount(users, phone);
      if (owner != null && owner != user) {
        throw new BackendServer.Fault(CODE_ACCOUNT_EXISTS, "该手机号已绑定其他账号");
      }
      user.put("mobile_phone", phone);
      codes.remove(phone + "/6");
      return null;
    });
    server.on("user_find_password", params -> {
      String account = (String) params.get("account");
      Map<String, Object> user = findByAccount(users, account);
      if (user == null) {
        throw new BackendServer.Fault(Services.CODE_NO_USER, "用户不存在");
      }
      checkCode(account, 1, params.get("auth_code"));
      String id = (String) user.get("user_id");
      String password = (String) params.get("new_password");
      registerXmpp(id, password);
      passwords.put(id, password);
      codes.remove(account + "/1");
      return null;
    });
  }

  /** The account changes and deletion of the older account settings screens. */
  private static void registerAccountChanges(BackendServer server) {
    final Map<String, Map<String, Object>> users = server.users;
    // First step: a code (code type "change") to the new phone (account type 1) or e-mail (0),
    // which no other account may hold.
    server.on("uc_UpdateAccountFirst", params -> {
      Map<String, Object> user = currentUser(users, params);
      String account = (String) params.get("account");
      Map<String, Object> owner = findByAccount(users, account);
      if (owner != null && owner != user) {
        throw new BackendServer.Fault(CODE_ACCOUNT_EXISTS, "该账号已注册");
      }
      String code = String.format("%06d", random.nextInt(1000000));
      codes.put(account + "/change", code);
      codes.put(account, code);
      System.out.println("SMS gateway stand-in: to " + account + ": verification code " + code);
      return null;
    });
    // Second step: the account logged in takes the new phone or e-mail.
    server.on("uc_UpdateAccountSecond", params -> {
      Map<String, Object> user = currentUser(users, params);
      String account = (String) params.get("account");
      String code = codes.get(account + "/change");
      if (code == null || !code.equals(params.get("auth_code"))) {
        throw new BackendServer.Fault(CODE_BAD_AUTH_CODE, "验证码错误");
      }
      user.put(toInt(params.get("account_type")) == 1 ? "mobile_phone" : "email", account);
      codes.remove(account + "/change");
      return null;
    });
    server.on("uc_DeleteAccount", params -> {
      Map<String, Object> user = currentUser(users, params);
      String id = (String) user.get("user_id");
      if (!id.equals(params.get("user_id"))) {
        throw new BackendServer.Fault(Services.CODE_NO_USER, "用户不存在");
      }
      users.remove(id);
      server.passwords.remove(id);
      server.unread.remove(id);
      return null;
    });
  }

  private static Map<String, Object> currentUser(Map<String, Map<String, Object>> users, Map<String, Object> params)
      throws BackendServer.Fault {
    Map<String, Object> user = users.get(userIdOf(params));
    if (user == null) {
      throw new BackendServer.Fault(Services.CODE_NO_USER, "用户不存在");
    }
    return user;
  }

  private static void checkCode(String account, int type, Object value) throws BackendServer.Fault {
    String code = codes.get(account + "/" + type);
    if (code == null || !code.equals(value)) {
      throw new BackendServer.Fault(CODE_BAD_AUTH_CODE, "验证码错误");
    }
  }

  private static Map<String, Object> findByAccount(Map<String, Map<String, Object>> users, String account) {
    synchronized (users) {
      for (Map<String, Object> user : users.values()) {
        if (account != null && (account.equals(user.get("mobile_phone")) || account.equals(user.get("email")))) {
          return user;
        }
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static String userIdOf(Map<String, Object> params) {
    Object common = params.get("common");
    return common instanceof Map ? (String) ((Map<String, Object>) common).get("user_id") : null;
  }

  /** The next free id with this prefix: s10002 after s10001. */
  private static String newUserId(Map<String, Map<String, Object>> users, String prefix) {
    int max = "s".equals(prefix) ? 10000 : 20000;
    synchronized (users) {
      for (String id : users.keySet()) {
        String node = id.substring(0, id.indexOf('@'));
        if (node.startsWith(prefix) && node.substring(1).matches("[0-9]+")) {
          max = Math.max(max, Integer.parseInt(node.substring(1)));
        }
      }
    }
    return prefix + (max + 1) + "@localhost";
  }

  /** Makes the account, or sets its password, in the XMPP stand-in (prosody, as stubs/xmpp/up.sh runs it). */
  private static void registerXmpp(String userId, String password) throws BackendServer.Fault {
    String data = System.getenv("PROSODY_DATA") != null ? System.getenv("PROSODY_DATA") : "/tmp/teaching-prosody";
    String[] jid = userId.split("@");
    try {
      Process process = new ProcessBuilder("prosodyctl", "--config", data + "/prosody.cfg.lua", "register", jid[0],
          jid[1], password).inheritIO().start();
      if (process.waitFor() != 0) {
        throw new BackendServer.Fault(500, "XMPP account not made");
      }
    } catch (java.io.IOException | InterruptedException e) {
      throw new BackendServer.Fault(500, "XMPP account not made: " + e.getMessage());
    }
  }

  private static int toInt(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return value == null ? -1 : Integer.parseInt(value.toString());
  }
}
