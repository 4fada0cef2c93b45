// Stand-in for the backend's services of the message center and its pushes (MSG), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class MessageServices {
  private MessageServices() {
  }

  static void register(BackendServer server) {
  }
}
