/*
 * Robolectric tests for push handling: token saving, delayed personalised offer notifications, the
 * rules that skip an offer, the offer screen, Wave.delayMs and Wave.personal, and plain message
 * notifications. Helpers place orders km due north of a worker location of 40, 49 held in
 * preferences. They feed RemoteMessages to a newly created PushService, advance the main looper's
 * clock and poll active notifications by tag.
 */
package az.yaxinkuryer.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends Base {
    /**
     * An arc of 1/6371 radian on a 6371 km radius is about 0.008993 degrees, so at(3.7) sets rlat
     * near 40.0333.
     */
    static final double KM = Math.toDegrees(1 / 6371.0); // 1 km of latitude
    static final String BODY = "12 ₼ · Nərimanov";

    /**
     * Takes alternating key/value arguments; an odd count throws ArrayIndexOutOfBoundsException at
     * the last key, and a repeated key keeps its last value.
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    /**
     * rlat and rlon are put after the caller's pairs, so they override any the caller gives.
     */
    static Map<String, Object> at(double km, Object... kv) {
        Map<String, Object> r = m(kv); r.put("rlat", 40 + km * KM); r.put("rlon", 49.0); return r;
    }
    static long now() { return System.currentTimeMillis(); }
    void loc(long ago) { Fb.prefs(c).edit().putFloat("wlat", 40).putFloat("wlon", 49).putLong("wts", now() - ago).apply(); }
    PushService svc() { return Robolectric.buildService(PushService.class).create().get(); }
    void push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        svc().onMessageReceived(b.build()); idle();
    }
    static void run(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); idle(); }
    StatusBarNotification sbn(String tag) {
        for (StatusBarNotification s : nm.getActiveNotifications()) if (tag.equals(s.getTag())) return s;
        return null;
    }
    /**
     * Sleeps up to n times 50 ms of real time (400 is 20 s, 40 is 2 s) until the tagged
     * notification appears, and returns null if it never does.
     */
    StatusBarNotification await(String tag, int n) throws Exception {
        for (int i = 0; i < n && sbn(tag) == null; i++) Thread.sleep(50);
        return sbn(tag);
    }
    static String tx(StatusBarNotification s, String k) { return String.valueOf(s.getNotification().extras.getCharSequence(k)); }
    Activity screen(String oid) {
        return Robolectric.buildActivity(OfferActivity.class, OfferActivity.make(c, oid, "T", "X")).setup().get();
    }
    /**
     * Looks only at the direct children of the content frame's first view for a Button labelled
     * exactly t; a miss throws AssertionError carrying t.
     */
    static Button btn(Activity a, String t) {
        ViewGroup g = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof Button && t.equals(((Button) g.getChildAt(i)).getText().toString())) return (Button) g.getChildAt(i);
        throw new AssertionError(t);
    }

    /**
     * The token must land in prefs under tok and at sf/push/<uid>/<hashTok(token)> with t, n = 1
     * and a ts under 10 s old; hashTok must also depend on character order.
     */
    @Test public void token() {
        String uid = signIn("k@x.az");
        svc().onNewToken("tokA"); idle();
        assertEquals("tokA", Fb.prefs(c).getString("tok", null));
        Map<?, ?> v = (Map<?, ?>) db("sf/push/" + uid + "/" + Fb.hashTok("tokA"));
        assertEquals("tokA", v.get("t")); assertEquals(1L, v.get("n"));
        assertTrue(now() - (Long) v.get("ts") < 10000);
        assertEquals("de40c292c1", Fb.hashTok("a"));
        assertNotEquals(Fb.hashTok("ab"), Fb.hashTok("ba"));
    }

    /**
     * No notification after 10 s of looper time and a 2 s poll, but one after 3 s more, so the
     * delay for this 3.7 km order lies between 10 and 13 s. The notification's tag is o + oid.
     */
    @Test public void offer() throws Exception {
        loc(0);
        Fb.ref("sf/orders/w1").setValue(at(3.7, "st", "open", "ts", now(), "pay", 1, "pk", 1, "km", 2)); idle();
        push("oid", "w1", "title", "Yeni sifariş", "body", BODY);
        run(10); assertNull(await("ow1", 40));
        run(3);
        StatusBarNotification s = await("ow1", 400);
        assertEquals(1, s.getId()); assertEquals("offers_v1", s.getNotification().getChannelId());
        assertEquals("Yeni sifariş", tx(s, Notification.EXTRA_TITLE));
        assertEquals("💰 Sizə: 5,81 ₼ · Restorana ~4,8 km · Çatdırılma ~2,0 km · Nərimanov", tx(s, Notification.EXTRA_TEXT));
    }

    /**
     * Only ok and p must notify: f1 is pushed while full is true, p1 is in the declined pref, u1
     * has a dec entry for this user, x1 is done, and c1 turns done during its delay.
     */
    @Test public void offerSkips() throws Exception {
        String uid = signIn("k@x.az"); loc(0);
        long t = now();
        for (String o : new String[]{"f1", "p1", "u1", "p", "ok"}) Fb.ref("sf/orders/" + o).setValue(m("st", "open", "ts", t));
        Fb.ref("sf/orders/u1/dec/" + uid).setValue(true);
        Fb.ref("sf/orders/c1").setValue(at(3.7, "st", "open", "ts", t));
        Fb.ref("sf/orders/x1").setValue(m("st", "done")); idle();
        Fb.prefs(c).edit().putBoolean("full", true).putString("orders", "a").putString("declined", "p1").apply();
        push("oid", "f1");
        Fb.prefs(c).edit().putBoolean("full", false).apply();
        push("oid", "p1"); push("oid", "u1"); push("oid", "c1"); push("oid", "x1");
        Fb.ref("sf/orders/c1/st").setValue("done");
        run(13);
        push("oid", "ok"); push("oid", "p"); // "p1" declined, "p" not
        assertNotNull(await("ook", 400)); assertNotNull(await("op", 400));
        Thread.sleep(200);
        assertEquals(2, nm.getActiveNotifications().length);
    }

    @Test public void offerScreen() {
        Activity a = screen("a1");
        btn(a, "✅ Bax və qəbul et").performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("a1", i.getStringExtra("oid"));
        assertTrue(a.isFinishing());
        Notif.showOffer(c, "d1", "T", "X");
        a = screen("d1");
        btn(a, "Rədd et").performClick();
        assertEquals("d1", Fb.prefs(c).getString("declined", null));
        assertNull(sbn("od1")); assertTrue(a.isFinishing());
        a = screen("z1"); Activity b = screen("z2");
        Notif.cancel(c, "z1");
        assertTrue(a.isFinishing()); assertFalse(b.isFinishing());
    }

    /**
     * Asserted cases: on foot, km 1.6 gives -1 and 1.4 gives 0; a location 11 minutes old gives 0
     * at 30 km; no rlat gives 0; a minute-old order with last set to now gives 0 at 20 km and -1
     * at 30 km; a fresh order at 13 km gives -1; at 3.7 km the wait is 11 to 12 s.
     */
    @Test public void delay() {
        Fb.prefs(c).edit().putString("veh", "walk").apply();
        assertEquals(-1, Wave.delayMs(c, m("km", 1.6)));
        assertEquals(0, Wave.delayMs(c, m("km", 1.4)));
        Fb.prefs(c).edit().remove("veh").apply();
        loc(11 * 60000);
        assertEquals(0, Wave.delayMs(c, at(30, "ts", now())));
        loc(0);
        assertEquals(0, Wave.delayMs(c, m("ts", now())));
        long t = now();
        assertEquals(0, Wave.delayMs(c, at(20, "ts", t - 60000, "last", t)));
        assertEquals(-1, Wave.delayMs(c, at(30, "ts", t - 60000, "last", t)));
        assertEquals(-1, Wave.delayMs(c, at(13, "ts", t)));
        long d = Wave.delayMs(c, at(3.7, "ts", now()));
        assertTrue(d + "", d > 11000 && d <= 12000);
    }

    /**
     * pay 99 with pk 5 shows 100,00 ₼ with a decimal comma, and 3.7 km in a straight line shows as
     * ~4,8 km; a zero pay or pk returns the body unchanged.
     */
    @Test public void personal() {
        loc(0);
        assertTrue(Wave.personal(c, at(3.7, "pay", 99, "pk", 5), BODY).startsWith("💰 Sizə: 100,00 ₼ · Restorana ~4,8 km · "));
        assertEquals(BODY, Wave.personal(c, at(3.7, "pay", 1, "pk", 0), BODY));
        assertEquals(BODY, Wave.personal(c, at(3.7, "pay", 0, "pk", 1), BODY));
    }

    /**
     * Keyed pushes post on msgs_v1, tagged by their key; a key passed to Notif.markShown stays
     * hidden, while an ns_ stamp 301 s old no longer blocks it.
     */
    @Test public void message() {
        push("key", "k1", "title", "Elan", "body", "Salam");
        StatusBarNotification s = sbn("k1");
        assertEquals("msgs_v1", s.getNotification().getChannelId());
        assertEquals("Elan", tx(s, Notification.EXTRA_TITLE)); assertEquals("Salam", tx(s, Notification.EXTRA_TEXT));
        Notif.markShown(c, "k2"); push("key", "k2", "title", "A");
        assertNull(sbn("k2"));
        Fb.prefs(c).edit().putLong("ns_k3", now() - 301000).apply(); push("key", "k3");
        assertNotNull(sbn("k3"));
    }
}
