// Stand-in for the backend's services of reserved lessons (RESERVE), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class ReserveServices {
  private ReserveServices() {
  }

  static void register(BackendServer server) {
  }
}
