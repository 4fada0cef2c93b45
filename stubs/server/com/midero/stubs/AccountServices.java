// Stand-in for the backend's services of registration, phone binding and password reset (ACCOUNT), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class AccountServices {
  private AccountServices() {
  }

  static void register(BackendServer server) {
  }
}
