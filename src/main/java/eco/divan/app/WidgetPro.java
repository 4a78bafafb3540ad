package eco.divan.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class WidgetPro extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            // A new RemoteViews is built for each widget id rather than shared between them.
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_pro);
            // Request codes 21 to 23 differ from each other and from WidgetMe's 11 and 12.
            DivanWidget.bind(v, R.id.pro_voucher, ctx, "divan://pro?tab=vouchers", 21);
            DivanWidget.bind(v, R.id.pro_kardex,  ctx, "divan://pro?tab=items",    22);
            DivanWidget.bind(v, R.id.pro_debt,    ctx, "divan://pro?tab=persons",  23);
            mgr.updateAppWidget(id, v);
        }
    }
}
