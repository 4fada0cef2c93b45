// Stand-in for the backend's services of cards, checkout, payment, coupons, orders and points (BUY), working on the BackendServer's in-memory state.
// Seeded from seed.json: "products" (the cards on sale, by phase), "coupons" (each student's
// coupons; status 1 usable, 0 used; coupon_type 1 a card given as a coupon, 2 a coupon), "convert_codes" (exchange codes, each turning into a coupon
// once), "cards" (each student's cards; card_state 2 in use, 3 not activated, 0 expired, 1 used
// up), "orders", "deals" (consumption records) and "presents" (a present waiting for a student).
// An order is made unpaid; it becomes paid only when the app relays the payment SDK's paid answer
// (status_recall with Alipay's 9000 or WeChat's / QQ's 0: the SDK stand-ins answer that only when a
// test sets it), or when a test calls payOrder (the QR code scanned and paid by another phone).
// Besides cards (product_type 0), checkout sells a live lesson (1: paid, the student is one of its
// buyers in LiveServices) and a teacher's reserved-lesson slots (2: paid, each slot is the
// student's reservation in ReserveServices).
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
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class BuyServices {
  static final int CODE_NOT_FOUND = 202;
  static final int CODE_CODE_USED = 203;
  static final int CODE_PRICE_ERROR = 70;
  static final int CODE_NOT_ALLOWED = 302;
  static final int STATE_IN_USE = 2;
  static final int STATE_NOT_ACTIVATED = 3;

  private static List<Map<String, Object>> orders;
  private static Map<String, List<Map<String, Object>>> cards;
  private static Map<String, List<Map<String, Object>>> deals;
  private static Map<String, List<Map<String, Object>>> coupons;
  private static List<Map<String, Object>> products;
  private static Map<String, Map<String, Object>> presents;
  /** The days a time card runs once activated (seed.json's "time_card_days"). */
  private static int timeCardDays;
  private static final AtomicInteger serial = new AtomicInteger();

  private BuyServices() {
  }

  /**
   * Test hook: the order's QR code scanned and paid from another phone, as the payment provider
   * would tell the backend. The order is then paid and its card added.
   */
  public static void payOrder(String orderId) {
    Map<String, Object> order = find(orders, "order_id", orderId);
    if (order != null) {
      settle(order);
    }
  }

  /**
   * Test hook: the backend's spread activity gives the student a present (present type 1, a coupon
   * of {@code price}), offered to scratch for once the student's next lesson ends.
   */
  public static void offerPresent(String userId, String activityId, String presentId, String name, float price) {
    Map<String, Object> present = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    present.put("activity_id", activityId);
    present.put("present_id", presentId);
    present.put("present_name", name);
    present.put("present_type", 1);
    present.put("present_type_name", "优惠券");
    present.put("price", price);
    presents.put(userId, present);
  }

  /** Test hook: the id of the caller's newest order, or null. */
  public static String lastOrderId(String userId) {
    synchronized (orders) {
      for (int i = orders.size() - 1; i >= 0; i--) {
        if (userId.equals(orders.get(i).get("user_id"))) {
          return (String) orders.get(i).get("order_id");
        }
      }
    }
    return null;
  }

  /** Test hook: the stored order, or null. */
  public static Map<String, Object> order(String orderId) {
    return find(orders, "order_id", orderId);
  }

  /** Test hook: the user's cards as stored. */
  public static List<Map<String, Object>> cards(String userId) {
    return mine(cards, userId);
  }

  @SuppressWarnings("unchecked")
  static void register(BackendServer server) {
    products = copyList(server.seed.get("products"));
    orders = copyList(server.seed.get("orders"));
    coupons = copyLists(server.seed.get("coupons"));
    cards = copyLists(server.seed.get("cards"));
    deals = copyLists(server.seed.get("deals"));
    final Map<String, Map<String, Object>> codes = copyMap(server.seed.get("convert_codes"));
    presents = copyMap(server.seed.get("presents"));
    timeCardDays = number(server.seed.get("time_card_days"));
    final String base = server.baseUrl();

    server.on("get_product_list", params -> {
      List<Map<String, Object>> list = new ArrayList<>();
      synchronized (products) {
        for (Map<String, Object> product : products) {
          list.add(new LinkedHashMap<>(product));
        }
      }
      return list;
    });

    server.on("get_product", params -> {
      Map<String, Object> product = find(products, "product_id", params.get("product_id"));
      if (product == null) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "产品不存在");
      }
      return new LinkedHashMap<>(product);
    });

    // Usable coupons of the product type (a coupon of category 0 serves every type).
    server.on("get_coupon_count", params -> {
      int category = number(params.get("category"));
      int count = 0;
      for (Map<String, Object> coupon : mine(coupons, caller(params))) {
        if (number(coupon.get("status")) == 1 && fits(coupon, category)) {
          count++;
        }
      }
      Map<String, Object> rule = new LinkedHashMap<>();
      rule.put("count", count);
      rule.put("discount_index", 0);
      rule.put("discount_ratio", 1);
      return rule;
    });

    // The caller's coupons of one status, newest convert_time first, a page of count older than
    // start_time (0: from the newest).
    server.on("get_coupon_list", params -> {
      int status = number(params.get("status"));
      int category = number(params.get("category"));
      boolean withCards = number(params.get("include_card")) == 1;
      long before = params.get("start_time") == null ? 0 : ((Number) params.get("start_time")).longValue();
      int count = number(params.get("count"));
      List<Map<String, Object>> found = new ArrayList<>();
      for (Map<String, Object> coupon : mine(coupons, caller(params))) {
        long time = ((Number) coupon.get("convert_time")).longValue();
        if (number(coupon.get("status")) == status && fits(coupon, category)
            && (withCards || number(coupon.get("coupon_type")) != 1) && (before == 0 || time < before)) {
          found.add(new LinkedHashMap<>(coupon));
        }
      }
      found.sort(Comparator.comparingLong((Map<String, Object> c) -> ((Number) c.get("convert_time")).longValue()).reversed());
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("has_next", found.size() > count ? 1 : 0);
      data.put("coupons", found.size() > count ? found.subList(0, count) : found);
      return data;
    });

    // A code of the seed turns into a coupon of the caller once.
    server.on("active_convert_code", params -> {
      String user = caller(params);
      Map<String, Object> code = codes.get(String.valueOf(params.get("convert_code")).trim().toUpperCase());
      if (code == null) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "兑换码无效");
      }
      synchronized (code) {
        if (Boolean.TRUE.equals(code.get("used"))) {
          throw new BackendServer.Fault(CODE_CODE_USED, "兑换码已被使用");
        }
        code.put("used", true);
      }
      long now = System.currentTimeMillis();
      Map<String, Object> coupon = new LinkedHashMap<>();
      coupon.put("product_id", "c" + (1000 + serial.incrementAndGet()));
      coupon.put("product_name", code.get("product_name"));
      coupon.put("price", code.get("price"));
      coupon.put("category", code.get("category"));
      coupon.put("coupon_type", code.get("coupon_type"));
      coupon.put("status", 1);
      coupon.put("end_time", now + number(code.get("expiry")) * 86400000L);
      coupon.put("convert_time", now);
      mine(coupons, user).add(coupon);
      return new LinkedHashMap<String, Object>();
    });

    // An unpaid order of the products; the price the app computed must be the stored one less the
    // chosen coupons. Alipay (1) gets its order string (base64), WeChat (2) the sign map, QQ (13)
    // its pay info; a parent's payment (is_another_pay) a QR code URL.
    server.on("recharge", params -> {
      String user = caller(params);
      List<Object> ids = (List<Object>) params.get("product_id");
      if (ids == null || ids.isEmpty()) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "产品不存在");
      }
      int productType = number(params.get("product_type"));
      Map<String, Object> product;
      if (productType == 1) {
        product = LiveServices.forSale(ids.get(0), user);
      } else if (productType == 2) {
        // Slots taken since they were picked come back in check_list, and no order is made.
        List<Map<String, Object>> checks = ReserveServices.check(ids);
        for (Map<String, Object> check : checks) {
          if (number(check.get("success")) != 1) {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("check_list", checks);
            return reply;
          }
        }
        product = ReserveServices.forSale(ids, number(params.get("privilege_flag")) == 1, user);
      } else {
        product = find(products, "product_id", ids.get(0));
      }
      if (product == null) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "产品不存在");
      }
      int quantity = number(params.get("quantity"));
      float price = ((Number) product.get("price")).floatValue() * quantity;
      float off = 0;
      List<Object> chosen = (List<Object>) params.get("coupons");
      if (chosen != null) {
        for (Object id : chosen) {
          Map<String, Object> coupon = find(mine(coupons, user), "product_id", id);
          if (coupon == null || number(coupon.get("status")) != 1) {
            throw new BackendServer.Fault(CODE_PRICE_ERROR, "优惠券不可用");
          }
          off += ((Number) coupon.get("price")).floatValue();
        }
      }
      float due = Math.max(0, Math.round((price - off) * 100) / 100f);
      if (Math.abs(due - Float.parseFloat(String.valueOf(params.get("real_pay")))) > 0.005) {
        throw new BackendServer.Fault(CODE_PRICE_ERROR, "价格计算有误，请重新下单");
      }
      int payType = number(params.get("pay_type"));
      Map<String, Object> order = new LinkedHashMap<>();
      String orderId = "o" + System.currentTimeMillis() + serial.incrementAndGet();
      order.put("order_id", orderId);
      order.put("user_id", user);
      order.put("product_id", product.get("product_id"));
      order.put("product_name", product.get("product_name"));
      order.put("product_type", productType);
      order.put("product_ids", new ArrayList<>(ids));
      order.put("contact_id", product.get("contact_id"));
      order.put("card_type", product.get("card_type"));
      order.put("phase_id", product.get("phase_id"));
      order.put("quantity", quantity);
      order.put("price", price);
      order.put("original_price", ((Number) product.get("original_price")).floatValue() * quantity);
      order.put("real_pay", due);
      order.put("coupon", off);
      order.put("coupons", chosen == null ? new ArrayList<>() : new ArrayList<>(chosen));
      order.put("pay_type", payType);
      order.put("pay_state", 0);
      order.put("is_another_pay", number(params.get("is_another_pay")));
      order.put("create_time", System.currentTimeMillis());
      order.put("period_str", product.get("specification"));
      order.put("student_account", user);
      orders.add(order);

      Map<String, Object> reply = answer(order);
      if (number(params.get("is_another_pay")) == 1) {
        String path = "/files/qr_" + orderId + ".png";
        server.putFile(path, qrImage());
        reply.put("code_url", base + path);
      } else if (payType == 1) {
        String info = "partner=\"stand-in\"&out_trade_no=\"" + orderId + "\"&total_fee=\"" + due + "\"";
        reply.put("link", Base64.getEncoder().encodeToString(info.getBytes(StandardCharsets.UTF_8)));
      } else if (payType == 2) {
        Map<String, Object> sign = new LinkedHashMap<>();
        sign.put("appid", "YOUR_WX_APP_ID");
        sign.put("partnerid", "stand-in");
        sign.put("prepayid", "prepay-" + orderId);
        sign.put("package", "Sign=WXPay");
        sign.put("noncestr", "n" + serial.get());
        sign.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        sign.put("sign", "stand-in");
        reply.put("sign_map", sign);
      } else if (payType == 13) {
        Map<String, Object> qq = new LinkedHashMap<>();
        qq.put("app_id", "YOUR_QQ_APP_ID");
        qq.put("serialNumber", orderId);
        qq.put("callbackScheme", "qwalletYOUR_QQ_APP_ID");
        qq.put("token_id", "token-" + orderId);
        qq.put("pub_acc", "");
        qq.put("pub_acc_hint", "");
        qq.put("nonce", "n" + serial.get());
        qq.put("time_stamp", System.currentTimeMillis() / 1000);
        qq.put("bargainor_id", "stand-in");
        qq.put("sig", "stand-in");
        qq.put("sig_type", "HMAC-SHA1");
        reply.put("qq_pay_info", qq);
      }
      return reply;
    });

    // The app relays the payment SDK's answer: Alipay's 9000, or 0 from WeChat or QQ, means paid.
    server.on("status_recall", params -> {
      Map<String, Object> order = ownOrder(params);
      String status = String.valueOf(params.get("error_code"));
      int payType = number(order.get("pay_type"));
      if ("9000".equals(status) && payType == 1 || "0".equals(status) && (payType == 2 || payType == 13)) {
        settle(order);
      }
      return answer(order);
    });

    server.on("order_detail", params -> answer(ownOrder(params)));

    // The caller's paid and unpaid orders, newest first.
    server.on("order_list", params -> {
      String user = caller(params);
      List<Map<String, Object>> list = new ArrayList<>();
      synchronized (orders) {
        for (Map<String, Object> order : orders) {
          if (user.equals(order.get("user_id"))) {
            list.add(history(order));
          }
        }
      }
      list.sort(Comparator.comparingLong((Map<String, Object> o) -> ((Number) o.get("create_time")).longValue()).reversed());
      return page(list, number(params.get("start_position")), number(params.get("limit")));
    });

    // Purchases (the paid orders) and consumption records, newest first.
    server.on("get_history", params -> {
      String user = caller(params);
      List<Map<String, Object>> list = new ArrayList<>();
      synchronized (orders) {
        for (Map<String, Object> order : orders) {
          if (user.equals(order.get("user_id")) && number(order.get("pay_state")) == 1) {
            Map<String, Object> row = history(order);
            row.put("type", 1);
            row.put("title", order.get("product_name"));
            list.add(row);
          }
        }
      }
      for (Map<String, Object> deal : mine(deals, user)) {
        list.add(new LinkedHashMap<>(deal));
      }
      list.sort(Comparator.comparingLong((Map<String, Object> o) -> ((Number) o.get("create_time")).longValue()).reversed());
      return page(list, number(params.get("start_position")), number(params.get("limit")));
    });

    // Cards in use and not activated (of a phase when phase_id is sent), or, for query type 0, a
    // page of the finished ones.
    server.on("query_card", params -> {
      String user = caller(params);
      int type = number(params.get("query_type"));
      Integer phase = params.containsKey("phase_id") ? number(params.get("phase_id")) : null;
      List<Map<String, Object>> current = new ArrayList<>();
      List<Map<String, Object>> waiting = new ArrayList<>();
      List<Map<String, Object>> finished = new ArrayList<>();
      for (Map<String, Object> card : mine(cards, user)) {
        if (phase != null && number(card.get("phase_id")) != phase) {
          continue;
        }
        int state = number(card.get("card_state"));
        (state == STATE_IN_USE ? current : state == STATE_NOT_ACTIVATED ? waiting : finished).add(new LinkedHashMap<>(card));
      }
      Map<String, Object> data = new LinkedHashMap<>();
      if (type == 0 && phase == null) {
        int from = number(params.get("position"));
        int limit = number(params.get("limit"));
        data.put("finish_list", finished.subList(Math.min(from, finished.size()), Math.min(from + limit, finished.size())));
      } else {
        data.put("current", current);
        data.put("unactivated_list", waiting);
        data.put("finish_list", finished);
        for (int p = 140; p <= 142; p++) {
          boolean has = false;
          for (Map<String, Object> card : mine(cards, user)) {
            int state = number(card.get("card_state"));
            has |= number(card.get("phase_id")) == p && (state == STATE_IN_USE || state == STATE_NOT_ACTIVATED);
          }
          data.put(p == 140 ? "primary_state" : p == 141 ? "junior_state" : "senior_state", has ? 1 : 0);
        }
      }
      return data;
    });

    // The record of one card (its order's pay type, price and specification with it).
    server.on("get_period_record", params -> {
      String user = caller(params);
      List<Object> ids = (List<Object>) params.get("card_id");
      Map<String, Object> card = ids == null || ids.isEmpty() ? null : find(mine(cards, user), "card_id", ids.get(0));
      if (card == null) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "卡不存在");
      }
      return new LinkedHashMap<>(card);
    });

    // The caller's unpaid orders.
    server.on("get_failure_order", params -> {
      String user = caller(params);
      int waiting = 0;
      synchronized (orders) {
        for (Map<String, Object> order : orders) {
          if (user.equals(order.get("user_id")) && number(order.get("pay_state")) == 0) {
            waiting++;
          }
        }
      }
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("process", waiting > 0 ? 1 : 0);
      data.put("wait_count", waiting);
      data.put("failure_count", 0);
      data.put("shut_count", 0);
      data.put("des", waiting > 0 ? "您有" + waiting + "笔订单未支付" : "");
      return data;
    });

    // A present waiting for the caller (state 1), shown once.
    server.on("push_spread_present", params -> {
      Map<String, Object> present = presents.get(caller(params));
      Map<String, Object> data = new LinkedHashMap<>();
      if (present == null || Boolean.TRUE.equals(present.get("shown"))) {
        data.put("state", 0);
        return data;
      }
      present.put("shown", true);
      data.putAll(present);
      data.remove("shown");
      data.put("state", 1);
      return data;
    });

    // A present taken (receive_present 1) becomes a coupon of the caller.
    server.on("confirm_present", params -> {
      String user = caller(params);
      Map<String, Object> present = presents.get(user);
      if (present == null || !String.valueOf(present.get("present_id")).equals(String.valueOf(params.get("present_id")))) {
        throw new BackendServer.Fault(CODE_NOT_FOUND, "赠品不存在");
      }
      presents.remove(user);
      if (number(params.get("receive_present")) == 1) {
        long now = System.currentTimeMillis();
        Map<String, Object> coupon = new LinkedHashMap<>();
        coupon.put("product_id", "c" + (1000 + serial.incrementAndGet()));
        coupon.put("product_name", present.get("present_name"));
        coupon.put("price", present.get("price"));
        coupon.put("category", 0);
        coupon.put("coupon_type", 2);
        coupon.put("status", 1);
        coupon.put("end_time", now + 30 * 86400000L);
        coupon.put("convert_time", now);
        mine(coupons, user).add(coupon);
      }
      return new LinkedHashMap<String, Object>();
    });
  }

  /** The order paid, once: its coupons used and a card of its product (its count the quantity bought) added. */
  @SuppressWarnings("unchecked")
  private static void settle(Map<String, Object> order) {
    synchronized (order) {
      if (number(order.get("pay_state")) == 1) {
        return;
      }
      order.put("pay_state", 1);
      order.put("pay_time", System.currentTimeMillis());
    }
    String user = (String) order.get("user_id");
    for (Object id : (List<Object>) order.getOrDefault("coupons", new ArrayList<>())) {
      Map<String, Object> coupon = find(mine(coupons, user), "product_id", id);
      if (coupon != null) {
        coupon.put("status", 0);
      }
    }
    if (number(order.get("product_type")) == 1) {
      try {
        LiveServices.bought(String.valueOf(order.get("product_id")), user);
      } catch (BackendServer.Fault e) {
        throw new IllegalStateException(e);
      }
      return;
    }
    if (number(order.get("product_type")) == 2) {
      ReserveServices.reserved((List<Object>) order.get("product_ids"), user, order);
      return;
    }
    Map<String, Object> product = find(products, "product_id", order.get("product_id"));
    List<Map<String, Object>> owned = mine(cards, user);
    boolean inUse = false;
    for (Map<String, Object> card : owned) {
      inUse |= number(card.get("card_state")) == STATE_IN_USE && card.get("phase_id").equals(product.get("phase_id"));
    }
    long now = System.currentTimeMillis();
    Map<String, Object> card = new LinkedHashMap<>();
    card.put("card_id", "k" + now + serial.incrementAndGet());
    card.put("order_id", order.get("order_id"));
    card.put("product_name", product.get("product_name"));
    card.put("phase_id", product.get("phase_id"));
    card.put("card_type", product.get("card_type"));
    card.put("card_state", inUse ? STATE_NOT_ACTIVATED : STATE_IN_USE);
    card.put("balance", number(product.get("card_type")) == 2 ? 0 : number(product.get("period")) * number(order.get("quantity")));
    card.put("period", product.get("period"));
    card.put("period_type_name", product.get("period_type_name"));
    card.put("period_str", product.get("specification"));
    card.put("residue", number(product.get("card_type")) == 2 ? number(product.get("period")) * number(order.get("quantity")) : 0);
    card.put("count", order.get("quantity"));
    card.put("pay_type", order.get("pay_type"));
    card.put("price", order.get("real_pay"));
    card.put("unit_price", product.get("price"));
    card.put("specification", product.get("specification"));
    card.put("insert_time", now);
    card.put("active_time", inUse ? 0 : now);
    // Once activated, a period card (types 2 to 4) runs its period in days per card bought, a time card time_card_days.
    int type = number(product.get("card_type"));
    long days = type >= 2 && type <= 4 ? (long) number(product.get("period")) * number(order.get("quantity")) : timeCardDays;
    card.put("expiry_time", inUse ? 0 : now + days * 86400000L);
    owned.add(card);
  }

  /** A plain square standing for the order's payment QR code. */
  private static byte[] qrImage() {
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 200);
    g.setColor(Color.BLACK);
    g.fillRect(20, 20, 160, 160);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  /** The order as the app reads it (ProductOrder's names). */
  private static Map<String, Object> answer(Map<String, Object> order) {
    Map<String, Object> reply = new LinkedHashMap<>(order);
    reply.remove("user_id");
    reply.remove("coupons");
    reply.remove("product_ids");
    return reply;
  }

  /** The order as a row of the order list (StudentDealHistory's names). */
  private static Map<String, Object> history(Map<String, Object> order) {
    Map<String, Object> row = answer(order);
    row.put("des", order.get("product_name"));
    row.put("privilege_price", ((Number) order.get("original_price")).floatValue() - ((Number) order.get("real_pay")).floatValue());
    // As a plain number: no coupon is "0", which the app reads as none.
    row.put("coupon", new BigDecimal(String.valueOf(order.get("coupon"))).stripTrailingZeros().toPlainString());
    return Services.named(row);
  }

  private static Map<String, Object> page(List<Map<String, Object>> list, int from, int limit) {
    int end = Math.min(from + limit, list.size());
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("has_next", end < list.size() ? 1 : 0);
    data.put("list", from >= list.size() ? new ArrayList<>() : list.subList(from, end));
    return data;
  }

  private static Map<String, Object> ownOrder(Map<String, Object> params) throws BackendServer.Fault {
    Map<String, Object> order = find(orders, "order_id", params.get("order_id"));
    if (order == null || !caller(params).equals(order.get("user_id"))) {
      throw new BackendServer.Fault(CODE_NOT_FOUND, "订单不存在");
    }
    return order;
  }

  private static boolean fits(Map<String, Object> coupon, int category) {
    int own = number(coupon.get("category"));
    return category == 0 || own == 0 || own == category;
  }

  private static List<Map<String, Object>> mine(Map<String, List<Map<String, Object>>> all, String user) {
    synchronized (all) {
      return all.computeIfAbsent(user, k -> Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
    }
  }

  private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
    synchronized (list) {
      for (Map<String, Object> item : list) {
        if (String.valueOf(item.get(key)).equals(String.valueOf(value))) {
          return item;
        }
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, List<Map<String, Object>>> copyLists(Object seeded) {
    Map<String, List<Map<String, Object>>> copy = Collections.synchronizedMap(new LinkedHashMap<String, List<Map<String, Object>>>());
    if (seeded != null) {
      for (Map.Entry<String, Object> entry : ((Map<String, Object>) seeded).entrySet()) {
        copy.put(entry.getKey(), copyList(entry.getValue()));
      }
    }
    return copy;
  }
}
