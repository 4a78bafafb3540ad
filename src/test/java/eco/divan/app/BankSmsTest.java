/*
 * Drives the SMS plugin end to end: it builds raw SMS-DELIVER PDUs, broadcasts them as the system
 * would, and reads the plugin's answers through WebApp. With the app open, a bank-like message
 * arrives as an "sms" event. With the app closed, the message is queued for a later "drain" call
 * and may raise notification 7001. Other tests cover the queue's cap of 100, the looksBank filter,
 * and requestPermission, which opens a store page instead of the permission prompt.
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
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankSmsTest {
  /**
   * The receiver must join the two parts into one body equal to PART1 + PART2, in order and with
   * nothing added between them.
   */
  private static final String PART1 = "بانك ملت: برداشت ۱٬۲۵۰٬۰۰۰ ریال";
  private static final String PART2 = " مانده ۳۴۵۰۰۰۰";
  /** 2026-12-24 10:00 UTC, the time stamped in each PDU. */
  private static final long AT = 1798106400000L;

  private final Application ctx = RuntimeEnvironment.getApplication();

  /** One SMS-DELIVER PDU (3GPP TS 23.040) from +989121234567 in UCS-2, part seq of total. */
  private static byte[] pdu(String text, int seq, int total) {
    // These strings encode as two big-endian bytes per character, so ud.length is the user-data
    // length in octets that UCS-2 needs.
    byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(0); // no service centre
    o.write(total > 1 ? 0x44 : 0x04); // SMS-DELIVER, with a user-data header when in parts
    o.writeBytes(new byte[] {12, (byte) 0x91, (byte) 0x89, 0x19, 0x12, 0x32, 0x54, 0x76});
    o.writeBytes(new byte[] {0, 8, 0x62, 0x21, 0x42, 0x01, 0, 0, 0}); // PID, UCS-2, time stamp
    // When the message comes in parts, the length octet also counts the six header bytes written
    // next.
    o.write(ud.length + (total > 1 ? 6 : 0));
    // Every part of one delivery carries the same reference with its own total and seq, which lets
    // the receiver join the parts in order.
    if (total > 1) o.writeBytes(new byte[] {5, 0, 3, 42, (byte) total, (byte) seq});
    o.writeBytes(ud);
    return o.toByteArray();
  }

  /** Delivers the parts as the system broadcasts an incoming SMS. */
  private void deliver(String... parts) {
    Object[] pdus = new Object[parts.length];
    for (int i = 0; i < parts.length; i++) pdus[i] = pdu(parts[i], i + 1, parts.length);
    ctx.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus).putExtra("format", "3gpp"));
    // The receiver runs on the main looper, so idling it finishes delivery before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private JSONArray drain(WebApp app) throws Exception {
    return app.call("DivanSms", "drain", "{}").getJSONObject("data").getJSONArray("messages");
  }

  @Test
  public void bankSmsReachesTheLiveAppAsAnEvent() throws Exception {
    WebApp app = new WebApp();
    // The call is posted without waiting, because its reply only comes once an SMS is delivered.
    String listener = app.send("DivanSms", "addListener", "{eventName:'sms'}");
    deliver(PART1, PART2);
    JSONObject sms = app.reply(listener).getJSONObject("data");
    assertEquals(PART1 + PART2, sms.getString("body"));
    assertEquals(AT, sms.getLong("at"));
    // With the app open, the message goes to the listener and is not also queued.
    assertEquals(0, drain(app).length());

    // An ordinary message is not queued either.
    deliver("سلام، فردا ساعت ۱۰۰۰ می‌بینمت");
    assertEquals(0, drain(app).length());
    app.close();
  }

  @Test
  public void closedAppQueuesAndNotifiesOnlyWhenAskedAndAllowed() throws Exception {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    WebApp app = new WebApp();
    // Empty options leave notifications off, yet the message below is still queued, as the later
    // count of three shows.
    app.call("DivanSms", "setNotify", "{}");
    app.close();
    shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    deliver(PART1);
    assertNull(shadowOf(nm).getNotification(7001));

    app = new WebApp();
    app.call("DivanSms", "setNotify", "{enabled:true}");
    app.close();
    shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    deliver(PART1);
    assertNull(shadowOf(nm).getNotification(7001));

    shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    deliver(PART1, PART2);
    // Only when notifications are both asked for and allowed does one appear, and tapping it opens
    // MainActivity.
    Notification n = shadowOf(nm).getNotification(7001);
    assertEquals("divan-sms", n.getChannelId());
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    app = new WebApp();
    JSONArray queued = drain(app);
    // All three deliveries made while the app was closed were queued, whatever happened to the
    // notification, and the joined one is last.
    assertEquals(3, queued.length());
    assertEquals(PART1 + PART2, queued.getJSONObject(2).getString("body"));
    assertEquals(AT, queued.getJSONObject(2).getLong("at"));
    assertEquals(0, drain(app).length());
    app.close();
  }

  @Test
  public void queueKeepsTheNewest100OldestFirst() throws Exception {
    // This makes 101 pushes with at equal to i, so the oldest, b0, is dropped.
    for (int i = 0; i < 101; i++) SmsQueue.push(ctx, "b" + i, i);
    WebApp app = new WebApp();
    JSONArray queued = drain(app);
    assertEquals(100, queued.length());
    assertEquals("b1", queued.getJSONObject(0).getString("body"));
    assertEquals(100, queued.getJSONObject(99).getLong("at"));
    app.close();
  }

  @Test
  public void looksBankNeedsAKeywordAndAnAmount() {
    assertTrue(SmsQueue.looksBank("BMI\nخريد 1,250"));
    assertTrue(SmsQueue.looksBank("واریز ۵۰۰۰۰"));
    // A keyword with only a two-digit amount is not enough.
    assertFalse(SmsQueue.looksBank("واریز 12"));
    assertFalse(SmsQueue.looksBank("کد تایید 12345"));
    // A keyword and an amount padded past 1200 characters still fail.
    assertFalse(SmsQueue.looksBank("بانک 12345" + " ".repeat(1200)));
  }

  @Test
  public void permissionIsNeverAskedAndTheFirstStoreThatStartsOpens() throws Exception {
    WebApp app = new WebApp();
    JSONObject check = app.call("DivanSms", "checkPermission", "{}").getJSONObject("data");
    assertFalse(check.getBoolean("auto"));
    assertEquals("prompt", check.getString("sms"));

    // canStart makes both store links resolvable, but only the first should be opened.
    String[][] stores = {
        {"myket://details?id=eco.divan.app", "ir.mservices.market"},
        {"https://cafebazaar.ir/app/eco.divan.app", null}};
    for (String[] store : stores) {
      WebApp.canStart(new Intent(Intent.ACTION_VIEW, Uri.parse(store[0])).setPackage(store[1]),
          store[1] != null ? store[1] : "browser");
    }
    // No system prompt is shown: the answer is granted false, and a store page opens instead.
    JSONObject r = app.call("DivanSms", "requestPermission", "{}").getJSONObject("data");
    assertFalse(r.getBoolean("granted"));
    assertFalse(r.getBoolean("auto"));
    Intent opened = shadowOf(ctx).getNextStartedActivity();
    assertEquals("ir.mservices.market", opened.getPackage());
    // Exactly one activity starts, so once the first store opens the second is not tried.
    assertNull(shadowOf(ctx).getNextStartedActivity());
    app.close();
  }
}
