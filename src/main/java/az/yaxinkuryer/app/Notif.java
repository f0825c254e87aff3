/*
 * Registers four notification channels and posts each kind of notification shown here: new-order
 * alarms, incoming calls, transfers, admin and support notices, and plain messages. Each card is
 * posted under a tag and a numeric id, and the cancel methods remove cards by the same pair. A new
 * card posted with an existing pair therefore replaces the old one. Order and call cards ring
 * insistently, ask for full-screen display and briefly wake the screen. markShown and
 * recentlyShown keep per-key timestamps in the preferences file from Fb.
 */
package az.yaxinkuryer.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

/** Bildiriş kanallarını qur və bildirişləri göstər. */
public final class Notif {

    public static final String CH_OFFER = "offers_v1";   // yüksək — sifariş
    public static final String CH_MSG   = "msgs_v1";     // yüksək — sup/xfer/admin/mesaj
    public static final String CH_CALL  = "calls_v1";    // yüksək — tam ekran zəng
    public static final String CH_LOC   = "loc_v1";      // aşağı — onlayn rejim (GPS)

    // Vibrasiya nümunəsi
    private static final long[] VIB = { 0, 700, 400, 700, 400, 700 };

    private Notif() {}

    /** Siqnal səsi Uri — alarm, yoxdursa zəng, yoxdursa bildiriş səsi. */
    static Uri alarmUri() {
        // Falls back one type at a time when the device has no default of the current type; the
        // result can still be null.
        Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return u;
    }

