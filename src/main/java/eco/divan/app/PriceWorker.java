/*
 * Periodic background worker for price alerts. It reads the base URL and the trigger list that
 * DivanBgPlugin.sync stored, fetches a quote list from base + "/api/rates" into a map from id to
 * price, and checks each trigger against its price. A trigger that fires raises a notification,
 * has its id added to the "taken" set and is removed from the stored list; all others are written
 * back for the next run. Missing setup ends with success, while HTTP or network failures ask
 * WorkManager to retry.
 */
package eco.divan.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * بررسی دوره‌ای هشدار قیمت در پس‌زمینه.
 *
 * قیمت‌ها را از base + /api/rates می‌گیرد، هشدارهای ذخیره‌شده از سمت JS
 * را با قیمت قیاس می‌کند، اعلان می‌اندازد و IDهای شلیک‌شده را در prefs
 * برای همگام‌سازی بعدی JS نگه می‌دارد.
 */
public class PriceWorker extends Worker {

  /**
   * Shared with DivanBgPlugin, which writes base and triggers here and reads and clears "taken".
   */
  static final String PREFS = "divan_bg";

  public PriceWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
    super(ctx, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String base = sp.getString("base", "");
    String trigRaw = sp.getString("triggers", "[]");
    // With no base or no triggers there is nothing to check; success keeps the schedule without
    // retry backoff.
    if (base.isEmpty()) return Result.success();

    JSONArray trig;
    // Unparsable trigger text also ends with success, so a bad value is not retried every cycle.
    try { trig = new JSONArray(trigRaw); } catch (Exception e) { return Result.success(); }
    if (trig.length() == 0) return Result.success();

    // قیمت‌ها: هر id → قیمت.
    Map<String, Double> rates = new HashMap<>();
    HttpURLConnection conn = null;
    try {
      URL url = new URL(base + "/api/rates");
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(15_000);
      conn.setRequestProperty("Accept", "application/json");
      // Any status other than 200 is treated as a temporary failure and retried.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return Result.retry();

      StringBuilder sb = new StringBuilder();
      try (BufferedReader r = new BufferedReader(
              new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
      }
      JSONArray quotes = new JSONObject(sb.toString()).optJSONArray("quotes");
      if (quotes != null) {
        for (int i = 0; i < quotes.length(); i++) {
          JSONObject q = quotes.optJSONObject(i);
          // Quotes whose price is null are left out of the map, so triggers on those assets are
          // kept.
          if (q != null && !q.isNull("price")) {
            rates.put(q.optString("id"), q.optDouble("price"));
          }
        }
      }
    } catch (Exception e) {
      return Result.retry(); // خطای شبکه؛ بعداً دوباره
    } finally {
      if (conn != null) conn.disconnect();
    }

    // The rate used to convert USD-priced assets: "usdt" if present, otherwise "usd", otherwise
    // null.
    Double usdToman = rates.containsKey("usdt") ? rates.get("usdt") : rates.get("usd");

    JSONArray keep = new JSONArray();
    // Copied into a new set because the set returned by getStringSet must not be modified.
    Set<String> taken = new HashSet<>(sp.getStringSet("taken", new HashSet<>()));
    NumberFormat nf = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));

    for (int i = 0; i < trig.length(); i++) {
      JSONObject t = trig.optJSONObject(i);
      if (t == null) continue;
      Double p = rates.get(t.optString("asset"));
      // Example: an asset quoted at 2 with usdToman 60000 gives p = 120000 when the trigger has
      // usd set; with no usdToman such a price is unknown.
      if (p != null && t.optBoolean("usd")) p = usdToman != null ? p * usdToman : null;
      // An unknown or non-positive price cannot be judged, so the trigger is kept for the next
      // run.
      if (p == null || p <= 0) { keep.put(t); continue; }
      double x = t.optDouble("value");
      // "le" fires when the price is at or below value; any other op fires at or above it.
      // Example: p 120000, value 100000, op "ge" fires.
      boolean hit = "le".equals(t.optString("op")) ? p <= x : p >= x;
      if (hit) {
        String id = t.optString("id");
        taken.add(id);
        // The notification ID comes from the trigger id's hash, so repeated alerts for the same id
        // replace each other.
        notify(ctx, id.hashCode(), t.optString("title"),
                "قیمت الان: " + nf.format(Math.round(p)) + " تومن");
      } else {
        keep.put(t);
      }
    }

    // Fired triggers are left out of keep, so each fires once; taken accumulates until JS collects
    // it.
    sp.edit().putString("triggers", keep.toString())
      .putStringSet("taken", taken).apply();
    return Result.success();
  }

  private static void notify(Context ctx, int notificationId, String title, String body) {
    // On API 33 and up, without the notification permission the alert is skipped silently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      // The channel is created only when absent, as channels exist only on API 26 and up.
      if (nm != null && nm.getNotificationChannel("divan-price") == null) {
        NotificationChannel ch = new NotificationChannel(
                "divan-price", "هشدار قیمت",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("وقتی قیمتی که گفتی رسید");
        ch.enableLights(true);
        ch.setLightColor(0xFF7A0A1D);
        nm.createNotificationChannel(ch);
      }
    }
    // Tapping opens MainActivity; CLEAR_TOP removes activities above an existing instance.
    PendingIntent open = PendingIntent.getActivity(ctx, 7002,
            new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "divan-price")
            .setSmallIcon(R.drawable.ic_stat_divan)
            .setColor(0xFF7A0A1D)
            .setContentTitle(title)
            .setContentText(body)
            .setGroup("divan-price")
            .setAutoCancel(true)
            .setContentIntent(open);
    // A SecurityException while posting is swallowed, so the worker still saves its state.
    try { NotificationManagerCompat.from(ctx).notify(notificationId, b.build()); }
    catch (SecurityException ignored) {}
  }
}
