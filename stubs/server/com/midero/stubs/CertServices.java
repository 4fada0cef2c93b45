// Stand-in for the backend's services of teacher certification (CERT), working on the BackendServer's in-memory state.
package com.midero.stubs;

final class CertServices {
  private CertServices() {
  }

  static void register(BackendServer server) {
  }
}
