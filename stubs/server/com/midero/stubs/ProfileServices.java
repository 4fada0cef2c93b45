// Stand-in for the backend's services of the personal centre, profile, feedback and pictures (PROFILE), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class ProfileServices {
  private ProfileServices() {
  }

  static void register(BackendServer server) {
  }
}
