// Stand-in for Firebase Realtime Database DataSnapshot: a view of one node of the immutable tree.
package com.google.firebase.database;

import java.util.*;

/**
 * getValue always gives maps for nodes and never turns index-keyed children back into a List, as
 * the SDK does.
 */
public class DataSnapshot {
  private final String key;
  private final Object v;

  DataSnapshot(String key, Object v) { this.key = key; this.v = v; }
  public String getKey() { return key; }
  public boolean exists() { return v != null; }
  public Object getValue() { return copy(v); }
  public DataSnapshot child(String path) {
    String p = FirebaseDatabase.clean(path);
    return new DataSnapshot(p.isEmpty() ? key : FirebaseDatabase.last(p), FirebaseDatabase.at(v, p));
  }
  public Iterable<DataSnapshot> getChildren() {
    List<DataSnapshot> l = new ArrayList<>();
    if (v instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) l.add(new DataSnapshot((String) e.getKey(), e.getValue()));
    return l;
  }
  private static Object copy(Object v) {
    if (!(v instanceof Map)) return v;
    Map<String, Object> m = new HashMap<>();
    for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
    return m;
  }
}
