// Stand-in for the backend's services of the knowledge share (KS), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class KnowledgeShareServices {
  private KnowledgeShareServices() {
  }

  static void register(BackendServer server) {
  }
}
