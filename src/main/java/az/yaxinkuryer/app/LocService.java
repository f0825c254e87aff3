/*
 * Runs a foreground location service that turns fused GPS fixes into throttled writes of the
 * courier's position to loc/{uid} and to a tracking path for each active order listed in the
 * "orders" preference. apply() starts or stops it based on the "on" preference and the location
 * permission. onStartCommand enters the foreground, takes a partial wake lock and requests updates
 * at a fast or slow rate depending on whether orders exist. Every fix passes through onLoc, which
 * rejects mock locations via fraud() and lazily attaches database listeners for order transfers,
 * support chat, calls and conference invites. A 30-second heartbeat resends the last fix when GPS
 * goes quiet, and onDestroy detaches everything.
 */
package az.yaxinkuryer.app;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** GPS servisi — kuryerin yerini canlı yazır. Wake-lock + watchdog
 *  servisin dayanmasına qoymur. Dəstək, zəng, konfrans və sifariş
 *  ötürmə hadisələri də burada izlənilir & göstərilir. */
public class LocService extends Service {
  private FusedLocationProviderClient fused;
  private LocationCallback cb;
  /**
   * Holds the rate last passed to request(); onStartCommand compares it with whether orders now
   * exist to decide whether a new location request is needed.
   */
  private boolean fast = false;
  /**
   * lastFix is the newest accepted fix, which the heartbeat resends. lastSent is the fix last
   * written to loc/, used for the 40 m movement test.
   */
  private Location lastFix, lastSent;
  /**
   * lastLoc is the time of the last loc/ write, and the heartbeat resets it to 0 to force a write.
   * lastTrack times order-tracking writes, and admT rate-limits the subscription scan.
   */
  private long lastLoc = 0, lastTrack = 0, admT = 0;

