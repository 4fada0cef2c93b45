// Stand-in for the backend's services of the teacher list, profiles, fans and teaching history (TEACHERS), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class TeacherServices {
  private TeacherServices() {
  }

  static void register(BackendServer server) {
  }
}
