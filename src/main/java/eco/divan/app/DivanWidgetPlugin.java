/*
 * Takes the already formatted "spent" and "left" strings from JS, caps each at 40 characters,
 * saves them to the widget preferences and rebuilds the WidgetMe widgets right away.
 */
package eco.divan.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * داده‌های ادجت «وضعیت من» (spent / left) را از JS می‌گیرد، ذخیره می‌کند
 * و ادجت را تازه می‌کند. قالب رشته‌ها را JS می‌سازد.
 */
@CapacitorPlugin(name = "DivanWidget")
public class DivanWidgetPlugin extends Plugin {

  @PluginMethod
  public void setData(PluginCall call) {
    // هر مقدار حداکثر ۴۰ نویسه.
    String spent = cut(call.getString("spent", "—"));
    String left = cut(call.getString("left", "—"));

    // apply updates the in-memory preferences at once, so the refresh on the next line already
    // sees the new values.
    DivanWidget.prefs(getContext()).edit()
            .putString("spent", spent)
            .putString("left", left)
            .apply();

    DivanWidget.refreshMe(getContext());
    call.resolve(new JSObject());
  }

  private static String cut(String s) {
    // A null value falls back to the same dash used for a missing key.
    if (s == null) return "—";
    // Counts UTF-16 chars: a 45-char string keeps its first 40, and one of 40 or fewer is returned
    // unchanged.
    return s.length() > 40 ? s.substring(0, 40) : s;
  }
}
