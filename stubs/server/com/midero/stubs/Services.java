// Stand-in for the backend's services: one handler for each serviceId that the built app sends,
// working on the BackendServer's in-memory state.
package com.midero.stubs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class Services {
  static final String UPDATE_PATH = "/client/hjlaoshi_update/";

  private Services() {
  }

  @SuppressWarnings("unchecked")
  static void register(BackendServer server) {
    Map<String, Object> update = (Map<String, Object>) server.seed.get("update");
    if (update != null) {
      publishUpdate(server, (String) update.get("name"), (String) update.get("versionName"),
          (Integer) update.get("versionCode"), (Integer) update.get("optionalVersionCode"),
          (Integer) update.get("forceVersionCode"), (String) update.get("title"), (List<String>) update.get("items"));
    }
  }

  /** Publishes the update XML that VersionManager reads, and the package file that it names. */
  static void publishUpdate(BackendServer server, String name, String versionName, int versionCode,
      int optionalVersionCode, int forceVersionCode, String title, List<String> items) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
    xml.append("  <Name>").append(name).append("</Name>\n");
    xml.append("  <VersionName>").append(versionName).append("</VersionName>\n");
    xml.append("  <VersionCode>").append(versionCode).append("</VersionCode>\n");
    xml.append("  <OptionalVersionCode>").append(optionalVersionCode).append("</OptionalVersionCode>\n");
    xml.append("  <ForceVersionCode>").append(forceVersionCode).append("</ForceVersionCode>\n");
    xml.append("  <Title>").append(title).append("</Title>\n");
    for (String item : items) {
      xml.append("  <Item>").append(item).append("</Item>\n");
    }
    xml.append("</update>\n");
    server.putFile(UPDATE_PATH + "uplus_update_android.xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    server.putFile(UPDATE_PATH + name, ("package " + name + " " + versionName).getBytes(StandardCharsets.UTF_8));
  }
}
