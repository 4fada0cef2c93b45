/*
 * Drives the student's buying flows through real screens under Robolectric: the card shop,
 * checkout by Alipay, WeChat or QQ wallet, coupons and code exchange, QR payment by another
 * person, card and order lists, the points page and the present offered after a lesson. Tests
 * reach each screen through helpers such as openFromPersonalCentre, openShop and openCheckout, tap
 * views, and then let replies land with Screens.await, settle or idle before asserting. Backend
 * state is seeded and read through BuyServices, and TeachersTest.server().served() lists answered
 * service ids, which is how settle and several waits know a request is done. Payment SDK answers
 * are queued with setNextResult or setNextPayResult before the tap whose payment should see them.
 */
package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.JSInterface;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.model.CardPackage;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.SinginInfo;
import com.midero.uplus.model.StudentDealHistory;
import com.midero.uplus.util.TimeFormatter;

import de.greenrobot.event.EventBus;

import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.midero.stubs.BuyServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Cards, checkout, payment, coupons, orders and points, driven as a user's taps do on the backend
 * and payment stand-ins; first one test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

  /** Accounts that this class's tests use from the seed: 钱同学 (junior phase, phone bound) and 孙同学 (no phone bound). */
  static final String STUDENT_PHONE = "13830000001";
  /**
   * The id under which BuyServices files this student's orders and cards; logging in with
   * STUDENT_PHONE reaches the same student.
   */
  static final String STUDENT_ID = "s30001@localhost";
  static final String PASSWORD = "123456";
  /**
   * Logs in the student with no bound phone; that test looks up orders under a localhost id, not
   * under this address.
   */
  static final String UNBOUND_EMAIL = "s30002@example.com";

  /** The personal centre's row {@code id} tapped; the screen it opens. */
  static Activity openFromPersonalCentre(String account, int id) {
    // Each call logs in again through ProfileTest, with the shared PASSWORD for whichever account
    // is given.
    Activity centre = ProfileTest.openPersonalCentre(account, PASSWORD);
    centre.findViewById(id).performClick();
    // Idling first runs the click's posted work, so follow finds the screen the tap started.
    Screens.idle();
    return Screens.follow(centre);
  }

  /** The card shop's page of one phase (0 primary, 1 junior, 2 senior): the names of its cards. */
  static List<String> shownCards(Activity shop, int page) {
    ViewPager pager = (ViewPager) shop.findViewById(R.id.viewPager);
    List<String> names = new ArrayList<String>();
    // Returns an empty list instead of failing while the pager or the fragment's view is not built
    // yet, so Screens.await can poll this until the cards arrive.
    if (pager == null || pager.getAdapter() == null) {
      return names;
    }
    // getItem(page) gives that phase's fragment; its view stays null until the fragment has
    // created it, hence the check below.
    View view = ((ListFragmentPagerAdapter<?>) pager.getAdapter()).getItem(page).getView();
    if (view == null) {
      return names;
    }
    ListAdapter adapter = ((ListView) view.findViewById(R.id.card_list_view)).getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof Product) {
        names.add(((Product) adapter.getItem(i)).getProduct_name());
      }
    }
    return names;
  }

  /**
   * Unlike shownCards this has no guard for a missing adapter or view, so it is only used after
   * the page's cards have been waited for.
   */
  static ListView cardList(Activity shop, int page) {
    ViewPager pager = (ViewPager) shop.findViewById(R.id.viewPager);
    return (ListView) ((ListFragmentPagerAdapter<?>) pager.getAdapter()).getItem(page).getView().findViewById(R.id.card_list_view);
  }

  /** Taps the card {@code name} on the shop's page. */
  static void tapCard(Activity shop, int page, String name) {
    ListView list = cardList(shop, page);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Product && name.equals(((Product) item).getProduct_name())) {
        // Passing the position as both position and id fires the list's item click listener as a
        // tap would.
        list.performItemClick(list, i, i);
        Screens.idle();
        return;
      }
    }
    // A renamed or missing card fails here rather than passing as a tap that did nothing.
    throw new AssertionError("no card " + name);
  }

  static Activity openShop() {
    Activity shop = openFromPersonalCentre(STUDENT_PHONE, R.id.recharge_btn);
    assertTrue(shop instanceof PhaseRechargeActivity);
    // The junior page's three cards are the readiness signal; the test checking all three pages
    // reads the others right after.
    Screens.await(() -> shownCards(shop, 1).size() == 3);
    return shop;
  }

  @Test
  public void cardShopShowsEachPhaseAndAsksBeforeAnotherPhasesCard() {
    Activity shop = openShop();
    // Primary and senior pages hold two cards each and junior three, the third being the trial
    // card the teacher-list test also reaches.
    assertEquals(Arrays.asList("小学月卡", "小学60分钟卡"), shownCards(shop, 0));
    assertEquals(Arrays.asList("初中月卡", "初中60分钟卡", "初中特惠体验卡"), shownCards(shop, 1));
    assertEquals(Arrays.asList("高中月卡", "高中60分钟卡"), shownCards(shop, 2));

    tapCard(shop, 0, "小学月卡");
    // A card from a phase other than the student's junior one starts no activity at once; a dialog
    // asks first.
    assertNull(shadowOf(shop).peekNextStartedActivity());
    Dialog ask = Screens.latestDialog();
    assertTrue(ask.isShowing());
    // Confirming the dialog is what starts BuyCardActivity for the tapped card.
    Screens.click(ask.getWindow().getDecorView(), "Continue recharge");
    Activity checkout = Screens.follow(shop);
    assertTrue(checkout instanceof BuyCardActivity);
    Screens.await(() -> Screens.texts(checkout.getWindow().getDecorView()).contains("小学月卡"));
  }

  /** The checkout of the junior card {@code name}, as the student comes to it from the card shop. */
  static BuyCardActivity openCheckout(String name) {
    // Always taps on the junior page, the student's own phase, so no confirm dialog comes between
    // the tap and checkout.
    Activity shop = openShop();
    tapCard(shop, 1, name);
    BuyCardActivity checkout = (BuyCardActivity) Screens.follow(shop);
    // Waiting for the card name in the window's texts makes sure checkout has loaded its product
    // before callers tap pay.
    Screens.await(() -> Screens.texts(checkout.getWindow().getDecorView()).contains(name));
    return checkout;
  }

  /** Picks the pay way (its row) and taps pay; waits for the order to be made. */
  static void pay(BuyCardActivity checkout, int payWayRow) {
    View root = checkout.getWindow().getDecorView();
    // The pay way row is clicked before the pay button so the order is made with that way chosen.
    root.findViewById(payWayRow).performClick();
    root.findViewById(R.id.recharge_btn).performClick();
    // Only idles; callers wait for the order or the payment answer themselves, since the backend
    // replies later.
    Screens.idle();
  }

  /** Waits until the backend answered {@code serviceId} and the app handled the reply. */
  static void settle(String serviceId) {
    // Seeing the id in served() is not enough on its own, because the app's handling of the reply
    // may still be pending.
    Screens.await(() -> TeachersTest.server().served().contains(serviceId));
    try {
      // The short real sleep gives the reply time to be delivered before idle runs whatever it
      // posted to the main looper.
      Thread.sleep(300);
    } catch (InterruptedException e) {
      // Interruption becomes an unchecked failure so callers need no throws clause.
      throw new IllegalStateException(e);
    }
    Screens.idle();
  }

  /**
   * A map of the order's backend fields; the tests read pay_state (0 while unpaid, 1 once paid)
   * and real_pay from it.
   */
  static Map<String, Object> order(String orderId) {
    return BuyServices.order(orderId);
  }

  /**
   * Queued on PayTask so the next Alipay payment comes back paid; the tests using it then see
   * pay_state 1 and the success screen.
   */
  static final String ALIPAY_PAID = "resultStatus={9000};memo={};result={partner=\"stand-in\"&sign_type=\"RSA\"&sign=\"c2lnbg==\"}";

  /** Pays a lesson's checkout (its lesson pay button) with Alipay answering paid: the pay-result screen shows success. */
  static Activity payLessonCheckout(Activity checkout) {
    PayTask.setNextResult(ALIPAY_PAID);
    checkout.getWindow().getDecorView().findViewById(R.id.recharge_btn2).performClick();
    // The started result screen, not a service id, is the signal that the payment was confirmed.
    Screens.await(() -> shadowOf(checkout).peekNextStartedActivity() != null);
    Activity result = Screens.follow(checkout);
    assertTrue(result instanceof ShowRechargeStatusActivity);
    assertTrue(Screens.texts(result.getWindow().getDecorView()).contains(result.getString(R.string.buy_success)));
    return result;
  }

  @Test
  public void alipayCancelledLeavesTheOrderUnpaidAndPaidConfirmsItWithTheCard() {
    BuyCardActivity checkout = openCheckout("初中60分钟卡");
    pay(checkout, R.id.payway_alipay_layout);
    // Nothing was queued on PayTask before this first pay, and the app answers it with the cancel
    // toast once the order exists.
    Screens.await(() -> BuyServices.lastOrderId(STUDENT_ID) != null && "Recharge cancel".equals(ShadowToast.getTextOfLatestToast()));
    String first = BuyServices.lastOrderId(STUDENT_ID);
    // Once status_recall is settled the order must still read 0 and no result screen may have
    // started.
    settle("status_recall");
    assertEquals(0, ((Number) order(first).get("pay_state")).intValue());
    assertNull(shadowOf(checkout).peekNextStartedActivity());
    // The seeded student holds two cards: staying at two shows the cancelled order added none, and
    // three after paying shows one card for the paid order.
    assertEquals(2, BuyServices.cards(STUDENT_ID).size());

    PayTask.setNextResult(ALIPAY_PAID);
    // The same checkout keeps Alipay chosen, so only the pay button is tapped for the retry; the
    // order read afterwards is whichever the backend made last.
    checkout.getWindow().getDecorView().findViewById(R.id.recharge_btn).performClick();
    Screens.await(() -> shadowOf(checkout).peekNextStartedActivity() != null);
    String second = BuyServices.lastOrderId(STUDENT_ID);
    assertEquals(1, ((Number) order(second).get("pay_state")).intValue());
    Activity result = Screens.follow(checkout);
    assertTrue(result instanceof ShowRechargeStatusActivity);
    List<String> shown = Screens.texts(result.getWindow().getDecorView());
    assertTrue(shown.toString(), shown.contains("Buy success") && shown.contains("Pay way Alipay")
        && shown.contains("Deal order " + second));
    assertEquals(3, BuyServices.cards(STUDENT_ID).size());

    Screens.click(result.getWindow().getDecorView(), "Done recharge");
    Activity mine = Screens.follow(result);
    assertTrue(mine instanceof StudentFigureAndPayMainActivity);
    // Card packages are listed as name#order, so the new card is recognised by the second order's
    // id.
    Screens.await(() -> listed(mine, CardPackage.class).contains("初中60分钟卡#" + second));
  }

  /** The phone holds the app of {@code packageName} (WeChat, mobile QQ). */
  static void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    // Registering a bare PackageInfo with the package manager's shadow is what lets checkout find
    // WeChat or QQ installed.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /** Runs the screen the payment app opened to hand its answer back. */
  static Activity answerFromPaymentApp(BuyCardActivity checkout) {
    // The next started intent is resolved through the package manager to an activity the app
    // declares, which is then launched with that intent as the payment app's answer.
    Screens.await(() -> shadowOf(checkout).peekNextStartedActivity() != null);
    Intent answer = shadowOf(checkout).getNextStartedActivity();
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(answer, 0);
    assertNotNull(answer.toString(), target);
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
      Activity callback = Screens.launch(type, answer);
      // The callback screen must finish at once after passing on the answer; one that stays open
      // fails here.
      assertTrue(callback.isFinishing());
      return callback;
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** WeChat's or mobile QQ's answer pays the order only when it says paid. */
  private static void payByApp(int payWayRow, String app, Runnable setPaid) {
    // Installation comes before checkout opens, so choosing WeChat or QQ there finds the app.
    install(app);
    BuyCardActivity checkout = openCheckout("初中60分钟卡");
    pay(checkout, payWayRow);
    // This first answer comes before setPaid has run, and the app takes it as not paid: cancel
    // toast, pay_state 0, still two cards.
    answerFromPaymentApp(checkout);
    settle("status_recall");
    String first = BuyServices.lastOrderId(STUDENT_ID);
    assertEquals("Recharge cancel", ShadowToast.getTextOfLatestToast());
    assertEquals(0, ((Number) order(first).get("pay_state")).intValue());
    assertNull(shadowOf(checkout).peekNextStartedActivity());
    assertEquals(2, BuyServices.cards(STUDENT_ID).size());

    // setPaid queues a paid answer on the SDK's factory before the second tap, so the next answer
    // confirms the order.
    setPaid.run();
    checkout.getWindow().getDecorView().findViewById(R.id.recharge_btn).performClick();
    Screens.idle();
    answerFromPaymentApp(checkout);
    // The result screen is started only after the answer has been handled and the order confirmed,
    // hence a second wait.
    Screens.await(() -> shadowOf(checkout).peekNextStartedActivity() != null);
    String second = BuyServices.lastOrderId(STUDENT_ID);
    assertEquals(1, ((Number) order(second).get("pay_state")).intValue());
    Activity result = Screens.follow(checkout);
    assertTrue(result instanceof ShowRechargeStatusActivity);
    assertTrue(Screens.texts(result.getWindow().getDecorView()).contains("Buy success"));
    assertEquals(3, BuyServices.cards(STUDENT_ID).size());
  }

  @Test
  public void wechatPayCancelledLeavesTheOrderUnpaidAndPaidConfirmsIt() {
    payByApp(R.id.payway_wechat_layout, "com.tencent.mm", () -> WXAPIFactory.setNextPayResult(0, null));
  }

  @Test
  public void qqWalletCancelledLeavesTheOrderUnpaidAndPaidConfirmsIt() {
    payByApp(R.id.payway_qq_layout, "com.tencent.mobileqq", () -> OpenApiFactory.setNextPayResult(0, null));
  }

  @Test
  public void aCouponChosenAtCheckoutLowersThePriceAndIsUsedByThePaidOrder() {
    BuyCardActivity checkout = openCheckout("初中60分钟卡");
    // The coupon row opens UseCouponsActivity, where the student's one unused coupon is listed.
    checkout.getWindow().getDecorView().findViewById(R.id.tickets_choice_ll).performClick();
    Activity picker = Screens.follow(checkout);
    assertTrue(picker instanceof UseCouponsActivity);
    Screens.await(() -> listed(picker, Product.class).equals(Arrays.asList("10元优惠券")));
    List<ListView> lists = new ArrayList<ListView>();
    findLists(picker.getWindow().getDecorView(), lists);
    // Rows are inflated after the adapter fills, so the wait is for child views beyond the headers
    // before any click.
    Screens.await(() -> lists.get(0).getChildCount() > lists.get(0).getHeaderViewsCount());
    ListView couponList = lists.get(0);
    for (int i = 0; i < couponList.getChildCount(); i++) {
      // The click goes to the row's inner layout, which carries the select listener; the first row
      // that has one is chosen.
      View inner = couponList.getChildAt(i).findViewById(R.id.coupon_inner_layout);
      if (inner != null) {
        inner.performClick();
        break;
      }
    }
    picker.findViewById(R.id.go_next_btn).performClick();
    Screens.idle();
    assertTrue(picker.isFinishing());
    // The picker only finishes, so checkout is paused and resumed by hand to run its resume code
    // and take in the chosen coupon before paying.
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(checkout);
    ShadowInstrumentation.getInstrumentation().callActivityOnResume(checkout);
    Screens.idle();

    PayTask.setNextResult(ALIPAY_PAID);
    pay(checkout, R.id.payway_alipay_layout);
    Screens.await(() -> shadowOf(checkout).peekNextStartedActivity() != null);
    Map<String, Object> order = order(BuyServices.lastOrderId(STUDENT_ID));
    // 30.0 is what the order must cost with the coupon applied, compared with a small tolerance
    // since it is a double.
    assertEquals(30.0, ((Number) order.get("real_pay")).doubleValue(), 0.001);
    assertEquals(1, ((Number) order.get("pay_state")).intValue());
    Activity coupons = Screens.launch(MyPreferencialActivity.class, new Intent());
    // Counting served get_coupon_list calls up to two, not just finding one, keeps an earlier
    // reply in this test from being taken for this screen's.
    Screens.await(() -> TeachersTest.server().served().stream().filter("get_coupon_list"::equals).count() >= 2);
    settle("get_coupon_list");
    // An empty list shows the coupon was used up by the paid order.
    assertEquals(Arrays.asList(), listed(coupons, Product.class));
  }

  @Test
  public void withoutABoundPhoneTheBindScreenComesFirst() {
    Activity shop = openFromPersonalCentre(UNBOUND_EMAIL, R.id.recharge_btn);
    // For this account the primary page's card opens checkout directly, with no confirm dialog.
    Screens.await(() -> shownCards(shop, 0).size() == 2);
    tapCard(shop, 0, "小学月卡");
    BuyCardActivity checkout = (BuyCardActivity) Screens.follow(shop);
    Screens.await(() -> Screens.texts(checkout.getWindow().getDecorView()).contains("小学月卡"));
    checkout.getWindow().getDecorView().findViewById(R.id.recharge_btn).performClick();
    // Moving the clock on lets any delayed start run before the started intent is read.
    Screens.advance(2000);
    Intent next = shadowOf(checkout).getNextStartedActivity();
    assertNotNull(next);
    assertEquals(RegistPhoneActivity.class.getName(), next.getComponent().getClassName());
    // No order exists under this account's localhost id, so the bind screen came before any order
    // was made.
    assertNull(BuyServices.lastOrderId("s30002@localhost"));
  }

  @Test
  public void anotherPaysByQrCodeAndThePollReachesTheResultOncePaid() {
    BuyCardActivity checkout = openCheckout("初中月卡");
    // Paying by another opens ShowQRImgActivity with the order already made, so its id can be read
    // right after.
    checkout.getWindow().getDecorView().findViewById(R.id.another_pay_btn).performClick();
    Screens.await(() -> shadowOf(checkout).peekNextStartedActivity() != null);
    ShowQRImgActivity qr = (ShowQRImgActivity) Screens.follow(checkout);
    String orderId = BuyServices.lastOrderId(STUDENT_ID);
    ImageView code = (ImageView) qr.findViewById(R.id.qr_img);
    Screens.await(() -> code.getDrawable() != null);
    // Seven seconds of clock let the screen poll order_detail while the order is still unpaid; no
    // result screen may start from that.
    Screens.advance(7000);
    settle("order_detail");
    assertNull(shadowOf(qr).peekNextStartedActivity());

    // Marking the order paid on the backend plays the part of the other person paying.
    BuyServices.payOrder(orderId);
    // Each poll moves the clock a second, so the screen's timed order_detail polls keep running
    // until one sees the paid state.
    Screens.await(() -> {
      Screens.advance(1000);
      return shadowOf(qr).peekNextStartedActivity() != null;
    });
    Activity result = Screens.follow(qr);
    assertTrue(result instanceof ShowRechargeStatusActivity);
    assertTrue(Screens.texts(result.getWindow().getDecorView()).contains("Buy success"));
  }

  @Test
  public void myCouponsWithTheUsedOnesAndACodeExchanged() {
    Activity coupons = openFromPersonalCentre(STUDENT_PHONE, R.id.pref_exchange_btn);
    assertTrue(coupons instanceof MyPreferencialActivity);
    Screens.await(() -> listed(coupons, Product.class).equals(Arrays.asList("10元优惠券")));

    // The history link lists used coupons; the seed's used one is the 5 yuan coupon.
    coupons.findViewById(R.id.using_hitory_txt).performClick();
    Activity used = Screens.follow(coupons);
    assertTrue(used instanceof UsedCouponsAndCardsActivity);
    Screens.await(() -> listed(used, Product.class).equals(Arrays.asList("5元优惠券")));

    coupons.findViewById(R.id.general_right_btn).performClick();
    Activity exchange = Screens.follow(coupons);
    assertTrue(exchange instanceof CodeExchangeActivity);
    // Pausing the coupons screen by hand while the exchange screen is in front lets the later
    // resume reload the list with the new coupon.
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(coupons);
    enterCode(exchange, "ABCD1234");
    Screens.await(() -> "Congratulation for ticket".equals(ShadowToast.getTextOfLatestToast()));
    // A successful exchange finishes the exchange screen after its toast.
    assertTrue(exchange.isFinishing());
    ShadowInstrumentation.getInstrumentation().callActivityOnResume(coupons);
    // containsAll rather than equals, so the order of the listed coupons does not matter.
    Screens.await(() -> listed(coupons, Product.class).containsAll(Arrays.asList("10元优惠券", "20元兑换券")));
  }

  static void enterCode(Activity exchange, String code) {
    ((EditText) exchange.findViewById(R.id.code_input_edit_text)).setText(code);
    // Idling runs the click's local checks; any backend reply still needs a wait by the caller.
    exchange.findViewById(R.id.go_next_btn).performClick();
    Screens.idle();
  }

  @Test
  public void aUsedUnknownOrEmptyCodeIsRefused() {
    Activity coupons = openFromPersonalCentre(STUDENT_PHONE, R.id.pref_exchange_btn);
    coupons.findViewById(R.id.general_right_btn).performClick();
    Activity exchange = Screens.follow(coupons);
    // An empty code is refused in the app itself: the toast shows and no active_convert_code
    // request is served.
    enterCode(exchange, "");
    assertEquals("Coupon code can not be null", ShadowToast.getTextOfLatestToast());
    assertTrue(!TeachersTest.server().served().contains("active_convert_code"));
    // Used and unknown codes reach the backend, whose own messages the app toasts as given.
    enterCode(exchange, "USED0001");
    Screens.await(() -> "兑换码已被使用".equals(ShadowToast.getTextOfLatestToast()));
    enterCode(exchange, "NOPE1234");
    Screens.await(() -> "兑换码无效".equals(ShadowToast.getTextOfLatestToast()));
    // Refused codes leave the exchange screen open for another try.
    assertTrue(!exchange.isFinishing());

    // Left before its reply comes, the screen drops the reply.
    ((EditText) exchange.findViewById(R.id.code_input_edit_text)).setText("NOPE1234");
    exchange.findViewById(R.id.go_next_btn).performClick();
    Screens.close(exchange);
    // The third active_convert_code reply (after the used and the unknown code) is awaited and
    // settled, so the reply is handled with the screen gone and the test passes only if that
    // raises nothing.
    CertTest.awaitServed("active_convert_code", 3);
    settle("active_convert_code");
  }

  @Test
  public void myCardsTheirDetailConsumptionAndUsedCards() {
    Activity mine = openFromPersonalCentre(STUDENT_PHONE, R.id.recharge_or_income_btn);
    assertTrue(mine instanceof StudentFigureAndPayMainActivity);
    // Only the unused card is listed here; the seed's other card, order o2, appears under used
    // cards further down.
    Screens.await(() -> listed(mine, CardPackage.class).equals(Arrays.asList("初中月卡#o1")));

    tapItem(mine, "初中月卡#o1");
    Activity detail = Screens.follow(mine);
    assertTrue(detail instanceof CardPackageDetailActivty);
    // The detail's period record is loaded before its texts are read.
    settle("get_period_record");
    List<String> shown = Screens.texts(detail.getWindow().getDecorView());
    assertTrue(shown.toString(), shown.contains("初中月卡") && shown.contains("o1"));
    detail.findViewById(R.id.card_layout).performClick();
    // Tapping the card layout opens a popup whose texts include the card's price.
    assertTrue(Screens.texts(TeachersTest.latestPopup().getContentView()).contains("Rmb yuan 129"));

    mine.findViewById(R.id.general_right_btn).performClick();
    Activity deals = Screens.follow(mine);
    assertTrue(deals instanceof DealDetailActivity);
    // Consumption lists deals of every kind, a lesson among them, each as description#order;
    // containsAll checks the three without fixing their order.
    Screens.await(() -> listed(deals, StudentDealHistory.class).containsAll(
        Arrays.asList("数学答疑 30分钟#o2", "初中月卡#o1", "初中60分钟卡#o2")));

    deals.findViewById(R.id.general_right_btn).performClick();
    Activity usedCards = Screens.follow(deals);
    assertTrue(usedCards instanceof UsedCardPackageAct);
    Screens.await(() -> listed(usedCards, CardPackage.class).equals(Arrays.asList("初中60分钟卡#o2")));
  }

  @Test
  public void myOrdersAndAnOrdersDetail() {
    Activity orders = openFromPersonalCentre(STUDENT_PHONE, R.id.gti_order_detail);
    assertTrue(orders instanceof DealMyDetailActivity);
    // Only purchases appear in my orders, in this order; the lesson deal listed under consumption
    // is not here.
    Screens.await(() -> listed(orders, StudentDealHistory.class).equals(Arrays.asList("初中月卡#o1", "初中60分钟卡#o2")));

    // tapRow clicks the row view itself because this list handles taps in each row's own listener,
    // not the ListView's item click.
    tapRow(orders, "初中月卡#o1");
    Activity detail = Screens.follow(orders);
    assertTrue(detail instanceof OrderDetailActivity);
    List<String> shown = Screens.texts(detail.getWindow().getDecorView());
    // The phase and card name are shown joined in one text.
    assertTrue(shown.toString(), shown.contains("o1") && shown.contains("Junior—初中月卡"));
    assertEquals(View.GONE, detail.findViewById(R.id.coupon_rl).getVisibility());
    // The pay time row shows when the order was paid, a minute after it was made.
    assertEquals(TimeFormatter.getInstance().formatDateTimeNoZone(1764547260000L),
        ((TextView) detail.findViewById(R.id.pay_time)).getText().toString());
  }

  @Test
  public void theTrialCardFromTheTeacherListLeadsToCheckout() {
    MainActivity main = LoginTest.logIn(STUDENT_PHONE, PASSWORD);
    TeacherListActivity list = (TeacherListActivity) Screens.openTab(main, MainActivity.TAB_TEACHER_LIST);
    // Window focus is signalled by hand; the priced small window is looked for only afterwards.
    list.onWindowFocusChanged(true);
    // Each poll moves the clock 200 ms and taps the window's first child if the window is up,
    // until some activity has started.
    Screens.await(() -> {
      Screens.advance(200);
      View small = TeachersTest.shownWindow(Arrays.asList("Price unit 9.90"));
      if (small != null) {
        ((android.view.ViewGroup) small).getChildAt(0).performClick();
      }
      return shadowOf(list).peekNextStartedActivity() != null;
    });
    Activity trial = Screens.follow(list);
    assertTrue(trial instanceof PromotionCardDetailActivity);
    trial.findViewById(R.id.to_buy_tv).performClick();
    Activity checkout = Screens.follow(trial);
    assertTrue(checkout instanceof BuyCardActivity);
    Screens.await(() -> Screens.texts(checkout.getWindow().getDecorView()).contains("初中特惠体验卡"));
  }

  @Test
  public void pointsSignInPageReportsItsSignInWhenLeft() {
    Activity page = openFromPersonalCentre(STUDENT_PHONE, R.id.points_signin_rl);
    assertTrue(page instanceof PointsSigninActivity);
    WebView web = findWebView(page.getWindow().getDecorView());
    String url = shadowOf(web).getLastLoadedUrl();
    // The prefix check ties the loaded page to the test server the other tests use.
    assertTrue(url, url.startsWith(TeachersTest.server().baseUrl() + "/rtc/spread/point/activity.html"));
    // The page's script, through the bridge it is given.
    JSInterface bridge = (JSInterface) shadowOf(web).getJavascriptInterface("uplusInterface");
    // Calls the bridge as the page's script would: first that it signed in, then the total points
    // as JSON, where 35 must reach SinginInfo.
    bridge.postWebpageMessage("js_msg_already_signin", "");
    bridge.postWebpageMessage("js_msg_total_points", "{\"total_points\":35}");
    Screens.idle();
    // Leaving by back is what posts the sticky event, so it is read only afterwards.
    page.onBackPressed();
    // The sticky event can be read back with no subscriber registered in the test.
    SinginInfo info = EventBus.getDefault().getStickyEvent(SinginInfo.class);
    assertTrue(info.isIfhasSigninAction());
    assertEquals(35, info.getmTotalpoints());
    assertTrue(page.isFinishing());
  }

  /**
   * Depth-first search returning the first WebView in the tree, or null when there is none.
   */
  static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Taps the row view (its own click listener) whose item reads {@code entry}. */
  static void tapRow(Activity activity, String entry) {
    // Only rows that have child views are scanned, so the entry must be on screen;
    // firstVisiblePosition plus the child index maps each child to its adapter item.
    List<ListView> lists = new ArrayList<ListView>();
    findLists(activity.getWindow().getDecorView(), lists);
    for (ListView list : lists) {
      for (int i = 0; i < list.getChildCount(); i++) {
        int position = list.getFirstVisiblePosition() + i;
        List<String> one = new ArrayList<String>();
        describeItem(list.getAdapter().getItem(position), Object.class, one);
        if (one.contains(entry)) {
          list.getChildAt(i).performClick();
          Screens.idle();
          return;
        }
      }
    }
    throw new AssertionError("no row shown for " + entry);
  }

  /** Taps the list row whose item reads {@code entry} (as {@link #listed} gives it). */
  static void tapItem(Activity activity, String entry) {
    // Unlike tapRow this walks every adapter item, shown or not, and fires the ListView's item
    // click.
    List<ListView> lists = new ArrayList<ListView>();
    findLists(activity.getWindow().getDecorView(), lists);
    for (ListView list : lists) {
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        List<String> one = new ArrayList<String>();
        // Object.class lets any item type match, though only card packages, products and deals are
        // ever described.
        describeItem(list.getAdapter().getItem(i), Object.class, one);
        if (one.contains(entry)) {
          list.performItemClick(list, i, i);
          Screens.idle();
          return;
        }
      }
    }
    throw new AssertionError("no row " + entry);
  }

  private static void findLists(View view, List<ListView> out) {
    // Hidden views and their whole subtree are skipped, as are lists without an adapter, so only
    // lists a user could see are returned, in tree order.
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
      out.add((ListView) view);
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        findLists(group.getChildAt(i), out);
      }
    }
  }

  /** The items of class {@code type} that the screen's lists show, as "name#order". */
  static List<String> listed(Activity activity, Class<?> type) {
    // Visible lists are walked in tree order, and items within each list follow adapter order.
    List<String> out = new ArrayList<String>();
    collectItems(activity.getWindow().getDecorView(), type, out);
    return out;
  }

  private static void describeItem(Object item, Class<?> type, List<String> out) {
    // A CardPackage is described whatever type is asked, as name#order, while products and deals
    // count only when of the asked type; so listed(mine, Product.class) would still include card
    // package entries.
    if (item instanceof CardPackage) {
      out.add(((CardPackage) item).getProductName() + "#" + ((CardPackage) item).getOrderId());
    } else if (type.isInstance(item) && item instanceof Product) {
      out.add(((Product) item).getProduct_name());
    } else if (type.isInstance(item) && item instanceof StudentDealHistory) {
      out.add(((StudentDealHistory) item).getDes() + "#" + ((StudentDealHistory) item).getOrderId());
    }
  }

  /**
   * Unlike findLists this keeps a visible ListView with no adapter and simply reads no items from
   * it.
   */
  private static void collectItems(View view, Class<?> type, List<String> out) {
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof ListView) {
      ListAdapter adapter = ((ListView) view).getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        describeItem(adapter.getItem(i), type, out);
      }
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectItems(group.getChildAt(i), type, out);
      }
    }
  }
  /** A finger drawn across the view, as a user scratches. */
  static void scratch(View view) {
    long now = android.os.SystemClock.uptimeMillis();
    // A down at (5,5), a move to (40,5) 50 ms later and an up at 100 ms, all dispatched straight
    // to the view, make one 35-pixel stroke.
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 40, 5, 0));
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 40, 5, 0));
    Screens.idle();
  }

  /** A call connected, then hung up by the student: the present offered, its dialog. */
  static Dialog presentAfterHangingUp(TutorTest.Peer teacher) throws Exception {
    // TutorTest sets up the connected call with the teacher peer; hanging up asks for
    // confirmation, and the present dialog comes only after confirming.
    StudentTutorActivity screen = TutorTest.connectedCall(teacher);
    screen.findViewById(R.id.hang_btn).performClick();
    Screens.click(Screens.latestDialog().getWindow().getDecorView(), screen.getString(R.string.hang_up_dialog_ok));
    // latestDialog is read again on each poll because the present dialog takes over from the
    // hang-up dialog as the latest.
    Screens.await(() -> Screens.texts(Screens.latestDialog().getWindow().getDecorView()).contains("8元优惠券"));
    return Screens.latestDialog();
  }

  @Test
  public void aLessonTheStudentEndsOffersThePresentAndScratchingItTakesIt() throws Exception {
    // The present must be offered before the call ends, since it is shown on hanging up.
    BuyServices.offerPresent(TutorTest.STUDENT, "act2", "pr2", "8元优惠券", 8f);
    TutorTest.Peer teacher = new TutorTest.Peer(TutorTest.TEACHER, TutorTest.TEACHER_PASSWORD);
    // The finally block closes the teacher peer and releases TutorManager so a failure leaves no
    // call running into later tests.
    try {
      Dialog lottery = presentAfterHangingUp(teacher);
      // Scratching the erasable view is what reveals the take option.
      scratch(lottery.findViewById(R.id.erasable_view));
      View take = lottery.findViewById(R.id.present_tip_opt);
      Screens.await(() -> take.getVisibility() == View.VISIBLE);
      assertTrue(Screens.texts(take).contains(lottery.getContext().getString(R.string.present_tip_opt_ticket)));

      // The top activity is taken before the tap, since the coupons screen is started from it and
      // follow needs that starter.
      Activity top = com.midero.uplus.util.AppActivityManager.getInstance().getTopActivity();
      take.performClick();
      Activity coupons = Screens.follow(top);
      assertTrue(coupons instanceof MyPreferencialActivity);
      Screens.await(() -> listed(coupons, Product.class).contains("8元优惠券"));
    } finally {
      teacher.close();
      com.midero.teaching.tutor.TutorManager.getInstance().release();
    }
  }
  @Test
  public void thePresentClosedUnscratchedIsDeclinedAndNoCouponGiven() throws Exception {
    BuyServices.offerPresent(TutorTest.STUDENT, "act2", "pr2", "8元优惠券", 8f);
    TutorTest.Peer teacher = new TutorTest.Peer(TutorTest.TEACHER, TutorTest.TEACHER_PASSWORD);
    try {
      Dialog lottery = presentAfterHangingUp(teacher);
      // Closing without scratching declines the present: the dialog goes, confirm_present is
      // answered, and the coupon list gains no 8 yuan coupon.
      lottery.findViewById(R.id.close_btn).performClick();
      assertTrue(!lottery.isShowing());
      settle("confirm_present");
      Activity coupons = Screens.launch(MyPreferencialActivity.class, new Intent());
      settle("get_coupon_list");
      assertTrue(!listed(coupons, Product.class).contains("8元优惠券"));
    } finally {
      teacher.close();
      com.midero.teaching.tutor.TutorManager.getInstance().release();
    }
  }
}
