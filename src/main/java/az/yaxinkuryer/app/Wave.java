/*
 * Delays or suppresses new-order push notifications using the courier's vehicle type and last
 * saved position. saveLoc stores the position and refreshes the cached vehicle at most every five
 * minutes. offer removes duplicates through the pending set, reads the order once, asks delayMs
 * for a delay and schedules recheck. recheck reads the order again, applies the decline and
 * visibility filters, and builds the text with personal, which may call osrm on a worker thread.
 * If the first read fails or no result arrives within six seconds, the notification is shown at
 * once.
 */
package az.yaxinkuryer.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import org.json.JSONObject;

/** «Kim yaxın» — sifariş bildirişini kuryerin restorana məsafəsinə görə gecikdirir (vasitə üzrə limitlə). */
final class Wave {
    private static final double R0 = 2.5;   // 2.5 km-ə qədər dərhal
    private static final double V = 0.1;   // hər əlavə 100 m → +1 san
    private static final double MAX = 12.0;      // sistem skan limiti (fərdi limit buna əlavə kəsir)
    private static final double WIDE = 25.0;     // sifariş uzun gözləyəndə bu radiusda dərhal bildiriş (geniş)
    // Vasitə üzrə skan limiti: piyada 1/1.5, velosped 3/5, moto/maşın geniş (99 → adi dərhal).
    static double[] lim(String veh) {
        // Index 0 limits the straight-line distance from courier to restaurant; index 1 limits the
        // order's "km" field. delayMs checks both.
        if ("walk".equals(veh)) return new double[]{1, 1.5};
        if ("bike".equals(veh)) return new double[]{3, 5};
        // Any other value, including null and the "moto" default, gets 99, so MAX and WIDE decide
        // instead.
        return new double[]{99, 99};
    }
    /**
     * Runs on the main looper. The fallback must be posted and removed on this same instance.
     */
    private static final android.os.Handler H = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Holds order ids that are still in flight, so repeat pushes for one order are ignored. Access
     * is synchronized on the set.
     */
    private static final java.util.Set<String> pending = new java.util.HashSet<>();
    private static long vehAt = 0;

