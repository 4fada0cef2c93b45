// Stand-in for the backend's services of live lessons (LIVE), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class LiveServices {
  private LiveServices() {
  }

  static void register(BackendServer server) {
  }
}