    /**
     * Called from App.onCreate at each process start.
     */
    public static void channels(Context c) {
        // Channels exist only from API 26. On older versions, the sound, vibration and priority
        // set in each builder apply instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // SİFARİŞ — yüksək önəm, alarm səsi.
        NotificationChannel o = new NotificationChannel(CH_OFFER, "Yeni sifarişlər (zəng)", NotificationManager.IMPORTANCE_HIGH);
        o.setDescription("Yeni sifariş gələndə zəng kimi çalır");
        o.setSound(alarmUri(), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        o.enableVibration(true); o.setVibrationPattern(VIB);
        o.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(o);
        // No sound is set on this channel, so messages use the default notification sound.
        NotificationChannel m = new NotificationChannel(CH_MSG, "Mesajlar və elanlar", NotificationManager.IMPORTANCE_HIGH);
        m.enableVibration(true);
        nm.createNotificationChannel(m);
        // ZƏNG — yüksək önəm, standart zəng səsi.
        NotificationChannel ca = new NotificationChannel(CH_CALL, "Səsli zənglər", NotificationManager.IMPORTANCE_HIGH);
        ca.setDescription("Tətbiqdaxili internet zəngi gələndə çalır");
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Uses the alarm fallback chain when no default ringtone is set.
        ca.setSound(ring != null ? ring : alarmUri(), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ca.enableVibration(true); ca.setVibrationPattern(VIB);
        ca.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ca);
        // Low importance means these notifications post without sound.
        NotificationChannel l = new NotificationChannel(CH_LOC, "Onlayn rejim (GPS)", NotificationManager.IMPORTANCE_LOW);
        l.setShowBadge(false);
        nm.createNotificationChannel(l);
    }

    /** Tətbiqi açan PendingIntent. */
    static PendingIntent openApp(Context c, String oid, int rq) {
        Intent it = new Intent(c, MainActivity.class);
        // SINGLE_TOP passes the extras to an existing top MainActivity instead of stacking a new
        // one.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (oid != null) it.putExtra("oid", oid);
        // Different rq values keep PendingIntents apart. With the same rq, UPDATE_CURRENT replaces
        // the extras of the earlier intent.
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(c, rq, it, fl);
    }

    /** YENİ SİFARİŞ → tam ekran bildiriş (fullScreenIntent → OfferActivity)
     *  və adi bildiriş kartı. */
    public static void showOffer(Context c, String oid, String sr, String nt) {
        // A null oid still yields a usable tag and request code.
        if (oid == null) oid = "x";
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The same intent backs the full-screen PendingIntent and the direct start at the end of
        // this method.
        Intent act = OfferActivity.make(c, oid, sr, nt);
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is derived from the order id, so each order's offer screen keeps its
        // own extras.
        PendingIntent pi = PendingIntent.getActivity(c, oid.hashCode(), act, fl);
        // A null title or text falls back to default wording. The card times out after 90 s, and
        // its action opens the app with request code oid.hashCode()+1.
        Notification n = new NotificationCompat.Builder(c, CH_OFFER)
                .setSmallIcon(R.drawable.ic_stat).setColor(0xFFFF6A13)
                .setContentTitle(sr != null ? sr : "🔔 Yeni sifariş")
                .setContentText(nt != null ? nt : "Qəbul etmək üçün toxunun")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(nt != null ? nt : "Qəbul etmək üçün toxunun"))
                .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setAutoCancel(true).setTimeoutAfter(90_000)
                .setSound(alarmUri(), AudioManager.STREAM_ALARM).setVibrate(VIB)
                .addAction(0, "✅ Bax və qəbul et", openApp(c, oid, oid.hashCode() + 1))
                .build();
        n.flags |= Notification.FLAG_INSISTENT;  // səs bildiriş ləğv edilənə qədər təkrarlanır
        try {                                     // ekran qapalı olsa belə oyat
            // The wake lock has a 10 s timeout, so it releases itself without an explicit release.
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm != null) pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "yk:offer")
                    .acquire(10_000L);
        } catch (Throwable ignored) {}
        // cancel looks up this card by the tag "o"+oid with id 1.
        try { nm.notify("o" + oid, 1, n); } catch (Throwable ignored) {}   // hər oid üçün bir kart
        // Üst-üstə çəkmə icazəsi varsa sifariş ekranını birbaşa da aç.
        try { if (Settings.canDrawOverlays(c)) c.startActivity(act); } catch (Throwable ignored) {}
    }

    /** Gələn SƏSLİ ZƏNG — tam ekran bildiriş, «Rədd et» və «Cavab ver» düymələri. */
    public static void showCall(Context c, String ck, String callerName) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null call key returns here, before any hashCode call.
        if (nm == null || ck == null) return;
        // The tap and answer intents differ only in the ans extra, false or true.
        Intent full = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("call", ck).putExtra("ans", false);
        Intent ans  = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("call", ck).putExtra("ans", true);
        // Reject is sent to CallRx as a broadcast, which cancels this card and writes the
        // rejection without opening the app.
        Intent rej  = new Intent(c, CallRx.class).putExtra("call", ck);
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Offsets 0, 1 and 2 on the key's hash give the three PendingIntents separate request
        // codes.
        PendingIntent pFull = PendingIntent.getActivity(c, ck.hashCode(), full, fl);
        PendingIntent pAns  = PendingIntent.getActivity(c, ck.hashCode() + 1, ans, fl);
        PendingIntent pRej  = PendingIntent.getBroadcast(c, ck.hashCode() + 2, rej, fl);
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // A null or empty caller name falls back to a default title. The card is cancelled after
        // 45 s if it is still showing.
        Notification n = new NotificationCompat.Builder(c, CH_CALL)
                .setSmallIcon(R.drawable.ic_stat).setColor(0xFF22B35E)
                .setContentTitle("📞 " + (callerName != null && !callerName.isEmpty() ? callerName : "DeliveryApp"))
                .setContentText("DeliveryApp · internet zəngi")
                .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pFull)
                .setFullScreenIntent(pFull, true)
                .setOngoing(true).setAutoCancel(true).setTimeoutAfter(45_000)
                .setSound(ring != null ? ring : alarmUri(), AudioManager.STREAM_RING).setVibrate(VIB)
                .addAction(0, "❌ Rədd et", pRej)
                .addAction(0, "✅ Cavab ver", pAns)
                .build();
        n.flags |= Notification.FLAG_INSISTENT;  // cavab/rədd edənə qədər zəng dayanmır
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm != null) pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "yk:call")
                    .acquire(10_000L);
        } catch (Throwable ignored) {}
        // Every call uses tag "call" and id 7, so only one call card exists at a time and a new
        // call replaces it.
        try { nm.notify("call", 7, n); } catch (Throwable ignored) {}
    }

    /**
     * Removes the single call card by its fixed tag and id, whatever key is passed.
     */
    public static void cancelCall(Context c, String ck) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try { nm.cancel("call", 7); } catch (Throwable ignored) {}
        }
    }

    /** Sifarişin bildirişini və sifariş ekranını dərhal bağla.
     *  oid boşdursa bütün sifariş bildirişləri silinir. */
    public static void cancel(Context c, String oid) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            if (oid != null && !oid.isEmpty()) {
                nm.cancel("o" + oid, 1);                       // həmin sifarişin kartı
            } else {
                // oid məlum deyil: "o" teqli bütün sifariş bildirişlərini sil.
                for (StatusBarNotification sb : nm.getActiveNotifications()) {
                    // Tags starting with "o" include the offer cards posted by showOffer.
                    if (sb.getTag() != null && sb.getTag().startsWith("o")) nm.cancel(sb.getTag(), sb.getId());
                }
            }
            // Passes null rather than an empty id when no order is given.
            OfferActivity.dismiss(oid == null || oid.isEmpty() ? null : oid);
        } catch (Throwable ignored) {}
    }

    /** XFER üçün ayrıca bildiriş. */
    public static void showXfer(Context c, String oid, String sr, String nt) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Opens the app without an order id, with a request code taken from the same "x"+oid
        // string used as the tag.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat).setColor(0xFFFF6A13)
                .setContentTitle(sr).setContentText(nt)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(nt))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openApp(c, null, ("x" + oid).hashCode()))
                .setAutoCancel(true);
        // Transfers use the tag "x"+oid with id 3, so they do not replace the offer card tagged
        // "o"+oid.
        try { nm.notify("x" + oid, 3, b.build()); } catch (Throwable ignored) {}
    }

    /** Admin bildirişi → toxunanda admin paneli açılır. */
    public static void showAdmin(Context c, String oid, String sr, String nt) {
        // Same as the five-argument form, with the admin page as the destination.
        showAdmin(c, oid, sr, nt, "admin.html");
    }

    /** Bildirişin göstərilmə vaxtını yadda saxla. */
    static void markShown(Context c, String key) {
        // Stores epoch milliseconds under "ns_" plus the key.
        if (key != null) Fb.prefs(c).edit().putLong("ns_" + key, System.currentTimeMillis()).apply();
    }
    /** Bu açar üçün son 5 dəqiqədə bildiriş göstərilib? */
    static boolean recentlyShown(Context c, String key) {
        if (key == null) return false;
        // A key that was never marked reads 0, so the difference is the whole current time and the
        // result is false. 5*60*1000 is 300000 ms, so a key marked 200000 ms ago gives true.
        return System.currentTimeMillis() - Fb.prefs(c).getLong("ns_" + key, 0L) < 5 * 60 * 1000;
    }

    public static void showAdmin(Context c, String oid, String sr, String nt, String dest) {
        // The timestamp is recorded before the manager check, so it is saved even when nothing
        // gets posted.
        markShown(c, oid);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Intent it = new Intent(c, MainActivity.class); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The page to open is the app URL plus dest, and dest defaults to admin.html when it is
        // null.
        it.putExtra("url", MainActivity.URL + (dest == null ? "admin.html" : dest));
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code and the tag both come from oid, so a repeat for the same oid replaces
        // the earlier card and its intent.
        PendingIntent pi = PendingIntent.getActivity(c, oid.hashCode(), it, fl);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat).setColor(0xFFFF6A13)
                .setContentTitle(sr).setContentText(nt)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(nt))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi).setAutoCancel(true);
        try {   // qapalı ekranda da görünsün deyə qısa oyat (tam ekran DEYİL)
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // Uses a shorter self-releasing 8 s wake lock, and no full-screen intent is set.
            if (pm != null) pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "yk:adm").acquire(8_000L);
        } catch (Throwable ignored) {}
        // Posted with oid as the tag and id 4.
        try { nm.notify(oid, 4, b.build()); } catch (Throwable ignored) {}
    }

    /** Dəstək çatı bildirişi — toxunanda dəstək paneli (sup=1) açılır. */
    public static void showSup(Context c, String sr, String nt) {
        // Records the time under the fixed key "sup".
        markShown(c, "sup");
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Intent it = new Intent(c, MainActivity.class); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra("url", MainActivity.URL + "?sup=1");
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The fixed request code 4242 and the tag "sup" with id 3 give one support card and one
        // PendingIntent, each replaced by the next message.
        PendingIntent pi = PendingIntent.getActivity(c, 4242, it, fl);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat).setColor(0xFFFF6A13)
                .setContentTitle(sr).setContentText(nt)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(nt))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pi).setAutoCancel(true);
        try { nm.notify("sup", 3, b.build()); } catch (Throwable ignored) {}
    }

    /** Mesaj/elan bildirişi. */
    public static void showMsg(Context c, String key, String sr, String nt) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Without a key, the current time forms a fresh tag, so each such message gets its own
        // card instead of replacing an earlier one.
        if (key == null) key = "m" + System.currentTimeMillis();
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat).setColor(0xFFFF6A13)
                .setContentTitle(sr != null ? sr : "DeliveryApp").setContentText(nt != null ? nt : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(nt != null ? nt : ""))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(openApp(c, null, key.hashCode()))
                .setAutoCancel(true);
        // Posted with id 2 and the key as tag, so a repeated key replaces its card.
        try { nm.notify(key, 2, b.build()); } catch (Throwable ignored) {}
    }
}
