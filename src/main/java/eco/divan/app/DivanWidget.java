/*
 * Shared widget helpers: the preferences file holding widget data, click links that open a route
 * in MainActivity, and a refresh that rebuilds every placed WidgetMe instance.
 */
package eco.divan.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * کمک‌های مشترک ادجت‌ها: دسترسی به prefs داده، لینک باز کردن برنامه
 * و تازه‌سازی ادجت‌های [WidgetMe].
 */
final class DivanWidget {

  static final String PREFS = "divan_widget";

  private DivanWidget() {}

  /** مسیر را در MainActivity باز می‌کند. */
  static PendingIntent link(Context ctx, String route, int requestCode) {
    // An explicit intent to MainActivity that carries the route as its data URI, so the activity
    // can read where to go.
    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(route),
            ctx, MainActivity.class);
    // SINGLE_TOP delivers the link to an existing top instance of the activity instead of stacking
    // another one.
    it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(ctx, requestCode, it,
            PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
  }

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** همهٔ نمونه‌های [WidgetMe] را تازه می‌کند. */
  static void refreshMe(Context ctx) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    int[] ids = mgr.getAppWidgetIds(
            new ComponentName(ctx, WidgetMe.class));
    // Zero placed widgets means no updates; each placed widget receives freshly built views.
    for (int id : ids) {
      mgr.updateAppWidget(id, WidgetMe.views(ctx));
    }
  }

  /** کلیک روی نمای داده‌شده را به مسیر وصل می‌کند. */
  static void bind(RemoteViews v, int viewId, Context ctx,
                   String route, int requestCode) {
    v.setOnClickPendingIntent(viewId, link(ctx, route, requestCode));
  }
}
