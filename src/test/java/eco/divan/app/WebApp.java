package eco.divan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and calls its plugins as the web app does: a message to the bridge's
 * "androidBridge" interface, and the reply read from the script the bridge evaluates back.
 */
final class WebApp {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private int seq;

  WebApp() {
    // The system starts the manifest's providers before the app; this one sets up WorkManager.
    Robolectric.setupContentProvider(InitializationProvider.class, "eco.divan.app.androidx-startup");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Posts a call and returns its callback id without waiting. */
  String send(String plugin, String method, String options) throws Exception {
    String id = "cb" + (++seq);
    MessageHandler h = (MessageHandler) web().getJavascriptInterface("androidBridge");
    h.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    return id;
  }

  /** Posts a call and waits for its reply: {success, data} or {success:false, error}. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    return reply(send(plugin, method, options));
  }

  /** Waits for the next script that answers callback id. */
  JSONObject reply(String id) throws Exception {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = web().getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply to " + id);
  }

  void close() {
    controller.pause().stop().destroy();
  }

  /**
   * From now on startActivity throws where no app handles an intent, as on a device; this one
   * intent is handled by an activity of package pkg.
   */
  static void canStart(Intent it, String pkg) {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = pkg;
    ri.activityInfo.name = pkg + ".Main";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(it, ri);
  }

  private ShadowWebView web() {
    return shadowOf(activity.getBridge().getWebView());
  }
}
