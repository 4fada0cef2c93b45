// Stand-in for the backend's services of cards, checkout, payment, coupons, orders and points (BUY), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class BuyServices {
  private BuyServices() {
  }

  static void register(BackendServer server) {
  }
}
