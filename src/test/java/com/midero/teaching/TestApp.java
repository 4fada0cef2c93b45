package com.midero.teaching;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import com.midero.stubs.AndroidKeyStoreStandIn;
import com.midero.stubs.BackendServer;
import com.midero.teaching.activity.AppContext;
import com.midero.uplus.util.AppActivityManager;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.security.Security;

/**
 * The app as the tests and the start command run it: the backend and XMPP stand-ins are up, and the
 * app's own settings ("uplus_prefer": serverUrl, fileUrl, xmppUrl) point at them before AppContext
 * starts.
 */
public class TestApp extends AppContext {
  @Override public void onCreate() {
    // A device with its external storage mounted, where downloads are kept.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A device with its Android Keystore, in this app's class loader.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
    try {
      BackendServer server = BackendServer.get();
      server.reset();
      String url = server.baseUrl();
      SharedPreferences prefs = getSharedPreferences("uplus_prefer", MODE_PRIVATE);
      prefs.edit().putString("serverUrl", url).putString("fileUrl", url).putString("xmppUrl", "localhost").commit();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    super.onCreate();
  }

  /**
   * Robolectric ends each test here, but keeps the app's singletons for the next one: they are
   * reset as a log-out does, and the activities of this test leave the stack, as when the process
   * dies.
   */
  @Override public void onTerminate() {
    logout();
    AppActivityManager activities = AppActivityManager.getInstance();
    for (Activity top = activities.getTopActivity(); top != null; top = activities.getTopActivity()) {
      activities.removeActivity(top);
    }
    super.onTerminate();
  }
}