    // Kuryerin vasitəsini (sf/kur/.../veh) oxuyub yadda saxla.
    static void refreshVeh(final Context c) {
        try {
            String uid = Fb.uid();
            if (uid == null) return;
            // Any non-string or missing value is stored as "moto". A cancelled read keeps the
            // previous value.
            Fb.ref("sf/kur/" + uid + "/veh").addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot s) {
                    Object v = s.getValue();
                    Fb.prefs(c).edit().putString("veh", v instanceof String ? (String) v : "moto").apply();
                }
                public void onCancelled(DatabaseError e) {}
            });
        } catch (Throwable ignore) {}
    }

    static void saveLoc(final Context c, double lat, double lon) {
        long now = System.currentTimeMillis();
        // Since vehAt starts at 0, the first call always refreshes; after that, at most once per
        // 300000 ms.
        if (now - vehAt > 5 * 60 * 1000) { vehAt = now; refreshVeh(c); }
        try {
            // The wts timestamp lets delayMs and personal treat a position older than 10 minutes
            // as stale.
            Fb.prefs(c).edit()
                    .putFloat("wlat", (float) lat).putFloat("wlon", (float) lon)
                    .putLong("wts", System.currentTimeMillis()).apply();
        } catch (Throwable ignore) {}
    }

    // FCM notification gəldi: uyğun gecikmə → sifariş hələ açıqdırsa göstər.
    // Sifariş məlumatı 6 san-də gəlməsə, bildiriş dərhal göstərilir.
    static void offer(final Context c, final String orderId, final String title, final String body) {
        if (Fb.prefs(c).getBoolean("full", false)
                && Fb.prefs(c).getString("orders", "").length() > 0) return;
        // Without an id, the notification is shown at once, with no duplicate check and no
        // filtering.
        if (orderId == null) { Notif.showOffer(c, null, title, body); return; }
        // The refresh is asynchronous, so delayMs below may still read the previously cached
        // vehicle.
        refreshVeh(c);
        // This flag ensures only one of the fallback and the data callback acts. A one-element
        // array lets the lambdas change it.
        final boolean[] done = {false};
        final Runnable fb = () -> {
            if (done[0]) return; done[0] = true; drop(orderId); Notif.showOffer(c, orderId, title, body);
        };
        // Returns before the fallback is posted, so a duplicate push leaves no timer behind.
        synchronized (pending) { if (!pending.add(orderId)) return; }
        H.postDelayed(fb, 6000); // ehtiyat: cavab gəlməsə
        try {
            Fb.ref("sf/orders/" + orderId).addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot s) {
                    if (done[0]) return; done[0] = true; H.removeCallbacks(fb);
                    Object o = s.getValue();
                    // A missing order (null) or a non-map value is dropped without any
                    // notification.
                    if (!(o instanceof Map)) { drop(orderId); return; }
                    Map<?, ?> m = (Map<?, ?>) o;
                    if (!"open".equals(m.get("st"))) { drop(orderId); return; }
                    // With a negative result the id is released now. Otherwise it stays pending
                    // until recheck drops it.
                    long d = delayMs(c, m);
                    if (d < 0) { drop(orderId); return; }
                    H.postDelayed(() -> recheck(c, orderId, title, body), d);
                }
                // A read error shows the notification unfiltered; fb also drops the id.
                public void onCancelled(DatabaseError e) { H.removeCallbacks(fb); fb.run(); }
            });
        } catch (Throwable t) { H.removeCallbacks(fb); fb.run(); }
    }
    private static void drop(String id) { synchronized (pending) { pending.remove(id); } }

    /**
     * Missing or non-numeric fields become 0, so an absent rlat counts as having no coordinates.
     */
    private static double num(Object o) { return (o instanceof Number) ? ((Number) o).doubleValue() : 0; }

    // Gecikmə ms (-1: göstərmə — uzaq / vasitə üçün limitdən kənar).
    static long delayMs(Context c, Map<?, ?> m) {
        SharedPreferences p = Fb.prefs(c);
        long now = System.currentTimeMillis();
        long lts = p.getLong("wts", 0);
        double[] lim = lim(p.getString("veh", "moto"));
        // Çatdırılma məsafəsi vasitənin limitindən uzaqdırsa → göstərmə.
        Object kmv = m.get("km");
        // This check runs even without a fresh position. Example: walk has lim[1]=1.5, so an order
        // with km=2 returns -1.
        if (kmv instanceof Number && ((Number) kmv).doubleValue() > lim[1]) return -1;
        // The position counts as fresh for 600000 ms; wts=0 means none was ever saved.
        if (lts != 0 && now - lts <= 10 * 60 * 1000) {
            double lat = p.getFloat("wlat", 0), lon = p.getFloat("wlon", 0);
            double olat = num(m.get("rlat")), olon = num(m.get("rlon"));
            // Only the latitude is tested for 0.
            if (olat == 0) return 0; // restoran koordinatı yox → adi (dərhal)
            // Haversine formula with an Earth radius of 6371 km gives the straight-line distance.
            double R = 6371.0, dLat = Math.toRadians(olat - lat), dLon = Math.toRadians(olon - lon);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(olat))
                    * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double km = R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            if (km > lim[0]) return -1; // vasitə üçün uzaq → göstərmə
            long ts = (long) num(m.get("ts")), last = (long) num(m.get("last"));
            // Sifariş 30 san-dən çox gözləyirsə → WIDE radiusunda dərhal, daha uzaqdırsa göstərmə.
            if (last > 0 && last - ts > 30000) return (km <= WIDE) ? 0 : -1;
            if (km > MAX) return -1;
            // Example: km=4 gives (4-2.5)/0.1 = 15 s of extra delay.
            double extra = (km <= R0) ? 0 : (km - R0) / V;
            // The delay counts from the order's ts, not from arrival; if that moment has passed,
            // the result is 0. A missing ts of 0 also yields 0.
            return Math.max(0, ts + (long) (extra * 1000) - now);
        }
        // Təzə yer məlumatı yoxdur → ADİ kimi (dərhal).
        return 0;
    }

    // Kuryerə fərdi bildiriş mətni: «Sizə: X ₼ · Restorana ~Y km».
    static String personal(Context c, Map<?, ?> m, String body) {
        try {
            double pk = num(m.get("pk")), pay = num(m.get("pay")), km = num(m.get("km"));
            // Without positive pk and pay, the body is returned unchanged.
            if (pk <= 0 || pay <= 0) return body;
            SharedPreferences p = Fb.prefs(c);
            long lts = p.getLong("wts", 0);
            if (lts == 0 || System.currentTimeMillis() - lts > 10 * 60 * 1000) return body;
            double lat = p.getFloat("wlat", 0), lon = p.getFloat("wlon", 0);
            double olat = num(m.get("rlat")), olon = num(m.get("rlon"));
            if (olat == 0) return body;
            double R = 6371.0, dLat = Math.toRadians(olat - lat), dLon = Math.toRadians(olon - lon);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(olat))
                    * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double dKm = R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            // Dəqiq yol məsafəsi (OSRM); alınmasa düz xəttə ~1.3× əmsal.
            double rk = osrm(lat, lon, olat, olon);
            // Example: a 2 km straight line is estimated as 2.6 km.
            double routeKm = (rk >= 0) ? rk : dKm * 1.3;
            // Ödəniş = sabit hissə + km başına hissə; 100 ₼ ilə məhdudlaşır, 2 rəqəmə yuvarlanır.
            double comp = Math.min(100, pay + pk * routeKm);
            comp = Math.round(comp * 100.0) / 100.0;
            // Locale.US fixes the decimal point, which is then turned into a comma: "5.00" becomes
            // "5,00".
            String pre = String.format(java.util.Locale.US,
                    "💰 Sizə: %.2f ₼ · Restorana ~%.1f km", comp, routeKm).replace('.', ',');
            if (km > 0) pre += String.format(java.util.Locale.US,
                    " · Çatdırılma ~%.1f km", km).replace('.', ',');
            // Removes amounts such as "12,50 ₼ · " or "5 AZN" from the original body, so only the
            // computed sum is shown; any remaining text is appended.
            String rest = (body == null) ? "" :
                    body.replaceAll("\\d+([.,]\\d+)?\\s*(₼|AZN)\\s*(·\\s*)?", "").trim();
            if (!rest.isEmpty()) pre += " · " + rest;
            return pre;
        } catch (Throwable t) { return body; }
    }

    // OSRM public route API — real yol məsafəsi (km). Bloklayır: yalnız arxa fonda çağır, sürətli qəza.
    static double osrm(double lat1, double lon1, double lat2, double lon2) {
        java.net.HttpURLConnection cn = null;
        try {
            // OSRM takes lon,lat order in the path, here with five decimals.
            java.net.URL u = new java.net.URL(String.format(java.util.Locale.US,
                    "https://router.project-osrm.org/route/v1/driving/%.5f,%.5f;%.5f,%.5f?overview=false",
                    lon1, lat1, lon2, lat2));
            cn = (java.net.HttpURLConnection) u.openConnection();
            // The connect and read limits are 3 s each.
            cn.setConnectTimeout(3000);
            cn.setReadTimeout(3000);
            if (cn.getResponseCode() != 200) return -1;
            java.io.InputStream in = cn.getInputStream();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            // Takes the first route. Its distance is in metres, and an empty or missing routes
            // array throws and yields -1.
            JSONObject r = new JSONObject(bo.toString("UTF-8")).getJSONArray("routes").getJSONObject(0);
            return r.getDouble("distance") / 1000.0;
        } catch (Throwable t) {
            // Any failure returns -1, and personal then uses the 1.3× estimate.
            return -1;
        } finally {
            try { if (cn != null) cn.disconnect(); } catch (Throwable ig) {}
        }
    }

    /**
     * Reads the order again after the delay, since it may have been taken in the meantime, and
     * releases the id first so later pushes for it are handled. The notification appears only
     * while st is "open", the uid is absent from the order's dec map, the id is not in the
     * comma-separated "declined" preference and MainActivity.visible is false. Wrapping that list
     * in commas stops "12" from matching "123".
     */
    private static void recheck(final Context c, final String orderId, final String title, final String body) {
        try {
            Fb.ref("sf/orders/" + orderId).addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot s) {
                    drop(orderId);
                    Object o = s.getValue();
                    if (o instanceof Map) {
                        Map<?, ?> m = (Map<?, ?>) o;
                        if ("open".equals(m.get("st"))) {
                            Object dec = m.get("dec"); String uid = Fb.uid();
                            boolean declined = (dec instanceof Map) && uid != null && ((Map<?, ?>) dec).containsKey(uid);
                            // Kuryer bu sifarişi rədd edibsə və ya tətbiq açıqdırsa göstərmə.
                            if (!declined && !("," + Fb.prefs(c).getString("declined", "") + ",").contains("," + orderId + ",") && !MainActivity.visible)
                                new Thread(() -> Notif.showOffer(c, orderId, title, personal(c, m, body))).start();
                        }
                    }
                }
                // A read failure shows the original body with none of these filters.
                public void onCancelled(DatabaseError e) { drop(orderId); Notif.showOffer(c, orderId, title, body); }
            });
        } catch (Throwable t) { drop(orderId); Notif.showOffer(c, orderId, title, body); }
    }
}
