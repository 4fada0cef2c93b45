// Stand-in for the backend's services of the one-to-one tutoring call and its recording (TUTOR), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class TutorServices {
  private TutorServices() {
  }

  static void register(BackendServer server) {
  }
}
