/*
 * Runs LocService under Robolectric. The tests check what it writes to the database and which
 * notifications it raises. start switches "on" to true, grants fine location and drives the
 * service through create and startCommand. fix feeds a simulated GPS fix and advances elapsed time
 * by one minute per call. The tests cover the live position record, write throttling, the REST
 * fallback, order tracking, mock-GPS handling, calls, conference invites, handovers, support
 * threads and admin alerts. field sets the service's private long timers through reflection so
 * that a test can skip real waiting.
 */
package az.yaxinkuryer.app;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.firebase.database.RestServer;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocServiceTest extends Base {
    ServiceController<LocService> sc;
    final LocationManager lm = c.getSystemService(LocationManager.class);
    final long now = System.currentTimeMillis();
    /**
     * Counts fixes, so the n-th fix carries an elapsed time of n minutes.
     */
    long k;

    LocService start() {
        pref("on", true); grant(Manifest.permission.ACCESS_FINE_LOCATION);
        sc = Robolectric.buildService(LocService.class).create().startCommand(0, 1);
        idle(); return sc.get();
    }
    void pref(String k, Object v) {
        // commit writes synchronously, so the service sees the new value as soon as this returns.
        if (v instanceof Boolean) Fb.prefs(c).edit().putBoolean(k, (Boolean) v).commit();
        else Fb.prefs(c).edit().putString(k, (String) v).commit();
    }
    void fix(double lat, boolean mock) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(49.8671234); l.setAccuracy(7.4f); l.setTime(123);
        // ++k × 60,000,000,000 ns puts the first fix at 60 s and the second at 120 s.
        l.setElapsedRealtimeNanos(++k * 60_000_000_000L); l.setMock(mock);
        shadowOf(lm).simulateLocation(l); idle();
    }
    void fix(double lat) { fix(lat, false); }
    static void set(String path, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // kv must alternate between a String key and its value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        Fb.ref(path).setValue(m); idle();
    }
    StatusBarNotification sbn(String tag) {
        for (StatusBarNotification s : nm.getActiveNotifications()) if (tag.equals(s.getTag())) return s;
        return null;
    }
    /**
     * String.valueOf turns a missing extra into the text "null" rather than a null reference.
     */
    static String x(Notification n, String k) { return String.valueOf(n.extras.getCharSequence(k)); }
    String title(String tag) { StatusBarNotification s = sbn(tag); return s == null ? null : x(s.getNotification(), Notification.EXTRA_TITLE); }
    static String url(Notification n) { return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"); }
    void field(String f, long v) throws Exception {
        // Overwrites a private long field on the running service instance, such as lastLoc or
        // admT.
        java.lang.reflect.Field d = LocService.class.getDeclaredField(f); d.setAccessible(true); d.setLong(sc.get(), v);
    }
    Set<String> titles() {
        Set<String> t = new HashSet<>();
        for (StatusBarNotification s : nm.getActiveNotifications()) if (s.getTag() != null) t.add(x(s.getNotification(), Notification.EXTRA_TITLE));
        return t;
    }
    /**
     * Signs in, starts the service online and sends one fix, then returns the uid. The
     * notification tests build on this state.
     */
    String courier() { String u = signIn("kur@mail.example"); start(); fix(40.4); return u; }

    @Test public void onlineOffline() throws Exception {
        pref("on", true); grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // apply only asks for the service to be started, so the test then builds it from the
        // recorded intent.
        LocService.apply(c);
        Intent i = shadowOf(c).getNextStartedService();
        assertEquals(LocService.class.getName(), i.getComponent().getClassName());
        LocService s = Robolectric.buildService(LocService.class, i).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("loc_v1", n.getChannelId());
        assertEquals("Yeni sifarişləri gözləyirsiniz", x(n, Notification.EXTRA_TEXT));
        ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));
        // Going online also arms the Watchdog alarm at the fifteen-minute interval.
        ShadowAlarmManager.ScheduledAlarm a = am.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, a.interval);
        // Firing the alarm's PendingIntent runs Watchdog, which starts the service again.
        a.operation.send(); idle();
        assertEquals(LocService.class.getName(), shadowOf(c).getNextStartedService().getComponent().getClassName());
        // Going offline stops the service and cancels the alarm.
        pref("on", false); LocService.apply(c);
        assertEquals(LocService.class.getName(), shadowOf(c).getNextStoppedService().getComponent().getClassName());
        assertNull(am.getNextScheduledAlarm());
    }

    @Test public void livePosition() throws Exception {
        String u = signIn("kur@mail.example");
        start(); fix(40.4092617);
        Map<?, ?> m = (Map<?, ?>) db("loc/" + u);
        // Coordinates are stored to five decimals, so 40.4092617 becomes 40.40926 and 49.8671234
        // becomes 49.86712. The accuracy of 7.4 is stored as 7.
        assertEquals(40.40926, m.get("lat")); assertEquals(49.86712, m.get("lon"));
        assertEquals("app", m.get("src")); assertEquals("n", m.get("m"));
        assertEquals(7L, m.get("acc")); assertEquals(123L, m.get("gps"));
        assertTrue((Long) m.get("ts") >= now);
    }

    @Test public void throttle() throws Exception {
        String u = signIn("kur@mail.example"); start();
        // Backdates the last write by 11 s, so the next fix is measured against that gap.
        fix(40.4); field("lastLoc", System.currentTimeMillis() - 11000);
        fix(40.4002); // 22 m, no orders: waits 30 s
        assertEquals(40.4, db("loc/" + u + "/lat"));
        fix(40.401); // 111 m after 11 s
        assertEquals(40.401, db("loc/" + u + "/lat"));
        fix(40.402); // moved, but < 5 s
        assertEquals(40.401, db("loc/" + u + "/lat"));
        // With an order list present, the shorter interval applies. A 0.0002° step, about 22 m, is
        // then written after 11 s, even though it was held back earlier.
        pref("orders", "a"); field("lastLoc", System.currentTimeMillis() - 11000);
        fix(40.4012); // orders: 10 s
        assertEquals(40.4012, db("loc/" + u + "/lat"));
        // Clears the stored position and advances the looper 30 s with no new fix. The restored
        // latitude shows that the service rewrites its last fix on its own.
        Fb.ref("loc/" + u).setValue(null); field("lastLoc", System.currentTimeMillis() - 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(40.4012, db("loc/" + u + "/lat"));
    }

    @Test public void restWrite() throws Exception {
        String b = RestServer.start(Fb.DB_URL);
        // With no native sign-in, a web uid and refresh token, and both endpoints pointing at the
        // local server, the service writes through Rest.put.
        pref("wuid", "w1"); pref("wrt", "rt1"); pref("restDb", b); pref("restTok", b + "/token");
        start(); fix(40.4);
        // Rest.put runs on its own thread, so the test polls up to 50 × 100 ms, which is 5 s.
        for (int i = 0; i < 50 && db("loc/w1") == null; i++) Thread.sleep(100);
        // The REST path stores m as "r", whereas the native path stores "n".
        assertEquals("r", db("loc/w1/m"));
        assertEquals(40.4, db("loc/w1/lat"));
        // another web session: the first session's ID token is not reused
        pref("wuid", "w2"); pref("wrt", "rt-two"); pref("restTok", "http://127.0.0.1:1");
        // lastLoc 0 removes any throttling delay for the next fix.
        field("lastLoc", 0); fix(40.5); Thread.sleep(1500);
        assertNull(db("loc/w2"));
        pref("restTok", b + "/token"); field("lastLoc", 0); fix(40.6);
        for (int i = 0; i < 50 && db("loc/w2") == null; i++) Thread.sleep(100);
        assertEquals(40.6, db("loc/w2/lat"));
    }

    @Test public void orders() {
        signIn("kur@mail.example"); LocService s = start();
        // For "a,h:b", plain id a is tracked under sf/track and the h:-prefixed id b under
        // sf/hloc. A second startCommand makes the service read the new list.
        pref("orders", "a,h:b"); sc.startCommand(0, 2); fix(40.4);
        assertEquals("Sifariş yolda · yeriniz canlı göstərilir",
            x(shadowOf(s).getLastForegroundNotification(), Notification.EXTRA_TEXT));
        // With active orders, the GPS request interval is 5000 ms.
        assertEquals(5000, shadowOf(lm).getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(40.4, db("sf/track/a/lat"));
        assertEquals(40.4, db("sf/hloc/b/lat"));
    }

    @Test public void mockGps() {
        String u = signIn("kur@mail.example");
        // The device id "ab-12" appears as the key ab12 under sf/fraudDev.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "ab-12");
        // A mock fix records a fraud entry, marks the courier offline, raises a "fraud"
        // notification and stops the service, and no position is written.
        LocService s = start(); fix(40.4, true);
        assertEquals("mock", db("sf/fraud/" + u + "/kind"));
        assertEquals(u, db("sf/fraudDev/ab12/uid"));
        assertEquals(false, db("sf/kur/" + u + "/on"));
        assertEquals("⛔ Saxta GPS aşkarlandı", title("fraud"));
        assertFalse(Fb.prefs(c).getBoolean("on", true));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(db("loc/" + u));
        // After the fraud record is cleared and "on" is set again, a second mock fix leaves
        // sf/fraud empty, and "on" still ends up false.
        Fb.ref("sf/fraud").setValue(null); pref("on", true); fix(40.5, true);
        assertNull(db("sf/fraud"));
        assertFalse(Fb.prefs(c).getBoolean("on", true));
    }

    @Test public void call() throws Exception {
        String u = courier(), p = "sf/call/" + u;
        set(p, "st", "ring", "id", "c1", "from", "o", "fn", "Ali", "ts", now);
        StatusBarNotification s = sbn("call");
        assertEquals(7, s.getId());
        assertEquals("📞 Ali", x(s.getNotification(), Notification.EXTRA_TITLE));
        // The first action declines the call, which sets st to "rej" and removes the notification.
        s.getNotification().actions[0].actionIntent.send(); idle();
        assertEquals("rej", db(p + "/st"));
        assertNull(sbn("call"));
        set(p, "st", "ring", "id", "c2", "from", "o", "ts", now);
        assertNotNull(sbn("call"));
        // Changing st to "end" cancels the ringing notification.
        Fb.ref(p + "/st").setValue("end"); idle();
        assertNull(sbn("call"));
        set(p, "st", "ring", "id", "c3", "from", u, "ts", now);
        assertNull(sbn("call"));
        set(p, "st", "ring", "id", "c4", "from", "o", "ts", now - 41000);
        assertNull(sbn("call"));
    }

    @Test public void conference() {
        String u = courier(), p = "sf/conf/inv/" + u;
        set(p, "id", "k1", "ts", now);
        assertEquals("📞 🎧 Konfrans — operator sizi dəvət edir", title("call"));
        // Declining "conf:k1" deletes the invite and writes "rej" under the current conference's
        // invite list.
        new CallRx().onReceive(c, new Intent(c, CallRx.class).putExtra("call", "conf:k1")); idle();
        assertNull(db(p));
        assertEquals("rej", db("sf/conf/cur/inv/" + u + "/st"));
        assertNull(sbn("call"));
        set(p, "id", "k2", "ts", now);
        assertNotNull(sbn("call"));
        set(p, "id", "k2", "ts", now - 61000);
        assertNull(sbn("call"));
        set(p, "id", "k3", "ts", now - 61000);
        assertNull(sbn("call"));
    }

    @Test public void handOver() {
        String u = courier(), p = "sf/kur/" + u + "/hand/";
        set(p + "h12", "ts", now, "rname", "R", "to", "T");
        StatusBarNotification s = sbn("xh12");
        assertEquals(3, s.getId());
        assertEquals("🔁 Sifarişiniz başqa kuryerə ötürüldü", x(s.getNotification(), Notification.EXTRA_TITLE));
        // After clearing, h12 written again and h9 stamped 16 minutes back both stay silent.
        nm.cancelAll(); Fb.ref(p + "h12").setValue(null); idle();
        set(p + "h12", "ts", now);
        set(p + "h9", "ts", now - 16 * 60000);
        assertEquals(0, nm.getActiveNotifications().length);
        set(p + "k7", "ts", now);
        assertNotNull(sbn("xk7"));
        set(p + "1205", "ts", now); set(p + "120", "ts", now); // whole keys
        assertNotNull(sbn("x120"));
    }

    @Test public void support() {
        String u = courier();
        set("sf/supm/" + u, "lastOp", now, "seenU", 0, "last", "Salam");
        assertTrue((Long) db("sf/supm/" + u + "/dlvU") >= now);
        Notification n = sbn("sup").getNotification();
        assertEquals("Salam", x(n, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.URL + "?sup=1", url(n));
        // Setting seenU cancels the support notification.
        nm.cancelAll(); Fb.ref("sf/supm/" + u + "/seenU").setValue(1); idle();
        assertNull(sbn("sup"));
    }

    @Test public void supportAdmin() {
        // The admin account watches every user's support thread, stamps delivery in dlvA, and
        // links to admin.html with that thread's id.
        signIn(LocService.ADMIN); start(); fix(40.4);
        set("sf/supm/o1", "lastU", now, "n", "Aysel", "last", "hi");
        assertTrue((Long) db("sf/supm/o1/dlvA") >= now);
        Notification n = sbn("adm-sup-o1").getNotification();
        assertEquals("💬 Dəstək: Aysel", x(n, Notification.EXTRA_TITLE));
        assertEquals(MainActivity.URL + "admin.html?sup=o1", url(n));
        nm.cancelAll(); Fb.ref("sf/supm/o1/seenA").setValue(1); idle();
        assertNull(sbn("adm-sup-o1"));
    }

    @Test public void adminAlerts() throws Exception {
        signIn(LocService.ADMIN);
        Calendar d = Calendar.getInstance();
        d.set(Calendar.HOUR_OF_DAY, 0); d.set(Calendar.MINUTE, 0); d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
        // t0 is today's local midnight, and at is 20 days ago, which is past the 14-day trial.
        long t0 = d.getTimeInMillis(), at = now - 20 * 86400000L;
        set("sf/rest/r1", "at", at);
        set("sf/rest/r2", "at", at, "paidUntil", t0 + 86400000L - 1, "rn", 5);
        set("sf/rest/r3", "at", at, "paidUntil", t0 + 86400000L * 3 / 2);
        set("sf/reports/k/12", "ts", now, "why", "Təkər");
        set("sf/reports/k/old", "ts", now - 7 * 3600000L);
        start(); fix(40.4);
        // r1 has only at, so its trial ended. r2 is paid until 1 ms before tomorrow's midnight, so
        // it ends today, shown as R5 from rn 5. r3 is paid until 36 h after t0, so it ends
        // tomorrow. Report 12 is fresh, while the 7-hour-old one is skipped.
        assertEquals(Set.of("🆘 Kuryer problemi: Təkər", "❗ Restoran — 14 günlük sınaq müddəti bitdi",
            "⏰ R5 — aylıq abunə müddəti bu gün bitir", "⏳ Restoran — aylıq abunə müddəti sabah bitir"), titles());
        // Zeroing admT allows another admin scan on the next fix.
        nm.cancelAll(); field("admT", 0); fix(40.5);
        set("sf/reports/k/1", "ts", now);
        // The already-alerted items stay silent, and new report 1 without why gets the default
        // wording.
        assertEquals(Set.of("🆘 Kuryer problemi: nasazlıq"), titles());
    }
}
