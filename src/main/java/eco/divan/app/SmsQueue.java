/*
 * Stores received SMS bodies with their times as a JSON array in its own preferences file, trimmed
 * to the newest 100, until drain returns and clears them. looksBank filters bodies by a keyword
 * plus an amount-like number; push and drain are synchronized on the class so the
 * read-modify-write of the array is not interleaved within the process. A separate boolean records
 * whether live messages should notify.
 */
package eco.divan.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * صف پیامک‌های دریافتی تا JS آن‌ها را تحویل بگیرد.
 *
 * صف فقط MAX مورد آخر را نگه می‌دارد.
 */
final class SmsQueue {
  private static final String PREFS = "divan_sms";
  private static final String KEY = "queue";
  private static final int MAX = 100;

  private SmsQueue() {}

  /**
   * پیام بانکی است یا نه؟ واژه‌ای بانکی + عددی دست‌کم چهارنویسه‌ای
   * که با رقم شروع شود. متن‌های بلندتر از ۱۲۰۰ نویسه رد می‌شوند.
   */
  static boolean looksBank(String body) {
    // Null bodies and bodies over 1200 characters are rejected before any matching.
    if (body == null || body.length() > 1200) return false;
    // Two characters are replaced with alternate forms first, so the keyword checks match either
    // spelling.
    String s = body.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9');
    boolean kw = s.contains("\u0628\u0627\u0646\u06a9") || s.contains("\u0628\u0627\u0646\u0643")
        || s.contains("مانده") || s.contains("برداشت")
        || s.contains("واریز") || s.contains("انتقال")
        || s.contains("خرید") || s.contains("BMI");
    // (?s) lets the pattern match across line breaks; it needs a digit followed by three or more
    // digits or separators, so "1,250" matches and "12" does not.
    boolean amt = s.matches("(?s).*[0-9۰-۹][0-9۰-۹,٬]{3,}.*");
    return kw && amt;
  }

  /** یک پیام را به انتهای صف می‌افزاید. */
  static synchronized void push(Context ctx, String body, long at) {
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
      JSONObject obj = new JSONObject();
      obj.put("body", body);
      obj.put("at", at);
      arr.put(obj);
      // فقط MAX مورد آخر را نگه می‌داریم
      JSONArray trimmed = new JSONArray();
      // Example: 100 stored plus the new one makes 101, so copying starts at index 1 and the
      // oldest entry is dropped.
      for (int i = Math.max(0, arr.length() - MAX); i < arr.length(); i++) {
        trimmed.put(arr.get(i));
      }
      sp.edit().putString(KEY, trimmed.toString()).apply();
    } catch (Exception ignored) {
      // در خطا این پیام ذخیره نمی‌شود.
    }
  }

  /** آیا کاربر اعلان برای پیام‌های زنده را روشن کرده؟ */
  static boolean notifyOn(Context ctx) {
    // Defaults to off until setNotify stores a value.
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("notify", false);
  }

  static void setNotify(Context ctx, boolean on) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean("notify", on).apply();
  }

  /** تمام صف را می‌خواند، سپس پاکش می‌کند. */
  static synchronized JSONArray drain(Context ctx) {
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONArray out;
    // Unparsable stored text yields an empty array, and the key is still removed.
    try { out = new JSONArray(sp.getString(KEY, "[]")); } catch (Exception e) { out = new JSONArray(); }
    sp.edit().remove(KEY).apply();
    return out;
  }
}
