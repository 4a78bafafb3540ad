/*
 * Tests the price-watch path. DivanBg.sync stores a rates base URL and a trigger list in
 * PriceWorker's preferences, then schedules or cancels the unique "divan-price-watch" work.
 * PriceWorker fetches /api/rates from that base, fires the triggers whose condition holds,
 * notifies for them, and keeps the rest. DivanBg.taken then hands the fired ids to the web app
 * once. A local HttpServer whose status and body each test sets serves the rates, so failed
 * fetches can be forced.
 */
package eco.divan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriceAlertTest {
  private final Application ctx = RuntimeEnvironment.getApplication();
  private HttpServer server;
  /**
   * These are volatile because the server's handler thread reads them while the test thread
   * changes them.
   */
  private volatile int status = 200;
  private volatile String rates = "{}";
  /**
   * Counts requests so a test can prove whether the worker fetched at all.
   */
  private final AtomicInteger hits = new AtomicInteger();
  private WebApp app;

  @Before
  public void setUp() throws Exception {
    // A rates server on this machine, as the README tells a user to run one.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/rates", ex -> {
      hits.incrementAndGet();
      byte[] b = rates.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(status, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    server.start();
    app = new WebApp();
  }

  @After
  public void tearDown() {
    app.close();
    server.stop(0);
  }

  /**
   * The server was created on port 0, so the system picked a free port, which is read back from
   * the bound address.
   */
  private String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void sync(String base, String triggers) throws Exception {
    JSONObject o = new JSONObject().put("base", base).put("triggers", new JSONArray(triggers));
    assertTrue(app.call("DivanBg", "sync", o.toString()).getBoolean("success"));
  }

  /** Runs PriceWorker once, as WorkManager would. */
  private Result runWorker() {
    // A direct executor and empty input are enough, because doWork is called straight from the
    // test thread rather than scheduled by WorkManager.
    WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
        Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
        null, null, null, null);
    return new PriceWorker(ctx, params).doWork();
  }

  private SharedPreferences prefs() {
    return ctx.getSharedPreferences(PriceWorker.PREFS, Context.MODE_PRIVATE);
  }

  @Test
  public void syncStoresTriggersAndSchedulesOrCancelsTheWatch() throws Exception {
    // One trigger is enough to enqueue the unique work, which is tagged with the worker's class
    // name.
    sync(base(), "[{id:'a',asset:'gold',op:'ge',value:1}]");
    assertEquals(base(), prefs().getString("base", null));
    List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("divan-price-watch").get();
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    assertTrue(work.get(0).getTags().contains(PriceWorker.class.getName()));

    // An empty list cancels the same unique work.
    sync(base(), "[]");
    work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("divan-price-watch").get();
    assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
  }

  @Test
  public void firedTriggersNotifyLeaveTheListAndAreTakenOnce() throws Exception {
    shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // eth has a null price, so its trigger cannot be judged and stays.
    rates = "{quotes:[{id:'gold',price:100},{id:'usdt',price:60000},{id:'btc',price:2},{id:'eth',price:null}]}";
    sync(base(), "[{id:'low',asset:'gold',op:'le',value:100,title:'Gold'},"
        + "{id:'high',asset:'gold',op:'ge',value:150},"
        + "{id:'btc',asset:'btc',op:'ge',value:100000,usd:true,title:'BTC'},"
        + "{id:'eth',asset:'eth',op:'ge',value:1}]");

    // low fires because 100 ≤ 100, and high waits because 100 is below 150. For btc with usd set,
    // the quote 2 at a usdt rate of 60000 comes to 120000, which reaches 100000, so it fires.
    assertEquals(Result.success(), runWorker());
    // Fired triggers leave the stored list, and the others keep their order.
    JSONArray kept = new JSONArray(prefs().getString("triggers", ""));
    assertEquals(2, kept.length());
    assertEquals("high", kept.getJSONObject(0).getString("id"));
    assertEquals("eth", kept.getJSONObject(1).getString("id"));

    List<Notification> posted = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    assertEquals(2, posted.size());
    Notification n = posted.get(0);
    assertEquals("divan-price", n.getChannelId());
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

    // taken returns the fired ids and clears them, so a second call comes back empty.
    JSONArray ids = app.call("DivanBg", "taken", "{}").getJSONObject("data").getJSONArray("ids");
    assertEquals(2, ids.length());
    assertTrue(ids.toString().contains("low") && ids.toString().contains("btc"));
    assertEquals(0, app.call("DivanBg", "taken", "{}").getJSONObject("data").getJSONArray("ids").length());

    // Without usdt a usd trigger converts through usd.
    rates = "{quotes:[{id:'usd',price:50000},{id:'btc',price:2}]}";
    // With usd at 50000, 2 × 50000 = 100000 exactly, and ge fires.
    sync(base(), "[{id:'btc',asset:'btc',op:'ge',value:100000,usd:true}]");
    runWorker();
    assertEquals("[]", prefs().getString("triggers", ""));

    // With neither usdt nor usd the usd price cannot be judged, so the trigger is kept.
    rates = "{quotes:[{id:'btc',price:2}]}";
    sync(base(), "[{id:'btc',asset:'btc',op:'le',value:100000,usd:true}]");
    runWorker();
    assertEquals(1, new JSONArray(prefs().getString("triggers", "")).length());
  }

  @Test
  public void badAnswersRetryAndMissingSetupSucceedsWithoutFetching() throws Exception {
    // An empty base leaves nothing to fetch from, yet the worker still succeeds instead of
    // retrying.
    sync("", "[{id:'a',asset:'gold',op:'ge',value:1}]");
    assertEquals(Result.success(), runWorker());
    // The same holds with no triggers, and neither case reaches the server.
    sync(base(), "[]");
    assertEquals(Result.success(), runWorker());
    assertEquals(0, hits.get());

    sync(base(), "[{id:'a',asset:'gold',op:'ge',value:1}]");
    status = 500;
    // A 500 answer asks WorkManager to retry.
    assertEquals(Result.retry(), runWorker());
    assertEquals(1, hits.get());
    server.stop(0);
    // With the server stopped the connection fails, which also means retry, and the trigger is
    // kept for the next run.
    assertEquals(Result.retry(), runWorker());
    assertEquals(1, new JSONArray(prefs().getString("triggers", "")).length());
  }

  @Test
  public void batteryReportsAndAskBatteryOpensTheRequestOrTheList() throws Exception {
    PowerManager pm = ctx.getSystemService(PowerManager.class);
    // The app is already exempt from battery optimization, so battery reports free and askBattery
    // opens nothing.
    shadowOf(pm).setIgnoringBatteryOptimizations("eco.divan.app", true);
    assertTrue(app.call("DivanBg", "battery", "{}").getJSONObject("data").getBoolean("free"));
    app.call("DivanBg", "askBattery", "{}");
    assertNull(shadowOf(ctx).getNextStartedActivity());

    shadowOf(pm).setIgnoringBatteryOptimizations("eco.divan.app", false);
    assertFalse(app.call("DivanBg", "battery", "{}").getJSONObject("data").getBoolean("free"));
    app.call("DivanBg", "askBattery", "{}");
    // Without the exemption, the request screen opens for this package.
    Intent it = shadowOf(ctx).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.getAction());
    assertEquals("package:eco.divan.app", it.getDataString());

    // Where the request screen cannot start, the general list opens.
    WebApp.canStart(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        "com.android.settings");
    // canStart turns on activity checking and makes only the general list resolvable, so starting
    // the request screen throws and askBattery falls back to the list.
    app.call("DivanBg", "askBattery", "{}");
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        shadowOf(ctx).getNextStartedActivity().getAction());
  }
}
