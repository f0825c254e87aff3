// Stand-in for Firebase Realtime Database (no server here): in-memory JSON tree per url.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.*;

/**
 * Data lives only in this process, in one tree per URL with trailing slashes stripped, and is
 * never synced or persisted; unlike the SDK, getInstance needs no FirebaseApp, and path segments
 * are not checked for the characters the SDK rejects. Listeners are never cancelled and
 * onChildMoved is never called. Each added or changed child is reported with the key before it in
 * the new tree.
 */
public final class FirebaseDatabase {
  private static final Map<String, FirebaseDatabase> ALL = new HashMap<>();
  // Firebase key order: 32-bit integer keys first (numerically), then the rest as strings.
  static final Comparator<String> KEYS = (a, b) -> {
    Integer x = idx(a), y = idx(b);
    return x != null ? (y != null ? x.compareTo(y) : -1) : y != null ? 1 : a.compareTo(b);
  };
  // Immutable tree: TreeMap nodes (never empty), Long/Double/Boolean/String leaves.
  volatile Object root;
  private final List<Reg> regs = new ArrayList<>();

  private FirebaseDatabase() {}
  public static FirebaseDatabase getInstance(String url) {
    synchronized (ALL) { return ALL.computeIfAbsent(url.replaceAll("/+$", ""), u -> new FirebaseDatabase()); }
  }
  public DatabaseReference getReference(String path) { return new DatabaseReference(this, path); }

  private static Integer idx(String s) {
    try { Integer i = Integer.valueOf(s); return i.toString().equals(s) ? i : null; } catch (NumberFormatException e) { return null; }
  }
  static String clean(String p) { return String.join("/", segs(p)); }
  static String[] segs(String p) {
    List<String> l = new ArrayList<>();
    for (String s : p.split("/")) if (!s.isEmpty()) l.add(s);
    return l.toArray(new String[0]);
  }
  static String last(String p) { return p.isEmpty() ? null : p.substring(p.lastIndexOf('/') + 1); }
  static Object at(Object n, String p) {
    for (String s : segs(p)) n = n instanceof Map ? ((Map<?, ?>) n).get(s) : null;
    return n;
  }
  @SuppressWarnings("unchecked")
  private static Object put(Object n, String[] s, int i, Object v) {
    if (i == s.length) return v;
    TreeMap<String, Object> m = n instanceof Map ? new TreeMap<>((TreeMap<String, Object>) n) : new TreeMap<>(KEYS);
    Object c = put(m.get(s[i]), s, i + 1, v);
    if (c == null) m.remove(s[i]); else m.put(s[i], c);
    return m.isEmpty() ? null : m;
  }

  // Caller value to tree form, as the SDK stores it: whole numbers become Long, lists index-keyed maps.
  static Object norm(Object v) {
    if (v == null || v instanceof String || v instanceof Boolean) return v;
    if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) throw new IllegalArgumentException("Invalid number " + d);
      return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : d;
    }
    if (v instanceof List) {
      Map<String, Object> m = new HashMap<>();
      for (Object o : (List<?>) v) m.put(String.valueOf(m.size()), o);
      v = m;
    }
    if (!(v instanceof Map)) throw new IllegalArgumentException("Unsupported type " + v.getClass().getName());
    TreeMap<String, Object> t = new TreeMap<>(KEYS);
    for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
      Object c = norm(e.getValue());
      if (c != null) t.put(String.valueOf(e.getKey()), c);
    }
    return t.isEmpty() ? null : t;
  }

  // Applies path -> tree-form value writes atomically, then tells every listener what changed.
  synchronized void write(Map<String, Object> w) {
    Object old = root, r = old;
    for (Map.Entry<String, Object> e : w.entrySet()) r = put(r, segs(e.getKey()), 0, e.getValue());
    root = r;
    for (Reg g : regs) g.diff(old, r, false);
  }
  synchronized void listen(String path, Object l, boolean keep) {
    Reg g = new Reg(path, l);
    if (keep) regs.add(g);
    g.diff(null, root, true);
  }
  synchronized void unlisten(String path, Object l) {
    for (Iterator<Reg> i = regs.iterator(); i.hasNext(); ) {
      Reg g = i.next();
      if (g.l == l && g.path.equals(path)) { g.on = false; i.remove(); }
    }
  }

  private static final class Reg {
    final String path; final Object l; volatile boolean on = true;
    Reg(String path, Object l) { this.path = path; this.l = l; }
    // Delivered on the main looper, as the SDK does; dropped once the listener is removed.
    private void send(Runnable r) { new Handler(Looper.getMainLooper()).post(() -> { if (on) r.run(); }); }

    @SuppressWarnings("unchecked")
    void diff(Object oldRoot, Object newRoot, boolean first) {
      Object o = at(oldRoot, path), n = at(newRoot, path);
      if (!first && Objects.equals(o, n)) return;
      if (l instanceof ValueEventListener) {
        DataSnapshot s = new DataSnapshot(last(path), n);
        send(() -> ((ValueEventListener) l).onDataChange(s));
        return;
      }
      ChildEventListener c = (ChildEventListener) l;
      Map<String, Object> om = o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
      Map<String, Object> nm = n instanceof Map ? (Map<String, Object>) n : Collections.emptyMap();
      for (Map.Entry<String, Object> e : om.entrySet())
        if (!nm.containsKey(e.getKey())) {
          DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
          send(() -> c.onChildRemoved(s));
        }
      String prev = null;
      for (Map.Entry<String, Object> e : nm.entrySet()) {
        DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
        Object ov = om.get(e.getKey());
        String p = prev;
        if (ov == null) send(() -> c.onChildAdded(s, p));
        else if (!ov.equals(e.getValue())) send(() -> c.onChildChanged(s, p));
        prev = e.getKey();
      }
    }
  }
}
