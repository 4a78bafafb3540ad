/*
 * Checks that MainActivity registers all three plugins under the ids DivanBg, DivanSms and
 * DivanWidget, and that a bridge call to one of them gets a successful reply.
 */
package eco.divan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheBridgeWithTheThreePlugins() throws Exception {
    WebApp app = new WebApp();
    for (String name : new String[] {"DivanBg", "DivanSms", "DivanWidget"}) {
      assertEquals(name, app.activity.getBridge().getPlugin(name).getId());
    }
    JSONObject r = app.call("DivanSms", "checkPermission", "{}");
    assertTrue(r.getBoolean("success"));
    app.close();
  }
}
