package eco.divan.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private final Application ctx = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

  /** Places a widget as a launcher would: its layout is the one its provider xml names. */
  private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
    ComponentName cn = new ComponentName(ctx, provider);
    // The provider's metadata points to its appwidget-provider xml, and the parser is moved to its
    // first tag, which carries initialLayout.
    int xml = ctx.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA)
        .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
    XmlResourceParser p = ctx.getResources().getXml(xml);
    while (p.getName() == null) p.next();
    int layout = p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
    return widgets.createWidget(provider, layout);
  }

  /** Taps a view and returns the route that MainActivity was opened with. */
  private String tap(View v) {
    v.performClick();
    // The click fires the view's pending intent, which Robolectric records as a started activity.
    Intent it = shadowOf(ctx).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
    return it.getDataString();
  }

  @Test
  public void setDataShowsOnEveryPlacedWidgetMe() throws Exception {
    int[] ids = {place(WidgetMe.class), place(WidgetMe.class)};
    // Before any data arrives, a widget shows a dash.
    assertEquals("—", ((TextView) widgets.getViewFor(ids[0]).findViewById(R.id.me_spent)).getText().toString());
    WebApp app = new WebApp();
    // 45 digits are sent but each widget shows only the first 40, and a field not given, such as
    // me_left, keeps its dash.
    app.call("DivanWidget", "setData", "{spent:'" + "۱".repeat(45) + "'}");
    app.close();
    for (int id : ids) {
      View v = widgets.getViewFor(id);
      assertEquals("۱".repeat(40), ((TextView) v.findViewById(R.id.me_spent)).getText().toString());
      assertEquals("—", ((TextView) v.findViewById(R.id.me_left)).getText().toString());
    }
  }

  @Test
  public void widgetTapsOpenTheirRoutes() throws Exception {
    View me = widgets.getViewFor(place(WidgetMe.class));
    // The add button and the widget's root each carry their own route.
    assertEquals("divan://mostofi", tap(me.findViewById(R.id.me_add)));
    assertEquals("divan://bargeh", tap(me.findViewById(R.id.me_root)));
    View pro = widgets.getViewFor(place(WidgetPro.class));
    assertEquals("divan://pro?tab=vouchers", tap(pro.findViewById(R.id.pro_voucher)));
    assertEquals("divan://pro?tab=items", tap(pro.findViewById(R.id.pro_kardex)));
    assertEquals("divan://pro?tab=persons", tap(pro.findViewById(R.id.pro_debt)));
  }
}
