// Stand-in for Firebase Realtime Database DatabaseReference: writes and reads on the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;

public class DatabaseReference extends Query {
  DatabaseReference(FirebaseDatabase db, String path) { super(db, path); }
  public String getKey() { return FirebaseDatabase.last(path); }
  public Task<Void> setValue(Object v) {
    db.write(Collections.singletonMap(path, FirebaseDatabase.norm(v)));
    return Tasks.forResult(null);
  }
  // Keys may be child paths ("a/b"); all are written in one step.
  public Task<Void> updateChildren(Map<String, Object> m) {
    Map<String, Object> w = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : m.entrySet()) w.put(path + "/" + e.getKey(), FirebaseDatabase.norm(e.getValue()));
    db.write(w);
    return Tasks.forResult(null);
  }
  public Task<Void> removeValue() { return setValue(null); }
  public Task<DataSnapshot> get() { return Tasks.forResult(new DataSnapshot(getKey(), FirebaseDatabase.at(db.root, path))); }
}
