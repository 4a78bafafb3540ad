/*
 * Turns incoming SMS broadcasts into bank-transaction entries. Parts from each sender are joined
 * into one body, and only bodies that SmsQueue.looksBank accepts are kept. Each kept body is passed
 * to DivanSmsPlugin.notifyNew and, unless a listener took it, saved with SmsQueue.push. A system
 * notification is posted only when DivanSmsPlugin.isLive is false. That notification also needs
 * SmsQueue.notifyOn to allow it and the notification permission to be granted; it creates its
 * channel on first use and opens MainActivity when tapped.
 */
package eco.divan.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

/** گیرنده‌ی پیامک: فقط پیامک‌های بانکی را هضم می‌کند. */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other broadcast action is ignored, so parsing only runs on delivered-SMS intents.
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (msgs == null) return;

        // پیامک طولانی چند تکه می‌آید: تکه‌های هر فرستنده را یک‌جا سر هم می‌کنیم.
        Map<String, StringBuilder> parts = new LinkedHashMap<>();
        // ts starts at the current time and is replaced by each part's timestamp when that is
        // positive, so every body in one broadcast shares the last positive part time; for
        // example, parts stamped 0 and 1000 give 1000.
        long ts = System.currentTimeMillis();
        for (SmsMessage m : msgs) {
            if (m == null) continue;
            // A null sender becomes the empty string, so all parts with no sender are joined under
            // that one key.
            String from = m.getDisplayOriginatingAddress() != null
                    ? m.getDisplayOriginatingAddress() : "";
            StringBuilder sb = parts.get(from);
            // LinkedHashMap keeps senders in first-seen order, and each sender's parts are
            // appended in the order the array delivers them.
            if (sb == null) { sb = new StringBuilder(); parts.put(from, sb); }
            sb.append(m.getDisplayMessageBody() != null ? m.getDisplayMessageBody() : "");
            if (m.getTimestampMillis() > 0) ts = m.getTimestampMillis();
        }

        for (StringBuilder sb : parts.values()) {
            String body = sb.toString();
            // Bodies that fail the bank check are neither stored nor forwarded.
            if (!SmsQueue.looksBank(body)) continue;
            // اگر برنامه باز است، همان‌دم تحویل می‌شود؛ وگرنه کنار دستت.
            if (!DivanSmsPlugin.notifyNew(body, ts)) SmsQueue.push(ctx, body, ts);
            // This runs once for each bank body, but every notification uses id 7001, so a later
            // one replaces an earlier one.
            if (!DivanSmsPlugin.isLive()) notifyClosed(ctx);
        }
    }

    private static void notifyClosed(Context ctx) {
        if (!SmsQueue.notifyOn(ctx)) return;
        // From API 33, posting needs POST_NOTIFICATIONS at runtime; without it the method returns
        // quietly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The channel is created only if it is absent, so later calls leave an existing
            // channel's settings unchanged.
            if (nm != null && nm.getNotificationChannel("divan-sms") == null) {
                NotificationChannel ch = new NotificationChannel("divan-sms", "پیامک بانک",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("تراکنش تازه که منتظره بگی چی بود");
                ch.enableLights(true); ch.setLightColor(0xFF7A0A1D);
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(ctx, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code 7001 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and
        // updates its extras instead of adding a new one.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7001, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "divan-sms")
                .setSmallIcon(R.drawable.ic_stat_divan).setColor(0xFF7A0A1D)
                .setContentTitle("پیامک بانک")
                .setContentText("یه تراکنش تازه اومد؛ بگو چی بود.")
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setGroup("divan-sms").setAutoCancel(true).setContentIntent(pi);
        // A SecurityException from notify is swallowed, so a permission problem cannot crash the
        // receiver.
        try { NotificationManagerCompat.from(ctx).notify(7001, b.build()); }
        catch (SecurityException ignored) {}
    }
}