  // wake-lock — ekran/doze yuxu rejiminə düşəndə proses dayanmasın
  private PowerManager.WakeLock wl;
  /**
   * The lock is not reference counted, so the heartbeat's repeated acquire calls only extend its
   * timeout instead of stacking holds, and the single release in onDestroy frees it. A 70-minute
   * timeout far outlasts the 30-second renewal, so the lock stays held while the heartbeat runs.
   */
  private void keepAwake() {
    try {
      if (wl == null) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YaxinKuryer:gps");
        wl.setReferenceCounted(false);
      }
      wl.acquire(70 * 60 * 1000L); // 70 dəq — dolanda təzələyirik
    } catch (Throwable ignored) {}
  }

  // ---- HƏR KURYER ÜÇÜN: admin/sup bölməsindəki yenilikləri izlə --------
  static final String ADMIN = "admin@mail.example";

  /**
   * Requires a signed-in user whose email matches ADMIN case-insensitively and is verified; any
   * exception counts as not admin.
   */
  private boolean isAdmin() {
    try {
      FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
      return u != null && ADMIN.equalsIgnoreCase(u.getEmail()) && u.isEmailVerified();
    } catch (Throwable e) { return false; }
  }

  /**
   * Works as test-and-set: it returns true if the key was already recorded; otherwise it records
   * the key and returns false, so each notification id fires at most once. Pipes around each key
   * stop "rep:a:1" from matching inside "rep:a:12".
   */
  private boolean seen(String key) {
    String ids = Fb.prefs(this).getString("admseen", "");
    if (ids.contains("|" + key + "|")) return true;
    // Past 6000 characters only the last 4000 are kept, which forgets the oldest ids.
    if (ids.length() > 6000) ids = ids.substring(ids.length() - 4000);
    Fb.prefs(this).edit().putString("admseen", ids + "|" + key + "|").apply();
    return false;
  }

  private ValueEventListener repL;            // hadisə əsaslı — sf/reports
  /**
   * Non-admins return at once. The reports listener is attached once and kept in repL, and
   * onCancelled clears it so a later call re-attaches it.
   */
  private void watchAdmin() {
    if (!isAdmin()) return;
    if (repL == null) {
      repL = new ValueEventListener() {
        public void onDataChange(DataSnapshot snap) {
          // Reports are grouped by uid, then by report key. Entries with ok set to true are
          // skipped.
          for (DataSnapshot byUid : snap.getChildren())
            for (DataSnapshot r : byUid.getChildren()) {
              if (Boolean.TRUE.equals(r.child("ok").getValue())) continue;
              String id = "rep:" + byUid.getKey() + ":" + r.getKey();
              // The id is marked seen before the age and visibility checks, so a report that
              // arrives while the app is open is never notified later.
              if (seen(id)) continue;
              // A missing or non-numeric ts becomes 0, which the six-hour age test then rejects.
              long ts = num(r.child("ts").getValue());
              if (System.currentTimeMillis() - ts > 6 * 3600000L) continue; // köhnə bildiriş yağmasın
              if (MainActivity.visible) continue;                             // app açıqdır
              Object why = r.child("why").getValue();
              Object note = r.child("note").getValue();
              Notif.showAdmin(LocService.this, id,
                "🆘 Kuryer problemi: " + (why == null ? "nasazlıq" : why),
                (note == null || String.valueOf(note).isEmpty() ? "" : note + "\n")
                  + "Toxunun — admin paneli açılsın");
            }
        }
        public void onCancelled(DatabaseError e) { repL = null; }
      };
      Fb.ref("sf/reports").addValueEventListener(repL);
    }
    // abunəlik — ən çox 30 dəqdən bir yoxlanır
    if (System.currentTimeMillis() - admT < 30 * 60 * 1000L) return;
    admT = System.currentTimeMillis();
    // Reads sf/rest once. For each unbanned restaurant with a join time, expiry is the later of
    // the trial end (join time plus 14 days) and paidUntil.
    Fb.ref("sf/rest").get().addOnSuccessListener(s -> {
      long now = System.currentTimeMillis(), D = 14 * 86400000L;
      Calendar f = Calendar.getInstance();
      f.set(Calendar.HOUR_OF_DAY, 0); f.set(Calendar.MINUTE, 0);
      f.set(Calendar.SECOND, 0); f.set(Calendar.MILLISECOND, 0);
      long today0 = f.getTimeInMillis();
      for (DataSnapshot r : s.getChildren()) {
        if (Boolean.TRUE.equals(r.child("ban").getValue())) continue;
        long at = r.child("at").getValue() instanceof Number
          ? ((Number) r.child("at").getValue()).longValue() : 0;
        if (at == 0) continue;
        long pu = r.child("paidUntil").getValue() instanceof Number
          ? ((Number) r.child("paidUntil").getValue()).longValue() : 0;
        long tu = at + D, exp = Math.max(tu, pu);
        // A trial is assumed when paidUntil does not reach past the trial end, and that includes
        // an absent paidUntil read as 0.
        boolean trial = pu <= tu;
        f.setTimeInMillis(exp);
        f.set(Calendar.HOUR_OF_DAY, 0); f.set(Calendar.MINUTE, 0);
        f.set(Calendar.SECOND, 0); f.set(Calendar.MILLISECOND, 0);
        // Counts calendar days between today's midnight and the expiry day's midnight, and
        // rounding absorbs 23- or 25-hour days. Example: at 10:00, an expiry at 15:00 tomorrow
        // gives a midnight difference of 86400000 ms, so days is 1 and kind is "tom".
        long days = Math.round((double) (f.getTimeInMillis() - today0) / 86400000L);
        // "past" uses the exact instant, so an expiry earlier today is past and a later one is
        // today. Anything two or more days away is skipped.
        String kind = exp - now <= 0 ? "past" : days <= 0 ? "today" : days == 1 ? "tom" : null;
        if (kind == null) continue;
        // Kind and expiry are part of the id, so each stage notifies once and a renewal with a new
        // expiry can notify again.
        String id = r.getKey() + ":" + kind + ":" + exp;
        if (seen(id) || MainActivity.visible) continue;
        Object rn = r.child("rn").getValue();
        // A numeric rn is shown as "R" followed by the number; anything else falls back to a
        // generic label.
        String name = rn instanceof Number ? "R" + ((Number) rn).longValue() : "Restoran";
        String what = trial ? "14 günlük sınaq müddəti" : "aylıq abunə müddəti";
        String when = "past".equals(kind) ? " bitdi"
          : "today".equals(kind) ? " bu gün bitir" : " sabah bitir";
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        Object rName = r.child("name").getValue(), rPhone = r.child("phone").getValue();
        Notif.showAdmin(LocService.this, id,
          ("past".equals(kind) ? "❗ " : "today".equals(kind) ? "⏰ " : "⏳ ") + name + " — " + what + when,
          (rName == null ? "" : rName + " · ") + "Qoşulub: " + df.format(new Date(at))
            + " · Bitmə: " + df.format(new Date(exp)) + (rPhone == null ? "" : " · " + rPhone));
      }
    });
  }

  // ---- ARAMA GƏLƏNDƏ HƏR KURYER: sf/call/{öz uid} --
  // ÇAĞIRAN özü olanda (from == uid) bildiriş yoxdur.
  private String callUid; private ValueEventListener callL;
  /**
   * Attaches at most once per service instance. The uid is kept in callUid so the self-caller test
   * and onDestroy use the same path it was attached to.
   */
  private void watchCall() {
    String u = Fb.uid();
    if (u == null || callL != null) return;
    callUid = u;
    callL = new ValueEventListener() {
      public void onDataChange(DataSnapshot s) {
        Object st = s.child("st").getValue(), id = s.child("id").getValue();
        Object from = s.child("from").getValue(), fn = s.child("fn").getValue();
        long ts = num(s.child("ts").getValue());
        // It rings only for state "ring" with an id, from another user, stamped within 40 s. A
        // missing ts reads as 0 and is stale. Any other state cancels the call notification, so an
        // ended call clears it.
        boolean ring = id != null && "ring".equals(st) && !callUid.equals(from)
          && System.currentTimeMillis() - ts <= 40000L;
        if (!ring) { Notif.cancelCall(LocService.this, null); return; }
        // Visibility is checked after the cancel branch, so a call that stops ringing is still
        // cleared while the app is open.
        if (MainActivity.visible) return;                       // app açıqdır
        Notif.showCall(LocService.this, String.valueOf(id), fn == null ? "" : String.valueOf(fn));
      }
      public void onCancelled(DatabaseError e) { callL = null; }
    };
    try { Fb.ref("sf/call/" + u).addValueEventListener(callL); } catch (Throwable e) { callL = null; }
  }

  // ---- KONFRANS — operator səni də zəngə dəvət edib (sf/conf/inv/{uid}) --
  private String confUid; private ValueEventListener confL; private boolean confShown;
  /**
   * Follows the same attach-once pattern as watchCall, on the conference invite path.
   */
  private void watchConf() {
    String u = Fb.uid();
    if (u == null || confL != null) return;
    confUid = u;
    confL = new ValueEventListener() {
      public void onDataChange(DataSnapshot s) {
        Object id = s.child("id").getValue();
        long ts = num(s.child("ts").getValue());
        if (id == null || System.currentTimeMillis() - ts > 60000L) {       // dəvət 1 dəq. keçərlidir
          // confShown makes a missing or expired invite cancel only when this listener had posted
          // one.
          if (confShown) Notif.cancelCall(LocService.this, null);
          confShown = false; return;
        }
        if (MainActivity.visible) return;                                   // app açıqdır
        confShown = true;
        // The "conf:" prefix keeps invite ids apart from direct call ids.
        Notif.showCall(LocService.this, "conf:" + id, "🎧 Konfrans — operator sizi dəvət edir");
      }
      public void onCancelled(DatabaseError e) { confL = null; }
    };
    try { Fb.ref("sf/conf/inv/" + u).addValueEventListener(confL); } catch (Throwable e) { confL = null; }
  }

  // ---- SuretBiz dəstək çatı -----------
  private String supUid; private ValueEventListener supL, supAL;
  /**
   * The user-side listener attaches once on sf/supm/{uid}. The admin-side listener is added
   * separately, and only when isAdmin holds at call time.
   */
  private void watchSup() {
    String u = Fb.uid();
    if (u == null) return;
    if (supL == null) {
      supUid = u;
      // kuryer: operator cavabı gələndə — mesajı "çatdırıldı" say + bildiriş
      supL = new ValueEventListener() {
        public void onDataChange(DataSnapshot s) {
          long lastOp = num(s.child("lastOp").getValue());
          long seenU = num(s.child("seenU").getValue());
          // An operator message newer than dlvU is acknowledged by stamping dlvU with the current
          // time.
          if (lastOp > num(s.child("dlvU").getValue()))
            try { Fb.ref("sf/supm/" + supUid + "/dlvU").setValue(System.currentTimeMillis()); }
            catch (Throwable ignored) {}
          // It notifies only when the operator message is unread (newer than seenU) and differs
          // from the stored supOp. supOp is saved before the visibility and 15-minute age checks,
          // so each message is considered once even when suppressed.
          if (lastOp > seenU && lastOp != Fb.prefs(LocService.this).getLong("supOp", 0)) {
            Fb.prefs(LocService.this).edit().putLong("supOp", lastOp).apply();
            if (MainActivity.visible || System.currentTimeMillis() - lastOp > 15 * 60000L) return;
            Object last = s.child("last").getValue();
            Notif.showSup(LocService.this, "💬 SuretBiz dəstək",
              last == null ? "Yeni mesaj" : String.valueOf(last));
          }
        }
        public void onCancelled(DatabaseError e) { supL = null; }
      };
      Fb.ref("sf/supm/" + u).addValueEventListener(supL);
    }
    // admin: istifadəçi yazanda — mesajı "çatdırıldı" say + bildiriş
    if (supAL == null && isAdmin()) {
      supAL = new ValueEventListener() {
        public void onDataChange(DataSnapshot s) {
          // Each child is one user's chat, keyed by uid. User messages newer than dlvA are
          // acknowledged for every chat.
          for (DataSnapshot c : s.getChildren()) {
            String key = c.getKey();
            long lastU = num(c.child("lastU").getValue());
            long seenA = num(c.child("seenA").getValue());
            if (key != null && lastU > num(c.child("dlvA").getValue()))
              try { Fb.ref("sf/supm/" + key + "/dlvA").setValue(System.currentTimeMillis()); }
              catch (Throwable ignored) {}
            // Skips the admin's own chat, chats with nothing unread, and messages already recorded
            // under supA_{key}. The record is written before the visibility and age checks.
            if (key == null || key.equals(supUid) || lastU <= seenA) continue;
            if (lastU == Fb.prefs(LocService.this).getLong("supA_" + key, 0)) continue;
            Fb.prefs(LocService.this).edit().putLong("supA_" + key, lastU).apply();
            if (MainActivity.visible || System.currentTimeMillis() - lastU > 15 * 60000L) continue;
            Object n = c.child("n").getValue(), idv = c.child("id").getValue(), last = c.child("last").getValue();
            // The notification id is fixed per chat key, and the last argument carries that chat's
            // key in the admin page query.
            Notif.showAdmin(LocService.this, "adm-sup-" + key,
              "💬 Dəstək: " + (n == null ? "İstifadəçi" : n) + (idv == null ? "" : " (ID " + idv + ")"),
              last == null ? "" : String.valueOf(last), "admin.html?sup=" + key);
          }
        }
        public void onCancelled(DatabaseError e) { supAL = null; }
      };
      Fb.ref("sf/supm").addValueEventListener(supAL);
    }
  }

  /**
   * Any non-number, including null, becomes 0, so missing timestamps look very old and missing
   * counters look like zero.
   */
  private static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0; }

  // ---- SİFARİŞ BAŞQA KURYERƏ ÖTÜRÜLƏNDƏ — sf/kur/{uid}/hand -----
  private ChildEventListener handL; private Query handQ;
  /**
   * onChildAdded fires for every existing child when attached as well as for new ones. The xfseen
   * list and the 15-minute age filter keep old transfers from notifying again after a restart.
   */
  private void watchHand() {
    if (handL != null) return;
    String u = Fb.uid();
    if (u == null) return;
    handQ = Fb.ref("sf/kur/" + u + "/hand");
    handL = new ChildEventListener() {
      public void onChildAdded(DataSnapshot s, String prev) {
        String key = s.getKey();
        if (key == null) return;
        String seen = Fb.prefs(LocService.this).getString("xfseen", "");
        // A whole-key test against the comma-joined key list.
        if ((seen + ",").contains("," + key + ",")) return; // artıq bildirilib
        long ts = num(s.child("ts").getValue());
        if (System.currentTimeMillis() - ts > 15 * 60000L) return;
        // The key is recorded before the visibility check. When the list exceeds 400 characters,
        // only its last 300 are kept before appending.
        Fb.prefs(LocService.this).edit()
          .putString("xfseen", (seen.length() > 400 ? seen.substring(seen.length() - 300) : seen)
            + "," + key).apply();
        if (MainActivity.visible) return;                    // app açıqdır
        String rn = String.valueOf(s.child("rname").getValue() == null ? "" : s.child("rname").getValue());
        String to = String.valueOf(s.child("to").getValue() == null ? "" : s.child("to").getValue());
        Object why = s.child("why").getValue();
        boolean rem = Boolean.TRUE.equals(s.child("picked").getValue());
        StringBuilder msg = new StringBuilder();
        // The route line appears only when the restaurant name or the destination is present.
        if (!rn.isEmpty() || !to.isEmpty()) msg.append(rn).append(" → ").append(to).append("\n");
        if (why != null) msg.append("Səbəb: ").append(why).append("\n");
        // picked decides whether the courier is told to wait with the food or that the order stays
        // visible until reassignment.
        msg.append(rem ? "📦 Yemək sizdədir — yeni kuryer gələnə qədər yerinizdə gözləyin."
                       : "Yeni kuryer təyin olunana qədər sifariş sizdə görünəcək.");
        Notif.showXfer(LocService.this, key, "🔁 Sifarişiniz başqa kuryerə ötürüldü", msg.toString());
      }
      public void onChildChanged(DataSnapshot s, String prev) {}
      public void onChildRemoved(DataSnapshot s) {}
      public void onChildMoved(DataSnapshot s, String prev) {}
      public void onCancelled(DatabaseError e) { handL = null; }
    };
    handQ.addChildEventListener(handL);
  }

  /** Lazımdırsa servisi başlat, yoxdursa dayandır (idempotent). */
  public static void apply(Context c) {
    // Watchdog.schedule runs on every call, including when the service is being turned off.
    boolean on = Fb.prefs(c).getBoolean("on", false);
    Intent i = new Intent(c, LocService.class);
    Watchdog.schedule(c);
    if (!on) { c.stopService(i); return; }
    // Without fine location permission it returns quietly and leaves any running instance alone.
    if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return;
    try {
      ContextCompat.startForegroundService(c, i);
    } catch (Throwable ignored) {
      // arxa fonda başlatmaq olmadı
    }
  }

  /**
   * Built anew on each onStartCommand, so calling apply() again after "orders" changes refreshes
   * the text between waiting and active delivery.
   */
  private Notification notif() {
    String orders = Fb.prefs(this).getString("orders", "");
    return new NotificationCompat.Builder(this, Notif.CH_LOC)
      .setSmallIcon(R.drawable.ic_stat).setColor(0xFFFF6A13)
      .setContentTitle("SuretBiz — onlaynsınız")
      .setContentText(orders.isEmpty() ? "Yeni sifarişləri gözləyirsiniz" : "Sifariş yolda · yeriniz canlı göstərilir")
      .setOngoing(true)
      .setContentIntent(Notif.openApp(this, null, 7))
      .build();
  }

  /**
   * Re-checks the "on" flag and the permission because a sticky restart by the system comes here
   * without apply().
   */
  @Override public int onStartCommand(Intent i, int f, int sid) {
    if (!Fb.prefs(this).getBoolean("on", false)
        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
           != PackageManager.PERMISSION_GRANTED) { stopSelf(); return START_NOT_STICKY; }
    // Ön plana keçmək alınmasa servisi dayandırırıq.
    try {
      // Must follow startForegroundService promptly. The location service type is passed only on
      // API 29 and above, where it exists.
      ServiceCompat.startForeground(this, 1001, notif(),
        Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
    } catch (Throwable t) {
      stopSelf();
      return START_NOT_STICKY;
    }
    keepAwake();
    boolean nowFast = !Fb.prefs(this).getString("orders", "").isEmpty();
    // Re-requests only when no callback exists or the fast/slow mode changed, so repeated starts
    // do not reset the location subscription.
    if (cb == null || nowFast != fast) request(nowFast);
    return START_STICKY;
  }

  /**
   * Runs on the main looper, the same thread that location callbacks are delivered on, so the
   * heartbeat and onLoc never touch the fields concurrently.
   */
  private final Handler hb = new Handler(Looper.getMainLooper());
  private final Runnable beat = new Runnable() {
    @Override public void run() {
      // GPS 30 san. ərzində yeni yer verməyibsə — son yeri yenidən göndər
      if (lastFix != null && System.currentTimeMillis() - lastLoc >= 30000) {
        // With lastLoc at 0, now minus lastLoc exceeds any minGap, so onLoc writes. The
        // coordinates are the old fix's, but pt stamps the current time.
        lastLoc = 0;
        onLoc(lastFix);
      }
      keepAwake(); // wake-lock yenilənsin + proses yaşasın
      // Reposts itself every 30 s until onDestroy or request() removes it.
      hb.postDelayed(this, 30000);
    }
  };

  /**
   * Removes the previous callback before creating a new one, so only one subscription is active.
   * Fast mode asks for 5 s updates (3 s minimum); slow mode asks for 20 s (10 s minimum).
   */
  private void request(boolean hot) {
    fast = hot;
    if (fused == null) fused = LocationServices.getFusedLocationProviderClient(this);
    if (cb != null) fused.removeLocationUpdates(cb);
    cb = new LocationCallback() {
      @Override public void onLocationResult(LocationResult res) {
        Location l = res.getLastLocation();
        if (l != null) onLoc(l);
      }
    };
    LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,
        hot ? 5000 : 20000)
      .setMinUpdateIntervalMillis(hot ? 3000 : 10000)
      // 0 m — məsafə filtri yoxdur, yenilənmə zaman əsaslıdır
      .setMinUpdateDistanceMeters(0)
      .setWaitForAccurateLocation(false)
      .build();
    try { fused.requestLocationUpdates(req, cb, Looper.getMainLooper()); }
    catch (Throwable ignored) {} // icazə geri alınıbsa
    // dərhal son məlum məkanı da yolla
    try {
      fused.getLastLocation().addOnSuccessListener(l -> {
        // The cached location is used only if no live fix has arrived yet, so it never overwrites
        // a newer one.
        if (l != null && lastFix == null) onLoc(l);
      });
    } catch (Throwable ignored) {}
    // Removing before posting restarts the heartbeat without running two copies.
    hb.removeCallbacks(beat);
    hb.postDelayed(beat, 30000);
  }

  /**
   * Rounds coordinates to five decimals: 40.4092617 × 1e5 = 4040926.17, which rounds to 4040926,
   * giving 40.40926. ts is the device time of the write, not the fix time.
   */
  private static Map<String, Object> pt(Location l) {
    Map<String, Object> m = new HashMap<>();
    m.put("lat", Math.round(l.getLatitude() * 1e5) / 1e5);
    m.put("lon", Math.round(l.getLongitude() * 1e5) / 1e5);
    m.put("ts", System.currentTimeMillis());
    m.put("src", "app");
    return m;
  }

  /**
   * The write path depends on Rest.nativeOk. Native write errors are swallowed, so a failed write
   * is simply lost.
   */
  private void write(String path, Map<String, Object> vals) {
    if (Rest.nativeOk(this)) {
      try { Fb.ref(path).setValue(vals); } catch (Throwable ignored) {}
    } else {
      Rest.put(this, path, vals); // native SDK işləmirsə — REST
    }
  }

  /**
   * Uses isMock() on API 31 and above and isFromMockProvider() below; any error counts as a real
   * fix.
   */
  static boolean isMock(Location l) {
    try {
      return Build.VERSION.SDK_INT >= 31 ? l.isMock() : l.isFromMockProvider();
    } catch (Throwable e) { return false; }
  }

  /** Cihazın ANDROID_ID-si (yalnız hərf və rəqəmlər); alınmasa boş sətir. */
  static String devId(Context c) {
    try {
      String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
      return id == null ? "" : id.replaceAll("[^A-Za-z0-9]", "");
    } catch (Throwable e) { return ""; }
  }

  /** Saxta GPS aşkarlananda: hadisəni (dəqiqədə ən çox bir dəfə) yaz, kuryeri offline et,
   *  bildiriş göstər, sonra servisi dayandır. */
  private void fraud(Location l) {
    String uid = Rest.uid(this), dev = devId(this);
    long now = System.currentTimeMillis();
    // The once-per-minute limit applies only to the report, the offline flag, the notification and
    // the web callback. The shutdown below runs for every mock fix.
    if (uid != null && now - Fb.prefs(this).getLong("fraudAt", 0) > 60000) {
      Fb.prefs(this).edit().putLong("fraudAt", now).apply();
      Map<String, Object> fr = new HashMap<>();
      fr.put("ts", now); fr.put("kind", "mock");
      fr.put("dev", dev);
      fr.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      fr.put("lat", Math.round(l.getLatitude() * 1e5) / 1e5);
      fr.put("lon", Math.round(l.getLongitude() * 1e5) / 1e5);
      write("sf/fraud/" + uid, fr);
      if (!dev.isEmpty()) {                                               // cihaz ID-sinin sahibini işarələ
        Map<String, Object> rec = new HashMap<>();
        rec.put("uid", uid); rec.put("ts", now);
        write("sf/fraudDev/" + dev, rec);
      }
      // The courier's on flag is cleared only on the native path.
      try { if (Rest.nativeOk(this)) Fb.ref("sf/kur/" + uid + "/on").setValue(false); }
      catch (Throwable ignored) {}
      Notif.showMsg(this, "fraud", "⛔ Saxta GPS aşkarlandı",
        "Hesabınız bloklandı. Bloku açmaq üçün SuretBiz dəstəyi ilə əlaqə saxlayın.");
      MainActivity.js("window.ykFraud&&ykFraud()"); // app açıqdırsa — veb tərəfə xəbər ver
    }
    // Clearing "on" makes both apply() and onStartCommand keep the service stopped afterwards, and
    // clearing "orders" ends tracking.
    Fb.prefs(this).edit().putBoolean("on", false).putString("orders", "").apply();
    stopSelf();
  }

  private void onLoc(Location l) {
    // The mock check comes before lastFix is set, so a fake fix is never resent by the heartbeat.
    if (isMock(l)) { fraud(l); return; }
    lastFix = l;
    // The watchers attach only on the native path; each one guards against attaching twice.
    if (Rest.nativeOk(this)) { watchHand(); watchSup(); watchCall(); watchConf(); watchAdmin(); }
    String uid = Rest.uid(this);
    if (uid == null) return;          // sessiya yoxdur
    long now = System.currentTimeMillis();
    String orders = Fb.prefs(this).getString("orders", "");
    boolean moved = lastSent == null || lastSent.distanceTo(l) > 40;
    int minGap = orders.isEmpty() ? 30000 : 10000;
    // Without orders the gap is 30 s, with orders 10 s, and a move of over 40 m allows a write
    // after 5 s. Example: no orders, 12 s since the last write, moved 55 m, so it writes; moved 20
    // m, so it waits until 30 s.
    if (now - lastLoc >= minGap || (moved && now - lastLoc >= 5000)) {
      lastLoc = now; lastSent = l;
      Map<String, Object> me = pt(l);
      me.put("m", Rest.nativeOk(this) ? "n" : "r"); // n = native, r = REST
      // dəqiqlik və GPS vaxtı
      me.put("acc", Math.round(l.getAccuracy())); me.put("gps", l.getTime());
      write("loc/" + uid, me);
      // Wave.saveLoc runs only when the position was actually written.
      Wave.saveLoc(this, l.getLatitude(), l.getLongitude());
    }
    // canlı izləmə: aktiv sifarişlər (prefs-də saxlanır)
    if (!orders.isEmpty() && now - lastTrack >= 5000) {
      lastTrack = now;
      for (String oid : orders.split(",")) {
        if (oid.isEmpty()) continue;
        if (oid.startsWith("h:"))                    // "h:" prefiksli sifarişlər sf/hloc-a yazılır
          write("sf/hloc/" + oid.substring(2), pt(l));
        else
          write("sf/track/" + oid, pt(l));
      }
    }
  }

  /**
   * Stops location updates and the heartbeat, releases the wake lock, and detaches every listener
   * using the uids captured when each was attached.
   */
  @Override public void onDestroy() {
    if (fused != null && cb != null) fused.removeLocationUpdates(cb);
    cb = null; hb.removeCallbacks(beat);
    try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable ignored) {}
    // dinləyiciləri təmizlə (yenidən başlayanda ikiqat listener yığılmasın)
    if (handQ != null && handL != null) handQ.removeEventListener(handL); handL = null;
    if (repL != null) { try { Fb.ref("sf/reports").removeEventListener(repL); } catch (Throwable ig) {} repL = null; }
    try { if (supL != null && supUid != null) Fb.ref("sf/supm/" + supUid).removeEventListener(supL);
          if (supAL != null) Fb.ref("sf/supm").removeEventListener(supAL); } catch (Throwable ignored) {}
    supL = supAL = null;
    try { if (callL != null && callUid != null) Fb.ref("sf/call/" + callUid).removeEventListener(callL); } catch (Throwable ig) {} callL = null;
    try { if (confL != null && confUid != null) Fb.ref("sf/conf/inv/" + confUid).removeEventListener(confL); } catch (Throwable ig) {} confL = null;
    super.onDestroy();
  }

  /**
   * Binding is not supported; the service is only ever started.
   */
  @Override public IBinder onBind(Intent i) { return null; }
}
