/*
 * Bridges JS to the background price check. sync writes the API base and live triggers into the
 * preferences file PriceWorker reads, then schedules or cancels one uniquely named periodic job
 * depending on whether any triggers remain. The worker later rewrites the triggers and records
 * fired IDs under "taken", which taken returns to JS and clears. battery and askBattery report and
 * request exemption from battery optimization.
 */
package eco.divan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * پل JS → سرویس پس‌زمینهٔ قیمت.
 *
 *  • sync     — پایهٔ API + هشدارهای زنده را ذخیره می‌کند و کار دوره‌ای را
 *               (بر پایهٔ داشتن هشدار زنده) روشن/خاموش می‌کند.
 *  • taken    — IDهای شلیک‌شده در پس‌زمینه را بر می‌گرداند و پاک می‌کند.
 *  • battery / askBattery — وضعیت معافیت از بهینه‌سازی باتری و درخواست آن.
 */
@CapacitorPlugin(name = "DivanBg")
public class DivanBgPlugin extends Plugin {

  /**
   * sync uses this unique work name both to enqueue and to cancel, so at most one price-watch
   * chain exists.
   */
  private static final String WORK = "divan-price-watch";

  @PluginMethod
  public void sync(PluginCall call) {
    Context ctx = getContext();
    // A null base is stored as an empty string, which makes the worker return success without
    // fetching anything.
    String base = call.getString("base", "");
    JSArray trig = call.getArray("triggers", new JSArray());

    // داده را برای ورکر نگه می‌داریم.
    SharedPreferences sp = ctx.getSharedPreferences(PriceWorker.PREFS, Context.MODE_PRIVATE);
    // Triggers are stored as JSON text; the worker parses this text and writes back only the
    // triggers that did not fire.
    sp.edit()
      .putString("base", base != null ? base : "")
      .putString("triggers", trig.toString())
      .apply();

    // کار دوره‌ای بر پایهٔ داشتن هشدار زنده.
    WorkManager wm = WorkManager.getInstance(ctx);
    // An empty trigger list cancels the job, so nothing polls while no alert is live.
    if (trig.length() == 0) {
      wm.cancelUniqueWork(WORK);
    } else {
      // Runs every 30 minutes, and only while a network connection is available.
      PeriodicWorkRequest req =
          new PeriodicWorkRequest.Builder(PriceWorker.class, 30, TimeUnit.MINUTES)
              .setConstraints(new Constraints.Builder()
                  .setRequiredNetworkType(NetworkType.CONNECTED)
                  .build())
              .build();
      // KEEP زمان‌بندی موجود را بازنشانی نمی‌کند؛ فراخوانی تکراری sync
      // زنجیرهٔ زمان‌بندی را از نو نمی‌چیند.
      wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }
    call.resolve();
  }

  /** IDهای شلیک‌شدهٔ پس‌زمینه را تحویل می‌دهد و پاک می‌کند. */
  @PluginMethod
  public void taken(PluginCall call) {
    SharedPreferences sp = getContext().getSharedPreferences(PriceWorker.PREFS, Context.MODE_PRIVATE);
    // IDs come back in the set's iteration order, not the order they fired; a missing key yields
    // an empty list.
    Set<String> taken = sp.getStringSet("taken", new HashSet<>());
    JSArray out = new JSArray();
    for (String id : taken) out.put(id);
    // Removing the key after reading means each fired ID is handed to JS once.
    sp.edit().remove("taken").apply();
    JSObject ret = new JSObject();
    ret.put("ids", out);
    call.resolve(ret);
  }

  /** آیا برنامه از بهینه‌سازی باتری معاف است؟ */
  private boolean batteryFree() {
    PowerManager pm =
        (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager is treated as exempt, so askBattery then opens nothing.
    return pm == null
        || pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }

  @PluginMethod
  public void battery(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("free", batteryFree());
    call.resolve(ret);
  }

  @PluginMethod
  public void askBattery(PluginCall call) {
    if (!batteryFree()) {
      Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
          .setData(Uri.parse("package:" + getContext().getPackageName()))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // If the per-app request screen cannot start, the catch opens the general battery
      // optimization list; a failure there is swallowed.
      try {
        getContext().startActivity(it);
      } catch (Exception e) {
        // اگر باز نشد؛ فهرست عمومی جایگزین.
        try {
          getContext().startActivity(
              new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}
      }
    }
    // Resolves with no data on every path, so JS calls battery again to learn the outcome.
    call.resolve();
  }

}
