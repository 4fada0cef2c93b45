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
import android.widget.ListAdapter;
import android.widget.ListView;

import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;
import com.midero.uplus.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cards, checkout, payment, coupons, orders and points, driven as a user's taps do on the backend
 * and payment stand-ins; first one test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

  /** Accounts of this part's seed: 钱同学 (junior phase, phone bound) and 孙同学 (no phone bound). */
  static final String STUDENT_PHONE = "13830000001";
  static final String STUDENT_ID = "s30001@localhost";
  static final String PASSWORD = "123456";
  static final String UNBOUND_EMAIL = "s30002@example.com";

  /** The personal centre's row {@code id} tapped; the screen it opens. */
  static Activity openFromPersonalCentre(String account, int id) {
    Activity centre = ProfileTest.openPersonalCentre(account, PASSWORD);
    centre.findViewById(id).performClick();
    Screens.idle();
    return Screens.follow(centre);
  }

  /** The card shop's page of one phase (0 primary, 1 junior, 2 senior): the names of its cards. */
  static List<String> shownCards(Activity shop, int page) {
    ViewPager pager = (ViewPager) shop.findViewById(R.id.viewPager);
    View view = ((ListFragmentPagerAdapter<?>) pager.getAdapter()).getItem(page).getView();
    List<String> names = new ArrayList<String>();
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
        list.performItemClick(list, i, i);
        Screens.idle();
        return;
      }
    }
    throw new AssertionError("no card " + name);
  }

  static Activity openShop() {
    Activity shop = openFromPersonalCentre(STUDENT_PHONE, R.id.recharge_btn);
    assertTrue(shop instanceof PhaseRechargeActivity);
    Screens.await(() -> shownCards(shop, 1).size() == 3);
    return shop;
  }

  @Test
  public void cardShopShowsEachPhaseAndAsksBeforeAnotherPhasesCard() {
    Activity shop = openShop();
    assertEquals(Arrays.asList("小学月卡", "小学60分钟卡"), shownCards(shop, 0));
    assertEquals(Arrays.asList("初中月卡", "初中60分钟卡", "初中特惠体验卡"), shownCards(shop, 1));
    assertEquals(Arrays.asList("高中月卡", "高中60分钟卡"), shownCards(shop, 2));

    tapCard(shop, 0, "小学月卡");
    assertNull(shadowOf(shop).peekNextStartedActivity());
    Dialog ask = Screens.latestDialog();
    assertTrue(ask.isShowing());
    System.out.println(Screens.texts(ask.getWindow().getDecorView()));
  }
}
