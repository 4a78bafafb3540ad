package eco.divan.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class WidgetMe extends AppWidgetProvider {

    static RemoteViews views(Context ctx) {
        SharedPreferences p = DivanWidget.prefs(ctx);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_me);
        // A missing key shows a dash instead of an empty field.
        v.setTextViewText(R.id.me_spent, p.getString("spent", "—"));
        v.setTextViewText(R.id.me_left,  p.getString("left", "—"));
        DivanWidget.bind(v, R.id.me_add,  ctx, "divan://mostofi", 11);
        DivanWidget.bind(v, R.id.me_root, ctx, "divan://bargeh",  12);
        return v;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Each widget id gets its own freshly built copy of the same views.
        for (int id : ids) mgr.updateAppWidget(id, views(ctx));
    }
}
