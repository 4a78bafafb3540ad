/*
 * Bridges incoming SMS to JS. A static reference tracks the most recently loaded plugin instance;
 * notifyNew pushes a message to its listeners as an "sms" event, while messages stored in SmsQueue
 * are handed over by drain. The permission methods never ask for the SMS permission:
 * checkPermission always reports "prompt", and requestPermission opens a store page and reports
 * not granted.
 */
package eco.divan.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * پل پیامک: نمونهٔ زنده را نگه می‌دارد، پیام رسیده را به JS می‌دهد و
 * صف انتظار ([SmsQueue]) را تحویل می‌دهد.
 *
 * اجازهٔ پیامک در این نسخه درخواست نمی‌شود؛ requestPermission صفحهٔ
 * برنامه را در فروشگاه باز می‌کند.
 */
@CapacitorPlugin(
        name = "DivanSms",
        permissions = {
                @Permission(alias = "sms", strings = {Manifest.permission.RECEIVE_SMS})
        }
)
public class DivanSmsPlugin extends Plugin {

  /** آخرین نمونهٔ زنده. */
  private static DivanSmsPlugin live;

  // Live only when an instance is loaded and its activity exists and is not finishing.
  static boolean isLive() {
    return live != null && live.getActivity() != null && !live.getActivity().isFinishing();
  }

  @Override
  public void load() { live = this; }

  @Override
  protected void handleOnDestroy() {
    // Cleared only if this instance is still the live one, so destroying an older instance does
    // not drop a newer one.
    if (live == this) live = null;
  }

  /**
   * پیام جدید را به نمونهٔ زنده (اگر باشد) می‌رساند. Returns whether an "sms" listener took it;
   * otherwise the caller queues it for drain.
   */
  static boolean notifyNew(String body, long at) {
    // Copied to a local so a concurrent handleOnDestroy cannot null it between the check and its
    // use.
    DivanSmsPlugin p = live;
    if (p == null) return false;
    JSObject o = new JSObject();
    o.put("body", body);
    o.put("at", at);
    p.notifyListeners("sms", o);
    return p.hasListeners("sms");
  }

  @PluginMethod
  public void checkPermission(PluginCall call) {
    JSObject o = new JSObject();
    o.put("auto", false);
    // Constant answer; nothing in this class changes it.
    o.put("sms", "prompt"); // هرگز درخواست نمی‌شود
    call.resolve(o);
  }

  /**
   * صفحهٔ برنامه را در فروشگاه باز می‌کند؛ این نسخه مجوز پیامک را
   * درخواست نمی‌کند و همیشه granted=false برمی‌گرداند.
   */
  @PluginMethod
  public void requestPermission(PluginCall call) {
    openStore();
    granted(call, false);
  }

  @PermissionCallback
  private void smsPermissionCallback(PluginCall call) {
    granted(call, getPermissionState("sms") == PermissionState.GRANTED);
  }

  // Every permission reply shares this shape: granted as given and auto always false.
  private void granted(PluginCall call, boolean g) {
    JSObject o = new JSObject();
    o.put("granted", g);
    o.put("auto", false);
    call.resolve(o);
  }

  /**
   * صفحهٔ برنامه در فروشگاه: بازار → مایکت → وب‌سایت کافه‌بازار، به‌ترتیب،
   * تا اولی که باز شود.
   */
  private void openStore() {
    String pkg = getContext().getPackageName();
    // Each entry pairs a URI with the package that must handle it; the last entry has no package
    // and opens in any handler.
    String[][] tries = {
        {"bazaar://details?id=" + pkg, "com.farsitel.bazaar"},
        {"myket://details?id=" + pkg, "ir.mservices.market"},
        {"https://cafebazaar.ir/app/" + pkg, null},
    };
    for (String[] t : tries) {
      Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(t[0]))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Restricting the intent to one package makes startActivity throw when that app is absent,
      // which moves the loop on to the next entry.
      if (t[1] != null) it.setPackage(t[1]); // محدود به همان فروشگاه
      try {
        getContext().startActivity(it);
        // Stops at the first target that starts; if none starts, the method returns without any
        // error.
        return;
      } catch (ActivityNotFoundException ignored) {
        // این فروشگاه نیست؛ بعدی.
      }
    }
  }

  /** روشن/خاموش‌کردن اعلان برای پیام‌های زنده. */
  @PluginMethod
  public void setNotify(PluginCall call) {
    // A missing or null "enabled" value counts as false.
    SmsQueue.setNotify(getContext(),
            Boolean.TRUE.equals(call.getBoolean("enabled", false)));
    call.resolve();
  }

  /** صف انتظار را تحویل می‌دهد و پاک می‌کند. */
  @PluginMethod
  public void drain(PluginCall call) {
    JSONArray arr = SmsQueue.drain(getContext());
    JSArray out = new JSArray();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject it = arr.optJSONObject(i);
      // Entries that are not JSON objects are skipped; a missing body or time comes through as ""
      // or 0 from optString and optLong.
      if (it == null) continue;
      JSObject o = new JSObject();
      o.put("body", it.optString("body"));
      o.put("at", it.optLong("at"));
      out.put(o);
    }
    JSObject ret = new JSObject();
    ret.put("messages", out);
    call.resolve(ret);
  }
}
